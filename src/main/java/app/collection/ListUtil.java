package app.collection;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Stands for kotlin.collections.CollectionsKt.listOf at its callers: a read-only list in argument order.
 */
public final class ListUtil {
    private ListUtil() {
    }

    public static List<Object> listOf(Object... elements) {
        return CollectionsKt.listOf(elements);
    }
}
