package bravarix;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The state of one repository: its HEAD and refs, and the version key of that state.
 */
public final class RepoStateProvider {
    private final Repository repository;

    private RepoStateProvider(Repository repository) {
        this.repository = repository;
    }

    public static RepoStateProvider get(Repository repository) {
        return new RepoStateProvider(repository);
    }

    public Repository getRepository() {
        return repository;
    }

    /** The current HEAD and refs; {@code null} while HEAD has no commit. */
    @Nullable
    public StateSnapshot getState() throws RepositoryException {
        ObjId head = repository.resolveHead();
        if (head == null) {
            return null;
        }
        Map<String, ObjId> refs = new HashMap<>();
        for (GitRef ref : repository.listRefs()) {
            refs.put(ref.getName(), ref.getObjectId());
        }
        return new StateSnapshot(head, refs);
    }

    /** Equal keys for equal states of this repository. */
    public VersionKey getVersionKey() throws RepositoryException {
        return new VersionKey(repository.getDirectory(), getState());
    }
}
