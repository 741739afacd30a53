package bravarix;

/**
 * A repository could not be opened or read.
 */
public class RepositoryException extends GitException {
    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(Throwable cause) {
        super(cause);
    }
}
