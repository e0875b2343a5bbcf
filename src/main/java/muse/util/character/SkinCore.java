/*
 * Holds the data shared by every skin kind: materials, per-material triangle index,
 * texture-coordinate and colour arrays, contact points, bounding shapes, an optional
 * scale/rotation/translation, per-material BSP trees and LOD data. Geometry is loaded by read() or
 * set through setMaterials() and setFaceVertices(), then bind() turns it into flat GL arrays and
 * one interleaved vertex array under a lock. Subclasses supply vertex coordinates, transforms and
 * BSP building, and readSkin() picks the subclass from a leading type code. write() and read()
 * define a versioned binary layout and must stay field-for-field in step, and BSP trees are cached
 * in a side file keyed to the same timestamp.
 */
package muse.util.character;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import muse.locale.BSPFlatTreeNode;
import muse.locale.BspTreeNode;
import muse.math.Matrix42;
import muse.math.Vector3;
import muse.texture.GlContext;
import muse.texture.RenderApi;
import muse.util.CacheDir;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;

public abstract class SkinCore {
	/**
	 * Format version stamped by write(); read() accepts this and any version from 0x107 upward,
	 * and uses 0x108, 0x109 and 0x10A as thresholds for optional fields.
	 */
	private static final short CURRENT_VERSION = 0x010A;
	public static final int INTERPOLATE_NEVER = 0;
    public static final int INTERPOLATE_ALWAYS = 1;
    public static final int INTERPOLATE_DYNAMIC = 2;
    
    public static final int NONE = 0x0000;
    public static final int DELETE_ON_EXIT = 0x0001;
    
    /**
     * Bit set tested by isOn(); starts with DELETE_ON_EXIT set.
     */
    private int skinFlags = DELETE_ON_EXIT;
    private transient String id;
	public transient Material[] materials;
	public Texture[] textures;
	public int[][] textureOrder;
	private short fileVersion;
	/**
	 * One array per material holding three vertex indices per triangle, so a material with 12
	 * entries has 4 faces; entries may be null for materials with no faces.
	 */
	public transient char[][] faceVertices;
	/**
	 * Per material, two floats per triangle corner, laid out in the same corner order as
	 * faceVertices.
	 */
	public transient float[][] faceTexCoords;
	/**
	 * Per material, three colour floats per triangle corner; treated as 0..1 because
	 * buildInterleavedArrays scales each by 255.
	 */
	public float[][] faceVertexColour;
	public float[] glFaceTexCoords;
	public float[] glFaceVertexColour;
	/**
	 * All materials' vertex indices concatenated in material order, filled by
	 * generateGLVertexArrays.
	 */
	public int[] glFaceVertexCoordsMap;
    /**
     * One block of 6, 9 or 12 floats per triangle corner, whose layout is chosen by RenderApi in
     * buildInterleavedArrays.
     */
    public float[] interleavedArray;
    public transient String[] contactNames;
    /**
     * Lowercased contact name to contact point; contactPointList holds the same objects in
     * insertion order, which gives the index used by getContactPoint(int).
     */
    private Hashtable contactPointMap;
    private transient Vector contactPointList;
    
	public transient short sphereRadius;
	private transient short cylRadius;
	private transient short cylHeight;
	public transient short boxWidth;
	public transient short boxHeight;
	public transient short boxDepth;
	public transient float[] coreRotation;
	public transient float[] coreTranslation;
	public transient float[] coreScale;
	public transient boolean useAlphaTest = false;
	public transient boolean useMirroring = false;
	private transient int interpolation = INTERPOLATE_DYNAMIC;

	/**
	 * One flattened BSP tree per material index, or null entries where none was built; persisted
	 * by saveBsp and restored by loadBsp.
	 */
	BSPFlatTreeNode[] bspNodes;
	/**
	 * Sixteen floats read back from the GL context by applyCoreTransform; when non-null it
	 * overrides the separate rotation, translation and scale arrays in getCoreTransform, so every
	 * setter of those arrays clears it.
	 */
	public float[] coreTransformMatrix;
	/**
	 * Whether bind() has built the GL arrays; written under lock, and cleared whenever a material
	 * texture changes so the next bind rebuilds.
	 */
	private boolean bound = false;
	Object lock = new Object();
	/**
	 * Set to the save time by write() and read back by read(); loadBsp only accepts a cache file
	 * carrying the same value.
	 */
	public transient long timestamp;
	public LODCore lodCore;
	private boolean lodEnabled;

	/*
	 * When set, textures are created as an editing list.
	 */
	protected boolean editing;

	public SkinCore() {
	}

	public void setID(String id) {
	    this.id = id;
	}
	
	public String getID() {
	    return id;
	}
	
	public abstract short getType();
	public abstract Skin createDefaultSkin();

	/**
	 * Must be called before setFaceVertices: it allocates one empty slot per material in each face
	 * array, dropping any geometry set before.
	 */
	public void setMaterials(Material[] mt) {
		materials = mt;
		faceVertices = new char[mt.length][];
		faceTexCoords = new float[mt.length][];
		faceVertexColour = new float[mt.length][];
	}

	public int getMaterialCount() {
		if (materials == null)
			return 0;
		return materials.length;
	}
	
	public int getTextureCount() {
		if (textures == null) {
			return 0;
		} else {
			return textures.length;
		}
	}
	
	public int getNumVertices()	{
		return 0;
	}

	/**
	 * Does not rebuild anything itself; clearing bound makes the next bind() recreate textures and
	 * arrays. Throws on an out-of-range material number.
	 */
	public boolean setMaterialTexture(int materialNo, String texture) {
		if (materials == null)
			return false;
		
		materials[materialNo].setTexture(texture);
		synchronized (lock) {
			bound = false;
		}
		return true;
	}
	
	/**
	 * Sums triangles over all materials, skipping null entries; for example index arrays of 6 and
	 * 9 entries give 2 + 3 = 5 faces.
	 */
	public int getFaceCount() {
		int count = 0;
		
		if (faceVertices == null) {
			return 0;
		} else {
			for (int i = 0; i < faceVertices.length; i++) {
				if (faceVertices[i] != null)
					count += faceVertices[i].length / 3;
			}
			return count;
		}
	}

	public Material getMaterial(int materialNo) {
		if (materials == null)
			return null;
		
		return materials[materialNo];
	}

	public Texture getTexture(int textureNo) {
		if (textures == null) {
			return null;
		} else {
			return textures[textureNo];
		}
	}
	
	/**
	 * Index, texture-coordinate and colour arrays for one material are stored by reference; their
	 * corner counts must agree, which the GL fill methods rely on.
	 */
	public void setFaceVertices(int materialNo, char[] vertexIndices, float[] vertexTexCoords, float[] vertexColour) {
		faceVertices[materialNo] = vertexIndices;
		faceTexCoords[materialNo] = vertexTexCoords;
		faceVertexColour[materialNo] = vertexColour;
	}
	
