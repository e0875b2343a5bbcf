package muse.locale;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import muse.math.Vector3;

/**
 * Represents a cell within a navigation grid. Each cell is a four sided shape
 * made up of 4 points, linked to parent and child cells.
 */
public class NavCell {
    /**
     * Flag bit for cells that should never be linked.
     */
    public static final long NEVER_LINK             = 1;

    /**
     * An obstacle to the traversal function.
     */
    public static final long OBSTACLE               = 1 << 1;

    /**
     * Denotes the goal cell.
     */
    public static final long GOAL                   = 1 << 2;

    /**
     * Denotes a finish cell; the upstream cost computation stops here.
     */
    public static final long FINISH                 = 1 << 3;

    /**
     * Denotes a departure cell.
     */
    public static final long DEPART                 = 1 << 4;

    /**
     * Denotes a destination cell.
     */
    public static final long DESTINATION            = 1 << 5;

    /**
     * Denotes a detour cell.
     */
    public static final long DETOUR                 = 1 << 6;

    /**
     * Flag bit for cells that should never be compiled.
     */
    public static final long NEVER_COMPILE          = 1 << 7;

    /**
     * Unnamed flag bit.
     */
    public static final long FLAG_BIT_256           = 1 << 8;

    /**
     * Unnamed flag bit.
     */
    public static final long FLAG_BIT_512           = 1 << 9;

    /**
     * Unnamed flag bit.
     */
    public static final long FLAG_BIT_1024          = 1 << 10;

    /**
     * Flags the cell as a sector node.
     */
    public static final long SECTOR_NODE            = 1 << 11;

    /**
     * The construction index for this cell.
     */
    private int cellID;

    /**
     * Composited from the various TYPE flags that denote special behavior for
     * this cell.
     */
    private long typeFlags;

    /**
     * The associated downstream, child paths.
     */
    private transient List children;

    /**
     * The associated upstream, parent paths.
     */
    private transient List parents;

    /**
     * Defines the coordinates of the leading edge of the cell.
     */
    private float [] leadingStart = new float[3];
    private float [] leadingEnd   = new float[3];

    /**
     * Defines the coordinates of the trailing edge of the cell.
     */
    private float [] trailingStart = new float[3];
    private float [] trailingEnd   = new float[3];

    /**
     * Optional movement segments computed from the lead and tail values given
     * to computeBounds().
     */
    private MovementSegment leadingSpan;
    private MovementSegment trailingSpan;

    /**
     * Precomputed local sector bounds that are used for point containment
     * queries.
     */
    private float [] startBounds = new float[4];
    private float [] endBounds   = new float[4];
    private float [] rightBounds = new float[4];
    private float [] leftBounds  = new float[4];

    /**
     *  The indices of all connected cells.
     */
    private List linkIndices;

    /**
     * The index within its associated cell list.
     */
    private transient int listIndex;

    /**
     * The traversal length of this cell.
     */
    private float length;

    /**
     * The cost of traversing this cell, including the lengths of upstream
     * cells.
     */
    private float cachedCost;

    /**
     * Scratch vectors used when computing the bounds planes.
     */
    private Vector3 planeA = new Vector3();
    private Vector3 planeB = new Vector3();

    /**
     * The typical life cycle of a cell requires four update operations. Each
     * time one of these operations is performed and assignedFlags[index] is
     * false, the updateCount is incremented accordingly.
     */
    private int updateCount;
    private boolean [] assignedFlags = new boolean[4];

    /**
     * Slots in assignedFlags, one for each vertex setter, so each vertex is recorded as set at
     * most once.
     */
    private final int LEADING_START_INDEX  = 0;
    private final int LEADING_END_INDEX    = 1;
    private final int TRAILING_START_INDEX = 2;
    private final int TRAILING_END_INDEX   = 3;


    /**
     * Offsets stored and persisted with the cell.
     */
    private float offsetA;
    private float offsetB;

    /**
     * Used in computing the projection ratio.
     */
    private float [] scratchA = new float[3];
    private float [] scratchB = new float[3];

    /**
     * Cached total length of this cell's chain.
     */
    private float chainLength = 0.0f;

    /**
     * Creates a new cell.
     *
     * @param listIndex the index within its cell list
     */
    public NavCell(int listIndex) {
        children = new ArrayList();
        parents = new ArrayList();
        linkIndices = new ArrayList();
	    this.listIndex = listIndex;
    }


