package muse.lightmap;

import muse.editor.ui.EditorListener;
import muse.editor.ui.ProgressEvent;
import muse.jni.utility.Utility;
import muse.locale.Cell;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * Packs a cell's lightmap 'fragments' into 256x256 pages. This is accomplished by a first-fit
 * packing routine.
 */

class LightmapPacker
{
	private ColourSmoother filter;
	private float[][][] uvTable;
	/**
	 * Number of pages already appended by growPage, and so the index of the page now being filled.
	 */
	private short pageCount = 0;
	private Cell cell;
	private int[] fillColor;
	private int lightmapSize;

	private int[] faceCounts;		// how many faces in each page
	private int[] faceStarts;		// starting offset of faces into the regular (non-alpha) face buffers
	private float[] texCoords;		// lightmap (s,t)'s for regular or alpha lightmaps
	private short[] lmTexIndices;	// the LM page in which each texture page's poly's resides
	private String[] textureNames;		// page names
	private short[][] lightmapPages;	// lightmap pages for regular or alpha lightmaps
	private int[] lightmapOffsets;
	private short[][][] whiteTile; // 3x3 tile of white
	/**
	 * The page being filled, indexed [x][y][rgb]; -1 marks a free slot.
	 */
	private int[][][] occupancy;

	/**
	 * Toggled on every placeFragment call, so consecutive fragments alternate orientation.
	 */
	private boolean flipped = true;

	private short[][][][] faceLightmaps;
	private byte[] faceTypes;
	private int[][][] pageBuffer = new int[256][256][3];

	private EditorListener callback;
	private boolean alphaMode;

	/**
	 * Creates a new Lightmap Packer object that can pack lightmaps for the given cell
	 * @param theCell (Cell) The cell who's textures we are going to add lightmaps to. NOTE: the attributes of
	 *	this cell will be modified by us.
	 * @param fillColor (int[]) A RGB colour describing how to fill empty holes in the Lightmap - required to
	 *	prevent block bleedthrough
	 * @param lightmapSize (int) Lightmap granularity.
	 */
	LightmapPacker(Cell theCell, int[] fillColor, int lightmapSize, EditorListener theCallback, boolean theAlphaMode)
	{
		cell = theCell;
		this.fillColor = fillColor;
		this.lightmapSize = lightmapSize;
		callback = theCallback;
		alphaMode = theAlphaMode;

		new Utility();

		// make our smoothing filter
		filter = new ColourSmoother();

		// make the UV table
		uvTable = new float[256][256][2];
		// Maps a page pixel to (u,v), with v inverted. For example, x=0 gives u=0, x=255 gives
		// u=1, and y=0 gives v=1.
		for (int x = 0; x < 256; x++)
			for (int y = 0; y < 256; y++)
			{
				uvTable[x][y][0] = (float)(x / 255.0);
				uvTable[x][y][1] = (float)((255.0 - y) / 255.0);
			}

		// create the small tile filled with white
		whiteTile = new short[3][3][3];
		for(int x=0;x<3;x++)
		{
			for(int y=0;y<3;y++)
			{
				whiteTile[x][y][0] = 255;
				whiteTile[x][y][1] = 255;
				whiteTile[x][y][2] = 255;
			}
		}

		occupancy = newOccupancyGrid();
	}

