/*
 * Adapts a WebView provider factory boundary object to WebViewProviderAdapter. Feature names pass
 * straight through. The statics and converter objects the boundary returns are each passed to
 * BridgeUtils.createProxy with their boundary interface class, and its result is returned, so
 * callers receive those typed interfaces.
 */
package webview.compat;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

import app.vpn.bridge.BridgeUtils;

/** The provider factory of an installed WebView APK, reached through its boundary interfaces. */
public final class WebViewProviderFactoryAdapter implements WebViewProviderAdapter {
    private final WebViewProviderFactoryBoundaryInterface boundary;

    public WebViewProviderFactoryAdapter(WebViewProviderFactoryBoundaryInterface boundary) {
        this.boundary = boundary;
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        // A new proxy is built on every call; none is cached here.
        return BridgeUtils.createProxy(StaticsBoundaryInterface.class, boundary.getStatics());
    }

    @Override
    public String[] getSupportedFeatures() {
        return boundary.getSupportedFeatures();
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return BridgeUtils.createProxy(
                WebkitToCompatConverterBoundaryInterface.class, boundary.getWebkitToCompatConverter());
    }
}
