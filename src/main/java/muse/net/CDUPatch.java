/*
 * Carries the handshake for a patch connection in both directions. One set fills the request with
 * a version tag and connect key; the other fills the reply with a connection ID, an accepted flag
 * and a message. write and create move the same fields in the same order after the base header,
 * version tag first. Both refuse protocol versions whose low four bits are 0 or 1 by throwing
 * IOException, and the accessors read back what create decoded.
 */
package muse.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.util.DebugLog;
import muse.util.VersionTag;

public class CDUPatch extends CDUPacket 
{
  /**
   * Null until the connect set or create fills it; write needs it non-null.
   */
  private VersionTag versionTag = null;
  private int connectionID;
  private long connectKey;
  private boolean accepted;
  private String acceptMsg;
  
  public CDUPatch()
  {
    super(CDUConstants.PATCH);
  }

  public CDUPatch(boolean reliable)
  {
    super(CDUConstants.PATCH, reliable);
  }
  
  // set data for connect
  public final void set(VersionTag versionTag, long connectKey)
  {
    this.versionTag = versionTag;
    this.connectKey = connectKey;

    connectionID = 0;
    accepted = false;
    acceptMsg = "";

    cellID = 0;
    clientEID = 0;
    originatingEntity = 0;
    receivingEntity = 0;
  }
 
  // set data for connect ack
  public final void set(int connectionID, boolean accepted, String msg)
  {
    this.connectionID = connectionID;
    this.accepted = accepted;
    this.acceptMsg = msg;
    
    cellID = 0;
    clientEID = 0;
    originatingEntity = 0;
    receivingEntity = 0;
  }

  // Serialization methods 
  public final int getByteSize()
  {
    // The message term is writeUTF's two-byte length prefix plus one byte per char, which equals
    // the encoded size for chars 1 to 127; acceptMsg must be non-null here.
    return(47 + (acceptMsg.length() + 2));
  }
  
  public final void write(DataOutputStream os, byte version) throws IOException
  {
    super.write(os, version);

    switch(version & 0xf)
    {
      case 0:
      case 1:
        DebugLog.debugPrint("CDUPatch: incompatible client protocol version!");
        throw( new IOException("Incompatible client protocol version!"));

      default:
        versionTag.writeTo(os, version);
        os.writeInt(connectionID);
        os.writeLong(connectKey);
        os.writeBoolean(accepted);
        os.writeUTF(acceptMsg);
    }

    os.flush();
  }
  
  public final void create(DataInputStream is) throws IOException
  {
    super.create(is);

    switch(protocolVersion & 0xf)
    {
      case 0:
      case 1:
        DebugLog.debugPrint("CDUPatch: incompatible protocol version!");
        throw( new IOException("CDUPatch: incompatible protocol version!"));

      default:
        // A tag already held is reused, so reading into a recycled packet refills the same
        // VersionTag object.
        if(versionTag == null)
          versionTag = new VersionTag();

        versionTag.readFrom(is, protocolVersion);
        connectionID = is.readInt();
        connectKey = is.readLong();
        accepted = is.readBoolean();
        acceptMsg = is.readUTF();
    }
  }
  
  // Accessors
  public final VersionTag getVersionTag()
  {
    return versionTag;
  }
  
  public final int getConnectionID()
  {
    return connectionID;
  }
  
  public final long getConnectKey()
  {
    return connectKey;
  }
  
  public final boolean isAccepted()
  {
    return accepted;
  }
  
  public final String getAcceptMsg()
  {
    return acceptMsg;
  }
  
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    
    sb.append("CDUPatch: connectionID: ");
    sb.append(connectionID);
    sb.append("\n          isAccepted: ");
    sb.append(accepted);
    sb.append("\n          acceptMsg: ");
    sb.append(acceptMsg);
    
    return (new String(sb));
  }
}
