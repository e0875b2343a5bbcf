package muse.editor.ui;

import muse.math.Vector3;

/**
 * Pose: a point in space together with a projected point that lies a given radius away from it,
 * rotated by the alpha and theta angles.
 */
public class Pose {

  /**
   * Indices into the three-element position, projected and angles arrays.
   */
  private final int AXIS_X = 0;
  private final int AXIS_Y = 1;
  private final int AXIS_Z = 2;

  public static final int MODE_ABSOLUTE = 0;

  public static final int MODE_RELATIVE = 1;

  public static final int MODE_CUSTOM = 2;

  public static final int FLAG_CENTERED = 4;

  private float position[];
  private float radius;
  private float theta, alpha;
  private float projected[];
  private float angles[];
  /**
   * Single scratch array returned by getPosition, getProjected, getTarget and getOffset, so every
   * such call overwrites what an earlier one returned.
   */
  private float buffer[];

  private Vector3 transform;
  private Vector3 offsetTransform;

  private FloatSetter listener;

  /**
   * Default empty constructor.
   */
  public Pose() {
    reset();
  }

  /**
   * Implements essential initialization code.
   */
  public void reset() {
    // Fresh arrays are allocated, so arrays returned before a reset no longer track this pose.
    position = new float[3];
    transform = new Vector3();
    offsetTransform = new Vector3();
    projected = new float[3];
    angles = new float[3];
    buffer = new float[3];
    theta = alpha = radius = 0.0f;
  }

  /**
   * Sets a listener that receives the radius whenever it changes.
   * @param listener FloatSetter object to notify.
   */
  public void setListener(FloatSetter listener) {
    this.listener = listener;
  }

  /**
   * Returns position data in a shared buffer.
   * @return position float array.
   */
  public float[] getPosition() {
    // Callers that need to keep the value past another getter call should use copyPosition
    // instead.
    buffer[0] = position[0];
    buffer[1] = position[1];
    buffer[2] = position[2];
    return buffer;
  }

  /**
   * Copies position data into destination param.
   * @param dest destination float array; must be valid (i.e., NOT NULL) to allow copy.
   * @return position float array.
   */
  public float[] copyPosition(float[] dest) {
    dest[0] = position[0];
    dest[1] = position[1];
    dest[2] = position[2];
    return dest;
  }

  /**
   * Returns projected data in a shared buffer.
   * @return projected float array.
   */
  public float[] getProjected() {
    buffer[0] = projected[0];
    buffer[1] = projected[1];
    buffer[2] = projected[2];
    return buffer;
  }

  /**
   * Copies projected data into destination param.
   * @param dest destination float array; must be valid (i.e., NOT NULL) to allow copy.
   * @return projected float array.
   */
  public float[] copyProjected(float[] dest) {
    dest[0] = projected[0];
    dest[1] = projected[1];
    dest[2] = projected[2];
    return dest;
  }

  /**
   * Returns target data (alpha, theta, 0) in a shared buffer.
   * @return target float array.
   */
  public float[] getTarget() {
    buffer[0] = angles[0];
    buffer[1] = angles[1];
    buffer[2] = angles[2];
    return buffer;
  }

  /**
   * Copies target data into destination param.
   * @param dest destination float array; must be valid (i.e., NOT NULL) to allow copy.
   * @return target float array.
   */
  public float[] copyTarget(float[] dest) {
    dest[0] = angles[0];
    dest[1] = angles[1];
    dest[2] = angles[2];
    return dest;
  }

  /**
   * Sets alpha and theta angles directly. Changes to the pose's projected and
   * target values will then be updated.
   * @param alpha new alpha (x-axis) angle.
   * @param theta new theta (y-axis) angle.
   */
  public void setAlphaTheta(float alpha, float theta) {
    this.alpha = alpha;
    this.theta = theta;
    updateProjection();
  }

  /**
   * Adds angles to alpha and theta depending on specified values. Changes to the
   * pose's projected and target values will then be updated.
   * @param dAlpha alpha (x-axis) change angle.
   * @param dTheta theta (y-axis) change angle.
   */
  public void addAlphaTheta(float dAlpha, float dTheta) {
    alpha += dAlpha;
    theta += dTheta;
    updateProjection();
  }

