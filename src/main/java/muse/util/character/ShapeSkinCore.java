/*
 * Keeps a shape skin's vertex positions as one flat x,y,z float array per frame, with null marking
 * an empty frame, and derives the rest from them: per-face GL arrays, per-frame BSP trees,
 * per-frame ceilings and bounding values. The frame array grows through ensureCapacity and shrinks
 * through compactFrames, both via resizeFrames. generateGLVertexArrays must run before
 * fillGLVertexCoords, because the latter writes into the arrays the former allocates. read
 * rebuilds the frames and sequences from a stream in the order write emits them, then recomputes
 * the ceilings.
 */
package muse.util.character;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.locale.BSPFlatTreeNode;
import muse.math.Matrix42;
import muse.texture.RenderApi;
import muse.util.DebugLog;

public class ShapeSkinCore extends AnimatedSkinCore {

		/**
		 * Written after the superclass data; read accepts only this exact value.
		 */
		private short version = Short.valueOf((short)0x0102);

		/**
		 * Indexed by frame; each entry holds three floats per vertex, so a vertex count is length
		 * / 3. Transient, so persistence goes through write and read.
		 */
		public transient float[][] vertexCoords;
		/**
		 * Highest Y per frame, after any core transform, truncated to a short; allocated and
		 * filled by read.
		 */
		public transient short[] ceiling;
		/**
		 * Per frame, nine floats per face (three corners of x,y,z), filled by fillGLVertexCoords
		 * through glFaceVertexCoordsMap.
		 */
		public float[][] glFaceVertexCoords = null;

		public short getType() {
				return Skin.TYPE_SHAPE;
		}

		public Skin createDefaultSkin() {
				Skin skin = new ShapeSkin();
				skin.setCore(this);
				return skin;
		}

		/**
		 * The frame must already be inside the array, for example after ensureCapacity; unbind
		 * runs after every replacement.
		 */
		public void setVertexCoords(int frame, float[] coords) {
				vertexCoords[frame] = coords;
				unbind();
		}

		// returns the first frame that is not empty and uses it as the fallback value
		protected int getFallbackFrame(){
			// Returns 0 both when there are no frames and when every frame is empty.
			for (int frame=0; frame<getFrameCount(); frame++) {
				if(vertexCoords[frame]!=null) return frame;
			}
			return 0;
		}

		public boolean isFrameEmpty(int frame) {
				// A frame of -1, an index past the end, or a missing array all count as empty.
				if (frame == -1 || vertexCoords == null || (frame + 1 > vertexCoords.length)) return true;
				return vertexCoords[frame] == null;
		}

		private void clearFrame(int frame) {
				if (vertexCoords == null || (frame + 1 > vertexCoords.length)) return;
				vertexCoords[frame] = null;
		}

		/*** empty frame filing methods ***/

		public void compactFrames() {
				// idx ends on the last used frame, so gaps inside are nulled but kept while
				// trailing frames are cut. Example: five frames with only 0 and 2 used clears 1, 3
				// and 4, then resizes to 3. With no used frame, idx stays 0 and one frame remains.
				int idx = 0;
				for (int i=0; i<getFrameCount(); i++) {
					if (!isFrameUsed(i)) clearFrame(i);
					else idx = i;
				}
				resizeFrames(idx + 1);
		}

		public int getVertexCount() {
				// Counted from the fallback frame, for example 36 floats gives 12 vertices.
				return vertexCoords != null && vertexCoords[getFallbackFrame()] != null ? vertexCoords[getFallbackFrame()].length / 3 : 0;
		}

		/**
		 * Only grows: the array is resized just when frame lies past its end.
		 */
		public void ensureCapacity(int frame) {
				if (vertexCoords == null || (frame + 1 > vertexCoords.length)) {
						resizeFrames(frame + 1);
				}
		}

		/**
		 * Copies frame references up to the shorter length; new slots start null and a smaller
		 * count drops the tail.
		 */
		private void resizeFrames(int newCount) {
				float[][] temp = new float[newCount][];
				if (vertexCoords != null) {
						for (int i = 0; (i < vertexCoords.length) && (i < temp.length); i++) {
								temp[i] = vertexCoords[i];
						}
				}
				vertexCoords = temp;
		}

