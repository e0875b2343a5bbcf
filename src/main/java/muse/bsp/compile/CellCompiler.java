package muse.bsp.compile;

import muse.editor.ui.EditorListener;
import muse.locale.Cell;
import muse.locale.LocaleData;
import muse.locale.QBTree;
import muse.locale.Quad;
import muse.util.Log;

/** class CellCompiler compile a vanilla cell into a QBTree.*/
class CellCompiler {
	/**
	 * Supplies the cell data (vertices, portals, face counts) that compile() reads and rewrites.
	 */
	private LocaleData localeData;
	// user supplied variables
	private int maxDepth = 3, maxFaces = 100; // -1 means default
	private EditorListener editor = null;
	private boolean verbose = false;
	/** class CompileCellQBTree compile a cell's geometry into a Quad Byte Tree, more or less
	 * Create a new cell compiler using vanilla cell data.
	 * @param ld a LocaleData object as created by the assembler.
	 * @param maxDepth a int specifying the maximum depth the tree can grow too.
	 * @param maxFaces the  maximum number of faces a leaf can have before subdividing.
	 * @param editor the editor listener used for logging. */
	CellCompiler(LocaleData ld, int maxDepth, int maxFaces, EditorListener editor, boolean verbose) {
		localeData = ld;
		this.editor = editor;
		this.verbose = verbose;
		// -1 keeps the defaults, so omitted settings give depth 3 and 100 faces.
		if (maxDepth != -1) this.maxDepth = maxDepth;
		if (maxFaces != -1) this.maxFaces = maxFaces;
	}
	/** create the tree, fill it, subdivide it and print out info.
	 * @param c a vanilla cell
	 * @param pd the portal data for this cell's portals.*/
	void compile(Cell c, PortalData pd) {
		Log.logInfoTagged(editor.getName2(),
			"CompileCellQBTree: compiling cell: "+c.cellID+"  "+c.name);
		Log.logInfoTagged(editor.getName2(),"CompileCellQBTree: Cell ID: "+c.cellID);
		Log.logInfoTagged(editor.getName2(),"CompileCellQBTree: reg face count: "+c.numRegFaces
			+"  alpha face count: "+c.numAlphaFaces);
		buildTree(c, pd);
	}
	private void buildTree(Cell c, PortalData pd) { // pd is not modified
		QBTree tree = new QBTree();
		int centerX = c.x, centerY = c.y, centerZ = c.z;
		int hwidth = c.h_width;
		int hheight = c.h_height;
		int hdepth = c.h_depth;
		int[] position = {centerX, centerY, centerZ};
		// entire cell serves as initial tracer
		Quad trx = new Quad(0, (byte)0, position, hwidth, hheight, hdepth);
		Quad trz = new Quad(0, (byte)1, position, hwidth, hheight, hdepth);
		Quad try2 = new Quad(0, (byte)2, position, hwidth, hheight, hdepth);
		// trx takes in the state of the other two root quads and then serves as the tracer and
		// root that findLeaf searches.
		trx.copyFrom(trz);
		trx.copyFrom(try2);
		tree.setTracer(trx);
		// next add the local vertex data with the portal verts!
		for (int i = 0; i < c.portalCount; i++) {
			int curPos = c.vertex.length;
			float vert[] = new float[c.vertex.length+18];
			System.arraycopy(c.vertex, 0, vert, 0, c.vertex.length);
			for (int j = 0 ; j < 18; j++) vert[curPos+j] = pd.vertexData[i*9*2+j];
			c.vertex = vert;
		}
		// vertex data must be whole before continuing
		tree.build(c.vertex);
		// add the locale faces to the tree
		int polyCount = 0;
		// Regular faces are laid out 9 floats each in texture-set order, so a running count across
		// sets gives each face's offset.
		for (short textureSet = 0;textureSet < c.textureCount; textureSet++) {
			int facesInSet = c.faceCount[textureSet];
			// add each face to the tree
			for (int d = 0;d < facesInSet;d++) {
				tree.traverse(polyCount*9, textureSet, 0);
				polyCount++;
			}
		}
		// add the portal faces
		processPortals(tree, c, pd);
		// now with the portals in place, we can start building
		Quad q = trx.findLeaf(maxDepth, maxFaces);
		while (q != null) {
			System.gc();
			int side;
			// split side 0 when it holds too many faces, otherwise side 1
			if (q.faceCount(0) >= maxFaces) side = 0;
			else side = 1;
			// get quadID
			byte quadID = q.getFaceOrderAt(side);
			int order = q.getFaceOrder()+1;
			int[] center = q.getOffsets();
			// Child extents are half the parent's, and its center sits half a child extent from
			// the parent's. A parent value of 400 gives w=200 and an offset of 100.
			int w = q.getFaceId()/2,
				h = q.getTag()/2,
				d = q.getDepth()/2;

			// place the child's center in the octant given by quadID
			switch (quadID) {
				case 0 :
					position[0] = center[0] - w/2;
					position[1] = center[1] - h/2;
					position[2] = center[2] - d/2;
					break;
				case 1 :
					position[0] = center[0] + w/2;
					position[1] = center[1] - h/2;
					position[2] = center[2] - d/2;
					break;
				case 2 :
					position[0] = center[0] - w/2;
					position[1] = center[1] + h/2;
					position[2] = center[2] - d/2;
					break;
				case 3 :
					position[0] = center[0] + w/2;
					position[1] = center[1] + h/2;
					position[2] = center[2] - d/2;
					break;
				case 4 :
					position[0] = center[0] - w/2;
					position[1] = center[1] - h/2;
					position[2] = center[2] + d/2;
					break;
				case 5 :
					position[0] = center[0] + w/2;
					position[1] = center[1] - h/2;
					position[2] = center[2] + d/2;
					break;
				case 6 :
					position[0] = center[0] - w/2;
					position[1] = center[1] + h/2;
					position[2] = center[2] + d/2;
					break;
				case 7 :
					position[0] = center[0] + w/2;
					position[1] = center[1] + h/2;
					position[2] = center[2] + d/2;
					break;
				default :
					Log.logWarningTagged(editor.getName2(),
						"CompileCellQBTree: invalid quadID! : "+quadID);
	                editor.onIndexChanged(-1) ;
					break;
			}
			// create the child quads
			Quad qX = new Quad(order, (byte)0, position,w,h,d);
			Quad qZ = new Quad(order, (byte)1, position,w,h,d);
			Quad qY = new Quad(order, (byte)2, position,w,h,d);
			qX.copyFrom(qZ);
			qX.copyFrom(qY);
			q.setChild(side, qX);
			tree.rebuildTracer();
			// move the faces of this side into the new child
			int[] faces = q.getFaces(side);
			short[] directions = q.getFaceFlags(side);
			int[] texIDs = q.getFaceIds(side);
			q.clearFaces(side);
			for (short i = 0; i < faces.length; i++) qX.insert(tree, faces[i], directions[i], 0, texIDs[i]);
			q = trx.findLeaf(maxDepth, maxFaces);
		}
		tree.finish();
		Log.logInfoTagged(editor.getName2(),"CCQBT: node count : "+tree.getDepth());
		Log.logInfoTagged(editor.getName2(),"CCQBT: face count : "+tree.getLeafCount());
	}
	private void processPortals(QBTree tree, Cell c, PortalData pd) {
		float recip = 0f;
		// Portal faces follow the regular faces in c.vertex, two per portal, so portal i's first
		// face is face numRegFaces+2i.
		int polyCount = c.numRegFaces;
	    for (int i = 0;i < c.portalCount;i++) {
			int[] p1 = new int[3], p2 = new int[3];
			// compute two points on the plane normal
			p1[0] = (int)c.portalCenter[i][0];
			p1[1] = (int)c.portalCenter[i][1];
			p1[2] = (int)c.portalCenter[i][2];
			// move along the plane normal
			p2[0] = (int)(c.portalCenter[i][0]+c.portalPlane[i][0]*25000);
			p2[1] = (int)(c.portalCenter[i][1]+c.portalPlane[i][1]*25000);
			p2[2] = (int)(c.portalCenter[i][2]+c.portalPlane[i][2]*25000);
			// plane distance term from the portal's first vertex
			recip = -(c.portalPlane[i][0]*pd.vertexData[i*9*2] + c.portalPlane[i][1]*pd.vertexData[i*9*2+1] + c.portalPlane[i][2]*pd.vertexData[i*9*2+2]);
			c.portalPlane[i][3] = recip;
			// if the distance is negative here, we must flip this portal.
			float dis = c.portalPlane[i][0]*c.x + c.portalPlane[i][1]*c.y+ c.portalPlane[i][2]*c.z + c.portalPlane[i][3];
			// pd knows if the portal was flipped!
			if (dis < 0)
				flipPortal(c, tree, pd, i, polyCount);
			// This flip is applied independently of the distance test above.
			if (pd.portalFlipped[i]){
			    flipPortal(c, tree, pd, i, polyCount);
			}
	        // add the portal's two faces to the tree
			tree.traverse(polyCount*9, -100-i, 0);
	        tree.traverse((polyCount+1)*9, -100-i, 0);
	        polyCount += 2;
	    }
	}
	/**
	 * Reverses portal i's normal and the winding of its two triangles. polyCount must be the index
	 * of the portal's first face.
	 */
	private void flipPortal(Cell c, QBTree tree, PortalData pd, int i, int polyCount) {
		Log.logInfoTagged(editor.getName2(), "CompileCellBSP: face side 2 is facing volume");
	    float recip;
		c.portalPlane[i][0] = -1*c.portalPlane[i][0];
		c.portalPlane[i][1] = -1*c.portalPlane[i][1];
		c.portalPlane[i][2] = -1*c.portalPlane[i][2];
		// plane distance term from the portal's first vertex
		recip = -(c.portalPlane[i][0]*pd.vertexData[i*9*2] + c.portalPlane[i][1]*pd.vertexData[i*9*2+1] + c.portalPlane[i][2]*pd.vertexData[i*9*2+2]);
		c.portalPlane[i][3] = recip;
		//destructively modify vertex order
		int startAt = polyCount*9;
		float[] temp = new float[3];
		// first triangle
		temp[0] = c.vertex[0+startAt];
		temp[1] = c.vertex[1+startAt];
		temp[2] = c.vertex[2+startAt];
		c.vertex[0+startAt] = c.vertex[3+startAt];
		c.vertex[1+startAt] = c.vertex[4+startAt];
		c.vertex[2+startAt] = c.vertex[5+startAt];
		c.vertex[3+startAt] = temp[0];
		c.vertex[4+startAt] = temp[1];
		c.vertex[5+startAt] = temp[2];
		//flip this face
		tree.flipFace(startAt);
		// second triangle
		startAt += 9;
		temp[0] = c.vertex[0+startAt];
		temp[1] = c.vertex[1+startAt];
		temp[2] = c.vertex[2+startAt];
		c.vertex[0+startAt] = c.vertex[3+startAt];
		c.vertex[1+startAt] = c.vertex[4+startAt];
		c.vertex[2+startAt] = c.vertex[5+startAt];
		c.vertex[3+startAt] = temp[0];
		c.vertex[4+startAt] = temp[1];
		c.vertex[5+startAt] = temp[2];
		tree.flipFace(startAt);
	}
}
