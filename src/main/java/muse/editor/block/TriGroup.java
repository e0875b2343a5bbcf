package muse.editor.block;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Vector;

import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.Volume;
import muse.math.Vector3;
import muse.util.DebugLog;

/**
 * Class that handle TRI_GROUP blocks.
*
*/
public class TriGroup implements Cloneable, Comparable, AssemblerObject
{
    private final float zeroValue = 0.0f;
	public Vector triangles;
	public String name;

	private boolean enabled;
	private boolean locked;

	private Vector observers;

	private String[] displayNames;
	
	private float[] centre;
	private float[] minBounds;
	private float[] maxBounds;

	// temporary variables used by collision code
	private int[] segStart;
	private int[] segEnd;
	private Vector3 normal;
	private Vector3 scratch;
	private float[] scratchVec;
	private int[] edge1;
	private int[] edge2;
	
	public Vector planes;
	
	private boolean collisionEnabled = true;	// flag for if geometry in this group is used in collision
	                                           //   calculations

	/**
	 * This is the constructor for the TriGroup class
	 */
	public TriGroup()
	{
		name = "UNKNOWN";

		displayNames = new String[1];
		displayNames[0] = "UNKNOWN";
				
		centre = null;
		minBounds = null;
		maxBounds = null;
		
		observers = new Vector(1);

		// Starts with room for 100 triangles and grows by 100 at a time.
		triangles = new Vector(100, 100);

	    planes = new Vector(20, 20);
		enabled = false;
		locked = false;
	}
	
	public String toString()
	{
		return(name);
	}
	
	/**
	 * This method will return the name of the TriGroup for a reference.
	 *
	 * @return final String.
	 */
	public final String getName4()
	{
		return(name);
	}

	/**
	 * This method will set a new name for the TriGroup.
	 *
	 * @param newName is a final String value.
	 */
	public final void setName(String newName)
	{
		name = newName;
	}
	
	/**
	 * This method will calculate all boundaries for this specific group.
	 */
	public final void computeBounds()
	{
		// Bounds are computed only while either array is null, and nothing in this class resets
		// them, so triangles added after the first call are not reflected. Each corner's
		// vertexIndices are used as x, y, z positions.
		if	(	(triangles != null)
			&&	(	(minBounds == null)
				||	(maxBounds == null)
				)
			)
		{
			minBounds = new float[3];
			maxBounds = new float[3];
			
			// With no triangles the bounds keep these extremes, and the centroid works out to 0 on
			// each axis, since (MAX_VALUE + -MAX_VALUE) / 2 = 0.
			minBounds[0] = Float.MAX_VALUE;
			minBounds[1] = Float.MAX_VALUE;
			minBounds[2] = Float.MAX_VALUE;
			maxBounds[0] = -(Float.MAX_VALUE);
			maxBounds[1] = -(Float.MAX_VALUE);
			maxBounds[2] = -(Float.MAX_VALUE);
			
			for (int i = 0; i < triangles.size(); i++)
			{
				Triangle tri = (Triangle) triangles.elementAt(i);

				expandMin(minBounds, tri.vertexIndices[0][0], tri.vertexIndices[0][1], tri.vertexIndices[0][2]);
				expandMin(minBounds, tri.vertexIndices[1][0], tri.vertexIndices[1][1], tri.vertexIndices[1][2]);
				expandMin(minBounds, tri.vertexIndices[2][0], tri.vertexIndices[2][1], tri.vertexIndices[2][2]);
				expandMax(maxBounds, tri.vertexIndices[0][0], tri.vertexIndices[0][1], tri.vertexIndices[0][2]);
				expandMax(maxBounds, tri.vertexIndices[1][0], tri.vertexIndices[1][1], tri.vertexIndices[1][2]);
				expandMax(maxBounds, tri.vertexIndices[2][0], tri.vertexIndices[2][1], tri.vertexIndices[2][2]);
			}
		}
	}
	
	/**
	 * This method will return the minimum bounds of the group.
	 *
	 * @return bound values.
	 */
	public final float[] getMinBounds()
	{
		this.computeBounds();
		
		return(minBounds);
	}

	/**
	 * This method will return the maximum bounds of the group.
	 *
	 * @return bound values.
	 */
	public final float[] getMaxBounds()
	{
		this.computeBounds();
		
		return(maxBounds);
	}

