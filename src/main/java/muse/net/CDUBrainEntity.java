package muse.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.entity.event.Event;
import muse.util.pool.EntityEventFactory;

/**
 * CDUBrainEntity communicates mind events to a brain that may actually be
 * in a remote server.    The originatingEntity, receivingEntity, and CellID
 * are the same as in a normal CDUPacket, however subTypes for UPDATE_REQUEST
 * and UPDATE are added, as well as the event and clientEID.<br>
 * clientEID is set to the EID of the brain that sent or should receive
 * this packet (depending on if it is UPDATE or UPDATE_REQUEST respectively)
 * unless the packet containing the event originated outside of the circle of
 * the receiving brain such as in the case
 * of QUERY_MIND or QUERY_BODY... or where the client is sending a request
 * to another client
 */
public final class CDUBrainEntity extends CDUPacket
{
    public static final byte UPDATE_REQUEST = 100;
    public static final byte UPDATE = 101;
    public static final byte QUERY_MIND = 102;
    public static final byte QUERY_BODY = 103;
    public static final byte SYNC_LOCATION_REQUEST = 104;
    public static final byte SYNC_LOCATION_REPLY = 105;

    public int clientEID;

    private Event event;

    public CDUBrainEntity()
    {
        super(CDUConstants.BRAIN_ENTITY);
    }

    public CDUBrainEntity(boolean lockCounting)
    {
        super(CDUConstants.BRAIN_ENTITY, lockCounting);
    }

    public final void set(int originatingEntity, int receivingEntity, int cellID,
            byte subType, Event event)
    {
    this.originatingEntity = originatingEntity;
    this.receivingEntity = receivingEntity;
    this.cellID = cellID;
    this.subType = subType;
    this.event = event;
    }

    public final void set(int originatingEntity, int receivingEntity, int cellID)
    {
        this.originatingEntity = originatingEntity;
        this.receivingEntity = receivingEntity;
        this.cellID = cellID;
        this.subType = UPDATE_REQUEST;

        this.event = null;
    }

    public final Event getEvent()
    {
        return event;
    }

    /**
     * Locks this packet and, unless it is an update request, its event.
     */
    public final void lock()
    {
        super.lock();
        if (subType != UPDATE_REQUEST)
            event.lock();
    }

    public final void unlock()
    {
        super.unlock();
        if (subType != UPDATE_REQUEST)
            event.unlock();
    }

    public final int getByteSize()
    {
        switch(subType)
        {
            case UPDATE_REQUEST:
                return 28;

            default:
                return 28 + eventByteSize();
        }
    }

    private int eventByteSize()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            event.write(new DataOutputStream(bos));
        }
        catch (Exception e)
        {
            // only an estimate: count what was written
        }
        return bos.size();
    }

    public final void write(DataOutputStream dos, byte protocolVersion) throws IOException
    {
        super.write(dos, protocolVersion);

        dos.writeInt(clientEID);

        switch(subType)
        {
            case UPDATE_REQUEST:
                break;

            default:
                event.write(dos);
                break;
        }
    }

    public final void create(DataInputStream dis) throws IOException
    {
        super.create(dis);

        clientEID = dis.readInt();

        switch(subType)
        {
            case UPDATE_REQUEST:
                break;

            default:
                event = EntityEventFactory.getEvent(dis.readShort());
                event.read(dis);
                break;
        }
    }

    public String toString()
    {
        return new String(super.toString() + "\n" +
        "CDUBrainEntity : clientEID : " + clientEID +
        "\nEvent: " + event);
    }

}
