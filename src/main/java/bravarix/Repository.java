package bravarix;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.JGitIllegalArgumentException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a git-repository.
 */
public abstract class Repository implements Closeable {

    /** The {@code .git} directory. */
    public static final GitPath GIT_DIR = GitPath.of(Constants.DOT_GIT);

    /** The name of the all-zero object id. */
    public static final String ZERO_ID = ObjectId.zeroId().name();

    /**
     * Id of the zero-length blob.
     */
    public static final ObjId EMPTY_BLOB_ID = ObjIds.of(Constants.EMPTY_BLOB_ID);

    private static final Log LOG = LogFactory.getLog("smartgit.core.repository");

    @NotNull
    private final Path root;
    @NotNull
    private final FilterSpec filterSpec;
    @NotNull
    private final RepoSettings settings;
    private final boolean trackCreation;

    private static final com.syntevo.q.core.prop.BoolProp FETCH_TREES_ON_DEMAND = new FetchTreesOnDemandProp();
    // Open instances mapped to the stack trace of their creation
    private static final Map OPEN_INSTANCES = new InstanceMap();

    static {
        // Logged once, when the class is first initialized.
        LOG.info("Git implementation: " + (GitConfig.USE_BUILT_IN ? "built-in" : "JGit"));
    }

    /** Constructs a new repository implementation instance.
     *
     * @param trackCreation whether to track repository creation or not.
     */
    protected Repository(@NotNull Path root, @NotNull FilterSpec filterSpec, @NotNull RepoSettings settings, boolean trackCreation) {
        this.root = root;
        this.filterSpec = filterSpec;
        this.settings = settings;
        this.trackCreation = trackCreation;
        // The Exception is never thrown. Its stack trace records where this instance was created,
        // and its message is the root path. The entry is removed again in close().
        if (trackCreation) {
            synchronized (OPEN_INSTANCES) {
                OPEN_INSTANCES.put(this, new Exception(root.toString()));
            }
        }
    }

    /** Configures JGit's window cache and related system properties.
     */
    public static void configureWindowCache() {
        int streamFileThreshold = new StreamFileThresholdProp().getValue();

        // These system properties are set before the cache configuration is installed.
        System.setProperty("jgit.windowCache.registerMBeanMonitoring", "false");
        System.setProperty("jgit.fs.disallowReadPipe", "true");

        RepoSettings.initialize();

        WindowCacheConfig cfg = new WindowCacheConfig();
        cfg.setExposeStatsViaJmx(false);
        // The property is in MB and converted to bytes here; the default 50 gives 52,428,800, and
        // the maximum 2000 gives 2,097,152,000, which still fits in an int.
        cfg.setStreamFileThreshold(streamFileThreshold * 1024 * 1024); // Is specified in MBs

        if (!BuildInfo.isRelease()) {
            System.setProperty("jgit.debugOpenPacks", "true");
        }

        cfg.install();

        ObjectWindow.init();
    }

    /** {@code true} if {@code path} is the working tree of a git-repository. */
    public static boolean isRepository(@NotNull Path path, @NotNull RepoSettings settings) {
        try {
            RepoLocation store = RepoLocation.locate(path, settings, true);
            return isWorkingTreeAt(store.getWorkTree(), store.getGitDir(), settings);
        }
        catch (GitException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
        }
        return false;
    }