    /**
     * Returns/Sets the cell offsets.
     *
     * @return the cell offset
     */
    public float getOffsetA() {
        return offsetA;
    }

    public void setOffsetA(float offsetA) {
        this.offsetA = offsetA;
    }

    public float getOffsetB() {
        return offsetB;
    }

    public void setOffsetB(float offsetB) {
        this.offsetB = offsetB;
    }


    /**
     * Provides access to this node's optional leading MovementSegment.
     *
     * @return the optional leading span
     */
    public MovementSegment getLeadingSpan() {
        return leadingSpan;
    }

    /**
     * Computes the leadingSpan and trailingSpan MovementSegment instances by
     * interpolating along the leading and trailing edges, then the bounds
     * planes and the length of the cell.
     *
     * @param lead the interpolation factor for the leading span
     * @param tail the interpolation factor for the trailing span
     */
    public void computeBounds(float lead, float tail) {
        Vector3 va = new Vector3();
        Vector3 vb = new Vector3();
        Vector3 vc = new Vector3();
        float [] simpleA = new float[3];
        float [] simpleB = new float[3];

        // Edge vectors are taken with the height of both ends set to 0. Only the added start point
        // carries height into the span points.
        va.setBetween(leadingStart[0], 0.0f, leadingStart[2],
                leadingEnd[0], 0.0f, leadingEnd[2]);
        vb.setBetween(trailingStart[0], 0.0f, trailingStart[2],
                trailingEnd[0], 0.0f, trailingEnd[2]);

        // This is the point the fraction lead of the way from leadingStart toward leadingEnd. For
        // example, lead 0.25 on an edge from (0,0,0) to (8,0,0) gives (2,0,0). The next block
        // takes the same fraction along the trailing edge.
        vc.copyTo(va);
        vc.scale(lead);
        vc.add2(leadingStart);
        vc.toFloats(simpleA);

        vc.copyTo(vb);
        vc.scale(lead);
        vc.add2(trailingStart);
        vc.toFloats(simpleB);

        // The leading span joins the two lead-fraction points across the cell. The trailing span
        // below does the same with tail.
        leadingSpan = new MovementSegment(simpleA, simpleB);

        vc.copyTo(va);
        vc.scale(tail);
        vc.add2(leadingStart);
        vc.toFloats(simpleA);

        vc.copyTo(vb);
        vc.scale(tail);
        vc.add2(trailingStart);
        vc.toFloats(simpleB);

        trailingSpan = new MovementSegment(simpleA, simpleB);

        // Compute the chord boundaries for this cell. These define the extents
        // of the cell for bounds containment tests.
        simpleA[0] = leadingStart[0];
        // Raising the third point makes each plane vertical through its edge. Any positive rise
        // gives the same normalized normal, so the 50 only needs to be non-zero.
        simpleA[1] = leadingStart[1] + 50.0f;
        simpleA[2] = leadingStart[2];
        // Edges run leadingStart, leadingEnd, trailingEnd, trailingStart and back. All four
        // normals therefore face the same side of their edge. containsPoint needs that side to be
        // the inside, which depends on how the vertices are wound.
        computeBoundsPlane(leadingStart, leadingEnd, simpleA, startBounds);

        simpleA[0] = leadingEnd[0];
        simpleA[1] = leadingEnd[1] + 50.0f;
        simpleA[2] = leadingEnd[2];
        computeBoundsPlane(leadingEnd, trailingEnd, simpleA, endBounds);

        simpleA[0] = trailingStart[0];
        simpleA[1] = trailingStart[1] + 50.0f;
        simpleA[2] = trailingStart[2];
        computeBoundsPlane(trailingStart, leadingStart, simpleA, rightBounds);

        // The raised point sits above trailingStart, not trailingEnd. It differs from a point
        // above trailingEnd only along the edge itself, so the plane and its normal are unchanged.
        simpleA[0] = trailingStart[0];
        simpleA[1] = trailingStart[1] + 50.0f;
        simpleA[2] = trailingStart[2];
        computeBoundsPlane(trailingEnd, trailingStart, simpleA, leftBounds);

        // Compute the length of the cell
        vc.copyTo(va);
        // Length runs between the midpoints of the leading and trailing edges, ignoring height.
        // For example, midpoints at (0,0) and (3,4) in x,z give 5.
        vc.scale(0.5f);
        vc.add2(leadingStart);
        vc.toFloats(simpleA);

        vc.copyTo(vb);
        vc.scale(0.5f);
        vc.add2(trailingStart);
        vc.toFloats(simpleB);

        float dx = simpleB[0] - simpleA[0];
        float dz = simpleB[2] - simpleA[2];
	    length = (float)Math.sqrt(dx*dx + dz*dz);
    }