	/**
	 * This method will return the (centre) centroid of the group.
	 *
	 * @return centre values.
	 */
	public final float[] getCentroid()
	{
		if	(centre == null)
		{
			// A null triangle list returns null without caching, so a later call tries again.
			if (triangles == null)
			{
				return(null);
			}
			
			this.computeBounds();
			centre = new float[3];
			// Midpoint of the box, cached after the first call: min (0, 0, -4) and max (10, 4, -2)
			// give centre (5, 2, -3).
			centre[0] = (float) ((minBounds[0] + maxBounds[0]) / 2.0f);
			centre[1] = (float) ((minBounds[1] + maxBounds[1]) / 2.0f);
			centre[2] = (float) ((minBounds[2] + maxBounds[2]) / 2.0f);
		}
		
		return(centre);
	}

	private void expandMin(float[] bounds, float x, float y, float z)
	{
		if (x < bounds[0])
		{
			bounds[0] = x;
		}
		if (y < bounds[1])
		{
			bounds[1] = y;
		}
		if (z < bounds[2])
		{
			bounds[2] = z;
		}
	}

	private void expandMax(float[] bounds, float x, float y, float z)
	{
		if (x > bounds[0])
		{
			bounds[0] = x;
		}
		if (y > bounds[1])
		{
			bounds[1] = y;
		}
		if (z > bounds[2])
		{
			bounds[2] = z;
		}
	}

	/**
	 * This method will return the number of triangles contained within this group.
	 *
	 * @return integer.
	 */
	public final int getTriangleCount()
	{
		return(triangles.size());
	}

	/**
	* This method will write this instance out as a TRI_GROUP block, one line per triangle.
	 *
	* @param out - bufferedWriter to write data out to.
	*/
	public void write(BufferedWriter out) throws IOException
	{
		out.write("{");
		out.newLine();
		out.write("    blockType: TRI_GROUP");
		out.newLine();
		out.write("    name: " + name);
		out.newLine();
		out.write("    triCount: " + triangles.size());
		out.newLine();
		out.write("    collisionEnabled: " + isCollisionEnabled());
		out.newLine();

		for(int i = 0; i < triangles.size(); i++)
		{
			Triangle entry = (Triangle) triangles.elementAt(i);
			out.write("    " + entry.toTriString());
			out.newLine();
		}
		out.write("}");
		out.newLine();
	}

	public void readBlock(BufferedReader in) throws IOException
	{
		String line = in.readLine().trim();

		while (line.equals("}") == false)
		{
			if (line.indexOf("name: ") != -1)
			{
				// The trimmed line begins with "name:", which is five characters, so everything
				// after the colon is the name.
				this.setName(line.substring(5).trim());
			}
			else if (line.indexOf("triCount: ") != -1)
			{
				// do nothing.  the tri count is not used when reading.
			}
			else if (line.indexOf("collisionEnabled:") != -1 )
            {
				String key = "collisionEnabled: ";
				// Boolean.valueOf gives true only for "true" in any case, and any other text turns
				// collision off. This line must come before the tri lines, because each triangle
				// copies the flag as it is read.
				this.setCollisionEnabled(Boolean.valueOf(line.substring(line.indexOf(key) + key.length()).trim()));
            }
			else if (line.indexOf("tri: ") != -1)
			{
                Triangle tri = new Triangle();
				tri.parseLine(line);
                // Later setCollisionEnabled calls leave triangles that were already read
                // unchanged.
                tri.collisionEnabled = this.collisionEnabled;
                triangles.add(tri);
                // The plane records the index of the triangle just added.
                this.addPlane(tri, triangles.size() - 1);
			}                                                       
            else
            {
				DebugLog.warn("TriGroup: unknown line: " + line);
            }

			line = in.readLine().trim();
		}
	}

	public byte getType()
	{
		return AssemblerObject.TYPE_TRI_GROUP;
	}

	/**
	 * This method will set a new state for the selection.
	 * 
	 * @param newState boolean value.
	 */
	public final void setSelected(boolean newState)
	{
		enabled = newState;
	}

	/**
	 * This method will return whether the TriGroup is selected.
	 *
	 * @return boolean.
	 */
	public final boolean isSelected()
	{
		return(enabled);
	}

