/*
 * Shared comms constants: protocol version bytes with their accepted bounds, a queue-size cap of
 * 100,000 and an idle timeout.
 */
package muse.util.comms;

public interface CommsConstants
{
  // protocol versions
  public static final byte PROTO_V1 = 0x01;
  public static final byte PROTO_V2 = 0x02;
  public static final byte PROTO_V3 = 0x03;
  public static final byte PROTO_V4 = 0x04;
  public static final byte PROTO_V5 = 0x05;
  public static final byte PROTO_V25 = 0x19;

  public static final byte PROTO_DEFAULT = 0x15;
  public static final byte PROTO_MAX     = 0x4f;
  public static final byte PROTO_MIN     = PROTO_V1;

  public static final int MAX_QUEUE_SIZE = 1000 * 100;
  /**
   * Five minutes, in milliseconds.
   */
  public static final long IDLE_TIMEOUT_MS = 5 * 60 * 1000;
}
