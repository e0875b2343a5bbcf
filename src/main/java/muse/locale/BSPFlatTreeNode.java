package muse.locale;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import muse.util.DebugLog;

/**
 *  This class takes a standard <code>BspTreeNode</code> and converts it into flat
 *  data.  Its data structure is simply a collection of arrays
 *  which are easily written out.  Information about surface plane, polygons and
 *  child nodes are all stored in the arrays.
 *
 * @see  muse.locale.BspTreeNode
 */
public final class BSPFlatTreeNode {

	float offsetX;
	float offsetY;
	float offsetZ;
	float offsetSq;

	private static final float EPSILON = 0.1f;
	private static final float LARGE_THRESHOLD = 1.1f;

	/**
	 *  Encodes the version number of the bsp tree
	 */
	public static final byte version = 4;

	/**
	 *  Encodes an offset into the array so that texid's can be packed
	 */
	public static final short ALPHA_OFFSET = 15000;

	/**
	 *  The number of nodes stored in the tree
	 */
	public int nodeCount;

	/**
	 *  An array of 3 floats which contains the coefficents of the plane for this node.  The fourt float contains
	 *  the distance to the origin too
	 */
	public float[][] ppe;

	/**
	 *  The primary axis of this node.
	 */
	public byte[] i1;

	/**
	 *  The secondary axis of this node.
	 */
	public byte[] i2;

	/**
	 *  The number of polygons stored along this plane
	 */
	public short[] nPolys;

	/**
	 *  used internally to trip a flag so that we don't do collision testing on the same polygon twice
	 */
	public int[] accessed;
	private int visitStamp = 0;

	/**
	 *  An array of integers that index into the <code>vertex</code> array
	 */
	public int[][] vertexIndex;

	/**
	 *  An array of integers that tell where in the array of nodes the front child of this node is located.  If this value
	 *  is -1 then this node does not have a front child
	 */
	public int[] front;

	/**
	 *  An array of integers that tell where in the array of nodes the back child of this node is located.  If this value
	 *  is -1 then this node does not have a back child
	 */
	public int[] back;

	/**
	 *  An index into the array of textures for the polygons on each node
	 */
	public short[][] texIndex;

	/**
	 *  Vertex data. Contains 9 floats for each polygon : (x,y,z) for each of 3 verts
	 */
	public float[] vertex;

	/**
	 *  A list of planes for each face of the bsp tree.  Each face uses a block of 9 floats, starting with:
	 *  <br>A,B,C,D,primaryAxis,secondaryAxis
	 */
	public float[] facePlaneList;

	/* PRIVATE WORKING VARIABLES */

	private boolean hasHit;
	private float nearestDistSq;
	private float[] hitPoint = new float[3];
	private float[] hitPlane = new float[3];
	private float[] direction = new float[3];
	private float[] projectedPoint = new float[3];

	private float[] edge1 = new float[3];
	private float[] edge2 = new float[3];
	private float[] edge3 = new float[3];
	private static int nodeCounter = 0;


	public BSPFlatTreeNode() {}


	public void flattenBSP(BspTreeNode root) {

		nodeCounter = 0;
		countNodes(root);
		nodeCount = nodeCounter;

		DebugLog.debugPrint("BSPFlatTreenNode: There are " + nodeCount + " nodes in this bsp");

		ppe = new float[nodeCount][4];
		nPolys = new short[nodeCount];
		vertexIndex = new int[nodeCount][];
		front = new int[nodeCount];
		back = new int[nodeCount];
		texIndex = new short[nodeCount][];
		i1 = new byte[nodeCount];
		i2 = new byte[nodeCount];
		vertex = new float[BspTreeNode.vertices.length];

		// copy over the basic vertecies
		for (int i = 0; i < vertex.length; i++)
			vertex[i] = BspTreeNode.vertices[i];

		nodeCounter = 0;

		copyNode(root);

		if (nodeCounter != nodeCount) {
			System.out.println("BSPFlatTreeNode: Not all BSPTreeNodes were copied!  ");
			System.out.println("BSPFTN: Before: " + nodeCount + "  after: " + nodeCounter);
			System.exit(-10);
		}
	}


