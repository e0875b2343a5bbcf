package muse.util.profiler;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The auto profiler (on the libdmgl and SystemInfo stand-ins, on the test display) picks the
 * profile of this machine, validates it and saves it into the client's settings file; then it
 * keeps drawing until its window closes.
 */
class AutoProfilerTest {

    @TempDir
    Path dir;

    @Test
    void savesTheValidatedProfileOfThisMachine() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        Path project = Path.of("").toAbsolutePath();
        assumeTrue(Files.exists(project.resolve("lib/libdmgl.so")), "libdmgl stand-in not built");
        Path cwd = Files.createDirectories(dir.resolve("install"));
        Files.createSymbolicLink(cwd.resolve("lib"), project.resolve("lib"));
        Files.createDirectories(cwd.resolve("muse/jni/systeminfo"));
        Files.createSymbolicLink(cwd.resolve("muse/jni/systeminfo/x11"), project.resolve("muse/jni/systeminfo/x11"));
        // a copy, since the resource broker writes its media index (resource.cdx) into the media folder
        Path media = project.resolve("media/prod");
        try (Stream<Path> files = Files.walk(media)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = cwd.resolve("media").resolve(media.relativize(from).toString());
                if (Files.isDirectory(from))
                    Files.createDirectories(to);
                else if (!from.getFileName().toString().equals("resource.cdx"))
                    Files.copy(from, to);
            }
        }

        Process profiler = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dmedia=" + cwd.resolve("media"), "-Duser.home=" + dir.resolve("home"),
                "-cp", System.getProperty("java.class.path"), "muse.util.profiler.AutoProfiler")
                .directory(cwd.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.log").toFile()).start();
        File log = cwd.resolve("logs/browser.log").toFile();
        boolean profiled = false;
        try {
            for (int i = 0; i < 120 && !profiled && profiler.isAlive(); i++) {
                Thread.sleep(500);
                profiled = log.exists() && Files.readString(log.toPath()).contains("Computer profile after validation");
            }
        } finally {
            profiler.destroyForcibly().waitFor();
        }
        assertTrue(profiled, log.exists() ? Files.readString(log.toPath()) : Files.readString(dir.resolve("out.log")));
        // the validated graphics API (off Windows "OPENGL") replaced the default "OpenGL"
        String cfg = Files.readString(dir.resolve("home/Arborlight/client/browser.cfg"));
        assertTrue(cfg.contains("useGraphicsAPI=OPENGL"), cfg);
    }
}
