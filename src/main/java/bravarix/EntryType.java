package bravarix;

import org.eclipse.jgit.lib.FileMode;

/**
 * The kind of a tree entry.
 */
public enum EntryType {
    BLOB,
    TREE,
    /** A submodule's commit. */
    GITLINK;

    static EntryType of(FileMode mode) {
        return mode == FileMode.TREE ? TREE : mode == FileMode.GITLINK ? GITLINK : BLOB;
    }
}
