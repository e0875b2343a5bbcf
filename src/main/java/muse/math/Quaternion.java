/*
 * Holds a rotation as a quaternion (x, y, z, w) and converts between it, axis-angle input, Euler
 * angles and a Matrix42. Rotations are composed with setProduct, which renormalizes its result.
 * The Euler setters build one axis rotation per angle in lazily created scratch quaternions and
 * multiply them, and transform goes back to Euler angles through a lazily created matrix. Those
 * scratch objects belong to the instance, so concurrent calls on one instance share them.
 */
package muse.math;

public class Quaternion {
    private static final double EPSILON = 1.0E-6;
    private static final int X_INDEX = 0;
    private static final int Y_INDEX = 1;
    private static final int Z_INDEX = 2;
    private static final int W_INDEX = 3;
    /**
     * Starting w at 1 with x, y and z at 0 makes a new instance the identity rotation.
     */
    public float w = 1.0f;
    public float x;
    public float y;
    public float z;
    private Quaternion eulerScratch1;
    private Quaternion eulerScratch2;
    private Quaternion eulerScratch3;
    private Matrix42 matrix;
    
    public void setIdentity() {
        this.x = 0.0f;
        this.y = 0.0f;
        this.z = 0.0f;
        this.w = 1.0f;
    }
    
    public void set(final Quaternion other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
        this.w = other.w;
    }
    
    /**
     * Fills the rotation part from doubled components (x2 = 2x and so on) with the unit-quaternion
     * formulas and sets the last row and column to 0 0 0 1; the identity quaternion yields the
     * identity matrix, and the formulas give a pure rotation only for unit-length input, which
     * setProduct maintains.
     */
    public void toMatrix(final Matrix42 matrix) {
        final float x2 = this.x + this.x;
        final float y2 = this.y + this.y;
        final float z2 = this.z + this.z;
        final float xx = this.x * x2;
        final float xy = this.x * y2;
        final float xz = this.x * z2;
        final float yy = this.y * y2;
        final float yz = this.y * z2;
        final float zz = this.z * z2;
        final float wx = this.w * x2;
        final float wy = this.w * y2;
        final float wz = this.w * z2;
        matrix.m00 = 1.0f - (yy + zz);
        matrix.m01 = xy - wz;
        matrix.m02 = xz + wy;
        matrix.m03 = 0.0f;
        matrix.m10 = xy + wz;
        matrix.m11 = 1.0f - (xx + zz);
        matrix.m12 = yz - wx;
        matrix.m13 = 0.0f;
        matrix.m20 = xz - wy;
        matrix.m21 = yz + wx;
        matrix.m22 = 1.0f - (xx + yy);
        matrix.m23 = 0.0f;
        matrix.m30 = 0.0f;
        matrix.m31 = 0.0f;
        matrix.m32 = 0.0f;
        matrix.m33 = 1.0f;
    }
    
    public void toTransposedMatrix(final Matrix42 matrix) {
        final float x2 = this.x + this.x;
        final float y2 = this.y + this.y;
        final float z2 = this.z + this.z;
        final float xx = this.x * x2;
        final float xy = this.x * y2;
        final float xz = this.x * z2;
        final float yy = this.y * y2;
        final float yz = this.y * z2;
        final float zz = this.z * z2;
        final float wx = this.w * x2;
        final float wy = this.w * y2;
        final float wz = this.w * z2;
        matrix.m00 = 1.0f - (yy + zz);
        matrix.m01 = xy - wz;
        matrix.m02 = xz + wy;
        matrix.m03 = 0.0f;
        matrix.m10 = xy + wz;
        matrix.m11 = 1.0f - (xx + zz);
        matrix.m12 = yz - wx;
        matrix.m13 = 0.0f;
        matrix.m20 = xz - wy;
        matrix.m21 = yz + wx;
        matrix.m22 = 1.0f - (xx + yy);
        matrix.m23 = 0.0f;
        matrix.m30 = 0.0f;
        matrix.m31 = 0.0f;
        matrix.m32 = 0.0f;
        matrix.m33 = 1.0f;
    }
    
    // angle is in degrees; the axis is normalized before use
    public void setAxisAngle(final float angle, double x, double y, double z) {
        // A zero-length axis leaves the scale at 0, so x, y and z become 0 and only w =
        // cos(angle/2) is set. Example: 90 degrees about (0, 0, 2) normalizes to (0, 0, 1) and
        // gives z = w ≈ 0.7071.
        final double lengthSquared = x * x + y * y + z * z;
        double length = 0.0;
        if (lengthSquared > 0.0) {
            length = 1.0 / Math.sqrt(lengthSquared);
        }
        x *= length;
        y *= length;
        z *= length;
        // length is reused here to hold sin(angle/2), the factor applied to the unit axis.
        length = Math.sin(Math.toRadians(angle) / 2.0);
        final double w = Math.cos(Math.toRadians(angle) / 2.0);
        this.x = (float)(length * x);
        this.y = (float)(length * y);
        this.z = (float)(length * z);
        this.w = (float)w;
    }
    
    public void setEulerAngles(final float[] values) {
        // values[0], values[1] and values[2] are the X, Y and Z rotations in degrees.
        this.setEulerYXZ(values[0], values[1], values[2]);
    }
    
