/*
 * Keeps three in-memory caches: blame entries keyed by root commit, log graphs keyed by version,
 * and state values keyed by version. Each blame entry pairs a BlameContext with its BlameGraph.
 * getBlameEntry and getBlameContext return an entry only when the caller's rename, first-parent
 * and charset options match the stored context and the requested GraphStatus is satisfied by the
 * stored graph's status. Every instance method is synchronized, so a generator writing results and
 * readers on other threads see whole map updates.
 */
package bravarix;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BlameCache implements StateProvider {
    /**
     * Compares only the three option fields that getBlameEntry also checks. Root commit and graph
     * status play no part here, and two null charsets count as equal through Objects.equals.
     */
    public static boolean isSameOptions(final BlameContext left, final BlameContext right) {
        return left.isTrackRenames() == right.isTrackRenames() &&
                left.isFirstParentOnly() == right.isFirstParentOnly() &&
                Objects.equals(left.getCharset(), right.getCharset());
    }

    /**
     * One entry per root commit: putBlame replaces any earlier context and graph for that commit,
     * whatever options they were built with.
     */
    private final Map<CommitKey, Pair> blameCache;
    private final Map<VersionKey, LogGraph> logCache;
    private final Map<VersionKey, CachedStateValue> valueCache;

    public BlameCache() {
        this.blameCache = new HashMap();
        this.logCache = new HashMap();
        this.valueCache = new HashMap();
    }

    @Override
    @NotNull
    public synchronized StateValue getValue(@Nullable final VersionKey versionKey) {
        // A null key skips the lookup, so callers get StateValue.EMPTY rather than null for both a
        // null and an unknown version.
        final StateValue state = versionKey != null ?
                valueCache.get(versionKey) : null;
        return state == null ? StateValue.EMPTY : state;
    }

    public synchronized Set getBlameKeys() {
        // Returns a copy, so the caller can iterate it while other threads keep changing the
        // cache.
        return new HashSet<>(blameCache.keySet());
    }

    public synchronized void putBlame(@NotNull final BlameContext blameContext, @NotNull final BlameGraph blameGraph) {
        // The key comes from the context's root position, so the same context always lands under
        // the same commit.
        blameCache.put(blameContext.getRootCommit(), new Pair(blameContext, blameGraph));
    }

    public synchronized void putLog(@NotNull final VersionKey versionKey, @NotNull final LogGraph logGraph) {
        logCache.put(versionKey, logGraph);
    }

    public synchronized void putValue(@NotNull final VersionKey versionKey, @Nullable final StateSnapshot value) {
        // A null snapshot removes the version instead of storing null, and getValue then reports
        // StateValue.EMPTY for it.
        if (value != null) {
            valueCache.put(versionKey, new CachedStateValue(value));
        } else {
            valueCache.remove(versionKey);
        }
    }

    @Nullable
    public synchronized Pair getBlame(@NotNull final CommitKey rootCommit) {
        return blameCache.get(rootCommit);
    }

    @Nullable
    public synchronized LogGraph getLog(@NotNull final VersionKey versionKey) {
        return logCache.get(versionKey);
    }

    @Nullable
    public synchronized BlameContext getBlameContext(@NotNull final CommitKey rootCommit,
                                        final boolean followRenames,
                                        final boolean firstParentOnly,
                                        final Charset charset,
                                        @NotNull final GraphStatus status) {
        final Pair entry = getBlameEntry(rootCommit, followRenames, firstParentOnly, charset, status);
        return entry != null ? (BlameContext) entry.first : null;
    }

    @Nullable
    public synchronized Pair getBlameEntry(@NotNull final CommitKey rootCommit,
                                         final boolean followRenames,
                                         final boolean firstParentOnly,
                                         final Charset charset,
                                         @NotNull final GraphStatus status) {
        final Pair entry = blameCache.get(rootCommit);
        if (entry == null) {
            return null;
        }
        final BlameContext blameContext = (BlameContext) entry.first;
        final BlameGraph blameGraph = (BlameGraph) entry.second;
        // Example: an entry built with renames tracked misses a request with followRenames false,
        // and null is returned even though the root commit is cached.
        if (blameContext.isTrackRenames() == followRenames &&
                blameContext.isFirstParentOnly() == firstParentOnly &&
                Objects.equals(charset, blameContext.getCharset()) &&
                GraphStatus.satisfies(status, blameGraph.getStatus())) {
            return entry;
        }
        return null;
    }

    public synchronized void clearBlames() {
        // Only blame entries are dropped; log graphs and state values stay.
        blameCache.clear();
    }
}
