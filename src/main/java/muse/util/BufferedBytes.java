/*
 * A byte output stream that starts with 5000 bytes of room and exposes its live backing array.
 */
package muse.util;

import java.io.ByteArrayOutputStream;

public class BufferedBytes extends ByteArrayOutputStream
{
  public BufferedBytes()
  {
    super( 5000 );
  }

  public byte[] getBuffer()
  {
    // The array can be longer than size(), so only the first size() bytes hold written data.
    return buf;
  }
}
