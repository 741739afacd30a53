/*
 * Decides whether the position between two adjacent alphanumeric characters is a word boundary,
 * using letter case and whether the character before was a letter.
 */
package bravarix;

final class WordBoundaryRule extends BoundaryRule {
    @Override
    protected boolean isWordBoundary(final char c, final char nextChar, final boolean prevLetter) {
        if (!isAlphanumeric(c)) {
            return false;
        }
        if (!isAlphanumeric(nextChar)) {
            return false;
        }

        // Digits are not lowercase, so they take the else branch: '1' before 'A' gives true, while
        // '1' before '2' gives true only when prevLetter is true.
        if (Character.isLowerCase(c)) {
            return prevLetter || Character.isLetter(nextChar);
        } else {
            if (!prevLetter) {
                return isUpperCaseLetter(nextChar);
            }
            return isUpperCaseLetter(nextChar) || Character.isDigit(nextChar);
        }
    }

    private boolean isUpperCaseLetter(final char nextChar) {
        return Character.isLetter(nextChar) && !Character.isLowerCase(nextChar);
    }

    private boolean isAlphanumeric(final char c) {
        return Character.isLetterOrDigit(c);
    }
}
