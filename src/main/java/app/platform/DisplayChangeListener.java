package app.platform;

/**
 * Instance made for the Dart side by NativeCallHandler.onMessage; it belongs to the watcher given.
 */
public final class DisplayChangeListener {
   public final DisplayWatcher watcher;

   public DisplayChangeListener(DisplayWatcher watcher) {
      this.watcher = watcher;
   }
}
