/*
 * Serves one client connection of the patch server: the comms layer calls onConnected, then
 * onByteReceived once per packet type byte, which reads the packet body from inputStream and
 * dispatches to the login, server-control (ping) or resource-volume handler. Login checks the
 * connect key against ConnectKeyMonitor, builds a comma-separated codex description from
 * ResourceManager and stores the codex name in currentFileName, which later resource requests pass
 * back to ResourceManager; loggedOn gates those requests. Resource data goes out in fixed
 * 100000-byte volumes copied into the reusable resourceChunk buffer. Pings are answered through
 * PacketSender2 on the stream given to setOutput. Each handler's return value tells the caller
 * whether to keep the connection.
 */
package muse.server.patch;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;

import muse.net.CDUConstants;
import muse.net.CDUPacket;
import muse.net.CDUPatch;
import muse.net.CDUResource;
import muse.net.CDUResourceRequest;
import muse.net.CDUServerControl;
import muse.util.FileCrc;
import muse.util.Log;
import muse.util.VersionTag;
import muse.util.comms.ConnectionHandler;
import muse.util.comms.TCPConnection;
import muse.util.pool.PacketFactory;

/**
 * Handles client connections to the Patch Server
 */
class PatchConnection extends ConnectionHandler {
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    /**
     * Protocol version used when queuing pong replies; set only by setOutput.
     */
    private byte outputProtocolVersion;
    private Socket socket;
    private TCPConnection connection;
    private VersionTag clientVersionTag;

    private int connectionId;
    private byte[] packetBuffer;
    private int packetLength;
    private RandomAccessFile resourceFile;
    private String spareTag;
    private ResourceManager resourceManager;
    private StringBuffer stringBuilder;
    /**
     * Supplies CDUServerControl packets (acquireControl/unlockPacket) and queues outgoing ones via
     * addPacket2.
     */
    private PacketSender2 serverControl;
    private ConnectKeyMonitor connectKeyMonitor;

    private String logName;
    /**
     * Set by buildResourceInfo during a successful login and stays null until then.
     */
    private String currentFileName = null;
    /**
     * True only after a login with a valid key whose resource info was built; resource requests
     * are refused while false.
     */
    private boolean loggedOn = false;

    /* buffer holding one volume of resource data */
    private byte[] resourceChunk;
    private FileCrc helper;
    private String serverName;

    /////////////////////////////////
    // PUBLIC METHODS 
    /////////////////////////////////

    public PatchConnection() {
        // With no manager, control or monitor, every logon is rejected and any server-control
        // packet drops the connection.
        initialize(null, null, null);
    }

    public PatchConnection(ResourceManager rm, PacketSender2 control, ConnectKeyMonitor monitor) {
        initialize(rm, control, monitor);
    }

    private void initialize(ResourceManager rm, PacketSender2 control, ConnectKeyMonitor monitor) {
        resourceManager = rm;
        serverControl = control;
        connectKeyMonitor = monitor;
        helper = new FileCrc();
        stringBuilder = new StringBuffer();
        // Must hold at least one volume, since up to 100000 bytes are copied into it per resource
        // request.
        resourceChunk = new byte[100000];
    }

    /**
     * Called to inform the PatchConnection that it is now
     * responsible for the connection.
     */
    public void onConnected(final Socket clientSocket, final DataInputStream inStream, final int connectionId, final int maxPacketSize, final TCPConnection c) {
        socket = clientSocket;
        inputStream = inStream;
        this.connectionId = connectionId;
        connection = c;
        packetLength = maxPacketSize;
        packetBuffer = new byte[maxPacketSize];
        // Cleared on each new socket so a reused handler needs a fresh login.
        loggedOn = false;
        if (connection != null) {
            setLogName(connection.getLogTag());
        }
    }

    public final void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public final void setLogName(String name) {
        logName = name;
    }

