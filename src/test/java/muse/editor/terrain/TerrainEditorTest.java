package muse.editor.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/** The terrain editor's height map loads as the first action and after New (the sampling step was 0). */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class TerrainEditorTest {

    @Test
    void mapLoadsAtStartAndAfterNew(@TempDir Path dir) throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        File map = dir.resolve("map.jpg").toFile();
        ImageIO.write(new BufferedImage(257, 257, BufferedImage.TYPE_INT_RGB), "jpg", map);
        // built and driven on the event thread, as its main and its menus do
        TerrainEditor[] editor = new TerrainEditor[1];
        SwingUtilities.invokeAndWait(() -> editor[0] = new TerrainEditor(new String[] {"en"}));
        try {
            // as Open Terrain Map... does; 2^4 (the default iterations) apart: 17 x 17 heights
            SwingUtilities.invokeAndWait(() -> {
                editor[0].loadMapImage(map.getPath());
                editor[0].sampleHeights();
            });
            assertEquals(17 * 17, editor[0].getTerrainData().getHeights().length);
            SwingUtilities.invokeAndWait(() -> {
                editor[0].actionPerformed(new ActionEvent(editor[0], ActionEvent.ACTION_PERFORMED, "New"));
                editor[0].loadMapImage(map.getPath());
                editor[0].sampleHeights();
            });
            assertEquals(17 * 17, editor[0].getTerrainData().getHeights().length);
        } finally {
            SwingUtilities.invokeAndWait(editor[0]::dispose);
            System.setProperty("user.home", home);
        }
    }
}
