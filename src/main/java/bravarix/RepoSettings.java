package bravarix;

import java.nio.file.Path;

import lombok.SneakyThrows;

import org.eclipse.jgit.util.SystemReader;
import org.jetbrains.annotations.NotNull;

/**
 * Settings for opening repositories: the global Git configuration file.
 */
public final class RepoSettings {
    @NotNull
    private final Path configFile;

    public RepoSettings(@NotNull Path configFile) {
        this.configFile = configFile;
    }

    @NotNull
    public Path getConfigFile() {
        return configFile;
    }

    /** Loads JGit's system and user configuration once, before repositories are opened. */
    @SneakyThrows
    public static void initialize() {
        SystemReader.getInstance().getUserConfig();
    }
}
