package webview.compat;

public abstract class WebViewAdapterHolder {
    public static final io.flutter.plugin.editing.a_2 adapter = new io.flutter.plugin.editing.a_2(10,
            WebViewProviderLoader.provider.getWebkitToCompatConverter());
}
