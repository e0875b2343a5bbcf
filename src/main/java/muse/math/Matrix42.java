package muse.math;

/**
 * 4x4 float matrix stored as named fields, mRC being row R, column C. Points are column vectors
 * multiplied on the right, so the translation sits in m03, m13 and m23. A new instance is the
 * identity.
 */
public class Matrix42 {

    public float m00 = 1;     // row 0
    public float m01 = 0;
    public float m02 = 0;
    public float m03 = 0;
    public float m10 = 0;     // row 1
    public float m11 = 1;
    public float m12 = 0;
    public float m13 = 0;
    public float m20 = 0;     // row 2
    public float m21 = 0;
    public float m22 = 1;
    public float m23 = 0;
    public float m30 = 0;     // row 3
    public float m31 = 0;
    public float m32 = 0;
    public float m33 = 1;

    private float spare;
    private static final double HALF_PI = Math.PI / 2.0d;

    private Matrix42 scratch;

    /** 
     * Converts the matrix to a new OpenGL-compatible column-major
     * array.
     */
    public final float[] toArray() {
        // Column-major layout, arr[4 * col + row]. The translation m03, m13, m23 lands at indices
        // 12, 13 and 14.
        float[] arr = new float[] { m00, m10, m20, m30,
            m01, m11, m21, m31,
            m02, m12, m22, m32,
            m03, m13, m23, m33 };
        return arr;
    }

    /** 
     * Writes the matrix data to an OpenGL-compatible column-major
     * array. This method avoids the creation of a new array
     * just to hold the matrix data and instead writes its data
     * into an array passed by reference.
     */
    public final void writeTo(final float[] arr) {
        // arr needs at least 16 entries. Only indices 0..15 are written, and anything beyond is
        // left as it was.
        arr[0] = m00;
        arr[1] = m10;
        arr[2] = m20;
        arr[3] = m30;

        arr[4] = m01;
        arr[5] = m11;
        arr[6] = m21;
        arr[7] = m31;

        arr[8] = m02;
        arr[9] = m12;
        arr[10] = m22;
        arr[11] = m32;

        arr[12] = m03;
        arr[13] = m13;
        arr[14] = m23;
        arr[15] = m33;
    }

    /**
     * Exact inverse of writeTo. It reads column-major arr[0..15].
     */
    public final void readFrom(final float[] arr) {
        m00 = arr[0];
        m10 = arr[1];
        m20 = arr[2];
        m30 = arr[3];

        m01 = arr[4];
        m11 = arr[5];
        m21 = arr[6];
        m31 = arr[7];

        m02 = arr[8];
        m12 = arr[9];
        m22 = arr[10];
        m32 = arr[11];

        m03 = arr[12];
        m13 = arr[13];
        m23 = arr[14];
        m33 = arr[15];
    }

    public String toString() {
        // Prints row by row, unlike the column-major order of toArray.
        final StringBuffer sb = new StringBuffer("[ [");
        sb.append(m00);
        sb.append(",");
        sb.append(m01);
        sb.append(",");
        sb.append(m02);
        sb.append(",");
        sb.append(m03);
        sb.append("]\n");

        sb.append("   ");
        sb.append(m10);
        sb.append(",");
        sb.append(m11);
        sb.append(",");
        sb.append(m12);
        sb.append(",");
        sb.append(m13);
        sb.append("]\n");

        sb.append("   ");
        sb.append(m20);
        sb.append(",");
        sb.append(m21);
        sb.append(",");
        sb.append(m22);
        sb.append(",");
        sb.append(m23);
        sb.append("]\n");

        sb.append("   ");
        sb.append(m30);
        sb.append(",");
        sb.append(m31);
        sb.append(",");
        sb.append(m32);
        sb.append(",");
        sb.append(m33);
        sb.append("] ]\n");
        return sb.toString();
    }

    public final void reset() {
        setIdentity();
    }

