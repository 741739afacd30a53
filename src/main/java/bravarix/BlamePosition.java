package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * Where a blame starts: its commit and the file's version there.
 */
public class BlamePosition {
    @NotNull
    private final CommitKey commit;
    @NotNull
    private final CommitPath commitPath;

    public BlamePosition(@NotNull CommitKey commit, @NotNull CommitPath commitPath) {
        this.commit = commit;
        this.commitPath = commitPath;
    }

    @NotNull
    public CommitKey getCommit() {
        return commit;
    }

    @NotNull
    public CommitPath getCommitPath() {
        return commitPath;
    }
}
