/*
 * Enforces single-thread, not-after-close access for one repository: run() performs the check and
 * markClosed() records the close. The thread check runs first, so a wrong-thread access after
 * closing reports the thread, not the close.
 */
package bravarix;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Checks that a repository is only accessed from the thread that created it and not after it was closed.
 */
class RepositoryGuard implements AccessCheck {

    private final boolean enabled;

    @NotNull
    private final Path repoPath;
    @NotNull
    private final Thread ownerThread;

    private final Exception creationTrace;

    /**
     * Stack trace of the first markClosed call, handed to the violation exception.
     */
    private Exception closeTrace;
    private boolean closed;
    private boolean reported;

    RepositoryGuard(@NotNull Path repoPath, @NotNull Thread ownerThread) {
        this.enabled = true;
        this.repoPath = repoPath;
        this.ownerThread = ownerThread;
        this.creationTrace = new Exception();
    }

    @Override
    public final void run() {
        if (!enabled) {
            return;
        }

        checkThread();
        // Only the first access after closing throws; reported then stays true, so later accesses
        // pass silently.
        if (closed && !reported) {
            reported = true;
            throw new GuardViolationException("closed", closeTrace);
        }
    }

    /**
     * Idempotent: repeat calls keep the first close trace.
     */
    void markClosed() {
        if (closed) {
            return;
        }

        closed = true;
        closeTrace = new Exception();
    }

    private void checkThread() {
        Thread current = Thread.currentThread();
        if (ownerThread != current) {
            throw new UnexpectedStateException("CgJRepository " + repoPath + " was created in thread '" + ownerThread + "' but is now accessed in thread '" + current + "'");
        }
    }
}
