package app.platform;

import android.webkit.WebView;

/**
 * The web view DisplayWatcher.watchDisplays creates; constructing it registers the display
 * listeners that the watcher then wraps.
 */
public final class DisplayRegistration extends WebView {
   public final DisplayWatcher watcher;

   public DisplayRegistration(DisplayWatcher watcher) {
      super(watcher.host.context);
      this.watcher = watcher;
   }
}
