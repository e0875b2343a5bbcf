/*
 * Builds mesh objects, material groups and a bone skeleton from a parsed XSI object stream.
 * readModels walks the top-level objects twice: the first pass reads material libraries and
 * models, with a library required before any model, and the second pass attaches envelope weights
 * to bones, which by then exist in the skeleton. Models that have a null and are bones become bone
 * trees whose ids continue across roots through nextId; other models contribute meshes whose
 * vertices are moved by that model's own transform. Meshes and skeleton stay in the loader and are
 * read through its getters.
 */
package muse.util.ase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import muse.math.Matrix42;
import muse.math.Quaternion;
import muse.math.SrtTransform;
import muse.util.DebugLog;
import muse.util.xsi.FCurve;
import muse.util.xsi.Material2;
import muse.util.xsi.MeshContainer;
import muse.util.xsi.Texture2D;
import muse.util.xsi.WeightEnvelope;
import muse.util.xsi.XsiContainer;
import muse.util.xsi.XsiEnvelopeList;
import muse.util.xsi.XsiMaterialList;
import muse.util.xsi.XsiMesh;
import muse.util.xsi.XsiModel;
import muse.util.xsi.XsiObject;
import muse.util.xsi.XsiReader;
import muse.util.xsi.XsiTriangleList;

public class MeshLoader {
    
    private final static int FLAG_NONE = 0;
    private final static int FLAG_SCALE = 1;
    private final static int FLAG_ROTATE = 2;
    
    private final static int KIND_NONE = 0;
    private final static int KIND_MESH = 1;
    private final static int KIND_BONE = 1;
    private final static int KIND_SKIN = 2;
    private final static int KIND_MORPH = 3;

    private MaterialGroup materials;
    private final List meshes = new ArrayList();
    private final SceneGraph skeleton = new SceneGraph();
    /**
     * Id for the next root bone; readModel advances it past each tree it reads, so ids stay unique
     * across all roots.
     */
    private int nextId = 0;
    private XsiReader reader;
    /**
     * Set when the File constructor cannot open the file; readModels rethrows it before touching
     * the reader, which is then null.
     */
    private IOException openError;
    
    public MeshLoader(File file) {
        try {
            reader = new XsiReader(new FileInputStream(file));
        } catch (IOException e) {
            openError = e;
        }
    }
    
    public MeshLoader(InputStream source) {
        reader = new XsiReader(source);
    }

    /**
     * Throws for an open failure or a bad header, and raises IllegalStateException if a model
     * appears before any material library.
     */
    public List readModels() throws IOException {
        if (openError != null)
            throw openError;
        if (!reader.isValidHeader()) {
            throw new IOException("Unsupported file format.");
        }

        // A failed parse yields null rather than an exception, and the mesh list is left as it
        // was.
        if (!reader.parse())
            return null;
        
        meshes.clear();
        // Holds the most recent library, so each model uses whichever library came last before it.
        MaterialGroup material = null;
        Iterator it = reader.getObjectIterator();
        while (it.hasNext()) {
            XsiObject obj = (XsiObject) it.next();
            if (obj.getType().equals("SI_Model"))
            {
                if (material == null)
                    throw new IllegalStateException("Material was not found before the model");
                readModel((XsiModel) obj, material);
            }
            else if (obj.getType().equals("SI_MaterialLibrary"))
                material = readMaterials((XsiMaterialList) obj);
        }

        // Envelopes name bones, so they are matched only after every model, and so every bone, has
        // been read.
        it = reader.getObjectIterator();
        while (it.hasNext()) {
            XsiObject obj = (XsiObject) it.next();
            if (obj.getType().equals("SI_EnvelopeList"))
                readEnvelopes(meshes, (XsiEnvelopeList) obj);
        }
        return meshes;
    }

