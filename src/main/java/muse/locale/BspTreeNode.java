package muse.locale;

import muse.util.DebugLog;

public final class BspTreeNode {
    
    public static final byte BACK_SIDE      = 3;
    public static final byte ON_PLANE       = 1;
    public static final byte FRONT_SIDE     = 2;
    public static final byte BEHIND_SIDE    = 3;
    public static final byte SPANNING_SIDE  = 4;
    public static final byte FRONT_CHILD    = 100;
    public static final byte BACK_CHILD     = 101;
    public static final byte SPLIT_ONE      = 1;
    public static final byte SPLIT_TWO      = 2;
    public static final byte SPLIT_THREE    = 3;
    
    byte primaryAxis, secondaryAxis;
    float[] plane;    
    /**
     * One vertex array is shared by every node, 9 floats per triangle. Splitting replaces it with
     * a longer array.
     */
    public static float[] vertices;
    
    public BspTreeNode parent;
    public BspTreeNode front;
    public BspTreeNode back;
    /**
     * Holds triangle numbers (vertex offset / 9). faceIds holds the face id of each at the same
     * position.
     */
    public int[]       triangles;    
    public short[] faceIds;
    
    private float[] direction = new float[3];
    // Scratch buffers and collision results shared by all nodes.
    private static float[] hitPoint;
    /**
     * These results are static, so only one trace may run at a time across all nodes.
     */
    private static boolean hitFound;
    private static float bestDistSq;
    private static float[] collisionPoint;
    private static float[] collisionNormal;
    private static float[] edgeA;
    private static float[] edgeB;
    
    public static int degenerateCount = 0;  
    /**
     * This must be set before a spanning triangle is split, since splitting reads and grows its
     * texture coordinates and face counters.
     */
    public static Cell cell;
    
    /**
     * The shared buffers are created only while collisionPoint is null: by the first node built,
     * or the first one built after release().
     */
    public BspTreeNode() {
        if (collisionPoint == null) {
            collisionPoint  = new float[3];
            collisionNormal = new float[3];
            hitPoint        = new float[3];
            edgeA = new float[3];
            edgeB = new float[3];
        }
    }
    
    public BspTreeNode(BspTreeNode parent, int index, int faceId) {
        this();
        this.parent = parent;
        int indexOne;
        int indexTwo;
        float[] normal = new float[3];
        
        // Calculate parameters for the first plane from the first face.
        indexOne = index;
        indexTwo = index + 3;
        edgeVector(edgeA, indexOne, indexTwo);
        indexTwo = index + 6;
        edgeVector(edgeB, indexOne, indexTwo);
        // The normal is built from edges v0->v1 and v0->v2, so its direction follows the
        // triangle's winding. A zero-area triangle is fatal.
        if (!crossProduct(normal, edgeA, edgeB, true)) {
            DebugLog.fatal("Invalid node");
        }
        
        // d makes the plane pass through vertex 0: signedDistance is 0 there and positive on the
        // normal's side.
        float d = -(normal[0] * vertices[index] + normal[1] * vertices[index+1] + normal[2] * vertices[index+2]);        
        plane = new float[4];
        plane[0] = normal[0];
        plane[1] = normal[1];
        plane[2] = normal[2];
        plane[3] = d;
        
        // Create the triangle list with the initial starting polygon.
        triangles = new int[1];
        triangles[0] = index / 9;  // div 9 since 9 floats / triangle
        
        // Record the face id of the starting triangle.
        this.faceIds = new short[1];
        this.faceIds[0] = (short)faceId;
        
        // The two axes other than the dominant axis of the plane normal are
        // used later to project points to reduce the problem to 2D, for
        // point/poly containment.
        float absX = Math.abs(plane[0]);
        float absY = Math.abs(plane[1]);
        float absZ = Math.abs(plane[2]);
        // Axis numbers are 0 = x, 1 = y, 2 = z. Dropping the largest normal component keeps the
        // projected triangle from collapsing, so (0, 0, 1) projects onto x and y. Ties go to the
        // earlier test: (0.6, 0.6, 0.5) drops x.
        if (absX >= absY && absX >= absZ) {
            primaryAxis  = 1;
            secondaryAxis = 2;
        }
        else if (absY >= absX && absY >= absZ) {
            primaryAxis  = 0;
            secondaryAxis = 2;
        }
        else if (absZ >= absX && absZ >= absY) {
            primaryAxis  = 0;
            secondaryAxis = 1;
        }
        else {
            primaryAxis  = 0;
            secondaryAxis = 1;
            DebugLog.fatal("BSPTreeNode: INVALID 1");
        }
    }

