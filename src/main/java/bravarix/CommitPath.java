package bravarix;

/**
 * A version of a file: a commit and the file's path in it.
 */
public record CommitPath(ObjId commit, String path) {
}
