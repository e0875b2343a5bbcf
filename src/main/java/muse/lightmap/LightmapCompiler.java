/*
 * Computes a lightmap texel grid for each triangle of a cell and passes the grids to a
 * LightmapPacker. compile runs two passes: alpha faces first, then regular faces. Each pass reads
 * nine floats per triangle, calls lightFace once per face, and then packs that pass's lightmaps
 * and longestEdge arrays. lightFace orients a triangular grid on the vertex opposite the longest
 * edge and fills it with the base colour. For every light, it then adds a colour to each texel
 * from distance falloff and the cosine of incidence. texelSize, lightmaps, longestEdge and the
 * scratch vectors are instance state shared by every call, and each pass replaces the first three.
 */
package muse.lightmap;

import muse.editor.ui.EditorListener;
import muse.editor.ui.ProgressEvent;
import muse.locale.Cell;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * Holds per-compile state, so one instance lights one cell at a time through compile.
 */
class LightmapCompiler {

    /**
     * Set by compile and read by the plane and incidence helpers during that compile.
     */
    private Cell cell;
    private Light[] lights;
    private LightmapPacker builder;
    /**
     * Indexed as [face][row x][texel y][r,g,b]; rows shrink so each grid is triangular, and values
     * are clamped to at most 255 by addToLightmap.
     */
    private short[][][][] lightmaps;
    /**
     * Per face, 0, 1 or 2 for the longest edge v1-v2, v2-v3 or v3-v1; it is handed to the packer
     * together with lightmaps.
     */
    private byte[] longestEdge;

    /**
     * Three components copied, as shorts, into every new texel before any light is added.
     */
    private int[] baseColor;
    /**
     * The granularities are copied into texelSize at the start of their pass, so they act as world
     * units per texel.
     */
    private int regularGranularity;
    private int alphaGranularity;

    // World units covered by one lightmap texel.
    // Higher == smaller lightmaps.
    private double texelSize = 84.0;

    // Extra texels added to each lightmap fragment.
    private int padding = 4;
    private boolean noShadows;

    /**
     * Scratch buffers are reused across calls so no per-sample allocation happens. A value read
     * from one is only good until the next helper that writes the same buffer.
     */
    private float[] normal = new float[3];
    private double[] scratch4 = new double[4];
    private double[] scratch12 = new double[12];
    /**
     * Set by lightFace: edgeStart is the vertex opposite the longest edge, and edgeEnd and
     * edgeThird are the other two vertices.
     */
    private double[] edgeStart = new double[3];
    private double[] edgeEnd = new double[3];
    private double[] edgeThird = new double[3];
    /**
     * stepU and stepV are one texel's displacement along edgeStart-to-edgeThird and
     * edgeStart-to-edgeEnd.
     */
    private double[] stepU = new double[3];
    private double[] scratchNear = new double[3];
    private double[] stepV = new double[3];
    /**
     * World position of texel (0,0), outside the triangle by the padding margin.
     */
    private double[] startPoint = new double[3];
    private double[] tmpVecA = new double[3];
    private double[] tmpVecB = new double[3];
    private double[] tmpVecC = new double[3];
    /**
     * Walks across the grid; it is reset at the start of each row and advanced by stepV after each
     * texel.
     */
    private double[] samplePoint = new double[3];
    private int[] tmpInts = new int[3];
    private long[] tmpSquared = new long[3];
    /**
     * Shared by distance, distanceToPoint, distanceBetween and squaredLength, so none of them may
     * be nested inside another.
     */
    private double[] tmpDiff = new double[3];
    private float[] tmpDelta = new float[3];
    private float[] edge1 = new float[3];
    private float[] edge2 = new float[3];
    private double[] tmpPoint = new double[3];
    private float[] tmpOffset = new float[3];

    /**
     * compile and lightFace call getName2 on it for every log line, so it must be set before
     * compile runs.
     */
    private EditorListener editor = null;

    private boolean lightingEnabled = false;

    /**
     * The granularities are stored, and texelSize only picks them up inside compile.
     */
    LightmapCompiler(int[] baseColor, int regularGranularity, int alphaGranularity, boolean noShadows, EditorListener editor, boolean lightingEnabled) {
        this.baseColor = baseColor;
        this.regularGranularity = regularGranularity;
        this.alphaGranularity = alphaGranularity;
        this.noShadows = noShadows;
        this.editor = editor;
        this.lightingEnabled = lightingEnabled;
        if (noShadows) {
            Log.logInfoTagged(editor.getName2(), "***==> Compiling with NO shadows");
        }
    }

