/*
 * Portal keeps a portal's geometry as rows of nine floats per triangle and reads and writes it as
 * a bracketed text block. The center and plane equation are derived from those triangles on first
 * request and then reused. A portal attaches to at most two objects, and parentNames is kept in
 * step with that list. Each attach or detach recomputes which side of the plane the first attached
 * parent lies on. isFrontFacing combines that side, the parents' selection state and flipNormal.
 * getTrianglesForCell hands out the first two triangles, with their winding reversed for one of
 * the two parents.
 */
package muse.editor.assembler.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.math.Vector3;
import muse.util.DebugLog;

public class Portal implements Cloneable, Comparable, AssemblerObject
{
    /**
     * Shared by all instances; each no-argument construction takes the current value for its
     * default name and then increments it.
     */
    private static int portalCounter = 1;
    
    /**
     * Each row is one triangle as x, y, z of three vertices in order; getCenter, getPlaneEquation,
     * read and getTrianglesForCell all index rows as nine floats.
     */
    private float[][] triangles;         // triangles comprising this portal
    private String name;                       // portal name
    /**
     * Inverts the answer of isFrontFacing and swaps which parent gets reversed winding in
     * getTrianglesForCell; it is written to and read from the "flipNormal:" line.
     */
    private boolean flipNormal;
    /**
     * Cached plane as normal x, y, z and distance d, filled on the first call to getPlaneEquation.
     */
    private float[] planeEquation;       
    /**
     * Cached bounding-box center, null until getCenter first runs while triangles is set.
     */
    private float[] center = null;

    private boolean marked;            // Is this portal selected?
    private boolean locked;
    /**
     * Output array of getCentroid, reused and overwritten on every call.
     */
    private float[] centerCopy; 
    private String[] auxNames = null;
    /**
     * Reused two-triangle output of getTrianglesForCell, allocated on its first successful lookup.
     */
    private float[][] cellTriangles = null;    //  the winding triangles for a connected cell

    /**
     * Attached objects in attach order, at most two through onAttached; index 0 is the reference
     * parent for the facing test.
     */
    private Vector parents; 
    /**
     * Names of the objects at parents index 0 and 1, or "UNKNOWN" where that slot is empty.
     */
    private String[] parentNames;
    
    public Portal()
    {
        centerCopy = new float[3];
        parents = new Vector(2);
        parentNames = new String[2];
        parentNames[0] = "UNKNOWN";
        parentNames[1] = "UNKNOWN";
        
        // Post-increment, so the first portal built this way is named "newPortal1".
        this.name = "newPortal" + portalCounter++;
        marked = false;
        locked = false;
        flipNormal = false;
    
    }
    
    public final boolean isSelected()
    {
        return marked;
    }
    
    public final void setSelected( boolean marked )
    {
        this.marked = marked;
    }
    
    public final boolean isHidden2()
    {
        return locked;
    }
    
    public final void setHiddenRecursive( Object worldAssembler, boolean locked )
    {
        this.locked = locked;
    }
    
    public String getName4()
    {
        return name;
    }

    public float[][] getTriangles()
    {
        return this.triangles;
    }

    public void setTriangles(float[][] triangles)
    {
        // Deep copy: each row gets its own array, so later writes to the caller's arrays do not
        // reach this portal.
        this.triangles = new float[triangles.length][];
        for (int i=0; i<triangles.length; i++)
        {
            this.triangles[i] = new float[triangles[i].length];
            for (int j=0; j<this.triangles[i].length; j++)
                this.triangles[i][j] = triangles[i][j];
        }
    }
    