	public final void invertTri(short texId) {

		// set initial values
		texId = (short) (-100 - texId);
		int lastNode = -1;

		DebugLog.debugPrint("BSPFlatTreeNode[invertTri]: looking for id = " + texId);

		// iterate through the nodes
		int i, j;
		for (i = 0; i < texIndex.length; i++) {
			for (j = 0; j < texIndex[i].length; j++) {
				if (texIndex[i][j] == texId) {
					if (lastNode != i) {
						lastNode = i;

						// invert this plane
						ppe[i][0] *= -1.0f;
						ppe[i][1] *= -1.0f;
						ppe[i][2] *= -1.0f;
						ppe[i][3] =
							-(ppe[i][0] * vertex[vertexIndex[i][0]] +
							  ppe[i][1] * vertex[vertexIndex[i][0] + 1] +
							  ppe[i][2] * vertex[vertexIndex[i][0] + 2]);
						/*
						 *  determine which axis is greatest and use the other two axes as the primary and secondary axis
						 */
						float p1 = Math.abs(ppe[i][0]);
						float p2 = Math.abs(ppe[i][1]);
						float p3 = Math.abs(ppe[i][2]);
						if (p1 >= p2 && p1 >= p3) {
							i1[i] = 1;
							i2[i] = 2;
						}
						else if (p2 >= p1 && p2 >= p3) {
							i1[i] = 0;
							i2[i] = 2;
						}
						else if (p3 >= p1 && p3 >= p2) {
							i1[i] = 0;
							i2[i] = 1;
						}

						DebugLog.debugPrint("BSPFlatTreeNode[invertTri]: got a hit with texId = " + texId + ":" + i);
					}
				}
			}
		}

	}


	private void copyNode(BspTreeNode source) {

		// copy over the plane
		ppe[nodeCounter][0] = source.plane[0];
		ppe[nodeCounter][1] = source.plane[1];
		ppe[nodeCounter][2] = source.plane[2];
		ppe[nodeCounter][3] = source.plane[3];

		if (source.faceCount() > 32000) {
			System.out.println("BSPFlatTreeNode: To many polys in a sinlge node.  Exiting...");
			System.exit(-10);
		}

		i1[nodeCounter] = source.primaryAxis;
		i2[nodeCounter] = source.secondaryAxis;

		// copy the verteces for these triangles
		nPolys[nodeCounter] = (short) source.faceCount();
		texIndex[nodeCounter] = new short[nPolys[nodeCounter]];
		vertexIndex[nodeCounter] = new int[nPolys[nodeCounter]];
		for (int i = 0; i < source.faceCount(); i++) {
			texIndex[nodeCounter][i] = source.faceIds[i];
			// make an index into the vertex array
			vertexIndex[nodeCounter][i] = source.triangles[i] * 9;
		}

		// save this node's index
		int parentNode = nodeCounter;
		nodeCounter++;

		// copy front node
		if (source.front != null) {
			front[parentNode] = nodeCounter;
			copyNode(source.front);
		}
		else
			front[parentNode] = -1;

		// copy back node
		if (source.back != null) {
			back[parentNode] = nodeCounter;
			copyNode(source.back);
		}
		else
			back[parentNode] = -1;
	}


	private void countNodes(BspTreeNode node) {
		nodeCounter++;

		if (node.front != null)
			countNodes(node.front);

		if (node.back != null)
			countNodes(node.back);
	}


	/**
	 *  Sets the vertex data.
	 *
	 *@param  vertex  9 floats for each polygon
	 */
	public void setVertexList(float[] vertex){
		this.vertex = vertex;
	}


