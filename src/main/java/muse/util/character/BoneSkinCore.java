/*
 * Skins a mesh with bones. One rest set of vertex coordinates is deformed for each frame by adding
 * up, for each bone, its weighted vertices transformed by the bone's accumulated animation matrix
 * times its pose matrix. Skinned frames feed bounding boxes, contact point processing, per-frame
 * BSP trees and a GL-ordered array built through glFaceVertexCoordsMap. The scratch vectors,
 * quaternion and matrices are fields shared by every call, and frameCoords and glCoords are
 * buffers that later calls overwrite, so returned arrays must be copied before they are kept.
 * freezeBoneTransforms must run after the skeleton or the vertices change so the pose matrices
 * match the rest geometry, and read calls it last.
 */
package muse.util.character;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.locale.BSPFlatTreeNode;
import muse.math.Matrix42;
import muse.math.Quaternion;
import muse.util.DebugLog;

public class BoneSkinCore extends AnimatedSkinCore {

  /**
   * Written after the base class data by write and compared by read; a stream carrying any other
   * value stops reading right after the version.
   */
  private short skinVersion = 1;

  /**
   * Rest (unskinned) positions as x,y,z triples, three floats per vertex; null means no geometry,
   * and most methods then return early, 0 or null.
   */
  private float[] vertexCoords;

  private Skeleton skeleton;

  /**
   * Holds one rest vertex while boneMatrix transforms it in place, so the rest array is never
   * modified during skinning.
   */
  private float[] vertexTemp = new float[3];

  private float[] boneTranslation = new float[3];

  private Quaternion boneRotation = new Quaternion();

  /**
   * Receives the full skinning matrix of the current bone in getVertexCoords, and each level's
   * local matrix in freezeBoneTransforms.
   */
  private Matrix42 boneMatrix = new Matrix42();

  private Matrix42 localMatrix = new Matrix42();

  private Matrix42 accumulatedMatrix = new Matrix42();

  private Matrix42 rotationMatrix = new Matrix42();

  /**
   * Result buffer of getVertexCoords(int) and getGLVertexCoords(int); it is reallocated only when
   * its length differs from vertexCoords, so each call overwrites the array handed out by the
   * previous one.
   */
  private float[] frameCoords = null;
  /**
   * Allocated only by fillGLVertexCoords; remapVertices leaves it unchanged while it is null or
   * too short.
   */
  private float[] glCoords = null;


  public short getType() {
    return Skin.TYPE_BONE;
  }

  public Skin createDefaultSkin() {
    BoneSkin res = new BoneSkin();
    res.setCore(this);
    return res;
  }

  /**
   * Copies every frame because getVertexCoords(int) returns the same shared buffer each time;
   * without the copy all rows would alias the last frame.
   */
  public void resetContactPoint(ContactPointCore cp) {
    if (cp == null) {
      return;
    }
    Matrix42 matrix = new Matrix42();
    int frames = getFrameCount();
    float[][] frameCoords = new float[frames][];
    for (int i = 0; i < frames; i++) {
      float[] mc = getVertexCoords(i);
      frameCoords[i] = new float[mc.length];
      for (int j = 0; j < frameCoords[i].length; j++) {
        frameCoords[i][j] = mc[j];
      }
    }
    getCoreTransform(matrix);
    cp.processVertices(frameCoords, matrix);
  }

  public void setAnimationSequences(int index, AnimationSequence seq) {
    sequences[index] = seq;
  }

