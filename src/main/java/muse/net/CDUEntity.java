/*
 * Carries entity traffic as one packet type whose body layout is chosen by subType: a serialized
 * entity, a list of entity IDs, an imported entity's name with mind and body byte arrays, one or
 * two UTF names, or a single entity ID. Callers fill the packet through one of the set overloads,
 * which stamp the CDUPacket header fields and store the one body value the subtype needs. write
 * emits the header and then the body, and create reads the header and then the same body in the
 * same order. getByteSize estimates length from the same subtype switch, so all three switches
 * must change together when a subtype is added.
 */
package muse.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import muse.entity.Entity;
import muse.util.DebugLog;

public class CDUEntity extends CDUPacket {
    
    
    /**
     * Subtype codes kept in the header's subType byte. They are not declared in numeric order (14
     * sits between 11 and 12), and the switches below match on value, so codes must stay distinct.
     */
    public static final byte REMOVE                                 = 1;
    public static final byte NEW_PLAYER                             = 2;
    public static final byte LOCALE                                 = 3;
    public static final byte EXISTING_ENTITY                        = 4;
    public static final byte ENTITY_ID_LIST                         = 5;
    public static final byte ENTITY_ID_AND_VER_LIST                 = 6;
    public static final byte IMPORT_ENTITY                          = 7;
    public static final byte LOAD_ENTITY_SERVER                     = 10;
    public static final byte LOAD_ENTITY_CLIENT                     = 11;
    public static final byte DELETE_ENTITY_CLASS                    = 14;
    public static final byte CREATE                                 = 12;
    public static final byte DELETE                                 = 13;
    public static final byte LOAD                                   = 15;
    public static final byte UNLOAD                                 = 16;
    public static final byte ENTITY_NOT_EXIST                       = 17;
    private Entity entity;
        private int entityID;
        public short entityListLength;
        /**
         * Fixed capacity of 200 IDs, of which only the first entityListLength are sent. Senders
         * fill this public array directly, so the count must stay at or below 200 or write indexes
         * past the end; readEntityList rejects a larger received count.
         */
        public int[] entityList = new int[200];
        
    private String entityName;
    private String entityCoreName;
    /**
     * body and mind are used only by IMPORT_ENTITY, where getByteSize and write both read their
     * lengths, so both must be non-null for that subtype.
     */
    public byte[] body;
    public byte[] mind;
    
    public CDUEntity() {
        super(CDUConstants.ENTITY);
    }
  
    /**
     * The flag is passed through; the CDUPacket constructor records only the packet ID.
     */
    public CDUEntity(boolean cduPool) {
        super(CDUConstants.ENTITY, cduPool);
    }
  
    /**
     * Sets the header only and leaves entityID as it was, so the default subtypes send whatever ID
     * was stored last.
     */
    public void set(int sendingEntityID, int receivingEntityID, int cellID, 
                byte subType) {
        this.subType = subType;
        this.originatingEntity = sendingEntityID;
        this.cellID = cellID;
        this.receivingEntity = receivingEntityID;
    }    
    
    public void set(int sendingEntityID, int receivingEntityID, int cellID, 
                byte subType, Entity anEntity) {
        this.subType = subType;        
        this.originatingEntity = sendingEntityID;    
        this.receivingEntity = receivingEntityID;        
        this.cellID = cellID;
        this.entity = anEntity;
    }
    
    public void set(int sendingEntityID, int receivingEntityID, int cellID, 
                byte subType, int entityID) {
        this.subType = subType;
        this.originatingEntity = sendingEntityID;
        this.receivingEntity = receivingEntityID;
        this.cellID = cellID;
        this.entityID = entityID;
    }    
    
    public void set(int sendingEntityID, int receivingEntityID, int cellID, 
                byte subType, String entityName) {
        this.subType = subType;
        this.originatingEntity = sendingEntityID;
        this.receivingEntity = receivingEntityID;
        this.cellID = cellID;
        this.entityName = entityName;
    }        
    
    /**
     * Stores only the count; the IDs themselves must be written into entityList separately before
     * write.
     */
    public void set(int sendingEntityID, int receivingEntityID, int cellID, 
                byte subType, short entityListLength) {
         this.subType = subType;
         this.originatingEntity = sendingEntityID;
         this.receivingEntity = receivingEntityID;
         this.cellID = cellID;
         this.entityListLength = entityListLength;
    }
    
