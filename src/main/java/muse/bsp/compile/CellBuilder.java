/*
 * Gathers one cell's geometry from an AssemblerContext into a Cell. The constructor copies the
 * context's flat vertex, texture-coordinate, colour and collision-flag arrays and resolves each
 * texture name to a relative path. initCell then fills the Cell. It resets the cell's arrays,
 * walks faces grouped by texture through addFace, computes the bounding box, and builds the portal
 * arrays, returning them as PortalData. addFace sorts each face into the regular or alpha arrays,
 * which appendTriangle and appendAlphaTriangle grow by one triangle at a time; isValidTriangle
 * rejects degenerate faces first.
 */
package muse.bsp.compile;

import java.util.Vector;

import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.Portal;
import muse.editor.assembler.model.Volume;
import muse.editor.ui.EditorListener;
import muse.editor.ui.ProgressEvent;
import muse.locale.Cell;
import muse.locale.LocaleData;
import muse.locale.Node2;
import muse.math.Vector3;
import muse.texture.TextureFinder;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * Computes the data used in the construction of a cell
 * from an AssemblerContext: the regular and alpha triangles
 * grouped by texture, the cell bounds and the portals.
 */
class CellBuilder
{

    /**
     * Set by the constructor and not read again in the methods shown.
     */
    private LocaleData locale;
    private AssemblerContext cellSource;
    /**
     * The volume and cell of the current initCell call; addFace and the append methods read them,
     * so they are only meaningful after initCell has assigned both.
     */
    private Volume cellDef;
    private Cell cell;
    /**
     * Flat face data from the context: 9 floats per face (three xyz corners), so face f starts at
     * f * 9.
     */
    private float[] vertices;
    /**
     * 6 floats per face (three uv pairs), so face f starts at f * 6.
     */
    private float[] texCoords;
    private float[] vertexColours;
    /**
     * Collision flags laid out like vertices, 9 per face, copied into the cell's enable lists
     * alongside each triangle.
     */
    private boolean[] triEnabled;
    /**
     * Resolved texture paths, indexed by the texture index that initCell passes to addFace as the
     * outer index of the face index table.
     */
    private String[] textureNames;
    /**
     * Scratch corner coordinates that isValidTriangle overwrites for each face it checks.
     */
    private float ax, ay, az;
    private float bx, by, bz;
    private float cx, cy, cz;
    /**
     * Reused scratch vectors for the degenerate-triangle test, allocated once per builder rather
     * than per face.
     */
    private float[] edge1 = new float[3];
    private float[] edge2 = new float[3];
    private float[] normal = new float[3];
    private EditorListener editor = null;
    private boolean editMode = false;

    
    CellBuilder(LocaleData locale, 
          AssemblerContext cellSource, 
          EditorListener listener,
          boolean editMode)
    {
        this.locale = locale;
        this.cellSource = cellSource;
        this.editor = listener;
        this.editMode = editMode;

        // The arrays are taken once here and shared by every later initCell call on this builder.
        vertices = cellSource.getVertices();
        texCoords = cellSource.getTexCoords();
        vertexColours = cellSource.getColours();
        triEnabled = cellSource.getCollisionFlags();
        Vector textureNames2 = cellSource.getTextureNames();
        textureNames = new String[textureNames2.size()];

        // Resolve each texture name to its path relative to the
        // texture directory.
        TextureFinder textureFinder = new TextureFinder();
        for (int i = 0; i < textureNames.length; i++)
        {
            // The lower-cased name is what is looked up; a listener progress event is raised for
            // each texture before its lookup.
            String textureName = ((String) textureNames2.elementAt(i)).
                toLowerCase();
            listener.onRemoved(new ProgressEvent(
               5, textureName, 0, this));
            textureNames[i] = textureFinder.findPath(textureName);
            // On a failed lookup the name falls back to the context's original spelling, not the
            // lower-cased form, and a warning is logged.
            if (textureNames[i] == null)
            {
                textureNames[i] = (String) textureNames2.elementAt(i);
                Log.logWarningTagged(listener.getName2(), 
                    "InitCell: unable to find texture: " + textureNames[i]);
            }
            else
            {
                // Strips the texture directory and one separator from the found path, e.g.
                // directory "/tex" (length 4) and "/tex/wood/a.png" give substring(5) =
                // "wood/a.png".
                textureNames[i] = textureNames[i].substring(
                                     textureFinder.getDirectoryPath().length() +
                                     1);
            }
        }
    }


