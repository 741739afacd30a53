/*
 * Converts JGit ids to ObjId, returning null and existing ObjId instances as they are, without
 * copying.
 */
package bravarix;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.Nullable;

public final class ObjIds {
    private ObjIds() {
    }

    @Nullable
    public static ObjId of(@Nullable ObjectId id) {
        return id == null || id instanceof ObjId ? (ObjId) id : new ObjId(id);
    }
}
