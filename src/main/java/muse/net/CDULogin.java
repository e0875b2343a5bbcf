/*
 * Carries the login handshake and the exchange of server coordinates; the status field, not
 * subType, picks the body layout. Every message starts with status, message, worldName, clientID,
 * uiLanguage and worldServerIP, followed by a status-specific tail of credentials, host names,
 * ports, keys and CRC32 values. Some LOGIN_ACCEPTED fields are sent only when the low nibble of
 * the protocol version is nonzero. write tests the version it is given, while create tests the
 * version CDUPacket.create has just read, so both sides agree as long as the header carries the
 * same byte. getByteSize mirrors the write switch to estimate length.
 */
package muse.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.util.DebugLog;

/******************************************************************************
The basic data unit of from client to server or server to client.
*/
public class CDULogin extends CDUPacket {
    public static final byte LOGIN_REQUEST = 1;
    public static final byte LOGIN_ACCEPTED = 2;
    public static final byte LOGIN_REJECTED = 3;
    public static final byte LOGIN_NO_SUCH_WORLD = 6;
    public static final byte PATCH_COORDS_REQUEST = 16;
    public static final byte WORLD_COORDS_REQUEST = 17;
    public static final byte RESOURCE_COORDS_REQUEST = 18;
    public static final byte PATCH_COORDS_RESPONSE = 19;
    public static final byte WORLD_COORDS_RESPONSE = 20;
    public static final byte RESOURCE_COORDS_RESPONSE = 21;    
    public static final byte LIST_OF_WORLDS_REQUEST = 22;    
    public static final byte LIST_OF_WORLDS_RESPONSE = 23;    

    /**
     * Selects the body layout in write, create and getByteSize; values outside the declared codes
     * are reported through DebugLog.fatal.
     */
    public byte status;
    public String message;
    public String worldName;
    /**
     * Preset so the common prefix can be written even when no address was assigned; message,
     * worldName and uiLanguage have no default and must be set before getByteSize or write.
     */
    public String worldServerIP = "";
    public int clientID;
    public String uiLanguage;
    public String username;
    public String password;
    
    public String patchURL;
    public int patchPort;
    public String worldURL;
    public int worldPort;
    public int worldUDPPort;
    public String resourceURL;
    public int resourcePort;
    public long patchKey;
    public long worldKey;
    public long resourceKey;
    public long patchCodexCRC32;
    public long resourceCodexCRC32;

    public long sessionid;

    public CDULogin() {
        super(CDUConstants.LOGIN);
    }
    
    public CDULogin(boolean cduPool) {
        super(CDUConstants.LOGIN, cduPool);
        username = new String("hello");
        password = new String("bye");       
    }        
        
  
    public void set(
                int sendingEntityID, 
                int receivingEntityID,
                int cellID,
                int clientID) {
        this.clientID = clientID;
        this.originatingEntity = sendingEntityID;
        this.receivingEntity = receivingEntityID;        
        this.cellID = cellID;
    }

   
    /**
     * Strings are counted by length(); for LOGIN_ACCEPTED the resource part is added only when
     * resourceURL is non-null, while patchURL, worldURL, username and password must all be set.
     */
    public final int getByteSize() {
	int sizeEstimate = CORE_SIZE + 5 + message.length() + 
	    worldName.length() + worldServerIP.length() + uiLanguage.length() + 6;
        switch (status) {
            case LOGIN_REQUEST:
                sizeEstimate += username.length() + password.length() + 4;
		break;
            case LOGIN_ACCEPTED:
		if(resourceURL != null) {
		    sizeEstimate += 4 * 3 + resourceURL.length();
		}
                sizeEstimate += 8 * 6 + 4 * 3 + username.length() + 
			password.length() + patchURL.length() + 
			worldURL.length();
		break;
            case LOGIN_REJECTED:
		break;
            case PATCH_COORDS_REQUEST:
            case PATCH_COORDS_RESPONSE:
                sizeEstimate += 4 + 8 + patchURL.length() + 2;
                break;
            case WORLD_COORDS_REQUEST:
            case WORLD_COORDS_RESPONSE:
                sizeEstimate += 4 + 8 + worldURL.length() + 6;
                break;
            case RESOURCE_COORDS_REQUEST:
            case RESOURCE_COORDS_RESPONSE:
                sizeEstimate += 4 + 8 + 8 + resourceURL.length() + 2;
                break;
	}
	return sizeEstimate;
    }
  
