/*
 * Holds the address, port, load, user limit, connect key, admin port, world name and codex
 * checksum of one server. It encodes them as a binary record with the same field order and version
 * scheme as PatchServerInfo. write and read must stay in step field for field, populate sets every
 * field at once in wire order, and size reports the record's byte length.
 */
package muse.server.login;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.util.DebugLog;

/**
 * A data structure that contains world information.
 */
public class ResourceServerInfo implements ServerInfo {
    /**
     * Sent as the leading int of each record, and read stops on any value but 1.
     */
    private static final int VERSION = 1;

    public String ip;
    public int port;
    public int load;
    public int maxUsers;
    public int adminPort;
    public long reserved;
    public long connectKey;
    public String worldName;
    public long codexCrc;

    MuseServerConnection owner;

    public ResourceServerInfo() {
    }

    public final void write(DataOutputStream outStream)
        throws IOException {
        // Wire order is version, ip, port, maxUsers, load, connectKey, adminPort, reserved,
        // worldName, codexCrc.
        outStream.writeInt(VERSION);
        outStream.writeUTF(ip);
        outStream.writeInt(port);
        outStream.writeInt(maxUsers);
        outStream.writeInt(load);
        outStream.writeLong(connectKey);
        outStream.writeInt(adminPort);
        outStream.writeLong(reserved);
        outStream.writeUTF(worldName);
        outStream.writeLong(codexCrc);
    }

    public final void read(DataInputStream inStream)
        throws IOException {
        int version = inStream.readInt();
        if (version != 1 && version != VERSION) {
            DebugLog.fatal("Unsupported MuseServerInfo version! " +
                           "Old version is: " + version + ". " + "Aborting...");
            // Returning here leaves the earlier field values in place and the remaining bytes of
            // the record in the stream.
            return;
        }
        ip = inStream.readUTF();
        port = inStream.readInt();
        maxUsers = inStream.readInt();
        load = inStream.readInt();
        connectKey = inStream.readLong();
        adminPort = inStream.readInt();
        reserved = inStream.readLong();
        worldName = inStream.readUTF();
        codexCrc = inStream.readLong();
    }

    public final String getIp() {
        return (ip);
    }

    public final int getPort() {
        return (port);
    }

    /**
     * No entity id exists for this record kind, so callers always get -1.
     */
    public int getEid() {
        return ( -1);
    }

    public final void populate(String ip, int port, int maxUsers, int load,
                               long key, int adminPort, long reserved,
                               String worldName, long codexCrc) {
        this.ip = ip;
        this.port = port;
        this.load = load;
        this.maxUsers = maxUsers;
        this.connectKey = key;
        this.adminPort = adminPort;
        this.reserved = reserved;
        this.worldName = worldName;
        this.codexCrc = codexCrc;
    }

    public final int size() {
        int contentSize = worldName.length() + ip.length();
        int sizeAccum = contentSize + 4; //Length of contents + 4 for leaders
        sizeAccum += 44; //Fixed quantities
        return (sizeAccum);
    }

    public final String toString() {
        StringBuffer toReturn = new StringBuffer();
        toReturn.append("ResourceServerInfo:\n  world name: " + worldName +
                        "\n");
        toReturn.append("  ip: " + ip + "  port: " + port + "\n");
        toReturn.append("  load: " + load + "  maxUsers: " + maxUsers + "\n");
        toReturn.append("  connectKey: " + connectKey + "  adminPort: " +
                        adminPort + "\n");
        toReturn.append("  Codex CRC: " +
                        Long.toHexString(codexCrc).toUpperCase());
        return (toReturn.toString());
    }
}
