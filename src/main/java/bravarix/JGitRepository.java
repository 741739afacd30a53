/*
 * Implements Repository over a JGit file repository: open builds the JGit repository and a
 * RepositoryGuard, and withFilter makes another view that shares both but uses a different filter
 * spec. After construction, JGit access goes through repo(), which runs the guard first; doClose
 * is the one place that uses the field directly. Object reads go through fetching, which turns a
 * MissingObjectException into a fetch by the filter spec and a retry, or into a
 * RepositoryException. Results are converted to the package's own types such as ObjId, TreeEntry,
 * GitTree and GitRef.
 */
package bravarix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A repository read with JGit.
 */
class JGitRepository extends Repository {
    /**
     * Read directly only where the guard must not run, as in withFilter and doClose; other code in
     * this class goes through repo().
     */
    @NotNull
    final org.eclipse.jgit.lib.Repository repo;
    /**
     * Kept so that withFilter can pass the same settings to the new view.
     */
    @NotNull
    final RepoSettings settings;
    /**
     * Shared by every view that withFilter derives from one opened repository, so all of them see
     * one guard state.
     */
    @NotNull
    final RepositoryGuard guard;
    /**
     * Computed once at construction; the work tree is null for a bare repository.
     */
    @NotNull
    private final RepoLocation store;

    /**
     * The root handed to Repository is the git directory of a bare repository and the work tree
     * otherwise; trackCreation is true from open and false from withFilter.
     */
    JGitRepository(@NotNull org.eclipse.jgit.lib.Repository repo, @NotNull RepoSettings settings, @NotNull FilterSpec filterSpec, boolean trackCreation, @NotNull RepositoryGuard guard) {
        super(repo.isBare() ? repo.getDirectory().toPath() : repo.getWorkTree().toPath(), filterSpec, settings, trackCreation);
        this.repo = repo;
        this.settings = settings;
        this.guard = guard;
        this.store = new RepoLocation(repo.isBare() ? null : repo.getWorkTree(), repo.getDirectory(), repo.getCommonDirectory());
    }

    /**
     * Builds the JGit repository, then guards it with its git directory and the calling thread;
     * creation is tracked for this view.
     */
    public static JGitRepository open(@Nullable Path root, @Nullable Path overrideDir, @NotNull RepoSettings settings, @NotNull FilterSpec filterSpec) throws RepositoryException {
        org.eclipse.jgit.lib.Repository repo = build(root, overrideDir);
        return new JGitRepository(repo, settings, filterSpec, true, new RepositoryGuard(repo.getDirectory().toPath(), Thread.currentThread()));
    }

    /**
     * doClose on either this view or the one it came from closes the shared JGit repository and
     * marks the shared guard closed.
     */
    static JGitRepository withFilter(@NotNull JGitRepository repository, @NotNull FilterSpec filterSpec) {
        return new JGitRepository(repository.repo, repository.settings, filterSpec, false, repository.guard);
    }

    /**
     * setMustExist makes build fail on a directory with no repository; with only root set, JGit
     * looks for root/.git, and with neither path set it throws IllegalArgumentException, which is
     * wrapped like the I/O failures.
     */
    static org.eclipse.jgit.lib.Repository build(@Nullable Path root, @Nullable Path overrideDir) throws RepositoryException {
        FileRepositoryBuilder builder = new FileRepositoryBuilder().setMustExist(true);
        if (root != null) {
            builder.setWorkTree(root.toFile());
        }
        if (overrideDir != null) {
            builder.setGitDir(overrideDir.toFile());
        }
        try {
            return builder.build();
        }
        catch (IOException | IllegalArgumentException e) {
            throw new RepositoryException(e);
        }
    }

    /** The wrapped repository, after the guard has allowed the access. */
    @NotNull
    org.eclipse.jgit.lib.Repository repo() {
        guard.run();
        return repo;
    }

    /**
     * A supplier whose body may throw IOException, so that JGit calls can be passed to fetching.
     */
    private interface IOAction<T> {
        T run() throws IOException;
    }

    /** Runs {@code action}; unless {@code keepMissing}, an object that it misses is fetched by the filter spec and
     * {@code action} runs again, until an object stays missing. */
    private <T> T fetching(boolean keepMissing, IOAction<T> action) throws RepositoryException {
        // The id fetched last: e.g. the action misses A, A is fetched and the action runs again,
        // then misses B, B is fetched; a second miss of B throws instead of looping forever.
        ObjectId fetched = null;
        while (true) {
            try {
                // MissingObjectException is an IOException, so it has to be caught before the
                // general case; only missing objects lead to a fetch.
                return action.run();
            }
            catch (MissingObjectException e) {
                // With keepMissing, the miss fails at once without a fetch; a fetchMissing that
                // returns false, as FilterSpec does when it does not fetch, fails too. The
                // MissingObjectException stays the cause, which lookupTree checks.
                if (keepMissing || e.getObjectId().equals(fetched) || !getFilterSpec().fetchMissing(Set.of(ObjIds.of(e.getObjectId())), this)) {
                    throw new RepositoryException(e);
                }
                fetched = e.getObjectId();
            }
            catch (IOException e) {
                // Any other I/O failure is not retried.
                throw new RepositoryException(e);
            }
        }
    }

