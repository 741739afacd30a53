/*
 * Callback that runRequiringTrees invokes on a possibly filter-derived repository, returning its
 * result.
 */
package bravarix;

import org.jetbrains.annotations.NotNull;

public interface RepositoryAction {
    Object run(@NotNull Repository workRepo) throws GitException;
}
