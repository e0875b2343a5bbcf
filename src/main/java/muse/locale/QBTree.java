/*
 * Keeps a set of triangles as flat arrays and answers ray casts and point proximity queries over
 * them, with a Quad tracer doing the spatial traversal. Each face takes 9 floats in vertices
 * (three xyz vertices), the matching 9-float slot in planes (plane a, b, c, d, then two projection
 * axes), 12 floats in edgePlanes (three edge planes) and one entry in faceIds. A tracer must be
 * set by setTracer or read before build, buildWithCell, addFace or a ray cast, since each calls
 * into it. build or buildWithCell fills the arrays and attaches them to the tracer, addFace
 * appends and grows them, and castRay packs one reused RayQuery for the tracer.
 */
package muse.locale;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.util.DebugLog;

public class QBTree {

    private final static short VERSION = 2;
    private Thread builderThread;

    private float[] vertices;

    public float[] planes;
    public float[] edgePlanes;
    int floatCount;
    private int capacity;
    private int[] faceIds = new int[0];
    private Quad tracer;
    private RayQuery query = new RayQuery();
    private float[] planeNormal = new float[3];
    private float[] edgeA = new float[3];
    private float[] edgeB = new float[3];
    private float[] edgeC = new float[3];

    private float[] scratch = new float[3];
    private float[] defaultOut = new float[3];

    /**
     * Uses the shared scratch and defaultOut arrays as the two normal outputs handed to the
     * tracer.
     */
    public final int castRay(float[] src, float[] tgt) {
        return castRayFull(src, tgt, scratch, defaultOut);
    }

    public final int castRayScratch(float[] src, float[] tgt, float[] scratch) {
        return castRayFull(src, tgt, scratch, defaultOut);
    }

    /**
     * Returns the tracer's hit index, or -1 when src and tgt coincide or the length is NaN. query
     * and planeNormal are single reused objects, so each call overwrites the previous query, and
     * computeFacePlanes also writes planeNormal.
     */
    public final int castRayFull(float[] src, float[] tgt, float[] nA, float[] nB) {
        planeNormal[0] = tgt[0] - src[0];
        planeNormal[1] = tgt[1] - src[1];
        planeNormal[2] = tgt[2] - src[2];

        float d = planeNormal[0] * planeNormal[0] + planeNormal[1] * planeNormal[1] +
            planeNormal[2] * planeNormal[2];
        float l = (float) Math.sqrt(d);

        if ((l == 0) || Float.isNaN(l)) {
            return -1;
        }

        // Normalizes the direction in place: src (0,0,0) and tgt (3,4,0) give d 25, l 5 and
        // direction (0.6,0.8,0).
        planeNormal[0] /= l;
        planeNormal[1] /= l;
        planeNormal[2] /= l;
        query.origin[0] = src[0];
        query.origin[1] = src[1];
        query.origin[2] = src[2];
        query.endpoint[0] = tgt[0];
        query.endpoint[1] = tgt[1];
        query.endpoint[2] = tgt[2];
        // direction is a reference to planeNormal rather than a copy, and distance holds the
        // squared length d, not l.
        query.direction = planeNormal;
        query.normalA = nA;
        query.normalB = nB;
        query.distance = d;
        query.hitIndex = -1;
        // hits is a byte, so this counter wraps from 127 to -128.
        query.hits++;

        tracer.traverse(query);

        return query.hitIndex;
    }

    /**
     * Tests the point against each face in order. It must lie on the front side of the face plane
     * at a distance strictly between 0 and radius, and strictly inside all three edge planes, that
     * is within the triangle's prism. ids needs room for three entries per matching face, and the
     * number of entries written is returned.
     */
    public int collectFaces(float px, float py, float pz, int radius, int[] ids) {
        int count = 0;
        int k = 0;

        for (int i = 0; i < floatCount; i += 9) {
            float d = (planes[i] * px) + (planes[i + 1] * py) + (planes[i + 2] * pz) + planes[i + 3];

            if ((d > 0.0f) && (d < radius)) {
                float e1 = (edgePlanes[k] * px) + (edgePlanes[k + 1] * py) + (edgePlanes[k + 2] * pz) + edgePlanes[k + 3];

                if (e1 > 0.0f) {
                    float e2 = (edgePlanes[k + 4] * px) + (edgePlanes[k + 5] * py)
                        + (edgePlanes[k + 6] * pz) + edgePlanes[k + 7];

                    if (e2 > 0.0f) {
                        float e3 = (edgePlanes[k + 8] * px) + (edgePlanes[k + 9] * py)
                            + (edgePlanes[k + 10] * pz) + edgePlanes[k + 11];

                        if (e3 > 0.0f) {
                            // i is a float offset and each vertex takes three floats, so i/3 is
                            // the index of the face's first vertex; the face at float 18 writes
                            // vertex indices 6, 7 and 8.
                            int faceId = i / 3;

                            ids[count++] = faceId;
                            ids[count++] = faceId + 1;
                            ids[count++] = faceId + 2;
                        }
                    }
                }
            }

            // Edge planes advance 12 floats per face, as vertices advance 9.
            k += 12;
        }

        return count;
    }

