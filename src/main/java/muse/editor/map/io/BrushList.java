/*
 * Holds one brush's BrushPlane faces in a Vector with initial room for six.
 */
package muse.editor.map.io;

import java.util.Vector;

class BrushList {
	Vector brushes;
	
	BrushList() { brushes = new Vector(6); }
	
	// Add a plane.
	void addBrush( BrushPlane brush ) {
		brushes.add( brush );
	}
}
