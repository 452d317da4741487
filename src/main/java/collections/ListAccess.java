package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's getOrNull (index first here): the element at index, or null past either end. */
public final class ListAccess {
    private ListAccess() {}

    public static Object elementAt(int index, List list) {
        return CollectionsKt.getOrNull(list, index);
    }
}