	/**
	 * Weaves lightmap info into the polys. Make one pass for poly's that require alpha lightmaps, and
	 * then another pass for normal lightmaps.
	 * @param doAlphas (boolean) If true, do the pass for alpha lightmaps. Otherwise, do the pass for regular
	 *	lightmaps.
	 * @param allLightmaps The lightmap data, one entry per face.
	 * @param faceTypes (byte[]) For each poly, which projection axis we used to determine the appropriate 2D
	 *	projection. Note: should be one entry per poly, not just for the alpha (or regular) poly's.
	 */
	void pack(boolean doAlphas, short[][][][] allLightmaps, byte[] faceTypes)
	{
		faceLightmaps = allLightmaps;
		this.faceTypes = faceTypes;

		// setup for packing:

		int curFace = 0; // the poly we are looking at
		short curTextPage = 0; // the number of texture pages

		// setup pointers to the correct lists (as aliases)
		if(doAlphas) // if doing alphas, use the alpha structures.
		{
			// For each texture page, the loop subtracts the page's face count before placeFace
			// pre-increments. For example, with 10 faces and 4 on the last page, curFace goes 9 →
			// 5 and placeFace visits faces 6..9.
			curFace = cell.numAlphaFaces-1; // start at the last alpha face, and work backwards.
			curTextPage = cell.alphaTextureCount;

			faceCounts = cell.alphaFaceCount;
			lmTexIndices = new short[faceCounts.length];
			texCoords = cell.lmAlphaTexCoord;
			textureNames = cell.alphaTextureList;
			lightmapPages = cell.lightmapList;
			faceStarts = null; // not used.
		}
		else
		{ // use the regular structures.
			curFace = cell.numRegFaces - 1; // start at the last face and work backwards
			curTextPage = cell.textureCount;

			faceCounts = cell.faceCount;
			lmTexIndices = cell.lmTexIndex;
			texCoords = cell.lmTexCoord;
			textureNames = cell.textureList;
			lightmapPages = cell.lightmapList;

			faceStarts = cell.faceStart;
		}
	
		// go through all of the lightmap 'fragments'
		// we work backwards, from the "top" texture page down to the "bottom"

		for (int textPage = curTextPage - 1; textPage >= 0; textPage--)
		{
			curFace -= faceCounts[textPage];
			callback.onRemoved(new ProgressEvent(21, cell.name, curTextPage, this));

			placeFace(occupancy, textPage, curFace, doAlphas, true);
		}

		// the final page is not yet stored in the lightmap list
		if(!doAlphas)
			growPage(occupancy, 256, 256);

		// Copy local arrays out into underlying class arrays

		if(doAlphas)
		{
			cell.alphaFaceCount = faceCounts;
			// Only one index is kept for alpha faces, matching the single alpha lightmap page.
			cell.lmAlphaTexIndex = lmTexIndices[0];
			cell.alphaTextureList = textureNames;
			cell.lightmapList = lightmapPages;
			// Counts are taken from the array length because splitPage may have added entries.
			cell.alphaTextureCount = (short)textureNames.length;  // Update alpha texture count
		}
		else
		{
			cell.faceCount = faceCounts;
			cell.faceStart = faceStarts;
			cell.lmTexIndex = lmTexIndices; 
			cell.textureList = textureNames;
			cell.lightmapList = lightmapPages;
			cell.textureCount = (short)textureNames.length; // Update normal texture count
		}
	}

	/**
	 * Places the lightmap fragments of all faces that use the given texture page. When a fragment doesn't fit,
	 * the current lightmap page is finished, a new one is started and the texture page is split in two.
	 * @param thePage The occupancy grid to place the fragments on.
	 * @param textureIndex The texture page whose faces are placed.
	 * @param face The index just before the first face of the texture page.
	 * @param doAlphas True when packing alpha faces, where only one lightmap page is supported.
	 * @param tryToEncase If false, give up as soon as a fragment doesn't fit.
	 * @return False if a fragment didn't fit and tryToEncase was false or alpha faces were being packed,
	 *	true otherwise.
	 */
	private boolean placeFace(int[][][] thePage, int textureIndex, int face, boolean doAlphas, boolean tryToEncase)
	{
		// Set before placing, so the entry points at the page its first fragment lands on.
		lmTexIndices[textureIndex] = pageCount; // first fragment is on current last page

		for(int pos = 0; pos<faceCounts[textureIndex];pos++)
		{ // for each face (poly) that uses this page
			// The caller passes the index just before the first face, hence the pre-increment.
			face++;
			// Faces without a fragment are skipped but still count toward pos.
			if(faceLightmaps[face] == null) // skip lightmap-less fragments.
				continue;

			if(!placeFragment(thePage, faceLightmaps[face], face))
			{ // we couldn't fit the given fragment on the page.
				if(!tryToEncase)
					return false;

				// The alpha case reports through onIndexChanged(-1) and stops without splitting.
				if(doAlphas) // if doing alpha faces
				{ // only one alpha lightmap page is supported, so we have to give up.
					DebugLog.printLine("\n\nRayTracer:  More then one alpha lightmap is required, which is ");
					DebugLog.printLine("            NOT supported.  Please either decrease the number of");
					DebugLog.printLine("            alpha polys, or increase the alpha granuality.  Exiting...");
					callback.onIndexChanged(-1);
					return false;

				} 

				DebugLog.printLine("RayTracer: ran out of room in Lightmap.  Creating new..");

				// run out of room: End page, add new Page
				growPage(thePage, 256, 256);
				// allocate new space for current page.
				occupancy = newOccupancyGrid();
				// The local reference must follow the new grid, or later fragments would go onto
				// the page just flushed.
				thePage = occupancy;

				// split the texture page where the faces no longer fit
				splitPage( textureIndex, face, pos);

				textureIndex++;
				pos = 0;
				// The new entry's fragments go on the page just started.
				lmTexIndices[textureIndex] = pageCount;
				// The retry is on an empty grid, so failure here means the fragment is too large
				// for any page.
				if(!placeFragment(thePage, faceLightmaps[face], face))
				{
					Log.logWarningTagged(callback.getName2(), "LightmapPacker: fragment is BIGGER than the lightmap!  Aborting...");
					callback.onIndexChanged(-1);
				}

			}
		} // for each face (loop)

		return true;

	}

