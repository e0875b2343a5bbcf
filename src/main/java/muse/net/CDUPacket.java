package muse.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/********************************************************************************
CDUPackets form the basic units of network communication between a world client
and server.
*******************************************************************************/
public abstract class CDUPacket implements CDUConstants {
    /******************************************************************************
    PROTOCOL_VERSION records version information about client and server.
    The major version is kept in the high nibble, the minor version in the
    low nibble.
    */
    public static final byte PROTOCOL_MAJOR = 1;
    public static final byte PROTOCOL_MINOR = 5;
    
    public static final byte PROTOCOL_VERSION = 21;
    
    
    /** Constant value indicating size particulars of inheriting classes.*/
    public static final int CORE_SIZE = 24;
    public int clientEID;	
    
    private int lockCount;
    /** The packet ID, which helps to distinguish its byte class.*/
    public final byte PID;
    /** Information about the protocol version.*/     
    public byte protocolVersion = PROTOCOL_VERSION;
    public byte subType;    
    public long timeStamp;    
    public int receivingEntity; 
    public int originatingEntity;
    public int cellID;              
    public short UDPSeqNum;
    
    /** The length of the reserved buffer.*/
    public byte reservedLength = 0;     
    public byte[] reservedBuffer;    
    
    public CDUPacket(byte pid, boolean cduPool) {
        PID = pid;
    }

    public CDUPacket(byte pid) {
        PID = pid;
    }

    public final int getSendingEID() {
	return originatingEntity;
    }
    
    
    public final int getReceivingEID() {
	return receivingEntity;
    }

    public final int getCellID() {
	return cellID;
    }    
        
    public final short getUDPSeqNum(){ 
	return UDPSeqNum;
    }
       
   /** 
    * returns the estimated byte size of the packet.
    */
    public abstract int getByteSize();
    
   /** 
    * Writes the header data to the data output stream. The reserved buffer
    * is written only when the low nibble of the given protocol version byte
    * is nonzero.
    */
    public void write(DataOutputStream dos, byte protocolVersion) 
	throws IOException { 
        
        dos.write(PID);
	dos.write(protocolVersion);
	dos.write(subType);
        dos.writeLong(timeStamp);
	dos.writeInt(receivingEntity);
        dos.writeInt(originatingEntity);
        dos.writeInt(cellID);
        dos.writeShort(UDPSeqNum);
	if((protocolVersion & 0x0f) > 0) {
	    dos.write(reservedLength);
	    if ((reservedLength > 0)) {
	        dos.write(reservedBuffer, 0, reservedLength);
	    }
        }
    }
    
    
    public void create(DataInputStream dis) throws IOException {
	protocolVersion = (byte)dis.read();
	if(protocolVersion > PROTOCOL_VERSION) {
	    protocolVersion = PROTOCOL_VERSION;
	}	
	subType = (byte)dis.read();
        timeStamp = dis.readLong();
	receivingEntity = dis.readInt();
        originatingEntity = dis.readInt();        
        cellID = dis.readInt();
        UDPSeqNum = dis.readShort();
	if((protocolVersion & 0x0f) > 0) {
	    reservedLength = (byte)dis.read();
	    if (reservedLength > 0) {
	        reservedBuffer = new byte[reservedLength];
	        dis.readFully(reservedBuffer);
	    }
        }
    }
    
    /**
     * returns true while the packet is locked.
     */
    public final boolean isLocked() {
        return lockCount != 0;
    }
    
    /**
     * increments the lock variable by 1.
     */
    public void lock() {
        lockCount++;
    }
 
    /**
     * decrements the lock variable by 1.  If the lock variable falls
     * below 0 it is set to 0 to prevents underflow.
     */
    public void unlock() {
        lockCount--;
        if (lockCount < 0) {
	    lockCount = 0;
        }
    }
    
    public String toString() {
        return new String("**********************\n" +
        "PID: " + PID + "  subType: " + subType +   
        "\nrecEnt: " + receivingEntity + "  origEnt: " + originatingEntity);
    }
   
    
}
