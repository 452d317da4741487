package font.compat;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;

/** Finds the font file behind a typeface by shaping one character with it (API 31). */
final class TypefaceUtils {
    private TypefaceUtils() {}

    static Font getFont(Typeface typeface) {
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        char[] text = {'a'};
        PositionedGlyphs glyphs = TextRunShaper.shapeTextRun(text, 0, 1, 0, 1, 0f, 0f, false, paint);
        return glyphs.glyphCount() > 0 ? glyphs.getFont(0) : null;
    }
}
