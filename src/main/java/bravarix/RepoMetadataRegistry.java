package bravarix;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * One {@link RepoMetadata} per repository, shared by all of its working trees.
 */
public final class RepoMetadataRegistry {
    private static final RepoMetadataRegistry INSTANCE = new RepoMetadataRegistry();

    private final Map<Path, RepoMetadata> metadata = new HashMap<>();

    public static RepoMetadataRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized RepoMetadata get(RepoLocation location) {
        return metadata.computeIfAbsent(location.getCommonDir(), RepoMetadata::new);
    }
}