	/**
	 * This method will set whether or not the TriGroup is hidden.
	 *
	 * @param newState boolean value.
	 */
	public final void setHiddenRecursive(Object obj, boolean newState)
	{
		if (observers.size() > 0)
		{
			// The first observer must be a Volume, and its faces are invalidated before the new
			// state is stored. obj is ignored.
			Volume volume = (Volume)observers.elementAt(0);
			volume.invalidateFaces();
		}

		locked = newState;
	}

	/**
	 * This method will return whether the TriGroup is hidden.
	 *
	 * @return boolean.
	 */
	public final boolean isHidden2()
	{
		return(locked);
	}

	public Object clone() throws CloneNotSupportedException
	{
		// Shallow copy: the clone shares triangles, planes and the scratch objects with the
		// original, so adding a triangle to one shows up in the other. observers and displayNames
		// are replaced, so the clone's attachment and display name are its own.
		TriGroup theTriGroup = (TriGroup) super.clone();
		theTriGroup.observers = new Vector(observers);
		theTriGroup.displayNames = new String[] {displayNames[0]};

		return(theTriGroup);
	}

	public int compareTo(Object object) throws ClassCastException
	{
		return this.toString().compareToIgnoreCase(object.toString());
	}

	public Vector getAttachments()
	{
		return(observers);
	}

	public void onAttached(AssemblerObject assemblerObject)
	{
		// Always replaces the attachment and refreshes the name, even when the same object is
		// attached again.
		observers.clear();
		observers.add(assemblerObject);

		this.refreshDisplayName();
	}

	public void onDetached(AssemblerObject assemblerObject)
	{
		observers.clear();

		this.refreshDisplayName();
	}

	public String[] getAliases()
	{
		return(displayNames);
	}

	private final void refreshDisplayName()
	{
		displayNames[0] = "UNKNOWN";
		
		try
		{
			Vector attached = getAttachments();
			AssemblerObject ao = (AssemblerObject)attached.elementAt(0);
			// Any AssemblerObject supplies the name here, not only a Volume.
			displayNames[0] = ao.getName4();
		}
		catch(Exception e)
		{
			// nothing attached, the display name stays UNKNOWN
		}
	}

	/**
	 * This method will create a plane representation for the passed triangle and store the plane.
	 * The planes are used by the collision code.
	 * @param tri - triangle to create plane for.
	 * @param index - index of triangle.
	 */
	private void addPlane(Triangle tri, int index)
	{
		// init scratch vars
		if (scratchVec == null)
		{
			// These are created once and reused by every later call on this group.
			normal = new Vector3();
			scratch = new Vector3();
			scratchVec = new float[3];
			edge1 = new int[3];
			edge2 = new int[3];
		}

		edge1[0] = tri.vertexIndices[1][0] - tri.vertexIndices[0][0];
        edge1[1] = tri.vertexIndices[1][1] - tri.vertexIndices[0][1];
        edge1[2] = tri.vertexIndices[1][2] - tri.vertexIndices[0][2];

        edge2[0] = tri.vertexIndices[2][0] - tri.vertexIndices[0][0];
        edge2[1] = tri.vertexIndices[2][1] - tri.vertexIndices[0][1];
        edge2[2] = tri.vertexIndices[2][2] - tri.vertexIndices[0][2];

		// The normal is (v1 - v0) × (v2 - v0), so corners in counter-clockwise order seen from the
		// front give a normal pointing toward the viewer.
		normal.set(edge1);
		scratch.set(edge2);
		normal = crossProduct(normal, normal, scratch);
		normal.normalize();

		scratch.set(tri.vertexIndices[0]);
		// d = n · v0, so every point p on the plane satisfies n · p = d.
		float d = dotProduct(scratch, normal);

		float[] plane = new float[5];
		plane[0] = normal.getX();
		plane[1] = normal.getY();
		plane[2] = normal.getZ();
		plane[3] = d;
		// Layout is [nx, ny, nz, d, triangle index]. A float holds the index exactly up to
		// 16,777,216 (2^24).
		plane[4] = (float) index;

        // Only planes with a nonzero y component are kept, so a vertical triangle with normal (1,
        // 0, 0) is never hit by intersectLine.
        if (plane[1] != zeroValue)
        {
		    planes.add(plane);
        }
	}

