package text;

import kotlin.text.StringsKt;

/** Kotlin's text helpers (isBlank, contains(Char), trim) under the names the config writer uses. */
public final class TextSplitter {
    private TextSplitter() {}

    public static boolean isBlank(String text) {
        return StringsKt.isBlank(text);
    }

    public static boolean containsChar(String text, char c) {
        return StringsKt.contains(text, c, false);
    }

    public static CharSequence trimmed(String text) {
        return StringsKt.trim(text);
    }
}
