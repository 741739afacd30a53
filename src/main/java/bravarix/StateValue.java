package bravarix;

import org.jetbrains.annotations.Nullable;

/**
 * A state that a {@link StateProvider} has for a version key; {@link #EMPTY} has none.
 */
public class StateValue implements CachedValue {
    public static final StateValue EMPTY = new StateValue(null);

    @Nullable
    private final StateSnapshot state;

    StateValue(@Nullable StateSnapshot state) {
        this.state = state;
    }

    @Override
    @Nullable
    public StateSnapshot getState() {
        return state;
    }
}
