package layout;

/**
 * A list layout's properties read from XML by BridgeUtils.readAttributes: orientation (first),
 * span count (second), reverse layout (third) and stack from end (fourth).
 */
public final class StyleAttrs {
    public int first;
    public int second;
    public boolean third;
    public boolean fourth;
}
