package bravarix;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Blames the lines of a file: has its callback walk the file's history into a graph, then gives each
 * version its lines, linked to its parents' lines by JGit's histogram diff.
 */
class Blamer {
    private static final HistogramDiff DIFF = new HistogramDiff();
    /** Reads a blob's bytes. */
    static final BlobConsumer BYTES = stream -> {
        try {
            return stream.readAllBytes();
        }
        catch (IOException e) {
            throw new GitException(e);
        }
    };

    @NotNull
    private final BlameCallback callback;
    @Nullable
    private final CancellationToken token;

    Blamer(@NotNull BlameCallback callback, @Nullable CancellationToken token) {
        this.callback = callback;
        this.token = token;
    }

    /** Blames {@code path} at {@code commitId}; the context is finished and validated.
     *
     * @param oldGraphSize the line count of the blame that this one replaces, 0 if none. */
    @NotNull
    BlameContext blame(@NotNull RepoStateProvider context, @NotNull String path, @NotNull ObjId commitId,
                       boolean trackRenames, boolean firstParentOnly, @NotNull Charset charset, int oldGraphSize) throws GitException, CancelledException {
        final Repository repository = context.getRepository();
        final BlameContext blameContext = new BlameContext(trackRenames, firstParentOnly, charset,
                new BlamePosition(new CommitKey(commitId), new CommitPath(commitId, path)));
        final byte[] root = (byte[]) Repository.readBlobStrict(GitPath.of(path), commitId, repository, BYTES);
        callback.logProgress("Reading the history of " + path);
        final BlameGraph graph = callback.generate(new TreeWalker(repository, path), new Commit(commitId), new HashMap<>(),
                blameContext, text(root, charset).size(), oldGraphSize, new BlamerOptions(context, trackRenames, firstParentOnly));
        final Map<BlameNodes, RawText> texts = new HashMap<>();
        for (FileEntry version : graph.getVersions()) {
            CancelledException.checkCancelled(token);
            callback.logProgress("Blaming " + version.getPath().path() + " at " + version.getCommit().getId().abbreviate(7).name());
            final BlameNodes nodes = blameContext.addNode(version, trackRenames, false);
            final RawText text = text((byte[]) repository.readObject(version.blobId, BYTES, false), charset);
            texts.put(nodes, text);
            final List<BlameNodes> parents = new ArrayList<>();
            for (CommitPath parent : graph.getParents(version.getPath())) {
                parents.add(blameContext.requireNode(parent));
            }
            final BlameNodes primary = parents.isEmpty() ? null : parents.get(0);
            if (primary != null && !primary.getFile().getPath().path().equals(version.getPath().path())) {
                blameContext.reparentNodes(primary, nodes);
            }
            else {
                blameContext.linkNodes(nodes, primary, false);
            }

            // Lines equal to a parent's are its nodes, the first parent's first; the others are new, linked to the
            // first parent's lines that they replaced.
            final BlameNode[] lines = new BlameNode[text.size()];
            final BlameNode[][] replaced = new BlameNode[text.size()][];
            for (BlameNodes parent : parents) {
                carry(parent, texts.get(parent), text, lines, parent == primary ? replaced : null);
            }
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] == null) {
                    lines[i] = new BlameNode(nodes);
                    lines[i].setPrevious(primary, replaced[i] == null ? null : replaced[i][0], replaced[i] == null ? null : replaced[i][1]);
                }
                nodes.add(lines[i]);
            }
        }
        blameContext.finish(true);
        return blameContext;
    }

    /** Gives the lines of {@code text} that equal lines of {@code parent} (and have no node yet) their nodes; with
     * {@code replaced}, records for each changed line the first and, for more than one, last parent line replaced. */
    private static void carry(BlameNodes parent, RawText parentText, RawText text, BlameNode[] lines, @Nullable BlameNode[][] replaced) {
        int a = 0;
        int b = 0;
        for (Edit edit : DIFF.diff(RawTextComparator.DEFAULT, parentText, text)) {
            for (; b < edit.getBeginB(); a++, b++) {
                lines[b] = lines[b] != null ? lines[b] : parent.get(a);
            }
            for (; replaced != null && edit.getLengthA() > 0 && b < edit.getEndB(); b++) {
                replaced[b] = new BlameNode[] { parent.get(edit.getBeginA()), edit.getLengthA() > 1 ? parent.get(edit.getEndA() - 1) : null };
            }
            a = edit.getEndA();
            b = edit.getEndB();
        }
        for (; b < lines.length; a++, b++) {
            lines[b] = lines[b] != null ? lines[b] : parent.get(a);
        }
    }

    /** The lines of {@code bytes}, read in {@code charset}. */
    private static RawText text(byte[] bytes, Charset charset) {
        return new RawText(new String(bytes, charset).getBytes(StandardCharsets.UTF_8));
    }
}