    /**
     * Examines the id byte, determines what kind of packet this
     * is, and how to handle it. If the connection should be allowed to continue
     * then true is returned.
     */
    public boolean onByteReceived(final Object customData, final byte dataType) {
        boolean connected = true;
        switch (dataType) {
            case CDUConstants.PATCH: // CDUPatch (login request)
                connected = handleLoginRequest2();
                break;
            case CDUConstants.SCONTROL: // CDUServerControl
                connected = handleServerControl();
                break;
            case CDUConstants.RESOURCE_REQUEST: // CDUResourceRequest
                // A resource request before a successful login closes the connection instead of
                // being answered.
                if (!loggedOn) {
                    connection.dropConnection("Resource requested before logon. Closing connection.");
                    connected = false;
                    break;
                }
                // client wants a resource
                connected = handleResourceRequest2();
                break;
            default:
                // don't know what this is... warn and drop the connection
                Log.logInfoTagged(logName, "Connection " + connectionId + " IP [" + socket.getInetAddress() + "] sent illegal CDUPacket type.");
                connection.dropConnection("Client sending bad packets. Closing connection for security reasons.");
                connected = false;
                break;
        }
        return connected;
    }

    private boolean handleLoginRequest2() {
        boolean rc = true;
        // default protocol version until the client's own is read
        connection.setProtocolVersion(CDUPacket.PROTOCOL_VERSION);
        CDUPatch request = (CDUPatch) PacketFactory.getPacket(CDUConstants.PATCH);
        try {
            request.create(inputStream);
            connection.setProtocolVersion(request.protocolVersion);
        } catch (IOException e) {
            Log.logWarningTaggedException(logName, "Error creating CDUPatch packet from incoming stream.", e);
            connection.close();
            return false;
        }
        clientVersionTag = request.getVersionTag();
        boolean validKey = validateLogon2(request.getConnectKey());  // check for valid connection key
        // Cleared before the outcome is known, so a failed repeat login revokes an earlier one.
        loggedOn = false;
        String resourceInfo = null;
        CDUPatch response = (CDUPatch) PacketFactory.getPacket(CDUConstants.PATCH);
        response.set(clientVersionTag, 0L);
        // no reserved data is sent with the login response
        response.reservedLength = 0;
        response.reservedBuffer = null;
        // A valid key keeps the connection (rc stays true) even if the resource info cannot be
        // built; only a bad key makes the caller drop it.
        if (validKey) {
            try {
                // password ok, create resource/media file string
                resourceInfo = buildResourceInfo(clientVersionTag);
                Log.logInfoTagged(logName, "Connection [" + connectionId + "] logon ACCEPTED.");
                response.set(1, true, resourceInfo);
                loggedOn = true;
            } catch (Exception e) {
                // resource info could not be built
                response.set(0, false, e.getMessage());
                Log.logWarningTaggedException(logName, "handleLoginRequest(): could not set ACK packet.", e);
            }
        } else {
            // password is not ok
            response.set(0, false, "BAD_PASSWORD");
            Log.logInfoTagged(logName, "Connection [" + connectionId + "] logon REJECTED - invalid key.");
            rc = false;
        }
        // The reply goes out on every path, including rejection, before false is returned.
        connection.sendPacket(response);
        if (clientVersionTag != null) {
            Log.logInfoTagged(logName, "Sent CDUPatch packet to Connection [" + connectionId + "]  executorName=" + resourceInfo + " clientVersionTag=[" + clientVersionTag.getIdentifier() + ":" + clientVersionTag.getVersionString() + "]");
        } else {
            Log.logInfoTagged(logName, "Sent CDUPatch packet to Connection [" + connectionId + "]  executorName=" + resourceInfo + " clientVersionTag=null");
        }
        return rc;
    }