    /**
     * This method is used in collision detection. Find the distance along the specified segment where
     * the segment intersects with this TriGroup. -1 is returned if no intersection occurs, otherwise
     * the distance of the intersection from the start of the segment is returned.
     * @param startPos - start position of segment.
     * @param endPos - end of segment.
     * @return distance from start of segment that intersection occured at. -1 implies no collision.
     */
	public float intersectSegment(float[] startPos, float[] endPos)
	{
	    // These arrays are reused across calls.
	    if (segStart == null)
	    {
	        segStart = new int[3];
	        segEnd = new int[3];
	    }

        // Casting truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
        segStart[0] = (int) startPos[0];
        segStart[1] = (int) startPos[1];
	    segStart[2] = (int) startPos[2];

        segEnd[0] = (int) endPos[0];
        segEnd[1] = (int) endPos[1];
	    segEnd[2] = (int) endPos[2];

	    return intersectLine(segStart, segEnd);
	}

	/**
	 * This method is used in collision detection. Find the distance along the specified line where
	 * the line intersects with this TriGroup. -1 is returned if no intersection occurs, otherwise
	 * the distance of the intersection is returned, truncated to a whole number.
	 * @param lineStart - start position of line.
	 * @param lineEnd - end position of line.
	 * @return distance from start line that intersection occured at. -1 implies no collision.
	 */
    public float intersectLine(int[] lineStart, int[] lineEnd)
    {
		// Planes are built only when the list is empty. If every triangle was filtered out, the
		// rebuild repeats on each call. Triangles added to the vector after planes exist get no
		// plane.
		if (planes.size() == 0)
		{
			// generate planes
			for (int i = 0; i < triangles.size(); i++)
			{
				Triangle tri = (Triangle) triangles.elementAt(i);
				addPlane(tri, i);
			}
		}

		float result = Float.MAX_VALUE;
		float[] point = new float[2];
		int candidateIdx = 0;
		int mainAxis = 2;
		float dist;
		float[] v0 = new float[2];
		float[] v1 = new float[2];
		float[] v2 = new float[2];
		Vector3 lineVec = new Vector3();
		Vector3 planeNormal = new Vector3();
		Vector3 planePos = new Vector3();

		// direction from start to end of the line
		lineVec.set((lineEnd[0] - lineStart[0]), (lineEnd[1] - lineStart[1]), (lineEnd[2] - lineStart[2]));
		// Normalizing makes dist a length in world units along the line.
		lineVec.normalize();

		planePos.set(lineStart[0], lineStart[1], lineStart[2]);

		// check each plane to see if the line collides with it
		for (int k = 0; k < planes.size(); k++)
		{
			float[] plane = (float[]) planes.elementAt(k);

		    // get planes normal
		    planeNormal.set(plane);
	        float facing = dotProduct(lineVec, planeNormal);

	        if (facing == zeroValue)
	        {
	            // parallel
	            continue;
	        }

    	    // Only planes whose normal opposes the line direction count, so the back of a surface
    	    // is never hit.
    	    if (facing > 0)
	        {
    	        // front facing
                continue;
	        }

	        // t solves n · (start + t·dir) = d. For example, plane y = 0 with normal (0, 1, 0) and
	        // d = 0, start (0, 10, 0) and end (0, 0, 0) give facing -1, so t = (0 - 10) / -1 = 10.
	        dist = (plane[3] - dotProduct(planePos, planeNormal)) / facing;

	        // The negated comparisons also reject a NaN distance.
	        if (!(dist >= zeroValue) || !(dist < result))
	        {
	            // behind the line start, or already have a better candidate - move on
	            continue;
	        }

	        // determine which axis is the main axis of the plane normal
	        float maxComponent = Math.abs(plane[0]);
	        mainAxis = 0;
	        // Dropping the largest normal component keeps the projected triangle from collapsing
	        // to a line. Ties keep the lower axis because the comparisons are strict.
	        if (Math.abs(plane[1]) > maxComponent)
	        {
	            maxComponent = Math.abs(plane[1]);
	            mainAxis = 1;
	        }
	        if (Math.abs(plane[2]) > maxComponent)
	        {
	            mainAxis = 2;
	        }

	        switch (mainAxis)
	        {
	            case 0:
	                // project along x
	                point[0] = lineStart[1] + dist * lineVec.getY();
	                point[1] = lineStart[2] + dist * lineVec.getZ();
	                break;

	            case 1:
	                // project along y
	                point[0] = lineStart[0] + dist * lineVec.getX();
	                point[1] = lineStart[2] + dist * lineVec.getZ();
	                break;

	            case 2:
	                // project along z
	                point[0] = lineStart[0] + dist * lineVec.getX();
	                point[1] = lineStart[1] + dist * lineVec.getY();
	                break;
	        }

	        // get the triangle to test the point against
	        Triangle triangle = (Triangle) triangles.elementAt((int) plane[4]);

	        switch (mainAxis)
	        {
	            case 0:
	                // project along x
	                v0[0] = triangle.vertexIndices[0][1];
	                v0[1] = triangle.vertexIndices[0][2];

	                v1[0] = triangle.vertexIndices[1][1];
	                v1[1] = triangle.vertexIndices[1][2];

	                v2[0] = triangle.vertexIndices[2][1];
	                v2[1] = triangle.vertexIndices[2][2];
	                break;

	            case 1:
	                // project along y
	                v0[0] = triangle.vertexIndices[0][0];
	                v0[1] = triangle.vertexIndices[0][2];

	                v1[0] = triangle.vertexIndices[1][0];
	                v1[1] = triangle.vertexIndices[1][2];

	                v2[0] = triangle.vertexIndices[2][0];
	                v2[1] = triangle.vertexIndices[2][2];
	                break;

	            case 2:
	                // project along z
	                v0[0] = triangle.vertexIndices[0][0];
	                v0[1] = triangle.vertexIndices[0][1];

	                v1[0] = triangle.vertexIndices[1][0];
	                v1[1] = triangle.vertexIndices[1][1];

	                v2[0] = triangle.vertexIndices[2][0];
	                v2[1] = triangle.vertexIndices[2][1];
	                break;
	        }

	        // get barycentric coords for this 2D projection of the triangle against the 2D projection
	        // of the point. If all the coords are positive the point is within the triangle, and we
	        // have a candidate
	        float area = ((v1[0] - v0[0]) * (v2[1] - v0[1]) - (v2[0] - v0[0]) * (v1[1] - v0[1]));

	        // wa, wb and wc sum to 1, and dividing by the signed area makes the test hold for
	        // either winding. For example, v0 (0, 0), v1 (4, 0), v2 (0, 4) and point (1, 1) give
	        // area 16 and weights 0.5, 0.25 and 0.25.
	        float wa = (((v1[0] - point[0]) * (v2[1] - point[1]) - (v2[0] - point[0]) * (v1[1] - point[1])) / area);
	        float wb = (((v2[0] - point[0]) * (v0[1] - point[1]) - (v0[0] - point[0]) * (v2[1] - point[1])) / area);
	        float wc = (((v0[0] - point[0]) * (v1[1] - point[1]) - (v1[0] - point[0]) * (v0[1] - point[1])) / area);

	        // Points on an edge count, because zero weights pass.
	        if ((wa >= zeroValue) && (wb >= zeroValue) && (wc >= zeroValue))
	        {
                // a candidate
                result = dist;
            }
		}

        // The nearest hit is truncated toward zero, so a hit at 0.5 returns 0.
        return ((result >= zeroValue) && (result < Float.MAX_VALUE)) ? ((int) result) : -1;
    }

