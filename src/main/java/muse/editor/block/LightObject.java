package muse.editor.block;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.Volume;
import muse.util.DebugLog;

/**
 * Class to handle all data and functionality of LIGHT blocks.
*
*/
public class LightObject implements Cloneable, Comparable, AssemblerObject
{
	public static final byte SHADOWS_ON = 1;
	public static final byte CAST_ENABLED = 1;
	public static final byte SHADOWS_OFF = 0;
	public static final byte CAST_DISABLED = 0;

	public static final byte FALLOFF_ON = 1;

    public String name;
    public byte type;
    public double position[];
    public double intensity;
    public double colour[];
    public byte shadows = SHADOWS_OFF;
    public byte falloff = 0;
    /**
     * write() prints these in decimal, so an unchanged light is saved with near 83 and far 207.
     */
    public int near = 0x53;
    public int far = 0xCF;

    public Vector excludedCells;

	private boolean selected;
	private boolean locked;

	private Vector observers;
	
	private String[] displayNames;

	/**
	 * This is the constructor for the LightObject class
	 */
	public LightObject()
	{
		displayNames = new String[1];
		displayNames[0] = "UNKNOWN";
				
		observers = new Vector(1);

		excludedCells = new Vector();

		position = new double[3];
		colour = new double[3];
	}

	/**
	 * This method will return the position of the light.
	 *
	 * @return the passed array, filled with the position.
	 */	
	public float[] getPosition(float[] trans)
	{
		// Fills and returns the caller's array, which needs at least three elements; no new array
		// is made.
		trans[0] = (float) position[0];
		trans[1] = (float) position[1];
		trans[2] = (float) position[2];
		
		return trans;
	}
	
	public void addExcludedCell(String cellname)
	{
		excludedCells.add(cellname);
	}

	/**
	 * This method will write this instance out as a LIGHT block.
	 *
	* @param out - bufferedWriter to write data out to.
	*/
	public void write(BufferedWriter out) throws IOException
	{
		out.write("{");
		out.newLine();
		out.write("    blockType: LIGHT");
		out.newLine();
		out.write("    name: " + name);
		out.newLine();
		out.write("    type: " + type);
		out.newLine();
		out.write("    intensity: " + intensity);
		out.newLine();
		out.write("    shadows: " + shadows);
		out.newLine();
		out.write("    falloff: " + falloff);
		out.newLine();
		out.write("    near: " + near);
		out.newLine();
		out.write("    far: " + far);
		out.newLine();

		out.write( "    position: " + position[0] + " " + position[1] + " " + position[2] );
		out.newLine();
		out.write( "    colour: " + colour[0]	 + " "	+ colour[1]	  + " " + colour[2]	 );
		out.newLine();

		// write out the excluded cells
		out.write("    excludedCells: ");
		if(excludedCells.size() > 0)
		{
			for(int i = 0; i < excludedCells.size(); i++)
			{
				String excludedCell = (String) excludedCells.elementAt(i);
				// Each name is followed by a space, and readBlock splits on whitespace, so a cell
				// name containing a space comes back as several cells.
				out.write(excludedCell + " ");
			}
		}
		out.newLine();
		
		out.write("}");
		out.newLine();
	}

