/*
 * Models one brush face as a plane through three integer points. setPoints must run first: it
 * fills plane with a unit normal and offset, and uvShift with the raw cross product, and
 * distanceTo, cross, normalDot and sortVertices all read plane. BrushVertexFinder then stores the
 * face's corner points in vertices and counts them in vertexCount, and sortVertices orders them to
 * agree with the normal. UvProjector later writes one texture coordinate per vertex into uvPoints,
 * using the shift, rotation, scale and texture fields.
 */
package muse.editor.map.io;

class BrushPlane {
	int[] pointA, pointB, pointC;
	float[] uvShift = new float[3];
	float[] plane = new float[4];
	
	int vertexCount = 0;
	/**
	 * Fixed capacity: the vertices and uvPoints arrays are not grown, so vertexCount must stay at
	 * or below 40.
	 */
	int capacity = 40;
	int[][] vertices = new int[capacity][];
	
	float[][] uvPoints = new float[capacity][2];
	
	int shiftX, shiftY;
	float rotation, scaleX, scaleY;
	TextureInfo texture;
	
	private static final int AXIS_X = 0;
	private static final int AXIS_Y = 1;
	private static final int AXIS_Z = 2;
	
	/**
	 * p needs at least three points; the normal follows (B-A)x(C-A), so swapping B and C flips
	 * which side counts as positive.
	 */
	void setPoints( int[][] p ) {
		pointA = p[0];
		pointB = p[1];
		pointC = p[2];
		
		computePlane( uvShift, plane, pointA, pointB, pointC );
	}
	
	// Distance is just dot(p,plane).
	float distanceTo( int[] p ) {
		// With a unit normal this is the signed distance, e.g. plane (0,0,1,-5) and point (0,0,8)
		// give 3; a positive result means the point is on the side the normal points to.
		return ( plane[0]*p[0] + plane[1]*p[1] + plane[2]*p[2] + plane[3] );
	}
	
	float distanceTo( float[] p ) {
		return ( plane[0]*p[0] + plane[1]*p[1] + plane[2]*p[2] + plane[3] );
	}
	
