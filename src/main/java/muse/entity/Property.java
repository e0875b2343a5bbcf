package muse.entity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import muse.util.DebugLog;
import muse.util.character.Skin;

/**
 * Holds one named, typed value for an entity. Every read and write is checked against per-property
 * permission bit sets, and a change can be reported to a callback entity.
 */
public final class Property implements muse.entity.EntityConstants 
{									
	// perms : used to select the read or write permission set
	public static final int READ = 1;
	public static final int WRITE = 2;
	/**
	 * READ and WRITE choose which permission set addPerm, removePerm and setPerm touch. NONE
	 * matches neither set.
	 */
	public static final int NONE = 0;

	
	// flags : used to describe certain perks to the property; can be used together
	public static final int MIND_ONLY = 1;
	/**
	 * Each flag is its own bit so flags combine with |. hasFlag is true when any bit of the given
	 * mask is set.
	 */
	public static final int DONT_SAVE = 1<<1;
	public static final int CORE = 1<<2;
	public static final int SQL = 1<<3;
	public static final int INTERNAL = 1<<4;
	public static final int NO_VALIDATION = 1<<5;
	public static final int NOTUSED = 1<<6;
	
	// property types
	public static final byte STRING = 1;
	/**
	 * Type codes are written as one byte by write() and switched on by read(). Renumbering a type
	 * breaks data already stored. MAX_TYPE must stay equal to the highest code.
	 */
	public static final byte INTEGER = 2;
	public static final byte BOOLEAN = 3;
	public static final byte ARRAY_INT = 4;
	public static final byte ARRAY_FLOAT = 5;
	public static final byte ARRAY_STRING = 8;
	public static final byte SKIN = 6;
	public static final byte FLOAT = 7;
	public static final byte BYTE = 9;
	public static final byte MUTABLE_STRING_LIST = 10;
	public static final byte MUTABLE_INTEGER_LIST = 11;
	public static final byte MAX_TYPE = 11;
	
	// settings
	private boolean callbacksEnabled = true;
	
	/**
	 * Stays -1 after the no-argument constructor until read() or update() sets it. Getters then
	 * throw, and write() emits no payload.
	 */
	private byte type = -1;
	private String name;
	
	// keep track of the flags for this property
	private int flags;
	
	// perms. These are different for every property
	private int readPerms;
	private int writePerms;
	
	// a reference back to the parent that contains us
	private Entity entity;
	
	// the entity that wants to be notified when changes occur in the property
	private Entity callback;	
	
	// the most common data type: String - also caches the string form of the other types
	private String stringValue;
	private int intValue;
	private float floatValue;
	private boolean boolValue;
	/**
	 * True only when the array length is exactly 3. Array getters and setters then copy indexes 0
	 * to 2 and ignore the array length and numValues.
	 */
	private boolean hasThreeComponents;
	private int[] intArray;
	private float[] floatArray;
	private String[] stringArray;	
	private Skin skin;
	/**
	 * Filled by setValue(Entity, String) and update() with the skin they replace.
	 */
	private Skin previousSkin;	// the skin that was replaced by the last skin change
	
	// creates a default property with the lowest read bit and the two lowest write bits set
	public Property() 
	{ 
		// Read bit 1 is PERM_ALL and write value 3 is PERM_ALL | PERM_SELF, by the names in
		// printReadPerms and printWritePerms. Any requestor may read and write until the perms are
		// changed.
		readPerms |= READ; 
		writePerms |= 3;
	}

    // name-based value constructor
	public Property(String name, String value, int flags) 
	{ 
		this();
		type = STRING; 
		this.name = name;
		// A null value is stored as "", so the string types never hold null here.
		if (value != null)
			stringValue = value;
		else
			stringValue = "";
		this.flags = flags;
	}
	
    // mutable field (string)
	public Property(String name, String value, byte type, int flags) 
	{ 
		this();
		this.type = MUTABLE_STRING_LIST; 
		this.name = name;
		if (value != null)
			stringValue = value;
		else
			stringValue = "";
		this.flags = flags;
	}	
	
    // mutable field (integer)
	public Property(String name, int value, byte type, int flags) 
	{ 
		this();
		this.type = MUTABLE_INTEGER_LIST; 
		this.name = name;
		intValue = value;
		stringValue = null;
		this.flags = flags;
	}	
	
	// name-based array constructor
	public Property(String name, String[] value, int flags) 
	{ 
		this();
		type = ARRAY_STRING; 
		this.name = name;
		// The array is kept by reference, not copied, so later changes made by the caller show
		// through.
		stringArray = value;
		this.flags = flags;
	}
	
