package bravarix;

/**
 * A repository's metadata and the source of its state.
 */
public final class RepoInfo {
    final RepoMetadata metadata;
    final RepoStateProvider stateProvider;

    public RepoInfo(RepoMetadata metadata, RepoStateProvider stateProvider) {
        this.metadata = metadata;
        this.stateProvider = stateProvider;
    }
}
