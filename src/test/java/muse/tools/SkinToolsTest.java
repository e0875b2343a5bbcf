/*
 * Writes small static skins with StaticSkinCore into a temp skins folder, then runs the
 * SkinValidator and SkinConverter mains and captures what they print. The assertions check those
 * reports and the version short that sits at byte offset 2 of each .dma file. The validator test
 * points the media system property and MediaLocation at a temp media tree, and forgetMedia resets
 * both after every test. One converter test starts a separate JVM so that the working directory
 * can be set.
 */
package muse.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import muse.util.MediaLocation;
import muse.util.character.Material;
import muse.util.character.SkinCore;
import muse.util.character.StaticSkinCore;

/** The skin tools read .dma files that the skin core writes. */
class SkinToolsTest {

    @TempDir
    Path dir;

    @AfterEach
    void forgetMedia() {
        // Both the property and the configuration are reset, because the validator test sets the
        // property and then calls configure; keeping either would carry that media root into later
        // tests.
        System.clearProperty("media");
        MediaLocation.configure(null);
    }

    private static Material material(String name, String texture) {
        Material m = new Material();
        m.name = name;
        m.setTexture(texture);
        return m;
    }

    /**
     * Each material gets one face, a single triangle on vertices 0, 1 and 2, with 6 UV floats and
     * 9 colour floats (3 vertices times RGB). The three vertices are written as 9 coordinate
     * floats.
     */
    private Path writeSkin(String name, Material... materials) throws Exception {
        StaticSkinCore core = new StaticSkinCore();
        core.setID(name);
        core.setMaterials(materials);
        for (int i = 0; i < materials.length; i++) {
            core.setFaceVertices(i, new char[] { 0, 1, 2 }, new float[] { 0, 0, 1, 0, 0, 1 }, new float[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 });
        }
        core.setVertexCoords(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 });
        Path file = dir.resolve("skins/" + name + ".dma");
        Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            core.writeSkin(out);
        }
        return file;
    }

    /**
     * Swaps System.out for a buffer and restores it in finally, even if the main throws, so later
     * output is not captured by mistake.
     */
    private static String run(String tool, String... args) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            if (tool.equals("validator")) {
                SkinValidator.main(args);
            } else {
                SkinConverter.main(args);
            }
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    void validatorListsTexturesMissingFromTheMedia() throws Exception {
        Path media = dir.resolve("media");
        Files.createDirectories(media.resolve("texture"));
        Files.writeString(media.resolve("texture/present.jpg"), "x");
        System.setProperty("media", media.toString());
        MediaLocation.configure(null);
        // Three cases: a texture that is present, one that is missing, and a material with no
        // texture; only the missing one should be reported.
        writeSkin("crate", material("side", "present.jpg"), material("top", "missing.png"), material("plain", null));

        String out = run("validator", dir.resolve("skins").toString());
        assertTrue(out.contains("crate.dma has to following invalid textures:"), out);
        // Exactly one indented line shows that neither present.jpg nor the null texture is listed.
        assertEquals(1, out.lines().filter(l -> l.startsWith("   ")).count(), out);
        assertTrue(out.contains("   missing.png"), out);
    }

    @Test
    void converterRewritesOlderSkinsAtTheCurrentVersion() throws Exception {
        Path skin = writeSkin("old", material("side", "side.jpg"));
        // Version 0x109 files have no vertex colours: drop the one colour list (a short and 9
        // floats) that comes before the contact point count, the LOD flag and the 40 bytes of
        // static skin data.
        byte[] bytes = Files.readAllBytes(skin);
        // Counting back from the end: 40 bytes of static data, 1 LOD flag byte, 2 bytes of contact
        // point count, then the 38-byte colour list (2 + 9 times 4). So this offset is where the
        // colour list starts.
        int colours = bytes.length - 40 - 1 - 2 - 38;
        ByteArrayOutputStream old = new ByteArrayOutputStream();
        // The bytes before the colour list are copied, and then everything after its 38 bytes,
        // which leaves the list out.
        old.write(bytes, 0, colours);
        old.write(bytes, colours + 38, bytes.length - colours - 38);
        Files.write(skin, old.toByteArray());
        // The version that writeSkin put in the file, read before it is overwritten.
        short current = versionOf(skin);
        try (RandomAccessFile f = new RandomAccessFile(skin.toFile(), "rw")) {
            // The version short follows a first short, so it starts at offset 2.
            f.seek(2);
            f.writeShort(0x109);
        }
        // 0x109 is 265 in decimal, which matches the report text. With -preview the converter only
        // reports, and the next line checks that the file was not changed.
        assertTrue(run("converter", "-preview", skin.toString()).contains("needs to be converted.[265->" + current + "]"));
        assertEquals(0x109, versionOf(skin));

        run("converter", skin.toString());
        assertEquals(current, versionOf(skin));
        // A second run on the converted file finds nothing to do.
        assertTrue(run("converter", skin.toString()).contains("is up-to-date."));
        try (DataInputStream in = new DataInputStream(Files.newInputStream(skin))) {
            SkinCore core = SkinCore.readSkin(in);
            assertEquals("old", core.getID());
            assertEquals("side.jpg", core.getMaterial(0).texture);
            // 3 vertices times 3 coordinates is 9 floats.
            assertEquals(9, core.getVertexCoords().length);
        }
    }

    @Test
    void converterKeepsASkinItCannotRead() throws Exception {
        Path skin = writeSkin("ancient", material("side", "side.jpg"));
        try (RandomAccessFile f = new RandomAccessFile(skin.toFile(), "rw")) {
            f.seek(2);
            // This version is older than the converter can read, so the file bytes must stay
            // identical.
            f.writeShort(0x105);
        }
        byte[] before = Files.readAllBytes(skin);
        run("converter", dir.resolve("skins").toString());
        assertArrayEquals(before, Files.readAllBytes(skin));
    }

    @Test
    void aSkinOfMoreThan32767FloatsReadsBack() throws Exception {
        // 11000 vertices are 33000 floats; 3666 unshared triangles give 32994 colour floats
        StaticSkinCore core = new StaticSkinCore();
        core.setID("big");
        core.setMaterials(new Material[] { material("side", "side.jpg") });
        // 3666 triangles times 3 gives 10998 distinct indices, so no vertex is shared. That yields
        // 10998 times 3 = 32994 colour floats, and 11000 vertices give 33000 coordinate floats,
        // which is more than 32767, the largest signed short value.
        char[] indices = new char[3666 * 3];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = (char) i;
        }
        // 2 UV floats and 3 colour floats for each index.
        core.setFaceVertices(0, indices, new float[indices.length * 2], new float[indices.length * 3]);
        core.setVertexCoords(new float[11000 * 3]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        core.writeSkin(new DataOutputStream(bytes));

        SkinCore back = SkinCore.readSkin(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(33000, back.getVertexCoords().length);
        assertEquals(3666, back.getFaceCount());
    }

    @Test
    void converterTakesABareFileNameFromTheCurrentDirectory() throws Exception {
        Path skin = writeSkin("bare", material("side", "side.jpg"));
        // a bare name is relative to the working directory, so the converter runs in its own JVM there
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "muse.tools.SkinConverter", "bare.dma")
                .directory(skin.getParent().toFile()).redirectErrorStream(true).start();
        // The child's output is read to the end before waitFor, so the child cannot block on a
        // full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        assertTrue(out.contains("bare.dma is up-to-date."), out);
    }

    /**
     * Skips the first short and returns the second, which is the version.
     */
    private static short versionOf(Path skin) throws Exception {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(skin))) {
            in.readShort();
            return in.readShort();
        }
    }
}
