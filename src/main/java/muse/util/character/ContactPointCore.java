package muse.util.character;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.math.Matrix42;
import muse.math.Quaternion;
import muse.math.Vector3;

/**
 * <p>Use {@link #processVertices} to process your vertices. The
 * {@link #setCoreRotation} and {@link #setCoreTranslation} methods can be
 * used to change the final result.
 */
public class ContactPointCore {

  /**
   * Each contact point is a triangle of three mesh vertices. Per frame it stores the centroid and
   * a rotation in degrees derived from the face normal. write() puts the version first, and read()
   * reads nothing further when it differs.
   */
  public final static short version = 0x101;
  
  private final static int STATE_NONE = 0;
  private final static int STATE_VALID = 1;
  private final static int STATE_INVALID = 2;
  
  /**
   * transient only affects Java's built-in serialization; these fields are persisted by write()
   * and read().
   */
  private transient String name;
  private transient short vertexIndices[];
  private transient boolean[] frameValid;

  public transient float coreTranslation[], coreRotation[];
  private transient float centers[][];
  public transient float rotation[][];
  public transient Quaternion quats[];
  private transient float sphereRadius;
  
  /**
   * Working data from processVertices; write() never stores it.
   */
  private float[][] vertexPositions;
  private float[][] frameNormals;
  
  // worker
  private float[] edgeA, edgeB;
  private float[] matrixBuffer;
  private Vector3 direction;
  private Matrix42 rotationTransform, transform;
  private Matrix42 frameTransform;
  
  /**
   * Create and initialize a ContactPointCore with the supplied name.
   *
   * The name will be cast to lower-case.
   */
  public ContactPointCore(String contactPointName) {
    name = contactPointName.toLowerCase();
  }

  /**
   * <b>SERIAL</b>
   */
  public ContactPointCore() {
  }

  public float[][] getCenter() {
    return centers;
  }

  /**
   * Get the name of this ContactPoint.
   */
  public String getName() {
    return name;
  }

  /**
   * Set the name of this ContactPoint.  The name will be cast to
   * lower-case.
   */
  public void setName(String contactPointName) {
    name = contactPointName.toLowerCase();
  }
  
  /**
   * Return the first valid frame of the contact point.
   */
  public int getFirstFrame() {
    // Returns 0 when no frame is valid, so frame 0 may itself be invalid.
    for (int i = 0; i < centers.length; i++)
      if (frameValid[i])
        return i;
    
    return 0;
  }
  
  /**
   * <p>Return the center of this ContactPoint.  If there is more than one
   * frame of animation then there is more than one center.  Thus
   * a frame reference must be specified, only one center is returned.
   */
  public void getCenter(int frame, float[] dest) {
    // An invalid frame leaves dest unchanged; a frame outside the array throws.
    if (frameValid[frame]) {
      dest[0] = centers[frame][0];
      dest[1] = centers[frame][1];
      dest[2] = centers[frame][2];
    }
  }

  public float getSphereRadius() {
    return sphereRadius;
  }

  public void setSphereRadius(float radius) {
    this.sphereRadius = radius;
  }

  /**
   * Return the rotation of this ContactPoint.  If there is more than one
   * frame of animation then there is more than one rotation.  Thus
   * a frame reference must be specified, only one rotation is returned.
   */
  public void getRotation(int frame, float[] dest) {
    if (frameValid[frame]) {
      dest[0] = rotation[frame][0];
      dest[1] = rotation[frame][1];
      dest[2] = rotation[frame][2];
    }
  }

  /**
   * Quaternions are built on first request and cached per frame. Returns null for an invalid
   * frame. allocateFrames and freeze drop the cache.
   */
  public Quaternion getRotationQuat(int frame) {
    if (frameValid[frame]) {      
      if (quats == null)
        quats = new Quaternion[rotation.length];
      
      if (quats[frame] == null) {
        quats[frame] = new Quaternion();
        quats[frame].setEulerAngles (rotation[frame]);
      }
      
      return quats[frame];
    }
    
    return null;
  }

  /**
   * Set the vertex indices for this ContactPoint.  The order in which
   * vertices are supplied determines the orientation of the ContactPoint.
   * The first vertex supplied will be last in the vertex order, the
   * last vertex supplied will be first in the vertex order.
   */
  public void setVertices(char indexA, char indexB, char indexC) {
    vertexIndices = new short[3];
    
    vertexIndices[0] = (short)indexC;
    vertexIndices[1] = (short)indexB;
    vertexIndices[2] = (short)indexA;
  }