    /**
     * name goes to entityCoreName and config to entityName; CREATE writes the core name first, so
     * swapping them changes what the receiver reads.
     */
    public void set(int sendingEntityID, int receivingEntityID, int cellID, 
		    byte subType, String name, String config) {
         this.subType = subType;
         this.originatingEntity = sendingEntityID; 
         this.receivingEntity = receivingEntityID;
         this.cellID = cellID;
         this.entityCoreName = name;
         this.entityName = config;
    }

    public void set(int sendingEntityID, int receivingEntityID, int cellID,
		    byte subType, String name, byte[] mind, byte[] body) {
         this.subType = subType;
         this.originatingEntity = sendingEntityID; 
         this.receivingEntity = receivingEntityID;
         this.cellID = cellID;
         this.entityCoreName = name;
         this.mind = mind;
         this.body = body;
    }
 
    public void setEntity(Entity anEntity) {
        this.entity = anEntity;
    }
        
    public Entity getEntity() {
        return entity;
    }
  
    public int[] getEntityList() {
        return entityList;
    }
    
    public void setEntityID(int entityID) {
      this.entityID = entityID;
    }
    
    public int getEntityID() {
        return entityID;
    } 
    
    public String getEntityCoreName() {
       return entityCoreName; 
    }

    public String getEntityName() {
       return entityName; 
    }

    /**
     * Estimates length as CORE_SIZE plus the body for the current subtype; UTF strings are counted
     * as length() plus writeUTF's 2-byte prefix, which undercounts names with non-ASCII
     * characters.
     */
    public final int getByteSize() {
        switch (subType) {
            case NEW_PLAYER:
            case EXISTING_ENTITY:
            case LOCALE:
                // A fixed 1024 is returned because the serialized entity's length is not computed
                // here.
                return 1024;
            case ENTITY_ID_LIST:
                // One short count plus 4 bytes per ID: 3 IDs give 24 + 2 + 12 = 38.
                return CORE_SIZE + 2 + entityListLength * 4;
            case ENTITY_ID_AND_VER_LIST:
                return CORE_SIZE + 2 + entityListLength * 4;
            case IMPORT_ENTITY:
                // Two int length prefixes (8), both arrays, and the UTF core name with its prefix:
                // a 10-byte mind, 20-byte body and name "Tree" give 24 + 8 + 10 + 20 + 4 + 2 = 68.
                return CORE_SIZE + 8 + mind.length + body.length + entityCoreName.length() + 2;
            case LOAD_ENTITY_SERVER:
            case LOAD_ENTITY_CLIENT:
            case DELETE:
            case DELETE_ENTITY_CLASS:
            case LOAD:
            case UNLOAD:
                // Single UTF name: "Tree" gives 24 + 4 + 2 = 30.
                return CORE_SIZE + entityName.length() + 2;
            case CREATE:
                return CORE_SIZE + 
                    entityCoreName.length() + entityName.length() + 4;
            default: 
                // The default body is one int entityID.
                return CORE_SIZE + 4;
        }
    }

    public final void write(DataOutputStream dos, byte lastProtocolVersion) 
        throws IOException { 
        
        // The header is written with the caller's protocol version, which decides whether
        // CDUPacket adds its reserved buffer.
        super.write(dos, lastProtocolVersion);

        switch (subType) {
            case NEW_PLAYER:
            case EXISTING_ENTITY:
            case LOCALE:
                entity.writeEntity(dos);
                break;
            case ENTITY_ID_LIST:
                dos.writeShort(entityListLength);
                for(int i = 0; i < entityListLength; i++) {
                    // Only the used prefix of entityList is sent, after its short count.
                    dos.writeInt(entityList[i]);
                }
                break;
            case ENTITY_ID_AND_VER_LIST:
                dos.writeShort(entityListLength);
                for(int i = 0; i < entityListLength; i++) {
                    dos.writeInt(entityList[i]);
                }
                break;
            case IMPORT_ENTITY:
		// Layout is UTF core name, then mind as an int length and its bytes, then body the same
		// way; create reads in this exact order.
		dos.writeUTF(entityCoreName);
		dos.writeInt(mind.length);
		dos.write(mind, 0, mind.length);
		dos.writeInt(body.length);
		dos.write(body, 0, body.length);
                break;
            case LOAD_ENTITY_SERVER:
            case LOAD_ENTITY_CLIENT:
            case DELETE:
            case DELETE_ENTITY_CLASS:
            case LOAD:
            case UNLOAD:
                dos.writeUTF(entityName);
                break;
            case CREATE:
                dos.writeUTF(entityCoreName);
                dos.writeUTF(entityName);
                break;
            default:
                dos.writeInt(entityID);
                break;
        }
        dos.flush();  
   }
  