	public float[] getVertexCoords() {
		return null;
	}
	
	public int getFaceCount(int materialNo) {
		if (faceVertices == null) {
			return 0;
		} else {
			return faceVertices[materialNo].length / 3;
		}
	}
	
	/**
	 * Uses the first triangle of the material as the contact point's three vertices, keyed by the
	 * lowercased material name. A second call with the same name reuses the existing point and
	 * only overwrites its vertices, so the list index stays the same.
	 */
	public void addContactPoint(int materialNo) {
	    if (contactPointMap == null) {
	        contactPointMap = new Hashtable();
	        contactPointList = new Vector();
	    }
	    String name = getMaterial(materialNo).name.toLowerCase();
	    char vertex1 = faceVertices[materialNo][0];
	    char vertex2 = faceVertices[materialNo][1];
	    char vertex3 = faceVertices[materialNo][2];
	    
	    ContactPointCore contactPoint = getContactPoint(name);
	    
	    if (contactPoint == null) {
		    contactPoint = new ContactPointCore(name);
		    contactPointMap.put(contactPoint.getName(), contactPoint);
	        contactPointList.addElement(contactPoint);
	    }
	    contactPoint.setVertices(vertex1, vertex2, vertex3);
	    DebugLog.printLine("Added contact point " + contactPoint.getName());
	}
	
	/**
	 * Hook called once per contact point by resetContactPoints; does nothing here.
	 */
	public void resetContactPoint(ContactPointCore contactPoint) {
	    //to implement in subclasses
	    
	}
	
	public void resetContactPoints() {
	    if (contactPointList == null)
	        return;
	    for (int i = 0; i < contactPointList.size(); i++) {
	        ContactPointCore contactPoint = (ContactPointCore)contactPointList.elementAt(i);
	        resetContactPoint(contactPoint);
	    }	    
	}
	
	/**
	 * Returns -1 when no contact points exist or the name is unknown, since the map lookup then
	 * yields null and the list holds no null entry.
	 */
	public int getContactPointIndex(String name) {
	    if (contactPointMap == null)
	        return -1;
	    ContactPointCore contactPoint = (ContactPointCore)contactPointMap.get(name);
	    return contactPointList.indexOf(contactPoint);
	}
	
	public ContactPointCore getContactPoint(String name) {
	    if (contactPointMap == null)
	        return null;
	    return (ContactPointCore)contactPointMap.get(name);
	}
	
	public int getContactPointCount() {
	    if (contactPointList == null)
	        return 0;
	    return contactPointList.size();
	}
	
	/**
	 * Only the upper bound is checked; an index at or past the count logs a warning and yields
	 * null.
	 */
	public ContactPointCore getContactPoint(int index) {
	    if (contactPointList == null || index >= contactPointList.size()) {
	        DebugLog.warn("Cannot find contact point at index " + index);
	        return null;
	    } else
	        return (ContactPointCore)contactPointList.elementAt(index);
	}
	
	public String[] getContactPointNames() {
	    String[] names = new String[getContactPointCount()];
	    for (int i = 0; i < getContactPointCount(); i++) {
	        names[i] = getContactPoint(i).getName();
	    }
	    return names;
	}
	
	public void setSphereRadius(short value) {
		sphereRadius = value;
	}

	public void setCylHeight(short value) {
		cylHeight = value;
	}

	public void setCylRadius(short value) {
		cylRadius = value;
	}

	public void setBoxWidth(short value) {
		boxWidth = value;
	}

	public void setBoxHeight(short value) {
		boxHeight = value;
	}

	public void setBoxDepth(short value) {
		boxDepth = value;
	}

	public abstract void scale(float scale);

	public abstract void rotate(float x, float y, float z);

	public abstract void translate(float x, float y, float z);

	public abstract void getMinMaxCoords(float[] min, float[] max);

	public abstract void getMinMaxCoords(float[][] min, float[][] max);

	/**
	 * Calculates axis aligned bounding box.
	 */
	public void calcBoundingBox() {
		// After getMinMaxCoords, min[i] and max[i] are used as whole points, and their component
		// on axis i is the extreme along that axis.
		float h, r, d;
		float[][] min = new float[3][];
		float[][] max = new float[3][];
		Vector3 v = new Vector3();

		for (int i = 0; i < 3; i++) {
			min[i] = new float[3];
			max[i] = new float[3];
		}

		getMinMaxCoords(min, max);

		// calculate axis aligned bounding box
		h = max[0][0] - min[0][0];

		// Stores half the extent, rounded: an x range of -4 to 16 gives h = 20 and round(20.5 / 2)
		// = 10.
		setBoxWidth((short) Math.round((h + 0.5f) / 2.f));
		h = max[1][1] - min[1][1];

		setBoxHeight((short) Math.round((h + 0.5f) / 2.f));
		h = max[2][2] - min[2][2];

		setBoxDepth((short) Math.round((h + 0.5f) / 2.f));

		// center the extents around the origin
		h = (max[0][0] + min[0][0]) / 2.f;
		// Shifts all six extreme points so the box centre lies on the origin; with the x range -4
		// to 16 the centre 6 is subtracted, giving -10 to 10.
		max[0][0] -= h;
		max[1][0] -= h;
		max[2][0] -= h;
		min[0][0] -= h;
		min[1][0] -= h;
		min[2][0] -= h;

		h = (max[1][1] + min[1][1]) / 2.f;
		max[0][1] -= h;
		max[1][1] -= h;
		max[2][1] -= h;
		min[0][1] -= h;
		min[1][1] -= h;
		min[2][1] -= h;

		h = (max[2][2] + min[2][2]) / 2.f;
		max[0][2] -= h;
		max[1][2] -= h;
		max[2][2] -= h;
		min[0][2] -= h;
		min[1][2] -= h;
		min[2][2] -= h;

		// calculate sphere radius
		r = 0.f;

		// Sphere radius is the largest distance from the centred origin to any of the six extreme
		// points, truncated to a short.
		for (int i = 0; i < 3; i++) {
			v.set(min[i][0], min[i][1], min[i][2]);
			d = v.length();

			if (d > r)
				r = d;

			v.set(max[i][0], max[i][1], max[i][2]);
			d = v.length();

			if (d > r)
				r = d;
		}

		setSphereRadius((short) r);

		// calculate cylinder dimensions
		setCylHeight(boxHeight);
		r = 0.f;

		for (int i = 0; i < 3; i++) {
			v.set(min[i][0], 0.f, min[i][2]);
			d = v.length();

			if (d > r)
				r = d;

			v.set(max[i][0], 0.f, max[i][2]);
			d = v.length();

			if (d > r)
				r = d;
		}

		setCylRadius((short) r);
	}

