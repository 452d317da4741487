package collections;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import result.KeyValuePair;

/** Kotlin's mapOf (an insertion-ordered map) and mapCapacity for the config writer. */
public final class MapUtil {
    private MapUtil() {}

    public static Map<String, Object> mapOf(KeyValuePair... pairs) {
        Pair[] kotlinPairs = new Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            kotlinPairs[i] = pairs[i].pair;
        }
        return MapsKt.mapOf(kotlinPairs);
    }

    public static int capacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }
}
