/*
 * Sends a change to one property of an entity. After the base header it writes clientEID and eid,
 * then a body chosen by subType: 1 carries a whole Property object, 2 carries a type byte, a key
 * and one value whose form the type byte picks, and any other subType carries nothing more.
 * getByteSize, write and create walk the same subType and type cases, so adding a value type means
 * extending all three together. Arrays are read into storage that grows only with the elements
 * actually received and is kept for reuse.
 */
package muse.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import muse.entity.Property;
import muse.util.DebugLog;

public class CDUPropertyChange extends CDUPacket
{
  public static final byte MIND = 1;
  public static final byte BODY = 2;
  public static final byte CORE = 3;

  /**
   * Declared here as well as inherited, so this field hides the clientEID of the base class; write
   * and create use this one.
   */
  public int clientEID;
  public int eid;
  public Property property = new Property();
  public byte type;
  public String key;
  public String value;
  public int valueInt;
  public float valueFloat;
  public boolean valueBoolean;
  /**
   * Number of valid elements in the value array; after create the array may be longer than this
   * because it is reused.
   */
  public int arrayLength;
  public int[] valueIntArray;   // allocate in code as needed
  public float[] valueFloatArray;   // allocate in code as needed

  public CDUPropertyChange()
  {
    super(CDUConstants.PROPERTY_CHANGE);
  }
  
  public CDUPropertyChange(boolean reliable)
  {
    super(CDUConstants.PROPERTY_CHANGE, reliable);
  }
  
  public void set(int originatingEntity, int cellID, byte subType, int eid)
  {
    this.originatingEntity = originatingEntity;
    // The receiver is set to the originator as well, and the type, key and value fields keep
    // whatever they held before.
    this.receivingEntity = originatingEntity;
    this.cellID = cellID;
    this.subType = subType;
    this.eid = eid;
  }

  // For array Set
  public void set(int originatingEntity, int cellID, byte subType,
                  int eid, byte type, String key, int arrayLength)
  {
    this.originatingEntity = originatingEntity;
    this.receivingEntity = originatingEntity;
    this.cellID = cellID;
    this.subType = subType;
    this.eid = eid;

    this.type = type;
    this.key = key;
    // Before write, valueIntArray for type 4 or valueFloatArray for type 5 must hold at least
    // arrayLength elements, since write indexes up to arrayLength - 1.
    this.arrayLength = arrayLength;
    // Actual array must be set by code after this is called
  }
  
  public void set(int originatingEntity, int cellID, byte subType, int eid,
                  byte type, String key, 
                  String sprop, int iprop, boolean bprop, float fprop)
  {
    this.originatingEntity = originatingEntity;
    this.receivingEntity = originatingEntity;
    this.cellID = cellID;
    this.subType = subType;
    this.eid = eid;
    
    this.type = type;
    this.key = key;
    this.value = sprop;
    this.valueInt = iprop;
    this.valueFloat = fprop;
    this.valueBoolean = bprop;
  }

  public final int getByteSize()
  {
    int size = 32;  // header, eid and clientEID

    // Example: subType 2, type 4, key "hp", arrayLength 3 gives 32 + 1 + 4 for type and key, then
    // 4 + 12 for count and elements, 53 bytes. Subtypes other than 1 and 2 count only the 32.
    switch (subType)
    {
      case 1: 
        return size + property.getByteSize();

      case 2:
        size = size + 1 + (key.length() + 2);   // type, & key
        switch (type)
        {
          case 4:
            size = size + 4 + arrayLength*4;  // element Count + size
            break;

          case 5:
            size = size + 4 + arrayLength*4;  // element Count + size
            break;

          case 7:
            size = size + 4;
            break;

          case 1:
            size = size + value.length() + 2;
            break;

          case 2:
            size = size + 4;
            break;

          case 3:
            size = size + 1;
        }

        break;

      default:
        break;
    }

    return size;
  }
  
