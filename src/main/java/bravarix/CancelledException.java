/*
 * Signals a stop on request; Blamer.blame polls checkCancelled before each version.
 */
package bravarix;

import org.jetbrains.annotations.Nullable;

/**
 * A run stopped because its token was cancelled.
 */
public class CancelledException extends Exception {
    public CancelledException() {
        super("Cancelled");
    }

    public static void checkCancelled(@Nullable CancellationToken token) throws CancelledException {
        // A null token never cancels.
        if (token != null && token.isCancelled()) {
            throw new CancelledException();
        }
    }
}
