/*
 * Wraps a repository path string in a value type whose equality and hash follow the string
 * exactly, so paths can serve as map keys; toString gives the string back for JGit calls.
 */
package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * A path inside a repository, with '/' as separator.
 */
public final class GitPath {
    @NotNull
    private final String path;

    private GitPath(@NotNull String path) {
        this.path = path;
    }

    @NotNull
    public static GitPath of(@NotNull String path) {
        return new GitPath(path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GitPath && path.equals(((GitPath) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
