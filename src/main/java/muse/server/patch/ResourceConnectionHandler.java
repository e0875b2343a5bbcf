/*
 * Serves resource file data to one TCP client in chunks. Each incoming packet type is routed
 * through onByteReceived. A RESOURCE_CONNECT packet is checked against ConnectKeyMonitor and
 * answered with an ack carrying the CRC of resource.cdx, and RESOURCE_REQUEST packets are served
 * only after an accepted logon. A request names a resource and a byte offset; the handler takes
 * the cached entry from ResourceManager, copies at most the requested length into a shared
 * 100000-byte buffer, and replies with a CDUResource saying whether more bytes remain. onConnected
 * must run before any packet arrives, since it supplies the input stream and the TCPConnection
 * that every handler uses.
 */
package muse.server.patch;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;

import muse.jni.utility.Utility;
import muse.net.CDUConstants;
import muse.net.CDUPacket;
import muse.net.CDUResource;
import muse.net.CDUResourceConnect;
import muse.net.CDUResourceRequest;
import muse.util.DebugLog;
import muse.util.FileCrc;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.comms.ConnectionHandler;
import muse.util.comms.TCPConnection;
import muse.util.pool.PacketFactory;

class ResourceConnectionHandler extends ConnectionHandler
{
  // Member Data
  private RandomAccessFile                   cacheFile;
  /**
   * Media directory plus a trailing slash; resource.cdx is read from here.
   */
  private String                             baseDirectory;
  private DataInputStream                    input;
  private DataOutputStream                   output;
  private Socket                             socket;
  private int                                connectionId;
  private byte                               outputProtocolVersion;
  /**
   * Sized to the connection's maximum packet length in onConnected.
   */
  private byte[]                             payloadBuffer;
  private int                                bufferSize;
  private ConnectKeyMonitor                  connectKeyMonitor;
  private TCPConnection                      connectionHandler;
  private String                             logTag;
  private ResourceManager                    resourceManager;
  /**
   * Computed on the first accepted logon and reused for all later ones on this handler.
   */
  private String                             resourceCrc = null;  // Stores the hex CRC value
  private String                             userName;
  private String                             resourceName;
  /**
   * Holds one outgoing chunk. Its length, 100000, is also the upper bound accepted for a client's
   * requested chunk size.
   */
  private byte[]                             readBuffer;
  /**
   * Zero-length payload used for not-found, out-of-range and illegal replies.
   */
  private byte[]                             emptyBuffer;
  /**
   * requestCount, maxPacketSize and totalBytesServed count only requests that returned data from a
   * found resource; getStats reads them.
   */
  private int                                requestCount;
  private int                                maxPacketSize;
  private int                                totalBytesServed;
  private FileCrc                            crc;
  /**
   * Gate for RESOURCE_REQUEST packets; reset on each new connection and set only when a logon ack
   * is built successfully.
   */
  private boolean                            loggedOn = false;



  public ResourceConnectionHandler(ResourceManager resourceManager,
                                   ConnectKeyMonitor connectKeyMonitor)
  {
    initialize(resourceManager, connectKeyMonitor);
  }

  
  /**
   * Buffers and counters are allocated here once; per-connection state is supplied later by
   * onConnected.
   */
  private void initialize(ResourceManager resourceManager,
                           ConnectKeyMonitor connectKeyMonitor)
  {
    this.resourceManager = resourceManager;
    this.connectKeyMonitor = connectKeyMonitor;
    baseDirectory = MediaLocation.getMediaDir() + "/";
    crc = new FileCrc();
    readBuffer = new byte[100000];
    emptyBuffer = new byte[0];
    requestCount = 0;
    maxPacketSize = 0;
    totalBytesServed = 0;

  }
  
  /**
   * Must precede any onByteReceived call, because it supplies the input stream that packets are
   * parsed from and the TCPConnection used to reply and drop. It also clears loggedOn, so each new
   * connection must log on again.
   */
  public void onConnected(Socket socket, DataInputStream dis, int connectionId, int maxPacketLength, TCPConnection from)
  {
    this.socket        = socket;
    this.input         = dis;
    this.connectionId  = connectionId;
    this.connectionHandler = from;
    this.bufferSize    = maxPacketLength;
    payloadBuffer      = new byte[this.bufferSize];
    loggedOn           = false;
    if(connectionHandler != null)
      setLogPrefix(connectionHandler.getLogTag());
  }
  
  
  public final void setUserName(String userName)
  {
    this.userName = userName;
  }