	/**
	 * Inserts a page at textureIndex, shifting elements down
	 */
	private void splitPage(int textureIndex, int base_face, int index)
	{
		// number of items to copy in front of the split
		int tNewArray = textureIndex + 1; 

		// number of items to copy from the split onwards
		int tArrayLen = textureNames.length - textureIndex;

		// Setup new arrays with room for one more page

		String[] texNames = new String[textureNames.length+1];
		int[] faceCnts = new int[faceCounts.length+1];
		int[] faceStrts = new int[faceCounts.length+1];
		short[] lmTxIndex = new short[lmTexIndices.length+1];

		System.arraycopy(textureNames, 0, texNames, 0, tNewArray);
		System.arraycopy(textureNames, textureIndex, texNames, textureIndex+1, tArrayLen);

		System.arraycopy(faceCounts, 0, faceCnts, 0, tNewArray);
		System.arraycopy(faceCounts, textureIndex, faceCnts, textureIndex+1, tArrayLen);
		faceCnts[textureIndex] = index;
		faceCnts[textureIndex+1] = faceCounts[textureIndex] - index;

		if (faceStarts != null)
		{
			System.arraycopy(faceStarts, 0, faceStrts, 0, tNewArray);
			System.arraycopy(faceStarts, textureIndex, faceStrts, textureIndex+1, tArrayLen);
			// The second half starts at base_face. faceStarts is null in the alpha pass, so it is
			// left alone there.
			faceStrts[textureIndex+1] = base_face;			
			faceStarts = faceStrts;
		}

		System.arraycopy(lmTexIndices, 0, lmTxIndex, 0, tNewArray);
		System.arraycopy(lmTexIndices, textureIndex, lmTxIndex, textureIndex+1, tArrayLen);

		// update the references to these arrays
		textureNames = texNames;
		faceCounts = faceCnts;
		lmTexIndices = lmTxIndex;
	}

	/**
	 * Creates a new 256x256 occupancy grid; slots set to -1 are empty.
	 */
	private int[][][] newOccupancyGrid()
	{
		int[][][] newGrid = new int[256][256][3];

		// Columns 246..255 stay 0 rather than -1, so findFreeSlot treats them as occupied and
		// growPage does not fill them.
		for (int x = 0; x < 246; x++)
			for (int y = 0; y < 256; y++)
				newGrid[x][y][0] = newGrid[x][y][1] = newGrid[x][y][2] = -1;
				
		return newGrid;
	}

	/**
	 * Tries to find a slot for the given lightmap fragment on the given lightmap page.
	 * @param occupancy (int[][][]) The lightmap to fill - a 256x256 lightmap page with RGB slots.
	 * @param lightmap The lightmap fragment to insert into the page.
	 * @return True if the fragment was successfully inserted into the page. False otherwise.
	 */
	private boolean placeFragment(int[][][] occupancy, short[][][] lightmap, int face)
	{ // find the first place to put the smaller Lightmap
		int[] fillPosition;
		
		// flip every other fragment
		boolean flipped = false;
		// Alternates on every call, including calls where no slot is found.
		if(!this.flipped)
			flipped = true;
		this.flipped = flipped;

		fillPosition = findFreeSlot(occupancy, lightmap, flipped);

		if (fillPosition != null) // place the smaller Lightmap onto the bigger one
		{
			// Smoothing happens in place, and only once a slot has been found.
			filter.smooth(lightmap, 1);
			copyFragment(occupancy, lightmap, fillPosition[0], fillPosition[1], face, flipped);
			return true;
		}

		return false;
	}

