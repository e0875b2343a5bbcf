/*
 * Builds a cell's opaque and alpha BSP trees, and flattens the chosen tree of each into the cell.
 * For each kind, a build method is run repeatedly and the tree with the fewest nodes is kept.
 * compileCell runs compileOpaque, then compileAlpha. Each build turns enabled triangles into
 * BspTreeNode instances, picks a root, and inserts the other nodes' triangles into it. BspTreeNode
 * reads the cell and vertex array from static fields, so each build sets them first and copies the
 * vertex array back afterwards. pendingNodes and sortedNodes are scratch state shared by every
 * build; addPortals appends to sortedNodes, so it only works inside buildOpaqueTree.
 */
package muse.bsp.compile;

import java.util.Vector;

import muse.editor.ui.EditorListener;
import muse.locale.BSPFlatTreeNode;
import muse.locale.BspTreeNode;
import muse.locale.Cell;
import muse.locale.LocaleData;
import muse.util.DebugLog;
import muse.util.Log;

class CellBSPCompiler
{
	private LocaleData localeData;
	private EditorListener host = null;
	private boolean verbose = false;
	/**
	 * Each build clears this, then fills it with one node per enabled triangle.
	 */
	private Vector pendingNodes;
	/**
	 * Nodes still to insert into the current tree; replaced by each build.
	 */
	private Vector sortedNodes;
	private static final int maxNodes = 1000;
	/**
	 * How many oversized trees may be built before the smallest one so far is accepted.
	 */
	private int maxBspLoops;
	/**
	 * When true, buildOpaqueTree inserts faces in random order instead of using pickBestNode; the
	 * opaque root is random either way.
	 */
	private boolean randomPick = false;

	CellBSPCompiler(LocaleData localeData, int maxBSPLoopCount, EditorListener host,
			boolean verbose, boolean randPick)
	{
		pendingNodes = new Vector(5000, 10);
		this.localeData = localeData;
		maxBspLoops = maxBSPLoopCount;
		this.host = host;
		this.verbose = verbose;
		randomPick = randPick;
	}
	
	/**
	 * Opaque runs first because it appends the portal triangles to cell.vertex. The degenerate
	 * count read afterwards is a static BspTreeNode counter that this method reads but never
	 * resets.
	 */
	void compileCell(Cell cell, PortalData portalData)
	{
		Log.logInfoTagged(host.getName2(), "CompileCellBSP: Cell ID: "+cell.cellID);
		Log.logInfoTagged(host.getName2(), "CompileCellBSP: reg face count: "+cell.numRegFaces+"  alpha face count: "+cell.numAlphaFaces);
		compileOpaque(cell, portalData);
		Log.logInfoTagged(host.getName2(), "CompileCellBSP: initial alpha face count: "+cell.numAlphaFaces+"  bsp loops = "+maxBspLoops);
		compileAlpha(cell);
		if (BspTreeNode.degenerateCount == 1)
		{
			Log.logInfoTagged(host.getName2(), "There was an invalid plane equation.  It was removed.");
		} 
		else if (BspTreeNode.degenerateCount > 1)
		{
			Log.logInfoTagged(host.getName2(), "There were "+BspTreeNode.degenerateCount+" invalid plane equations.  These nodes were removed.");
		}
	}

