/*
 * Compiles a small class twice into a temporary media tree and checks what ServerClassLoader, set
 * to script x, loads each time. The first pass loads the first build; the second, after
 * reloadClass, must yield the class compiled from the new source.
 */
package muse.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import javax.tools.ToolProvider;

import muse.util.MediaLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's class loader, reading world classes from <media>/scripts/<script>/. */
class ServerClassLoaderTest {

    @Test
    void reloadClassDefinesTheRecompiledClass(@TempDir Path media) throws Exception {
        System.setProperty("media", media.toString());
        // The media property is set before this call and cleared before the second configure in
        // finally, so MediaLocation points at the temporary directory only during the test.
        MediaLocation.configure(null);
        try {
            Path src = Files.createDirectories(media.resolve("src/world")).resolve("Probe.java");
            Path out = Files.createDirectories(media.resolve("scripts/x"));
            ServerClassLoader loader = new ServerClassLoader(false);
            loader.setScriptName("x");
            for (int v = 1; v <= 2; v++) {
                Files.writeString(src, "package world; public class Probe { public static int v() { return " + v + "; } }");
                // The system compiler returns 0 on success; its output goes to scripts/x, where
                // the loader looks up world.Probe.
                assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), src.toString()));
                if (v == 2)
                    loader.reloadClass("world.Probe");
                assertEquals(v, loader.loadClass("world.Probe").getMethod("v").invoke(null));
            }
        } finally {
            System.clearProperty("media");
            MediaLocation.configure(null);
        }
    }
}
