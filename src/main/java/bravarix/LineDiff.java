package bravarix;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Two versions of lines side by side, row by row; a row holds {@code null} on the side that has no
 * line there.
 */
public final class LineDiff {
    @NotNull
    private final String[] originalLines;
    @NotNull
    private final String[] updatedLines;

    public LineDiff(@NotNull String[] originalLines, @NotNull String[] updatedLines) {
        Check.assertTrue(originalLines.length == updatedLines.length);
        this.originalLines = originalLines;
        this.updatedLines = updatedLines;
    }

    /** Rows {@code start} to {@code end}, both included. */
    @NotNull
    public static LineDiff subDiff(@NotNull LineDiff diff, int start, int end) {
        return new LineDiff(Arrays.copyOfRange(diff.originalLines, start, end + 1),
                Arrays.copyOfRange(diff.updatedLines, start, end + 1));
    }

    @NotNull
    public String[] getOriginalLines() {
        return originalLines;
    }

    @NotNull
    public String[] getUpdatedLines() {
        return updatedLines;
    }

    public int size() {
        return originalLines.length;
    }
}
