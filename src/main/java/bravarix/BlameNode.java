package bravarix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A line as it first appeared in a version of a blamed file; the same node stands for it in every
 * later version that carries it unchanged.
 */
public class BlameNode {
    @NotNull
    private final BlameNodes nodes;
    private final int uniqueIndex;
    private boolean inProgress = true;
    @Nullable
    private BlameNodes previousNodes;
    @Nullable
    private BlameNode previousFromNode;
    @Nullable
    private BlameNode previousToNode;

    /** A new line of {@code nodes}' version, in progress until {@link #setPrevious} links it. */
    BlameNode(@NotNull final BlameNodes nodes) {
        this.nodes = nodes;
        this.uniqueIndex = nodes.context.nextNodeIndex();
    }

    /** Links the lines of the first parent's version that this one replaced: from..to, or from alone; none for an
     * inserted line. */
    void setPrevious(@Nullable final BlameNodes previousNodes, @Nullable final BlameNode from, @Nullable final BlameNode to) {
        this.previousNodes = from != null ? previousNodes : null;
        this.previousFromNode = from;
        this.previousToNode = to;
        this.inProgress = false;
    }

    @NotNull
    public Commit getCommit() {
        return nodes.getFile().getCommit();
    }

    @NotNull
    public BlameNodes getNodes() {
        return nodes;
    }

    @NotNull
    public BlameNode getOriginatingNode() {
        return this;
    }

    @NotNull
    public BlameNodes getOriginatingNodes() {
        return nodes;
    }

    @NotNull
    public Commit getOriginatingCommit() {
        return getCommit();
    }

    public boolean isInProgress() {
        return inProgress;
    }

    @Nullable
    public BlameNode getPrimaryPreviousFromNode() {
        return previousFromNode;
    }

    @Nullable
    public BlameNode getPrimaryPreviousToNode() {
        return previousToNode;
    }

    @Nullable
    public BlameNodes getPrimaryPreviousNodes() {
        return previousNodes;
    }

    @Nullable
    public BlameNode getOriginatingPreviousFromNode() {
        return previousFromNode;
    }

    /** The last replaced line, which is the from-node when one line was replaced. */
    @Nullable
    public BlameNode getOriginatingPreviousToNode() {
        return previousToNode != null ? previousToNode : previousFromNode;
    }

    @Nullable
    public BlameNodes getOriginatingPreviousNodes() {
        return previousNodes;
    }

    public int getUniqueIndex() {
        return uniqueIndex;
    }
}