	/**
	 * Fairly simple - just copies the rectangular bounds of 'fragment' into the rectangular bounds of
	 * 'page', starting at (x0,y0). All data is assumed to be valid (ie. we have room to put all of 'fragment'
	 * onto 'page'). This method also sets the lightmap texture coordinates of the face.
	 * @param page The larger image to insert 'fragment' into.
	 * @param fragment The smaller image to insert into 'page' at (x0,y0).
	 * @param x0 The 'x' coordinate to start inserting 'fragment', in 'page'.
	 * @param y0 The 'y' coordinate to start inserting 'fragment', in 'page'.
	 * @param face Current face being processed - used to set its texture coordinates.
	 */
	private void copyFragment(int[][][] page, short[][][] fragment, int x0, int y0, int face, boolean flipped)
	{
		// fragments are square shaped.
		int faceSize = fragment.length;

		int x, y;

		// copy all the data, rotated by 180 degrees when flipped
		for (x = 0; x < faceSize; x++)
		{
			int faceSize2 = fragment[x].length;
			for (y = 0; y < fragment[x].length; y++ )
			{
				if (flipped == false)
				{
					page[x0+x][y0+y][0] = fragment[x][y][0];
					page[x0+x][y0+y][1] = fragment[x][y][1];
					page[x0+x][y0+y][2] = fragment[x][y][2];
				}
				else
				{
					// When flipped, the fragment is rotated 180 degrees within its square.
					page[x0+faceSize-1-x][y0+faceSize-1-y][0] = fragment[x][y][0];
					page[x0+faceSize-1-x][y0+faceSize-1-y][1] = fragment[x][y][1];
					page[x0+faceSize-1-x][y0+faceSize-1-y][2] = fragment[x][y][2];
				}
			}
		}

		// UVs are taken this many pixels inside the fragment's edges. For example, a lightmapSize
		// of 4 insets them by 2.
		int halfPixelSize = lightmapSize / 2;

		// Assign the texture coordinates, 2 per vertex

		if (flipped == false)
		{
			// Each face has six floats, three (s,t) pairs; faceTypes selects which pair receives
			// which corner. For example, face 3 uses indices 18..23.
			switch(faceTypes[face])
			{
			case 0: // X

				//Top Left
				texCoords[(face * 6) + 4] = uvTable[x0 + halfPixelSize][y0 + halfPixelSize][0];
				texCoords[(face * 6) + 5] = uvTable[x0 + halfPixelSize][y0 + halfPixelSize][1];

				//Bottom Left
				texCoords[(face * 6) + 0] = uvTable[x0 + halfPixelSize][y0+faceSize-1 - halfPixelSize][0];
				texCoords[(face * 6) + 1] = uvTable[x0 + halfPixelSize][y0+faceSize-1 - halfPixelSize][1];

				//Top Right
				texCoords[(face * 6) + 2] = uvTable[x0+faceSize-1 - halfPixelSize][y0 + halfPixelSize][0];
				texCoords[(face * 6) + 3] = uvTable[x0+faceSize-1 - halfPixelSize][y0 + halfPixelSize][1];

				break;

			case 1: // Y

				// Top Left
				texCoords[(face * 6) + 0] = uvTable[x0 + halfPixelSize][y0 + halfPixelSize][0];
				texCoords[(face * 6) + 1] = uvTable[x0 + halfPixelSize][y0 + halfPixelSize][1];

				// Bottom Left
				texCoords[(face * 6) + 2] = uvTable[x0 + halfPixelSize][y0+faceSize-1 - halfPixelSize][0];
				texCoords[(face * 6) + 3] = uvTable[x0 + halfPixelSize][y0+faceSize-1 - halfPixelSize][1];

				// Top Right
				texCoords[(face * 6) + 4] = uvTable[x0+faceSize-1 - halfPixelSize][y0 + halfPixelSize][0];
				texCoords[(face * 6) + 5] = uvTable[x0+faceSize-1 - halfPixelSize][y0 + halfPixelSize][1];

				break;

			case 2: // Z

				// Top Left
				texCoords[(face * 6) + 2] = uvTable[x0 + halfPixelSize][y0 + halfPixelSize][0];
				texCoords[(face * 6) + 3] = uvTable[x0 + halfPixelSize][y0 + halfPixelSize][1];

				// Bottom Left
				texCoords[(face * 6) + 4] = uvTable[x0 + halfPixelSize][y0+faceSize-1 - halfPixelSize][0];
				texCoords[(face * 6) + 5] = uvTable[x0 + halfPixelSize][y0+faceSize-1 - halfPixelSize][1];

				// Top Right
				texCoords[(face * 6) + 0] = uvTable[x0+faceSize-1 - halfPixelSize][y0 + halfPixelSize][0];
				texCoords[(face * 6) + 1] = uvTable[x0+faceSize-1 - halfPixelSize][y0 + halfPixelSize][1];

				break;

			}
		}
		else // else flipped face
		{
			// The corners are swapped to match the 180-degree rotation of the copy.
			switch(faceTypes[face])
			{
			case 0: // X

				//Top Left
				texCoords[(face * 6) + 4] = uvTable[x0+faceSize-1-halfPixelSize][y0+faceSize-1-halfPixelSize][0];
				texCoords[(face * 6) + 5] = uvTable[x0+faceSize-1-halfPixelSize][y0+faceSize-1-halfPixelSize][1];

				//Bottom Left
				texCoords[(face * 6) + 0] = uvTable[x0+faceSize-1-halfPixelSize][y0+halfPixelSize][0];
				texCoords[(face * 6) + 1] = uvTable[x0+faceSize-1-halfPixelSize][y0+halfPixelSize][1];

				//Top Right
				texCoords[(face * 6) + 2] = uvTable[x0+halfPixelSize][y0+faceSize-1-halfPixelSize][0];
				texCoords[(face * 6) + 3] = uvTable[x0+halfPixelSize][y0+faceSize-1-halfPixelSize][1];

				break;

			case 1: // Y

				// Top Left
				texCoords[(face * 6) + 0] = uvTable[x0+faceSize-1-halfPixelSize][y0+faceSize-1-halfPixelSize][0];
				texCoords[(face * 6) + 1] = uvTable[x0+faceSize-1-halfPixelSize][y0+faceSize-1-halfPixelSize][1];

				// Bottom Left
				texCoords[(face * 6) + 2] = uvTable[x0+faceSize-1-halfPixelSize][y0+halfPixelSize][0];
				texCoords[(face * 6) + 3] = uvTable[x0+faceSize-1-halfPixelSize][y0+halfPixelSize][1];

				// Top Right
				texCoords[(face * 6) + 4] = uvTable[x0+halfPixelSize][y0+faceSize-1-halfPixelSize][0];
				texCoords[(face * 6) + 5] = uvTable[x0+halfPixelSize][y0+faceSize-1-halfPixelSize][1];

				break;

			case 2: // Z

				// Top Left
				texCoords[(face * 6) + 2] = uvTable[x0+faceSize-1-halfPixelSize][y0+faceSize-1-halfPixelSize][0];
				texCoords[(face * 6) + 3] = uvTable[x0+faceSize-1-halfPixelSize][y0+faceSize-1-halfPixelSize][1];

				// Bottom Left
				texCoords[(face * 6) + 4] = uvTable[x0+faceSize-1-halfPixelSize][y0+halfPixelSize][0];
				texCoords[(face * 6) + 5] = uvTable[x0+faceSize-1-halfPixelSize][y0+halfPixelSize][1];

				// Top Right
				texCoords[(face * 6) + 0] = uvTable[x0+halfPixelSize][y0+faceSize-1-halfPixelSize][0];
				texCoords[(face * 6) + 1] = uvTable[x0+halfPixelSize][y0+faceSize-1-halfPixelSize][1];

				break;

			}
		}
	}

