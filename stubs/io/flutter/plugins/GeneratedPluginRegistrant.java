// Stands in for the io.flutter.plugins.GeneratedPluginRegistrant the Flutter tool generates for an app: it adds the
// app's Flutter plugins to an engine.
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new app.channel.V2rayBoxPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin v2ray_box, app.channel.V2rayBoxPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new webview.WebViewPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin webview_flutter_android, webview.WebViewPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new app.network.ConnectivityPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin connectivity_plus, app.network.ConnectivityPlugin", e);
        }
    }
}
