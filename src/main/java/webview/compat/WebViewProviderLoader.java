/*
 * Builds the process-wide provider adapter once, in a static initializer, by proxying the boundary
 * factory interface through WebViewGlue's invocation handler.
 */
package webview.compat;

import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;


import app.vpn.bridge.BridgeUtils;

// Loads the WebView provider factory; falls back when the boundary classes cannot be found.
public abstract class WebViewProviderLoader {
    public static final WebViewProviderAdapter provider; static {
        WebViewProviderAdapter p;

        try {
            p = new WebViewProviderFactoryAdapter(
                    BridgeUtils.createProxy(
                            WebViewProviderFactoryBoundaryInterface.class,
                            WebViewGlue.createInvocationHandler()));
        } catch (ClassNotFoundException e) {
            p = new FallbackProviderFactory();
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Other reflection failures are rethrown unchecked. Thrown from a static initializer,
            // they surface as ExceptionInInitializerError, and later uses of the class fail with
            // NoClassDefFoundError.
            throw new RuntimeException(e);
        }
        provider = p;
    }
}
