/*
 * Static wrappers around platform window, surface and text-shaping calls, so callers reach them
 * through one class. They cover reading the rounded display corners from window insets and
 * applying a surface transaction with the next draw. They also cover shaping a single space to
 * find the font a paint resolves to, and starting a font builder copied from that font.
 */
package app.vpn;

import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.view.AttachedSurfaceControl;
import android.view.RoundedCorner;
import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class GraphicsCompat {
    public static RoundedCorner getTopLeftCorner(WindowInsets windowInsets) {
        // The result is null where the display has no such corner.
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
    }

    public static RoundedCorner getTopRightCorner(WindowInsets windowInsets) {
        // Same lookup as the top-left getter; only the corner position differs.
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }

    public static RoundedCorner getBottomRightCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
    }

    public static RoundedCorner getBottomLeftCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
    }

    public static void applyTransaction(AttachedSurfaceControl attachedSurfaceControl, SurfaceControl.Transaction transaction) {
        // The transaction is applied together with the next frame drawn for this surface, not
        // right away.
        attachedSurfaceControl.applyTransactionOnDraw(transaction);
    }

    public static PositionedGlyphs shapeText(Paint paint) {
        // Shapes the one-character text " " (range 0 to 1, context 0 to 1) at origin 0,0, left to
        // right, so the result holds the glyph and font the paint picks for a space.
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0.0f, 0.0f, false, paint);
    }

    public static Font getFont(PositionedGlyphs positionedGlyphs) {
        // Reads the font of the first glyph, which for shapeText output is the single space.
        return positionedGlyphs.getFont(0);
    }

    public static Font.Builder newFontBuilder(Font font) {
        // The builder starts from the given font's settings, so a caller can change some of them
        // and build a variant.
        return new Font.Builder(font);
    }
}
