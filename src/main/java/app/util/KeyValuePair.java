package app.util;

import kotlin.Pair;

/**
 * A key and its value as handed to MapUtil.mapOf; stands for kotlin.Pair at its callers.
 */
public final class KeyValuePair {
    public final Pair<Object, Object> pair;

    public KeyValuePair(Object key, Object value) {
        this.pair = new Pair<>(key, value);
    }
}