    /**
     * This frees the whole subtree and also clears the buffers shared by every node. A new node
     * must be constructed before any trace.
     */
    public final void release() {
        // children
        if (front != null)
            front.release();
        if (back != null)
            back.release();
        // shared scratch buffers
        direction   = null;
        collisionPoint  = null;
        collisionNormal = null;
        hitPoint = null;
        edgeA = null;
        edgeB = null;
        // self
        plane = null;
        triangles = null;
        faceIds = null;
        // child links
        front = null;
        back = null;
    }
    
    public int countNodes() {
        return countNodesFrom(0);
    }
    
    /**
     * Counts in pre-order: this node, then the front subtree, then the back subtree.
     */
    private final int countNodesFrom(int count) {
        ++count;
        if (front != null)
            count = front.countNodesFrom(count);        
        if (back != null)
            count = back.countNodesFrom(count);
        return count;
    }
    
    // Basic Functionality ********************************************************
    
    public final int faceCount() { 
        return triangles.length; 
    }
    
    public boolean contains(int[] point) {
        return false;
    }
    
    public int[] getTriangles() {
        return triangles;
    }
    
    // Testing & Comparison *******************************************************
    
    public final boolean intersectsSegment(float[] a, float[] b) {
        // Fills the shared collision buffers and discards the hit details.
        return (traceSegment(a, b, collisionPoint, collisionNormal) >= 0);
    }
    
    /**
     * Returns the hit triangle number (vertex offset / 9), or -1. position and normal are written
     * only on a hit, and a zero-length segment returns -1 with a warning.
     */
    public final int traceSegment(float[] a, float[] b, 
                                    float[] position, float[] normal) {
        direction[0] = b[0]-a[0];
        direction[1] = b[1]-a[1];
        direction[2] = b[2]-a[2];
        float len = (float)Math.sqrt(
            direction[0] * direction[0] + 
            direction[1] * direction[1] + 
            direction[2] * direction[2]);    
        if (len == 0) {
            DebugLog.warn("BSPTreeNode: getCOllision() points are the same!");
            return -1;
        }
        direction[0] /= len;
        direction[1] /= len;
        direction[2] /= len;
        
        // Reset before each walk so results from an earlier trace are not reused.
        bestDistSq = Float.MAX_VALUE;
        hitFound = false;
        
        int hit = traceNode(a, b, direction);
        if (hit != -1) {
            position[0] = collisionPoint[0];
            position[1] = collisionPoint[1];
            position[2] = collisionPoint[2];
            normal[0] = collisionNormal[0];
            normal[1] = collisionNormal[1];
            normal[2] = collisionNormal[2];
        }        
        return hit;
    }
    
    /**
     * from and to stay the original segment ends at every level; only each node's plane decides
     * the branch.
     */
    private final int traceNode(float[] from, float[] to, float[] direction) {
        float fromDist = signedDistance(from);
        float toDist   = signedDistance(to);        
        // If both signs are different, the line really does hit the plane so 
        // we need to get more involved.
        if ((fromDist >= 0 && toDist < 0) || (fromDist <= 0 && toDist > 0)) {        
            float dirDotPlaneNormal = plane[0] * direction[0] + 
                                      plane[1] * direction[1] + 
                                      plane[2] * direction[2];
            // A non-negative dot means the segment travels from the back side toward the front.
            // This node's triangles are then seen from behind and are not tested.
            if (dirDotPlaneNormal >= 0) {
                // If the line and the plane are facing the same direction, its 
                // pointless to test this node's items, but we still need to 
                // process any descendants, the back one first.  If there are
                // none, there can't be a collision, so we return NO_HIT.
                if (back != null) {
                    int hit = back.traceNode(from, to, direction);
                    if (hit != -1 || front == null) {
                        return hit;
                    }
                    return front.traceNode(from, to, direction);
                }
                else if (front != null) {
                    return front.traceNode(from, to, direction);
                }
                else {
                    return -1;
                }
            } 
            else {
                // First we get the front collision, if any.  Then we test all
                // of our triangles; a hit closer than the best one so far
                // replaces it.  Only if nothing was hit at all do we search the
                // back descendant.  Each test returns -1/NO_HIT if there is no
                // collision or the triangle id otherwise.
                
                int hit = -1;
                // The front subtree holds the side 'from' lies on, so it is searched first. Its
                // hit sets the distance that later triangles must beat.
                if (front != null) {
                    hit = front.traceNode(from, to, direction);
                }                
                // Because direction has unit length, dist is the distance along the segment from
                // 'from' to the plane. For example, a fromDist of 5 and a normal dot of -0.5 give
                // a dist of 10.
                float dist = -fromDist / dirDotPlaneNormal;
                for (int i = 0; i < triangles.length; ++i) {
                    if (testTriangle(from, to, direction, triangles[i] * 9, dist)) {
                        hit = triangles[i];                    
                    }
                }
                // hitFound is shared by the whole trace. A hit in the front subtree, or in any
                // node visited earlier, therefore also stops the search of this node's back
                // subtree.
                if (hitFound) {
                    return hit;
                }
                if (back != null) {
                    return back.traceNode(from, to, direction);
                }
                else {
                    return -1;
                }
            }
        }
        // We can only get here if the points are on the same side of the plane.  
        // Then, we just call into the appropriate side.  If there isn't a 
        // descendant, we've missed the leaf and NO_HIT is returned.  Otherwise, we
        // return whatever the result is of the call.
        else if (toDist >= 0) {
            if (front != null) {
                return front.traceNode(from, to, direction);
            }
            else {
                return -1;
            }
        }
        else {
            if (back != null) {
                return back.traceNode(from, to, direction);
            }
            else {
                return -1;
            }
        }        
    }
    