  /**
   * Axis-aligned bounds of the neutral frame after the optional core transform; min and max stay
   * untouched when there is no geometry. Example: vertices (1,2,3) and (-1,5,0) give min (-1,2,0)
   * and max (1,5,3).
   */
  public void getMinMaxCoords(float[] min, float[] max) {
    if (vertexCoords == null) {
      return;
    }
    float[] coords = getGLVertexCoords(getNeutralFrame());
    if (coords != null && hasCoreTransform()) {
      Matrix42 matrix = new Matrix42();
      getCoreTransform(matrix);
      float[] transformedCoords = new float[coords.length];
      matrix.transformFloats(coords, transformedCoords);
      coords = transformedCoords;
    }
    if (coords != null) {
      min[0] = 1000000.0f;
      min[1] = 1000000.0f;
      min[2] = 1000000.0f;
      max[0] = -1000000.0f;
      max[1] = -1000000.0f;
      max[2] = -1000000.0f;

      for (int i = 0; i < coords.length / 3; i++) {
        if (coords[i * 3] < min[0]) {
          min[0] = coords[i * 3];
        }
        if (coords[i * 3 + 1] < min[1]) {
          min[1] = coords[i * 3 + 1];
        }
        if (coords[i * 3 + 2] < min[2]) {
          min[2] = coords[i * 3 + 2];
        }

        if (coords[i * 3] > max[0]) {
          max[0] = coords[i * 3];
        }
        if (coords[i * 3 + 1] > max[1]) {
          max[1] = coords[i * 3 + 1];
        }
        if (coords[i * 3 + 2] > max[2]) {
          max[2] = coords[i * 3 + 2];
        }
      }
    }
  }

  /**
   * Records, for each axis a, the whole vertex holding the extreme value: min[a] and max[a] are
   * full x,y,z points whose a-th coordinate is smallest or largest. With the vertices (1,2,3) and
   * (-1,5,0), min[0] and max[1] are both (-1,5,0).
   */
  public void getMinMaxCoords(float[][] min, float[][] max) {
    if (vertexCoords == null) {
      return;
    }
    float[] coords = getGLVertexCoords(getNeutralFrame());
    if (coords != null && hasCoreTransform()) {
      Matrix42 matrix = new Matrix42();
      getCoreTransform(matrix);
      float[] transformedCoords = new float[coords.length];
      matrix.transformFloats(coords, transformedCoords);
      coords = transformedCoords;
    }
    if (coords != null) {
      min[0][0] = 1000000.0f;
      min[1][1] = 1000000.0f;
      min[2][2] = 1000000.0f;
      max[0][0] = -1000000.0f;
      max[1][1] = -1000000.0f;
      max[2][2] = -1000000.0f;

      for (int i = 0; i < coords.length / 3; i++) {
        if (coords[i * 3] < min[0][0]) {
          min[0][0] = coords[i * 3];
          min[0][1] = coords[i * 3 + 1];
          min[0][2] = coords[i * 3 + 2];
        }
        if (coords[i * 3 + 1] < min[1][1]) {
          min[1][0] = coords[i * 3];
          min[1][1] = coords[i * 3 + 1];
          min[1][2] = coords[i * 3 + 2];
        }
        if (coords[i * 3 + 2] < min[2][2]) {
          min[2][0] = coords[i * 3];
          min[2][1] = coords[i * 3 + 1];
          min[2][2] = coords[i * 3 + 2];
        }

        if (coords[i * 3] > max[0][0]) {
          max[0][0] = coords[i * 3];
          max[0][1] = coords[i * 3 + 1];
          max[0][2] = coords[i * 3 + 2];
        }
        if (coords[i * 3 + 1] > max[1][1]) {
          max[1][0] = coords[i * 3];
          max[1][1] = coords[i * 3 + 1];
          max[1][2] = coords[i * 3 + 2];
        }
        if (coords[i * 3 + 2] > max[2][2]) {
          max[2][0] = coords[i * 3];
          max[2][1] = coords[i * 3 + 1];
          max[2][2] = coords[i * 3 + 2];
        }
      }
    }
  }

