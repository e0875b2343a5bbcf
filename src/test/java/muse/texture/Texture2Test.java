/*
 * Checks Texture2 conversions on small images that the tests build with ImageIO in the JUnit temp
 * directory. Texture2.main turns a PNG into a DMPI file, and the Texture2 constructor loads PNG,
 * BMP and DMPI files back. The tests then compare the header bytes, the ARGB pixels and the RGB
 * and RGBA byte arrays with hand-worked values. Each test writes its own input, so the tests share
 * no state.
 */
package muse.texture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Texture2's command line converts a PNG into the DMPI layout (header, then RGB bytes), and a DMPI file back. */
class Texture2Test {

    @TempDir
    Path dir;

    @Test
    void convertsPngToDmpiAndBack() throws Exception {
        // A 2x1 image with one red pixel and one blue pixel, so the order of the bytes in the
        // output shows the channel order.
        BufferedImage png = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        png.setRGB(0, 0, 0xFF0000);
        png.setRGB(1, 0, 0x0000FF);
        File in = dir.resolve("two.png").toFile();
        File out = dir.resolve("two.dmp").toFile();
        ImageIO.write(png, "png", in);

        Texture2.main(new String[] { in.getPath(), out.getPath() });

        byte[] data = Files.readAllBytes(out.toPath());
        assertEquals("DMPI", new String(data, 0, 4, "US-ASCII"));
        // The test reads only the byte at offset 4 for the width and the byte at offset 6 for the
        // height; the & 0xFF turns the signed byte into 0..255 before the comparison.
        assertEquals(2, data[4] & 0xFF, "width");
        assertEquals(1, data[6] & 0xFF, "height");
        // 12 header bytes plus 2 pixels times 3 bytes is 18.
        assertEquals(12 + 6, data.length);
        byte[] pixels = new byte[6];
        System.arraycopy(data, 12, pixels, 0, 6);
        // Red comes out as FF,00,00 and blue as 00,00,FF, so the pixels are stored as R, G, B in
        // left-to-right order.
        assertArrayEquals(new byte[] { (byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF }, pixels);

        // the DMPI file loads back, and converts again to the same bytes
        Texture2 texture = new Texture2(out);
        assertEquals(2, texture.getWidth());
        assertEquals(1, texture.getHeight());
        // getPixels returns ARGB ints with the alpha set to FF, so red loads back as 0xFFFF0000.
        assertArrayEquals(new int[] { 0xFFFF0000, 0xFF0000FF }, texture.getPixels());
        File again = dir.resolve("again.dmp").toFile();
        // Converting a DMPI file again must reproduce the first file byte for byte.
        Texture2.main(new String[] { out.getPath(), again.getPath() });
        assertArrayEquals(data, Files.readAllBytes(again.toPath()));
    }

    @Test
    void aPngThatCannotBeDecodedFailsInsteadOfHanging() throws Exception {
        File in = dir.resolve("broken.png").toFile();
        Files.writeString(in.toPath(), "not an image");

        // assertTimeoutPreemptively runs the lambda on another thread and aborts it after 20
        // seconds, so a decode that hangs fails the test instead of stalling the build.
        assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> assertThrows(RuntimeException.class, () -> new Texture2(in)));
    }

    @Test
    void rgbThenRgbaBytesOfAPngHaveThreeAndFourBytesAPixel() throws Exception {
        BufferedImage png = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        png.setRGB(0, 0, 0xFF0000);
        png.setRGB(1, 0, 0x0000FF);
        File in = dir.resolve("two.png").toFile();
        ImageIO.write(png, "png", in);

        Texture2 texture = new Texture2(in);
        // 2 pixels at 3 bytes each is 6; the RGBA form adds an FF alpha byte after each pixel,
        // giving the 8 bytes below.
        assertEquals(6, texture.getRgbBytes().length);
        assertArrayEquals(new byte[] { (byte) 0xFF, 0, 0, (byte) 0xFF, 0, 0, (byte) 0xFF, (byte) 0xFF },
                texture.getRgbaBytes());
    }

    @Test
    void aBmpWhoseRowsArePaddedReadsEachRowFromItsStart() throws Exception {
        // one pixel a row: 3 bytes and 1 byte of padding; the bottom row comes first in the file
        BufferedImage bmp = new BufferedImage(1, 2, BufferedImage.TYPE_INT_RGB);
        // Row 0 is red and row 1 is blue; the expected bytes start with blue because the BMP
        // stores its bottom row first.
        bmp.setRGB(0, 0, 0xFF0000);
        bmp.setRGB(0, 1, 0x0000FF);
        File in = dir.resolve("tall.bmp").toFile();
        ImageIO.write(bmp, "bmp", in);

        // If the padding byte were not skipped, the second pixel would start one byte early on the
        // pad byte and would not read as FF,00,00.
        assertArrayEquals(new byte[] { 0, 0, (byte) 0xFF, (byte) 0xFF, 0, 0 }, new Texture2(in).getRgbBytes());
        assertArrayEquals(new byte[] { 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, (byte) 0xFF },
                new Texture2(in).getRgbaBytes());
    }
}
