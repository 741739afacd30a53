package bravarix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commit of a log graph, with its commit data once attached.
 */
public class LogCommit extends Commit {
    @Nullable
    GitCommit commit;

    public LogCommit(@NotNull ObjId id) {
        super(id);
    }

    public void setCommit(@NotNull GitCommit commit) {
        this.commit = commit;
    }
}
