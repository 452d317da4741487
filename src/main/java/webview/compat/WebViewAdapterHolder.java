/*
 * Wraps the provider's webkit-to-compat converter once, when this class is first initialized.
 */
package webview.compat;

public abstract class WebViewAdapterHolder {
    public static final WebkitToCompatConverter adapter = new WebkitToCompatConverter(
            WebViewProviderLoader.provider.getWebkitToCompatConverter());
}
