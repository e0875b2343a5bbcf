/*
 * Runs Log.main in a child JVM whose working directory is the temp directory, so its logs folder
 * is created there. The tests then check logs/patch.log, or the console output when that file
 * cannot be opened. The Base64 test compares the encoder and decoder with java.util.Base64.
 */
package muse.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Log streams go to logs/<stream>.log under the working directory; entities travel as Base64 text. */
class LogTest {

    @TempDir
    Path dir;

    /** Log.main writes the patch stream and ends the program with -2; it needs its own working directory. */
    private String runLogMain() throws Exception {
        String classes = new File(Log.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, "muse.util.Log")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // The process exit status keeps only the low 8 bits, so the -2 exit reads as 254.
        assertEquals(254, p.waitFor(), out);
        return out;
    }

    @Test
    void streamsAreWrittenToTheirLogFiles() throws Exception {
        runLogMain();
        String log = Files.readString(dir.resolve("logs/patch.log"));
        assertTrue(log.contains("NEW patch LOG OPENED"), log);
        assertTrue(log.contains("|INFO|This is a log message"), log);
        assertTrue(log.contains("REDIRECTED MESSAGE"), log);
        assertTrue(log.contains("|FATAL|This is a log message"), log);
    }

    @Test
    void aStreamThatCannotBeOpenedWritesToTheConsole() throws Exception {
        // A plain file named logs takes the place of the log directory, so the patch stream cannot
        // be opened and its messages go to the console.
        Files.writeString(dir.resolve("logs"), "a file where the log folder should be");
        String out = runLogMain();
        assertTrue(out.contains("Cannot get stream patch"), out);
        assertTrue(out.contains("|INFO|This is a log message"), out);
        assertTrue(out.contains("|FATAL|This is a log message"), out);
    }

    @Test
    void base64RoundTripMatchesTheStandardEncoding() {
        byte[] data = new byte[100];
        new Random(7).nextBytes(data);
        // Lengths 95 to 100 cover all three remainders modulo 3, so the output ends with no '=',
        // one '=' and two '=' padding.
        for (int len = 0; len <= 5; len++) {
            char[] text = new char[200];
            int n = Base64.encode(data, 95 + len, text);
            assertEquals(java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(data, 95 + len)), new String(text, 0, n));
            // n chars always decode to fewer than n bytes, so this buffer is large enough; only
            // its first m bytes are compared.
            byte[] back = new byte[n];
            int m = Base64.decode(text, n, back);
            assertArrayEquals(java.util.Arrays.copyOf(data, 95 + len), java.util.Arrays.copyOf(back, m));
        }
    }
}
