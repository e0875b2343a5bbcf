package muse.util.character;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import muse.math.Matrix42;
import muse.math.Quaternion;
import muse.math.SrtTransform;
import muse.util.DebugLog;

/**
 * A bone within an articulated model. A bone consists of three principal elements: (a) a {@link SrtTransform} that describes the placement of the bone, (b) a {@link BoneAnimation} that describes the animation of the bone, and (c) one or more sub bones.
 * 
 * Allowing for a bone to have any number of sub bones allows models to represent hierarchical structures, so a bone can be seen as a tree.
 */
public class Bone {
    // Elements
    private final List subBones = new ArrayList();
    /**
     * Only the constructor sets the parent; addSubBone does not, while read() passes this bone to
     * each child.
     */
    private Bone parent = null;
    private BoneAnimation animation = null;
    private String name;
    private int id;
    private SrtTransform srtTransform;
    private int vertices[];
    private float weights[];

    // Transient pose state
    private transient boolean poseSet = false;
    private transient boolean restPoseSet = false;
    private transient Matrix42 pose;
    private transient Matrix42 restPose;

    /**
     * Instantiate a new bone.
     */
    public Bone(Bone parent) {
        this.pose = new Matrix42();
        this.restPose = new Matrix42();
        this.parent = parent;
    }

//========================================
// Pose manipulation
//========================================

    /**
     * Reset the pose of the bone and its sub-bones.
     */
    void resetPose() {
        // Clears the flag through the whole subtree; the matrix keeps its old values until set
        // again.
        this.poseSet = false;
        for (int i = 0; i < this.subBones.size(); ++i) {
            ((Bone) subBones.get(i)).resetPose();
        }
    }

    /**
     * Determine if the pose of the bone has been set.
     */
    boolean isPoseSet() {
        return poseSet;
    }

    /**
     * Get the pose of the bone.
     *
     * @return a matrix containing the pose (should be ignored if not already set).
     */
    Matrix42 getPose() {
        return pose;
    }

    /**
     * Set the pose of the bone.
     */
    void setPose(Matrix42 m) {
        pose.copyFrom(m);
        poseSet = true;
    }

    /**
     * Reset the rest pose of the bone and its sub-bones.
     */
    void resetRestPose() {
        this.restPoseSet = false;
        for (int i = 0; i < this.subBones.size(); ++i) {
            ((Bone) subBones.get(i)).resetRestPose();
        }
    }

    /**
     * Determine if the rest pose of the bone has been set.
     */
    boolean isRestPoseSet() {
        return restPoseSet;
    }

    /**
     * Get the rest pose of the bone.
     *
     * @return a matrix containing the rest pose, even if not already set.
     */
    Matrix42 getRestPose() {
        return restPose;
    }

    /**
     * Set the rest pose of the bone.
     */
    void setRestPose(Matrix42 m) {
        restPose.copyFrom(m);
        restPoseSet = true;
    }

//========================================
// SubBone stuff 
//========================================  
    /**
     * Get the parent bone.
     */
    public Bone getParent() {
        return this.parent;
    }

    /**
     * Return the BoneAnimation.
     */
    public BoneAnimation getBoneAnimation() {
        return this.animation;
    }

    /**
     * Set the animation.
     */
    public void setAnimation(BoneAnimation animation) {
        this.animation = animation;
    }

