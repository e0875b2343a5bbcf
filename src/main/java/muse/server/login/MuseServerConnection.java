package muse.server.login;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;

import muse.net.CDUPacket;
import muse.net.CDUServerControl;
import muse.util.DebugLog;

/**
 * Handles the messages from a server.
 */
class MuseServerConnection implements Runnable {
    /** 
     * The type of server this connection represents
     * (1 = world, 2 = patch, 3 = resource)
     */
    byte serverType;
    // The login server
    private ServerHandler loginServer;
    // The connected server.
    private Socket socket;
    // For reading packets from the server
    private DataInputStream input;
    // For writing packets to the server
    private DataOutputStream output;
    // The creation arguments for the server
    ServerInfo serverInfo;
    // The names of the servers this particular server handles
    String[] serverNames;

    private boolean awaitingPong;
    private CDUServerControl pingPacket = new CDUServerControl();
    private CDUServerControl pongPacket = new CDUServerControl();

    // used by sendPacket to ensure that only one thread 
    // may write to the server's output stream at a time.
    private Object writeLock = new Object();

    /**
     * Constructs a MuseServerConnection.
     *
     * @param loginServer The login server the created connection will join
     * @param socket The connection to the server
     */
    MuseServerConnection(ServerHandler loginServer, Socket socket) {
	this.loginServer = loginServer;
	this.socket = socket;
	serverNames = new String[1];
    }

    /**
     * Loop which handles incomming packets from the server regarding
     * new players and such.
     */
    public void run() {
	CDUServerControl packet;
	CDUServerControl reply;

	try {
	    // A read that times out sends a ping to the server
	    socket.setSoTimeout(60000);
	    socket.setSoLinger(false, 0);
	    socket.setKeepAlive(false);
	    socket.setTcpNoDelay(true);

	    input = new DataInputStream(new BufferedInputStream(
			socket.getInputStream(), 100));
	    output = new DataOutputStream(new BufferedOutputStream(
			socket.getOutputStream(), 100));

	}catch (Exception e) {
	    DebugLog.warnWithException("Error creating I/O stream from server", e);
	    try {
		socket.close();
	    }catch (Exception ce) {
		DebugLog.warnWithException("Error closing socket", ce);
	    }

	    return;
	}

	if ((packet = readControl()) == null) {
	    DebugLog.warn("Invalid first packet");
	    try {
		socket.close();
	    }catch (Exception ce) {
		DebugLog.warnWithException("Error closing socket", ce);
	    }
	    return;
	}

	serverType = packet.subType;

	// First packet received on connect must have a
	// type field indicating which kind of server we are
	// communicating with.
	switch (packet.subType) {
	    case CDUServerControl.WORLD_INFO:
	    serverNames[0] = ((WorldServerInfo) packet.infoData).worldName;
	    break;

	    case CDUServerControl.PATCH_INFO:
	    serverNames[0] = ((PatchServerInfo) packet.infoData).worldName;
	    break;

	    case CDUServerControl.RESOURCE_INFO:
	    serverNames[0] = ((ResourceServerInfo) packet.infoData).worldName;
	    break;

	    default:
	    DebugLog.warn("MuseServer: Received an invalid CDUServerControl subtype!");
	    try {
		socket.close();
	    }catch (Exception ce) {
		DebugLog.warnWithException("Error closing socket", ce);
	    }
	    return;
	}

	// Register the server
	loginServer.registerServer(this);

	while (packet != null) {
	    // For the time being, we just ignore the IDs of incomming messages.
	    switch (packet.subType) {
		// Sent by server handling a world for which this
		// login server is responsible.
		case CDUServerControl.WORLD_INFO:
		loginServer.addWorldServer(this, packet);
		// Answer the world server with a subtype 21 control packet.
		reply = new CDUServerControl();
		reply.set(0, 0, -1, CDUServerControl.WORLD_INFO_ACK);
		sendPacket(reply);
		break;

		// Sent by server handling patches managed by this login server.
		case CDUServerControl.PATCH_INFO:
		loginServer.addPatchServer(this, packet);
		break;

		// Sent by server handling resource managment managed by this login server.
		case CDUServerControl.RESOURCE_INFO:
		loginServer.addResourceServer(this, packet);
		break;

		// Sent by server handling a world for which this
		// login server is responsible.
		case CDUServerControl.PLAYER_CONNECT:
		loginServer.logConnect(this, packet);
		break;

		// Sent by server handling a world for which this
		// login server is responsible.
		case CDUServerControl.PLAYER_DISCONNECT:
		loginServer.logDisconnect(this, packet);
		break;

		default:
		DebugLog.warn("MuseServer: INVALID CDUServerCOntrol type = " +
			packet.subType);
		break;
	    }

	    packet = readControl();
	}

	// When the stream associated with the server has been unexpectedly
	// closed. 
	close();
    } // run

