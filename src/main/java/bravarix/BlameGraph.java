package bravarix;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The versions of a blamed file, each after its parents, and how they descend from each other.
 */
public class BlameGraph {
    private final Map<CommitPath, FileEntry> fileChanges;
    private final Map<CommitPath, CommitPath> renames;
    private final Map<CommitPath, List<CommitPath>> parents;
    private final List<FileEntry> versions;

    private BlameGraph(Map<CommitPath, FileEntry> fileChanges, Map<CommitPath, CommitPath> renames, Map<CommitPath, List<CommitPath>> parents) {
        this.fileChanges = fileChanges;
        this.renames = renames;
        this.parents = parents;
        this.versions = new ArrayList<>(fileChanges.values());
    }

    /** Gives each version's commit its depth, one more than its deepest parent's, and orders the versions by it. */
    @NotNull
    static BlameGraph create(@NotNull Map renameFromCommitMap,
                             @NotNull CommitKey rootCommit,
                             @NotNull Map fileChanges,
                             @NotNull Map renames,
                             @NotNull Map parents) {
        final BlameGraph graph = new BlameGraph(fileChanges, renames, parents);
        final Deque<FileEntry> stack = new ArrayDeque<>(graph.versions);
        while (!stack.isEmpty()) {
            final FileEntry entry = stack.peek();
            int depth = 1;
            for (CommitPath parent : graph.getParents(entry.getPath())) {
                final Commit parentCommit = graph.fileChanges.get(parent).getCommit();
                if (parentCommit.depth == 0) {
                    stack.push(graph.fileChanges.get(parent));
                }
                depth = Math.max(depth, parentCommit.depth + 1);
            }
            if (stack.peek() == entry) {
                entry.getCommit().depth = depth;
                stack.pop();
            }
        }
        graph.versions.sort(Comparator.comparingInt(entry -> entry.getCommit().getDepth()));
        return graph;
    }

    @NotNull
    public GraphStatus getStatus() {
        return parents.containsValue(null) ? GraphStatus.INCOMPLETE : GraphStatus.COMPLETE;
    }

    /** The versions, each after its parents. */
    @NotNull
    List<FileEntry> getVersions() {
        return versions;
    }

    /** The parents of {@code version} in this graph, the first parent first, or the version a rename made it from. */
    @NotNull
    List<CommitPath> getParents(@NotNull CommitPath version) {
        final List<CommitPath> result = new ArrayList<>(Objects.requireNonNullElse(parents.get(version), List.of()));
        if (renames.containsKey(version)) {
            result.add(renames.get(version));
        }
        result.removeIf(parent -> !fileChanges.containsKey(parent));
        return result;
    }
}