	/**
	 * Return the cross product of 2 vectors.
	 * @param result - vector that will contain the result.
	 * @param a - first vector.
	 * @param b - second vector.
	 * @return result vector.
	 */
	private Vector3 crossProduct(Vector3 result, Vector3 a, Vector3 b)
	{
		// result may be a or b itself, because all three components are computed before set is
		// called.
		result.set(((a.getY() * b.getZ()) - (a.getZ() * b.getY())),
		           ((a.getZ() * b.getX()) - (a.getX() * b.getZ())),
		           ((a.getX() * b.getY()) - (a.getY() * b.getX())));
		return result;
	}

	/**
	 * Return the dot product of the 2 vectors.
	 * @param a - first vector
	 * @param b - second vector
	 * @return dot product
	 */
	private float dotProduct(Vector3 a, Vector3 b)
	{
		return ((a.getX() * b.getX()) + (a.getY() * b.getY()) + (a.getZ() * b.getZ()));
	}

	/**
	 * Sets whether geometry in this group is used in collision calculations.
	 * @param collisionEnabled - new enabled value.
	 */
	public void setCollisionEnabled(boolean collisionEnabled)
	{
		this.collisionEnabled = collisionEnabled;
	}

	/**
	 * Gets whether geometry in this group is used in collision calculations.
	 * @return boolean collision enabled flag.
	 */
	public boolean isCollisionEnabled()
	{
		return collisionEnabled;
	}
}
