package bravarix;

import org.jetbrains.annotations.Nullable;

/**
 * A repository's state, as it was read.
 */
public interface CachedValue {
    @Nullable
    StateSnapshot getState();
}