		public int getFrameCount() {
				if (vertexCoords == null) return 0;
				return vertexCoords.length;
		}

		public void generateGLVertexArrays() {
				// Face count is read before the superclass rebuilds its arrays.
				int fCount = getFaceCount();

				super.generateGLVertexArrays();

				// Replaces any previous arrays; only non-empty frames get fCount * 9 floats, and
				// the contents stay zero until fillGLVertexCoords runs.
				glFaceVertexCoords = new float[getFrameCount()][];
				for (int frame=0; frame<getFrameCount(); frame++) {
						if (vertexCoords[frame] != null && glFaceVertexCoords[frame] == null) glFaceVertexCoords[frame] = new float[fCount*3*3];
				}
		}

	/**
	 * Returns early without faces, or when trees exist: any tree array suffices for the neutral
	 * frame alone, all frames need one tree per frame. If loadBsp fails, a fresh tree is built per
	 * frame and saved; if it succeeds, the loaded nodes only get their vertex lists refreshed.
	 */
	protected void buildFlatTree(boolean allFrames){
		int nbFrames = getFrameCount();

		if(faceVertices==null) return;
		if(!allFrames){
			if(bspNodes!=null) return;
		}else {
			if(bspNodes != null  && bspNodes.length == nbFrames) return;
		}

		int startFrame, endFrame;

		int nbFaces = getFaceCount();

		boolean bspLoaded = loadBsp();
		if(!bspLoaded) {
			bspNodes = new BSPFlatTreeNode[nbFrames];
			DebugLog.debugPrint("Generating bsp for all "+nbFrames+" frames of skin "+getID()+" Memory before: "+Runtime.getRuntime().totalMemory());
		}

		if(allFrames){
			startFrame = 0;
			endFrame = nbFrames;
		}else{
			startFrame = getNeutralFrame();
			endFrame = startFrame + 1;
		}
		for (int idx=startFrame; idx<endFrame; idx++) {
			if(vertexCoords!=null && vertexCoords[idx]!=null){
				// One corner triple of nine floats per face and one group index per face; v / 9 is
				// the current face, so the second face of group 0 starts at v = 9 and sets
				// groupsIdx[1] = 0.
				float[] vertices = new float[nbFaces * 3 * 3];
				short[] groupsIdx = new short[nbFaces];
				int v = 0;
				for (int g=0; g<faceVertices.length; g++) {
					for (int i=0; i<faceVertices[g].length; i+=3) {
						groupsIdx[v / 3 / 3] = (short)g;
						// Picks the winding: corners in order 0,1,2 when checked, otherwise 0,2,1,
						// which reverses each face's orientation.
						if (RenderApi.checked) {
							vertices[v++] = vertexCoords[idx][faceVertices[g][i]*3+0];
							vertices[v++] = vertexCoords[idx][faceVertices[g][i]*3+1];
							vertices[v++] = vertexCoords[idx][faceVertices[g][i]*3+2];
							vertices[v++] = vertexCoords[idx][faceVertices[g][i+1]*3+0];
							vertices[v++] = vertexCoords[idx][faceVertices[g][i+1]*3+1];
							vertices[v++] = vertexCoords[idx][faceVertices[g][i+1]*3+2];
							vertices[v++] = vertexCoords[idx][faceVertices[g][i+2]*3+0];
							vertices[v++] = vertexCoords[idx][faceVertices[g][i+2]*3+1];
							vertices[v++] = vertexCoords[idx][faceVertices[g][i+2]*3+2];
						} else {
							 vertices[v++] = vertexCoords[idx][faceVertices[g][i]*3+0];
							 vertices[v++] = vertexCoords[idx][faceVertices[g][i]*3+1];
							 vertices[v++] = vertexCoords[idx][faceVertices[g][i]*3+2];
							 vertices[v++] = vertexCoords[idx][faceVertices[g][i+2]*3+0];
							 vertices[v++] = vertexCoords[idx][faceVertices[g][i+2]*3+1];
							 vertices[v++] = vertexCoords[idx][faceVertices[g][i+2]*3+2];
							 vertices[v++] = vertexCoords[idx][faceVertices[g][i+1]*3+0];
							 vertices[v++] = vertexCoords[idx][faceVertices[g][i+1]*3+1];
							 vertices[v++] = vertexCoords[idx][faceVertices[g][i+1]*3+2];
						 }
					}
				}
				if(!bspLoaded)
					bspNodes[idx] = buildBsp(vertices, groupsIdx);
				else
					bspNodes[idx].setVertexList(vertices);
			}else{
				// An empty frame gets no tree.
				bspNodes[idx] = null;
			}
		}
		if(!bspLoaded){
			DebugLog.debugPrint("Done generating bsp for all "+nbFrames+" frames of skin "+getID()+" Memory before: "+Runtime.getRuntime().totalMemory());
			saveBsp();
		}
	}

