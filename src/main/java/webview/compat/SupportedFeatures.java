package webview.compat;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The set of feature names supported by the WebView provider, read once.
 */
public abstract class SupportedFeatures {
    public static final HashSet supportedFeatures = new HashSet<>(Arrays.asList(
            WebViewProviderLoader.provider.getSupportedFeatures()));
}
