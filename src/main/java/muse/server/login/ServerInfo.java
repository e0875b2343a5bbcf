/*
 * Common contract for server description records: binary write and read, address and port, entity
 * id, and encoded size in bytes.
 */
package muse.server.login;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface ServerInfo {
    public void write(DataOutputStream out)
        throws IOException;

    public void read(DataInputStream in)
        throws IOException;

    public String getIp();

    public int getPort();

    public int getEid();

    public int size();
}