    private final boolean testTriangle(float[] from, float[] to, 
                                   float[] direction, int index, float dist) {
        float pointX = direction[0] * dist;
        float pointY = direction[1] * dist;
        float pointZ = direction[2] * dist;
        
        hitPoint[0] = from[0] + pointX;
        hitPoint[1] = from[1] + pointY;
        hitPoint[2] = from[2] + pointZ;
        
        float distSq = 0;
        if (hitFound) {
            // Skip hits farther away than the closest one so far (distances scaled by 1/10)
            pointX = pointX/10.0f;
            pointY = pointY/10.0f;
            pointZ = pointZ/10.0f;
            distSq = pointX * pointX + pointY * pointY + pointZ * pointZ;        
            // Distances are compared at one hundredth of their true squared value, so a dist of 30
            // gives 9. A hit at exactly the best distance still replaces it.
            if (distSq > bestDistSq) {
                return false;
            }
        }
        // The hit point and the triangle are projected onto primaryAxis and secondaryAxis. The hit
        // offset from vertex 0 is rounded to whole units, so containment is only exact to about
        // one unit.
        int px = Math.round(hitPoint[primaryAxis] - vertices[index+primaryAxis]);
        int py = Math.round(hitPoint[secondaryAxis] - vertices[index+secondaryAxis]);
        
        float e0x = vertices[index+3+primaryAxis] - vertices[index+primaryAxis];
        float e1x = vertices[index+6+primaryAxis] - vertices[index+primaryAxis];
        float e0y = vertices[index+3+secondaryAxis] - vertices[index+secondaryAxis];
        float e1y = vertices[index+6+secondaryAxis] - vertices[index+secondaryAxis];
        
        // This solves p = b0*e0 + b1*e1 in the projected plane. The point is inside when b0 >= 0,
        // 0 <= b1 <= 1 and b0 + b1 <= 1.
        float b0, b1;
        // When e0 has no primary component, the first equation gives b1 directly without dividing
        // by e0x.
        if (e0x == 0) {
            b1 = px / e1x;
            if (b1 < 0 || b1 > 1) 
                return false;
            b0 = (py - b1 * e1y) / e0y;
        } 
        else {
            b1 = (py * e0x - px * e0y) / (e1y * e0x - e1x * e0y);
            if (b1 < 0 || b1 > 1) 
                return false;
            b0 = (px - b1 * e1x) / e0x;
        }        
        if (b0 < 0 || b0 + b1 > 1) 
            return false;
        
        // On the first hit pointX..Z are still unscaled, so the scaling is done here. After an
        // earlier hit they were already divided above.
        if (!hitFound) {
            float scaledX = pointX / 10.0f;
            float scaledY = pointY / 10.0f;
            float scaledZ = pointZ / 10.0f;
            distSq = scaledX * scaledX + scaledY * scaledY + scaledZ * scaledZ;
        }
        hitFound = true;
        bestDistSq = distSq;                            
                                                
        collisionPoint[0] = hitPoint[0];
        collisionPoint[1] = hitPoint[1];
        collisionPoint[2] = hitPoint[2];
                                        
        // Every triangle in a node reports the node's plane normal, not one computed from its own
        // corners.
        collisionNormal[0] = plane[0];
        collisionNormal[1] = plane[1];
        collisionNormal[2] = plane[2];
        return true;
    }
    
