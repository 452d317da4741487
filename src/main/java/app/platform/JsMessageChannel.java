package app.platform;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import app.channel.EventDispatcher;

/**
 * A JavaScript channel of a WebView: each message the page posts is forwarded to the Dart side on
 * the main thread (EventDispatcher kind 4).
 */
public final class JsMessageChannel {
   public final String channelName;
   public final DisplayWatcher watcher;

   public JsMessageChannel(String channelName, DisplayWatcher watcher) {
      this.channelName = channelName;
      this.watcher = watcher;
   }

   @JavascriptInterface
   public void postMessage(String message) {
      new Handler(Looper.getMainLooper()).post(new EventDispatcher(4, this, message));
   }
}