    public void setEulerYXZ(final float rotationX, final float rotationY, final float rotationZ) {
        if (this.eulerScratch1 == null) {
            this.eulerScratch1 = new Quaternion();
            this.eulerScratch2 = new Quaternion();
            this.eulerScratch3 = new Quaternion();
        }
        this.eulerScratch1.setAxisAngle(rotationY, 0.0, 1.0, 0.0);
        this.eulerScratch2.setAxisAngle(rotationX, 1.0, 0.0, 0.0);
        this.eulerScratch3.setAxisAngle(rotationZ, 0.0, 0.0, 1.0);
        // Composes Y·X·Z; the second call may pass this as an operand because setProduct reads
        // both inputs into locals before writing.
        this.setProduct(this.eulerScratch1, this.eulerScratch2);
        this.setProduct(this, this.eulerScratch3);
    }
    
    public void setEulerXYZ(final float rotationX, final float rotationY, final float rotationZ) {
        if (this.eulerScratch1 == null) {
            this.eulerScratch1 = new Quaternion();
            this.eulerScratch2 = new Quaternion();
            this.eulerScratch3 = new Quaternion();
        }
        this.eulerScratch1.setAxisAngle(rotationX, 1.0, 0.0, 0.0);
        this.eulerScratch2.setAxisAngle(rotationY, 0.0, 1.0, 0.0);
        this.eulerScratch3.setAxisAngle(rotationZ, 0.0, 0.0, 1.0);
        // Composes Z·Y·X, so the multiplication order is the reverse of the letters in the method
        // name.
        this.setProduct(this.eulerScratch3, this.eulerScratch2);
        this.setProduct(this, this.eulerScratch1);
    }
    
    public void normalize() {
        final float d = this.x * this.x + this.y * this.y + this.z * this.z + this.w * this.w;
        float scale;
        // A zero quaternion keeps scale 1 and stays zero instead of dividing by zero.
        if (d > 0.0) {
            scale = (float)(1.0 / Math.sqrt(d));
        }
        else {
            scale = 1.0f;
        }
        this.x *= scale;
        this.y *= scale;
        this.z *= scale;
        this.w *= scale;
    }
    
    public void multiply(final Quaternion rotation) {
        // Right-multiplies: this becomes this · rotation.
        this.setProduct(this, rotation);
    }
    
    public void setProduct(final Quaternion rotation1, final Quaternion rotation2) {
        // Hamilton product rotation1 · rotation2, computed into locals first so either argument
        // may be this.
        final float x = rotation1.w * rotation2.x + rotation1.x * rotation2.w + rotation1.y * rotation2.z - rotation1.z * rotation2.y;
        final float y = rotation1.w * rotation2.y + rotation1.y * rotation2.w + rotation1.z * rotation2.x - rotation1.x * rotation2.z;
        final float z = rotation1.w * rotation2.z + rotation1.z * rotation2.w + rotation1.x * rotation2.y - rotation1.y * rotation2.x;
        final float w = rotation1.w * rotation2.w - rotation1.x * rotation2.x - rotation1.y * rotation2.y - rotation1.z * rotation2.z;
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        // Renormalizing after every product keeps float drift from building up over repeated
        // composition.
        this.normalize();
    }
    
    public void slerp(final Quaternion start, final Quaternion end, final float t) {
        double omega = start.x * end.x + start.y * end.y + start.z * end.z + start.w * end.w;
        // A negative dot product means the two are more than 90 degrees apart in 4D; negating end,
        // which encodes the same rotation, makes the interpolation take the shorter arc.
        if (omega < 0.0) {
            omega = -omega;
            this.x = -end.x;
            this.y = -end.y;
            this.z = -end.z;
            this.w = -end.w;
        }
        else {
            this.x = end.x;
            this.y = end.y;
            this.z = end.z;
            this.w = end.w;
        }
        double startFactor;
        double endFactor;
        // When the dot is within 1e-6 of 1, the angle is near zero and sin(omega) would be tiny,
        // so linear weights are used instead. Example: dot 0 gives omega = π/2 and sin(omega) = 1,
        // and at t = 0.5 both weights are sin(π/4) ≈ 0.7071.
        if (1.0 - omega > 1.0E-6) {
            omega = Math.acos(omega);
            final double sinOmega = Math.sin(omega);
            final double sinStart = Math.sin((1.0 - t) * omega);
            final double sinEnd = Math.sin(t * omega);
            startFactor = sinStart / sinOmega;
            endFactor = sinEnd / sinOmega;
        }
        else {
            startFactor = 1.0 - t;
            endFactor = t;
        }
        // this still holds the possibly negated end here, so it serves as the end operand.
        this.x = (float)(startFactor * start.x + endFactor * this.x);
        this.y = (float)(startFactor * start.y + endFactor * this.y);
        this.z = (float)(startFactor * start.z + endFactor * this.z);
        this.w = (float)(startFactor * start.w + endFactor * this.w);
    }
    
    public void transform(final float[] euler) {
        // The matrix is created once and reused on later calls.
        if (this.matrix == null) {
            this.matrix = new Matrix42();
        }
        this.toMatrix(this.matrix);
        this.matrix.getEulerAngles(euler);
    }
    
    public String toString() {
        // Prints w first, then the vector part in parentheses.
        return new StringBuffer().append("[ ").append(this.w).append(", ( ").append(this.x).append(", ").append(this.y).append(", ").append(this.z).append(" ) ]").toString();
    }
    
    public boolean equals(final Object object) {
        if (!(object instanceof Quaternion)) {
            return false;
        }
        final Quaternion other = (Quaternion)object;
        // Compares each component within 1e-6, so a quaternion and its negation, which encode the
        // same rotation, compare unequal.
        return Math.abs(this.x - other.x) < 1.0E-6 && Math.abs(this.y - other.y) < 1.0E-6 && Math.abs(this.z - other.z) < 1.0E-6 && Math.abs(this.w - other.w) < 1.0E-6;
    }
}
