/*
 * Rebuilds objects from a byte stream by reflection, reading each declared field of the receiver's
 * class in name order and setting it from the matching primitive read or a UTF string. readVector
 * reads a count and then, for each element, makes an instance of the named class and fills it with
 * readFields. readFields clears readFailed on entry and sets it on any read error, and readVector
 * checks it after each element. The layout mirrors ReflectiveDataOutput.writeFields, so both sides
 * must see the same class with the same fields.
 */
package muse.util.serial;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import muse.util.DebugLog;

public class ReflectiveDataInput extends DataInputStream {

  /** Set when the latest readFields call ended on an error. */
  private boolean readFailed;

  public ReflectiveDataInput() { super(null); }

  public ReflectiveDataInput(InputStream in) { super(in); }

  /**
   * Swaps the wrapped stream so one instance can be reused; after the no-argument constructor it
   * must be called before any read.
   */
  public final void setIn(InputStream in) { this.in = in; }

  public final void readVector(Vector v, String cname) {
    int sz;
    try { 
      // The count is a 4-byte big-endian int, as written by writeVector.
      sz = readInt();
    } catch (Exception ex) {
      DebugLog.warnWithException(
        "Error reading the vector size: \n " + ex,
        new Throwable());
      return;
    }
    Class c;
    try {
      // The class needs a public no-argument constructor for the getConstructor call below.
      c = Class.forName(cname);
    } catch (Exception ex) {
      DebugLog.warnWithException(
        "Unable to get the class for the given class name: \n " + ex,
        new Throwable());
      return;
    }
    try {
      int i;
      for (i = 0; i < sz; i++) {
        Object newData = 
          c.getConstructor(null).newInstance(null);
        readFields(newData);
        // Stops at the first element that fails, and elements read before it stay in v; a count of
        // 3 with a short second record leaves v holding one new element.
        if (readFailed) {
          return;
        }
        v.add(newData);
      }
    } catch (Exception ex) {
      DebugLog.warnWithException(
        "Unable to create the specified instance: \n " + ex,
        new Throwable());
    }
  }

  public final String readString() {
    String tempString = null;
    try {
      tempString = readUTF();
    } catch (IOException ex) {
      DebugLog.warnWithException(
        "Error reading the string. " + ex,
        new Throwable());
    }
    // Null when the read failed, otherwise the decoded string.
    return tempString;
  }
  
  public void readFields(Object receiver) {
    readFailed = false;
    try {
      Class c = receiver.getClass();
      Field[] fields = c.getDeclaredFields();
      // Sort the fields so they will always be in the same order
      Arrays.sort(fields,FieldNameComparator.getInstance());
      for (int i = 0; i < fields.length; i++) {
        Class t = fields[i].getType();
        if (t.isPrimitive()) {
          if (t == Boolean.TYPE) {
            boolean tempBoolean = readBoolean();
            fields[i].setBoolean(receiver, tempBoolean);
          }
            
          else if (t == Character.TYPE) {
            char tempChar = readChar();
            fields[i].setChar(receiver, tempChar);
          }
            
          else if (t == Byte.TYPE) {
            byte tempByte = readByte();
            fields[i].setByte(receiver, tempByte);
          }
            
          else if (t == Short.TYPE) {
            short tempShort = readShort();
            fields[i].setShort(receiver, tempShort);
          }
            
          else if (t == Integer.TYPE) {
            int tempInt = readInt();
            fields[i].setInt(receiver, tempInt);
          }
            
          else if (t == Long.TYPE) {
            long tempLong = readLong();
            fields[i].setLong(receiver, tempLong);
          }
            
          else if (t == Float.TYPE) {
            float tempFloat = readFloat();
            fields[i].setFloat(receiver, tempFloat);
          } 
            
          else if (t == Double.TYPE) {
            double tempDouble = readDouble();
            fields[i].setDouble(receiver, tempDouble);
          }
        } else if (t.getName().equals("java.lang.String")) {
          String tempString = readUTF();
          // A null String was written as an empty string, so it comes back as "" rather than null.
          fields[i].set(receiver, tempString);
        }
      }
    } catch (EOFException ex) {
      // Fields set before the error keep their new values; only the flag tells the caller the
      // object is incomplete.
      readFailed = true;
      DebugLog.warnWithException(
        "You are trying to read more data than the I/O buffer can contain. \n"
        + "Exception: " + ex, new Throwable());
    } catch (Exception ex) {
        readFailed = true;
        DebugLog.warnWithException(
          "Error reading the object. " + ex, 
          new Throwable());
    }
  }
}