    /** Find the working-tree relevant to {@code path} by walking up its parents.
     *
     * @param path may point to a file or folder (in the working-tree).
     */
    @Nullable
    public static Path findWorkingTree(@NotNull Path path, @NotNull RepoSettings settings) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Trying to find working tree at " + path);
        }
        // Normalizing removes "." and ".." so each getParent step moves up one real level; for
        // example, "a/b/.." becomes "a".
        path = path.normalize();

        if (isRepository(path, settings)) {
            return path;
        }
        else {
            Path parent = path.getParent();
            // The recursion ends at the root, or at the first element of a relative path, which
            // has no parent; it then returns null.
            if (parent != null) {
                return findWorkingTree(parent, settings);
            }
        }

        return null;
    }

    public static RepoInfo createInfo(Repository workRepo) throws RepositoryException {
        RepoMetadata metadata = RepoMetadataRegistry.getInstance().get(workRepo.getStore());
        return new RepoInfo(metadata, RepoStateProvider.get(workRepo));
    }

    /** Reads blob specified by {@code path}.
     *
     * @param commit the commit containing the blob.
     * @return refers to consume() return value; {@code null} if the commit does not contain such file.
     * @throws GitException any exception.
     */
    @Nullable
    public static Object readBlobFromTreeEntry(@NotNull GitPath path, @NotNull GitCommit commit, @NotNull Repository repository, @NotNull BlobConsumer consumer) throws GitException {
        // Passes the commit's tree id where the other readers pass a commit id; findEntry is given
        // whichever id arrives.
        return readBlobImpl(path, commit.getTreeId(), repository, consumer, false);
    }

    /** Reads blob specified by {@code path}.
     *
     * @param path file name of the blob.
     * @return refers to consume() return value; {@code null} if the commit does not contain such file.
     * @throws GitException any exception.
     */
    @Nullable
    public static Object readBlob(@NotNull GitPath path, @NotNull ObjId commitId, @NotNull Repository repository, @NotNull BlobConsumer consumer) throws GitException {
        return readBlobImpl(path, commitId, repository, consumer, false);
    }

    /** Reads blob specified by {@code path}; throws if the commit does not contain such file.
     *
     * @param path file name of the blob.
     * @return refers to consume() return value.
     * @throws GitException any exception.
     */
    @Nullable
    public static Object readBlobStrict(@NotNull GitPath path, @NotNull ObjId commitId, @NotNull Repository repository, @NotNull BlobConsumer consumer) throws GitException {
        return readBlobImpl(path, commitId, repository, consumer, true);
    }

    /** Finds blob specified by {@code path}.
     *
     * @param path the file to search.
     * @param commitId the tree to scan.
     * @param repository {@link Repository}
     * @throws RepositoryException any exception.
     */
    @Nullable
    public static Pair findBlobEntry(@NotNull GitPath path, @NotNull ObjId commitId, @NotNull Repository repository) throws RepositoryException {
        // Returns null both when path is absent and when its entry carries no object id.
        TreeEntry entry = repository.findEntry(path, false, commitId, false);
        if (entry == null) {
            return null;
        }

        ObjId id = entry.getObjectId();
        if (id == null) {
            return null;
        }
        return new Pair(id, entry.getType());
    }

    @Nullable
    public static Object readObjectOrNull(Repository repository, ObjId id, @NotNull BlobConsumer consumer) throws GitException {
        // Passes true for keepMissingPromisorObjects.
        return repository.readObject(id, consumer, true);
    }

    @NotNull
    public static Object readObjectRequired(Repository repository, ObjId id, @NotNull BlobConsumer consumer) throws GitException {
        // Fails if the consumer returns null, even when the object exists.
        return Assert.notNull(readObjectOrNull(repository, id, consumer));
    }

    @NotNull
    public abstract RepoLocation getStore();

    @NotNull
    public abstract RepoConfig getConfig();

    @NotNull
    public abstract HistoryWalk walkHistory(boolean withParents, ObjId... commitIds) throws GitException;

    /** Reads an object's raw data.
     *
     * @param consumer consumes the object.
     * @return an arbitrary value.
     * @throws GitException any exception.
     */
    @Nullable
    public abstract Object readObject(ObjId id, @NotNull BlobConsumer consumer, boolean keepMissingPromisorObjects) throws GitException;

    public abstract boolean hasObject(@NotNull ObjId id, @Nullable ObjectFilter filterSpecOverride) throws RepositoryException;

    @Nullable
    public abstract TreeEntry findEntry(@NotNull GitPath path, boolean commentRequired, @NotNull ObjId id, boolean keepMissingPromisorObjects) throws RepositoryException;

    @NotNull
    public abstract ObjectWindow getWindow(int kind, int cacheSize) throws ConfigException;

    @NotNull
    public abstract GitTree lookupTree(ObjId id, boolean strict, boolean keepMissingPromisorObjects) throws RepositoryException;

    @NotNull
    public abstract GitCommit lookupCommit(ObjId id, CommitDetail detail) throws RepositoryException;

    @NotNull
    public abstract CommitData getCommitData(@NotNull ObjId commit) throws RepositoryException;

    @NotNull
    public abstract ObjId replaceObject(@NotNull ObjId id) throws RepositoryException;

    public abstract void collectRefs(@NotNull String nameOrPattern, @NotNull Set<ObjId> refs) throws RepositoryException;

    @NotNull
    public abstract Set listAlternates() throws RepositoryException;

    @Nullable
    public abstract CachedValue readCachedValue() throws GitException;

    /** Returns all references of this repository. */
    @NotNull
    public abstract List<GitRef> listRefs() throws RepositoryException;

    /** Returns references of this repository. */
    @NotNull
    public abstract RefSet getRefs(boolean categorized) throws RepositoryException;

    @Nullable
    public abstract GitRef findRef(@NotNull String name) throws RepositoryException;

    @NotNull
    public abstract List findRefs(String s, boolean filterDupes);

    @NotNull
    public abstract GitConfig getConfigFile() throws ConfigException;

    @NotNull
    public abstract GitIndex getIndex() throws RepositoryException;

    protected abstract boolean hasWorkingTree();

    protected abstract void doClose();

    /** Opens GIT Config-File of applied {@code settings}. */
    @NotNull
    public static GitConfig openConfig(RepoSettings settings) throws ConfigLoadException {
        return GitConfig.open(settings);
    }

    /** Opens a repository.
     *
     * @param overrideDir optional location of the .git folder.
     */
    public static Repository open(@Nullable Path root, @Nullable Path overrideDir, @NotNull RepoSettings settings) throws RepositoryException, ConfigException {
        return open(root, overrideDir, settings, FilterSpec.DEFAULT);
    }

    /** Opens a repository.
     *
     * @param overrideDir optional location of the .git folder.
     * @param filterSpec the filter specification to apply
     */
    public static Repository open(@Nullable Path root, @Nullable Path overrideDir, @NotNull RepoSettings settings, @NotNull FilterSpec filterSpec) throws RepositoryException, ConfigException {
        if (GitConfig.USE_BUILT_IN) {
            return BuiltInRepository.open(root, overrideDir, settings, filterSpec);
        }
        else {
            return JGitRepository.open(root, overrideDir, settings, filterSpec);
        }
    }

    /** Heuristic test whether {@code bytes} is binary. */
    public static boolean isBinary(byte[] bytes) {
        return RawText.isBinary(bytes);
    }

    /** Heuristic test whether {@code stream} is binary. */
    @SneakyThrows
    public static boolean isBinaryStream(InputStream stream) {
        try {
            return RawText.isBinary(stream);
        }
        catch (IOException | JGitIllegalArgumentException e) {
            throw new GitException(e);
        }
    }

    /** Resolves {@code name} as a ref name or object id.
     *
     * @throws GitException if {@code name} is unknown or ambiguous.
     */
    @Nullable
    public static ObjId resolveRefOrSha(@NotNull String name, @NotNull Repository repository) throws GitException {
        // If collectRefs yields exactly one id, it wins outright. With zero or several ids,
        // resolution falls back to matching ref names.
        Set<ObjId> ids = new HashSet<>();
        repository.collectRefs(name, ids);
        if (ids.size() == 1) {
            return ids.iterator().next();
        }

        // The leading slash makes a suffix match start at a path segment: "main" matches
        // "refs/remotes/origin/main" but not "refs/heads/domain". A name already starting with "/"
        // is used as is.
        String suffix = name.startsWith("/") ? name : "/" + name;
        List<GitRef> exactMatches = new ArrayList<>();
        List<GitRef> suffixMatches = new ArrayList<>();
        for (GitRef ref : repository.listRefs()) {
            String refName = ref.getName();
            // Only the name itself, refs/heads/<name> and refs/tags/<name> count as exact matches.
            // Every other ref is at most a suffix candidate.
            if (!refName.equals(name) && !refName.equals("refs/heads/" + name) && !refName.equals("refs/tags/" + name)) {
                if (refName.endsWith(suffix)) {
                    suffixMatches.add(ref);
                }
                continue;
            }
            exactMatches.add(ref);
        }

        // Exact matches take precedence over suffix matches. With refs/heads/main and
        // refs/remotes/origin/main, "main" resolves to the local branch, while "origin/main" finds
        // only the suffix match.
        List<GitRef> matches = exactMatches.size() > 0 ? exactMatches : suffixMatches;
        if (matches.isEmpty()) {
            throw new GitException("Unknown ref or SHA '" + name + "'");
        }
        if (matches.size() >= 2) {
            throw new GitException("Ambiguous ref '" + name + "'");
        }
        return matches.get(0).getObjectId();
    }

    /** {@code true} if the repository opened from {@code root} and {@code overrideDir} has a working tree. */
    public static boolean isWorkingTreeAt(@Nullable Path root, @Nullable Path overrideDir, @NotNull RepoSettings settings) {
        // Opens a full repository just to probe it; try-with-resources closes it again.
        try (Repository repository = open(root, overrideDir, settings)) {
            return repository.hasWorkingTree();
        }
        catch (GitException e) {
            LOG.debug(e.getMessage(), e);
            return false;
        }
    }

    /** Returns a repository instance of the same implementation using {@code filterSpec}. */
    @NotNull
    public static Repository withFilterSpec(@NotNull Repository repository, @NotNull FilterSpec filterSpec) {
        // Only these two implementations can be re-created with another filter spec.
        if (repository instanceof BuiltInRepository) {
            return BuiltInRepository.withFilter((BuiltInRepository) repository, filterSpec);
        }
        if (repository instanceof JGitRepository) {
            return JGitRepository.withFilter((JGitRepository) repository, filterSpec);
        }
        // Any other subclass is rejected here.
        throw new UnexpectedStateException();
    }

    /** Runs {@code action}, reporting missing tree objects as a dedicated error.
     *
     * @param operationName used in the error message.
     * @param fetchTrees whether missing trees may be fetched; {@code null} to use the configured default.
     */
    public static Object runRequiringTrees(@NotNull Repository repository, @NotNull String operationName, @Nullable Boolean fetchTrees, @NotNull RepositoryAction action) throws GitException {
        if (fetchTrees == null) {
            // The property is read on every call, which is why changing it needs no restart.
            fetchTrees = FETCH_TREES_ON_DEMAND.getValue();
        }
        // The action then receives an instance of the same implementation with a filter spec
        // derived from the current one, not the caller's repository.
        if (!fetchTrees) {
            repository = withFilterSpec(repository, FilterSpec.derive(repository.filterSpec));
        }

        try {
            return action.run(repository);
        }
        catch (GitException e) {
            // A MissingObjectException anywhere at the root of the cause chain becomes this
            // message. The original exception is not attached, and all other GitExceptions are
            // rethrown unchanged.
            if (isMissingTreeError(e)) {
                throw new GitException("Missing 'tree' objects",
                        "For partial clones, " + operationName
                        + " currently requires all tree-objects to be present.\n\nIf this is no partial clone, this indicates a repository corruption. You should try to reclone the repository.");
            }
            throw e;
        }
    }

    @Override
    public final void close() {
        // Only instances constructed with trackCreation may be closed; the check runs before any
        // cleanup.
        Assert.check(trackCreation);

        // doClose runs first, so if it throws, the instance stays registered in OPEN_INSTANCES.
        doClose();

        synchronized (OPEN_INSTANCES) {
            OPEN_INSTANCES.remove(this);
        }
    }

    /** Gets the repository metadata directory. */
    @NotNull
    public final Path getDirectory() {
        return getStore().getGitDir();
    }

    /** Gets the shared directory of the repository. */
    @NotNull
    public final Path getCommonDir() {
        return getStore().getCommonDir();
    }

    /** Gets the repository's filter specifications. */
    @NotNull
    public final FilterSpec getFilterSpec() {
        return filterSpec;
    }

    public final GitTree lookupTreeDefault(ObjId id) throws RepositoryException {
        return lookupTree(id, false, true);
    }

    @NotNull
    public final GitCommit getCommitTree(@NotNull ObjId id) throws RepositoryException {
        return lookupCommit(id, CommitDetail.BASIC);
    }

    /** Replaces an object id; returns {@code id} itself if it cannot be replaced. */
    @NotNull
    public final ObjId getNonReplacedObject(@NotNull ObjId id) throws RepositoryException {
        try {
            return replaceObject(id);
        }
        catch (ReplaceException e) {
            // Falls back to the id that was passed in.
            return id;
        }
    }

    /** Resolves 'HEAD' to a commit id. */
    @Nullable
    public final ObjId resolveHead() throws RepositoryException {
        return resolveCommitish(RefCommittish.HEAD);
    }

    /** Same as {@link #resolveHead()} but dies if 'HEAD' could not be resolved. */
    @NotNull
    public final ObjId requireHead() throws GitException {
        ObjId commit = resolveHead();
        if (commit == null) {
            throw new GitException("Could not resolve HEAD.");
        }
        return commit;
    }

    /** Resolves a committish.
     *
     * @see #resolveRefName(String)
     */
    @Nullable
    public final ObjId resolveCommitish(@NotNull Committish committish) throws RepositoryException {
        // Any committish that is not an IdCommittish is cast to RefCommittish; any other subtype
        // fails with ClassCastException.
        if (committish instanceof IdCommittish) {
            return ((IdCommittish) committish).getId();
        }
        else {
            RefCommittish ref = (RefCommittish) committish;
            return resolveRefName(ref.getRefName());
        }
    }

    /** Same as {@link #resolveCommitish(Committish)} but throws an {@link GitException} if {@code committish} could not
     * be resolved.
     */
    @NotNull
    public final ObjId requireCommit(@NotNull Committish committish) throws GitException {
        ObjId id = resolveCommitish(committish);
        if (id == null) {
            throw new GitException("Could not resolve commit '" + committish.getName() + "'.");
        }
        return id;
    }

    /** Converts a {@link TreeRef} into an id usable by jgit. */
    @Nullable
    public final ObjId resolveTreeRef(@NotNull TreeRef treeRevision) throws GitException {
        // The empty tree has no id here, so null stands for it.
        if (treeRevision == TreeRef.EMPTY) {
            return null;
        }
        else if (treeRevision.getDirectId() != null) {
            GitCommit commit = getCommitTree(treeRevision.getDirectId());
            return commit.getTreeId();
        }
        else if (treeRevision.getCommitId() != null) {
            ObjId commitId = treeRevision.getCommitId();
            commitId = getNonReplacedObject(commitId);
            GitCommit commit = getCommitTree(commitId);
            return commit.getTreeId();
        }
        else {
            throw new GitException("Unknown tree ref " + treeRevision);
        }
    }

    /** Determines whether one of the remotes of this repository is a promisor or has a partial clone filter. */
    public final boolean hasPromisorRemote() throws ConfigException {
        GitConfig config = getConfigFile();
        for (String name : CollectionUtil.toList(config.getSubsections("remote"))) {
            // A remote counts as a promisor if remote.<name>.promisor is true or
            // remote.<name>.partialclonefilter is set at all.
            boolean promisor = config.getBoolean("remote", name, "promisor", false) || config.getString("remote", name, "partialclonefilter") != null;
            if (promisor) {
                return true;
            }
        }

        return false;
    }

    /** Ensures that the objects of {@code oids} are present in the repository.
     *
     * @throws GitException if some of the objects are missing.
     */
    public final void ensureObjectsPresent(@NotNull Set oids) throws GitException {
        // Checks the objects first, then lets the filter spec try to fetch them, and only then
        // checks each one individually.
        if (FilterSpec.allPresent(oids, this)) {
            return;
        }
        if (filterSpec.fetchMissing(oids, this)) {
            return;
        }

        // Sorting makes the reported missing object the same on every run for the same set.
        for (ObjId oid : (List<ObjId>) CollectionUtil.sorted(oids, ObjIdOrder.DEFAULT)) {
            if (!hasObject(oid, null)) {
                throw new GitException("Missing blob " + oid,
                        hasPromisorRemote() ? "Not all objects (blobs) could be fetched from the server." : null);
            }
        }

        // Reached when the fetch reported failure but every object is present on recheck.
        LOG.warn("Some objects were temporarily not present, but now they are.");
    }

    /** Resolves a ref name. Returns {@code null} if {@code name} could not be found.
     *
     * @return the commit id.
     */
    @Nullable
    private ObjId resolveRefName(@NotNull String name) throws RepositoryException {
        GitRef ref = findRef(name);
        if (ref == null) {
            return null;
        }

        return getNonReplacedObject(ref.getObjectId());
    }

    @Nullable
    private static Object readBlobImpl(@NotNull GitPath path, @NotNull ObjId commitId, @NotNull Repository repository, @NotNull BlobConsumer consumer, boolean throwIfMissing) throws GitException {
        Pair entry = findBlobEntry(path, commitId, repository);
        if (entry == null) {
            if (throwIfMissing) {
                throw new GitException("File '" + path + "' not found in commit tree " + commitId);
            }
            return null;
        }

        ObjId oid = (ObjId) entry.first;
        EntryType t = (EntryType) entry.second;
        // For a submodule entry, the consumer receives the commit id as text, e.g. 40 hex
        // characters for SHA-1, because the commit it names belongs to the submodule.
        if (t == EntryType.GITLINK) { // submodule reference, return the sha1
            try {
                byte[] bytes = oid.getName().getBytes(StandardCharsets.UTF_8);
                return consumer.consume(new ByteArrayInputStream(bytes));
            }
            catch (JGitIllegalArgumentException e) {
                throw new GitException(e);
            }
        }
        // A directory at path is handled like an absent file.
        if (t == EntryType.TREE) { // folder:
            if (throwIfMissing) {
                throw new GitException("File '" + path + "' not found in commit tree " + commitId);
            }
            return null;
        }
        // throwIfMissing is also passed as keepMissingPromisorObjects, so strict reads pass true
        // and lenient reads pass false.
        return repository.readObject(oid, consumer, throwIfMissing);
    }

    private static boolean isMissingTreeError(GitException e) {
        return Exceptions.getRootCause(e) instanceof MissingObjectException;
    }
}