    public void traverse(int vertexIndex1, int vertexIndex2, int vertexIndex3) {
        tracer.insert(this, vertexIndex1, vertexIndex2, vertexIndex3, vertexIndex1);

        capacity = vertices.length;
    }

    /**
     * index must be a face start. Swapping the first two vertices reverses the winding, and the
     * normal and plane offset are negated to match.
     */
    public void flipFace(int index) {
        float[] save = new float[3];

        save[0] = vertices[index];
        save[1] = vertices[index + 1];
        save[2] = vertices[index + 2];

        vertices[index] = vertices[index + 3];
        vertices[index + 1] = vertices[index + 4];
        vertices[index + 2] = vertices[index + 5];

        vertices[index + 3] = save[0];
        vertices[index + 4] = save[1];
        vertices[index + 5] = save[2];

        // The projection axes at index+4 and index+5 stay valid because negation keeps each
        // component's absolute value.
        planes[index] *= -1.0f;
        planes[index + 1] *= -1.0f;
        planes[index + 2] *= -1.0f;
        planes[index + 3] *= -1.0f;
    }

    final boolean canTraverse(float[] points, Quad base) {
        return tracer.leafContains(points, base);
    }

    public void setTracer(Quad tracer) {
        this.tracer = tracer;
    }

    public final void finish() {
        tracer.removeDuplicateFaces();
    }

    public final int getDepth() {
        return tracer.countNodes();
    }

    public final int getLeafCount() {
        return tracer.countFaces();
    }

    /**
     * When fewer than 10 slots remain, vertices, planes, faceIds and edgePlanes double in size,
     * e.g. floatCount 90 gives arrays of 180 and 20 ids.
     */
    void addFace(int tid, float[] face) {
        // start is the float offset for the new face's nine floats, and start/9 is its face
        // number.
        int start = floatCount;

        if (vertices.length <= (floatCount + 9)) {
            System.out.println("QBTree: expanding vertex/face array...");

            float[] newVertices = new float[2 * floatCount];

            System.arraycopy(vertices, 0, newVertices, 0, floatCount);

            float[] newNormals = new float[2 * floatCount];

            System.arraycopy(planes, 0, newNormals, 0, floatCount);

            int[] newIds = new int[2 * (floatCount / 9)];

            // Math.min keeps the copy within faceIds, which buildWithCell leaves at its initial
            // length of zero.
            System.arraycopy(faceIds, 0, newIds, 0, Math.min(faceIds.length, floatCount / 9));

            // Edge planes stay at 12 floats per face slot, matching the new faceIds length.
            float[] newEdges = new float[2 * (floatCount / 9) * 12];

            System.arraycopy(edgePlanes, 0, newEdges, 0, (floatCount / 9) * 12);

            vertices = newVertices;
            planes = newNormals;
            faceIds = newIds;
            edgePlanes = newEdges;
        }

        faceIds[start / 9] = tid;

        for (int i = 0; i < 9; i++) {
            vertices[start + i] = face[i];
        }

        // Fills the plane, axes and edge planes for the new face alone; no cell receives its
        // normal.
        computeFacePlanes(start, null);

        floatCount += 9;
        // Hands the tracer the current arrays, which the growth above may have replaced.
        tracer.attach(this, vertices, planes);
    }

    public float[] getVertices() {
        return vertices;
    }

    public void rebuildTracer() {
        tracer.attach(this, vertices, planes);
    }