    @Override
    @NotNull
    public RepoLocation getStore() {
        return store;
    }

    @Override
    @NotNull
    public RepoConfig getConfig() {
        // A new RepoConfig wrapping the JGit config on each call.
        return new RepoConfig(repo().getConfig());
    }

    @Override
    @NotNull
    public HistoryWalk walkHistory(boolean withParents, ObjId... commitIds) throws GitException {
        // The caller owns the returned walk and has to close it; it is closed here only when a
        // start commit fails to parse. Commits are not fetched, as this does not go through
        // fetching.
        HistoryWalk walk = new HistoryWalk(repo());
        // With true, JGit rewrites parents so that, under a tree filter, a commit's parents skip
        // the commits the filter drops.
        walk.setRewriteParents(withParents);
        for (ObjId id : commitIds) {
            try {
                // An id that is missing or not a commit makes parseCommit throw an IOException,
                // handled below.
                walk.markStart(walk.parseCommit(id));
            }
            catch (IOException e) {
                walk.close();
                throw new RepositoryException(e);
            }
        }
        return walk;
    }

    @Override
    @Nullable
    public Object readObject(ObjId id, @NotNull BlobConsumer consumer, boolean keepMissingPromisorObjects) throws GitException {
        // With keepMissingPromisorObjects, presence is checked with the non-fetching policy first
        // and a missing object yields null; otherwise fetching may fetch it and retry the open.
        if (keepMissingPromisorObjects && !hasObject(id, FilterSpec.derive(getFilterSpec()))) {
            return null;
        }
        // Only the open is retried after a fetch; a failure while the stream is read becomes a
        // RepositoryException. The stream is closed once the consumer returns, and the consumer's
        // result is passed back as it is.
        try (InputStream stream = fetching(false, () -> repo().open(id)).openStream()) {
            return consumer.consume(stream);
        }
        catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    public boolean hasObject(@NotNull ObjId id, @Nullable ObjectFilter filterSpecOverride) throws RepositoryException {
        ObjectFilter filter = filterSpecOverride != null ? filterSpecOverride : getFilterSpec();
        // ObjectDatabase.has reports absence as false rather than throwing, so fetching only wraps
        // I/O errors here and a false result goes to the filter. FilterSpec.fetchMissing checks
        // its result by calling hasObject again with the non-fetching policy, whose fetchMissing
        // returns false, so the recursion ends there.
        return fetching(true, () -> repo().getObjectDatabase().has(id)) || filter.fetchMissing(Set.of(id), this);
    }

    /** Finds {@code path} in the tree of {@code id}, a commit or a tree; a commit only if {@code commentRequired}. */
    @Override
    @Nullable
    public TreeEntry findEntry(@NotNull GitPath path, boolean commentRequired, @NotNull ObjId id, boolean keepMissingPromisorObjects) throws RepositoryException {
        // The whole lambda reruns with fresh walks after a fetch. With commentRequired, the id has
        // to be a commit and its tree is searched; otherwise parseTree also accepts a commit id
        // and peels it to its tree. forPath returns null when the path is absent, and the entry
        // may be a tree.
        return fetching(keepMissingPromisorObjects, () -> {
            try (RevWalk walk = new RevWalk(repo());
                 TreeWalk treeWalk = TreeWalk.forPath(repo(), path.toString(), commentRequired ? walk.parseCommit(id).getTree() : walk.parseTree(id))) {
                return treeWalk == null ? null : new TreeEntry(path, ObjIds.of(treeWalk.getObjectId(0)), EntryType.of(treeWalk.getFileMode(0)));
            }
        });
    }

    @Override
    @NotNull
    public ObjectWindow getWindow(int kind, int cacheSize) throws ConfigException {
        // The ObjectWindow constructor checks kind and cacheSize and throws ConfigException; each
        // call yields a new window.
        return new ObjectWindow(kind, cacheSize);
    }

    /** Reads the tree of {@code id}, a tree or a commit; a missing tree fails if {@code strict}, else it reads as
     * empty. */
    @Override
    @NotNull
    public GitTree lookupTree(ObjId id, boolean strict, boolean keepMissingPromisorObjects) throws RepositoryException {
        try {
            // parseTree also accepts a commit id and reads its tree, while the GitTree keeps the
            // id as given. The TreeWalk is not recursive, so entries are the top-level ones,
            // including subtrees, with their names as paths.
            return fetching(keepMissingPromisorObjects, () -> {
                try (RevWalk walk = new RevWalk(repo()); TreeWalk treeWalk = new TreeWalk(repo())) {
                    treeWalk.addTree(walk.parseTree(id));
                    List<TreeEntry> entries = new ArrayList<>();
                    while (treeWalk.next()) {
                        entries.add(new TreeEntry(GitPath.of(treeWalk.getPathString()), ObjIds.of(treeWalk.getObjectId(0)), EntryType.of(treeWalk.getFileMode(0))));
                    }
                    return new GitTree(id, entries);
                }
            });
        }
        catch (RepositoryException e) {
            // When not strict, only a missing object reads as an empty tree; any other failure,
            // and every failure when strict, is rethrown. Without keepMissingPromisorObjects, a
            // fetch has already been tried by this point.
            if (strict || !(e.getCause() instanceof MissingObjectException)) {
                throw e;
            }
            return new GitTree(id, List.of());
        }
    }

    @Override
    @NotNull
    public GitCommit lookupCommit(ObjId id, CommitDetail detail) throws RepositoryException {
        // Parses with the body dropped; GitCommit reads only the tree.
        return new GitCommit(parseCommit(id, false));
    }

    @Override
    @NotNull
    public CommitData getCommitData(@NotNull ObjId commit) throws RepositoryException {
        // Keeps the commit body for CommitData.
        return new CommitData(parseCommit(commit, true));
    }

    private RevCommit parseCommit(ObjId id, boolean withBody) throws RepositoryException {
        // keepMissing is true, so a missing commit fails at once without a fetch.
        return fetching(true, () -> {
            try (RevWalk walk = new RevWalk(repo())) {
                walk.setRetainBody(withBody);
                return walk.parseCommit(id);
            }
        });
    }

    /** The object that refs/replace/ puts in place of {@code id}.
     *
     * @throws ReplaceException if there is none. */
    @Override
    @NotNull
    public ObjId replaceObject(@NotNull ObjId id) throws RepositoryException {
        // Looks up refs/replace/ followed by the full hex id, as an exact ref name; a replace ref
        // without an object id counts as none.
        Ref ref = fetching(true, () -> repo().exactRef(Constants.R_REFS + "replace/" + id.getName()));
        if (ref == null || ref.getObjectId() == null) {
            throw new ReplaceException("No replacement for " + id.getName());
        }
        return ObjIds.of(ref.getObjectId());
    }

    /** Collects the objects whose id starts with {@code nameOrPattern} and the ref of exactly that name. */
    @Override
    public void collectRefs(@NotNull String nameOrPattern, @NotNull Set<ObjId> refs) throws RepositoryException {
        fetching(true, () -> {
            // A string of 4 to Constants.OBJECT_ID_STRING_LENGTH hex digits is also read as an
            // abbreviated id, and every object whose id starts with it is added, so an ambiguous
            // prefix adds several. E.g. "abcd" adds each id starting with abcd, plus the target of
            // a ref named exactly "abcd" if there is one.
            if (nameOrPattern.matches("[0-9a-fA-F]{4," + Constants.OBJECT_ID_STRING_LENGTH + "}")) {
                try (ObjectReader reader = repo().newObjectReader()) {
                    for (ObjectId id : reader.resolve(AbbreviatedObjectId.fromString(nameOrPattern))) {
                        refs.add(ObjIds.of(id));
                    }
                }
            }
            // exactRef matches a full ref name such as refs/heads/main or HEAD, not a short branch
            // name.
            Ref ref = repo().exactRef(nameOrPattern);
            if (ref != null && ref.getObjectId() != null) {
                refs.add(ObjIds.of(ref.getObjectId()));
            }
            // The IOAction has to return a value; the results go into the caller's set, which
            // merges duplicates.
            return null;
        });
    }

    /** The alternate object directories, from objects/info/alternates. */
    @Override
    @NotNull
    public Set listAlternates() throws RepositoryException {
        // The common directory is used, so a linked worktree reads the main repository's
        // alternates.
        Path objects = repo().getCommonDirectory().toPath().resolve(Constants.OBJECTS);
        Path file = objects.resolve("info/alternates");
        Set<Path> alternates = new LinkedHashSet<>();
        if (Files.exists(file)) {
            // Each kept line is resolved against the objects directory, so relative entries count
            // from objects/, and then normalized; the LinkedHashSet keeps the file's order and
            // drops duplicates. A missing file yields an empty set.
            for (String line : fetching(true, () -> Files.readAllLines(file))) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    alternates.add(objects.resolve(line.trim()).normalize());
                }
            }
        }
        return alternates;
    }

    /** The repository's current state; {@code null} while HEAD has no commit. */
    @Override
    @Nullable
    public CachedValue readCachedValue() throws GitException {
        // A null state yields null rather than a value that wraps null.
        StateSnapshot state = RepoStateProvider.get(this).getState();
        return state == null ? null : new CachedStateValue(state);
    }

    @Override
    @NotNull
    public List<GitRef> listRefs() throws RepositoryException {
        List<GitRef> refs = new ArrayList<>();
        // Refs with no object id, such as a symbolic ref to an unborn branch, are left out.
        for (Ref ref : fetching(true, () -> repo().getRefDatabase().getRefs())) {
            if (ref.getObjectId() != null) {
                refs.add(new GitRef(ref.getName(), ObjIds.of(ref.getObjectId())));
            }
        }
        return refs;
    }

    @Override
    @NotNull
    public RefSet getRefs(boolean categorized) throws RepositoryException {
        // Groups refs under refs/heads/, refs/tags/ or refs/remotes/, and any other ref under the
        // empty string, which takes all refs when categorized is false. E.g. refs/tags/v1 goes
        // under "refs/tags/" when categorized, else under "". No name can start with two of these
        // prefixes, so at most one applies, and each group keeps listRefs order.
        RefSet set = new RefSet();
        for (GitRef ref : listRefs()) {
            String category = "";
            for (String prefix : new String[] { Constants.R_HEADS, Constants.R_TAGS, Constants.R_REMOTES }) {
                if (categorized && ref.getName().startsWith(prefix)) {
                    category = prefix;
                }
            }
            set.computeIfAbsent(category, key -> new ArrayList<>()).add(ref);
        }
        return set;
    }

    @Override
    @Nullable
    public GitRef findRef(@NotNull String name) throws RepositoryException {
        Ref ref = fetching(true, () -> repo().findRef(name));
        return ref == null || ref.getObjectId() == null ? null : new GitRef(ref.getName(), ObjIds.of(ref.getObjectId()));
    }

    /** The refs that {@code s} names in each place of Git's search path (as "s", "refs/heads/s", "refs/tags/s" ...);
     * with {@code filterDupes}, one ref per object. */
    @Override
    @NotNull
    public List findRefs(String s, boolean filterDupes) {
        // The names tried are s as given, then under refs/, refs/tags/, refs/heads/ and
        // refs/remotes/, in that order, so a tag is listed before a branch of the same name.
        List<GitRef> refs = new ArrayList<>();
        Set<ObjId> ids = new HashSet<>();
        for (String prefix : new String[] { "", Constants.R_REFS, Constants.R_TAGS, Constants.R_HEADS, Constants.R_REMOTES }) {
            Ref ref;
            try {
                ref = repo().exactRef(prefix + s);
            }
            catch (IOException e) {
                // The method declares no checked exception, so I/O errors go out unchecked;
                // nothing here is fetched.
                throw new UncheckedIOException(e);
            }
            // With filterDupes, a ref whose object is already listed is skipped; e.g. a tag and a
            // branch both at commit X yield only the tag. Without it, ids stays empty.
            if (ref != null && ref.getObjectId() != null && (!filterDupes || ids.add(ObjIds.of(ref.getObjectId())))) {
                refs.add(new GitRef(ref.getName(), ObjIds.of(ref.getObjectId())));
            }
        }
        return refs;
    }

    @Override
    @NotNull
    public GitConfig getConfigFile() throws ConfigException {
        // Reads the common directory's config, so a linked worktree gets the main repository's
        // file; a new GitConfig is loaded on each call, and GitConfig.read turns I/O or parse
        // failures into ConfigLoadException.
        return GitConfig.read(new File(repo().getCommonDirectory(), Constants.CONFIG));
    }

    @Override
    @NotNull
    public GitIndex getIndex() throws RepositoryException {
        try {
            // A bare repository makes readDirCache throw NoWorkTreeException, an unchecked
            // exception, so it is caught and wrapped here.
            return new GitIndex(fetching(true, () -> repo().readDirCache()));
        }
        catch (NoWorkTreeException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    protected boolean hasWorkingTree() {
        return !repo().isBare();
    }

    @Override
    protected void doClose() {
        // Uses the field rather than repo(), so closing does not run the guard check; the guard is
        // marked closed before the JGit repository is.
        guard.markClosed();
        repo.close();
    }
}
