/*
 * Simplifies a skinned mesh by repeatedly collapsing its cheapest vertex onto a neighbor. Each
 * collapse is recorded as an LODLevel, and each material's triangle index list is reordered so
 * that faces which survive longest come first. build copies texture coordinates and per-material
 * index lists from the SkinCore, merges vertices that share an exact position, and links Vertex
 * and Face objects as mutual neighbors. computeAll must follow build: it runs the collapses and
 * then drops those working objects. write and read save and load the thresholds, texture
 * coordinates, reordered lists, face ids and levels in one shared field order.
 */
package muse.util.character;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import muse.math.Vector3;
import muse.util.DebugLog;

public class LODCore {

    // serialized format versions; the older one carries no frameUsed value
    private static final short FORMAT_VERSION_COMPAT = 0x0101;
    private static final short FORMAT_VERSION = 0x0102;
    /**
     * Only assigned here, so write always emits FORMAT_VERSION.
     */
    private short formatVersion = FORMAT_VERSION;

    /**
     * Working state of build and computeAll: unique Vertex objects, live Face objects and one
     * FaceRecord per valid face. computeAll sets all three to null when it is done.
     */
    ArrayList vertices;
    ArrayList faces;
    ArrayList faceRecords;

    /**
     * Scratch storage reused by computeNormal, collapseCost and collapseVertex instead of
     * allocating per call, so calls on one instance must not overlap.
     */
    float[] edge1 = new float[3];
    float[] edge2 = new float[3];
    Vector3 edgeVector = new Vector3();
    ArrayList sharedFaces = new ArrayList();
    ArrayList neighbors = new ArrayList();

    // maps an original vertex index to the index of the unique vertex at the same position
    char[] vertexMap;

    /**
     * Results kept after computeAll: levels in collapse order, two floats of texture coordinate
     * per source vertex index, each material's reordered triangle index list, and the Face index
     * of each triangle in that list.
     */
    transient ArrayList levels;
    transient float[] texCoords;
    transient char[][] textureFaceVertices;
    transient int[][] materialFaceIds;

    SkinCore skin;
    boolean textured;

    /**
     * Defaults until setThresholds or read replaces them; read keeps the previous frameUsed when
     * the data is in the compat format.
     */
    transient float startDistance = 200.0f;
    transient int startVeryLowLevel = 50;
    transient int endLevel = 25;
    transient float endDistance = 1000.0f;
    transient int frameUsed = -1;

    LODCore(SkinCore skin) {
        this.skin = skin;
    }

    /**
     * Stores the values only; write saves them in the order startDistance, endDistance, endLevel,
     * startVeryLowLevel.
     */
    public void setThresholds(float startDistance, int startVeryLowLevel, int endLevel, float endDistance) {

        this.startDistance = startDistance;
        this.startVeryLowLevel = startVeryLowLevel;
        this.endDistance = endDistance;
        this.endLevel = endLevel;

    }

    public float getStartDistance() {
        return startDistance;
    }

    public int getStartVeryLowLevel() {
        return startVeryLowLevel;
    }

    public int getEndLevel() {
        return endLevel;
    }

    public float getEndDistance() {
        return endDistance;
    }

    public int getFrameUsed() {
        return frameUsed;
    }