	/**
	 * Checks if skin has transform (translation, rotation or scale)
	 */
	public boolean hasCoreTransform() {
		// Rotation and translation count as present when any component is non-zero; scale counts
		// only when its first component differs from 1, the other two are not examined.
		if (coreRotation != null) {
			if (coreRotation[0] != 0.f || coreRotation[1] != 0.f
					|| coreRotation[2] != 0.f)
				return true;
		}

		if (coreTranslation != null) {
			if (coreTranslation[0] != 0.f || coreTranslation[1] != 0.f
					|| coreTranslation[2] != 0.f)
				return true;
		}

		if (coreScale != null) {
			if (coreScale[0] != 1.f)
				return true;
		}

		return false;
	}

	/**
	 * Sets core scale factor
	 */
	public void setCoreScale(float[] sc) {
		// Clearing the cached matrix makes getCoreTransform rebuild it from the arrays; the same
		// holds for the rotation and translation setters below.
		coreScale = sc;
		coreTransformMatrix = null;
	}

	/**
	 * Sets core rotation
	 */
	public void setCoreRotation(float[] rot) {
		coreRotation = rot;
		coreTransformMatrix = null;
	}

	/**
	 * Sets core translation
	 */
	public void setCoreTranslation(float[] translation) {
		coreTranslation = translation;
		coreTransformMatrix = null;
	}

	/**
	 * Center a skin at core.
	 */
	public void centerSkin() {
		// Moves the skin's bounds centre to the origin by adjusting only coreTranslation; the
		// geometry itself is not changed.
		float[][] min = new float[3][];
		float[][] max = new float[3][];

		for (int i = 0; i < 3; i++) {
			min[i] = new float[3];
			max[i] = new float[3];
		}

		Matrix42 translationMatrix = new Matrix42();
		// Starts from the current transform so the new translation includes the existing one.
		getCoreTransform(translationMatrix);

		getMinMaxCoords(min, max);

		// Centre along each axis is the midpoint of that axis's extremes, for example x from 2 to
		// 8 gives dx = 5.
		float dx = (max[0][0] + min[0][0]) / 2.f;
		float dy = (max[1][1] + min[1][1]) / 2.f;
		float dz = (max[2][2] + min[2][2]) / 2.f;

		translationMatrix.translate(-dx, -dy, -dz);

		Matrix42 matrix1 = new Matrix42();
		Matrix42 matrix2 = new Matrix42();

		// The inverted scale and rotation matrices are multiplied in, so that column 3 yields the
		// translation to store as coreTranslation.
		if (coreScale != null) {
			Matrix42 matrix = new Matrix42();
			matrix.scale(coreScale[0], coreScale[1],
					coreScale[2]);
			matrix.invert();
			translationMatrix.multiply(matrix);
		}

		if (coreRotation != null) {
			matrix1.setRotationZYX((float) Math.toRadians(coreRotation[0]),
					(float) Math.toRadians(coreRotation[1]),
					(float) Math.toRadians(coreRotation[2]));
			matrix1.invert();
			translationMatrix.multiply(matrix1);
		}

		if (coreTranslation == null) {
			coreTranslation = new float[3];
		}

		// The translation is read from column 3, rows 0-2, of the matrix.
		coreTranslation[0] = translationMatrix.get(0, 3);
		coreTranslation[1] = translationMatrix.get(1, 3);
		coreTranslation[2] = translationMatrix.get(2, 3);
		// Goes through the setter so the cached GL matrix is dropped and later calls rebuild from
		// the new translation.
		setCoreTranslation(coreTranslation);
	}

	/**
	 * Stores core transform in specified matrix.
	 */
	public void getCoreTransform(Matrix42 matrix) {
		// A cached matrix from applyCoreTransform wins; otherwise the matrix is built from
		// identity by multiplying in translation, then rotation (degrees converted to radians),
		// then scale, skipping any that are null.
		if (coreTransformMatrix != null) {
			DebugLog.printLine("CORE TRANSFORM FROM OPENGL");
			matrix.readFrom(coreTransformMatrix);
		} else {
			float[] translation = coreTranslation;
			float[] rotation = coreRotation;
			float[] scale = coreScale;
	
			matrix.setIdentity();
	
			if (translation != null) {
				Matrix42 translationMatrix = new Matrix42();
				translationMatrix.translate(translation[0], translation[1], translation[2]);
				matrix.multiply(translationMatrix);
			}
	
			if (rotation != null) {
				Matrix42 rotationMatrix = new Matrix42();
				rotationMatrix.setRotationZYX((float) Math.toRadians(rotation[0]),
						(float) Math.toRadians(rotation[1]), (float) Math.toRadians(rotation[2]));
				matrix.multiply(rotationMatrix);
			}
	
			if (scale != null) {
				Matrix42 scaleMatrix = new Matrix42();
				scaleMatrix.scale(scale[0], scale[1], scale[2]);
				matrix.multiply(scaleMatrix);
			}
		}
	}

	/**
	 * Computes the core transform matrix on the GL matrix stack.
	 */
	private void applyCoreTransform(GlContext gc) {
		// Uses a pushed identity matrix so the caller's matrix stack is left as it was after
		// popMatrix.
		float[] translation = coreTranslation;
		float[] rotation = coreRotation;
		float[] scale = coreScale;

		gc.pushMatrix();
		gc.loadIdentity();

		// Applied in this order: scale, rotation about Y, then X, then Z (angles passed as
		// stored), then translation; changing the order changes the matrix read back.
		if (scale != null) {
			gc.scale(scale[0], scale[1], scale[2]);
		}

		if (rotation != null) {
			gc.rotate(rotation[1], 0.0, 1.0, 0.0);
			gc.rotate(rotation[0], 1.0, 0.0, 0.0);
			gc.rotate(rotation[2], 0.0, 0.0, 1.0);
		}

		if (translation != null) {
			gc.translate(translation[0], translation[1], translation[2]);
		}

		if (coreTransformMatrix == null)
			coreTransformMatrix = new float[16];
		// 2982 = GL_MODELVIEW_MATRIX
		gc.get(2982, coreTransformMatrix);
		gc.popMatrix();
	}

