package bravarix;

import org.jetbrains.annotations.Nullable;

/**
 * Names the tree of a commit: directly, or after refs/replace/ is applied to the commit id; {@link #EMPTY} is the
 * empty tree.
 */
public class TreeRef {
    public static final TreeRef EMPTY = new TreeRef(null, null);

    @Nullable
    private final ObjId directId;
    @Nullable
    private final ObjId commitId;

    public TreeRef(@Nullable ObjId directId, @Nullable ObjId commitId) {
        this.directId = directId;
        this.commitId = commitId;
    }

    @Nullable
    public ObjId getDirectId() {
        return directId;
    }

    @Nullable
    public ObjId getCommitId() {
        return commitId;
    }
}
