/*
 * Carries control messages between servers, with the subtype choosing the payload. The three info
 * subtypes carry a ServerInfo that writes and reads itself, and create builds the concrete class
 * matching the subtype. PLAYER_CONNECT carries an IP, a username and a player EID, followed by the
 * PLAYER_DISCONNECT fields. The remaining subtypes, WORLD_INFO_ACK, PING and PONG among them,
 * carry only the base header.
 */
package muse.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.server.login.PatchServerInfo;
import muse.server.login.ResourceServerInfo;
import muse.server.login.ServerInfo;
import muse.server.login.WorldServerInfo;

public class CDUServerControl  extends CDUPacket
{
  //sent from World Servers
  public static final byte WORLD_INFO = 1;
  public static final byte WORLD_INFO_ACK = 21;
  //sent from Patch Servers
  public static final byte PATCH_INFO = 2;
  //sent from Resource Servers
  public static final byte RESOURCE_INFO = 3;
  public static final byte PLAYER_CONNECT = 4;
  public static final byte PLAYER_DISCONNECT = 5;
  //various ping/pong
  public static final byte PING = 10;
  public static final byte PONG = 11;

  /**
   * Must be set before write for an info subtype; create replaces it with a new object each time
   * such a packet is read.
   */
  public ServerInfo infoData;
  public long sessionID;
  public int eventType;
  public int userIP;
  public String username;
  public int playerEID;

  public CDUServerControl()
  {
    super(CDUConstants.SCONTROL);
  }

  public CDUServerControl(boolean reliable)
  {
    super(CDUConstants.SCONTROL, reliable);
  }
  
  public void set(int originatingEntity, int receivingEntity, int cellID,
                   byte subType)
  {
    this.originatingEntity = originatingEntity;
    this.receivingEntity = receivingEntity;
    this.cellID = cellID;
    this.subType = subType;
 }
  
  // Serialization methods 
  public final int getByteSize()
  {
    int size = 24;
    switch(subType)
    {
      case CDUServerControl.WORLD_INFO:
      case CDUServerControl.PATCH_INFO:
      case CDUServerControl.RESOURCE_INFO: 
        // The ServerInfo reports its own size, so new info kinds need no change here.
        size = size + infoData.size();
        break;

      case CDUServerControl.PLAYER_CONNECT:
        // Example: username "bob" gives 24 + 4 + 2 + 3 + 4 = 37, and the fall-through adds 8 + 4
        // for sessionID and eventType, 49 in all; a disconnect alone is 36.
        size = size + 4 + 2 + username.length() + 4;
        // falls through: a connect also carries the disconnect fields
      case CDUServerControl.PLAYER_DISCONNECT:
        size = size + 8 + 4;
    }

    return size;
  }
  
  public final void write(DataOutputStream os, byte version) throws IOException
  {
    super.write(os, version);
    
    switch(subType)
    {
      case CDUServerControl.WORLD_INFO:
      case CDUServerControl.PATCH_INFO:
      case CDUServerControl.RESOURCE_INFO: 
        infoData.write(os);
        break;

      // The order IP, username, EID, then session and event must match create exactly, as nothing
      // on the wire marks field boundaries.
      case CDUServerControl.PLAYER_CONNECT:
        os.writeInt(userIP);
        os.writeUTF(username);
        os.writeInt(playerEID);
        // falls through

      case CDUServerControl.PLAYER_DISCONNECT:
        os.writeLong(sessionID);
        os.writeInt(eventType);
    }
    os.flush();
  }
  
  public final void create(DataInputStream is) throws IOException
  {
    super.create(is);

    switch(subType)
    {
      case CDUServerControl.WORLD_INFO:
        infoData = new WorldServerInfo();
        infoData.read(is);
        break;

      case CDUServerControl.PATCH_INFO:
        infoData = new PatchServerInfo();
        infoData.read(is);
        break;

      case CDUServerControl.RESOURCE_INFO: 
        infoData = new ResourceServerInfo();
        infoData.read(is);
        break;

      case CDUServerControl.PLAYER_CONNECT:
        userIP = is.readInt();
        username = is.readUTF();
        playerEID = is.readInt();
        // falls through

      case CDUServerControl.PLAYER_DISCONNECT:
        sessionID = is.readLong();
        eventType = is.readInt();
    }
  }
  
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    // Only the header is printed; payload fields are left out.
    sb.append("CDUServerControl : ");
    sb.append(super.toString());

    return (new String(sb));
  }
}
