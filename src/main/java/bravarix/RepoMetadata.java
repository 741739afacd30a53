package bravarix;

import java.nio.file.Path;

/**
 * What the working trees of one repository share: its common dir.
 */
public final class RepoMetadata {
    final Path commonDir;

    RepoMetadata(Path commonDir) {
        this.commonDir = commonDir;
    }
}