    public final void setIdentity() {
        m00 = 1;     // row 0
        m01 = 0;
        m02 = 0;
        m03 = 0;
        m10 = 0;     // row 1
        m11 = 1;
        m12 = 0;
        m13 = 0;
        m20 = 0;     // row 2
        m21 = 0;
        m22 = 1;
        m23 = 0;
        m30 = 0;     // row 3
        m31 = 0;
        m32 = 0;
        m33 = 1;
    }

    /**
     * Sets the translation component of the matrix.
     */
    public void setTranslation(final float x, final float y, final float z) {
        // Only the translation column changes. Rotation and scale stay as they were.
        m03 = x;
        m13 = y;
        m23 = z;
    }

    /**
	 * Sets this to a scaling Matrix42 with the specified scales for
	 * the x, y and z dimensions.
	 * @param x the scaling in the x dimension
	 * @param y the scaling in the y dimension
	 * @param z the scaling in the z dimension
	 */
    public final void setScale(final float x, final float y, final float z) {
        // Writes all sixteen elements, so any earlier translation or rotation is discarded.
        m00 = x;
        m01 = 0;
        m02 = 0;
        m03 = 0;
        m10 = 0;
        m11 = y;
        m12 = 0;
        m13 = 0;
        m20 = 0;
        m21 = 0;
        m22 = z;
        m23 = 0;
        m30 = 0;
        m31 = 0;
        m32 = 0;
        m33 = 1;
    }

    /**
     * Only the 3x3 block and m33 are written. The translation column and m30..m32 keep their old
     * values, which is why rotate resets scratch to identity first. The same holds for
     * setRotationY and setRotationZ.
     */
    public final void setRotationX(final float a) {
        float ca = (float) Math.cos(a);
        float sa = (float) Math.sin(a);
        m00 = 1;
        m01 = 0;
        m02 = 0;
        m10 = 0;
        m11 = ca;
        m12 = -sa;
        m20 = 0;
        m21 = sa;
        m22 = ca;
        m33 = 1;
    }

    public final void setRotationY(final float a) {
        float ca = (float) Math.cos(a);
        float sa = (float) Math.sin(a);
        m00 = ca;
        m01 = 0;
        m02 = sa;
        m10 = 0;
        m11 = 1;
        m12 = 0;
        m20 = -sa;
        m21 = 0;
        m22 = ca;
        m33 = 1;
    }

    public final void setRotationZ(final float a) {
        float ca = (float) Math.cos(a);
        float sa = (float) Math.sin(a);
        m00 = ca;
        m01 = -sa;
        m02 = 0;
        m10 = sa;
        m11 = ca;
        m12 = 0;
        m20 = 0;
        m21 = 0;
        m22 = 1;
        m33 = 1;
    }

    /**
     * Sets this to the rotation about x by a, then about y by b, then about z by c (radians),
     * that is Rz * Ry * Rx, with no translation.
     */
    public final void setRotationXYZ(final float a, final float b, final float c) {
        float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
        float cb = (float) Math.cos(b), sb = (float) Math.sin(b);
        float cc = (float) Math.cos(c), sc = (float) Math.sin(c);
        setIdentity();
        m00 = cc * cb;
        m01 = cc * sb * sa - sc * ca;
        m02 = cc * sb * ca + sc * sa;
        m10 = sc * cb;
        m11 = sc * sb * sa + cc * ca;
        m12 = sc * sb * ca - cc * sa;
        m20 = -sb;
        m21 = cb * sa;
        m22 = cb * ca;
    }

