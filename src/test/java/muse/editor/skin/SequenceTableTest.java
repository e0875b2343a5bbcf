/*
 * Loads a two-row animation map in which WALK carries four values after its frame range and
 * NEUTRAL carries none. It saves the map in full, reads it back and checks the name order, frames,
 * front speed and frame rate. It then saves with the truncate flag set and checks that the extra
 * data is gone.
 */
package muse.editor.skin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The skin editor's animation map (.csv): import, then export and import again. */
class SequenceTableTest {

    @Test
    void animationMapExportsAndReadsBack(@TempDir Path dir) throws Exception {
        File in = dir.resolve("in.csv").toFile();
        // NEUTRAL covers frames 0 to 0. WALK runs from frame 1 to 12, and its 2.5 and final 15 are
        // read back below as its front speed and frame rate.
        Files.writeString(in.toPath(), "NEUTRAL,0,0\nWALK,1,12,2.5,0.5,60,15\n");
        SequenceTable table = new SequenceTable();
        table.load(in);
        assertEquals(2, table.getCount());
        assertEquals(12, table.getToFrame("WALK"));
        assertTrue(table.hasExtraData("WALK"));
        assertFalse(table.hasExtraData("NEUTRAL"));

        File out = dir.resolve("out.csv").toFile();
        assertTrue(table.save(out, false));
        SequenceTable back = new SequenceTable();
        back.load(out);
        assertEquals("WALK", back.getName(1));
        assertEquals(1, back.getFromFrame("WALK"));
        assertEquals(2.5f, back.getFrontSpeed("WALK"));
        assertEquals(15, back.getFrameRate("WALK"));

        assertTrue(table.save(out, true));
        back.load(out);
        assertFalse(back.hasExtraData("WALK"), "a truncated map keeps only names and frames");
    }
}
