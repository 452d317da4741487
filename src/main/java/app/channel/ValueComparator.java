/*
 * Comparator whose ordering is picked by mode. Mode 0 orders AppItem objects by case-sensitive
 * name with a null name first, mode 1 uses natural Comparable order, and other modes order maps by
 * lower-cased "name", treating a missing name as "". InstalledAppsTask uses mode 0 to sort app
 * lists.
 */
package app.channel;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public final class ValueComparator implements Comparator {
    // 0: apps by name, 1: natural order, otherwise maps by lower-cased "name"
    public final int mode;

    public ValueComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object o, Object o2) {
        int i = this.mode;
        int result = 0;
        if (i == 0) {
            String str = ((AppItem) o).name;
            String str2 = ((AppItem) o2).name;
            // Identical references, including two nulls, compare as 0. compareTo is
            // case-sensitive, so "Zoo" sorts before "apple".
            if (str != str2) {
                result = str == null ? -1 : str2 == null ? 1 : str.compareTo(str2);
            }
            return result;
        }
        if (i == 1) {
            return ((Comparable) o).compareTo((Comparable) o2);
        }
        String name = (String) ((Map) o).get("name");
        String lowerName = name == null ? "" : name.toLowerCase(Locale.ROOT);
        String otherName = (String) ((Map) o2).get("name");
        String otherLowerName = otherName == null ? "" : otherName.toLowerCase(Locale.ROOT);
        // "Beta" against "alpha" compares "beta" with "alpha", which gives a positive result.
        return lowerName != otherLowerName ? lowerName.compareTo(otherLowerName) : 0;
    }
}
