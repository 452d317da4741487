// Stands in for org.chromium.support_lib_boundary.StaticsBoundaryInterface (AndroidX WebKit boundary interface of the
// WebView APK's static methods); only the method the app calls.
package org.chromium.support_lib_boundary;

public interface StaticsBoundaryInterface {
    boolean isMultiProcessEnabled();
}
