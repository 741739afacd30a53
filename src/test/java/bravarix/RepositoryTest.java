/*
 * Exercises opening, closing and locating repositories, reading files and objects at commits,
 * resolving names and refs, walking trees and history, partial clones, binary detection, window
 * cache settings and configuration. setUp commits sub/b.txt, then a.txt as c1 and a two-line a.txt
 * as c2, and opens the repository before each test.
 */
package bravarix;

import static bravarix.TestRepos.SETTINGS;
import static bravarix.TestRepos.TEXT;
import static bravarix.TestRepos.commit;
import static bravarix.TestRepos.git;
import static bravarix.TestRepos.id;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoryTest {
    @TempDir
    Path dir;
    ObjId c1;
    ObjId c2;
    Repository repo;

    @BeforeEach
    void setUp() throws Exception {
        git(dir, "init", "-q");
        commit(dir, "sub/b.txt", "b\n");
        c1 = commit(dir, "a.txt", "one\n");
        c2 = commit(dir, "a.txt", "one\ntwo\n");
        repo = Repository.open(dir, null, SETTINGS);
    }

    /**
     * Closing may raise GuardViolationException, which is swallowed so a test can replace the
     * repository opened in setUp.
     */
    private static void closeQuietly(Repository repository) {
        try {
            repository.close();
        }
        catch (GuardViolationException ignored) {
        }
    }

    @Test
    void openAndClose() throws Exception {
        // Reads the private static OPEN_INSTANCES map by reflection to check that opening
        // registers the instance and closing removes it.
        Field field = Repository.class.getDeclaredField("OPEN_INSTANCES");
        field.setAccessible(true);
        Map<?, ?> open = (Map<?, ?>) field.get(null);
        assertInstanceOf(JGitRepository.class, repo);
        assertTrue(open.containsKey(repo));
        // For a plain working tree the git dir and the common dir are the same .git folder.
        assertEquals(dir.resolve(".git"), repo.getDirectory());
        assertEquals(dir.resolve(".git"), repo.getCommonDir());
        assertSame(FilterSpec.DEFAULT, repo.getFilterSpec());

        Repository derived = Repository.withFilterSpec(repo, FilterSpec.derive(FilterSpec.DEFAULT));
        assertNotSame(FilterSpec.DEFAULT, derived.getFilterSpec());
        // A repository derived with another filter spec cannot be closed on its own, and using the
        // original from another thread also throws UnexpectedStateException.
        assertThrows(UnexpectedStateException.class, derived::close);
        // runAsync hands handle a CompletionException wrapping the thrown one, so getCause unwraps
        // it.
        Throwable other = CompletableFuture.runAsync(() -> repo.hasWorkingTree()).handle((ok, e) -> e.getCause()).get();
        assertInstanceOf(UnexpectedStateException.class, other);

        repo.close();
        assertFalse(open.containsKey(repo));
        // The first use after close throws GuardViolationException; the next call reads HEAD
        // again, as the following line expects.
        assertThrows(GuardViolationException.class, () -> repo.resolveHead());
        assertEquals(c2, repo.resolveHead());

        try (Repository builtIn = BuiltInRepository.open(dir, null, SETTINGS, FilterSpec.DEFAULT)) {
            assertEquals(c2, builtIn.requireHead());
            assertInstanceOf(BuiltInRepository.class, Repository.withFilterSpec(builtIn, FilterSpec.DEFAULT));
        }
    }

    @Test
    void locateWorkingTree() throws Exception {
        assertTrue(Repository.isRepository(dir, SETTINGS));
        assertFalse(Repository.isRepository(dir.resolve("sub"), SETTINGS));
        // A file path inside a subfolder, with a ".." step, still resolves up to the working tree
        // root.
        assertEquals(dir, Repository.findWorkingTree(dir.resolve("sub/../sub/b.txt"), SETTINGS));
        assertTrue(Repository.isWorkingTreeAt(dir, null, SETTINGS));
        // A subfolder given as both working tree and git dir is not a working tree, and neither is
        // a bare clone given with no working tree.
        assertFalse(Repository.isWorkingTreeAt(dir.resolve("sub"), dir.resolve("sub"), SETTINGS));
        Path bare = dir.resolve("bare.git");
        git(dir, "clone", "-q", "--bare", dir.toString(), bare.toString());
        assertFalse(Repository.isWorkingTreeAt(null, bare, SETTINGS));
    }

    @Test
    void readFileAtCommit() throws Exception {
        // Mode 160000 adds a gitlink entry named module that points at c1, as a submodule would.
        git(dir, "update-index", "--add", "--cacheinfo", "160000," + c1.getName() + ",module");
        git(dir, "commit", "-qm", "submodule");
        ObjId c3 = id(dir, "HEAD");
        closeQuietly(repo);
        repo = Repository.open(dir, null, SETTINGS);

        assertEquals("one\n", Repository.readBlob(GitPath.of("a.txt"), c1, repo, TEXT));
        assertEquals("one\ntwo\n", Repository.readBlobFromTreeEntry(GitPath.of("a.txt"), repo.getCommitTree(c2), repo, TEXT));
        // Reading the gitlink entry yields c1's id as text.
        assertEquals(c1.getName(), Repository.readBlob(GitPath.of("module"), c3, repo, TEXT));
        // A folder or a missing path reads as null, while the strict variants below throw, with a
        // message naming the path and commit.
        assertNull(Repository.readBlob(GitPath.of("sub"), c1, repo, TEXT));
        assertNull(Repository.readBlob(GitPath.of("none"), c1, repo, TEXT));
        GitException missing = assertThrows(GitException.class, () -> Repository.readBlobStrict(GitPath.of("none"), c1, repo, TEXT));
        assertEquals("File 'none' not found in commit tree " + c1.getName(), missing.getMessage());
        assertThrows(GitException.class, () -> Repository.readBlobStrict(GitPath.of("sub"), c1, repo, TEXT));

        // findBlobEntry answers a Pair of the entry's object id and its EntryType, which callers
        // cast back; for a folder the type is TREE.
        Pair entry = Repository.findBlobEntry(GitPath.of("sub"), c1, repo);
        assertEquals(EntryType.TREE, entry.second);
        ObjId blob = (ObjId) Repository.findBlobEntry(GitPath.of("a.txt"), c1, repo).first;
        assertEquals("one\n", Repository.readObjectRequired(repo, blob, TEXT));
        assertThrows(UnexpectedStateException.class, () -> Repository.readObjectRequired(repo, blob, stream -> null));
        // The empty blob id, which no commit here stores, reads as null.
        assertNull(Repository.readObjectOrNull(repo, ObjIds.of(Constants.EMPTY_BLOB_ID), TEXT));
    }

    @Test
    void resolveNames() throws Exception {
        assertEquals(c1, Repository.resolveRefOrSha(c1.getName(), repo));
        assertEquals(c1, Repository.resolveRefOrSha(c1.getName().substring(0, 10), repo));
        assertEquals(c2, Repository.resolveRefOrSha("main", repo));
        assertEquals(c2, Repository.resolveRefOrSha("HEAD", repo));
        git(dir, "update-ref", "refs/remotes/origin/feature", c1.getName());
        // A short name resolves through refs/remotes/ when one remote has it; once a second remote
        // has the same name it is ambiguous, and the remote-qualified form still resolves.
        assertEquals(c1, Repository.resolveRefOrSha("feature", repo));
        git(dir, "update-ref", "refs/remotes/other/feature", c2.getName());
        assertEquals("Ambiguous ref 'feature'", assertThrows(GitException.class, () -> Repository.resolveRefOrSha("feature", repo)).getMessage());
        assertEquals(c1, Repository.resolveRefOrSha("origin/feature", repo));
        assertEquals("Unknown ref or SHA 'nothing'", assertThrows(GitException.class, () -> Repository.resolveRefOrSha("nothing", repo)).getMessage());

        assertEquals(c2, repo.requireHead());
        assertEquals(c1, repo.requireCommit(new IdCommittish(c1)));
        assertEquals(c2, repo.resolveCommitish(new RefCommittish("refs/heads/main")));
        assertThrows(GitException.class, () -> repo.requireCommit(new RefCommittish("refs/heads/none")));
        assertNull(repo.resolveTreeRef(TreeRef.EMPTY));
        ObjId tree1 = id(dir, "HEAD~1^{tree}");
        ObjId tree2 = id(dir, "HEAD^{tree}");
        // A direct id of c1 gives c1's own tree, HEAD~1^{tree}.
        assertEquals(tree1, repo.resolveTreeRef(new TreeRef(c1, null)));

        // After c1 is replaced by c2, a tree ref by commit id follows the replacement to c2's
        // tree, while one by direct id still gives c1's tree.
        git(dir, "replace", c1.getName(), c2.getName());
        assertEquals(c2, repo.getNonReplacedObject(c1));
        assertEquals(c2, repo.getNonReplacedObject(c2));
        assertEquals(tree2, repo.resolveTreeRef(new TreeRef(null, c1)));
        assertEquals(tree1, repo.resolveTreeRef(new TreeRef(c1, null)));
    }

    @Test
    void refs() throws Exception {
        // Adds a tag and a remote ref both named main, beside the main branch, to test
        // categorizing and short-name lookup.
        git(dir, "tag", "main", c2.getName());
        git(dir, "update-ref", "refs/remotes/origin/main", c1.getName());
        List<String> names = new ArrayList<>();
        for (GitRef ref : repo.listRefs()) {
            names.add(ref.getName());
        }
        assertTrue(names.containsAll(List.of("refs/heads/main", "refs/tags/main", "refs/remotes/origin/main")));
        RefSet categorized = repo.getRefs(true);
        // The tags key holds the one tag and the remotes key the one remote ref.
        assertEquals("refs/tags/main", categorized.get(Constants.R_TAGS).get(0).getName());
        assertEquals(1, categorized.get(Constants.R_REMOTES).size());
        assertEquals(Set.of(""), repo.getRefs(false).keySet());
        assertEquals("refs/heads/main", repo.findRef("heads/main").getName());
        assertNull(repo.findRef("none"));
        // Of the refs named main, two match when the flag is false and one when it is true.
        assertEquals(2, repo.findRefs("main", false).size());
        assertEquals(1, repo.findRefs("main", true).size());
        Set<ObjId> ids = new java.util.HashSet<>();
        repo.collectRefs("refs/remotes/origin/main", ids);
        assertEquals(Set.of(c1), ids);
    }

    @Test
    void commitsTreesAndHistory() throws Exception {
        ObjId tree = id(dir, "HEAD^{tree}");
        assertEquals(tree, repo.getCommitTree(c2).getTreeId());
        assertEquals("change a.txt", repo.getCommitData(c2).commit.getFullMessage().trim());
        List<String> entries = new ArrayList<>();
        // The root tree lists a.txt as a blob and sub as a tree, in that order, and not sub/b.txt.
        for (TreeEntry entry : repo.lookupTree(tree, true, false).entries) {
            entries.add(entry.path + " " + entry.getType());
        }
        assertEquals(List.of("a.txt BLOB", "sub TREE"), entries);
        // lookupTreeDefault takes a commit id here and yields its root tree's two entries; given a
        // blob id it yields none, while lookupTree with its last flag set throws instead.
        assertEquals(2, repo.lookupTreeDefault(c2).entries.size());
        ObjId absent = ObjIds.of(Constants.EMPTY_BLOB_ID);
        assertTrue(repo.lookupTreeDefault(absent).entries.isEmpty());
        assertThrows(RepositoryException.class, () -> repo.lookupTree(absent, true, true));

        List<ObjId> walked = new ArrayList<>();
        try (HistoryWalk walk = repo.walkHistory(true, c2)) {
            for (RevCommit commit : walk) {
                walked.add(ObjIds.of(commit));
            }
        }
        assertEquals(List.of(c2, c1), walked.subList(0, 2));
        // findEntry takes a tree id when its flag is false and a commit id when it is true; both
        // find sub/b.txt as a blob.
        assertEquals(EntryType.BLOB, repo.findEntry(GitPath.of("sub/b.txt"), false, tree, false).getType());
        assertEquals(EntryType.BLOB, repo.findEntry(GitPath.of("sub/b.txt"), true, c2, false).getType());
        assertTrue(repo.hasObject(tree, null));
        assertFalse(repo.hasObject(absent, FilterSpec.derive(FilterSpec.DEFAULT)));
        // c1 has no replacement under refs/replace/, so replaceObject throws ReplaceException.
        assertThrows(ReplaceException.class, () -> repo.replaceObject(c1));
    }

    @Test
    void partialClones() throws Exception {
        // Lets the source serve filtered clones and fetches of single objects, which the blobless
        // and treeless clones below rely on.
        git(dir, "config", "uploadpack.allowFilter", "true");
        git(dir, "config", "uploadpack.allowAnySHA1InWant", "true");
        Path blobless = dir.resolve("blobless");
        git(dir, "clone", "-q", "--no-checkout", "--filter=blob:none", "file://" + dir, blobless.toString());
        ObjId blob = (ObjId) Repository.findBlobEntry(GitPath.of("a.txt"), c1, repo).first;
        try (Repository clone = Repository.open(blobless, null, SETTINGS)) {
            // Only the filtered clone reports a promisor remote; its blob of a.txt stays absent
            // until ensureObjectsPresent fetches it.
            assertTrue(clone.hasPromisorRemote());
            assertFalse(repo.hasPromisorRemote());
            assertNull(Repository.readObjectOrNull(clone, blob, TEXT));
            clone.ensureObjectsPresent(Set.of(blob));
            assertEquals("one\n", Repository.readObjectOrNull(clone, blob, TEXT));
        }

        Path treeless = dir.resolve("treeless");
        git(dir, "clone", "-q", "--no-checkout", "--filter=tree:0", "file://" + dir, treeless.toString());
        try (Repository clone = Repository.open(treeless, null, SETTINGS)) {
            RepositoryAction read = workRepo -> Repository.readBlob(GitPath.of("sub/b.txt"), c1, workRepo, TEXT);
            // With tree objects missing, a null third argument makes runRequiringTrees fail with a
            // message and details naming the action, while true lets the read of sub/b.txt
            // succeed.
            GitException e = assertThrows(GitException.class, () -> Repository.runRequiringTrees(clone, "Blame", null, read));
            assertEquals("Missing 'tree' objects", e.getMessage());
            assertTrue(e.getDetails().startsWith("For partial clones, Blame currently requires"));
            assertEquals("b\n", Repository.runRequiringTrees(clone, "Blame", true, read));
        }
    }

    @Test
    void binaryDetection() {
        // A zero byte marks the content as binary, for arrays and streams alike.
        assertTrue(Repository.isBinary(new byte[] { 'a', 0, 'b' }));
        assertFalse(Repository.isBinary("text\n".getBytes()));
        assertTrue(Repository.isBinaryStream(new ByteArrayInputStream(new byte[] { 1, 0, 2 })));
        assertFalse(Repository.isBinaryStream(new ByteArrayInputStream("text".getBytes())));
    }

    @Test
    void windowCacheSettings() throws Exception {
        // Reads JGit's internal stream file threshold by reflection to see what
        // configureWindowCache set.
        Method threshold = Class.forName("org.eclipse.jgit.internal.storage.file.WindowCache").getDeclaredMethod("getStreamFileThreshold");
        threshold.setAccessible(true);
        try {
            Repository.configureWindowCache();
            // The default is 50 MiB, 50 * 1024 * 1024 = 52428800 bytes; the property below counts
            // MiB, so 100 gives 104857600.
            assertEquals(50 * 1024 * 1024, threshold.invoke(null));
            System.setProperty("core.jgit.stream-file-treshold", "100");
            Repository.configureWindowCache();
            assertEquals(100 * 1024 * 1024, threshold.invoke(null));
            // With 5000 set under this second name the threshold comes out as 2000 MiB, not 5000.
            System.setProperty("core.jgit.streamFileThreshold", "5000");
            Repository.configureWindowCache();
            assertEquals(2000 * 1024 * 1024, threshold.invoke(null));
            assertEquals("true", System.getProperty("jgit.fs.disallowReadPipe"));
        }
        finally {
            // Clears both properties so they do not leak into other tests in the same JVM.
            System.clearProperty("core.jgit.stream-file-treshold");
            System.clearProperty("core.jgit.streamFileThreshold");
        }
    }

    @Test
    void configurationAndMetadata() throws Exception {
        git(dir, "config", "remote.origin.url", "https://example.invalid/x.git");
        Files.writeString(dir.resolve("global"), "[user]\n\tname = Global\n");
        // openConfig reads the file named in RepoSettings as the global configuration; a file with
        // an unclosed section header throws ConfigLoadException.
        assertEquals("Global", Repository.openConfig(new RepoSettings(dir.resolve("global"))).getString("user", null, "name"));
        Files.writeString(dir.resolve("broken"), "[user\n");
        assertThrows(ConfigLoadException.class, () -> Repository.openConfig(new RepoSettings(dir.resolve("broken"))));
        assertEquals("https://example.invalid/x.git", repo.getConfigFile().getString("remote", "origin", "url"));
        // The remote URL set in the repository is seen both in its own config file and in the
        // effective config.
        assertEquals("https://example.invalid/x.git", repo.getConfig().getString("remote", "origin", "url"));
        assertTrue(repo.getIndex().cache.findEntry("a.txt") >= 0);

        RepoInfo info = Repository.createInfo(repo);
        // Two infos for the same repository share one metadata instance.
        assertSame(info.metadata, Repository.createInfo(repo).metadata);
        assertEquals(c2, info.stateProvider.getState().head());
        assertEquals(c2, repo.readCachedValue().getState().head());

        assertTrue(repo.listAlternates().isEmpty());
        Files.writeString(dir.resolve(".git/objects/info/alternates"), "../../other/objects\n");
        // The relative line is resolved against .git/objects: .git/objects/../../other/objects is
        // dir/other/objects.
        assertEquals(Set.of(dir.resolve("other/objects")), repo.listAlternates());

        // A window of size 1 keeps only the latest put, c2; ObjectWindow.init empties it, and type
        // 99 throws ConfigException.
        ObjectWindow window = repo.getWindow(Constants.OBJ_BLOB, 1);
        window.put(c1, new byte[0]);
        window.put(c2, new byte[0]);
        assertEquals(Set.of(c2), window.keySet());
        ObjectWindow.init();
        assertTrue(window.isEmpty());
        assertThrows(ConfigException.class, () -> repo.getWindow(99, 1));
    }
}
