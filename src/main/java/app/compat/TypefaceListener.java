package app.compat;

import android.graphics.Typeface;

/**
 * Receives a font once it has been loaded.
 */
public interface TypefaceListener {
    void onLoaded(Typeface typeface);
}