    // Insertion  *****************************************************************
    
    public final void addTriangle(int triIndex, int faceId, boolean split) {
        switch (classifyTriangle(triIndex)) {        
            case ON_PLANE:
                // A coplanar triangle joins this node when both face ids are
                // valid or when they match; otherwise it goes to the front child.
                if (faceId > -1 && faceIds[0] > -1) {
                    addFace(triIndex, faceId);                
                } else if (faceId == faceIds[0]) {
                    addFace(triIndex, faceId);                
                } else {
                    addToChild(FRONT_CHILD, triIndex, faceId, split);
                }
                break;
                
            case FRONT_SIDE:                
                addToChild(FRONT_CHILD, triIndex, faceId, split);
                break;
                
            case BEHIND_SIDE:
                addToChild(BACK_CHILD, triIndex, faceId, split);
                break;
                
            case SPANNING_SIDE:
                if (split) {
                    DebugLog.debugPrint("BSPTreeNode[addTri]: splitting");
                    
                    int[] numVerts = new int[2];
                    float[][] vertsOne = new float[2][15];
                    float[][] vertsTwo = new float[2][15];
                    
                    // revVal is the total number of pieces: numVerts[0] in front plus numVerts[1]
                    // behind, each 0, 1 or 2. A total of 1 means only one side produced a usable
                    // piece, so the original triangle goes whole to that side.
                    int revVal = splitTriangle(triIndex, numVerts, vertsOne, vertsTwo);
                    
                    if (revVal == SPLIT_ONE) {
                        if (numVerts[0] > 0) {
                            addToChild(FRONT_CHILD, triIndex, faceId, split);
                        }
                        else {
                            addToChild(BACK_CHILD, triIndex, faceId, split);
                        }
                    } 
                    
                    else if (revVal == SPLIT_ONE) {
                        DebugLog.fatal("BSPTreeNode: Invalid triangle");
                    }
                    
                    else {                                                            
                        // account for the new faces
                        cell.totalFaces += revVal;
                        cell.numAlphaFaces += revVal;
                        cell.alphaFaceCount[faceId] += revVal;
                                   
                        // add the verts                          
                        for (int i = 0; i < numVerts[0]; i++) {
                            // Each piece is appended as a new triangle: vertices grows by 9 floats
                            // and alphaTexCoord by 6. This keeps triangle n at vertex offset 9n
                            // and texture offset 6n, which requires exactly 6 texture floats per
                            // existing triangle. With 90 floats (10 triangles), the piece lands at
                            // offset 90 and texture offset 60.
                            int tmpVertexLength = vertices.length;
                            int tmpTexLength = (vertices.length/9) * 6;
                            
                            float[] tmp = new float[tmpVertexLength+9];
                            System.arraycopy(vertices, 0, tmp, 0, vertices.length);
                            // vertices is replaced by a new array, so a reference to the old array
                            // held elsewhere does not see the added triangles.
                            vertices = tmp;
                            tmp = new float[tmpTexLength+6];
                            System.arraycopy(cell.alphaTexCoord, 0, tmp, 0, cell.alphaTexCoord.length);
                            cell.alphaTexCoord = tmp;
                            
                            for (int j = 0; j < 9; j++) {
                                vertices[tmpVertexLength+j] = vertsOne[i][j];
                            }
                            for (int j = 0; j < 6; j++) {
                                cell.alphaTexCoord[tmpTexLength+j] = vertsOne[i][9+j];
                            }
                            // tmpVertexLength is the new piece's vertex offset, which is the index
                            // form the child methods expect.
                            addToChild(FRONT_CHILD, tmpVertexLength, faceId, split);
                        }
                        
                        for (int i = 0; i < numVerts[1]; i++) {
                            int tmpVertexLength = vertices.length;
                            int tmpTexLength = (vertices.length/9) * 6;
                            
                            float[] tmp = new float[tmpVertexLength+9];
                            System.arraycopy(vertices, 0, tmp, 0, vertices.length);
                            vertices = tmp;
                            tmp = new float[tmpTexLength+6];
                            System.arraycopy(cell.alphaTexCoord, 0, tmp, 0, cell.alphaTexCoord.length);
                            cell.alphaTexCoord = tmp;
                            
                            for (int j = 0; j < 9; j++) {
                                vertices[tmpVertexLength+j] = vertsTwo[i][j];
                            }
                            for (int j = 0; j < 6; j++) {
                                cell.alphaTexCoord[tmpTexLength+j] = vertsTwo[i][9+j];
                            }
                            addToChild(BACK_CHILD, tmpVertexLength, faceId, split);                            
                        }
                    }
                }
                else {                
                    // Without splitting, the spanning triangle is stored unchanged in both
                    // subtrees.
                    addToChild(FRONT_CHILD, triIndex, faceId, split);
                    addToChild(BACK_CHILD, triIndex, faceId, split);
                }
                break;                
        }        
    }