    /**
     * Three cases: a bone model with a null starts a new bone tree; a model with a null that is
     * not a bone is skipped along with its children; any other model adds its SI_Mesh children as
     * meshes, unless it is itself a bone, then recurses into its child models.
     */
    private void readModel(XsiModel model, MaterialGroup material) {
        if (model.hasNull() && model.isBone()) {
            Bone2 bone = new Bone2();
            // readBones returns the last id used, so with nextId 0 and a four-bone tree the ids
            // are 0 to 3 and nextId becomes 4.
            int id = readBones(bone, model, nextId) + 1;
            nextId = id;
            skeleton.add(bone);
        } else if (!model.hasNull()) {
            // Only this model's own transforms are applied; the parent's matrix is not passed down
            // to child models.
            Matrix42 tfrm = readTransform(model);
            List children = model.getChildren();
            for (XsiObject obj : (List<XsiObject>) children) {
                if (obj.getType().equals("SI_Mesh") && !model.isBone()) {
                    MeshObject mesh = readMesh((MeshContainer) obj, tfrm, material);
                    meshes.add(mesh);
                }
            }
            children = model.getChildren();
            for (XsiObject obj : (List<XsiObject>) children)
                if (obj.getType().equals("SI_Model"))
                    readModel((XsiModel) obj, material);
        }
    }

    /**
     * Applies each SI_Transform child to one matrix in child order; with no such child the fresh
     * Matrix42 is returned unchanged. Rotation goes in as angles here, while readBones builds a
     * quaternion from the same data.
     */
    private Matrix42 readTransform(XsiModel model) {
        Matrix42 tfrm = new Matrix42();
        List children = model.getChildren();
        for (XsiObject obj : (List<XsiObject>) children)
            if (obj.getType().equals("SI_Transform")) {
                XsiContainer transform = (XsiContainer) obj;
                SrtTransform srt = new SrtTransform();
                srt.setScale(transform.content.scale);
                srt.setRotationAngles(transform.content.rotation);
                srt.setTranslation(transform.content.translation);
                srt.applyTo(tfrm);
            }
        return tfrm;
    }

    /**
     * Works in two passes because the face arrays must be sized first: the first sums the face
     * counts of all triangle lists, and the second fills them back to back. For lists of 5 and 3
     * faces, 8 rows are made; the first list fills rows 0 to 4 and returns 5, the second fills
     * rows 5 to 7.
     */
    private MeshObject readMesh(MeshContainer group, Matrix42 tfrm, MaterialGroup material) {
        MeshObject mesh = new MeshObject();
        mesh.materialGroup = material;
        int totalFaces = 0;
        List children = group.getChildren();
        for (XsiObject obj : (List<XsiObject>) children) {
            // If several SI_Shape children exist, each call replaces the previous vertex and UV
            // arrays.
            if (obj.getType().equals("SI_Shape"))
                readPositions(mesh, (XsiMesh) obj, tfrm);
            else if (obj.getType().equals("SI_TriangleList"))
                totalFaces += ((XsiTriangleList) obj).faceCount;
        }
        mesh.faceCount = totalFaces;
        mesh.faceCountCopy = totalFaces;
        // Each face row holds three vertex indices and, in slot 3, the material index.
        mesh.faces = new int[totalFaces][4];
        // Per-corner UV indices, in the same row order as faces.
        mesh.faceMaterials = new int[totalFaces][3];
        int totalFaceCount = 0;
        children = group.getChildren();
        for (XsiObject obj : (List<XsiObject>) children) {
            if (obj.getType().equals("SI_TriangleList"))
                totalFaceCount = readTriangles(mesh, (XsiTriangleList) obj, totalFaceCount);
        }
        return mesh;
    }

    /**
     * Vertices are transformed in place by the model matrix; UVs are copied without change.
     */
    private void readPositions(MeshObject mesh, XsiMesh positions, Matrix42 tfrm) {
        mesh.vertexCount = positions.vertexCount;
        mesh.vertices = new double[positions.vertexCount][3];
        for (int i = 0; i < positions.vertexCount; i++) {
            mesh.vertices[i][0] = positions.positions[i].valueX;
            mesh.vertices[i][1] = positions.positions[i].valueY;
            mesh.vertices[i][2] = positions.positions[i].valueZ;
            tfrm.transformDoublePoints(mesh.vertices[i]);
        }

        mesh.texCoordCount = positions.uvCount;
        mesh.texCoords = new double[positions.uvCount][2];
        for (int i = 0; i < positions.uvCount; i++) {
            mesh.texCoords[i][0] = positions.uvs[i][0];
            mesh.texCoords[i][1] = positions.uvs[i][1];
        }
    }

