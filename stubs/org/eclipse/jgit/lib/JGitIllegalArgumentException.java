// Stand-in for an exception that the code imports from JGit's package, though JGit ships no such class.
package org.eclipse.jgit.lib;

public class JGitIllegalArgumentException extends IllegalArgumentException {
}
