/*
 * Works as the callback that carries out one blame run for a BlameController, writing results into
 * the controller's cache and sink. generate first builds a log graph of the changes, records in
 * owner.incomplete whether that graph came back incomplete, and caches it under the current
 * version key. It then derives the blame graph from the log result's file changes, renames and
 * parents, stores it through storeBlame, and finally loads commit trees for the leading log
 * commits. storeBlame checks the cancellation token before writing anything.
 */
package bravarix;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class BlameGenerator implements BlameCallback {
    final CancellationToken token;
    final BlameController owner;

    BlameGenerator(final BlameController owner, final CancellationToken token) {
        this.owner = owner;
        this.token = token;
    }

    @Override
    public void handleEvent(final RepositoryEvent event) throws RepositoryException {
        // Caches the event source's state under the controller's current version key; a null state
        // makes putValue drop that key instead.
        owner.cache.putValue(owner.versionSource.getVersionKey(), event.getSource().getState());
    }

    @Override
    public BlameGraph generate(final TreeWalker treeWalk,
                                   final Commit baseCommit,
                                   final Map renameFromCommitMap,
                                   final BlameContext blameContext,
                                   final int newGraphSize,
                                   final int oldGraphSize,
                                   @NotNull final BlamerOptions blamerOptions) throws CancelledException, RepositoryException {
        final long start = System.currentTimeMillis();
        // Read before the build, so putLog uses the key that was current when this run started.
        final VersionKey key = owner.versionSource.getVersionKey();
        // Generate changes graph
        final LogGraphResult graph =
                LogGraph.build(treeWalk, baseCommit, owner.versionSource, renameFromCommitMap, null, blamerOptions);
        final LogGraph changesGraph = graph.getGraph();
        final GraphStatus changesGraphStatus = graph.getStatus();
        // Any status other than COMPLETE marks the controller's result as incomplete.
        owner.incomplete = changesGraphStatus != GraphStatus.COMPLETE;
        final long endLog = System.currentTimeMillis();
        BlameController.LOG.debug("Blame generation log graph took " + (endLog - start) + "ms");
        owner.cache.putLog(key, changesGraph);

        final long startBlame = System.currentTimeMillis();
        // Generate blame graph
        final BlameGraph blameGraph = BlameGraph.create(renameFromCommitMap,
                blameContext.getRootCommit(), graph.getFileChanges(), graph.getRenames(), graph.getParents());
        final long endBlame = System.currentTimeMillis();
        BlameController.LOG.debug("Blame generation blame graph took " + (endBlame - startBlame) + "ms");
        // Stored before the commit trees are loaded, so cache and sink already hold the blame
        // graph if loading them throws.
        storeBlame(blameContext, blameGraph, newGraphSize, oldGraphSize);

        final long startPopulate = System.currentTimeMillis();
        final Repository repo = blamerOptions.getContext().getRepository();
        // Counts down once per commit and breaks at zero, so at most the first 1000 commits of the
        // log graph get their tree; with 3 commits, all 3 are loaded.
        int remaining = 1000;
        for (final LogCommit commit : (List<LogCommit>) changesGraph.getCommits()) {
            commit.setCommit(repo.getCommitTree(commit.getId()));
            remaining -= 1;
            if (remaining <= 0) {
                break;
            }
        }
        final long endPopulate = System.currentTimeMillis();
        BlameController.LOG.debug("Blame population log commits took " + (endPopulate - startPopulate) + "ms");
        return blameGraph;
    }

    @Override
    public void storeBlame(final BlameContext blameContext, final BlameGraph blameGraph, final int newGraphSize, final int oldGraphSize) throws CancelledException {
        // Store blame result in cache
        CancelledException.checkCancelled(token);
        // Reached only when the token was not cancelled, so a cancelled run writes neither to the
        // cache nor to the sink.
        owner.cache.putBlame(blameContext, blameGraph);
        // Every store from here passes the controller's priority and true for undo.
        owner.sink.store(blameContext, blameGraph, newGraphSize, oldGraphSize, owner.priority, true);
    }

    @Override
    public void logProgress(final String text) {
        owner.sink.log(text);
    }
}