    /**
     * Adds a new face to the current list of coplanar faces.
     * @param index - the offset of the triangle's first vertex in vertices
     * @param faceId - the face id of the triangle
     */
    private final void addFace(int index, int faceId) {
        // Both lists grow by one copy per added face and stay paired by position. The face id is
        // narrowed to short.
        int[] tmpTriangles = new int[triangles.length + 1];
        System.arraycopy(triangles, 0, tmpTriangles, 0, triangles.length);
        tmpTriangles[triangles.length] = index / 9;
        triangles = tmpTriangles;
        
        short[] tmpFaceIds = new short[faceIds.length + 1];
        System.arraycopy(faceIds, 0, tmpFaceIds, 0, faceIds.length);
        tmpFaceIds[faceIds.length] = (short)faceId;
        faceIds = tmpFaceIds;
    }
    
    public final void copyFacesFrom(BspTreeNode node) {        
        for (int i = 0; i < node.triangles.length; i++) {
            // Triangle numbers are turned back into vertex offsets because addFace divides by 9.
            addFace(node.triangles[i] * 9, node.faceIds[i]);
        }
    }
    
    /**
     * Add the triangle to the child on the given side of the current node,
     * creating that child if it doesn't exist yet.
     *
     * @param side - FRONT_CHILD or BACK_CHILD
     * @param index - the offset of the triangle's first vertex in vertices
     * @param faceId - the face id of the triangle
     * @param split - whether spanning triangles get split
     */        
    private final void addToChild(byte side, int index, int faceId, boolean split) {
        
        // If the current side is in front of this node, we need to see if a
        // leaf node already exists.  If so, we call addTriangle() on that node
        // to recursively move down the tree.  If there isn't a node already,
        // we create a new one and initialize it with our face info.
        if (side == FRONT_CHILD) {    
            // Test if there is already a leaf node on the current side,
            // if not create a new node on this side and add the face.
            if (front == null) {
                // A new child takes the added triangle's plane as its own.
                front = new BspTreeNode(this, index, faceId);
            }
            else {
                front.addTriangle(index, faceId, split);
            }
        }
        
        // Otherwise, the triangle goes behind the node.
        else if (side == BACK_CHILD) {
            // We do the same thing here with the back children as we did for
            // the front children in the if() statement above. 
           if (back == null) {                
                back = new BspTreeNode(this, index, faceId);
            }
            else {                
                back.addTriangle(index, faceId, split);
            }
        }
    }
    
    // Triangle/Plane Processing **************************************************
    
    /**
     * Classifies all triangles of the given node against this node's plane.
     * @param node - the node whose triangles are tested
     * @return the common classification code, or SPANNING_SIDE if the 
     *         triangles differ.
     */
    public final int classifyNode(BspTreeNode node) {
        // The node must hold at least one triangle. Mixed results, such as ON_PLANE with
        // FRONT_SIDE, report SPANNING_SIDE.
        int vectorType;
        int vectorSetType = classifyTriangle(node.triangles[0] * 9);
        for (int i = 1; i < node.faceCount(); i++) {
            vectorType = classifyTriangle(node.triangles[i] * 9);
            if (vectorType != vectorSetType) {
                return SPANNING_SIDE;
            }
        }
        return vectorSetType;        
    }    
    
    public final int classifyTriangle(int index) {
        // Signed distances of the three vertices from this node's plane.
        float d0 = vertexDistance(index, 0);
        float d1 = vertexDistance(index, 1);
        float d2 = vertexDistance(index, 2);
        
        // triangle is on the plane (within a tolerance of .999)
        if (d0 >= -.999 && d0 <= .999 && d1 >= -.999 && d1 <= .999 && d2 >= -.999 && d2 <= .999) {
            // a coplanar triangle facing away from the plane normal counts as behind
            edgeVector(edgeA, index, index+3);
            edgeVector(edgeB, index, index+6);
            float[] triNormal = new float[3];
            // A zero-area triangle yields a zero normal and a dot of 0, so it is classified
            // ON_PLANE.
            crossProduct(triNormal, edgeA, edgeB, true);
            
            float dot = dot(plane, triNormal);
            if (dot < 0) {
                return BEHIND_SIDE;
            }
            return ON_PLANE;
        }

        // All vertices of the poly are behind the plane as normal        
        if (d0 < 0 && d1 < 0 && d2 < 0) {
            return BEHIND_SIDE;
        }

        // All vertices of the poly are in front of the plane        
        if (d0 >= 0 && d1 >= 0 && d2 >= 0) {
            return FRONT_SIDE;
        }
        return SPANNING_SIDE;
    }
    