    public int getCellID() {
        return cellID;
    }

    public void setCellID(int cellID) {
        this.cellID = cellID;
    }

    /**
     * Sets or clears the specified type flag.
     *
     * @param flag the flag to change
     * @param enabled true to set the flag, false to clear it
     */
    public void setFlag(long flag, boolean enabled) {
        if (enabled)
            typeFlags |= flag;
        else
            typeFlags &= ~flag;
    }

    /**
     * Removes all currently set flags.
     */
    public void clearFlags() {
        typeFlags = 0L;
    }

    /**
     * Indicates if a particular type flag is set.
     * 
     * @param flag the flag to check
     * 
     * @return true if the flag is set, false if not
     */
    public boolean hasFlag(long flag) {
        // With a mask of several bits, this is true when any one of them is set.
        return (typeFlags & flag) > 0;
    }

    /**
     * @return the type flags associated with this cell
     */
    public long getTypeFlags() {
        return typeFlags;
    }

    /**
     * Gets the desired vertex.
     * 
     * @param coords the coordinates to copy into
     */
    public void getLeadingStart(float [] coords) {
        coords[0] = leadingStart[0];
        coords[1] = leadingStart[1];
        coords[2] = leadingStart[2];
    }

    public void getLeadingEnd(float [] coords) {
        coords[0] = leadingEnd[0];
        coords[1] = leadingEnd[1];
        coords[2] = leadingEnd[2];
    }

    public void getTrailingStart(float [] coords) {
        coords[0] = trailingStart[0];
        coords[1] = trailingStart[1];
        coords[2] = trailingStart[2];
    }

    public void getTrailingEnd(float [] coords) {
        coords[0] = trailingEnd[0];
        coords[1] = trailingEnd[1];
        coords[2] = trailingEnd[2];
    }

    /**
     * Sets the desired vertex. Each vertex can only be set once.
     * 
     * @param coords the coordinates to set
     */
    public void setLeadingStart(float [] coords) {
        // Later calls for an already-set vertex are ignored silently. updateCount reaches 4 only
        // once every vertex has been given.
        if (!assignedFlags[LEADING_START_INDEX]) {
            assignedFlags[LEADING_START_INDEX] = true;
            updateCount++;

            leadingStart[0] = coords[0];
            leadingStart[1] = coords[1];
            leadingStart[2] = coords[2];
        }
    }

    public void setLeadingEnd(float [] coords) {
        if (!assignedFlags[LEADING_END_INDEX]) {
            assignedFlags[LEADING_END_INDEX] = true;
            updateCount++;

            leadingEnd[0] = coords[0];
            leadingEnd[1] = coords[1];
            leadingEnd[2] = coords[2];
        }
    }

    public void setTrailingStart(float [] coords) {
        if (!assignedFlags[TRAILING_START_INDEX]) {
            assignedFlags[TRAILING_START_INDEX] = true;
            updateCount++;

            trailingStart[0] = coords[0];
            trailingStart[1] = coords[1];
            trailingStart[2] = coords[2];
        }
    }

    public void setTrailingEnd(float [] coords) {
        if (!assignedFlags[TRAILING_END_INDEX]) {
            assignedFlags[TRAILING_END_INDEX] = true;
            updateCount++;

            trailingEnd[0] = coords[0];
            trailingEnd[1] = coords[1];
            trailingEnd[2] = coords[2];
        }
    }

    /**
     * As this cell is updated, the updateCount variable increases by one.
     * Once all four vertices have been set, the result of this value is 4.
     *
     * @return the number of times the cell has been updated
     */
    public int getUpdateCount() {
        return updateCount;
    }

