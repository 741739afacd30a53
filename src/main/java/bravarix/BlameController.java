package bravarix;

import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Blames files for its caller: reuses a cached blame whose options and status fit, else runs the
 * blamer, which stores its graphs in the cache and hands them to the sink.
 */
public class BlameController {
    static final Log LOG = LogFactory.getLog("bravarix.blame");

    final BlameCache cache;
    final BlameSink sink;
    final int priority;
    RepoStateProvider versionSource;
    // Set when the last run's log graph could not reach the file's first version
    volatile boolean incomplete;
    @Nullable
    private BlameGenerator generator;

    public BlameController(@NotNull BlameCache cache, @NotNull BlameSink sink, int priority) {
        this.cache = cache;
        this.sink = sink;
        this.priority = priority;
    }

    /** Blames {@code path} at {@code commit}: each version's lines are its node lists in the context.
     *
     * @throws CancelledException once {@code token} is cancelled. */
    @NotNull
    public BlameContext blame(@NotNull Repository repository, @NotNull String path, @NotNull ObjId commit,
                              boolean trackRenames, boolean firstParentOnly, @NotNull Charset charset,
                              @Nullable CancellationToken token) throws GitException, CancelledException {
        versionSource = RepoStateProvider.get(repository);
        final CommitKey root = new CommitKey(commit);
        final BlameContext cached = cache.getBlameContext(root, trackRenames, firstParentOnly, charset, GraphStatus.COMPLETE);
        if (cached != null && cached.isFinished() && cached.getRootPosition().getCommitPath().path().equals(path)) {
            return cached;
        }
        final Pair previous = cache.getBlame(root);
        final BlameContext old = previous == null ? null : (BlameContext) previous.first;
        final int oldGraphSize = old != null && old.isFinished() ? old.requireNode(old.getRootPosition().getCommitPath()).size() : 0;
        generator = new BlameGenerator(this, token);
        return new Blamer(generator, token).blame(versionSource, path, commit, trackRenames, firstParentOnly, charset, oldGraphSize);
    }

    /** Hands {@code event} to the generator of the last blame; before the first blame there is none. */
    public void handleEvent(@NotNull RepositoryEvent event) throws RepositoryException {
        if (generator != null) {
            generator.handleEvent(event);
        }
    }
}
