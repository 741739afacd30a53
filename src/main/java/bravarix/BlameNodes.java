package bravarix;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The lines of one version of a blamed file, in order. A line carried unchanged from another version
 * is the same {@link BlameNode} there.
 */
public class BlameNodes {
    @NotNull
    private final FileEntry file;
    @NotNull
    final BlameContext context;
    private final boolean followRenames;
    private final List<BlameNode> nodes = new ArrayList<>();
    @Nullable
    private BlameNodes previous;
    @Nullable
    private BlameNodes source;
    @Nullable
    private BlameNodes result;

    public BlameNodes(@NotNull final FileEntry file,
                      @NotNull final BlameContext context,
                      final boolean followRenames,
                      final int index,
                      final boolean preserveNode) {
        this.file = file;
        this.context = context;
        this.followRenames = followRenames;
    }

    public BlameNode get(final int index) {
        return nodes.get(index);
    }

    public int size() {
        return nodes.size();
    }

    /** The line's index here, or -1. */
    public int indexOf(@Nullable final BlameNode node) {
        return nodes.indexOf(node);
    }

    @NotNull
    public List getNodes() {
        return nodes;
    }

    void add(@NotNull final BlameNode node) {
        nodes.add(node);
    }

    @NotNull
    public FileEntry getFile() {
        return file;
    }

    /** The version these lines are of. */
    @NotNull
    public FileEntry getOrigin() {
        return file;
    }

    /** Links the version of the first parent, under the same path. */
    public void setPrevious(@Nullable final BlameNodes previous, final boolean lastHasNonConflictingEdition) {
        this.previous = previous;
    }

    /** The version of the first parent; across a rename, the old path's version if {@code acrossRenames}. */
    @Nullable
    public BlameNodes getPrevious(final boolean acrossRenames) {
        return previous == null && acrossRenames && followRenames ? source : previous;
    }

    /** Links the old path's version that a rename made this one from. */
    public void setSource(@NotNull final BlameNodes source) {
        this.source = source;
    }

    /** Links the new path's version that a rename made from this one. */
    public void setResult(@NotNull final BlameNodes result) {
        this.result = result;
    }
}
