package bravarix;

import java.util.List;
import java.util.Map;

/**
 * What {@link LogGraph#build} found: the graph, its status, the file's versions, renames and parents.
 */
class LogGraphResult {
    private final LogGraph graph;
    private final GraphStatus status;
    private final Map<CommitPath, FileEntry> fileChanges;
    private final Map<CommitPath, CommitPath> renames;
    private final Map<CommitPath, List<CommitPath>> parents;

    LogGraphResult(LogGraph graph, GraphStatus status, Map<CommitPath, FileEntry> fileChanges, Map<CommitPath, CommitPath> renames, Map<CommitPath, List<CommitPath>> parents) {
        this.graph = graph;
        this.status = status;
        this.fileChanges = fileChanges;
        this.renames = renames;
        this.parents = parents;
    }

    LogGraph getGraph() {
        return graph;
    }

    GraphStatus getStatus() {
        return status;
    }

    /** The file's versions, the newest first. */
    Map<CommitPath, FileEntry> getFileChanges() {
        return fileChanges;
    }

    /** Each version that a rename made, mapped to the version at the old path. */
    Map<CommitPath, CommitPath> getRenames() {
        return renames;
    }

    /** Each version's parent versions, the first parent first; {@code null} where the walk could not see them. */
    Map<CommitPath, List<CommitPath>> getParents() {
        return parents;
    }
}
