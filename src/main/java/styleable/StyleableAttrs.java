package styleable;

/**
 * The attribute ids BridgeUtils.readAttributes reads, by position: 0 orientation, 8 reverseLayout,
 * 9 spanCount, 10 stackFromEnd. Only the framework attributes have ids here; the app's resources
 * declare none of the app-namespace ones, so those positions hold 0 and read as their defaults.
 */
public final class StyleableAttrs {
    public static final int[] attrs = {
            android.R.attr.orientation, android.R.attr.clipToPadding, android.R.attr.descendantFocusability,
            0, 0, 0, 0, 0, 0, 0, 0};

    private StyleableAttrs() {}
}
