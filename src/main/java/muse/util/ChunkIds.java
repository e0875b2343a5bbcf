/*
 * Byte constants 0 to 13, then paired positive and negative codes, all implicitly public static
 * final as interface fields.
 */
package muse.util;

public interface ChunkIds {
  byte CODE_0 = 0x0000;
  byte CODE_1 = 0x0001;
  byte CODE_2 = 0x0002;
  byte CODE_3 = 0x0003;
  byte CODE_4 = 0x0004;
  byte CODE_5 = 0x0005;
  byte CODE_6 = 0x0006;
  byte CODE_7 = 0x0007;
  byte CODE_8 = 0x0008;
  byte CODE_9 = 0x0009;
  byte CODE_10 = 0x000A;
  byte CODE_11 = 0x000B;
  byte CODE_12 = 0x000C;
  byte CODE_13 = 0x000D;

  byte CODE_1_ALT = 0x0001;
  /**
   * The byte cast keeps only the low byte 0xFF of 0xFFFF, so the stored value is -1.
   */
  byte CODE_NEG1 = (byte) (-1 & 0xFFFF);
  byte CODE_2_ALT = 0x00002;
  byte CODE_NEG2 = (byte) (-2 & 0xFFFF);
  byte CODE_3_ALT = 0x0003;
  byte CODE_NEG3 = (byte) (-3 & 0xFFFF);
}
