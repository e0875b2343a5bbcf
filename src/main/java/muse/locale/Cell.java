/*
 * Holds one cell of a locale: its opaque and transparent triangle geometry, per-texture draw
 * ranges, portals with their visibility graph, lightmaps, culling bounds and the entities
 * currently inside it. Textures are registered face by face through saveTextureName, and the cell
 * is stored with write; read restores exactly the same binary layout and then, for some render
 * APIs, flattens the opaque geometry into one interleaved array. After loading, buildShaderList
 * maps texture names to shaders, and updateVisibleCellList walks the portal graph to fill the list
 * that isCellVisible searches. Entities are tracked by their mind entity, and unload drops every
 * reference the cell holds.
 */
package muse.locale;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import muse.client.MuseClientServer;
import muse.entity.Entity;
import muse.renderer.Shader;
import muse.renderer.ShaderProvider;
import muse.texture.RenderApi;
import muse.util.DebugLog;
import muse.util.PropertiesManager;

/**
 *  A cell of a Locale: its geometry, portals, lightmaps and the entities inside it.
 */
public class Cell {
	
	/**
	 * Written as the first short of every saved cell; read rejects anything below 1295 and picks
	 * optional sections by comparing against 1296, 1297 and 1298.
	 */
	public static final short version = 1298;
	
	public int cellID;
	public String name; //The name of the cell
	public BSPFlatTreeNode opaqueQBT; //The root of the opaque BSP tree
	public BSPFlatTreeNode alphaBSPRoot; //The root of the transparent BSP tree
	public int totalFaces; //The total number of faces
	/**
	 * Starts as an empty outer array so write and read see a lightmap count of zero until
	 * lightmaps are assigned; each inner array holds 256 * 256 shorts.
	 */
	public short[][] lightmapList = new short[0][0]; //The lightmaps
	/**
	 * Also sets the size of the per-face arrays: 9 vertex floats, 6 texture-coordinate floats and
	 * 9 colour floats per opaque face.
	 */
	public int numRegFaces; //The total number of declared opaque Faces
	public short textureCount; //The number of diffuse textures
	public String[] textureList; //The diffuse textures to map onto the geometry
	/**
	 * Holds numRegFaces triangles followed by two triangles per portal, 9 floats each; texCoord
	 * and vertexColour cover only the first numRegFaces triangles.
	 */
	public float[] vertex; //The Euclidean space coordinates of all of the opaque Triangles
	public float[] normal;
	public float[] texCoord; //The diffuse texture mapping coordinates
	public float[] vertexColour;
	/**
	 * Filled by read for some render APIs; the stride per face depends on the API, the lightmaps
	 * and the normals setting chosen there.
	 */
	public float[] interleaved;
	public float[] lmTexCoord; //The texture mapping coordinates for the lightmaps
	/**
	 * One entry per opaque texture, parallel to textureList, present only when the cell has
	 * lightmaps.
	 */
	public short[] lmTexIndex; //The lightmap texture index
	public boolean[] bspTriEnableList;
	public boolean[] bspAlphaTriEnableList;
	/**
	 * Parallel to textureList; the faces of texture i occupy faceStart[i] up to faceStart[i] +
	 * faceCount[i], so faces must be stored grouped by texture.
	 */
	public int[] faceStart; //The indices into the Triangle arrays for the beginning of each texture draw call
	public int[] faceCount; //The number of faces in each texture draw call
	public int numAlphaFaces;
	public short alphaTextureCount;
	public String[] alphaTextureList;
	public float[] alphaVertex;
	public float[] alphaTexCoord;
	public float[] alphaVertexColour;
	public float[] lmAlphaTexCoord;
	public short lmAlphaTexIndex;
	public int[] alphaFaceCount;
	public int portalCount;
	/**
	 * Index i of portalLink, portalPlane, portalCenter, portalRadius, portalName and pVisNodeList
	 * all describe the same portal.
	 */
	public int[] portalLink; //The links to the next Cell
	public float[][] portalPlane; //The portal planes
	public float[][] portalCenter; //The center points of the portals
	public float[] portalRadius;
	public String[] portalName; //The names of the portals
	/**
	 * Each node's key is the ID of a cell reachable through that portal, and its children continue
	 * the path further away.
	 */
	public Node2[] pVisNodeList; //Portal-based visibility graph
	public LightQuad lightTree;
	//Culling parameters
	public int x;
	public int y;
	public int z;
	public int h_width;
	public int h_height;
	public int h_depth;
	/**
	 * Box faces derived from the centre and half extents by the six-argument constructor; read
	 * loads them from the file rather than recomputing them.
	 */
	public int xl;
	public int xr;
	public int yt;
	public int yb;
	public int zb;
	public int zf;
	public float gravity;
	public boolean enableCombat;
	public String ircChannel = ""; //TODO: put me in Cell Manager
	/**
	 * Kept in step with entities.size() by addEntity and removeEntity and clamped so it never goes
	 * below zero.
	 */
	private int entityCount;
	//Renderer API specific data
	public ShaderProvider shaderManager;
	public Shader[] shaderList; //The shaders to use for each texture draw call
	/**
	 * Filled only from the front; slots after the last distinct opaque shader stay null.
	 */
	public Shader[] cdShaderList; //The shaders without consecutive duplicates
	public int[] boundTextures; //The hardware bound texture names
	public int[] boundAlphaTextures;
	public int[] boundLightmaps;
	//Runtime culling optimization
	public int[] visCellList; //The list of potentially-visible Cells
	private int visibleCellCount;
	/**
	 * Holds mind entities only, each at most once; collidableEntities is the subset whose
	 * collision type is 1 through 4.
	 */
	private Vector entities;
	Vector collidableEntities;
	
	/**
	 * Creates only the entity vectors; geometry and bounds stay empty until read or direct
	 * assignment fills them.
	 */
	public Cell() {
		entities = new Vector(20, 5);
		collidableEntities = new Vector(20, 5);
	}

	/**
	 * Constructor to easily set values
	 * 
	 * @param _x	Center of bounding box x
	 * @param _y	Center of bounding box y
	 * @param _z	Center of bounding box z
	 * @param half_w	Half width of bounding box
	 * @param half_h	Half height of bounding box
	 * @param half_d	Half depth of bounding box
	 */
	public Cell(int _x, int _y, int _z, int half_w, int half_h, int half_d) {
		x = _x;
		y = _y;
		z = _z;
		h_width = half_w;
		h_height = half_h;
		h_depth = half_d;
		// Example: centre x = 10 with half width 5 gives xl = 5 and xr = 15; the y and z bounds
		// follow the same pattern.
		xr = x + h_width;
		xl = x - h_width;
		yt = y + h_height;
		yb = y - h_height;
		zb = z - h_depth;
		zf = z + h_depth;
				
		// Initial capacity 20, growing by 5 elements whenever it fills.
		entities = new Vector(20, 5);
		collidableEntities = new Vector(20, 5);
	}
	
