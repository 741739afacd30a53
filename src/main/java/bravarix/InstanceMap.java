package bravarix;

import java.util.IdentityHashMap;

/**
 * Open repository instances, by identity, mapped to the trace of their creation.
 */
final class InstanceMap extends IdentityHashMap<Repository, Exception> {
}