  public final void setLogPrefix(String logPrefix)
  {
    logTag = logPrefix;
  }


  // Received a CDUPacket
  public boolean onByteReceived(Object sender, byte dataType)
  {
    // Returns false when the connection was dropped or a packet could not be parsed, and true when
    // a reply was sent.
    switch(dataType)
    {
      case CDUConstants.RESOURCE_CONNECT:
        // Attempted login request
        return handleLogonRequest();

      case CDUConstants.RESOURCE_REQUEST:
        // Core client has requested a resource.
        if(!loggedOn)
        {
          // A request before an accepted logon drops the connection instead of getting a reply.
          connectionHandler.dropConnection("Resource requested before logon. Closing connection.");
          return false;
        }
        return handleResourceRequest3();

      default:
        // Client sending bad packets.
        Log.logInfoTagged(logTag, "Connection " + connectionId + " IP [" + socket.getInetAddress() + "] sent illegal " + "CDUPacket type.");
        connectionHandler.dropConnection("Client sending bad packets. Closing connection for security reasons.");
    }
    return false;
  }


  // Our main login method
  private boolean handleLogonRequest()
  {
    // Create our login packet
    CDUResourceConnect connect;
    CDUResourceConnect ack;
    boolean            success;
    long               connectKey;
    // Reset to the server's default version before parsing, then replaced by the version the
    // client declares in its connect packet.
    connectionHandler.setProtocolVersion(CDUPacket.PROTOCOL_VERSION);
    connect = (CDUResourceConnect) PacketFactory.getPacket(CDUConstants.RESOURCE_CONNECT);

    try
    {
      connect.create(input);
      connectionHandler.setProtocolVersion(connect.protocolVersion);
    }
    catch(IOException ioe)
    {
      Log.logWarningTaggedException(logTag, "Error creating CDUResourceConnect packet from " + "incoming stream.", ioe);
      connectionHandler.close();
      return false;
    }

    // Now validate the connect key.
    connectKey = connect.getConnectKey();
    success = validateLogon(connectKey);
    // Cleared before the ack is built, so a failure in getResourceCrc leaves the connection logged
    // off.
    loggedOn = false;
    // Build our ack packet
    ack = (CDUResourceConnect) PacketFactory.getPacket(CDUConstants.RESOURCE_CONNECT);
    ack.reservedLength = 0;
    ack.reservedBuffer = null;

    if(success)
    {
      try
      {
        Log.logInfoTagged(logTag, "Connection [" + connectionId + "] logon ACCEPTED.");
        // On success the ack carries the resource.cdx CRC as uppercase hex.
        ack.set(1, true, getResourceCrc());
        loggedOn = true;
      }
      catch(Exception e)
      {
        // If the CRC cannot be computed, the client gets a refusal carrying the exception message,
        // and loggedOn stays false.
        ack.set(0, false, e.getMessage());
        Log.logWarningTaggedException(logTag, "handleLoginRequest(): could not set ACK packet.", e);
      }

    }
    else
    {
      ack.set(0, false, "BAD_PASSWORD");
      Log.logInfoTagged(logTag, "Connection [" + connectionId + "] logon REJECTED - invalid key.");
    }

    // Send it on out; the connection stays open whether or not the logon was accepted.
    connectionHandler.sendPacket(ack);
    // True even for a rejected key: the ack is sent and the connection stays open, but further
    // requests are dropped until a logon succeeds.
    return true;
  }


