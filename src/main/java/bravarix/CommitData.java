package bravarix;

import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;

/**
 * A commit with its message, author and committer.
 */
public class CommitData extends GitCommit {
    CommitData(@NotNull RevCommit commit) {
        super(commit);
    }
}
