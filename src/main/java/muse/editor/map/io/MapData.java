/*
 * Holds map entity polygons and a name lookup table, created empty.
 */
package muse.editor.map.io;

import java.util.Hashtable;

import muse.editor.block.Polygon;

class MapData {
	Polygon[] entities;
	Hashtable byName;
	
	MapData() {
		byName = new Hashtable();
	}
}
