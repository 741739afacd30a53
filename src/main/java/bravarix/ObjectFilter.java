package bravarix;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Decides what becomes of objects that a repository misses.
 */
public interface ObjectFilter {
    /** Fetches the missing objects of {@code oids}; {@code true} if all of them are present then. */
    boolean fetchMissing(@NotNull Set<ObjId> oids, @NotNull Repository repository) throws RepositoryException;
}
