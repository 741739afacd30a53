package bravarix;

import java.nio.file.Path;

/**
 * A repository, by its git dir, at one state.
 */
public record VersionKey(Path gitDir, StateSnapshot state) {
}