  /**
   * Scratch objects are always renewed. Per-frame arrays are reallocated when their length differs
   * from frameCount, and the quaternion cache is always dropped.
   */
  private void allocateFrames(int frameCount) {
    edgeA = new float[3];
    edgeB = new float[3];
    matrixBuffer = new float[9];
    direction = new Vector3();
    rotationTransform = new Matrix42();
    transform = new Matrix42();
    
    if (vertexPositions == null
        || vertexPositions.length != frameCount) {
      vertexPositions = new float[frameCount][];
      centers = new float[frameCount][];
      frameNormals = new float[frameCount][];
      rotation = new float[frameCount][];
      frameValid = new boolean[frameCount];
      
      for (int i = 0; i < vertexPositions.length; i++) {
        vertexPositions[i] = new float[9];
        centers[i] = new float[3];
        frameNormals[i] = new float[3];
        rotation[i] = new float[3];
      }
    }
    quats = null;
  }
  
  /**
   * <p>Convert vertices to center and rotation values for this ContactPoint.
   * The order of the SINGLE frame vertex array should be:
   * vertex 1 x, vertex 1 y, vertex 1 z, vertex 2 x...
   */
  public void processVertices(float[] vertexPositions, Matrix42 transformMatrix) {
    // A single array is handled as a one-frame animation.
    int frameCount = vertexPositions.length;
    float[] matrixBuffer = new float[16];
    
    allocateFrames (1);
    processVertices (0, vertexPositions, transformMatrix);
  }

  /**
   * <p>Convert vertices to center and rotation values for this ContactPoint.
   * The order of the frame vertex array should be:
   * vertex 1 x, vertex 1 y, vertex 1 z, vertex 2 x...
   */
  public void processVertices(float[][] vertexData, Matrix42 transformMatrix) {
    int frameCount = vertexData.length;
    float[] matrixBuffer = new float[16];

    allocateFrames (frameCount);
    
    for (int i = 0; i < frameCount; i++) {
      processVertices (i, vertexData[i], transformMatrix);
    }
  }
  
  /**
   * Order matters: the rotation needs both the center and the normal of the same frame.
   */
  public void processVertices (int frame, float[] vertexPositions, Matrix42 transformMatrix) {
    loadFrameVertices (frame, vertexPositions, transformMatrix);
    computeCenter (frame);
    computeFrameNormal (frame);
    computeFrameRotation (frame);
  }
  
  /**
   * A null array marks the frame invalid, and the later steps skip it. Vertex i occupies elements
   * i*3 to i*3+2, so index 5 reads elements 15 to 17. The three points are transformed in place.
   */
  private void loadFrameVertices (int frame, float[] vertexData, Matrix42 transformMatrix) {
    
    if (vertexData == null) {
      frameValid[frame] = false;
      return;
    }
    
    frameValid[frame] = true;
    
    for (int j = 0; j < 3; j++) {
      int vertexIndex = vertexIndices[j] & 0xFFFF;
      
      vertexPositions[frame][j*3+0] = vertexData[vertexIndex*3+0];
      vertexPositions[frame][j*3+1] = vertexData[vertexIndex*3+1];
      vertexPositions[frame][j*3+2] = vertexData[vertexIndex*3+2];
    }
    
    transformMatrix.transformFloats (vertexPositions[frame], vertexPositions[frame]);
  }
  
  private void computeCenter (int frame) {
    
    if (frameValid[frame] == false) {
      return;
    }
    
    // set center points to zero
    centers[frame][0] = centers[frame][1] = centers[frame][2] = 0;

    // compute center
    for (int j = 0; j < 3; j++) {
      centers[frame][0] += vertexPositions[frame][j*3+0];
      centers[frame][1] += vertexPositions[frame][j*3+1];
      centers[frame][2] += vertexPositions[frame][j*3+2];
    }
    
    // Centroid example: (0,0,0), (3,0,0) and (0,3,0) give (1,1,0).
    centers[frame][0] /= 3;
    centers[frame][1] /= 3;
    centers[frame][2] /= 3;
  }
  
  private void computeFrameNormal (int frame) {
    if (frameValid[frame] == false) {
      return;
    }
    
    computeNormal (vertexPositions[frame] , frameNormals[frame]);
  }
  