	// name-based skin constructor
	public Property(String name, Skin value, int flags) 
	{ 
		this();
		type = SKIN; 
		this.name = name;
		skin = value;
		if (value != null)
			stringValue = skin.getID();
		else
			stringValue = "";
		this.flags = flags;
	}
	
    // name-based integer constructor
	public Property(String name, int value, int flags) 
	{ 
		this();
		type = INTEGER; 
		this.name = name;
		intValue = value;
		this.flags = flags;
	}
	
	// name-based float constructor
	public Property(String name, float value, int flags) 
	{ 
		this();
		type = FLOAT; 
		this.name = name;
		floatValue = value;
		this.flags = flags;
	}	
	
	// name-based boolean constructor
	public Property(String name, boolean value, int flags) 
	{ 
		this();
		type = BOOLEAN; 
		this.name = name;
		boolValue = value;
		this.flags = flags;
	}

    // name-based integer array constructor
	public Property(String name, int[] value, int flags) 
	{ 
		this();
		type = ARRAY_INT; 
		this.name = name;
		// The array is copied. A null array throws NullPointerException here.
		intArray = new int[value.length];
		System.arraycopy(value, 0, intArray, 0, value.length);		
		if (intArray.length == 3)
			hasThreeComponents = true;
		this.flags = flags;
	}

	// name-based float array constructor
	public Property(String name, float[] value, int flags) 
	{ 
		this();
		type = ARRAY_FLOAT; 
		this.name = name;
		floatArray = new float[value.length];
		System.arraycopy(value, 0, floatArray, 0, value.length);		
		if (floatArray.length == 3)
			hasThreeComponents = true;
		this.flags = flags;
	}
	
    // check for a particular flag
	public final boolean hasFlag(int flag)
	{
		// Any overlapping bit counts. hasFlag(CORE | SQL) is true if either one is set.
		if ((flags & flag) > 0)
			return true;
		return false;
	}	
	
	// returns the name of this property
	public final String getName() { return name; }
	
	// returns the value as a string
	public final String getString(Entity request)
	{
		if (canRead(request))
		{
			// stringValue is the value itself for STRING and MUTABLE_STRING_LIST. For the other
			// types it is a cache that typed setters set to null so it is rebuilt here.
			if (stringValue != null)
				return stringValue;
			
			switch (type)
			{
				case MUTABLE_INTEGER_LIST: stringValue = String.valueOf(intValue); return stringValue;
				case INTEGER: stringValue = String.valueOf(intValue); return stringValue;
				case BOOLEAN: stringValue = String.valueOf(boolValue); return stringValue;
				case FLOAT: stringValue = String.valueOf(floatValue); return stringValue;	
				case SKIN:
					// A skin's ID is returned without caching. stringValue is used only while no
					// Skin object is held.
					if (skin != null) return skin.getID();
					return stringValue;
				case ARRAY_INT:
				{
					// Elements are joined with '|', so {1, 2, 3} becomes "1|2|3". An empty array
					// throws ArrayIndexOutOfBoundsException on the final append.
					StringBuffer buffer = new StringBuffer();
					for (int i = 0; i < intArray.length - 1; i++)
					{
						buffer.append(intArray[i]);
						buffer.append('|');
					}
					buffer.append(intArray[intArray.length - 1]);
					stringValue = buffer.toString();
					return stringValue;
				}
				case ARRAY_FLOAT:
				{
					StringBuffer buffer = new StringBuffer();
					for (int i = 0; i < floatArray.length - 1; i++)
					{
						buffer.append(floatArray[i]);
						buffer.append('|');
					}
					buffer.append(floatArray[floatArray.length - 1]);
					stringValue = buffer.toString();
					return stringValue;
				}
				case ARRAY_STRING: 
				{
					StringBuffer buffer = new StringBuffer();
					for (int i = 0; i < stringArray.length - 1; i++)
					{
						buffer.append(stringArray[i]);
						buffer.append('|');
					}
					buffer.append(stringArray[stringArray.length - 1]);
					stringValue = buffer.toString();
					return stringValue;
				}
				default:
	                // no cached string and no type that can be converted
					throw new RuntimeException("Property: NOT INITILIAZED");
			}
		}
		// A denied read throws rather than returning a default.
		throw new InvalidPermissionException(request, name);
	}
	
