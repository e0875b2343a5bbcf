/*
 * Carries an inventory request or reply, with subType giving the kind of request. After the
 * CDUPacket header comes a fixed body of actor, item and seller entity IDs and a short count, laid
 * out the same for every subtype.
 */
package muse.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**  
 * The basic data unit of from client to server or server to client.
 */
public class CDUInventory extends CDUPacket {
        
    public static final byte ADD_REQUEST       = 1;
    public static final byte DROP_REQUEST      = 2;
    public static final byte ADD_APPROVED      = 3;
    public static final byte DROP_APPROVED     = 4;
    public static final byte ADD_REFUSED       = 5;
    public static final byte DROP_REFUSED      = 6;
    public static final byte GIVE_ITEM	       = 7;    
    
    public int actorEID;
    public int sellerEID;
    public int itemEID;
    public short count;

    public CDUInventory() {
        super(CDUConstants.INVENTORY);
    }
    
    public CDUInventory(boolean cduPool) {
        super(CDUConstants.INVENTORY, cduPool);
    }        
    
 /** 
    * sender and receiver are the same entity.
    */
    public void set(byte subType, int entityID, int cellID, int actorEID, 
            	int itemID, short count) {
        // Sender and receiver are set to the same entity ID. sellerEID is not assigned here, so
        // callers set the public field directly, or its previous value is sent.
        this.originatingEntity = entityID;
        this.receivingEntity = entityID;
        this.cellID = cellID;        
	this.subType = subType;
        this.actorEID = actorEID;
        this.itemEID = itemID;
        this.count = count;
    }
  
    public final int getByteSize() {
	// Three 4-byte IDs plus a 2-byte count give 14 bytes after the header.
	return CORE_SIZE + 14;
    }
    
    
    public final void write(DataOutputStream dos, byte lastProtocolVersion) 
	throws IOException { 
	super.write(dos, lastProtocolVersion);
	// Field order actor, item, seller, count must match create.
	dos.writeInt(actorEID);
	dos.writeInt(itemEID);
	dos.writeInt(sellerEID);
	dos.writeShort(count);
    }
  
    public final void create(DataInputStream dis) throws IOException {
	super.create(dis);    
	actorEID = dis.readInt();
	itemEID = dis.readInt();
	sellerEID = dis.readInt();
	count = dis.readShort();
    }
        
    public String toString() {
        return new String(super.toString() + " CDUInventory: " +  
		" actorEID: " + actorEID + 
		" itemEID: " + itemEID + " itemCount: " + count);
    } 

}