    /**
     * Each corner is packed as x, y, z, u, v, with texture coordinates read at 6 floats per
     * triangle. Returns the total number of pieces, from 0 to 4.
     */
    private int splitTriangle(int index, int[] numVerts, float[][] vertsOne, float[][] vertsTwo) {
        float[][] tempFrontVerts = new float[3][5];
        for (int i = 0; i < 3; i++) {
            tempFrontVerts[i][0] = vertices[index + i*3];
            tempFrontVerts[i][1] = vertices[index + i*3 + 1];
            tempFrontVerts[i][2] = vertices[index + i*3 + 2];
            tempFrontVerts[i][3] = cell.alphaTexCoord[(index/9)*6 + i*2];
            tempFrontVerts[i][4] = cell.alphaTexCoord[(index/9)*6 + i*2 + 1];
        }
        
        float[][] tempFront = new float[6][5];
        float[][] tempBack = new float[6][5];
        for (int i = 0; i < 6; i++) {
            // Float.MAX_VALUE in a slot's x marks it as empty. Each clip buffer holds up to 6
            // points.
            tempFront[i][0] = 3.40282346638528860000e+38f;
            tempBack[i][0] = 3.40282346638528860000e+38f; 
        }        
        // Edges are walked in the order 0-1, 1-2, 2-0, and each side collects its points in that
        // order.
        splitEdge(tempFrontVerts[0], tempFrontVerts[1], tempFront, tempBack);
        splitEdge(tempFrontVerts[1], tempFrontVerts[2], tempFront, tempBack);
        splitEdge(tempFrontVerts[2], tempFrontVerts[0], tempFront, tempBack);
        
        numVerts[0] = buildSplitTriangles(tempFront, vertsOne);
        numVerts[1] = buildSplitTriangles(tempBack, vertsTwo);
        
        return (numVerts[0] + numVerts[1]);
    }

    private void splitEdge(float[] front, float[] back, float[][] outFront, float[][] outBack) {
        float a = signedDistance(front);
        float b = signedDistance(back);
        
        // This tolerance of 0.2 is tighter than the 0.999 used by classifyTriangle. An endpoint
        // within 0.2 of the plane follows the other endpoint's side instead of causing a cut.
        double epsilon = .2;
        
	if((a >= -epsilon) && (b > -epsilon)) {
	    // add the point to the front polygon 
            addClipPoint(front, back, outFront);
	    return;
	} else if((a < epsilon) && (b <= epsilon)) {
	    // add the point to the back polygon
            addClipPoint(front, back, outBack);
	    return;
	}
	
        // Reaching here needs one endpoint on each side, each at least 0.2 from the plane, so
        // dotTop below is never zero.
        float lineDir[] = new float[5];
        lineDir[0] = back[0] - front[0];
        lineDir[1] = back[1] - front[1];
        lineDir[2] = back[2] - front[2];
        lineDir[3] = back[3] - front[3];
        lineDir[4] = back[4] - front[4];  // textures
        
	float dotTop    = plane[0]*lineDir[0] + plane[1]*lineDir[1] + plane[2]*lineDir[2];
        float dotBottom = plane[0] * front[0] + plane[1] * front[1] + plane[2] * front[2] + plane[3];
	// t is the fraction along the edge where the plane is crossed, and texture coordinates use the
	// same t. With a = 2 and b = -2, t = 0.5, the midpoint.
	float t = -1 * dotBottom / dotTop;
	
        float intersectPoint[] = new float[5];
        intersectPoint[0] = front[0] + lineDir[0] * t;
        intersectPoint[1] = front[1] + lineDir[1] * t;
        intersectPoint[2] = front[2] + lineDir[2] * t;
        intersectPoint[3] = front[3] + lineDir[3] * t;
        intersectPoint[4] = front[4] + lineDir[4] * t;
        
	// Here a > 0 means 'front' is the front-side endpoint. The part up to the crossing goes to
	// that side and the rest to the other.
	if (a > 0) {
	    addClipPoint(front, intersectPoint, outFront);
	    addClipPoint(intersectPoint, back, outBack);
	}
        else {
	    addClipPoint(front, intersectPoint, outBack);
	    addClipPoint(intersectPoint, back, outFront);
        }
    }
    
