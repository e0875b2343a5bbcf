/*
 * Adds a name, a rotation, a cell attachment and text-block persistence to an inherited Waypoint.
 * The inherited position, sequence, group, leading and trailing IDs, offsets and type flags are
 * written and read too. writeBlock prints one "key: value" line per field. readBlock accepts the
 * fields in any order until a closing brace, and falls back to zero with a warning when a numeric
 * field from sequence onward fails to parse. onAttached and onDetached keep at most one source and
 * call refreshCellName, which copies the attached Volume's name into the one-element cellNames
 * array read by getCellName, getAliases and writeBlock.
 */
package muse.editor.block;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.editor.assembler.model.AssemblerObject;
import muse.locale.Waypoint;
import muse.util.DebugLog;

public class WaypointInfo extends Waypoint implements Cloneable, Comparable, AssemblerObject
{
    //---------- Constants ----------
    public final float defaultRadius = 4.5f;

    //---------- Fields ----------
    /** A name for this waypoint */
    private String name;

    /** Scratch buffer filled by getCentroid */
    private float point[];

    /** A 3-point rotation in the world */
    public float rotation[];

    /** Determines whether this item is highlighted or not. */
    private boolean highlighted;

    private boolean marked;

    /** The objects this item is attached to */
    private Vector sources = new Vector(2);

    /**
     * refreshCellName, setCellName and readBlock overwrite index 0 in place, so the array that
     * getAliases returns tracks the current cell name. "UNKNOWN" means no cell.
     */
    private String[] cellNames = new String[] {"UNKNOWN"};

    public String note = null;


    //---------- Methods ----------
    /*Constructor */ public WaypointInfo(String name)
    {
        // rotation and point are allocated here because setRotation and getCentroid write into
        // them. position is inherited and is not allocated in this class.
        rotation = new float[3];
        point = new float[3];
        setName(name);
        highlighted = false;
        marked = false;
    }

    public WaypointInfo(float position[], float rotation[], String name)
    {
        this.rotation = new float[3];
        this.point = new float[3];
        // setRotation copies three values, so the rotation argument needs at least three elements,
        // and later changes to it do not affect this waypoint.
        setPosition(position);
        setRotation(rotation);
        setName(name);
        highlighted = false;
        marked = false;
    }

    public final void setSelected(boolean selected) {
        this.highlighted = selected;
    }
    public final boolean isSelected() {
        return this.highlighted;
    }

    public final void setHiddenRecursive(Object source, boolean hidden) {
        this.marked = hidden;
    }
    public final boolean isHidden2() {
        return this.marked;
    }

    public final String getName4() { return this.name; }
    public final String toString() { return this.name; }
    public final void setName(String name) { this.name = name; }

    /**
     * Hands the same point buffer to the inherited getPosition on every call instead of allocating
     * a new array.
     */
    public float[] getCentroid() { return this.getPosition(point); }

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


    public String getCellName() { return this.cellNames[0]; }

    /**
     * Sets the inherited cellID directly. writeBlock does not output it and readBlock does not set
     * it, so it is separate from the block's cell name.
     */
    public void setCellID(int cellID)
    {
        this.cellID = cellID;
    }
    /**
     * Resets to "UNKNOWN" first so a failed lookup leaves no stale name. An empty vector makes
     * elementAt(0) throw, and a non-Volume attachment fails the cast; both are caught below.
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
     * Each key must match the prefix readBlock tests, including the space after the colon.
     * typeFlags prints as a long and the offsets as floats, such as 0.5, which the matching parse
     * calls read back.
     */
    public void writeBlock(BufferedWriter out) throws IOException
    {
        out.write("{");out.newLine();
        out.write("    blockType: WAYPOINT");out.newLine();
        out.write("    name: "+this.name);out.newLine();
        out.write("    cell: "+getCellName());out.newLine();
        out.write("    position: "+this.position[0]+" "+this.position[1]+" "+this.position[2]);out.newLine();
        out.write("    rotation: "+this.rotation[0]+" "+this.rotation[1]+" "+this.rotation[2]);out.newLine();
        out.write("    sequence: "+sequence);out.newLine();
        out.write("    groupID: "+groupID);out.newLine();
        out.write("    leadingID: "+leadingID);out.newLine();
        out.write("    trailingID: "+trailingID);out.newLine();
        out.write("    racingOffset: "+racingOffset);out.newLine();
        out.write("    overtakingOffset: "+overtakingOffset);out.newLine();
        out.write("    typeFlags: "+typeFlags);out.newLine();

        out.write("}");out.newLine();
    }

