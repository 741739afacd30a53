package bravarix;

/**
 * A guarded object was used against its rules; the cause records where the rule was set.
 */
public class GuardViolationException extends RuntimeException {
    public GuardViolationException(String message, Exception cause) {
        super(message, cause);
    }
}