	/**
	 *  Creates the facePlaneList variable for a quad based tree
	 */
	public void generateFacePlaneList() {
		facePlaneList = new float[vertex.length];
		// there are 9 floats in each face
		int ptr = 0;
		for (int i = 0; i < vertex.length; i += 9) {

			subtractVertices(edge1, i, i + 3);
			subtractVertices(edge2, i, i + 6);
			subtractVertices(edge3, i + 3, i + 6);

			// find the normal crossing at the index point.  Essentialy, we want
			// the crossing between the first vertex in the vertex list and the two
			// on either side of it
			crossProduct(direction, edge1, edge2);

			// copy the values to the array
			facePlaneList[i] = direction[0];
			facePlaneList[i + 1] = direction[1];
			facePlaneList[i + 2] = direction[2];

			// calculate D
			facePlaneList[i + 3] =
				-(direction[0] * vertex[i] + direction[1] * vertex[i + 1] + direction[2] * vertex[i + 2]);

			// lastly find the dominant axis of the normal and store the
			// other two as primary and secondary axis
			float p1 = Math.abs(facePlaneList[i]);
			float p2 = Math.abs(facePlaneList[i + 1]);
			float p3 = Math.abs(facePlaneList[i + 2]);

			if (p1 >= p2 && p1 >= p3) {
				facePlaneList[i + 4] = 1.0f;
				facePlaneList[i + 5] = 2.0f;
			}
			else if (p2 >= p1 && p2 >= p3) {
				facePlaneList[i + 4] = 0.0f;
				facePlaneList[i + 5] = 2.0f;
			}
			else if (p3 >= p1 && p3 >= p2) {
				facePlaneList[i + 4] = 0.0f;
				facePlaneList[i + 5] = 1.0f;
			}
			else {
				DebugLog.fatal("BSPTreeNode: INVALID 1");
			}

			ptr += 12;
		}
	}


	/**
	 *  A Simple vector cross product routine.  This function will store the value in the first argument and
	 *  normalizes it to a unit normal.
	 */
	private final void crossProduct(float[] destination, float[] v1, float[] v2) {
		boolean zeroErroneous = false;

		destination[0] = v1[1] * v2[2] - v1[2] * v2[1];
		destination[1] = v1[2] * v2[0] - v1[0] * v2[2];
		destination[2] = v1[0] * v2[1] - v1[1] * v2[0];

		if (destination[0] == 0.0f && destination[1] == 0.0f && destination[2] == 0.0f) {
			DebugLog.debugPrint("QBTree: v1  = " + v1[0] + ":" + v1[1] + ":" + v1[2]);
			DebugLog.debugPrint("QBTree: v2  = " + v2[0] + ":" + v2[1] + ":" + v2[2]);
			DebugLog.warn("QBTree: 0 cross product");
			zeroErroneous = true;
		}

		// now we need to normalize the result
		float n =
			(float) Math.sqrt(destination[0] * destination[0] + destination[1] * destination[1] + destination[2] *
			destination[2]);

		if (n == Float.NaN)
			DebugLog.fatal("QBTree: got a Nan");

		if (n == 0) {
			if (!zeroErroneous)
				DebugLog.warnWithException("QBTree: got a divide by 0", new Throwable());

			n = 1;
		}

		// finally make this a unit normal
		destination[0] /= n;
		destination[1] /= n;
		destination[2] /= n;
	}


	/**
	 *  A Simple vector subtraction which stores the result in the first argument.
	 */
	private final void subtractVertices(float[] result, int index1, int index2) {
		result[0] = vertex[index2] - vertex[index1];
		result[1] = vertex[index2 + 1] - vertex[index1 + 1];
		result[2] = vertex[index2 + 2] - vertex[index1 + 2];

		if (result[0] == 0.0f && result[1] == 0.0f && result[2] == 0.0f) {
			DebugLog.printLine("QBTree: index1: " + vertex[index1] + ":" + vertex[index1 + 1] + ":" +
					vertex[index1 + 2]);
			DebugLog.printLine("QBTree: index2: " + vertex[index2] + ":" + vertex[index2 + 1] + ":" +
					vertex[index2 + 2]);
			DebugLog.warnWithException("QBTree: invalid face : " + index1 + ":" + index2, new Throwable());
		}
	}


	public final int checkForCollision(float[] endPoint, float[] startPoint, float[] hit) {
		int face = checkForCollision(endPoint, startPoint);

		if (face != -1) {
			if (hit != null) {
				hit[0] = hitPoint[0];
				hit[1] = hitPoint[1];
				hit[2] = hitPoint[2];
			}
		}

		return face;
	}


