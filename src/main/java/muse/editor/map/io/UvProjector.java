/*
 * Turns each face's 3D vertices into texture coordinates. It picks the axis direction closest to
 * the face normal. If the normal is not exactly on an axis, the vertices are moved around their
 * centroid through solver. Then one coordinate is dropped to get 2D points, and applyTransform
 * adds rotation, shift and scale and divides by the scaled texture size. The scratch arrays are
 * instance fields, so one instance handles one call at a time.
 */
package muse.editor.map.io;

import muse.math.Matrix42;
import muse.math.Vector3;

class UvProjector {
	/**
	 * Six axis directions, ordered +Y, -Y, +X, -X, +Z, -Z; each opposing pair shares one
	 * projection case below.
	 */
	private Vector3[] axes = new Vector3[6];
	/**
	 * These scratch buffers are reused on every call and each holds 40 points, as many as a BrushPlane.
	 */
	private float[][] localPoints = new float[40][3];
	private Matrix42 solver = new Matrix42();
	private float[][] projectedPoints = new float[40][3];
	private float[] centroid = new float[3];
	
	UvProjector() {
		for(int i=0; i<6; i++) axes[i] = new Vector3();
		axes[0].set( 0, 1, 0 );
		axes[1].set( 0, -1, 0 );
		axes[2].set( 1, 0, 0 );
		axes[3].set( -1, 0, 0 );
		axes[4].set( 0, 0, 1 );
		axes[5].set( 0, 0, -1 );
	}
	
	final boolean projectBrush( BrushPlane brush ) {
		Vector3 n = new Vector3();
		
		n.set( brush.plane );
		
		float diff = 180;
		int dir = 0;
		for(int i=0; i<6; i++) {
			float angle = n.angleWith( axes[i] );
			// Using <= means that when two axes are equally close, the later one in the array
			// wins.
			if( angle <= diff ) {
				diff = angle;
				dir = i;
			}
		}
		
		// Translate the vertices into object space for computation.
		for(int i=0; i<brush.vertexCount; i++) {
			localPoints[i][0] = brush.vertices[i][0]; 
			localPoints[i][1] = brush.vertices[i][1]; 
			localPoints[i][2] = brush.vertices[i][2]; 
		}
		
		// If it needs rotation compute and rotate mat4.
		if( diff != 0 ) {
			centroid[0] = 0; centroid[1] = 0; centroid[2] = 0;
			for(int i=0; i<brush.vertexCount; i++) {
				centroid[0] += localPoints[i][0];
				centroid[1] += localPoints[i][1];
				centroid[2] += localPoints[i][2];
			}
			centroid[0] /= brush.vertexCount;
			centroid[1] /= brush.vertexCount;
			centroid[2] /= brush.vertexCount;
			
			for(int i=0; i<brush.vertexCount; i++) {
				localPoints[i][0] -= centroid[0];
				localPoints[i][1] -= centroid[1];
				localPoints[i][2] -= centroid[2];
			}
			
			solver.transformPointArrays( localPoints, projectedPoints );
			
			for(int i=0; i<brush.vertexCount; i++) {
				localPoints[i][0] = projectedPoints[i][0] + centroid[0];
				localPoints[i][1] = projectedPoints[i][1] + centroid[1];
				localPoints[i][2] = projectedPoints[i][2] + centroid[2];
			}
		}
		
		// Project to 2d.
		switch( dir ) {
			// Faces that point along Y map X to U and Z to V.
			case(0): case(1):
				for( int i=0; i<brush.vertexCount; i++ ) {
					brush.uvPoints[i][0] = localPoints[i][0];
					brush.uvPoints[i][1] = localPoints[i][2];
				}
				break;
			// Faces that point along X map Y to U and Z to V.
			case(2): case(3):
				for( int i=0; i<brush.vertexCount; i++ ) {
					brush.uvPoints[i][0] = localPoints[i][1];
					brush.uvPoints[i][1] = localPoints[i][2];
				}
				break;
			// Faces that point along Z map X to U and Y to V.
			case(4): case(5):
				for( int i=0; i<brush.vertexCount; i++ ) {
					brush.uvPoints[i][0] = localPoints[i][0];
					brush.uvPoints[i][1] = localPoints[i][1];
				}
				break;
		}
		
		applyTransform( brush );
		
		return true;
	}
	
	/**
	 * Example: a U of 64 with no shift or rotation, scaleX 1 and texture width 128 gives 0.5; with
	 * scaleX 2 the width becomes 256, giving 0.25.
	 */
	private void applyTransform( BrushPlane brush ) {
		// Apply shift, rotation and scale.
		float width = brush.texture.width*brush.scaleX, height = brush.texture.height*brush.scaleY;
		for( int i=0; i<brush.vertexCount; i++ ) {
			if( brush.rotation != 0 ) {
				double rotY = Math.toRadians( -brush.rotation );
				// Saved because U is overwritten before the V formula needs its old value.
				float oldX = brush.uvPoints[i][0];
				brush.uvPoints[i][0] =
					(float)( Math.cos(rotY)*brush.uvPoints[i][0] - Math.sin(rotY)*brush.uvPoints[i][1] );
				brush.uvPoints[i][1] =
					(float)( Math.sin(rotY)*oldX + Math.cos(rotY)*brush.uvPoints[i][1] );
			}
			
			brush.uvPoints[i][0] += brush.shiftX*brush.scaleX;
			// The V shift is subtracted while the U shift is added; both are scaled first.
			brush.uvPoints[i][1] -= brush.shiftY*brush.scaleY;
			
			// Convert from pixels to uv (0.0 -> 1.0)
			brush.uvPoints[i][0] /= width;
			brush.uvPoints[i][1] /= height;
		}
	}
	
	private final float dot( float[] a, float[] b ) {
		return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
	}
}