    /**
     * Sets this to the rotation about z by c, then about y by b, then about x by a (radians),
     * that is Rx * Ry * Rz, with no translation.
     */
    public final void setRotationZYX(final float a, final float b, final float c) {
        float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
        float cb = (float) Math.cos(b), sb = (float) Math.sin(b);
        float cc = (float) Math.cos(c), sc = (float) Math.sin(c);
        setIdentity();
        m00 = cb * cc;
        m01 = -cb * sc;
        m02 = sb;
        m10 = ca * sc + sa * sb * cc;
        m11 = ca * cc - sa * sb * sc;
        m12 = -sa * cb;
        m20 = sa * sc - ca * sb * cc;
        m21 = sa * cc + ca * sb * sc;
        m22 = ca * cb;
    }

    /**
     * Sets the rotation of this matrix according to the specified axis,
     * and angle. The axis is normalized first; the angle is in radians.
     *
     * @param angle The amount of rotation in radians
     * @param x X component of the axis of rotation
     * @param y Y component of the axis of rotation
     * @param z Z component of the axis of rotation
     */
    public final void setRotationAxis(final float angle, double x, double y, double z) {
        float ca = (float) Math.cos(angle);
        float sa = (float) Math.sin(angle);

        // vlen first holds the squared length, then its reciprocal. For axis (0, 0, 2) it is 4,
        // then 0.5, giving z = 1.
        double vlen = x * x + y * y + z * z;
        if (vlen > 0) {
            vlen = 1.0 / Math.sqrt(vlen);
        } else {
            // A zero axis leaves x, y and z at 0, so the 3x3 block becomes cos(angle) on the
            // diagonal with zeros elsewhere.
            vlen = 0.0f;
        }

        x = x * vlen;
        y = y * vlen;
        z = z * vlen;

        double zs = z * sa;
        double ys = y * sa;
        double xs = x * sa;
        double zx = z * x;
        double xy = x * y;
        double yz = y * z;

        double oca = 1.0 - ca;

        // Rotation about the unit axis for column vectors. An angle of PI/2 about z gives m01 = -1
        // and m10 = 1, matching setRotationZ. m03, m13 and m23 are never written.
        m00 = (float) (ca + x * x * oca);
        m10 = (float) (xy * oca + zs);
        m20 = (float) (zx * oca - ys);
        m30 = 0;

        m01 = (float) (xy * oca - zs);
        m11 = (float) (ca + y * y * oca);
        m21 = (float) (yz * oca + xs);
        m31 = 0;

        m02 = (float) (zx * oca + ys);
        m12 = (float) (yz * oca - xs);
        m22 = (float) (ca + z * z * oca);
        m32 = 0;

        m33 = 1;
    }

    /**
	 * Copies the specified matrix into this one.
	 * @param mat The matrix whose values will be copied into this one.
	 */
    public final void copyFrom(final Matrix42 mat) {
        m00 = mat.m00;
        m01 = mat.m01;
        m02 = mat.m02;
        m03 = mat.m03;

        m10 = mat.m10;
        m11 = mat.m11;
        m12 = mat.m12;
        m13 = mat.m13;

        m20 = mat.m20;
        m21 = mat.m21;
        m22 = mat.m22;
        m23 = mat.m23;

        m30 = mat.m30;
        m31 = mat.m31;
        m32 = mat.m32;
        m33 = mat.m33;
    }

    /**
     * Translates this matrix.
     */
    public final void translate(final float t0, final float t1, final float t2) {
        // scratch is shared by translate, rotate, scale and invertInto, so none of them may run on
        // the same instance at the same time. It is built on first use.
        if (scratch == null) {
            scratch = new Matrix42();
        }

        scratch.setIdentity();

        scratch.setTranslation(t0, t1, t2);
        // Post-multiplies, this = this * T, so the translation acts on a point before the
        // transforms already held in this matrix.
        multiply(scratch);
    }

