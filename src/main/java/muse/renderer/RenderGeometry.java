/*
 * Draws the geometry of a locale's cells in two passes, both going through the shared static
 * Shader state. renderOpaque runs the per-texture shaders of the camera's cell and, depending on
 * renderMode, of its listed neighbour cells or of every cell. renderAlpha walks each cell's alpha
 * BSP tree from the camera position, copies the faces it reaches into preallocated float buffers,
 * and draws the batch whenever the alpha texture changes. setLocale sizes those buffers and picks
 * a geometry renderer, which setMultitextureEnabled and setLightmapMode can later swap. The order
 * of calls is init, then setLocale, then setExtraCellIndices, then rendering; unloadLocale
 * releases the buffers and the installed renderer.
 */
package muse.renderer;

import java.util.Vector;

import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.locale.BSPFlatTreeNode;
import muse.locale.Cell;
import muse.locale.LocaleData;
import muse.texture.RenderApi;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * A class with the ability to render the geometry of a Locale.
 */
final class RenderGeometry
{
	/**
	 * Target of every GL state call; supplied by the constructor.
	 */
	private DmglWindow window;
	/**
	 * Locale being drawn; set by setLocale and read by both passes, so it must be non-null before
	 * either pass or the mode setters run.
	 */
	private LocaleData locale;
	/**
	 * The locale's own cell array; camera cell IDs and the extra indices index straight into it.
	 */
	private Cell cellList[];
	/**
	 * Cell whose alpha tree is being walked; renderAlpha sets it before each renderAlphaCell call,
	 * and addAlphaFaces reads its arrays and shaders.
	 */
	private Cell alphaCell;
	/**
	 * Read by renderOpaque only when renderMode is 1 and by renderAlpha unless renderMode is 3, so
	 * it must be set before those passes.
	 */
	private int extraCellIndices[]; // -1 terminated list of cells around the current cell
	/**
	 * Built in init and given the locale and mesh lists; setLocale calls into it, so init has to
	 * come first.
	 */
	private LightRenderer batcher;
	// these can be set publically
	boolean opaquePass=true; // render geometry with shaders
	/**
	 * When false, renderAlpha only resets alphaFaceCount and sets ambient light.
	 */
	boolean alphaPass=true; // render alphas (water, blended lightmaps, etc)
	// renderMode determines behavior of a second pass call to renderGeometry
	// for Cells outside CurrentCell: 1 also renders the adjacent cells,
	// 2 renders every cell of the locale
	int renderMode=1;

	/**
	 * Camera position that traverseBspTree uses to classify the camera against each node's line.
	 */
	private float viewPosition[]=new float[3]; // assigned in renderAlpha
	/**
	 * Interleaved per-vertex buffer for the renderer that supportsApi(14) selects, or the packed
	 * layout otherwise; each face takes 18, 24, 27 or 36 floats depending on lightmaps and
	 * RenderApi.enabled, and setLocale sizes it for the largest case.
	 */
	private float vertexData[]; // for grouping alpha tris
	/**
	 * Receives 9 floats (three xyz vertices) per face, starting at vertexOffset.
	 */
	private float positionData[]; // used by alpha pipeline for vertex components
	/**
	 * Receives 6 floats (three uv pairs) per face, starting at texCoordOffset.
	 */
	private float texCoordData[]; // used by alpha pipeline for texture coordinates
	/**
	 * Filled in step with texCoordData, so it shares texCoordOffset.
	 */
	private float lightmapCoordData[]; // used by alpha pipeline for lightmap coordinates

	/**
	 * One flag per slot, cleared for each cell so a face reached through several BSP nodes is
	 * added only once.
	 */
	private boolean faceVisited[];
	/**
	 * currentTexture is the alpha texture of the face just taken; currentAlphaTexture is the
	 * texture of the pending batch, with -1 meaning no batch is open yet.
	 */
	private int currentTexture=-1, currentAlphaTexture=-1;
	/**
	 * faceCount is half of texCoordOffset, one unit per vertex: after two faces texCoordOffset is
	 * 12, so faceCount is 6.
	 */
	private int texCoordOffset,faceCount; // texCoordOffset is an index, faceCount is calculated from it
	/**
	 * vertexOffset advances 9 per face in positionData, while dataOffset advances by the
	 * interleaved stride in vertexData; a flush resets both.
	 */
	private int pendingCount, vertexOffset, dataOffset, currentFace; // temporaries
	/**
	 * multitextureAllowed begins as the configured preference and init narrows it to what the
	 * hardware offers; multitextureEnabled is the live setting.
	 */
	private boolean multitextureAllowed,multitextureEnabled=true;

	// these data members all keep track of what has been rendered.
	int polyCount;
	/**
	 * Total of numAlphaFaces over every cell whose alpha tree was walked in the last renderAlpha
	 * call.
	 */
	int alphaFaceCount;

	RenderGeometry(DmglWindow win, boolean multitextureAllowed)
	{
		window=win;
		// Only the preference is stored; init must run before it is checked against the hardware.
		this.multitextureAllowed=multitextureAllowed;
	}

