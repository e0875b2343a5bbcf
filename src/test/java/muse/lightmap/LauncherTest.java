/*
 * Compiles the two-room test world through TestWorld.run, runs the lightmap Launcher on it, and
 * loads the resulting locale to check what the lighting pass stored. compileAndLight passes the
 * locale id first and any options after it, and fails when the launcher's output lacks its success
 * message. The three tests cover a full lighting run, a -lightTree run that builds only the light
 * tree, and -scale with its effect on the lamp's near and far ranges.
 */
package muse.lightmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import muse.bsp.compile.TestWorld;
import muse.locale.Cell;
import muse.locale.LocaleData;
import muse.util.localeio.LocaleCellIO;

/** The lightmap compiler run from its main on the compiled two-room test world. */
class LauncherTest {

    @TempDir
    Path dir;

    private LocaleData compileAndLight(String... options) throws Exception {
        Path lc2 = TestWorld.write(dir);
        TestWorld.run(dir, "muse.bsp.compile.LocaleCompiler2", lc2.toString(), "-nosql", "-wn", "testworld");
        // Example: options -lightTree, -scale, 2 give args { locale id, -lightTree, -scale, 2 }.
        String[] args = new String[options.length + 1];
        args[0] = String.valueOf(TestWorld.LOCALE_ID);
        System.arraycopy(options, 0, args, 1, options.length);
        String out = TestWorld.run(dir, "muse.lightmap.Launcher", args);
        assertTrue(out.contains("Locale's Lights compiled successfully!"), out);
        // Loading needs the media location pointed at the temporary directory; try-with-resources
        // closes that setting once the locale is read.
        try (AutoCloseable media = TestWorld.useMedia(dir)) {
            return new LocaleCellIO().loadLocale(TestWorld.LOCALE_ID, true);
        }
    }

    @Test
    void lightsTheFacesOfTheRoom() throws Exception {
        LocaleData locale = compileAndLight();
        Cell cell = locale.cellList[0];
        assertTrue(locale.hasLightmaps);
        assertEquals(1, cell.lightmapList.length);
        // The lamp hangs in the room, so some texel is far brighter than the ambient 32/255.
        int brightest = 0;
        for (short texel : cell.lightmapList[0]) {
            // Bits 11 to 15 of each 16-bit texel hold a five-bit red value, so 31 is full red and
            // the check below asks for more than half of it.
            brightest = Math.max(brightest, (texel >> 11) & 31);
        }
        assertTrue(brightest > 16, "brightest red " + brightest);
        assertNotNull(cell.lightTree);
    }

    @Test
    void buildsOnlyTheLightTree() throws Exception {
        LocaleData locale = compileAndLight("-lightTree");
        Cell cell = locale.cellList[0];
        assertFalse(locale.hasLightmaps);
        assertEquals(0, cell.lightmapList.length);
        assertNotNull(cell.lightTree);
        short[] near = cell.lightTree.getClosestLights(new float[] { 0, 100, 0 });
        // The lamp is light 0, and it is the closest light to this point in the room.
        assertEquals(0, near[0]);
    }

    @Test
    void savesTheLampRangesScaledAlike() throws Exception {
        LocaleData locale = compileAndLight("-lightTree", "-scale", "2");
        // The lamp is near 10 and far 600 in the test world.
        assertEquals(20, locale.lightNear[0]);
        assertEquals(1200, locale.lightFar[0]);
    }
}
