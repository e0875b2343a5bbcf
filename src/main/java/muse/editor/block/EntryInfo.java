/*
 * Holds a named entry point with a three-value position and rotation, an entry type and a cell
 * name, and moves it to and from a brace-delimited text block. writeBlock emits one "key: value"
 * line per field, and readBlock parses the same keys back in any order until a closing brace.
 * onAttached and onDetached keep the sources vector at zero or one element and then call
 * refreshCellName. refreshCellName copies the attached Volume's name into the one-element
 * cellNames array, which getCellName, getAliases and writeBlock read.
 */
package muse.editor.block;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.editor.assembler.model.AssemblerObject;
import muse.util.DebugLog;

public class EntryInfo implements Cloneable, Comparable, AssemblerObject
{
    //---------- Constants ----------
    public final int minSpacing = 50;
    public final int maxSpacing = 100;
    public final int defaultSpacing = 50;

    //---------- Fields ----------
    /** A name for this entry */
    private String name;

    /** A 3-point position in the world */
    public float position[];

    /** A 3-point rotation in the world */
    public float rotation[];

    /** A type specifier for this entry info object */
    private int entryType = 1;

    /** Determines whether this item is highlighted or not. */
    private boolean highlighted;

    private boolean marked;

    /** The objects this item is attached to */
    private Vector sources = new Vector(2);

    /**
     * One element, so the array that getAliases returns tracks renames: refreshCellName,
     * setCellName and readBlock all overwrite index 0 in place. "UNKNOWN" means no cell.
     */
    private String[] cellNames = new String[] {"UNKNOWN"};

    public String note = null;


    //---------- Methods ----------
    /*Constructor */ public EntryInfo(String name)
    {
        position = new float[3];
        rotation = new float[3];
        setName(name);
        entryType = 1;
        highlighted = false;
        marked = false;
    }

    public EntryInfo(float position[], float rotation[], String name)
    {
        // Allocated first because setPosition and setRotation copy three values into the existing
        // arrays. Each argument needs at least three elements, and later changes to the caller's
        // arrays do not move this entry.
        this.position = new float[3];
        this.rotation = new float[3];
        setPosition(position);
        setRotation(rotation);
        setName(name);
        entryType = 1;
        highlighted = false;
        marked = false;
    }

    public final void setSelected(boolean selected) {
        this.highlighted = selected;
    }
    public final boolean isSelected() {
        return this.highlighted;
    }

    /**
     * The source argument is ignored; only the flag that isHidden2 reads changes.
     */
    public final void setHiddenRecursive(Object source, boolean hidden) {
        this.marked = hidden;
    }
    public final boolean isHidden2() {
        return this.marked;
    }

    public final String getName4() { return this.name; }
    public final String toString() { return this.name; }
    public final void setName(String name) { this.name = name; }

    public final float[] getPositionInto(float dest[]) {
        dest[0] = position[0];
        dest[1] = position[1];
        dest[2] = position[2];
        return dest;
    }
    /**
     * Unlike getPositionInto, returns the live array, so writing into the result moves the entry.
     */
    public float[] getCentroid() { return position; }

    public final void setPosition(float dest[]) {
        this.position[0] = dest[0];
        this.position[1] = dest[1];
        this.position[2] = dest[2];
    }

    public final float[] getRotationInto(float dest[]) {
        dest[0] = rotation[0];
        dest[1] = rotation[1];
        dest[2] = rotation[2];
        return dest;
    }
    public final void setRotation(float dest[]) {
        this.rotation[0] = dest[0];
        this.rotation[1] = dest[1];
        this.rotation[2] = dest[2];
    }

    public final int getEntryType() { return this.entryType; }
    public final void setEntryType(int entryType) { this.entryType = entryType; }

    public String getCellName() { return this.cellNames[0]; }

    /**
     * Resets to "UNKNOWN" first so a failed lookup leaves no stale name. On an empty vector
     * elementAt(0) throws, and a non-Volume attachment fails the cast; both are caught below.
     */
    private final void refreshCellName()
    {
        this.cellNames[0] = "UNKNOWN";
        try
        {
            this.cellNames[0] = ((muse.editor.assembler.model.Volume)getAttachments().elementAt(0)).getName4();
        }
        catch(Exception e)
        {
            //no cell attached yet
        }
    }
    public void setCellName(String cellName) { this.cellNames[0] = cellName; }

