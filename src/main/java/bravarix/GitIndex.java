/*
 * Holds the JGit DirCache that JGitRepository.getIndex reads.
 */
package bravarix;

import org.eclipse.jgit.dircache.DirCache;

/**
 * A repository's index.
 */
public class GitIndex {
    final DirCache cache;

    GitIndex(DirCache cache) {
        this.cache = cache;
    }
}
