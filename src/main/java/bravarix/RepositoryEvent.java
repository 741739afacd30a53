package bravarix;

/**
 * Tells that the repository of its source has changed.
 */
public class RepositoryEvent {
    private final RepoStateProvider source;

    public RepositoryEvent(RepoStateProvider source) {
        this.source = source;
    }

    public RepoStateProvider getSource() {
        return source;
    }
}
