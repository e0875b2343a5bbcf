/*
 * Decodes an image file with the AWT Toolkit into one ARGB int per pixel, grabbed by PixelGrabber
 * once the size is known, by the same steps as GifTexture and PngTexture. The constructor blocks
 * until decoding finishes and throws IllegalArgumentException or IllegalStateException on failure.
 * getRgbBytes and getRgbaBytes each build and cache a byte array on first use, emitting the bottom
 * row first.
 */
package muse.texture;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

import muse.util.DebugLog;

public class JpgTexture implements TextureData, ImageObserver
{
    private byte[] rgbBytes = null;
    private byte[] rgbaBytes = null;
    private long pixelCount;
    private long width;
    private long height;
    private PixelGrabber grabber;
    private int[] pixels;
    private Toolkit toolkit = Toolkit.getDefaultToolkit();
    private Image image;

    public JpgTexture(String file)
    {
        image = toolkit.getImage(file);
        // Polls every 50 ms because getWidth reports -1 until the image size is known; an ERROR or
        // ABORT flag from checkImage ends the wait with an exception.
        while (image.getWidth(this) <= 0) {
            if ((toolkit.checkImage(image, -1, -1, this) & (ERROR | ABORT)) != 0) {
                throw new IllegalArgumentException("Unable to load image: " + file);
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {}
        }

        width = image.getWidth(this);
        height = image.getHeight(this);
        pixelCount = width * height;
        // Sized width * height so PixelGrabber can fill it row by row, one int per pixel.
        pixels = new int[(int) width * (int) height];

        grabber = new PixelGrabber(image.getSource(), 0, 0, (int) width, (int) height, pixels, 0, (int) width);

        try {
            // A timeout of 0 waits for all pixels; a false result means the grab did not complete.
            if (!grabber.grabPixels(0)) {
                throw new IllegalStateException("Pixel grab did not complete");
            }
        } catch (Exception e) {
            DebugLog.debugTrace(this, "Constructor", e, "Error grabbing pixels");
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException("Error grabbing pixels", e);
        }
    }

    public byte[] getRgbBytes()
    {
        if (rgbBytes == null) {
            int y = pixels.length;
            int bi = 0;
            // Three bytes per pixel: a 4 by 3 image needs 36.
            rgbBytes = new byte[(int) pixelCount * 3];
            while (y > 0) {
                // x covers the row that ends just before y, starting with the last row; bytes come
                // out as R, G, B from bits 23-16, 15-8 and 7-0.
                int x = y - (int) width;
                while (x < y) {
                    rgbBytes[bi++] = (byte) (pixels[x] >>> 16);
                    rgbBytes[bi++] = (byte) (pixels[x] >>> 8);
                    rgbBytes[bi++] = (byte) (pixels[x] >>> 0);
                    x++;
                }
                y = y - (int) width;
            }
        }
        return rgbBytes;
    }

    public byte[] getRgbaBytes()
    {
        if (rgbaBytes == null) {
            int y = pixels.length;
            int bi = 0;
            rgbaBytes = new byte[(int) pixelCount * 4];
            while (y > 0) {
                int x = y - (int) width;
                while (x < y) {
                    rgbaBytes[bi++] = (byte) (pixels[x] >>> 16);
                    rgbaBytes[bi++] = (byte) (pixels[x] >>> 8);
                    rgbaBytes[bi++] = (byte) (pixels[x] >>> 0);
                    rgbaBytes[bi++] = (byte) (pixels[x] >>> 24);
                    x++;
                }
                y = y - (int) width;
            }
        }
        return rgbaBytes;
    }

    public int[] getPixels()
    {
        return pixels;
    }

    public int getHeight()
    {
        return (int) height;
    }

    public int getWidth()
    {
        return (int) width;
    }

    public int getPixelCount()
    {
        return(int) pixelCount;
    }

    /**
     * Returns true only when both reported dimensions are positive; the constructor polls getWidth
     * rather than waiting on this callback.
     */
    public boolean imageUpdate(Image i, int flags, int a, int b, int swidth, int sheight)
    {
        return !((swidth <= 0) | (sheight <= 0));
    }
}
