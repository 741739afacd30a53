package bravarix;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * What becomes of objects that a partial clone misses: fetched from the promisor remote on demand,
 * or reported missing.
 */
public final class FilterSpec implements ObjectFilter {
    /** Fetches missing objects on demand. */
    public static final FilterSpec DEFAULT = new FilterSpec(true);

    private final boolean fetchOnDemand;

    private FilterSpec(boolean fetchOnDemand) {
        this.fetchOnDemand = fetchOnDemand;
    }

    /** The policy of {@code spec} that fetches nothing, so that missing objects fail. */
    @NotNull
    public static FilterSpec derive(@NotNull FilterSpec spec) {
        return new FilterSpec(false);
    }

    /** {@code true} if {@code repository} has all of {@code oids}, without fetching. */
    public static boolean allPresent(@NotNull Set<ObjId> oids, @NotNull Repository repository) throws RepositoryException {
        for (ObjId oid : oids) {
            if (!repository.hasObject(oid, derive(repository.getFilterSpec()))) {
                return false;
            }
        }
        return true;
    }

    /** Has the {@code git} command read the objects, which fetches the missing ones from the promisor remote. */
    @Override
    public boolean fetchMissing(@NotNull Set<ObjId> oids, @NotNull Repository repository) throws RepositoryException {
        if (!fetchOnDemand) {
            return false;
        }
        try {
            Process git = new ProcessBuilder("git", "--git-dir=" + repository.getDirectory(), "cat-file", "--batch-check")
                    .redirectErrorStream(true).start();
            try (OutputStream in = git.getOutputStream()) {
                for (ObjId oid : oids) {
                    in.write((oid.getName() + "\n").getBytes(StandardCharsets.US_ASCII));
                }
            }
            git.getInputStream().readAllBytes();
            if (git.waitFor() != 0) {
                return false;
            }
        }
        catch (IOException e) {
            return false;
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return allPresent(oids, repository);
    }
}
