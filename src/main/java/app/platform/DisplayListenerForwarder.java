/*
 * Forwards each DisplayManager event to the listeners in its list, in list order. Added and
 * removed events always pass through, while a changed event is dropped when the manager no longer
 * has that display.
 */
package app.platform;

import android.hardware.display.DisplayManager;

import java.util.ArrayList;

/**
 * Forwards display events to every listener in the list. A change of a display the manager no
 * longer knows is not forwarded.
 */
public final class DisplayListenerForwarder implements DisplayManager.DisplayListener {
   /**
    * The caller's list object itself is kept, so listeners the caller adds later also receive
    * events.
    */
   public final ArrayList<DisplayManager.DisplayListener> listeners;
   public final DisplayManager displayManager;

   public DisplayListenerForwarder(ArrayList listeners, DisplayManager displayManager) {
      this.listeners = listeners;
      this.displayManager = displayManager;
   }

   @Override
   public void onDisplayAdded(int displayId) {
      for (DisplayManager.DisplayListener listener : this.listeners) {
         listener.onDisplayAdded(displayId);
      }
   }

   @Override
   public void onDisplayRemoved(int displayId) {
      for (DisplayManager.DisplayListener listener : this.listeners) {
         listener.onDisplayRemoved(displayId);
      }
   }

   @Override
   public void onDisplayChanged(int displayId) {
      // getDisplay returns null for an id the manager no longer has, so listeners never get a
      // change for a display they cannot look up.
      if (this.displayManager.getDisplay(displayId) == null) {
         return;
      }
      for (DisplayManager.DisplayListener listener : this.listeners) {
         listener.onDisplayChanged(displayId);
      }
   }
}