	final void init()
	{
		// Vertex and texture coordinate arrays are switched on once here and are never switched
		// off in this class.
		window.enableClientState(GL.GL_VERTEX_ARRAY);
		window.enableClientState(GL.GL_TEXTURE_COORD_ARRAY);

		// multitextureEnabled becomes true if multitextureAllowed was true before init
		if (multitextureAllowed) // multitextureAllowed is the user's preference for setting multitexture
		{
			// The preference stays true only when the window reports the GL_ARB_multitexture
			// extension.
			multitextureAllowed=window.isExtensionSupported("GL_ARB_multitexture");
			if (!multitextureAllowed)
				Log.logInfo("RenderGeometry[init]: the attached 3D device does not support multitexture");
		}
		else { Log.logInfo("RenderGeometry[init]: multitexture has been disabled through the browser.cfg file"); }
		// Whatever init decides becomes both the ceiling and the starting value, so
		// setMultitextureEnabled can never turn on what init ruled out.
		multitextureEnabled=multitextureAllowed;
		batcher= new LightRenderer(window);
	}

	final void setExtraCellIndices(int cellIndices[]) { extraCellIndices=cellIndices; }

	final void renderOpaque(RenderState camera)
	{
		// Clears the flag that renderAlpha's Shader.setAlpha(true) may have left, so the opaque
		// shaders draw in non-alpha mode.
		Shader.isAlpha=false;
		if (locale.hasLightmaps)
			window.setLightmapArray(true);
		window.globalAmbientLight(1,1,1,1);
		window.color(1,1,1,1);
		// Reset before the early return below, so a camera outside every cell reports zero
		// polygons instead of the previous frame's count.
		polyCount=0; // must be before any return

		int cellID=camera.getCellID();
		// A negative cell ID means the camera is in no cell; the lightmap array enabled just above
		// is switched off again before leaving.
		if (cellID<0 || !opaquePass)
		{
			if (locale.hasLightmaps) { window.setLightmapArray(false); }
			return;
		}

		// set up render states that subsequent geometries will require
		window.depthFunc(GL.LEQUAL);

		// Sets up shared state once; each shader is rendered with its cell's lightmap, chosen
		// through lmTexIndex[t], and the bound texture at the same index t.
		Shader.setup();
		// render contents of currentCell and adjacent Cells
		if (renderMode!=2)
		{
			// Any renderMode other than 2 draws the camera's own cell, so values like 0 or 3 draw
			// just this cell.
			Cell renderCell=cellList[cellID];
			// Cell data must be bound before setCellFaceData and render are called for any of that
			// cell's shaders.
			Shader.setCellData(renderCell);
			polyCount+=renderCell.numRegFaces;
			for (int t=0; t<renderCell.textureCount; t++)
			{
				Shader s=renderCell.shaderList[t];
				s.setCellFaceData(renderCell,t);
				s.render(renderCell.boundLightmaps[renderCell.lmTexIndex[t]],renderCell.boundTextures[t]);
				// reset render state
				if (s.isCustom())
					Shader.setup();
				s.reset();
			}
			if (renderMode==1)
			{ // otherwise render geometry in surrounding cells
				Cell r=null;
				int ri=0;
				// Stops at the first -1, so the array must always hold that terminator, even when
				// it has no neighbours.
				while (extraCellIndices[ri]!=-1)
				{
					r=cellList[extraCellIndices[ri++]];
					polyCount+=r.numRegFaces;
					Shader.setCellData(r);
					for (int t=0; t<r.textureCount; t++)
					{
						Shader s=r.shaderList[t];
						s.setCellFaceData(r,t);
						s.render(r.boundLightmaps[r.lmTexIndex[t]],r.boundTextures[t]);
						// reset render state
						if (s.isCustom())
							Shader.setup();
						s.reset();
					}
				}
			}
		}
		else // render the entire Scene
		{
			// Mode 2 ignores the camera cell and the extra list and draws every cell once, in
			// array order.
			for (int ec=0; ec<cellList.length; ec++)
			{
				Cell c=cellList[ec];
				polyCount+=c.numRegFaces;
				Shader.setCellData(c);
				for (int t=0; t<c.textureCount; t++)
				{
					Shader s=c.shaderList[t];
					s.setCellFaceData(c,t);
					s.render(c.boundLightmaps[c.lmTexIndex[t]],c.boundTextures[t]);
					// reset render state
					if (s.isCustom())
						Shader.setup();
					s.reset();
				}
			}
		}
		// Undoes setup and brings the depth test back to GL_LESS, the state renderAlpha also
		// leaves behind.
		Shader.cleanup();
		window.depthFunc(GL.GL_LESS);
		if (locale.hasLightmaps)
			window.setLightmapArray(false);
	}

