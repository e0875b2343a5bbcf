package muse.editor.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import muse.util.MediaLocation;

/**
 * The terrain editor's .ter file: a plant saved, the file opened again with its texture (named relative to
 * <media>/texture/vegetation, which the shipped media lacks), the plant deleted.
 */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class DocumentIOTest {

    @Test
    void savedTerrainReopensAndItsPlantDeletes(@TempDir Path dir) throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        // built and driven on the event thread, as its main and its menus do
        TerrainEditor[] editor = new TerrainEditor[1];
        SwingUtilities.invokeAndWait(() -> editor[0] = new TerrainEditor(new String[] {"en"}));
        try {
            File ter = dir.resolve("t.ter").toFile();
            File png = dir.resolve("plants/leaf.png").toFile();
            png.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
            // the name as addTree makes it
            String name = new File(MediaLocation.getMediaDir(), "texture/vegetation").getAbsoluteFile().toPath().normalize()
                    .relativize(png.toPath().toAbsolutePath()).toString();
            SwingUtilities.invokeAndWait(() -> {
                TerrainSettings data = editor[0].getTerrainData();
                data.getGrid()[0] = new float[] {0.4f, 0.9f, 1, 2, 3, 0};
                data.getNames()[0] = name;
                Vector points = new Vector();
                points.add(name);
                points.add("0");
                data.setPointsList(points);
                data.setCount(1);
                new DocumentIO().saveDocument(editor[0], ter);
            });

            TerrainSettings read = new DocumentIO().loadDocument(ter);
            assertEquals(1, read.getCount());
            assertEquals(2f, read.getGrid()[0][3]);
            // as the editor's Open does: the next paint reloads the texture and gives the plant its handle
            SwingUtilities.invokeAndWait(() -> {
                editor[0].setTerrainData(read);
                read.setEditor(editor[0]);
                editor[0].terrainCanvas.markTexturesDirty();
                editor[0].terrainCanvas.refresh();
            });
            for (long end = System.currentTimeMillis() + 30000; read.getPointsList().get(1).equals("0")
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
            assertTrue(read.getGrid()[0][5] > 0, "the plant's texture did not reload");
            assertEquals(name, read.getNames()[0]);
            SwingUtilities.invokeAndWait(() -> {
                read.setSelected(0);
                read.removeSelectedEntry();
            });
            assertEquals(0, read.getCount());
            assertEquals(0, read.getPointsList().size());
        } finally {
            // not waited for: an event thread stuck in a texture load would never run it
            SwingUtilities.invokeLater(editor[0]::dispose);
            System.setProperty("user.home", home);
        }
    }
}