		/**
		 * glFaceVertexCoordsMap gives the source vertex for each GL slot; for vIdx 4 mapped to x
		 * 7, floats 12..14 receive source floats 21..23 in every non-empty frame.
		 */
		public void fillGLVertexCoords() {
				for (int vIdx=0; vIdx<glFaceVertexCoordsMap.length; vIdx++) {
						final int x = glFaceVertexCoordsMap[vIdx];
						for (int frame=0; frame<getFrameCount(); frame++) {
								if (vertexCoords[frame] != null) {
										glFaceVertexCoords[frame][vIdx*3+0] = vertexCoords[frame][x*3+0];
										glFaceVertexCoords[frame][vIdx*3+1] = vertexCoords[frame][x*3+1];
										glFaceVertexCoords[frame][vIdx*3+2] = vertexCoords[frame][x*3+2];
								}
						}
				}
		}

		public float[] getGLVertexCoords() {
				// Returns null before the GL arrays exist or when the neutral frame lies past
				// them.
				if (glFaceVertexCoords == null || getNeutralFrame() >= glFaceVertexCoords.length) return null;
				return glFaceVertexCoords[getNeutralFrame()];
		}

		public float[] getGLVertexCoords(int frame) {
				return glFaceVertexCoords[frame];
		}

		/**
		 * Bounds of the neutral frame; with a core transform, the result goes to a copy so the
		 * stored frame is unchanged. If the neutral frame is empty, min and max are left
		 * untouched; a frame with no vertices leaves them at the ±1000000 starting values.
		 */
		public void getMinMaxCoords(float[] min, float[] max) {
				// don't go any further if there are no coords yet
				if (vertexCoords == null) return;

				float[] coords = null;
				if (hasCoreTransform() && vertexCoords[getNeutralFrame()] != null) {
						Matrix42 coreTx = new Matrix42();
						getCoreTransform(coreTx);
						coords = new float[vertexCoords[getNeutralFrame()].length];
						coreTx.transformFloats(vertexCoords[getNeutralFrame()], coords);
				} else {
						coords = vertexCoords[getNeutralFrame()];
				}

				if (coords != null) {
						min[0] = 1000000; min[1] = 1000000; min[2] = 1000000;
						max[0] = -1000000; max[1] = -1000000; max[2] = -1000000;
						for (int i=0; i<(coords.length/3); i++) {
								if (coords[i*3]<min[0]) min[0] = coords[i*3];
								if (coords[i*3+1]<min[1]) min[1] = coords[i*3+1];
								if (coords[i*3+2]<min[2]) min[2] = coords[i*3+2];
								if (coords[i*3]>max[0]) max[0] = coords[i*3];
								if (coords[i*3+1]>max[1]) max[1] = coords[i*3+1];
								if (coords[i*3+2]>max[2]) max[2] = coords[i*3+2];
						}
				}
		}