  /**
   * Without forceRebuild it returns once any tree array exists, or else handles only the neutral
   * frame; with forceRebuild it returns only when the array already has one entry per frame, or
   * else handles every frame. When loadBsp succeeds, the existing nodes only get new vertex lists;
   * otherwise the trees are built and then saved.
   */
  protected void buildFlatTree(boolean forceRebuild) {
    int frames = getFrameCount();
    if (faceVertices == null) {
      return;
    }
    if (!forceRebuild) {
      if (bspNodes != null) {
        return;
      }
    } else {
      if (bspNodes != null && bspNodes.length == frames) {
        return;
      }
    }
    int numFaces = getFaceCount();
    boolean loaded = loadBsp();
    if (!loaded) {
      bspNodes = new BSPFlatTreeNode[frames];
      DebugLog.debugPrint("Generating bsp for all " + frames + " frames of skin " + getID() + " Memory before: " + Runtime.getRuntime().totalMemory());
    }
    int startFrame, endFrame;
    if (forceRebuild) {
      startFrame = 0;
      endFrame = frames;
    } else {
      startFrame = getNeutralFrame();
      endFrame = startFrame + 1;
    }

    for (int k = startFrame; k < endFrame; k++) {
      if (getVertexCoords() == null || getVertexCoords(k) == null) {
        bspNodes[k] = null;
      } else {
        // Sized for triangles: nine floats per face, and one faceIndexes entry per face vertex.
        float[] normalizedVertices = new float[numFaces * 3 * 3];
        short[] faceIndexes = new short[numFaces * 3];
        int faceIndex = 0;
        for (int j = 0; j < faceVertices.length; j++) {
          for (int i = 0; i < faceVertices[j].length; i++) {
            // faceIndex counts floats, so faceIndex / 3 is the running vertex number; for example,
            // the second vertex of face 0 stores 0 at slot 1.
            faceIndexes[faceIndex / 3] = (short) j;
            normalizedVertices[faceIndex++] = getVertexCoords(k)[faceVertices[j][i] * 3];
            normalizedVertices[faceIndex++] = getVertexCoords(k)[faceVertices[j][i] * 3 + 1];
            normalizedVertices[faceIndex++] = getVertexCoords(k)[faceVertices[j][i] * 3 + 2];
          }
        }


        if (!loaded) {
          bspNodes[k] = buildBsp(normalizedVertices, faceIndexes);
        } else {
          bspNodes[k].setVertexList(normalizedVertices);
        }
      }
    }
    DebugLog.debugPrint("========> OUT " + System.currentTimeMillis());
    if (!loaded) {
      DebugLog.debugPrint("Done generating bsp for all " + frames + " frames of skin " + getID() + " Memory before: " + Runtime.getRuntime().totalMemory());
      saveBsp();
    }
  }


  public void scale(float factor) {
    if (vertexCoords == null) {
      return;
    }
    Matrix42 matrix = new Matrix42();
    matrix.scale(factor, factor, factor);
    matrix.transformFloats(vertexCoords, vertexCoords);
    skeleton.advance(factor);
    freezeBoneTransforms();
  }

  public void rotate(float x, float y, float z) {
    if (vertexCoords == null) {
      return;
    }
    Matrix42 matrix = new Matrix42();
    matrix.setRotationZYX((float) Math.toRadians(x), (float) Math.toRadians(y), (float) Math.toRadians(z));
    matrix.transformFloats(vertexCoords, vertexCoords);
    skeleton.rotate(x, y, z);
    freezeBoneTransforms();
  }

  public void translate(float x, float y, float z) {
    if (vertexCoords == null) {
      return;
    }
    Matrix42 matrix = new Matrix42();
    matrix.translate(x, y, z);
    matrix.transformFloats(vertexCoords, vertexCoords);
    skeleton.rotateBones(x, y, z);
    freezeBoneTransforms();
  }

  public int getVertexCount() {
    if (vertexCoords == null) {
      return 0;
    }
    return vertexCoords.length / 3;
  }

