package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * A version of a blamed file: where it is, the commit of the log graph that made it, and its blob.
 */
public class FileEntry {
    @NotNull
    private final CommitPath path;
    @NotNull
    private final LogCommit commit;
    @NotNull
    final ObjId blobId;

    FileEntry(@NotNull CommitPath path, @NotNull LogCommit commit, @NotNull ObjId blobId) {
        this.path = path;
        this.commit = commit;
        this.blobId = blobId;
    }

    @NotNull
    public CommitPath getPath() {
        return path;
    }

    @NotNull
    public LogCommit getCommit() {
        return commit;
    }
}
