/*
 * Asks for a resource, with subType saying which kind. getByteSize, write and create share three
 * layouts: name-only kinds send just resName; LOCALE, ENTITY and ENTITY_ID_LIST_FOR_CELL send
 * clientEID and entityID; ARCHIVE and RESOURCE send the name, entityID and volume, plus
 * maxDataSize for protocol versions whose low four bits exceed 4. BODY_CLASS and any other value
 * send only the base header. The set overloads fill different subsets of fields and leave the rest
 * as they were.
 */
package muse.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CDUResourceRequest  extends CDUPacket
{
    public static final byte LOCALE = 1;
    public static final byte SKIN = 2;
    public static final byte TEXTURE = 3;
    public static final byte ENTITY = 6;
    public static final byte SOUND = 7;
    public static final byte LOCALE_DATA = 8;
    public static final byte CELL = 9;
    public static final byte BODY_CLASS = 10;
    public static final byte EMITTER = 11;
    public static final byte ENTITY_ID_LIST_FOR_CELL = 12;
    public static final byte ARCHIVE = 13;
    public static final byte VIDEO = 14;
    public static final byte RESOURCE = 15;
    
    private int entityID;
    /**
     * This private field hides the clientEID inherited from the base class, so getClientEID and
     * the payload use this one.
     */
    private int clientEID;
    public String resName;   // resource to get
    public int volume;       // index, used with ARCHIVE and RESOURCE requests
    /**
     * Sent with ARCHIVE and RESOURCE only when the version's low four bits are above 4.
     */
    public int maxDataSize;
    
    public CDUResourceRequest()
    {
        super(CDUConstants.RESOURCE_REQUEST);
    }
    
    public CDUResourceRequest(boolean reliable)
    {
        super(CDUConstants.RESOURCE_REQUEST, reliable);
    }
    
    public void set(int originatingEntity, int receivingEntity,
                    int cellID, byte type, int entityID, int clientEID)
    {
        this.originatingEntity = originatingEntity;
        this.receivingEntity = receivingEntity;
        this.cellID = cellID;
        this.subType = type;
        this.entityID = entityID;
        this.clientEID = clientEID;
    }
    
    public void set(int originatingEntity, int receivingEntity, int cellID,
                     byte type, int clientEID)
    {
        this.originatingEntity = originatingEntity;
        this.receivingEntity = receivingEntity;
        this.cellID = cellID;
        this.subType = type;
        this.clientEID = clientEID;
    }
    
    public void set(int originatingEntity, int receivingEntity, int cellID,
                    byte type, String resource)
    {
        this.originatingEntity = originatingEntity;
        this.receivingEntity = receivingEntity;
        this.cellID = cellID;
        this.subType = type;
        this.resName = resource;
    }
    
    
    public void set(int volume, String resourceName)
    {
        // resName and volume are not touched by the six-argument set called next, so assigning
        // them first keeps them; that call fixes cellID at -1 and subType at ARCHIVE, and zeroes
        // the entity fields.
        resName = resourceName;
        this.volume = volume;
        set(0, 0, -1, ARCHIVE, 0, 0);
    }
    
    // version with max data size info
    public void set(int volume, int maxDataSize, String resourceName,
                    byte type)
    {
        // Of the subtypes, only ARCHIVE and RESOURCE serialise volume and maxDataSize; for any
        // other type they are stored but not sent.
        resName = resourceName;
        this.volume = volume;
        set(0, 0, -1, type, 0, 0);
        this.maxDataSize = maxDataSize;
    }
    
    public int getClientEID()
    {
        return clientEID;
    }
    
    /**
     * Returns the ID of the entity that this request is for.
     */
    public int getEntityID()
    {
        return entityID;
    }
    
    // Serialization functions
    public final int getByteSize()
    {
        int size = 24;
        
        // Example: SKIN with resName "tex01" gives 24 + 5 + 2 = 31; ARCHIVE with "pack" gives 24 +
        // 6 + 12 = 42, the 12 counting entityID, volume and maxDataSize.
        switch ( subType)
        {
            case CDUResourceRequest.SKIN:
            case CDUResourceRequest.TEXTURE:
            case CDUResourceRequest.SOUND:
            case CDUResourceRequest.LOCALE_DATA:
            case CDUResourceRequest.CELL:
            case CDUResourceRequest.EMITTER:
            case CDUResourceRequest.VIDEO:
                // resName must be non-null for these subtypes, since both this count and writeUTF
                // read it.
                size = size + resName.length() + 2;
                break;
                
            case CDUResourceRequest.LOCALE:
            case CDUResourceRequest.ENTITY:
            case CDUResourceRequest.ENTITY_ID_LIST_FOR_CELL:
                size = size + 8;
                break;
                
            case CDUResourceRequest.ARCHIVE:
            case CDUResourceRequest.RESOURCE:
                size = size + resName.length() + 2 +12;
                break;}

        return (size);
    }
    
    public final void write(DataOutputStream os, byte version) throws IOException
    {
        super.write(os, version);
        
        switch (subType)
        {
            case CDUResourceRequest.SKIN:  // these all have same data
            case CDUResourceRequest.TEXTURE:
            case CDUResourceRequest.SOUND:
            case CDUResourceRequest.LOCALE_DATA:
            case CDUResourceRequest.CELL:
            case CDUResourceRequest.EMITTER:
            case CDUResourceRequest.VIDEO:
                os.writeUTF(resName);
                break;
                
            case CDUResourceRequest.LOCALE:
            case CDUResourceRequest.ENTITY:
            case CDUResourceRequest.ENTITY_ID_LIST_FOR_CELL:
                os.writeInt(clientEID);
                os.writeInt(entityID);
                break;
                
            case CDUResourceRequest.ARCHIVE:
            case CDUResourceRequest.RESOURCE:
                os.writeUTF(resName);
                os.writeInt(entityID);
                os.writeInt(volume);
                // Example: version 5 has low bits 5, so maxDataSize is written; 0x14 has low bits
                // 4, so it is not. create applies the same test to protocolVersion, which keeps
                // both sides in step for a given version.
                if ((version & 0xf) > 4)
                os.writeInt(maxDataSize);
                break;}
    }
    
    public final void create(DataInputStream is) throws IOException
    {
        super.create(is);
        switch (subType)
        {
            case CDUResourceRequest.SKIN: // these all have same data
            case CDUResourceRequest.TEXTURE:
            case CDUResourceRequest.SOUND:
            case CDUResourceRequest.LOCALE_DATA:
            case CDUResourceRequest.CELL:
            case CDUResourceRequest.EMITTER:
            case CDUResourceRequest.VIDEO:
                resName = is.readUTF();
                break;
                
            case CDUResourceRequest.LOCALE:
            case CDUResourceRequest.ENTITY:
            case CDUResourceRequest.ENTITY_ID_LIST_FOR_CELL:
                clientEID = is.readInt();
                entityID = is.readInt();
                break;
                
            case CDUResourceRequest.ARCHIVE:
            case CDUResourceRequest.RESOURCE:
                resName = is.readUTF();
                entityID = is.readInt();
                volume = is.readInt();
                if ((protocolVersion & 0xf) > 4)
                    maxDataSize = is.readInt();
                break;}
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // entityID is printed whatever the subtype, so for name-only requests it shows whatever an
        // earlier set or create left.
        sb.append(super.toString());
        sb.append("\n");
        sb.append("ResourceRequest  entityID:");
        sb.append(entityID);
        sb.append(" resName: ");
        sb.append(resName);
        
        return (new String(sb));
    }
}
