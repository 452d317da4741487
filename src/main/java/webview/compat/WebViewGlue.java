/*
 * Loads the WebView provider's support-library glue by reflection and returns the factory it
 * creates as an InvocationHandler. The class loader comes from webViewClassLoader, and any
 * reflective failure reaches the caller as a checked exception.
 */
package webview.compat;

import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Fetches the support-library glue factory from the WebView APK's class loader. */
public final class WebViewGlue {
    private WebViewGlue() {}

    public static InvocationHandler createInvocationHandler()
            throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // Passing false loads the class without initializing it here; invoking its static method
        // below initializes it.
        Class<?> fetcher = Class.forName(
                "org.chromium.support_lib_glue.SupportLibReflectionUtil", false, webViewClassLoader());
        Method create = fetcher.getDeclaredMethod("createWebViewProviderFactory");
        // The null target works because the method is static; the cast throws ClassCastException
        // on any other result.
        return (InvocationHandler) create.invoke(null);
    }

    private static ClassLoader webViewClassLoader()
            throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // From API 28 the framework exposes the provider's class loader publicly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return WebView.getWebViewClassLoader();
        }
        // Older releases: the class loader of the provider WebViewFactory loaded.
        Method getProvider = Class.forName("android.webkit.WebViewFactory").getDeclaredMethod("getProvider");
        // getProvider is not public, so it must be made accessible before invoking it.
        getProvider.setAccessible(true);
        return getProvider.invoke(null).getClass().getClassLoader();
    }
}
