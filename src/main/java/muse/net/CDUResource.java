/*
 * Carries a resource's name and raw bytes, plus a trailer of status fields for subtypes 13 and 15:
 * whether it exists, a checksum, an end-of-file flag, a volume and a comment, with 15 adding bytes
 * remaining and a compressed flag. On write the data block is a length prefix followed by either
 * the first resourceLength bytes of the buffer, when lengthManualOverride is set, or the whole
 * buffer. create reads the block into a buffer that is reused across calls and may end up longer
 * than resourceLength, so readers pair getResource with getResourceLength.
 */
package muse.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

public class CDUResource extends CDUPacket
{
  public String resName;   // resource to get

  /**
   * Buffer for the payload; only its first resourceLength bytes are meaningful.
   */
  private byte[] data = null;
  private final int minBufferSize = 1000;
  public int resourceLength;
  /**
   * Once true, as setResInfo and setResource make it, write and getByteSize go by resourceLength
   * instead of data.length; create never clears it.
   */
  public boolean lengthManualOverride = false;

  public boolean resExists;
  public long checksum;
  public boolean eof;
  public int volume;
  public int bytesRemaining;
  public String comment;
  public boolean compressed;

  public CDUResource()
  {
    super(CDUConstants.RESOURCE);
  }
  
  public CDUResource(boolean reliable)
  {
    super(CDUConstants.RESOURCE, reliable);
  }

  public void set(int originatingEntity, int receivingEntity, int cellID,
                   byte type)
  {
    this.originatingEntity = originatingEntity;
    this.receivingEntity = receivingEntity;
    this.cellID = cellID;
    this.subType = type;
  }

  public void setResInfo(String resourceName, byte[] data, int dataLength,
                         boolean resourceExists, long checksum,
                         boolean endOfFile, int volume, String comment)
  {
    this.lengthManualOverride = true;
    this.resName = resourceName;
    // The array reference is stored as is, so changes the caller makes to it before write show up
    // in what is sent.
    this.data = data;
    this.resourceLength = dataLength;
    this.resExists = resourceExists;
    this.checksum = checksum;
    this.eof = endOfFile;
    this.volume = volume;
    this.bytesRemaining = 0;
    this.comment = comment;
    this.subType = 13;
    
    originatingEntity = 0;
    receivingEntity = 0;
  }

  public void setResInfo(String resourceName, byte[] data, int dataLength,
                         boolean resourceExists, long checksum,
                         boolean endOfFile, int volume, int bytesRemaining,
                         String comment, boolean compressedState)
  {
    this.lengthManualOverride = true;
    this.resName = resourceName;
    this.data = data;
    this.resourceLength =   dataLength;
    this.resExists = resourceExists;
    this.checksum = checksum;
    this.eof = endOfFile;
    this.volume = volume;
    this.bytesRemaining = bytesRemaining;
    this.comment = comment;
    this.subType = 15;
    
    originatingEntity = 0;
    receivingEntity = 0;

    compressed = compressedState;
  }
  
  // In serialization, include size of length integer leading the data array
  public final int getByteSize()
  {
    int size = 24 + (resName.length() + 2);

    // add data size. or a default if unknown
    if (lengthManualOverride)
      size = size +4 + resourceLength;
    else if (data != null && data.length != 0)
      size = size + 4 + data.length;
    else
      size = size + 4;

    // 14 counts resExists, checksum, eof and volume (1 + 8 + 1 + 4); 15 adds bytesRemaining and
    // compressed for 19. Example: name "a.txt", resourceLength 200 with the override, subtype 13,
    // empty comment gives 24 + 7 + 4 + 200 + 14 + 2 = 251.
    switch (subType)
    {
      case 13:
        size = size + 14 + (comment.length() + 2);
        break;

      case 15:
        size = size + 19 + (comment.length() + 2);
        break;
    }

    return size;
  }
  
