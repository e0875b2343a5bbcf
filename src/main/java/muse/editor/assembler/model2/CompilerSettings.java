/*
 * Keeps compiler options as strings in a Properties table, with typed setters that encode values
 * and getters that parse them back, falling back to the caller's default when a key is absent or,
 * for numbers, unparsable. The constructor seeds every key. write emits a fixed subset of keys as
 * "name : value" lines between braces, and read parses that same subset back, so the two must stay
 * in step when a key is added.
 */
package muse.editor.assembler.model2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import muse.util.Log;

/**
 * Holds the settings used by the map compiler and reads/writes them as a
 * settings block.
 */

public class CompilerSettings
{
    private Properties properties;

    private String logTag = "assembler";

    public CompilerSettings()
    {
        properties = new Properties();
        setBoolean( "compileLocale", true );
        setBoolean( "compileLights", false );
        setBoolean( "disableSouls", false );
        setBoolean( "saveOnlySouls", false );
        setBoolean( "resetAIData", true );
        setBoolean( "doResourceListing", false );
        setString( "resListerFile", "resource.txt" );

        // ambient emmissive lighting values
        setBoolean( "monochromatic", true );
        setInt( "ambientMono", 32 );
        setIntArray( "ambientRGB", new int[] { 32, 32, 32 } );
        setFloat( "lightScale", 1.0F );

        // colorization values
        setInt( "nonAlphaGran", 24 );
        setInt( "alphaGran", 24 );

        setBoolean( "noShadows", true );

        setFloat( "waypointStepHeight", 20.0F ); // max step height

        setBoolean( "fastCompile", false );

        setBoolean( "_disableSQL", true );
    }

    public Properties getProperties()
    {
        return properties;
    }

    public void setInt( String property, int value )
    {
        properties.setProperty( property, String.valueOf( value ) );
    }

    /**
     * A stored value that fails to parse, such as "abc", silently yields defValue.
     */
    public int getInt( String property, int defValue )
    {
        int intValue = defValue;
        String strValue = properties.getProperty( property );
        if ( strValue == null )
        {
            intValue = defValue;
        }
        else
        {
            try
            {
                intValue = Integer.parseInt( strValue );
            }
            catch ( Exception e )
            {}
        }

        return intValue;
    }

    public void setFloat( String property, float value )
    {
        properties.setProperty( property, String.valueOf( value ) );
    }

    public float getFloat( String property, float defValue )
    {
        float floatValue = defValue;
        String strValue = properties.getProperty( property );
        if ( strValue == null )
        {
            floatValue = defValue;
        }
        else
        {
            try
            {
                floatValue = Float.parseFloat( strValue );
            }
            catch ( Exception e )
            {}
        }

        return floatValue;
    }

    public void setBoolean( String property, boolean value )
    {
        try
        {
            // Stores the literal text "true" or "false".
            properties.setProperty( property, new Boolean( value ).toString() );
        }
        catch ( Exception e )
        {
            Log.logWarningTaggedException( logTag,
                    "CompilerSettings.setProperty( boolean ): invalid value.", e );
        }
    }

    /**
     * A present value that does not start with "t", even "" or "True", gives false rather than
     * defValue.
     */
    public boolean getBoolean( String property, boolean defValue )
    {
        boolean boolValue = defValue;
        String strValue = properties.getProperty( property );
        if ( strValue == null )
        {
            boolValue = defValue;
        }
        else
        {
            // only values starting with a lowercase 't' count as true
            if ( strValue.startsWith( "t" ) )
            {
                boolValue = true;
            }
            else
            {
                boolValue = false;
            }
        }

        return boolValue;
    }

