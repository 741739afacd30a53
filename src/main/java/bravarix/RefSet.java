package bravarix;

import java.util.List;
import java.util.TreeMap;

/**
 * Refs by category: the prefix "refs/heads/", "refs/tags/" or "refs/remotes/", or "" for the others
 * and for all of them when not categorized.
 */
public class RefSet extends TreeMap<String, List<GitRef>> {
}
