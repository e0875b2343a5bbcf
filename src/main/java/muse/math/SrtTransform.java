package muse.math;

/**
 * This class stores three transforms that can be used to transform an object
 * in 3-space. The three transforms - a scale transform (a float array with
 * three entries for the x, y, and z scaling factors), a rotation transform
 * (a Quaternion object), and a translation transform (a float array with 
 * three entries for the x, y, and z translation values) - are defined
 * separately.
 * <p>
 * Each of the transforms can be modified externally. The
 * methods provided in this class can be used in a certain order to apply
 * transformations in a desired order. For example, to scale, rotate, 
 * and translate:
 * <pre>
 *   SrtTransform inTransform, outTransform;
 * 
 *   outTransform = new SrtTransform(inTransform);
 *   float[] translation = outTransform.getTranslation();
 *   translation[0] += &lt;something&gt;;
 *   translation[1] += &lt;something&gt;;
 *   translation[2] += &lt;something&gt;;
 *   Quaternion rotation = outTransform.getRotation();
 *   rotation.setEulerXYZ(...);
 *   float[] scale = outTransform.getScale();
 *   scale[0] += ...
 *   ...   
 * </pre>
 * <p>
 * This class also provides a simple <code>applyTo(Matrix42)</code> method that can
 * be used to get a transformation matrix which can then be used e.g. in graphics
 * rendering functions.
 */
public class SrtTransform {
  /** Scaling array. */
  private final float[] scale = new float[3];
  /** Rotation. */
  private final Quaternion rotation = new Quaternion();
  /** Translation array. */
  private final float[] translation = new float[3];
  private Matrix42 matrix = new Matrix42();
  
  /**
   * Default constructor.
   */
  public SrtTransform() {
    // Fields start at zero, so without this the default scale would be (0, 0, 0) and collapse
    // every point.
    reset();
  }

  /**
   * Constructor.
   * 
   * @param tCopy SrtTransform to copy.
   */
  public SrtTransform(SrtTransform tCopy) {
    set(tCopy);
  }
  
  /**
   * Reset transform to no change. Translation and rotation are set to zero,
   * and scaling is reset to unity.
   */
  public void reset() {
    scale[0] = 1.0f;
    scale[1] = 1.0f;
    scale[2] = 1.0f;
    rotation.setIdentity();
    translation[0] = 0.0f;
    translation[1] = 0.0f;
    translation[2] = 0.0f;
  }
  
  /**
   * Copies given transform into self. After calling this method,
   * the current transform contents will be exactly those of the
   * passed in SrtTransform.
   *  
   * @param t Source SrtTransform to copy.
   */
  public void set(SrtTransform t) {
    // Copies component by component so each transform keeps its own arrays. getScale and
    // getTranslation hand out those arrays, and sharing them would let edits to one transform show
    // up in the other.
    scale[0] = t.scale[0]; 
    scale[1] = t.scale[1]; 
    scale[2] = t.scale[2];
    rotation.set(t.rotation);
    translation[0] = t.translation[0]; 
    translation[1] = t.translation[1]; 
    translation[2] = t.translation[2];
  }
  
  
  /**
   * Getter for rotation transform.
   * 
   * @return The rotation.
   */
  public Quaternion getRotation() {return rotation;}

  /**
   * Setter for rotation.
   * 
   * @param q The value to set.
   */
  public void setRotation(Quaternion q) {
    // Components are copied, so later changes to q do not reach this transform, and a Quaternion
    // obtained earlier from getRotation stays attached to it.
    rotation.x = q.x;
    rotation.y = q.y;
    rotation.z = q.z;
    rotation.w = q.w;
  }
  
  /**
   * Setter for rotation.
   * 
   * @param angles The values to set.
   */
  public void setRotationAngles(float[] angles) {
      rotation.setEulerXYZ(angles[0], angles[1], angles[2]);
  }
  
  /**
   * Getter for scale transform.
   * 
   * @return The scale.
   */
  public float[] getScale() {return scale;}

  /**
   * Setter for scale.
   * 
   * @param s The values to set.
   */
  public void setScale(float[] s) {
    scale[0] = s[0];
    scale[1] = s[1];
    scale[2] = s[2];
  }

  /**
   * Scales all scale values by given scale factor.
   * 
   * @param s The scale factor
   */
  public void scaleBy(float s) {
    // Multiplies the current factors, e.g. (2, 1, 0.5) scaled by 2 gives (4, 2, 1). A factor of 0
    // cannot be undone by a later call.
    scale[0] *= s;
    scale[1] *= s;
    scale[2] *= s;
  }

  /**
   * Getter for translation transform.
   * 
   * @return The translation.
   */
  public float[] getTranslation() {return translation;}

  /**
   * Setter for translation.
   * 
   * @param trans The values to set.
   */
  public void setTranslation(float[] trans) {
    translation[0] = trans[0];
    translation[1] = trans[1];
    translation[2] = trans[2];
  }
  
  /**
   * Translates current translation transform by given x-, y-, and z-translations.
   */
  public void translate(float dx, float dy, float dz) {
    translation[0] += dx;
    translation[1] += dy;
    translation[2] += dz;
  }
  
  /**
   * The given Matrix42 is modified to contain the transformation represented
   * by this transform.
   * @param m	The matrix to set its transformations to.
   */
  public void applyTo(Matrix42 m) {
    // m is overwritten rather than combined with its earlier content, so pass a scratch matrix if
    // the old value is still needed.
    m.setIdentity();

    // Create the working matrix.
    Matrix42 m2 = new Matrix42();
    m2.setIdentity();

    // Translation ...
    m2.setTranslation(translation[0], translation[1], translation[2]);
    // Products accumulate onto m in the order translation, rotation, then the scale step.
    // Reordering these blocks changes the resulting matrix, because matrix products do not
    // commute.
    m.multiply(m2);

    // Rotation ...
    rotation.toTransposedMatrix(m2);
    m.multiply(m2);

    // Scaling ...
    m2.setIdentity();
    m2.scale(scale[0], scale[1], scale[2]);
    m.multiply(m2);
  }
  
  /**
   * Returns a string representation of the object.
   */
  public String toString() {
    StringBuffer str = new StringBuffer();

    str.append("SRTTransform\n");
    str.append("\tscale x=" + scale[0] + " y=" + scale[1] + " z=" + scale[2]
	       + "\n");
    str.append("\trotation =" + rotation);
    str.append("\ttranslation x=" + translation[0] + " y=" + translation[1]
	       + " z=" + translation[2] + "\n");

    return str.toString();
  }
}