  public final void write(DataOutputStream os, byte version) 
                                                       throws IOException
  {
    super.write(os, version);
    os.writeUTF(resName);

    if (lengthManualOverride)
    {
      os.writeInt(resourceLength);
      // Needs data non-null and at least resourceLength long, otherwise DataOutputStream.write
      // throws.
      os.write(data, 0, resourceLength);
    }
    else if (data != null && data.length != 0)
    {
      os.writeInt(data.length);
      os.write(data);
    }
    else
      os.writeInt(0);
    
    switch (subType)
    {
      case 13:
        os.writeBoolean(resExists);
        os.writeLong(checksum);
        os.writeBoolean(eof);
        os.writeInt(volume);
        os.writeUTF(comment);
        break;

      case 15:
        os.writeBoolean(resExists);
        os.writeLong(checksum);
        os.writeBoolean(eof);
        os.writeInt(volume);
        os.writeInt(bytesRemaining);
        os.writeUTF(comment);
        os.writeBoolean(compressed);
        break;
    }
    
    os.flush();
  }
  
  public final void create(DataInputStream is) throws IOException
    {
        super.create(is);
        resName = is.readUTF();

        resourceLength = is.readInt();

        // Only a positive length reads bytes; zero or negative leaves the buffer's old contents in
        // place and just makes sure it holds at least 1000 bytes.
        if (resourceLength > 0)
        {
            if (data == null)
                data = new byte[minBufferSize];

            int bytesRead = 0;
            // Local counter that hides the bytesRemaining field, which is filled later from the
            // subtype 15 trailer.
            int bytesRemaining = resourceLength;
            // read may return fewer bytes than asked for, so the loop keeps going until the
            // announced length is in; a return of -1 means the stream ended early.
            while (bytesRead < resourceLength)
            {
                if (bytesRead == data.length)
                    data = Arrays.copyOf(data, grownLength(data.length));   // leave extra room
                int bytes = is.read(data, bytesRead,
                                    Math.min(bytesRemaining, data.length - bytesRead));
                if (bytes < 0)
                    throw new EOFException();
                bytesRead += bytes;
                bytesRemaining = resourceLength - bytesRead;
            }
        }
        else
        {
            // set at least the default buffer size;
            if (data == null || data.length < minBufferSize)
                data = new byte[minBufferSize];
        }
        
        switch (subType)
        {
            case 13:
                resExists = is.readBoolean();
                checksum = is.readLong();
                eof = is.readBoolean();
                volume = is.readInt();
                comment = is.readUTF();
                break;
            case 15:
                resExists = is.readBoolean();
                checksum = is.readLong();
                eof = is.readBoolean();
                volume = is.readInt();
                bytesRemaining = is.readInt();
                comment = is.readUTF();
                compressed = is.readBoolean();
                break;
        }
    }

    // grow storage as data actually arrives, up to the announced length plus extra room
    private int grownLength(int current)
    {
        // Doubles with a floor of 1000 and a ceiling of resourceLength + 1000, in long arithmetic
        // capped at Integer.MAX_VALUE. Example: for a length of 5000 the buffer goes 1000, 2000,
        // 4000, then min(6000, 8000) = 6000.
        long target = Math.min((long) resourceLength + minBufferSize,
                               Math.max((long) minBufferSize, current * 2L));
        return (int) Math.min(target, Integer.MAX_VALUE);
    }

    public int getResourceLength()
    {
        return resourceLength;
    }

    /**
     * Returns the live buffer, not a copy; a later create may overwrite it or replace it with a
     * longer array.
     */
    public byte[] getResource()     // may be larger
    {
        return data;
    }

    public void setResource(byte[] data, int length)
    {
        this.data = data;
        resourceLength = length;
        lengthManualOverride = true;
    }
    
    public String toString()
    {
         StringBuffer sb = new StringBuffer();
         sb.append("CDUResource:\n");
         sb.append("\tresName: " + resName + "\n");
         sb.append("\tresourceLength: " + resourceLength + "\n");
         sb.append("\tresExists: " + resExists + "\n");
         sb.append("\tchecksum: " + Long.toHexString(checksum).toUpperCase() +
                   "\n");
         sb.append("\teof: " + eof + "\n");
         sb.append("\tvolume: " + volume + "\n");
         sb.append("\tbytesRemaining: " + bytesRemaining + "\n");
         sb.append("\tcomment: " + comment + "\n");
         sb.append("\tcompressed: " + compressed);
         
         return (new String(sb));
    }
}
