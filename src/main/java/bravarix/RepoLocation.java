package bravarix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a repository lies: its working tree (none if bare), its git dir and the common dir that
 * linked working trees share.
 */
public final class RepoLocation {
    @Nullable
    private final Path workTree;
    @NotNull
    private final Path gitDir;
    @NotNull
    private final Path commonDir;

    RepoLocation(@Nullable File workTree, @NotNull File gitDir, @Nullable File commonDir) {
        this.workTree = workTree == null ? null : workTree.toPath();
        this.gitDir = gitDir.toPath();
        this.commonDir = commonDir == null ? this.gitDir : commonDir.toPath();
    }

    /** Locates the repository whose working tree is {@code path} ({@code .git} folder or file).
     *
     * @param mustExist whether to fail if there is no repository.
     */
    @NotNull
    public static RepoLocation locate(@NotNull Path path, @NotNull RepoSettings settings, boolean mustExist) throws RepositoryException {
        FileRepositoryBuilder builder = new FileRepositoryBuilder().setWorkTree(path.toFile());
        try {
            builder.setup();
        }
        catch (IOException | IllegalArgumentException e) {
            throw new RepositoryException(e);
        }
        if (mustExist && !RepositoryCache.FileKey.isGitRepository(builder.getGitDir(), FS.DETECTED)) {
            throw new RepositoryException("No repository at " + path);
        }
        return new RepoLocation(builder.getWorkTree(), builder.getGitDir(), builder.getGitCommonDir());
    }

    @Nullable
    public Path getWorkTree() {
        return workTree;
    }

    @NotNull
    public Path getGitDir() {
        return gitDir;
    }

    @NotNull
    public Path getCommonDir() {
        return commonDir;
    }
}
