/*
 * Reads DMP texture files: a little-endian header with a magic value, 16-bit width and height, and
 * a 32-bit payload size, followed by pixel bytes. The File constructor opens a buffered stream,
 * reads the header and marks the start of the payload; getRgbaBytes and getPixels reset to that
 * mark each time they read. The ObjectInput constructor instead reads the whole payload into data
 * at once. readHeader checks the magic and the size range so later int casts stay valid.
 */
package muse.texture;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;

/**
 * Texture data read from a DMP file.
 */
public class DmpTexture implements TextureData
{
    /**
     * Cached payload bytes; getRgbBytes returns them once set, otherwise it reads them from the
     * stream.
     */
    private byte[] data = null;
    private long dataSize;
    private long width;
    private long height;
    private DataInputStream stream;
    /**
     * Upper bound used by fitsInFile for sizes read from the header.
     */
    private long fileLength;
    /**
     * Compared with the first four header bytes read as a little-endian value.
     */
    private long magic = 1229999428L;

    public DmpTexture()
    {
    }

    public DmpTexture(File f)
    {
        try
        {
            fileLength = f.length();
            stream = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
        }
        catch (FileNotFoundException e)
        {
            System.out.println("Couldn't find the texture file!" + e);
        }
        catch (IOException e1)
        {
            System.out.println("Error reading file!" + e1);
        }
        // Nothing to read when the file could not be opened.
        if (stream == null)
        {
            return;
        }
        try
        {
            readHeader(stream);
            // Marks the first payload byte. The large read limit keeps the mark valid through a
            // full payload read, so the readers can reset to it repeatedly.
            stream.mark(50000000);
        }
        catch (IOException e)
        {
            System.out.println("Error reading texture data");
        }
    }

    /**
     * Reads the whole payload at once, so getRgbBytes has data; the File constructor leaves data
     * null until getRgbaBytes or getRgbBytes runs.
     */
    public DmpTexture(ObjectInput in)
    {
        try
        {
            readHeader(in);
            // Uses the header's size directly, which readHeader has already limited to the int
            // range.
            data = readBytes(in, (int) dataSize);
        }
        catch (IOException e)
        {
            System.out.println("Error reading texture data");
        }
    }

    public byte[] getRgbBytes()
    {
        return data != null ? data : getRgbaBytes();
    }

    public byte[] getRgbaBytes()
    {
    	try
    	{
            stream.reset();
            if (!fitsInFile(dataSize))
            {
                throw new IOException("Invalid DMP data size");
            }
            data = new byte[(int) dataSize];
            int i = 0;
            // Copies whole byte triples only; if dataSize is not a multiple of 3 the trailing
            // bytes stay zero, e.g. dataSize 10 fills 9 bytes.
            while (i + 3 <= dataSize)
            {
                data[i++] = (byte) stream.read();
                data[i++] = (byte) stream.read();
                data[i++] = (byte) stream.read();
            }
    	}
    	catch(IOException e)
    	{
    		System.out.println("Error reading texture data");
    		return null;
    	}
        return data;
    }
    
    public int[] getPixels() 
    {    
        try {
            	stream.reset();
                // Refuses dimensions whose 3-byte-per-pixel total would exceed the file length or
                // the int range.
                if (width < 0 || height < 0 || !fitsInFile(width * height * 3))
                {
                    throw new IOException("Invalid DMP dimensions");
                }
                // One int per pixel, each built from three consecutive payload bytes.
                int[] pixels = new int[(int)( width * height)];
                int i=0;
                for(int i2=0; i2!=pixels.length; i2++)
                    {
                        // The bytes are red, green, blue: the first lands in bits 16-23, the
                        // second in 8-15 and the third in 0-7, with alpha forced to 0xff.
                        pixels[i2] |= 0xff000000;
                        pixels[i2] |= ( (stream.read()) << 16 );
                        pixels[i2]|= ( (stream.read()) << 8 );
                        pixels[i2]|=  stream.read();
                        i++;
                    }
                System.out.println("Tuples read : " + i);
                return pixels;
        }
        catch(IOException ie)
        {
            System.out.println("Error reading texture data");
            return null;
        }
    }
    
    public int getHeight() {
        return (int)height;
    }

    public int getWidth() {
        return (int)width;
    }
    
    public int getPixelCount(){
        return (int)width * (int)height;
    }

    /**
     * Logs and rethrows any failure so both constructors see it; on success the stream sits at the
     * first payload byte.
     */
    private void readHeader(DataInput in) throws IOException
    {
        try
        {
            if (readInt(in) != magic)
            {
                System.out.println("This is not a DMP file!");
                throw new IOException("Not a DMP file");
            }
            width = readShort(in);
            height = readShort(in);
            dataSize = readInt(in);
            System.out.println("DMP width:" + width);
            System.out.println("DMP heigth:" + height);
            System.out.println("DMP size:" + dataSize);
            // Keeps the later (int) casts of dataSize from wrapping.
            if (dataSize < 0 || dataSize > Integer.MAX_VALUE)
            {
                throw new IOException("Invalid DMP data size");
            }
        }
        catch (IOException e)
        {
            System.out.println("Error reading ObjectInput : " + e);
            throw e;
        }
    }
    /**
     * True only for sizes that are non-negative, fit an int and do not exceed the file length.
     */
    private boolean fitsInFile(long bytes)
    {
        return bytes >= 0 && bytes <= Integer.MAX_VALUE && bytes <= fileLength;
    }

    private static byte[] readBytes(ObjectInput in, int size) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] buf = new byte[8192];
        int remaining = size;
        // Loops because read may return fewer bytes than asked; a stream ending early raises
        // EOFException instead of returning a short array.
        while (remaining > 0)
        {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0)
            {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    //////////////////////////////////////////////////////////////////////
    // read methods for loading DMP
    private final int readShort(DataInput in) throws IOException
    {
        // Low byte first: bytes 0x10, 0x02 give 0x0210 = 528.
        return (in.readUnsignedByte() | (in.readUnsignedByte() << 8));
    }

    private final long readInt(DataInput in) throws IOException
    {
        // Four bytes assembled low byte first, the same order as readShort.
        return (in.readUnsignedByte() |
            (in.readUnsignedByte() << 8) |
            (in.readUnsignedByte() << 16) |
            (in.readUnsignedByte() << 24));
    }
}
