/*
 * Describes one world server: name, address, TCP and UDP ports, load, user counts, entity id and
 * private-game settings. It has two encodings: a versioned binary record whose read mirrors write
 * field for field, and a pipe-separated text line built by toProtocolString. setOwner links this
 * record and its MuseServerConnection in both directions. The state value is kept only in memory
 * and is not part of either encoding.
 */
package muse.server.login;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.util.DebugLog;
import muse.util.serial.ReflectiveDataOutput;

/**
 * Helper class for world connection between muse server and muse
 * login server
 */
public class WorldServerInfo implements ServerInfo {
    /**
     * A reference to the MuseServerConnection object (a Thread) for this
     * particular MUSE Server.
     */
    private MuseServerConnection owner;

    /**
     * Written as a short, and read rejects any other value.
     */
    private static final short VERSION = 1;
    public String worldName;
    public String spare;
    public String ip;
    public int port, udpPort;
    public int maxUsers;
    public int load;
    public int currentUsers;
    public int eid; //Entity ID for the world,
    /**
     * The three optional strings start empty and their setters ignore null, so writeUTF always
     * gets a string for them.
     */
    public String userGameName = "";
    public boolean isPrivate = false;
    public String privatePassword = "";
    
    public String toString() {
        StringBuffer toReturn = new StringBuffer();
        toReturn.append("World name:" + worldName + " World Server EID: " + eid + "\n");
        toReturn.append("World server IP: " + ip + " Port: " + port + " UDP port: " + udpPort + "\n");
        toReturn.append("Maximum number of users allowed: " + maxUsers + " Current number of users connected: " + currentUsers + "\n");
        toReturn.append("User game name: " + userGameName + "\n");
        toReturn.append("Is game private: " + isPrivate + " Private game password: " + privatePassword);
        return(toReturn.toString());
    }

    /**
     * Serialize for the protocol for client/login server
     * communication
     */
    public String toProtocolString() {
        String isPrivateString = "f";
        if (isPrivate) {
            isPrivateString = "t";
        }
        StringBuffer toReturn = new StringBuffer();
        // ip|worldName|currentUsers|maxUsers|userGameName|isPrivate|privatePassword
        toReturn.append(ip + "|" + worldName + "|" + currentUsers + "|" + maxUsers + "|" + userGameName + "|" + isPrivateString + "|" + privatePassword);
        return(toReturn.toString());
    }
    
    public final void write(DataOutputStream out)
        throws IOException {
        out.writeShort(VERSION);
        out.writeUTF(worldName);
        out.writeUTF(ip);
        out.writeInt(port);
        out.writeInt(udpPort);
        out.writeInt(load);
        out.writeInt(currentUsers);
        out.writeInt(maxUsers);
        out.writeInt(eid);
        out.writeUTF(userGameName);
        out.writeBoolean(isPrivate);
        out.writeUTF(privatePassword);
    }

    public final void read(DataInputStream in)
        throws IOException {
        short version = in.readShort();
        if (version != VERSION) {
            DebugLog.fatal("Invalid WorldServerInfo version");
            // On a mismatch, the other fields keep their old values and the rest of the record
            // stays unread.
            return;
        }
        worldName = in.readUTF();
        ip = in.readUTF();
        port = in.readInt();
        udpPort = in.readInt();
        load = in.readInt();
        currentUsers = in.readInt();
        maxUsers = in.readInt();
        eid = in.readInt();
        userGameName = in.readUTF();
        isPrivate = in.readBoolean();
        privatePassword = in.readUTF();
    }

    final MuseServerConnection getOwner() {
        return (owner);
    }

    final void setOwner(MuseServerConnection owner) {
        this.owner = owner;
        // Registers this info on the connection as well, so owner must not be null.
        owner.setServerInfo(this);
    }

    public int getPort() {
        return (port);
    }

    public int getUdpPort() {
        return (udpPort);
    }
    
    public String getIp() {
        return (ip);
    }

    public int getEid() {
        return (eid);
    }
    
    public final int size() {
        int contentSize = ReflectiveDataOutput.utfLength(worldName) + ReflectiveDataOutput.utfLength(ip) +
            ReflectiveDataOutput.utfLength(userGameName) + ReflectiveDataOutput.utfLength(privatePassword);
        // The 8 is four 2-byte UTF length prefixes, and the 27 is the short version (2), six ints
        // (24) and the boolean (1).
        int sizeAccum = contentSize + 8; //Length of contents + 8 for leaders
        sizeAccum += 27; //Fixed quantities
        return (sizeAccum);
    }

    public void setUserGameName(String userGameName) {
        if (userGameName != null) {
            this.userGameName = userGameName;
        }
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public void setPrivatePassword(String privatePassword) {
        if (privatePassword != null) {
            this.privatePassword = privatePassword;
        }
    }
    
    private int state;

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