  /**
   * Entry i of glCoords becomes rest vertex glFaceVertexCoordsMap[i]; a map {2,0} gives
   * x2,y2,z2,x0,y0,z0. This is the only place glCoords is allocated.
   */
  public void fillGLVertexCoords() {
    if (vertexCoords == null) {
      return;
    }
    if (glCoords == null || glCoords.length != 3 * glFaceVertexCoordsMap.length) {
      glCoords = new float[3 * glFaceVertexCoordsMap.length];
    }
    for (int i = 0; i < glFaceVertexCoordsMap.length; i++) {
      int index = glFaceVertexCoordsMap[i];
      glCoords[i * 3 + 0] = vertexCoords[index * 3 + 0];
      glCoords[i * 3 + 1] = vertexCoords[index * 3 + 1];
      glCoords[i * 3 + 2] = vertexCoords[index * 3 + 2];
    }
  }

  /**
   * Applies the same mapping to skinned coordinates. It does nothing when either array is missing
   * or glCoords is too short, which leaves the earlier contents in place.
   */
  private void remapVertices(float[] frameCoords, float[] glCoords) {
    if (glCoords == null || glCoords.length < 3 * glFaceVertexCoordsMap.length) {
      return;
    }
    if (frameCoords == null) {
      return;
    }
    for (int i = 0; i < glFaceVertexCoordsMap.length; i++) {
      int index = glFaceVertexCoordsMap[i];
      glCoords[i * 3 + 0] = frameCoords[index * 3 + 0];
      glCoords[i * 3 + 1] = frameCoords[index * 3 + 1];
      glCoords[i * 3 + 2] = frameCoords[index * 3 + 2];
    }
  }

  /**
   * Uses the fallback frame, which is 1 in this class.
   */
  public float[] getGLVertexCoords() {
    remapVertices(getVertexCoords(getFallbackFrame()), glCoords);
    return glCoords;
  }

  public float[] getGLVertexCoords(int frame) {
    frameCoords = getVertexCoords(frame, frameCoords);
    remapVertices(frameCoords, glCoords);
    return glCoords;
  }


  /**
   * Builds the bone's local matrix as T * R, where R is the transposed quaternion matrix. Animated
   * values replace the bone's SRT defaults when present.
   */
  private void computeBoneMatrix(Bone bone, int frame, Matrix42 m) {
    m.setIdentity();

    getBoneTranslation(bone, frame, boneTranslation);
    m.setTranslation(boneTranslation[0], boneTranslation[1], boneTranslation[2]);

    getBoneRotation(bone, frame, boneRotation);
    boneRotation.toTransposedMatrix(rotationMatrix);
    m.setProduct(m, rotationMatrix);
  }

  /**
   * Walks from the bone toward the root, multiplying each parent's local matrix on the left, and
   * stops at the first bone whose rest pose is set, because that stored matrix already stands for
   * it and all its ancestors. For bone C under B under A, with only A cached, the result is
   * Rest(A)*L(B)*L(C). Caching it on the bone lets descendants stop here, and the pose factor
   * cancels the frame-0 hierarchy.
   */
  private void accumulateBoneMatrix(Bone bone, int frame, Matrix42 result) {
    result.setIdentity();
    accumulatedMatrix.setIdentity();
    Bone temp = bone;
    while (temp != null) {
      if (temp.isRestPoseSet()) {
        accumulatedMatrix.setProduct(temp.getRestPose(), accumulatedMatrix);
        break;
      } else {
        computeBoneMatrix(temp, frame, localMatrix);
        accumulatedMatrix.setProduct(localMatrix, accumulatedMatrix);
      }
      temp = temp.getParent();
    }

    bone.setRestPose(accumulatedMatrix);
    result.setProduct(accumulatedMatrix, bone.getPose());
  }


  /**
   * The animated translation is used only when the animation flags translation and returns a value
   * for this frame; otherwise the SRT translation applies.
   */
  private void getBoneTranslation(Bone bone, int frame, float[] result) {
    float tx = bone.getSRTTransform().getTranslation()[0];
    float ty = bone.getSRTTransform().getTranslation()[1];
    float tz = bone.getSRTTransform().getTranslation()[2];
    BoneAnimation anim = bone.getBoneAnimation();
    if (anim.isTranslation()) {
      float[] animTranslation = anim.getTranslation(frame);
      if (animTranslation != null) {
        tx = animTranslation[0];
        ty = animTranslation[1];
        tz = animTranslation[2];
      }
    }
    result[0] = tx;
    result[1] = ty;
    result[2] = tz;
  }

