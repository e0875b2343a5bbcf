/*
 * Runs the file tools' main methods on small trees built in the temp directory and captures their
 * console output through run. LowerCaseRenamer, DirectoryLister and HtmlTableBuilder run in this
 * JVM. CvsAdd runs in a child JVM because cvs acts on the current directory. The cvs helper drives
 * the real cvs command to create a repository and working copy and to read back their status, so
 * that test needs cvs on the path.
 */
package muse.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file tools run from their mains on a small tree. */
class ToolsTest {

    @TempDir
    Path dir;

    /**
     * Takes a Consumer of String[] so that any tool's main fits as a method reference; System.out
     * is restored in finally even if the main throws.
     */
    private static String run(Consumer<String[]> main, String... args) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            main.accept(args);
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    /**
     * Creates the parent directories first, so nested names such as "Top Dir/Inner Dir/..." can be
     * written in one call.
     */
    private Path file(String name, String text) throws Exception {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
        return p;
    }

    @Test
    void lowerCaseRenamerRecursesIntoRenamedDirectories() throws Exception {
        // Spaces become underscores and letters become lower case at every level, including inside
        // a directory that was itself just renamed.
        file("Top Dir/Inner Dir/Some File.TXT", "x");
        file("CVS/Entries", "x");
        run(LowerCaseRenamer::main, "-r", "-f", dir.toString());
        assertTrue(Files.exists(dir.resolve("top_dir/inner_dir/some_file.txt")));
        // The CVS directory and its Entries file keep their names.
        assertTrue(Files.exists(dir.resolve("CVS/Entries")));
    }

    @Test
    void directoryListerListsByExtensionAndDeletes() throws Exception {
        file("a.txt", "x");
        file("b.dat", "x");
        file("sub/noext", "x");
        file("CVS/c.txt", "x");
        // "txt,-" selects .txt files and files with no extension, -nocvs skips CVS directories,
        // and -delete removes what is listed. So a.txt and sub/noext are listed, b.dat does not
        // match, and CVS/c.txt is skipped.
        String out = run(DirectoryLister::main, "-nocvs", "-ext", "txt,-", "-delete", dir.toString());
        List<String> lines = out.lines().toList();
        assertEquals(List.of(dir + "/a.txt", dir + "/sub/noext"), lines);
        assertFalse(Files.exists(dir.resolve("a.txt")));
        assertTrue(Files.exists(dir.resolve("b.dat")));
        assertTrue(Files.exists(dir.resolve("CVS/c.txt")));
    }

    @Test
    void htmlTableBuilderWritesOneRowPerTimedEntry() throws Exception {
        // After the header comment there is a row with an empty duration, a 65000 ms row for bob,
        // and a row with timestamp 0 for "hidden".
        Path csv = file("times.csv", "# duration,unused,user,timestamp\n,,first,1000\n65000,x,bob,1700000000000\n5000,x,hidden,0\n");
        Path html = dir.resolve("times.html");
        HtmlTableBuilder.main(new String[] { csv.toString(), "en", html.toString() });
        String table = Files.readString(html);
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the occurrences.
        assertEquals(2, table.split("<tr>", -1).length - 1);
        assertEquals(2, table.split("</tr>", -1).length - 1);
        // 65000 ms is written as 1 minute 5 seconds.
        assertTrue(table.contains("<td>bob</td>\n\t<td>1 minute 5 seconds</td>"));
        // The entry with timestamp 0 must not appear in the table.
        assertFalse(table.contains("hidden"));
    }

    @Test
    void cvsAddAddsNewFilesAndDirectories() throws Exception {
        File repo = dir.resolve("repo").toFile();
        File wc = dir.resolve("wc").toFile();
        // Creates a repository, imports an empty directory as module proj, and checks it out as
        // wc, so that new files can be added to it.
        cvs(dir.toFile(), repo, "init");
        Files.createDirectories(dir.resolve("import"));
        cvs(dir.resolve("import").toFile(), repo, "import", "-m", "init", "proj", "vendor", "start");
        cvs(dir.toFile(), repo, "checkout", "-d", "wc", "proj");
        file("wc/newdir/f.txt", "a");
        file("wc/g.java", "b");

        // cvs works on the current directory, so CvsAdd runs in its own JVM inside the working copy
        String classes = new File(CvsAdd.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, "muse.tools.CvsAdd", ".")
                .directory(wc).redirectErrorStream(true).start();
        // The output is drained before waitFor, so the child cannot block on a full pipe.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());

        String status = cvs(wc, repo, "status");
        // (?s) lets . match across lines in the multi-line status output.
        assertTrue(status.matches("(?s).*File: g\\.java\\s+Status: Locally Added.*"), status);
        assertTrue(status.matches("(?s).*File: f\\.txt\\s+Status: Locally Added.*"), status);
    }

    /**
     * Builds "cvs -d <repo> args...", runs it in the given directory, asserts exit code 0 with the
     * output as the failure message, and returns that output.
     */
    private static String cvs(File where, File repo, String... args) throws Exception {
        String[] cmd = new String[args.length + 3];
        cmd[0] = "cvs";
        cmd[1] = "-d";
        cmd[2] = repo.getAbsolutePath();
        System.arraycopy(args, 0, cmd, 3, args.length);
        Process p = new ProcessBuilder(cmd).directory(where).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}
