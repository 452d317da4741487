// Stands in for org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface (the AndroidX WebKit
// boundary interface the WebView APK implements); only the methods the app calls.
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface WebViewProviderFactoryBoundaryInterface {
    InvocationHandler getWebkitToCompatConverter();

    InvocationHandler getStatics();

    String[] getSupportedFeatures();
}
