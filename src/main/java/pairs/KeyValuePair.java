package pairs;

/** Stands for kotlin.Pair at the probe: first is read as key, second as value. */
public final class KeyValuePair {
    public final Object key;
    public final Object value;

    public KeyValuePair(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
