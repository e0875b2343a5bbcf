/*
 * Wraps one image file as a texture: the file name's suffix picks a TextureData decoder, which is
 * built at once, and width, height and pixel count are copied from it. The pixel getters delegate
 * to that decoder, toImage turns its ARGB ints into a cached AWT image, and save writes the RGB
 * bytes through BmpWriter.
 */
package muse.texture;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.File;

import muse.util.DebugLog;

public class Texture2
{
    public static final int MAX_DIMENSION = 256;

    private transient int width;
    private transient int height;
    private transient int pixelCount;
    private transient TextureData decoder;
    private transient File file;
    private transient Image image;

    public transient int frame = -1;
    public transient int[] bounds = new int[5];

    public Texture2(File filePath)
    {
        this.file = filePath;
        loadData();
    }

    public Texture2(String filePath)
    {
        this.file = new File(filePath);
        loadData();
    }

    private void loadData()
    {
        String nm = file.getName().toLowerCase().trim();
        // The suffix test uses the lowercased, trimmed name, so .BMP matches; .tif files also go
        // to BmpTexture.
        if (nm.endsWith(".bmp") | nm.endsWith(".tif")) {
            decoder = new BmpTexture(file);
            width = decoder.getWidth();
            height = decoder.getHeight();
            pixelCount = width * height;
        } else if (nm.endsWith(".dmp")) {
            decoder = new DmpTexture(file);
            width = decoder.getWidth();
            height = decoder.getHeight();
            pixelCount = width * height;
        } else if (nm.endsWith(".gif")) {
            decoder = new GifTexture(file.getAbsolutePath());
            width = decoder.getWidth();
            height = decoder.getHeight();
            pixelCount = width * height;
        } else if (nm.endsWith(".jpg")) {
            decoder = new JpgTexture(file.getAbsolutePath());
            width = decoder.getWidth();
            height = decoder.getHeight();
            pixelCount = width * height;
        } else if (nm.endsWith(".png")) {
            decoder = new PngTexture(file.getAbsolutePath());
            width = decoder.getWidth();
            height = decoder.getHeight();
            pixelCount = width * height;
        } else {
            // With no matching suffix, decoder stays null and width, height and pixel count stay
            // 0.
            DebugLog.warnWithException("Unsupported texture name [" + nm + "]", new Throwable());
        }
    }

    /**
     * After release, the pixel getters, save and an uncached toImage have no decoder to use;
     * System.gc only requests a collection.
     */
    public void release()
    {
        decoder = null;
        System.gc();
    }

    public boolean save(File targetFile)
    {
        // The result is always true, since BmpWriter prints its errors instead of throwing.
        new BmpWriter(targetFile, width, height, getRgbBytes());
        return true;
    }

    /**
     * Returns the pixel data as a byte array in RGB format
     */
    public byte[] getRgbBytes()
    {
        return decoder.getRgbBytes();
    }

    /**
     * Returns the pixel data as a byte array in RGBA format
     */
    public byte[] getRgbaBytes()
    {
        return decoder.getRgbaBytes();
    }

    /**
     * Returns the pixel data as an int array in ARGB format
     */
    public int[] getPixels()
    {
        return decoder.getPixels();
    }

    /**
     * Whatever component is passed later, the image made with the first one is returned.
     */
    public Image toImage(Component component)
    {
        //cache this image
        if (image == null) {
            // A 24-bit model with red, green and blue masks ignores each pixel's alpha byte.
            DirectColorModel colorModel = new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF);
            image = component.createImage(new MemoryImageSource(getWidth(), getHeight(), colorModel, decoder.getPixels(), 0, getWidth()));
        }
        return image;
    }
    
    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getPixelCount()
    {
        return pixelCount;
    }

    public String getName()
    {
        if (file == null)
            return null;
        else
            return file.getName();
    }

    public File getFile()
    {
        return file;
    }

    /**
     * Expects the source path as the first argument and the target path as the second; loadData
     * runs again here, replacing the decoder the constructor built.
     */
    public static void main(String[] info)
    {
        Texture2 t = new Texture2(new File(info[0]));
        t.loadData();
        t.save(new File(info[1]));
    }
}