	/**
	 * Returns the visibility node of the named portal, or null if there is none.
	 */
	public final Node2 getPortalVisibilityNode(String portal) {

		// Linear search by name in the parallel portal arrays; the first matching portal wins, and
		// portalName must be loaded or this throws.
		for (int i = 0; i < portalName.length; i++) {
			if (portalName[i].equals(portal)) {
				return pVisNodeList[i];
			}
		}

		return null;
	}
	
	/**
	 * Loops through all the the texture names associated with this Cell and
	 * looks up their Shader objects
	 */
	public final void buildShaderList(ShaderProvider shaderManager) {
		// Keeps the provider so later code can reach it; the shader arrays are rebuilt from
		// scratch on every call.
		this.shaderManager = shaderManager;
		// Opaque shaders take indices 0 to textureCount - 1 and transparent ones follow, so a
		// draw-call index for alpha texture j is textureCount + j.
		shaderList = new Shader[textureCount + alphaTextureCount];
		cdShaderList = new Shader[textureCount + alphaTextureCount];
		int cdIndex = 0;
		for (int i = 0; i < textureCount; i++) {
			shaderList[i] = shaderManager.getShader(textureList[i]);
			// Drops only consecutive repeats: textures [a, a, b, a] yield cdShaderList entries a,
			// b, a; transparent shaders never go into this list.
			if ((i == 0) || ! textureList[i].equals(textureList[i - 1]))
				cdShaderList[cdIndex++] = shaderManager.getShader(textureList[i]);
		}
		for (int i = 0; i < alphaTextureCount; i++) {
			shaderList[textureCount + i] = shaderManager.getShader(alphaTextureList[i]);
		}
	}
	
	public final Vector _getEntityList() {
		// Returns the live vector, so changes made by the caller bypass entityCount and
		// collidableEntities.
		return entities;
	}
	
	/**
	 * Is this Cell a combat zone?
	 */
	public final boolean isCombatEnabled() {
		return enableCombat;
	}
	
	public void addEntity(Entity e) {
		// Membership is tracked by the mind entity, so adding any entity that shares a mind with
		// one already present is ignored as a duplicate.
		Entity rootEnt = e.getMind();
		if (! entities.contains(rootEnt)) {
			entities.addElement(rootEnt);
			
			// Collision types 1 through 4 make the entity collidable; any other value keeps it
			// only in the general list.
			switch (rootEnt.getCollisionType()) {
				case 1:
				case 2:
				case 3:
				case 4:
					collidableEntities.addElement(rootEnt);
					break;
				default: break;
			}
			
			entityCount++;
		}
	}
	
	public void removeEntity(Entity e) {
		// Resolves to the mind entity so removal matches whatever addEntity stored for the same
		// mind.
		Entity rootEnt = e.getMind();
		
		if (entities.contains(rootEnt)) {
			entities.removeElement(rootEnt);
			// Removing from collidableEntities is harmless when the entity was never collidable,
			// because removeElement leaves the vector unchanged on a miss.
			collidableEntities.removeElement(rootEnt);
			entityCount--;
			
			// Defensive clamp that logs a warning and keeps the counter at zero instead of letting
			// it go negative.
			if (entityCount < 0) {
				DebugLog.warn("Cell's entity count below zero... bug somewhere... :( ");
				entityCount = 0;
			}
		}
		else {
			// A miss only logs at debug level; the lists and the counter are left untouched.
			DebugLog.debugPrint("Cell: Entity " + rootEnt.getEntityName() + "is not in this Cell.  isMind = " + rootEnt.isMind());
		}
	}
	
	/**
	 * Writes one ID per stored entity into entityIDList starting at startIndex, so the array needs
	 * entities.size() free slots from that index; returns 0 without writing when the cell is
	 * empty.
	 */
	public int getAllEntityIDs(int[] entityIDList, int startIndex) {
		if (entityCount == 0)
			return 0;
		
		int size = entities.size();

		for (int i = 0; i < size; i++) {
			Entity temp = (Entity)entities.elementAt(i);
			entityIDList[startIndex++] = temp.getEntityID();
		}
		return entityCount;
	}
	
	public void entityCollisionTypeChanged(Entity e) {
		// Removing first and then re-adding keeps collidableEntities free of duplicates whether
		// the collision type turned on, turned off or stayed the same.
		Entity rootEnt = e.getMind();
		collidableEntities.removeElement(rootEnt);
		
		switch (rootEnt.getCollisionType()) {
			case 1:
			case 2:
			case 3:
			case 4:
				collidableEntities.addElement(rootEnt);
				break;
			default: break;
		}
	}

	/**
	 * Use the Portal Visibility Graph to generate the PVS list
	 * 
	 * @param cellTable
	 */
	public final void updateVisibleCellList(Cell[] cellTable) {

		// Scratch list of 50 slots where -1 marks a free slot; cells beyond 50 distinct IDs are
		// dropped with a warning by addVisibleCell.
		visCellList = new int[50];
		visibleCellCount = 0;

		for (int i = 0; i < visCellList.length; i++) {
			visCellList[i] = -1;
		}

		// cellTable is indexed by cell ID, and pVisNodeList must already be loaded by read.
		// Example: portals to cells 3 and 5, where the node for 5 has one child with key 7, gives
		// the final list [cellID, 3, 5, 7].
		for (int i = 0; i < portalCount; i++) {
			int destCellID = pVisNodeList[i].key;
			addVisibleCell(destCellID);
			markVisiblePortals(cellTable, cellTable[destCellID], pVisNodeList[i]);
		}
		
		// Shrinks the scratch list to the cells actually found and puts this cell at index 0 so it
		// always counts as visible.
		int[] tempVisCellList = new int[visibleCellCount+1];
		System.arraycopy(visCellList, 0, tempVisCellList, 1, visibleCellCount);
		tempVisCellList[0] = cellID;
		visCellList = tempVisCellList;
	}
	
	/**
	 * Helper method for fast culling (does NOT search pvs list!)
	 * 
	 * @param cellID
	 * @return
	 */
	public final boolean isCellVisible(int cellID) {
		// Linear scan of the whole list; updateVisibleCellList must run first, or visCellList is
		// null and this throws.
		for (int i = 0; i < visCellList.length; i++) {
			if (visCellList[i] == cellID)
				return true;
		}

		return false;
	}

