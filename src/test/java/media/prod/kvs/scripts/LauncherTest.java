/*
 * Copies the client's media and libraries into a temporary folder, starts the launcher's Main as a
 * separate JVM pointed at that folder, and polls the client's browser log until it records the
 * move to the main menu state. That log must also be free of the word Exception. install is public
 * and static so other tests can lay out the same folder before starting their own server or client
 * processes.
 */
package media.prod.kvs.scripts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game's launcher starts the client, loads the game's menus and reaches the main menu. */
public class LauncherTest {

    /**
     * A fresh folder for each test, deleted after it; the client's home, working folder, media and
     * libraries all live here.
     */
    @TempDir
    Path dir;

    @Test
    void reachesTheMainMenu() throws Exception {
        install(dir);
        // Falls back to java.class.path when not run under Surefire; user.home, user.dir, media
        // and java.library.path all point into dir, so the client reads and writes only there.
        List<String> command = List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Duser.home=" + dir.resolve("home"), "-Duser.dir=" + dir, "-Dmedia=" + dir.resolve("media/prod"),
                "-Djava.library.path=" + dir.resolve("lib"), "media.prod.kvs.scripts.Main");
        Process client = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("client.out").toFile()).start();
        Path log = dir.resolve("logs/browser.log");
        String text = "";
        try {
            // Polls every 500 ms for at most 180 rounds, about 90 seconds, and stops early if the
            // client exits or the transition appears.
            for (int i = 0; i < 180 && client.isAlive() && !text.contains("to MainMenuState"); i++) {
                Thread.sleep(500);
                text = Files.exists(log) ? Files.readString(log) : "";
            }
        } finally {
            // Kills the client and waits for it to exit, even after a failure or interruption,
            // before the temporary folder is removed.
            client.destroyForcibly().waitFor();
        }
        assertTrue(text.contains("FSM Transition from StartupInitializeState to MainMenuState"),
                text + Files.readString(dir.resolve("client.out")));
        assertFalse(text.contains("Exception"), text);
    }

    /** Copies media/prod (without resource.cdx) and lib, the client's install, into dir. */
    public static void install(Path dir) throws IOException {
        Path media = Path.of("media/prod").toAbsolutePath();
        try (Stream<Path> files = Files.walk(media)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                // The first path Files.walk gives is media itself, whose relative path is empty,
                // so the walk's root becomes dir/media/prod itself.
                Path to = dir.resolve("media/prod").resolve(media.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else if (!from.getFileName().toString().equals("resource.cdx")) {
                    // Parents come before children in the walk, so each target folder already
                    // exists; Files.copy without options fails if the target is there, so install
                    // expects an empty dir.
                    Files.copy(from, to);
                }
            }
        }
        // lib holds the game's client settings (package.cfg) and the native libraries
        Files.createDirectories(dir.resolve("lib"));
        try (Stream<Path> files = Files.list(Path.of("lib"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Files.copy(from, dir.resolve("lib").resolve(from.getFileName().toString()));
            }
        }
        // and the system information library, where the client and its patcher load it from
        Path sysInfo = Path.of("muse/jni/systeminfo/x11/libSysInfo.so");
        Files.copy(sysInfo, Files.createDirectories(dir.resolve(sysInfo.getParent().toString())).resolve("libSysInfo.so"));
    }
}
