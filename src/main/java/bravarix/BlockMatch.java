package bravarix;

/**
 * A block that a {@link BlockMatcher} found: its score and its rows.
 */
public class BlockMatch {
    final double score;
    final LineDiff diff;

    protected BlockMatch(final double score, final LineDiff diff) {
        this.score = score;
        this.diff = diff;
    }
}
