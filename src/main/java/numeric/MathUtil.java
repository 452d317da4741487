package numeric;

import kotlin.ranges.RangesKt;

/** Kotlin's coerceIn for ints: the value held within minimum..maximum. */
public final class MathUtil {
    private MathUtil() {}

    public static int coerceIn(int value, int minimum, int maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }
}