    /**
     * Copies floats into arrays ten times its length, leaving room for addFace: 90 floats (10
     * faces) give vertices and planes of 900, faceIds of 100 and edgePlanes of 1200. A second call
     * is logged as fatal.
     */
    public void build(float[] floats) {
        if (vertices != null) {
            DebugLog.fatalWithException("QBTree - already set - can not be reset!", new Throwable());
        }

        floatCount = floats.length;

        vertices = new float[floats.length * 10];

        System.arraycopy(floats, 0, vertices, 0, floatCount);

        int[] newIds = new int[vertices.length / 9];

        System.arraycopy(faceIds, 0, newIds, 0, faceIds.length);

        faceIds = newIds;
        planes = new float[floatCount * 10];
        edgePlanes = new float[(planes.length / 9) * 12];

        computePlanes(null);

        query.flags = new byte[vertices.length];

        tracer.attach(this, vertices, planes);
    }

    /**
     * Keeps the caller's vertices array itself instead of copying it, and sizes planes and
     * edgePlanes exactly, so the first addFace always grows the arrays. cell.normal must hold at
     * least as many floats as vertices.
     */
    public void buildWithCell(Cell cell, float[] vertices) {
        floatCount = vertices.length;

        this.vertices = vertices;
        planes = new float[floatCount];
        edgePlanes = new float[(floatCount / 9) * 12];

        computePlanes(cell);

        query.flags = new byte[this.vertices.length];

        tracer.attach(this, this.vertices, planes);
    }

    // per face: plane equation, dominant projection axes and three edge planes
    private void computePlanes(Cell cell) {
        for (int i = 0; i < floatCount; i += 9) {
            computeFacePlanes(i, cell);
        }
    }

    // the face whose vertices start at i; cell, if not null, receives its normal
    private void computeFacePlanes(int i, Cell cell) {
        // k is the face's offset into edgePlanes: the face at i 18 is face 2 and starts at 24.
        int k = (i / 9) * 12;

        // edgeA runs from vertex 0 to 1, edgeB from 0 to 2 and edgeC from 1 to 2. The normal is
        // edgeA x edgeB, so the face winds counter-clockwise about it.
        checkEdge(edgeA, i, i + 3);
        checkEdge(edgeB, i, i + 6);
        checkEdge(edgeC, i + 3, i + 6);
        crossNormalized(planeNormal, edgeA, edgeB);

        planes[i] = planeNormal[0];
        planes[i + 1] = planeNormal[1];
        planes[i + 2] = planeNormal[2];

        planes[i + 3] = -((planeNormal[0] * vertices[i]) + (planeNormal[1] * vertices[i + 1]) +
                (planeNormal[2] * vertices[i + 2]));

        // All three vertices of the face get the same normal, giving flat per-face normals.
        if (cell != null) {
            cell.normal[i] = planeNormal[0];
            cell.normal[i + 1] = planeNormal[1];
            cell.normal[i + 2] = planeNormal[2];
            cell.normal[i + 3] = planeNormal[0];
            cell.normal[i + 4] = planeNormal[1];
            cell.normal[i + 5] = planeNormal[2];
            cell.normal[i + 6] = planeNormal[0];
            cell.normal[i + 7] = planeNormal[1];
            cell.normal[i + 8] = planeNormal[2];
        }

        // The axes stored at i+4 and i+5 are the two left after dropping the normal's largest
        // component, with ties going to x, then y; normal (0,0.6,0.8) stores 0 and 1, the x-y
        // plane.
        float aX = Math.abs(planes[i]);
        float aY = Math.abs(planes[i + 1]);
        float aZ = Math.abs(planes[i + 2]);

        if ((aX >= aY) && (aX >= aZ)) {
            planes[i + 4] = 1;
            planes[i + 5] = 2;
        }
        else if ((aY >= aX) && (aY >= aZ)) {
            planes[i + 4] = 0;
            planes[i + 5] = 2;
        }
        else if ((aZ >= aX) && (aZ >= aY)) {
            planes[i + 4] = 0;
            planes[i + 5] = 1;
        }
        else {
            // Reached only when a component is NaN, since for finite values one of the three tests
            // always holds.
            DebugLog.fatal("BSPTreeNode: INVALID 1");
        }

        // Each edge plane gives points inside the triangle a positive value. For (0,0,0), (1,0,0),
        // (0,1,0) the first plane is y = 0 facing +y, and (0.2,0.2,0) scores 0.2, 0.42 and 0.2 on
        // the three planes.
        crossNormalized(scratch, planeNormal, edgeA);

        edgePlanes[k] = scratch[0];
        edgePlanes[k + 1] = scratch[1];
        edgePlanes[k + 2] = scratch[2];
        edgePlanes[k + 3] = -((scratch[0] * vertices[i]) + (scratch[1] * vertices[i + 1]) +
                (scratch[2] * vertices[i + 2]));

        // The second plane passes through vertex 1 and the third through vertex 2, so each edge
        // plane contains its edge.
        crossNormalized(scratch, planeNormal, edgeC);

        edgePlanes[k + 4] = scratch[0];
        edgePlanes[k + 5] = scratch[1];
        edgePlanes[k + 6] = scratch[2];
        edgePlanes[k + 7] = -((scratch[0] * vertices[i + 3]) + (scratch[1] * vertices[i + 4]) +
                (scratch[2] * vertices[i + 5]));

        crossNormalized(scratch, edgeB, planeNormal);

        edgePlanes[k + 8] = scratch[0];
        edgePlanes[k + 9] = scratch[1];
        edgePlanes[k + 10] = scratch[2];
        edgePlanes[k + 11] = -((scratch[0] * vertices[i + 6]) + (scratch[1] * vertices[i + 7]) +
                (scratch[2] * vertices[i + 8]));
    }

