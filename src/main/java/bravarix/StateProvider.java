package bravarix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the state stored for a version key.
 */
public interface StateProvider {
    @NotNull
    StateValue getValue(@Nullable VersionKey versionKey);
}