	/**
	 * Tries to find room for the given lightmap (recall that the lightmap varies in size depending on the
	 * size of the face it is being inserted for).
	 * @param occupancy (int[][][]) A 256x256 lightmap page; slots set to -1 are empty.
	 * @param lightmap A fragment of lightmap to fit inside 'occupancy'.
	 * @return (int[]) If non-null, an x and a y offset as to where to start copying the lightmap into the
	 *	lightmap array.
	 */
	private int[] findFreeSlot(int[][][] occupancy, short[][][] lightmap, boolean flipped)
	{ // Return where the smaller Lightmap will fit onto the bigger one
		int[] position;

		boolean occupied = false;
		int lightmapSize = lightmap.length;

		// The bound keeps every fragment at least one column and row short of the far edges, so a
		// 256-wide fragment never fits.
		for (int y = 0; y < 256 - lightmapSize; y++)
		{
			for (int x = 0; x < 256 - lightmapSize; x++)
			{
				//see if we have room at this offset for the lightmap
				if (flipped == false)
				{
					for (int y2 = 0; y2 < lightmap.length; y2++)
					{
						int rowLength = lightmap[y2].length;
						for (int x2 = 0; x2 < rowLength; x2++)
							if (occupancy[x + y2][y + x2][0] != -1)
							{
								// Pushing both counters past their bounds ends both inner loops at
								// the first occupied cell.
								x2 = lightmap[y2].length + 1;
								y2 = lightmap.length + 1;
								occupied = true;
							}
					}
				}
				else
				{
					for (int y2 = 0; y2 < lightmap.length; y2++)
					{
						int rowLength = lightmap[y2].length;
						for (int x2 = 0; x2 < rowLength; x2++)
							if (occupancy[x + lightmap.length - 1 - y2][y + lightmap.length - 1 - x2][0] != -1)
							{
								x2 = lightmap[y2].length + 1;
								y2 = lightmap.length + 1;
								occupied = true;
							}
					}
				}

				if (!occupied)
				{
					position = new int[2];
					position[0] = x;
					position[1] = y;
					return position;
				}
				// Reset before testing the next offset.
				occupied = false;
			}
		}
		return null;
	}