	// converts the current value to an integer for reading
	public final int getInt(Entity request)
	{
		if (canRead(request))
		{
			switch (type)
			{
				case STRING: 
				case MUTABLE_STRING_LIST: 
					try 
					{ 
						// "12" gives 12. "12.5", "" and null are caught, logged and give 0,
						// leaving intValue unchanged.
						intValue = Integer.parseInt(stringValue); 
					} 
					catch (Exception ex) 
					{ 
						DebugLog.warnWithException("Unable to convert property : " +name+ " into an int", new Throwable()); 
						return 0; 
					}
					return intValue;
				case INTEGER: 
				case MUTABLE_INTEGER_LIST: 
					return intValue;
				case BOOLEAN: if (boolValue) return 1; return 0;
				default:
					throw new RuntimeException("Property: Unable to return \"" +name+ "\" as an int: " +type);					
			}
		}
		throw new InvalidPermissionException(request, name);
	}
	
	// converts the current value to a float for reading
	public final float getFloat(Entity request)
	{
		if (canRead(request))
		{
			switch (type)
			{
				case STRING: 
				case MUTABLE_STRING_LIST: 
					try 
					{ 
						floatValue = Float.parseFloat(stringValue); 
					} 
					catch (Exception ex) 
					{ 
						DebugLog.warnWithException("Unable to convert property : " +name+ " into a float", new Throwable());					 
						return 0; 
					}
					return floatValue;
				case INTEGER:
				case MUTABLE_INTEGER_LIST: 
					// The int is widened to float. Values above 2^24 in magnitude may lose low
					// digits.
					return intValue;
				case BOOLEAN: if (boolValue) return 1; return 0;
				case FLOAT: return floatValue;				
				default:
					throw new RuntimeException("Property: Unable to return \"" +name+ "\" as an float: " +type);					
			}
		}
		throw new InvalidPermissionException(request, name);
	}
	
	// converts the current value to a boolean for reading
	public final boolean getBoolean(Entity request)
	{
		if (canRead(request))
		{
			switch (type)
			{
				case STRING: 
				case MUTABLE_STRING_LIST: 
					DebugLog.printLine("Property: a STRING property is being requested as a BOOLEAN: " +getName()+ " | " +stringValue);
					// Case-sensitive prefix test. "true" and "tomato" give true, while "True",
					// "yes" and "" give false. A null stringValue throws NullPointerException.
					if (stringValue.startsWith("t"))
						return true;
					return false;
				case INTEGER: 
				case MUTABLE_INTEGER_LIST: 
					if (intValue != 0) return true; return false;
				case BOOLEAN: return boolValue;
				default:
					throw new RuntimeException("Property: Unable to return as an int");					
			}
		}
		throw new InvalidPermissionException(request, name);
	}
	
	// returns the skin as a reference
	public final Skin getSkin(Entity request)
	{
		if (canRead(request))
		{
			switch (type)
			{
				case SKIN: return skin;
				default: throw new RuntimeException("Property: Unable to return \"" +name+ "\" as a Skin: " +type);
			}
		}
		throw new InvalidPermissionException(request, name);
	}
	
	// copies the float array into the passed buffer
	public final float[] getFloatArray(Entity request, float[] dest)
	{
		if (canRead(request))
		{
			// The wrong-type RuntimeException below is thrown inside this try, so it is caught:
			// the caller gets null and a log entry, not an exception. dest must hold at least as
			// many elements as the stored array.
			try
			{
				switch (type)
				{
					case ARRAY_FLOAT: 
						if (hasThreeComponents)
						{
							dest[0] = floatArray[0];
							dest[1] = floatArray[1];
							dest[2] = floatArray[2];						
						}
						else
							System.arraycopy(floatArray, 0, dest, 0, floatArray.length); 
						break;
					default: throw new RuntimeException("Property: Unable to return \"" +name+ "\" as a ARRAY_FLOAT: " +type);
				}
				return dest;
			}
			catch (Exception ex)
			{
				DebugLog.warnWithException("Property: error retreiving float array: "  +name, ex);
				return null;
			}
		}
		throw new InvalidPermissionException(request, name);
	}	
	
	// copies the int array (or rounded float array) into the passed buffer
	public final int[] getIntArray(Entity request, int[] dest)
	{
		if (canRead(request))
		{
			try
			{
				switch (type)
				{
					case ARRAY_INT: 
						if (hasThreeComponents)
						{
							dest[0] = intArray[0];
							dest[1] = intArray[1];
							dest[2] = intArray[2];						
						}
						else
							System.arraycopy(intArray, 0, dest, 0, intArray.length); 
						break;
					case ARRAY_FLOAT: 
						if (hasThreeComponents) 
						{
							// Math.round rounds half up, so 2.5 becomes 3 and -2.5 becomes -2.
							dest[0] = Math.round(floatArray[0]);							
							dest[1] = Math.round(floatArray[1]);
							dest[2] = Math.round(floatArray[2]);							
						}
						else
							for (int i = 0; i < floatArray.length; i++)
								dest[i] = Math.round(floatArray[i]); 
						break;
					default: throw new RuntimeException("Property: Unable to return \"" +name+ "\" as a ARRAY_INT: " +type);
				}
				return dest;
			}
			catch (Exception ex)
			{
				DebugLog.warnWithException("Property: error retreiving int array: "  +name, ex);
				return null;
			}
		}
		throw new InvalidPermissionException(request, name);
	}
	
