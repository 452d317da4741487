package webviewpackage;

import android.content.pm.PackageInfo;

import java.lang.reflect.InvocationTargetException;

/** The loaded WebView package on releases before API 26, read from the hidden WebViewFactory. */
public final class WebViewPackageSupport {
    private WebViewPackageSupport() {}

    public static PackageInfo getCurrentWebViewPackage()
            throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Class<?> factory = Class.forName("android.webkit.WebViewFactory");
        return (PackageInfo) factory.getMethod("getLoadedPackageInfo").invoke(null);
    }
}
