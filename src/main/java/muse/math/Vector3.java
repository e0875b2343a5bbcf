package muse.math;

import muse.util.DebugLog;

/**
 * Simple vector math operations on a three-component float vector: 
 * <ul>
 * <li> cross and dot product </li>
 * <li> vector length </li>
 * <li> vector dot product </li>
 * <li> rotating vectors about x, y, and z axes </li>
 * <li> rotating vectors about an arbitrary axis </li>
 * <li> computing the angle between two vectors </li>
 * <li> computing the cross product </li>
 * <li> computing the plane of vectors specified in a flat array </li>
 * </ul>
 */
public class Vector3
{
    /** The x-axis index into a Vector3f's array of floats */
    public static final int INDEX_X		= 0;
    /** The y-axis index into a Vector3f's array of floats */
    public static final int INDEX_Y		= 1;
    /** The z-axis index into a Vector3f's array of floats */
    public static final int INDEX_Z		= 2;
    
   /** Vars to hold the floats. */
    private float[] values 	= new float[3];
    /** Matrix to use for rotations. */
    private Matrix42 matrix	= null;
    /** Temporary array for rotation results. */
    private float[] temp 	= new float[3];
    /** The plane into which this vector is directed. */
    private float[] plane 	= new float[4];
    /** A vector direct along the z axis. */
    private Vector3 refZ;
    /** A vector direct along the y axis. */
    private Vector3 refY;

    /**
     * Constructs and initializes a Vector3fd to zeros.
     */
    public Vector3() {}
    
    /**
     * Constructs and initializes a Vector3f from the specified Vector3f.
     * @param v1
     *          The Vector3f containing the initialization x y z data
     */
    public Vector3(Vector3 v1)
    {
      values[0] = v1.values[0];
      values[1] = v1.values[1];
      values[2] = v1.values[2];
    }
    
    /**
     * Constructs and initializes a Vector3f.
     * @param values
     *          The array must hold at least 3 floats.
     */
    public Vector3(float[] values) {
	// Only the first three entries are read; a shorter array throws
	// ArrayIndexOutOfBoundsException.
	this.values[INDEX_X] = values[0];
	this.values[INDEX_Y] = values[1];
	this.values[INDEX_Z] = values[2];
    }
    
    /**
     * Copies the values of the given vector into this vector.
     */
    public void copyTo(Vector3 v1) {
	// v1 fills this array with its own components, so this vector takes v1's values and v1 is left
	// unchanged.
	v1.toFloats(values);
    }
    
    

    /**
     * Sets the value of this vector to the value of vector tuple passed in.
     * 
     * @param vec The coordinates to set
     */
    public void set(double[] vec)
    { 
    	// Doubles are narrowed to float, so precision beyond float is lost.
    	values[0] = (float)vec[0]; 
    	values[1] = (float)vec[1]; 
    	values[2] = (float)vec[2]; 
    }
    
    /**
     * Sets the value of this vector to the value of tuple passed in.
     * @param tuple The coordinates to set
     */    
    public void set(float[] tuple)
    { 
    	values[0] = tuple[0]; 
    	values[1] = tuple[1]; 
    	values[2] = tuple[2]; 
    }
    
    /**
     * Sets the value of this vector to the value of tuple passed in.  Coordinates will be cast to floats.
     * 
     * @param tuple The coordinates to set
     */
    public void set(int[] tuple) {
		// int to float keeps exact values only up to 2^24. E.g. 16777217 becomes 16777216.
		values[0] = tuple[0]; 
		values[1] = tuple[1]; 
		values[2] = tuple[2]; 
    }

	/**
	 * Sets the Vector to be between the two given points.
	 */
	public void setBetween(float[] p1, float[] p2) {
		values[0] = p2[0] - p1[0];
		values[1] = p2[1] - p1[1];
		values[2] = p2[2] - p1[2];
	}
	
	/**
	 * Sets the Vector to be between the two given points.
	 */
	public void setBetween(int[] p1, int[] p2) {
		values[0] = p2[0] - p1[0];
		values[1] = p2[1] - p1[1];
		values[2] = p2[2] - p1[2];
	}
	
	/**
	 * Sets the Vector to be between the two given points.
	 */
	public void setBetween(float[] p1, int[] p2) {
		values[0] = p2[0] - p1[0];
		values[1] = p2[1] - p1[1];
		values[2] = p2[2] - p1[2];
	}
	
