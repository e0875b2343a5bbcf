/*
 * Records the edits that turn a mesh from one detail level to the next, merges them per face into
 * a compact list, and applies or undoes that list on a LOD's face index lists, vertex array and
 * face list sizes. The add methods fill three raw lists, compact folds them into activeFaces, and
 * applyChanges and revertChanges read only activeFaces, so compact or read must run first.
 * applyChanges saves each value it overwrites into the entry, and revertChanges puts those saved
 * values back, so a revert is only valid on the same LOD after its matching apply. write and read
 * carry flags, keys and new values, behind a version short.
 */
package muse.util.character;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import muse.texture.RenderApi;
import muse.util.DebugLog;

public class LODLevel {

	/**
	 * Written first by write and compared by read, which throws an IOException for any other
	 * value.
	 */
	private short version = 257;

	/**
	 * Used only in the text built by toString and printDebug.
	 */
	int level;
	/**
	 * Set by setNbFaces and recomputed by applyChanges as the sum of the face list sizes divided
	 * by three; revertChanges leaves it unchanged.
	 */
	int nbFaces;
	float[] uvs, vertices;

	// Raw level change data.
	ArrayList uvChanges = new ArrayList(0);
	ArrayList indexChanges = new ArrayList(0);
	ArrayList faceDeletions = new ArrayList(0);

	// Compact form change data (no null).
	FaceEntry[] activeFaces; // This is the only array that is written

	// Constructor for LODLevel
	LODLevel(int iLevel, LODCore core) {
		level = iLevel;
	}

	/**
	 * Stores the given count as is; applyChanges later replaces it with a count derived from the
	 * face list sizes.
	 */
	void setNbFaces(int totalNbVertices) {
		nbFaces = totalNbVertices;
	}

	/**
	 * The arrays are kept by reference, and compact hands the same oldUV array to the merged
	 * entry, so applyChanges later overwrites its contents.
	 */
	void addUVChange(int material, int face, int corner, float[] oldUV, float[] newUV) {
		UVChange uvc = new UVChange();
		uvc.material = material;
		uvc.face = face;
		uvc.corner = corner;
		uvc.oldUV = oldUV;
		uvc.newUV = newUV;
		uvChanges.add(uvc);
	}

	void addIndexChange(int material, int face, int corner, char oldIndex, char newIndex) {
		IndexChange indexc = new IndexChange();
		indexc.material = material;
		indexc.face = face;
		indexc.corner = corner;
		indexc.oldIndex = oldIndex;
		indexc.newIndex = newIndex;
		indexChanges.add(indexc);
	}

	/**
	 * No corner is kept, so compact matches a deletion to an entry for the same material and face
	 * at any corner.
	 */
	void addFaceDeletion(int material, int face) {
		FaceDeletion facedel = new FaceDeletion();
		facedel.material = material;
		facedel.face = face;
		faceDeletions.add(facedel);
	}

	/**
	 * Builds one FaceEntry per key. UV and index changes with the same material, face and corner
	 * share one entry that carries both flags, and a later change for a key overwrites the earlier
	 * values. Entries keep first-seen order: UV keys, then new index keys, then new deletion keys.
	 * With no changes, activeFaces becomes an empty array.
	 */
	public void compact() {
		
		ArrayList aux = new ArrayList();
		FaceEntry fe;

        for (int i = 0; i < uvChanges.size(); i++) {
			UVChange uvc = (UVChange) uvChanges.get(i);
			fe = findEntry(aux, uvc.material, uvc.face, uvc.corner);
			if (fe == null) {
				fe = new FaceEntry();
				aux.add(fe);
			}

			fe.setFromUVChange(uvc);
		}

		for (int i = 0; i < indexChanges.size(); i++) {
			IndexChange indexc = (IndexChange) indexChanges.get(i);
			fe = findEntry(aux, indexc.material, indexc.face, indexc.corner);
			if (fe == null) {
				fe = new FaceEntry();
				aux.add(fe);
			}

			fe.setFromIndexChange(indexc);
		}

		// Runs last so a deletion can join the first entry already made for any corner of that
		// face, keeping its corner; a new deletion-only entry keeps corner 0.
		for (int i = 0; i < faceDeletions.size(); i++) {
			FaceDeletion facedel = (FaceDeletion) faceDeletions.get(i);
			fe = findEntry(aux, facedel.material, facedel.face);
			if (fe == null) {
				fe = new FaceEntry();
				aux.add(fe);
			}

			fe.setFromDeletion(facedel);
		}

		activeFaces = new FaceEntry[aux.size()];
		for (int i = 0; i < aux.size(); i++) {
			FaceEntry fEntry = (FaceEntry) aux.get(i);
			activeFaces[i] = fEntry;
		}
	}