	/**
	 * Rebuilds the alpha tree while its node count exceeds the face count, keeping the smallest
	 * result. At most maxBspLoops+1 oversized trees are tried. A tree with no extra
	 * nodes ends the loop at once and is the one used.
	 */
	private void compileAlpha(Cell cell)
	{
		// Here bestNode is the tree just built and currentNode is the smallest tree kept;
		// compileOpaque uses these names the other way round.
		boolean done = true;

		BspTreeNode bestNode = null;
		BspTreeNode currentNode = null;

		if (cell.numAlphaFaces == 0)
			return;
		
		Log.logInfoTagged(host.getName2(), "CompileCellBSP: "+" Now compiling Alpha polys... ");
		
		int loopCount = 0;
			
		int currentNodeCount = 0x7FFFFFFF;
		int bestNodeCount = 0x7FFFFFFF;
		done = true;
		do
		{
			bestNode = buildAlphaTree(cell);
			// With no enabled alpha triangles this returns before cell.alphaBSPRoot is assigned,
			// leaving its old value.
			if (bestNode == null)
				return;
			done = true;
			currentNodeCount = bestNode.countNodes();
			// Example with 10 alpha faces and maxBspLoops 2: trees of 14, 12 and 13 nodes keep the
			// 12-node tree, and loopCount reaches 3 > 2, ending the loop. A tree of 10 or fewer
			// nodes ends it at once.
			if (currentNodeCount > cell.numAlphaFaces)
			{
				if (currentNodeCount < bestNodeCount)
				{
					bestNodeCount = currentNodeCount;
					if (currentNode != null)
					{
						currentNode.release();
						currentNode = null;
					}
					currentNode = bestNode;
				}

				loopCount++;
				done = false;
				if (loopCount > maxBspLoops)
				{
					Log.logInfoTagged(host.getName2(), "CompileCellBSP: Using an ALPHA BSPNodeCount of: "+bestNodeCount);
					done = true;
				} 
				else
				{
					Log.logInfoTagged(host.getName2(), "CompileCellBSP: alpha compilation bsp node count = "+bestNodeCount);				
				}
			} 
			else
			{
				if (currentNode != null)
				{
					currentNode.release();
					currentNode = null;
				}
				currentNode = bestNode;
			}
		}
		while (done == false);
				
		cell.alphaBSPRoot = new BSPFlatTreeNode();		
		if (currentNode != null)
		{
			cell.alphaBSPRoot.flattenBSP(currentNode);
		}
		else
		{
			cell.alphaBSPRoot = null;
		}
	
	}
	
	private BspTreeNode buildAlphaTree(Cell cell)
	{
	    BspTreeNode topTreeNode = null;
		BspTreeNode tempNode;
		
		if (cell.numAlphaFaces == 0)
			return null;
				
		pendingNodes.clear();
		// Set before any node is built, because BspTreeNode reads these static fields.
		BspTreeNode.cell = cell;
		BspTreeNode.vertices = cell.alphaVertex;
			
		// triIndex runs across all textures. Each triangle spans 9 floats (three x, y, z
		// vertices), hence the *9 offsets into the enable list.
		int triIndex = 0;
		for (short tex = 0; tex< cell.alphaTextureCount; tex++)
		{
			for (int f = 0; f < cell.alphaFaceCount[tex]; f++, triIndex++)
			{
				if (cell.bspAlphaTriEnableList[triIndex*9])
				{
					tempNode = new BspTreeNode(null, triIndex*9, tex);
					pendingNodes.add(tempNode);
				}
			}
		}

		if (pendingNodes.size() == 0)
			return null;
		
		sortedNodes = new Vector(pendingNodes.size(), 10);

		// merge nodes that classify as 1 against the current one into it
		do
		{
			// Each pass moves one node to sortedNodes, so the loop ends after at most one pass per
			// enabled triangle.
			tempNode = (BspTreeNode)pendingNodes.firstElement();
			pendingNodes.remove(0);
			sortedNodes.add(tempNode);
			BspTreeNode tempNode2;
			for (int i=0; i< pendingNodes.size(); i++)
			{
				tempNode2 = (BspTreeNode)pendingNodes.elementAt(i);
				if (tempNode.classifyTriangle(tempNode2.triangles[0]*9) == 1)
				{
					tempNode.copyFacesFrom(tempNode2);
					pendingNodes.remove(i);
					// Step back so the element that shifted into slot i is not skipped.
					i--;
				}
			}
		}
		while (pendingNodes.size()!= 0);

		// Later picks are not linked as child nodes; their triangles are inserted into the root's
		// tree.
		topTreeNode = pickBestNode(sortedNodes);
	
		sortedNodes.remove(topTreeNode);						
		while (sortedNodes.size() != 0)
		{
			tempNode = pickBestNode(sortedNodes);
			// A failed removal is only reported to the host; the node's triangles are still
			// inserted.
			if (sortedNodes.remove(tempNode) == false)
			{
				Log.logWarningTagged(host.getName2(), "CompileCellBSP: array didn't contain node!  Exiting...");				
				host.onIndexChanged(-1);
			}
			for (int i=0; i< tempNode.triangles.length; i++)
				topTreeNode.addTriangle(tempNode.triangles[i]*9, tempNode.faceIds[i], false);
		}		
				
		// Insertion works on the static array, so the array it ends with is written back.
		cell.alphaVertex = BspTreeNode.vertices;
		
		return topTreeNode;
	}