	/**
	 * Compares every pair of vertices and removes exact matches by shifting the later entries down
	 * one slot; k is stepped back so the entry shifted into slot k is also checked.
	 */
	private boolean removeDuplicateVertices() {
		for(int j=0; j<vertexCount-1; j++) {
			for(int k=j+1; k<vertexCount; k++) {
				if( (vertices[j][0] == vertices[k][0]) &&
					(vertices[j][1] == vertices[k][1]) &&
					(vertices[j][2] == vertices[k][2]) ) {
					for(int v=k; v<vertexCount-1; v++) {
						vertices[v][0] = vertices[v+1][0];
						vertices[v][1] = vertices[v+1][1];
						vertices[v][2] = vertices[v+1][2];
					}
					
					vertexCount -= 1;
					k -= 1;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Checks each run of three consecutive vertices: the first run whose normal opposes the plane
	 * normal gets its last two swapped, and the scan restarts. Once every straight run agrees, the
	 * two runs that wrap past the end are checked the same way. Needs at least three vertices,
	 * which sortAllFaces checks.
	 */
	void sortVertices() {
		removeDuplicateVertices();
		
		boolean isFace = false;
		while( isFace == false ) {
			isFace = true;
			// CCW
			for(int index=0; index<vertexCount-2; index++) {
				float[] normal = normalFromPoints( vertices[index], vertices[index+1], vertices[index+2] );
				// dot reads only the first three components, so the plane offset in plane[3] plays
				// no part here.
				if( dot(normal, plane) < 0 ) {
					isFace = false;
					// Swap vertex pointers.
					int[] tmp = vertices[index+1];
					vertices[index+1] = vertices[index+2];
					vertices[index+2] = tmp;
					break;
				}
			}
			// Wrap around
			if( isFace == true ) {
				float[] normal = normalFromPoints( vertices[vertexCount-2], vertices[vertexCount-1], vertices[0] );
				if( dot(normal, plane) < 0 ) {
					isFace = false;
					// Swap vertex pointers.
					int[] tmp = vertices[vertexCount-1];
					vertices[vertexCount-1] = vertices[0];
					vertices[0] = tmp;
				}
				if( isFace == true ) {
					normal = normalFromPoints( vertices[vertexCount-1], vertices[0], vertices[1] );
					if( dot(normal, plane) < 0 ) {
						isFace = false;
						// Swap vertex pointers.
						int[] tmp = vertices[0];
						vertices[0] = vertices[1];
						vertices[1] = tmp;
					}
				}
			}
		}
	}
	
	// Uses edge[0] = pointB-pointA and edge[1] = pointC-pointA.
	private void computePlane( float[] intInfo, float[] ret, int[] p1, int[] p2, int[] p3 ) {
		int[] e1 = new int[3];
		int[] e2 = new int[3];
		
		e1[0] = (p2[0]-p1[0]); e1[1] = (p2[1]-p1[1]); e1[2] = (p2[2]-p1[2]);
		e2[0] = (p3[0]-p1[0]); e2[1] = (p3[1]-p1[1]); e2[2] = (p3[2]-p1[2]);
		
		// Compute the cross of e1 and e2 to get the normal for the plane.
		intInfo[0] = (e1[1]*e2[2] - e1[2]*e2[1]);
		intInfo[1] = (e1[2]*e2[0] - e1[0]*e2[2]);
		intInfo[2] = (e1[0]*e2[1] - e1[1]*e2[0]);
		
		// Get the length and normalize the computed normal.
		float len = length(intInfo);
		ret[0] = intInfo[0] / len;	ret[1] = intInfo[1] / len;	ret[2] = intInfo[2] / len;
		
		// Replaces negative zero with positive zero, since -0.0f == 0 is true.
		for(int i=0; i<3; i++) if( ret[i] == 0 ) ret[i] = 0;
		ret[3] = -( ret[0]*p1[0] + ret[1]*p1[1] + ret[2]*p1[2]  );
	}
	
	// Returns the crossed normal of this plane and the passed plane.
	float[] cross( BrushPlane plane2 ) {
		float n[] = this.plane;
		float[] m = plane2.plane;
		
		float[] ret = new float[3];
		ret[0] = (n[1]*m[2] - n[2]*m[1]);
		ret[1] = (n[2]*m[0] - n[0]*m[2]);
		ret[2] = (n[0]*m[1] - n[1]*m[0]);
		
		return ret;
	}
	
	/**
	 * Same math as computePlane for any three points. Collinear points give length 0, so the
	 * components become NaN, and a comparison such as dot < 0 is false for NaN.
	 */
	private float[] normalFromPoints( int[] p1, int[] p2, int[] p3 ) {
		float[] ret = new float[3];
		int[] e1 = new int[3];
		int[] e2 = new int[3];
		
		e1[0] = (p2[0]-p1[0]); e1[1] = (p2[1]-p1[1]); e1[2] = (p2[2]-p1[2]);
		e2[0] = (p3[0]-p1[0]); e2[1] = (p3[1]-p1[1]); e2[2] = (p3[2]-p1[2]);
		
		// Compute the cross of e1 and e2 to get the normal for the plane.
		ret[0] = (e1[1]*e2[2] - e1[2]*e2[1]);
		ret[1] = (e1[2]*e2[0] - e1[0]*e2[2]);
		ret[2] = (e1[0]*e2[1] - e1[1]*e2[0]);
		
		// Get the length and normalize the computed normal.
		float len = length(ret);
		ret[0] /= len;	ret[1] /= len;	ret[2] /= len;
		
		for(int i=0; i<3; i++) if( ret[i] == 0 ) ret[i] = 0;
		
		return ret;
	}
	
	// dot( normals )
	final float normalDot( BrushPlane that ) {
		return dot(plane,that.plane);
	}
	
	private final float dot( float[] a, float[] b ) {
		float d = a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
		// -0 is the int zero, so this matches both float zeros and stores positive zero.
		if( d == -0 ) d = 0;
		return d;
	}
	
	private float length(float[] n) { return (float)Math.sqrt(n[0]*n[0]+n[1]*n[1]+n[2]*n[2]); }
	
	/**
	 * Keeping scale nonzero keeps the width and height that UvProjector divides by from being
	 * zero.
	 */
	void setScaleX(float s) {
		scaleX = s;
		// 0 scale is invalid.
		if( scaleX == 0 ) scaleX = 1;
	}
	
	void setScaleY(float s) {
		scaleY = s;
		// 0 scale is invalid.
		if( scaleY == 0 ) scaleY = 1;
	}
	
	/**
	 * texture must be set. Prints the three points, texture name, shift, rotation and scale, then
	 * the raw normal after "||".
	 */
	public String toString() {
		return new StringBuffer("BrushPlane: ( ").append(pointA[0]).append(" ").append(pointA[1]).append(" ").
							append(pointA[2]).append(" ) ( ").append(pointB[0]).append(" ").
							append(pointB[1]).append(" ").append(pointB[2]).append(" ) ( ").
							append(pointC[0]).append(" ").append(pointC[1]).append(" ").
							append(pointC[2]).append(" ) ").append(texture.getTextureName()).append(" ").
							append(shiftX).append(" ").append(shiftY).append(" ").append(rotation).append(" ").
							append(scaleX).append(" ").append(scaleY).append(" ").
							append("|| ( ").append(uvShift[0]).append(" ").append(uvShift[1]).append(" ").
								append(uvShift[2]).append(" ").append(" )").toString();
	}
}