  /**
   * Copies the components so that result never aliases a quaternion stored in the bone or its
   * animation.
   */
  private void getBoneRotation(Bone bone, int frame, Quaternion result) {
    float rx = bone.getSRTTransform().getRotation().x;
    float ry = bone.getSRTTransform().getRotation().y;
    float rz = bone.getSRTTransform().getRotation().z;
    float rw = bone.getSRTTransform().getRotation().w;
    BoneAnimation anim = bone.getBoneAnimation();
    if (anim.isRotation()) {
      Quaternion animRotation = anim.getRotation(frame);
      if (animRotation != null) {
        rx = animRotation.x;
        ry = animRotation.y;
        rz = animRotation.z;
        rw = animRotation.w;
      }
    }
    result.x = rx;
    result.y = ry;
    result.z = rz;
    result.w = rw;
  }

  public boolean isFrameEmpty(int _index) {
    return false;
  }

  public void setVertexCoords(float[] vertexCoords) {
    this.vertexCoords = vertexCoords;
  }

  public float[] getVertexCoords() {
    return vertexCoords;
  }

  public float[] getVertexCoords(int frame) {
    frameCoords = getVertexCoords(frame, frameCoords);
    return frameCoords;
  }

  /**
   * Linear blend skinning: each vertex is the sum, over the bones that list it, of weight times
   * that bone's matrix applied to the rest position. A vertex weighted 0.25 and 0.75 to bones that
   * move it to (4,0,0) and (0,4,0) ends at (1,3,0). Vertices listed by no bone stay at the origin.
   * Throws IllegalStateException when a bone index has no bone.
   */
  public float[] getVertexCoords(int frame, float[] destCoords) {
    if (vertexCoords == null) {
      return null;
    }
    int numBones = getNumBones();
    if (destCoords == null || destCoords.length != vertexCoords.length) {
      destCoords = new float[vertexCoords.length];
    }
    // Cleared because contributions are added with +=, and a reused buffer still holds the
    // previous frame.
    for (int i = 0; i < destCoords.length; i++) {
      destCoords[i] = 0.0f;
    }
    skeleton.initBones();
    for (int i = 0; i < numBones; i++) {
      Bone bone = skeleton.find(i);
      if (bone == null) {
        throw new IllegalStateException("Bone " + i + " not found!");
      }
      // Bones without vertices or weights add nothing, so they skip the matrix work as well.
      if (bone.getVertices() == null || bone.getVertices().length == 0 || bone.getWeights() == null || bone.getWeights().length == 0) {
        continue;
      }
      // Compute the bone's animation matrix for the given frame
      accumulateBoneMatrix(bone, frame, boneMatrix);
      // Transform only affected vertices
      for (int j = 0; j < bone.getVertices().length; j++) {
        // Get vertex and its weight data
        int id = bone.getVertices()[j];
        // Weights run parallel to the vertex ids, so index j gives both.
        float weight = bone.getWeights()[j];
        int index = id * 3;
        // Transform it by bone animation matrix
        vertexTemp[0] = vertexCoords[index];
        vertexTemp[1] = vertexCoords[index + 1];
        vertexTemp[2] = vertexCoords[index + 2];
        boneMatrix.transformPoints(vertexTemp);
        // Add its proportional influence factor to the result
        destCoords[index + 0] += weight * vertexTemp[0];
        destCoords[index + 1] += weight * vertexTemp[1];
        destCoords[index + 2] += weight * vertexTemp[2];
      }
    }
    return destCoords;
  }

  public int getNumBones() {
    if (skeleton == null) {
      return 0;
    }
    return skeleton.getNumBones();
  }

  public void setSkeleton(Skeleton skel) {
    skeleton = skel;
  }