  /**
   * Serves one chunk of a resource. volume is a byte offset into the cached data and maxDataSize
   * is the chunk length. The reply carries the bytes, the matching CRC, a flag that is false when
   * more bytes remain, and the count of bytes still left after this chunk.
   */
  private boolean handleResourceRequest3()
  {

    CacheEntry       ce = null;
    int              resIndex = 0; 
    String           resname = "";
    long             normalSize, compressedSize;
    int              requestedVolume;
    int              requestedLength;
    int              volSize = 100000;
    int              startAt, endAt;
    int              bytesToWrite;
    long             elapsedTime = Utility.getTime();

    CDUResourceRequest command;
    CDUResource 	 fileData;

    command = (CDUResourceRequest) PacketFactory.getPacket(CDUConstants.RESOURCE_REQUEST);

    try {
      command.create(input);
    } catch (IOException ioe) {
      Log.logWarningTaggedException(logTag, "Error creating CDUResourceRequest packet from incoming stream.", ioe);
      connectionHandler.close();
      return false;
    }
    requestedVolume = command.volume;
    requestedLength = command.maxDataSize;
    // The requested volume is the offset into the resource data; the requested
    // length limits how much is sent back.
    if(requestedLength <= 0 || requestedLength > readBuffer.length || (command.protocolVersion & 0x0f) <= 4)
    {
      // Client passed a bad value for the packet length.
      Log.logWarningTagged(logTag, "ResourceServerPacketHandler.handleResourceRequest: " + "client requested invalid packet length " + requestedLength);
      // Any length that is zero or less, larger than readBuffer, or sent with a protocol version
      // whose low four bits are 4 or less is replaced by 100000, the full readBuffer size.
      requestedLength = 100000;
    }
    startAt = requestedVolume;
    // Last byte index this request may cover: offset 40000 with length 40000 gives 79999.
    endAt = startAt + (requestedLength - 1);
    fileData = (CDUResource) PacketFactory.getPacket(CDUConstants.RESOURCE);
    fileData.reservedLength = 0;
    fileData.reservedBuffer = null;

    switch(command.subType)
    {
    case CDUResourceRequest.RESOURCE:
      
      if(resourceManager != null) {
        resIndex = 0;
        // Both index arguments are 0.
        ce = resourceManager.fetchFromProvider(command.resName, resIndex, resIndex);
      } else {
        ce = null;
        Log.logWarningTagged(logTag, "A CDUResourceRequest was asked from Login Server? ResourceManager was not set [null]");
      }

      if(ce == null) // stop the presses!
      {
        // Return an invalid resource response here
        fileData.setResInfo(command.resName, emptyBuffer, 0, false, 0L, true, requestedVolume, 0, command.resName + " does not exist on server.", false);
      }
      else if(startAt < 0 || startAt > (ce.compressedLength == 0 ? ce.normalLength : ce.compressedLength))
      {
        // The offset is checked against the compressed length when the entry is compressed,
        // otherwise against the normal length. An offset equal to that length passes and yields a
        // zero-byte final chunk.
        fileData.setResInfo(command.resName, emptyBuffer, 0, false, 0L, true, requestedVolume, 0, command.resName + " volume out of range.", false);
      }
      else
      {
    	  
        /*
         * Copy the data from the cache and reconstruct the CDUResource packet
         */
        String resPath = resourceManager.getResourcePath(command.resName);
    	  
        // A compressedLength of 0 marks an uncompressed entry; compressed entries send compressed
        // bytes with the compressed CRC and true as the last argument.
        if(ce.compressedLength == 0)   // file is not compressed.
        {
    	  normalSize = ce.normalLength;
    	  bytesToWrite = (int)normalSize - startAt;
	          
    	  // Example with a 100000-byte uncompressed file and length 40000: offset 0 gives endAt
    	  // 39999, so 40000 bytes are sent and 60000 are left. Offset 40000 sends 40000 and leaves
    	  // 20000. Offset 80000 gives endAt 119999, so the else branch sends the last 20000 bytes
    	  // with 0 left.
    	  if(normalSize > endAt) // have to split up the info
          {
            if(bytesToWrite > requestedLength) // can't write more than asked
              bytesToWrite = requestedLength;
              
            System.arraycopy(ce.cachedData, startAt, readBuffer, 0, bytesToWrite);
            fileData.setResInfo(command.resName, readBuffer, bytesToWrite, true, ce.getRealCrc(), false, requestedVolume, (int)normalSize - bytesToWrite - startAt, resPath, false);
          }
          else  // file info fits in one packet, no offset
          {
	                  // Here size minus startAt is at most requestedLength - 1, so the copy fits
	                  // in readBuffer without clamping.
	                  System.arraycopy(ce.cachedData, startAt, readBuffer, 0, bytesToWrite);
	                  fileData.setResInfo(command.resName, readBuffer, bytesToWrite, true, ce.getRealCrc(), true, requestedVolume, 0, resPath, false);
	              }
	          }
	          else // file is compressed
	          {
	              compressedSize = ce.compressedLength;
	              bytesToWrite = (int)compressedSize - startAt;
                if(compressedSize > endAt) // have to split up the info
                {
                  if(bytesToWrite > requestedLength) // can't write more than asked
                    bytesToWrite = requestedLength;

                  System.arraycopy(ce.cachedData, startAt, readBuffer, 0, bytesToWrite);
		          fileData.setResInfo(command.resName, readBuffer, bytesToWrite, true, ce.getCompressedCrc(), false, requestedVolume, (int)compressedSize - bytesToWrite - startAt, resPath, true);
	              }
	              else  // file info fits in one packet, no offset
	              {
		          System.arraycopy(ce.cachedData, startAt, readBuffer, 0, bytesToWrite);
		          fileData.setResInfo(command.resName, readBuffer, bytesToWrite, true, ce.getCompressedCrc(), true, requestedVolume, 0, resPath, true);
	              }
          }
          // Things to do here
          // 1) Record this request in the logging
          // 2) Increment the statistics for this command.
          requestCount++;
          // bytesToWrite is the chunk just sent, so totalBytesServed sums chunk sizes, not whole
          // files.
          totalBytesServed += bytesToWrite;

          if(bytesToWrite > maxPacketSize)
            maxPacketSize = bytesToWrite;

          Log.logInfoTagged(logTag, "handleResourceRequest(): " + "connection[" + connectionId + "] " + "requested " + command.resName + " " + "vol: " + requestedVolume);
      }
      break;

    default:
      Log.logInfoTagged(logTag, "handleResourceRequest(): " + "connection[" + connectionId + "] made an illegal request.");
      // Any subType other than RESOURCE gets an empty reply named "Illegal Request", and the
      // connection stays open.
      fileData.resName = "Illegal Request";
      fileData.setResource(emptyBuffer, 0);

      try
      {
        if(cacheFile != null)
        {
          cacheFile.close();
          cacheFile = null;
        }
      }
      catch(Exception e)
      {
      }
    }

    // Attach the request timestamp plus the time spent handling the request.
    fileData.timeStamp = command.timeStamp + (Utility.getTime() - elapsedTime);
    // Once the request has been parsed, every branch, including not-found and illegal requests,
    // ends with exactly one reply packet.
    connectionHandler.sendPacket(fileData);
    return true;
  }


