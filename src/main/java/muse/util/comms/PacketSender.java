package muse.util.comms;

import java.io.DataOutputStream;

import muse.net.CDUPacket;

/**
 * Abstract base class of objects which send CDUPackets
 * over a data output stream. PacketSender objects are used
 * by a parent TCPConnection.
 */
public abstract class PacketSender implements Runnable, ExceptionAgent {
  /**
   * Result codes returned by sendPacket; TCPConnection closes itself only on ERROR.
   */
  public static final byte SUCCESS = 0;
  public static final byte UNINITIALIZED = 1;
  public static final byte ERROR = 2;

  protected DataOutputStream out = null;
  /**
   * PROTO_DEFAULT is positive, so before set() only a null stream keeps CDUPacketSender from
   * sending.
   */
  protected byte outgoingProtocolVersion = CommsConstants.PROTO_DEFAULT;
  protected int clientID = -1;

  private Thread ioThread;
  private ExceptionAgent exceptionAgent;

  /**
   * Called by TCPConnection to set the output stream and protocol version,
   * and to provide the client ID for debugging purposes.
   * 
   * @param out  the stream to which packets should be sent.
   * @param version  the protocol version to be used when sending packets.
   * @param clientID   a unique identifier assigned to the client.
   */
  public void set(DataOutputStream out, byte version, int clientID) {
    // A zero version only prints a stack trace; it is still stored, and CDUPacketSender then
    // refuses to send.
    if(version == 0) {
      (new Throwable()).printStackTrace();
    }
    this.out = out;
    this.outgoingProtocolVersion = version;
    this.clientID = clientID;
  }

  public void onException(Exception e, ExceptionAgent info)
  {
    // Without a registered parent the exception is dropped.
    if(exceptionAgent != null) exceptionAgent.onException(e, info);
  }

  public void registerParentExceptionAgent(ExceptionAgent exAgent)
  {
    exceptionAgent = exAgent;
  }

  /** Takes the given CDUPacket and serializes its contents over the output stream. */
  public abstract byte sendPacket(CDUPacket packet);

  /** Closes the data output stream and releases the reference for GC. */
  public void close() {
    // out is null afterwards in every case; closing an already cleared sender throws inside the
    // try and just returns.
    try{out.close();}catch(Exception ex){return;} finally{out=null;}
  }

}
