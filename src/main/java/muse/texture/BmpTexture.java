/*
 * Decodes BMP pixel data, read as three bytes per pixel, into RGB bytes, RGBA bytes or ARGB ints
 * for the TextureData interface. The constructor opens the file, reads the 14-byte file header and
 * the 40-byte info header for width and height, and marks the stream just past them. Each
 * conversion method resets the buffered stream to that mark and reads the pixels, skipping the
 * padding that ends each row, so the stream is shared state that every getter rewinds. The two
 * byte arrays are kept after their first read, while getPixels reads the stream again on every
 * call.
 */
package muse.texture;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import muse.util.DebugLog;

public class BmpTexture implements TextureData
{
    /**
     * Cached results of getRgbBytes and getRgbaBytes, null until the first call.
     */
    private byte[] rgbBytes = null;
    private byte[] rgbaBytes = null;
    private long pixelCount;
    private long width;
    private long height;
    private long bitsPerPixel;
    private long dataSize;
    /**
     * Opened by the constructor; each getter rewinds it to the mark set after the headers.
     */
    private BufferedInputStream stream;

    public BmpTexture(File file)
    {
        try {
            stream = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException fnfe) {
            // If the file cannot be opened, the constructor returns here with stream null and
            // width and height 0.
            DebugLog.debugObjectMessage(this, "BMPLoader", "Couldn't find the texture file!" + file.getPath());
            return;
        }

        try {
            readFileHeader(stream);
            readInfoHeader(stream);
            // The mark sits at byte 54, just after both headers, and its read limit of 50,000,000
            // bytes must cover the whole pixel area for reset in the getters to work.
            stream.mark(50000000);
        } catch (IOException ioe) {
            DebugLog.debugObjectMessage(this, "BMPLoader", "Error reading texture data");
        }
    }

    public byte[] getRgbBytes()
    {
        if (rgbBytes == null) {
            try {
                stream.reset();
                // pixelCount equals width * height, so a 5 by 2 image gets 30 bytes.
                rgbBytes = new byte[(int) pixelCount * 3];
                // Reads three bytes per pixel, stored blue, green, red, into reversed slots. Rows
                // are copied back to back in file order, skipping each row's padding to four bytes.
                for (int i = 0; i < (dataSize * 3); i += 3) {
                    rgbBytes[i + 2] = (byte)stream.read();
                    rgbBytes[i + 1] = (byte)stream.read();
                    rgbBytes[i] = (byte)stream.read();
                    skipRowPadding(i / 3);
                }
            } catch (IOException ioe) {
                System.out.println("Error reading texture data");
                return null;
            }
        }
        return rgbBytes;
    }

    public byte[] getRgbaBytes()
    {
        if (rgbaBytes == null) {
            try {
                stream.reset();
                rgbaBytes = new byte[(int) pixelCount * 4];
                // Same walk as getRgbBytes with a fourth slot per pixel, set to opaque alpha 255,
                // giving R, G, B, A order.
                for (int i = 0; i < (dataSize * 4); i += 4) {
                    rgbaBytes[i + 3] = (byte)255;
                    rgbaBytes[i + 2] = (byte)stream.read();
                    rgbaBytes[i + 1] = (byte)stream.read();
                    rgbaBytes[i] = (byte)stream.read();
                    skipRowPadding(i / 4);
                }
            } catch (IOException ioe) {
                System.out.println("Error reading texture data");
                return null;
            }
        }
        return rgbaBytes;
    }

    /**
     * Builds 0xAARRGGBB ints with alpha fixed at 0xFF; the result is not cached, so each call
     * rewinds, reads again and returns a new array.
     */
    public int[] getPixels()
    {
        int[] pixels;
        try {
            stream.reset();
            pixels = new int[(int) (width * height)];
            for (int i = 0; i != pixels.length; i++) {
                pixels[i] |= 0xFF000000;
                // The first byte in the file is blue, so it lands in the lowest byte: bytes 0x10,
                // 0x20, 0x30 give the pixel 0xFF302010.
                pixels[i] |= stream.read();                 //b
                pixels[i] |= stream.read() << 8;        //g
                pixels[i] |= stream.read() << 16;       //r
                skipRowPadding(i);
            }
        } catch (IOException ioe) {
            System.out.println("Error reading texture data");
            return null;
        }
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
        return (int) width * (int) height;
    }

    /**
     * After the last pixel of a row, skips the bytes that pad the row to four bytes.
     */
    private void skipRowPadding(long pixel)
        throws IOException
    {
        // Pixel indices count from 0 across the whole image, so (pixel + 1) % width is zero only
        // after the last pixel of a row.
        if ((pixel + 1) % width == 0) {
            // The padding is (4 - 3 * width % 4) % 4: width 5 gives 15-byte rows and 1 padding
            // byte, width 4 gives 12-byte rows and, through the outer modulo, 0 rather than 4.
            for (long p = (4 - (width * 3) % 4) % 4; p > 0; p--) {
                stream.read();
            }
        }
    }

    /**
     * Consumes the 14 file-header bytes without keeping any of them, including the pixel-data
     * offset, so pixel reading starts right after the info header.
     */
    private void readFileHeader(InputStream is)
        throws IOException
    {
        readShort(is);  //type
        readInt(is);    //size of bmp
        readShort(is);  //reserved
        readShort(is);  //always 0
        readInt(is);    //map offset
    }

    private void readInfoHeader(InputStream is)
        throws IOException
    {
        // The first info-header field, read here into pixelCount, is replaced on the next lines by
        // width * height.
        pixelCount = readInt(is);
        width = readInt(is);
        height = readInt(is);
        pixelCount = width * height;
        readShort(is);  //planes
        bitsPerPixel = readShort(is);
        readInt(is);    //comp
        dataSize = readInt(is);
        readInt(is);    //horizontal resolution
        readInt(is);    // vertical resolution
        readInt(is);    //palette
        readInt(is);    //important colors
        // Overwriting the header's size field with pixelCount makes the getter loops run once per
        // pixel.
        dataSize = pixelCount;
    }

    /**
     * Reads two bytes little-endian: 0x34 then 0x12 gives 0x1234.
     */
    private final int readShort(InputStream is)
        throws IOException
    {
        int b1 = is.read();
        int b2 = is.read();
        return b1 | (b2 << 8);
    }

    /**
     * Reads four bytes little-endian; they are combined as an int before widening, so a top byte
     * of 0x80 or more yields a negative long.
     */
    private final long readInt(InputStream is)
        throws IOException
    {
        int byte1 = is.read();
        int byte2 = is.read();
        int byte3 = is.read();
        int byte4 = is.read();
        return (long) (byte1 |(byte2 << 8) | (byte3 << 16) | (byte4 << 24));
    }
}