    public void readBlock(BufferedReader in) throws IOException
    {
        boolean done = false;
        // The caller must already have consumed the opening brace, since this first line is parsed
        // as a field. Reading ends only at a line that trims to "}". If the stream ends first,
        // readLine returns null and trim throws.
        String inputLine = in.readLine().trim();
        while (!done)
        {
            if (inputLine.startsWith("position: "))
            {
                // Parsing starts at the space after the colon, and trim removes it, so "position:
                // 1.0 2.0 0.5" gives 1.0, 2.0 and 0.5. Position, rotation and name have no
                // fallback: a bad number or fewer than three tokens throws out of readBlock.
                String posLine = inputLine.substring(inputLine.indexOf(": ")+1).trim();
                StringTokenizer st = new StringTokenizer(posLine);
                this.position[0] = Float.parseFloat(st.nextToken());
                this.position[1] = Float.parseFloat(st.nextToken());
                this.position[2] = Float.parseFloat(st.nextToken());
            }
            else if (inputLine.startsWith("rotation: "))
            {
                String rotLine = inputLine.substring(inputLine.indexOf(": ")+1).trim();
                StringTokenizer st = new StringTokenizer(rotLine);
                this.rotation[0] = Float.parseFloat(st.nextToken());
                this.rotation[1] = Float.parseFloat(st.nextToken());
                this.rotation[2] = Float.parseFloat(st.nextToken());
            }
            else if (inputLine.startsWith("name: "))
            {
                this.name = inputLine.substring(inputLine.indexOf(": ")+1).trim();
            }
            else if (inputLine.startsWith("cell: ")) {
                this.cellNames[0] = inputLine.substring(inputLine.indexOf(": ")+1).trim();
            }
            else if (inputLine.startsWith("sequence: ")) {
                // Each numeric field from here on is guarded. For example, "sequence: abc" fails
                // parseInt, logs a warning, sets sequence to 0, and reading carries on. The
                // warning shows the name read so far, which is the block's own name only if its
                // name line came earlier.
                try{
                    sequence = Integer.parseInt(inputLine.substring(inputLine.indexOf(": ")+1).trim());
                }
                catch (Exception e)
                {
                    DebugLog.warn("Could not determine sequence for waypoint: - "+name+" - "+inputLine);
                    sequence = 0;
                }
            }
            else if (inputLine.startsWith("groupID: ")) {
                try{
                    groupID = Integer.parseInt(inputLine.substring(inputLine.indexOf(": ")+1).trim());
                }
                catch (Exception e)
                {
                    DebugLog.warn("Could not determine groupID for waypoint: - "+name+" - "+inputLine);
                    groupID = 0;
                }
            }
            else if (inputLine.startsWith("leadingID: ")) {
                try{
                    leadingID = Integer.parseInt(inputLine.substring(inputLine.indexOf(": ")+1).trim());
                }
                catch (Exception e)
                {
                    DebugLog.warn("Could not determine leadingID for waypoint: - "+name+" - "+inputLine);
                    leadingID = 0;
                }
            }
            else if (inputLine.startsWith("trailingID: ")) {
                try{
                    trailingID = Integer.parseInt(inputLine.substring(inputLine.indexOf(": ")+1).trim());
                }
                catch (Exception e)
                {
                    DebugLog.warn("Could not determine trailingID for waypoint: - "+name+" - "+inputLine);
                    trailingID = 0;
                }
            }
            else if (inputLine.startsWith("racingOffset: ")) {
                try{
                    racingOffset = Float.parseFloat(inputLine.substring(inputLine.indexOf(": ")+1).trim());
                }
                catch (Exception e)
                {
                    DebugLog.warn("Could not determine racingOffset for waypoint: - "+name+" - "+inputLine);
                    racingOffset = 0;
                }
            }
            else if (inputLine.startsWith("overtakingOffset: ")) {
                try{
                    overtakingOffset = Float.parseFloat(inputLine.substring(inputLine.indexOf(": ")+1).trim());
                }
                catch (Exception e)
                {
                    DebugLog.warn("Could not determine overtakingOffset for waypoint: - "+name+" - "+inputLine);
                    overtakingOffset = 0;
                }
            }
            else if (inputLine.startsWith("typeFlags: ")) {
                try{
                    // Parsed as a long, so a value beyond the int range such as 4294967296 is
                    // accepted.
                    typeFlags = Long.parseLong(inputLine.substring(inputLine.indexOf(": ")+1).trim());
                }
                catch (Exception e)
                {
                    DebugLog.warn("Could not determine typeFlags for waypoint: - "+name+" - "+inputLine);
                    typeFlags = 0;
                }
            }
            // A line matching no key, such as blockType, falls through without a warning.
            inputLine = in.readLine().trim();
            if (inputLine.equals("}"))
            {
                done = true;
            }
        }
        // cellNames[0] is not reset before reading, so without a cell line the previous name
        // survives. Only a name that is still UNKNOWN is reported.
        if (cellNames[0].equals("UNKNOWN"))
        {
            DebugLog.fatal("WaypointInfo: There is NO cell name defined for the WAYPOINT_INFO block \""+name+"\".  Please open up the lc2 file and add : '    cell:<cellName>' to the block");
        }
    }

    public Object clone() throws CloneNotSupportedException
    {
        WaypointInfo copy = (WaypointInfo)super.clone();
        // The copy gets its own scratch buffer, so the two objects never share one point array.
        copy.point = new float[3];
        // A new attachment vector and alias array, so attaching, detaching or renaming the copy
        // leaves the original's cell name alone.
        copy.sources = new Vector(sources);
        copy.cellNames = new String[] {cellNames[0]};
        float[] rotationCopy = new float[3];
        rotationCopy[0] = rotation[0];
        rotationCopy[1] = rotation[1];
        rotationCopy[2] = rotation[2];
        copy.rotation = rotationCopy;
        return copy;
    }
    /**
     * Case-insensitive order by name, e.g. "gate2" sorts before "Gate3". A null name or a null
     * argument throws.
     */
    public int compareTo(Object x) throws ClassCastException
    {
        return toString().compareToIgnoreCase(x.toString());
    }

    public byte getType() { return AssemblerObject.TYPE_WAYPOINT; }
    public Vector getAttachments() { return sources; }
    /**
     * A new source replaces any existing one, keeping at most one. Re-attaching the current source
     * changes nothing and skips the refresh.
     */
    public void onAttached(AssemblerObject source) {
        if (!sources.contains(source)) {
            sources.clear();
            sources.add(source);
            refreshCellName();
        }
    }
    /**
     * Clears all attachments whatever source is passed, so the refresh sets the cell name back to
     * "UNKNOWN".
     */
    public void onDetached(AssemblerObject source)
    {
        sources.clear();
        refreshCellName();
    }

    public String[] getAliases() { return cellNames; }
}