  /**
   * Sets position (i.e., center) of pose to specified values.
   * @param values new position data.
   */
  public void setPosition(float[] values) {
    position[0] = values[0];
    position[1] = values[1];
    position[2] = values[2];
    updateProjection();
  }

  /**
   * Moves position (i.e., center) of pose using relative rotations.
   * @param x x-axis translation.
   * @param y y-axis translation.
   * @param z z-axis translation.
   * @param centered if true, only theta is used to rotate the translation.
   */
  public void moveBy(float x, float y, float z, boolean centered) {
    offsetTransform.set(
      (float)(x * 1.0), (float)(y * 1.0), (float)(z * 1.0));
    // With centered set, alpha is ignored and the step is turned by theta alone.
    if(centered == true) offsetTransform.rotateByAngles(0.0f, theta, 0.0f);
    else offsetTransform.rotateByAngles(alpha, theta, 0.0f);
    // The offset is applied before the projection is recomputed, so projected moves with the
    // position.
    position[0] += offsetTransform.getX();
    position[1] += offsetTransform.getY();
    position[2] += offsetTransform.getZ();
    updateProjection();
  }

  /**
   * Moves position (i.e., center) of pose using relative rotations.
   * @param x x-axis translation.
   * @param y y-axis translation.
   * @param z z-axis translation.
   */
  public void moveBy(float x, float y, float z) {
    moveBy(x, y, z, false);
  }

  /**
   * Sets the distance of the projected point from the position.  Also updates listener if any.
   * @param radius non-normalized distance in 3D format.
   */
  public void setRadius(float radius) {
    // Unlike scaleRadius, no lower bound is applied here.
    this.radius = radius;
    updateProjection();
    if(listener != null) listener.setValue(radius);
  }

  /**
   * Returns radius value.
   * @return float radius value.
   */
  public float getRadius() { return radius; }

  /**
   * Scales radius exponentially; the radius never drops below 1.0.
   * @param dR delta radius value.
   */
  public void scaleRadius(float dR) {
    // The radius is multiplied by e^(dR/100): dR = 100 multiplies it by about 2.718, and dR = -100
    // divides it by the same. A radius of 0 gives log = -infinity and exp = 0, which is then
    // clamped to 1.0.
    radius = (float)Math.exp(Math.log(radius) + (dR / 100.0f));
    if(radius < 1.0f) radius = 1.0f;
    updateProjection();
    if(listener != null) listener.setValue(radius);
  }

  /**
   * Updates projection position and stores angle data.
   */
  private void updateProjection() {
    // Every setter ends here, so projected, angles and transform always reflect the latest
    // position, radius and angles.
    transform.set(0.0f, 0.0f, radius);
    transform.rotateByAngles(alpha, theta, 0.0f);
    projected[AXIS_X] = position[AXIS_X] + transform.getX();
    projected[AXIS_Y] = position[AXIS_Y] + transform.getY();
    projected[AXIS_Z] = position[AXIS_Z] + transform.getZ();
    angles[AXIS_X] = alpha;
    angles[AXIS_Y] = theta;
    // The third angle is always zero.
    angles[AXIS_Z] = 0.0f;
  }

  /**
   * Returns difference between position and projected values in an array of position data.
   * @return float array containing offset values.
   */
  public final float[] getOffset() {
    // transform holds projected minus position from the last update, and it lives in the same
    // shared buffer as the other getters.
    buffer[0] = transform.getX();
    buffer[1] = transform.getY();
    buffer[2] = transform.getZ();
    return buffer;
  }

  /**
   * Returns string containing representation of current pose.
   * @return string representation.
   */
  public String toString() {
    return new StringBuffer()
      .append("c=")
      .append(position[AXIS_X]).append(",").append(position[AXIS_Y]).append(",").append(position[AXIS_Z])
      .append(" r=").append(radius)
      .append(" alpha=").append(alpha)
      .append(" theta=").append(theta)
      .append(" p=")
      .append(projected[AXIS_X]).append(",").append(projected[AXIS_Y]).append(",").append(projected[AXIS_Z])
      .append(" r=")
      .append(angles[AXIS_X]).append(",").append(angles[AXIS_Y])
      .toString();
  }

}
