package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * A state stored in a cache.
 */
public class CachedStateValue extends StateValue {
    public CachedStateValue(@NotNull StateSnapshot state) {
        super(state);
    }
}