	private FaceEntry findEntry(ArrayList list, int mat, int face) {
		return findEntry(list, mat, face, -1);
	}

	/**
	 * Linear search returning the first match; a corner of -1 matches any corner.
	 */
	private FaceEntry findEntry(ArrayList list, int mat, int face, int corner) {
		for (int i = 0; i < list.size(); i++) {

            FaceEntry item = (FaceEntry) list.get(i);

			if (item.material == mat && item.face == face && (corner == -1 || item.corner == corner))
				return item;
		}

		return null;
	}

	/**
	 * Each entry's face id is looked up in core.materialFaceIds for its material, and the position
	 * k found is the triangle's slot, so its corner lies at faceLists[material][k*3+corner]. For
	 * example, ids {7, 12, 3} and face 12 give k = 1. An id that is not found leaves the entry
	 * unapplied. Index changes run before UV changes so each UV lands on the vertex the face uses
	 * after its new index.
	 */
	void applyChanges(LOD lOfDetail, LODCore core) {
		// Apply all of the index changes first.
		for (int i = 0; i < activeFaces.length; i++) {
			FaceEntry currentEntry = activeFaces[i];

			if ((currentEntry.flags & FaceEntry.FLAG_INDEX) != 0) {
				// Find the correct index given the ID.
				for (int k = 0; k < core.materialFaceIds[currentEntry.material].length; k++) {
					if (core.materialFaceIds[currentEntry.material][k] == currentEntry.face) {

						if (lOfDetail.interleaved) {
							char vIndex = lOfDetail.faceLists[currentEntry.material][k * 3
									+ currentEntry.corner];

							// The current value is saved before the overwrite so revertChanges can
							// restore it; entries filled by read have no old index otherwise.
							currentEntry.oldIndex = lOfDetail.faceLists[currentEntry.material][k * 3
									+ currentEntry.corner];
							lOfDetail.faceLists[currentEntry.material][k * 3 + currentEntry.corner] = currentEntry.newIndex;
							break;

						} // end if

						// Without interleaving, corners 1 and 2 trade places; with k = 1 and
						// corner 2 the slot is 1*3+1 = 4, while corner 0 stays at k*3.
						int corner = currentEntry.corner;
						if (corner == 1)
							corner = 2;
						else if (corner == 2) corner = 1;

						char vIndex = lOfDetail.faceLists[currentEntry.material][k * 3 + corner];

						currentEntry.oldIndex = lOfDetail.faceLists[currentEntry.material][k * 3
								+ corner];
						lOfDetail.faceLists[currentEntry.material][k * 3 + corner] = currentEntry.newIndex;

						break;
					} // end if
				}
			}
		}

		// Then apply all UV changes.
		for (int i = 0; i < activeFaces.length; i++) {
			FaceEntry currentEntry = activeFaces[i];

			if ((currentEntry.flags & FaceEntry.FLAG_UV) != 0) {
				// Find the correct index given the ID.
				for (int k = 0; k < core.materialFaceIds[currentEntry.material].length; k++) {
					if (core.materialFaceIds[currentEntry.material][k] == currentEntry.face) {

					    char vIndex;
						// Interleaved vertices take six floats with the UV in the first two, so
						// vertex 5 uses slots 30 and 31.
						if (lOfDetail.interleaved) {
						    vIndex = lOfDetail.faceLists[currentEntry.material][k * 3 + currentEntry.corner];
							currentEntry.oldUV[0] = lOfDetail.interleavedArray[(int) vIndex * 6 + 0];
							currentEntry.oldUV[1] = lOfDetail.interleavedArray[(int) vIndex * 6 + 1];
							lOfDetail.interleavedArray[(int) vIndex * 6 + 0] = currentEntry.newUV[0];
							lOfDetail.interleavedArray[(int) vIndex * 6 + 1] = currentEntry.newUV[1];
							break;
						}

						int corner = currentEntry.corner;
						if (corner == 1)
							corner = 2;
						else if (corner == 2) corner = 1;

						vIndex = lOfDetail.faceLists[currentEntry.material][k * 3 + corner];

						// Without interleaving, the layout depends on RenderApi.enabled: nine
						// floats with the UV at 7 and 8 (vertex 5 gives 52 and 53), or six floats
						// with the UV at 4 and 5 (vertex 5 gives 34 and 35).
						if (RenderApi.enabled) {
							currentEntry.oldUV[0] = lOfDetail.interleavedArray[(int) vIndex * 9 + 7];
							currentEntry.oldUV[1] = lOfDetail.interleavedArray[(int) vIndex * 9 + 8];
							lOfDetail.interleavedArray[(int) vIndex * 9 + 7] = currentEntry.newUV[0];
							lOfDetail.interleavedArray[(int) vIndex * 9 + 8] = currentEntry.newUV[1];
						} else {
							currentEntry.oldUV[0] = lOfDetail.interleavedArray[(int) vIndex * 6 + 4];
							currentEntry.oldUV[1] = lOfDetail.interleavedArray[(int) vIndex * 6 + 5];
							lOfDetail.interleavedArray[(int) vIndex * 6 + 4] = currentEntry.newUV[0];
							lOfDetail.interleavedArray[(int) vIndex * 6 + 5] = currentEntry.newUV[1];
						}
                        
						break;

					} // end if
				} // end for k
			} // end if
		}

		// Now apply all deletions.
		for (int i = 0; i < activeFaces.length; i++) {
			FaceEntry currentEntry = activeFaces[i];

			// Shrinking the used length by three drops the last triangle of that material's list;
			// the face id is not consulted, so which face disappears depends on list order.
			if ((currentEntry.flags & FaceEntry.FLAG_DELETE) != 0) {
				lOfDetail.faceListSizes[currentEntry.material] -= 3;
			}
		}

		// Face list sizes of 9 and 6 give 3 + 2 = 5 faces.
		nbFaces = 0;
		for (int i = 0; i < lOfDetail.faceListSizes.length; i++)
			nbFaces += lOfDetail.faceListSizes[i] / 3;
	}