    public float[] getCenter()
    {
        // Computed once; afterwards the cached array is returned, and with no triangles the result
        // is null.
        if (center == null)
        {
            if (triangles == null)
                return null;
            
            center = new float[3];
            float[] min = new float[3];
            float[] max = new float[3];
            
            // Seeded so the first vertex replaces every bound; -Float.MAX_VALUE is used because
            // Float.MIN_VALUE is the smallest positive float, not the most negative.
            min[0] = Float.MAX_VALUE;
            min[1] = Float.MAX_VALUE;
            min[2] = Float.MAX_VALUE;
            max[0] = -Float.MAX_VALUE;
            max[1] = -Float.MAX_VALUE;
            max[2] = -Float.MAX_VALUE;
            
            // Center of the axis-aligned bounding box, not the vertex mean: a triangle (0,0,0),
            // (2,0,0), (0,4,0) gives min (0,0,0), max (2,4,0) and center (1,2,0).
            for (int i=0; i<triangles.length; i++)
            {
                expandMin(min, triangles[i][0], triangles[i][1], triangles[i][2]);
                expandMin(min, triangles[i][3], triangles[i][4], triangles[i][5]);
                expandMin(min, triangles[i][6], triangles[i][7], triangles[i][8]);

                expandMax(max, triangles[i][0], triangles[i][1], triangles[i][2]);
                expandMax(max, triangles[i][3], triangles[i][4], triangles[i][5]);
                expandMax(max, triangles[i][6], triangles[i][7], triangles[i][8]);
            }
            
            center[0] = (min[0] + max[0]) / 2.0f;
            center[1] = (min[1] + max[1]) / 2.0f;
            center[2] = (min[2] + max[2]) / 2.0f;
        }
        
        return center;
    }
    
    public float[] getCentroid()
    {
        
        // Returns a copy of the cached center, so callers cannot change the cache; without
        // triangles centerCopy keeps its earlier values, zeros if never filled.
        getCenter();
        
        if (center != null)
        {
            centerCopy[0] = center[0];
            centerCopy[1] = center[1];
            centerCopy[2] = center[2];
        }
        
        return centerCopy;
    }
    
    public final float[] getPlaneEquation()
    {        
        // Built from the first triangle alone, so triangles must be set and hold at least one row.
        if (planeEquation == null)
        {
            planeEquation = new float[4];
            Vector3 normal = new Vector3();
            Vector3 tri0V0V1 = new Vector3();
            Vector3 tri0V0V2 = new Vector3();
            float[] tri0V0V1Temp = new float[3];
            float[] tri0V0V2Temp = new float[3];
            
            // Edge vectors e1 = v1 - v0 and e2 = v2 - v0 of the first triangle.
            tri0V0V1Temp[0] = triangles[0][3] - triangles[0][0];
            tri0V0V1Temp[1] = triangles[0][4] - triangles[0][1];
            tri0V0V1Temp[2] = triangles[0][5] - triangles[0][2];
            tri0V0V2Temp[0] = triangles[0][6] - triangles[0][0];
            tri0V0V2Temp[1] = triangles[0][7] - triangles[0][1];
            tri0V0V2Temp[2] = triangles[0][8] - triangles[0][2];
            
            tri0V0V1.set(tri0V0V1Temp);
            tri0V0V2.set(tri0V0V2Temp);
            
            // Cross product e1 x e2, so the normal follows the right-hand rule on vertex order:
            // (0,0,0), (1,0,0), (0,1,0) gives (0,0,1).
            normal.set(
                (tri0V0V1.getY() * tri0V0V2.getZ()) - (tri0V0V1.getZ() * tri0V0V2.getY()),
                (tri0V0V1.getZ() * tri0V0V2.getX()) - (tri0V0V1.getX() * tri0V0V2.getZ()),
                (tri0V0V1.getX() * tri0V0V2.getY()) - (tri0V0V1.getY() * tri0V0V2.getX()));
            normal.normalize();
            
            // d = n . v0, so points on the plane satisfy n . p = d; the plane z = 5 with normal
            // (0,0,1) gives d = 5.
            float d = (triangles[0][0] * normal.getX()) + (triangles[0][1] * normal.getY()) + (triangles[0][2] * normal.getZ());
            
            planeEquation[0] = normal.getX();
            planeEquation[1] = normal.getY();
            planeEquation[2] = normal.getZ();
            planeEquation[3] = d;
        }
        
        return planeEquation;
    }
    
    /**
     * Lowers each coordinate of xyz that the given point undercuts; expandMax below raises them in
     * the same way.
     */
    private void expandMin(float[] xyz, float x, float y, float z)
    {
        if (x < xyz[0])
            xyz[0] = x;
        if (y < xyz[1])
            xyz[1] = y;
        if (z < xyz[2])
            xyz[2] = z;
    }
    
    private void expandMax(float[] xyz, float x, float y, float z)
    {
        if (x > xyz[0])
            xyz[0] = x;
        if (y > xyz[1])
            xyz[1] = y;
        if (z > xyz[2])
            xyz[2] = z;
    }
    
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String toString()
    {
        return name;
    }
    
