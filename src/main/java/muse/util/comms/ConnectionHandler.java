package muse.util.comms;

import java.io.DataInputStream;
import java.net.Socket;

/**
 * Receives each byte a TCPConnection reads. TCPConnection ignores the return value of
 * onByteReceived, and onConnected does nothing unless overridden.
 */
public abstract class ConnectionHandler
{
  /**
   * Called by a TCPConnection when it is attached to a socket.
   *
   * @param socket Socket
   * @param dis DataInputStream
   * @param connectionId int
   * @param idleTime int
   * @param connection TCPConnection
   */
  public void onConnected(Socket socket,
                          DataInputStream dis,
                          int connectionId,
                          int idleTime,
                          TCPConnection connection)
  {
  }

  /**
   * Handles one byte read by a TCPConnection.
   *
   * @param byteBuf Object
   * @param currentByte byte
   * @return boolean
   */
  public abstract boolean onByteReceived(Object byteBuf, byte currentByte);

  /**
   * @return String describing the bandwidth used
   */
  public abstract String getStats();
}