    /**
     * Rotates this matrix about the specified axis, thru the
     * angle in degrees.
     */
    public final void rotate(final float angle, double rotX, double rotY, double rotZ) {
        // rotate takes degrees and converts them, while the setRotation methods take radians. An
        // angle of exactly zero returns before scratch is touched, leaving this unchanged.
        if (angle == 0.0f) {
            return;
        } 
        
        if (scratch == null) {
            scratch = new Matrix42();
        }

        scratch.setIdentity();

        // A single nonzero component picks the cheaper axis rotation. Any other mix, including all
        // zeros, goes through setRotationAxis.
        if (rotX != 0 && rotY == 0 && rotZ == 0) {       
            scratch.setRotationX((float)Math.toRadians(angle));
        } else if (rotY != 0 && rotX == 0 && rotZ == 0) {
            scratch.setRotationY((float)Math.toRadians(angle));
        } else if (rotZ != 0 && rotX == 0 && rotY == 0) {
            scratch.setRotationZ((float)Math.toRadians(angle));                        
        } else {
            scratch.setRotationAxis((float)Math.toRadians(angle), rotX, rotY, rotZ);
        }
        multiply(scratch);
    }

    /**
     * Scales the matrix.
     */
    public final void scale(final float s0, final float s1, final float s2) {
        if (scratch == null) {
            scratch = new Matrix42();
        }

        scratch.setIdentity();

        scratch.setScale(s0, s1, s2);
        // Post-multiplied like translate, so the scale acts in the local frame before the existing
        // transforms.
        multiply(scratch);
    }

    /**
     * Sets the value of this matrix to the matrix product this = t1*t2
     */
    public final void setProduct(Matrix42 t1, Matrix42 t2)
    {
        // All sixteen results go into locals before any field is written, so t1 or t2 may be this.
        // multiply relies on that by passing this as t1.
        final float m00, m01, m02, m03;
        final float m10, m11, m12, m13;
        final float m20, m21, m22, m23;
        final float m30, m31, m32, m33;


        m00 = t1.m00*t2.m00 + t1.m01*t2.m10 + 
            t1.m02*t2.m20 + t1.m03*t2.m30;
        m01 = t1.m00*t2.m01 + t1.m01*t2.m11 + 
            t1.m02*t2.m21 + t1.m03*t2.m31;
        m02 = t1.m00*t2.m02 + t1.m01*t2.m12 + 
            t1.m02*t2.m22 + t1.m03*t2.m32;
        m03 = t1.m00*t2.m03 + t1.m01*t2.m13 + 
            t1.m02*t2.m23 + t1.m03*t2.m33;

        m10 = t1.m10*t2.m00 + t1.m11*t2.m10 + 
            t1.m12*t2.m20 + t1.m13*t2.m30;
        m11 = t1.m10*t2.m01 + t1.m11*t2.m11 + 
            t1.m12*t2.m21 + t1.m13*t2.m31;
        m12 = t1.m10*t2.m02 + t1.m11*t2.m12 + 
            t1.m12*t2.m22 + t1.m13*t2.m32;
        m13 = t1.m10*t2.m03 + t1.m11*t2.m13 + 
            t1.m12*t2.m23 + t1.m13*t2.m33;

        m20 = t1.m20*t2.m00 + t1.m21*t2.m10 + 
            t1.m22*t2.m20 + t1.m23*t2.m30;
        m21 = t1.m20*t2.m01 + t1.m21*t2.m11 + 
            t1.m22*t2.m21 + t1.m23*t2.m31;
        m22 = t1.m20*t2.m02 + t1.m21*t2.m12 + 
            t1.m22*t2.m22 + t1.m23*t2.m32;
        m23 = t1.m20*t2.m03 + t1.m21*t2.m13 + 
            t1.m22*t2.m23 + t1.m23*t2.m33;

        m30 = t1.m30*t2.m00 + t1.m31*t2.m10 + 
            t1.m32*t2.m20 + t1.m33*t2.m30;
        m31 = t1.m30*t2.m01 + t1.m31*t2.m11 + 
            t1.m32*t2.m21 + t1.m33*t2.m31;
        m32 = t1.m30*t2.m02 + t1.m31*t2.m12 + 
            t1.m32*t2.m22 + t1.m33*t2.m32;
        m33 = t1.m30*t2.m03 + t1.m31*t2.m13 + 
            t1.m32*t2.m23 + t1.m33*t2.m33;

        this.m00 = m00;
        this.m01 = m01;
        this.m02 = m02;
        this.m03 = m03;

        this.m10 = m10;
        this.m11 = m11;
        this.m12 = m12;
        this.m13 = m13;

        this.m20 = m20;
        this.m21 = m21;
        this.m22 = m22;
        this.m23 = m23;

        this.m30 = m30;
        this.m31 = m31;
        this.m32 = m32;
        this.m33 = m33;
    }

