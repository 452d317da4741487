/*
 * Static helpers: one returns the named sRGB color space, the other marks a view as important for
 * autofill.
 */
package webview.compat;

import android.graphics.ColorSpace;
import android.view.View;


public abstract class ViewHelper {
    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void markImportantForAutofill(View realView) {
        realView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }
}
