/*
 * Wraps either an entity event or, for the SERVER_MESSAGE subtype, a UTF text message behind the
 * CDUPacket header. The event overload of set leaves subType as it was, so it must already hold a
 * non-message value for write and getByteSize to take the event path; the message overload forces
 * SERVER_MESSAGE and clears the event. lock and unlock pass through to the held event, so its lock
 * count follows the packet's.
 */
package muse.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.entity.Entity;
import muse.entity.event.Event;
import muse.util.pool.EntityEventFactory;

/******************************************************************************
The basic data unit of interEntity communication from client to server.
*/
public class CDUInterEntity extends CDUPacket {
    
    public static final byte SELF = 1;
    public static final byte OTHER = 2;
    public static final byte SERVER_MESSAGE = 3;
    private Event event;
    public String message;
    
    public CDUInterEntity() {
        super(CDUConstants.INTER_ENTITY);
    }

    public CDUInterEntity(boolean cduPool) {
        super(CDUConstants.INTER_ENTITY, cduPool);
    }        
    
    public void set(Entity sendingEntity, 
                	int receivingEntityID, 
                	int cellID, 
                	Event event) {
	// sendingEntity must be non-null, since only its entity ID is stored as the originator.
	originatingEntity = sendingEntity.getEntityID();
        this.receivingEntity = receivingEntityID;
        this.cellID = cellID;
        this.event = event;
    }
    
    public void set(Entity sendingEntity, 
                	int receivingEntityID, 
                	int cellID, 
                	String message) {
	subType = SERVER_MESSAGE;
	originatingEntity = sendingEntity.getEntityID();
        this.receivingEntity = receivingEntityID;
        this.cellID = cellID;
        this.message = message;
        this.event = null;
    }
    public Event getEvent() {
	return event;
    }
    
    public void lock() {
        super.lock();
        if (event != null) {
	    event.lock();
	}
    }
    
    public void unlock() {
        super.unlock();
        if (event != null) {
	    event.unlock();
	}
    }
   
    public final int getByteSize() {
	switch (subType) {
	    case SERVER_MESSAGE:
		// The message is counted as length() plus writeUTF's 2-byte prefix.
		return CORE_SIZE + message.length() + 2;
	    default:
		return CORE_SIZE + event.getType();
	}
    }
    
    public final void write(DataOutputStream dos, byte lastProtocolVersion) 
	throws IOException { 
        
	super.write(dos, lastProtocolVersion);

	switch(subType) {
	    case SERVER_MESSAGE:
		dos.writeUTF(message);
		break;
	    default:
		event.write(dos);
		break;
	}
    }
  
    /**
     * For events, a short type code is read, EntityEventFactory supplies the matching Event, and
     * that event reads its own fields from the stream.
     */
    public final void create(DataInputStream dis) throws IOException {
	super.create(dis);    
	switch(subType) {
	    case SERVER_MESSAGE:
		message = dis.readUTF();
		break;
	    default:
		event = EntityEventFactory.getEvent(dis.readShort());
		event.read(dis);
		break;
	}
    }
        
    public String toString() {
        return new String(super.toString() + "EntityEvent: " + event);
    } 

}
