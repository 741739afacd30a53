package bravarix;

final class Exceptions {
    private Exceptions() {
    }

    /** The last cause of {@code e}'s cause chain, or {@code e} itself. */
    static Throwable getRootCause(Throwable e) {
        while (e.getCause() != null && e.getCause() != e) {
            e = e.getCause();
        }
        return e;
    }
}