	final void renderAlpha(RenderState camera)
	{
		// Read once per frame; the BSP walk in every cell classifies against this same point.
		camera.getPosition(viewPosition);
		alphaFaceCount=0;
		window.globalAmbientLight(1,1,1,1);

		Cell c;
		if (alphaPass)
		{
			// setup_lightmapped_alpha_geometry
			if (locale.hasLightmaps)
				window.setLightmapArray(true);
			window.depthFunc(GL.LEQUAL);

			// With no current cell, the depth and lightmap states set just above are restored
			// before returning.
			if (camera.getCellID()==-1)
			{
				window.depthFunc(GL.GL_LESS);
				if (locale.hasLightmaps)
					window.setLightmapArray(false);
				return;
			}
			c=cellList[camera.getCellID()];
			if ((locale!=null) && camera.getCellID()>=0)
			{
				Shader.setAlpha(true);
				Shader.setup();
				// set up the data arrays used for accumulating geometry for drawArrays
				Shader.setData(vertexData,positionData,texCoordData,lightmapCoordData);
				window.enable(GL.GL_BLEND);
				// Standard source-alpha blending: a face with alpha 0.25 adds a quarter of its
				// colour and keeps three quarters of what is already drawn.
				window.blendFunc(GL.GL_SRC_ALPHA,GL.GL_ONE_MINUS_SRC_ALPHA);
				window.disable(GL.GL_ALPHA_TEST);
				window.alphaFunc(GL.GL_GREATER,0.5f);

				// render adjacent cells before current cell
				if (renderMode!=3)
				for (int i=extraCellIndices.length-1; i!=-1; --i)
				if (extraCellIndices[i]!=-1)
				{
					alphaCell=cellList[extraCellIndices[i]];
					// Cells with no alpha tree are skipped, and none of their faces are counted in
					// alphaFaceCount.
					if (alphaCell.alphaBSPRoot!=null)		
						renderAlphaCell();
				}
				if (c.alphaBSPRoot!=null)
				{
					alphaCell=c;
					renderAlphaCell();
				}
				// shut down render state
				window.disable(GL.GL_BLEND);
				// Leaves blending and the alpha test off, so the next opaque pass starts without
				// them.
				window.disable(GL.GL_ALPHA_TEST);
				Shader.cleanup();
				Shader.setAlpha(false);
			}
			window.depthFunc(GL.GL_LESS);
			if (locale.hasLightmaps)
				window.setLightmapArray(false);
		}
	}

	/**
	 * Traverses the bsp tree for the Cell it is given...
	 * Values assigned to currentTexture and currentAlphaTexture
	 */
	private final void renderAlphaCell()
	{
		// walk the semi-transparent poly BSP tree and draw accumulated polys
		// when appropriate
		alphaFaceCount+=alphaCell.numAlphaFaces;
		// Each cell starts with no open batch, so its first face never flushes geometry left over
		// from another cell.
		currentTexture=-1; currentAlphaTexture=-1;
		vertexOffset=dataOffset=0;
		// mark all faces for the new recursive pass as not visited
		for (int i=faceVisited.length-1; i>=0; --i)
			faceVisited[i]=false;
		// The walk starts at index 0, the root slot in the flat node arrays.
		traverseBspTree(alphaCell.alphaBSPRoot,0);

		// The last batch of the walk is not followed by a texture change, so it has to be drawn
		// here.
		if (vertexOffset>0) // draw vertices accumulated since last texture change
		{ // draw vertex array
			vertexOffset=0; dataOffset=0; texCoordOffset=0;
			// Alpha shaders sit after the textureCount opaque shaders in shaderList, so texture k
			// uses slot textureCount+k.
			Shader s=alphaCell.shaderList[currentAlphaTexture+alphaCell.textureCount];
			s.setFaceCount(faceCount);
			if (RenderApi.supportsApi(14))
				Shader.setData(vertexData,positionData,texCoordData,lightmapCoordData);
			s.getLightmapTexID();
			s.render(alphaCell.boundLightmaps[alphaCell.lmAlphaTexIndex],alphaCell.boundAlphaTextures[currentTexture]);
		}
		// reset states
		int alphaShaderCount=alphaCell.shaderList.length-alphaCell.textureCount;
		for (int i=0; i<alphaShaderCount; i++)
			alphaCell.shaderList[alphaCell.textureCount+i].reset();
	}
	