    /**
     * The main entry point.
     * @param cellDef the volume.
     * @param cell the cell.
     * @return a PortalData that describes the portals in the cell. 
     */
    PortalData initCell(Volume cellDef, Cell cell)
    {
        this.cellDef = cellDef;
        this.cell = cell;
        // The outer index is the texture index and each inner array lists the faces drawn with
        // that texture.
        int[][] faceIndices = this.cellDef.getFaceIndices();

        cell.name = this.cellDef.name;
        cell.enableCombat = this.cellDef.isCombatEnabled();
        cell.gravity = this.cellDef.getGravity();
        cell.ircChannel = this.cellDef.getIrcChannel();

        // Every geometry array starts empty so the append methods, which size new arrays from the
        // current lengths, grow them from zero for this cell.
        cell.vertex = new float[0];
        cell.texCoord = new float[0];
        cell.vertexColour = new float[0];

        cell.alphaVertex = new float[0];
        cell.alphaTexCoord = new float[0];
        cell.alphaVertexColour = new float[0];
        
        cell.bspTriEnableList = new boolean[0];
        cell.bspAlphaTriEnableList = new boolean[0];

        cell.numRegFaces = 0;
        cell.numAlphaFaces = 0;

        Log.logInfoTagged(editor.getName2(), 
             "InitCell: Compiling Volume: " + cell.name);
        // Faces are added texture by texture; addFace warns if alpha faces do not arrive grouped
        // with the most recent alpha texture, so this order matters.
        for (int i = 0; i < faceIndices.length; i++)
        {
            for (int j = 0; j < faceIndices[i].length; j++)
            {
                addFace(i, faceIndices[i][j]);
            }
        }

        // Only the no-regular-face case gets an explicit empty texture list here.
        if (cell.numRegFaces == 0)
        {
            cell.textureList = new String[0];
        }

        cell.totalFaces = cell.numRegFaces + cell.numAlphaFaces;

        // Bounds come from regular vertices only, so they must be computed after all faces are
        // added; alpha and portal geometry do not widen them.
        computeBounds(cell);

        // Create portal arrays for this cell.
        PortalData portalData = createPortals(cell, this.cellDef.getPortals());
        // Each portal is counted as two triangles on top of the regular and alpha faces.
        cell.totalFaces += cell.portalCount * 2;

        Log.logInfoTagged(editor.getName2(), 
            "InitCell: cell has " + cell.numRegFaces + " regualar faces");
        Log.logInfoTagged(editor.getName2(), 
            "InitCell: cell has " + cell.numAlphaFaces + " alpha faces");
        Log.logInfoTagged(editor.getName2(), 
            "InitCell: cell has " + cell.portalCount + " portals");
        Log.logInfoTagged(editor.getName2(), 
            "InitCell: cell has " + cell.totalFaces + " faces");

        return portalData;
    }