  /**
   * For each bone, multiplies the frame-0 local matrices from the root down to the bone, inverts
   * the product and stores it as the pose. At frame 0, skinning then uses that product times its
   * inverse, the identity, and keeps the rest vertices in place. Bone state is updated even when
   * there is no geometry.
   */
  public void freezeBoneTransforms() {
    if (skeleton == null) {
      return;
    }
    skeleton.updateBones();
    if (vertexCoords == null) {
      return;
    }
    int nb = getNumBones();
    for (int i = 0; i < nb; i++) {
      Bone bone = skeleton.find(i);
      // Accumulate matrix hierarchy
      float[] trans = new float[3];
      Matrix42 accum = new Matrix42();
      Bone tempBone = bone;
      // The parent goes on the left at each step, giving L(root)*...*L(bone).
      while (tempBone != null) {
        computeBoneMatrix(tempBone, 0, boneMatrix);
        accum.setProduct(boneMatrix, accum);
        tempBone = tempBone.getParent();
      }
      // Invert it and save as pose matrix
      accum.invert();
      bone.setPose(accum);
    }
  }

  /**
   * max ends as the highest used frame index, so the skeleton keeps max + 1 frames; if no frame is
   * used this is 1.
   */
  public void compactFrames() {
    int max = 0;
    for (int i = 0; i < getFrameCount(); i++) {
      if (!isFrameUsed(i)) {
        removeFrame(i);
      } else {
        max = i;
      }
    }
    skeleton.reduceFrames(max + 1);
  }

  private void removeFrame(int index) {
    skeleton.setFrame(index);
  }

  /**
   * Layout: base data, version short, float count int, rest floats, skeleton, default FPS short,
   * sequence count short (0 when there are none), then each sequence. read expects exactly this
   * order.
   */
  public void write(DataOutputStream out) throws IOException {
    super.write(out);
    out.writeShort(skinVersion);
    out.writeInt(vertexCoords.length);
    for (int i = 0; i < vertexCoords.length; i++) {
      out.writeFloat(vertexCoords[i]);
    }
    skeleton.write(out);
    out.writeShort(getDefaultFPS());
    if (sequences == null) {
      out.writeShort(0);
    } else {
      out.writeShort(sequences.length);
      for (int j = 0; j < sequences.length; j++) {
        sequences[j].write(out);
      }
    }
  }

  /**
   * A version mismatch returns after the version short, leaving the rest of the stream unread and
   * all fields unchanged. An existing skeleton is reused. A zero sequence count keeps the previous
   * sequences array.
   */
  public void read(DataInputStream in) throws IOException {
    super.read(in);
    short version = in.readShort();
    if (version != skinVersion) {
      DebugLog.warn("Unsupported skin version " + version + ". Aborting...");
      return;
    }
    int length = in.readInt();
    vertexCoords = new float[length];
    for (int i = 0; i < vertexCoords.length; i++) {
      vertexCoords[i] = in.readFloat();
    }
    if (skeleton == null) {
      skeleton = new Skeleton();
    }
    skeleton.read(in);
    setDefaultFPS(in.readShort());
    short numSequences = in.readShort();
    if (numSequences > 0) {
      sequences = new AnimationSequence[numSequences];
      for (int i = 0; i < numSequences; i++) {
        sequences[i] = new AnimationSequence();
        sequences[i].read(in);
        // Velocity and duration depend on the FPS just read, which is why setDefaultFPS comes
        // before the sequences.
        sequences[i].computeVelocity(getDefaultFPS());
        sequences[i].computeDuration(getDefaultFPS());
      }
    }
    // Rebuilds the pose matrices so they match the loaded vertices and skeleton.
    freezeBoneTransforms();
  }

  /**
   * Comes from the skeleton's last frame index, and is 0 when there are no vertices or no
   * skeleton.
   */
  public int getFrameCount() {
    if (vertexCoords == null) {
      return 0;
    }
    if (skeleton == null) {
      return 0;
    }
    return skeleton.getLastFrameIndex();
  }

  protected int getFallbackFrame() {
    return 1;
  }

}
