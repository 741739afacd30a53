package bravarix;

import org.eclipse.jgit.lib.AnyObjectId;

/**
 * A commit as a key, by its id.
 */
public class CommitKey extends ObjId {
    public CommitKey(AnyObjectId id) {
        super(id);
    }
}