	// copies the string array into the passed buffer
	public final String[] getStringArray(Entity request, String[] dest)
	{
		if (canRead(request))
		{
			try
			{
				switch (type)
				{
					// As with the other array getters, a wrong type or a short dest is logged and
					// returns null.
					case ARRAY_STRING: System.arraycopy(stringArray, 0, dest, 0, stringArray.length); break;
					default: throw new RuntimeException("Property: Unable to return \"" +name+ "\" as a ARRAY_STRING: " +type);
				}
				return dest;
			}
			catch (Exception ex)
			{
				DebugLog.warnWithException("Property: error retreiving string array: "  +name, new Throwable());
				return null;
			}
		}
		throw new InvalidPermissionException(request, name);
	}	
	
	// attempts to set the value from a string
	public boolean setValue(Entity request, String value)
	{
		if (canWrite(request))
		{
			switch (type)
			{
				case STRING: 
				{
					if (value == null)
						stringValue = "";
					else
						stringValue = value;
				}
				break;		
				case MUTABLE_STRING_LIST: 
				{
					if (value == null)
						stringValue = "";
					else
						stringValue = value;
				}
				break;
				
				case FLOAT: 
				{
					try 
					{ 
						floatValue = Float.parseFloat(value); 
					} 
					catch (Exception ex) 
					{ 
						throw new InvalidPropertyTypeException(name); 
					}
					stringValue = null;
				}
				break;
				
				case MUTABLE_INTEGER_LIST: 
				case INTEGER: 
				{
					try 
					{ 
						intValue = Integer.parseInt(value); 
					} 
					catch (Exception ex) 
					{ 
						throw new InvalidPropertyTypeException(name); 
					}
					stringValue = null;
				}
				break;
				case BOOLEAN: 
				{
					// Only the first character counts, so "tomato" sets true. An empty string
					// throws StringIndexOutOfBoundsException and null throws NullPointerException;
					// neither is turned into InvalidPropertyTypeException.
					if (value.charAt(0) == 't')
						boolValue = true;
					else if (value.charAt(0) == 'f')
						boolValue = false;
					else
						throw new InvalidPropertyTypeException(name);
					stringValue = null;
				}
				break;
				case SKIN: 
				{
					// The replaced skin is kept in previousSkin. Clearing skin makes getString
					// return this ID string. A null value throws NullPointerException at trim().
					previousSkin = skin;
					skin = null;
					if (value.trim().length() > 0) 
						stringValue = value;
					else
						stringValue = "";
				}
				break;
				case ARRAY_FLOAT:
				{
					try
					{
						// Tokens overwrite the existing array in place and its length never
						// changes. "7|8" into a length-3 array replaces the first two and keeps
						// the third. Extra tokens overflow into InvalidPropertyTypeException, with
						// earlier elements already overwritten. StringTokenizer skips empty
						// tokens, so "1||2" yields two values.
						StringTokenizer parser = new StringTokenizer(value, "|");
						int index = 0;
						while (parser.hasMoreTokens())
						{
							floatArray[index++] = Float.parseFloat(parser.nextToken());
						}
					}
					catch (Exception ex)
					{
						throw new InvalidPropertyTypeException(name); 
					}
					stringValue = null;
				}
				break;
				case ARRAY_INT:
				{
					try
					{
						StringTokenizer parser = new StringTokenizer(value, "|");
						int index = 0;
						while (parser.hasMoreTokens())
						{
							intArray[index++] = Integer.parseInt(parser.nextToken());
						}
					}
					catch (Exception ex)
					{
						throw new InvalidPropertyTypeException(name); 
					}
					stringValue = null;
				}
				break;
				case ARRAY_STRING:
				{
					try
					{
						StringTokenizer parser = new StringTokenizer(value, "|");
						int index = 0;
						while (parser.hasMoreTokens())
						{
							stringArray[index++] = parser.nextToken();
						}
					}
					catch (Exception ex)
					{
						throw new InvalidPropertyTypeException(name); 
					}
					stringValue = null;
				}
				break;
				default:
				{
					throw new InvalidPropertyTypeException(name); 
				}
			}
			// Only reached after a successful store. Every failure above throws before the
			// callback hears of it.
			notifyChange(request.getEntityName());
			return true;
		}
		throw new InvalidPermissionException(request, name);
	}
	