	/** Recursive traversal of bsp tree.
	 * @param nodeIndex Index of child of the currentNode.
	 */
	private final void traverseBspTree(BSPFlatTreeNode currentNode, int nodeIndex)
	{
		// while a path leads to nodes which are behind the camera branch to them
		// (this is like b-sod order, but cannot search the bsp arrays linearly
		// because they must be accessed randomly).
		// find out which side the camera is on in relation to the shader line...
		float side=currentNode.classifyPoint(viewPosition,nodeIndex);
		// In both branches the child on the camera's side is visited first, then this node's
		// faces, then the opposite child; a side value of exactly 0 takes the front-first branch.
		if (side>0.0f)
		{ // the camera is on the back of the shader line
			if (currentNode.back[nodeIndex]!=-1)
				traverseBspTree(currentNode,currentNode.back[nodeIndex]);

			// draw faces sharing shader line
			addAlphaFaces(currentNode.nPolys[nodeIndex],
					currentNode.vertexIndex[nodeIndex],currentNode.texIndex[nodeIndex]);

			if (currentNode.front[nodeIndex]!=-1)
				traverseBspTree(currentNode,currentNode.front[nodeIndex]);
		}
		else
		{ // the camera is either on the front of the shader line or on the line
		  // exactly (when side==0)
			if (currentNode.front[nodeIndex]!=-1)
				traverseBspTree(currentNode,currentNode.front[nodeIndex]);

			// draw faces sharing shader line
			addAlphaFaces(currentNode.nPolys[nodeIndex],
					currentNode.vertexIndex[nodeIndex],currentNode.texIndex[nodeIndex]);

			if (currentNode.back[nodeIndex]!=-1)
				traverseBspTree(currentNode,currentNode.back[nodeIndex]);
		}
	}
	/** For RenderAlphaCell */
	private final void addAlphaFaces(int nPolys, int indices[], short texIndices[])
	{
		for (int i=0; i<nPolys; ++i)
		{
			currentFace=indices[i]/3;

			// Once a slot is marked, any later node naming the same face skips it, so each face
			// lands in the buffers at most once per cell.
			if (faceVisited[currentFace/3])
				continue;
			else
				faceVisited[currentFace/3]=true;
			currentTexture=(texIndices[i]);

			// flush vertices if the current texture is about to change
			if (currentAlphaTexture!=currentTexture)
			{
				if (vertexOffset>0)
				{
					Shader s=alphaCell.shaderList[currentAlphaTexture+alphaCell.textureCount];
					s.setFaceCount(faceCount);
					// The data arrays are set again before each draw on this path.
					if (RenderApi.supportsApi(14))
						Shader.setData(vertexData,positionData,texCoordData,lightmapCoordData);
					s.getLightmapTexID();
					s.render(alphaCell.boundLightmaps[alphaCell.lmAlphaTexIndex],alphaCell.boundAlphaTextures[currentAlphaTexture]);
					// reset state
					if (s.isCustom())
						Shader.setup();
					// All three offsets go back to zero together, keeping the position, coordinate
					// and interleaved buffers aligned from face to face.
					vertexOffset=dataOffset=0; texCoordOffset=0;
				}
				currentAlphaTexture=currentTexture;
			}
			// accumulate composite shader array
			System.arraycopy(alphaCell.alphaVertex,currentFace*3, positionData,vertexOffset,9); // 9 floats per face			
			vertexOffset+=9;
			// Both branches copy the same six floats starting at currentFace*2; one uses arraycopy
			// and the other copies pair by pair.
			if (RenderApi.supportsApi(1))
				System.arraycopy(alphaCell.alphaTexCoord,currentFace*2, texCoordData,texCoordOffset,6);
			else
			{
				for (int j=0; j<6; j+=2)
				{
					texCoordData[texCoordOffset+j]=alphaCell.alphaTexCoord[currentFace*2+j];
					texCoordData[texCoordOffset+j+1]=alphaCell.alphaTexCoord[currentFace*2+j+1];
				}
			}
			System.arraycopy(alphaCell.lmAlphaTexCoord,currentFace*2, lightmapCoordData,texCoordOffset,6);
			texCoordOffset+=6;
			// Derived after each face, so it is current whenever a flush reads it.
			faceCount=(texCoordOffset>>1);
			
			// interleaved per-vertex data for the face
			if (RenderApi.supportsApi(14))
			{
				// On this path each face is stored in the order first, third, second vertex
				// (offsets 0, 6 and 3, texcoords 0, 4 and 2), which reverses its winding.
				int vOffset=currentFace*3;
				if (locale.hasLightmaps)
				{
					if (RenderApi.enabled)
					{
						// vertex one
						vertexData[dataOffset]=alphaCell.alphaVertex[vOffset];
						vertexData[dataOffset+1]=alphaCell.alphaVertex[vOffset+1];
						vertexData[dataOffset+2]=alphaCell.alphaVertex[vOffset+2];
						// Packs the colour into one int reused as float bits: channels scaled to
						// 0..255, red in bits 16-23, green in 8-15, blue in 0-7, top byte all
						// ones; colour (1, 0.5, 0) gives red 255, green 127 and blue 0.
						vertexData[dataOffset+3]=Float.intBitsToFloat(0xFF000000 // must be in ARGB format
								| ((int)(alphaCell.alphaVertexColour[vOffset]*255) << 16)
								| ((int)(alphaCell.alphaVertexColour[vOffset+1]*255) << 8)
								| ((int)(alphaCell.alphaVertexColour[vOffset+2]*255)));
						vertexData[dataOffset+4]=alphaCell.alphaTexCoord[currentFace*2];
						vertexData[dataOffset+5]=alphaCell.alphaTexCoord[currentFace*2+1];
						vertexData[dataOffset+6]=alphaCell.lmAlphaTexCoord[currentFace*2];
						vertexData[dataOffset+7]=alphaCell.lmAlphaTexCoord[currentFace*2+1];
						// vertex two
						vertexData[dataOffset+8]=alphaCell.alphaVertex[vOffset+6];
						vertexData[dataOffset+9]=alphaCell.alphaVertex[vOffset+7];
						vertexData[dataOffset+10]=alphaCell.alphaVertex[vOffset+8];
						vertexData[dataOffset+11]=Float.intBitsToFloat(0xFF000000 // must be in ARGB format
								| ((int)(alphaCell.alphaVertexColour[vOffset+6]*255) << 16)
								| ((int)(alphaCell.alphaVertexColour[vOffset+7]*255) << 8)
								| ((int)(alphaCell.alphaVertexColour[vOffset+8]*255)));
						vertexData[dataOffset+12]=alphaCell.alphaTexCoord[currentFace*2+4];
						vertexData[dataOffset+13]=alphaCell.alphaTexCoord[currentFace*2+5];
						vertexData[dataOffset+14]=alphaCell.lmAlphaTexCoord[currentFace*2+4];
						vertexData[dataOffset+15]=alphaCell.lmAlphaTexCoord[currentFace*2+5];
						// vertex three
						vertexData[dataOffset+16]=alphaCell.alphaVertex[vOffset+3];
						vertexData[dataOffset+17]=alphaCell.alphaVertex[vOffset+4];
						vertexData[dataOffset+18]=alphaCell.alphaVertex[vOffset+5];
						vertexData[dataOffset+19]=Float.intBitsToFloat(0xFF000000 // must be in ARGB format
								| ((int)(alphaCell.alphaVertexColour[vOffset+3]*255) << 16)
								| ((int)(alphaCell.alphaVertexColour[vOffset+4]*255) << 8)
								| ((int)(alphaCell.alphaVertexColour[vOffset+5]*255)));
						vertexData[dataOffset+20]=alphaCell.alphaTexCoord[currentFace*2+2];
						vertexData[dataOffset+21]=alphaCell.alphaTexCoord[currentFace*2+3];
						vertexData[dataOffset+22]=alphaCell.lmAlphaTexCoord[currentFace*2+2];
						vertexData[dataOffset+23]=alphaCell.lmAlphaTexCoord[currentFace*2+3];
						// Eight floats per vertex (position, packed colour, uv, lightmap uv) make
						// 24 per face.
						dataOffset+=24;
					}
					else
					{ // colours packed in reversed component order
						// Same 24-float layout as above, but red goes into the low byte and blue
						// into bits 16-23.
						vertexData[dataOffset]=alphaCell.alphaVertex[vOffset];
						vertexData[dataOffset+1]=alphaCell.alphaVertex[vOffset+1];
						vertexData[dataOffset+2]=alphaCell.alphaVertex[vOffset+2];
						vertexData[dataOffset+3]=Float.intBitsToFloat(0xFF000000
								| ((int)(alphaCell.alphaVertexColour[vOffset]*255) << 0)
								| ((int)(alphaCell.alphaVertexColour[vOffset+1]*255) << 8)
								| ((int)(alphaCell.alphaVertexColour[vOffset+2]*255) << 16));
						vertexData[dataOffset+4]=alphaCell.alphaTexCoord[currentFace*2];
						vertexData[dataOffset+5]=alphaCell.alphaTexCoord[currentFace*2+1];
						vertexData[dataOffset+6]=alphaCell.lmAlphaTexCoord[currentFace*2];
						vertexData[dataOffset+7]=alphaCell.lmAlphaTexCoord[currentFace*2+1];
						// vertex two
						vertexData[dataOffset+8]=alphaCell.alphaVertex[vOffset+6];
						vertexData[dataOffset+9]=alphaCell.alphaVertex[vOffset+7];
						vertexData[dataOffset+10]=alphaCell.alphaVertex[vOffset+8];
						vertexData[dataOffset+11]=Float.intBitsToFloat(0xFF000000
								| ((int)(alphaCell.alphaVertexColour[vOffset+6]*255) << 0)
								| ((int)(alphaCell.alphaVertexColour[vOffset+7]*255) << 8)
								| ((int)(alphaCell.alphaVertexColour[vOffset+8]*255) << 16));
						vertexData[dataOffset+12]=alphaCell.alphaTexCoord[currentFace*2+4];
						vertexData[dataOffset+13]=alphaCell.alphaTexCoord[currentFace*2+5];
						vertexData[dataOffset+14]=alphaCell.lmAlphaTexCoord[currentFace*2+4];
						vertexData[dataOffset+15]=alphaCell.lmAlphaTexCoord[currentFace*2+5];
						// vertex three
						vertexData[dataOffset+16]=alphaCell.alphaVertex[vOffset+3];
						vertexData[dataOffset+17]=alphaCell.alphaVertex[vOffset+4];
						vertexData[dataOffset+18]=alphaCell.alphaVertex[vOffset+5];
						vertexData[dataOffset+19]=Float.intBitsToFloat(0xFF000000
								| ((int)(alphaCell.alphaVertexColour[vOffset+3]*255) << 0)
								| ((int)(alphaCell.alphaVertexColour[vOffset+4]*255) << 8)
								| ((int)(alphaCell.alphaVertexColour[vOffset+5]*255) << 16));
						vertexData[dataOffset+20]=alphaCell.alphaTexCoord[currentFace*2+2];
						vertexData[dataOffset+21]=alphaCell.alphaTexCoord[currentFace*2+3];
						vertexData[dataOffset+22]=alphaCell.lmAlphaTexCoord[currentFace*2+2];
						vertexData[dataOffset+23]=alphaCell.lmAlphaTexCoord[currentFace*2+3];
						dataOffset+=24;
					}
				}
				else
				{
					if (RenderApi.enabled)
					{
						// vertex one
						vertexData[dataOffset]=alphaCell.alphaVertex[vOffset];
						vertexData[dataOffset+1]=alphaCell.alphaVertex[vOffset+1];
						vertexData[dataOffset+2]=alphaCell.alphaVertex[vOffset+2];
						// Without lightmaps this layout fills three floats with 1 ahead of the
						// packed colour, giving 9 floats per vertex and 27 per face.
						vertexData[dataOffset+3]=1; vertexData[dataOffset+4]=1; vertexData[dataOffset+5]=1; // white color
						vertexData[dataOffset+6]=Float.intBitsToFloat(0xFF000000 // must be in ARGB format
								| ((int)(alphaCell.alphaVertexColour[vOffset]*255) << 16)
								| ((int)(alphaCell.alphaVertexColour[vOffset+1]*255) << 8)
								| ((int)(alphaCell.alphaVertexColour[vOffset+2]*255)));
						vertexData[dataOffset+7]=alphaCell.alphaTexCoord[currentFace*2];
						vertexData[dataOffset+8]=alphaCell.alphaTexCoord[currentFace*2+1];
						// vertex two
						vertexData[dataOffset+9]=alphaCell.alphaVertex[vOffset+6];
						vertexData[dataOffset+10]=alphaCell.alphaVertex[vOffset+7];
						vertexData[dataOffset+11]=alphaCell.alphaVertex[vOffset+8];
						vertexData[dataOffset+12]=1; vertexData[dataOffset+13]=1; vertexData[dataOffset+14]=1; // white color
						vertexData[dataOffset+15]=Float.intBitsToFloat(0xFF000000 // must be in ARGB format
								| ((int)(alphaCell.alphaVertexColour[vOffset+6]*255) << 16)
								| ((int)(alphaCell.alphaVertexColour[vOffset+7]*255) << 8)
								| ((int)(alphaCell.alphaVertexColour[vOffset+8]*255)));
						vertexData[dataOffset+16]=alphaCell.alphaTexCoord[currentFace*2+4];
						vertexData[dataOffset+17]=alphaCell.alphaTexCoord[currentFace*2+5];
						// vertex three
						vertexData[dataOffset+18]=alphaCell.alphaVertex[vOffset+3];
						vertexData[dataOffset+19]=alphaCell.alphaVertex[vOffset+4];
						vertexData[dataOffset+20]=alphaCell.alphaVertex[vOffset+5];
						vertexData[dataOffset+21]=1; vertexData[dataOffset+22]=1; vertexData[dataOffset+23]=1; // white color
						vertexData[dataOffset+24]=Float.intBitsToFloat(0xFF000000 // must be in ARGB format
								| ((int)(alphaCell.alphaVertexColour[vOffset+3]*255) << 16)
								| ((int)(alphaCell.alphaVertexColour[vOffset+4]*255) << 8)
								| ((int)(alphaCell.alphaVertexColour[vOffset+5]*255)));
						vertexData[dataOffset+25]=alphaCell.alphaTexCoord[currentFace*2+2];
						vertexData[dataOffset+26]=alphaCell.alphaTexCoord[currentFace*2+3];
						dataOffset+=27;
					}
					else
					{
						// vertex one
						vertexData[dataOffset]=alphaCell.alphaVertex[vOffset];
						vertexData[dataOffset+1]=alphaCell.alphaVertex[vOffset+1];
						vertexData[dataOffset+2]=alphaCell.alphaVertex[vOffset+2];
						// The smallest layout on this path: position, packed colour and uv, 6
						// floats per vertex and 18 per face, with a different constant in the top
						// byte.
						vertexData[dataOffset+3]=Float.intBitsToFloat(0xF0000000
								| ((int)(alphaCell.alphaVertexColour[vOffset]*255) << 16)
								| ((int)(alphaCell.alphaVertexColour[vOffset+1]*255) << 8)
								| ((int)(alphaCell.alphaVertexColour[vOffset+2]*255)));
						vertexData[dataOffset+4]=alphaCell.alphaTexCoord[currentFace*2];
						vertexData[dataOffset+5]=alphaCell.alphaTexCoord[currentFace*2+1];
						// vertex two
						vertexData[dataOffset+6]=alphaCell.alphaVertex[vOffset+6];
						vertexData[dataOffset+7]=alphaCell.alphaVertex[vOffset+7];
						vertexData[dataOffset+8]=alphaCell.alphaVertex[vOffset+8];
						vertexData[dataOffset+9]=Float.intBitsToFloat(0xF0000000
								| ((int)(alphaCell.alphaVertexColour[vOffset+6]*255) << 16)
								| ((int)(alphaCell.alphaVertexColour[vOffset+7]*255) << 8)
								| ((int)(alphaCell.alphaVertexColour[vOffset+8]*255)));
						vertexData[dataOffset+10]=alphaCell.alphaTexCoord[currentFace*2+4];
						vertexData[dataOffset+11]=alphaCell.alphaTexCoord[currentFace*2+5];
						// vertex three
						vertexData[dataOffset+12]=alphaCell.alphaVertex[vOffset+3];
						vertexData[dataOffset+13]=alphaCell.alphaVertex[vOffset+4];
						vertexData[dataOffset+14]=alphaCell.alphaVertex[vOffset+5];
						vertexData[dataOffset+15]=Float.intBitsToFloat(0xF0000000
								| ((int)(alphaCell.alphaVertexColour[vOffset+3]*255) << 16)
								| ((int)(alphaCell.alphaVertexColour[vOffset+4]*255) << 8)
								| ((int)(alphaCell.alphaVertexColour[vOffset+5]*255)));
						vertexData[dataOffset+16]=alphaCell.alphaTexCoord[currentFace*2+2];
						vertexData[dataOffset+17]=alphaCell.alphaTexCoord[currentFace*2+3];
						dataOffset+=18;
					}
				}
			}
			else
			{
				// Outside API 14 the vertices are stored in their own order (offsets 0, 3 and 6)
				// and texcoords follow them (0, 2 and 4).
				int vOffset=currentFace*3;
				if (RenderApi.enabled)
				{
					// vertex one: texcoord, colour, padding, position
					vertexData[dataOffset]=alphaCell.alphaTexCoord[currentFace*2];
					vertexData[dataOffset+1]=alphaCell.alphaTexCoord[currentFace*2+1];
					vertexData[dataOffset+2]=alphaCell.alphaVertexColour[vOffset];
					vertexData[dataOffset+3]=alphaCell.alphaVertexColour[vOffset+1];
					vertexData[dataOffset+4]=alphaCell.alphaVertexColour[vOffset+2];
					// Texcoord, three colour floats, four floats of 1 and position make 12 floats
					// per vertex; at 36 per face this is the largest stride, the one setLocale
					// sizes vertexData for.
					vertexData[dataOffset+5]=1; vertexData[dataOffset+6]=1; vertexData[dataOffset+7]=1; vertexData[dataOffset+8]=1;
					vertexData[dataOffset+9]=alphaCell.alphaVertex[vOffset];
					vertexData[dataOffset+10]=alphaCell.alphaVertex[vOffset+1];
					vertexData[dataOffset+11]=alphaCell.alphaVertex[vOffset+2];
					// vertex two
					vertexData[dataOffset+12]=alphaCell.alphaTexCoord[currentFace*2+2];
					vertexData[dataOffset+13]=alphaCell.alphaTexCoord[currentFace*2+3];
					vertexData[dataOffset+14]=alphaCell.alphaVertexColour[vOffset+3];
					vertexData[dataOffset+15]=alphaCell.alphaVertexColour[vOffset+4];
					vertexData[dataOffset+16]=alphaCell.alphaVertexColour[vOffset+5];
					vertexData[dataOffset+17]=1; vertexData[dataOffset+18]=1; vertexData[dataOffset+19]=1; vertexData[dataOffset+20]=1;
					vertexData[dataOffset+21]=alphaCell.alphaVertex[vOffset+3];
					vertexData[dataOffset+22]=alphaCell.alphaVertex[vOffset+4];
					vertexData[dataOffset+23]=alphaCell.alphaVertex[vOffset+5];
					// vertex three
					vertexData[dataOffset+24]=alphaCell.alphaTexCoord[currentFace*2+4];
					vertexData[dataOffset+25]=alphaCell.alphaTexCoord[currentFace*2+5];
					vertexData[dataOffset+26]=alphaCell.alphaVertexColour[vOffset+6];
					vertexData[dataOffset+27]=alphaCell.alphaVertexColour[vOffset+7];
					vertexData[dataOffset+28]=alphaCell.alphaVertexColour[vOffset+8];
					vertexData[dataOffset+29]=1; vertexData[dataOffset+30]=1; vertexData[dataOffset+31]=1; vertexData[dataOffset+32]=1;
					vertexData[dataOffset+33]=alphaCell.alphaVertex[vOffset+6];
					vertexData[dataOffset+34]=alphaCell.alphaVertex[vOffset+7];
					vertexData[dataOffset+35]=alphaCell.alphaVertex[vOffset+8];
					dataOffset+=36;
				}
				else
				{ // texcoord, packed colour, position per vertex
					vertexData[dataOffset]=alphaCell.alphaTexCoord[currentFace*2];
					vertexData[dataOffset+1]=alphaCell.alphaTexCoord[currentFace*2+1];
					// Packs red into the low byte as in the reversed layout above, with 6 floats
					// per vertex.
					vertexData[dataOffset+2]=Float.intBitsToFloat(0xF0000000
							| ((int)(alphaCell.alphaVertexColour[vOffset]*255) << 0)
							| ((int)(alphaCell.alphaVertexColour[vOffset+1]*255) << 8)
							| ((int)(alphaCell.alphaVertexColour[vOffset+2]*255) << 16));
					vertexData[dataOffset+3]=alphaCell.alphaVertex[vOffset];
					vertexData[dataOffset+4]=alphaCell.alphaVertex[vOffset+1];
					vertexData[dataOffset+5]=alphaCell.alphaVertex[vOffset+2];
					vertexData[dataOffset+6]=alphaCell.alphaTexCoord[currentFace*2+2];
					vertexData[dataOffset+7]=alphaCell.alphaTexCoord[currentFace*2+3];
					vertexData[dataOffset+8]=Float.intBitsToFloat(0xF0000000
							| ((int)(alphaCell.alphaVertexColour[vOffset+3]*255) << 0)
							| ((int)(alphaCell.alphaVertexColour[vOffset+4]*255) << 8)
							| ((int)(alphaCell.alphaVertexColour[vOffset+5]*255) << 16));
					vertexData[dataOffset+9]=alphaCell.alphaVertex[vOffset+3];
					vertexData[dataOffset+10]=alphaCell.alphaVertex[vOffset+4];
					vertexData[dataOffset+11]=alphaCell.alphaVertex[vOffset+5];
					vertexData[dataOffset+12]=alphaCell.alphaTexCoord[currentFace*2+4];
					vertexData[dataOffset+13]=alphaCell.alphaTexCoord[currentFace*2+5];
					vertexData[dataOffset+14]=Float.intBitsToFloat(0xF0000000
							| ((int)(alphaCell.alphaVertexColour[vOffset+6]*255) << 0)
							| ((int)(alphaCell.alphaVertexColour[vOffset+7]*255) << 8)
							| ((int)(alphaCell.alphaVertexColour[vOffset+8]*255) << 16));
					vertexData[dataOffset+15]=alphaCell.alphaVertex[vOffset+6];
					vertexData[dataOffset+16]=alphaCell.alphaVertex[vOffset+7];
					vertexData[dataOffset+17]=alphaCell.alphaVertex[vOffset+8];
					dataOffset+=18;
				}
			}
		}
	}