	public final int checkForCollision(float[] endPoint, float[] startPoint, float[] inHit, float[] inPlane) {
		int face = checkForCollision(endPoint, startPoint);

		if (face != -1) {
			if (inHit != null) {
				inHit[0] = hitPoint[0];
				inHit[1] = hitPoint[1];
				inHit[2] = hitPoint[2];
			}

			if (inPlane != null) {
				inPlane[0] = hitPlane[0];
				inPlane[1] = hitPlane[1];
				inPlane[2] = hitPlane[2];
			}
		}

		return face;
	}


	public final int checkForCollision(float[] endPoint, float[] startPoint) {
		direction[0] = startPoint[0] - endPoint[0];
		direction[1] = startPoint[1] - endPoint[1];
		direction[2] = startPoint[2] - endPoint[2];

		/* get the distance, also needed for normalizing direction */
		float distance =
			(float) Math.sqrt(direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2]);

		if (distance == 0.0f)
			return -1;

		/* normalize direction */
		direction[0] /= distance;
		direction[1] /= distance;
		direction[2] /= distance;

		nearestDistSq = Float.MAX_VALUE;
		hasHit = false;

		/*  see if we need to allocate this array */
		if (accessed == null)
			accessed = new int[vertex.length];

		/* see if we need to reset the visitStamp */
		if (visitStamp == Integer.MAX_VALUE) {
			visitStamp = 0;
		}

		visitStamp++;