	/**
	 * Undoes applyChanges in reverse order. Sizes come back first, then UVs while faceLists still
	 * hold the new indices, so each UV returns to the vertex it was written on, and the indices
	 * last. The values used are the oldUV and oldIndex saved by applyChanges, not those of the raw
	 * changes.
	 */
	void revertChanges(LOD lOfDetail, LODCore core) {
		// First, put back deleted faces
		for (int i = 0; i < activeFaces.length; i++) {
			FaceEntry currentEntry = activeFaces[i];

			if ((currentEntry.flags & FaceEntry.FLAG_DELETE) != 0) {
				// Face was deleted in this level, so increment size.
				lOfDetail.faceListSizes[currentEntry.material] += 3;
			}
		}

		// Then change all UV back.
		for (int i = 0; i < activeFaces.length; i++) {
			FaceEntry currentEntry = activeFaces[i];

			if ((currentEntry.flags & FaceEntry.FLAG_UV) != 0) {
				// Find the correct index given the ID.
				for (int k = 0; k < core.materialFaceIds[currentEntry.material].length; k++) {
					if (core.materialFaceIds[currentEntry.material][k] == currentEntry.face) {

						char vIndex;
						if (lOfDetail.interleaved) {
						    vIndex = lOfDetail.faceLists[currentEntry.material][k * 3 + currentEntry.corner];
							lOfDetail.interleavedArray[(int) vIndex * 6 + 0] = currentEntry.oldUV[0];
							lOfDetail.interleavedArray[(int) vIndex * 6 + 1] = currentEntry.oldUV[1];
							break;
						}

						int corner = currentEntry.corner;
						if (corner == 1)
							corner = 2;
						else if (corner == 2) corner = 1;

						vIndex = lOfDetail.faceLists[currentEntry.material][k * 3 + corner];

						if (RenderApi.enabled) {
							lOfDetail.interleavedArray[(int) vIndex * 9 + 7] = currentEntry.oldUV[0];
							lOfDetail.interleavedArray[(int) vIndex * 9 + 8] = currentEntry.oldUV[1];
						} else {
							lOfDetail.interleavedArray[(int) vIndex * 6 + 4] = currentEntry.oldUV[0];
							lOfDetail.interleavedArray[(int) vIndex * 6 + 5] = currentEntry.oldUV[1];
						}

						break;
					} // end if
				} // end for k
			} // end if
		} // end for i

		// Now apply all of the index changes back.
		for (int i = 0; i < activeFaces.length; i++) {
			FaceEntry currentEntry = activeFaces[i];

			if ((currentEntry.flags & FaceEntry.FLAG_INDEX) != 0) {
				// Find the correct index given the ID.
				for (int k = 0; k < core.materialFaceIds[currentEntry.material].length; k++) {
					if (core.materialFaceIds[currentEntry.material][k] == currentEntry.face) {

						if (lOfDetail.interleaved) {
							lOfDetail.faceLists[currentEntry.material][k * 3 + currentEntry.corner] = currentEntry.oldIndex;
							break;

						} // end if

						int corner = currentEntry.corner;
						// For corners 0 to 2 this is the same exchange of 1 and 2 that
						// applyChanges uses.
						if (corner > 0) corner = 3 - corner;

						lOfDetail.faceLists[currentEntry.material][k * 3 + corner] = currentEntry.oldIndex;

						break;
					} // end if
				}
			}

		}
	}

