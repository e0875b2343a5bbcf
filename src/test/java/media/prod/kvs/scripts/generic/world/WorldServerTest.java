package media.prod.kvs.scripts.generic.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import muse.bsp.compile.TestWorld;

/** A dedicated world server starts on a compiled test world with the game's world scripts. */
class WorldServerTest {

    @TempDir
    Path dir;

    @Test
    void startsWithTheGameScripts() throws Exception {
        Path lc2 = TestWorld.write(dir);
        Path media = Path.of("media/prod").toAbsolutePath();
        try (Stream<Path> files = Files.walk(media)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = dir.resolve("media/prod").resolve(media.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else if (!Files.exists(to)) {
                    Files.copy(from, to);
                }
            }
        }
        TestWorld.run(dir, "muse.bsp.compile.LocaleCompiler2", lc2.toString(), "-nosql", "-wn", "cemetery");

        List<String> command = List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Duser.home=" + dir.resolve("home"), "-Duser.dir=" + dir, "-Dmedia=" + dir.resolve("media/prod"),
                "-Djava.awt.headless=true",
                "muse.server.Main", "-wn", "cemetery", "-dml", "" + TestWorld.LOCALE_ID, "-nosql", "-noirc");
        Process server = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("server.out").toFile()).start();
        Path log = dir.resolve("logs/serverdbg.log");
        String text = "";
        try {
            for (int i = 0; i < 180 && server.isAlive() && !text.contains("Ready to accept clients"); i++) {
                Thread.sleep(500);
                text = Files.exists(log) ? Files.readString(log) : "";
            }
        } finally {
            server.destroyForcibly().waitFor();
        }
        String all = text + Files.readString(dir.resolve("logs/server.log"));
        assertTrue(text.contains("Ready to accept clients"), all);
        assertTrue(all.contains("Initializing the main world script") && all.contains("KVSGame: initialized called"), all);
    }
}
