package bravarix;

import org.eclipse.jgit.revwalk.RevWalk;

/**
 * A walk over a repository's commits.
 */
public class HistoryWalk extends RevWalk {
    HistoryWalk(org.eclipse.jgit.lib.Repository repository) {
        super(repository);
    }
}
