package muse.util.pool;

import java.net.DatagramPacket;

import muse.util.ObjectFifo;

public class DatagramPool
{
  private static ObjectFifo pool;

  private static final int POOL_SIZE = 200;
  private static final int BUFFER_SIZE = 200;

  // the port marks whether a datagram is in the pool or handed out
  private static final int FREE_PORT = 32767;
  private static final int LOCKED_PORT = 32766;

  public DatagramPool()
  {
    // Each construction replaces the shared static pool with 200 fresh 200-byte datagrams.
    pool = new ObjectFifo(POOL_SIZE);
    byte[] buffer = null;
    for (int i = 0; i < POOL_SIZE; i++)
    {
      buffer = new byte[BUFFER_SIZE];
      DatagramPacket dp = new DatagramPacket(buffer, BUFFER_SIZE);
      dp.setPort(FREE_PORT);
      pool.enqueue(dp);
    }
  }

  /**
   * Aqcuires the next available datagram from the pool.
   * @return A DatagramPacket ready for incoming data, or null if
   * there are no available datagrams.
   */
  public static DatagramPacket acquire()
  {
    // Returns null once every datagram is handed out.
    DatagramPacket p = (DatagramPacket) pool.dequeue();
    if (p != null)
    {
      p.setPort(LOCKED_PORT);
    }
    return p;
  }

  public static void release(DatagramPacket p)
  {
    // Restores the full buffer length so the next receive can use all 200 bytes.
    p.setLength(BUFFER_SIZE);
    // A packet already marked free is not queued a second time.
    if(p.getPort() != FREE_PORT)
    {
      p.setPort(FREE_PORT);
      pool.enqueue(p);
    }
  }

}