	// attempts to set the value from an integer
	public boolean setValue(Entity request, int value)
	{
		if (canWrite(request))
		{
			// MUTABLE_INTEGER_LIST accepts ints the same way INTEGER does.
			if ((type != INTEGER) && (type != MUTABLE_INTEGER_LIST)) 
				throw new InvalidPropertyTypeException(name);
			intValue = value;
			stringValue = null;
			notifyChange(request.getEntityName());
			return true;
		}
		throw new InvalidPermissionException(request, name);
	}
	
	// attempts to set the value from a float
	public boolean setValue(Entity request, float value)
	{
		if (canWrite(request))
		{
			if (type != FLOAT) 
				throw new InvalidPropertyTypeException(name);
			floatValue = value;
			stringValue = null;
			notifyChange(request.getEntityName());
			return true;
		}
		throw new InvalidPermissionException(request, name);
	}	
	
	// attempts to set the value from a boolean
	public boolean setValue(Entity request, boolean value)
	{
		if (canWrite(request))
		{
			if (type != BOOLEAN) 
				throw new InvalidPropertyTypeException(name);
			boolValue = value;
			stringValue = null;
			notifyChange(request.getEntityName());
			return true;
		}
		throw new InvalidPermissionException(request, name);
	}	
	
	// attempts to set the value from an skin
	public boolean setValue(Entity request, Skin skin)
	{
		if (canWrite(request))
		{
			if (type != SKIN) 
				throw new InvalidPropertyTypeException(name);
			// A null skin throws NullPointerException at getID after the skin field has already
			// been replaced.
			this.skin = skin;
			this.stringValue = skin.getID();
			return true;
		}
		throw new InvalidPermissionException(request, name);
	}	
	
	// sets the values of an integer array; copies the given number of new values in	
	public boolean setValue(Entity request, int[] values, int numValues)
	{
		if (canWrite(request))
		{
			if (type != ARRAY_INT) 
				throw new InvalidPropertyTypeException(name);
			// With three components, exactly values[0..2] are copied whatever numValues is.
			// Otherwise numValues must not exceed the length of either array.
			if (hasThreeComponents)
			{
				intArray[0] = values[0];
				intArray[1] = values[1];
				intArray[2] = values[2];
			}
			else
			System.arraycopy(values, 0, intArray, 0, numValues);			
			stringValue = null;
			notifyChange(request.getEntityName());
			return true;
		}
		throw new InvalidPermissionException(request, name);
	}
	
	// sets the values of a float array; copies the given number of new values in
	public boolean setValue(Entity request, float[] values, int numValues)
	{
		if (canWrite(request))
		{
			if (type != ARRAY_FLOAT) 
				throw new InvalidPropertyTypeException(name);
			if (hasThreeComponents)
			{
				floatArray[0] = values[0];
				floatArray[1] = values[1];
				floatArray[2] = values[2];				
			}			
			else
				System.arraycopy(values, 0, floatArray, 0, numValues);
			stringValue = null;
			notifyChange(request.getEntityName());
			return true;
		}
		throw new InvalidPermissionException(request, name);
	}	
		
	// sets the values of a string array; copies the given number of new values in
	public boolean setValue(Entity request, String[] values, int numValues)
	{
		if (canWrite(request))
		{
			if (type != ARRAY_STRING) 
				throw new InvalidPropertyTypeException(name);
			System.arraycopy(values, 0, stringArray, 0, numValues);
			stringValue = null;
			notifyChange(request.getEntityName());
			return true;
		}
		throw new InvalidPermissionException(request, name);
	}		

	final boolean addPerm(Entity requestor, int rw, int perm)
	{
		// rw == READ picks the read set and any other rw picks the write set, but setPerm stores
		// only for READ or WRITE. Adding 0x10 to write perms 3 gives 0x13.
		return setPerm(rw, ((rw == READ) ? readPerms : writePerms) | perm);
	}
	
	final boolean removePerm(Entity requestor, int rw, int perm)
	{
		// Removing bit 2 from write perms 3 leaves 1.
		return setPerm(rw, ((rw == READ) ? readPerms : writePerms) & ~perm);
	}
		
	// set a particular permission on this property
	final boolean setPerm(int rw, int perm)
	{
		if (rw == READ)
			readPerms = perm;
		else if (rw == WRITE)
			writePerms = perm;
		return true;
	}
	
	// sets the array of MUSE internal FLAGS for this property
	final boolean setFlag(int value)
	{
		// Replaces the whole flag set rather than adding to it.
		flags = value;
		return true;
	}
		
