package bravarix;

import java.io.IOException;

import org.eclipse.jgit.diff.DiffConfig;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.RenameDetector;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks the history of a file under one path, and finds the path that a commit renamed it from.
 */
class TreeWalker {
    @NotNull
    private final Repository repository;
    /** The blamed file's path at the walk's start. */
    @NotNull
    final String path;

    TreeWalker(@NotNull Repository repository, @NotNull String path) {
        this.repository = repository;
        this.path = path;
    }

    /** The commits from {@code start} that change {@code path}, children before parents, their parents rewritten
     * to such commits. */
    @NotNull
    HistoryWalk walk(@NotNull ObjId start, @NotNull String path, boolean firstParentOnly) throws GitException {
        HistoryWalk walk = repository.walkHistory(true);
        walk.setTreeFilter(AndTreeFilter.create(PathFilter.create(path), TreeFilter.ANY_DIFF));
        walk.setFirstParent(firstParentOnly);
        walk.sort(RevSort.TOPO);
        try {
            walk.markStart(walk.parseCommit(start));
        }
        catch (IOException e) {
            walk.close();
            throw new RepositoryException(e);
        }
        return walk;
    }

    /** The path that {@code commit} renamed to {@code path}, at its first parent; {@code null} if there is none. */
    @Nullable
    CommitPath findRenameSource(@NotNull ObjId commitId, @NotNull String path) throws GitException {
        try (HistoryWalk walk = repository.walkHistory(false); TreeWalk treeWalk = new TreeWalk(walk.getObjectReader())) {
            RevCommit commit = walk.parseCommit(commitId);
            if (commit.getParentCount() == 0) {
                return null;
            }
            RevCommit parent = walk.parseCommit(commit.getParent(0));
            treeWalk.setRecursive(true);
            treeWalk.setFilter(TreeFilter.ANY_DIFF);
            treeWalk.addTree(parent.getTree());
            treeWalk.addTree(commit.getTree());
            RenameDetector detector = new RenameDetector(walk.getObjectReader(), repository.getConfig().get(DiffConfig.KEY));
            detector.addAll(DiffEntry.scan(treeWalk));
            for (DiffEntry entry : detector.compute()) {
                if (entry.getChangeType() == DiffEntry.ChangeType.RENAME && entry.getNewPath().equals(path)) {
                    return new CommitPath(ObjIds.of(parent), entry.getOldPath());
                }
            }
            return null;
        }
        catch (IOException e) {
            throw new RepositoryException(e);
        }
    }
}
