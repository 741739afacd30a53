/*
 * Adds two ways to construct a JGitRepository. open builds the JGit repository and a guard tied to
 * the opening thread. withFilter reuses an existing instance's repository, settings and guard
 * under another filter.
 */
package bravarix;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The built-in implementation, which {@link GitConfig#USE_BUILT_IN} selects; it reads objects as
 * {@link JGitRepository} does.
 */
final class BuiltInRepository extends JGitRepository {
    private BuiltInRepository(@NotNull org.eclipse.jgit.lib.Repository repo, @NotNull RepoSettings settings, @NotNull FilterSpec filterSpec, boolean trackCreation, @NotNull RepositoryGuard guard) {
        super(repo, settings, filterSpec, trackCreation, guard);
    }

    public static BuiltInRepository open(@Nullable Path root, @Nullable Path overrideDir, @NotNull RepoSettings settings, @NotNull FilterSpec filterSpec) throws RepositoryException {
        org.eclipse.jgit.lib.Repository repo = build(root, overrideDir);
        // The guard records the repository directory and the thread calling open; this path passes
        // trackCreation as true.
        return new BuiltInRepository(repo, settings, filterSpec, true, new RepositoryGuard(repo.getDirectory().toPath(), Thread.currentThread()));
    }

    static BuiltInRepository withFilter(@NotNull BuiltInRepository repository, @NotNull FilterSpec filterSpec) {
        // Shares the given instance's repo, settings and guard, so both objects use the same
        // repository; only the filter differs, and trackCreation is false.
        return new BuiltInRepository(repository.repo, repository.settings, filterSpec, false, repository.guard);
    }
}
