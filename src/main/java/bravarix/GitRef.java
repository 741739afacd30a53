/*
 * Pairs a ref's name with the object id it points to, as JGitRepository builds them from the JGit
 * refs that carry an id.
 */
package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * A ref and the object it points to.
 */
public class GitRef {
    @NotNull
    private final String name;
    @NotNull
    private final ObjId objectId;

    GitRef(@NotNull String name, @NotNull ObjId objectId) {
        this.name = name;
        this.objectId = objectId;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public ObjId getObjectId() {
        return objectId;
    }
}