    /**
     * Must be called after the PID byte has been consumed, since CDUPacket.create begins with the
     * protocol version; any failure leaves as an IOException.
     */
    public final void create(DataInputStream dis) throws IOException {
        super.create(dis);
        try {
            switch (subType) {
                case NEW_PLAYER:
                case EXISTING_ENTITY:
                case LOCALE:
                    // the entity's class name is sent first, followed by its data
                    String classString = dis.readUTF();
                    // Loads without running static initialization, so a class that is not an
                    // Entity is rejected before any of its code runs.
                    Class<?> clazz = Class.forName(classString, false,
                            CDUEntity.class.getClassLoader());
                    if (!Entity.class.isAssignableFrom(clazz)) {
                        throw new ClassCastException(classString);
                    }
                    // Class.newInstance needs an accessible no-argument constructor; its failures
                    // are wrapped by the generic catch below.
                    entity = (Entity) clazz.newInstance();
                    entity.readEntity(dis);                    
                    break;
                case ENTITY_ID_LIST:
                    readEntityList(dis);
                    break;
                case ENTITY_ID_AND_VER_LIST:
                    readEntityList(dis);
                    break;
                case IMPORT_ENTITY:
		    entityCoreName = dis.readUTF();
		    // Java evaluates readInt before readBytes starts, so each length prefix is consumed
		    // just ahead of its bytes.
		    mind = readBytes(dis, dis.readInt());
		    body = readBytes(dis, dis.readInt());
                    break;
                case LOAD_ENTITY_SERVER:
                case LOAD_ENTITY_CLIENT:
                case DELETE:
                case DELETE_ENTITY_CLASS:
                case LOAD:
                case UNLOAD:
                    entityName = dis.readUTF();
                    break;
                case CREATE:
                    entityCoreName = dis.readUTF();
                    entityName = dis.readUTF();
                    break;
                default: 
                    entityID = dis.readInt();
                    break;
            }
        } catch (ClassNotFoundException ce) {
            // ClassNotFoundException is caught before the generic handler so its message names the
            // missing class.
            DebugLog.warnWithException("No class found... ", ce); 
            throw (IOException) new IOException("No class found: "
                    + ce.getMessage()).initCause(ce);
        } catch(Exception ex) {
            DebugLog.warnWithException("Something went wrong... ", ex); 
            // IOExceptions such as EOFException or a rejected length pass through unchanged after
            // logging; anything else, such as ClassCastException, is wrapped with the original
            // kept as cause.
            if (ex instanceof IOException) throw (IOException) ex;
            throw (IOException) new IOException("Something went wrong: "
                    + ex.getMessage()).initCause(ex);
        }
    }

    /**
     * Reads a short count and that many ints; a negative count or one above the 200-slot array
     * throws before any ID is stored.
     */
    private void readEntityList(DataInputStream dis) throws IOException {
        short length = dis.readShort();
        if (length < 0 || length > entityList.length) {
            throw new IOException("Invalid entity list length: " + length);
        }
        for (int i = 0; i < length; i++) {
            entityList[i] = dis.readInt();
        }
        // The count is updated only after every ID has been read, so a read that fails partway
        // leaves the old count in place.
        entityListLength = length;
    }

    /**
     * Reads exactly length bytes in chunks of at most 8192, so memory grows with the bytes
     * actually received rather than with the claimed length. For 20000 bytes, if each read fills
     * its request, the reads take 8192, 8192 and 3616; a length of 0 returns an empty array and a
     * stream that ends early throws EOFException.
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
        
    /**
     * Shows only the header summary, the entity ID and the entity, not names, lists or byte
     * arrays.
     */
    public String toString() {
        return new String(super.toString() + 
                "\nentityID: " + entityID +  
                "\nanEntity:" + entity);
    } 
    
}