	/**
	 * Sets the Vector to be between the two given points.
	 */
	public void setBetween(int[] p1, float[] p2) {
		values[0] = p2[0] - p1[0];
		values[1] = p2[1] - p1[1];
		values[2] = p2[2] - p1[2];
	}

    /**
     * Sets the value of this vector to the value of tuple passed in.  Coordinates will be cast to floats.
     * 
     * @param x The x coordinate
     * @param y The y coordinate
     * @param z the z coordinate
     */
    public void set(int x, int y, int z) {
    	set((float)x, (float)y, (float)z); 
    }
    
    
	/**
	 * Sets the Vector to be between the two given points.
	 */
	public void setBetween(int p1x, int p1y, int p1z, int p2x, int p2y, int p2z) {
		values[0] = p2x - p1x;
		values[1] = p2y - p1y;
		values[2] = p2z - p1z;
	}
	
	/**
	 * Sets the Vector to be between the two given points.
	 */
	public void setBetween(float p1x, float p1y, float p1z, float p2x, float p2y, float p2z) {
		values[0] = p2x - p1x;
		values[1] = p2y - p1y;
		values[2] = p2z - p1z;
	}
    
    /**
     * Sets the value of this vector to the value of tuple passed in.
     * 
     * @param x The x coordinate
     * @param y The y coordinate
     * @param z the z coordinate
     */
    public void set(float x, float y, float z)
    { 
    	values[0] = x; 
    	values[1] = y; 
    	values[2] = z; 
    }

    /**
     * Negates the values of this vector.
     */
    public void negate() {
	values[0] = -values[0];
	values[1] = -values[1];
	values[2] = -values[2];
    }
    
    /** Takes the three given points and gives the cross product of the first point connected with the second, and the
	first point connected with the third, and sets the values of this vector to that cross product.
 */
	public void cross(float[] p0, float[] p1, float[] p2)
	{	
		// Result is (p1 - p0) × (p2 - p0), e.g. p0 = origin, p1 = (1,0,0), p2 = (0,1,0) gives
		// (0,0,1). Swapping p1 and p2 flips the sign, and collinear points give zero.
		float v11 = p1[Vector3.INDEX_X]-p0[Vector3.INDEX_X];
		float v12 = p1[Vector3.INDEX_Y]-p0[Vector3.INDEX_Y];
		float v13 = p1[Vector3.INDEX_Z]-p0[Vector3.INDEX_Z];

		float v21 = p2[Vector3.INDEX_X]-p0[Vector3.INDEX_X];
		float v22 = p2[Vector3.INDEX_Y]-p0[Vector3.INDEX_Y];
		float v23 = p2[Vector3.INDEX_Z]-p0[Vector3.INDEX_Z];

		values[0] = v12*v23-v13*v22;
        values[1] = v13*v21-v11*v23;
		values[2] = v11*v22-v12*v21;
	}	
	
	/** same as other cross, but takes sets of three positions */
	public void cross(float[] positions) {
		// positions must hold at least nine floats: p0 at 0-2, p1 at 3-5 and p2 at 6-8.
		float v11 = positions[3]-positions[0];
		float v12 = positions[4]-positions[1];
		float v13 = positions[5]-positions[2];

		float v21 = positions[6]-positions[0];
		float v22 = positions[7]-positions[1];
		float v23 = positions[8]-positions[2];

		values[0] = v12*v23-v13*v22;
        values[1] = v13*v21-v11*v23;
		values[2] = v11*v22-v12*v21;
	}
	
	/**
	 * Negates the values of this vector.
	 */
	public void negate2() {
		values[0] = -values[0];
		values[1] = -values[1];
		values[2] = -values[2];
	}
	
	/**
	 * Scales all values of this vector by the given scale factor.
	 */
	public void scale(float factor) {
		values[0] *= factor;
		values[1] *= factor;
		values[2] *= factor;	
	}
	


	/**
	 * Adds the given tuple to this vector.
	 */
	public void add2(int[] p1) {
		values[0] += p1[0];
		values[1] += p1[1];
		values[2] += p1[2];
	}
    
    /**
     * Subtracts the values of the given vector from the values of this 
     * vector and stores the results in this vector.
     */
    public void subtract(float[] v1) {
		values[0] -= v1[0];
		values[1] -= v1[1];
		values[2] -= v1[2];
    }
    
