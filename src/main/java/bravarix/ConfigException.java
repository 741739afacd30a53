package bravarix;

/**
 * A configuration could not be read or is not valid.
 */
public class ConfigException extends GitException {
    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(Throwable cause) {
        super(cause);
    }
}
