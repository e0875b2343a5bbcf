/*
 * Contract for objects writing themselves to, and reading themselves back from, data streams.
 */
package muse.util.serial;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface StreamSerializable {

  int VERSION = 1;

  void readFrom(DataInputStream inStream) throws IOException;

  void writeTo(DataOutputStream outStream) throws IOException;
}
