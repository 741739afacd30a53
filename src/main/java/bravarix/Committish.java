package bravarix;

/**
 * Names a commit, by id or by ref.
 */
public interface Committish {
    String getName();
}
