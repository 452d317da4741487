package text;

import kotlin.text.StringsKt;

/** Kotlin's toIntOrNull: the decimal int the text holds, or null. */
public final class NumberParser {
    private NumberParser() {}

    public static Integer parseInteger(String text) {
        return StringsKt.toIntOrNull(text);
    }
}
