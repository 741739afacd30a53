/*
 * A mutable int; every holder of one instance sees its set and increment calls, unsynchronized.
 */
package bravarix;

/**
 * A mutable int.
 */
class IntCounter {
    private int value;

    IntCounter(final int value) {
        this.value = value;
    }

    int get() {
        return value;
    }

    void set(final int value) {
        this.value = value;
    }

    void increment() {
        value++;
    }
}
