/*
 * Writes a 37 by 21 test image through the native Utility library as PNG and as JPEG, then checks
 * that both the library's own size query and ImageIO read those dimensions back. A PNG pixel must
 * also keep its exact value, and a missing file must make the size query return false.
 */
package muse.jni.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Utility loads lib/libutility.so; a screenshot saved through it reads back with its size. */
class UtilityTest {

    @TempDir
    Path dir;

    @Test
    void savedImagesReadBackWithTheirSize() throws Exception {
        new Utility();
        int[] pixels = new int[37 * 21];
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is kept opaque while multiplying the index gives neighbouring pixels different
            // colours.
            pixels[i] = 0xff000000 | i * 7919;
        }
        for (String name : new String[] { "shot.png", "shot.jpg" }) {
            String file = dir.resolve(name).toString();
            Utility.saveImage(37, 21, file, pixels);
            int[] size = new int[2];
            assertTrue(Utility.getImageSize(file, size), name);
            assertArrayEquals(new int[] { 37, 21 }, size, name);
            BufferedImage image = ImageIO.read(new File(file));
            assertEquals(37, image.getWidth(), name);
            assertEquals(21, image.getHeight(), name);
        }
        // Only the PNG is compared pixel for pixel, since JPEG is lossy; pixels is row-major, so
        // row 3, column 5 is index 3 * 37 + 5 = 116.
        assertEquals(pixels[3 * 37 + 5], ImageIO.read(dir.resolve("shot.png").toFile()).getRGB(5, 3));
        assertFalse(Utility.getImageSize(dir.resolve("none.png").toString(), new int[2]));
    }
}