	public void readBlock(BufferedReader in) throws IOException
	{
		String line = in.readLine().trim();

		do
		{		
			if (line.startsWith("name: "))
			{
				// The +1 keeps the space after the colon, and trim() removes it.
				name = line.substring(line.indexOf(": ") + 1).trim(); 
			}
			else if (line.startsWith("type: "))
			{
				// The int is narrowed to a byte, so values outside -128..127 wrap: 200 is stored
				// as -56.
				type = (byte) Integer.parseInt(line.substring(line.indexOf(": ") + 1).trim());
			}
			else if (line.startsWith("intensity: "))
			{
				intensity = Double.parseDouble(line.substring(line.indexOf(": ") + 1).trim());
			}
			else if (line.startsWith("shadows: "))
			{
				shadows = (byte) Integer.parseInt(line.substring(line.indexOf(": ") + 1).trim());
			}
			else if (line.startsWith("falloff: "))
			{
				falloff = (byte) Integer.parseInt(line.substring(line.indexOf(": ") + 1).trim());
			}
			else if (line.startsWith("near: "))
			{
				near = Integer.parseInt(line.substring(line.indexOf(": ") + 1).trim());
			}
			else if (line.startsWith("far: "))
			{
				far = Integer.parseInt(line.substring(line.indexOf(": ") + 1).trim());
			}
			else if (line.startsWith("position: "))
			{
				line = line.substring(line.indexOf(": ") + 1).trim();
				StringTokenizer valuesTokens = new StringTokenizer(line);

				position[0] = Double.parseDouble(valuesTokens.nextToken());
				position[1] = Double.parseDouble(valuesTokens.nextToken());
				position[2] = Double.parseDouble(valuesTokens.nextToken());
			}
			else if (line.startsWith("colour: "))
			{
				line = line.substring(line.indexOf(": ") + 1).trim();
				StringTokenizer valuesTokens = new StringTokenizer(line);

				colour[0] = Double.parseDouble(valuesTokens.nextToken());
				colour[1] = Double.parseDouble(valuesTokens.nextToken());
				colour[2] = Double.parseDouble(valuesTokens.nextToken());
			}
			else if (line.startsWith("excludedCells:"))
			{
				// the line may have no value after the colon once trimmed
				line = line.substring(line.indexOf(":") + 1).trim();
				StringTokenizer valuesTokens = new StringTokenizer(line);

				while (valuesTokens.hasMoreTokens())
				{
					// Cells are appended, so reading into a light that already has cells keeps the
					// old ones as well.
					excludedCells.add(valuesTokens.nextToken().trim());
				}
			}
			else
			{
				DebugLog.warn("LightObject: Unknown line: " + line);
			}

			line = in.readLine().trim();
		} while (!line.equals("}"));
	}

	/**
	 *	This method is the print function for this class.  This method is designed for
	 *  debugging data stored by this class and should only be called for that purpose.
	 *  For writing data to a file for later retrieval, see write().
	 */
	public void printSummary()
	{
		System.out.print("LightObject : " + name);
		System.out.print("  type : " + type);
		System.out.println("  intensity : " + intensity);
		System.out.print("\tnear: " + near);
		System.out.println("  far: " + far);
		System.out.println("\tpos : " + position[0] + " " + position[1] + " " + position[2]);
		System.out.println("\tcolour : " + colour[0] + " " + colour[1] + " " + colour[2]);

		System.out.print("\texcludedCells : ");
		if(excludedCells.size() > 0)
		{
			for(int i = 0; i < excludedCells.size(); i++)
			{
				String excludedCell = (String) excludedCells.elementAt(i);
				System.out.print(excludedCell + " ");
			}
		}
		System.out.println();
	}
	
	/**
	 * This method will return the intensity of the light.
	 *
	 * @return float intensity.
	 */
	public final float getIntensity()
	{
		return (float) intensity;
	}
	
	/**
	 * This method will return the kind of light stored by this class.
	 * 
	 * @return The "light kind" as String which is always "OMNI".
	 */
	public final String getLightKind()
	{
		return "OMNI";
	}
	
    public final int getNear()
    {
        return near;
    }
    
    public final int getFar()
    {
        return far;
    }

	public final float[] getColour(float[] colourVal)
	{
		// Fills and returns the caller's array, which needs at least three elements.
		colourVal[0] = (float) colour[0];
		colourVal[1] = (float) colour[1];
		colourVal[2] = (float) colour[2];
		
		return(colourVal);
	}

	/**
	 * This method will set a new state for the selection.
	 * 
	 * @param newState boolean value.
	 */
	public final void setSelected(boolean newState)
	{
		selected = newState;
	}

