// Stands in for io.flutter.embedding.engine.loader.FlutterLoader (Flutter embedding). No native library or Dart
// snapshot is loaded here: it keeps the two-step start (startInitialization, then ensureInitializationComplete, both
// on the main thread) and answers the bundle path the Flutter tool gives an app, "flutter_assets".
package io.flutter.embedding.engine.loader;

import android.content.Context;
import android.os.Looper;

public final class FlutterLoader {
    private static final String DEFAULT_FLUTTER_ASSETS_DIR = "flutter_assets";

    private String flutterAssetsDir;
    private boolean initialized;

    public void startInitialization(Context applicationContext) {
        if (flutterAssetsDir != null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("startInitialization must be called on the main thread");
        }
        applicationContext.getApplicationContext();
        flutterAssetsDir = DEFAULT_FLUTTER_ASSETS_DIR;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (initialized) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ensureInitializationComplete must be called on the main thread");
        }
        if (flutterAssetsDir == null) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
        initialized = true;
    }

    public String findAppBundlePath() {
        if (flutterAssetsDir == null) {
            throw new IllegalStateException("findAppBundlePath must be called after startInitialization");
        }
        return flutterAssetsDir;
    }
}