	/**
	 * Create gl arrays.
	 */
	public void generateGLVertexArrays() {
		// Sizes the GL arrays from the total face count, three corners per face, with two texture
		// floats and three colour floats per corner; 5 faces give 15 indices, 30 texture floats
		// and 45 colour floats.
		int count = getFaceCount();
		glFaceVertexCoordsMap = new int[count * 3];
		glFaceTexCoords = new float[count * 3 * 2];
		glFaceVertexColour = new float[count * 3 * 3];
		
		int k = 0;
		// Concatenates materials in index order, skipping null ones; fillGLTexCoords walks the
		// same order so all GL arrays line up by corner.
		for (int j = 0; j < getMaterialCount(); j++) {
			if (faceVertices[j] != null) {
				for (int i = 0; i < faceVertices[j].length; i++) {
					glFaceVertexCoordsMap[k++] = faceVertices[j][i];
				}
			}
		}
	}

	/**
	 * Form triangle texture coords and vertex colour arrays.
	 */
	public void fillGLTexCoords() {
		// Copies texture coordinates and then colours into the arrays sized by
		// generateGLVertexArrays, so that method must run first; a material is skipped when its
		// index array is null, whatever its other arrays hold.
		int index = 0;
		for (int j = 0; j < getMaterialCount(); j++) {
			if (faceVertices[j] != null) {
				for (int i = 0; i < faceTexCoords[j].length; i++) {
					glFaceTexCoords[index++] = faceTexCoords[j][i];
				}
			}
		}
		index = 0;
		for (int j = 0; j < getMaterialCount(); j++) {
			if (faceVertices[j] != null) {
				for (int i = 0; i < faceVertexColour[j].length; i++) {
					glFaceVertexColour[index++] = faceVertexColour[j][i];
				}
			}
		}
	}
	
	/**
	 * Form triangle vertex coords array.
	 */
	public void fillGLVertexCoords() {
	}
	
	/**
	 * Scratch edge vectors shared by every normal computation on this instance.
	 */
	private float[] tmpVector1 = new float[3];
	private float[] tmpVector2 = new float[3];
	
	/**
	 * Reads getGLVertexCoords, glFaceTexCoords and glFaceVertexColour, so it must run after the
	 * fill methods in bind(). The array is sized even when no coordinates are available, leaving
	 * it all zeros.
	 */
	private void buildInterleavedArrays() {		
		float[] vertexCoords = getGLVertexCoords();
		float[] normalVertices = new float[3];
		float alpha = 1.0f;
		
		// Floats per corner: 12 when API 1 is supported and rendering is enabled, 9 when only
		// rendering is enabled, otherwise 6; the fill loop below must use the same stride for each
		// case.
		if (!RenderApi.supportsApi(1)) {
		    if (RenderApi.enabled) {
		        interleavedArray = new float[getFaceCount() * 3 * 9];
		    } else {
		        interleavedArray = new float[getFaceCount() * 3 * 6];
		    }
		} else {
		    if (RenderApi.enabled) {
		        interleavedArray = new float[getFaceCount() * 3 * 12];
		    } else {
		        interleavedArray = new float[getFaceCount() * 3 * 6];
		    }
		}
		
		if (vertexCoords == null)
		    return;
	
		// vertexCoords holds nine floats per triangle, so corner i starts at i * 3 and a new
		// triangle begins whenever i is a multiple of 3; its normal is computed once there and
		// reused for all three corners.
		for (int i = 0; i < getFaceCount() * 3; i++) {
			if (i % 3 == 0) {
				computeFaceNormal(normalVertices, vertexCoords, i * 3);
			}
			if (RenderApi.supportsApi(1)) {
			    if (RenderApi.enabled) {
					// Layout per corner: two texture floats, RGBA colour with alpha fixed at 1,
					// normal, then position.
					interleavedArray[i * 12] = glFaceTexCoords[i * 2];
					interleavedArray[i * 12 + 1] = glFaceTexCoords[i * 2 + 1];
					interleavedArray[i * 12 + 2] = glFaceVertexColour[i * 3];
					interleavedArray[i * 12 + 3] = glFaceVertexColour[i * 3 + 1];
					interleavedArray[i * 12 + 4] = glFaceVertexColour[i * 3 + 2];
					interleavedArray[i * 12 + 5] = alpha;
					interleavedArray[i * 12 + 6] = normalVertices[0];
					interleavedArray[i * 12 + 7] = normalVertices[1];
					interleavedArray[i * 12 + 8] = normalVertices[2];
					interleavedArray[i * 12 + 9] = vertexCoords[i * 3];
					interleavedArray[i * 12 + 10] = vertexCoords[i * 3 + 1];
					interleavedArray[i * 12 + 11] = vertexCoords[i * 3 + 2];
			    } else {
					// Packs the colour into one float slot: alpha 255 in the top byte, red in the
					// low byte, green next, blue in bits 16 to 23. Colour (1.0, 0.5, 0) gives red
					// 255, green 127, blue 0.
					interleavedArray[i * 6] = glFaceTexCoords[i * 2];
					interleavedArray[i * 6 + 1] = glFaceTexCoords[i * 2 + 1];
					interleavedArray[i * 6 + 2] = Float.intBitsToFloat(255 << 24
							| (int)(glFaceVertexColour[i * 3] * 255)
							| (int)(glFaceVertexColour[i * 3 + 1] * 255) << 8
							| (int)(glFaceVertexColour[i * 3 + 2] * 255) << 16);
					interleavedArray[i * 6 + 3] = vertexCoords[i * 3];
					interleavedArray[i * 6 + 4] = vertexCoords[i * 3 + 1];
					interleavedArray[i * 6 + 5] = vertexCoords[i * 3 + 2];
			    }
			} else {
			    if (RenderApi.enabled) {
			        // Layout per corner: position, normal, packed colour with red in bits 16 to 23
			        // and blue in the low byte, then texture coordinates.
			        interleavedArray[i * 9] = vertexCoords[i * 3];
					interleavedArray[i * 9 + 1] = vertexCoords[i * 3 + 1];
					interleavedArray[i * 9 + 2] = vertexCoords[i * 3 + 2];
			        interleavedArray[i * 9 + 3] = normalVertices[0];
					interleavedArray[i * 9 + 4] = normalVertices[1];
					interleavedArray[i * 9 + 5] = normalVertices[2];
					interleavedArray[i * 9 + 6] =  Float.intBitsToFloat(255 << 24
							| (int)(glFaceVertexColour[i * 3] * 255) << 16
							| (int)(glFaceVertexColour[i * 3 + 1] * 255) << 8
							| (int)(glFaceVertexColour[i * 3 + 2] * 255));
					interleavedArray[i * 9 + 7] = glFaceTexCoords[i * 2];
					interleavedArray[i * 9 + 8] = glFaceTexCoords[i * 2 + 1];
			    } else {
			        // Same packing as the 9-float case but without the normal: position, packed
			        // colour, texture coordinates.
			        interleavedArray[i * 6] = vertexCoords[i * 3];
					interleavedArray[i * 6 + 1] = vertexCoords[i * 3 + 1];
					interleavedArray[i * 6 + 2] = vertexCoords[i * 3 + 2];
					interleavedArray[i * 6 + 3] = Float.intBitsToFloat(255 << 24
							| (int)(glFaceVertexColour[i * 3] * 255) << 16
							| (int)(glFaceVertexColour[i * 3 + 1] * 255) << 8
							| (int)(glFaceVertexColour[i * 3 + 2] * 255));
					interleavedArray[i * 6 + 4] = glFaceTexCoords[i * 2];
					interleavedArray[i * 6 + 5] = glFaceTexCoords[i * 2 + 1];
			    }
			}
		}		
	}
	
