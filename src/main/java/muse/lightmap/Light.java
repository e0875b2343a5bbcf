package muse.lightmap;

/**
 * Represents a single light
 */
public class Light {

    public String name;
    /** Defines the type of the light. */
    public byte type; // this is the type of light
    /** The position of the light in the world space. */
    public int[] position;

    public float intensity; //  the strength of the light

    /**   The RGB color of a light.*/
    public short[] colour; // This is a 0-255 rgb color

    /** The distance from the light where the effect starts, as opposed to
     * fall-off. */
    public int near = 83;

    /** The distance from the light where the effect will end, as opposed to
     * fall-off. */
    public int far = 207;

    /**
     * Whether this light casts no shadows.
     */
    public boolean noShadow = false;

    /**
     * The only type constant here. The type field itself is never checked in this class.
     */
    public static final byte TYPE_POINT = 1;

    /** The list of cells that this light will not appear inside of. */
    public String[] excludedCells; // We are excluding light from affecting this

    /**
     * Position and colour start at zero and are filled in by the caller.
     */
    public Light() {
        position = new int[3];
        colour = new short[3];
    }

    /**
     * The caller supplies an array of at least three entries. That same array is filled and
     * returned, so it can be reused between calls.
     */
    public int[] getPosition(int[] array) {
        array[0] = position[0];
        array[1] = position[1];
        array[2] = position[2];

        return array;
    }

    /**
     * This method checks whether the specified String, that referes to a cell, has it's name excluded by the list of excluded cells in this "Light".
     * @param cName The String that should be checked.
     * @return Whether the String passed in is excluded as a cell (true) or not (false).
     */
    public final boolean isExcluded(String cName) {
        // excludedCells must be set before this is called. An empty array means no cell is
        // excluded.
        for (int i = 0; i < excludedCells.length; i++) {
            if (cName.equals(excludedCells[i]))
                return true;
        }
        return false; // not on the list
    }

    /**
     * This method creates a String which contains a representation of all of the fields in the Object.
     * @return The String representation of the fields in the Object.
     */
    public String toString() {
        // The name may be null here, and it is then printed as "null".
        String newString = "Light: " + name;
        newString += "  type : " + type;
        newString += "  intensity : " + intensity;
        newString += "\tnear: " + near + "  far: " + far;
        newString += "\tpos : " + position[0] + " " + position[1] + " "
                + position[2];
        newString += "\tcolour : " + colour[0] + " " + colour[1] + " "
                + colour[2];
        return newString;

    }
}
