// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.app.image;

import java.awt.Dimension;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;

import quicktime.QTException;
import quicktime.app.players.MoviePlayer;
import quicktime.qd.QDRect;

/** Hands the pixels of the player's graphics world to image consumers. */
public class QTImageProducer implements ImageProducer {
    private final MoviePlayer player;
    private final int[] pixels;
    private final MemoryImageSource source;

    public QTImageProducer(MoviePlayer player, Dimension size) throws QTException {
        this.player = player;
        pixels = new int[size.width * size.height];
        source = new MemoryImageSource(size.width, size.height, pixels, 0, size.width);
        source.setAnimated(true);
    }

    /** Copies the current frame; a null rectangle means the whole frame. */
    public void updateConsumers(QDRect rect) throws QTException {
        if (player.getGWorld() != null) {
            int[] frame = new int[pixels.length];
            try {
                player.getGWorld().getPixMap().getPixelData().copyToArray(0, frame, 0, frame.length);
                System.arraycopy(frame, 0, pixels, 0, pixels.length);
            } catch (IndexOutOfBoundsException e) {
                // a graphics world of another size than this producer leaves the frame as it was
            }
        }
        source.newPixels();
    }

    public void addConsumer(ImageConsumer ic) {
        source.addConsumer(ic);
    }

    public boolean isConsumer(ImageConsumer ic) {
        return source.isConsumer(ic);
    }

    public void removeConsumer(ImageConsumer ic) {
        source.removeConsumer(ic);
    }

    public void startProduction(ImageConsumer ic) {
        source.startProduction(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        source.requestTopDownLeftRightResend(ic);
    }
}