    /**
     * Clears this cell's computed links.
     */
    public void clearLinks() {
        // This also empties linkIndices, so a later resolveLinks links nothing until indices are
        // added or read again.
        children.clear();
        parents.clear();
        linkIndices.clear();
    }

    /**
     * @return the index of this cell within its list of cells.
     */
	public int getListIndex() {
        return listIndex;
    }

    /**
     * @return the number of children linked to this cell
     */
	public int getChildCount() {
        if (children != null) {
            return children.size();
        }
        return 0;
    }

    /**
     * @return the number of parents connected to this cell
     */
    public int getParentCount() {
        if (parents != null) {
            return parents.size();
        }
        return 0;
    }

    public void addLinkIndex(Integer index) {
        // Indices compare by value, and a repeated index is dropped.
        if ((linkIndices != null) && (!linkIndices.contains(index))) {
            linkIndices.add(index);
        }
    }

    /**
     * @return the child cell at the specified index or null if not found
     */
	public NavCell getChild(int index) {
        NavCell cref = null;

        if ((children != null) && (index < children.size()) && (index >= 0)) {
            cref = (NavCell)children.get(index);
        }

        return cref;
    }

    /**
     * @return the parent cell at the specified index or null if not found
     */
    public NavCell getParent(int index) {
        NavCell cref = null;

        if ((parents != null) && (index < parents.size()) && (index >= 0)) {
            cref = (NavCell)parents.get(index);
        }

        return cref;
    }

    /**
     * Performs the cell linking process between the references stored in the
     * private linkIndices list.
     *
     * @param ref the full list of cells
     * @param index this cell's index (unused)
     */
    public void resolveLinks(List ref, int index) {
        if (children == null) {
            children = new ArrayList();
        }
        if (parents == null) {
            parents = new ArrayList();
        }

        NavCell cref = null;
        int num = linkIndices.size();

        for (int i=0; i < num; i++) {
            // Each stored index names a parent of this cell, and this cell is registered as that
            // parent's child. An index outside ref makes get throw.
            cref = (NavCell)ref.get(((Integer)linkIndices.get(i)).intValue());

            // Parents are appended without a duplicate check, so resolving twice lists each parent
            // twice. addChild does check, so children stay unique.
            parents.add(cref);
            cref.addChild(this);
        }
    }

    public void addChild(NavCell ref) {
        if (children == null) {
            children = new ArrayList();
        }
        // NavCell does not override equals, so this compares by identity.
        if (!children.contains(ref)) {
            children.add(ref);
        }
    }

    /**
     * Returns the local sector bounds for this cell. These values are used
     * during point containment tests. The first three values represent the
     * normalized plane normal A, B, C and the last value represents D within
     * the following equation: (Ax + By + Cz = D);
     *
     * @param out the output array of plane definition floats
     */
    public void getStartBounds(float [] out) {
        out[0] = startBounds[0];
        out[1] = startBounds[1];
        out[2] = startBounds[2];
        out[3] = startBounds[3];
    }

    public void getEndBounds(float [] out) {
        out[0] = endBounds[0];
        out[1] = endBounds[1];
        out[2] = endBounds[2];
        out[3] = endBounds[3];
    }

    public void getLeftBounds(float [] out) {
        out[0] = leftBounds[0];
        out[1] = leftBounds[1];
        out[2] = leftBounds[2];
        out[3] = leftBounds[3];
    }

    public void getRightBounds(float [] out) {
        out[0] = rightBounds[0];
        out[1] = rightBounds[1];
        out[2] = rightBounds[2];
        out[3] = rightBounds[3];
    }


    /**
     * Determines if the specified vector lies strictly in front of all four of
     * this cell's bounding planes.
     *
     * @param vec a 3 element vector to check
     *
     * @return true if the vector is contained within the cell
     */
    public boolean containsPoint(float [] vec) {
        // Strict comparisons count a point lying on an edge as outside. The plane normals are
        // horizontal, so vec[1] does not change the result. computeBounds must have run first.
        if ((dot3(vec, startBounds) > startBounds[3])
            && (dot3(vec, endBounds) > endBounds[3])
            && (dot3(vec, rightBounds) > rightBounds[3])
            && (dot3(vec, leftBounds) > leftBounds[3]))
        {
            return true;
        }

        return false;
    }

