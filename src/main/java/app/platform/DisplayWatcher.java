/*
 * Creates a DisplayRegistration and compares the DisplayManager's display listeners from before
 * and after that step, so that any listener the step added can be found and re-registered behind a
 * DisplayListenerForwarder.
 */
package app.platform;

import android.hardware.display.DisplayManager;

import app.vpn.bridge.BridgeUtils;

import java.util.ArrayList;

public final class DisplayWatcher {
   public final ContextHolder host;

   public DisplayWatcher(ContextHolder host, int id) {
      super();
      this.host = host;
   }

   public DisplayRegistration watchDisplays() {
      DisplayManager displayManager = (DisplayManager) this.host.context.getSystemService("display");
      ArrayList existingListeners = BridgeUtils.getDisplayListeners(displayManager);
      DisplayRegistration registration = new DisplayRegistration(this);
      // Both snapshots come from BridgeUtils.getDisplayListeners, and removeAll keeps only the
      // entries missing from the first one: a before list of [A] and an after list of [A, B] leave
      // [B].
      ArrayList newListeners = BridgeUtils.getDisplayListeners(displayManager);
      newListeners.removeAll(existingListeners);
      // Listeners added while the registration was created are swapped for a wrapping listener
      if (!newListeners.isEmpty()) {
         for (Object listener : newListeners) {
            displayManager.unregisterDisplayListener((DisplayManager.DisplayListener) listener);
            displayManager.registerDisplayListener(new DisplayListenerForwarder(newListeners, displayManager), null);
         }
      }
      return registration;
   }
}
