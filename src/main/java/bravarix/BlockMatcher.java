package bravarix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the block of a diff that best matches around one of its rows.
 */
public interface BlockMatcher {
    /**
     * @param lineIndex1 the row that the block grows from.
     * @param trimLeftLines rows that the block must cover above {@code lineIndex2}.
     * @param trimRightLines rows that the block must cover below {@code lineIndex2}.
     * @return {@code null} if no block is similar enough.
     */
    @Nullable
    BlockMatch findBlock(@NotNull LineDiff diff, int lineIndex1, int trimLeftLines, int trimRightLines, int lineIndex2);
}
