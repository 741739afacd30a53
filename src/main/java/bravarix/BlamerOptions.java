/*
 * Holds, unchanged after construction, what Blamer.blame passes to its callback's generate step:
 * the state provider and the same rename and first-parent flags that the blame itself uses.
 */
package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * The repository and the history options of one blame run.
 */
class BlamerOptions {
    @NotNull
    private final RepoStateProvider context;
    final boolean trackRenames;
    final boolean firstParentOnly;

    BlamerOptions(@NotNull RepoStateProvider context, boolean trackRenames, boolean firstParentOnly) {
        this.context = context;
        this.trackRenames = trackRenames;
        this.firstParentOnly = firstParentOnly;
    }

    @NotNull
    RepoStateProvider getContext() {
        return context;
    }
}