  /**
   * The normal gives the first two angles. The vertices are then mapped into the frame's own space
   * by the inverse of rotation times center offset, plus a 90-degree turn. The negated Y angle of
   * the third vertex there becomes the third angle. Angles are in degrees, hence toRadians.
   */
  private void computeFrameRotation (int frame) {
    
    if (frameValid[frame] == false) {
      return;
    }
    
    direction.set (frameNormals[frame]);
    direction.toAngles (rotation[frame]);

    // set rotation
    rotationTransform.setIdentity();
    rotationTransform.setRotationZYX ((float) Math.toRadians (rotation[frame][0]), (float) Math.toRadians (rotation[frame][1]), (float) Math.toRadians (rotation[frame][2]));
    
    // combine with the center translation
    transform.setIdentity();
    transform.translate (centers[frame][0], centers[frame][1], centers[frame][2]);
    rotationTransform.multiply (transform);

    // invert last matrix and multiply to obtain "localized" coordinates
    transform.copyFrom (rotationTransform);
    transform.invert();
    
    rotationTransform.setRotationZYX ((float) Math.toRadians (90), 0, 0);
    transform.multiply (rotationTransform);
    
    transform.transformFloats (vertexPositions[frame], matrixBuffer);

    // get rotation from the third vertex, take the Y rotation as what is needed
    direction.set (matrixBuffer[6], matrixBuffer[7], matrixBuffer[8]);
    // edgeA is reused as scratch here; the normal computed from it is already stored.
    direction.toAngles (edgeA);
    
    rotation[frame][2] = -edgeA[1];
  }

  /**
   * Edges run from vertex 2 to vertex 1 and to vertex 0, and their cross product is normalized. A
   * degenerate triangle gives length 0 and NaN components.
   */
  private void computeNormal(float vertexData[], float normalData[]) {
    // first edge
    edgeA[0] = vertexData[3] - vertexData[6];
    edgeA[1] = vertexData[4] - vertexData[7];
    edgeA[2] = vertexData[5] - vertexData[8];

    // second edge 
    edgeB[0] = vertexData[0] - vertexData[6];
    edgeB[1] = vertexData[1] - vertexData[7];
    edgeB[2] = vertexData[2] - vertexData[8];
    
    // cross multiplication
    normalData[0] = edgeA[1] * edgeB[2] - edgeA[2] * edgeB[1];
    normalData[1] = edgeA[2] * edgeB[0] - edgeA[0] * edgeB[2];
    normalData[2] = edgeA[0] * edgeB[1] - edgeA[1] * edgeB[0];

    // normalize
    float length = (float) Math.sqrt(normalData[0] * normalData[0] + normalData[1] * normalData[1] + normalData[2] * normalData[2]);
    normalData[0] /= length;
    normalData[1] /= length;
    normalData[2] /= length;
  }
  
  /**
   * <p>Set the coreRotation of this vertex, default is no coreRotation (0,0,0).
   * The coreRotation is applied AFTER the vertices themselves are translated and rotated.
   */
  public void setCoreRotation (float rot[]) {
    
    // An all-zero rotation is stored as null, so freeze() and write() treat it as absent. The
    // values are copied, not kept by reference.
    if (rot[0] == 0 && rot[1] == 0 && rot[2] == 0)
      coreRotation = null;
    else {
      if (coreRotation == null)
        coreRotation = new float[3];
      
      coreRotation[0] = rot[0];
      coreRotation[1] = rot[1];
      coreRotation[2] = rot[2];
    }
  }
  
  /**
   * <p>Set the coreTranslation of this vertex, default is no coreTranslation (0,0,0).
   * The coreTranslation is applied AFTER the vertices themselves are translated and rotated.
   */
  public void setCoreTranslation (float pos[]) {
    
    // Same rule for translation: all zero means none.
    if (pos[0] == 0 && pos[1] == 0 && pos[2] == 0)
      coreTranslation = null;
    else {
      if (coreTranslation == null)
        coreTranslation = new float[3];
      
      coreTranslation[0] = pos[0];
      coreTranslation[1] = pos[1];
      coreTranslation[2] = pos[2];
    }
  }
  
