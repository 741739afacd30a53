/*
 * One step of a found path: a node list and the carried line.
 */
package bravarix;

public class PathStep {
    final BlameNodes node;
    final BlameNode blameNode;

    protected PathStep(final BlameNodes root, final BlameNode blameNode) {
        this.node = root;
        this.blameNode = blameNode;
    }
}
