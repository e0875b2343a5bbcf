/*
 * The tests feed an Executor a command list packed as a single zip entry in memory, call load,
 * then alternate getNextCommand and processCommand with one reused argument array, checking the
 * files each command leaves behind. user.dir points at the temporary directory for each test, so
 * relative paths such as the Codex file resolve there.
 */
package muse.client.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import muse.util.VersionTag;

/** The Executor reads the zipped command list the patch server sends and runs it command by command. */
class ExecutorTest {

    @TempDir
    Path dir;

    private String userDir;

    /**
     * Saves the previous working directory before replacing it, so restore can put it back for
     * later tests in the same JVM.
     */
    @BeforeEach
    void workIn() {
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
    }

    @AfterEach
    void restore() {
        System.setProperty("user.dir", userDir);
    }

    /**
     * Closing the stream writes the zip's central directory, so the bytes are taken only after
     * close; the entry holds the text as UTF-8.
     */
    private static ByteArrayInputStream zipped(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * Seven empty buffers, one per argument slot; each test reuses one array across all its
     * getNextCommand calls.
     */
    private static StringBuffer[] argv() {
        StringBuffer[] argv = new StringBuffer[7];
        for (int i = 0; i < argv.length; i++)
            argv[i] = new StringBuffer();
        return argv;
    }

    @Test
    void runsTheCommandListInOrder() throws Exception {
        Files.writeString(dir.resolve("old1.tmp"), "x");
        Files.writeString(dir.resolve("keep.txt"), "y");
        File made = dir.resolve("made").toFile();
        // A comment line and a blank line come first, yet MKDIR is expected back numbered 1 in
        // argv[0].
        String list = "# test list\n\nMKDIR " + made.getPath() + " DISK\nDELETE / old * .tmp\n";
        Executor executor = new Executor("test.exr", zipped("test.exr", list), new VersionTag("Muse", "1.0"), null, null);
        assertEquals(0, executor.load());

        StringBuffer[] argv = argv();
        assertEquals(0, executor.getNextCommand(argv));
        assertEquals("1", argv[0].toString());
        assertEquals("MKDIR", argv[1].toString());
        assertEquals(0, executor.processCommand(argv, (byte) 0));
        assertTrue(made.isDirectory());

        assertEquals(0, executor.getNextCommand(argv));
        assertEquals("DELETE", argv[1].toString());
        assertEquals(0, executor.processCommand(argv, (byte) 0));
        assertFalse(Files.exists(dir.resolve("old1.tmp")));
        assertTrue(Files.exists(dir.resolve("keep.txt")));

        assertEquals(0, executor.getNextCommand(argv));
        // Once the list is exhausted, getNextCommand still returns 0; the test recognises the end
        // by the empty argv[0].
        assertEquals("", argv[0].toString(), "end of the list");
        assertTrue(executor.isSuccessful());
    }

    @Test
    void theCodexLivesInTheWorkingDirectory() {
        // With user.dir set to the temporary directory, ensureExists(true) is expected to create
        // browser.cdx there.
        assertTrue(new Codex(new VersionTag("browser", "1.0"), null).ensureExists(true));
        assertTrue(Files.exists(dir.resolve("browser.cdx")));
    }

    @Test
    void restartWaitsForPermissionAndUnknownCommandsFail() throws Exception {
        Executor executor = new Executor("test.exr", zipped("test.exr", "RESTART\nFLY away\n"),
                new VersionTag("Muse", "1.0"), null, null);
        assertEquals(0, executor.load());
        StringBuffer[] argv = argv();

        executor.getNextCommand(argv);
        assertEquals(18, executor.processCommand(argv, (byte) 0), "asks permission first");
        // The same RESTART arguments are processed again after the state becomes 2; no new command
        // is fetched in between.
        executor.setState((byte) 2);
        assertEquals(PatchAction.CODE_RESTART, executor.processCommand(argv, (byte) 0));

        // FLY is not a known command, so processCommand returns 1 and the run stops counting as
        // successful.
        executor.getNextCommand(argv);
        assertEquals(1, executor.processCommand(argv, (byte) 0));
        assertFalse(executor.isSuccessful());
    }
}
