package bravarix;

import java.util.ArrayList;

/**
 * Lengths of runs, in the order they were found.
 */
class RunLengthList extends ArrayList<Integer> {
    int sum() {
        return stream().mapToInt(Integer::intValue).sum();
    }
}
