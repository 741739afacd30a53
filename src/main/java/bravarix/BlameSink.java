/*
 * Receives finished blame graphs and progress text, with flush and close.
 */
package bravarix;

public interface BlameSink {
    void flush();

    void log(String text);

    void store(BlameContext blameContext, BlameGraph blameGraph, int newGraphSize, int oldGraphSize, int priority, boolean undo);

    void close();
}