	/**
	 * Create all the textures.
	 */
	public void createTextures() {
		// Both branches order the new list the same way; only how the list is created differs in
		// editing mode.
		if (!editing) {
			textures = Texture.createList(materials, faceVertices);
			textureOrder = Texture.orderList(textures);
		} else {
			textures = Texture.createEditingList(materials, faceVertices);
			textureOrder = Texture.orderList(textures);
		}
	}
	
	protected BSPFlatTreeNode getBspNode(int materialIndex) {
		if (bspNodes == null)
			return null;
		
		return bspNodes[materialIndex];
	}

	protected abstract void buildFlatTree(boolean saveBsp);
		
	/**
	 * Load bsp tree
	 */
	protected boolean loadBsp() {		
	    // Cache file layout: a long timestamp, an int entry count, then per entry a byte that is 1
	    // when tree data follows; any other byte leaves that slot null.
	    File skinTmpDir = CacheDir.getCacheFile(getID() + ".bsp");
	    
		if (skinTmpDir.exists()) {
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(new BufferedInputStream(
						new FileInputStream(skinTmpDir)));

				// A timestamp that differs from the loaded skin means the cache belongs to an
				// older save, so it is ignored and false tells the caller to rebuild.
				if (dis.readLong() != timestamp) {
					dis.close();
					return false;
				}

				int count = dis.readInt();
				bspNodes = new BSPFlatTreeNode[count];
				
				for (int faceID = 0; faceID < count; faceID++) {
					BSPFlatTreeNode root = new BSPFlatTreeNode();
					
					if (dis.read() != 1) {
						bspNodes[faceID] = null;
						continue;
					}
					
					root.read(dis);
					bspNodes[faceID] = root;
				}
				dis.close();
			} catch (Exception ex) {
				DebugLog.warnWithException("Unexpected exception while reading " +
						"bsp file " + skinTmpDir.getName(), ex);
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException e) {
					}
				}
				// Any read failure discards partially loaded trees so callers never see a
				// half-filled array.
				bspNodes = null;
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Save bsp tree.
	 */
	protected void saveBsp() {
		// Nothing is written for no trees, so loadBsp then finds no file, or an older one, and
		// returns false or rejects it on timestamp.
		if (bspNodes == null || bspNodes.length == 0)
			return;

		File skinTmpDir = CacheDir.getCacheFile(getID() + ".bsp");

		try {
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(skinTmpDir)));
			dos.writeLong(timestamp);
			dos.writeInt(bspNodes.length);