    /**
     * Loads the cell data from the specified DataInputStream.
     *
     * @param in the DataInputStream to load from
     * @param version the version of the stream to read
     *
     * @throws IOException if the stream could not be read
     */
    public void readFrom(DataInputStream in, short version)
        throws IOException
    {
        // Field order must match writeTo exactly, and version is not consulted. listIndex from the
        // stream replaces the value given to the constructor.
        cellID = in.readInt();
        listIndex = in.readInt();
        offsetA = in.readFloat();
        offsetB = in.readFloat();

        // Only the vertices are loaded; spans, planes and length need computeBounds afterwards.
        // assignedFlags and updateCount are left unchanged, so each set method still accepts one
        // more value.
        leadingStart[0] = in.readFloat();
        leadingStart[1] = in.readFloat();
        leadingStart[2] = in.readFloat();

        leadingEnd[0] = in.readFloat();
        leadingEnd[1] = in.readFloat();
        leadingEnd[2] = in.readFloat();

        trailingStart[0] = in.readFloat();
        trailingStart[1] = in.readFloat();
        trailingStart[2] = in.readFloat();

        trailingEnd[0] = in.readFloat();
        trailingEnd[1] = in.readFloat();
        trailingEnd[2] = in.readFloat();

	// Read the number of linkIndices and then each index
        int num = in.readInt();
        // Duplicate indices in the stream are kept, unlike with addLinkIndex. A zero or negative
        // count reads no indices.
        linkIndices = new ArrayList();
        Integer index;

        for (int i=0; i < num; i++) {
            index = new Integer(in.readInt());
            linkIndices.add(index);
        }

        typeFlags = in.readLong();
    }

    /**
     * Writes this cell's data to the given DataOutputStream.
     *
     * @param out the DataOutputStream to write to
     * @param version the version of the stream to write as
     *
     * @throws IOException if the stream could not be written
     */
    public void writeTo(DataOutputStream out, short version)
        throws IOException
    {
        // Layout is cellID, listIndex, the two offsets, twelve vertex floats, the link count and
        // indices, then the flags as a long. readFrom reads the same order.
        out.writeInt(cellID);
        out.writeInt(listIndex);
        out.writeFloat(offsetA);
        out.writeFloat(offsetB);

        out.writeFloat(leadingStart[0]);
        out.writeFloat(leadingStart[1]);
        out.writeFloat(leadingStart[2]);

        out.writeFloat(leadingEnd[0]);
        out.writeFloat(leadingEnd[1]);
        out.writeFloat(leadingEnd[2]);

        out.writeFloat(trailingStart[0]);
        out.writeFloat(trailingStart[1]);
        out.writeFloat(trailingStart[2]);

        out.writeFloat(trailingEnd[0]);
        out.writeFloat(trailingEnd[1]);
        out.writeFloat(trailingEnd[2]);

	// Write the number of linkIndices and then each index
        out.writeInt(linkIndices.size());
	for(int i=0;i< linkIndices.size();i++)
		out.writeInt(((Integer)linkIndices.get(i)).intValue());

        out.writeLong(typeFlags);
    }