    /**
     * Resets the working lists and a vertexMap with room for 20000 source vertices, so a vertex
     * index of 20000 or more throws ArrayIndexOutOfBoundsException in the Vertex constructor. With
     * null textures it returns right after this reset; on a fresh instance textureFaceVertices is
     * then null and computeAll returns 0.
     */
    void build(Texture[] textures, int frameUsed) {

        this.vertices = new ArrayList();
        this.faces = new ArrayList();
        this.faceRecords = new ArrayList();
        vertexMap = new char[20000];
        this.levels = new ArrayList();

        int faceCount = 0;

        if(textures == null)
            return;

        textured = true;

        float[] vertexCoords;
        // -1 selects the skin's default vertex coordinates; any other value picks that frame's
        // coordinates and is kept for write.
        if(frameUsed == -1)
        {
            vertexCoords = skin.getGLVertexCoords();
            this.frameUsed = -1;
        }
        else
        {
            vertexCoords = skin.getGLVertexCoords(frameUsed);
            this.frameUsed = frameUsed;
        }

        // Only the length of textures is used. Each material's list comes from skin.getTexture and
        // is copied so that computeAll can reorder the copy in place. Each list holds three vertex
        // indices per triangle, so materialFaceIds gets one slot per triangle.
        textureFaceVertices = new char[textures.length][];
        texCoords = new float[skin.glFaceTexCoords.length];
        for(int i = 0; i < skin.glFaceTexCoords.length; i++)
            texCoords[i] = skin.glFaceTexCoords[i];

        materialFaceIds = new int[textures.length][];
        for(int materialIndex = 0; materialIndex < textures.length; materialIndex++) {
            Texture tex = skin.getTexture(materialIndex);
            textureFaceVertices[materialIndex] = new char[tex.faceVertices.length];
            materialFaceIds[materialIndex] = new int[tex.faceVertices.length/3];

            for(int i = 0; i < tex.faceVertices.length; i++) {
                textureFaceVertices[materialIndex][i] = tex.faceVertices[i];
                faceCount++;
            }
        }

        // Vertices must exist before faces, since each Face resolves its corners through vertexMap
        // and the vertices list.
        addVertices(vertexCoords);
        for(int materialIndex = 0; materialIndex < textureFaceVertices.length; materialIndex++) {
            if(textureFaceVertices[materialIndex] != null)
                addFaces(materialIndex, textureFaceVertices[materialIndex], texCoords);
        }


    }

    /**
     * Level 0 is the unsimplified mesh, and level k holds the k-th collapse step.
     */
    LODLevel getLevel(int level) {
        return (LODLevel)levels.get(level);
    }

    int getLevelCount() {
        return levels.size();
    }

    /**
     * Reads coords as x,y,z triples, and the triple number becomes the vertex index: 9 floats give
     * indices 0, 1 and 2. Each Vertex registers itself, so the new object is not kept here.
     */
    private void addVertices(float[] coords) {

        if(coords == null)
            return;

        for(int i = 0; i < coords.length / 3; i++) {

            new Vertex(coords[i*3+0], coords[i*3+1], coords[i*3+2], (char)i);
        }
    }

    /**
     * Each three entries form one triangle, numbered j within the material. u sits at 2*index and
     * v at 2*index+1: a triangle with corners 4, 7, 9 reads its UVs at 8/9, 14/15 and 18/19. Each
     * Face registers itself.
     */
    private void addFaces(int material, char[] vertexIndices, float[] texCoords) {

        for(int j = 0; j < vertexIndices.length / 3; j++) {

            new Face(material, j, vertexIndices[j*3+0], vertexIndices[j*3+1], vertexIndices[j*3+2],
                    texCoords[vertexIndices[j*3+0]*2+0], texCoords[vertexIndices[j*3+0]*2+1],
                    texCoords[vertexIndices[j*3+1]*2+0], texCoords[vertexIndices[j*3+1]*2+1],
                    texCoords[vertexIndices[j*3+2]*2+0], texCoords[vertexIndices[j*3+2]*2+1] );
        }

    }

    /**
     * Needs build with textures first. Returns the number of levels, which is one more than the
     * number of collapse steps: 40 steps return 41.
     */
    public int computeAll() {

        if(textureFaceVertices == null)
            return 0;

        Vertex v;
        LODLevel level;
        int levelId = 0;

        updateAllCosts();

        // Level 0 records no change; it stands for the full mesh and later gets the skin's face
        // count.
        level = new LODLevel(levelId++, this);
        levels.add(level);

        // Each pass takes the chosen vertex out of vertices through release in collapseVertex, so
        // the loop ends once the list is empty; findCheapestVertex returns null only then. Every
        // pass adds a level, even a plain release with no target.
        do {
            v = findCheapestVertex();
            if(v != null)
            {
                level = new LODLevel(levelId, this);
                levels.add(level);
                collapseVertex(level, v, v.collapseTarget);
                level.compact();
                levelId++;
            }
        } while

        (v != null);

        // faces that survive longest come first
        Object[] records = faceRecords.toArray();
        // Arrays.sort on objects is stable, so faces with equal life keep their creation order.
        // Faces never removed keep life 1000000 and lead.
        Arrays.sort(records, new LifeComparator());

        for(int face = 0; face < records.length; face++)
        {
            FaceRecord fr = (FaceRecord)records[face];
        }

        // Writes each material's list in that order from the faces' original vertex indices, so a
        // material's first n triangles are the ones still present at coarser levels.
        // materialFaceIds keeps each written triangle's Face index, the same id the level records
        // use.
        for(int materialId = 0; materialId < textureFaceVertices.length; materialId++)
        {
            int faceIndex = 0;
            for(int faceId = 0; faceId < records.length; faceId++)
            {
                FaceRecord fr = (FaceRecord)records[faceId];

                if(fr.material == materialId)
                {
                    for(int k = 0; k < 3; k++)
                        textureFaceVertices[materialId][faceIndex*3+k] = fr.vertexIndices[k];
                    materialFaceIds[materialId][faceIndex] = fr.faceListIndex;
                	faceIndex++;
                }

            }
        }

        for(int i = 0; i < levels.size(); i++) {

            level = (LODLevel)levels.get(i);

        }


        // The vertex and face graph is only needed during simplification; levels, texCoords and
        // the rewritten lists remain.
        faces = null;
        faceRecords = null;
        vertices = null;

        level = (LODLevel)levels.get(0);
        if(level != null) {
            level.setNbFaces(skin.getFaceCount());
        }

        return levels.size();
    }