    public final void write(DataOutputStream dos, byte lastProtocolVersion) 
	throws IOException {
              
	super.write(dos, lastProtocolVersion);
    
        // status goes out as a single byte, matching the one-byte read in create.
        dos.write(status);
	dos.writeUTF(message);
        dos.writeUTF(worldName);
        dos.writeInt(clientID);
        dos.writeUTF(uiLanguage); 
        dos.writeUTF(worldServerIP);
        switch(status) {
            case LOGIN_REQUEST:
                dos.writeUTF(username);
                dos.writeUTF(password);
		break;
            case LOGIN_ACCEPTED:
                dos.writeUTF(username);
                dos.writeUTF(password);
                dos.writeUTF(patchURL);
                dos.writeInt(patchPort);
                dos.writeLong(patchKey);
		// The version byte 21 is 0x15, whose low nibble is 5, so the CRC is written; a byte of 16
		// (0x10) has low nibble 0 and skips it, as CDUPacket skips its reserved buffer under the
		// same test.
		if((lastProtocolVersion & 0x0f) > 0) {
		    dos.writeLong(patchCodexCRC32);
		}
                dos.writeUTF(worldURL);
                dos.writeInt(worldPort);
                dos.writeInt(worldUDPPort);
                dos.writeLong(worldKey);
                dos.writeLong(sessionid);
		if((lastProtocolVersion & 0x0f) > 0) {
		    dos.writeUTF(resourceURL);
		    dos.writeInt(resourcePort);
		    dos.writeLong(resourceKey);
		    dos.writeLong(resourceCodexCRC32);
		}
		break;
            case LOGIN_REJECTED:
            // These statuses carry only the common prefix.
            case LIST_OF_WORLDS_REQUEST:
            case LIST_OF_WORLDS_RESPONSE:
		break;
            case PATCH_COORDS_REQUEST:
            case PATCH_COORDS_RESPONSE:
                dos.writeUTF(patchURL);
                dos.writeInt(patchPort);
                dos.writeLong(patchKey);
                // Coordinate replies always include the CRC32, whatever the protocol version.
                dos.writeLong(patchCodexCRC32);
                break;
            case WORLD_COORDS_REQUEST:
            case WORLD_COORDS_RESPONSE:
                dos.writeUTF(worldURL);
                dos.writeInt(worldPort);
                dos.writeInt(worldUDPPort);
                dos.writeLong(worldKey);
                break;
            case RESOURCE_COORDS_REQUEST:
            case RESOURCE_COORDS_RESPONSE:
                dos.writeUTF(resourceURL);
                dos.writeInt(resourcePort);
                dos.writeLong(resourceKey);
                dos.writeLong(resourceCodexCRC32);
                break;
            default:
                // By the time this is reached, the common prefix is already on the stream.
                DebugLog.fatal("Invalid 'status' variable: " + status);
	}
	dos.flush();  
    }
  
    public final void create(DataInputStream dis) throws IOException {
        super.create(dis);
        
        // Reads the one status byte written by dos.write(status).
        status = (byte)dis.read();
        message = dis.readUTF();
        worldName = dis.readUTF();
        clientID = dis.readInt();
        uiLanguage = dis.readUTF();
        worldServerIP = dis.readUTF();
        switch(status) {
            case LOGIN_REQUEST:
                username = dis.readUTF();
                password = dis.readUTF();
                break;
            case LOGIN_ACCEPTED:
                username = dis.readUTF();
                password = dis.readUTF();
                patchURL = dis.readUTF();
                patchPort = dis.readInt();
                patchKey = dis.readLong();
		// protocolVersion is the header value read by CDUPacket.create, lowered to
		// PROTOCOL_VERSION when larger, so a peer claiming a newer version is read with this
		// version's layout.
		if((protocolVersion & 0x0f) > 0) {
		    patchCodexCRC32 = dis.readLong();
		}
                worldURL = dis.readUTF();
                worldPort = dis.readInt();
                worldUDPPort = dis.readInt();
                worldKey = dis.readLong();
                sessionid = dis.readLong();
		if((protocolVersion & 0x0f) > 0) {
		    resourceURL = dis.readUTF();
		    resourcePort = dis.readInt();
		    resourceKey = dis.readLong();
		    resourceCodexCRC32 = dis.readLong();
		}
		break;
            case LOGIN_REJECTED:
            case LIST_OF_WORLDS_REQUEST:
            case LIST_OF_WORLDS_RESPONSE:
		break;
            case PATCH_COORDS_REQUEST:
            case PATCH_COORDS_RESPONSE:
                patchURL = dis.readUTF();
                patchPort = dis.readInt();
                patchKey = dis.readLong();
                patchCodexCRC32 = dis.readLong();
                break;
            case WORLD_COORDS_REQUEST:
            case WORLD_COORDS_RESPONSE:
                worldURL = dis.readUTF();
                worldPort = dis.readInt();
                worldUDPPort = dis.readInt();
                worldKey = dis.readLong();
                break;
            case RESOURCE_COORDS_REQUEST:
            case RESOURCE_COORDS_RESPONSE:
                resourceURL = dis.readUTF();
                resourcePort = dis.readInt();
                resourceKey = dis.readLong();
                resourceCodexCRC32 = dis.readLong();
                break;
            default:
                // No tail is read for an unknown status.
                DebugLog.fatal("Invalid 'status' for CDULogin packet: " + 
			status);
	}
    }
        
    /**
     * Lists the connection details for world, patch and resource, but not the username, password
     * or session ID.
     */
    public String toString() {
        return new String(super.toString() + "\n" +
	"ClientID: " + clientID + "\n" +
	"status: " + status + " worldName: " + worldName + 
	" worldServerIP: " + worldServerIP + " protocolVersion: " + 
	protocolVersion + "\n" + 
	"world: " + worldURL + ":" + worldPort + ":" + worldUDPPort + 
	" worldKey: " + worldKey + "\n" + 
	"patch: " + patchURL + ":" + patchPort + " patchKey: " + 
	patchKey + " CRC32: " + patchCodexCRC32 + "\n" + 
	"resource: " + resourceURL + ":" + resourcePort + 
	" patchKey: " + resourceKey + " CRC32: " + 
	resourceCodexCRC32 + "\n" + 
	"message: " + message);
    }
}