    /**
     * The list's label must equal a material name in the mesh's group; the first match gives the
     * index stored with each face, and no match throws. Returns the next free face row so the
     * caller can chain lists.
     */
    private int readTriangles(MeshObject mesh, XsiTriangleList triangles, int totalFaceCount) {
        int materialRef = -1;
        String mtl = triangles.label;
        for (int i = 0; i < mesh.materialGroup.materials.size(); i++) {
            if (((SubMaterial) mesh.materialGroup.materials.get(i)).name.equals(mtl)) {
                materialRef = i;
                break;
            }
        }
        if (materialRef == -1)
            throw new IllegalStateException("Material " + mtl + " not found for triangle list");

        int limit = totalFaceCount + triangles.faceCount;
        for (int i = totalFaceCount; i < limit; i++) {
            int j = i - totalFaceCount;
            mesh.faces[i][0] = triangles.vertexIndices[j].indices[0];
            mesh.faces[i][1] = triangles.vertexIndices[j].indices[1];
            mesh.faces[i][2] = triangles.vertexIndices[j].indices[2];
            mesh.faces[i][3] = materialRef;
        }
        
        for (int i = totalFaceCount; i < limit; i++) {
            int j = i - totalFaceCount;
            mesh.faceMaterials[i][0] = triangles.uvIndices[j].values[0];
            mesh.faceMaterials[i][1] = triangles.uvIndices[j].values[1];
            mesh.faceMaterials[i][2] = triangles.uvIndices[j].values[2];
        }
        return limit;
    }

    private MaterialGroup readMaterials(XsiMaterialList materialLib) {
        MaterialGroup materialGroup = new MaterialGroup();
        materialGroup.materials.clear();
        List children = materialLib.getChildren();
        for (int i = 0; i < children.size(); i++) {
            XsiObject obj = (XsiObject) children.get(i);
            if (obj.getType().equals("SI_Material")) {
                Material2 material = (Material2) obj;
                SubMaterial mtl = new SubMaterial();
                mtl.name = material.getName();		// Read material name
                List children2 = material.getChildren();
                for (XsiObject obj2 : (List<XsiObject>) children2)
                    if (obj2.getType().equals("SI_Texture2D")) {
                        mtl.bitmapPath = ((Texture2D) obj2).fileName;
                        materialGroup.materials.add(mtl);
                    }
            } else
                DebugLog.fatal("Unexpected object in MeshMaterialList: " + obj.getType());
        }
        // count mirrors the list size once all entries are in.
        materialGroup.count = materialGroup.materials.size();
        return materialGroup;
    }

