/*
 * Holds static checks; notNull passes its argument back, so a call can sit inside an expression.
 */
package bravarix;

/**
 * Checks that fail with {@link UnexpectedStateException}.
 */
final class Assert {
    private Assert() {
    }

    static void check(boolean condition) {
        if (!condition) {
            throw new UnexpectedStateException();
        }
    }

    static <T> T notNull(T value) {
        check(value != null);
        return value;
    }
}