    /**
     * Sends a packet to the associated with this MuseServerConnection
     */
    void sendPacket(CDUPacket packet) {
	synchronized (writeLock) {
	    try {
		packet.write(output, (byte) 0);
		output.flush();
	    }catch (Exception e) {
		DebugLog.warnWithException("Error notifying world server of " +
			"new client", e);
	    }
	}
    }

    // 'Reads' in the next packet from the server.
    private CDUServerControl readControl() {
	byte id;

	    while (true) {
		// Read in the packet id.
		try {
		    id = (byte) input.read();
		}catch (InterruptedIOException pe) {
		    sendPing();

		    // continue back to beginning to start reading from thee server again
		    continue;
		}catch (SocketException se) {
		    DebugLog.debugPrint("MuseServer.readPacket: " +
			    "Server handling " +
			    serverNames[0] +
			    " has closed its connection");
		    return null;
		}catch (IOException io) {
		    DebugLog.warnWithException("Invalid packet from server",
			    io);
		    return null;
		}

		// Handle errors in reading the id
		if (id == -1) {
		    DebugLog.warn("Server has closed it's connection: " +
			    serverNames[0]);
		    return null;
		}else if (id != 12) {
		    DebugLog.warn("Invalid Server CDUPacket: " + id);
		    return null;
		}

		// try to create a packet using the packet read in
		CDUServerControl packet = loginServer.getControl();

		try {
		    packet.create(input);
		}catch (IOException io) {
		    DebugLog.warnWithException("MuseServer: trouble creating " +
			    "CDUServerControl", io);
		    return null;
		}

		// Respond differently depending on the type of packet read in.
		switch (packet.subType) {
		    // ping
		    case CDUServerControl.PING:
		    sendPong();
		    break;

		    // pong
		    case CDUServerControl.PONG:
		    if (awaitingPong) {
			awaitingPong = false;
		    }else {
			DebugLog.warn("MuseServer: unexpected pong received");
		    }
		    break;

		    default:
		    return packet;
		}
	    }
    }

    /**
     * Associates the creation arguments with this connection
     */
    final void setServerInfo(ServerInfo serverInfo) {
	this.serverInfo = serverInfo;

	try {
	    if (this.serverInfo instanceof WorldServerInfo) {
	       // figure out the ip address of the server
	      ((WorldServerInfo) this.serverInfo).ip =
		socket.getInetAddress().getHostAddress();

	       DebugLog.debugPrint("MuseServer[setInfo]: Setting world " +
		"server ip to: " +
		((WorldServerInfo) this.serverInfo).ip);
	    }
	}catch (Exception e) {
	    // the address is left unchanged if it can't be determined
	}
    }

    final ServerInfo getServerInfo() {
	return serverInfo;
    }
 
    private void sendPing() {
      try {
        synchronized (writeLock) {
          pingPacket.set(0,0,-1,CDUServerControl.PING);
          awaitingPong = true;
          pingPacket.write(output,(byte)0);
          output.flush();
      	}
      } catch (Exception e) {
        DebugLog.warnWithException("MuseServer: Unable to send ping packet",e);
      }
    }

    private void sendPong() {
      try {
        synchronized (writeLock) {
          pongPacket.set(0,0,-1,CDUServerControl.PONG);
          pongPacket.write(output,(byte)0);
          output.flush();
      	}
      } catch (Exception e) {
        DebugLog.warnWithException("MuseServer: Unable to send pong packet",e);
      }
    }

    private void close() {
      try {
        DebugLog.debugPrint("MuseServer: closing connection to server..");
	loginServer.unregisterServer(this);
        socket.close();
      } catch(Exception e) {
        DebugLog.warnWithException("Error shutting down MuseServer", e);
      }

    }

}
