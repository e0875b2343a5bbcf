package muse.client.patch;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.zip.CRC32;

import muse.net.CDUPacket;
import muse.net.CDUPatch;
import muse.net.CDUResource;
import muse.util.Log;
import muse.util.VersionTag;
import muse.util.comms.ConnectionHandler;
import muse.util.comms.PacketWaiter;
import muse.util.comms.TCPConnection;
import muse.util.pool.PacketFactory;

/**
 * Reads packets off the patch connection and reports each one, with success or failure, to the
 * PacketWaiter from setListener. Every path uses that listener, so it must be set before the first
 * packet arrives.
 */
class PatchPacketHandler	  extends 	ConnectionHandler
{

// ======================================
// =  Private class members.
// ======================================

	private DataInputStream		input;					// EXTERNAL.
	private Socket					socket;				// EXTERNAL. Points to comms socket.
	private TCPConnection			owner;				// EXTERNAL
	private VersionTag				cache;
	private int					payloadLength;
	private byte[]					buffer;
	private int					bufferSize;				// EXTERNAL. Size of buffer.
	private RandomAccessFile		patchFile;
	private String					currentName;
	private CRC32					checksum;
	private final String			logTag				= "patch";
	private PacketWaiter			listener;


// ======================================


public PatchPacketHandler(){
	checksum = new CRC32();
}




public void onConnected(	Socket inSocket,
						DataInputStream inStream,
						int inPayloadLength,
						int inBufferSize,
						TCPConnection inOwner)
{
	socket				= inSocket;
	input				= inStream;
	payloadLength		= inPayloadLength;
	owner			= inOwner;
	bufferSize			= inBufferSize;
	buffer				= new byte[inBufferSize];
}




// Reader/Writer thread uses PacketWaiter to signal thread that originated a patch of connection success or failure.
public void setListener(PacketWaiter inListener)
{
	listener = inListener;
}




/** Handles incomming packets from the server.
*/
public boolean onByteReceived(Object inPacket, byte inPacketType)
{
	boolean connHandle = true;
	
	// Only types 9 and 14 are handled; any other is reported as a failure and the connection is
	// killed.
	switch(inPacketType)
	{
		
		case 9:		// Resource packet.
			connHandle = handleResource2();
			break;
			
		case 14:		// Login acknowledgement packet.
			connHandle = handleLoginAck2();
			break;

		default:
			Log.logWarningTagged(logTag, "handlePacket(): Server sent an unknown packet type. [" + inPacketType + "]");
			
			listener.wakeup((CDUPacket) inPacket, inPacketType, false);
			
			owner.kill((CDUPacket) inPacket, inPacketType);
			connHandle = false;
			break;
	}
	
	// False tells the caller to stop handling this connection.
	return connHandle;
}




private boolean handleLoginAck2()
{
	boolean connHandle = true;

	CDUPatch ack = (CDUPatch) PacketFactory.getPacket((short) 14);
	
	try{
		ack.create(input);										// Listen on comms pipe and create packet.
	}
	catch (IOException ioex)
	{
		connHandle = false;
		
		Log.logWarningTaggedException(logTag, "handleLoginAck(): Error creating CDUPatch packet from incoming stream.", ioex);
		
		listener.wakeup(ack, (byte) 14, false);

		owner.kill(ack, (byte) 14);

		return connHandle;
	}

	// The ack here could be one of rejection.
	
	if(ack.isAccepted()){

		// Plug in new protocol version and log message.
		Log.logInfoTagged(logTag, "handleLoginAck(): Server accepted our login !!!");
		// The server's protocol version is set before the listener is woken, so it is in place
		// when the waiting thread resumes.
		owner.setProtocolVersion(ack.protocolVersion);

		listener.wakeup(ack, (byte) 14, true);
	}
	else{

		Log.logWarningTagged(logTag, "handleLoginAck(): Server rejected login.");

		listener.wakeup(ack, (byte) 14, false);
			
		// A rejected login is reported as a failure, the connection is killed and false is
		// returned.
		owner.kill(ack, (byte) 14);

		connHandle = false;
	}

	return connHandle;
}



// New resources are sent while a patch client is waiting for responce from server.
private boolean handleResource2()
{
	boolean connHandle = true;
	CDUResource resource = (CDUResource) PacketFactory.getPacket((short) 9);
	
	try{
		// create reads the packet body from input; a read failure kills the connection and reports
		// failure.
		resource.create(input);									// Listen on comms pipe and create packet.
		listener.wakeup(resource, (byte) 9, true);

	}
	catch (IOException ioex)
	{
		Log.logWarningTaggedException(logTag, "handleResource(): Error creating CDUResource packet from incoming stream.", ioex);
		owner.kill(resource, (byte) 9);
		listener.wakeup(resource, (byte) 9, false);
		connHandle = false;
	}

	return connHandle;
}



public String getStats()
{
//TODO Implement getStats()
	return "Not implemented";
}


} // End of class PatchPacketHandler
