package bravarix;

/**
 * An object has no replacement under refs/replace/.
 */
public class ReplaceException extends RepositoryException {
    public ReplaceException(String message) {
        super(message);
    }
}