	private void compileOpaque(Cell cell, PortalData portalData)
	{
		boolean done = true;

		BspTreeNode bestNode = null;
		BspTreeNode currentNode = null;
		
		if (cell.numRegFaces == 0)
			return;
		
		Log.logInfoTagged(host.getName2(), "CompileCellBSP: "+" Now compiling Alpha polys... ");
		int loopCount = 0;
			
		int currentNodeCount = 0x7FFFFFFF;
		int bestNodeCount = 0x7FFFFFFF;
		done = true;
		
		// create portal "faces" to incorporate into opaque BSP tree, once for all the trees below
		for (int i=0; i< cell.portalCount; i++)
		{
			int size = cell.vertex.length;
			float[] newb = new float[cell.vertex.length + 18];
			System.arraycopy(cell.vertex, 0, newb, 0, cell.vertex.length);
			for (int j=0; j<18;j++)
			{
				newb[size+j] = portalData.vertexData[i*9*2+j];
			}
			cell.vertex = newb;
		}
		do
		{
			currentNode = buildOpaqueTree(cell, portalData);
			if (currentNode == null)
				return;
			done = true;
			currentNodeCount = currentNode.countNodes();
			// Same stopping rule as compileAlpha; here currentNode is the fresh tree and bestNode
			// the kept one.
			if (currentNodeCount > cell.numRegFaces)
			{
				if (currentNodeCount < bestNodeCount)
				{
					bestNodeCount = currentNodeCount;
					if (bestNode != null)
					{
						bestNode.release();
						bestNode = null;
					}
					bestNode = currentNode;
				}
				loopCount++;
				done = false;
				if (loopCount > maxBspLoops)
				{
					Log.logInfoTagged(host.getName2(), "CompileCellBSP: Using an OPAQUE BSPNodeCount of: "+bestNodeCount);
					done = true;
				} 
				else
				{
					Log.logInfoTagged(host.getName2(), "CompileCellBSP: opaque compilation bsp node count = "+bestNodeCount);				
				}
			} 
			else
			{
				if (bestNode != null)
				{
					bestNode.release();
					bestNode = null;
				}
				bestNode = currentNode;
			}
		}
		while (done == false);
		
		cell.opaqueQBT = new BSPFlatTreeNode();
		if (bestNode != null)
		{
			cell.opaqueQBT.flattenBSP(bestNode);
			cell.opaqueQBT.setVertexList(cell.vertex);
		} 
		else
		{
			cell.opaqueQBT = null;
		}
	}
	
	private BspTreeNode buildOpaqueTree(Cell cell, PortalData portalData)
	{
		BspTreeNode topNode = null;
		BspTreeNode tempNode;

		if (cell.numRegFaces == 0)
			return null;
		
		int i;
		
		BspTreeNode.cell = cell;
		BspTreeNode.vertices = cell.vertex;
		pendingNodes.clear();
		
		tempNode = null;
		i = 0;
		for (short tex = 0; tex< cell.textureCount; tex++)
		{
			for (int f = 0; f < cell.faceCount[tex]; f++,i++)
			{
				if (cell.bspTriEnableList[i*9])
				{
					tempNode = new BspTreeNode(null, i*9, tex);
					pendingNodes.add(tempNode);
				}
			}
		}

        topNode = null;
		// A copy, so pendingNodes keeps every node while sortedNodes is drained.
		sortedNodes = new Vector(pendingNodes);
		if (sortedNodes.size() == 0)
			return null;

		topNode = (BspTreeNode) sortedNodes.elementAt(randomIndex(sortedNodes.size()));
		
		sortedNodes.remove(topNode);   
		
		while (sortedNodes.size() != 0)
		{
			if (randomPick)
				tempNode = (BspTreeNode) sortedNodes.elementAt(randomIndex(sortedNodes.size()));
			else
				tempNode = pickBestNode(sortedNodes);
			if (sortedNodes.remove(tempNode) == false)
			{
				Log.logWarningTagged(host.getName2(), "CompileCellBSP: array didn't contain node!  Exiting...");				
				host.onIndexChanged(-1);
			}
			for (i=0; i< tempNode.triangles.length; i++)
				topNode.addTriangle(tempNode.triangles[i]*9, tempNode.faceIds[i], false);
		}	
	
		// Portal nodes go into the now-empty sortedNodes, after every face has been inserted; the
		// next loop inserts them in random order.
		addPortals(cell, portalData);	

		while (sortedNodes.size() != 0)
		{
			tempNode = (BspTreeNode)sortedNodes.elementAt(randomIndex(sortedNodes.size()));
			if (sortedNodes.remove(tempNode) == false)
			{
				Log.logWarningTagged(host.getName2(), "CompileCellBSP: array didn't contain node!  Exiting...");				
				host.onIndexChanged(-1);
			}
			for (i=0; i< tempNode.triangles.length; i++)
				topNode.addTriangle(tempNode.triangles[i]*9, tempNode.faceIds[i], false);
		}	
				
		
		cell.vertex = BspTreeNode.vertices;
		
		return topNode;
	}

