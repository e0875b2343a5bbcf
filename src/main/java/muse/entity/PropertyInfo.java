package muse.entity;

import java.util.Vector;

import muse.util.character.Skin;
import muse.util.DebugLog;

/**
 * Describes one property: its name, a type code, the legal range and a default. Type codes used
 * below: 1 string, 2 integer, 3 boolean, 4 int array, 5 float array, 6 skin, 7 percentage, 8
 * string list, 9 byte, 10 mutable string list, 11 mutable integer list. Instances are ordered by
 * name, ignoring case.
 */
public class PropertyInfo
    implements Cloneable, Comparable
{


	// %%%%%%%%%% - Constructors - %%%%%%%%%%


	/**
	 * Value type is an integer.
	 * <strong>Please note:</strong> This takes an <em>numeric</em> range. To
	 * have a String <em>list</em> range, use the constructor that acts on an
	 * integer list.
	 *
	 * @param prop The property name. Avoid spaces!
	 * @param lower_bnd The lower bound (inclusive) for the field.
	 * @param upper_bnd The upper bound (inclusive) for the field.
	 * @param defValue The default value for the field.
	 * @exception InvalidPropertyValueException If lowerbounds are greater than
	 * upperbounds or default value is outside the range.
	 */
    public PropertyInfo( String prop, int lower_bnd, int upper_bnd,
		int defValue )
        throws InvalidPropertyValueException
    {

        // validateValue(int) reads this int[2] as inclusive bounds, with index 0 the lower and
        // index 1 the upper.
        int range[] = new int[ 2 ];

        range[ 0 ] = lower_bnd;
        range[ 1 ] = upper_bnd;

        // Checked before define, so no field is set when the bounds or the default are bad. Equal
        // bounds are allowed and leave a single legal value.
        checkRange( (byte)2, lower_bnd, upper_bnd, defValue );
        define( prop, (byte)2, range, new Integer( defValue ) );

    }

	/** Value type is an integer.
	 * @param prop The property name. Avoid spaces!
	 * @param intList The values in the list. Maybe a negative value.
	 * @param strList The labels that correspond to the same index in the
	 * intList. Must be the same length.
	 * @param defValue The default value (in the intList)
	 * @exception InvalidPropertyValueException If default value is not in the
	 * int list.
	 */
    public PropertyInfo( String prop, int[] intList, String[] strList,
		int defValue )
        throws InvalidPropertyValueException
    {
		// Both arrays are required. An empty pair passes here but fails below, because no default
		// can match.
		if ((intList == null) || (strList == null))
		{
	        throw new InvalidPropertyValueException(
				"The intList and strList values are invalid" );
		}
		else if (intList.length != strList.length)
		{
	        throw new InvalidPropertyValueException(
				"The intList and strList lengths do not match" );
		}
		else
		{
	        // Copies are stored so later writes to the caller's arrays do not change this
	        // property.
	        String[] newStrList = new String[ strList.length ];
			int[] newIntList = new int[ intList.length ];
			int index = -1;
			for (int i = 0; i < intList.length; i++)
			{
				newStrList[ i ] = strList[ i ];
				newIntList[ i ] = intList[ i ];
				// A duplicated value is accepted. The last match wins, and only whether a match
				// was found matters.
				if (defValue == intList[ i ]) index = i;
			}
			if (index == -1)
			{
		        throw new InvalidPropertyValueException(
					"The specified defValue " + defValue
					+ " is not in the range" );
			}
			else
			{
				// The int list becomes the range and the labels become strBounds, paired by index.
				// getDefaultAsString and setDefault rely on that pairing.
				define( prop, (byte)2, newIntList, newStrList,
					new Integer( defValue ) );
			}
		}
    }

	/**
	 * Value type is a percentage (floating point number).
	 *
	 * @param prop The property name.  Avoid spaces!
	 * @param lower_bnd The lower bound (inclusive) for the property.
	 * @param upper_bnd The upper boudn (inclusive) for the property.
	 * @param defValue The default value for the property.
	 * @exception InvalidPropertyValueException If lowerbounds are greater than
	 * upperbounds or default value is outside the range.
	 */
    public PropertyInfo(
		String prop,
		float lower_bnd,
		float upper_bnd,
		float defValue )
        throws InvalidPropertyValueException
    {

        float range[] = new float[ 2 ];

        range[ 0 ] = lower_bnd;
        range[ 1 ] = upper_bnd;

        checkRange( (byte)7, lower_bnd, upper_bnd, defValue );
        define( prop, (byte)7, range, new Float( defValue ) );

    }

	/**
	 * A string list (enumerated value).
	 *
	 * @param prop The property name.  Avoid spaces!
	 * @param sList The string list.
	 * @param defValue The default value. Must match an entry from the string
	 * list.
	 * @exception InvalidPropertyValueException If defValue is not in the list.
	 */
    // This is the string list (enumerated version)
    public PropertyInfo(
        String prop,
        String[] sList,
        String defValue )
        throws InvalidPropertyValueException
    {

		// A null or empty list is rejected before the loop touches it.
		if ((sList == null) || (sList.length == 0))
		{
        	throw new InvalidPropertyValueException(
				"The string list is invalid!" );
		}

        String[] newSList = new String[ sList.length ];
        int i, index = -1; // -1 means not found!

        // Clone the sList to make local copy.
        for( i = 0; i < sList.length; i++ )
        {
            // The default matches case-insensitively, so "ON" is accepted for an entry "on", and
            // the stored default keeps the caller's casing.
            if( sList[ i ].equalsIgnoreCase( defValue ) )
                index = i;
            newSList[ i ] = new String( sList[ i ] );
        }

        // Stored as type 1 with a String[] range, which validateValue(String) checks by
        // case-insensitive match.
        if( index > -1 )
            define( prop, (byte)1, newSList,
				new String( defValue ) );
        else
            throw new InvalidPropertyValueException(
				"default value is not in the string list" );

    }

	/**
	 * A <em>mutable</em> string list that contains a list of entity names.
	 *
	 * @param prop The property name.
	 * @param type Currently must be MUTABLE_STRING_LIST (10).
	 * @param templateHost  This represents the entity that the property
	 * info belongs to. This is needed because this list is <em>mutable</em>.
	 * @param defValue The default value. Can be empty string "".
	 * @exception InvalidPropertyValueException If the type is not
	 * MUTABLE_STRING_LIST.
	 */
	public PropertyInfo( String prop, byte type, Entity templateHost,
		String defValue )
		throws InvalidPropertyValueException
	{

		// The type argument only guards the call; the stored type is always 10.
		if (type != 10)
        {

        	throw new InvalidPropertyValueException(
				"The type must be MUTABLE_STRING_LIST for "
				+ "this PropertyInfo constructor" );

        }

        define( prop, (byte)10, templateHost,
			new String( defValue ) );

	}

	/**
	 * A <em>mutable</em> integer list that contains a list of entity ids
	 *
	 * @param prop The property name.
	 * @param type Currently must be MUTABLE_INTEGER_LIST (11).
	 * @param templateHost  This represents the entity that the property
	 * info belongs to. This is needed because this list is <em>mutable</em>.
	 * @param defValue The default entity id.
	 * @exception InvalidPropertyValueException If the type is not
	 * MUTABLE_INTEGER_LIST.
	 */
	public PropertyInfo( String prop, byte type, Entity templateHost,
		int defValue )
		throws InvalidPropertyValueException
	{

		if (type != 11)
        {

        	throw new InvalidPropertyValueException(
				"The type must be MUTABLE_INTEGER_LIST for "
				+ "this PropertyInfo constructor" );

        }

        define( prop, (byte)11, templateHost,
			new Integer( defValue ) );

	}

	/**
	 * Value type is a string (<em>not a list</em>).
	 *
	 * @param prop The property name.  Avoid spaces!
	 * @param minc  Minimum allowed characters in the string.
	 * @param maxc  Maximum allowed characters in the string.
	 * @param str  The default value.
	 * @exception InvalidPropertyValueException If lowerbounds are greater than
	 * upperbounds or default value is outside the range.
	 */
    public PropertyInfo( String prop, int minc, int maxc, String str )
        throws InvalidPropertyValueException
    {

		// Checked here because str.length() is called below.
		if (str == null)
		{
        	throw new InvalidPropertyValueException(
				"The string is invalid!" );
		}

        int range[] = new int[ 2 ];

        range[ 0 ] = minc;
        range[ 1 ] = maxc;

        // The default's length is what gets checked; for example, minc 0 and maxc 8 reject a
        // 14-character default.
        checkRange( (byte)1, minc, maxc, str.length() );
        define( prop, (byte)1, range, new String( str ) );

    }

	/**
	 * Value type is a string (<em>not a list</em>) that has an undetermined
	 * length (char bound constraints).
	 *
	 * @param prop The property name.  Avoid spaces!
	 * @param str  The default value. Must not be NULL.
	 * @exception InvalidPropertyValueException If the default value is null.
	 */
    public PropertyInfo(String prop, String str )
        throws InvalidPropertyValueException
    {

		if (str == null)
		{

        	throw new InvalidPropertyValueException(
				"The default value specified for "
				+ prop + " is null and therefore invalid." );

		}

        // A null range means validateValue accepts a string of any length.
        define( prop, (byte)1, null, str );

    }

	/**
	 * Value type is a skin.
	 * @param prop The property name.  Avoid spaces!
	 * @param defSkin  The default skin.
	 * @exception InvalidPropertyValueException If the type is invalid.
	 */
    public PropertyInfo( String prop, Skin defSkin )
        throws InvalidPropertyValueException
    {

		// The skin is not checked and may be null; getDefaultAsString then gives "".
		define( prop, (byte)6, null, defSkin );

    }

	/**
	 * Value type is a boolean.
	 *
	 * @param prop The property name.  Avoid spaces!
	 * @param tf  The true/false default value.
	 * @exception InvalidPropertyValueException If the type is invalid.
	 */
	// This is the actual boolean.
    public PropertyInfo( String prop, boolean tf )
        throws InvalidPropertyValueException
    {

        define( prop, (byte)3, null, new Boolean( tf ) );

    }

	/**
	 * Value type is a byte.
	 *
	 * @param prop The property name.  Avoid spaces!
	 * @param min  The minimum bound for the byte.
	 * @param max  The maximum bound for the byte.
	 * @param b  The default value.
	 * @exception InvalidPropertyValueException If default value is outside the
	 * range.
	 */
    public PropertyInfo( String prop, byte min, byte max, byte b )
        throws InvalidPropertyValueException
    {

        byte[] range = new byte[ 2 ];

        range[ 0 ] = min;
        range[ 1 ] = max;

        checkRange( (byte)9, min, max, b );
        define( prop, (byte)9, range, new Byte( b ) );

    }

	/**
	 * Value type is an array of integers.
	 * @param prop The property name.  Avoid spaces!
	 * @param defIntArray The default int array.
	 * @exception InvalidPropertyValueException If the default array is null.
	 */
    public PropertyInfo( String prop, int[] defIntArray )
        throws InvalidPropertyValueException
    {

		if (defIntArray == null)
		{
			throw new InvalidPropertyValueException(
				"PropertyInfo<init ARRAY_INT>: defValue canot be NULL" );
		}

		// Copied so the caller cannot change the stored default later. An empty array is accepted.
		int[] newDef = new int[ defIntArray.length ];

		System.arraycopy( defIntArray, 0, newDef, 0, defIntArray.length );

        define( prop, (byte)4, null, newDef );

    }

	/**
	 * Value type is an array of floats.
	 * @param prop The property name.  Avoid spaces!
	 * @param defFloatArray The default float array.
	 * @exception InvalidPropertyValueException If the default array is null.
	 */
    public PropertyInfo( String prop, float[] defFloatArray )
        throws InvalidPropertyValueException
    {

		if (defFloatArray == null)
		{
			throw new InvalidPropertyValueException(
				"PropertyInfo<init ARRAY_FLOAT>: defValue canot be NULL" );
		}

		float[] newDef = new float[ defFloatArray.length ];

		System.arraycopy( defFloatArray, 0, newDef, 0, defFloatArray.length );

        define( prop, (byte)5, null, newDef );

    }


	// %%%%%%%%%% - Data Method - %%%%%%%%%%


	// The actual implementation that defines the property -- used by all
	// the constructors.
    private void define(
		String     prop,
		byte       type,
		Object     intStrList,
		Object     defValue )
		throws InvalidPropertyValueException
	{

		// strBounds is cleared, so a redefine through set() drops any labels.
		define( prop, type, intStrList, null, defValue );

	}

	// The actual implementation that defines the property -- used by all
	// the constructors.
    private void define(
		String     prop,
		byte       type,
		Object     intStrList,
		String[]   strList,
		Object     defValue )
		throws InvalidPropertyValueException
	{

		// Fields are assigned before the type check, so on a bad type set() leaves this instance
		// holding the new values while still throwing.
		name = prop;
		this.type = type;
		range = intStrList;
		defaultValue = defValue;
		strBounds = strList;

		// Valid types run from 1 (string) to 11 (mutable integer list).
		if ((type < 1) || (type > 11))
		{
			throw new InvalidPropertyValueException(
				"Invalid type selected: " + type );
		}

	}

	/**
	 * Widened to float so one comparison routine serves every numeric type. The type argument
	 * plays no part in the checks.
	 */
	private void checkRange(
		byte type, int lower_bnd, int upper_bnd, int defValue )
        throws InvalidPropertyValueException
	{

		checkRange( type, (float)lower_bnd, (float)upper_bnd, (float)defValue );

	}

	private void checkRange(
		byte type,
		float lower_bnd,
		float upper_bnd,
		float defValue )
        throws InvalidPropertyValueException
	{

		// Only a reversed range fails; equal bounds pass.
		if (upper_bnd < lower_bnd)
		{
			throw new InvalidPropertyValueException(
				"min range can not be bigger than max range" );
		}

		// Both bounds are inclusive.
		if ((defValue < lower_bnd) || (defValue > upper_bnd))
		{
			throw new InvalidPropertyValueException(
				"default value is outside the requested range" );
		}

	}

	private void checkRange(
		byte type,
		byte lower_bnd,
		byte upper_bnd,
		byte defValue )
        throws InvalidPropertyValueException
	{

		checkRange( type, (float)lower_bnd, (float)upper_bnd, (float)defValue );

	}


	// %%%%%%%%%% - Get Methods - %%%%%%%%%%


    public String getName( )
	{

        return name;

    }

	public byte getType( )
	{

		return type;

	}

	/**
	 * Derived key; for example, name "radarRange" gives "radarRange_desc".
	 */
	public String getDescription( )
    {

        return name + "_desc";

    }

	/**
	 * Returns the stored object itself, not a copy, so writing into the array changes this
	 * property's range.
	 */
	public Object getRange( )
	{

		return range;

	}

	public String[] getStrBounds( )
	{

		return strBounds;

	}

	/**
	 * An array default comes back as the stored array, so writes to it change the default.
	 */
	public final Object getDefault( )
	{

		return( defaultValue );

	}

	/**
	 * Returns null for an unsupported type, for a labelled integer whose value has no label, or
	 * when a cast fails.
	 */
	public final String getDefaultAsString( )
	{

		String str = null;

        try
        {

            switch( type )
            {

                case 3: // boolean
                    str = ((Boolean)defaultValue).toString( );
                    break;

                case 2: // integer
                    // With no labels, the number itself is the text. With labels, the matching
                    // label is returned instead.
                    if (strBounds == null)
					{
						str = ((Integer)defaultValue).toString( );
					}
					else
					{
						int i;
						int index = -1;
						int[] intList = (int[])range;
						int curValue = ((Integer)defaultValue).intValue( );
						for( i = 0; i < intList.length; i++ )
						{
							if (curValue == intList[ i ])
							{
								index = i;
								break;
							}
						}
						if (index > -1)
						{
							str = strBounds[ index ];
						}
					}
                    break;

                case 9: // byte
                    str = ((Byte)defaultValue).toString( );
                    break;

                case 7: // percentage
                    str = ((Float)defaultValue).toString( );
                    break;

                case 1:  // string
                case 8:  // string list
        		case 10: // mutable string list
                    str = (String)defaultValue;
                    break;

                case 6: // skin
                    // A skin default may be null, a String or a Skin, because setDefault stores
                    // type 6 values unchecked.
                    if( defaultValue == null )      str = "";
					else if( defaultValue instanceof String )
					{
						str = (String)defaultValue;
					}
                    else                            str = ((Skin)defaultValue).getID( );
                    break;

                case 4: // int array
                {
                    int tmp[] = (int[])defaultValue;
                    // Only the first three elements are joined; for example, {1, 2, 3, 4} gives
                    // "1|2|3". A shorter array throws and ends in the null set by the catch.
                    str = tmp[ 0 ] + "|" + tmp[ 1 ] + "|" + tmp[ 2 ];
                }
                break;

                case 5: // float array
                {
                    float tmp[] = (float[])defaultValue;
                    str = tmp[ 0 ] + "|" + tmp[ 1 ] + "|" + tmp[ 2 ];
                }
                break;

        		case 11: // mutable integer list
					str = ((Integer)defaultValue).toString( );
					break;

                default:
                    DebugLog.debugPrint( "getDefaultAsString(): Type " + type
                        + " not supported." );
                    str = null;
            }

        }
        catch (Exception e)
        {
            // Any cast or index error is logged and turned into a null result.
            DebugLog.warnWithException( "getDefaultAsString(): "
                + "Exception occurred for prop info " + name, e );
            str = null;
        }

		return( str );

	}

	/**
	 * Returns 0 for types other than 2 and 11, which cannot be told apart from a real 0 default.
	 */
	public int getDefaultAsInt( )
	{
		int retVal = 0;

        switch( type )
        {
            case 2:
        	case 11:
				retVal = ((Integer)defaultValue).intValue( );
				break;

            default:
		}

		return( retVal );
	}

	/**
	 * Returns 0 unless the type is 9.
	 */
	public byte getDefaultAsByte( )
	{
		byte retVal = 0;

        switch( type )
        {
            case 9:
                retVal = ((Byte)defaultValue).byteValue( );
                break;

            default:
		}

		return( retVal );
	}

	/**
	 * Returns 0 unless the type is 7.
	 */
	public float getDefaultAsFloat( )
	{
		float retVal = 0;

        switch( type )
        {
            case 7:
                retVal = ((Float)defaultValue).floatValue( );
                break;

            default:
		}

		return( retVal );
	}

	/**
	 * Returns false unless the type is 3.
	 */
	public boolean getDefaultAsBoolean( )
	{
		boolean retVal = false;

        switch( type )
        {
            case 3:
                retVal = ((Boolean)defaultValue).booleanValue( );
                break;
		}

		return( retVal );
	}

	/**
	 * Returns the stored array itself, or null for any other type.
	 */
	public int[] getDefaultAsArrayInt( )
	{
		int[] retVal = null;

        switch( type )
        {
            case 4:
				retVal = (int[])defaultValue;
                break;

            default:
		}

		return( retVal );
	}

	public float[] getDefaultAsArrayFloat( )
	{
		float[] retVal = null;

        switch( type )
        {
            case 5:
				retVal = (float[])defaultValue;
                break;

            default:
		}

		return( retVal );
	}

	/**
	 * For type 8 this gives the list of allowed strings held in the range, not the default value.
	 */
	public String[] getDefaultAsArrayString( )
	{
		String[] retVal = null;

        switch( type )
        {
            case 8:
				retVal = (String[])range;
                break;

            default:
		}

		return( retVal );
	}

	/**
	 * A skin stored as a String yields null here, as does any type other than 6.
	 */
	public Skin getDefaultAsSkin( )
	{

		Skin retVal;

        switch( type )
        {

			case 6:
				if (defaultValue instanceof String)
				{
					retVal = null;	// do we want this to happen???
				} else
					retVal = (Skin)defaultValue;
                break;

            default:
                retVal = null;

		}

        return( retVal );

	}


	// The "String" in getDefaultAsString should say what type it
	// returns, not what it used to be!!!  Do a trace...


	// %%%%%%%%%% - Set Default Value Method - %%%%%%%%%%


	// This defaultValue must be within the range of the property or
	// an exception will be thrown.
	public final void setDefault( Object defaultValue )
		throws InvalidPropertyValueException
    {

        // Strings are parsed for the numeric and boolean types, so values read from text can be
        // passed straight in. Any cast or parse failure is logged below and rethrown as
        // InvalidPropertyValueException.
        try
        {

	        if (type == 1)
			{

				String defString = (String)defaultValue;

				// A non-String argument fails the cast above and ends in the catch.
				if( validateValue( defString ) )
				{
					this.defaultValue = new String( defString );
					return;
				}

			}
			else
			{
				// Type 8 checks against the fixed list, ignoring case. Type 10 asks the informer
				// and needs an exact match.
				if ((type == 10) ||
		        	(type == 8))
				{

					String defString = (String)defaultValue;

					if (validateValue( defString ))
					{
						this.defaultValue = new String( defString );
						return;
					}

				}
				else
				{
	            	if (type == 3)
					{

	                    boolean tmp;
	                    // Any text starting with "t" or "T" is true and everything else is false,
	                    // so "yes" gives false.
	                    if (defaultValue instanceof String)
						{
	                        tmp = false;

	                        if (
								(((String)defaultValue).toLowerCase( )
									.startsWith( "t" )) )
	                        {
	                            tmp = true;
	                        }
	                    }
	                    else
	                    {
	                        tmp = ((Boolean)defaultValue).booleanValue( );
	                    }

	                    // This check always passes for type 3.
	                    if( validateValue( tmp ) )
	                    {
	                        this.defaultValue = new Boolean( tmp );
	                        return;
	                    }

	                }
					else
					{
	                    if( type == 2 )
	                    {

	                        if (strBounds == null)
	                        {

	                            int tmp;

	                            if (defaultValue instanceof String)
								{
	                                // A non-numeric string throws NumberFormatException, which the
	                                // catch handles.
	                                tmp = Integer.parseInt( (String)defaultValue );
	                            }
	                            else
	                            {
	                                tmp = ((Integer)defaultValue).intValue( );
	                            }

	                            // Inclusive range check; for example, range 0..100 accepts 100 and
	                            // rejects 101.
	                            if (validateValue( tmp ))
	                            {
	                                this.defaultValue = new Integer( tmp );
	                                return;
	                            }

	                        }
	                        else
	                        {

	                            // A label is matched first, then a value
	                            // from the integer list.
	                            int index = -1;
	                            boolean found = false;
	                            int tmp = 0;
	                            int[] intList = (int[])range;

	                            if (defaultValue instanceof String)
	                            {
	                                // With labels {"Low", "High"} over ints {1, 5}, "high" stores
	                                // 5, "5" stores 5, and "3" is rejected.
	                                String label = defaultValue.toString( );
	                                for (int i = 0; i < strBounds.length; i++)
	                                {
	                                    if (label.equalsIgnoreCase( strBounds[ i ] ))
	                                    {
	                                        this.defaultValue = new Integer( intList[ i ] );
	                                        return;
	                                    }
	                                }
	                                try
	                                {
	                                    tmp = Integer.parseInt( label );
	                                    found = true;
	                                }
	                                catch (Exception e)
	                                {
	                                    // not a number
	                                }
	                            }

	                            // An Integer argument is used only when no number came from a
	                            // string. Any other object leaves found false and is rejected.
	                            if (!found && defaultValue instanceof Integer)
	                            {
	                                tmp = ((Integer)defaultValue).intValue( );
	                                found = true;
	                            }

	                            if (found)
	                            {
	                                index = -1;
	                                for (int i = 0; i < intList.length; i++)
	                                {
	                                    if (tmp == intList[ i ])
	                                    {
	                                        index = i;
	                                        break;
	                                    }
	                                }
	                            }

	                            if (index > -1)
	                            {
	                                this.defaultValue = new Integer( tmp );
	                                return;
	                            }

	                            throw new InvalidPropertyValueException(
	                                "setDefault(): New value not in integer list: "
	                                + defaultValue + " "
	                                + defaultValue.getClass( ).getName( ) );

	                        }

	                    }
						else
						{
	                        if( type == 7 )
	                        {

	                            float tmp;

	                            if( defaultValue instanceof String )
								{

	                                // Parsed text is range checked the same way as a Float
	                                // argument.
	                                Float aFloat = Float.valueOf(
										(String)defaultValue );

	                                tmp = aFloat.floatValue( );
	                            }
	                            else
	                            {
	                                tmp = ((Float)defaultValue).floatValue( );
	                            }

	                            if( validateValue( tmp ) )
	                            {
	                                this.defaultValue = new Float( tmp );
	                                return;
	                            }

	                        }
	                        else
	                        {
	                            if( type == 9 )
	                            {

	                            	byte tmp;

	                                if( defaultValue instanceof String )
	                                {
	                                    // Text outside -128..127 throws NumberFormatException.
	                                    tmp = Byte.parseByte( (String)defaultValue );
	                                }
	                                else
	                                {
	                                    tmp = ((Byte)defaultValue).byteValue( );
	                                }

	                                if( validateValue( tmp ) )
	                                {
	                                    this.defaultValue = new Byte( tmp );
	                                    return;
	                                }

	                            }
	                            else
	                            {
	                                if( type == 4 )
	                                {

	                                    // Array defaults are copied but not range checked, and any
	                                    // length is accepted.
	                                    if (defaultValue == null)
	                                    {
	                                        throw new InvalidPropertyValueException(
	                                        "setDefault(): ARRAY_INT cannot be NULL" );
	                                    }

	                                    int inValue[] = (int[])defaultValue;
	                                    int[] newDef = new int[ inValue.length ];
	                                    System.arraycopy( inValue, 0, newDef, 0,
	                                        inValue.length );
	                                    this.defaultValue = newDef;
	                                    return;

	                                }
	                                else
	                                {

	                                    if( type == 5 )
	                                    {

	                                        if( defaultValue == null )
				                            {
				                                throw new InvalidPropertyValueException(
				                                "setDefault(): ARRAY_FLOAT cannot be NULL" );
				                            }

	                                        float inValue[] = (float[])defaultValue;
	                                        float newDef[] = new float[ inValue.length ];
	                                        System.arraycopy( inValue, 0, newDef, 0,
	                                            inValue.length );
	                                        this.defaultValue = newDef;
	                                        return;

	                                    }
	                                    else
	                                    {
	                                        if (type == 6)
	                                        {
	                                            // The skin value is stored as given, without a check
	                                            // or a copy; null and String values both pass.
	                                            this.defaultValue = defaultValue;
	                                            return;
	                                        }
	                                        else
	                                        {

		        	    					if( type == 11 )
				        	    			{

						        	    		int tmp;

						        	    		if (defaultValue instanceof String)
												{
						        	    			tmp = Integer.parseInt(
														(String)defaultValue );
												}
												else
												{
						        	        		tmp = ((Integer)defaultValue).intValue( );
												}

						        	        	// Checked against the informer's entity id list.
						        	        	if( validateValue( tmp ) )
								            	{
						        	        		this.defaultValue = new Integer( tmp );
						        	        		return;
						        	        	}

						        	    	}

                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
            }

            // Reached when a value fails validation or when the type matches no branch.
            throw new InvalidPropertyValueException(
				"setDefault(): " + defaultValue
                + " is an invalid value for the property: " + name );

        }
        catch( Exception e )
        {

            DebugLog.warnWithException( "prop info name: " + name + ". Value: "
                + defaultValue + ". Range: " + range, e );

            // The original message is kept after the "illegal type - " prefix.
            throw new InvalidPropertyValueException(
				"setDefault(): illegal type - " + e.getMessage( ) );

        }

    }


	// %%%%%%%%%% - Validate Value Methods - %%%%%%%%%%


	public final boolean validateValue( int value )
	{

		if (type == 2)
		{

			int[] intList = (int[])range;

			// With labels, the range is the list of legal values.
			if (strBounds != null)
			{
				for (int i = 0; i < intList.length; i++)
				{
					if (intList[ i ] == value) return( true );
				}
			}
			// Both bounds are inclusive.
			else if (value >= intList[ 0 ] && value <= intList[ 1 ])
				return( true );

		}
		else
		{
    		if (type == 11)
			{

        		// Without an informer, every id is accepted.
        		if( informer == null ) return( true );

				// Only list 0 from the informer is consulted.
				int[] intList = informer.getEntityIDList( 0 );
				int i;

				for( i = 0; i < intList.length; i++ )
				{
					if( intList[ i ] == value ) return( true );
				}

			}

		}

		return( false );

	}

	public final boolean validateValue( float value )
	{

		if (type == 7)
		{

			float[] floatList = (float[])range;

			if (value >= floatList[ 0 ] && value <= floatList[ 1 ])
				return( true );

		}

		return( false );

	}

	public final boolean validateValue( byte value )
	{

		if (type == 9)
		{

			byte[] numList = (byte[])range;

			if (value >= numList[ 0 ] && value <= numList[ 1 ])
				return( true );

		}

		return( false );

	}

	public final boolean validateValue( String value )
	{

		if (type == 8)
		{

			String[] sList = (String[])range;
			int i;

			for (i = 0; i < sList.length; i++)
			{
				if (sList[ i ].equalsIgnoreCase( value ))
					return( true );
			}

		}
		else
		{

			if (type == 10)
			{

				// An empty name is always accepted, so "" can serve as the default. Without an
				// informer, any non-null name passes.
				if (value == null) return( false );
				else if (value.length( ) == 0 ) return( true );
				else if (informer == null) return( true );

				Vector v = informer.getEntityNameList( 0 );
				int i;

				for( i = 0; i < v.size( ); i++ )
				{
					// Case-sensitive match, unlike the case-insensitive list checks for types 8
					// and 1.
					if( v.elementAt( i ).toString( )
						.equals( value ) ) return( true );
				}

			}
			else
			{

				if( type == 1 )
				{

					// With no range, any string passes.
					if (range == null) return( true );
					else if (range instanceof int[])
					{
						int[] bounds = (int[])range;
						// Length bounds are inclusive; for example, 0..8 accepts 8 characters.
						if (value.length( ) >= bounds[ 0 ] &&
				        	value.length( ) <= bounds[ 1 ]) return( true );
					}
					else
					{
						String[] strings = (String[])range;
						int i;
						for (i = 0; i < strings.length; i++)
						{
							if (strings[ i ].equalsIgnoreCase( value ))
							return( true );
						}
					}

				}

			}

		}

		return( false );

	}

	public final boolean validateValue( boolean value )
	{

		if (type == 3)
		{

			// Every boolean is legal.
			return( true );

		}

		return( false );

	}

	public final boolean validateValue( int[] value )
	{

		// Any non-null array of any length is legal.
		if ((type == 4) && (value != null))
		{
			return( true );
		}

		return( false );

	}

	public final boolean validateValue( float[] value )
	{

		if ((type == 5) && (value != null))
		{
			return( true );
		}

		return( false );

	}


	public final Object clone( )
		throws CloneNotSupportedException
	{

    	// super.clone copies fields shallowly, so the range and strBounds arrays stay shared with
    	// the original. Only the default is replaced by a copy.
    	PropertyInfo pi = (PropertyInfo)super.clone( );

        Object def = null;

        // A null default is kept as null without validation.
        if( defaultValue != null )
        {

            try
            {

                switch( type )
                {
                    case 3:
                        def = new Boolean( ((Boolean)defaultValue).booleanValue( ) );
                        break;
					case 2:
					case 11:
						def = new Integer( ((Integer)defaultValue).intValue( ) );
						break;
                    case 1:
			        case 10:
                        def = new String( (String)defaultValue );
                        break;
                    case 7:
                        def = new Float( ((Float)defaultValue).floatValue( ) );
                        break;
                    case 9:
                        def = new Byte( ((Byte)defaultValue).byteValue( ) );
                        break;
                    case 6:
                        if (defaultValue instanceof String)
                        {
                            def = new String( (String)defaultValue );
                        }
                        else
                        {
                            // A Skin default is shared, not copied.
                            def = defaultValue;
                        }
                        break;
                    case 4:
                    {
                        int defValue[] = (int[])defaultValue;
                        int newDef[] = new int[ defValue.length ];
                        System.arraycopy( defValue, 0, newDef, 0, defValue.length );
                        def = newDef;
                    }
                    break;
                    case 5:
                    {
                        float defValue[] = (float[])defaultValue;
                        float newDef[] = new float[ defValue.length ];
                        System.arraycopy( defValue, 0, newDef, 0, defValue.length );
                        def = newDef;
                    }
                    break;
                    case 8:
                    if (defaultValue instanceof String)
                    {
                        def = new String( (String)defaultValue );
                    }
                    else
                    {
                        String defValue[] = (String[])defaultValue;
                        String newDef[] = new String[ defValue.length ];
                        for( int i=0; i<newDef.length; i++ )
                        {
                            newDef[ i ] = new String( defValue[ i ] );
                        }
                        def = newDef;
                    }
                    break;
                    default:
                        // Cloning an unlisted type fails outright rather than sharing the default.
                        throw new CloneNotSupportedException(
							"Type " + type
							+ " cloning not supported" );
                }

                // The copy goes through setDefault and is validated again. A default that no
                // longer passes, such as an id the informer no longer lists, makes clone fail.
                pi.setDefault( def );

            }
            catch( InvalidPropertyValueException e )
            {
                // A validation failure surfaces as CloneNotSupportedException.
                throw new CloneNotSupportedException( e.getMessage( ) );
            }
        }

        return( pi );

	}


	// %%%%%%%%%% - Others Interface Methods - %%%%%%%%%%


    /**
     * Compare two PropertyInfo instances by name, ignoring case.
     */
    public int compareTo( Object o ) throws ClassCastException
    {

        try
        {
            // A null argument, a non-PropertyInfo, or a null name is reported as
            // ClassCastException.
            PropertyInfo pi = (PropertyInfo)o;
            return( getName( ).compareToIgnoreCase( pi.getName( ) ) );
        }
        catch( Exception e )
        {
            throw new ClassCastException( o
                + " must be of type PropertyInfo" );
        }

    }


	// %%%%%%%%%% - View Builder Methods - %%%%%%%%%%


    public void set(
        String name,
        byte type,
        Object intStrList,
        Object value ) throws InvalidPropertyValueException
    {
        // Public path to redefine the fields. The same type check as the constructors applies, and
        // labels are cleared.
        define( name, type, intStrList, value );
    }


	// %%%%%%%%%% - Informer Methods - %%%%%%%%%%
	// The informer supplies the entity lists that the mutable list types
	// are validated against; shared by all instances.

	private static PropertyInfoInformer informer =
		(PropertyInfoInformer)null;

	/**
	 * The informer is static, so setting it through any instance changes validation for every
	 * PropertyInfo.
	 */
	public void setPropertyInfoInformer( PropertyInfoInformer ppi )
	{

		informer = ppi;

	}


	// %%%%%%%%%% - Permission Methods - %%%%%%%%%%


	private int readPerms;
	void setReadPerms( int perms ) { readPerms = perms; }
	int getReadPerms( ) { return( readPerms ); }

	private int writePerms;
	void setWritePerms( int perms ) { writePerms = perms; }
	int getWritePerms( ) { return( writePerms ); }

	private int flags; //other flags
	void setFlags( int flags ) { this.flags = flags; }
	int getFlags( ) { return( flags ); }


	public final void setNotUsed( )
	{

		// Sets bit 6 (value 64) and leaves the other flags alone; only setFlags can clear it.
		this.flags |= (1 << 6);

	}


	// %%%%%%%%%% - Data Members - %%%%%%%%%%


   	/** A descriptive name.  Avoid spaces. Ex, JumpSpeed, etc. */
   	private String name;

   	/** What datatype is this property information written for? */
   	private byte type;

   	/**
	 * Range of legal values for setting.
	 * <p>
	 * For integers and length-bounded strings this is an <em>int[]</em>
	 * of lower and upper bounds, for percentages a <em>float[]</em> and
	 * for bytes a <em>byte[]</em>. If there are any strings bounds for
	 * the range, this is the integer list the labels belong to. For a
	 * <em>String</em> list range it is a <em>String[]</em>.
	 * <p>
	 */
     private Object range;

	/** Each string matches to the int from the range array at the same index. */
	private String[] strBounds;

  	/** The default value for this property */
    private Object defaultValue;

}
