// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.util;

/** Pixels of a PixMap, one int (xRGB) per pixel. */
public class RawEncodedImage {
    private final int[] pixels;

    public RawEncodedImage(int[] pixels) {
        this.pixels = pixels;
    }

    public void copyToArray(int srcOffset, int[] dst, int dstOffset, int length) {
        System.arraycopy(pixels, srcOffset, dst, dstOffset, length);
    }
}
