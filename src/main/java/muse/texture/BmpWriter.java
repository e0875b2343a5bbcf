/*
 * Writes width, height and a pixel buffer in a small custom layout: the four characters D, M, P,
 * I, then width and height as 16-bit little-endian values, the buffer length as a 32-bit
 * little-endian value, and finally the buffer bytes unchanged. All the work happens in the
 * constructors; one writes to a new file and closes it, the other writes to a DataOutput the
 * caller supplies. Write errors are printed, not thrown.
 */
package muse.texture;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BmpWriter
{
    private byte[] pixelData = null;
    private long width;
    private long height;
    private long size;
    private BufferedOutputStream output;

    public BmpWriter(File file, int w, int h, byte[] buff)
    {
        try {
            output = new BufferedOutputStream(new FileOutputStream(file));
        } catch (IOException ioe) {
            System.out.println("Couldn't create the texture file!");
            return;
        }

        try {
            //write DMP header
            //first 4 chars are DMPI
            output.write('D');
            output.write('M');
            output.write('P');
            output.write('I');
            // Only the low 16 bits of w are kept: w = 300 writes 44, then 1.
            int width = w & 255;
            int wMask = w & 0xFF00;
            output.write(width);
            output.write(wMask >> 8);
            int height = h & 255;
            int hMask = h & 0xFF00;
            output.write(height);
            output.write(hMask >> 8);
            // The 12-byte header ends with buff.length, low byte first; a length of 196608 writes
            // 0, 0, 3, 0.
            int size = buff.length;
            output.write(size & 0xFF);
            output.write((size & 0xFF00) >> 8);
            output.write((size & 0xFF0000) >> 16);
            output.write((size & 0xFF000000) >> 24);
            //write the pixels
            output.write(buff);
        } catch (IOException ioe) {
            System.out.println("Error reading texture data");
        } finally {
            // Closing in finally releases the file even when a write fails.
            try {
                output.close();
            } catch (IOException ioe) {
                System.out.println("Error reading texture data");
            }
        }
    }

    /**
     * Writes the same header and bytes but leaves the DataOutput open, since the caller owns it.
     */
    public BmpWriter(DataOutput output, int w, int h, byte[] buff)
    {
        try {
            //write DMP header
            //first 4 chars are DMPI
            output.write('D');
            output.write('M');
            output.write('P');
            output.write('I');
            int width = w & 255;
            int wMask = w & 0xFF00;
            output.write(width);
            output.write(wMask >> 8);
            int height = h & 255;
            int hMask = h & 0xFF00;
            output.write(height);
            output.write(hMask >> 8);
            int size = buff.length;
            output.write(size & 0xFF);
            output.write((size & 0xFF00) >> 8);
            output.write((size & 0xFF0000) >> 16);
            output.write((size & 0xFF000000) >> 24);
            //write the pixels
            output.write(buff);
        } catch (IOException ioe) {
            System.out.println("Error reading texture data");
        }
    }
}