    /**
     * Cost of moving v1 onto v2 is edge length times a bias. This overwrites the shared
     * sharedFaces list with v1's faces that also contain v2, the ones that would vanish;
     * collapseVertex calls it only after it has finished with that list.
     */
    private float collapseCost(Vertex v1, Vertex v2) {

        edgeVector.setBetween(v1.position, v2.position);
        float cost = edgeVector.length();
        float bias = 0.001f;


        sharedFaces.clear();
        for(int i = 0; i < v1.faces.size(); i++) {

            Face f = (Face)v1.faces.get(i);
            if(f.hasVertex(v2))
                sharedFaces.add(f);
        }




        // For each face around v1, measures how far its normal turns from the closest shared face
        // as (1 - dot)/2, in 0..1, and keeps the largest value over all faces, never below 0.001.
        // A flat patch gives 0 everywhere and leaves 0.001; a face at right angles to every shared
        // face gives 0.5. With no shared faces, minDot stays 1.
        for(int i = 0; i < v1.faces.size(); i++) {

            float minDot = 1.0f;
            Face f1 = (Face)v1.faces.get(i);

            for(int j = 0; j < sharedFaces.size(); j++) {

                Face f2 = (Face)sharedFaces.get(j);
                minDot = Math.min(minDot, (1.0f - dot(f1.normal, f2.normal))/2);

            }

            bias = Math.max(bias, minDot);
        }
        // count faces whose texture coordinate at v1 matches none of the shared faces
        int unmatchedFaces = 0;
        // With no shared faces every face counts as unmatched. Any unmatched face means a texture
        // seam passes through v1, and bias becomes 1, the largest value the curvature term can
        // reach.
        for(int i = 0; i < v1.faces.size(); i++) {

            Face f1 = (Face)v1.faces.get(i);
            int ptr;
            for(ptr = 0; ptr < sharedFaces.size(); ptr++) {

                Face f2 = (Face)sharedFaces.get(ptr);
                if(f1.getTexCoord(v1).sameAs(f2.getTexCoord(v1)))
                    break;
            }
            if(ptr == sharedFaces.size())
                unmatchedFaces++;
        }
        if(unmatchedFaces > 0) {
            bias = 1.0f;
        }

        // A border vertex has an edge used by only one triangle, and collapsing it along a shared
        // edge is priced almost out of reach: an edge of length 2 costs 2*9999.9 = 19999.8.
        if(v1.isBorder() && sharedFaces.size() >= 1) {
            bias = 9999.9f;
        }
        return cost*bias;




    }

    /**
     * An isolated vertex gets -0.01, below any real cost (length times a positive bias), so
     * findCheapestVertex picks it first and collapseVertex only releases it. Otherwise the
     * cheapest neighbor wins; on a tie the earlier neighbor stays, and the target remains null if
     * no cost is below 1000000.
     */
    private void updateCollapseCost(Vertex v) {

        if(v.neighbors.size() == 0) {
            v.collapseTarget = null;
            v.collapseCost = -0.01f;
            return;
        }

        v.collapseCost = 1000000.0f;
        v.collapseTarget = null;

        for(int i = 0; i < v.neighbors.size(); i++) {

            Vertex vNeighbor = (Vertex)v.neighbors.get(i);
            float cost = collapseCost(v, vNeighbor);
            if( cost < v.collapseCost) {
                v.collapseTarget = vNeighbor;
                v.collapseCost = cost;
            }
        }
    }

