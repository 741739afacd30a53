package bravarix;

/**
 * How much of a commit is read.
 */
public enum CommitDetail {
    /** The headers only, without the message. */
    BASIC
}
