package bravarix;

/**
 * Scores blocks of a diff by their share of equal characters and keeps the best one.
 */
class BlockScorer {
    private final double maxSimilarity;
    private final int trimLeftLines;
    private final int trimRightLines;

    double bestScore = -1.0;
    int bestStart = -1;
    int bestEnd = -1;

    BlockScorer(final double minSimilarity, final double maxSimilarity, final int trimLeftLines, final int trimRightLines) {
        this.maxSimilarity = maxSimilarity;
        this.trimLeftLines = trimLeftLines;
        this.trimRightLines = trimRightLines;
    }

    /**
     * Scores rows start..end, which must cover {@code trimLeftLines} rows above the row {@code offset} and
     * {@code trimRightLines} below it; otherwise they are not scored. The score is the characters of the equal lines
     * over those of all lines, capped at maxSimilarity, so that of two blocks reaching it the smaller, found first,
     * stays best. The matcher checks the best score against minSimilarity.
     */
    void evaluate(final int offset,
                  final RunLengthList originalRunLengths,
                  final RunLengthList updatedRunLengths,
                  final RunLengthList diffRunLengths,
                  final int start,
                  final int end) {
        if (start > offset - trimLeftLines || end < offset + trimRightLines) {
            return;
        }
        final int total = originalRunLengths.sum();
        final double score = Math.min(maxSimilarity,
                total > 0 ? (double) updatedRunLengths.sum() / total : 1.0);
        if (score > bestScore) {
            bestScore = score;
            bestStart = start;
            bestEnd = end;
        }
    }
}