    /**
     * Adds the values of the given vector to the values of this vector and stores the results in this vector.
     */
    public void add(float[] v1) {
		values[0] += v1[0];
		values[1] += v1[1];
		values[2] += v1[2];
    }

    /**
     * Adds this vector, with its coordinates cast to ints, to the given point.
     */
    public void addTo(int[] p) {
	// Each component is truncated toward zero before adding, e.g. 2.7 adds 2 and -2.7 adds -2.
	p[0] += (int) values[0];
	p[1] += (int) values[1];
	p[2] += (int) values[2];
    }
    
    /**
     * Adds this vector to the given point.
     */
    public void addTo(float[] p) {
    	p[0] += values[0];
    	p[1] += values[1];
    	p[2] += values[2];
    }
    
    /**
     * Adds this vector to the given point.
     */
    public void addTo(double[] p) {
    	p[0] += values[0];
    	p[1] += values[1];
    	p[2] += values[2];
    }
    
    public void addTo(Vector3 p) {
    	p.set(p.getX()+values[0], p.getY()+values[1], p.getZ()+values[2]);
    }
    

    /**
     * Adds the given tuple to this vector.
     */
    public void add(int[] p1) {
		values[0] += p1[0];
		values[1] += p1[1];
		values[2] += p1[2];
    }

	/**
	 * Adds the given tuple to this vector.
	 */
	public void add2(float[] p1) {
		values[0] += p1[0];
		values[1] += p1[1];
		values[2] += p1[2];
	}
	
	public void add(Vector3 v2)
	{
		values[0]+=v2.values[0];
		values[1]+=v2.values[1];
		values[2]+=v2.values[2];
	}

	/**
	 * Subtracts the given tuple from this vector.
	 */
	public void subtract(int[] p1) {
		values[0] -= p1[0];
		values[1] -= p1[1];
		values[2] -= p1[2];
	}

	/**
	 * Subtracts the given tuple from this vector.
	 */
	public void subtract2(float[] p1) {
		values[0] -= p1[0];
		values[1] -= p1[1];
		values[2] -= p1[2];
	}



	/**
	 * Copies the values from this Vector into the given array.
	 */
	 public void toFloats(float[] x) {
		 x[0] = values[0];
		 x[1] = values[1];
		 x[2] = values[2];
	 }

	/**
	 * Copies the values from this Vector into the given array with the coordinates cast into ints.
	 */
	 public void toInts(int[] x) {
		x[0] = (int)values[0];
		x[1] = (int)values[1];
		x[2] = (int)values[2];
	 }
    
    /**
     * Copies the values from this Vector into the given array as doubles.
     */
     public void toDoubles(double[] x) {
    	 x[0] = values[0];
    	 x[1] = values[1];
    	 x[2] = values[2];
     }
     
 	/**
 	 * Returns the angle in degrees between this vector and the vector parameter
 	 *  in the plane of the two vectors, from 0 to 180 degrees.  This is not necessarily
 	 *  the angle through which one vector can be rotated about the other in 3-space, because
 	 *  two vectors said to be thirty degrees apart in the plane might be forty-five degrees 
 	 *  apart in 3-space.
      */
 	public float angleWith(Vector3 vector)
	{
		float length = this.length();
		float otherLength = vector.length();
		// Either vector having zero length yields 0 and avoids a division by zero.
		if ((length == 0) || (otherLength == 0)) {
			return (0);
        }
		float denom = length * otherLength;
		// Float rounding can push the ratio slightly past plus or minus 1, e.g. 1.0000001 for
		// parallel vectors, where acos returns NaN. The clamps below keep it in range.
		float aCosParam = dot(vector) / denom;
		// Make sure cosin arg is between -1 and 1
        if (aCosParam < -1) {
          aCosParam = -1;
        }
        else if (aCosParam > 1) {
        	aCosParam = 1;
        }
        else if (Float.isNaN(aCosParam)) {
        	return (0);
        }
        float angle = (float)Math.acos(aCosParam);
        // Some errors are so bad that they return NaN.  Check for these errors
        if (angle == Float.NaN) {
        	DebugLog.debugPrint("Vectorf[angleWith]: acos returned a NaN. aCosParam = " 
          						+ aCosParam + "  denom = " + length + ":" + otherLength);
	    return (0);
        }
        else {
          return (float)Math.toDegrees(angle);
        }
	}
 	
