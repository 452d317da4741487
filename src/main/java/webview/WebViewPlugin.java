package webview;

import app.platform.ContextHolder;
import app.platform.DisplayWatcher;
import app.platform.ListenerApi;
import app.vpn.bridge.BridgeUtils;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * The WebView plugin's registration: on attach it sets up the WebView API channels (HttpAuthHandler,
 * WebChromeClient, WebView, CookieManager, SslCertificateDName) on the engine's messenger with one
 * instance registry; on detach it takes them down again.
 */
public final class WebViewPlugin implements FlutterPlugin {
    private DisplayWatcher api;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        BinaryMessenger messenger = binding.getBinaryMessenger();
        api = new DisplayWatcher(new ContextHolder(messenger, binding.getApplicationContext(), new ListenerApi()), 0);
        setUp(messenger, api);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        setUp(binding.getBinaryMessenger(), null);
        api = null;
    }

    private static void setUp(BinaryMessenger messenger, DisplayWatcher api) {
        BridgeUtils.setUpHttpAuthHandler(messenger, api);
        BridgeUtils.setUpWebChromeClient(messenger, api);
        BridgeUtils.setUpWebView(messenger, api);
        BridgeUtils.setUpCookieManager(messenger, api);
        BridgeUtils.setUpSslCertificateDName(messenger, api);
    }
}
