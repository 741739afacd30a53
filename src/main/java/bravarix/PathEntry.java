/*
 * A queue entry in BlamePathFinder's merge walk: a node list and the side it was reached from.
 */
package bravarix;

class PathEntry {
    final BlameNodes node;
    final Direction direction;

    protected PathEntry(final BlameNodes node, final Direction direction) {
        this.node = node;
        this.direction = direction;
    }

    @Override
    public String toString() {
        return "[" + direction + "] " +
                node.getFile().getPath();
    }
}