    private void updateAllCosts() {

        for(int i = 0; i < vertices.size(); i++)
            updateCollapseCost((Vertex)vertices.get(i));
    }

    /**
     * Merges v into r and records every change in level. With no target, v is released without any
     * face change.
     */
    private void collapseVertex(LODLevel level, Vertex v, Vertex r) {

        if(r == null) {
            v.release();
            return;
        }

        // Snapshot of v's neighbors, because the face updates below edit v.neighbors and each old
        // neighbor's cost must be refreshed at the end.
        neighbors.clear();
        for(int i = 0; i < v.neighbors.size(); i++)
            neighbors.add(v.neighbors.get(i));

        // Faces holding both v and r become degenerate once v moves onto r.
        sharedFaces.clear();
        for(int i = 0; i < v.faces.size(); i++) {
            Face fv = (Face)v.faces.get(i);
            if( fv.hasVertex(r)) {
                sharedFaces.add(fv);
            }
        }
        // Runs while the shared faces are still attached. A face whose UV at v matches a shared
        // face's UV at v lies on the same side of any texture seam, so its corner takes that
        // shared face's UV and vertex index at r, keeping the texture continuous. Faces with no
        // match keep their UV and index.
        for(int i = 0; i < v.faces.size(); i++) {

            Face f1 = (Face)v.faces.get(i);
            if(f1.hasVertex(r))
                continue;
            for(int j = 0; j < sharedFaces.size(); j++) {

                Face f2 = (Face)sharedFaces.get(j);
                if(f1.getTexCoord(v).sameAs(f2.getTexCoord(v))) {

                    f1.setTexCoord(level, v, f2.getTexCoord(r));
                    f1.setVertexIndex(level, v, f2.getVertexIndex(r));
                    break;
                }
            }
        }

        // Degenerate faces go first, since replaceVertex refuses a face that already has r as a
        // corner. Both loops run backwards because each call removes the face from v.faces.
        for(int i = v.faces.size()-1; i >= 0; i--) {

            Face fv = (Face)v.faces.get(i);
            if(fv.hasVertex(r))
                fv.removeFromLevel(level);
        }
        for(int i = v.faces.size()-1; i >= 0; i--) {

            Face fv = (Face)v.faces.get(i);
            fv.replaceVertex(level , v, r);
        }
        // v.faces is empty after both loops, so release only drops v from vertices.
        v.release();

        // Neighbors' faces and links have changed, so their costs are recomputed, including for
        // neighbors released along the way.
        for(int i = 0; i < neighbors.size(); i++)
            updateCollapseCost((Vertex)neighbors.get(i));

    }

    /**
     * Linear scan; strict less-than keeps the first of equal costs.
     */
    private Vertex findCheapestVertex() {

        if(vertices.size() == 0)
            return null;
        else {

            Vertex cheapVx = (Vertex)vertices.get(0);
            for(int i = 0; i < vertices.size(); i++) {

                Vertex vTmp = (Vertex)vertices.get(i);
                if(vTmp.collapseCost < cheapVx.collapseCost)
                    cheapVx = vTmp;
            }
            return cheapVx;
        }

    }

    /**
     * Normals are unit length unless the face is degenerate, so for real faces the result lies in
     * -1..1.
     */
    private float dot(float[] f1, float[] f2) {

        return f1[0]*f2[0]+f1[1]*f2[1]+f1[2]*f2[2];
    }


    /**
     * One unique mesh position. Its index is the source index of the first vertex found there, and
     * neighbors lists every vertex that shares a face with it.
     */
    private class Vertex {

        public float[] position;
        public char index;
        public ArrayList neighbors;
        public ArrayList faces;
        public float collapseCost;
        public Vertex collapseTarget;

        /**
         * Only the first vertex at a position joins vertices; later ones only point vertexMap at
         * it. For example, if source vertex 5 sits where list entry 2 sits, vertexMap[5] = 2 and
         * the new object is dropped. The mapping relies on vertices only growing during build.
         */
        Vertex(float x, float y, float z, char index) {

            neighbors = new ArrayList();
            faces = new ArrayList();
            this.index = index;

            position = new float[3];
            position[0] = x;
            position[1] = y;
            position[2] = z;

            int ptr1;
            if((ptr1 = findIdenticalIndex()) != -1)
                vertexMap[this.index] = (char)ptr1;
            else {

                vertexMap[this.index] = (char)vertices.size();
                vertices.add(this);
            }
        }