	/**
	 * Reports only the raw lists, so a level filled by read, which sets only activeFaces, shows no
	 * changes.
	 */
	public String toString() {

		String str = "\nLevel " + level;
		str += " nbFaces= " + nbFaces;
		str += "\nUV changes:";
		for (int i = 0; i < uvChanges.size(); i++) {
			UVChange uvc = (UVChange) uvChanges.get(i);
			str += "\n  mat=" + uvc.material + " face=" + uvc.face + "," + uvc.corner + ",("
					+ uvc.oldUV[0] + "," + uvc.oldUV[1] + ")->" + "(" + uvc.newUV[0] + ","
					+ uvc.newUV[1] + ")";
		}

		str += "\nIndex changes:";
		for (int i = 0; i < indexChanges.size(); i++) {
			IndexChange ic = (IndexChange) indexChanges.get(i);
			str += "\n  mat=" + ic.material + " face=" + ic.face + "," + ic.corner + ","
					+ (int) ic.oldIndex + "->" + (int) ic.newIndex;
		}

		str += "\nFace deleted:";
		for (int i = 0; i < faceDeletions.size(); i++) {
			FaceDeletion fd = (FaceDeletion) faceDeletions.get(i);
			str += "\n  mat=" + fd.material + " face=" + fd.face;
		}

		return str;
	}

	/**
	 * Each entry is a flags byte, then material and face as shorts. A UV entry adds a corner short
	 * and two floats, and an index entry adds a corner short and a char, so an entry with both
	 * flags writes its corner twice. Old values are not written. Count, material, face and corner
	 * pass through 16-bit shorts, so they round-trip only within short range.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeShort(version);

		// Before compact has run, a count of zero is written, which read turns into an empty
		// array.
		if (activeFaces == null) {
			out.writeShort(0);
			return;
		}

		out.writeShort(activeFaces.length);

		for (int i = 0; i < activeFaces.length; i++) {
			out.writeByte(activeFaces[i].flags);
			out.writeShort(activeFaces[i].material);
			out.writeShort(activeFaces[i].face);

			if ((activeFaces[i].flags & FaceEntry.FLAG_UV) != 0) {
				out.writeShort(activeFaces[i].corner);
				out.writeFloat(activeFaces[i].newUV[0]);
				out.writeFloat(activeFaces[i].newUV[1]);
			}

			if ((activeFaces[i].flags & FaceEntry.FLAG_INDEX) != 0) {
				out.writeShort(activeFaces[i].corner);
				out.writeChar(activeFaces[i].newIndex);
			}

		} // end for i
	}

	/**
	 * Rebuilds activeFaces in the order write produced them. The raw lists are not touched, and
	 * the old values stay empty until applyChanges fills them.
	 */
	public void read(DataInputStream in) throws IOException {

		short readVersion = in.readShort();

		// On mismatch nothing more is read and an IOException is thrown.
		if (readVersion != version) {
			DebugLog.warn("Unsupported LODLevel version " + readVersion + ". Aborting...");
			throw new IOException("Unsupported LODLevel version " + readVersion);
		}

		short activeFacesLength = in.readShort();
		// A count of 0 gives an empty activeFaces.
		if (activeFacesLength == 0) {
			activeFaces = new FaceEntry[0];
			return;
		}

		activeFaces = new FaceEntry[activeFacesLength];

		for (int i = 0; i < activeFaces.length; i++) {
			activeFaces[i] = new FaceEntry();
			activeFaces[i].flags = in.readByte();
			activeFaces[i].material = in.readShort();
			activeFaces[i].face = in.readShort();

			if ((activeFaces[i].flags & FaceEntry.FLAG_UV) != 0) {
				activeFaces[i].corner = in.readShort();
				// oldUV gets fresh storage here because applyChanges writes the replaced UV into
				// it.
				activeFaces[i].oldUV = new float[2];
				activeFaces[i].newUV = new float[2];
				activeFaces[i].newUV[0] = in.readFloat();
				activeFaces[i].newUV[1] = in.readFloat();
			}

			if ((activeFaces[i].flags & FaceEntry.FLAG_INDEX) != 0) {
				activeFaces[i].corner = in.readShort();
				activeFaces[i].newIndex = in.readChar();

				// When RenderApi.checked is false, the index moves within its group of three,
				// where remainders 1 and 2 trade places: 4 becomes 5, 5 becomes 4 and 3 is
				// unchanged.
				if (!RenderApi.checked) {
				    if (((int) activeFaces[i].newIndex) % 3 == 1)
                        activeFaces[i].newIndex++;
                    else if (((int) activeFaces[i].newIndex) % 3 == 2)
                        activeFaces[i].newIndex--;
                }
			}

		} // end for i
	}