	/**
	 * Gets the angle between this vector and the given vector.  Angle will
	 * be between 0 and 180 if the other vector is on the positive x side, or it will
	 * be betwen 180 and 360 if the other vector is on the negative x side.
	 */
	public float signedAngleWith(Vector3 vec) {
		float ang = this.angleWith(vec);

		// The sign test compares this vector's x with vec's x, not with an axis. If this x is
		// larger, the angle is mirrored to 360 - ang. E.g. this (1,0,0) against (0,1,0) gives 270.
		// Equal x keeps the plain angle.
		if (this.values[INDEX_X] - vec.getX() > 0) {
			ang = 360 - ang;
		}

		return ang;
	}

	
	/**
	 * Returns the cross product of this vector and the given vector, and places the result in the given array.
	 */
	public final float[] cross(float[] cross, Vector3 vec) {
		// Computes this × vec into the caller's array and returns that same array.
		cross[0] = values[1]*vec.getZ() - values[2]*vec.getY();
		cross[1] = values[2]*vec.getX() - values[0]*vec.getZ();
		cross[2] = values[0]*vec.getY() - values[1]*vec.getX();
		return cross;
	}
	
	/**
	 * Returns the dot product of this vector and the given vector.
	 */
	public final float dot(Vector3 vec) {
		return values[0]*vec.getX() + values[1]*vec.getY() + values[2]*vec.getZ();
	}


	/**
	 * Returns 0 if all the vector's coordinates are zero. Gets the angle from this vector to the y axis in degrees, 
	 * but takes into consideration whether a vector 
	 * is to the right or left of the y axis.  If the vector is headed
	 * to the right, the return value is a negative number between 0 and 
	 * -180.  If the vector is headed to the left, the return value is a 
	 * positive number between 0 and 180.
	 */
	public float angleFromY() {
		// Created once and reused. Only its direction matters to angleWith, so the length of 200
		// does not affect the result.
		if (refY == null) {
			refY = new Vector3();
			refY.set(0, 200, 0);
		}
		
		// Find the angle between the zY plane and the given vector.
		if (values[INDEX_Z] < 0) {
			return -this.angleWith(refY);
		}
		else {
			return this.angleWith(refY);
		}
	}
	
	/**
	 * If length is zero it returns 0.
	 * Gets the angle from this vector to the z axis in degrees, but takes into consideration 
	 * whether a vector is to the right or left of the z axis.  If the vector is headed
	 * to the right, the return value is a negative number between 0 and 
	 * -180.  If the vector is headed to the left, the return value is a 
	 * positive number between 0 and 180.
	 */
	public float angleFromZ() {
		if (refZ == null) {
			refZ = new Vector3();
			refZ.set(0, 0, 200);
		}
		
		// Find the angle between the zY plane and the given vector.
		if (values[INDEX_X] < 0) {
			return -this.angleWith(refZ);
		}
		else {
			return this.angleWith(refZ);
		}
	}
	
	
	/**
	 * Rotates this vector about the x, y, and z axes in the order x, y, z.  The
	 * rotation amounts are taken from the passed-in angles array.  This method
	 * uses a right-handed coordinate system to rotate about these axes, so a positive
	 * rotation amount in the angles array will cause this vector to rotate
	 * counter-clockwise about the rotation axis (as long as the y axis is up and the
	 * z axis is pointing _out_ of the viewing plane.
	 * 
	 * @param angles An array with the rotation amounts about the x, y, and z
	 * axes, respectively.  These rotation amounts are in degrees.
	 */
	public void rotateByAngles(float[] angles) {
		this.rotateByAngles(angles[0],angles[1],angles[2]);
	}
	
	/**
	 * Rotates this vector about the x, y, and z axes in the order x, y, z. 
	 * These rotation amounts are in degrees.  This method
	 * uses a right-handed coordinate system to rotate about these axes, so a positive
	 * rotation amount will cause this vector to rotate
	 * counter-clockwise about the rotation axis (as long as the y axis is up and the
	 * z axis is pointing _out_ of the viewing plane.
	 */
	public void rotateByAngles(double x, double y, double z) {
		this.rotateByAngles((float) x, (float) y, (float) z);
	}
	
