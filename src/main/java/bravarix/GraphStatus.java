package bravarix;

/**
 * How much of a file's history a graph holds.
 */
public enum GraphStatus {
    /** The walk could not reach the file's first version, as in a shallow clone. */
    INCOMPLETE,
    COMPLETE;

    /** {@code true} if a graph of status {@code actual} holds at least what {@code required} asks for. */
    public static boolean satisfies(GraphStatus required, GraphStatus actual) {
        return actual.compareTo(required) >= 0;
    }
}
