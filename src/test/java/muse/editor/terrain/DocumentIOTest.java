package muse.editor.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/** The terrain editor's .ter file: a plant saved, the file opened again, the plant deleted. */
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
            SwingUtilities.invokeAndWait(() -> {
                TerrainSettings data = editor[0].getTerrainData();
                data.getGrid()[0] = new float[] {0.4f, 0.9f, 1, 2, 3, 0};
                data.getNames()[0] = "tree.png";
                Vector points = new Vector();
                points.add("tree.png");
                points.add("0");
                data.setPointsList(points);
                data.setCount(1);
                new DocumentIO().saveDocument(editor[0], ter);
            });

            TerrainSettings read = new DocumentIO().loadDocument(ter);
            assertEquals(1, read.getCount());
            assertEquals(2f, read.getGrid()[0][3]);
            // as the editor's Open does
            SwingUtilities.invokeAndWait(() -> {
                read.setEditor(editor[0]);
                read.setSelected(0);
                read.removeSelectedEntry();
            });
            assertEquals(0, read.getCount());
            assertEquals(0, read.getPointsList().size());
        } finally {
            SwingUtilities.invokeAndWait(editor[0]::dispose);
            System.setProperty("user.home", home);
        }
    }
}
