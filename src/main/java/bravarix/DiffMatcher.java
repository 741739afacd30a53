/*
 * Finds the block of a line diff around a given row that BlockScorer rates best, and returns it as
 * a BlockMatch when the score reaches minSimilarity. scanDiffs starts with the run of unchanged
 * rows around the start row and grows the window outward, first upward and then downward on each
 * pass. Each step takes in a block of changed rows and then the next run of unchanged rows.
 * Unchanged row lengths go into both the original and updated lists, changed row lengths only into
 * the original list, and each unchanged run's length into the diff run list. The scorer sees the
 * window again after every new unchanged run.
 */
package bravarix;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiffMatcher implements BlockMatcher {
    /**
     * Shared instance with bounds 0.4 and 0.9; callers needing other bounds construct their own.
     */
    public static final DiffMatcher DEFAULT = new DiffMatcher(0.4, 0.9);

    private final double minSimilarity;
    private final double maxSimilarity;

    public DiffMatcher(final double minSimilarity, final double maxSimilarity) {
        this.minSimilarity = minSimilarity;
        this.maxSimilarity = maxSimilarity;
    }

    @Override
    @Nullable
    public BlockMatch findBlock(@NotNull final LineDiff diff,
                                         final int lineIndex1,
                                         final int trimLeftLines,
                                         final int trimRightLines,
                                         final int lineIndex2) {
        BlockScorer scorer = new BlockScorer(minSimilarity,
                maxSimilarity,
                trimLeftLines,
                trimRightLines);
        // lineIndex1 is the diff row the scan starts from, and lineIndex2 only reaches the scorer
        // as its offset.
        scanDiffs(diff, lineIndex1, lineIndex2, scorer);

        // Example: with DEFAULT, a best score of 0.35 gives null and 0.5 gives a match.
        if (scorer.bestScore < minSimilarity) {
            return null;
        }

        // The match covers the rows from bestStart to bestEnd chosen by the scorer, cut out of the
        // diff by subDiff.
        return new BlockMatch(scorer.bestScore,
                LineDiff.subDiff(diff, scorer.bestStart, scorer.bestEnd));
    }

    private void scanDiffs(final LineDiff diff,
                           final int start,
                           final int offset,
                           final BlockScorer scorer) {
        final RunLengthList originalRunLengths = new RunLengthList();
        final RunLengthList updatedRunLengths = new RunLengthList();
        final RunLengthList diffRunLengths = new RunLengthList();
        final String[] originalLines = diff.getOriginalLines();
        final String[] updatedLines = diff.getUpdatedLines();
        final int size = diff.size();

        // start must be a row of the diff, so an empty diff fails here.
        Check.assertTrue(0 <= start && start < size);

        // Shared by the two extend calls below, so unchanged rows on both sides of start add up to
        // one run.
        final IntCounter currentDiffRunLength = new IntCounter(0);

        // Example: with rows 3 to 7 unchanged and start 5, backward counts 5, 4, 3 and stops at
        // top 2, forward counts 6, 7 and stops at bottom 8, and one run of 5 is recorded. If the
        // start row is itself changed, top stays at start.
        int top = extendBackward(start, diff, originalRunLengths, updatedRunLengths, currentDiffRunLength);
        int bottom = extendForward(start + 1, diff, originalRunLengths, updatedRunLengths, currentDiffRunLength);

        recordRun(diffRunLengths, currentDiffRunLength);
        // Evaluated even when the run is empty, so the scorer always sees the starting window.
        scorer.evaluate(offset,
                originalRunLengths,
                updatedRunLengths,
                diffRunLengths,
                top + 1,
                bottom - 1);

        // Each pass grows each unfinished end once, and the loop ends with top at -1 and bottom at
        // size.
        while (top >= 0 || bottom < size) {
            if (top >= 0) {
                final String originalTop = originalLines[top];
                final String updatedTop = updatedLines[top];
                // extendBackward stopped at top, so the row there is a changed one.
                Check.assertTrue(originalTop == null ||
                        updatedTop == null ||
                        !Objects.equals(originalTop, updatedTop));

                // Takes in the whole block of changed rows above the window; recordChange stops at
                // the first unchanged row.
                while (top >= 0 && recordChange(originalLines[top],
                        updatedLines[top],
                        originalRunLengths)) {
                    top--;
                }
                // Reset so the next unchanged run is counted on its own.
                currentDiffRunLength.set(0);
                top = extendBackward(top, diff, originalRunLengths, updatedRunLengths, currentDiffRunLength);
                // The run is empty only when the changed block reaches row 0, and then no new
                // window is scored.
                if (recordRun(diffRunLengths, currentDiffRunLength)) {
                    scorer.evaluate(offset,
                            originalRunLengths,
                            updatedRunLengths,
                            diffRunLengths,
                            top + 1,
                            bottom - 1);
                }
            }
            if (bottom < size) {
                final String originalBottom = originalLines[bottom];
                final String updatedBottom = updatedLines[bottom];
                Check.assertTrue(originalBottom == null ||
                        updatedBottom == null ||
                        !Objects.equals(originalBottom, updatedBottom));
                while (bottom < size && recordChange(originalLines[bottom],
                        updatedLines[bottom],
                        originalRunLengths)) {
                    bottom++;
                }
                currentDiffRunLength.set(0);
                bottom = extendForward(bottom, diff, originalRunLengths, updatedRunLengths, currentDiffRunLength);
                // As above, the run is empty only when the changes reach the last row.
                if (recordRun(diffRunLengths, currentDiffRunLength)) {
                    scorer.evaluate(offset,
                            originalRunLengths,
                            updatedRunLengths,
                            diffRunLengths,
                            top + 1,
                            bottom - 1);
                }
            }
        }

        // If no evaluation lifted bestScore to zero or above, the whole diff, rows 0 to size - 1,
        // is scored once more.
        if (scorer.bestScore < 0.0) {
            scorer.evaluate(offset,
                    originalRunLengths,
                    updatedRunLengths,
                    diffRunLengths,
                    top + 1,
                    bottom - 1);
        }
    }

    private static boolean recordRun(final RunLengthList diffRunLengths,
                                     final IntCounter currentDiffRunLength) {
        // A zero-length run adds no entry, and returning false tells the caller to skip scoring.
        if (currentDiffRunLength.get() <= 0) {
            return false;
        }
        diffRunLengths.add(currentDiffRunLength.get());
        return true;
    }

    private static int extendBackward(int lineIndex,
                                      final LineDiff diff,
                                      final RunLengthList originalRunLengths,
                                      final RunLengthList updatedRunLengths,
                                      final IntCounter runLength) {
        final String[] originalLines = diff.getOriginalLines();
        final String[] updatedLines = diff.getUpdatedLines();
        while (lineIndex >= 0) {
            final String originalLine = originalLines[lineIndex];
            final String updatedLine = updatedLines[lineIndex];
            // A null original line ends the run even when the updated line is null too.
            if (originalLine == null || !Objects.equals(originalLine, updatedLine)) {
                break;
            }
            runLength.increment();
            // The original length goes into both lists, since the two lines are equal here.
            originalRunLengths.add(originalLine.length());
            updatedRunLengths.add(originalLine.length());
            lineIndex--;
        }
        return lineIndex;
    }

    /**
     * Returns false for equal non-null lines, which ends the caller's loop; a row with two nulls is
     * taken as a change that adds nothing. For "abc" against "hello" it adds 5.
     */
    private static boolean recordChange(@Nullable final String originalLine,
                                        @Nullable final String updatedLine,
                                        @NotNull final RunLengthList runLengths) {
        if (originalLine != null && originalLine.equals(updatedLine))  {
            return false;
        }
        // Changed rows feed only the list passed in, which the callers always give as the original
        // list.
        if (originalLine != null && updatedLine != null) {
            runLengths.add(Math.max(originalLine.length(), updatedLine.length()));
        } else if (originalLine != null) {
            runLengths.add(originalLine.length());
        } else if (updatedLine != null) {
            runLengths.add(updatedLine.length());
        }
        return true;
    }

    private static int extendForward(int lineIndex,
                                     final LineDiff diff,
                                     final RunLengthList originalRunLengths,
                                     final RunLengthList updatedRunLengths,
                                     final IntCounter runLength) {
        final String[] originalLines = diff.getOriginalLines();
        final String[] updatedLines = diff.getUpdatedLines();
        final int size = diff.size();
        // Returns size when every remaining row is unchanged.
        while (lineIndex < size) {
            final String originalLine = originalLines[lineIndex];
            final String updatedLine = updatedLines[lineIndex];
            if (originalLine == null || !Objects.equals(originalLine, updatedLine)) {
                break;
            }
            runLength.increment();
            originalRunLengths.add(originalLine.length());
            updatedRunLengths.add(originalLine.length());
            lineIndex++;
        }
        return lineIndex;
    }
}
