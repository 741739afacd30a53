package bravarix;

import java.util.Map;

/**
 * A repository's HEAD commit and its refs, by name.
 */
public record StateSnapshot(ObjId head, Map<String, ObjId> refs) {
}
