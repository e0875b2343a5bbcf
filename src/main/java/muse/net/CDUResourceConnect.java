/*
 * Carries the handshake for a resource connection. The client-side set fills in a connect key; the
 * server-side set fills in a connection ID, an accepted flag and a message. write and create move
 * the same four fields in the same order after the base header, with no version check on either
 * side.
 */
package muse.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CDUResourceConnect  extends CDUPacket
{
  private int connectionID;
  private long connectKey;
  private boolean accepted;
  private String acceptMsg;
  
  public CDUResourceConnect()
  {
    super(CDUConstants.RESOURCE_CONNECT);
  }

  public CDUResourceConnect(boolean reliable)
  {
    super(CDUConstants.RESOURCE_CONNECT, reliable);
  }
  
  // set data for client connect
    public final void set(long connectKey)
    {
        this.connectKey = connectKey;
        connectionID = 0;
        accepted = false;
        // Starting acceptMsg as an empty string lets getByteSize and writeUTF, which both need a
        // non-null message, work for the request.
        acceptMsg = "";
        
        clientEID = 0;
        originatingEntity = 0;
        receivingEntity = 0;
    }
  
  // set data for server connect ack
    public final void set(int connectionID, boolean accepted, String msg)
    {
        this.connectionID = connectionID;
        this.accepted = accepted;
        this.acceptMsg = msg;
        
        clientEID = 0;
        originatingEntity = 0;
        receivingEntity = 0;
    }
    
    // Serialization methods 
  public final int getByteSize()
  {
    // 37 is 13 payload bytes for the int, long and boolean plus the 24 that the other packets here
    // count for the header; the message adds writeUTF's two-byte prefix plus one byte per char.
    return(37 + (acceptMsg.length() + 2));
  }
  
    public final void write(DataOutputStream os, byte version) throws IOException
    {
        super.write(os, version);
        
        os.writeInt(connectionID);
        os.writeLong(connectKey);
        os.writeBoolean(accepted);
        os.writeUTF(acceptMsg);
        
        os.flush();
    }
    
    public final void create(DataInputStream is) throws IOException
    {
        super.create(is);
        
        // Every protocol version takes the default branch, so the fields are read the same way
        // whatever version the header carries.
        switch (protocolVersion & 0xf)
        {
            default:
                connectionID = is.readInt();
                connectKey = is.readLong();
                accepted = is.readBoolean();
                acceptMsg = is.readUTF();
        }
    }
  
  // Accessors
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
    
    sb.append("CDUResourceConnect: connectionID: ");
    sb.append(connectionID);
    sb.append("\n          isAccepted: ");
    sb.append(accepted);
    sb.append("\n          acceptMsg: ");
    sb.append(acceptMsg);
    
    return (new String(sb));
  }
}
