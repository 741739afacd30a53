/*
 * Opens a repository with the user's global git config, prints the file at the resolved commit,
 * then blames it through a BlameController whose sink only logs to stderr. The root version's
 * nodes give each line's commit. The cached graph's first version is where a BlamePathFinder
 * traces line one back to. A GitException prints its message and exits with status 1.
 */
package bravarix;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.jgit.diff.RawText;

/**
 * The README's example: prints a file at a ref, then each of its lines with the commit where the
 * line appeared, and where its first line stood in the file's oldest version.
 * Arguments: the repository's working tree, the ref or id, the file's path.
 */
public final class Example {
    public static void main(String[] args) throws Exception {
        RepoSettings settings = new RepoSettings(Paths.get(System.getProperty("user.home"), ".gitconfig"));
        try (Repository repository = Repository.open(Path.of(args[0]), null, settings)) {
            ObjId commit = Repository.resolveRefOrSha(args[1], repository);
            byte[] content = (byte[]) Repository.readBlobStrict(GitPath.of(args[2]), commit, repository, Blamer.BYTES);
            System.out.print(new String(content, StandardCharsets.UTF_8));

            BlameCache cache = new BlameCache();
            BlameController controller = new BlameController(cache, new BlameSink() {
                public void flush() {
                }

                public void log(String text) {
                    System.err.println(text);
                }

                public void store(BlameContext blameContext, BlameGraph blameGraph, int newGraphSize, int oldGraphSize, int priority, boolean undo) {
                }

                public void close() {
                }
            }, 0);
            // Renames are followed, all parents are used, and the token is never cancelled.
            BlameContext blame = controller.blame(repository, args[2], commit, true, false, StandardCharsets.UTF_8, new CancellationToken());
            BlameNodes newest = blame.requireNode(blame.getRootPosition().getCommitPath());
            // Splits the same content into lines, so line i prints beside newest's node i.
            RawText text = new RawText(content);
            System.out.println();
            for (int i = 0; i < newest.size(); i++) {
                System.out.println(newest.get(i).getCommit().getId().abbreviate(7).name() + " " + text.getString(i));
            }
            // getVersions is ordered by commit depth, so element 0 has the least depth, that of a
            // version with no parent version in the graph.
            List<FileEntry> versions = ((BlameGraph) cache.getBlame(new CommitKey(commit)).second).getVersions();
            CommitPath oldest = versions.get(0).getPath();
            System.out.println("\nLine 1 is line " + new BlamePathFinder(blame).findLineIndex(0, newest.getFile().getPath(), oldest)
                    + " (from 0) of " + oldest.path() + " at " + oldest.commit().abbreviate(7).name());
        }
        catch (GitException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