	/**
	 * This method will return whether the light is selected.
	 *
	 * @return boolean.
	 */
	public final boolean isSelected()
	{
		return(selected);
	}

	/**
	 * This method will set whether or not the light is hidden.
	 *
	 * @param newState boolean value.
	 */
	public final void setHiddenRecursive(Object obj, boolean newState)
	{
		// obj is ignored. The hidden state is kept in locked, which isHidden2() returns.
		locked = newState;
	}

	/**
	 * This method will return whether the light is hidden.
	 *
	 * @return boolean.
	 */
	public final boolean isHidden2()
	{
		return(locked);
	}

	/**
	 * This method will set a new name for the LightObject.
	 *
	 * @param newName given value.
	 */
	public final void setName(String newName)
	{
		name = newName;
	}

	/**
	 * This method will get this LightObject name for reference.
	 *
	 * @return final String.
	 */
	public final String getName4()
	{
		return(name);
	}

	/**
	 * This method will return the name for the LightObject for reference.
	 *
	 * @return final String.
	 */
	public final String toString()
	{
		return(name);
	}

	public String getDisplayName()
	{
		return(displayNames[0]);
	}

	private final void refreshDisplayName()
	{
		displayNames[0] = "UNKNOWN";
		
		try
		{
			// A first attachment that is not a Volume also leaves UNKNOWN, since the failed cast
			// is caught as well.
			Volume volume = (Volume) getAttachments().elementAt(0);
			displayNames[0] = volume.getName4();
		}
		catch(Exception e)
		{
			// no attached volume, the display name stays UNKNOWN
		}
	}

	public Object clone() throws CloneNotSupportedException
	{
		// super.clone() copies fields shallowly. The arrays, the excluded-cell list, observers and
		// displayNames are replaced below, so the clone's attachment and display name are its own.
		LightObject theLightObject = (LightObject) super.clone();

		theLightObject.observers = new Vector(observers);
		theLightObject.displayNames = new String[1];
		theLightObject.displayNames[0] = displayNames[0];
		
		// name must be non-null here, as new String(name) throws NullPointerException otherwise.
		theLightObject.setName(new String(name));
		
		theLightObject.position = new double[3];
		theLightObject.position[0] = position[0];
		theLightObject.position[1] = position[1];
		theLightObject.position[2] = position[2];
		
		theLightObject.colour = new double[3];
		theLightObject.colour[0] = colour[0];
		theLightObject.colour[1] = colour[1];
		theLightObject.colour[2] = colour[2];

		// copy over excluded cells
		theLightObject.excludedCells = new Vector();
		for (int i = 0; i < excludedCells.size(); i++)
		{
			theLightObject.excludedCells.add(excludedCells.elementAt(i));
		}
		
		return(theLightObject);
	}

    public int compareTo(Object object) throws ClassCastException
    {
        // Orders by name ignoring case, so "Lamp" and "lamp" compare as 0. A null name on this
        // side throws NullPointerException.
        return this.toString().compareToIgnoreCase(object.toString());
    }

    public byte getType()
    {
        return AssemblerObject.TYPE_LIGHT_OBJECT;
    }

	public Vector getAttachments()
	{
		return(observers);
	}

    public void onAttached(AssemblerObject assemblerObject)
    {
		// At most one observer is kept. Attaching the current one again does nothing, while any
		// other object replaces it and refreshes the display name.
		if (!observers.contains(assemblerObject))
		{
			observers.clear();
			observers.add(assemblerObject);

			this.refreshDisplayName();
		}
    }

    public void onDetached(AssemblerObject assemblerObject)
    {
		// Clears whatever is attached, whichever object is passed.
		observers.clear();

		this.refreshDisplayName();
    }

	public String[] getAliases()
	{
		// Returns the live array, so holders see later display-name refreshes.
		return(displayNames);
	}

	public float[] getCentroid()
	{
		// A new array is made on each call.
		return(this.getPosition(new float[3]));
	}
}
