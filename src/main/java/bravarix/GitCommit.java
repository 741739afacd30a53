/*
 * Wraps a JGit commit and exposes its tree id, converted through ObjIds so callers get an ObjId.
 */
package bravarix;

import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;

/**
 * A commit's headers: its tree and parents.
 */
public class GitCommit {
    @NotNull
    final RevCommit commit;

    GitCommit(@NotNull RevCommit commit) {
        this.commit = commit;
    }

    @NotNull
    public ObjId getTreeId() {
        return ObjIds.of(commit.getTree());
    }
}