  public final void write(DataOutputStream os, byte version) 
      throws IOException
  {
    super.write(os, version);
    
    os.writeInt(clientEID);
    os.writeInt(eid);

    switch (subType)
    {
      case 1: 
        if (property.getName() == null)
        {
          DebugLog.fatalWithException("CDUPropertyChangeL INVALID PROPERTY",
                                      new Throwable());
        }
        property.write(os);
        break;

      case 2:
        // write(int) emits only the low eight bits, so type goes out as one byte, matching the
        // single-byte read in create.
        os.write(type);
        os.writeUTF(key);
        switch (type)
        {
          case 4:
            os.writeInt(arrayLength);
            for (int i=0; i < arrayLength; i++)
            {
              os.writeInt(valueIntArray[i]);
            }
            break;
            
          case 5:
            os.writeInt(arrayLength);
            for (int i=0; i < arrayLength; i++)
            {
              os.writeFloat(valueFloatArray[i]);
            }
            break;
              
          case 7:
            os.writeFloat(valueFloat);
            break;

          case 1:
            os.writeUTF(value);
            break;

          case 2:
            os.writeInt(valueInt);
            break;

          case 3:
            os.writeBoolean(valueBoolean);
            break;

          default:
            DebugLog.fatal("CDUPropertyYtpe: INVALID Proeprty type: " +
                           type);
        }
        break;

      default:
        break;
    }
  }
  

  public final void create(DataInputStream is) throws IOException
  {
    super.create(is);
    
    clientEID = is.readInt();
    eid = is.readInt();

    switch (subType)
    {
      case 1: 
        property.read(is);
        break;

      case 2:
        // At end of stream read() returns -1, which becomes type -1 and goes to the default branch
        // instead of throwing.
        type = (byte)is.read();
        key = is.readUTF();

        switch (type)
        {
          case 4:
            arrayLength = readArrayLength(is);
            if (valueIntArray == null)
              valueIntArray = new int[0];
            // For a count of 100 starting from an empty array the length goes 16, 32, 64, then
            // 100, so a large announced count costs memory only as elements arrive, and a stream
            // that ends early fails in readInt first.
            for (int i=0; i < arrayLength; i++)
            {
              if (i == valueIntArray.length)
                valueIntArray = Arrays.copyOf(valueIntArray,
                                              grownLength(i, arrayLength));
              valueIntArray[i] = is.readInt();
            }
            break;
            
          case 5:
            arrayLength = readArrayLength(is);
            if (valueFloatArray == null)
              valueFloatArray = new float[0];
            for (int i=0; i < arrayLength; i++)
            {
              if (i == valueFloatArray.length)
                valueFloatArray = Arrays.copyOf(valueFloatArray,
                                                grownLength(i, arrayLength));
              valueFloatArray[i] = is.readFloat();
            }
            break;
              
          case 7:
            valueFloat = is.readFloat();
            break;

          case 1:
            value = is.readUTF();
            break;

          case 2:
            valueInt = is.readInt();
            break;

          case 3:
            valueBoolean = is.readBoolean();
            break;

          default:
            DebugLog.fatal("CDUPropertyYtpe[create]: INVALID Proeprty type: " +
                           type);
        }
        break;

      default:
        break;
    }
  }
  
  /**
   * Rejects negative counts with IOException; zero is allowed and leaves the array untouched.
   */
  private static int readArrayLength(DataInputStream is) throws IOException
  {
    int length = is.readInt();
    if (length < 0)
      throw new IOException("CDUPropertyChange: invalid array length: " + length);
    return length;
  }

  // grow storage as elements actually arrive, never beyond the announced count
  private static int grownLength(int current, int count)
  {
    // Doubles the current length with a floor of 16 and a ceiling of count, in long arithmetic so
    // the doubling cannot overflow; the result is at most count, an int, so the cast keeps its
    // value.
    return (int) Math.min(count, Math.max(16L, current * 2L));
  }

  public String toString()
  {
    String s = new String(super.toString() + " eid = " + eid + " Property: ");
    // For subType 2 only string properties fill value, so other types print whatever value held
    // before, or null.
    if (subType == 1)
      return (new String(s + property.getName()));
    else
      return (new String(s + key + " = " + value));
  }
}