		return collideNode(endPoint, startPoint, 0);
	}

	/**
	 *  Recursively determins if a line of sight will collide with something in the world.
	 */
	private final int collideNode(float[] endPoint, float[] startPoint, int nodeIndex) {
		int leaf = -1;
		int node = -1;

		float endPointResult =
			ppe[nodeIndex][0] * endPoint[0] + ppe[nodeIndex][1] * endPoint[1] + ppe[nodeIndex][2] *
			endPoint[2] + ppe[nodeIndex][3];
		float startPointResult =
			ppe[nodeIndex][0] * startPoint[0] + ppe[nodeIndex][1] * startPoint[1] + ppe[nodeIndex][2] *
			startPoint[2] + ppe[nodeIndex][3];

		/* see if there is a crossing between these points */
		if ((endPointResult <= 0.0f && startPointResult > 0.0f) ||
				(endPointResult >= 0.0f && startPointResult < 0.0f )) {
			float D =
				direction[0] * ppe[nodeIndex][0] + direction[1] * ppe[nodeIndex][1] + direction[2] *
				ppe[nodeIndex][2];

			// collide the back child first if our ray is pointing towards the back of the node
			if (D > 0.0f) {
				node = -1;

				if (back[nodeIndex] != -1) {
					node = collideNode(endPoint, startPoint, back[nodeIndex]);
				}

				leaf = -1;

				if (front[nodeIndex] != -1) {
					leaf = collideNode(endPoint, startPoint, front[nodeIndex]);

					if (leaf != -1)
						return leaf;
				}

				return node;
			}

			// otherwise we collided the children in the normal order
			else {
				node = -1;

				if (front[nodeIndex] != -1)
					node = collideNode(endPoint, startPoint, front[nodeIndex]);

				/* check polys here ! */
				float t = -endPointResult / D;

				offsetX = t * direction[0];
				offsetY = t * direction[1];
				offsetZ = t * direction[2];

				projectedPoint[0] = endPoint[0] + offsetX;
				projectedPoint[1] = endPoint[1] + offsetY;
				projectedPoint[2] = endPoint[2] + offsetZ;

				leaf = node;
				offsetSq = 0;

				// move the offset points so that they are always 10 times smaller
				offsetX /= 10f;
				offsetY /= 10f;
				offsetZ /= 10f;

				// square it to save time
				offsetSq = offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ;

				if (offsetSq < nearestDistSq) {
					for (int i = 0; i < nPolys[nodeIndex]; i++) {
						// we want to make sure we don't hit the same face twice.
						if (accessed[vertexIndex[nodeIndex][i]] != visitStamp) {
							// let's say this node has now been accessed.
							accessed[vertexIndex[nodeIndex][i]] = visitStamp;
							if (rayHitsTriangle(endPoint, startPoint,
									vertexIndex[nodeIndex][i],
									ppe[nodeIndex],
									i1[nodeIndex],
									i2[nodeIndex])) {
								leaf = texIndex[nodeIndex][i];
								break;
							}
						}
					}
				}

				node = -1;

				if (back[nodeIndex] != -1) {
					node = collideNode(endPoint, startPoint, back[nodeIndex]);

					if (node != -1)
						return node;
				}
			}
		}

		// we are completely on one side or the other - traverse to the right node
		else {
			// if both are in front of the plane traverse in the front
			if (startPointResult >= 0.0f) {
				// if there is a front child - traverse to the next level
				if (front[nodeIndex] != -1)
					return collideNode(endPoint, startPoint, front[nodeIndex]);
			}

			// otherwise we are behind - traverse that way
			else {
				if (back[nodeIndex] != -1)
					return collideNode(endPoint, startPoint, back[nodeIndex]);
			}

			return -1;
		}

		return leaf;
	}

	/**
	 *  Tests whether the projected point lies inside the triangle at <code>vIndex</code>,
	 *  and records the hit if it does.
	 */
	private final boolean rayHitsTriangle(float[] endPoint,
	                                      float[] startPoint,
	                                      int vIndex,
	                                      float[] plane,
	                                      int primaryAxis,
	                                      int secondaryAxis) {
		/* determin if the line of sight collides with this triangle */
		float uPoint = projectedPoint[primaryAxis] - vertex[vIndex + primaryAxis];
		float vPoint = projectedPoint[secondaryAxis] - vertex[vIndex + secondaryAxis];
		float u1 = vertex[vIndex + 3 + primaryAxis] - vertex[vIndex + primaryAxis];
		float v1 = vertex[vIndex + 6 + primaryAxis] - vertex[vIndex + primaryAxis];
		float u2 = vertex[vIndex + 3 + secondaryAxis] - vertex[vIndex + secondaryAxis];
		float v2 = vertex[vIndex + 6 + secondaryAxis] - vertex[vIndex + secondaryAxis];
		float n1, n2;

		// check to see if one of these lines is veritcal - this is a special case

		if (u1 > -0.01 && u1 < 0.01) {
			n1 = uPoint / v1;

			// check to see if this value is within the 0 to 1 range
			if (n1 < 0.0f || n1 > 1.0f)
				return false;

			// store the non-zero element
			n2 = (vPoint - n1 * v2) / u2;
		}
		else {
			n1 = (u1 * vPoint - u2 * uPoint) / (v2 * u1 - v1 * u2);

			if (n1 < 0.0f || n1 > 1.0f)
				return false;

			// store the non-zero element
			n2 = (uPoint - n1 * v1) / u1;
		}

		if (n2 < 0.0f || n1 + n2 > 1.0f)
			return false;

		// we have a hit
		hasHit = true;
		nearestDistSq = offsetSq;

		hitPoint[0] = projectedPoint[0];
		hitPoint[1] = projectedPoint[1];
		hitPoint[2] = projectedPoint[2];

		hitPlane[0] = plane[0];
		hitPlane[1] = plane[1];
		hitPlane[2] = plane[2];

		return true;
	}


	public final float classifyPoint(float[] p, int index) {
		return ppe[index][0] * p[0] + ppe[index][1] * p[1] + ppe[index][2] * p[2] + ppe[index][3];
	}


	/**
	 *  Writes this class out to a data stream, such as a network buffer
	 *
	 *@param  out                 The place to write it (a <code>DataOutputStream</code>
	 *      )
	 *@exception  IOException     If the <code>DataOutputStream</code> cannot be wrritten
	 *      to
	 */
	public void write(DataOutputStream out) throws IOException {
		out.write(version);
		out.writeInt(nodeCount);

		for (int i = 0; i < nodeCount; i++) {
			out.writeFloat(ppe[i][0]);
			out.writeFloat(ppe[i][1]);
			out.writeFloat(ppe[i][2]);
			out.writeFloat(ppe[i][3]);

			out.writeShort(nPolys[i]);

			for (int j = 0; j < nPolys[i]; j++) {
				out.writeInt(vertexIndex[i][j]);
				out.writeShort(texIndex[i][j]);
			}

			out.writeInt(front[i]);
			out.writeInt(back[i]);

			out.write(i1[i]);
			out.write(i2[i]);
		}
	}


	/**
	 *  Reads in this class from a data stream.  This data stream must have been created with the
	 *  <code>muse.locale.BSPFlatTreeNode.write</code> method.
	 *
	 *@param  in                   The place to read it from (a <code>DataInputStream</code>
	 *      )
	 *@exception  IOException      If the <code>DataInputStream</code> cannot be read
	 *      from
	 */
	public void read(DataInputStream in) throws IOException {
		byte version = (byte) in.read();

		if (version < 4) {
			DebugLog.fatal("BSPFlatTreeNode: Incompatible BSP classes.  Was expecting version 4 but saved node is version " +
					version + ".  Exiting...");
			System.exit(-10);
		}

		// allocate the arrays
		nodeCount = in.readInt();

		if (nodeCount < 0)
			throw new IOException("BSPFlatTreeNode: invalid node count " + nodeCount);

		ppe = new float[nodeCount][4];
		nPolys = new short[nodeCount];
		vertexIndex = new int[nodeCount][];
		front = new int[nodeCount];
		back = new int[nodeCount];
		texIndex = new short[nodeCount][];
		i1 = new byte[nodeCount];
		i2 = new byte[nodeCount];

		// now read in the nodes
		for (int i = 0; i < nodeCount; i++) {
			ppe[i][0] = in.readFloat();
			ppe[i][1] = in.readFloat();
			ppe[i][2] = in.readFloat();
			ppe[i][3] = in.readFloat();

			nPolys[i] = in.readShort();

			if (nPolys[i] < 0)
				throw new IOException("BSPFlatTreeNode: invalid polygon count " + nPolys[i] + " in node " + i);

			vertexIndex[i] = new int[nPolys[i]];
			texIndex[i] = new short[nPolys[i]];

			for (int j = 0; j < nPolys[i]; j++) {
				vertexIndex[i][j] = in.readInt();
				texIndex[i][j] = in.readShort();
			}

			front[i] = in.readInt();
			back[i] = in.readInt();

			// children are always stored after their parent
			if (front[i] != -1 && (front[i] <= i || front[i] >= nodeCount))
				throw new IOException("BSPFlatTreeNode: invalid front child " + front[i] + " in node " + i);
			if (back[i] != -1 && (back[i] <= i || back[i] >= nodeCount))
				throw new IOException("BSPFlatTreeNode: invalid back child " + back[i] + " in node " + i);

			i1[i] = (byte) in.read();
			i2[i] = (byte) in.read();
		}
	}


	/**
	 *  Unloads this bsp, discarding all elements for garbage collection.
	 */
	public void unload() {
		ppe = null;
		i1 = null;
		i2 = null;
		nPolys = null;
		accessed = null;
		vertexIndex = null;
		front = null;
		back = null;
		texIndex = null;
		vertex = null;
		facePlaneList = null;

		hitPoint = null;
		hitPlane = null;
		direction = null;
		projectedPoint = null;

		edge1 = null;
		edge2 = null;
		edge3 = null;
	}


	/**
	 *  Prints the first three elements of a vector.
	 */
	private final void printVector(float[] v) {
		System.out.println("v1: " + v[0] + "  v2: " + v[1] + "  v3: " + v[2]);
	}


	/**
	 *  Prints three elements of a vector starting at <code>index</code>.
	 */
	private final void printVectorAt(float[] v, int index) {
		System.out.println("v1: " + v[index] + "  v2: " + v[index + 1] + "  v3: " + v[index + 2]);
	}

}
