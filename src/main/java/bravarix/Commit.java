package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * A commit of a file's history and its depth there, which grows toward newer commits.
 */
public class Commit {
    @NotNull
    private final ObjId id;
    int depth;

    public Commit(@NotNull ObjId id) {
        this.id = id;
    }

    @NotNull
    public ObjId getId() {
        return id;
    }

    public int getDepth() {
        return depth;
    }
}
