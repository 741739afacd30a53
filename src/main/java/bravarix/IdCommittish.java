/*
 * Names a commit by its object id alone; its Committish name is the id's hex name from
 * ObjId.getName.
 */
package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * A commit named by its id.
 */
public class IdCommittish implements Committish {
    @NotNull
    private final ObjId id;

    public IdCommittish(@NotNull ObjId id) {
        this.id = id;
    }

    @NotNull
    public ObjId getId() {
        return id;
    }

    @Override
    public String getName() {
        return id.getName();
    }
}