    /**
     * Computes this = this * transform. transform may be this.
     */
    public final void multiply(final Matrix42 transform) {
        setProduct(this, transform);
    }

    /**
     * Uses neither this nor its fields, and sets destMat = tmat * sourceMat. destMat may be either
     * operand.
     */
    public final void multiplyInto(final Matrix42 tmat, final Matrix42 sourceMat, Matrix42 destMat) {
        destMat.setProduct(tmat, sourceMat);
    }

    /**
     * Transforms a single 3d vector and writes the result back
     * into that vector.
     *
     * @param v
     */
    public final void transform(final Vector3 v) {
        // Treats v as a point with w = 1. The bottom row m30..m33 is ignored, so there is no
        // perspective divide.
        float x = v.getX();
        float y = v.getY();
        float z = v.getZ();
        v.set(
                m00 * x + m01 * y + m02 * z + m03,
                m10 * x + m11 * y + m12 * z + m13,
                m20 * x + m21 * y + m22 * z + m23);
    }


    /**
     * Transform each XYZ point in a list of coordinates using this matrix.
     *
     * @param coords
     */
    public final void transformPoints(float[] coords) {
        float x, y, z;
        // coords.length must be a multiple of 3, or the last partial triple throws
        // ArrayIndexOutOfBoundsException. Each triple is computed into locals before being written
        // back, since every output uses all three inputs.
        for (int i = 0; i < coords.length; i += 3) {
            x = m00 * coords[i + 0] + m01 * coords[i + 1] + m02 * coords[i + 2] + m03;
            y = m10 * coords[i + 0] + m11 * coords[i + 1] + m12 * coords[i + 2] + m13;
            z = m20 * coords[i + 0] + m21 * coords[i + 1] + m22 * coords[i + 2] + m23;
            coords[i + 0] = x;
            coords[i + 1] = y;
            coords[i + 2] = z;
        }
    }


    /**
     * Transforms each XYZ point of a double array in place.
     */
    public final void transformDoublePoints(double[] coords) {
        double x, y, z;
        for (int i = 0; i < coords.length; i += 3) {
            x = m00 * coords[i + 0] + m01 * coords[i + 1] + m02 * coords[i + 2] + m03;
            y = m10 * coords[i + 0] + m11 * coords[i + 1] + m12 * coords[i + 2] + m13;
            z = m20 * coords[i + 0] + m21 * coords[i + 1] + m22 * coords[i + 2] + m23;
            coords[i + 0] = x;
            coords[i + 1] = y;
            coords[i + 2] = z;
        }
    }

    public final void transformVectors4(float[] coords) {
        float x, y, z, w;
        // Full 4x4 product including w. coords.length must be a multiple of 4.
        for (int i = 0; i < coords.length; i += 4) {
            x = m00 * coords[i + 0] + m01 * coords[i + 1] + m02 * coords[i + 2] + m03 * coords[i + 3];
            y = m10 * coords[i + 0] + m11 * coords[i + 1] + m12 * coords[i + 2] + m13 * coords[i + 3];
            z = m20 * coords[i + 0] + m21 * coords[i + 1] + m22 * coords[i + 2] + m23 * coords[i + 3];
            w = m30 * coords[i + 0] + m31 * coords[i + 1] + m32 * coords[i + 2] + m33 * coords[i + 3];
            coords[i + 0] = x;
            coords[i + 1] = y;
            coords[i + 2] = z;
            coords[i + 3] = w;
        }
    }

