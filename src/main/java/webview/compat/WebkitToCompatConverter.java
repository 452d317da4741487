package webview.compat;

import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/** Holds the provider's converter from framework WebView objects to their support-library twins. */
public final class WebkitToCompatConverter {
    public final WebkitToCompatConverterBoundaryInterface boundary;

    public WebkitToCompatConverter(WebkitToCompatConverterBoundaryInterface boundary) {
        this.boundary = boundary;
    }
}