	/**
	 * Converts the filled 256x256 page into a 16-bit lightmap page and appends it to the lightmap list.
	 * @param newPage The filled 256x256 RGB page.
	 * @param thePageWidth Width of the temporary copy of the page.
	 * @param thePageHeight Height of the temporary copy of the page.
	 */
	private void growPage(int[][][] newPage, int thePageWidth, int thePageHeight)
	{
		// mirror the image
		int[][][] tempData = new int[thePageWidth][thePageHeight][3];

		for(int x=255;x>=0;x--) // read in the data one line at a time, from RIGHT to LEFT
		{
			for(int y=0;y<256;y++)
			{
				tempData[y][255-x][0] = newPage[y][x][0];			// red
				tempData[y][255-x][1] = newPage[y][x][1];			// green
				tempData[y][255-x][2] = newPage[y][x][2];			// blue
			}
		}

		// Only the mirrored copy is changed from here on; the caller's grid is untouched.
		newPage = tempData;

		// Fill holes with the fill colour to hide bleed through
		for(int x=0;x<256;x++)
		{
			for(int y=0;y<256;y++)
			{				
				// Any slot still at -1 was never written, so it gets the fill colour.
				if (newPage[x][y][0] < 0)
				{
					newPage[x][y][0] = fillColor[0];			// red
					newPage[x][y][1] = fillColor[1];			// green
					newPage[x][y][2] = fillColor[2];			// blue
				}
			}
		}


		// convert the LM data to 16-bit RGB 5-6-5
		short[] newLightmapPage = new short[65536];

		for(int x=0;x<256;x++)
		{
			for(int y=0;y<256;y++)
			{
				// For example, white (255,255,255) packs to 31<<11 | 63<<5 | 31 = 0xFFFF, which is
				// stored as the short -1.
				newLightmapPage[x*256+y] = (short)((newPage[y][x][0]>>>3)<<11);
				int temp = (newPage[y][x][1]>>>2);
				newLightmapPage[x*256+y] |= (short)(temp<<5);
				newLightmapPage[x*256+y] |= (short)(newPage[y][x][2]>>>3);
			}
		}

		// The new page goes at index pageCount; the earlier pages keep their positions.
		short[][] newLightmapList = new short[lightmapPages.length+1][];
		for(int i=0;i<pageCount;i++)
			newLightmapList[i] = lightmapPages[i];
		newLightmapList[pageCount] = newLightmapPage;
		lightmapPages = newLightmapList; // update reference to new lightmap list.

		// Since new lightmap in main list, increment counter
		pageCount++;
	}
}
