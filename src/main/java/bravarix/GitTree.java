package bravarix;

import java.util.List;

/**
 * A tree and its entries.
 */
public class GitTree {
    final ObjId id;
    final List<TreeEntry> entries;

    GitTree(ObjId id, List<TreeEntry> entries) {
        this.id = id;
        this.entries = entries;
    }
}
