package font.compat;

import android.graphics.fonts.Font;

import fonts.FontRequest;

/** Resolves a font request to a loaded font, or null when this resolver cannot serve it. */
public abstract class FontResolverBase {
    public abstract Font resolveFont(FontRequest request);
}
