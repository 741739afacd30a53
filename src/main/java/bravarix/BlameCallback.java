package bravarix;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * What a {@link Blamer} calls while it runs.
 */
interface BlameCallback {
    void handleEvent(RepositoryEvent event) throws RepositoryException;

    /** Builds the log and blame graphs of the file and stores them. */
    BlameGraph generate(TreeWalker treeWalk,
                        Commit baseCommit,
                        Map renameFromCommitMap,
                        BlameContext blameContext,
                        int newGraphSize,
                        int oldGraphSize,
                        @NotNull BlamerOptions blamerOptions) throws CancelledException, RepositoryException;

    void storeBlame(BlameContext blameContext, BlameGraph blameGraph, int newGraphSize, int oldGraphSize) throws CancelledException;

    void logProgress(String text);
}