    private boolean handleResourceRequest2() {
        boolean rc = true;
        CacheEntry entry = null;
        CDUResourceRequest request = (CDUResourceRequest) PacketFactory.getPacket(CDUConstants.RESOURCE_REQUEST);
        try {
            request.create(inputStream);
        } catch (IOException e) {
            Log.logWarningTaggedException(logName, "Error creating CDUResourceRequest packet from incoming stream.", e);
            connection.close();
            return false;
        }
        int volume = request.volume;
        // Volumes are fixed 100000-byte slices: volume 2 covers bytes 200000 to 299999.
        int volStartPos = volume * 100000;
        int volEndPos = ((volume + 1) * 100000) - 1;
        CDUResource response = (CDUResource) PacketFactory.getPacket(CDUConstants.RESOURCE);
        // no reserved data is sent with resources
        response.reservedLength = 0;
        response.reservedBuffer = null;
        switch (request.subType) {
            case 13: // request for one volume of a resource
                // client wants a resource       
                if (resourceManager != null) {
                    entry = resourceManager.getResource2(request.resName, volume, currentFileName);
                } else {
                    Log.logWarningTagged(logName, "A CDUResourceRequest was asked from Login Server? ResourceManager was not set [null]");
                }
                // if failed to find resource, send back an empty packet
                if (entry == null) {
                    // couldn't find resource file, send empty packet.
                    response.setResInfo(request.resName, new byte[0], 0, false, 0L, true, volume, request.resName + " does not exist on server.");
                } else if (volume < 0 || (long) volume * 100000 > entry.compressedLength
                        || entry.cachedData == null || entry.compressedLength > entry.cachedData.length) {
                    // requested volume lies outside the resource, send empty packet.
                    response.setResInfo(request.resName, new byte[0], 0, false, 0L, true, volume, "Volume " + volume + " of " + request.resName + " does not exist on server.");
                    Log.logInfoTagged(logName, "handleResourceRequest(): connection[" + connectionId + "] requested " + request.resName + " with invalid vol: " + volume);
                } else {
                    // Reached only when the volume is non-negative, its start offset does not
                    // exceed compressedLength and the cached data holds at least compressedLength
                    // bytes.
                    long uncompressedLen = entry.compressedLength;
                    // Bytes from the volume start to the end of the data. With compressedLength
                    // 250000: volume 1 gives 150000, capped below to 100000 with more to follow;
                    // volume 2 gives 50000 and takes the last-volume branch. With compressedLength
                    // exactly 200000, volume 2 passes the check with chunkLen 0 and is sent as an
                    // empty final volume.
                    int chunkLen = (int) uncompressedLen - volStartPos;
                    // find out what type of information to send and send it
                    if (uncompressedLen > volEndPos) {
                        // there is more. requested chunk doesn't contain EOF, but client
                        // can determine that there is more volumes from resource size.
                        if (chunkLen > 100000) {
                            chunkLen = 100000;
                        }
                        System.arraycopy(entry.cachedData, volStartPos, resourceChunk, 0, chunkLen);
                        response.setResInfo(request.resName, resourceChunk, chunkLen, true, entry.getCompressedCrc(), false, volume, "");
                    } else {
                        // there is no more. contains EOF, client can determine that it's last chunk.
                        System.arraycopy(entry.cachedData, volStartPos, resourceChunk, 0, chunkLen);
                        // The last-volume flag is set here so the client knows no further volumes
                        // exist.
                        response.setResInfo(request.resName, resourceChunk, chunkLen, true, entry.getCompressedCrc(), true, volume, "");
                    }
                    Log.logInfoTagged(logName, "handleResourceRequest(): connection[" + connectionId + "] requested " + request.resName + " vol: " + volume);
                }
                break;
            default:
                Log.logInfoTagged(logName, "handleResourceRequest(): connection[" + connectionId + "] made an illegal request.");
                // An unknown subtype gets a named, empty response, any open resourceFile is
                // closed, and the connection is kept.
                response.resName = "Illegal Request";
                response.setResource(new byte[0], 0);
                try {
                    if (resourceFile != null) {
                        resourceFile.close();
                        resourceFile = null;
                    }
                } catch (Exception q) {
                    // do nothing
                }
                break;
        }
        // Every request that was parsed gets a response, including missing resources and invalid
        // volumes.
        connection.sendPacket(response);
        return rc;
    }