        /**
         * True when some neighbor appears in exactly one of this vertex's faces, meaning the edge
         * between them has a single triangle, as on an open edge of the mesh.
         */
        public boolean isBorder() {

            for(int i = 0; i < neighbors.size(); i++) {

                Vertex vn = (Vertex)neighbors.get(i);
                int ptr = 0;

                for(int j = 0; j < faces.size(); j++) {

                    Face f = (Face)faces.get(j);
                    if(f.hasVertex(vn))
                        ptr++;
                }
                if(ptr == 1)
                    return true;
            }
            return false;
        }

        /**
         * Keeps the link while any face of this vertex still contains v, so neighbors keeps
         * matching the set of vertices that share a face.
         */
        public void removeNeighbor(Vertex v) {

            if(neighbors.contains(v)) {

                for(int i = 0; i < faces.size(); i++) {

                    Face f1 = (Face)faces.get(i);
                    if(f1.hasVertex(v)) {
                        return;
                    }
                }
                neighbors.remove(neighbors.indexOf(v));
            }
        }

        /**
         * While faces remain, unlinks this vertex from each neighbor in both directions, which
         * requires the links to be mutual. The removal from vertices is guarded because a vertex
         * can be released both in removeFromLevel and in collapseVertex.
         */
        public void release() {

            if(faces.size() > 0) {

                for(;neighbors.size() > 0;) {

                    Vertex vTmp = (Vertex)neighbors.get(0);
                    vTmp.neighbors.remove(vTmp.neighbors.indexOf(this));
                    neighbors.remove(neighbors.indexOf(vTmp));
                }
            }

            if(vertices.contains(this))
                vertices.remove(vertices.indexOf(this));
        }

        /**
         * Exact float comparison, so positions that differ by rounding stay separate vertices.
         * Each call scans the whole list, which makes build quadratic in the vertex count.
         */
        public int findIdenticalIndex() {

            for(int i = 0; i < vertices.size(); i++) {

                Vertex v = (Vertex)vertices.get(i);
                if(v.position[0] == position[0] && v.position[1] == position[1] && v.position[2] == position[2])
                    return i;
            }
            return -1;
        }

        public String toString() {

            String s = "vertex ";
            s += index + " cost=" + collapseCost;
            s += " border=" + isBorder();
            s += "\nneighbors=";
            for(int i = 0; i < neighbors.size(); i++) {
                Vertex nv = (Vertex)neighbors.get(i);
                s += nv.index + ",";
            }
            s += "\nfaces=";
            for(int i = 0; i < faces.size(); i++) {
                Face f = (Face)faces.get(i);
                s += f.index + ",";
            }

            return s;
        }

    }

    /**
     * sameAs compares with ==, so two UVs count as the same seam side only when both components
     * are equal.
     */
    private class TexCoord {

        TexCoord(TexCoord uv) {
            u = uv.u;
            v = uv.v;
        }

        TexCoord(float u, float v) {
            this.u = u;
            this.v = v;
        }

        public boolean sameAs(TexCoord uv) {

            if(u == uv.u && v == uv.v)
                return true;
            else
                return false;
        }

        public float[] toArray() {
            float uv[] = new float[2];
            uv[0] = u;
            uv[1] = v;
            return uv;
        }

        public String toString() {
            return "("+u+","+v+")";
        }

        float u, v;
    }


    /**
     * A triangle of unique vertices. vertexIndices keeps the source indices written to the output
     * lists, which can differ from the vertices' own index fields.
     */
    private class Face {

        Face(int materialId, int faceIndex, char a, char b, char c, float[] texCoords) {
            init(materialId, faceIndex, a, b, c,
                    texCoords[a*2+0], texCoords[a*2+1],
                    texCoords[b*2+0], texCoords[b*2+1],
                    texCoords[c*2+0], texCoords[c*2+1] );
        }

        Face(int materialId, int faceIndex, char a, char b, char c, float uA, float vA, float uB, float vB, float uC, float vC) {
            init(materialId, faceIndex, a, b, c, uA, vA, uB, vB, uC, vC);
        }

