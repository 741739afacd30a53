/*
 * Builds one Git history with edits, a rename, a side branch, a merge and a UTF-16 file, then
 * blames files at its tip through a controller and a shared cache. The sink records each log and
 * store call as text, so tests can check what the controller wrote and in what order. The tests
 * check which commit each line comes from under different options, reuse of cached results, and
 * mapping of line indexes between versions.
 */
package bravarix;

import static bravarix.TestRepos.SETTINGS;
import static bravarix.TestRepos.commit;
import static bravarix.TestRepos.git;
import static bravarix.TestRepos.id;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlameTest {
    @TempDir
    Path dir;
    /**
     * c1 to c3 edit a.txt, c5 records it renamed to b.txt, side and main6 edit b.txt on two
     * branches, merge joins them and head adds the UTF-16 file.
     */
    ObjId c1, c2, c3, c5, side, main6, merge, head;
    Repository repo;
    BlameCache cache = new BlameCache();
    List<String> stored = new ArrayList<>();
    /**
     * The 7 passed here reappears as the priority in the sink's first store record.
     */
    BlameController controller = new BlameController(cache, new BlameSink() {
        public void flush() {
        }

        public void log(String text) {
            stored.add("log");
        }

        public void store(BlameContext blameContext, BlameGraph blameGraph, int newGraphSize, int oldGraphSize, int priority, boolean undo) {
            stored.add("store " + newGraphSize + " " + oldGraphSize + " " + priority);
        }

        public void close() {
        }
    }, 7);

    @BeforeEach
    void setUp() throws Exception {
        git(dir, "init", "-q");
        // Contents are chosen so each final line of b.txt has a distinct origin: ZERO from main6,
        // one and four from c1, TWO from c2, FIVE from side.
        c1 = commit(dir, "a.txt", "one\ntwo\nthree\nfour\nfive\n");
        c2 = commit(dir, "a.txt", "one\nTWO\nthree\nfour\nfive\n");
        c3 = commit(dir, "a.txt", "zero\none\nTWO\nthree\nfour\nfive\n");
        commit(dir, "a.txt", "zero\none\nTWO\nfour\nfive\n");
        git(dir, "mv", "a.txt", "b.txt");
        c5 = commit(dir, "b.txt", "zero\none\nTWO\nfour\nfive\n");
        git(dir, "checkout", "-qb", "side");
        side = commit(dir, "b.txt", "zero\none\nTWO\nfour\nFIVE\n");
        git(dir, "checkout", "-q", "main");
        main6 = commit(dir, "b.txt", "ZERO\none\nTWO\nfour\nfive\n");
        git(dir, "merge", "-q", "--no-edit", "side");
        merge = id(dir, "HEAD");
        // Written as UTF-16LE bytes; the blame of u.txt below passes that charset and expects two
        // lines.
        Files.write(dir.resolve("u.txt"), "x\ny\n".getBytes(StandardCharsets.UTF_16LE));
        git(dir, "add", "u.txt");
        git(dir, "commit", "-qm", "utf-16");
        head = id(dir, "HEAD");
        repo = Repository.open(dir, null, SETTINGS);
    }

    @AfterEach
    void tearDown() {
        repo.close();
    }

    private BlameContext blame(String path, boolean trackRenames, boolean firstParentOnly, Charset charset) throws Exception {
        return controller.blame(repo, path, head, trackRenames, firstParentOnly, charset, null);
    }

    /**
     * Collects, in order, the originating commit of each node under the root position's commit
     * path; the lists below have one entry per line of b.txt.
     */
    private static List<ObjId> commits(BlameContext context) {
        List<ObjId> commits = new ArrayList<>();
        for (Object node : context.requireNode(context.getRootPosition().getCommitPath()).getNodes()) {
            commits.add(((BlameNode) node).getOriginatingCommit().getId());
        }
        return commits;
    }

    @Test
    void blameAcrossEditsRenamesAndMerges() throws Exception {
        BlameContext context = blame("b.txt", true, false, StandardCharsets.UTF_8);
        // With renames followed, one and four trace back through a.txt to c1, and FIVE comes from
        // side through the merge.
        assertEquals(List.of(main6, c1, c2, c1, side), commits(context));
        assertTrue(context.isFinished());
        assertFalse(controller.incomplete);
        assertEquals(List.of("log", "store 5 0 7"), stored.subList(0, 2));
        // Following only first parents never enters side, so FIVE is credited to merge instead.
        assertEquals(List.of(main6, c1, c2, c1, merge), commits(blame("b.txt", true, true, StandardCharsets.UTF_8)));
        // Without rename tracking b.txt begins at c5, so every line older than the rename is
        // credited to c5.
        assertEquals(List.of(main6, c5, c5, c5, side), commits(blame("b.txt", false, false, StandardCharsets.UTF_8)));
        assertEquals(2, blame("u.txt", false, false, StandardCharsets.UTF_16LE).requireNode(new CommitPath(head, "u.txt")).size());

        CancellationToken token = new CancellationToken();
        token.cancel();
        assertThrows(CancelledException.class, () -> controller.blame(repo, "b.txt", merge, true, false, StandardCharsets.UTF_8, token));
        assertThrows(GitException.class, () -> blame("none.txt", true, false, StandardCharsets.UTF_8));
    }

    @Test
    void reuseFromCache() throws Exception {
        BlameContext first = blame("b.txt", true, false, StandardCharsets.UTF_8);
        // Blaming again with the same options returns the very same context object from the cache.
        assertSame(first, blame("b.txt", true, false, StandardCharsets.UTF_8));
        assertEquals(1, cache.getBlameKeys().size());
        BlameContext other = blame("b.txt", false, false, StandardCharsets.UTF_8);
        assertNotSame(first, other);
        assertFalse(BlameCache.isSameOptions(first, other));
        // After blaming with other options for the same commit, only the new options are found;
        // the entry for tracked renames is gone.
        assertSame(other, cache.getBlameContext(new CommitKey(head), false, false, StandardCharsets.UTF_8, GraphStatus.COMPLETE));
        assertNull(cache.getBlameEntry(new CommitKey(head), true, false, StandardCharsets.UTF_8, GraphStatus.COMPLETE));
        cache.clearBlames();
        assertTrue(cache.getBlameKeys().isEmpty());

        // Feeding an event from the controller's own version source stores a state value and a log
        // under the current version key.
        controller.handleEvent(new RepositoryEvent(controller.versionSource));
        VersionKey key = controller.versionSource.getVersionKey();
        assertEquals(head, cache.getValue(key).getState().head());
        assertNotNull(cache.getLog(key));
        cache.putValue(key, null);
        assertSame(StateValue.EMPTY, cache.getValue(key));

        // A shallow clone cannot reach the file's first version: its blame is incomplete and runs again.
        Path shallow = dir.resolve("shallow");
        git(dir, "clone", "-q", "--depth", "2", "file://" + dir, shallow.toString());
        try (Repository clone = Repository.open(shallow, null, SETTINGS)) {
            BlameContext context = controller.blame(clone, "b.txt", head, true, false, StandardCharsets.UTF_8, null);
            assertTrue(controller.incomplete);
            assertNotSame(context, controller.blame(clone, "b.txt", head, true, false, StandardCharsets.UTF_8, null));
        }
    }

    @Test
    void mapLinesBetweenVersions() throws Exception {
        // Line indexes are 0-based; findLineIndex maps an index in the first version to the index
        // of the same line in the second.
        BlameContext context = blame("b.txt", true, false, StandardCharsets.UTF_8);
        BlamePathFinder finder = new BlamePathFinder(context);
        CommitPath root = new CommitPath(head, "b.txt");
        CommitPath first = new CommitPath(c1, "a.txt");
        // "one" sits at index 1 at head, after the added zero line, and at index 0 in c1; the
        // reverse call gives 1 back.
        assertEquals(0, finder.findLineIndex(1, root, first));
        assertEquals(1, finder.findLineIndex(0, first, root));
        // TWO at head index 2 is the edited "two" at index 1 in c1.
        assertEquals(1, finder.findLineIndex(2, root, first));
        assertEquals(0, finder.findLineIndex(0, new CommitPath(c3, "a.txt"), new CommitPath(c2, "a.txt")));
        // FIVE on side and five on main6 are the same line across the merge, both at index 4; ZERO
        // and zero pair the same way at index 0.
        assertEquals(4, finder.findLineIndex(4, new CommitPath(side, "b.txt"), new CommitPath(main6, "b.txt")));
        assertEquals(0, finder.findLineIndex(0, new CommitPath(main6, "b.txt"), new CommitPath(side, "b.txt")));
        assertEquals(3, finder.findPath(4, new CommitPath(side, "b.txt"), new CommitPath(main6, "b.txt")).size());
    }
}