    /**
     * @return a string representation of this navigation cell
     */
    public String toString() {
        String output = "listIndex: " + listIndex +
            " cellID: " + cellID;

        output += "\nleading start node:  [" + leadingStart[0] + ", " +
            leadingStart[1] + ", " + leadingStart[2] + "]";
        output += "\nleading end node:    [" + leadingEnd[0] + ", " +
            leadingEnd[1] + ", " + leadingEnd[2] + "]";
        output += "\ntrailing start node: [" + trailingStart[0] + ", " +
            trailingStart[1] + ", " + trailingStart[2] + "]";
        output += "\ntrailing end node:   [" + trailingEnd[0] + ", " +
            trailingEnd[1] + ", " + trailingEnd[2] + "]";

        // FLAG_BIT_256, FLAG_BIT_512 and FLAG_BIT_1024 are not named below and appear only in the
        // number.
        output += "\ntypeFlags: " + typeFlags + " [ ";

        boolean hit = false;

        if (hasFlag(NEVER_LINK)) {
            hit = true;
            output += "NEVER_LINK";
        }
        if (hasFlag(OBSTACLE)) {
            if (hit) {
                output += " | OBSTACLE";
            } else {
                output += "OBSTACLE";
                hit = true;
            }
        }
        if (hasFlag(GOAL)) {
            if (hit) {
                output += " | GOAL";
            } else {
                output += "GOAL";
                hit = true;
            }
        }
        if (hasFlag(FINISH)) {
            if (hit) {
                output += " | FINISH";
            } else {
                output += "FINISH";
                hit = true;
            }
        }
        if (hasFlag(DEPART)) {
            if (hit) {
                output += " | DEPART";
            } else {
                output += "DEPART";
                hit = true;
            }
        }
        if (hasFlag(DESTINATION)) {
            if (hit) {
                output += " | DESTINATION";
            } else {
                output += "DESTINATION";
                hit = true;
            }
        }
        if (hasFlag(DETOUR)) {
            if (hit) {
                output += " | DETOUR";
            } else {
                output += "DETOUR";
                hit = true;
            }
        }
        if (hasFlag(NEVER_COMPILE)) {
            if (hit) {
                output += " | NEVER_COMPILE";
            } else {
                output += "NEVER_COMPILE";
                hit = true;
            }
        }
        if (hasFlag(SECTOR_NODE)) {
            if (hit) {
                output += " | SECTOR_NODE";
            } else {
                output += "SECTOR_NODE";
                hit = true;
            }
        }

        if (!hit) {
            output += "<none>";
        }

        return output + " ]";
    }

    /**
     * Calculates the plane through the given a, b and c points. The results
     * are stored in the given output array: the normalized plane normal in
     * elements 0 to 2 and the dot product of point a with that normal in
     * element 3, so that points on the plane satisfy:
     *
     * Ax + By + Cz = D;
     *
     * @param a the first coordinate; should be a 3 element array
     * @param b the second coordinate; should be a 3 element array
     * @param c the third coordinate; should be a 3 element array
     * @param out the output array; should be a 4 element array
     */
    private void computeBoundsPlane(float [] a, float [] b, float [] c,
        float [] out)
    {
        // The normal is (b - a) x (c - a). With c straight above a, an edge running along +x gets
        // a normal along +z.
        planeA.setBetween(a, b);
        planeB.setBetween(a, c);

        // crossPlanes evaluates every argument before set runs, so passing planeA as both output
        // and input gives the correct result.
        planeA = crossPlanes(planeA, planeA, planeB);
        planeA.normalize();

        // D is the normal dotted with a. A point p lies on the plane when n.p equals D, and on the
        // normal's side when it is greater.
        planeB.set(a);
        float d = dotPlanes(planeB, planeA);

        out[0] = planeA.getX();
        out[1] = planeA.getY();
        out[2] = planeA.getZ();
        out[3] = d;
    }

    /**
     * Performs a cross product operation on vectors A and B and stores
     * the result in the given Vector C.
     *
     * @param c the resulting vector C
     * @param a the vector to cross product A
     * @param b the vector to cross product B
     *
     * @return c, containing the result of the cross operation
     */
    private Vector3 crossPlanes(Vector3 c, Vector3 a, Vector3 b) {
        c.set((a.getY() * b.getZ()) - (a.getZ() * b.getY()),
            (a.getZ() * b.getX()) - (a.getX() * b.getZ()),
            (a.getX() * b.getY()) - (a.getY() * b.getX()));
        return c;
    }

    /**
     * Performs a dot product of the two given vectors.
     *
     * @param a the left-side vector
     * @param b the right-side vector
     *
     * @return the results of the dot product
     */
    private float dotPlanes(Vector3 a, Vector3 b) {
        return (a.getX() * b.getX()) + (a.getY() * b.getY()) +
            (a.getZ() * b.getZ());
    }

    /**
     * Performs a dot product of the two given vectors.
     *
     * @param a the left-side vector; should be a 3 element array
     * @param b the right-side vector; should be a 3 element array
     *
     * @return the results of the dot product
     */
    public float dot3(float [] a, float [] b) {
        return (a[0] * b[0]) + (a[1] * b[1]) + (a[2] * b[2]);
    }