        /**
         * A triangle whose corners merge into fewer than three unique vertices is logged and left
         * out: it gets no FaceRecord, is not added to faces and links no neighbors.
         */
        private void init(int materialId, int faceIndex, char a, char b, char c, float uA, float vA, float uB, float vB, float uC, float vC)
        {
            vertexIndices = new char[3];
            vertexIndices[0] = a;
            vertexIndices[1] = b;
            vertexIndices[2] = c;

            vertices = new Vertex[3];
            vertices[0] = (Vertex)LODCore.this.vertices.get(vertexMap[a]);
            vertices[1] = (Vertex)LODCore.this.vertices.get(vertexMap[b]);
            vertices[2] = (Vertex)LODCore.this.vertices.get(vertexMap[c]);

            if(vertices[0] == vertices[1] || vertices[0] == vertices[2] || vertices[1] == vertices[2]) {
                DebugLog.debugPrint("INVALID FACE, two vertex at same position");
                return;
            }

            faceRecord = new FaceRecord(materialId, faceIndex);
            faceRecord.vertexIndices = new char[3];
            faceRecord.vertexIndices[0] = vertexIndices[0];
            faceRecord.vertexIndices[1] = vertexIndices[1];
            faceRecord.vertexIndices[2] = vertexIndices[2];

            texCoords = new TexCoord[3];
            texCoords[0] = new TexCoord(uA, vA);
            texCoords[1] = new TexCoord(uB, vB);
            texCoords[2] = new TexCoord(uC, vC);

            computeNormal();

            // index is the face's position at insertion. It stays fixed as later removals shrink
            // faces, so it serves as the face's id in level records and in materialFaceIds.
            faces.add(this);
            index = faces.size()-1;
            faceRecord.faceListIndex = index;

            // Each corner lists the face and the other two corners as neighbors, which keeps the
            // links mutual.
            for(int i = 0; i < 3; i++) {

                vertices[i].faces.add(this);
                for(int j = 0; j < 3; j++)
                    if(i != j) {

                        if(!vertices[i].neighbors.contains(vertices[j]))
                            vertices[i].neighbors.add(vertices[j]);
                    }
            }
        }

        /**
         * The normal is (p1 - p2) x (p0 - p2) scaled to unit length. Collinear corners give length
         * 0 and leave the zero vector, whose dot with any normal is 0 in collapseCost.
         */
        private void computeNormal() {

            edge1[0] = vertices[1].position[0] - vertices[2].position[0];
            edge1[1] = vertices[1].position[1] - vertices[2].position[1];
            edge1[2] = vertices[1].position[2] - vertices[2].position[2];

            edge2[0] = vertices[0].position[0] - vertices[2].position[0];
            edge2[1] = vertices[0].position[1] - vertices[2].position[1];
            edge2[2] = vertices[0].position[2] - vertices[2].position[2];

            normal[0] = (edge1[1] * edge2[2]) - (edge1[2] * edge2[1]);
            normal[1] = (edge1[2] * edge2[0]) - (edge1[0] * edge2[2]);
            normal[2] = (edge1[0] * edge2[1]) - (edge1[1] * edge2[0]);

            float length = (float)Math.sqrt(normal[0]*normal[0]+normal[1]*normal[1]+normal[2]*normal[2]);
            if(length == 0)
                return;

            normal[0] /= length;
            normal[1] /= length;
            normal[2] /= length;

        }

        /**
         * Each guard logs and leaves the face unchanged: pv and nv are the same, pv is not a
         * corner, or nv is already a corner, which would make the face degenerate.
         */
        public void replaceVertex(LODLevel level, Vertex pv, Vertex nv) {

            if(pv == nv) {
                DebugLog.debugPrint("SAME VERTEX!");
                return;
            }

            if(!(pv == vertices[0] || pv == vertices[1] || pv == vertices[2])) {
                DebugLog.debugPrint("OLD VERTEX NOT FOUND");
                return;
            }

            if(nv == vertices[0] || nv == vertices[1] || nv == vertices[2]) {
                DebugLog.debugPrint("NEW VERTEX ALREADY IN FACE");
                return;
            }

            if(pv == vertices[0])
                vertices[0] = nv;
            else if(pv == vertices[1])
                vertices[1] = nv;
            else if(pv == vertices[2])
                vertices[2] = nv;

            // If nv already listed this face, the neighbor update below is skipped.
            pv.faces.remove(pv.faces.indexOf(this));
            if(nv.faces.contains(this))
                return;

            nv.faces.add(this);
            // Drops pv's links to the face's corners wherever no other face of pv still uses them,
            // then links all corners to each other again, now including nv. The normal is
            // refreshed because a corner moved.
            for(int i = 0; i < 3; i++) {

                pv.removeNeighbor(vertices[i]);
                vertices[i].removeNeighbor(pv);
            }

            for(int i = 0; i < 3; i++) {

                if(!vertices[i].faces.contains(this))
                    continue;

                for(int j = 0; j < 3; j++) {
                    if(i != j) {

                        if(!vertices[i].neighbors.contains(vertices[j]))
                            vertices[i].neighbors.add(vertices[j]);
                    }
                }
            }

            computeNormal();
        }