	/**
	 * Rotates this vector about the x, y, and z axes in the order x, y, z. 
	 * These rotation amounts are in degrees.  This method
	 * uses a right-handed coordinate system to rotate about these axes, so a positive
	 * rotation amount will cause this vector to rotate
	 * counter-clockwise about the rotation axis (as long as the y axis is up and the
	 * z axis is pointing _out_ of the viewing plane.
	 */
	public void rotateByAngles(float x, float y, float z) {
		// The matrix and temp are reused across calls, so one Vector3 must not be rotated from two
		// threads at once.
		if (matrix == null) {
			matrix = new Matrix42();
		}
	
		matrix.setRotationXYZ(
			(float)Math.toRadians(x),
			(float)Math.toRadians(y),
			(float)Math.toRadians(z));
	
		// The rotated point goes to temp and is copied back afterwards, so values is never both
		// source and destination of the transform.
		matrix.transformFloats(values, temp);
		
		values[0] = temp[0];
		values[1] = temp[1];
		values[2] = temp[2];
	}
	
	/**
	* Rotates this vector about the x axis.
	 */
	public void rotateX(float x) {
	
		// A zero angle skips the trig. 360 is not skipped and may add small rounding, since the
		// sine of 2π in float is not exactly 0.
		if (x == 0) {
			return;
		}
	
		// Work out the angle relative to Y from the X axis.
		float cosX = (float)Math.cos(Math.toRadians(x));
		float sinX = (float)Math.sin(Math.toRadians(x));
    
		temp[0] = values[0];
		// Results go to temp first because the new y and z both read the old y and z. Writing
		// straight into values would feed the updated y into the z formula.
		temp[1] = cosX*values[1] - sinX*values[2];
		temp[2] = sinX*values[1] + cosX*values[2];

		values[0] = temp[0];
		values[1] = temp[1];
		values[2] = temp[2];
    }
    
    /**
     * Rotates this vector about the y axis.
     */
    public void rotateY(float y) {
		if (y == 0) {
			return;
		}
	
		float cosY = (float)Math.cos(Math.toRadians(y));
		float sinY = (float)Math.sin(Math.toRadians(y));
	
		// A positive angle turns z toward x, e.g. (0,0,1) rotated by 90 becomes (1,0,0).
		temp[0] = cosY*values[0] + sinY*values[2];
		temp[1] = values[1];
		temp[2] = -sinY*values[0] + cosY*values[2];
	
		values[0] = temp[0];
		values[1] = temp[1];
		values[2] = temp[2];
    }
	
	/**
	 * Rotates this vector about the z axis.
	 */
	public void rotateZ(float z) {
	
		if (z == 0) {
			return;
		}

		// Work out the angle relative to X from the y axis.
		float cosZ = (float)Math.cos(Math.toRadians(z));
		float sinZ = (float)Math.sin(Math.toRadians(z));
	
		// A positive angle turns x toward y, e.g. (1,0,0) rotated by 90 becomes (0,1,0).
		temp[0] = cosZ*values[0] - sinZ*values[1];
		temp[1] = sinZ*values[0] + cosZ*values[1];
		temp[2] = values[2];
		
		values[0] = temp[0];
		values[1] = temp[1];
		values[2] = temp[2];
	}
	
	/**
	* Takes vector 'axis' as an axis around which angle degrees are rotated
 	*/
	public void rotateAroundAxis(Vector3 axis, float angle) {
		
		if (matrix == null) {
			matrix = new Matrix42();
		}
		matrix.setRotationAxis((float)Math.toRadians(angle), 
									axis.getX(), 
									axis.getY(), 
									axis.getZ());
		matrix.transformFloats(values, temp);
		
		values[0] = temp[0];
		values[1] = temp[1];
		values[2] = temp[2];
	}
    

