package bravarix;

/**
 * Runs before each access to a guarded object and throws if the access is not allowed.
 */
interface AccessCheck {
    void run();
}