    /**
     * Performs a cross product of the two given 3 space position vectors
     * and stores the result into the given output array (index 0, 1, 2).
     *
     * @param out the output array (index 0, 1, 2)
     * @param v0 the first vector, as a three index array (x, y, z)
     * @param v1 the second vector, as a three index array (x, y, z)
     */
    public void cross3(float [] out, float [] v0, float [] v1) {
        out[0] = (v0[1] * v1[2]) - (v0[2] * v1[1]);
        out[1] = (v0[2] * v1[0]) - (v0[0] * v1[2]);
        out[2] = (v0[0] * v1[1]) - (v0[1] * v1[0]);
    }

    /**
     * Computes the length of a 3 element vector.
     * 
     * @param vec the vector to calculate the length for
     * 
     * @return the length of the vector
     */
    public float length3(float [] vec) {
        return (float)Math.sqrt((vec[0] * vec[0]) + (vec[1] * vec[1]) +
            (vec[2] * vec[2]));
    }

    /**
     * The length of the cell; measured along the center
     *
     * @return the cell traversal length
     */
    public float getLength() {
        return length;
    }

    /**
     * Returns the accumulated length of the upstream cells, following the
     * first parent until a FINISH cell. The value is cached once non-zero.
     *
     * @return the accumulated upstream length
     */
    public float getCost() {
        // Zero means not yet computed, so a cell whose true cost is 0 walks again on every call. A
        // FINISH cell stops the walk at 0. Every first-parent chain must reach a FINISH cell or a
        // parentless cell, or the recursion never ends. Example: a FINISH cell of length 4
        // followed by a cell of length 6 gives that cell cost 4 and the next one 10. Nothing in
        // this class resets the cache, so later length changes are not reflected.
        if ((cachedCost == 0.0f) && (!hasFlag(NavCell.FINISH))) {
            NavCell par = getParent(0);

            if (par != null) {
                cachedCost = par.getCost() + par.getLength();
            }
        }

        return cachedCost;
    }

    /**
     * Computes the relative position of the given point between the leading
     * and trailing sides of this cell, clamped to the range 0 to 1.
     *
     * @param toPoint the point to test for perpendicular projection
     *
     * @return the projection ratio
     */
    public float getProjectionRatio(float [] toPoint) {
        float pr = 0.0f;

        // Offsets are taken from a point on each edge with height dropped: leadingEnd lies on the
        // start plane and trailingStart on the left plane. These scratch arrays belong to the
        // cell, so concurrent calls on one cell overwrite each other.
        scratchA[0] = toPoint[0] - leadingEnd[0];
        scratchA[1] = 0.0f;
        scratchA[2] = toPoint[2] - leadingEnd[2];

        scratchB[0] = toPoint[0] - trailingStart[0];
        scratchB[1] = 0.0f;
        scratchB[2] = toPoint[2] - trailingStart[2];

        // With inward normals these are horizontal distances to the leading and trailing edges. A
        // point 2 from the leading edge and 6 from the trailing edge gives 2 / 8 = 0.25.
        float dp0 = dot3(scratchA, startBounds);
        float dp1 = dot3(scratchB, leftBounds);

        // If the two distances sum to 0 the ratio is NaN or infinite. NaN passes both clamps
        // unchanged.
        pr = dp0 / (dp0 + dp1);

        pr = (pr > 1.0f) ? 1.0f : pr;
        pr = (pr < 0.0f) ? 0.0f : pr;

        return pr;
    }

    /**
     * The cost at a given point defines how far along a particular chain the
     * point lies.
     *
     * @param testAt the point to test against
     * @param depth the current search depth
     *
     * @return the cost value at the given point
     */
    public float costAt(float [] testAt, int depth) {
        // For example, depth 2, chain length 100, cost 10, length 6 and ratio 0.5 give 200 + 10 +
        // 3 = 213.
        return (depth * getChainLength()) + getCost() +
            (this.length * getProjectionRatio(testAt));
    }

    /**
     * Returns the length of this chain, following the first child until this
     * cell is reached again. The value is cached once non-zero.
     *
     * @return the total length of all cells in the chain
     */
    public float getChainLength() {
        // chainLength is cached per cell, and nothing in this class resets it. The first-child
        // links from this cell must loop back to
        // it. A missing child leaves cref null and the loop throws. A loop that never returns to
        // this cell never ends.
        if (chainLength == 0.0f) {
            chainLength = getLength();

            NavCell cref = getChild(0);

            while (cref != this) {
                chainLength += cref.getLength();
                cref = cref.getChild(0);
            }
        }

        return chainLength;
    }
}