    /**
     * Each tri line lists the row's floats, each followed by a space; triangles must be set before
     * writing.
     */
    public void write(BufferedWriter out) throws IOException
    {
        out.write("{");
        out.newLine();
        out.write("    blockType: PORTAL");
        out.newLine();
        out.write("    name: " + name);
        out.newLine();
        out.write("    flipNormal: " + flipNormal);
        out.newLine();

        for (int i=0; i<triangles.length; i++)
        {
            out.write("    tri: ");
            
            for (int j=0; j<triangles[i].length; j++)
            {
                out.write(triangles[i][j] + " ");
            }
            
            out.newLine();
        }
        out.write("}");
        out.newLine();
    }

    /**
     * Reads until a line equal to "}"; any line matching no key, including "{" or a blockType
     * line, reaches the unknown-line branch, so the caller must already have consumed the block's
     * opening lines.
     */
    public void read(BufferedReader in) throws IOException
    {
        StringTokenizer tokens;
        boolean oldPortal = false;

        String nextLine = readTrimmedLine(in);

        while (true)
        {
            if (nextLine.indexOf("name: ") != -1)
            {
                // Takes the text after the last ": " and trims it, so "name: door1" gives "door1".
                this.name = nextLine.substring(
                    nextLine.lastIndexOf(": ") + 1).trim();
            }
            else if (nextLine.indexOf("tri: ") != -1)
            {
                // get substring from start of triangle pts to end of string
                nextLine = nextLine.substring(
                    nextLine.indexOf("tri: ") + 4);

                // break this string into tokens
                tokens = new StringTokenizer(nextLine);

                // allocate a new triangles array
                if (this.triangles == null)
                    this.triangles = new float[1][9];
                else
                {
                    // Grows the array by one row per tri line and copies the existing row
                    // references; three tri lines leave a 3 x 9 array.
                    float[][] newTriArray = 
                        new float[this.triangles.length + 1][9];
                    System.arraycopy(this.triangles, 0, newTriArray, 0, this.triangles.length);
                    this.triangles = newTriArray;
                }
                
                // set the last element of triangles
                int triIndex = this.triangles.length - 1;
                // read the numbers and add them to the triangles array
                for (int i=0; i<9; i++)
                {
                    // Needs nine float tokens: fewer throw NoSuchElementException, a non-number
                    // throws NumberFormatException, and extra tokens are ignored.
                    this.triangles[triIndex][i] = Float.parseFloat(tokens.nextToken());
                }
            }
            else if (nextLine.indexOf("flipNormal: ") != -1)
            {
                // Any value starting with "t" counts as true, so "true" gives true and "false"
                // gives false.
                this.flipNormal = nextLine.substring(nextLine.lastIndexOf(": ") + 1).trim().startsWith("t");
            }
            // Old portal leftover.  The existence of any of these tokens indicates we have
            // an old portal format
            else if (nextLine.indexOf("width: ") != -1)
            {
                // Keys of the older format only set this flag; their values are discarded.
                oldPortal = true;
            }
            else if (nextLine.indexOf("height: ") != -1)
            {
                oldPortal = true;
            }
            else if (nextLine.indexOf("rotation: ") != -1)
            {
                oldPortal = true;
            }
            else if (nextLine.indexOf("position: ") != -1)
            {
                oldPortal = true;
            }
            else if (nextLine.equals("}"))
            {
                // The old-format warning is issued once at the closing bracket, whatever number of
                // such keys appeared.
                if (oldPortal)
                {
                   DebugLog.warn("Portal:  Old portal detected while reading in file.  Portal name: " + name );
                }
                break;
            }
            else
            {
                DebugLog.fatal( "Unknown line in Portal: " + nextLine );
            }
            nextLine = readTrimmedLine(in);
        }
    }
    
    private String readTrimmedLine(BufferedReader in) throws IOException
    {
        // A null at end of stream becomes an IOException, so the read loop cannot call trim on
        // null.
        String line = in.readLine();
        if (line == null)
            throw new IOException("Portal: unexpected end of file before closing bracket");
        return line.trim();
    }
    
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone copies fields shallowly, so the clone shares the triangles, centerCopy and
        // cached arrays with this portal; parents and parentNames get their own copies.
        Portal cloneTest = (Portal)super.clone();
        // The copied Vector holds the same parent objects; only the list itself is separate.
        cloneTest.parents = new Vector(parents);
        cloneTest.parentNames = (String[])parentNames.clone();
        
