package result;

import kotlin.Pair;

/** One entry for MapUtil.mapOf: a kotlin.Pair of a String key and its value. */
public final class KeyValuePair {
    public final Pair<String, Object> pair;

    public KeyValuePair(String key, Object value) {
        this.pair = new Pair<>(key, value);
    }
}