    /**
     * Transform each XYZ integer point in a list of coordinates using this matrix.
     *
     * @param coords
     */
    public final void transformIntPoints(int[] coords) {
        float x, y, z;
        for (int i = 0; i < coords.length; i += 3) {
            x = m00 * coords[i + 0] + m01 * coords[i + 1] + m02 * coords[i + 2] + m03;
            y = m10 * coords[i + 0] + m11 * coords[i + 1] + m12 * coords[i + 2] + m13;
            z = m20 * coords[i + 0] + m21 * coords[i + 1] + m22 * coords[i + 2] + m23;
            // Rounds to nearest, so 2.5 becomes 3 and -2.5 becomes -2. transformInts and
            // transformIntPointArrays instead truncate toward zero.
            coords[i + 0] = Math.round(x);
            coords[i + 1] = Math.round(y);
            coords[i + 2] = Math.round(z);
        }
    }



    /**
     * Transform each XYZ point in a list of coordinates using this matrix.
     *
     * @param src The input array of float 3-tuples.
     * @param dst The array into which the output will be written.
     */
    public final void transformPointArrays(float[][] src, float[][] dst) {
        float x, y, z;
        // Inputs are read before dst is written, so dst may be src. dst needs at least src.length
        // rows, each of length 3 or more.
        for (int i = 0; i < src.length; i++) {
            x = src[i][0];
            y = src[i][1];
            z = src[i][2];
            dst[i][0] = m00 * x + m01 * y + m02 * z + m03;
            dst[i][1] = m10 * x + m11 * y + m12 * z + m13;
            dst[i][2] = m20 * x + m21 * y + m22 * z + m23;
        }
    }

    /**
     * Transform each XYZ integer point in a list of coordinates using this matrix.
     *
     * @param src The input array of int 3-tuples.
     * @param dst The array into which the output will be written.
     */
    public final void transformIntPointArrays(int[][] src, int[][] dst) {
        float x, y, z;
        for (int i = 0; i < src.length; i++) {
            x = src[i][0];
            y = src[i][1];
            z = src[i][2];
            // The cast truncates toward zero, so 2.7 gives 2 and -2.7 gives -2.
            dst[i][0] = (int) (m00 * x + m01 * y + m02 * z + m03);
            dst[i][1] = (int) (m10 * x + m11 * y + m12 * z + m13);
            dst[i][2] = (int) (m20 * x + m21 * y + m22 * z + m23);
        }
    }

    /**
     * Transform each XYZ point in a list of coordinates using this matrix.
     *
     * @param src The input array of float coordinates. Must be packed x1, y1,
     * z1, x2, y2, z2...
     * @param dst The array into which the output will be written.
     */
    public final void transformFloats(float[] src, float[] dst) {
        float x, y, z;
        // dst may be src. It needs at least src.length entries, and src.length must be a multiple
        // of 3.
        for (int i = 0; i < src.length; i += 3) {
            x = src[i];
            y = src[i + 1];
            z = src[i + 2];
            dst[i] = m00 * x + m01 * y + m02 * z + m03;
            dst[i + 1] = m10 * x + m11 * y + m12 * z + m13;
            dst[i + 2] = m20 * x + m21 * y + m22 * z + m23;
        }
    }

    /**
     * Transform each XYZ integer point in a list of coordinates using this matrix.
     *
     * @param src The input array of int coordinates. Must be packed x1, y1,
     * z1, x2, y2, z2...
     * @param dst The array into which the output will be written.
     */
    public final void transformInts(int[] src, int[] dst) {
        float x, y, z;
        for (int i = 0; i < src.length; i += 3) {
            x = src[i];
            y = src[i + 1];
            z = src[i + 2];
            dst[i] = (int) (m00 * x + m01 * y + m02 * z + m03);
            dst[i + 1] = (int) (m10 * x + m11 * y + m12 * z + m13);
            dst[i + 2] = (int) (m20 * x + m21 * y + m22 * z + m23);
        }
    }