	final void setLocale(LocaleData l)
	{
		locale=l;
		// The array is shared, not copied, so any change to the locale's cells shows up here
		// directly.
		cellList=locale.cellList;
		batcher.setLocale(l);
		int maxAlpha=0;
		for (int i=0; i<cellList.length; i++)
		{
			Cell c=cellList[i];
			// Scans every cell for the largest alpha face count, since one buffer set serves every
			// cell in turn.
			if (c.numAlphaFaces>maxAlpha)
				maxAlpha=c.numAlphaFaces;
		}
		// pad the buffers beyond the largest alpha face count
		maxAlpha+=50;
		vertexData=new float[maxAlpha*36];
		faceVisited=new boolean[maxAlpha];

		// for the composite alpha pipeline
		positionData=new float[maxAlpha*9];
		texCoordData=new float[maxAlpha*6];
		lightmapCoordData=new float[maxAlpha*6];
		
		// Runs last, after locale is set, since the renderer choice depends on
		// locale.hasLightmaps.
		selectGeometryRenderer();
	}

	final void setBatchList(Vector meshList)
	{
		batcher.collectLights(meshList);
	}

	final void unloadLocale()
	{
		// Drops every per-locale buffer; setLocale must run again before another render pass.
		DebugLog.debugPrint("RenderGeom: Unloading locale");
		// clean up geoms
		vertexData=null;
		alphaCell=null;
		cellList=null;
		locale=null;
		positionData=null;
		texCoordData=null;
		lightmapCoordData=null;
		faceVisited=null;
		// make sure no previous geometry renderers left over
		Shader.setGeometryRenderer(null);
	}