    /**
     * Ids are given depth-first in pre-order, and the method returns the last id used in this
     * subtree. For a root with children A (which has child C) and B, the ids are root 0, A 1, C 2,
     * B 3. Child models without a bone name are skipped.
     */
    private int readBones(Bone2 bone, XsiModel model, int id) {
        List children = new ArrayList();	// Bone children

        bone.id = id;
        bone.name = model.getName();

        List modelChildren = model.getChildren();

        for (XsiObject obj : (List<XsiObject>) modelChildren) {
            if (obj.getType().equals("SI_Model")) {
                // Read new child
                XsiModel model2 = (XsiModel) obj;
                if (model2.isBone()) {
                    Bone2 bone2 = new Bone2();
                    children.add(bone2);
                    // The child takes the id after the last one used so far, and the recursion
                    // returns the last id of its subtree for the next sibling.
                    id++;
                    id = readBones(bone2, model2, id);					// Recurse thru children
                }
            } else if (obj.getType().equals("SI_Transform")) {
                XsiContainer transform = (XsiContainer) obj;
                bone.transform = new SrtTransform();
                bone.transform.setScale(transform.content.scale);
                Quaternion rot = new Quaternion();
                // The three rotation angles are turned into a quaternion in X, Y, Z order.
                rot.setEulerXYZ(transform.content.rotation[0], transform.content.rotation[1], transform.content.rotation[2]);
                bone.transform.setRotation(rot);
                bone.transform.setTranslation(transform.content.translation);
            } else if (obj.getType().equals("SI_FCurve")) {
                // Read transform info
                FCurve fcurve = (FCurve) obj;
                int keyCount = fcurve.keys.length;
                // Channel length is the last key's frame plus one, so keys at frames 0 and 10 give
                // 11 frames; the arrays of a kind are sized by the first curve of that kind, and
                // its other axes reuse them.
                int maxFrame = (int) fcurve.keys[keyCount - 1].keyId + 1;
                int j = 0;

                String kind = fcurve.fcurveName;
                float[][] info;
                if (kind.startsWith("SCALING")) {
                    // Key arrays map frame i to i, one entry per frame.
                    if (bone.scaleKeys == null) {
                        // First time through
                        bone.scaleKeys = new int[maxFrame];
                        for (int i = 0; i < maxFrame; i++)
                            bone.scaleKeys[i] = i;
                    }
                    if (bone.scales == null)
                        bone.scales = new float[maxFrame][3];
                    info = bone.scales;
                } else if (kind.startsWith("ROTATION")) {
                    if (bone.rotationKeys == null) {
                        // First time through
                        bone.rotationKeys = new int[maxFrame];
                        for (int i = 0; i < maxFrame; i++)
                            bone.rotationKeys[i] = i;
                    }
                    if (bone.rotations == null)
                        bone.rotations = new float[maxFrame][3];
                    info = bone.rotations;
                } else if (kind.startsWith("TRANSLATION")) {
                    if (bone.translationKeys == null) {
                        // First time through
                        bone.translationKeys = new int[maxFrame];
                        for (int i = 0; i < maxFrame; i++)
                            bone.translationKeys[i] = i;
                    }
                    if (bone.translations == null)
                        bone.translations = new float[maxFrame][3];
                    info = bone.translations;
                } else
                    throw new IllegalStateException("scaling/rotation/translation not defined");

                // The axis suffix picks the column: X is 0, Y is 1, Z is 2.
                if (kind.endsWith("-X"))
                    j = 0;
                else if (kind.endsWith("-Y"))
                    j = 1;
                else if (kind.endsWith("-Z"))
                    j = 2;
                else
                    throw new IllegalStateException("axis not defined");

                // Each key's value is held on every frame up to the next key, while the last key
                // fills only its own frame. With keys (0, 1.0) and (3, 4.0), frames 0 to 2 get 1.0
                // and frame 3 gets 4.0; frames before the first key stay 0.
                for (int i = 0; i < keyCount; i++) {
                    int frame = (int) fcurve.keys[i].keyId;
                    info[frame][j] = fcurve.keys[i].value;
                    if (i < keyCount - 1) {
                        int frame2 = (int) fcurve.keys[i + 1].keyId;
                        // Hold this key's value up to the next key
                        for (int k = frame; k < frame2; k++)
                            info[k][j] = fcurve.keys[i].value;
                    }
                }
            }
        }

        // Existing children are replaced only when this model had bone children; otherwise the
        // list is left as it is.
        if (children.size() > 0) {
            // We have children - insert children here
            bone.children.clear();
            Bone2[] temp = (Bone2[]) children.toArray(new Bone2[0]);
            for (int i = 0; i < temp.length; i++)
                bone.children.add(temp[i]);
        }

        return id;
    }

    private Bone2 findBone(SceneGraph skeleton, String name) {
        return this.skeleton.find(name);
    }

    private void readEnvelopes(List models, XsiEnvelopeList envelopeList) {
        List envelopes = envelopeList.getChildren();
        for (int i = 0; i < envelopes.size(); i++) {
            WeightEnvelope envelope = (WeightEnvelope) envelopes.get(i);
            Bone2 bone = findBone(skeleton, envelope.envelopeName);
            if (bone == null) {
                // No bone with this envelope's name
                DebugLog.warn("No chain found for envelope " + envelope.getName() + " " + envelope.frameName + " " + envelope.envelopeName);
            } else {
                // A later envelope naming the same bone replaces these arrays.
                bone.vertexIndices = new int[envelope.vertexWeightCount];
                bone.weights = new float[envelope.vertexWeightCount];
                for (int j = 0; j < envelope.vertexWeightCount; j++) {
                    // The entry's frame field is used as the vertex index.
                    bone.vertexIndices[j] = envelope.vertexWeights[j].frame;
                    // Weights are divided by 100, so 50 becomes 0.5.
                    bone.weights[j] = envelope.vertexWeights[j].value / 100.0f;
                }
            }
        }
    }

    public final int getModelCount() {
        return meshes.size();
    }

    /**
     * Returns the live list, which the next readModels call clears and refills.
     */
    public List getModels() {
        return meshes;
    }

    /**
     * The skeleton is not reset between readModels calls, so repeated reads add further roots.
     */
    public SceneGraph getSkeleton() {
        return skeleton;
    }
}