	/**
	 * Helper method for traversing the portal visibility graph tree
	 * 
	 * @param neighbor
	 * @param pVisNode
	 */
	private final void markVisiblePortals(Cell[] cellTable, Cell neighbor, Node2 pVisNode) {
		// Depth-first walk adding every descendant's key; the recursion stops only at childless
		// nodes, so the node links must form a finite tree.
		for (int i = 0; i < pVisNode.childIds.length; i++) {
			neighbor = cellTable[pVisNode.children[i].key];
			addVisibleCell(pVisNode.children[i].key);
			markVisiblePortals(cellTable, neighbor, pVisNode.children[i]);
		}
	}

	private final void addVisibleCell(int cellID) {
		// Takes the first slot that is free or already holds this ID, so repeated IDs are stored
		// once and the count grows only when a free slot is used.
		for (int i = 0; i < visCellList.length; i++) {
			if (visCellList[i] == -1 || visCellList[i] == cellID) {
				if (visCellList[i] == -1)
					visibleCellCount++;
				visCellList[i] = cellID;
				return;
			}
		}
		
		DebugLog.warn("LocaleBody: should never get here! cellID = " + cellID);
	}
	
	/**
	 * Registers the texture name of a face, adding it to the opaque or
	 * transparent texture list if it is not there yet
	 * 
	 * @param transparency	Whether the face is transparent
	 * @param name	The texture name associated with the face
	 * @return The index for the texture
	 */
	public int saveTextureName(boolean transparency, String name) {

		// A null name is replaced by this default texture path before it is looked up.
		if (name == null) {
			name = new String("misc/noicon.jpg");
		}

		if (transparency == false) {

			if (textureList == null) {
				textureList = new String[0];
			}

			// Opaque faces must arrive grouped by texture: seeing a name again is accepted only
			// when it is the most recently added texture, otherwise the load is treated as fatal.
			for (int i = 0; i < textureCount; i++) {
				if (textureList[i].equals(name)) {
					if (! (i == textureCount - 1))
						DebugLog.fatal("Cell: Triangle Faces given in incorrect order.  Exiting...");
					
					return i;
				}
			}

			// Name not found, add it to the array
			String[] tempTextureList = new String[textureCount + 1];
			System.arraycopy(textureList, 0, tempTextureList, 0, textureCount);
			tempTextureList[textureCount] = name;
			textureList = tempTextureList;

			// faceStart and faceCount grow together with textureList so the three arrays stay
			// parallel.
			int[] tempFaceStart = new int[textureCount + 1];
			int[] tempFaceCount = new int[textureCount + 1];

			if (textureCount != 0) {
				System.arraycopy(faceCount, 0, tempFaceCount, 0, faceCount.length);
				System.arraycopy(faceStart, 0, tempFaceStart, 0, faceStart.length);
				// The new texture starts right after the previous one: a previous start of 0 and
				// count of 5 give a new start of 5. This method never increments faceCount, so the
				// previous count must already be final when a new texture is registered.
				tempFaceStart[textureCount] = faceStart[textureCount - 1] + faceCount[textureCount - 1];
			}

			faceStart = tempFaceStart;
			faceCount = tempFaceCount;

			textureCount++;
			return textureCount - 1;
		}
		else {
			if (alphaTextureList == null) {
				alphaTextureList = new String[0];
			}

			// Transparent textures may repeat in any order; only their names and per-texture face
			// counts are tracked, with no start offsets.
			for (int i = 0; i < alphaTextureCount; i++) {
				if (alphaTextureList[i].equals(name)) {
					return i;
				}
			}
			
			String[] tempTextureList = new String[alphaTextureCount + 1];
			System.arraycopy(alphaTextureList, 0, tempTextureList, 0, alphaTextureCount);
			tempTextureList[alphaTextureCount] = name;
			alphaTextureList = tempTextureList;
						
			// New counts start at zero and, as on the opaque side, this method never increments
			// them.
			int[] tempFaceCount = new int[alphaTextureCount + 1];
			
			if (alphaTextureCount != 0) {
				System.arraycopy(alphaFaceCount, 0, tempFaceCount, 0, alphaFaceCount.length);
			}

			alphaFaceCount = tempFaceCount;
			
			alphaTextureCount++;
			return alphaTextureCount - 1;
		}
	}