			// Writes the same presence byte per slot that loadBsp expects, keeping null slots in
			// place.
			for (int faceID = 0; faceID < bspNodes.length; faceID++) {
				if (bspNodes[faceID] == null) {
					dos.write(0);
				} else {
					dos.write(1);
					bspNodes[faceID].write(dos);
				}
			}
			dos.close();
			DebugLog.debugPrint("Successfuly created BSP file " + skinTmpDir.getName());
		} catch (Exception ex) {
			DebugLog.warnWithException("Unexpected exception while writing to bsp file " +
					skinTmpDir.getName(), ex);
		}
	}

	/**
	 * Build bsp tree
	 */
	protected BSPFlatTreeNode buildBsp(float[] vertexCoords, short[] tmpBoundBox) {
		// vertexCoords holds nine floats per triangle, so index advances by 9 per face.
		int faceCount = vertexCoords.length / 9;
		int index = 0;
		BSPFlatTreeNode tree = null;
		BspTreeNode root = null;
		// BspTreeNode reads triangles through this shared static array, so it must be set before
		// any node is created.
		BspTreeNode.vertices = vertexCoords;
		boolean success = false;
		
		// skip leading triangles the tree node cannot be built from
		while (!success) {
		    try {
		        root = new BspTreeNode(null, index, 0);
		        success = true;
		    } catch (RuntimeException e) {
		        index += 9;
		    }
		}
		
		// Starts at the face after the root; tmpBoundBox must hold one entry per face, indexed by
		// face number.
		for (int k = index / 9 + 1; k < faceCount; k++) {
			root.addTriangle(k * 9, tmpBoundBox[k], false);
		}
		tree = new BSPFlatTreeNode();
		// The linked tree is flattened and then released, so only the flat copy survives.
		tree.flattenBSP(root);
		tree.setVertexList(vertexCoords);
		root.release();
		root = null;
		return tree;
	}

	public void unbind() {
		synchronized (lock) {
			bound = false;
		}
	}

	public boolean isBound() {
		return bound;
	}
	
	/**
	 * Bind skin for further drawing
	 */
	public void bind(GlContext gc, boolean loadTextures) {
		// The quick bound check is done without the lock; passing loadTextures forces a full
		// rebuild even when already bound.
		if (bound && !loadTextures)
			return;
		synchronized (lock) {
			// Without a transform the cached matrix is dropped so getCoreTransform falls back to
			// the arrays.
			if (hasCoreTransform()) {
				applyCoreTransform(gc);
			} else {
				coreTransformMatrix = null;
			}
			// Order matters: GL arrays are sized before they are filled, and the interleaved array
			// reads all of them last.
			createTextures();
			generateGLVertexArrays();
			fillGLTexCoords();
			fillGLVertexCoords();
			buildInterleavedArrays();
			
			// LOD is built only once per skin, here when it was enabled before binding.
			if (lodEnabled && !hasLODData())
			    createLOD(-1);
			bound = true;
		}
	}
	
	public boolean hasLODData() {
	    if (lodCore == null)
	        return false;
	    return true;
	}
	
	/**
	 * Enabling after bind builds the LOD at once; enabling before bind leaves it for bind() to
	 * build.
	 */
	public void enableLOD(boolean enable) {
	    lodEnabled = enable;
	    
	    if (lodEnabled && !hasLODData() && bound)
	        createLOD(-1);
	}
	
	public boolean lodEnabled() {
	    return lodEnabled;
	}
	
	/**
	 * Warns but still builds when called before bind(), since textures come from createTextures.
	 * -1 is passed as the base material by bind and enableLOD. Ends by re-enabling LOD, which
	 * finds data present and builds nothing more.
	 */
	public void createLOD(int baseMaterial) {
	    if (!bound) {
	        DebugLog.warn("initializeLOD called before skin is bound.");
	    }
        if (lodCore == null)
            lodCore = new LODCore(this);
	    lodCore.build(textures, baseMaterial);
	    lodCore.computeAll();
	    enableLOD(true);
	}
	
	public abstract float[] getGLVertexCoords();
	public abstract float[] getGLVertexCoords(int materialNo);
	
	/**
	 * Bakes the stored transform into the geometry through the subclass methods in the order
	 * translate, rotate, scale, using only the first scale component, and then clears every
	 * transform field and the cached matrix.
	 */
	public void freeze() {
		if (hasCoreTransform()) {
			if (coreTranslation != null)
				translate(coreTranslation[0], coreTranslation[1],
						coreTranslation[2]);
			if (coreRotation != null)
				rotate(coreRotation[0], coreRotation[1], coreRotation[2]);
			if (coreScale != null)
				scale(coreScale[0]);
			coreTranslation = null;
			coreRotation = null;
			coreScale = null;
			coreTransformMatrix = null;
			Log.logWarning("Had to freeze the skin " + getID() +
			".  Please freeze the skin using the Skin Editor.");
		}
	}
	
	/**
	 * Calls freeze on each contact point in list order.
	 */
	public void freezeContactPoints() {
	    for (int i = 0; i < getContactPointCount(); i++) {
	        getContactPoint(i).freeze();
	    }
	}

	/**
	 * Each texture name is checked against a file under the media texture folder; names found
	 * present are remembered and not checked again, but missing names are not, so a missing
	 * texture used by two materials is listed twice. Returns null rather than an empty vector when
	 * all exist.
	 */
	public Vector getInvalidTextures() {
		Vector invalid = new Vector();
		Hashtable valid = new Hashtable();
		Material mat;
		
		for (int i = 0; i < getMaterialCount(); i++) {
			mat = getMaterial(i);
			if (mat.texture != null && !valid.containsKey(mat.texture)) {
				File texture = new File(MediaLocation.getMediaDir() + "/texture/" + mat.texture);
				
				if (!texture.exists()) {
					invalid.add(mat.texture);
				} else {
					valid.put(mat.texture, mat);
				}
			}
		}
		
		if (invalid.size() > 0) {
			return invalid;
		} else {
			return null;
		}
	}
	
	public short getFileVersion() {
		return fileVersion;
	}
	
	public short getSkinVersion() {
		return CURRENT_VERSION;
	}
	
	/*
	 * Computes the unit normal of the triangle starting at index1.
	 */
	private final void computeFaceNormal(float[] normal, float[] vertices, int index1) {

	    // Edges go from the first corner to the second and third; if either edge has zero length
	    // the normal falls back to straight up (0, 1, 0).
	    if (makeVector(tmpVector1, index1, index1 + 3, vertices)
	            && makeVector(tmpVector2, index1, index1 + 6, vertices)) {
	        calcCrossProduct(normal, tmpVector1, tmpVector2);
	    
	    } else {
	        normal[0] = 0f;
	        normal[1] = 1f;
	        normal[2] = 0f;
	    }		
	}
	
	private final boolean makeVector(float[] vector, int index1, int index2, float[] vertices) {
		vector[0] = (vertices[index2] - vertices[index1]);
		vector[1] = (vertices[index2+1] - vertices[index1+1]);
		vector[2] = (vertices[index2+2] - vertices[index1+2]);
		
		if (vector[0] == 0f && vector[1] == 0f && vector[2] == 0f) {
			DebugLog.debugPrint("SkinCore[makeVector]: invalid triangle in skin = " + id +
								"  index1 = " + index1 + " index2=" + index2);
			DebugLog.debugPrint("SkinCore[makeVector]: index1: " + vertices[index1] + ":" +
								vertices[index1+1] + ":" + vertices[index1+2]);
			DebugLog.debugPrint("SkinCore[makeVector]: index2: " + vertices[index2] + ":" +
					vertices[index2+1] + ":" + vertices[index2+2]);
			return false;
		} 
		return true;
	}

	/**
	 * Cross product of the two edges, scaled to unit length; for collinear edges the result is
	 * zero and the length is replaced by 1, so the zero normal is kept instead of dividing by
	 * zero.
	 */
	private final void calcCrossProduct(float[] normal, float[] v1, float[] v2) {
	    boolean invalidVector1 = false;
		normal[0] = v1[1] * v2[2] - v1[2] * v2[1];
		normal[1] = v1[2] * v2[0] - v1[0] * v2[2];
		normal[2] = v1[0] * v2[1] - v1[1] * v2[0];
		
		if (normal[0] == 0f && normal[1] == 0f && normal[2] == 0f) {
			DebugLog.debugPrint("SkinCore[calcCrossProduct]: invalid triangle in skin!");
			DebugLog.debugPrint("SkinCore[calcCrossProduct]: v1  = " + v1[0] + ":" + v1[1] + ":" + v1[2]);
			DebugLog.debugPrint("SkinCore[calcCrossProduct]: v2  = " + v2[0] + ":" + v2[1] + ":" + v2[2]);
			invalidVector1 = true;
		}

		float length = (float) Math.sqrt((normal[0] * normal[0])
				+ (normal[1] * normal[1]) + (normal[2] * normal[2]));
		
		if (length == Float.NaN) {
		    DebugLog.fatal("SkinCore[calcCrossProduct]: got a NaN");
            return;
		} else if (length == 0f) {
		    if (!invalidVector1) {
		        DebugLog.warnWithException("SkinCore[calcCrossProduct]: got a divide by 0", new Throwable());
		    }
		    length = 1f;
		}
		
		normal[0] /= length;
		normal[1] /= length;
		normal[2] /= length;
	}
	
	public void setSkinFlags(int flags) {
	    this.skinFlags = flags;
	}
	
	/**
	 * True only when every bit of flag is set, so isOn(NONE) is always true.
	 */
	public boolean isOn(int flag) {
	    return (skinFlags & flag) == flag;
	}
	
	/**
	 * Prefixes the body with the subclass type code that readSkin switches on.
	 */
	public void writeSkin(DataOutputStream dos) throws IOException {
	    dos.writeShort(getType());
	    write(dos);    
	}
	
	/**
	 * An unknown type code throws before any body bytes are read.
	 */
	public static SkinCore readSkin(DataInputStream dis) throws IOException {
	    short type = dis.readShort();
	    SkinCore core = null;
	    
	    switch(type) {
	        case Skin.TYPE_STATIC:
	            core = new StaticSkinCore();
	            break;
	        case Skin.TYPE_SHAPE:
	            core = new ShapeSkinCore();
	            break;
	        case Skin.TYPE_BONE:
	            core = new BoneSkinCore();
	            break;
            default:
                throw new IllegalStateException("Skin type does not exist");
	    }
	    
	    core.read(dis);
	    return core;
	}
	
	/**
	 * Write skin core into the file
	 */
	public void write(DataOutputStream dos) throws IOException {
		// Field order here must match read() exactly; the timestamp is refreshed on every save,
		// which also invalidates any earlier BSP cache file for this skin.
		dos.writeShort(CURRENT_VERSION);
		timestamp = System.currentTimeMillis();
		dos.writeLong(timestamp);
		dos.writeUTF(id);
		dos.writeShort(cylRadius);
		dos.writeShort(cylHeight);
		dos.writeShort(boxWidth);
		dos.writeShort(boxHeight);
		dos.writeShort(boxDepth);
		dos.writeShort(sphereRadius);

		// Three presence flags are always written, false when there is no transform, so read() can
		// parse the same layout either way.
		if (hasCoreTransform()) {
			if (coreScale != null) {
				dos.writeBoolean(true);
				dos.writeFloat(coreScale[0]);
				dos.writeFloat(coreScale[1]);
				dos.writeFloat(coreScale[2]);
			} else
				dos.writeBoolean(false);

			if (coreRotation != null) {
				dos.writeBoolean(true);
				dos.writeFloat(coreRotation[0]);
				dos.writeFloat(coreRotation[1]);
				dos.writeFloat(coreRotation[2]);
			} else
				dos.writeBoolean(false);

			if (coreTranslation != null) {
				dos.writeBoolean(true);
				dos.writeFloat(coreTranslation[0]);
				dos.writeFloat(coreTranslation[1]);
				dos.writeFloat(coreTranslation[2]);
			} else
				dos.writeBoolean(false);
		} else {
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			dos.writeBoolean(false);
		}

		dos.writeBoolean(useAlphaTest);
        dos.writeBoolean(useMirroring);
        dos.writeInt(interpolation);
		dos.writeShort(getMaterialCount());

		if (getMaterialCount() > 0) {
			for (int i = 0; i < materials.length; i++) {
				materials[i].write(dos);
			}

			for (int i = 0; i < materials.length; i++) {
				// Index count is written as a 16-bit unsigned value, read back by
				// readUnsignedShort.
				dos.writeChar(faceVertices[i].length);

				for (int j = 0; j < faceVertices[i].length; j++) {
					dos.writeChar(faceVertices[i][j]);
				}
			}

			for (int i = 0; i < materials.length; i++) {
				dos.writeShort(faceTexCoords[i].length);

				for (int j = 0; j < faceTexCoords[i].length; j++) {
					dos.writeFloat(faceTexCoords[i][j]);
				}
			}

			// Missing colours are filled with white, three floats per corner, derived from two
			// texture floats per corner: 12 texture floats give 6 corners and 18 colour floats.
			if (faceVertexColour == null) {
			    faceVertexColour = new float[materials.length][];
			    
			    for (int i = 0; i < faceVertexColour.length; i++) {
			        faceVertexColour[i] = new float[(faceTexCoords[i].length / 2) * 3];
			        for (int j = 0; j < (faceTexCoords[i].length / 2) * 3; j++) {
			            faceVertexColour[i][j] = 1.0f;
			        }
			    }
			}
			for (int i = 0; i < materials.length; i++) {
				dos.writeShort(faceVertexColour[i].length);

				for (int j = 0; j < faceVertexColour[i].length; j++) {
					dos.writeFloat(faceVertexColour[i][j]);
				}
			}
			
			// Contact points are written only inside the material block.
			dos.writeShort(getContactPointCount());
			for (int i = 0; i < getContactPointCount(); i++) {
			    getContactPoint(i).write(dos);
			}
		}
		
		// The LOD is stored only once built; an enableLOD still waiting for bind() is not saved.
		dos.writeBoolean(lodEnabled && hasLODData());
		if (lodEnabled && hasLODData())
		    lodCore.write(dos);
	}

	/**
	 * Reads skin core from a file.
	 */
	public void read(DataInputStream dis) throws IOException {
		fileVersion = dis.readShort();
		
		// Versions below 0x107 stop here, leaving the object mostly empty; newer-than-current
		// versions are still parsed.
		if (fileVersion != CURRENT_VERSION && fileVersion < 0x107) {
			DebugLog.warn("Unsupported SkinCore version " + Integer.toHexString(fileVersion)
					+ ". Aborting... " + id);
			return;
		}
		
		timestamp = dis.readLong();
		id = dis.readUTF();
		cylRadius = dis.readShort();
		// A stored radius of 0 is replaced by 30.
		if (cylRadius == 0)	{
			cylRadius = 30;
		}
		cylHeight = dis.readShort();
		boxWidth = dis.readShort();
		boxHeight = dis.readShort();
		boxDepth = dis.readShort();
		sphereRadius = dis.readShort();

		if (dis.readBoolean()) {
			coreScale = new float[3];
			coreScale[0] = dis.readFloat();
			coreScale[1] = dis.readFloat();
			coreScale[2] = dis.readFloat();
		} else
			coreScale = null;

		if (dis.readBoolean()) {
			coreRotation = new float[3];
			coreRotation[0] = dis.readFloat();
			coreRotation[1] = dis.readFloat();
			coreRotation[2] = dis.readFloat();
		} else
			coreRotation = null;

		if (dis.readBoolean()) {
			coreTranslation = new float[3];
			coreTranslation[0] = dis.readFloat();
			coreTranslation[1] = dis.readFloat();
			coreTranslation[2] = dis.readFloat();
		} else
			coreTranslation = null;

		useAlphaTest = dis.readBoolean();
		
		if (fileVersion > 0x107) {
		    useMirroring = dis.readBoolean();
		}
		
		// Before 0x109 interpolation was a single flag: true maps to always, false to dynamic.
		if (fileVersion < 0x109) {
		    interpolation = dis.readBoolean() ? INTERPOLATE_ALWAYS : INTERPOLATE_DYNAMIC;
		} else {
		    interpolation = dis.readInt();
		}
		
		short count = dis.readShort();

		// With no materials the arrays stay as they were and the loops below do nothing.
		if (count > 0) {
			materials = new Material[count];
			faceVertices = new char[count][];
			faceTexCoords = new float[count][];
			faceVertexColour = new float[count][];
		}

		for (int i = 0; i < count; i++) {
			materials[i] = new Material();
			materials[i].read(dis);
		}

		// When RenderApi.checked is false, each triangle is read with its last two corners
		// swapped, and the texture coordinates and colours follow the same swap.
		if (RenderApi.checked)
		{
			for (int i = 0; i < count; i++) {
				int size = dis.readUnsignedShort();
				faceVertices[i] = new char[size];
	
				for (int j = 0; j < size; j++) {
					faceVertices[i][j] = dis.readChar();
				}
			}
			for (int i = 0; i < count; i++) {
				int size = dis.readUnsignedShort();
				faceTexCoords[i] = new float[size];
	
				for (int j = 0; j < size; j++) {
					faceTexCoords[i][j] = dis.readFloat();
				}
			}
		}
		else {
			// reverse the winding order of each triangle
			for (int i = 0; i < count; i++) {
				int size = dis.readUnsignedShort();
				faceVertices[i] = new char[size];
	
				int counter = 0;
				int l = size / 3;
				for (int j = 0; j < l; j++) {
					// Stored corners a, b, c become a, c, b in memory.
					faceVertices[i][counter] = dis.readChar();
					faceVertices[i][counter + 2] = dis.readChar();
					faceVertices[i][counter + 1] = dis.readChar();
					
					counter += 3;
				}
			}
			for (int i = 0; i < count; i++) {
				int size = dis.readUnsignedShort();
				faceTexCoords[i] = new float[size];
	
				int counter = 0;
				int l = size / 6;
				for (int j = 0; j < l; j++) {
					faceTexCoords[i][counter] = dis.readFloat();
					faceTexCoords[i][counter + 1] = dis.readFloat();
					// Corner two's pair is read into slots 4 and 5 and corner three's into 2 and
					// 3, matching the index swap above.
					faceTexCoords[i][counter + 4] = dis.readFloat();
					faceTexCoords[i][counter + 5] = dis.readFloat();
					faceTexCoords[i][counter + 2] = dis.readFloat();
					faceTexCoords[i][counter + 3] = dis.readFloat();
					
					counter += 6;
				}
			}
		}
		
		// Colour arrays exist only from 0x10A; older files get white, three floats per corner,
		// derived from two texture floats per corner.
		if (fileVersion >= 0x10A) {
    		for (int i = 0; i < count; i++) {
    			int size = dis.readUnsignedShort();
    			faceVertexColour[i] = new float[size];
    
    			if (RenderApi.checked) {
	    			for (int j = 0; j < size; j++) {
	    				faceVertexColour[i][j] = dis.readFloat();
	    			}
    			} else {
    			    int counter = 0;
    			    int l = size / 9;
    				
    				for (int j = 0; j < l; j++) {
    					faceVertexColour[i][counter] = dis.readFloat();
    					faceVertexColour[i][counter + 1] = dis.readFloat();
    					faceVertexColour[i][counter + 2] = dis.readFloat();
    					// Nine floats per triangle: corner one is kept, and corners two and three
    					// are swapped to match the reversed indices.
    					faceVertexColour[i][counter + 6] = dis.readFloat();
    					faceVertexColour[i][counter + 7] = dis.readFloat();
						faceVertexColour[i][counter + 8] = dis.readFloat();
    					faceVertexColour[i][counter + 3] = dis.readFloat();
    					faceVertexColour[i][counter + 4] = dis.readFloat();
    					faceVertexColour[i][counter + 5] = dis.readFloat();
    					
    					counter += 9;
    				}
    			}
    		} 
		} else { // ver < 0x10A
		    for (int i = 0; i < count; i++) {
		        int size = faceTexCoords[i].length;
		        faceVertexColour[i] = new float[faceTexCoords[i].length / 2 * 3];
		        
		        for (int j = 0; j < faceVertexColour[i].length; j++) {
		            faceVertexColour[i][j] = 1.0f;
		        }
		    }
		}
		
		// Rebuilds the name map and the ordered list together so index and name lookups agree.
		count = dis.readShort();
		if (count > 0) {
		    contactPointMap = new Hashtable();
		    contactPointList = new Vector();
		    for (int i = 0; i < count; i++) {
		        ContactPointCore contactPoint = new ContactPointCore();
		        contactPoint.read(dis);
		        contactPointMap.put(contactPoint.getName(), contactPoint);
		        contactPointList.addElement(contactPoint);
		    }
		}
		
		// LOD data follows only when the flag is set, matching the condition write() uses.
		lodEnabled = dis.readBoolean();
		if (lodEnabled) {
		    lodCore = new LODCore(this);
		    lodCore.read(dis);
		}
	}

	public void restore() {
		// nothing to restore
	}
	
	/**
	 * clean up
	 */
	public void unload() {
		// Releases textures, BSP nodes, contact points and LOD, then drops all arrays; the skin
		// must be loaded again before use.
		materials = null;
		if (textures != null)
		{
			for (int i = 0; i < textures.length; i++) {
			    textures[i].unload();
			}
		}
		textures = null;
		textureOrder = null;
		faceVertices = null;
		faceTexCoords = null;
		faceVertexColour = null;
		glFaceTexCoords = null;
		glFaceVertexColour = null;
		glFaceVertexCoordsMap = null;
		interleavedArray = null;
		contactNames = null;
		coreRotation = null;
		coreTranslation = null;
		coreScale = null;

		if (bspNodes != null)
		{
			for (int i = 0; i < bspNodes.length; i++)
			{
				if (bspNodes[i] != null)
					bspNodes[i].unload();
				bspNodes[i] = null;
			}
			bspNodes = null;
		}
		
		coreTransformMatrix = null;
		lock = null;
		if (contactPointMap != null)
		    contactPointMap.clear();
		
		if (contactPointList != null) {
		    for (int i = 0; i < contactPointList.size(); i++) {
		        ContactPointCore contactPoint = (ContactPointCore)contactPointList.elementAt(i);
		        contactPoint.unload();
		    }
		    contactPointList.clear();
		}
		
	    if (lodCore != null) {
	        lodCore.release();
	        lodCore = null;
	    }
	}
	
	public boolean isAlwaysInterpolated() {
        return interpolation == INTERPOLATE_ALWAYS;
    }

    public boolean isNeverInterpolated() {
        return interpolation == INTERPOLATE_NEVER;
    }

    public boolean isDynamicallyInterpolated() {
        return interpolation == INTERPOLATE_DYNAMIC;
    }
    
    /**
     * Accepts only the three INTERPOLATE constants and throws for anything else.
     */
    public void setInterpolation(int newValue) {
        switch (newValue) {
        case INTERPOLATE_ALWAYS:
        case INTERPOLATE_DYNAMIC:
        case INTERPOLATE_NEVER:
            interpolation = newValue;
            break;
        default:
            throw new IllegalStateException("Trying to set illegal interpolation " + newValue);
        }
    }
    
	/**
	 * @return Returns the cylHeight.
	 */
	public short getCylHeight() {
		return cylHeight;
	}

	/**
	 * @return Returns the cylRadius.
	 */
	public short getCylRadius() {
		return cylRadius;
	}
}