    /**
     * The cell must already hold alphaVertex and vertex arrays with nine floats per triangle,
     * grouped by texture in the order of alphaFaceCount and faceCount.
     */
    void compile(Cell cell, Light[] lights) {
        this.cell = cell;
        this.lights = lights;

        // A new packer is made for each compile and gets the same base colour and padding used for
        // the grids.
        builder = new LightmapPacker(cell, baseColor, padding, editor, lightingEnabled);

        Log.logInfoTagged(editor.getName2(), "RayTracer: Creating " + cell.totalFaces + " default lightmap fragments");

        // Sized for three vertices with two texture coordinates each per face.
        cell.lmTexCoord = new float[cell.numRegFaces * 3 * 2];
        cell.lmTexIndex = new short[cell.textureCount];

        cell.lmAlphaTexCoord = new float[cell.numAlphaFaces * 3 * 2];

        // Starts empty; its length is read after the alpha pack to tell whether more than one
        // alpha lightmap was produced.
        cell.lightmapList = new short[0][];

        // Reused for every triangle; lightFace copies the values it keeps into its own double
        // arrays.
        float[] tmpVec1 = new float[3];
        float[] tmpVec2 = new float[3];
        float[] tmpVec3 = new float[3];

        //////////////////////////////////////////////////////////////////
        // Alpha polys:
        //////////////////////////////////////////////////////////////////
        int lightmappedPolys = 0;
        // faceCounter indexes lightmaps, longestEdge and the face plane lists, so it must advance
        // once per triangle in vertex order.
        int faceCounter = 0;
        int currentVertexPosition = 0;

        Log.logInfoTagged(editor.getName2(), "*** Compiling alpha lightmap.  There are " +cell.numAlphaFaces + " alpha faces in cell " + cell.name);

        // For example, a granularity of 84 gives an 840-unit longest edge a span of 10 texels.
        texelSize = alphaGranularity;
        // Sized by numAlphaFaces, so the sum of alphaFaceCount must not exceed it.
        lightmaps = new short[cell.numAlphaFaces][][][];
        longestEdge = new byte[cell.numAlphaFaces];

        for (int i = 0; i < cell.alphaTextureCount; i++) {
            for (int j = 0; j < cell.alphaFaceCount[i]; j++) {
                tmpVec1[0] = cell.alphaVertex[currentVertexPosition++];
                tmpVec1[1] = cell.alphaVertex[currentVertexPosition++];
                tmpVec1[2] = cell.alphaVertex[currentVertexPosition++];
                tmpVec2[0] = cell.alphaVertex[currentVertexPosition++];
                tmpVec2[1] = cell.alphaVertex[currentVertexPosition++];
                tmpVec2[2] = cell.alphaVertex[currentVertexPosition++];
                tmpVec3[0] = cell.alphaVertex[currentVertexPosition++];
                tmpVec3[1] = cell.alphaVertex[currentVertexPosition++];
                tmpVec3[2] = cell.alphaVertex[currentVertexPosition++];

                // A face counts as lit when at least one light reaches one of its texels within
                // far range.
                boolean lit = lightFace(faceCounter, tmpVec1, tmpVec2, tmpVec3, true);
                if (lit) {
                    lightmappedPolys++;
                }
                faceCounter++;

                // Progress goes out every 100 faces; the else branch keeps those faces from also
                // printing a dot.
                if (faceCounter % 100 == 0) {
                    DebugLog.printLine("\r                                                                ");
                    DebugLog.printLine("\r " + faceCounter + " faces lit.  " + (cell.numAlphaFaces - faceCounter) + " to go  ");

                    editor.onRemoved(new ProgressEvent(19, cell.name + " (" + faceCounter + ")", faceCounter, this));
                } else if (faceCounter % 10 == 0) {
                    DebugLog.printLine(".");
                }
            }
        }

        // The alpha pack runs only when some alpha face was lit. Grids of unlit faces stay
        // allocated but are not packed in that case.
        if (lightmappedPolys == 0) {
            Log.logInfoTagged(editor.getName2(), "*** There were no alpha polys to compile.");
        } else {
            builder.pack(true, lightmaps, longestEdge);
            // After logging, the listener is told through onIndexChanged(-1), and the method
            // carries on to the regular pass.
            if (cell.lightmapList.length > 1) {
                Log.logInfoTagged(editor.getName2(), "" + cell.lightmapList.length);
                Log.logInfoTagged(editor.getName2(), "\n\nRayTracer:  More then one alpha lightmap is required, which is ");
                Log.logInfoTagged(editor.getName2(), "            NOT supported.  Please either decrease the number of");
                Log.logInfoTagged(editor.getName2(), "            alpha polys, or increase the alpha granuality.  Exiting...");
                editor.onIndexChanged(-1);
            }
            Log.logInfoTagged(editor.getName2(), "\n*** " + lightmappedPolys + " alpha polys affected by lights");
        }

        //////////////////////////////////////////////////////////////////
        // Non alpha polys:
        //////////////////////////////////////////////////////////////////
        lightmappedPolys = 0;

        Log.logInfoTagged(editor.getName2(), "*** Now compiling the non alpha faces...");

        // The regular pass starts from fresh arrays and counters, so the alpha results are no
        // longer referenced here.
        texelSize = regularGranularity;
        lightmaps = new short[cell.numRegFaces][][][];
        longestEdge = new byte[cell.numRegFaces];
        faceCounter = 0;
        currentVertexPosition = 0;

        for (int i = 0; i < cell.textureCount; i++) {
            // Faces whose texture name ends with one of these suffixes are not lit. The position
            // moves past them (nine floats per face) and the counter moves on, so later faces keep
            // their indices; their lightmaps entries stay null.
            if (cell.textureList[i].endsWith("clip.jpg") || cell.textureList[i].endsWith("building01.jpg") || cell.textureList[i].endsWith("building02.jpg")) {
                Log.logInfoTagged(editor.getName2(), "********* Skipping clipping polys");
                currentVertexPosition = currentVertexPosition + (cell.faceCount[i] * 9);
                faceCounter = faceCounter + cell.faceCount[i];
                continue;
            }
            for (int j = 0; j < cell.faceCount[i]; j++) {
                tmpVec1[0] = cell.vertex[currentVertexPosition++];
                tmpVec1[1] = cell.vertex[currentVertexPosition++];
                tmpVec1[2] = cell.vertex[currentVertexPosition++];
                tmpVec2[0] = cell.vertex[currentVertexPosition++];
                tmpVec2[1] = cell.vertex[currentVertexPosition++];
                tmpVec2[2] = cell.vertex[currentVertexPosition++];
                tmpVec3[0] = cell.vertex[currentVertexPosition++];
                tmpVec3[1] = cell.vertex[currentVertexPosition++];
                tmpVec3[2] = cell.vertex[currentVertexPosition++];

                boolean lit = lightFace(faceCounter, tmpVec1, tmpVec2, tmpVec3, false);
                if (lit) {
                    lightmappedPolys++;
                }
                faceCounter++;

                if (faceCounter % 100 == 0) {
                    DebugLog.printLine("\r                                                           ");
                    DebugLog.printLine("\r " + faceCounter + " faces lit.  " + (cell.numRegFaces - faceCounter) + " to go  ");

                    editor.onRemoved(new ProgressEvent(19, cell.name + " (" + faceCounter + ")", faceCounter, this));
                } else if (faceCounter % 10 == 0) {
                    DebugLog.printLine(".");
                }
            }
        }

        // The count includes skipped faces, because currentVertexPosition also moved past them.
        Log.logInfoTagged(editor.getName2(), "\n*** Tested " + (currentVertexPosition / 9) + " regular polys.  Cell " + cell.name + " has: " + cell.numRegFaces);
        Log.logInfoTagged(editor.getName2(), "\n*** " + lightmappedPolys + " regular polys affected by lights");

        // Unlike the alpha pass, the regular pack runs even when no face was lit.
        builder.pack(false, lightmaps, longestEdge);
    }

