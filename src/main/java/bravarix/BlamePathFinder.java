/*
 * Maps a line in one file version's blame to the matching line in another version by walking the
 * chain of BlameNodes between the two. findMergePath walks previous links from both node lists at
 * once, deepest commit first, until the two walks meet at a common node list. It returns the
 * from-side entries followed by the to-side entries in reverse. buildPath then carries one
 * BlameNode along that list: on from-side steps it follows the node's primary previous-from link,
 * on to-side steps it looks for the node whose link points back, and if neither reaches the next
 * list it tries the nearest lines around it. findLineIndex returns the carried node's index in the
 * last list, or null when no path exists.
 */
package bravarix;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class BlamePathFinder {
    /**
     * The leading minus reverses the comparison, so entries with the greater commit depth sort
     * first.
     */
    private static final Comparator DEPTH_ORDER = (Comparator<PathEntry>) (left, right) -> -
            Comparisons.compare(left.node.getOrigin().getCommit().getDepth(),
                    right.node.getOrigin().getCommit().getDepth());

    private final BlameContext blameContext;

    public BlamePathFinder(final BlameContext blameContext) {
        this.blameContext = blameContext;
    }

    @Nullable
    public Integer findLineIndex(
            final int lineIndex,
            final CommitPath from,
            final CommitPath to) {
        final List path = findPath(lineIndex, from, to);
        if (path == null) {
            return null;
        }
        // The last step sits on the last merge-path entry, which is the to list, so indexOf gives
        // the line's position there.
        final PathStep step = (PathStep)path.get(path.size() - 1);
        return step.node.indexOf(step.blameNode);
    }

    @Nullable
    public List findPath(
            final int lineIndex,
            final CommitPath from,
            final CommitPath to) {
        final BlameNodes fromNode = blameContext.requireNode(from);
        final BlameNode fromBlameNode = fromNode.get(lineIndex);
        return buildPath(fromBlameNode, from, to);
    }

    // Follows the blame node along the merge path; when it has no counterpart in the next nodes,
    // nearby nodes are searched in both directions.
    @Nullable
    private List buildPath(
            final BlameNode fromBlameNode,
            final CommitPath from,
            final CommitPath to) {
        // Requires a finished context before any node links are read.
        Check.assertTrue(blameContext.isFinished());
        final BlameNodes fromNode = Check.requireNonNull(blameContext.requireNode(from));
        final int startIndex = fromNode.indexOf(fromBlameNode);
        Check.assertTrue(startIndex >= 0);
        final BlameNodes toNode = Check.requireNonNull(blameContext.requireNode(to));
        final List mergePath = this.findMergePath(fromNode, toNode);
        if (mergePath == null) {
            return null;
        }

        BlameNode current = fromBlameNode;
        final List shortestPath = new ArrayList();
        int nextIndex = 1;
        // Adds one PathStep per merge-path entry and breaks at the last entry before any next list
        // is looked up.
        for (int i = nextIndex; i <= mergePath.size(); ++i) {
            final Direction dir = ((PathEntry) mergePath.get(i - 1)).direction;
            final BlameNodes root = ((PathEntry) mergePath.get(i - 1)).node;
            // currentIndex is current's index in root, and the fallback scan below starts next to
            // it.
            final int currentIndex =
                    root.indexOf(current);
            // current always belongs to root here: it starts in the from list and is replaced only
            // by nodes found in the next list.
            Check.assertTrue(currentIndex >= 0);
            final PathStep step = new PathStep(root, current);
            shortestPath.add(step);
            nextIndex = i;
            if (nextIndex >= mergePath.size()) {
                break;
            }
            final BlameNodes next = ((PathEntry) mergePath.get(nextIndex)).node;
            // When the same BlameNode also appears in the next list, it is carried over unchanged.
            if (next.indexOf(current) < 0) {
                current = findNeighbor(current, dir, next);
                if (current == null) {
                    // Scans root outward, first upward and then downward. For currentIndex 5 it
                    // checks 4, 3, ..., 0, then 6, 7 and on. The first line in next, or with a
                    // neighbour there, becomes current.
                    outerloop:
                    for (final int dir2 : new int[] { -1, 1 }) {
                        int index = (currentIndex + dir2);
                        while (dir2 < 0 ? (index >= 0) : (index < root.size())) {
                            final BlameNode localCurrent = root.get(index);
                            if (next.indexOf(localCurrent) >= 0) {
                                current = localCurrent;
                                break outerloop;
                            }
                            final BlameNode neighbor = findNeighbor(localCurrent, dir, next);
                            if (neighbor != null) {
                                current = neighbor;
                                break outerloop;
                            }
                            index += dir2;
                        }
                    }
                    // No line in root, and none of their neighbours, reaches next, so no path
                    // exists.
                    if (current == null) {
                        return null;
                    }
                }
            }
        }
        return shortestPath;
    }

    // Finds the path between two node lists through their nearest common ancestor
    private List findMergePath(final BlameNodes fromNode, final BlameNodes toNode) {
        final Map fromPrevious = new HashMap();
        final Map toPrevious = new HashMap();
        final List path = new ArrayList();
        // Both start lists go into one depth-ordered queue, so the two walks advance together,
        // deepest pending commit first.
        enqueueNodes(path, fromNode, Direction.from);
        enqueueNodes(path, toNode, Direction.to);
        BlameNodes finalRoot = null;
        final List forward = new ArrayList();
        final List reverse = new ArrayList();
        while (!path.isEmpty()) {
            final PathEntry entry = (PathEntry) path.remove(0);
            final BlameNodes root = entry.node;
            final BlameNodes p = root.getPrevious(true);
            if (entry.direction == Direction.from) {
                fromPrevious.put(root, p);
                forward.add(entry);
            } else {
                toPrevious.put(root, p);
                reverse.add(entry);
            }
            // Only the latest entry of each side is compared. For example, with from list A whose
            // previous is C and to list B whose previous is also C, the sides become [A, C] and
            // [B, C], and C is where they meet.
            if (forward.size() > 0 && reverse.size() > 0 &&
                    ((PathEntry) forward.get(forward.size() - 1)).node ==
                            ((PathEntry) reverse.get(reverse.size() - 1)).node) {
                finalRoot = root;
                break;
            }
            if (p != null) {
                enqueueNodes(path, p, entry.direction);
            }
        }
        // The queue ran empty without the sides meeting, so the two lists share no reachable node
        // list.
        if (finalRoot == null) {
            return null;
        }
        final List concat = new ArrayList();
        // The meeting entry ends both sides, so it is dropped from forward and kept once through
        // the reversed to side, giving A, C, B in the example above.
        concat.addAll(forward.subList(0, forward.size() - 1));
        concat.addAll(ListUtil.reversed(reverse));
        return concat;
    }

    @Nullable
    private static BlameNode findNeighbor(
            final BlameNode blameNode,
            final Direction direction,
            final BlameNodes nextNode) {
        // From-side steps follow the node's own previous-from link and return that node only if it
        // lies in nextNode.
        if (direction == Direction.from) {
            final BlameNode previous = blameNode.getPrimaryPreviousFromNode();
            return nextNode.indexOf(previous) >= 0 ? previous : null;
        }
        // To-side steps go the other way and return the first node in nextNode whose previous-from
        // link is blameNode.
        for (final BlameNode next : (List<BlameNode>) nextNode.getNodes()) {
            if (next.getPrimaryPreviousFromNode() == blameNode) {
                return next;
            }
        }
        return null;
    }

    private static void enqueueNodes(
            final List path,
            final BlameNodes p,
            final Direction direction) {
        // Inserts by DEPTH_ORDER, which findMergePath relies on when it takes the front entry as
        // the deepest one pending.
        ListUtil.insertSorted(
                path,
                new PathEntry(p, direction),
                DEPTH_ORDER, false);
    }
}
