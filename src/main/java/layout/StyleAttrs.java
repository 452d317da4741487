package layout;

/**
 * A list layout's properties read from XML by BridgeUtils.readAttributes.
 */
public final class StyleAttrs {
    public int orientation;
    public int spanCount;
    public boolean reverseLayout;
    public boolean stackFromEnd;
}
