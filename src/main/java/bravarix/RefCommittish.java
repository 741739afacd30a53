/*
 * Names a commit by a ref name, which it returns both as the ref and as its name; HEAD is one
 * shared instance for the HEAD ref.
 */
package bravarix;

import org.eclipse.jgit.lib.Constants;
import org.jetbrains.annotations.NotNull;

/**
 * A commit named by a ref.
 */
public class RefCommittish implements Committish {
    public static final RefCommittish HEAD = new RefCommittish(Constants.HEAD);

    @NotNull
    private final String refName;

    public RefCommittish(@NotNull String refName) {
        this.refName = refName;
    }

    @NotNull
    public String getRefName() {
        return refName;
    }

    @Override
    public String getName() {
        return refName;
    }
}
