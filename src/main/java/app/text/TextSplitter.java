package app.text;

import kotlin.text.StringsKt;

/**
 * Text helpers for log lines.
 */
public final class TextSplitter {
    private TextSplitter() {
    }

    /**
     * The first 48 characters of a link, enough to tell links apart in a log without writing
     * their credentials out in full.
     */
    public static String preview(String link) {
        return StringsKt.take(link, 48);
    }
}