	private final int randomIndex(int size)
	{
		// Rounds a value in [0, size-1) to the nearest integer. For size 4 the value lies in [0.5,
		// 3.5), so indices 1 and 2 each have probability 1/3, and 0 and 3 each 1/6. A size of 1
		// gives 0.
		return (int)(((Math.random()*(size-1))+0.5f));
	}

	/**	Adds all faces in the portalData to the cell as external faces (still
	 *  in the bsp of the current cell, but belong to a portal that serves as
	 *  a link out). */
	private void addPortals(Cell cell, PortalData portalData)
	{
		float[] vertex = new float[3];
		int size;
		
		// Portal triangles follow the face triangles in cell.vertex, two per portal, so size steps
		// numRegFaces, numRegFaces+2, and so on.
		size = cell.numRegFaces;
		for (int i=0; i< cell.portalCount; i++)
		{
			int[] portal = new int[3];			
			int[] nullVolume = new int[3];			

			portal[0] = (int) cell.portalCenter[i][0];
			portal[1] = (int) cell.portalCenter[i][1];
			portal[2] = (int) cell.portalCenter[i][2];

			nullVolume[0] = (int) (cell.portalCenter[i][0] + cell.portalPlane[i][0] * 25000.0f);
			nullVolume[1] = (int) (cell.portalCenter[i][1] + cell.portalPlane[i][1] * 25000.0f);
			nullVolume[2] = (int) (cell.portalCenter[i][2] + cell.portalPlane[i][2] * 25000.0f);
			
			// D = -(n·v), with v the first vertex of the portal's first triangle, puts that vertex
			// on the plane.
			float DVal = -(cell.portalPlane[i][0] * (portalData.vertexData[i*9*2]) + cell.portalPlane[i][1] * (portalData.vertexData[i*9*2+1]) + cell.portalPlane[i][2] * (portalData.vertexData[i*9*2+2]));
			cell.portalPlane[i][3] = DVal;
			
			// A negative result means the cell's x, y, z point is behind the plane, so the portal
			// is flipped to face it.
			float planeResult = cell.portalPlane[i][0] * (cell.x) + cell.portalPlane[i][1] * (cell.y) + cell.portalPlane[i][2] * (cell.z) + cell.portalPlane[i][3];
			if (planeResult < 0.0f)
				flipPortal(cell, portalData, i, size);

			// A portal marked as flipped is flipped again, reversing the orientation chosen above.
			if (portalData.portalFlipped[i])
			{
				DebugLog.debugPrint("*** CompileCellBSP[addPortals]: Suppose to flip portal.");
				flipPortal(cell, portalData, i, size);
			}
				
			// Portal nodes get -100-i (-100, -101, ...) where face nodes get a texture number of 0
			// or more.
			BspTreeNode tempNode = new BspTreeNode(null, size*9, -100-i);
			
			sortedNodes.add(tempNode);
			
			tempNode = new BspTreeNode(null, (size+1)*9, -100-i);
			sortedNodes.add(tempNode);
			
			size +=2;
		}	
	}

