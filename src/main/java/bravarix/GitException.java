/*
 * An exception for failed Git operations that carries an optional details string for the user
 * besides the message; the message-only and cause-only constructors leave details null.
 */
package bravarix;

import org.jetbrains.annotations.Nullable;

/**
 * A failed Git operation, with optional details for the user.
 */
public class GitException extends Exception {
    @Nullable
    private final String details;

    public GitException(String message) {
        this(message, null);
    }

    public GitException(String message, @Nullable String details) {
        super(message);
        this.details = details;
    }

    public GitException(Throwable cause) {
        super(cause);
        this.details = null;
    }

    @Nullable
    public String getDetails() {
        return details;
    }
}
