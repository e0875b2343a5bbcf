package muse.util.comms;

import muse.net.CDUPacket;
import muse.util.Log;

/**
 * Sends each CDUPacket with the version and stream handed over by PacketSender.set().
 */
public final class CDUPacketSender extends PacketSender {

  private String logTag = null;

  /** Constructor saves logging tag to be used for log entries. */
  public CDUPacketSender(String logTag) {
    this.logTag = logTag;
  }  

  /** Fallback without a packet; only logs a warning and reports UNINITIALIZED. */
  public byte sendPacket() {
    Log.logWarningTagged(logTag, "WARNING: using default void parameter sendPacket() !!!");
    return PacketSender.UNINITIALIZED;
  }

  /**
   * Sends the contents of the given CDUPacket to the output stream.
   * @param packet the CDUPacket whose contents are to be serialized and sent.
   */
  public byte sendPacket(CDUPacket packet) {
    // Starts at 0, which equals PacketSender.SUCCESS, so a write that throws nothing reports
    // success.
    int retVal = 0;
    // A version byte above 0x7f is negative here and counts as uninitialized.
    if(out != null && outgoingProtocolVersion > 0) {
      try {
        packet.write(out, outgoingProtocolVersion);
        out.flush();
      } catch(Exception e) {
        Log.logWarningTaggedException(logTag,
            "sendPacket: Cannot send packet. Client [" + clientID + "] must have closed connection.", e);
// The finally block always clears out, even when close throws, so later sends report UNINITIALIZED
// until set() supplies a new stream.
try {out.close();}catch(Exception ex){out=null;return PacketSender.ERROR;} finally {out=null;}
        retVal = PacketSender.ERROR;
      }        
    } else {
      Log.logWarningTagged(logTag, "sendPacket: improperly initialized:\n" +
          "out=" + out + "  outgoingProtocolVersion=" + outgoingProtocolVersion);
      retVal = PacketSender.UNINITIALIZED;
    }
    return (byte)retVal;
  }

  /** Dummy implementation to satisfy Runnable requirement. */
  public void run() {}

}
