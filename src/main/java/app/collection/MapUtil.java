package app.collection;

import java.util.Map;

import app.util.KeyValuePair;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Stands for kotlin.collections.MapsKt.mapOf at its callers: a read-only map in argument order.
 */
public final class MapUtil {
    private MapUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> mapOf(KeyValuePair... entries) {
        Pair[] pairs = new Pair[entries.length];
        for (int i = 0; i < entries.length; i++) {
            pairs[i] = entries[i].pair;
        }
        return (Map<K, V>) MapsKt.mapOf(pairs);
    }
}