    /**
     * Helper method for initCell.
     * Extract all the portal data from the volume and store
     * it in portalData.
     */
    private PortalData createPortals(Cell cell, Vector portals)
    {
        // Record the portals in the cell.
        cell.portalCount = portals.size();
        // All portal arrays are sized to the volume's portal count and filled by index below, so
        // index i in each refers to the same portal.
        cell.portalLink = new int[cell.portalCount];
        cell.portalPlane = new float[cell.portalCount][4];
        cell.portalCenter = new float[cell.portalCount][3];
        cell.portalRadius = new float[cell.portalCount];
        cell.portalName = new String[cell.portalCount];
        cell.pVisNodeList = new Node2[cell.portalCount];

        PortalData portalData = new PortalData(cell.portalCount);

        Vector3 normalVect = new Vector3();

        float[] tri1 = new float[3]; // First vertex of the portal quad.
        float[] tri2 = new float[3]; // Second vertex of the portal quad.
        float[] tri3 = new float[3]; // Third vertex of the portal quad.

        for (int i = 0; i < cell.portalCount; i++)
        {
            int portalNumber = i;
            Portal portal = (Portal) portals.elementAt(i);
            // The triangles come back as arrays of 9 floats each; the code below expects at least
            // two, forming the portal quad.
            float[][] portalVerts = portal.getTrianglesForCell(cell.name);
            // Calculate the center of the portals in three
            // steps.
            // 1. Get a floating point average position value
            // for all the vertices in the portal.
            float averageX = 0;
            float averageY = 0;
            float averageZ = 0;
            for (int j = 0; j < 2; j++)
            { // 2 Triangles make up the portal.
                // Sums the three corners of each of the first two triangles. For a quad split into
                // (0,0,0),(2,0,0),(2,2,0) and (0,0,0),(2,2,0),(0,2,0), x sums to 6 and y to 6,
                // giving centre (1,1,0).
                averageX += portalVerts[j][0] + portalVerts[j][3] +
                    portalVerts[j][6];
                averageY += portalVerts[j][1] + portalVerts[j][4] +
                    portalVerts[j][7];
                averageZ += portalVerts[j][2] + portalVerts[j][5] +
                    portalVerts[j][8];
            }
            // Shared corners are counted twice, so this averages six corners rather than four
            // distinct ones.
            averageX = averageX / 6; // Six vertices total.
            averageY = averageY / 6;
            averageZ = averageZ / 6;

            // 2. Assign the average position to the PortalCenter
            // for this portal.
            cell.portalCenter[portalNumber][0] = averageX;
            cell.portalCenter[portalNumber][1] = averageY;
            cell.portalCenter[portalNumber][2] = averageZ;

            // 3. Go through the array of triangles again and
            // calculate the distance from each vertex to the average
            // position. Find the maximum value and that is the radius
            // of our PortalRadius sphere.
            float tempDistance = 0;
            float distance = 0;
            float[] P2CDotNormal = new float[3];
            // Radius is the largest centre-to-corner distance over all returned triangles; in the
            // example above the corner (0,0,0) lies sqrt(2) ≈ 1.414 from (1,1,0).
            for (int j = 0; j < portalVerts.length; j++)
            {
                for (int k = 0; k < 3; k++)
                {
                    P2CDotNormal[0] = averageX - portalVerts[j][k * 3];
                    P2CDotNormal[1] = averageY -
                        portalVerts[j][k * 3 + 1];
                    P2CDotNormal[2] = averageZ -
                        portalVerts[j][k * 3 + 2];
                    tempDistance = (float) Math.sqrt(
                        P2CDotNormal[0] * P2CDotNormal[0] +
                        P2CDotNormal[1] * P2CDotNormal[1] +
                        P2CDotNormal[2] * P2CDotNormal[2]
                        );
                    if (tempDistance > distance)
                    {
                        distance = tempDistance;
                    }
                }
            }
            cell.portalRadius[portalNumber] = distance;
            cell.portalName[portalNumber] = portal.getName4();

            // Store the two triangles that make up the portal quad
            // in one array.
            int currentIndex = (i * 2 * 9);
            // Keep track of flipped portals.
            portalData.portalFlipped[i] = portal.isFlipNormal();
            if (portal.isFlipNormal())
            {
                DebugLog.debugPrint(
                    "InitCell.createCellPortalInfo: flipNormal for Portal: " + 
                      portal.getName4() + 
                      " in Cell: " + cell.name );
            }
            for (int j = 0; j < 2; j++)
            {
                for (int k = 0; k < 9; k++)
                {
                    portalData.vertexData[currentIndex++] = portalVerts[j][k];
                }
            }

            // Calculate the normal of the portal plane
            // using a vector cross product. Get XYZ of the three
            // different points from our poly.
            normalVect = new Vector3();
            for (int k = 0; k < 3; k++)
            {
                tri1[k] = portalData.vertexData[i * 9 * 2 + k];
                tri2[k] = portalData.vertexData[i * 9 * 2 + k + 3];
                tri3[k] = portalData.vertexData[i * 9 * 2 + k + 6];
            }
            // Do the vector math for creating the cross product
            // to compute the normal.
            normalVect.cross(tri1, tri2, tri3);
            // Written into the portal's plane array; only the first three entries are touched by
            // the loop below.
            normalVect.normalize();
            // Save the portal normal into the portal plane.
            
            normalVect.toFloats(cell.portalPlane[portalNumber]);
        }

        // Turn negative zero components of the portal normals
        // into positive zero.
        for (int i = 0; i < cell.portalCount; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                // In Java -0.0f == 0.0f is true, so this matches either zero and every zero
                // component ends up as positive zero.
                if (cell.portalPlane[i][j] == -0.0f)
                {
                    cell.portalPlane[i][j] = 0.0f;
                }
            }
        }
        return portalData;
    }


    /**
     * Adds the face to the cell, or does nothing if it is invalid.
     * Faces with an alpha component are considered valid if they
     * are not a blank portal image.
     * @param textureIndex an index into texture file names.
     * @param faceIndex the face to be added.
     * @return true if added, false otherwise.
     * 
     */
    private boolean addFace(int textureIndex, int faceIndex)
    {
        boolean containsAlpha = false;

        // Only the extension checks use the lower-cased name; the stored texture name keeps the
        // resolved spelling.
        String textureName = textureNames[textureIndex].toLowerCase();

        // A .png texture marks the face as alpha; faces whose name ends in "portail.png" are
        // dropped without being added.
        if (textureName.endsWith(".png"))
        {
            if (textureName.endsWith("portail.png"))
            {
                return false;
            }
            else
            {
                containsAlpha = true;
            }
        }

        // The texture check runs first, so skipped portal-image faces are never tested for
        // degeneracy.
        if (isValidTriangle(faceIndex) == false)
        {
            return false;
        }

        if (containsAlpha == false)
        {
            // The returned index selects the per-texture face counter to increment, so faces drawn
            // with the same texture accumulate in one slot.
            int textureCount =
                cell.saveTextureName(containsAlpha,
                textureNames[textureIndex]);
            cell.numRegFaces++;
            cell.faceCount[textureCount]++;
            appendTriangle(faceIndex);
            return true;
        }
        else
        {
            int alphaTextureCount =
                cell.saveTextureName(containsAlpha,
                textureNames[textureIndex]);
            // The returned index is expected to be the last alpha texture slot; anything else
            // means alpha faces for an earlier texture came after another one, which is logged and
            // reported with -1.
            if (alphaTextureCount != (cell.alphaTextureCount - 1))
            {
                Log.logWarningTagged(editor.getName2(),
                    "InitCell: alpha polys in incorrect order");
                editor.onIndexChanged(-1);
            }
            cell.numAlphaFaces++;
            cell.alphaFaceCount[alphaTextureCount]++;
            appendAlphaTriangle(faceIndex);
            return true;
        }
    }


    /**
     * Appends the triangle to the cell's regular geometry.
     */
    private void appendTriangle(int faceIndex)
    {
        // Grows each array by one triangle: copy the old contents into a larger array, write the
        // new face at the end, then swap the references. Each call copies the whole array, so
        // building n faces copies O(n²) floats in total.
        int vertCount = cell.vertex.length;
        int texCount = cell.texCoord.length;
        int colCount = cell.vertexColour.length;
        int triCount = cell.bspTriEnableList.length;

        float[] vertTemp = new float[vertCount + 9];
        float[] texTemp = new float[texCount + 6];
        float[] colTemp = new float[colCount + 9];
        boolean[] triTemp = new boolean[triCount + 9];

        System.arraycopy(cell.vertex, 0, vertTemp, 0, vertCount);
        System.arraycopy(cell.texCoord, 0, texTemp, 0, texCount);
        System.arraycopy(cell.vertexColour, 0, colTemp, 0, colCount);
        System.arraycopy(cell.bspTriEnableList, 0, triTemp, 0, triCount);

        for (int i = 0; i < 3; i++)
        {
            // Source offsets follow the per-face layout: 9 floats for positions, colours and
            // flags, 6 for texture coordinates.
            vertTemp[vertCount + i * 3] = vertices[faceIndex * 9 + i * 3];
            vertTemp[vertCount + i * 3 + 1] =
                vertices[faceIndex * 9 + i * 3 + 1];
            vertTemp[vertCount + i * 3 + 2] =
                vertices[faceIndex * 9 + i * 3 + 2];
            texTemp[texCount + i * 2] = texCoords[faceIndex * 6 + i * 2];
            texTemp[texCount + i * 2 + 1] = texCoords[faceIndex * 6 + i * 2 + 1];
            colTemp[colCount + i * 3] =
                vertexColours[faceIndex * 9 + i * 3];
            colTemp[colCount + i * 3 + 1] =
                vertexColours[faceIndex * 9 + i * 3 + 1];
            colTemp[colCount + i * 3 + 2] =
                vertexColours[faceIndex * 9 + i * 3 + 2];
            triTemp[triCount + i * 3] =
                triEnabled[faceIndex * 9 + i * 3];
            triTemp[triCount + i * 3 + 1] =
                triEnabled[faceIndex * 9 + i * 3 + 1];
            triTemp[triCount + i * 3 + 2] =
                triEnabled[faceIndex * 9 + i * 3 + 2];
        }

        cell.vertex = vertTemp;
        cell.texCoord = texTemp;
        cell.vertexColour = colTemp;
        cell.bspTriEnableList = triTemp;
    }


    /**
     * Appends the triangle to the cell's alpha geometry.
     */
    private void appendAlphaTriangle(int faceIndex)
    {
        // Same growth scheme as appendTriangle, but on the alpha arrays, so regular and alpha
        // geometry stay in separate buffers.
        int vertCount = cell.alphaVertex.length;
        int texCount = cell.alphaTexCoord.length;
        int colCount = cell.alphaVertexColour.length;
        int triCount = cell.bspAlphaTriEnableList.length;

        float[] vertTemp = new float[vertCount + 9];
        float[] texTemp = new float[texCount + 6];
        float[] colTemp = new float[colCount + 9];
        boolean[] triTemp = new boolean[triCount + 9];

        System.arraycopy(cell.alphaVertex, 0, vertTemp, 0, vertCount);
        System.arraycopy(cell.alphaTexCoord, 0, texTemp, 0, texCount);
        System.arraycopy(cell.alphaVertexColour, 0, colTemp, 0, colCount);
        System.arraycopy(cell.bspAlphaTriEnableList,
                         0, 
                         triTemp, 
                         0, 
                         triCount);

 
        for (int i = 0; i < 3; i++)
        {
            vertTemp[vertCount + i * 3] = vertices[faceIndex * 9 + i * 3];
            vertTemp[vertCount + i * 3 + 1] =
                vertices[faceIndex * 9 + i * 3 + 1];
            vertTemp[vertCount + i * 3 + 2] =
                vertices[faceIndex * 9 + i * 3 + 2];
            texTemp[texCount + i * 2] = texCoords[faceIndex * 6 + i * 2];
            texTemp[texCount + i * 2 + 1] = texCoords[faceIndex * 6 + i * 2 + 1];
            colTemp[colCount + i * 3] =
                vertexColours[faceIndex * 9 + i * 3];
            colTemp[colCount + i * 3 + 1] =
                vertexColours[faceIndex * 9 + i * 3 + 1];
            colTemp[colCount + i * 3 + 2] =
                vertexColours[faceIndex * 9 + i * 3 + 2];
            triTemp[triCount + i * 3] =
                triEnabled[faceIndex * 9 + i * 3];
            triTemp[triCount + i * 3 + 1] =
                triEnabled[faceIndex * 9 + i * 3 + 1];
            triTemp[triCount + i * 3 + 2] =
                triEnabled[faceIndex * 9 + i * 3 + 2];
        }

        cell.alphaVertex = vertTemp;
        cell.alphaTexCoord = texTemp;
        cell.alphaVertexColour = colTemp;

        cell.bspAlphaTriEnableList = triTemp;
    }


    /**
     * Computes the cell's bounding box, centre and half extents
     * from its regular vertices.
     */
    private void computeBounds(Cell cell)
    {
        // to get bounding box
        float rightMax = -3.4028235E38f;
        float bottomMax = -3.4028235E38f;
        float zmax = -3.4028235E38f;

        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float zmin = Float.MAX_VALUE;

        // Steps one xyz corner at a time; "bottom" tracks the largest y and "top" the smallest.
        for (int i = 0; i < cell.vertex.length; i += 3)
        {

            if (cell.vertex[i] > rightMax)
            {
                rightMax = cell.vertex[i];
            }
            if (cell.vertex[i] < left)
            {
                left = cell.vertex[i];
            }

            if (cell.vertex[i + 1] > bottomMax)
            {
                bottomMax = cell.vertex[i + 1];
            }
            if (cell.vertex[i + 1] < top)
            {
                top = cell.vertex[i + 1];
            }

            if (cell.vertex[i + 2] > zmax)
            {
                zmax = cell.vertex[i + 2];
            }
            if (cell.vertex[i + 2] < zmin)
            {
                zmin = cell.vertex[i + 2];
            }
        }

        // Half extents are truncated to int, e.g. x from -3.5 to 4.0 gives (7.5 / 2) = 3.75,
        // stored as 3.
        cell.h_width = (int) ((rightMax - left) / 2.0f);
        cell.h_height = (int) ((bottomMax - top) / 2.0f);
        cell.h_depth = (int) ((zmax - zmin) / 2.0f);

        // With no regular vertices the extents stay at their starting values, the difference is
        // negative infinity and the cast gives Integer.MIN_VALUE, so this warning fires.
        if (cell.h_width < 0 || cell.h_height < 0 || cell.h_depth < 0)
        {
            Log.logWarningTagged(editor.getName2(),
                "InitCell: Cell " + cell.name +
                " has a dimension that is invalid because it is negative.");
            Log.logWarningTagged(editor.getName2(),
                "InitCell: Cell width is: " + cell.h_width + " height is: " +
                cell.h_height + " depth is: " + cell.h_depth);
            editor.onIndexChanged(-1);
        }

        // The centre is the minimum plus the truncated half extent; the faces derived below come
        // from that rounded centre, not the exact min and max.
        cell.x = (int) (left + cell.h_width);
        cell.y = (int) (top + cell.h_height);
        cell.z = (int) (zmin + cell.h_depth);

        Log.logInfoTagged(editor.getName2(), 
            "InitCell: cellID = " + cell.cellID + 
            "  minX:maxX = " + left + ":" + rightMax + 
            "  minY:maxY = " + top + ":" + bottomMax + 
            "  minZ:maxZ = " + zmin + ":" + zmax);

        cell.xr = cell.x + cell.h_width;
        cell.xl = cell.x - cell.h_width;
        cell.yt = cell.y + cell.h_height;
        cell.yb = cell.y - cell.h_height;
        cell.zb = cell.z - cell.h_depth;
        cell.zf = cell.z + cell.h_depth;
    }


    /**
     * Check for triangle coordinates that collapse to a point or line.
     */
    private final boolean isValidTriangle(int faceIndex)
    {

        // Reads the face's three corners into the shared scratch fields.
        ax = vertices[faceIndex * 9];
        ay = vertices[faceIndex * 9 + 1];
        az = vertices[faceIndex * 9 + 2];

        bx = vertices[faceIndex * 9 + 3];
        by = vertices[faceIndex * 9 + 4];
        bz = vertices[faceIndex * 9 + 5];

        cx = vertices[faceIndex * 9 + 6];
        cy = vertices[faceIndex * 9 + 7];
        cz = vertices[faceIndex * 9 + 8];
        
        // Any two identical corners collapse the triangle to a line or point.
        if (ax == bx && ay == by && az == bz)
        {
            return false;
        }
        if (ax == cx && ay == cy && az == cz)
        {
            return false;
        }
        if (bx == cx && by == cy && bz == cz)
        {
            return false;
        }
        // Two edges from corner a whose cross product is zero mean all three corners are
        // collinear, e.g. (0,0,0),(1,0,0),(2,0,0) gives edges (1,0,0) and (2,0,0) with a zero
        // cross product.
        edge1[0] = bx - ax;
        edge1[1] = by - ay;
        edge1[2] = bz - az;
        edge2[0] = cx - ax;
        edge2[1] = cy - ay;
        edge2[2] = cz - az;
        normal[0] = edge1[1] * edge2[2] - edge1[2] * edge2[1];
        normal[1] = edge1[2] * edge2[0] - edge1[0] * edge2[2];
        normal[2] = edge1[0] * edge2[1] - edge1[1] * edge2[0];
        if (normal[0] == 0 && normal[1] == 0 && normal[2] == 0)
        {
            return false;
        }
        return true;
    }
}