        /**
         * Compares the index field rather than the object; unique vertices have distinct indices,
         * so the two tests agree.
         */
        public boolean hasVertex(Vertex v) {

            for(int i = 0; i < 3; i++) {
                if(v.index == vertices[i].index)
                    return true;
            }
            return false;
        }

        /**
         * Returns null when v is not a corner; the callers in this class pass corners only.
         */
        public TexCoord getTexCoord(Vertex v) {

            int i = 0;
            while(i < 3) {

                if(vertices[i] == v)
                    break;
                i++;
            }
            if(i < 3)
                return texCoords[i];
            else
                return null;
        }

        /**
         * Gives the source index stored for v's corner, or 0 when v is not a corner.
         */
        public char getVertexIndex(Vertex v) {

            int i = 0;
            while(i < 3) {

                if(vertices[i] == v)
                    break;
                i++;
            }
            if(i < 3)
                return vertexIndices[i];
            else
                return (char)0;
        }

        /**
         * Records the corner's old and new UV in level before overwriting, so the level keeps both
         * values.
         */
        public void setTexCoord(LODLevel level, Vertex v, TexCoord uv) {

            int i = 0;
            while(i < 3) {

                if(vertices[i] == v)
                    break;
                i++;
            }
            if(i < 3) {

                level.addUVChange(faceRecord.material, index, i, texCoords[i].toArray(), uv.toArray());
                texCoords[i] = uv;
            }
        }

        /**
         * Same order as setTexCoord: the old index is logged before it is replaced.
         */
        public void setVertexIndex(LODLevel level, Vertex v, char vIndex) {

            int i = 0;
            while(i < 3) {

                if(vertices[i] == v)
                    break;
                i++;
            }
            if(i < 3) {

                level.addIndexChange(faceRecord.material, index, i, vertexIndices[i], vIndex);
                vertexIndices[i] = vIndex;
            }
        }

        /**
         * life becomes the level at which the face disappears, and that value orders the final
         * index lists. The face leaves faces, its corners' face lists and, along its three edges,
         * any neighbor link that no other face holds. Corners left without faces are released.
         * faces.indexOf must find the face, so a face can be removed only once.
         */
        public void removeFromLevel(LODLevel level) {

            faceRecord.life = level.level;
            level.addFaceDeletion(faceRecord.material, index);
            faces.remove(faces.indexOf(this));

            for(int i = 0; i < 3; i++) {

                if(vertices[i] != null)
                    vertices[i].faces.remove(this);
            }

            for(int i = 0; i < 3; i++) {

                int j = (i+1)%3;
                if(vertices[i] != null && vertices[j] != null)
                {
                    vertices[i].removeNeighbor(vertices[j]);
                    vertices[j].removeNeighbor(vertices[i]);
                }
            }

            for(int i = 0; i < 3; i++) {

                if(vertices[i].faces.size() == 0)
                    vertices[i].release();
            }

        }

        public String toString() {

            return "face " + index;
        }

        public Vertex[] vertices;
        public char[] vertexIndices;
        public float[] normal = new float[3];
        public int index;
        public TexCoord[] texCoords;
        private FaceRecord faceRecord;
    }

    /**
     * Orders by descending life: a face removed at level 7 sorts before one removed at level 3.
     */
    private static class LifeComparator implements Comparator {

        public int compare(Object o1, Object o2)
        {
            FaceRecord fr1 = (FaceRecord)o1;
            FaceRecord fr2 = (FaceRecord)o2;

            if(fr1.life < fr2.life)
                return 1;
            else if(fr1.life > fr2.life)
                return -1;
            else
                return 0;
        }
    }

    /**
     * Registers itself in faceRecords when created. life keeps 1000000 unless the face is removed,
     * which is above any reachable level, since levels cannot outnumber the 20000 source vertices
     * plus level 0.
     */
    private class FaceRecord {

        FaceRecord(int materialId, int faceIndex)
        {
            material = materialId;
            this.faceIndex = faceIndex;
            faceRecords.add(this);
        }