		/**
		 * Row k of min and max receives the full x,y,z of the vertex with the smallest or largest
		 * coordinate k, so min[1] is the lowest point in Y. Only diagonal entries are seeded; the
		 * rest are written when a vertex wins, and the strict comparisons keep the first vertex on
		 * ties.
		 */
		public void getMinMaxCoords(float[][] min, float[][] max) {
				// don't go any further if there are no coords yet
				if (vertexCoords == null) return;

				float[] coords = null;
				if (hasCoreTransform() && vertexCoords[getNeutralFrame()] != null) {
						Matrix42 coreTx = new Matrix42();
						getCoreTransform(coreTx);
						coords = new float[vertexCoords[getNeutralFrame()].length];
						coreTx.transformFloats(vertexCoords[getNeutralFrame()], coords);
				} else {
						coords = vertexCoords[getNeutralFrame()];
				}

				if (coords != null) {
						min[0][0] = 1000000; min[1][1] = 1000000; min[2][2] = 1000000;
						max[0][0] = -1000000; max[1][1] = -1000000; max[2][2] = -1000000;
						for (int i=0; i<(coords.length/3); i++) {
								if (coords[i*3+0]<min[0][0]) {
										min[0][0] = coords[i*3+0];
										min[0][1] = coords[i*3+1];
										min[0][2] = coords[i*3+2];
								}
								if (coords[i*3+1]<min[1][1]) {
										min[1][0] = coords[i*3+0];
										min[1][1] = coords[i*3+1];
										min[1][2] = coords[i*3+2];
								}
								if (coords[i*3+2]<min[2][2]) {
										min[2][0] = coords[i*3+0];
										min[2][1] = coords[i*3+1];
										min[2][2] = coords[i*3+2];
								}
								if (coords[i*3]>max[0][0]) {
										max[0][0] = coords[i*3+0];
										max[0][1] = coords[i*3+1];
										max[0][2] = coords[i*3+2];
								}
								if (coords[i*3+1]>max[1][1]) {
										max[1][0] = coords[i*3+0];
										max[1][1] = coords[i*3+1];
										max[1][2] = coords[i*3+2];
								}
								if (coords[i*3+2]>max[2][2]) {
										max[2][0] = coords[i*3+0];
										max[2][1] = coords[i*3+1];
										max[2][2] = coords[i*3+2];
								}
						}
				}
		}

		/**
		 * No range check; valid frames are those present when read last ran.
		 */
		public short getCurrentCeiling(int frame) {
				return ceiling[frame];
		}

		/**
		 * Calculate each frame's ceiling. This is the highest Y coordinate in every skin.
		 */
		private void computeCeilings() {

				Matrix42 coreTx = null;
				float[] vertices = null;

				if (vertexCoords == null) return;

				if (hasCoreTransform()) {
						coreTx = new Matrix42();
						// One buffer sized from the neutral frame (or the first non-empty frame
						// when the neutral one is empty) serves every frame, so all frames are
						// expected to have that length.
						if (vertexCoords[getNeutralFrame()] != null) vertices = new float[vertexCoords[getNeutralFrame()].length];
				}
				// Each frame's maximum Y is cast to a short, dropping the fraction: Y values 10.7
				// and 3.2 give 10. A frame whose Y values all stay at or below -32000 keeps
				// -32000.
				for (int idx=0; idx<vertexCoords.length; idx++) {
						if (vertexCoords[idx] == null) continue;
						float[] tempVertices = vertexCoords[idx];
						if (hasCoreTransform()) {
								if (vertices == null) vertices = new float[vertexCoords[idx].length];
								coreTx.setIdentity();
								getCoreTransform(coreTx);
								coreTx.transformFloats(vertexCoords[idx], vertices);
								tempVertices = vertices;
						}

						// find the highest Y coordinate of this frame
						short c = -32000;
						for (int i=0; i<tempVertices.length/3; i++) {
								if (tempVertices[i*3+1]>c) c = (short) tempVertices[i*3+1];
						}

						ceiling[idx] = c;
				}
		}

		/**
		 * The contact point receives every frame together with the core transform.
		 */
		public void resetContactPoint(ContactPointCore pt) {
				if (pt == null) return;
				Matrix42 coreTx = new Matrix42();
				getCoreTransform(coreTx);
				pt.processVertices(vertexCoords, coreTx);
		}

		public void scale(float scaling) {
				// Applies to each frame in turn; the per-frame overloads skip empty frames.
				for (int i=0; i<getFrameCount(); i++) scale(scaling, i);
		}

		public void rotate(float x, float y, float z) {
				for (int i=0; i<getFrameCount(); i++) rotate(x, y, z, i);
		}

