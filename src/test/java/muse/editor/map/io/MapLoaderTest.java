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
        String plane = " wall 0 0 0 1 1\n";
        File map = dir.resolve("box.map").toFile();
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
        assertEquals(180f, start.rotation[1]);
        LightObject light = (LightObject) loader.getTriGroups().elementAt(0);
        assertEquals(900, light.far);
        assertFalse(loader.getMaterials().isEmpty());
    }
}