	/**
	 * Flips portal data and corresponding entry for current cell.
	 */
	private void flipPortal(Cell cell, PortalData portalData, 
			int i, int size)
	{
		Log.logInfoTagged(host.getName2(), "CompileCellBSP: face side 2 is facing volume");

		// Negating the normal while swapping the first two vertices of both triangles reverses
		// facing and winding together.
		cell.portalPlane[i][0] *= -1.0f;
		cell.portalPlane[i][1] *= -1.0f;
		cell.portalPlane[i][2] *= -1.0f;

		int index = size*9;
		float[] tempV = new float[3];
		tempV[0] = cell.vertex[index];
		tempV[1] = cell.vertex[index+1];
		tempV[2] = cell.vertex[index+2];
		cell.vertex[index] = cell.vertex[index+3];
		cell.vertex[index+1] = cell.vertex[index+4];
		cell.vertex[index+2] = cell.vertex[index+5];
		cell.vertex[index+3] = tempV[0];
		cell.vertex[index+4] = tempV[1];
		cell.vertex[index+5] = tempV[2];
		
		index += 9;
		tempV[0] = cell.vertex[index];
		tempV[1] = cell.vertex[index+1];
		tempV[2] = cell.vertex[index+2];
		cell.vertex[index] = cell.vertex[index+3];
		cell.vertex[index+1] = cell.vertex[index+4];
		cell.vertex[index+2] = cell.vertex[index+5];
		cell.vertex[index+3] = tempV[0];
		cell.vertex[index+4] = tempV[1];
		cell.vertex[index+5] = tempV[2];
		
		// D comes from the second triangle's new first vertex; any vertex on the plane gives the
		// same value.
		float DVal = -(cell.portalPlane[i][0]*cell.vertex[index] + cell.portalPlane[i][1]*cell.vertex[index+1] + cell.portalPlane[i][2]*cell.vertex[index+2]);
		cell.portalPlane[i][3] = DVal;
	}

	public void addFace(float[] vertex, int vertexLen, short textureNum)
	{
		try
		{
			BspTreeNode tempNode = new BspTreeNode(null, vertexLen, textureNum);
			pendingNodes.addElement(tempNode);
		}
		catch(Exception e)
		{
			Log.logWarningTaggedException(host.getName2(), "CompileBSP: bad vertex...", e);
			host.onIndexChanged(-1);
		}
	}

	/**
	 * The first candidate is always taken, since any split count is below Float.MAX_VALUE. A later
	 * one replaces it only if it has strictly fewer splits and an imbalance below the chosen one's
	 * plus 5. Example: with a chosen node at imbalance 1, a node with 6 positive, 0 negative and
	 * fewer splits is rejected, because 6 is not below 6.
	 */
	private BspTreeNode pickBestNode(Vector vector)
	{
		// find the node that splits the fewest other nodes while
		// keeping both sides of the tree roughly balanced
		
		float bestPartitionVal = Float.MAX_VALUE;
		float lowestVal = Float.MAX_VALUE;
		int positiveCount;
		int negativeCount;
		int splitCount;
		BspTreeNode bspTree;

		// firstElement throws on an empty vector; both callers pass non-empty ones.
		BspTreeNode good = (BspTreeNode) vector.firstElement();
		
		for (int i = 0; i < vector.size(); i++)
		{
			bspTree = (BspTreeNode) vector.elementAt(i);
			positiveCount = 0;
			negativeCount = 0;
			splitCount = 0;
			
			for (int j = 0; j < vector.size(); j++)
			{
				if (i != j)
				{
					switch(bspTree.classifyNode((BspTreeNode)vector.elementAt(j)))
					{
					case 2:
							negativeCount++;
							break;
					case 3:
							positiveCount++;
							break;
					case 4:
							splitCount++;
							break;
					default:
							break;
					}
				}
			}
			int partitionVal = Math.abs(positiveCount - negativeCount);
			if ((partitionVal < bestPartitionVal + 5.0f) && (splitCount < lowestVal))
			{
				lowestVal = splitCount;
				good = bspTree;
				bestPartitionVal = partitionVal;
			}
		}
		if (lowestVal == Float.MAX_VALUE)
		{
			Log.logWarningTagged(host.getName2(), "CompileCellBSP: error with magic calculation");				
			host.onIndexChanged(-1);
		}

		return good;
	}

}