        public String toString()
        {
            String s;
            s = "mat=";
            s += material;
            s += " faceIndex=";
            s += faceIndex;
            s += " life=";
            s += life;
            s += " faceId=";
            s += faceListIndex;
            return s;
        }

        /**
         * faceListIndex is the Face index of the same face; faceIndex is the triangle's position
         * in its material's original list.
         */
        public int faceListIndex;

        public int material;
        public int faceIndex;
        public int life = 1000000;
        public char[] vertexIndices;
    }


    /**
     * Needs computeAll or read first, since the arrays and levels are null otherwise. Every length
     * is written in 16 bits (writeChar for index lists, writeShort elsewhere), so a list over
     * 65535 entries does not fit. read must consume the fields in the same order.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeShort(formatVersion);

        out.writeFloat(startDistance);
        out.writeFloat(endDistance);
        out.writeShort(endLevel);
        out.writeShort(startVeryLowLevel);
        out.writeShort(frameUsed);

        out.writeShort(texCoords.length);
        for(int i = 0; i < texCoords.length; i++)
            out.writeFloat(texCoords[i]);

        out.writeChar(textureFaceVertices.length);
        for(int i = 0; i < textureFaceVertices.length; i++) {

            out.writeChar(textureFaceVertices[i].length);
            for(int j = 0; j < textureFaceVertices[i].length; j++)
                out.writeChar(textureFaceVertices[i][j]);
        }

        out.writeShort(materialFaceIds.length);
        for(int i = 0; i < materialFaceIds.length; i++) {
            out.writeShort(materialFaceIds[i].length);
            for(int j = 0; j < materialFaceIds[i].length; j++) {
                out.writeShort(materialFaceIds[i][j]);
            }
        }

        out.writeShort(levels.size());
        for(int i = 0; i < levels.size(); i++) {

            LODLevel level = getLevel(i);
            level.write(out);
        }
    }

    /**
     * Any version other than the current and compat ones logs a warning and returns without
     * changing a field. The compat layout lacks frameUsed, which then keeps its value.
     */
    public void read(DataInputStream in) throws IOException
    {
        short version;

        if(((version = in.readShort()) != formatVersion)&&(version!=FORMAT_VERSION_COMPAT))
        {
            DebugLog.warn("Unsupported LODCore version " + version + ". Aborting...");
            return ;
        }

        startDistance = in.readFloat();
        endDistance = in.readFloat();
        endLevel = in.readShort();
        startVeryLowLevel = in.readShort();
        if (version > FORMAT_VERSION_COMPAT)
            frameUsed = in.readShort();

        texCoords = new float[in.readUnsignedShort()];
        for(int i = 0; i < texCoords.length; i++)
            texCoords[i] = in.readFloat();

        // readChar returns the unsigned 16-bit counts that write stored with writeChar.
        textureFaceVertices = new char[in.readChar()][];
        for(int i = 0; i < textureFaceVertices.length; i++)
        {
            textureFaceVertices[i] = new char[in.readChar()];
            for(int j = 0; j < textureFaceVertices[i].length; j++)
                textureFaceVertices[i][j] = in.readChar();
        }

        materialFaceIds = new int[in.readShort()][];
        for(int i = 0; i < materialFaceIds.length; i++)
        {
            materialFaceIds[i] = new int[in.readShort()];
            for(int j = 0; j < materialFaceIds[i].length; j++)
                materialFaceIds[i][j] = in.readShort();
        }

        // Levels are rebuilt from the stream, and level 0 again gets the skin's face count, as in
        // computeAll.
        levels = new ArrayList();


        int levelCount;

        levelCount = in.readShort();
        for(int i = 0; i < levelCount; i++)
        {
            LODLevel level = new LODLevel(i, this);
            levels.add(level);
            level.read(in);
            if(i == 0)
            {
                level.setNbFaces(skin.getFaceCount());
            }
        }
    }

    /**
     * Drops all data, the scratch arrays and the skin. build needs skin, edge1, edge2 and
     * edgeVector, so the instance cannot build again afterward.
     */
    void release() {

        if(vertices != null)
            vertices.clear();
        if(faces != null)
            faces.clear();
        if(faceRecords != null)
            faceRecords.clear();

        edge1 = null;
        edge2 = null;
        edgeVector = null;
        sharedFaces.clear();
        neighbors.clear();

        vertexMap = null;
        if(levels != null)
            levels.clear();
        texCoords = null;
        textureFaceVertices = null;
        materialFaceIds = null;

        skin = null;
    }
}
