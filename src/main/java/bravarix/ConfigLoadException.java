package bravarix;

/**
 * A configuration file could not be loaded.
 */
public class ConfigLoadException extends ConfigException {
    public ConfigLoadException(Throwable cause) {
        super(cause);
    }
}
