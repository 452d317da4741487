package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's listOf (a read-only list in argument order) under the name the device channel uses. */
public final class ListUtil {
    private ListUtil() {}

    public static List toList(Object[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