		public void translate(float x, float y, float z) {
				for (int i=0; i<getFrameCount(); i++) translate(x, y, z, i);
		}

		public void scale(float scaling, int frame) {
				if (vertexCoords == null || vertexCoords[frame] == null) return;
				// Multiplies every coordinate, so it scales about the origin.
				for (int i=0; i<vertexCoords[frame].length; i++) vertexCoords[frame][i] = vertexCoords[frame][i] * scaling;
		}

		public void rotate(float x, float y, float z, int frame) {
				if (vertexCoords == null || vertexCoords[frame] == null) return;
				Matrix42 rotation = new Matrix42();
				// Angles arrive in degrees and are converted to radians; the transform writes back
				// into the same array it reads.
				rotation.setRotationZYX((float) Math.toRadians(x), (float) Math.toRadians(y), (float) Math.toRadians(z));
				rotation.transformFloats(vertexCoords[frame], vertexCoords[frame]);
		}

		public void translate(float dx, float dy, float dz, int frame) {
				if (vertexCoords == null || vertexCoords[frame] == null) return;
				Matrix42 translation = new Matrix42();
				translation.translate(dx, dy, dz);
				translation.transformFloats(vertexCoords[frame], vertexCoords[frame]);
		}

		/**
		 * The neutral frame's array itself, null when that frame is empty.
		 */
		public float[] getVertexCoords() {
				return vertexCoords[getNeutralFrame()];
		}

		/**
		 * Layout: superclass data, version, frame count, then per frame a float count (0 when
		 * empty) and its floats, default FPS, sequence count and the sequences.
		 */
		public void write(DataOutputStream out) throws IOException {
				super.write(out);
				out.writeShort(version);

				// Counts go out as shorts, so the frame count must stay at or below 32767 and each
				// frame's float count at or below 65535 to read back as the same values.
				out.writeShort(vertexCoords.length);
				for (int frame=0; frame<vertexCoords.length; frame++) {
						if (vertexCoords[frame] == null) {
								out.writeShort(0);
						} else {
								out.writeShort(vertexCoords[frame].length);
								for (int i=0; i<vertexCoords[frame].length; i++) {
										out.writeFloat(vertexCoords[frame][i]);
								}
						}
				}

				out.writeShort(getDefaultFPS());
				if (sequences == null) {
						out.writeShort(0);
				} else {
						out.writeShort(sequences.length);
						for (int i=0; i<sequences.length; i++) {
								sequences[i].write(out);
						}
				}
		}

		/**
		 * Reads in write's order. On a version mismatch it returns after the superclass data,
		 * leaving this class's fields as they were.
		 */
		public void read(DataInputStream in) throws IOException {
				super.read(in);

				short vers = in.readShort();
				if (vers != version) {
						DebugLog.warn("Unsupported skin version "+vers+ ". Aborting...");
						return;
				}

				int frames = in.readShort();
				vertexCoords = new float[frames][];
				for (int frame=0; frame<frames; frame++) {
						// Read unsigned to match counts up to 65535; a count of 0 leaves the frame
						// null, so a written zero-length frame reads back as empty.
						int count = in.readUnsignedShort();
						if (count > 0) {
								vertexCoords[frame] = new float[count];
								for (int i=0; i<count; i++) vertexCoords[frame][i] = in.readFloat();
						}
				}
				setDefaultFPS(in.readShort());

				int seqCount = in.readShort();
				if (seqCount > 0) {
						sequences = new AnimationSequence[seqCount];
						for (int i=0; i<seqCount; i++) {
								sequences[i] = new AnimationSequence();
								sequences[i].read(in);
								// Velocity and duration use the FPS read just before the
								// sequences.
								sequences[i].computeVelocity(getDefaultFPS());
								sequences[i].computeDuration(getDefaultFPS());
						}
				}

				// Ceilings come last because they need the vertex frames just read.
				ceiling = new short[frames];
				computeCeilings();
		}

		/**
		 * Drops the vertex, ceiling and GL arrays before the superclass unloads its own data.
		 */
		public void unload() {
				vertexCoords = null;
				ceiling = null;
				glFaceVertexCoords = null;
				super.unload();
		}
}