	/**
	 * Binary writer for the cell file
	 * 
	 * @param dsw
	 */
	public void write(DataOutputStream dsw) throws IOException {

		// The field order below is the file format and must match read step for step; reordering
		// either side corrupts every later value.
		dsw.writeShort(version);
		dsw.writeInt(x);
		dsw.writeInt(y);
		dsw.writeInt(z);
		dsw.writeInt(h_width);
		dsw.writeInt(h_height);
		dsw.writeInt(h_depth);
		dsw.writeInt(xl);
		dsw.writeInt(xr);
		dsw.writeInt(yt);
		dsw.writeInt(yb);
		dsw.writeInt(zb);
		dsw.writeInt(zf);
		dsw.writeInt(cellID);
		dsw.writeUTF(name);
		dsw.writeInt(totalFaces);
		dsw.writeInt(numRegFaces);
		dsw.writeInt(numAlphaFaces);
		dsw.writeShort(textureCount);
		dsw.writeShort(alphaTextureCount);
		dsw.writeInt(portalCount);
		dsw.writeFloat(gravity);
		dsw.writeBoolean(enableCombat);
		dsw.writeUTF(ircChannel);

		for (int j = 0; j < textureCount; j++) {
			dsw.writeUTF(textureList[j]);
			dsw.writeInt(faceStart[j]);
			dsw.writeInt(faceCount[j]);
		}

		for (int j = 0; j < alphaTextureCount; j++) {
			dsw.writeUTF(alphaTextureList[j]);
			dsw.writeInt(alphaFaceCount[j]);
		}
		
		// Includes the two portal triangles per portal: 10 faces and 2 portals give (10 + 4) * 9 =
		// 126 floats.
		int size = (numRegFaces + (portalCount * 2)) * 9;
		for (int i = 0; i < size; i++) {
			dsw.writeFloat(vertex[i]);
		}
		
		size = numRegFaces * 6;
		for (int i = 0; i < size; i++) {
			dsw.writeFloat(texCoord[i]);
		}
		
		//Default to white vertex colours
		if (vertexColour == null) {
			// Missing colours are filled with white and kept in the field, so writing also changes
			// the cell in memory.
			vertexColour = new float[numRegFaces * 9];
			
			for (int i = 0; i < vertexColour.length; i++) {
				vertexColour[i] = 1.0f;
			}
		}
		
		size = numRegFaces * 9;
		for (int i = 0; i < size; i++) {
			dsw.writeFloat(vertexColour[i]);
		}
		
		size = numAlphaFaces * 9;
		for (int i = 0; i < size; i++) {
			dsw.writeFloat(alphaVertex[i]);
		}
		
		size = numAlphaFaces * 6;
		for (int i = 0; i < size; i++) {
			dsw.writeFloat(alphaTexCoord[i]);
		}
		
		
		if (alphaVertexColour == null) {
			alphaVertexColour = new float[numAlphaFaces * 9];
			for (int i = 0; i < alphaVertexColour.length; i++) {
				alphaVertexColour[i] = 1.0f;
			}
		}
		
		size = numAlphaFaces * 9;
		for (int i = 0; i < size; i++) {
			dsw.writeFloat(alphaVertexColour[i]);
		}

		// A boolean precedes each optional tree so read knows whether a tree follows in the
		// stream.
		if (opaqueQBT != null) {
			dsw.writeBoolean(true);
			opaqueQBT.write(dsw);
		}
		else
			dsw.writeBoolean(false);
		
		if (alphaBSPRoot != null) {
			dsw.writeBoolean(true);
			alphaBSPRoot.write(dsw);
		}
		else
			dsw.writeBoolean(false);
		
		for (int i = 0; i < portalCount; i++) {
			dsw.writeFloat(portalPlane[i][0]);
			dsw.writeFloat(portalPlane[i][1]);
			dsw.writeFloat(portalPlane[i][2]);
			dsw.writeFloat(portalPlane[i][3]);
			dsw.writeFloat(portalCenter[i][0]);
			dsw.writeFloat(portalCenter[i][1]);
			dsw.writeFloat(portalCenter[i][2]);
			dsw.writeFloat(portalRadius[i]);
			dsw.writeInt(portalLink[i]);
			dsw.writeUTF(portalName[i]);
			// The node writes itself inline, right after its portal's fields.
			pVisNodeList[i].write(dsw);
		}

		if (lightTree != null) {
			dsw.writeBoolean(true);
			lightTree.write(dsw);
		}
		else
			dsw.writeBoolean(false);
		
		dsw.writeInt(lightmapList.length);
		System.out.println("Cell " + name + ": writing out " + lightmapList.length + " lightmaps...");
		
		for (int i = 0; i < lightmapList.length; i++) {

			// Every lightmap is stored as 256 by 256 entries; read rejects any other size.
			dsw.writeInt(256);
			
			int l = 0;
			int lm_size = 256 * 256;

			// Unrolled by 16 writes per pass; 65536 entries divide evenly, so this makes 4096
			// passes and ends exactly at the array end.
			while (l < lm_size) {
				dsw.writeShort(lightmapList[i][l++]);
				dsw.writeShort(lightmapList[i][l++]);
				dsw.writeShort(lightmapList[i][l++]);
				dsw.writeShort(lightmapList[i][l++]);
				dsw.writeShort(lightmapList[i][l++]);
				dsw.writeShort(lightmapList[i][l++]);
				dsw.writeShort(lightmapList[i][l++]);
				dsw.writeShort(lightmapList[i][l++]);
				dsw.writeShort(lightmapList[i][l++]);
				dsw.writeShort(lightmapList[i][l++]);
				dsw.writeShort(lightmapList[i][l++]);
				dsw.writeShort(lightmapList[i][l++]);
				dsw.writeShort(lightmapList[i][l++]);
				dsw.writeShort(lightmapList[i][l++]);
				dsw.writeShort(lightmapList[i][l++]);
				dsw.writeShort(lightmapList[i][l++]);
			}
		}

		// Lightmap coordinates and indices are written only when at least one lightmap exists, and
		// read makes the same check on the count it loaded.
		if (lightmapList.length > 0) {
			size = numRegFaces * 6;
			for (int i = 0; i < size; i++) {
				dsw.writeFloat(lmTexCoord[i]);
			}
			
			for (int i = 0; i < textureCount; i++) {
				dsw.writeShort(lmTexIndex[i]);
			}
			
			size = numAlphaFaces * 6;
			for (int i = 0; i < size; i++) {
				dsw.writeFloat(lmAlphaTexCoord[i]);
			}
			
			dsw.writeShort(lmAlphaTexIndex);
		}
	}

