package bravarix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class ListUtil {
    private ListUtil() {
    }

    static <T> List<T> reversed(List<T> list) {
        List<T> reversed = new ArrayList<>(list);
        Collections.reverse(reversed);
        return reversed;
    }

    /** Inserts {@code item} into the sorted {@code list}: after the items equal to it if {@code afterEqual}, else
     * before them. */
    static <T> void insertSorted(List<T> list, T item, Comparator<? super T> order, boolean afterEqual) {
        int index = 0;
        while (index < list.size() && order.compare(list.get(index), item) < (afterEqual ? 1 : 0)) {
            index++;
        }
        list.add(index, item);
    }
}