    /**
     * Returns true if the face is lit, false otherwise.  This method will create
     * lightmap fragment of length 'span', and will apply all lights to that
     * fragment.
     *
     * @param faceIndex
     * @param v1
     * @param v2
     * @param v3
     * @param alphaFace True to target the alpha light faces, false otherwise
     */
    private boolean lightFace(int faceIndex, float[] v1, float[] v2, float[] v3, boolean alphaFace) {
        // Ends true when any light marks any texel as in range; unlit grids still keep the base
        // colour.
        boolean lightSet = false;
        // Squared lengths are cast to long, which drops fractions. Ties go to the earlier branch
        // because every test uses >=.
        long distance1 = (long) squaredLength(v1, v2);
        long distance2 = (long) squaredLength(v2, v3);
        long distance3 = (long) squaredLength(v3, v1);

        // The span is the size (both width and height) of the 'fragment'
        // lightmap that this poly maps to, estimated from the length of the
        // longest edge.
        int span = 0;

        // In every branch, edgeStart is the vertex opposite the longest edge, so the grid fans out
        // from that corner. For example, if v1-v2 is longest, the origin is v3.
        if (distance1 >= distance2 && distance1 >= distance3) {
            longestEdge[faceIndex] = 0;
            edgeStart[0] = v3[0];
            edgeStart[1] = v3[1];
            edgeStart[2] = v3[2];
            edgeEnd[0] = v1[0];
            edgeEnd[1] = v1[1];
            edgeEnd[2] = v1[2];
            edgeThird[0] = v2[0];
            edgeThird[1] = v2[1];
            edgeThird[2] = v2[2];
            // The span is the longest edge over texelSize, rounded: 930 / 84 = 11.07 rounds to 11,
            // and the odd fix below makes it 12.
            span = (int) Math.round(distance(v1, v2) / texelSize);
        } else if (distance2 >= distance1 && distance2 >= distance3) {
            longestEdge[faceIndex] = 1;
            edgeStart[0] = v1[0];
            edgeStart[1] = v1[1];
            edgeStart[2] = v1[2];
            edgeEnd[0] = v2[0];
            edgeEnd[1] = v2[1];
            edgeEnd[2] = v2[2];
            edgeThird[0] = v3[0];
            edgeThird[1] = v3[1];
            edgeThird[2] = v3[2];
            span = (int) Math.round(distance(v2, v3) / texelSize);
        } else if (distance3 >= distance1 && distance3 >= distance2) {
            longestEdge[faceIndex] = 2;
            edgeStart[0] = v2[0];
            edgeStart[1] = v2[1];
            edgeStart[2] = v2[2];
            edgeEnd[0] = v3[0];
            edgeEnd[1] = v3[1];
            edgeEnd[2] = v3[2];
            edgeThird[0] = v1[0];
            edgeThird[1] = v1[1];
            edgeThird[2] = v1[2];
            span = (int) Math.round(distance(v3, v1) / texelSize);
        } else {
            Log.logInfoTagged(editor.getName2(), "RayTracer: Something BAD happened ");
            editor.onIndexChanged( -2);
        }

        // Round an odd span up to an even number:
        if (span % 2 == 1) {
            span++;
        }

        // Spans above 250 are logged and reported with onIndexChanged(-1); this method itself
        // keeps going with the large span.
        if (span > 250) {
            // The polygon is too large to fit into a lightmap
            Log.logInfoTagged(editor.getName2(), "RayTracer: There is at least one large polygon in the locale which will ");
            Log.logInfoTagged(editor.getName2(), "           not fit into a standard sized lightmap.");
            if (alphaFace) {
                Log.logInfoTagged(editor.getName2(), "           Please increase the granuality of the alpha polys ( '-alphaGran <n>' )");
            } else {
                Log.logInfoTagged(editor.getName2(), "           Please increase the granuality of the regular polys ( '-regGran <n>' )");
            }
            Log.logInfoTagged(editor.getName2(), "span: " + span);
            Log.logInfoTagged(editor.getName2(), "Exiting...");
            editor.onIndexChanged(-1);
        }

        // Give super-tiny polys a minimum span:
        if (span < 5) {
            // Applied after the even rounding, so very small faces get an odd span of 5.
            span = 5;
        }

        // With span 12 and padding 4, size is 16. Rows 0 to 2 have 16 texels, since size - i + 2
        // is clamped to size. Row 3 has 15, and the count shrinks to 3 texels in row 15, giving a
        // triangular grid.
        if (lightmaps[faceIndex] == null) {
            int size = span + padding;
            lightmaps[faceIndex] = new short[size][][];
            for (int i = 0; i < lightmaps[faceIndex].length; i++) {
                int triangularSize = (size - i) + 2;
                if (triangularSize > size) {
                    triangularSize = size;
                }
                lightmaps[faceIndex][i] = new short[triangularSize][3];
                for (int j = 0; j < lightmaps[faceIndex][i].length; j++) {
                    lightmaps[faceIndex][i][j][0] = (short) baseColor[0];
                    lightmaps[faceIndex][i][j][1] = (short) baseColor[1];
                    lightmaps[faceIndex][i][j][2] = (short) baseColor[2];
                }
            }
        }

        for (int i = 0; i < lights.length; i++) {
            Light light = lights[i];

            // Exclusion is checked against the cell name, so an excluded light adds nothing to any
            // face of this cell.
            if (light.isExcluded(cell.name)) {
                // The instance name of this feature doesn't qualify it for
                // receiving lighting information (e.g. it is excluded).
                continue;
            }

            boolean hit = false;
            // For regular faces there's no point in calculating the lightmap
            // if the light isn't in front of the polygon plane within its far
            // range:
            if (!alphaFace) {
                // Regular faces skip lights behind their plane or beyond far. Alpha faces test
                // every light, since they take the absolute cosine anyway.
                if (!isWithinPlaneRange(faceIndex, light.position, light.far, normal)) {
                    continue;
                }
            }

            // With padding 4, boundary is 2, and the origin moves back half a texel plus one full
            // texel along both steps. That is 1.5 steps each, so texel centres cover the padded
            // border.
            int boundary = padding / 2;

            // Both steps divide by span, so span + padding rows reach past the far edges by the
            // remaining padding.
            computeStep(edgeStart, edgeThird, stepU, span);
            computeStep(edgeStart, edgeEnd, stepV, span);

            startPoint[0] = edgeStart[0] - (stepU[0] / 2.0) - (stepV[0] / 2.0) - (stepU[0] * (boundary - 1)) - (stepV[0] * (boundary - 1));
            startPoint[1] = edgeStart[1] - (stepU[1] / 2.0) - (stepV[1] / 2.0) - (stepU[1] * (boundary - 1)) - (stepV[1] * (boundary - 1));
            startPoint[2] = edgeStart[2] - (stepU[2] / 2.0) - (stepV[2] / 2.0) - (stepU[2] * (boundary - 1)) - (stepV[2] * (boundary - 1));

            for (int x = 0; x < lightmaps[faceIndex].length; x++) {
                samplePoint[0] = startPoint[0] + stepU[0] * x;
                samplePoint[1] = startPoint[1] + stepU[1] * x;
                samplePoint[2] = startPoint[2] + stepU[2] * x;

                for (int y = 0; y < lightmaps[faceIndex][x].length; y++) {
                    if (true) {

                        int r, g, b;

                        // Computed per texel from the face plane, so it changes only with
                        // direction, not distance.
                        float cosIncidence = cosIncidence(faceIndex, light.position, samplePoint, alphaFace);

                        // Get the distance:
                        float distanceLight = distanceToPoint(samplePoint, light.position);

                        // Check the three zones of light:
                        // 1) ambient
                        // 2) mixed zone
                        // 3) far (outside of the light zone
                        if (distanceLight > light.far) {
                            // Zone 3
                            r = g = b = 0;

                            // Out-of-range texels add zero and do not set hit, so they never make
                            // the face count as lit.
                            addToLightmap(faceIndex, x, y, span + padding, r, g, b);
                        } else {
                            if (distanceLight <= light.near) {
                                // Zone 1 - just add the light color
                                r = (int) (light.colour[0] * light.intensity * cosIncidence);
                                g = (int) (light.colour[1] * light.intensity * cosIncidence);
                                b = (int) (light.colour[2] * light.intensity * cosIncidence);
                            } else {
                                // Zone 2 -获得颜色间隔的百分比['near'..'far']
                                float delta = light.far - light.near;
                                // Falloff is linear, and the distance is truncated to an integer
                                // first. For example, with near 100, far 500 and distance 300.7,
                                // the result is 1 - 200/400 = 0.5.
                                float percentage = 1.0F - ((((int) distanceLight) - light.near) / delta);
                                float cosine = cosIncidence;

                                // Checked for each texel in the mixed zone. The colour computed
                                // above is still added after the listener is notified.
                                if (light.far < light.near) {
                                    Log.logInfoTagged(editor.getName2(), "RayTracer: far is less then near!");
                                    editor.onIndexChanged(-10);
                                }

                                cosine = percentage * cosIncidence;

                                // Continuing the example: cosine 0.8 times 0.5, colour 200 and
                                // intensity 1 gives 80 + 0.5, which truncates to 80. Zone 1
                                // truncates without adding 0.5.
                                r = (int) ((cosine * light.colour[0] * light.intensity) + 0.5F);
                                g = (int) ((cosine * light.colour[1] * light.intensity) + 0.5F);
                                b = (int) ((cosine * light.colour[2] * light.intensity) + 0.5F);
                            }

                            addToLightmap(faceIndex, x, y, span + padding, r, g, b);
                            // Set even when the rounded colour is zero, because being in range is
                            // what counts.
                            hit = true;
                        }
                    }
                    samplePoint[0] = samplePoint[0] + stepV[0];
                    samplePoint[1] = samplePoint[1] + stepV[1];
                    samplePoint[2] = samplePoint[2] + stepV[2];
                }
            }
            if (hit) {
                lightSet = true;
            }
        }

        if (!lightSet) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Plane coefficients are stored at stride nine per face, and the list is built on first use.
     * The value is a·x + b·y + c·z + d, which equals a distance only if (a,b,c) has unit length. A
     * light exactly on the plane, or at far or beyond, is rejected.
     */
    private final boolean isWithinPlaneRange(int regFaceIndex, int[] lightPosition, int lightFarZone, float[] normal) {
        // Signed distance from the light position to the face plane.
        if (cell.opaqueQBT.facePlaneList == null) {
            cell.opaqueQBT.generateFacePlaneList();
        }
        float[] plane = cell.opaqueQBT.facePlaneList;
        final int face3 = regFaceIndex * 9;

        float a = (plane[face3] * lightPosition[0] + plane[face3 + 1] * lightPosition[1] + plane[face3 + 2] * lightPosition[2] + plane[face3 + 3]);

        if (a > 0.0F && a < lightFarZone) {
            // The light is in front of the plane and within the far zone
            return true;
        }

        return false;
    }

    /**
     * @return True if the point is visible from the position, false otherwise
     */
    private boolean isVisibleFrom(float[] v1, float[] v2, float[] v3, int[] position, float[] normal) {
        // Get the normal of the polygon:
        computeFaceNormal(v1, v2, v3, normal);

        tmpDelta[0] = v1[0] - position[0];
        tmpDelta[1] = v1[1] - position[1];
        tmpDelta[2] = v1[2] - position[2];

        float check = normal[0] * tmpDelta[0] + normal[1] * tmpDelta[1] + normal[2] * tmpDelta[2];
        if (check > 0) {
            return false;
        }
        return true;
    }

    /**
     * This is another form of the angle of incidence.
     *
     * @param pos The position of the light
     * @param p   The point that we are trying to calculate the cosine value
     * @return The cos of the angle of inidence
     */
    private final float cosIncidence(int faceIndex, int[] pos, double[] p, boolean isAlphaFace) {
        tmpOffset[0] = (float) p[0] - pos[0];
        tmpOffset[1] = (float) p[1] - pos[1];
        tmpOffset[2] = (float) p[2] - pos[2];

        int indexOffset = faceIndex * 9;
        float[] plane;
        if (!isAlphaFace) {
            if (cell.opaqueQBT.facePlaneList == null) {
                cell.opaqueQBT.generateFacePlaneList();
            }
            plane = cell.opaqueQBT.facePlaneList;
        } else {
            if (cell.alphaBSPRoot.facePlaneList == null) {
                cell.alphaBSPRoot.generateFacePlaneList();
            }
            plane = cell.alphaBSPRoot.facePlaneList;
        }

        float n = tmpOffset[0] * plane[indexOffset] + tmpOffset[1] * plane[indexOffset + 1] + tmpOffset[2] * plane[indexOffset + 2];
        float d = (float) Math.sqrt(plane[indexOffset] * plane[indexOffset] + plane[indexOffset + 1] * plane[indexOffset + 1] + plane[indexOffset + 2] * plane[indexOffset + 2]);
        float dn = (float) Math.sqrt(tmpOffset[0] * tmpOffset[0] + tmpOffset[1] * tmpOffset[1] + tmpOffset[2] * tmpOffset[2]);
        float incidence = n / (d * dn);
        return Math.abs(incidence);
    }

    /**
     * Checks the segment between 'from' and 'to' for a collision in the
     * alpha BSP or the opaque QBT.  Returns -1 if there is no alpha BSP.
     */
    private int traceOcclusion(float[] from, float[] to, boolean isAlphaFace) {
        if( isAlphaFace ) {
            if(cell.alphaBSPRoot == null ) return -1;
            return cell.alphaBSPRoot.checkForCollision(to, from);
        }
        return cell.opaqueQBT.checkForCollision(to, from);
    }

    /**
     * Writes the unit vector from point1 to point2; equal points give n = 0 and NaN components. It
     * shares tmpDelta with isVisibleFrom.
     */
    private void computeDirection(int[] point1, double[] point2, float[] direction) {
        tmpDelta[0] = (float) point2[0] - point1[0];
        tmpDelta[1] = (float) point2[1] - point1[1];
        tmpDelta[2] = (float) point2[2] - point1[2];

        float n = (float) Math.sqrt(tmpDelta[0] * tmpDelta[0] + tmpDelta[1] * tmpDelta[1] + tmpDelta[2] * tmpDelta[2]);

        direction[0] = tmpDelta[0] / n;
        direction[1] = tmpDelta[1] / n;
        direction[2] = tmpDelta[2] / n;
    }

    /**
     * Writes (vec2 - vec1) / span. lightFace always passes span of at least 5, so no division by
     * zero occurs there. An 840-unit edge with span 10 gives 84-unit steps.
     */
    private void computeStep(double[] vec1, double[] vec2, double[] stepResult, int span) {
        stepResult[0] = vec2[0] - vec1[0];
        stepResult[1] = vec2[1] - vec1[1];
        stepResult[2] = vec2[2] - vec1[2];
        stepResult[0] = stepResult[0] / span;
        stepResult[1] = stepResult[1] / span;
        stepResult[2] = stepResult[2] / span;
    }

    /**
     * Differences are held as longs, so squaring large integer coordinates cannot overflow int.
     */
    private float distanceInt(int[] a, int[] b) {
        tmpSquared[0] = b[0] - a[0];
        tmpSquared[1] = b[1] - a[1];
        tmpSquared[2] = b[2] - a[2];

        return (float) Math.sqrt(tmpSquared[0] * tmpSquared[0] + tmpSquared[1] * tmpSquared[1] + tmpSquared[2] * tmpSquared[2]);
    }

    /**
     * Subtracts in double precision and narrows only the final root to float.
     */
    private float distanceToPoint(double[] p1, int[] p2) {
        tmpDiff[0] = p2[0] - p1[0];
        tmpDiff[1] = p2[1] - p1[1];
        tmpDiff[2] = p2[2] - p1[2];

        return (float) Math.sqrt(tmpDiff[0] * tmpDiff[0] + tmpDiff[1] * tmpDiff[1] + tmpDiff[2] * tmpDiff[2]);
    }

    private float distance(float[] a, float[] b) {
        tmpDiff[0] = b[0] - a[0];
        tmpDiff[1] = b[1] - a[1];
        tmpDiff[2] = b[2] - a[2];

        return (float) Math.sqrt(tmpDiff[0] * tmpDiff[0] + tmpDiff[1] * tmpDiff[1] + tmpDiff[2] * tmpDiff[2]);
    }

    private double distanceBetween(double[] a, double[] b) {
        tmpDiff[0] = b[0] - a[0];
        tmpDiff[1] = b[1] - a[1];
        tmpDiff[2] = b[2] - a[2];

        return Math.sqrt(tmpDiff[0] * tmpDiff[0] + tmpDiff[1] * tmpDiff[1] + tmpDiff[2] * tmpDiff[2]);
    }

    /**
     * Truncates the double coordinates toward zero before subtracting, then returns the exact long
     * sum of squares.
     */
    private long squaredDistance(int[] i1, double[] d1) {
        tmpSquared[0] = ((int) d1[0]) - i1[0];
        tmpSquared[1] = ((int) d1[1]) - i1[1];
        tmpSquared[2] = ((int) d1[2]) - i1[2];

        return tmpSquared[0] * tmpSquared[0] + tmpSquared[1] * tmpSquared[1] + tmpSquared[2] * tmpSquared[2];
    }

    /**
     * Returns the squared length as a double with no square root; lightFace only compares these
     * values.
     */
    private double squaredLength(float[] p1, float[] p2) {
        tmpDiff[0] = p2[0] - p1[0];
        tmpDiff[1] = p2[1] - p1[1];
        tmpDiff[2] = p2[2] - p1[2];

        return (tmpDiff[0] * tmpDiff[0] + tmpDiff[1] * tmpDiff[1] + tmpDiff[2] * tmpDiff[2]);
    }

    /**
     * maxLenInclusive is the full grid width; texels at or past it are ignored.
     */
    private final void addToLightmap(int faceIndex, int x, int y, int maxLenInclusive, int r, int g, int b) {
        // Correct for the fact that the lightmap for this row doesn't contain
        // this texel:
        if (y >= maxLenInclusive) {
            return;
        }

        // A negative component is logged and reported through onIndexChanged(1), and it is still
        // added afterwards.
        if (r < 0 || g < 0 || b < 0) {
            Log.logInfoTagged(editor.getName2(),faceIndex + ":" + x + ":" + y + ":" + maxLenInclusive);
            editor.onIndexChanged(1);
        }

        // Compound assignment narrows back to short. Only the upper bound is clamped, so 200 + 100
        // = 300 becomes 255.
        lightmaps[faceIndex][x][y][0] += (short) r;
        lightmaps[faceIndex][x][y][1] += (short) g;
        lightmaps[faceIndex][x][y][2] += (short) b;

        if (lightmaps[faceIndex][x][y][0] > 255) {
            lightmaps[faceIndex][x][y][0] = 255;
        }
        if (lightmaps[faceIndex][x][y][1] > 255) {
            lightmaps[faceIndex][x][y][1] = 255;
        }
        if (lightmaps[faceIndex][x][y][2] > 255) {
            lightmaps[faceIndex][x][y][2] = 255;
        }
    }

    /**
     * The cross product (v2 - v1) × (v3 - v1) follows the winding v1, v2, v3. A degenerate
     * triangle gives length 0 and leaves the unnormalised zero vector after logging.
     */
    private void computeFaceNormal(float[] v1, float[] v2, float[] v3, float[] normal) {
        edge1[0] = v2[0] - v1[0];
        edge1[1] = v2[1] - v1[1];
        edge1[2] = v2[2] - v1[2];

        edge2[0] = v3[0] - v1[0];
        edge2[1] = v3[1] - v1[1];
        edge2[2] = v3[2] - v1[2];

        // Calculate the cross product, and store the result:
        normal[0] = edge1[1] * edge2[2] - edge1[2] * edge2[1];
        normal[1] = edge1[2] * edge2[0] - edge1[0] * edge2[2];
        normal[2] = edge1[0] * edge2[1] - edge1[1] * edge2[0];

        // Get the length:
        float length = (float) Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);

        // Now divide each component by the length, effectively normalizing them:
        if (length != 0) {
            normal[0] = normal[0] / length;
            normal[1] = normal[1] / length;
            normal[2] = normal[2] / length;
        } else {
            Log.logInfoTagged(editor.getName2(), "Got a zero cross product...");
        }
    }

    /**
     * Plain average of the three points, written into result.
     */
    private final void computeCentroid(double[] result, double[] point1, double[] point2, double[] point3) {
        result[0] = (point1[0] + point2[0] + point3[0]) / 3.0;
        result[1] = (point1[1] + point2[1] + point3[1]) / 3.0;
        result[2] = (point1[2] + point2[2] + point3[2]) / 3.0;
    }

    /**
     * True when faceIndex is 0, or when x is the first or last index of lightmap[faceIndex]; y is
     * not considered.
     */
    private boolean isEdgeTexel(int faceIndex, int x, short[][][] lightmap) {
        if (faceIndex == 0 || x == 0 || x == lightmap[faceIndex].length - 1) {
            return true;
        }
        return false;
    }
}