    private void addClipPoint(float[] front, float[] back, float[][] out) {
        // check if first add to this array
        if (out[0][0] == 3.40282346638528860000e+38f) {
            out[0][0] = front[0];
            out[0][1] = front[1];
            out[0][2] = front[2];
            out[0][3] = front[3];
            out[0][4] = front[4];
            
            out[1][0] = back[0];
            out[1][1] = back[1];
            out[1][2] = back[2];
            out[1][3] = back[3];
            out[1][4] = back[4];
        }
        else {
            // find where to insert this clip point
            for (int i = 0; i < 6; i++) {
                if (out[i][0] == 3.40282346638528860000e+38f) {
                    // make sure the point to be added isn't already there
                    if (!(out[i-1][0] == front[0] && out[i-1][1] == front[1] && out[i-1][2] == front[2])) {
                        out[i][0] = front[0];
                        out[i][1] = front[1];
                        out[i][2] = front[2];
                        out[i][3] = front[3];
                        out[i][4] = front[4];
                    }
                    else {
                        out[i][0] = back[0];
                        out[i][1] = back[1];
                        out[i][2] = back[2];
                        out[i][3] = back[3];
                        out[i][4] = back[4];
                    }
                    return;
                }
            }
        }
    }
    
    /**
     * Each finalVerts row holds 15 floats: 9 position values followed by 6 texture coordinates.
     */
    private int buildSplitTriangles(float[][] out, float[][] finalVerts) {
        int pmax = 0;
        int i = 0;
        
        // count the filled vertices
        while (out[pmax][0] != 3.40282346638528860000e+38f) { ++pmax; i++; }
        
        if (i == 3) {
            // just one new triangle formed
            
            for (i = 0; i < 3; i++) {
                finalVerts[0][i*3] = out[i][0];
                finalVerts[0][(i*3) + 1] = out[i][1];
                finalVerts[0][(i*3) + 2] = out[i][2];
            }
            
            for (i = 0; i < 3; i++) {
                finalVerts[0][9 + i*2] = out[i][3];
                finalVerts[0][9 + (i*2)+1] = out[i][4];
            }
            
            finalVerts[1][0] = 3.40282346638528860000e+38f;
            return SPLIT_ONE;
        }
        else if (i == 4) {
            // 2 new triangles formed
            
            // put first 3 into finalVerts[0]
            for (i = 0; i < 3; i++) {
                finalVerts[0][i*3] = out[i][0];
                finalVerts[0][(i*3) + 1] = out[i][1];
                finalVerts[0][(i*3) + 2] = out[i][2];
            }
            
            // put textures for first 3 into finalVerts[0]
            for (i = 0; i < 3; i++) {
                finalVerts[0][9 + i*2] = out[i][3];
                finalVerts[0][9 + (i*2)+1] = out[i][4];
            }
            
            // put 1st, 3rd and 4th in finalVerts[1]
            finalVerts[1][0] = out[0][0];   // vertexes
            finalVerts[1][1] = out[0][1];
            finalVerts[1][2] = out[0][2];
            finalVerts[1][3] = out[2][0];
            finalVerts[1][4] = out[2][1];
            finalVerts[1][5] = out[2][2];
            finalVerts[1][6] = out[3][0];
            finalVerts[1][7] = out[3][1];
            finalVerts[1][8] = out[3][2];
            
            finalVerts[1][9] = out[0][3];   // textures
            finalVerts[1][10] = out[0][4];
            finalVerts[1][11] = out[2][3];
            finalVerts[1][12] = out[2][4];
            finalVerts[1][13] = out[3][3];
            finalVerts[1][14] = out[3][4];
            
            // check for degenerate triangles
            boolean first = true;
            boolean second = true;        
            
            // A piece is degenerate only when two of its corners have exactly equal positions.
            if (finalVerts[0][0] == finalVerts[0][3] && finalVerts[0][1] == finalVerts[0][4] && finalVerts[0][2] == finalVerts[0][5])
                first = false;
            if (finalVerts[0][0] == finalVerts[0][6] && finalVerts[0][1] == finalVerts[0][7] && finalVerts[0][2] == finalVerts[0][8])
                first = false;
            if (finalVerts[0][3] == finalVerts[0][6] && finalVerts[0][4] == finalVerts[0][7] && finalVerts[0][5] == finalVerts[0][8])
                first = false;
            
            if (finalVerts[1][0] == finalVerts[1][3] && finalVerts[1][1] == finalVerts[1][4] && finalVerts[1][2] == finalVerts[1][5])
                second = false;
            if (finalVerts[1][0] == finalVerts[1][6] && finalVerts[1][1] == finalVerts[1][7] && finalVerts[1][2] == finalVerts[1][8])
                second = false;
            if (finalVerts[1][3] == finalVerts[1][6] && finalVerts[1][4] == finalVerts[1][7] && finalVerts[1][5] == finalVerts[1][8])
                second = false;
            
            if (first == true && second == true) {
                // all is well, return two good triangles
                return SPLIT_TWO;
            }
            
            if (first == true && second == false) {
                // only the first triangle is usable
                return SPLIT_ONE;
            }
            
            if (first == false && second == true) {
                // the first triangle is degenerate
                DebugLog.fatal("BTN: tri 1 Not ok in tesselation. NOTIFY -->> Jordan");

                return SPLIT_TWO;
            }
            
            if (first == false && second == false) {
                // both triangles are degenerate
                DebugLog.fatal("BTN: both tri Not ok in tesselation. NOTIFY -->> Jordan");                

            } 
            return SPLIT_TWO;
        }        
        return 0;
    }
    
