/*
 * Writes objects to a byte stream by reflection, emitting each declared field of the object's
 * class in name order, either as a fixed-width big-endian primitive or as a length-prefixed
 * modified UTF-8 string. writeVector writes a count and then passes each element to writeFields.
 * The resulting byte layout is what ReflectiveDataInput.readFields expects.
 */
package muse.util.serial;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import muse.util.DebugLog;

public class ReflectiveDataOutput extends DataOutputStream  {

  public ReflectiveDataOutput() { super(null); }

  public ReflectiveDataOutput(OutputStream out) { super(out); }

  /**
   * Replaces the wrapped stream so one instance can be reused; after the no-argument constructor
   * it must be called before any write.
   */
  public final void setOut(OutputStream out) { this.out = out; }

  /**
   * Writes the size first, then each element's fields. Every element must share the first
   * element's class; on a mismatch it logs and throws an IOException, with the count already written.
   */
  public final void writeVector(Vector v)
  throws IOException, IllegalAccessException {
    writeInt(v.size());
    if (v.size() == 0)
      return;
    // The first element's exact class is the reference; a subclass counts as a mismatch because
    // the check compares Class objects with !=.
    Class testClass = v.elementAt(0).getClass();
    for (int i = 0; i < v.size(); i++) {
        if (v.elementAt(i).getClass() != testClass) {
          DebugLog.warnWithException(
            "Error writing the vector, the vector contains elements " +
            "that are not of the same class.",
            new Throwable());
          throw new IOException(
            "Vector elements are not all of the same class.");
        }
        writeFields(v.elementAt(i));
    }
  }

  public final void writeString(String value) throws IOException {
    writeUTF(value);
  }

  /** The bytes writeUTF writes for the string, not counting its 2-byte length. */
  public static int utfLength(String s) {
    int n = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Modified UTF-8 uses one byte only for 0x01 through 0x7F, so char 0 falls to the two-byte
      // case; for a (0x61), é (0xE9) and € (0x20AC) this gives 1 + 2 + 3 = 6.
      if (c >= 0x0001 && c <= 0x007F) {
        n += 1;
      } else if (c > 0x07FF) {
        n += 3;
      } else {
        n += 2;
      }
    }
    return n;
  }

  public final void writeFields(Object target)
  throws IOException, IllegalAccessException {
    Class c = target.getClass();
    String cname = c.getName();
    Field[] fields = c.getDeclaredFields();
    // Sort the fields so they will always be in the same order
    Arrays.sort(fields,FieldNameComparator.getInstance());
    for (int i = 0; i < fields.length; i++) {
      Class t = fields[i].getType();
      if (t.isPrimitive()) {
        if (t == Boolean.TYPE)
          writeBoolean(fields[i].getBoolean(target));
        else if (t == Character.TYPE)
          writeChar(fields[i].getChar(target));
        else if (t == Byte.TYPE)
          writeByte(fields[i].getByte(target));
        else if (t == Short.TYPE)
          writeShort(fields[i].getShort(target));
        else if (t == Integer.TYPE)
          writeInt(fields[i].getInt(target));
        else if (t == Long.TYPE)
          writeLong(fields[i].getLong(target));
        else if (t == Float.TYPE)
          writeFloat(fields[i].getFloat(target));
        else if (t == Double.TYPE)
          writeDouble(fields[i].getDouble(target));
      } else {
        // Non-primitive fields that are not String are fetched but write no bytes, so they do not
        // survive a round trip.
        Object f = fields[i].get(target);
        if (t.getName().equals("java.lang.String")) {
          // A null String is written as an empty string so the reader always finds a length
          // prefix; it reads back as "".
          if (f == null)
            writeUTF("");
          else
            writeUTF((String)f);
        }
      }
    }
  }
}
