package muse.editor.map.io;

/**
 * Builds each face's vertex list by intersecting planes three at a time, then sorts the vertices
 * and projects texture coordinates.
 */
class BrushVertexFinder {
	private UvProjector projector;
	
	private int[] tmpVertex = new int[3];
	private float[] scaledA = new float[3];
	private float[] scaledB = new float[3];
	private float[] scaledC = new float[3];
	
	BrushVertexFinder() {
		projector = new UvProjector();
	}
	
	// Find vertices in each list of brushes.
	void convertBrushes( BrushList[] list ) {
		System.out.println("Converting...");
		// Vertices for a whole list must be found before any face in that list is projected.
		for( int i=0; i<list.length; i++ ) {
			findVertices( list[i] );
			for( int j=0; j<list[i].brushes.size(); j++ ) {
				BrushPlane b = (BrushPlane)list[i].brushes.elementAt(j);
				projector.projectBrush( b );
			}
		}
	}
	
	private void findVertices( BrushList brushes ) {
		BrushPlane[] b = new BrushPlane[brushes.brushes.size()];
		for( int i=0; i<brushes.brushes.size(); i++ ) b[i] = (BrushPlane)brushes.brushes.elementAt(i);
		
		for( int baseIndex=0; baseIndex<b.length; baseIndex++ ) {
			BrushPlane base = b[baseIndex];
			
			for( int planeAIndex=0; planeAIndex<b.length; planeAIndex++ ) {
				// planeBIndex always starts above planeAIndex, so each pair of other planes is
				// tried once per base face.
				for( int planeBIndex=planeAIndex+1; planeBIndex<b.length; planeBIndex++ ) {
					if( (baseIndex == planeAIndex) || (baseIndex == planeBIndex) || (planeAIndex == planeBIndex) )
						continue;
					
					int[] vertices = intersectPlanes( b[baseIndex], b[planeAIndex], b[planeBIndex] );
					if( vertices == null) continue;
					
					if( isValidVertex( vertices, b, baseIndex, planeAIndex, planeBIndex ) ) {
						// Duplicates, such as a corner where four planes meet, are removed later
						// when the faces are sorted.
						b[baseIndex].vertices[ b[baseIndex].vertexCount ] = vertices;
						b[baseIndex].vertexCount += 1;
					}
				}
			}
		}
		
		// Sort the vertices of every face.
		sortAllFaces( brushes );
	}
	
	private void sortAllFaces( BrushList brushes ) {
		for( int i=0; i<brushes.brushes.size(); i++ ) {
			BrushPlane base = (BrushPlane)brushes.brushes.elementAt(i);
			// Two or fewer vertices cannot form a polygon, so those faces are left unsorted.
			if( base.vertexCount <= 2 ) continue;
			
			base.sortVertices();
		}
	}
	
	// Find a point that intersectors three planes.
	private int[] intersectPlanes( BrushPlane planeA, BrushPlane planeB, BrushPlane planeC ) {
		// Cross the 3 plane normals.
		float[] n1 = planeA.cross( planeB );
		// A zero cross product means two planes are parallel, so there is no single meeting point.
		if( n1[0]==0 && n1[1]==0 && n1[2]==0 ) {
			return null;
		}
		
		float[] n2 = planeC.cross( planeA );
		if( n2[0]==0 && n2[1]==0 && n2[2]==0 ) {
			return null;
		}
		
		float[] n3 = planeB.cross( planeC );
		if( n3[0]==0 && n3[1]==0 && n3[2]==0 ) {
			return null;
		}
		
		// Scale ----------------
		copyVector( n1, scaledA ); copyVector( n2, scaledB ); copyVector( n3, scaledC );
		// B×C is weighted by plane A's point·normal value, C×A by plane B's, and A×B by plane C's.
		float dot = dot( planeA.pointA, planeA.plane );
		
		scaledC[0] *= dot; scaledC[1] *= dot; scaledC[2] *= dot;
		
		dot = dot( planeB.pointA, planeB.plane );
		scaledB[0] *= dot; scaledB[1] *= dot; scaledB[2] *= dot;
		
		dot = dot( planeC.pointA, planeC.plane );
		scaledA[0] *= dot; scaledA[1] *= dot; scaledA[2] *= dot;
		
		// Cramer's rule ------------
		// A is Inverse matrix. Calculates the intersection of the 3 planes ( A * B = C ).
		// det A.
		float det = tripleProduct( planeA.plane, planeB.plane, planeC.plane );
		// A determinant near zero means the planes meet in a line or not at all. Since normals are
		// unit length, 0.01 is a fixed cutoff.
		if( det>-0.01 && det<0.01 ) {
			// Special case.
			return null;      
		}
		// Divid int by determinate ( Cross and dot are scaled ).
		int[] ret = new int[3];
		// Rounds to the nearest int for positive and negative values, e.g. 2.6 gives
		// 3, while -2.6 gives -3.
		ret[0] = Math.round((scaledC[0] + scaledB[0] + scaledA[0] ) / det);
		ret[1] = Math.round((scaledC[1] + scaledB[1] + scaledA[1] ) / det);
		ret[2] = Math.round((scaledC[2] + scaledB[2] + scaledA[2] ) / det);
		
		return ret;
	}
	
	// Make sure the vertex is not in front of any other plane.
	private boolean isValidVertex( int[] vertex, BrushPlane[] planes, int baseIndex, int bIndex, int cIndex ) {
		tmpVertex[0] = vertex[0];
		tmpVertex[1] = vertex[1];
		tmpVertex[2] = vertex[2];
		
		for( int j=0; j<planes.length; j++ ) {
			if( (j==baseIndex) || (j==bIndex) || (j==cIndex) ) continue;
			
			// dot( plane_normal, vertex )
			float side = planes[j].distanceTo( tmpVertex );
			// A positive value means the vertex is in front of that face and outside the brush.
			// Points lying exactly on a plane are kept.
			if( side > 0 ) {
				return false;
			}
		}
		
		return true;
	}
	
	// |( ( b^c )*a ( c^a )*b ( a^b )*c ) |
	private float tripleProduct( float[] a, float[] b, float[] c ) {
		float b2c2 = b[1]*c[2] - b[2]*c[1];
		float b2c1 = b[0]*c[2] - b[2]*c[0];
		float b1c1 = b[0]*c[1] - b[1]*c[0];
		return (a[0]*b2c2) - (a[1]*b2c1) + (a[2]*b1c1);
	}
	
	private void copyVector( float[] a, float[] b ) {
		float div = 1;
		b[0] = a[0] / div; b[1] = a[1] / div; b[2] = a[2] / div;
	}
	
	private final float dot( int[] a, float[] b ) {
		return (float)((a[0]*b[0]) + (a[1]*b[1]) + (a[2]*b[2]));
	}
}