    /**
     * Keys must match the prefixes readBlock tests, including the space after the colon. Floats
     * print in a form Float.parseFloat reads back, such as 1.5 or -0.25.
     */
    public void writeBlock(BufferedWriter out) throws IOException
    {
        out.write("{");
        out.newLine();
        out.write("    blockType: ENTRY_INFO");
        out.newLine();
        out.write("    name: " + this.name);
        out.newLine();
        out.write("    cell: " + getCellName());
        out.newLine();
        out.write("    position: " + this.position[0] + " " + this.position[1] + " " + this.position[2]);
        out.newLine();
        out.write("    rotation: " + this.rotation[0] + " " + this.rotation[1] + " " + this.rotation[2]);
        out.newLine();
        out.write("    entryType: " + this.entryType);
        out.newLine();
        out.write("}");
        out.newLine();
    }

    public void readBlock(BufferedReader in) throws IOException
    {
        // The caller must already have consumed the opening brace, since this first line is parsed
        // as a field. Lines such as blockType match no branch and are skipped.
        String inputLine = in.readLine().trim();
        do
        {
            if (inputLine.startsWith("position: "))
            {
                // indexOf(": ") + 1 lands on the space, and trim drops it. For "position: 1.0 2.5
                // -3.0" the tokens are 1.0, 2.5 and -3.0. Fewer than three tokens makes nextToken
                // throw.
                String posLine = inputLine.substring(inputLine.indexOf(": ") + 1).trim();
                StringTokenizer st = new StringTokenizer(posLine);
                this.position[0] = Float.parseFloat(st.nextToken());
                this.position[1] = Float.parseFloat(st.nextToken());
                this.position[2] = Float.parseFloat(st.nextToken());
            }
            else if (inputLine.startsWith("rotation: "))
            {
                String rotLine = inputLine.substring(inputLine.indexOf(": ") + 1).trim();
                StringTokenizer st = new StringTokenizer(rotLine);
                this.rotation[0] = Float.parseFloat(st.nextToken());
                this.rotation[1] = Float.parseFloat(st.nextToken());
                this.rotation[2] = Float.parseFloat(st.nextToken());
            }
            else if (inputLine.startsWith("name: "))
            {
                this.name = inputLine.substring(inputLine.indexOf(": ") + 1).trim();
            }
            else if (inputLine.startsWith("cell: "))
            {
                this.cellNames[0] = inputLine.substring(inputLine.indexOf(": ") + 1).trim();
            }
            else if (inputLine.startsWith("entryType: "))
            {
                this.setEntryType(Integer.parseInt(inputLine.substring(inputLine.indexOf(": ") + 1).trim()));
            }
            // Reading stops only at a line that trims to "}". If the stream ends first, readLine
            // gives null and trim throws.
            inputLine = in.readLine().trim();
        }
        while (!inputLine.equals("}"));
        // cellNames[0] is not reset on entry, so a block without a cell line keeps the previous
        // cell name. Only a name still equal to UNKNOWN is reported.
        if (cellNames[0].equals("UNKNOWN"))
        {
            DebugLog.fatal("EntryInfo: There is NO cell name defined for the ENTRY_INFO block \"" + name + "\".  Please open up the lc2 file and add : '    cell:<cellName>' to the block");
        }
    }

    /**
     * super.clone shares the arrays and the source list, so they are replaced here; moving the copy
     * then leaves the original in place.
     */
    public Object clone() throws CloneNotSupportedException
    {
        EntryInfo copy = (EntryInfo) super.clone();
        float[] posCopy = new float[3];
        float[] rotCopy = new float[3];

        posCopy[0] = position[0];
        posCopy[1] = position[1];
        posCopy[2] = position[2];
        copy.position = posCopy;

        rotCopy[0] = rotation[0];
        rotCopy[1] = rotation[1];
        rotCopy[2] = rotation[2];
        copy.rotation = rotCopy;

        copy.sources = new Vector(sources);
        // The copy gets its own alias array, so renaming the copy leaves the original's cell name
        // alone.
        copy.cellNames = new String[] {cellNames[0]};

        return copy;
    }

    /**
     * Orders by name without regard to case, e.g. "alpha" before "Beta". A null name or a null
     * argument throws.
     */
    public int compareTo(Object x) throws ClassCastException
    {
        return toString().compareToIgnoreCase(x.toString());
    }

    public byte getType() { return AssemblerObject.TYPE_ENTRY_INFO; }
    public Vector getAttachments() { return sources; }
    /**
     * Keeps at most one attachment: a new source replaces the old one. Re-attaching the current
     * source changes nothing and skips the refresh.
     */
    public void onAttached(AssemblerObject source) {
        if (!sources.contains(source)) {
            sources.clear();
            sources.add(source);
            refreshCellName();
        }
    }
    /**
     * Clears every attachment whatever source is passed, so the refresh resets the cell name to
     * "UNKNOWN".
     */
    public void onDetached(AssemblerObject source)
    {
        sources.clear();
        refreshCellName();
    }

    public String[] getAliases() { return cellNames; }
}
