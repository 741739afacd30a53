/*
 * Copies collections into new lists; sorted sorts only its copy, so the caller's collection is
 * left as it was.
 */
package bravarix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

final class CollectionUtil {
    private CollectionUtil() {
    }

    static <T> List<T> toList(Collection<T> items) {
        return new ArrayList<>(items);
    }

    static <T> List<T> sorted(Collection<T> items, Comparator<? super T> order) {
        List<T> list = toList(items);
        // List.sort is stable, so equal items keep their iteration order.
        list.sort(order);
        return list;
    }
}
