package bravarix;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;

/**
 * A Git configuration file.
 */
public class GitConfig extends FileBasedConfig {
    /** Read once at start from the system property {@code bravarix.useBuiltIn}; off by default. */
    public static final boolean USE_BUILT_IN = Boolean.getBoolean("bravarix.useBuiltIn");

    private GitConfig(File file) {
        super(file, FS.DETECTED);
    }

    /** Opens the global configuration file of {@code settings}. */
    @NotNull
    public static GitConfig open(@NotNull RepoSettings settings) throws ConfigLoadException {
        return read(settings.getConfigFile().toFile());
    }

    @NotNull
    static GitConfig read(@NotNull File file) throws ConfigLoadException {
        GitConfig config = new GitConfig(file);
        try {
            config.load();
        }
        catch (IOException | ConfigInvalidException e) {
            throw new ConfigLoadException(e);
        }
        return config;
    }
}