	// verify the requestor can write
	private final boolean canWrite(Entity requestor)
	{
		// check for a global privilege (PERM_ALL)
		if ((writePerms & 1) != 0) return true;
		
		// PERM_SELF: the entity itself
		if ((writePerms & 2) != 0)
			if (requestor.getEntityID() == entity.getEntityID()) // if its himself
				return true;
		
		// PERM_OWNER
		if ((writePerms & 0x10) != 0)
			if (requestor.getEntityID() == entity.getPropertyInt("ownerEID")) // check if the requestor is the owner
				return true;

		// PERM_PARENT
		if ((writePerms & 0x20) != 0)
			if (requestor.getEntityID() == entity.getPropertyInt("parentEID")) // check if the requestor is the parent
				return true;		
		
		// PERM_OP
		if ((writePerms & 0x40) != 0)
		{
		}
			
		// last one: does he have a wiz checkmark? In which case he has every permission to everything
		if (requestor.getPropertyBool("wiz")) 
			return true;
		
		// Reached only when no set bit grants access and the requestor's "wiz" property is false.
		// The self, owner and parent checks read entity, so setEntity must run before them. A null
		// requestor throws unless bit 1 is set.
		return false;
	}	
	
	// verify the requestor can read
	private final boolean canRead(Entity requestor)
	{
		// check for a global privilege (PERM_ALL)
		if ((readPerms & 1) != 0) return true;
		
		// PERM_SELF: the entity itself
		if ((readPerms & 2) != 0)
			if (requestor.getEntityID() == entity.getEntityID()) // if its himself
				return true;
		
		// PERM_OWNER
		if ((readPerms & 0x10) != 0)
			if (requestor.getEntityID() == entity.getPropertyInt("ownerEID")) // check if the requestor is the owner
				return true;

		// PERM_PARENT
		if ((readPerms & 0x20) != 0)
			if (requestor.getEntityID() == entity.getPropertyInt("parentEID")) // check if the requestor is the parent
				return true;		
		
		// PERM_OP
		if ((readPerms & 0x40) != 0)
		{
		}
			
		// last one: does he have a wiz checkmark? In which case he has every permission to everything
		if (requestor.getPropertyBool("wiz")) 
			return true;
		
		// Same order and bits as canWrite, applied to readPerms.
		return false;
	}
	
	// sets the entity that contains this property
	final void setEntity(Entity owner) { entity = owner; }
		
	// sets the entity that wants to be notified when this property changes
	public final void setCallback(Entity entity)
	{
		// Once the callback is a mind, setCallback does nothing. Only resetCallback replaces it.
		if ((callback != null) && callback.isMind())
			return; // once set to a mind, the callback stays
		callback = entity;
	}
		
	// replaces the callback entity unconditionally
	final void resetCallback(Entity entity) 
	{ 
	   callback = entity;
	}
	
	// turns change callbacks on or off
	public void enableCallbacks(boolean enable)
	{
		callbacksEnabled = enable;
	}
	
	// forces any attached entity to fire 		
	public final void forceCallback()
	{
		// The callback's own name is passed as the entity that made the change.
		if (callback != null)
			notifyChange(callback.getEntityName());
		else
			DebugLog.warnWithException("Property[forceCallback]:  callback entity has NOT been set yet!", new Throwable());

	}
	
	// copies the type, name, flags, perms and value of another property into this one
	final void update(Property data)
	{
		// The type is copied first, so the switch below follows the source's type, not the old
		// one.
		type = data.type;
		name = data.name;
		flags = data.flags;
		readPerms = data.readPerms;
		writePerms = data.writePerms;
		
		switch (type)
		{
			case MUTABLE_STRING_LIST:		
			case STRING: { stringValue = data.stringValue; } break;
			case MUTABLE_INTEGER_LIST:
			case INTEGER: { intValue = data.intValue; stringValue = null; } break;
			case BOOLEAN: { boolValue = data.boolValue; stringValue = null; } break;
			case ARRAY_INT:
			{ 
				hasThreeComponents = false;
				// The existing array is reused when lengths match. The three-component flag is
				// recomputed from the new length.
				if ((intArray == null) || (intArray.length != data.intArray.length))
					intArray = new int[data.intArray.length];
				System.arraycopy(data.intArray, 0, intArray, 0, intArray.length);
				if (intArray.length == 3)
					hasThreeComponents = true;
				stringValue = null;
			} 
			break;
			case ARRAY_FLOAT: 
			{ 
				hasThreeComponents = false;
				if ((floatArray == null) || (floatArray.length != data.floatArray.length))
					floatArray = new float[data.floatArray.length];
				System.arraycopy(data.floatArray, 0, floatArray, 0, floatArray.length);
				if (floatArray.length == 3)
					hasThreeComponents = true;
				stringValue = null;
			} 
			break;
			case SKIN: 
				stringValue = data.stringValue;
				// The skin being replaced is kept, as in setValue with a string.
				previousSkin = skin;
				skin = data.skin; 
				break;
			case FLOAT:
				floatValue = data.floatValue;
				stringValue = null;
				break;
			case ARRAY_STRING: 
			{
				hasThreeComponents = false;
				if ((stringArray == null) || (stringArray.length != data.stringArray.length))
					stringArray = new String[data.stringArray.length];
				System.arraycopy(data.stringArray, 0, stringArray, 0, stringArray.length);
				stringValue = null;
			} 
			break;
		}
		// Fires for every update, including types with no case above.
		notifyChange("UPDATE");
	}
	