	/**
	 * Read in binary format
	 * 
	 * @param dsr
	 */
	public void read(DataInputStream dsr) throws IOException {
		short ver = dsr.readShort();
		
		// Files older than 1295 are reported as fatal and the method returns with the cell
		// otherwise unchanged.
		if (ver < 1295) {
			DebugLog.fatal("Incompatible Cell versions! This Locale needs to be recompiled!");
			return;
		}
		
		//TODO: Kill the node version hack
		if (ver < 1297)
			Node2.setVersioned(true);
		else
			Node2.setVersioned(false);
		
		// Fresh vectors drop any entities tracked before this read.
		entities = new Vector(20, 5);
		collidableEntities = new Vector(20, 5);
		x = dsr.readInt();
		y = dsr.readInt();
		z = dsr.readInt();
		h_width = dsr.readInt();
		h_height = dsr.readInt();
		h_depth = dsr.readInt();
		xl = dsr.readInt();
		xr = dsr.readInt();
		yt = dsr.readInt();
		yb = dsr.readInt();
		zb = dsr.readInt();
		zf = dsr.readInt();
		cellID = dsr.readInt();
		name = dsr.readUTF();
		totalFaces = dsr.readInt();
		numRegFaces = dsr.readInt();
		numAlphaFaces = dsr.readInt();
		
		textureCount = dsr.readShort();
		alphaTextureCount = dsr.readShort();
		portalCount = dsr.readInt();
		
		// Rejecting negative counts here keeps the array allocations below from failing with less
		// useful errors.
		if (numRegFaces < 0 || numAlphaFaces < 0 || textureCount < 0 ||
				alphaTextureCount < 0 || portalCount < 0) {
			throw new IOException("Invalid cell counts in cell " + name);
		}
		
		// Fields added in version 1296; older files get gravity 9.81, combat enabled and an empty
		// channel name.
		if (ver >= 1296) {
			gravity = dsr.readFloat();
			enableCombat = dsr.readBoolean();
			ircChannel = dsr.readUTF();
		}
		else {
			gravity = 9.81f;
			enableCombat = true;
			ircChannel = "";
		}

		faceStart = new int[textureCount];
		faceCount = new int[textureCount];
		textureList = new String[textureCount];

		for (int i = 0; i < textureCount; i++) {
			textureList[i] = dsr.readUTF();
			faceStart[i] = dsr.readInt();
			faceCount[i] = dsr.readInt();
		}

		alphaTextureList = new String[alphaTextureCount];
		alphaFaceCount = new int[alphaTextureCount];

		if (alphaTextureCount > 0) {

			for (int i = 0; i < alphaTextureCount; i++) {
				alphaTextureList[i] = dsr.readUTF();
				alphaFaceCount[i] = dsr.readInt();
			}
		}
		
		// Computed in long arithmetic so a large face or portal count fails with an IOException
		// instead of wrapping to a wrong int.
		int size = checkedSize(((long) numRegFaces + ((long) portalCount * 2)) * 9);
		vertex = new float[size];
		for (int i = 0; i < size; i++) {
			vertex[i] = dsr.readFloat();
		}
		
		size = numRegFaces * 6;
		texCoord = new float[size];
		for (int i = 0; i < size; i++) {
			texCoord[i] = dsr.readFloat();
		}
		
		size = numRegFaces * 9;
		vertexColour = new float[size];
		// Version 1298 files store colours; older ones default to white, written three components
		// per pass.
		if (ver >= 1298) {
			for (int i = 0; i < size; i++) {
			vertexColour[i] = dsr.readFloat();
		}
		}
		else {
			for (int i = 0; i < size; i += 3) {
				vertexColour[i] = 1.0f;
				vertexColour[i+1] = 1.0f;
				vertexColour[i+2] = 1.0f;
			}
		}
		
		size = checkedSize((long) numAlphaFaces * 9);
		alphaVertex = new float[size];
		for (int i = 0; i < size; i++) {
			alphaVertex[i] = dsr.readFloat();
		}
		
		size = numAlphaFaces * 6;
		alphaTexCoord = new float[size];
		for (int i = 0; i < size; i++) {
			alphaTexCoord[i] = dsr.readFloat();
		}
		
		
		size = numAlphaFaces * 9;
		alphaVertexColour = new float[size];
		if (ver >= 1298) {
			for (int i = 0; i < size; i++) {
				alphaVertexColour[i] = dsr.readFloat();
			}
		}
		else {
			for (int i = 0; i < size; i += 3) {
				alphaVertexColour[i] = 1.0f;
				alphaVertexColour[i+1] = 1.0f;
				alphaVertexColour[i+2] = 1.0f;
			}
		}
		
		boolean normals = false;
		
		// Normals are enabled only from the client property, and only when running standalone or
		// with the client server started; otherwise they stay off.
		if (Entity.isStandAlone || MuseClientServer.startedFlag)
			normals = PropertiesManager.getBooleanProperty("client", "enableNormals");
		
		
		if (normals) {
			// Allocated with the same length as vertex; no values are read into it from the
			// stream.
			normal = new float[vertex.length];
		}
		
		if (dsr.readBoolean()) {
			opaqueQBT = new BSPFlatTreeNode();
			opaqueQBT.read(dsr);
			// The tree gets the vertex array itself rather than a copy, so both share the same
			// geometry.
			opaqueQBT.setVertexList(vertex);
		}
		
		if (dsr.readBoolean()) {
			alphaBSPRoot = new BSPFlatTreeNode();
			alphaBSPRoot.read(dsr);
			alphaBSPRoot.setVertexList(alphaVertex);
		}

		portalPlane = new float[portalCount][4];
		portalCenter = new float[portalCount][3];
		portalRadius = new float[portalCount];
		portalLink = new int[portalCount];
		portalName = new String[portalCount];
		pVisNodeList = new Node2[portalCount];

		for (int i = 0; i < portalCount; i++) {
			portalPlane[i][0] = dsr.readFloat();
			portalPlane[i][1] = dsr.readFloat();
			portalPlane[i][2] = dsr.readFloat();
			portalPlane[i][3] = dsr.readFloat();
			portalCenter[i][0] = dsr.readFloat();
			portalCenter[i][1] = dsr.readFloat();
			portalCenter[i][2] = dsr.readFloat();
			portalRadius[i] = dsr.readFloat();
			portalLink[i] = dsr.readInt();
			portalName[i] = dsr.readUTF();
			pVisNodeList[i] = new Node2();
			pVisNodeList[i].read(dsr);
		}
		
		if (dsr.readBoolean()) {
			lightTree = new LightQuad();
			lightTree.read(dsr);
		}

		// The count goes through checkedSize before it sizes the outer array.
		int lightmapCount = checkedSize(dsr.readInt());
		lightmapList = new short[lightmapCount][];
		for (int i = 0; i < lightmapCount; i++) {
			
			int lm_size_x = dsr.readInt();
			// Only 256 by 256 lightmaps are accepted, which keeps the unrolled loop below within
			// the array.
			if (lm_size_x != 256) {
				throw new IOException("Unsupported lightmap size: " + lm_size_x);
			}
			lightmapList[i] = new short[lm_size_x * lm_size_x];
			
			int l = 0;
			int lm_size = 256 * 256;

			while (l < lm_size) {
				lightmapList[i][l++] = dsr.readShort();
				lightmapList[i][l++] = dsr.readShort();
				lightmapList[i][l++] = dsr.readShort();
				lightmapList[i][l++] = dsr.readShort();
				lightmapList[i][l++] = dsr.readShort();
				lightmapList[i][l++] = dsr.readShort();
				lightmapList[i][l++] = dsr.readShort();
				lightmapList[i][l++] = dsr.readShort();
				lightmapList[i][l++] = dsr.readShort();
				lightmapList[i][l++] = dsr.readShort();
				lightmapList[i][l++] = dsr.readShort();
				lightmapList[i][l++] = dsr.readShort();
				lightmapList[i][l++] = dsr.readShort();
				lightmapList[i][l++] = dsr.readShort();
				lightmapList[i][l++] = dsr.readShort();
				lightmapList[i][l++] = dsr.readShort();
			}
		}

		if (lightmapList.length > 0) {
			size = numRegFaces * 6;
			lmTexCoord = new float[size];
			for (int i = 0; i < size; i++) {
				lmTexCoord[i] = dsr.readFloat();
			}
			
			lmTexIndex = new short[textureCount];
			for (int i = 0; i < textureCount; i++) {
				lmTexIndex[i] = dsr.readShort();
			}
			
			size = numAlphaFaces * 6;
			lmAlphaTexCoord = new float[size];
			for (int i = 0; i < size; i++) {
				lmAlphaTexCoord[i] = dsr.readFloat();
			}
			
			lmAlphaTexIndex = dsr.readShort();
		}
		else {
			// Without lightmaps the lightmap coordinates point at the diffuse arrays themselves,
			// so a change made through one is visible through the other.
			lmTexCoord = texCoord;
			lmAlphaTexCoord = alphaTexCoord;
		}
		
		//These APIs keep the geometry data as read
		if (RenderApi.supportsApi(64) == true) {
			return;
		}
		
		if (RenderApi.supportsApi(0) == true) {
			return;
		}
		
		//Convert the geometry data to interleaved arrays
		if (RenderApi.supportsApi(14) == true && lightmapCount > 0) {
			if (normals == true)
				interleaved = new float[checkedSize((long) numRegFaces * 11 * 3)];
			else
				interleaved = new float[checkedSize((long) numRegFaces * 8 * 3)];
		}
		else if (RenderApi.supportsApi(14) == true) {
			if (normals == true)
				interleaved = new float[checkedSize((long) numRegFaces * 9 * 3)];
			else
				interleaved = new float[checkedSize((long) numRegFaces * 6 * 3)];
		}
		else {
			if (normals == true)
				interleaved = new float[checkedSize((long) numRegFaces * 12 * 3)];
			else
				interleaved = new float[checkedSize((long) numRegFaces * 6 * 3)];
		}
			
		for (int i = 0; i < numRegFaces; i++) {
		
			//Flatten the vertex, colour and texture data of each face into one interleaved array
			if (RenderApi.supportsApi(14) == true) {
				if (lightmapCount == 0) {
					// The stride is chosen by RenderApi.enabled: 18 floats per face here and 27,
					// including normals, in the else branch.
					if (RenderApi.enabled == false) {
						interleaved[i * 18] = vertex[i * 9];
						interleaved[i * 18 + 1] = vertex[i * 9 + 1];
						interleaved[i * 18 + 2] = vertex[i * 9 + 2];
						// Packs colour into one float's bits with red in bits 16 to 23, green in 8
						// to 15, blue in 0 to 7 and a zero alpha byte. Example: (1.0, 0.5, 0.0)
						// rounds to 255, 128, 0, giving 0x00FF8000.
						interleaved[(i * 18) + 3] =
							Float.intBitsToFloat(0 |
								(Math.round(vertexColour[i * 9] * 255) << 16) |
								(Math.round(vertexColour[i * 9 + 1] * 255) << 8) |
								Math.round(vertexColour[i * 9 + 2] * 255));
						interleaved[i * 18 + 4] = texCoord[i * 6];
						interleaved[i * 18 + 5] = texCoord[i * 6 + 1];
						interleaved[i * 18 + 6] = vertex[i * 9 + 6];
						interleaved[i * 18 + 7] = vertex[i * 9 + 7];
						interleaved[i * 18 + 8] = vertex[i * 9 + 8];
						interleaved[(i * 18) + 9] =
							Float.intBitsToFloat(0 |
								(Math.round(vertexColour[(i * 9) + 6] * 255) << 16) |
								(Math.round(vertexColour[(i * 9) + 7] * 255) << 8) |
								Math.round(vertexColour[(i * 9) + 8] * 255));
						interleaved[i * 18 + 10] = texCoord[i * 6 + 4];
						interleaved[i * 18 + 11] = texCoord[i * 6 + 5];
						interleaved[i * 18 + 12] = vertex[(i * 9) + 3];
						interleaved[i * 18 + 13] = vertex[(i * 9) + 4];
						interleaved[i * 18 + 14] = vertex[(i * 9) + 5];
						interleaved[(i * 18) + 15] =
							Float.intBitsToFloat(0 |
								(Math.round(vertexColour[(i * 9) + 3] * 255) << 16) |
								(Math.round(vertexColour[(i * 9) + 4] * 255) << 8) |
							 Math.round(vertexColour[(i * 9) + 5] * 255));
						interleaved[(i * 18) + 16] = texCoord[(i * 6) + 2];
						interleaved[(i * 18) + 17] = texCoord[(i * 6) + 3];
					}
					else {
						interleaved[i * 27] = vertex[(i * 9)];
						interleaved[(i * 27) + 1] = vertex[(i * 9) + 1];
						interleaved[(i * 27) + 2] = vertex[(i * 9) + 2];
						interleaved[(i * 27) + 3] = normal[(i * 9)];
						interleaved[(i * 27) + 4] = normal[(i * 9) + 1];
						interleaved[(i * 27) + 5] = normal[(i * 9) + 2];
						// Unlike the branch above, this sets the top byte to 0xFF and truncates
						// with an int cast, so 0.5 becomes 127 rather than 128.
						interleaved[(i * 27) + 6] = Float.intBitsToFloat(0xFF000000 |
							((int)(vertexColour[(i * 9)] * 255) << 16 |
								(int)(vertexColour[(i * 9) + 1] * 255) << 8 |
										(int)(vertexColour[(i * 9) + 2] * 255)));
						interleaved[(i * 27) + 7] = texCoord[(i * 6)];
						interleaved[(i * 27) + 8] = texCoord[(i * 6) + 1];
						interleaved[(i * 27) + 9] = vertex[(i * 9) + 6];
						interleaved[(i * 27) + 10] = vertex[(i * 9) + 7];
						interleaved[(i * 27) + 11] = vertex[(i * 9) + 8];
						interleaved[(i * 27) + 12] = normal[(i * 9) + 6];
						interleaved[(i * 27) + 13] = normal[(i * 9) + 7];
						interleaved[(i * 27) + 14] = normal[(i * 9) + 8];
						interleaved[(i * 27) + 15] = Float.intBitsToFloat(0xFF000000 |
							((int)(vertexColour[(i * 9) + 6] * 255) << 16 |
								(int)(vertexColour[(i * 9) + 7] * 255) << 8 |
										(int)(vertexColour[(i * 9) + 8] * 255)));
						interleaved[(i * 27) + 16] = texCoord[(i * 6) + 4];
						interleaved[(i * 27) + 17] = texCoord[(i * 6) + 5];
						interleaved[(i * 27) + 18] = vertex[(i * 9) + 3];
						interleaved[(i * 27) + 19] = vertex[(i * 9) + 4];
						interleaved[(i * 27) + 20] = vertex[(i * 9) + 5];
						interleaved[(i * 27) + 21] = normal[(i * 9) + 3];
						interleaved[(i * 27) + 22] = normal[(i * 9) + 4];
						interleaved[(i * 27) + 23] = normal[(i * 9) + 5];
						interleaved[(i * 27) + 24] = Float.intBitsToFloat(0xFF000000 |
							((int)(vertexColour[(i * 9) + 3] * 255) << 16 |
							 (int)(vertexColour[(i * 9) + 4] * 255) << 8 |
										(int)(vertexColour[(i * 9) + 5] * 255)));
						interleaved[(i * 27) + 25] = texCoord[(i * 6) + 2];
						interleaved[(i * 27) + 26] = texCoord[(i * 6) + 3];
					}
				}
				else {
					if (RenderApi.enabled == false) {
						// 24 floats per face: position, packed colour, diffuse coordinates and
						// lightmap coordinates for each of the three vertices.
						interleaved[i * 24] = vertex[(i * 9)];
						interleaved[(i * 24) + 1] = vertex[(i * 9) + 1];
						interleaved[(i * 24) + 2] = vertex[(i * 9) + 2];
						interleaved[(i * 24) + 3] = Float.intBitsToFloat(0xFF000000 |
							((int)(vertexColour[(i * 9)] * 255) << 16 |
							 (int)(vertexColour[(i * 9) + 1] * 255) << 8 |
										(int)(vertexColour[(i * 9) + 2] * 255)));
						interleaved[(i * 24) + 4] = texCoord[(i * 6)];
						interleaved[(i * 24) + 5] = texCoord[(i * 6) + 1];
						interleaved[(i * 24) + 6] = lmTexCoord[(i * 6)];
						interleaved[(i * 24) + 7] = lmTexCoord[(i * 6) + 1];
						interleaved[(i * 24) + 8] = vertex[(i * 9) + 6];
						interleaved[(i * 24) + 9] = vertex[(i * 9) + 7];
						interleaved[(i * 24) + 10] = vertex[(i * 9) + 8];
						interleaved[(i * 24) + 11] = Float.intBitsToFloat(0xFF000000 |
							((int)(vertexColour[(i * 9) + 6] * 255) << 16 |
								(int)(vertexColour[(i * 9) + 7] * 255) << 8 |
										(int)(vertexColour[(i * 9) + 8] * 255)));
						interleaved[(i * 24) + 12] = texCoord[(i * 6) + 4];
						interleaved[(i * 24) + 13] = texCoord[(i * 6) + 5];
						interleaved[(i * 24) + 14] = lmTexCoord[(i * 6) + 4];
						interleaved[(i * 24) + 15] = lmTexCoord[(i * 6) + 5];
						interleaved[(i * 24) + 16] = vertex[(i * 9) + 3];
						interleaved[(i * 24) + 17] = vertex[(i * 9) + 4];
						interleaved[(i * 24) + 18] = vertex[(i * 9) + 5];
						interleaved[(i * 24) + 19] = Float.intBitsToFloat(0xFF000000 |
							((int)(vertexColour[i * 9 + 3] * 255) << 16 |
								(int)(vertexColour[(i * 9) + 4] * 255) << 8 |
										(int)(vertexColour[(i * 9) + 5] * 255)));
						interleaved[(i * 24) + 20] = texCoord[(i * 6) + 2];
						interleaved[(i * 24) + 21] = texCoord[(i * 6) + 3];
						interleaved[(i * 24) + 22] = lmTexCoord[(i * 6) + 2];
						interleaved[(i * 24) + 23] = lmTexCoord[(i * 6) + 3];
					}
					else {
						// 33 floats per face, with the normal placed after the packed colour and
						// before the texture coordinates.
						interleaved[i * 33] = vertex[(i * 9)];
						interleaved[(i * 33) + 1] = vertex[(i * 9) + 1];
						interleaved[(i * 33) + 2] = vertex[(i * 9) + 2];
						interleaved[(i * 33) + 3] = Float.intBitsToFloat(0xFF000000 |
							((int)(vertexColour[(i * 9)] * 255) << 16 |
								(int)(vertexColour[(i * 9) + 1] * 255) << 8 |
										(int)(vertexColour[(i * 9) + 2] * 255)));
						interleaved[(i * 33) + 4] = normal[(i * 9)];
						interleaved[(i * 33) + 5] = normal[(i * 9) + 1];
						interleaved[(i * 33) + 6] = normal[(i * 9) + 2];
						interleaved[(i * 33) + 7] = texCoord[(i * 6)];
						interleaved[(i * 33) + 8] = texCoord[(i * 6) + 1];
						interleaved[(i * 33) + 9] = lmTexCoord[(i * 6)];
						interleaved[(i * 33) + 10] = lmTexCoord[(i * 6) + 1];
						interleaved[(i * 33) + 11] = vertex[(i * 9) + 6];
						interleaved[(i * 33) + 12] = vertex[(i * 9) + 7];
						interleaved[(i * 33) + 13] = vertex[(i * 9) + 8];
						interleaved[(i * 33) + 14] = Float.intBitsToFloat(0xFF000000 |
							((int)(vertexColour[(i * 9) + 6] * 255) << 16 |
								(int)(vertexColour[(i * 9) + 7] * 255) << 8 |
										(int)(vertexColour[(i * 9) + 8] * 255)));
						interleaved[(i * 33) + 15] = normal[(i * 9) + 6];
						interleaved[(i * 33) + 16] = normal[(i * 9) + 7];
						interleaved[(i * 33) + 17] = normal[(i * 9) + 8];
						interleaved[(i * 33) + 18] = texCoord[(i * 6) + 4];
						interleaved[(i * 33) + 19] = texCoord[(i * 6) + 5];
						interleaved[(i * 33) + 20] = lmTexCoord[(i * 6) + 4];
						interleaved[(i * 33) + 21] = lmTexCoord[(i * 6) + 5];
						interleaved[(i * 33) + 22] = vertex[(i * 9) + 3];
						interleaved[(i * 33) + 23] = vertex[(i * 9) + 4];
						interleaved[(i * 33) + 24] = vertex[(i * 9) + 5];
						interleaved[(i * 33) + 25] = Float.intBitsToFloat(0xFF000000 |
							((int)(vertexColour[(i * 9) + 3] * 255) << 16 |
								(int)(vertexColour[(i * 9) + 4] * 255) << 8 |
										(int)(vertexColour[(i * 9) + 5] * 255)));
						interleaved[(i * 33) + 26] = normal[(i * 9) + 3];
						interleaved[(i * 33) + 27] = normal[(i * 9) + 4];
						interleaved[(i * 33) + 28] = normal[(i * 9) + 5];
						interleaved[(i * 33) + 29] = texCoord[(i * 6) + 2];
						interleaved[(i * 33) + 30] = texCoord[(i * 6) + 3];
						interleaved[(i * 33) + 31] = lmTexCoord[(i * 6) + 2];
						interleaved[(i * 33) + 32] = lmTexCoord[(i * 6) + 3];
					}
				}
			}
			else if (RenderApi.supportsApi(1) == true) {
				// Interleaved format: texture coordinates first, then colour values,
				// then normals, then vertex coordinates
				if (normals == true) {
					// 36 floats per face and vertices in stored order; colours stay unpacked as
					// four floats with alpha fixed at 1.0.
					interleaved[i * 36] = texCoord[(i * 6)];
					interleaved[(i * 36) + 1] = texCoord[(i * 6) + 1];
					interleaved[(i * 36) + 2] = vertexColour[(i * 9)];
					interleaved[(i * 36) + 3] = vertexColour[(i * 9) + 1];
					interleaved[(i * 36) + 4] = vertexColour[(i * 9) + 2];
					interleaved[(i * 36) + 5] = 1.0f;
					interleaved[(i * 36) + 6] = normal[(i * 9)];
					interleaved[(i * 36) + 7] = normal[(i * 9) + 1];
					interleaved[(i * 36) + 8] = normal[(i * 9) + 2];
					interleaved[(i * 36) + 9] = vertex[(i * 9)];
					interleaved[(i * 36) + 10] = vertex[(i * 9) + 1];
					interleaved[(i * 36) + 11] = vertex[(i * 9) + 2];
					interleaved[(i * 36) + 12] = texCoord[(i * 6) + 2];
					interleaved[(i * 36) + 13] = texCoord[(i * 6) + 3];
					interleaved[(i * 36) + 14] = vertexColour[(i * 9) + 3];
					interleaved[(i * 36) + 15] = vertexColour[(i * 9) + 4];
					interleaved[(i * 36) + 16] = vertexColour[(i * 9) + 5];
					interleaved[(i * 36) + 17] = 1.0f;
					interleaved[(i * 36) + 18] = normal[(i * 9) + 3];
					interleaved[(i * 36) + 19] = normal[(i * 9) + 4];
					interleaved[(i * 36) + 20] = normal[(i * 9) + 5];
					interleaved[(i * 36) + 21] = vertex[(i * 9) + 3];
					interleaved[(i * 36) + 22] = vertex[(i * 9) + 4];
					interleaved[(i * 36) + 23] = vertex[(i * 9) + 5];
					interleaved[(i * 36) + 24] = texCoord[(i * 6) + 4];
					interleaved[(i * 36) + 25] = texCoord[(i * 6) + 5];
					interleaved[(i * 36) + 26] = vertexColour[(i * 9) + 6];
					interleaved[(i * 36) + 27] = vertexColour[(i * 9) + 7];
					interleaved[(i * 36) + 28] = vertexColour[(i * 9) + 8];
					interleaved[(i * 36) + 29] = 1.0f;
					interleaved[(i * 36) + 30] = normal[(i * 9) + 6];
					interleaved[(i * 36) + 31] = normal[(i * 9) + 7];
					interleaved[(i * 36) + 32] = normal[(i * 9) + 8];
					interleaved[(i * 36) + 33] = vertex[(i * 9) + 6];
					interleaved[(i * 36) + 34] = vertex[(i * 9) + 7];
					interleaved[(i * 36) + 35] = vertex[(i * 9) + 8];
				}
				else {
					// 18 floats per face; the packed colour puts red in the low byte and blue at
					// bit 16, the reverse of the first path, with a zero top byte.
					interleaved[i * 18] = texCoord[(i * 6)];
					interleaved[(i * 18) + 1] = texCoord[(i * 6) + 1];
					interleaved[(i * 18) + 2] =
						toFloat(0 | (int)(vertexColour[(i * 9)] * 255)|
							(int)(vertexColour[(i * 9) + 1] * 255) << 8 |
									 (int)(vertexColour[(i * 9) + 2] * 255) << 16);
					interleaved[(i * 18) + 3] = vertex[(i * 9)];
					interleaved[(i * 18) + 4] = vertex[(i * 9) + 1];
					interleaved[(i * 18) + 5] = vertex[(i * 9) + 2];
					interleaved[(i * 18) + 6] = texCoord[(i * 6) + 2];
					interleaved[(i * 18) + 7] = texCoord[(i * 6) + 3];
					interleaved[(i * 18) + 8] =
						toFloat(0 | (int)(vertexColour[(i * 9) + 3] * 255)|
							(int)(vertexColour[(i * 9) + 4] * 255) << 8 |
							(int)(vertexColour[(i * 9) + 5] * 255) << 16);
					interleaved[(i * 18) + 9] = vertex[(i * 9) + 3];
					interleaved[(i * 18) + 10] = vertex[(i * 9) + 4];
					interleaved[(i * 18) + 11] = vertex[(i * 9) + 5];
					interleaved[(i * 18) + 12] = texCoord[(i * 6) + 4];
					interleaved[(i * 18) + 13] = texCoord[(i * 6) + 5];
					interleaved[(i * 18) + 14] =
						toFloat(0 | (int)(vertexColour[(i * 9) + 6] * 255)|
								(int)(vertexColour[(i * 9) + 7] * 255) << 8 |
								(int)(vertexColour[(i * 9) + 8] * 255) << 16);
					interleaved[(i * 18) + 15] = vertex[(i * 9) + 6];
					interleaved[(i * 18) + 16] = vertex[(i * 9) + 7];
					interleaved[(i * 18) + 17] = vertex[(i * 9) + 8];
				}
			}
			else {
				// Reached once per face when none of the checked API values is supported.
				DebugLog.fatal("Cell: Unknown API type!  Cannot convert geometry data.");
			}
		}
	}
	