    /**
     * Look up a sub bone.
     */
    public Bone find(int id) {
        // Depth-first, this bone before its children, so the first match wins if ids repeat.
        if (this.id == id) {
            return this;
        }
        for (int i = 0; i < this.subBones.size(); ++i) {
            Bone result = ((Bone) subBones.get(i)).find(id);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Look up a sub bone given its name.
     */
    public Bone find(String name) {
        // Every bone visited must have a name, since equals is called on it.
        if (this.name.equals(name)) {
            return this;
        }
        for (Iterator i = this.subBones.iterator(); i.hasNext();) {
            Bone result = ((Bone) i.next()).find(name);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Add a new sub bone.
     */
    public void addSubBone(Bone subBone) {
        this.subBones.add(subBone);
    }

    /**
     * Get the number of sub bones. Note: this includes all nested bones at all level.
     */
    public int getNbSubBones() {
        // Counts all descendants but not this bone. A root with two children, one of which has
        // three children, gives 5.
        int nb = this.subBones.size();
        for (int i = 0; i < this.subBones.size(); ++i) {
            nb += ((Bone) this.subBones.get(i)).getNbSubBones();
        }
        return nb;
    }

    /**
     * Iterate across the sub bones.
     */
    public Iterator subIterator() {
        return this.subBones.iterator();
    }

//========================================
// Getter & Setters
//========================================
    /**
     * Get the name of the bone.
     *
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the bone name.
     *
     * @param name the bone name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the bone Id.
     *
     * @return the ID.
     */
    public int getID() {
        return id;
    }

    /**
     * Set the bone id.
     *
     * @param id the bone id.
     */
    public void setID(int id) {
        this.id = id;
    }

    public SrtTransform getSRTTransform() {
        return srtTransform;
    }

    /**
     * Set the bone srtTransform.
     *
     * @param srtTransform the srtTransform matrix.
     */
    public void setSRTTransform(SrtTransform srtTransform) {
        this.srtTransform = srtTransform;
    }

    /**
     * Get the vertices attached to the bone.
     *
     * @return the indices.
     */
    public int[] getVertices() {
        return vertices;
    }

    /**
     * Set the vertices attached to the bone.
     *
     * @param vertices the indices.
     */
    public void setVertices(int[] vertices) {
        this.vertices = vertices;
    }

    /**
     * Get the weights for the indexed vertices.
     *
     * @return the weights.
     */
    public float[] getWeights() {
        return weights;
    }

    /**
     * Set the weights for the indexed vertices.
     *
     * @param weights the weights.
     */
    public void setWeights(float[] weights) {
        this.weights = weights;
    }

//========================================
// Frame manipulation
//========================================
    /**
     * Get the max number of frames associated with this bone or one of its sub-bones.
     */
    int getMaxFrameCount() {
        // Depth-first maximum over the subtree; a bone without animation counts as 0 frames.
        int max = getLocalFrameCount();
        int nbs = this.subBones.size();
        for (int i = 0; i < nbs; ++i) {
            int mfc = ((Bone) this.subBones.get(i)).getMaxFrameCount();
            if (mfc > max) {
                max = mfc;
            }
        }
        return max;
    }

    /**
     * Get the max number of frames associated with this bone. Bones can have different number of frame.
     *
     * @return the number of frames.
     */
    private int getLocalFrameCount() {
        int max = 0;

        if (this.animation != null) {
            max = animation.getFrameCount();
        }
        return max;
    }

    /**
     * Scale by a ratio. This scaling affects the bone animation and the SRT transform of this bone and its sub bones.
     */
    void scale(float ratio) {
        // Needs both animation and srtTransform set on every bone of the subtree. The translations
        // are scaled too, so each bone keeps its place on the scaled vertices.
        animation.scale(ratio);
        this.srtTransform.scaleBy(ratio);
        this.srtTransform.getTranslation()[0] *= ratio;
        this.srtTransform.getTranslation()[1] *= ratio;
        this.srtTransform.getTranslation()[2] *= ratio;
        int nbs = this.subBones.size();
        for (int s = 0; s < nbs; ++s) {
            ((Bone) this.subBones.get(s)).scale(ratio);
        }
    }

    /**
     * Rotate around the local axes. This rotation affects the bone animation and the SRT transform.
     */
    void rotate(float rx, float ry, float rz) {
        // Only this bone changes. The animation rotations are premultiplied by q first. The
        // translation is then turned as a point about the origin: the bone is shifted back by its
        // old translation, that translation is rotated and added again. Because translate also
        // moves the animation, its translation frames shift by the rotated minus the original
        // offset.
        animation.rotate(rx, ry, rz);

        // Compute rotation quaternion
        Quaternion q = new Quaternion();
        q.setEulerXYZ(rx, ry, rz);

        // Rotate the bone
        float origTranslation[] = new float[3];
        // Copied into a new array because the translate below changes the transform's translation.
        origTranslation[0] = this.srtTransform.getTranslation()[0];
        origTranslation[1] = this.srtTransform.getTranslation()[1];
        origTranslation[2] = this.srtTransform.getTranslation()[2];
        translate(-origTranslation[0], -origTranslation[1], -origTranslation[2]);
        Matrix42 m = new Matrix42();
        q.toTransposedMatrix(m);
        m.transformPoints(origTranslation);
        translate(origTranslation[0], origTranslation[1], origTranslation[2]);
        this.srtTransform.getRotation().setProduct(q, this.srtTransform.getRotation());
    }

   /**
    * Translate by an amount. This transformation affects the animation and the SRT transform.
    */
    void translate(float tx, float ty, float tz) {
        animation.translate(tx, ty, tz);
        this.srtTransform.translate(tx, ty, tz);
    }

    /**
     * Recurses into all sub bones, so every bone in the subtree needs an animation.
     */
    void clearFrame(int i) {
        animation.clearFrame(i);
        int nbs = this.subBones.size();
        for (int s = 0; s < nbs; ++s) {
            ((Bone) this.subBones.get(s)).clearFrame(i);
        }
    }

    /**
     * Reduce this bone (and its sub bones) to be associated with a lower number of frames. The number of frames will be capped at the argument provided. A message is logged and the hierarchy is not altered if the new frame count is not lower than the existing one.
     *
     * @param newFrameCount the new frame count.
     */
    void reduceFrames(int newFrameCount) {
        // Only this bone's own frame count is checked, so its sub bones are trimmed only when this
        // bone itself is.
        if (getLocalFrameCount() <= newFrameCount) {
            DebugLog.debugPrint("Cannot reduce the number of frames to " + newFrameCount + " current nb frames=" + getLocalFrameCount());
            return;
        }

        this.animation.truncateFrames(newFrameCount);

        int nbs = this.subBones.size();
        for (int s = 0; s < nbs; ++s) {
            ((Bone) this.subBones.get(s)).reduceFrames(newFrameCount);
        }
    }

//========================================
// I/O
//========================================
    /**
     * Write the object to an outputstream.
     *
     * @param os the output stream.
     * @exception IOException on error.
     */
    public void write(DataOutputStream os) throws IOException {
        // Layout: id, name, weight count and floats, vertex count and ints, scale xyz, rotation
        // xyzw, translation xyz, sub bone count, each sub bone recursively, then this bone's
        // animation. read() must follow the same order.
        os.writeInt(id);
        os.writeUTF(name);
        // Weights
        int s = (this.weights == null ? 0 : this.weights.length);
        // Counts are written as shorts, so arrays above 32767 entries are refused. A null array is
        // written as count 0 and reads back as an empty array, not null.
        if (s > Short.MAX_VALUE) {
            throw new IOException("Bone weight: trying to write short " + s + " but size is too big");
        }
        os.writeShort(s);
        for (int i = 0; i < s; ++i) {
            os.writeFloat(this.weights[i]);
        }
        // Vertices
        s = (this.vertices == null ? 0 : this.vertices.length);
        if (s > Short.MAX_VALUE) {
            throw new IOException("Bone vertices: trying to write short " + s + " but size is too big");
        }
        os.writeShort(s);
        for (int i = 0; i < s; ++i) {
            os.writeInt(this.vertices[i]);
        }

        // srtTransform
        os.writeFloat(srtTransform.getScale()[0]);
        os.writeFloat(srtTransform.getScale()[1]);
        os.writeFloat(srtTransform.getScale()[2]);
        os.writeFloat(srtTransform.getRotation().x);
        os.writeFloat(srtTransform.getRotation().y);
        os.writeFloat(srtTransform.getRotation().z);
        os.writeFloat(srtTransform.getRotation().w);
        os.writeFloat(srtTransform.getTranslation()[0]);
        os.writeFloat(srtTransform.getTranslation()[1]);
        os.writeFloat(srtTransform.getTranslation()[2]);

        // Subbones
        s = this.subBones.size();
        os.writeShort(s);
        for (int i = 0; i < s; ++i) {
            ((Bone) this.subBones.get(i)).write(os);
        }

        this.animation.write(os);
    }

    /**
     * Read the object from an input stream.
     *
     * @param is the input stream.
     * @exception IOException on error.
     */
  public void read(DataInputStream is) throws IOException {
    // ID
    this.id = is.readInt();
    this.name = is.readUTF();
    // Weights.
    short nbVertices = is.readShort();
    // Counts come back as signed shorts, as write() produced them.
    this.weights = new float[nbVertices];
    for (int i = 0; i < this.weights.length; ++i) {
      this.weights[i] = is.readFloat();
    }
    // Vertices.
    nbVertices = is.readShort();
    this.vertices = new int[nbVertices];
    for (int i = 0; i < this.vertices.length; ++i) {
      this.vertices[i] = is.readInt();
    }

    // srtTransform
    float s[] = new float[3];
    // A new transform replaces any existing one; the rotation quaternion is then filled in place.
    this.srtTransform = new SrtTransform();
    s[0] = is.readFloat();
    s[1] = is.readFloat();
    s[2] = is.readFloat();
    this.srtTransform.setScale(s);
    Quaternion r = this.srtTransform.getRotation();
    r.x = is.readFloat();
    r.y = is.readFloat();
    r.z = is.readFloat();
    r.w = is.readFloat();
    s[0] = is.readFloat();
    s[1] = is.readFloat();
    s[2] = is.readFloat();
    this.srtTransform.setTranslation(s);

    // SubBones.  
    nbVertices = is.readShort();
    // Sub bones are appended to the existing list, so read into a new Bone to avoid keeping old
    // children.
    Bone childBone;
    for (int i = 0; i < nbVertices; ++i) {
      // read the new Bone
      childBone = new Bone(this);
      childBone.read(is);
      this.subBones.add(childBone);
    }

    // Frames.
    this.animation = new BoneAnimation(null, null, null);
    // The animation follows all sub bones in the stream, so it must be read last.
    this.animation.read(is);
  }

  /**
   * Debug method. Return a string representation of the bone.
   */
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append("Bone id=" + this.id + " name=" + name);
    return s.toString();
  }

}
