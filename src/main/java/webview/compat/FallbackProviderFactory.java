package webview.compat;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/**
 * Used when the WebView provider has no support-library glue: it supports no feature, and asking
 * it for anything else is an error of the caller (which should have checked the feature first).
 */
public final class FallbackProviderFactory implements WebViewProviderAdapter {
    private static final String UNSUPPORTED =
            "This method is not supported by the current version of the framework and the current WebView APK";

    @Override
    public StaticsBoundaryInterface getStatics() {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public String[] getSupportedFeatures() {
        return new String[0];
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }
}