    /**
     * When v1 and v2 are parallel the product is zero: a warning is logged and mag is forced to 1,
     * so the output stays the zero vector instead of NaN.
     */
    private final void crossNormalized(float[] outNormal, float[] v1, float[] v2) {
        boolean b = false;

        outNormal[0] = (v1[1] * v2[2]) - (v1[2] * v2[1]);
        outNormal[1] = (v1[2] * v2[0]) - (v1[0] * v2[2]);
        outNormal[2] = (v1[0] * v2[1]) - (v1[1] * v2[0]);

        if ((outNormal[0] == 0) && (outNormal[1] == 0) && (outNormal[2] == 0)) {
            DebugLog.debugPrint("QBTree: v1  = " + v1[0] + ":" + v1[1] + ":" + v1[2]);
            DebugLog.debugPrint("QBTree: v2  = " + v2[0] + ":" + v2[1] + ":" + v2[2]);
            DebugLog.warn("QBTree: 0 cross product");

            b = true;
        }

        float mag = (float) Math.sqrt((outNormal[0] * outNormal[0]) + (outNormal[1] * outNormal[1]) +
                (outNormal[2] * outNormal[2]));

        if (mag == Float.NaN) {
            DebugLog.fatal("QBTree: got a Nan");
        }

        if (mag == 0) {
            if (!b) {
                DebugLog.warnWithException("QBTree: got a divide by 0", new Throwable());
            }

            mag = 1;
        }

        outNormal[0] /= mag;
        outNormal[1] /= mag;
        outNormal[2] /= mag;
    }

    /**
     * Stores vertex index2 minus vertex index1 in outNormal. A zero-length edge marks a degenerate
     * face, which is logged with both positions but still processed.
     */
    private final void checkEdge(float[] outNormal, int index1, int index2) {
        outNormal[0] = vertices[index2] - vertices[index1];
        outNormal[1] = vertices[index2 + 1] - vertices[index1 + 1];
        outNormal[2] = vertices[index2 + 2] - vertices[index1 + 2];

        if ((outNormal[0] == 0) && (outNormal[1] == 0) && (outNormal[2] == 0)) {
            DebugLog.printLine("QBTree: index1: " + vertices[index1] + ":" + vertices[index1 + 1] +
                ":" + vertices[index1 + 2]);

            DebugLog.printLine("QBTree: index2: " + vertices[index2] + ":" + vertices[index2 + 1] +
                ":" + vertices[index2 + 2]);
            DebugLog.warnWithException("QBTree: invalid face : " + index1 + ":" + index2,
                new Throwable());
        }
    }

    /**
     * Only the version and the tracer are stored; the face arrays are not part of this format.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeShort(VERSION);
        tracer.writeTo(out);
    }

    /**
     * Versions below 2 are reported as fatal, and a new Quad then replaces any tracer set earlier.
     */
    public void read(DataInputStream in) throws IOException {
        short version = in.readShort();

        if (version < 2) {
            DebugLog.fatal("QBTree: Invalid QBTree version.  File version is = " +
                version);
        }

        tracer = new Quad();
        tracer.readFrom(in);
    }

    /**
     * One reused query passed to the tracer. hitIndex starts at -1, meaning no hit, and flags
     * holds one byte per vertex float, allocated in build or buildWithCell.
     */
    class RayQuery {
        float[] origin = new float[3];
        float[] endpoint = new float[3];
        float[] direction;
        float[] normalA;
        float[] normalB;
        float distance;
        int hitIndex = -1;
        byte[] flags;
        byte hits = 0;
    }
}
