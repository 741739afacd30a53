package bravarix;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commits of a file's history, the newest first.
 */
public class LogGraph {
    private final List<LogCommit> commits = new ArrayList<>();

    @NotNull
    public List getCommits() {
        return commits;
    }

    /** Walks the history of the tree walker's file from {@code baseCommit}: a version for each commit that changes
     * it, and one for each start of the walk (the base commit, and the parent of a rename), which shows the newest
     * of them. A rename is followed to the old path if the options track renames.
     *
     * @param renameFromCommitMap filled with each version that a rename made, mapped to the version at the old path.
     * @param stopAt a commit whose history is left out, or {@code null}.
     */
    @NotNull
    static LogGraphResult build(@NotNull TreeWalker treeWalk,
                                @NotNull Commit baseCommit,
                                @NotNull RepoStateProvider versionSource,
                                @NotNull Map renameFromCommitMap,
                                @Nullable ObjId stopAt,
                                @NotNull BlamerOptions options) throws RepositoryException {
        final Repository repository = versionSource.getRepository();
        final LogGraph graph = new LogGraph();
        final Map<CommitPath, FileEntry> fileChanges = new LinkedHashMap<>();
        final Map<CommitPath, List<CommitPath>> parents = new HashMap<>();
        final Deque<CommitPath> starts = new ArrayDeque<>();
        starts.add(new CommitPath(baseCommit.getId(), treeWalk.path));
        while (!starts.isEmpty()) {
            final CommitPath start = starts.poll();
            try (HistoryWalk walk = treeWalk.walk(start.commit(), start.path(), options.firstParentOnly)) {
                if (stopAt != null) {
                    walk.markUninteresting(walk.parseCommit(stopAt));
                }
                final Set<ObjectId> shallow = walk.getObjectReader().getShallowCommits();
                for (RevCommit commit = walk.next(); commit != null; commit = walk.next()) {
                    final CommitPath version = new CommitPath(ObjIds.of(commit), start.path());
                    if (!fileChanges.containsKey(start) && !version.equals(start) && graph.add(repository, start, fileChanges)) {
                        parents.put(start, List.of(version));
                    }
                    if (!graph.add(repository, version, fileChanges)) {
                        continue;
                    }
                    final List<CommitPath> versionParents = new ArrayList<>();
                    for (RevCommit parent : commit.getParents()) {
                        versionParents.add(new CommitPath(ObjIds.of(parent), start.path()));
                    }
                    if (versionParents.isEmpty() && options.trackRenames) {
                        final CommitPath source = treeWalk.findRenameSource(version.commit(), start.path());
                        if (source != null) {
                            renameFromCommitMap.put(version, source);
                            starts.add(source);
                        }
                    }
                    parents.put(version, versionParents.isEmpty() && shallow.contains(commit) ? null : versionParents);
                }
            }
            catch (IOException | GitException e) {
                throw e instanceof RepositoryException ? (RepositoryException) e : new RepositoryException(e);
            }
        }
        final GraphStatus status = parents.containsValue(null) ? GraphStatus.INCOMPLETE : GraphStatus.COMPLETE;
        return new LogGraphResult(graph, status, fileChanges, renameFromCommitMap, parents);
    }

    /** Adds {@code version} if its commit holds the file; {@code false} if not. */
    private boolean add(Repository repository, CommitPath version, Map<CommitPath, FileEntry> fileChanges) throws RepositoryException {
        final TreeEntry entry = repository.findEntry(GitPath.of(version.path()), false, version.commit(), false);
        if (fileChanges.containsKey(version) || entry == null || entry.getType() != EntryType.BLOB) {
            return false;
        }
        final LogCommit commit = new LogCommit(version.commit());
        commits.add(commit);
        fileChanges.put(version, new FileEntry(version, commit, entry.getObjectId()));
        return true;
    }
}