	 /**
	  * Converts to characteristic angles theta and phi in degrees.  The values are
	  * placed in the passed in array angles; the third entry is set to 0.
	  * Nothing is changed for a vector of (near) zero length.
	  */
	 public void toAngles(float[] angles)
	 {
		float x = values[0];
		float y = values[1];
		float z = values[2];
		float denom;
	
		// Check for magnitude of vector 0.
		if (this.length() < 1e-06) {
			return;
		}
	
		angles[2] = 0;
	
		if ((x != 0) || (z != 0)) {
			denom = (float)Math.sqrt(x*x + z*z);
		}
		else {
			denom = 0; 
		}
	
		// Projections shorter than 1e-6 are treated as zero, so near-vertical vectors get a
		// heading of 0 instead of a value from dividing by a tiny denom.
		if (denom < 1e-06) {
			denom = 0;
		}
		float length = this.length();

		// Pitch-like angle from the xz projection. For y <= 0, acos(denom/length) lies in [0, 90].
		// For y > 0, acos(-denom/length) + 180 lies in [270, 360]. E.g. (1,0,0) gives 0, (0,-1,0)
		// gives 90 and (0,1,0) gives 270.
		if (y <= 0) {
			angles[0] = (float)Math.toDegrees(Math.acos(denom/length));
	  	}
		else {
	  		angles[0] = (float)(Math.toDegrees(Math.acos(-denom/length))+ 180);
		}
	
	
		// Heading in the xz plane. For x >= 0 the result is in [0, 180], otherwise in [180, 360].
		// E.g. (0,0,1) gives 0, (1,0,0) gives 90 and (-1,0,0) gives 270. A vertical vector has no
		// heading and gets 0.
		if (denom == 0) {
	  		angles[1] = 0;
		}
		else if (x >= 0) {
		  	angles[1] = (float)Math.toDegrees(Math.acos(z/denom));
		}
		else {
	  		angles[1] = (float)(Math.toDegrees(Math.acos(-z/denom))+ 180);
		}
 	}

	 /**
	  * Normalizes vector in place.
	  */
	 public void normalize() {
		// A zero-length vector divides 0 by 0, giving NaN components.
		float leng = this.length();
		values[0] = values[0]/leng;
		values[1] = values[1]/leng;
	 	values[2] = values[2]/leng;
	 }

	 /**
	  * Returns the plane that has this vector as its normal and passes through the given offset.
	  * The plane is represented by an array float[4], 
	  * where the 0 index is the x coefficient, 1 index is y coefficient, 2 index is z coefficient, and the
	  *  3 index is the intercept.  So the plane equation is <br>
	  *  float[0]*x + float[1]*y + float[2]*z + float[3] = 0.
	  * The vector is dotted with the offset that was passed in, and the negated result is stored as the
	  * intercept of the plane.  So if an offset of zero is passed in, the returned plane will have a zero
	  * intercept.  The returned array is shared and is overwritten by the next call.
	  *
	  * @return The plane, with the vector given as 
	  * the normal to it, and the offset given on it.
	  */
	 public float[] toPlane(int[] offset) {
		plane[0] = values[0];
		plane[1] = values[1];
		plane[2] = values[2];
	
		// plane[3] = -(normal · offset), e.g. normal (0,0,1) through (0,0,5) gives plane[3] = -5,
		// i.e. z - 5 = 0. The returned array is this vector's own plane field.
		plane[3] = -(plane[0]*offset[0]+plane[1]*offset[1]+plane[2]*offset[2]);
	
		return plane;
	 }

     /**
      * Skips the square root, so squared lengths can be compared without it.
      */
     public float lengthSquared() {
        return (values[0] * values[0]
 					  + values[1] * values[1]
 					  + values[2] * values[2]);
     }

	/**
	 * Gets the length of this vector.
	 */
	 public float length() {
		 return (float)Math.sqrt(values[0] * values[0] 
 					            + values[1] * values[1] 
 					            + values[2] * values[2]);
	 }

	/**
	 * Sets the length of this vector.
	 */
	public void setLength(float len) {
		// E.g. (3,4,0) with len 10 gives factor 2 and (6,8,0). A negative len reverses direction,
		// and a zero-length vector yields NaN components.
		float factor = len/this.length();
		values[0] *= factor;
		values[1] *= factor;
		values[2] *= factor;
	}




	/**
	 * Gets the x coordinate from this vector.
	 */
	public float getX() {return values[0];}

	/**
	 * Gets the y coordinate from this vector.
	 */
	public float getY() {return values[1];}

	/**
	 * Gets the z coordinate from this vector.
	 */
	public float getZ() {return values[2];}

	

	public String toString() {
		return "x=" + getX() + " y=" + getY() + " z=" + getZ() + " l=" + length();
	}
}
