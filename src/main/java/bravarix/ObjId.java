package bravarix;

import org.eclipse.jgit.lib.AnyObjectId;

/**
 * An object id; it is a JGit {@link org.eclipse.jgit.lib.ObjectId}, so it passes to JGit as it is.
 */
public class ObjId extends org.eclipse.jgit.lib.ObjectId {
    public ObjId(AnyObjectId id) {
        super(id);
    }

    @Override
    public String toString() {
        return name();
    }
}
