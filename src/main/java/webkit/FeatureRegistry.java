package webkit;

import webview.compat.WebViewCheckerBase;

/**
 * The WebView features the app's checks name. Loading this class registers them in
 * Feature.instances.
 */
public final class FeatureRegistry {
    public static final FeatureSubtype visualStateCallback =
            new FeatureSubtype("VISUAL_STATE_CALLBACK", "VISUAL_STATE_CALLBACK", android.os.Build.VERSION_CODES.M);

    /** The provider's multi-process query, needed before asking whether multi-process is on. */
    public static final WebViewCheckerBase multiProcessQuery =
            new WebViewCheckerBase("MULTI_PROCESS", "MULTI_PROCESS_QUERY");

    public static final WebViewCheckerBase multiProfile = new WebViewCheckerBase("MULTI_PROFILE", "MULTI_PROFILE");

    private FeatureRegistry() {}
}
