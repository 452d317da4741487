/*
 * Turns a font request into a platform Font when its URI uses the "systemfont" scheme and its
 * authority names an installed family. resolveFont pulls out that name and findSystemFont builds a
 * typeface from it and takes its underlying Font. When variation settings are given,
 * findSystemFont returns a copy with those settings applied. Failures return null rather than
 * throwing.
 */
package font.compat;

import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Objects;

import fonts.FontRequest;

public final class SystemFontResolver extends FontResolverBase {

    // Resolves "systemfont" URIs whose authority names an installed system font family.
    @Override
    public Font resolveFont(FontRequest request) {
        Uri uri = request.uri;
        return findSystemFont(Objects.equals(uri.getScheme(), "systemfont") ?
                        uri.getAuthority() : null,
                request.variationSettings);
    }

    private static Font findSystemFont(String fontName,
                                       String variationSettings) {
        if (fontName == null) return null;
        final Typeface typeface = Typeface.create(fontName, Typeface.NORMAL);
        // An unknown family name falls back to the default typeface; treat that as not found.
        if (typeface == null
                || typeface.equals(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL))) {
            return null;
        }
        final android.graphics.fonts.Font base = TypefaceUtils.getFont(typeface);
        if (base == null) return null;
        // Null or empty settings return the base font itself; only non-empty settings go through
        // the Builder copy, whose IOException is logged and mapped to null.
        if (TextUtils.isEmpty(variationSettings)) return base;
        try {
            return new android.graphics.fonts.Font.Builder(base)
                    .setFontVariationSettings(variationSettings)
                    .build();
        } catch (IOException e) {
            Log.e("TypefaceCompatApi31Impl",
                    "Failed to clone Font instance. Fall back to provider font.");
            return null;
        }
    }
}