        // Gives the clone its own String object with an equal value.
        if (name != null)
            cloneTest.setName(new String(name));
        
        cloneTest.setFlipNormal(flipNormal);
        
        return cloneTest;
        
    }
    
    public int compareTo(Object obj) throws ClassCastException
    {
        
        // Compares names case-insensitively, so "Door" and "door" compare as equal.
        return toString().compareToIgnoreCase(obj.toString());
    }
    
    public byte getType()
    {
        return AssemblerObject.TYPE_PORTAL;
    }
    
    public Vector getAttachments()
    {
        // Returns the live list; changing it directly leaves parentNames and the facing state as
        // they were.
        return parents;
    }
    
    /**
     *  Attaches the portal to <code>master</code>; a portal holds at most two.
     */
    public void onAttached(AssemblerObject master)
    {
        // Rejects a repeated object and any third attach with a warning; each accepted attach
        // refreshes names and facing.
        if (!parents.contains(master) && parents.size() < 2)
        {
            parents.add(master);
            updateParentNames();
            // updateSide casts the first parent to Volume and reads its centroid.
            updateSide();
        }
        else
        {
           DebugLog.warn("Portal.addParentContainer(): portal already fully contained! " + master.getName4());
        }
    }
    
    /**
     *  Detaches the portal from <code>master</code>, or from all if it is null.
     */
    public void onDetached(AssemblerObject master)
    {
        // Passing null clears every attachment; updateSide is not called, but with no parents
        // getActiveParent returns null and isFrontFacing returns false before reading facing.
        if (master == null)
        {
            parents.clear();
            updateParentNames();
        }
        else
        {
            if (parents.contains(master))
            {
                // Removing the first parent shifts the second to index 0, which changes the
                // reference side, so facing is recomputed.
                parents.remove(master);
                updateParentNames();
                updateSide();
            }
        }
    }
    
    public String[] getAliases()
    {
        return parentNames;
    }
    
    private final void updateParentNames()
    {
        // Reset first so a missing slot reads "UNKNOWN"; with one parent, elementAt(1) throws and
        // is caught after slot 0 has been filled.
        parentNames[0] = "UNKNOWN";
        parentNames[1] = "UNKNOWN";
        try
        {
            Vector ps = getAttachments();
            
            parentNames[0] = ((AssemblerObject)(ps.elementAt(0))).getName4();
            parentNames[1] = ((AssemblerObject)(ps.elementAt(1))).getName4();
        }
        catch (Exception e)
        {
            //don't care about this exception
        }
    }
    
    public void setAuxNames(String name1, String name2)
    {
        auxNames = new String[2];
        auxNames[0] = name1;
        auxNames[1] = name2;
    }
    
    public String getAuxName(int i)
    {
        // Once set, only indexes 0 and 1 are valid.
        if (auxNames == null)
            return null;
        else
            return auxNames[i];
    }
    
    public boolean isFlipNormal()
    {
        return flipNormal;
    }
    
    public void setFlipNormal(boolean flip)
    {
        this.flipNormal = flip;
    }
    
    /**
     * True when the direction from the first parent's centroid to the portal center has a
     * non-negative dot product with the plane normal.
     */
    private boolean facing;
    /**
     * While true, isFrontFacing recomputes the side before answering.
     */
    private boolean needsUpdate = true;

    private final void updateSide()
    {
        Vector3 tri0V0V1 = new Vector3();
        Vector3 planeNormal = new Vector3();
        
        if (parents.size() > 0)
        {
            // direction from the first parent's center to the portal center
            Volume parent = (Volume)parents.elementAt(0);
            
            float [] parentCenter = parent.getCentroid();
            // Stays due for recomputation while the first parent has no triangle groups, so the
            // side is worked out again on later calls.
            if (parent.getTriGroups().size() == 0)
            {
                needsUpdate = true;
                
            }
            else
            {
                needsUpdate = false;
            }
            
            float[] portalCenter = getCenter();
            // With parent centroid (0,0,0), portal center (0,0,2) and normal (0,0,1) the dot
            // product is 1, so facing is true; with normal (0,0,-1) it is -1 and facing is false.
            tri0V0V1.set(portalCenter[0] - parentCenter[0], portalCenter[1] - parentCenter[1], portalCenter[2] - parentCenter[2]);
            tri0V0V1.normalize();
            
            float[] p = getPlaneEquation();
            planeNormal.set(p[0], p[1], p[2]);
            
            float dot = (tri0V0V1.getX() * planeNormal.getX()) + (tri0V0V1.getY() * planeNormal.getY()) + (tri0V0V1.getZ() * planeNormal.getZ());
            
            // A dot product of exactly zero counts as facing.
            if (dot < 0)
                facing = false;
            else
                facing = true;
        }
        else
        {
            needsUpdate = true;
            facing = false;   
        }
    }
    
    
    public final boolean isFrontFacing()
    {
        
        boolean result = false;
        // Null when neither parent or both parents are selected, which makes the answer false.
        Volume p = getActiveParent();
        
        if (p == null)
            return false;
        
        if (needsUpdate)
            updateSide();
        
        // facing is measured from the first parent, so it is inverted when the active parent is
        // the second.
        if (p == (Volume)parents.elementAt(0))
            result = facing;
        else
            result = !facing;
        
        // flipNormal inverts once more: with the second parent active, facing true and flipNormal
        // true, the result goes false and then true.
        if (flipNormal)
            result = !result;
        
        return result;
    }
    
    public final Volume getActiveParent()
    {
        Volume result = null;
        
        // With one parent only p0 is checked, and p1Sel stays false.
        if (parents.size() == 0)
            return null;
        
        Volume p0 = (Volume)parents.elementAt(0);
        boolean p0Sel = p0.isSelected();
        Volume p1 = null;
        boolean p1Sel = false;
        if (parents.size() == 2)
        {
            p1 = (Volume)parents.elementAt(1);
            p1Sel = p1.isSelected();
        }
        
        //p0    p1
        //N     N    FALSE
        //Y     Y    FALSE
        //Y     N    TRUE
        //N     Y    TRUE
        if (!p0Sel && !p1Sel || (p0Sel && p1Sel))
            result =  null;
        else
        {
            if (p0Sel)
                result = p0;
            
            else 
                result = p1;
        }
        
        return result;
    }

    public final float[][] getTrianglesForCell(String cellName)
    {
        int found = -1;
        
        // Null for no parents or an empty or null name; a name matching no parent also gives null.
        if (parents.size() == 0 || cellName == null || cellName.length() == 0)
            return null;
        
        for (int i=0; i<parents.size(); i++)
        {
            Volume wv = (Volume)parents.elementAt(i);
            String name = wv.getName4();
            if (name.equals(cellName))
            {
                found = i;
                break;
            }
        }
        
        if (found != -1 && found <= 1)
        {
            if (cellTriangles == null)
                cellTriangles = new float[2][9];
            
            // Reverses winding for the first parent when flipped, or for the second when not; for
            // the second parent with flipNormal false, p0Flip is true.
            boolean p0Flip = (found == 0 && flipNormal) || (found == 1 && !flipNormal);
            if (p0Flip)
            {
               // Swapping v1 and v2 while keeping v0 reverses the winding, so a normal worked out
               // as in getPlaneEquation points the other way; at least two triangles are required.
               cellTriangles[0][0] = triangles[0][0];
               cellTriangles[0][1] = triangles[0][1];
               cellTriangles[0][2] = triangles[0][2];
               cellTriangles[0][3] = triangles[0][6];
               cellTriangles[0][4] = triangles[0][7];
               cellTriangles[0][5] = triangles[0][8];
               cellTriangles[0][6] = triangles[0][3];
               cellTriangles[0][7] = triangles[0][4];
               cellTriangles[0][8] = triangles[0][5];
              
               
               cellTriangles[1][0] = triangles[1][0];
               cellTriangles[1][1] = triangles[1][1];
               cellTriangles[1][2] = triangles[1][2];
               cellTriangles[1][3] = triangles[1][6];
               cellTriangles[1][4] = triangles[1][7];
               cellTriangles[1][5] = triangles[1][8];
               cellTriangles[1][6] = triangles[1][3];
               cellTriangles[1][7] = triangles[1][4];
               cellTriangles[1][8] = triangles[1][5];
                
            }
            else
            {
                // Otherwise the first two triangles are copied unchanged.
                for (int i=0; i<9; i++)
                {
                    cellTriangles[0][i] = triangles[0][i];
                    cellTriangles[1][i] = triangles[1][i];
                    
                }
            }
            
            
            // The shared buffer is overwritten by the next call, so callers that keep the result
            // must copy it.
            return cellTriangles;
        }
        
        return null;
        
    }
    
    
}
