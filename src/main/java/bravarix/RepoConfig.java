package bravarix;

import org.eclipse.jgit.lib.Config;

/**
 * A repository's effective configuration: its own, then the user's and the system's.
 */
public class RepoConfig extends Config {
    RepoConfig(Config base) {
        super(base);
    }
}
