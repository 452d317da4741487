package app.util;

import kotlin.Unit;

/**
 * The result of a function that returns nothing: kotlin.Unit.
 */
public final class VoidValue {
    public static final Unit instance = Unit.INSTANCE;

    private VoidValue() {
    }
}