    /**
     * A row case falls through to the next when col matches nothing, so any row or column outside
     * 0..3 ends at the -1 return. -1 is also a valid element value, so callers cannot use it to
     * detect bad indices.
     */
    public final float get(int row, int col) {
        switch (row) {
            case 0:
                switch (col) {
                    case 0:
                        return m00;
                    case 1:
                        return m01;
                    case 2:
                        return m02;
                    case 3:
                        return m03;
                }
            case 1:
                switch (col) {
                    case 0:
                        return m10;
                    case 1:
                        return m11;
                    case 2:
                        return m12;
                    case 3:
                        return m13;
                }
            case 2:
                switch (col) {
                    case 0:
                        return m20;
                    case 1:
                        return m21;
                    case 2:
                        return m22;
                    case 3:
                        return m23;
                }
            case 3:
                switch (col) {
                    case 0:
                        return m30;
                    case 1:
                        return m31;
                    case 2:
                        return m32;
                    case 3:
                        return m33;
                }
        }
        return -1;
    }

    /**
     * Indices outside 0..3 are ignored without error.
     */
    public final void set(int row, int col, float value) {
        switch (row) {
            case 0:
                switch (col) {
                    case 0:
                        m00 = value;
                        break;
                    case 1:
                        m01 = value;
                        break;
                    case 2:
                        m02 = value;
                        break;
                    case 3:
                        m03 = value;
                        break;
                }
                break;
            case 1:
                switch (col) {
                    case 0:
                        m10 = value;
                        break;
                    case 1:
                        m11 = value;
                        break;
                    case 2:
                        m12 = value;
                        break;
                    case 3:
                        m13 = value;
                        break;
                }
                break;
            case 2:
                switch (col) {
                    case 0:
                        m20 = value;
                        break;
                    case 1:
                        m21 = value;
                        break;
                    case 2:
                        m22 = value;
                        break;
                    case 3:
                        m23 = value;
                        break;
                }
                break;
            case 3:
                switch (col) {
                    case 0:
                        m30 = value;
                        break;
                    case 1:
                        m31 = value;
                        break;
                    case 2:
                        m32 = value;
                        break;
                    case 3:
                        m33 = value;
                        break;
                }

        }
    }

    /**
     * Inverts this matrix.
     *
     * @returns true if the inversion was successful.
     */
    public boolean invert() {
        return invertInto(this);
    }

