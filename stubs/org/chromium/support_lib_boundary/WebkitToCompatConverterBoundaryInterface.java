// Stands in for org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface (AndroidX WebKit boundary
// interface that converts framework WebView objects to their support-library twins); the app calls none of its
// methods, it only holds the converter.
package org.chromium.support_lib_boundary;

public interface WebkitToCompatConverterBoundaryInterface {
}