	private void selectGeometryRenderer()
	{
		// API 14 support chooses the "dx" renderer whether or not the locale has lightmaps.
		if (RenderApi.supportsApi(14))
			{ setGeometryRenderer("dx"); return; }
		
		// Without lightmaps the multitexture setting is not consulted.
		if (!locale.hasLightmaps)
			{ setGeometryRenderer("nol_shader"); return; }
		if (multitextureEnabled)
			setGeometryRenderer("shader");
		else
		{
			// Lightmaps without multitexture fall back to the renderer that draws no lightmaps.
			DebugLog.warn("Unsupported 3d card - must have multitexture");
			setGeometryRenderer("nol_shader");
		}
	}
	
	final void setGeometryRenderer(String name)
	{
		// An unrecognised name only logs a warning, and whatever renderer Shader already holds
		// stays installed.
		if (name.equals("nol_shader"))
			Shader.setGeometryRenderer(new GR_nol_shader(window,locale));
		else if (name.equals("shader"))
			Shader.setGeometryRenderer(new GR_shader(window,locale));
		else if (name.equals("lightmap"))
		{
			Shader.setGeometryRenderer(new LightmapRenderLayer(window,locale));
		}
		else if (name.equals("dx"))
			Shader.setGeometryRenderer(new DxGeometryRenderer(window,locale));
		else
			DebugLog.warn("RenderGeometry: Unknown GeometryRenderer: "+name);
	}	

	final boolean setMultitextureEnabled(boolean enabled)
	{
		// Returns false and changes nothing when the locale has no lightmaps; locale must already
		// be set.
		if (!locale.hasLightmaps) // only needed for lightmaps
			return false;
		// Turning multitexture off is accepted whenever lightmaps exist, but turning it on needs
		// the hardware support that init found.
		if (enabled && !multitextureAllowed)
		{
			DebugLog.warn("Multitexturing is not avialble on this 3D card!");
			return false;
		}
		else
		{
			multitextureEnabled=enabled;
			// Reselects at once, so the change applies on the next frame.
			selectGeometryRenderer();
		}
		return true;
	}
	
	final boolean isMultitextureEnabled() { return multitextureEnabled; }
	
	final void setLightmapMode(boolean enabled)
	{
		if (!locale.hasLightmaps)
		{
			DebugLog.warn("RenderGeom: There are no Lightmaps in this locale!");
			return;
		}
		// Turning lightmap mode off returns to the renderer selectGeometryRenderer chooses rather
		// than restoring whatever was installed before.
		if (!enabled)
		{
			selectGeometryRenderer();
		}
		else
			setGeometryRenderer("lightmap");
	}
}