    // private/helper functions ************************************************
    
    private final float planeDistanceAt(int[] point) {
        return plane[0] * point[0] + plane[1] * point[1] + plane[2] * point[2] + plane[3];
    }
        
    private final float signedDistance(float[] point) {        
        return plane[0] * point[0] + plane[1] * point[1] + plane[2] * point[2] + plane[3];
    }
    
    private final float vertexDistance(int index, int vertexId) {
        index += (vertexId * 3);
        return plane[0] * vertices[index] + plane[1] * vertices[index+1] + plane[2] * vertices[index+2] + plane[3];
    }
    
    /**
     * A zero-length edge is only logged; the zero vector is still returned.
     */
    private final float[] edgeVector(float[] result, int index1, int index2) {
        result[0] = vertices[index2] - vertices[index1];
        result[1] = vertices[index2 + 1] - vertices[index1 + 1];
        result[2] = vertices[index2 + 2] - vertices[index1 + 2];        
        if (result[0] == 0 && result[1] == 0 && result[2] == 0) {
            DebugLog.debugPrint("BSPTN:  index1: " + index1 + "   index2 = " + index2);
            DebugLog.debugPrint("BSPTN: v1  = " + vertices[index1] + ":" + vertices[index1+1] + ":" + vertices[index1 + 2]);
            DebugLog.debugPrint("BSPTN: v2  = " + vertices[index2] + ":" + vertices[index2+1] + ":" + vertices[index2 + 2]);
            DebugLog.warn("BSPTN: 0 length vector");
        }
        return result;
    }
    
    /**
     * Returns false for a zero product. With normalisation its length is then taken as 1, so the
     * result stays (0, 0, 0) and degenerateCount grows.
     */
    private final boolean crossProduct(float[] result, float[] v1, float[] v2, boolean normalize) {
        boolean warn = false;

        result[0] = v1[1] * v2[2] - v1[2] * v2[1];
        result[1] = v1[2] * v2[0] - v1[0] * v2[2];
        result[2] = v1[0] * v2[1] - v1[1] * v2[0];
        
        if (result[0] == 0 && result[1] == 0 && result[2] == 0) {
            DebugLog.debugPrint("BSPTN: v1  = " + v1[0] + ":" + v1[1] + ":" + v1[2]);
            DebugLog.debugPrint("BSPTN: v2  = " + v2[0] + ":" + v2[1] + ":" + v2[2]);
            DebugLog.warn("BSPTreeNode: 0 cross product");
            warn = true;
        }
        
        // normalize
        if (normalize) {
            float len = (float)Math.sqrt(result[0] * result[0] + result[1] * result[1] + result[2] * result[2]);
            if (len == Float.NaN) {
                DebugLog.fatal("BSPTreeNode: got a Nan");
            }
            if (len == 0) {
                ++degenerateCount;
                if (!warn) {
                    warn = true;
                    DebugLog.warnWithException("BSPTreeNode: got a divide by 0", new Throwable());
                }
                len = 1; // for safety
            }
            result[0] = result[0]/len;
            result[1] = result[1]/len;
            result[2] = result[2]/len;        
        }                
        return !warn;
    }
    
    private final float dot(float[] vec1, float[] vec2) {
        return vec1[0]*vec2[0] + vec1[1]*vec2[1] + vec1[2]*vec2[2];
    }
    
}
