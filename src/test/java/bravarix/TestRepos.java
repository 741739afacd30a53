/*
 * Test helpers that build repositories by running the git command line and read back commit ids.
 * git runs one command with a fixed identity and branch and returns its trimmed output. commit
 * writes a file, stages and commits it through git, then resolves HEAD through id.
 */
package bravarix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;

/**
 * Makes repositories for the tests with the git command.
 */
final class TestRepos {
    static final RepoSettings SETTINGS = new RepoSettings(Path.of("no-global-config"));
    /**
     * Reads the whole blob stream as UTF-8, wrapping read failures in GitException.
     */
    static final BlobConsumer TEXT = stream -> {
        try {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (java.io.IOException e) {
            throw new GitException(e);
        }
    };

    static String git(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git", "-C", dir.toString(), "-c", "user.name=T", "-c", "user.email=t@t",
                "-c", "init.defaultBranch=main", "-c", "protocol.file.allow=always"));
        command.addAll(List.of(args));
        // Merged stderr puts git's error text into the assertion message.
        Process git = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading output before waitFor keeps a full pipe from blocking git.
        String out = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, git.waitFor(), out);
        return out;
    }

    /** Writes {@code content} to {@code path} and commits everything. */
    static ObjId commit(Path dir, String path, String content) throws Exception {
        // Creates missing folders so nested paths like a/b.txt can be written.
        Files.createDirectories(dir.resolve(path).getParent());
        Files.writeString(dir.resolve(path), content);
        git(dir, "add", "-A");
        git(dir, "commit", "-qm", "change " + path);
        return id(dir, "HEAD");
    }

    static ObjId id(Path dir, String rev) throws Exception {
        // rev-parse prints the hex id, which ObjectId parses.
        return ObjIds.of(ObjectId.fromString(git(dir, "rev-parse", rev)));
    }
}