	// notify the attached entity that this property has changed and process it
	private final void notifyChange(String entity)
	{
		// if callbacks are not enabled, ignore and leave
		if (!callbacksEnabled) return;
		
		// only process if an entity is set
		if (callback != null)
		{
				// special handling for certain MUSE properties
				if ((flags & CORE) > 0) 
				{
					// CORE properties go to the core handler instead of the general one.
					callback.processCorePropertyChange(this, entity); 
				}
				else
					callback.processPropertyChange(this, entity);
		}
	}	
	
	// returns the propertyte type as defined
	public final byte getType() { return type; }

	/** The number of elements of an array property; 0 for the other types. */
	final int getArrayLength()
	{
		switch (type)
		{
			case ARRAY_INT: return intArray.length;
			case ARRAY_FLOAT: return floatArray.length;
			case ARRAY_STRING: return stringArray.length;
			default: return 0;
		}
	}

	// methods used by the low level stream for compression
	final int getReadPerms() { return readPerms; }
	final int getWritePerms() { return writePerms; }
	/**
	 * Replaces both sets outright, with no permission check.
	 */
	final void _updatePerms(int read, int write)
	{
		readPerms = read;
		writePerms = write;
	}

	public final int getByteSize()
	{
		// 13 is flags 4 + readPerms 4 + writePerms 4 + type 1, matching write(). Each string adds
		// its length plus writeUTF's 2-byte prefix, which is exact only when every character
		// encodes to one byte. An INTEGER named "hp" gives 13 + 4 + 4 = 21.
		int size = 13;

		size += (name.length() + 2);
		switch (type)
		{
			case STRING:
			case MUTABLE_STRING_LIST: return size + stringValue.length() + 2;
			case INTEGER:
			case MUTABLE_INTEGER_LIST: return size + 4;
			case BOOLEAN: return size + 1;
			case FLOAT: return size + 4;
			// 2 is the short element count. Three ints give 2 + 12 = 14 on top of the header.
			case ARRAY_INT: return size + 2 + intArray.length * 4;
			case ARRAY_FLOAT: return size + 2 + floatArray.length * 4;
			case ARRAY_STRING:
			{
				for (int i=0; i < stringArray.length; i++)
					size += stringArray[i].length() + 2;
				return size + 2;
			}
			case SKIN:
			{
				size += stringValue.length() + 2;
				// 1000 is a flat allowance for a held skin, not a measured size. 1 covers the
				// false marker boolean.
				return size + (skin != null ? 1000 : 1);
			}
		}
		return size;
	}
			
	/**
	 * The field order here must match read() exactly, field for field.
	 */
	public void write(DataOutputStream stream) throws IOException
	{
		// properties: perms, type, ARRAY-LEN, ARRAY-DATA	
		stream.writeUTF(name);
		stream.writeInt(flags);
		stream.writeInt(readPerms);
		stream.writeInt(writePerms);		
		stream.write(type);
		switch (type)
		{
			case STRING: 
			case MUTABLE_STRING_LIST: 
			{ 
				// writeUTF throws UTFDataFormatException for strings longer than 65535 encoded
				// bytes.
				stream.writeUTF(stringValue); 
			}
			break;
			case INTEGER:
			case MUTABLE_INTEGER_LIST: 
			{ 
				stream.writeInt(intValue);  
			} 
			break;
			case BOOLEAN: 
			{ 
				stream.writeBoolean(boolValue); 
			} 
			break;
			case ARRAY_INT: 
			{ 
				// The length is written as a short and read back signed. Lengths above 32767 come
				// back negative and throw NegativeArraySizeException in read(). Lengths above
				// 65535 are truncated.
				stream.writeShort(intArray.length);
				for (int i=0; i < intArray.length; i++)
				stream.writeInt(intArray[i]);
			} 
			break;
			case ARRAY_FLOAT: 
			{ 
				stream.writeShort(floatArray.length);
				for (int i=0; i < floatArray.length; i++)
					stream.writeFloat(floatArray[i]);
			} 
			break;
			case ARRAY_STRING: 
			{ 
				stream.writeShort(stringArray.length);
				for (int i=0; i < stringArray.length; i++)
					stream.writeUTF(stringArray[i]);
			} 
			break;
			case FLOAT:
			{
				stream.writeFloat(floatValue);
			}
			break;
			case SKIN:
			{
				stream.writeUTF(stringValue);
				if (skin != null)
				{
					// The marker boolean tells read() whether skin data follows.
					stream.writeBoolean(true);
					skin.writeSkin(stream);
				}
				else
					stream.writeBoolean(false); // we must always read X number of bytes and that includes a false bool
			}
			break;
		}
	}
	
