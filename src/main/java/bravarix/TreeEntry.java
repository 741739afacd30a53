/*
 * Holds one tree entry's path, object id and type, all set once at construction; the path is read
 * as a package field, and the id and type through getters.
 */
package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * An entry of a tree: its path, object id and kind.
 */
public class TreeEntry {
    @NotNull
    final GitPath path;
    @NotNull
    private final ObjId objectId;
    @NotNull
    private final EntryType type;

    TreeEntry(@NotNull GitPath path, @NotNull ObjId objectId, @NotNull EntryType type) {
        this.path = path;
        this.objectId = objectId;
        this.type = type;
    }

    @NotNull
    public ObjId getObjectId() {
        return objectId;
    }

    @NotNull
    public EntryType getType() {
        return type;
    }
}