	/**
	 * Reinterprets the int's bit pattern as a float rather than converting its numeric value.
	 */
	private float toFloat(int _int) {
		return Float.intBitsToFloat(_int);
	}
	
	private static int checkedSize(long size) throws IOException {
		// Rejects negative or over-int sizes. Example: 300,000,000 alpha faces times 9 is
		// 2,700,000,000, which exceeds Integer.MAX_VALUE and throws.
		if (size < 0 || size > Integer.MAX_VALUE) {
			throw new IOException("Invalid cell data size: " + size);
		}
		return (int) size;
	}
	
	/**
	 * Release all the data held by this cell.
	 */
	public void unload() {
		// Only the transparent tree gets an explicit unload call; the opaque tree reference is
		// simply dropped.
		opaqueQBT = null;
		
		if (alphaBSPRoot != null) {
			alphaBSPRoot.unload();
			alphaBSPRoot = null;
		}
		
		lightmapList = null;
		
		//Opaque geometry
		textureList = null;
		vertex = null;
		texCoord = null;
		interleaved = null;
		lmTexCoord = null;
		lmTexIndex = null;
		faceStart = null;
		faceCount = null;
		
		//Transparent geometry
		alphaTextureList = null;
		alphaVertex = null;
		alphaTexCoord = null;
		alphaVertexColour = null;
		lmAlphaTexCoord = null;
		alphaFaceCount = null;

		portalLink = null;
		portalPlane = null;
		portalCenter = null;
		portalRadius = null;		
		portalName = null;
		pVisNodeList = null;
		
		lightTree = null;
		
		shaderList = null;
		cdShaderList = null;
		
		boundTextures = null;
		boundAlphaTextures = null;
		boundLightmaps = null;
		visCellList = null;
		
		// The vectors are cleared and then nulled, so addEntity, removeEntity and unload itself
		// throw on this cell until read creates new vectors.
		entities.clear();
		entities = null;
		collidableEntities.clear();
		collidableEntities = null;
		
		// Runs last, after all of this cell's references are released.
		BodyGroup.clearRegistry();
	}
}
