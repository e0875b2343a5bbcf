package muse.editor.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.Vector;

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
        TerrainEditor editor = new TerrainEditor(new String[] {"en"});
        try {
            TerrainSettings data = editor.getTerrainData();
            data.getGrid()[0] = new float[] {0.4f, 0.9f, 1, 2, 3, 0};
            data.getNames()[0] = "tree.png";
            Vector points = new Vector();
            points.add("tree.png");
            points.add("0");
            data.setPointsList(points);
            data.setCount(1);
            File ter = dir.resolve("t.ter").toFile();
            new DocumentIO().saveDocument(editor, ter);

            TerrainSettings read = new DocumentIO().loadDocument(ter);
            assertEquals(1, read.getCount());
            assertEquals(2f, read.getGrid()[0][3]);
            // as the editor's Open does
            read.setEditor(editor);
            read.setSelected(0);
            read.removeSelectedEntry();
            assertEquals(0, read.getCount());
            assertEquals(0, read.getPointsList().size());
        } finally {
            editor.dispose();
            System.setProperty("user.home", home);
        }
    }
}
