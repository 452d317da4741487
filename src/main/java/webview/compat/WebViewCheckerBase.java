package webview.compat;

import webkit.Feature;

/** A feature the framework WebView API lacks: only the WebView provider can supply it. */
public class WebViewCheckerBase extends Feature {
    public WebViewCheckerBase(String name, String internalName) {
        super(name, internalName);
    }

    @Override
    public boolean isSupportedByFramework() {
        return false;
    }
}