	/**
	 * Logs the whole vertex array with " *** " after every fifth value, then each face list up to
	 * its used size and each material's face ids.
	 */
	void printDebug(LOD lod, LODCore core) {
		DebugLog.debugPrint("LOD Level: " + level);
		String str = "Interleaved: ";
		for (int j = 0; j < lod.interleavedArray.length; j++) {
			str += lod.interleavedArray[j];

            if ((j + 1) % 5 == 0)
                str += " ***  ";
			else
				str += ",";
		}
		
		DebugLog.debugPrint(str);
		for (int i = 0; i < lod.faceLists.length; i++) {
			String str1 = "FaceList " + i + ": ";
			for (int j = 0; j < lod.faceListSizes[i]; j++)
				str1 += (int) lod.faceLists[i][j] + ",";
			DebugLog.debugPrint(str1);
		}
		for (int i = 0; i < core.materialFaceIds.length; i++) {
			String str2 = "Face IDs " + i + ": ";
			for (int j = 0; j < core.materialFaceIds[i].length; j++)
				str2 += core.materialFaceIds[i][j] + ",";
			DebugLog.debugPrint(str2);
		}
	}

	/**
	 * One raw UV edit for a corner; oldUV and newUV hold two floats each.
	 */
	class UVChange {
		int material;
		int face, corner;
		float[] oldUV, // 2 elements
				newUV;
	}

	class IndexChange {
		int material;
		int face, corner;
		char oldIndex, newIndex;
	}

	class FaceDeletion {
		int material;
		int face;
	}

	/**
	 * flags is a bitmask of FLAG_UV, FLAG_INDEX and FLAG_DELETE, so one entry can carry any
	 * combination, and only the fields tied to a set flag are meaningful.
	 */
	class FaceEntry {
		final static byte FLAG_UV = 1;
		final static byte FLAG_INDEX = 2;
		final static byte FLAG_DELETE = 4;

		byte flags;

		public int material, face;
		public int corner;
		float[] oldUV, // 2 elements
				newUV;
		char oldIndex, newIndex;

		void setFromUVChange(UVChange uvc) {
			flags |= FLAG_UV;
			material = uvc.material;
			face = uvc.face;
			corner = uvc.corner;
			oldUV = uvc.oldUV;
			newUV = uvc.newUV;
		}

		void setFromIndexChange(IndexChange indexc) {
			flags |= FLAG_INDEX;
			material = indexc.material;
			face = indexc.face;
			corner = indexc.corner;
			oldIndex = indexc.oldIndex;
			newIndex = indexc.newIndex;
		}

		void setFromDeletion(FaceDeletion facedel) {
			flags |= FLAG_DELETE;
			material = facedel.material;
			face = facedel.face;
		}
	}
}