    /**
     * Sets this matrix to the inverse of the specified matrix.
     * @param inputMatrix the matrix to invert.
     * @returns true if the inversion was successful.
     */
    public boolean invertInto(Matrix42 inputMatrix) {
        if (scratch == null) {
            scratch = new Matrix42();
        }

        final int size = 4;
        // Gauss-Jordan elimination: a copy of the input is reduced to
        // the identity, and the same row operations applied to an
        // identity matrix (this) turn it into the inverse.


        Matrix42 tmat = this;
        Matrix42 Imat = scratch;
        // The input is copied into scratch before setIdentity clears this, which is what lets
        // invert pass this as inputMatrix.
        Imat.copyFrom(inputMatrix);
        setIdentity();

        for (int i = 0; i < size; i++) {
            int ii = i;
            float big = 0;
            int index = -1;
            // Picks the row at or below ii with the largest magnitude in column ii, so the
            // division by the pivot stays as stable as possible.
            for (int j = ii; j < size; j++) {
                float f = Math.abs(Imat.get(j, ii));
                if (f > big) {
                    big = f;
                    index = j;
                }
            }

            // Now big is the max value in the col ii
            // index is the row index of this value
            if (index == -1 || big == 0) {
                // Reached when every candidate in the column is zero or NaN, since NaN never
                // compares greater than big. Only an exact zero counts as singular. On this path
                // this is left partly reduced, not restored to the input.
                System.out.println("Pivot error");
                return false;
            }

            // Columns left of ii in Imat are already zero in both rows, so the Imat swap and the
            // Imat updates start at ii. tmat has no such zeros and is always processed across full
            // rows.
            if (index != ii) {
                // Swap row[ii] with row[index]
                for (int j = ii; j < size; j++) {
                    float temp = Imat.get(ii, j);
                    Imat.set(ii, j, Imat.get(index, j));
                    Imat.set(index, j, temp);
                }
                for (int j = 0; j < size; j++) {
                    float temp = tmat.get(ii, j);
                    tmat.set(ii, j, tmat.get(index, j));
                    tmat.set(index, j, temp);
                }
            }


            // Make element [ii,ii] equal 1
            // by dividing the full row by m(ii,ii)

            float f = Imat.get(ii, ii);
            for (int j = ii; j < size; j++) {
                Imat.set(ii, j, Imat.get(ii, j) / f);
            }
            for (int j = 0; j < size; j++) {
                tmat.set(ii, j, tmat.get(ii, j) / f);
            }

            // Makes all elements in col ii = 0 except [ii,ii]
            for (int j = 0; j < size; j++) {
                if (j == ii) {
                    continue;
                }

                // f is read before the row update because the loop below overwrites Imat(j, ii)
                // itself when k equals ii.
                f = Imat.get(j, ii);

                for (int k = ii; k < size; k++) {
                    Imat.set(j, k,
                            Imat.get(j, k) - f * Imat.get(ii, k));
                }
                for (int k = 0; k < size; k++) {
                    tmat.set(j, k,
                            tmat.get(j, k) - f * tmat.get(ii, k));
                }
            }

        }

        // this now holds the inverse, and scratch holds the identity up to rounding.
        return true;
    }

    public void getTranslation(final float[] coords) {
        coords[0] = m03;
        coords[1] = m13;
        coords[2] = m23;
    }

    public void getTranslationRounded(final int[] coords) {
        // Math.round rounds half up, so 1.5 gives 2 and -1.5 gives -1.
        coords[0] = Math.round(m03);
        coords[1] = Math.round(m13);
        coords[2] = Math.round(m23);
    }

    /**
     * Writes the Euler rotation angles in degrees about the axes
     * that correspond with the saved matrix.
     * 0=Rotation about the X axis (pitch)
     * 1=Rotation about the Y axis (yaw)
     * 2=Rotation about the Z axis (roll)
     */
    public void getEulerAngles(final float[] angs) {
        // Inverts R = Ry * Rx * Rz. m12 = -sin(x), while m10/m11 give z and m02/m22 give y, each
        // pair sharing a cos(x) factor that atan2 cancels.
        double thetaX, thetaY, thetaZ;

        // All angles in radians for the moment.
        thetaX = Math.asin(-m12);
        // asin returns values in [-PI/2, PI/2], so the other branches run only at exactly plus or
        // minus 90 degrees. There y and z cannot be told apart, and z is set to 0. If float drift
        // pushes |m12| past 1, asin gives NaN, both tests fail, and angs[0] comes out NaN.
        if (thetaX < HALF_PI) {
            if (thetaX > -HALF_PI) {
                thetaY = Math.atan2(m02, m22);
                thetaZ = Math.atan2(m10, m11);
            } else {
                thetaY = Math.atan2(-m01, m00);
                thetaZ = 0;
            }
        } else {
            thetaY = Math.atan2(m01, m00);
            thetaZ = 0;
        }

        angs[0] = (float) Math.toDegrees(thetaX);
        angs[1] = (float) Math.toDegrees(thetaY);
        angs[2] = (float) Math.toDegrees(thetaZ);
    }


}