    private boolean handleServerControl() {
        boolean rc = true;
        CDUServerControl response = null; // doesn't need to be sent for time being
        if (serverControl == null) {
            Log.logWarningTagged(logName, "ServerControl was never set! Shutting down server.");
            connection.dropConnection("ServerControl was never set! Shutting down server.");
            return false;
        }
        // The pooled request is returned with unlockPacket on both the success and the IOException
        // path.
        CDUServerControl request = serverControl.acquireControl();
        try {
            request.create(inputStream);
            switch (request.subType) {
                case CDUServerControl.PING: // ping request
                    sendPong2();
                    break;
                default:
                    Log.logInfoTagged(logName, "Got unexpected CDUServerControl subType: " + request.subType + ". Ignoring it...");
                    break;
            }
            serverControl.unlockPacket(request);
        } catch (IOException e) {
            Log.logWarningTaggedException(logName, "Error creating CDUServerControl packet from incoming stream.", e);
            serverControl.unlockPacket(request);
            // On a read failure false tells the caller to end the connection.
            rc = false;
        }
        return rc;
    }

    private void sendPong2() {
        // Stays null until setOutput is called, in which case the pong is skipped with a warning.
        if (outputStream != null) {
            CDUServerControl response = serverControl.acquireControl();
            // subtype 11 is the pong reply
            response.set(0, 0, -1, CDUServerControl.PONG);
            // Queued with the protocol version supplied to setOutput rather than the one
            // negotiated at login.
            serverControl.addPacket2(response, outputStream, outputProtocolVersion);
        } else {
            Log.logWarningTagged(logName, "sendPong(): Cannot send PONG back because output stream was never set.");
        }
    }

    /**
     * Returns true if key is correct, else false.
     */
    private boolean validateLogon2(final long key) {
        boolean validkey = false;
        // Without a monitor every key fails, so no client can log on.
        if (connectKeyMonitor == null) {
            Log.logInfoTagged(logName, "validateLogon(): Warning: connectKeyMonitor has not been set. REJECTING all logons!");
        } else {
            validkey = connectKeyMonitor.isValidKey(key);
        }
        return validkey;
    }

    /**
     * Creates appropriate Resource/media string
     */
    private final String buildResourceInfo(final VersionTag vt)
            throws Exception {
        // Both names come from the client's identifier: "client" yields "client.cdx" and
        // "client.exr", and the result reads "<codex version>,client.cdx,<hex
        // size>,client.exr,<hex size>", with 4096 written as 1000.
        String codexFName = vt.getIdentifier() + ".cdx";
        String resourceFName = vt.getIdentifier() + ".exr";
        StringBuffer dirName = new StringBuffer().append(resourceManager.getRootDir()).append('/');
        // remember the codex file name for later resource requests
        currentFileName = codexFName;
        // build resource info string
        stringBuilder.setLength(0);
        // Both sizes are looked up through getCodexSize, the resource file included.
        long codexSize = resourceManager.getCodexSize(codexFName);
        long resourceSize = resourceManager.getCodexSize(resourceFName);
        stringBuilder.append(resourceManager.getCodexVersion(codexFName));
        stringBuilder.append(",");
        stringBuilder.append(codexFName);
        stringBuilder.append(",");
        stringBuilder.append(Long.toHexString(codexSize));
        stringBuilder.append(",");
        stringBuilder.append(resourceFName);
        stringBuilder.append(",");
        stringBuilder.append(Long.toHexString(resourceSize));
        // The builder is shared and reset before each build, so no earlier text leaks into this
        // result.
        return stringBuilder.toString();
    }

    /**
     * Stores the output stream used to answer pings.
     */
    public void setOutput(final DataOutputStream output, final byte protocolVersion) {
        // Must be called before pings can be answered; until then sendPong2 only logs a warning.
        outputStream = output;
        outputProtocolVersion = protocolVersion;
    }

    public String getStats() {
        return "Not implemented";
    }

}
