/*
 * Checks MapLoader on small Radiant .map texts written into a temporary folder. Each test builds
 * the text, passes its path to the constructor and calls write() before reading getNode(),
 * getMaterials() or getTriGroups(). The brushes come out as the triangles of one group, and the
 * player start and the light come out as elements of those vectors. Every length is scaled by 3
 * and the z-up axes are turned to y-up.
 */
package muse.editor.map.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import muse.editor.block.EntryInfo;
import muse.editor.block.LightObject;

/** A Radiant .map import: brush faces, start position and light, in the engine's scale and axes. */
class MapLoaderTest {

    @Test
    void mapBrushStartAndLightComeInScaledAndTurned(@TempDir Path dir) throws Exception {
        // Every face line ends with the same texture and texture settings, so only the three
        // points before it set the face's plane.
        String plane = " wall 0 0 0 1 1\n";
        File map = dir.resolve("box.map").toFile();
        // The worldspawn brush is the box 0..128 by 0..128 by 0..64, with each face given by three
        // of its corners. The start stands at 32 16 80 with angle 90, and the light stands at 64
        // 64 100 with a light value of 300.
        Files.writeString(map.toPath(), "{\n\"classname\" \"worldspawn\"\n{\n"
                + "( 0 0 0 ) ( 128 0 0 ) ( 0 128 0 )" + plane
                + "( 0 0 64 ) ( 0 128 64 ) ( 128 0 64 )" + plane
                + "( 0 0 0 ) ( 0 0 64 ) ( 128 0 0 )" + plane
                + "( 0 128 0 ) ( 128 128 0 ) ( 0 128 64 )" + plane
                + "( 0 0 0 ) ( 0 128 0 ) ( 0 0 64 )" + plane
                + "( 128 0 0 ) ( 128 0 64 ) ( 128 128 0 )" + plane
                + "}\n}\n{\n\"classname\" \"info_player_start\"\n\"origin\" \"32 16 80\"\n\"angle\" \"90\"\n}\n"
                + "{\n\"classname\" \"light\"\n\"origin\" \"64 64 100\"\n\"light\" \"300\"\n}\n");

        MapLoader loader = new MapLoader(map.getPath());
        loader.write();

        assertEquals(1, loader.getNode().groups.length);
        // six faces of two triangles each
        assertEquals(12, loader.getNode().groups[0].triangles.size());
        EntryInfo start = (EntryInfo) loader.getMaterials().elementAt(0);
        // scaled by 3, then z up turned to y up
        assertEquals(96f, start.position[0], 1f);
        assertEquals(240f, start.position[1], 1f);
        assertEquals(-48f, start.position[2], 1f);
        // The angle of 90 in the file is expected as a yaw of 180.
        assertEquals(180f, start.rotation[1]);
        LightObject light = (LightObject) loader.getTriGroups().elementAt(0);
        // The light value of 300 comes out as a far distance of 900, which is 300 times the same
        // factor of 3 as the positions.
        assertEquals(900, light.far);
        assertFalse(loader.getMaterials().isEmpty());
    }

    @Test
    void aBoxBelowZeroAndATwelveSidedPrismKeepTheirCorners(@TempDir Path dir) throws Exception {
        String plane = " wall 0 0 0 1 1\n";
        StringBuilder text = new StringBuilder("{\n\"classname\" \"worldspawn\"\n{\n"
                + "( -128 -128 -64 ) ( 0 -128 -64 ) ( -128 0 -64 )" + plane
                + "( -128 -128 0 ) ( -128 0 0 ) ( 0 -128 0 )" + plane
                + "( -128 -128 -64 ) ( -128 -128 0 ) ( 0 -128 -64 )" + plane
                + "( -128 0 -64 ) ( 0 0 -64 ) ( -128 0 0 )" + plane
                + "( -128 -128 -64 ) ( -128 0 -64 ) ( -128 -128 0 )" + plane
                + "( 0 -128 -64 ) ( 0 -128 0 ) ( 0 0 -64 )" + plane + "}\n{\n"
                + "( 0 0 100 ) ( 128 0 100 ) ( 0 128 100 )" + plane
                + "( 0 0 164 ) ( 0 128 164 ) ( 128 0 164 )" + plane);
        // above the box, a twelve-sided prism around the z axis: its caps have twelve corners
        int[][] rim = { { 128, 0 }, { 111, 64 }, { 64, 111 }, { 0, 128 }, { -64, 111 }, { -111, 64 }, { -128, 0 },
                { -111, -64 }, { -64, -111 }, { 0, -128 }, { 64, -111 }, { 111, -64 } };
        // Builds one side face for each neighbouring pair of rim points, and the modulo closes the
        // ring from the last point back to the first.
        for (int i = 0; i < rim.length; i++) {
            int[] a = rim[i], b = rim[(i + 1) % rim.length];
            text.append("( " + a[0] + " " + a[1] + " 100 ) ( " + a[0] + " " + a[1] + " 164 ) ( " + b[0] + " " + b[1] + " 100 )"
                    + plane);
        }
        File map = dir.resolve("shapes.map").toFile();
        Files.writeString(map.toPath(), text.append("}\n}\n").toString());

        MapLoader loader = new MapLoader(map.getPath());
        loader.write();

        // the box's 12 triangles, the prism's 12 sides of two and two caps of ten
        java.util.Vector triangles = loader.getNode().groups[0].triangles;
        // There are 56 triangles: 12 for the box's six faces, two for each of the twelve sides,
        // and 12 - 2 = 10 for each twelve-cornered cap.
        assertEquals(12 + 24 + 20, triangles.size());
        // scaled by 3 and turned, every box corner stays on the grid of 384 x 192 x 384
        for (Object t : triangles) {
            for (int[] v : ((muse.editor.block.Triangle) t).vertexIndices) {
                // The prism spans z 100..164, which after scaling and turning is y 300..492. So
                // only corners with y at or below 0 belong to the box, and those lie at x -384..0,
                // y -192..0 and z 0..384.
                if (v[1] <= 0) {
                    assertEquals(Math.round(v[0] / 384f) * 384, v[0], 1, java.util.Arrays.toString(v));
                    assertEquals(Math.round(v[1] / 192f) * 192, v[1], 1, java.util.Arrays.toString(v));
                    assertEquals(Math.round(v[2] / 384f) * 384, v[2], 1, java.util.Arrays.toString(v));
                }
            }
        }
    }
}
