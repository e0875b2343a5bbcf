// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.qd;

import quicktime.QTException;
import quicktime.util.RawEncodedImage;

/** The pixels of a graphics world; nothing draws into them, so they stay black. */
public class PixMap {
    private final int[] pixels;

    PixMap(int[] pixels) {
        this.pixels = pixels;
    }

    public void lock() {
    }

    public void unlock() {
    }

    public RawEncodedImage getPixelData() throws QTException {
        return new RawEncodedImage(pixels);
    }
}