  /**
   * Key checking is left entirely to ConnectKeyMonitor.
   */
  private boolean validateLogon(long key)
  {
    return connectKeyMonitor.isValidKey(key);
  }


  /**
   * The CRC is computed once per handler and cached. If computing it fails, the field stays null,
   * so the next logon tries again. Formatting example: a CRC of 255 becomes "FF".
   */
  private final String getResourceCrc() throws Exception
  {
    // Return the CRC32 of the resource.cdx file, and store as string
    if(resourceCrc == null)
    {
      try
      {
        resourceCrc = Long.toHexString(crc.computeCrc(baseDirectory + "resource.cdx")).toUpperCase();
      }
      catch(Exception e)
      {
        Log.logFatalTaggedException(logTag, "Could not calculate the CRC32 of the resource.cdx file!", e);
        DebugLog.fatalWithException("Could not calculate the CRC32 of the resource.cdx file!", e);
        throw e;
      }

    }
    return resourceCrc;
  }


  public void setOutput(DataOutputStream output, byte protocolVersion)
  {
    this.output = output;
    this.outputProtocolVersion = protocolVersion;

  }  // setOutput()


  /**
   * Average bytes per served chunk, then the largest chunk, as "avg/max": chunks of 40000, 40000
   * and 20000 give "33333.332/40000". With no requests the average is 0.0.
   */
  public String getStats()
  {
    float count = 0.0f;

    if(requestCount > 0)
      count = (float) totalBytesServed / requestCount;

    return "" + count + "/" + maxPacketSize;
  }

}