  /**
   * <b>SERIAL WORKER</b>
   */
  public void freeze() {
    
    if (coreTranslation == null && coreRotation == null)
      return;
    
    if (frameTransform == null) {
      frameTransform = new Matrix42();
    }
    
    for (int i = 0; i < centers.length; i++) {
      if (frameValid[i]) {
        frameTransform.reset();
        frameTransform.translate (centers[i][0], centers[i][1], centers[i][2]);
        frameTransform.rotate    (rotation[i][1], 0, 1, 0);
        frameTransform.rotate    (rotation[i][0], 1, 0, 0);
        frameTransform.rotate    (rotation[i][2], 0, 0, 1);
        
        if (coreTranslation != null)
          frameTransform.translate (coreTranslation[0], coreTranslation[1], coreTranslation[2]);
        
        if (coreRotation != null) {
          frameTransform.rotate    (coreRotation[1], 0, 1, 0);
          frameTransform.rotate    (coreRotation[0], 1, 0, 0);
          frameTransform.rotate    (coreRotation[2], 0, 0, 1);
        }
        frameTransform.getEulerAngles (rotation[i]);
        frameTransform.getTranslation (centers[i]);
      }
    }
    
    coreTranslation = null;
    coreRotation = null;
    frameTransform = null;
    quats = null;
  }
  
  /**
   * <b>SERIAL</b>
   */
  public void write(DataOutputStream out) throws IOException {

    out.writeShort (version);

    out.writeUTF (name);
    out.writeShort (vertexIndices[0]);
    out.writeShort (vertexIndices[1]);
    out.writeShort (vertexIndices[2]);

    if (coreTranslation != null) {
      out.writeBoolean (true);
      out.writeFloat (coreTranslation[0]);
      out.writeFloat (coreTranslation[1]);
      out.writeFloat (coreTranslation[2]);
    } else {
      out.writeBoolean (false);
    }
    
    if (coreRotation != null) {
      out.writeBoolean (true);
      out.writeFloat (coreRotation[0]);
      out.writeFloat (coreRotation[1]);
      out.writeFloat (coreRotation[2]);
    } else {
      out.writeBoolean (false);
    }
    
    out.writeFloat (sphereRadius);
    // The frame count is written as a short, so at most 32767 frames fit.
    out.writeShort (frameValid.length);
    
    for (int i = 0; i < frameValid.length; i++) {
      out.writeBoolean (frameValid[i]);
      
      if (frameValid[i]) {
        out.writeFloat (centers[i][0]);
        out.writeFloat (centers[i][1]);
        out.writeFloat (centers[i][2]);
        out.writeFloat (rotation[i][0]);
        out.writeFloat (rotation[i][1]);
        out.writeFloat (rotation[i][2]);
      }
    }
  }

  /**
   * <b>SERIAL</b>
   */
  public void read (DataInputStream in) throws IOException {

    short readVersion = in.readShort();
    
    if (readVersion != version) {
      return;
    }
    
    name = in.readUTF();
    vertexIndices = new short[3];
    
    vertexIndices[0] = in.readShort();
    vertexIndices[1] = in.readShort();
    vertexIndices[2] = in.readShort();
    
    if (in.readBoolean()) {
      coreTranslation = new float[3];
      coreTranslation[0] = in.readFloat();
      coreTranslation[1] = in.readFloat();
      coreTranslation[2] = in.readFloat();
    }
    
    if (in.readBoolean()) {
      coreRotation = new float[3];
      coreRotation[0] = in.readFloat();
      coreRotation[1] = in.readFloat();
      coreRotation[2] = in.readFloat();
    }
    
    sphereRadius = in.readFloat();
    
    short frameCount = in.readShort();
    frameValid = new boolean[frameCount];
    
    centers = new float[frameCount][];
    rotation = new float[frameCount][];
    
    for (int i = 0; i < frameCount; i++) {
      frameValid[i] = in.readBoolean();
      
      if (frameValid[i]) {
        centers[i] = new float[3];
        centers[i][0] = in.readFloat();
        centers[i][1] = in.readFloat();
        centers[i][2] = in.readFloat();
        
        rotation[i] = new float[3];
        rotation[i][0] = in.readFloat();
        rotation[i][1] = in.readFloat();
        rotation[i][2] = in.readFloat();
      }
    }
  }
  
  /**
   * Cached quaternions, radius and working arrays are kept. Afterwards, methods that use the
   * cleared arrays throw NullPointerException.
   */
  public void unload() {
    vertexIndices = null;
    coreTranslation = coreRotation = null;
    centers = rotation = null;
    frameValid = null;
    name = null;
  }
}
