package bravarix;

/**
 * Decides where a word ends inside a run of characters.
 */
abstract class BoundaryRule {
    /**
     * @param prevLetter whether a letter came before {@code c}.
     * @return {@code true} if a word ends between {@code c} and {@code nextChar}.
     */
    protected abstract boolean isWordBoundary(char c, char nextChar, boolean prevLetter);
}
