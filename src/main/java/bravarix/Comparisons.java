/*
 * Compares two ints as Integer.compare does: negative, zero or positive.
 */
package bravarix;

final class Comparisons {
    private Comparisons() {
    }

    static int compare(int left, int right) {
        return Integer.compare(left, right);
    }
}