    /**
     * The array needs at least three elements and only the first three are kept; {32, 32, 32}
     * becomes "32|32|32", and a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public void setIntArray( String property, int[] array )
    {
        // String is in the form:
        // prop = val1|val2|val3
        String strValue = new String( array[0] + "|" + array[1] + "|"
                + array[2] );
        properties.setProperty( property, strValue );
    }

    public int[] getIntArray( String property, int[] defArray )
    {
        // When the key is missing, the caller's own array object is returned.
        int[] intArray = defArray;
        String strValue = properties.getProperty( property );
        if ( strValue == null )
        {
            intArray = defArray;
        }
        else
        {
            try
            {
                int i = 0;
                // A fresh array is assigned before parsing, so a failure partway through returns
                // the partly filled array: "5|x|7" yields {5, 0, 0}, not defArray.
                intArray = new int[3];
                StringTokenizer tokenizer = new StringTokenizer( strValue, "|" );
                intArray[i++] = Integer.parseInt( tokenizer.nextToken() );
                intArray[i++] = Integer.parseInt( tokenizer.nextToken() );
                intArray[i++] = Integer.parseInt( tokenizer.nextToken() );
            }
            catch ( Exception e )
            {}
        }

        return intArray;
    }

    public void setString( String property, String value )
    {
        try
        {
            // A null value throws inside the try, is logged, and leaves any earlier value under
            // the key unchanged.
            properties.setProperty( property, new String( value ) );
        }
        catch ( Exception e )
        {
            Log.logWarningTaggedException( logTag,
                    "CompilerSettings.setProperty( String ): invalid value.", e );
        }
    }

    public String getString( String property, String defValue )
    {
        String valueString = defValue;
        String strValue = properties.getProperty( property );
        if ( strValue == null )
        {
            valueString = defValue;
        }
        else
        {
            valueString = strValue;
        }

        return valueString;
    }

    public void read( BufferedReader in ) throws IOException
    {
        // The first line is parsed as a key line without checking for "}", so the caller must
        // already have consumed the "{" and "blockType" lines that write emits; those would hit
        // the IOException below. End of input makes readLine return null and trim throw
        // NullPointerException.
        String line = in.readLine().trim();

        while ( true )
        {
            // Keeps the text after the first ": ", trimmed: "lightScale : 1.5" gives "1.5". With
            // no ": " the index becomes 0 and the whole line is used.
            String value = line.substring( line.indexOf( ": " ) + 1 ).trim();

            // Keys are matched by prefix, so any line beginning with a known name is taken as that
            // key.
            if ( line.startsWith( "monochromatic" ) )
            {
                setBoolean( "monochromatic", value.startsWith( "true" ) );
            }
            else if ( line.startsWith( "ambientMono" ) )
            {
                setInt( "ambientMono", Integer.parseInt( value ) );
            }
            else if ( line.startsWith( "ambientRGB" ) )
            {
                // The file holds the three values space-separated, while setIntArray stores them
                // pipe-separated.
                int[] intArray = new int[3];

                // Create a new tokenizer
                StringTokenizer tokenizer = new StringTokenizer( value, " " );
                // Fewer than three tokens makes nextToken throw NoSuchElementException, which
                // propagates out of read.
                intArray[0] = Integer.parseInt( tokenizer.nextToken() );
                intArray[1] = Integer.parseInt( tokenizer.nextToken() );
                intArray[2] = Integer.parseInt( tokenizer.nextToken() );

                setIntArray( "ambientRGB", intArray );
            }
            else if ( line.startsWith( "lightScale" ) )
            {
                setFloat( "lightScale", Float.parseFloat( value ) );
            }
            else if ( line.startsWith( "nonAlphaGran" ) )
            {
                setInt( "nonAlphaGran", Integer.parseInt( value ) );
            }
            else if ( line.startsWith( "alphaGran" ) )
            {
                setInt( "alphaGran", Integer.parseInt( value ) );
            }
            else if ( line.startsWith( "noShadows" ) )
            {
                setBoolean( "noShadows", value.startsWith( "true" ) );
            }
            else if ( line.startsWith( "waypointStepHeight" ) )
            {
                setFloat( "waypointStepHeight", Float.parseFloat( value ) );
            }
            else if ( !line.startsWith( "pointsWidth" )
                    && ( !line.startsWith( "pointsHeight" ) )
                    && ( !line.startsWith( "bBoxWidth" ) )
                    && ( !line.startsWith( "bBoxHeight" ) )
                    && ( !line.startsWith( "maxLinkLength" ) ) )
            {
                throw new IOException(
                        "CompilerSettings.read(): Unexpected data - " + line );
            }

            line = in.readLine().trim();

            // The closing brace ends the loop and is consumed here.
            if ( line.equals( "}" ) )
            {
                // Ending block tag found
                break;
            }
        }
    }

    /**
     * Only nine keys are written; compileLocale, fastCompile and the other constructor-only keys
     * exist in memory alone and are neither saved nor read back.
     */
    public void write( BufferedWriter out ) throws IOException
    {
        out.write( "{" );
        out.newLine();

        out.write( "    blockType: COMPILATION_SETTINGS" );
        out.newLine();

        out.write( "    monochromatic : "
                + getBoolean( "monochromatic", true ) );
        out.newLine();

        out.write( "    ambientMono : " + getInt( "ambientMono", 32 ) );
        out.newLine();

        // The defaults passed to these getters match the constructor's and matter only if a key
        // has been removed from the Properties.
        int[] ambientRGB = getIntArray( "ambientRGB", new int[] { 32, 32, 32 } );
        out.write( "    ambientRGB : " + ambientRGB[0] + " " + ambientRGB[1]
                + " " + ambientRGB[2] );
        out.newLine();

        out.write( "    lightScale : " + getFloat( "lightScale", 1.0F ) );
        out.newLine();

        out.write( "    nonAlphaGran : " + getInt( "nonAlphaGran", 24 ) );
        out.newLine();

        out.write( "    alphaGran : " + getInt( "alphaGran", 24 ) );
        out.newLine();

        out.write( "    noShadows : " + getBoolean( "noShadows", true ) );
        out.newLine();

        out.write( "    waypointStepHeight : "
                + getFloat( "waypointStepHeight", 20.0F ) );
        out.newLine();

        out.write( "}" );
        out.newLine();
    }
}
