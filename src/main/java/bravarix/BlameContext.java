/*
 * Collects the BlameNodes built for one blame run, one per commit path, together with the options
 * and root position that identify the run. While the run is in progress, nodes are added with
 * addNode and linked with linkNodes and reparentNodes. finish then seals the context. It always
 * checks that the root path has nodes; when asked, it also checks that every BlameNode's links
 * point into the node lists they name and that no unique index repeats. Counters hand out commit
 * indices, node indices and the creation index given to each BlameNodes, and BlamePathFinder works
 * only on a finished context.
 */
package bravarix;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BlameContext {
    private final boolean trackRenames;
    private final boolean firstParentOnly;
    private final Charset charset;
    /**
     * Its commit is the key BlameCache stores this context under, and its commit path must have
     * nodes by the time finish runs.
     */
    private final BlamePosition rootPosition;
    // The keys of pathToNode map, in insertion order
    private final List commitPaths;
    // Maps each path to its nodes
    private final Map pathToNode;
    // Maps each path to the first file entry added for it
    private final Map pathToFirstEntry;

    /**
     * Set once by finish; after that addNode refuses new nodes and a second finish call fails.
     */
    private boolean finished;
    private long commitCounter;
    /**
     * nodeCounter feeds nextNodeIndex, while nodeCount numbers BlameNodes in addNode; the two
     * count independently.
     */
    private int nodeCounter;
    private int nodeCount;

    public BlameContext(final boolean trackRenames,
                        final boolean firstParentOnly,
                        final Charset charset,
                        @NotNull final BlamePosition rootPosition) {
        this.trackRenames = trackRenames;

        this.firstParentOnly = firstParentOnly;
        this.charset = charset;
        this.rootPosition = rootPosition;
        this.commitPaths = new ArrayList();
        this.pathToNode = new HashMap();
        this.pathToFirstEntry = new HashMap();
    }

    @NotNull
    public CommitKey getRootCommit() {
        return rootPosition.getCommit();
    }

    @NotNull
    public BlamePosition getRootPosition() {
        return rootPosition;
    }

    public boolean isTrackRenames() {
        return trackRenames;
    }

    public boolean isFirstParentOnly() {
        return firstParentOnly;
    }

    public Charset getCharset() {
        return charset;
    }

    /**
     * Returns the current value and then increments it, so successive calls yield 0, 1, 2 and so
     * on.
     */
    public long nextCommitIndex() {
        return this.commitCounter++;
    }

    @Nullable
    public BlameNodes getNode(@NotNull final CommitPath origPath) {
        return (BlameNodes) pathToNode.get(origPath);
    }

    @NotNull
    public BlameNodes requireNode(@NotNull final CommitPath origPath) {
        // Hands getNode's result to Check.requireNonNull, so a path without nodes is reported
        // there rather than returned as null.
        return Check.requireNonNull(getNode(origPath));
    }

    // Fails if node with the origPath key already exists or the context is finished
    public BlameNodes addNode(@NotNull final FileEntry file,
                                  final boolean followRenames,
                                  final boolean preserveNode) {
        final CommitPath origPath = file.getPath();
        commitPaths.add(origPath);
        // When an entry was already stored for this path, the new BlameNodes is built on that
        // first entry rather than on the file passed in.
        final FileEntry existingFirstEntry =
                (FileEntry) pathToFirstEntry.get(origPath);
        final FileEntry entry;
        if (existingFirstEntry == null) {
            pathToFirstEntry.put(origPath, file);
            entry = file;
        } else {
            entry = existingFirstEntry;
        }
        Check.assertTrue(!pathToNode.containsKey(origPath));
        Check.assertTrue(!finished);
        // nodeCount++ passes the count from before the increment, so the first node added gets 0
        // and the next gets 1.
        final BlameNodes node = new BlameNodes(entry,
                this,
                followRenames,
                nodeCount++,
                preserveNode);
        pathToNode.put(origPath, node);
        return node;
    }

    public void linkNodes(@NotNull final BlameNodes node,
                          @Nullable final BlameNodes previousFromNode,
                          final boolean lastHasNonConflictingEdition) {
        // Delegates entirely to the node; the context keeps no record of the link.
        node.setPrevious(previousFromNode, lastHasNonConflictingEdition);
    }

    public void reparentNodes(@NotNull final BlameNodes target,
                              @NotNull final BlameNodes result) {
        // Example: for target T whose previous chain is T, P1, P2, result becomes the source of T
        // and the result of T, P1 and P2. The walk stops when getPrevious(false) returns null.
        result.setSource(target);
        BlameNodes p = target;
        while (p != null) {
            p.setResult(result);
            p = p.getPrevious(false);
        }
    }

    // Returns true if the context is valid
    public boolean finish(final boolean validate) {
        Check.verify(!finished, "!finished");
        finished = true;
        // The root check runs even when validate is false, so an unvalidated finish still requires
        // nodes for the root path.
        Check.verify(pathToNode.get(rootPosition.getCommitPath()) != null,
                "commitPathToNodes.get(rootPosition.getCommitPath()) != null");
        if (!validate) {
            return true;
        }

        // Built first so the link checks below can ask, with one set lookup each, whether a linked
        // node belongs to the list the link names.
        final Map<BlameNodes, Set> blameNodesToNodesSet = new HashMap();
        for (final CommitPath commitPath : (Set<CommitPath>) pathToNode.keySet()) {
            final BlameNodes node =
                    (BlameNodes) pathToNode.get(commitPath);
            blameNodesToNodesSet.put(node, new HashSet(node.getNodes()));
        }
        final Set<BlameNode> set = new HashSet<BlameNode>();
        for (final CommitPath commitPath : (Set<CommitPath>) pathToNode.keySet()) {
            final BlameNodes node =
                    (BlameNodes) pathToNode.get(commitPath);
            for (int j = 0; j < node.size(); ++j) {
                final BlameNode n =
                        node.get(j);
                // Every node must have its commit, node list and originating data filled in and
                // must no longer be in progress.
                Check.assertNotNull(n.getCommit(), "node.getCommit()");
                Check.assertNotNull(n.getNodes(), "node.getNodes()");
                Check.assertNotNull(n.getOriginatingNode(), "node.getOriginatingNode()");
                Check.assertNotNull(n.getOriginatingNodes(), "node.getOriginatingNodes()");
                Check.assertNotNull(n.getOriginatingCommit(), "node.getOriginatingCommit()");
                Check.verify(!n.isInProgress(), "!node.isInProgress()");
                set.add(n);
                final BlameNode primaryPreviousFromNode = n.getPrimaryPreviousFromNode();
                final BlameNode primaryPreviousToNode = n.getPrimaryPreviousToNode();
                final BlameNodes primaryPreviousNodes = n.getPrimaryPreviousNodes();
                // A primary previous-from node needs the list it names and must be one of that
                // list's nodes.
                if (primaryPreviousFromNode != null) {
                    Check.assertNotNull(primaryPreviousNodes, "primaryPreviousNodes");
                    Check.verify(blameNodesToNodesSet.get(primaryPreviousNodes).
                                    contains(primaryPreviousFromNode),
                            "blameNodesToNodesSet.get(primaryPreviousNodes).contains(primaryPreviousFromNode)");
                }
                // A primary previous-to node also needs a previous-from node, and must lie in the
                // same previous list.
                if (primaryPreviousToNode != null) {
                    Check.assertNotNull(primaryPreviousNodes, "primaryPreviousNodes2");
                    Check.assertNotNull(primaryPreviousFromNode, "primaryPreviousFromNode2");
                    Check.verify(blameNodesToNodesSet.get(primaryPreviousNodes).
                                    contains(primaryPreviousToNode),
                            "blameNodesToNodesSet.get(primaryPreviousNodes).contains(primaryPreviousToNode)");
                }
                final BlameNode originatingPreviousFromNode = n.getOriginatingPreviousFromNode();
                final BlameNode originatingPreviousToNode = n.getOriginatingPreviousToNode();
                final BlameNodes originatingPreviousNodes = n.getOriginatingPreviousNodes();
                // The originating previous-to node is checked only when a previous-from node
                // exists, and then it must lie in the same list.
                if (originatingPreviousFromNode != null) {
                    Check.assertNotNull(originatingPreviousNodes,
                            "originatingPreviousNodes");
                    Check.verify(blameNodesToNodesSet.get(originatingPreviousNodes).
                                    contains(originatingPreviousFromNode),
                            "blameNodesToNodesSet.get(originatingPreviousNodes).contains(originatingPreviousFromNode)");
                    Check.verify(blameNodesToNodesSet.get(originatingPreviousNodes).
                                    contains(originatingPreviousToNode),
                            "blameNodesToNodesSet.get(originatingPreviousNodes).contains(originatingPreviousToNode)");
                }
            }
        }
        // Set.add returns false on a repeat, so two nodes that share a unique index fail
        // verification.
        final Set<Integer> indices = new HashSet<Integer>();
        for (final BlameNode node : set) {
            Check.verify(indices.add(node.getUniqueIndex()),
                    "indices.add(node.getUniqueIndex())");
        }
        // The method returns true whenever it runs to completion.
        return true;
    }

    public boolean isFinished() {
        return finished;
    }

    public int nextNodeIndex() {
        // Counts independently of the nodeCount used by addNode.
        return nodeCounter++;
    }
}