	public void read(DataInputStream stream) throws IOException
	{
		// properties		
		name = stream.readUTF();
		flags = stream.readInt();
		readPerms = stream.readInt();
		writePerms = stream.readInt();
		// read() returns -1 at end of stream, which gives type -1. Unknown types read no payload.
		type = (byte)stream.read();
		switch (type)
		{
			case STRING: stringValue = stream.readUTF(); break;
			case MUTABLE_STRING_LIST: stringValue = stream.readUTF(); break;
			case INTEGER: intValue = stream.readInt(); break;
			case MUTABLE_INTEGER_LIST: intValue = stream.readInt(); break;
			case FLOAT: floatValue = stream.readFloat(); break;
			case BOOLEAN: boolValue = stream.readBoolean(); break;
			case ARRAY_INT: 
			{ 
				intArray = new int[stream.readShort()]; 
				for (int i=0; i < intArray.length; i++)
					intArray[i] = stream.readInt(); 
				if (intArray.length == 3)
					hasThreeComponents = true;
			} 
			break;
			case ARRAY_FLOAT: 
			{ 
				floatArray = new float[stream.readShort()]; 
				for (int i=0; i < floatArray.length; i++)
					floatArray[i] = stream.readFloat(); 
				if (floatArray.length == 3)
					hasThreeComponents = true;
			} 
			break;
			case ARRAY_STRING: 
			{ 
				stringArray = new String[stream.readShort()]; 
				for (int i=0; i < stringArray.length; i++)
					stringArray[i] = stream.readUTF(); 
			} 
			break;
			case SKIN:
			{
				stringValue = stream.readUTF();
				if (stream.readBoolean())
				{
					try
					{
						// A failure is logged and swallowed, so skin keeps whatever it held
						// before.
						skin = Skin.readSkin(stream);
					}
					catch (Exception ex)
					{
						DebugLog.warnWithException("Major error! Unable to reload skin using input stream in property: " +name, ex);
					}
				}
				else
					skin = null;
			}
			break;
		}
	}
	
	void printReadPerms()
	{
		String message = "Property [" +name+ "]  Read Perms: ";
		
		// Only bits 1, 2, 0x10 and 0x20 grant access in canRead. The other names are only printed
		// here.
		if ((readPerms & 1) > 0) message += "PERM_ALL ";
		if ((readPerms & 2) > 0) message += "PERM_SELF ";
		if ((readPerms & 4) > 0) message += "PERM_PROG ";
		if ((readPerms & 8) > 0) message += "PERM_NPC ";
		if ((readPerms & 0x10) > 0) message += "PERM_OWNER ";
		if ((readPerms & 0x20) > 0) message += "PERM_PARENT ";
		if ((readPerms & 0x40) > 0) message += "PERM_OP ";
		if ((readPerms & 0x80) > 0) message += "PERM_WIZ ";
		if ((readPerms & 0x100) > 0) message += "PERM_SYSTEM ";
		
		DebugLog.printLine(message);		
	}
	
	void printWritePerms()
	{
		String message = "Property [" +name+ "]  Write Perms: ";
		
		if ((writePerms & 1) > 0) message += "PERM_ALL ";
		if ((writePerms & 2) > 0) message += "PERM_SELF ";
		if ((writePerms & 4) > 0) message += "PERM_PROG ";
		if ((writePerms & 8) > 0) message += "PERM_NPC ";
		if ((writePerms & 0x10) > 0) message += "PERM_OWNER ";
		if ((writePerms & 0x20) > 0) message += "PERM_PARENT ";
		if ((writePerms & 0x40) > 0) message += "PERM_OP ";
		if ((writePerms & 0x80) > 0) message += "PERM_WIZ ";
		if ((writePerms & 0x100) > 0) message += "PERM_SYSTEM ";
		
		DebugLog.printLine(message);
	}
}
