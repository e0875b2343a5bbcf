/*
 * Carries class data for entity import as up to three length-prefixed byte arrays (entity, mind
 * and skin) after the CDUPacket header, with subType choosing which arrays are present. write
 * emits each array as an int length followed by its bytes, and create reads them back in the same
 * order through readBytes. Subtypes with no case, such as REMOVE, carry the header alone.
 */
package muse.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class CDUImport extends CDUPacket {
    
    public static final byte REMOVE            = 1;
    public static final byte NEW_ENTITY        = 2;
    public static final byte UPDATE_ENTITY     = 3;
    public static final byte UPDATE_SKIN       = 4;
    public static final byte OTHER             = 13;
    private String caseName;
    private byte[] entityByteCode;
    private byte[] mindByteCode;
    public byte[] skinByteCode;
    
    public CDUImport() {
        super(CDUConstants.IMPORT);
    }
    
    public CDUImport(boolean cduPool) {
        super(CDUConstants.IMPORT, cduPool);
    }        
    
    public void set(int sendingEntityID, int receivingEntityID, int cellID, 
                    byte subType) {
        this.subType = subType;
        this.originatingEntity = sendingEntityID;
        this.cellID = cellID;
        this.receivingEntity = receivingEntityID;
    }

    /**
     * The estimate is the same 124 for every subtype and ignores the array sizes.
     */
    public final int getByteSize() {
        // fixed estimate
        return 120 + 4;
    }

    public final void write(DataOutputStream dos, byte lastProtocolVersion) 
	throws IOException { 
        
	super.write(dos, lastProtocolVersion);
	
	// Each array the subtype uses must be non-null, since its length is read before writing.
	switch (subType) {
	    case NEW_ENTITY:
		dos.writeInt(entityByteCode.length);
		dos.write(entityByteCode);
		dos.writeInt(mindByteCode.length);
		dos.write(mindByteCode);
		dos.writeInt(skinByteCode.length);
		dos.write(skinByteCode);
		break;
	    case UPDATE_ENTITY:
		dos.writeInt(entityByteCode.length);
		dos.write(entityByteCode);
		dos.writeInt(mindByteCode.length);
		dos.write(mindByteCode);
		break;
	    case UPDATE_SKIN:
		dos.writeInt(skinByteCode.length);
		dos.write(skinByteCode);
		break;
	    // OTHER has the same wire layout as UPDATE_SKIN.
	    case OTHER:
		dos.writeInt(skinByteCode.length);
		dos.write(skinByteCode, 0, skinByteCode.length);
		break;
	}
	dos.flush();  
   }
  
    /**
     * Reads arrays in the order write emits them; a subtype with no case reads nothing past the
     * header.
     */
    public final void create(DataInputStream dis) throws IOException {
	super.create(dis);    
	switch (subType) {
	    case NEW_ENTITY:
		entityByteCode = readBytes(dis, dis.readInt());
		mindByteCode = readBytes(dis, dis.readInt());
		skinByteCode = readBytes(dis, dis.readInt());
		break;
	    case UPDATE_ENTITY:
		entityByteCode = readBytes(dis, dis.readInt());
		mindByteCode = readBytes(dis, dis.readInt());
		break;
	    case UPDATE_SKIN:
		skinByteCode = readBytes(dis, dis.readInt());
		break;
	    case OTHER:
		skinByteCode = readBytes(dis, dis.readInt());
		break;
	}
    }

    /**
     * Builds the result in chunks of at most 8192 bytes, so a huge claimed length costs memory
     * only as bytes arrive; a negative length or early end of stream throws.
     */
    private static byte[] readBytes(DataInputStream dis, int length)
	throws IOException {
	if (length < 0) {
	    throw new IOException("Invalid length: " + length);
	}
	int chunk = Math.min(length, 8192);
	ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
	byte[] buf = new byte[chunk];
	int remaining = length;
	while (remaining > 0) {
	    int n = dis.read(buf, 0, Math.min(buf.length, remaining));
	    if (n < 0) {
		throw new EOFException();
	    }
	    out.write(buf, 0, n);
	    remaining -= n;
	}
	return out.toByteArray();
    }
        
    public String toString() {
        return new String(super.toString());
    } 

}
