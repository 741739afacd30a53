/*
 * Like Assert, but each failure's message is "Failed: " followed by a label naming the check.
 */
package bravarix;

/**
 * Checks that fail with {@link UnexpectedStateException}, naming what failed.
 */
final class Check {
    private Check() {
    }

    static <T> T requireNonNull(T value) {
        verify(value != null, "value != null");
        return value;
    }

    static void assertTrue(boolean condition) {
        verify(condition, "assertion");
    }

    /**
     * The label string is concatenated on every call, even when value is not null.
     */
    static void assertNotNull(Object value, String name) {
        verify(value != null, name + " != null");
    }

    static void verify(boolean condition, String what) {
        if (!condition) {
            throw new UnexpectedStateException("Failed: " + what);
        }
    }
}
