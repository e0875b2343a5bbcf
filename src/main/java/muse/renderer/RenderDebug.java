/*
 * Draws optional debug overlays over a rendered frame, using immediate-mode OpenGL calls on the
 * game window's DmglWindow. The 64-bit mask debugFlags is edited through setFlagBits,
 * setOverlayFlag, setCellFlag and setCellFlags. Each frame, renderDebug walks that mask in a fixed
 * order and emits the overlays it selects: collision segments, a wireframe re-render, cell portal
 * faces, light ranges, waypoints and links, navigation sectors, normals, entity collision shapes,
 * cell bounds and the view frustum. The blocks that read localeData, localeBody or playerMind need
 * setLocale called first and playerMind assigned. Most shapes draw twice, as translucent fill and
 * then as white outlines pulled forward by a polygon offset. At the end, renderDebug restores
 * texturing, polygon mode, culling, depth test and color from texturesEnabled and wireframe.
 */
package muse.renderer;

import java.util.List;
import java.util.Vector;

import muse.client.TerrainSource;
import muse.entity.Entity;
import muse.entity.LocaleBody;
import muse.entity.PlayerMind;
import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.locale.BSPFlatTreeNode;
import muse.locale.Cell;
import muse.locale.LocaleData;
import muse.locale.MovementSegment;
import muse.locale.NavCell;
import muse.locale.Waypoint;
import muse.math.Matrix42;
import muse.math.Vector3;
import muse.texture.RenderApi;
import muse.util.DebugLog;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;

/**
 * The scratch arrays are fields shared by every method, so one call overwrites the values another
 * call left behind. For example, drawBSPTree and drawEntityBox both fill entityPos and entityRot.
 * No method may rely on a scratch value surviving a call to another draw method.
 */
public class RenderDebug {
    /**
     * Read in two places: in the constructor to get the window, and in drawPlayerBox to fetch the
     * current view's frustum planes.
     */
    private Renderer3     game;                                      // main game reference
    // all gl calls take raw OpenGL enum values
    private DmglWindow                  gl;
    /**
     * Used only by the FLAG_ENTITY_LABELS block. That block re-renders the opaque geometry with GL
     * state switched to white front-face outlines.
     */
    private RenderGeometry              objectRenderer;
    /**
     * Supplies the collision segments drawn under FLAG_AXES. Set by setLocale and cleared by
     * unloadLocale, so that flag must only be on while a locale is loaded.
     */
    private LocaleBody                  localeBody;
    /**
     * Every block that touches cells, lights, waypoints or sectors reads this field without a null
     * check. Those flags may only be set between setLocale and unloadLocale.
     */
    LocaleData                 localeData;                                // data for currently loaded locale
    /**
     * Supplies the cell id, position and skin of the player. It is not assigned anywhere in this
     * class, so code in the same package must set it before renderDebug runs with any flag that
     * reads it.
     */
    PlayerMind                    playerMind;
    /**
     * Draws a string starting at the given x offset from the current matrix origin. The light-name
     * and waypoint-label code first translates the matrix to the point they want to label.
     */
    private FontRenderer                textRenderer;                              // text renderer

    /**
     * Bitmask built from the FLAG_ constants. When it is zero, renderDebug returns before issuing
     * any GL call, so turning every flag off costs only the test.
     */
    private long                        debugFlags    = 0L;

    /**
     * Read at the end of renderDebug and drawArrow to restore polygon mode. When true, front faces
     * stay as lines and culling is not touched. When false, fill mode is set and back-face culling
     * is enabled.
     */
    boolean                             wireframe     = false;

    /**
     * Decides whether GL_TEXTURE_2D is re-enabled after the overlays. The overlay blocks disable
     * texturing to draw flat colors.
     */
    boolean                             texturesEnabled = true;

    // temporary vectors
    private float[]                     tempPos       = new float[3];

    // state flags
    private boolean                     cellOverlay   = false;
    /**
     * Both booleans change only in setCellFlags, together with the FLAG_CELL_PORTALS and
     * FLAG_CELL_LINKS bits. drawCellBox draws according to these booleans, not the bits. Setting
     * those bits through setFlagBits alone therefore changes whether drawCellBox runs, but not
     * what it draws.
     */
    private boolean                     cellBoxes     = false;

    // debug flags
    public static final long            FLAG_AXES               = 1L;
    /**
     * Each FLAG_ constant is a distinct single bit, from bit 0 up to bit 19. Flags can be OR-ed
     * into one mask and tested with & against debugFlags. The "> 0L" tests work because no
     * constant uses the sign bit.
     */
    public static final long            FLAG_CELL_LINKS         = (1L << 1);
    public static final long            FLAG_CELL_PORTALS       = (1L << 2);
    /**
     * Gates the pass that re-renders opaque scene geometry as white front-face outlines, drawn
     * with a polygon offset.
     */
    public static final long            FLAG_ENTITY_LABELS      = (1L << 3);
    public static final long            FLAG_ENTITY_BOXES       = (1L << 4);
    public static final long            FLAG_ENTITY_SOLIDS      = (1L << 5);
    /**
     * Tested only inside the collision-shape pass. There, an entity with collision type 4 draws
     * its BSP tree when this bit is set and an ordinary box otherwise.
     */
    public static final long            FLAG_LIGHTS             = (1L << 6);
    /**
     * Gates drawing each light's name at its position, plus two scaled spheres: a white one for
     * lightNear and a blue one for lightFar.
     */
    public static final long            FLAG_LIGHT_RANGES       = (1L << 7);
    /**
     * Gates the colored arrow, and the optional index label, drawn for each waypoint in a visible
     * cell.
     */
    public static final long            FLAG_WAYPOINTS          = (1L << 8);
    /**
     * In renderDebug this bit gates the orange lines drawn from each visible waypoint to every
     * waypoint it links to.
     */
    public static final long            FLAG_SECTORS            = (1L << 9);
    /**
     * In renderDebug this bit gates the translucent sector quads, with their arrows and the line
     * to each sector's first child.
     */
    public static final long            FLAG_WAYPOINT_LINKS     = (1L << 10);
    public static final long            FLAG_SECTOR_LINKS       = (1L << 11);
    public static final long            FLAG_CELL_PORTAL_FACES  = (1L << 12);
    /**
     * Gates drawing the portal triangles of every cell in the locale.
     */
    public static final long            FLAG_CELL_FACES         = (1L << 13);
    /**
     * Gates drawing the portal triangles of the player's current cell only.
     */
    public static final long            FLAG_BSP_TREE           = (1L << 14);
    /**
     * Gates drawPlayerBox, which outlines the view frustum built from the current view's planes.
     */
    public static final long            FLAG_CONTACT_POINTS     = (1L << 15);
    /**
     * When set, this bit both enters the collision-shape pass and makes every entity in it draw as
     * a sphere, whatever its collision type.
     */
    public static final long            FLAG_CELL_BOXES         = (1L << 16);
    /**
     * Gates the normal lines for the player's cell and for skinned entities. It only has an effect
     * while RenderApi.enabled is true.
     */
    public static final long            FLAG_NORMALS            = (1L << 17);
    /**
     * Gates drawWorldBox, which draws the static cubeVerts corners as a translucent, outlined box.
     */
    public static final long            FLAG_COLLISION_SHAPES   = (1L << 18);
    /**
     * Tested only in drawIndexLabel, where it turns on the numeric labels next to waypoints.
     */
    public static final long            FLAG_CELL_NORMALS       = (1L << 19);

    /**
     * Refreshed from localeBody each frame in the FLAG_AXES block. It is indexed
     * [segment][end][xyz], and five segments are read, so the returned array needs at least five
     * entries of two points each.
     */
    private float[][][]                 collisionVects;
    /**
     * Filled by getBoundingBox in drawEntityBox.
     */
    private int[]                       boundingBox   = new int[3];
    private float[]                     entityPos     = new float[3];
    private float[]                     entityRot     = new float[3];
    private Matrix42                   scratchA      = new Matrix42();
    /**
     * Eight corners, each [x, y, z], filled by getBBVertices. The face index groups in
     * drawEntityBox assume the same corner numbering that drawWorldBox uses for cubeVerts.
     */
    private int[][]                     entityBoxVerts = new int[8][3];
    private int[][]                     tmpBoxVerts   = new int[8][3];

    /**
     * Static and never assigned in this class. It must hold eight [x, y, z] corners before
     * FLAG_COLLISION_SHAPES is set, because drawWorldBox reads indices 0 to 7 with no check.
     */
    public static int[][]                      cubeVerts;

    private Vector3                    matrixA       = new Vector3();

    private TerrainSource       client;

    /**
     * Used with rotVec in drawIndexLabel to turn each label about Y toward the render position.
     */
    private Vector3                    labelDirection       = new Vector3();
    private float[]                     rotVec        = new float[3];
    /**
     * Scratch positions for waypoints, sector corners and link ends. In the sector block, tmpPoint
     * keeps the arrow point so the child link line can start from it.
     */
    private float[]                     tmpPoint      = new float[3];
    private float[]                     tmpPoint2     = new float[3];
    private float[]                     tmpVec        = new float[3];
    private float[]                     tmpQuat       = new float[4];
    private final float                   pointSize     = 4.0f;
    /**
     * Half the width of the square base of the waypoint and sector arrows. With arrowHeight the
     * pyramid is 10 units wide and 10 units tall.
     */
    private final int                     arrowHalfSize = 5;
    private final int                     arrowHeight   = 10;

    // cross product temporaries
    private float[]                     crossA        = new float[3];
    /**
     * Hold the three scaled cross products that intersectPlanes sums. Each is written by
     * crossProduct before it is read, so no value carries over between corners.
     */
    private float[]                     crossB        = new float[3];
    private float[]                     crossC        = new float[3];

    // frustum extrema
    private float[]                     cornerNearLeftTop     = new float[3];
    /**
     * Written by updateFrustum and read by drawPlayerBox. When intersectPlanes finds the three
     * planes nearly parallel it returns without writing, so that corner keeps its value from an
     * earlier frame, or zero if it was never set.
     */
    private float[]                     cornerNearRightTop    = new float[3];
    private float[]                     cornerNearLeftBottom  = new float[3];
    private float[]                     cornerNearRightBottom = new float[3];
    private float[]                     cornerFarLeftTop      = new float[3];
    private float[]                     cornerFarLeftBottom   = new float[3];
    private float[]                     cornerFarRightBottom  = new float[3];
    private float[]                     cornerFarRightTop     = new float[3];

    /**
     * Overlay codes accepted by setOverlayFlag. Each one maps to one FLAG_ bit there.
     */
    private static final int          MODE_WAYPOINTS        = 0;
    private static final int          MODE_SECTORS          = 1;
    private static final int          MODE_PORTALS          = 2;
    private static final float        DEG_TO_RAD            = (float) (Math.PI / 180.0f);

    /**
     * Length of the normal lines, and the height by which sector quads and sector arrows are
     * lifted above their points. Sector link lines sit a further half of this, 10 units, above the
     * arrow point.
     */
    private static final float        normalLength          = 20.0f;
    /**
     * RGBA with alpha 0.2. colorA fills boxes for collision type 0 (navObj true), and colorB fills
     * every other box drawn by drawEntityBox.
     */
    private final float[]               colorA                = { 0.2f, 0.0f, 1.0f, 0.2f };
    private final float[]               colorB                = { 0.2f, 1.0f, 0.2f, 0.2f };

    /**
     * Extra cells, besides the player's cell, whose waypoints and sectors are drawn. The
     * visibility loops read its length whenever an item lies outside the player's cell, so it must
     * be non-null before those flags are used.
     */
    private int[]                       cellIds;

    /**
     * The window is fetched once here, so game must already have created it. localeData,
     * localeBody and playerMind remain null until assigned elsewhere.
     */
    RenderDebug(Renderer3 game, RenderGeometry objectRenderer, FontRenderer textRenderer) {
        this.game = game;
        this.gl = game.getWindow();
        this.objectRenderer = objectRenderer;
        this.textRenderer = textRenderer;
    }

    /**
     * Stores the caller's array reference as given. Later changes the caller makes to its contents
     * appear in the next frame.
     */
    void setCellIds(int[] cellIds) {
        this.cellIds = cellIds;
    }

    /**
     * Draws every overlay whose bit is set, in a fixed order, with each block setting the GL state
     * it needs. vect holds Entity elements, read by the normals and collision-shape passes.
     * Nothing is drawn and no GL state changes when vect is null or debugFlags is zero. The common
     * exit path resets texturing, polygon mode, culling, depth function and color.
     */
    final void renderDebug(Vector vect, RenderState rstate) {
        if (vect == null) {
            return;
        }
        if (debugFlags == 0L) {
            return;
        }

        int i, v;
        boolean render = false;

        // The render position is what drawIndexLabel turns waypoint labels toward, so the numbers
        // face the viewer around Y.
        rstate.getPosition(tempPos);

        if ((debugFlags & FLAG_AXES) > 0L) {
            // Five segments are drawn, each from [n][0] to [n][1], in red, green, blue, white and
            // cyan, in that order.
            collisionVects = localeBody.DEBUG_getCollisionVects();
            gl.disable(GL.GL_TEXTURE_2D);

            gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);
            gl.begin(GL.GL_LINES);
            gl.color(1.0f, 0.0f, 0.0f);
            gl.vertex(collisionVects[0][0][0], collisionVects[0][0][1], collisionVects[0][0][2]);
            gl.vertex(collisionVects[0][1][0], collisionVects[0][1][1], collisionVects[0][1][2]);
            gl.color(0.0f, 1.0f, 0.0f);
            gl.vertex(collisionVects[1][0][0], collisionVects[1][0][1], collisionVects[1][0][2]);
            gl.vertex(collisionVects[1][1][0], collisionVects[1][1][1], collisionVects[1][1][2]);
            gl.color(0.0f, 0.0f, 1.0f);
            gl.vertex(collisionVects[2][0][0], collisionVects[2][0][1], collisionVects[2][0][2]);
            gl.vertex(collisionVects[2][1][0], collisionVects[2][1][1], collisionVects[2][1][2]);
            gl.color(1.0f, 1.0f, 1.0f);
            gl.vertex(collisionVects[3][0][0], collisionVects[3][0][1], collisionVects[3][0][2]);
            gl.vertex(collisionVects[3][1][0], collisionVects[3][1][1], collisionVects[3][1][2]);
            gl.color(0.0f, 1.0f, 1.0f);
            gl.vertex(collisionVects[4][0][0], collisionVects[4][0][1], collisionVects[4][0][2]);
            gl.vertex(collisionVects[4][1][0], collisionVects[4][1][1], collisionVects[4][1][2]);
            gl.end();
        }

        // render wire frame of geometry
        if ((debugFlags & FLAG_ENTITY_LABELS) > 0L) {
            // The -1, -1 offset moves line fragments toward the viewer, and the LEQUAL depth test
            // set below lets them pass where they coincide with the filled surface already drawn.
            // Without both, the outlines would flicker against the geometry.
            gl.enable(GL.GL_POLYGON_OFFSET_LINE);
            gl.polygonOffset(-1.0f, -1.0f);
            gl.disable(GL.GL_TEXTURE_2D);
            gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);

            gl.depthFunc(GL.LEQUAL);
            gl.color(1.0f, 1.0f, 1.0f, 1.0f);

            // render entities
            objectRenderer.renderOpaque(rstate);

            // Both changes are undone at once so that later blocks start with a normal depth test
            // and no line offset.
            gl.depthFunc(GL.GL_LESS);
            gl.disable(GL.GL_POLYGON_OFFSET_LINE);
        }

        // render the portal faces of every cell
        if ((debugFlags & FLAG_CELL_FACES) > 0L) {
            // Both faces are filled because portals are seen from either side, and blending makes
            // the 0.5 alpha show the geometry behind them.
            gl.polygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
            gl.disable(GL.GL_TEXTURE_2D);
            gl.enable(GL.GL_BLEND);

            int stride;
            for (i = 0; i < localeData.cellList.length; i++) {
                Cell c = localeData.cellList[i];
                // Each face takes 9 floats (three xyz vertices). Regular faces come first in
                // c.vertex, and portal triangles follow, two per portal. For example, with
                // numRegFaces 10 and portalCount 3, v starts at 90 and six triangles read floats
                // 90 to 143.
                v = c.numRegFaces * 9;

                // One begin/end pair per cell, with the color set at the start of each pair.
                gl.begin(GL.GL_TRIANGLES);
                gl.color(0.0f, 0.0f, 1.0f, 0.5f);
                for (stride = 0; stride < (c.portalCount * 2); stride++) {

                    gl.vertex(c.vertex[v], c.vertex[v + 1], c.vertex[v + 2]);
                    gl.vertex(c.vertex[v + 3], c.vertex[v + 4], c.vertex[v + 5]);
                    gl.vertex(c.vertex[v + 6], c.vertex[v + 7], c.vertex[v + 8]);

                    v += 9;
                }
                gl.end();
            }
            gl.disable(GL.GL_BLEND);
        }

        // render the cell the player is in
        if ((debugFlags & FLAG_BSP_TREE) > 0L) {
            // The player's cell id is used directly as an index, so it must lie within cellList
            // whenever this bit is set.
            Cell c = localeData.cellList[playerMind.getCellID()];

            // The same layout as the every-cell loop applies: skip the regular faces, then draw
            // two triangles per portal.
            v = c.numRegFaces * 9;

            gl.polygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
            gl.disable(GL.GL_TEXTURE_2D);
            gl.enable(GL.GL_BLEND);
            gl.begin(GL.GL_TRIANGLES);
            gl.color(0.0f, 0.0f, 1.0f, 0.5f);
            for (i = 0; i < (c.portalCount * 2); i++) {
                gl.vertex(c.vertex[v], c.vertex[v + 1], c.vertex[v + 2]);
                gl.vertex(c.vertex[v + 3], c.vertex[v + 4], c.vertex[v + 5]);
                gl.vertex(c.vertex[v + 6], c.vertex[v + 7], c.vertex[v + 8]);

                v += 9;
            }
            gl.end();
            gl.disable(GL.GL_BLEND);
        }

        // render world box
        if ((debugFlags & FLAG_COLLISION_SHAPES) > 0L) {
            // Draws the box in world space from the static cubeVerts, with no matrix change.
            drawWorldBox();
        }
        
        //render lights
        if(((debugFlags & FLAG_LIGHT_RANGES) > 0L) && localeData.lightCount > 0) {
            // This block runs only when lightCount is positive, but it iterates lightType.length
            // entries. lightPosition, lightName, lightNear and lightFar must each have at least
            // that many elements.
            String name;
            int width;

            for(i = 0; i < localeData.lightType.length; i++) {
                // The push/translate puts the text origin at the light. The pop restores the
                // matrix before the next light.
                gl.pushMatrix();
                gl.translate(localeData.lightPosition[i][0], localeData.lightPosition[i][1], localeData.lightPosition[i][2]);

                name = localeData.lightName[i];
                // Centers the name, assuming 8 units per character. A four-character name gives 4
                // × 8 / 2 = 16, so it is drawn from x = -16.
                width = ((name.length() * 8) / 2);

                textRenderer.drawString(-width, 0, name);
                gl.popMatrix();
            }

            //draw ranges
            gl.disable(GL.GL_TEXTURE_2D);
            gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);

            for(i = 0; i < localeData.lightType.length; i++) {
                gl.pushMatrix();
                gl.translate(localeData.lightPosition[i][0], localeData.lightPosition[i][1], localeData.lightPosition[i][2]);

                gl.color(1.0f, 1.0f, 1.0f, 1.0f);
                gl.pushMatrix();
                // drawSphere's fixed mesh reaches 50 units from its center, so dividing by 50
                // scales it to the range. For example, lightNear 100 gives scale 2. The inner
                // push/pop keeps the near scale from multiplying into the far one.
                gl.scale((localeData.lightNear[i] / 50.0f), (localeData.lightNear[i] / 50.0f),
                        (localeData.lightNear[i] / 50.0f));
                drawSphere();
                gl.popMatrix();

                gl.color(0.0f, 0.0f, 1.0f, 1.0f);
                // The far scale is applied straight onto the translated matrix. The outer pop that
                // follows undoes both the translation and this scale.
                gl.scale((localeData.lightFar[i] / 50.0f), (localeData.lightFar[i] / 50.0f),
                        (localeData.lightFar[i] / 50.0f));
                drawSphere();
                gl.popMatrix();
            }

            gl.enable(GL.GL_TEXTURE_2D);
        }

        // render the waypoints
        if ((debugFlags & FLAG_WAYPOINTS) > 0L) {
            List wpList;
            Waypoint wp;

            gl.disable(GL.GL_TEXTURE_2D);
            // A null list skips the waypoint block entirely.
            wpList = localeData.getWaypointList();
            if (wpList != null) {
                for (i = 0; i < wpList.size(); i++) {
                    wp = (Waypoint) wpList.get(i);
                    // The flag is reset for each waypoint. Otherwise one visible waypoint would
                    // make every later waypoint visible too.
                    render = false;

                    // A waypoint is visible when it lies in the player's cell or in any entry of
                    // cellIds. The inner loop stops at the first match.
                    if (playerMind.getCellID() == wp.getCellID()) {
                        render = true;
                    }
                    else {
                        for(v = 0; (v < cellIds.length) && (render == false); v++) {
                            if(cellIds[v] == wp.getCellID()) {
                                render = true;
                            }
                        }
                    }

                    if (render) {
                        gl.pushMatrix();

                        // Only the first matching type bit, checked from 2 upward, picks the
                        // color. A waypoint with bits 2 and 8 is red, and one with none of the six
                        // bits is blue.
                        if (wp.hasTypeFlag(2L)) {
                            gl.color(1.0f, 0.0f, 0.0f, 1.0f);
                        } else if (wp.hasTypeFlag(4L)) {
                            gl.color(0.0f, 0.5f, 0.25f, 1.0f);
                        } else if (wp.hasTypeFlag(8L)) {
                            gl.color(0.0f, 1.0f, 0.0f, 1.0f);
                        } else if (wp.hasTypeFlag(16L)) {
                            gl.color(0.0f, 0.5f, 0.0f, 0.5f);
                        } else if (wp.hasTypeFlag(32L)) {
                            gl.color(0.0f, 0.75f, 0.0f, 0.5f);
                        } else if (wp.hasTypeFlag(64L)) {
                            gl.color(0.5f, 0.5f, 0.5f, 1.0f);
                        } else {
                            gl.color(0.0f, 0.0f, 1.0f, 1.0f);
                        }

                        // The arrow is drawn at the waypoint position. The label, when enabled, is
                        // raised 10 units above that position.
                        wp.getPosition(tmpPoint);

                        // As it ends, drawArrow sets the color to white and resets texture,
                        // polygon mode and culling. That is why the color is chosen again for each
                        // waypoint.
                        drawArrow(tmpPoint, false);

                        // drawIndexLabel translates the matrix, so the push/pop around this
                        // waypoint keeps that translation from leaking into the next one.
                        drawIndexLabel(tmpPoint, tempPos, i, 10);

                        gl.popMatrix();
                    }
                }
            }
        }

        // render sectors
        if ((debugFlags & FLAG_WAYPOINT_LINKS) > 0L) {
            // Colors for ordinary sectors. Only red changes, stepping through a short cycle while
            // green and blue stay fixed.
            float red, green, blue;

            red = 0.0f;
            green = 0.0f;
            blue = 0.25f;

            List sectorList = localeData.getSectorList();
            NavCell sect;
            MovementSegment segment;

            // A null sector list skips the whole block, including the blend and texture changes.
            if (sectorList != null) {
                gl.disable(GL.GL_TEXTURE_2D);
                gl.polygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
                gl.enable(GL.GL_BLEND);

                for (i = 0; i < sectorList.size(); i++) {
                    // The visibility rule is the same as for waypoints: the player's cell or any
                    // cell in cellIds.
                    render = false;
                    sect = (NavCell) sectorList.get(i);
                    if(playerMind.getCellID() == sect.getCellID()) {
                        render = true;
                    } else {
                        for(v = 0; (v < cellIds.length) && (render == false); v++) {
                            if(cellIds[v] == sect.getCellID()) {
                                render = true;
                            }
                        }
                    }

                    if(render) {
                        gl.pushMatrix();

                        // The player position is read again for each sector. The sector that
                        // contains it is drawn green, so the player's current sector stands out.
                        playerMind.getPosition(tmpPoint);

                        if (sect.containsPoint(tmpPoint)) {
                            gl.color(0.0f, 1.0f, 0.5f, 0.5f);
                        } else {
                            // Sectors for which hasFlag(24L) is true are drawn red. They do not
                            // advance the color cycle.
                            if (sect.hasFlag(24L)) {
                                gl.color(1.0f, 0.0f, 0.0f, 0.5f);
                            } else {
                                // Each ordinary sector advances red by 0.125 before it is used,
                                // wrapping to 0 once it passes 0.75. The first sectors get 0.125,
                                // 0.25, ..., 0.75, then 0, 0.125, and so on.
                                red += 0.125f;
                                if (red > 0.75f) {
                                    red = 0.0f;
                                }

                                gl.color(red, green, blue, 0.5f);
                            }
                        }

                        // Two triangles cover the quad, split along the diagonal from leading
                        // start to trailing end. Every corner is lifted by normalLength so the
                        // quad floats above the floor it describes.
                        gl.begin(GL.GL_TRIANGLES);
                        sect.getLeadingStart(tmpPoint);
                        gl.vertex(tmpPoint[0], tmpPoint[1] + normalLength, tmpPoint[2]);
                        sect.getTrailingEnd(tmpPoint);
                        gl.vertex(tmpPoint[0], tmpPoint[1] + normalLength, tmpPoint[2]);
                        sect.getTrailingStart(tmpPoint);
                        gl.vertex(tmpPoint[0], tmpPoint[1] + normalLength, tmpPoint[2]);

                        sect.getLeadingStart(tmpPoint);
                        gl.vertex(tmpPoint[0], tmpPoint[1] + normalLength, tmpPoint[2]);
                        sect.getLeadingEnd(tmpPoint);
                        gl.vertex(tmpPoint[0], tmpPoint[1] + normalLength, tmpPoint[2]);
                        sect.getTrailingEnd(tmpPoint);
                        gl.vertex(tmpPoint[0], tmpPoint[1] + normalLength, tmpPoint[2]);
                        gl.end();

                        // draw arrow at the sector's segment
                        gl.color(0.0f, 0.0f, 1.0f, 1.0f);
                        // The arrow marks the start of the leading span, lifted like the quad.
                        // When there is no leading span, no arrow is drawn.
                        segment = sect.getLeadingSpan();

                        if (segment != null) {
                            segment.getStartPos(tmpPoint);
                            tmpPoint[1] += normalLength;
                            drawArrow(tmpPoint, false);
                        }

                        // draw connecting line to the first neighbouring sector
                        sect = sect.getChild(0);
                        if (sect != null) {
                            segment = sect.getLeadingSpan();
                            if (segment != null) {
                                segment.getStartPos(tmpPoint2);
                                tmpPoint2[1] += normalLength;
                                // Line mode is set only around the link, and fill mode is restored
                                // right after, so the next sector's quad is drawn filled.
                                gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);
                                gl.color(1.0f, 1.0f, 0.0f, 1.0f);
                                gl.pushMatrix();
                                gl.begin(GL.GL_LINES);
                                gl.vertex(tmpPoint[0], tmpPoint[1] + (normalLength / 2), tmpPoint[2]);
                                gl.vertex(tmpPoint2[0], tmpPoint2[1] + (normalLength / 2), tmpPoint2[2]);
                                gl.end();
                                gl.popMatrix();
                                gl.polygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
                            }
                        }

                        gl.popMatrix();
                    }
                }
                // Blending is switched off and texturing back on only when the list was non-null,
                // matching the changes made at the top of the block.
                gl.disable(GL.GL_BLEND);
                gl.enable(GL.GL_TEXTURE_2D);
            }
        }

        // render links
        if ((debugFlags & FLAG_SECTORS) > 0L) {
            List wpList;
            Waypoint wp;
            Waypoint subWP;

            // Draws orange lines from each visible waypoint to the waypoints it links to.
            gl.disable(GL.GL_TEXTURE_2D);
            gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);

            wpList = localeData.getWaypointList();
            if (wpList != null) {
                gl.color(1.0f, 0.7f, 0.0f, 1.0f);

                // All links share one GL_LINES batch. Each link adds exactly one start/end pair,
                // so the vertex count stays even.
                gl.begin(GL.GL_LINES);
                for (i = 0; i < wpList.size(); i++) {
                    wp = (Waypoint) wpList.get(i);
                    render = false;

                    if (playerMind.getCellID() == wp.getCellID()) {
                        render = true;
                    }
                    else {
                        for(v = 0; (v < cellIds.length) && (render == false); v++) {
                            if(cellIds[v] == wp.getCellID()) {
                                render = true;
                            }
                        }
                    }

                    // Only the source waypoint's cell is tested, so a line is drawn even when the
                    // linked waypoint lies outside the visible cells.
                    if(render) {
                        wp.getPosition(tmpPoint);
                        for (v = 0; v < wp.getLinkCount(); v++) {
                            subWP = wp.getLink(v);
                            subWP.getPosition(tmpPoint2);
                            // Both ends are raised 4 units so the lines sit just above the
                            // waypoint positions rather than in the floor.
                            gl.vertex(tmpPoint[0], tmpPoint[1] + 4.0f, tmpPoint[2]);
                            gl.vertex(tmpPoint2[0], tmpPoint2[1] + 4.0f, tmpPoint2[2]);
                        }
                    }
                }
                gl.end();
            }

            gl.enable(GL.GL_TEXTURE_2D);
        }

        if ((debugFlags & FLAG_NORMALS) > 0L) {
            // Normals are drawn only while RenderApi.enabled is true. Otherwise the block only
            // logs a message, once per frame for as long as the flag stays set.
            if (RenderApi.enabled) {
                // render geometry normals
                Cell c = localeData.cellList[playerMind.getCellID()];
                // The cell is the player's current cell, indexed by its id without a range check.
                Entity entity;
                Skin skin;
                float[] data;

                gl.disable(GL.GL_TEXTURE_2D);
                gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);
                gl.color(1.0f, 1.0f, 1.0f, 1.0f);
                gl.begin(GL.GL_LINES);

                // Only the regular faces are walked, 9 floats each. c.normal is indexed exactly
                // like c.vertex, one normal per vertex. Each vertex gets a line to vertex + 20 ×
                // normal, which is 20 units long when the normal is unit length.
                v = 0;
                for (i = 0; i < c.numRegFaces; i++) {
                    for (int k = 0; k < 9; k += 3) {
                        gl.vertex(c.vertex[v + k], c.vertex[v + k + 1], c.vertex[v + k + 2]);
                        gl.vertex(c.vertex[v + k] + (normalLength * c.normal[v + k]), c.vertex[v + k + 1]
                                + (normalLength * c.normal[v + k + 1]), c.vertex[v + k + 2]
                                + (normalLength * c.normal[v + k + 2]));
                    }

                    v += 9;
                }
                gl.end();

                // Entities without a skin are skipped. Each skinned entity is drawn in its own
                // local frame.
                for(i = 0; i < vect.size(); i++) {
                    entity = (Entity)vect.elementAt(i);

                    skin = entity.getSkin();

                    if(skin != null) {
                        entity.getPosition(entityPos);
                        entity.getRotation(entityRot);

                        gl.pushMatrix();
                        // The order is translate, then yaw about Y, then X, then Z, the same order
                        // drawBSPTree uses. The skin data is drawn in entity-local space under
                        // that transform.
                        gl.translate(entityPos[0], entityPos[1], entityPos[2]);
                        gl.rotate(entityRot[1], 0.0f, 1.0f, 0.0f);
                        gl.rotate(entityRot[0], 1.0f, 0.0f, 0.0f);
                        gl.rotate(entityRot[2], 0.0f, 0.0f, 1.0f);

                        gl.begin(GL.GL_LINES);
                        data = skin.interleavedArray;
                        // Skin data is interleaved at 8 floats per vertex. When supportsApi(1) is
                        // true, the normal sits at offsets 2 to 4 and the position at 5 to 7.
                        if(RenderApi.supportsApi(1)) {
                            for(v = 0; v < data.length; v += 8) {
                                gl.vertex(data[v + 5], data[v + 6], data[v + 7]);
                                gl.vertex(data[v + 5] + (normalLength * data[v + 2]), data[v + 6] + (normalLength * data[v + 3]), data[v + 7] + (normalLength * data[v + 4]));
                            }
                        } else {
                            // Otherwise the position is at offsets 0 to 2 and the normal at 3 to
                            // 5. Each line runs from the position 20 units along the normal.
                            for(v = 0; v < data.length; v += 8) {
                                gl.vertex(data[v], data[v + 1], data[v + 2]);
                                gl.vertex(data[v] + (normalLength * data[v + 3]), data[v + 1] + (normalLength * data[v + 4]), data[v + 2] + (normalLength * data[v + 5]));
                            }
                        }
                        gl.end();
                        gl.popMatrix();
                    }
                }
                gl.enable(GL.GL_TEXTURE_2D);
            } else {
                DebugLog.debugPrint("RenderDebug[render]: can not render normals since 'enableNormals' is false");
            }
        }
        
        if((debugFlags & FLAG_CELL_PORTAL_FACES) > 0L) {
        }

        // One pass covers three bits. FLAG_ENTITY_SOLIDS and FLAG_ENTITY_BOXES choose fill and/or
        // outline inside the draw methods, and FLAG_CELL_BOXES forces spheres.
        if ((debugFlags & FLAG_ENTITY_BOXES) > 0L || (debugFlags & FLAG_ENTITY_SOLIDS) > 0L || (debugFlags & FLAG_CELL_BOXES) > 0L) {
            for (i = 0; i < vect.size(); i++) {
                Entity item = (Entity) vect.elementAt(i);

                // With FLAG_CELL_BOXES, every entity draws as its sphere and the collision type is
                // ignored.
                if ((debugFlags & FLAG_CELL_BOXES) > 0L) {
                    drawEntitySphere(item);
                }
                else {
                    // Collision types 0 and 1 draw boxes tinted with colorA and colorB
                    // respectively. Type 2 draws a sphere, type 3 a cylinder, and type 4 its BSP
                    // tree or a box. Any other value is logged and the entity is skipped.
                    switch (item.getCollisionType()) {
                    case 0:
                        drawEntityBox(item, true);
                        break;
                    case 1:
                        drawEntityBox(item, false);
                        break;
                    case 2:
                        drawEntitySphere(item);
                        break;
                    case 3:
                        drawEntityCapsule(item);
                        break;
                    case 4:
                        if ((debugFlags & FLAG_LIGHTS) > 0L) {
                            BSPFlatTreeNode bspNode;

                            bspNode = item.getBSPTree();
                            drawBSPTree(item, bspNode);
                        }
                        else {
                            drawEntityBox(item, false);
                        }
                        break;
                    default:
                        DebugLog.warn("RenderDebug: INVALID collision type," + item.getCollisionType()
                                            + ", for entity " + item.getEntityName());
                    }
                }
            }
 
            
            // After the listed entities, objects attached to the player's skin contact points are
            // boxed too when their visible type is 1. They are cast to Entity and drawn even if
            // they are not in vect.
            Skin skin = playerMind.getSkin();
            ContactPoint cp;
            Entity attachEntity;
            
            if(skin != null) {
                for(i = 0; i < skin.getContactPointCount(); i++) {
                    cp = skin.getContactPoint(i);
                    
                    if(cp.attachedObject != null && cp.attachedObject.getVisibleObjectType() == 1) {
                        attachEntity = (Entity)cp.attachedObject;
                        
                        drawEntityBox(attachEntity, false);
                    }
                }
            }
            
        }

        // Either cell bit draws the player's cell bounds. A negative cell id skips the drawing
        // instead of indexing cellList.
        if (((debugFlags & FLAG_CELL_PORTALS) > 0L) || ((debugFlags & FLAG_CELL_LINKS) > 0L)) {
            if(playerMind.getCellID() >= 0) {
                drawCellBox(localeData.cellList[playerMind.getCellID()]);
            }
        }

        // Draws the current view frustum, rebuilt from the view transform's planes on each call.
        if ((debugFlags & FLAG_CONTACT_POINTS) > 0L) {
            drawPlayerBox();
        }

        // This restore runs whatever flags were set, so the next normal render sees texturing,
        // polygon mode and culling as texturesEnabled and wireframe dictate.
        if (this.texturesEnabled) {
            gl.enable(GL.GL_TEXTURE_2D);
        } else {
            gl.disable(GL.GL_TEXTURE_2D);
        }
        if (this.wireframe) {
            gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);
        } else {
            gl.polygonMode(GL.GL_FRONT, GL.GL_FILL);
            gl.enable(GL.GL_CULL_FACE);
            gl.cullFace(GL.GL_BACK);
        }

        // Blocks that switched to LEQUAL or tinted the color mostly reset them, but this makes the
        // end state certain.
        gl.depthFunc(GL.GL_LESS);
        gl.color(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Draws num as text only while the FLAG_CELL_NORMALS bit is set. The text is raised by yraise
     * and turned about Y by the angle from labelDirection between point and point2. The caller must
     * bracket the call with push/pop, because the matrix is changed here.
     */
    private final void drawIndexLabel(float[] point, float[] point2, int num, int yraise) {
        if((debugFlags & FLAG_CELL_NORMALS) > 0L) {
            gl.translate(point[0], point[1] + yraise, point[2]);

            // Only the yaw, rotVec[1], is applied, so the label turns about Y to face the render
            // position but stays upright.
            labelDirection.setBetween(point, point2);
            labelDirection.toAngles(rotVec);
            gl.rotate(rotVec[1], 0.0f, 1.0f, 0.0f);

            String disp = String.valueOf(num);
            // Centers the number using 8 units per character. For 123, the text "123" gives 3 × 8
            // / 2 = 12, so it is drawn from x = -12.
            int width = (disp.length() * 8) / 2;

            textRenderer.drawString(-width, 0, disp);
        }
    }

    /**
     * The client is stored on every call, even when type matches no case. Any other type value
     * leaves debugFlags unchanged. MODE_WAYPOINTS maps to FLAG_WAYPOINTS, MODE_PORTALS to
     * FLAG_SECTOR_LINKS and MODE_SECTORS to FLAG_WAYPOINT_LINKS.
     */
    void setOverlayFlag(int type, boolean flag, TerrainSource client) {
        this.client = client;

        switch (type) {
        case MODE_WAYPOINTS:
            if (flag) {
                debugFlags |= FLAG_WAYPOINTS;
            } else {
                debugFlags &= ~FLAG_WAYPOINTS;
            }
            break;

        case MODE_PORTALS:
            if (flag) {
                debugFlags |= FLAG_SECTOR_LINKS;
            } else {
                debugFlags &= ~FLAG_SECTOR_LINKS;
            }
            break;

        case MODE_SECTORS:
            if (flag) {
                debugFlags |= FLAG_WAYPOINT_LINKS;
            } else {
                debugFlags &= ~FLAG_WAYPOINT_LINKS;
            }
            break;
        }
    }

    /**
     * flag may combine several bits. For example, FLAG_LIGHTS | FLAG_LIGHT_RANGES is 64 + 128 =
     * 192, and this sets or clears both at once, leaving every other bit as it was.
     */
    void setFlagBits(long flag, boolean set) {
        if (set) {
            debugFlags |= flag;
        } else {
            debugFlags &= ~flag;
        }
    }

    /**
     * A null tree draws nothing. A null entity draws the tree in the current space, without the
     * entity's translation and rotation. The push/pop keeps the entity transform from reaching
     * later draws.
     */
    void drawBSPTree(Entity e, BSPFlatTreeNode bspNode) {
        if (bspNode == null) {
            return;
        }

        gl.pushMatrix();

        // if bsp tree belongs to an entity set its position and rotation before drawing the shadow for the bsp tree
        if(e != null) {
            e.getPosition(entityPos);
            e.getRotation(entityRot);

            gl.translate(entityPos[0], entityPos[1], entityPos[2]);
            gl.rotate(entityRot[1], 0.0f, 1.0f, 0.0f);
            gl.rotate(entityRot[0], 1.0f, 0.0f, 0.0f);
            gl.rotate(entityRot[2], 0.0f, 0.0f, 1.0f);
        }

        int nNode, nPoly, index;
        // reg is one flat float array. vertexIndex[node][poly] gives the index of the first of 9
        // consecutive floats, three xyz vertices, for that triangle.
        float[] reg = bspNode.vertex;

        // draw shadow portion of bsp tree
        gl.disable(GL.GL_TEXTURE_2D);
        gl.enable(GL.GL_BLEND);
        gl.polygonMode(GL.GL_FRONT, GL.GL_FILL);
        // First pass: translucent green fill of every triangle in every node.
        gl.begin(GL.GL_TRIANGLES);
            gl.color(0.2f, 1.0f, 0.2f, 0.2f);
            for (nNode = 0; nNode < bspNode.nodeCount; nNode++) {
                for (nPoly = 0; nPoly < bspNode.nPolys[nNode]; nPoly++) {
                    // get index into interleaved array for 1st vertex
                    index = bspNode.vertexIndex[nNode][nPoly];
                    // X, Y and Z values
                    gl.vertex(reg[index], reg[index + 1], reg[index + 2]);
                    gl.vertex(reg[index + 3], reg[index + 4], reg[index + 5]);
                    gl.vertex(reg[index + 6], reg[index + 7], reg[index + 8]);
                }
            }
        gl.end();
        //draw non-shadow portion of bsp tree
        gl.enable(GL.GL_POLYGON_OFFSET_LINE);
        gl.polygonOffset(-1.0f, -1.0f);
        gl.depthFunc(GL.LEQUAL);
        gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);

        gl.begin(GL.GL_TRIANGLES);
            gl.color(1.0f, 1.0f, 1.0f, 1.0f);
            for (nNode = 0; nNode < bspNode.nodeCount; nNode++) {
                for (nPoly = 0; nPoly < bspNode.nPolys[nNode]; nPoly++) {
                    // get index into interleaved array for 1st vertex
                    index = bspNode.vertexIndex[nNode][nPoly];
                    // X, Y and Z values
                    gl.vertex(reg[index], reg[index + 1], reg[index + 2]);
                    gl.vertex(reg[index + 3], reg[index + 4], reg[index + 5]);
                    gl.vertex(reg[index + 6], reg[index + 7], reg[index + 8]);
                }
            }
        gl.end();
        // Blending, depth function and line offset are all reset before the pop, so later draws
        // are unaffected.
        gl.disable(GL.GL_BLEND);
        gl.depthFunc(GL.GL_LESS);
        gl.disable(GL.GL_POLYGON_OFFSET_LINE);

        gl.popMatrix();
    }

    /**
     * A flag of 0 maps to FLAG_CELL_FACES and 1 to FLAG_BSP_TREE. Any other byte value changes
     * nothing.
     */
    void setCellFlag(boolean set, byte flag) {
        if (set) {
            switch(flag) {
            case 0:
                debugFlags |= FLAG_CELL_FACES;
                break;
            case 1:
                debugFlags |= FLAG_BSP_TREE;
                break;
            }
        } else {
            switch (flag) {
            case 0:
                debugFlags &= ~FLAG_CELL_FACES;
                break;
            case 1:
                debugFlags &= ~FLAG_BSP_TREE;
                break;
            }
        }
    }

    /**
     * Each boolean argument sets or clears its bit together with the boolean drawCellBox reads.
     * linkFlag drives the outline and portalFlag drives the translucent solid box.
     */
    void setCellFlags(boolean linkFlag, boolean portalFlag) {
        if (linkFlag) {
            debugFlags |= FLAG_CELL_LINKS;
            cellOverlay = true;
        } else {
            debugFlags &= ~FLAG_CELL_LINKS;
            cellOverlay = false;
        }
        if (portalFlag) {
            debugFlags |= FLAG_CELL_PORTALS;
            cellBoxes = true;
        } else {
            debugFlags &= ~FLAG_CELL_PORTALS;
            cellBoxes = false;
        }
    }

    /**
     * Draws the eight cubeVerts corners as six quads: first a translucent green fill, then white
     * outlines pulled forward by a polygon offset.
     */
    private void drawWorldBox() {
        gl.disable(GL.GL_TEXTURE_2D);
        gl.enable(GL.GL_BLEND);
        gl.polygonMode(GL.GL_FRONT, GL.GL_FILL);
        gl.begin(GL.GL_QUADS);
        gl.color(0.2f, 1.0f, 0.2f, 0.2f);

        // The six faces use corner groups (0,1,2,3), (0,3,7,4), (1,5,6,2), (4,7,6,5), (3,2,6,7)
        // and (0,4,5,1). cubeVerts must use that corner numbering for the quads to close into a
        // box.
        gl.vertex(cubeVerts[0][0], cubeVerts[0][1], cubeVerts[0][2]);
        gl.vertex(cubeVerts[1][0], cubeVerts[1][1], cubeVerts[1][2]);
        gl.vertex(cubeVerts[2][0], cubeVerts[2][1], cubeVerts[2][2]);
        gl.vertex(cubeVerts[3][0], cubeVerts[3][1], cubeVerts[3][2]);

        gl.vertex(cubeVerts[0][0], cubeVerts[0][1], cubeVerts[0][2]);
        gl.vertex(cubeVerts[3][0], cubeVerts[3][1], cubeVerts[3][2]);
        gl.vertex(cubeVerts[7][0], cubeVerts[7][1], cubeVerts[7][2]);
        gl.vertex(cubeVerts[4][0], cubeVerts[4][1], cubeVerts[4][2]);

        gl.vertex(cubeVerts[1][0], cubeVerts[1][1], cubeVerts[1][2]);
        gl.vertex(cubeVerts[5][0], cubeVerts[5][1], cubeVerts[5][2]);
        gl.vertex(cubeVerts[6][0], cubeVerts[6][1], cubeVerts[6][2]);
        gl.vertex(cubeVerts[2][0], cubeVerts[2][1], cubeVerts[2][2]);

        gl.vertex(cubeVerts[4][0], cubeVerts[4][1], cubeVerts[4][2]);
        gl.vertex(cubeVerts[7][0], cubeVerts[7][1], cubeVerts[7][2]);
        gl.vertex(cubeVerts[6][0], cubeVerts[6][1], cubeVerts[6][2]);
        gl.vertex(cubeVerts[5][0], cubeVerts[5][1], cubeVerts[5][2]);

        gl.vertex(cubeVerts[3][0], cubeVerts[3][1], cubeVerts[3][2]);
        gl.vertex(cubeVerts[2][0], cubeVerts[2][1], cubeVerts[2][2]);
        gl.vertex(cubeVerts[6][0], cubeVerts[6][1], cubeVerts[6][2]);
        gl.vertex(cubeVerts[7][0], cubeVerts[7][1], cubeVerts[7][2]);

        gl.vertex(cubeVerts[0][0], cubeVerts[0][1], cubeVerts[0][2]);
        gl.vertex(cubeVerts[4][0], cubeVerts[4][1], cubeVerts[4][2]);
        gl.vertex(cubeVerts[5][0], cubeVerts[5][1], cubeVerts[5][2]);
        gl.vertex(cubeVerts[1][0], cubeVerts[1][1], cubeVerts[1][2]);

        gl.end();

        // Blending is turned off before the outline pass so the lines draw opaque white.
        gl.disable(GL.GL_BLEND);

        gl.disable(GL.GL_TEXTURE_2D);
        gl.enable(GL.GL_POLYGON_OFFSET_LINE);
        gl.polygonOffset(-1.0f, -1.0f);
        gl.depthFunc(GL.LEQUAL);
        gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);

        gl.begin(GL.GL_QUADS);
        gl.color(1.0f, 1.0f, 1.0f, 1.0f);

        gl.vertex(cubeVerts[0][0], cubeVerts[0][1], cubeVerts[0][2]);
        gl.vertex(cubeVerts[1][0], cubeVerts[1][1], cubeVerts[1][2]);
        gl.vertex(cubeVerts[2][0], cubeVerts[2][1], cubeVerts[2][2]);
        gl.vertex(cubeVerts[3][0], cubeVerts[3][1], cubeVerts[3][2]);
        gl.vertex(cubeVerts[0][0], cubeVerts[0][1], cubeVerts[0][2]);
        gl.vertex(cubeVerts[3][0], cubeVerts[3][1], cubeVerts[3][2]);
        gl.vertex(cubeVerts[7][0], cubeVerts[7][1], cubeVerts[7][2]);
        gl.vertex(cubeVerts[4][0], cubeVerts[4][1], cubeVerts[4][2]);
        gl.vertex(cubeVerts[1][0], cubeVerts[1][1], cubeVerts[1][2]);
        gl.vertex(cubeVerts[5][0], cubeVerts[5][1], cubeVerts[5][2]);
        gl.vertex(cubeVerts[6][0], cubeVerts[6][1], cubeVerts[6][2]);
        gl.vertex(cubeVerts[2][0], cubeVerts[2][1], cubeVerts[2][2]);
        gl.vertex(cubeVerts[4][0], cubeVerts[4][1], cubeVerts[4][2]);
        gl.vertex(cubeVerts[7][0], cubeVerts[7][1], cubeVerts[7][2]);
        gl.vertex(cubeVerts[6][0], cubeVerts[6][1], cubeVerts[6][2]);
        gl.vertex(cubeVerts[5][0], cubeVerts[5][1], cubeVerts[5][2]);
        gl.vertex(cubeVerts[3][0], cubeVerts[3][1], cubeVerts[3][2]);
        gl.vertex(cubeVerts[2][0], cubeVerts[2][1], cubeVerts[2][2]);
        gl.vertex(cubeVerts[6][0], cubeVerts[6][1], cubeVerts[6][2]);
        gl.vertex(cubeVerts[7][0], cubeVerts[7][1], cubeVerts[7][2]);
        gl.vertex(cubeVerts[0][0], cubeVerts[0][1], cubeVerts[0][2]);
        gl.vertex(cubeVerts[4][0], cubeVerts[4][1], cubeVerts[4][2]);
        gl.vertex(cubeVerts[5][0], cubeVerts[5][1], cubeVerts[5][2]);
        gl.vertex(cubeVerts[1][0], cubeVerts[1][1], cubeVerts[1][2]);

        gl.end();

        // Restores the default depth test and removes the line offset that the outline pass
        // needed.
        gl.depthFunc(GL.GL_LESS);
        gl.disable(GL.GL_POLYGON_OFFSET_LINE);
    }

    /**
     * A null entity is ignored. No matrix transform is applied here, so the corners from
     * getBBVertices are drawn as given, in the current model-view space, using the same six corner
     * groups as drawWorldBox.
     */
    private void drawEntityBox(Entity e, boolean navObj) {
        if (e == null) {
            return;
        }

        e.getPosition(entityPos);
        e.getRotation(entityRot);
        e.getBoundingBox(boundingBox);

        e.getBBVertices(this.entityBoxVerts);

        // Translucent fill pass, drawn only with FLAG_ENTITY_SOLIDS.
        if ((debugFlags & FLAG_ENTITY_SOLIDS) > 0L) {
            gl.disable(GL.GL_TEXTURE_2D);
            gl.enable(GL.GL_BLEND);
            gl.polygonMode(GL.GL_FRONT, GL.GL_FILL);
            gl.begin(GL.GL_QUADS);
            // navObj, true only for collision type 0, chooses colorA. Every other caller gets
            // colorB.
            if (navObj) {
                gl.color(this.colorA[0], this.colorA[1], this.colorA[2], this.colorA[3]);
            } else {
                gl.color(this.colorB[0], this.colorB[1], this.colorB[2], this.colorB[3]);
            }
            gl.vertex(entityBoxVerts[0][0], entityBoxVerts[0][1], entityBoxVerts[0][2]);
            gl.vertex(entityBoxVerts[1][0], entityBoxVerts[1][1], entityBoxVerts[1][2]);
            gl.vertex(entityBoxVerts[2][0], entityBoxVerts[2][1], entityBoxVerts[2][2]);
            gl.vertex(entityBoxVerts[3][0], entityBoxVerts[3][1], entityBoxVerts[3][2]);
            gl.vertex(entityBoxVerts[0][0], entityBoxVerts[0][1], entityBoxVerts[0][2]);
            gl.vertex(entityBoxVerts[3][0], entityBoxVerts[3][1], entityBoxVerts[3][2]);
            gl.vertex(entityBoxVerts[7][0], entityBoxVerts[7][1], entityBoxVerts[7][2]);
            gl.vertex(entityBoxVerts[4][0], entityBoxVerts[4][1], entityBoxVerts[4][2]);
            gl.vertex(entityBoxVerts[1][0], entityBoxVerts[1][1], entityBoxVerts[1][2]);
            gl.vertex(entityBoxVerts[5][0], entityBoxVerts[5][1], entityBoxVerts[5][2]);
            gl.vertex(entityBoxVerts[6][0], entityBoxVerts[6][1], entityBoxVerts[6][2]);
            gl.vertex(entityBoxVerts[2][0], entityBoxVerts[2][1], entityBoxVerts[2][2]);
            gl.vertex(entityBoxVerts[4][0], entityBoxVerts[4][1], entityBoxVerts[4][2]);
            gl.vertex(entityBoxVerts[7][0], entityBoxVerts[7][1], entityBoxVerts[7][2]);
            gl.vertex(entityBoxVerts[6][0], entityBoxVerts[6][1], entityBoxVerts[6][2]);
            gl.vertex(entityBoxVerts[5][0], entityBoxVerts[5][1], entityBoxVerts[5][2]);
            gl.vertex(entityBoxVerts[3][0], entityBoxVerts[3][1], entityBoxVerts[3][2]);
            gl.vertex(entityBoxVerts[2][0], entityBoxVerts[2][1], entityBoxVerts[2][2]);
            gl.vertex(entityBoxVerts[6][0], entityBoxVerts[6][1], entityBoxVerts[6][2]);
            gl.vertex(entityBoxVerts[7][0], entityBoxVerts[7][1], entityBoxVerts[7][2]);
            gl.vertex(entityBoxVerts[0][0], entityBoxVerts[0][1], entityBoxVerts[0][2]);
            gl.vertex(entityBoxVerts[4][0], entityBoxVerts[4][1], entityBoxVerts[4][2]);
            gl.vertex(entityBoxVerts[5][0], entityBoxVerts[5][1], entityBoxVerts[5][2]);
            gl.vertex(entityBoxVerts[1][0], entityBoxVerts[1][1], entityBoxVerts[1][2]);
            gl.end();
            gl.disable(GL.GL_BLEND);
        }
        // White outline pass, drawn only with FLAG_ENTITY_BOXES. It uses the same polygon offset
        // and LEQUAL test as the other outlines and undoes both afterwards.
        if ((debugFlags & FLAG_ENTITY_BOXES) > 0L) {
            gl.disable(GL.GL_TEXTURE_2D);
            gl.enable(GL.GL_POLYGON_OFFSET_LINE);
            gl.polygonOffset(-1.0f, -1.0f);
            gl.depthFunc(GL.LEQUAL);
            gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);
            gl.begin(GL.GL_QUADS);
            gl.color(1.0f, 1.0f, 1.0f, 1.0f);
            gl.vertex(entityBoxVerts[0][0], entityBoxVerts[0][1], entityBoxVerts[0][2]);
            gl.vertex(entityBoxVerts[1][0], entityBoxVerts[1][1], entityBoxVerts[1][2]);
            gl.vertex(entityBoxVerts[2][0], entityBoxVerts[2][1], entityBoxVerts[2][2]);
            gl.vertex(entityBoxVerts[3][0], entityBoxVerts[3][1], entityBoxVerts[3][2]);
            gl.vertex(entityBoxVerts[0][0], entityBoxVerts[0][1], entityBoxVerts[0][2]);
            gl.vertex(entityBoxVerts[3][0], entityBoxVerts[3][1], entityBoxVerts[3][2]);
            gl.vertex(entityBoxVerts[7][0], entityBoxVerts[7][1], entityBoxVerts[7][2]);
            gl.vertex(entityBoxVerts[4][0], entityBoxVerts[4][1], entityBoxVerts[4][2]);
            gl.vertex(entityBoxVerts[1][0], entityBoxVerts[1][1], entityBoxVerts[1][2]);
            gl.vertex(entityBoxVerts[5][0], entityBoxVerts[5][1], entityBoxVerts[5][2]);
            gl.vertex(entityBoxVerts[6][0], entityBoxVerts[6][1], entityBoxVerts[6][2]);
            gl.vertex(entityBoxVerts[2][0], entityBoxVerts[2][1], entityBoxVerts[2][2]);
            gl.vertex(entityBoxVerts[4][0], entityBoxVerts[4][1], entityBoxVerts[4][2]);
            gl.vertex(entityBoxVerts[7][0], entityBoxVerts[7][1], entityBoxVerts[7][2]);
            gl.vertex(entityBoxVerts[6][0], entityBoxVerts[6][1], entityBoxVerts[6][2]);
            gl.vertex(entityBoxVerts[5][0], entityBoxVerts[5][1], entityBoxVerts[5][2]);
            gl.vertex(entityBoxVerts[3][0], entityBoxVerts[3][1], entityBoxVerts[3][2]);
            gl.vertex(entityBoxVerts[2][0], entityBoxVerts[2][1], entityBoxVerts[2][2]);
            gl.vertex(entityBoxVerts[6][0], entityBoxVerts[6][1], entityBoxVerts[6][2]);
            gl.vertex(entityBoxVerts[7][0], entityBoxVerts[7][1], entityBoxVerts[7][2]);
            gl.vertex(entityBoxVerts[0][0], entityBoxVerts[0][1], entityBoxVerts[0][2]);
            gl.vertex(entityBoxVerts[4][0], entityBoxVerts[4][1], entityBoxVerts[4][2]);
            gl.vertex(entityBoxVerts[5][0], entityBoxVerts[5][1], entityBoxVerts[5][2]);
            gl.vertex(entityBoxVerts[1][0], entityBoxVerts[1][1], entityBoxVerts[1][2]);
            gl.end();
            gl.depthFunc(GL.GL_LESS);
            gl.disable(GL.GL_POLYGON_OFFSET_LINE);
        }
    }

    /**
     * Draws the axis-aligned bounds xl..xr, yb..yt, zf..zb of one cell. Which parts appear depends
     * on cellBoxes and cellOverlay, not on debugFlags.
     */
    private void drawCellBox(Cell mainCell) {
        if (cellBoxes) {
            gl.disable(GL.GL_TEXTURE_2D);
            gl.enable(GL.GL_BLEND);
            // Culling is off and both faces are filled, so the box stays visible while the camera
            // is inside the cell.
            gl.disable(GL.GL_CULL_FACE);
            gl.polygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
            gl.begin(GL.GL_QUADS);
            gl.color(0.2f, 0.2f, 1.0f, 0.2f);

            gl.vertex(mainCell.xl, mainCell.yb, mainCell.zf);
            gl.vertex(mainCell.xr, mainCell.yb, mainCell.zf);
            gl.vertex(mainCell.xr, mainCell.yt, mainCell.zf);
            gl.vertex(mainCell.xl, mainCell.yt, mainCell.zf);
            gl.vertex(mainCell.xl, mainCell.yb, mainCell.zf);
            gl.vertex(mainCell.xl, mainCell.yt, mainCell.zf);
            gl.vertex(mainCell.xl, mainCell.yt, mainCell.zb);
            gl.vertex(mainCell.xl, mainCell.yb, mainCell.zb);
            gl.vertex(mainCell.xr, mainCell.yb, mainCell.zf);
            gl.vertex(mainCell.xr, mainCell.yb, mainCell.zb);
            gl.vertex(mainCell.xr, mainCell.yt, mainCell.zb);
            gl.vertex(mainCell.xr, mainCell.yt, mainCell.zf);
            gl.vertex(mainCell.xl, mainCell.yb, mainCell.zb);
            gl.vertex(mainCell.xl, mainCell.yt, mainCell.zb);
            gl.vertex(mainCell.xr, mainCell.yt, mainCell.zb);
            gl.vertex(mainCell.xr, mainCell.yb, mainCell.zb);
            gl.vertex(mainCell.xl, mainCell.yt, mainCell.zf);
            gl.vertex(mainCell.xr, mainCell.yt, mainCell.zf);
            gl.vertex(mainCell.xr, mainCell.yt, mainCell.zb);
            gl.vertex(mainCell.xl, mainCell.yt, mainCell.zb);
            gl.vertex(mainCell.xl, mainCell.yb, mainCell.zf);
            gl.vertex(mainCell.xl, mainCell.yb, mainCell.zb);
            gl.vertex(mainCell.xr, mainCell.yb, mainCell.zb);
            gl.vertex(mainCell.xr, mainCell.yb, mainCell.zf);

            gl.end();
            // Restores front-only fill and back-face culling after the solid box.
            gl.polygonMode(GL.GL_FRONT, GL.GL_FILL);
            gl.enable(GL.GL_CULL_FACE);
            gl.disable(GL.GL_BLEND);
        }

        // The outline pass emits four quads: the zf face, the xl face, the xr face and the zb
        // face. No top or bottom outline is drawn.
        if (cellOverlay) {
            gl.disable(GL.GL_TEXTURE_2D);
            gl.enable(GL.GL_POLYGON_OFFSET_LINE);
            gl.polygonOffset(-1.0f, -1.0f);
            gl.depthFunc(GL.LEQUAL);
            gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);

            gl.begin(GL.GL_QUADS);
            gl.color(1.0f, 1.0f, 1.0f, 1.0f);
            gl.vertex(mainCell.xl, mainCell.yb, mainCell.zf);
            gl.vertex(mainCell.xr, mainCell.yb, mainCell.zf);
            gl.vertex(mainCell.xr, mainCell.yt, mainCell.zf);
            gl.vertex(mainCell.xl, mainCell.yt, mainCell.zf);
            gl.vertex(mainCell.xl, mainCell.yb, mainCell.zf);
            gl.vertex(mainCell.xl, mainCell.yt, mainCell.zf);
            gl.vertex(mainCell.xl, mainCell.yt, mainCell.zb);
            gl.vertex(mainCell.xl, mainCell.yb, mainCell.zb);
            gl.vertex(mainCell.xr, mainCell.yb, mainCell.zf);
            gl.vertex(mainCell.xr, mainCell.yb, mainCell.zb);
            gl.vertex(mainCell.xr, mainCell.yt, mainCell.zb);
            gl.vertex(mainCell.xr, mainCell.yt, mainCell.zf);
            gl.vertex(mainCell.xl, mainCell.yb, mainCell.zb);
            gl.vertex(mainCell.xl, mainCell.yt, mainCell.zb);
            gl.vertex(mainCell.xr, mainCell.yt, mainCell.zb);
            gl.vertex(mainCell.xr, mainCell.yb, mainCell.zb);

            gl.end();
            gl.depthFunc(GL.GL_LESS);
            gl.disable(GL.GL_POLYGON_OFFSET_LINE);
        }

    }

    /**
     * Draws the side wall of an open cylinder around the Y axis, from y = 0 to y = height with
     * radius width. Each angular step adds one quad made of two triangles. No end caps are drawn.
     */
    private void drawCylinder(int width, int height) {
        float xr, zr;
        float xr2 = 0;
        float zr2 = 0, xinc;
        float x;

        xr2 = 0;
        zr2 = 0;
        // The step is PI/10, about 20 steps per turn. The float sum decides where the last loop
        // angle lands near 2π, and the closing quad after the loop joins that last point back to
        // angle zero.
        xinc = (float)(Math.PI / 10);

        gl.begin(GL.GL_TRIANGLES);
        for (x = 0; x <= (Math.PI * 2); x += xinc) {
            xr = (float)(width * Math.sin(x));
            zr = (float)(width * Math.cos(x));

            // The first angle only records the starting point: at x = 0 it is (0, width). With
            // width 16, the next point is (4.94, 15.22) and the first quad spans the two. A width
            // of 0 leaves every point at the origin, so every step is skipped.
            if(xr2 == 0 && zr2 == 0) {
                xr2 = xr;
                zr2 = zr;
                continue;
            }

            // Two triangles per step: the lower one from the previous and current base points up
            // to the current top, and the upper one from the current top through the previous top
            // back to the previous base.
            gl.vertex(xr2, 0.0f, zr2);
            gl.vertex(xr, 0.0f, zr);
            gl.vertex(xr, 0.0f + height, zr);
            gl.vertex(xr, 0.0f + height, zr);
            gl.vertex(xr2, 0.0f + height, zr2);
            gl.vertex(xr2, 0.0f, zr2);

            xr2 = xr;
            zr2 = zr;
        }

        // close the ring at angle zero
        xr = (float)(width * Math.sin(0.0));
        zr = (float)(width * Math.cos(0.0));

        // The closing quad joins the last loop point to the angle-zero point, so the ring has no
        // gap.
        gl.vertex(xr2, 0.0f, zr2);
        gl.vertex(xr, 0.0f, zr);
        gl.vertex(xr, 0.0f + height, zr);
        gl.vertex(xr, 0.0f + height, zr);
        gl.vertex(xr2, 0.0f + height, zr2);
        gl.vertex(xr2, 0.0f, zr2);
        gl.end();
    }

    /**
     * A null entity is ignored. The capsule is drawn as an open cylinder from the entity's floor
     * to its ceiling.
     */
    private void drawEntityCapsule(Entity entity) {
        if(entity == null) {
            return;
        }

        entity.getPosition(entityPos);
        int radius, floor, ceiling;

        // The base sits halfHeight below the position, and the height is halfHeight plus the
        // ceiling. With y 100, halfHeight 40 and ceiling 40, the cylinder runs from y 60 and is 80
        // tall. A crouched entity uses eye level instead, so eye level 20 gives a height of 60.
        floor = entity.getHalfHeight();
        ceiling = entity.getCeiling();
        if(entity.isCrouched()) {
            ceiling = entity.getEyeLevel();
        }
        radius = entity.getRadius();

        gl.pushMatrix();
        // The translation puts the cylinder base at the entity's feet. The pop at the end removes
        // it.
        gl.translate(entityPos[0], (entityPos[1] - floor), entityPos[2]);

        // draw shadow portion of capsule
        if ((debugFlags & FLAG_ENTITY_SOLIDS) > 0L) {
            // Culling is off so the inner walls of the cylinder show through the translucent fill.
            // It is turned back on after the draw.
            gl.disable(GL.GL_CULL_FACE);
            gl.disable(GL.GL_TEXTURE_2D);
            gl.enable(GL.GL_BLEND);
            gl.polygonMode(GL.GL_FRONT, GL.GL_FILL);
            gl.color(0.2f, 1.0f, 0.2f, 0.2f);
            drawCylinder(radius, (floor + ceiling));
            gl.enable(GL.GL_CULL_FACE);
        }

        // draw wireframe portion of capsule
        if ((debugFlags & FLAG_ENTITY_BOXES) > 0L) {
            // Outlines are white at 0.3 alpha, with blending, so the lines stay faint. Every state
            // change is undone before the pop.
            gl.enable(GL.GL_BLEND);
            gl.disable(GL.GL_TEXTURE_2D);
            gl.enable(GL.GL_POLYGON_OFFSET_LINE);
            gl.polygonOffset(-1.0f, -1.0f);
            gl.depthFunc(GL.LEQUAL);
            gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);
            gl.disable(GL.GL_CULL_FACE);

            gl.color(1.0f, 1.0f, 1.0f, 0.3f);
            drawCylinder(radius, (floor + ceiling));

            gl.depthFunc(GL.GL_LESS);
            gl.disable(GL.GL_POLYGON_OFFSET_LINE);
            gl.disable(GL.GL_BLEND);
            gl.enable(GL.GL_CULL_FACE);
        }

        gl.popMatrix();
    }

    /**
     * A null entity is ignored. Fill and outline passes are chosen by FLAG_ENTITY_SOLIDS and
     * FLAG_ENTITY_BOXES, as for boxes.
     */
    private void drawEntitySphere(Entity entity) {
        if(entity == null) {
            return;
        }

        entity.getPosition(entityPos);

        // The fixed sphere mesh has a radius of about 50 units. A sphere radius of 25 gives scale
        // 0.5.
        float scale = entity.getSphereRadius() / 50.0f;

        gl.pushMatrix();
        gl.translate(entityPos[0], entityPos[1], entityPos[2]);
        gl.scale(scale, scale, scale);

        // draw shadow portion of sphere
        if ((debugFlags & FLAG_ENTITY_SOLIDS) > 0L) {
            gl.disable(GL.GL_TEXTURE_2D);
            gl.enable(GL.GL_BLEND);
            gl.polygonMode(GL.GL_FRONT, GL.GL_FILL);
            gl.color(0.2f, 1.0f, 0.2f, 0.2f);
            drawSphere();
        }

        // draw wireframe portion of sphere
        if ((debugFlags & FLAG_ENTITY_BOXES) > 0L) {
            gl.enable(GL.GL_BLEND);
            gl.disable(GL.GL_TEXTURE_2D);
            gl.enable(GL.GL_POLYGON_OFFSET_LINE);
            gl.polygonOffset(-1.0f, -1.0f);
            gl.depthFunc(GL.LEQUAL);
            gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);

            gl.color(1.0f, 1.0f, 1.0f, 0.4f);
            drawSphere();

            gl.depthFunc(GL.GL_LESS);
            gl.disable(GL.GL_POLYGON_OFFSET_LINE);
            // Blending is turned off again, since the outline pass enabled it.
            gl.disable(GL.GL_BLEND);
        }

        gl.popMatrix();
    }

    /**
     * Rebuilds the eight frustum corners from the view's planes, then draws the faces between
     * them, first as a translucent fill and then as white outlines. Both passes work with culling
     * off and both faces visible, and the method re-enables culling afterwards.
     */
    private void drawPlayerBox() {
        // Six planes, indexed 0 to 5, each read as [a, b, c, d]. updateFrustum reads all six.
        float[][] frustumPlanes = game.getView().getTransform().getFrustumPlanes();
        updateFrustum(frustumPlanes);

        gl.pushMatrix();
        // draw the corners where the frustum planes meet
        gl.disable(GL.GL_TEXTURE_2D);
        gl.enable(GL.GL_BLEND);
        gl.disable(GL.GL_CULL_FACE);
        gl.polygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);

        // Filled pass: four quads built from the cached corners.
        gl.begin(GL.GL_QUADS);
        gl.color(0.2f, 0.2f, 1.0f, 0.2f);

        gl.vertex(cornerNearLeftTop[0], cornerNearLeftTop[1], cornerNearLeftTop[2]);
        gl.vertex(cornerNearRightTop[0], cornerNearRightTop[1], cornerNearRightTop[2]);
        gl.vertex(cornerNearRightBottom[0], cornerNearRightBottom[1], cornerNearRightBottom[2]);
        gl.vertex(cornerNearLeftBottom[0], cornerNearLeftBottom[1], cornerNearLeftBottom[2]);

        gl.vertex(cornerFarLeftTop[0], cornerFarLeftTop[1], cornerFarLeftTop[2]);
        gl.vertex(cornerFarRightBottom[0], cornerFarRightBottom[1], cornerFarRightBottom[2]);
        gl.vertex(cornerFarRightTop[0], cornerFarRightTop[1], cornerFarRightTop[2]);
        gl.vertex(cornerFarLeftBottom[0], cornerFarLeftBottom[1], cornerFarLeftBottom[2]);

        gl.vertex(cornerFarLeftTop[0], cornerFarLeftTop[1], cornerFarLeftTop[2]);
        gl.vertex(cornerNearLeftTop[0], cornerNearLeftTop[1], cornerNearLeftTop[2]);
        gl.vertex(cornerNearLeftBottom[0], cornerNearLeftBottom[1], cornerNearLeftBottom[2]);
        gl.vertex(cornerFarRightBottom[0], cornerFarRightBottom[1], cornerFarRightBottom[2]);

        gl.vertex(cornerFarLeftBottom[0], cornerFarLeftBottom[1], cornerFarLeftBottom[2]);
        gl.vertex(cornerFarRightTop[0], cornerFarRightTop[1], cornerFarRightTop[2]);
        gl.vertex(cornerNearRightBottom[0], cornerNearRightBottom[1], cornerNearRightBottom[2]);
        gl.vertex(cornerNearRightTop[0], cornerNearRightTop[1], cornerNearRightTop[2]);

        gl.end();
        gl.disable(GL.GL_BLEND);

        gl.enable(GL.GL_POLYGON_OFFSET_LINE);
        gl.polygonOffset(-1.0f, -1.0f);
        gl.depthFunc(GL.LEQUAL);
        // Outlines are drawn on both faces so they show from inside the frustum as well as
        // outside.
        gl.polygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);

        gl.begin(GL.GL_QUADS);
        gl.color(1.0f, 1.0f, 1.0f, 1.0f);

        gl.vertex(cornerNearLeftTop[0], cornerNearLeftTop[1], cornerNearLeftTop[2]);
        gl.vertex(cornerNearRightTop[0], cornerNearRightTop[1], cornerNearRightTop[2]);
        gl.vertex(cornerNearRightBottom[0], cornerNearRightBottom[1], cornerNearRightBottom[2]);
        gl.vertex(cornerNearLeftBottom[0], cornerNearLeftBottom[1], cornerNearLeftBottom[2]);

        gl.vertex(cornerFarLeftTop[0], cornerFarLeftTop[1], cornerFarLeftTop[2]);
        gl.vertex(cornerFarRightBottom[0], cornerFarRightBottom[1], cornerFarRightBottom[2]);
        gl.vertex(cornerFarRightTop[0], cornerFarRightTop[1], cornerFarRightTop[2]);
        gl.vertex(cornerFarLeftBottom[0], cornerFarLeftBottom[1], cornerFarLeftBottom[2]);

        gl.vertex(cornerFarLeftTop[0], cornerFarLeftTop[1], cornerFarLeftTop[2]);
        gl.vertex(cornerNearLeftTop[0], cornerNearLeftTop[1], cornerNearLeftTop[2]);
        gl.vertex(cornerNearLeftBottom[0], cornerNearLeftBottom[1], cornerNearLeftBottom[2]);
        gl.vertex(cornerFarRightBottom[0], cornerFarRightBottom[1], cornerFarRightBottom[2]);

        gl.vertex(cornerFarLeftBottom[0], cornerFarLeftBottom[1], cornerFarLeftBottom[2]);
        gl.vertex(cornerFarRightTop[0], cornerFarRightTop[1], cornerFarRightTop[2]);
        gl.vertex(cornerNearRightBottom[0], cornerNearRightBottom[1], cornerNearRightBottom[2]);
        gl.vertex(cornerNearRightTop[0], cornerNearRightTop[1], cornerNearRightTop[2]);
        gl.vertex(cornerFarLeftBottom[0], cornerFarLeftBottom[1], cornerFarLeftBottom[2]);

        gl.end();

        // Resets line offset, polygon mode and culling. The depth function is left as LEQUAL for
        // the caller's closing restore.
        gl.disable(GL.GL_POLYGON_OFFSET_LINE);
        gl.polygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        gl.enable(GL.GL_CULL_FACE);

        gl.popMatrix();
    }

    /**
     * Emits a fixed triangle list centered at the origin, 80 triangles. The mesh has one pole
     * vertex at y ≈ 50 and one at y ≈ -50, with four rings of ten vertices at y ≈ ±40.45 and
     * ±15.45, joined by pole fans and bands. Callers scale it by radius / 50 and choose the color
     * and polygon mode beforehand.
     */
    private void drawSphere() {
        gl.begin(GL.GL_TRIANGLES);
        gl.vertex(0.001f,50.001f,-0.001f);
        gl.vertex(0.000998715f,40.4518f,-29.3903f);
        gl.vertex(-17.2736f,40.4518f,-23.7774f);
        gl.vertex(0.001f,50.001f,-0.001f);
        gl.vertex(-17.2736f,40.4518f,-23.7774f);
        gl.vertex(-27.9499f,40.4518f,-9.08278f);
        gl.vertex(0.001f,50.001f,-0.001f);
        gl.vertex(-27.9499f,40.4518f,-9.08278f);
        gl.vertex(-27.9499f,40.4518f,9.08078f);
        gl.vertex(0.001f,50.001f,-0.001f);
        gl.vertex(-27.9499f,40.4518f,9.08078f);
        gl.vertex(-17.2736f,40.4518f,23.7754f);
        gl.vertex(0.001f,50.001f,-0.001f);
        gl.vertex(-17.2736f,40.4518f,23.7754f);
        gl.vertex(0.00100385f,40.4518f,29.3883f);
        gl.vertex(0.001f,50.001f,-0.001f);
        gl.vertex(0.00100385f,40.4518f,29.3883f);
        gl.vertex(17.2756f,40.4518f,23.7754f);
        gl.vertex(0.001f,50.001f,-0.001f);
        gl.vertex(17.2756f,40.4518f,23.7754f);
        gl.vertex(27.9519f,40.4518f,9.08078f);
        gl.vertex(0.001f,50.001f,-0.001f);
        gl.vertex(27.9519f,40.4518f,9.08078f);
        gl.vertex(27.9518f,40.4518f,-9.08279f);
        gl.vertex(0.001f,50.001f,-0.001f);
        gl.vertex(27.9518f,40.4518f,-9.08279f);
        gl.vertex(17.2756f,40.4518f,-23.7774f);
        gl.vertex(0.001f,50.001f,-0.001f);
        gl.vertex(17.2756f,40.4518f,-23.7774f);
        gl.vertex(0.000998715f,40.4518f,-29.3903f);
        gl.vertex(0.000998715f,40.4518f,-29.3903f);
        gl.vertex(0.000997921f,15.4518f,-47.5538f);
        gl.vertex(-27.9499f,15.4518f,-38.472f);
        gl.vertex(0.000998715f,40.4518f,-29.3903f);
        gl.vertex(-27.9499f,15.4518f,-38.472f);
        gl.vertex(-17.2736f,40.4518f,-23.7774f);
        gl.vertex(-17.2736f,40.4518f,-23.7774f);
        gl.vertex(-27.9499f,15.4518f,-38.472f);
        gl.vertex(-45.2244f,15.4518f,-14.6956f);
        gl.vertex(-17.2736f,40.4518f,-23.7774f);
        gl.vertex(-45.2244f,15.4518f,-14.6956f);
        gl.vertex(-27.9499f,40.4518f,-9.08278f);
        gl.vertex(-27.9499f,40.4518f,-9.08278f);
        gl.vertex(-45.2244f,15.4518f,-14.6956f);
        gl.vertex(-45.2244f,15.4518f,14.6936f);
        gl.vertex(-27.9499f,40.4518f,-9.08278f);
        gl.vertex(-45.2244f,15.4518f,14.6936f);
        gl.vertex(-27.9499f,40.4518f,9.08078f);
        gl.vertex(-27.9499f,40.4518f,9.08078f);
        gl.vertex(-45.2244f,15.4518f,14.6936f);
        gl.vertex(-27.9498f,15.4518f,38.47f);
        gl.vertex(-27.9499f,40.4518f,9.08078f);
        gl.vertex(-27.9498f,15.4518f,38.47f);
        gl.vertex(-17.2736f,40.4518f,23.7754f);
        gl.vertex(-17.2736f,40.4518f,23.7754f);
        gl.vertex(-27.9498f,15.4518f,38.47f);
        gl.vertex(0.00100624f,15.4518f,47.5518f);
        gl.vertex(-17.2736f,40.4518f,23.7754f);
        gl.vertex(0.00100624f,15.4518f,47.5518f);
        gl.vertex(0.00100385f,40.4518f,29.3883f);
        gl.vertex(0.00100385f,40.4518f,29.3883f);
        gl.vertex(0.00100624f,15.4518f,47.5518f);
        gl.vertex(27.9519f,15.4518f,38.47f);
        gl.vertex(0.00100385f,40.4518f,29.3883f);
        gl.vertex(27.9519f,15.4518f,38.47f);
        gl.vertex(17.2756f,40.4518f,23.7754f);
        gl.vertex(17.2756f,40.4518f,23.7754f);
        gl.vertex(27.9519f,15.4518f,38.47f);
        gl.vertex(45.2264f,15.4518f,14.6936f);
        gl.vertex(17.2756f,40.4518f,23.7754f);
        gl.vertex(45.2264f,15.4518f,14.6936f);
        gl.vertex(27.9519f,40.4518f,9.08078f);
        gl.vertex(27.9519f,40.4518f,9.08078f);
        gl.vertex(45.2264f,15.4518f,14.6936f);
        gl.vertex(45.2264f,15.4518f,-14.6956f);
        gl.vertex(27.9519f,40.4518f,9.08078f);
        gl.vertex(45.2264f,15.4518f,-14.6956f);
        gl.vertex(27.9518f,40.4518f,-9.08279f);
        gl.vertex(27.9518f,40.4518f,-9.08279f);
        gl.vertex(45.2264f,15.4518f,-14.6956f);
        gl.vertex(27.9518f,15.4518f,-38.472f);
        gl.vertex(27.9518f,40.4518f,-9.08279f);
        gl.vertex(27.9518f,15.4518f,-38.472f);
        gl.vertex(17.2756f,40.4518f,-23.7774f);
        gl.vertex(17.2756f,40.4518f,-23.7774f);
        gl.vertex(27.9518f,15.4518f,-38.472f);
        gl.vertex(0.000997921f,15.4518f,-47.5538f);
        gl.vertex(17.2756f,40.4518f,-23.7774f);
        gl.vertex(0.000997921f,15.4518f,-47.5538f);
        gl.vertex(0.000998715f,40.4518f,-29.3903f);
        gl.vertex(0.000997921f,15.4518f,-47.5538f);
        gl.vertex(0.000997921f,-15.4499f,-47.5538f);
        gl.vertex(-27.9499f,-15.4499f,-38.472f);
        gl.vertex(0.000997921f,15.4518f,-47.5538f);
        gl.vertex(-27.9499f,-15.4499f,-38.472f);
        gl.vertex(-27.9499f,15.4518f,-38.472f);
        gl.vertex(-27.9499f,15.4518f,-38.472f);
        gl.vertex(-27.9499f,-15.4499f,-38.472f);
        gl.vertex(-45.2244f,-15.4499f,-14.6956f);
        gl.vertex(-27.9499f,15.4518f,-38.472f);
        gl.vertex(-45.2244f,-15.4499f,-14.6956f);
        gl.vertex(-45.2244f,15.4518f,-14.6956f);
        gl.vertex(-45.2244f,15.4518f,-14.6956f);
        gl.vertex(-45.2244f,-15.4499f,-14.6956f);
        gl.vertex(-45.2244f,-15.4499f,14.6936f);
        gl.vertex(-45.2244f,15.4518f,-14.6956f);
        gl.vertex(-45.2244f,-15.4499f,14.6936f);
        gl.vertex(-45.2244f,15.4518f,14.6936f);
        gl.vertex(-45.2244f,15.4518f,14.6936f);
        gl.vertex(-45.2244f,-15.4499f,14.6936f);
        gl.vertex(-27.9498f,-15.4499f,38.47f);
        gl.vertex(-45.2244f,15.4518f,14.6936f);
        gl.vertex(-27.9498f,-15.4499f,38.47f);
        gl.vertex(-27.9498f,15.4518f,38.47f);
        gl.vertex(-27.9498f,15.4518f,38.47f);
        gl.vertex(-27.9498f,-15.4499f,38.47f);
        gl.vertex(0.00100624f,-15.4499f,47.5518f);
        gl.vertex(-27.9498f,15.4518f,38.47f);
        gl.vertex(0.00100624f,-15.4499f,47.5518f);
        gl.vertex(0.00100624f,15.4518f,47.5518f);
        gl.vertex(0.00100624f,15.4518f,47.5518f);
        gl.vertex(0.00100624f,-15.4499f,47.5518f);
        gl.vertex(27.9519f,-15.4499f,38.47f);
        gl.vertex(0.00100624f,15.4518f,47.5518f);
        gl.vertex(27.9519f,-15.4499f,38.47f);
        gl.vertex(27.9519f,15.4518f,38.47f);
        gl.vertex(27.9519f,15.4518f,38.47f);
        gl.vertex(27.9519f,-15.4499f,38.47f);
        gl.vertex(45.2264f,-15.4499f,14.6936f);
        gl.vertex(27.9519f,15.4518f,38.47f);
        gl.vertex(45.2264f,-15.4499f,14.6936f);
        gl.vertex(45.2264f,15.4518f,14.6936f);
        gl.vertex(45.2264f,15.4518f,14.6936f);
        gl.vertex(45.2264f,-15.4499f,14.6936f);
        gl.vertex(45.2264f,-15.4499f,-14.6956f);
        gl.vertex(45.2264f,15.4518f,14.6936f);
        gl.vertex(45.2264f,-15.4499f,-14.6956f);
        gl.vertex(45.2264f,15.4518f,-14.6956f);
        gl.vertex(45.2264f,15.4518f,-14.6956f);
        gl.vertex(45.2264f,-15.4499f,-14.6956f);
        gl.vertex(27.9518f,-15.4499f,-38.472f);
        gl.vertex(45.2264f,15.4518f,-14.6956f);
        gl.vertex(27.9518f,-15.4499f,-38.472f);
        gl.vertex(27.9518f,15.4518f,-38.472f);
        gl.vertex(27.9518f,15.4518f,-38.472f);
        gl.vertex(27.9518f,-15.4499f,-38.472f);
        gl.vertex(0.000997921f,-15.4499f,-47.5538f);
        gl.vertex(27.9518f,15.4518f,-38.472f);
        gl.vertex(0.000997921f,-15.4499f,-47.5538f);
        gl.vertex(0.000997921f,15.4518f,-47.5538f);
        gl.vertex(0.000997921f,-15.4499f,-47.5538f);
        gl.vertex(0.000998715f,-40.4499f,-29.3903f);
        gl.vertex(-17.2736f,-40.4499f,-23.7774f);
        gl.vertex(0.000997921f,-15.4499f,-47.5538f);
        gl.vertex(-17.2736f,-40.4499f,-23.7774f);
        gl.vertex(-27.9499f,-15.4499f,-38.472f);
        gl.vertex(-27.9499f,-15.4499f,-38.472f);
        gl.vertex(-17.2736f,-40.4499f,-23.7774f);
        gl.vertex(-27.9498f,-40.4499f,-9.08278f);
        gl.vertex(-27.9499f,-15.4499f,-38.472f);
        gl.vertex(-27.9498f,-40.4499f,-9.08278f);
        gl.vertex(-45.2244f,-15.4499f,-14.6956f);
        gl.vertex(-45.2244f,-15.4499f,-14.6956f);
        gl.vertex(-27.9498f,-40.4499f,-9.08278f);
        gl.vertex(-27.9498f,-40.4499f,9.08078f);
        gl.vertex(-45.2244f,-15.4499f,-14.6956f);
        gl.vertex(-27.9498f,-40.4499f,9.08078f);
        gl.vertex(-45.2244f,-15.4499f,14.6936f);
        gl.vertex(-45.2244f,-15.4499f,14.6936f);
        gl.vertex(-27.9498f,-40.4499f,9.08078f);
        gl.vertex(-17.2736f,-40.4499f,23.7754f);
        gl.vertex(-45.2244f,-15.4499f,14.6936f);
        gl.vertex(-17.2736f,-40.4499f,23.7754f);
        gl.vertex(-27.9498f,-15.4499f,38.47f);
        gl.vertex(-27.9498f,-15.4499f,38.47f);
        gl.vertex(-17.2736f,-40.4499f,23.7754f);
        gl.vertex(0.00100385f,-40.4499f,29.3883f);
        gl.vertex(-27.9498f,-15.4499f,38.47f);
        gl.vertex(0.00100385f,-40.4499f,29.3883f);
        gl.vertex(0.00100624f,-15.4499f,47.5518f);
        gl.vertex(0.00100624f,-15.4499f,47.5518f);
        gl.vertex(0.00100385f,-40.4499f,29.3883f);
        gl.vertex(17.2756f,-40.4499f,23.7754f);
        gl.vertex(0.00100624f,-15.4499f,47.5518f);
        gl.vertex(17.2756f,-40.4499f,23.7754f);
        gl.vertex(27.9519f,-15.4499f,38.47f);
        gl.vertex(27.9519f,-15.4499f,38.47f);
        gl.vertex(17.2756f,-40.4499f,23.7754f);
        gl.vertex(27.9518f,-40.4499f,9.08078f);
        gl.vertex(27.9519f,-15.4499f,38.47f);
        gl.vertex(27.9518f,-40.4499f,9.08078f);
        gl.vertex(45.2264f,-15.4499f,14.6936f);
        gl.vertex(45.2264f,-15.4499f,14.6936f);
        gl.vertex(27.9518f,-40.4499f,9.08078f);
        gl.vertex(27.9518f,-40.4499f,-9.08279f);
        gl.vertex(45.2264f,-15.4499f,14.6936f);
        gl.vertex(27.9518f,-40.4499f,-9.08279f);
        gl.vertex(45.2264f,-15.4499f,-14.6956f);
        gl.vertex(45.2264f,-15.4499f,-14.6956f);
        gl.vertex(27.9518f,-40.4499f,-9.08279f);
        gl.vertex(17.2756f,-40.4499f,-23.7774f);
        gl.vertex(45.2264f,-15.4499f,-14.6956f);
        gl.vertex(17.2756f,-40.4499f,-23.7774f);
        gl.vertex(27.9518f,-15.4499f,-38.472f);
        gl.vertex(27.9518f,-15.4499f,-38.472f);
        gl.vertex(17.2756f,-40.4499f,-23.7774f);
        gl.vertex(0.000998715f,-40.4499f,-29.3903f);
        gl.vertex(27.9518f,-15.4499f,-38.472f);
        gl.vertex(0.000998715f,-40.4499f,-29.3903f);
        gl.vertex(0.000997921f,-15.4499f,-47.5538f);
        gl.vertex(0.001f,-49.999f,-0.001f);
        gl.vertex(-17.2736f,-40.4499f,-23.7774f);
        gl.vertex(0.000998715f,-40.4499f,-29.3903f);
        gl.vertex(0.001f,-49.999f,-0.001f);
        gl.vertex(-27.9498f,-40.4499f,-9.08278f);
        gl.vertex(-17.2736f,-40.4499f,-23.7774f);
        gl.vertex(0.001f,-49.999f,-0.001f);
        gl.vertex(-27.9498f,-40.4499f,9.08078f);
        gl.vertex(-27.9498f,-40.4499f,-9.08278f);
        gl.vertex(0.001f,-49.999f,-0.001f);
        gl.vertex(-17.2736f,-40.4499f,23.7754f);
        gl.vertex(-27.9498f,-40.4499f,9.08078f);
        gl.vertex(0.001f,-49.999f,-0.001f);
        gl.vertex(0.00100385f,-40.4499f,29.3883f);
        gl.vertex(-17.2736f,-40.4499f,23.7754f);
        gl.vertex(0.001f,-49.999f,-0.001f);
        gl.vertex(17.2756f,-40.4499f,23.7754f);
        gl.vertex(0.00100385f,-40.4499f,29.3883f);
        gl.vertex(0.001f,-49.999f,-0.001f);
        gl.vertex(27.9518f,-40.4499f,9.08078f);
        gl.vertex(17.2756f,-40.4499f,23.7754f);
        gl.vertex(0.001f,-49.999f,-0.001f);
        gl.vertex(27.9518f,-40.4499f,-9.08279f);
        gl.vertex(27.9518f,-40.4499f,9.08078f);
        gl.vertex(0.001f,-49.999f,-0.001f);
        gl.vertex(17.2756f,-40.4499f,-23.7774f);
        gl.vertex(27.9518f,-40.4499f,-9.08279f);
        gl.vertex(0.001f,-49.999f,-0.001f);
        gl.vertex(0.000998715f,-40.4499f,-29.3903f);
        gl.vertex(17.2756f,-40.4499f,-23.7774f);
        gl.end();
    }

    /**
     * Draws a square pyramid 10 units wide and 10 tall. With up true, the apex is at point and the
     * base is 10 units above it. With up false, the base is at point's height and the apex is 10
     * units above. Each case uses four side triangles plus two triangles for the base.
     */
    private void drawArrow(float[] point, boolean up) {
        gl.disable(GL.GL_TEXTURE_2D);
        gl.begin(GL.GL_TRIANGLES);
        if (up) {
            gl.vertex(point[0], point[1], point[2]);
            gl.vertex(point[0] - arrowHalfSize, point[1] + arrowHeight, point[2] - arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1] + arrowHeight, point[2] - arrowHalfSize);

            gl.vertex(point[0], point[1], point[2]);
            gl.vertex(point[0] + arrowHalfSize, point[1] + arrowHeight, point[2] + arrowHalfSize);
            gl.vertex(point[0] - arrowHalfSize, point[1] + arrowHeight, point[2] + arrowHalfSize);

            gl.vertex(point[0], point[1], point[2]);
            gl.vertex(point[0] + arrowHalfSize, point[1] + arrowHeight, point[2] - arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1] + arrowHeight, point[2] + arrowHalfSize);

            gl.vertex(point[0], point[1], point[2]);
            gl.vertex(point[0] - arrowHalfSize, point[1] + arrowHeight, point[2] + arrowHalfSize);
            gl.vertex(point[0] - arrowHalfSize, point[1] + arrowHeight, point[2] - arrowHalfSize);

            gl.vertex(point[0] - arrowHalfSize, point[1] + arrowHeight, point[2] - arrowHalfSize);
            gl.vertex(point[0] - arrowHalfSize, point[1] + arrowHeight, point[2] + arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1] + arrowHeight, point[2] + arrowHalfSize);
            gl.vertex(point[0] - arrowHalfSize, point[1] + arrowHeight, point[2] - arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1] + arrowHeight, point[2] + arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1] + arrowHeight, point[2] - arrowHalfSize);
        }
        else {
            gl.vertex(point[0], point[1] + arrowHeight, point[2]);
            gl.vertex(point[0] + arrowHalfSize, point[1], point[2] - arrowHalfSize);
            gl.vertex(point[0] - arrowHalfSize, point[1], point[2] - arrowHalfSize);

            gl.vertex(point[0], point[1] + arrowHeight, point[2]);
            gl.vertex(point[0] - arrowHalfSize, point[1], point[2] + arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1], point[2] + arrowHalfSize);

            gl.vertex(point[0], point[1] + arrowHeight, point[2]);
            gl.vertex(point[0] + arrowHalfSize, point[1], point[2] + arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1], point[2] - arrowHalfSize);

            gl.vertex(point[0], point[1] + arrowHeight, point[2]);
            gl.vertex(point[0] - arrowHalfSize, point[1], point[2] - arrowHalfSize);
            gl.vertex(point[0] - arrowHalfSize, point[1], point[2] + arrowHalfSize);

            gl.vertex(point[0] - arrowHalfSize, point[1], point[2] - arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1], point[2] + arrowHalfSize);
            gl.vertex(point[0] - arrowHalfSize, point[1], point[2] + arrowHalfSize);
            gl.vertex(point[0] - arrowHalfSize, point[1], point[2] - arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1], point[2] - arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1], point[2] + arrowHalfSize);
        }
        // The first pass uses whatever color and polygon mode the caller set. The sector block
        // sets blue with fill.
        gl.end();

        // The second pass repeats the same triangles as white outlines, using LEQUAL so they win
        // against the matching filled faces.
        gl.depthFunc(GL.LEQUAL);
        gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);

        gl.begin(GL.GL_TRIANGLES);
        gl.color(1.0f, 1.0f, 1.0f);
        if (up) {
            gl.vertex(point[0], point[1], point[2]);
            gl.vertex(point[0] - arrowHalfSize, point[1] + arrowHeight, point[2] - arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1] + arrowHeight, point[2] - arrowHalfSize);

            gl.vertex(point[0], point[1], point[2]);
            gl.vertex(point[0] + arrowHalfSize, point[1] + arrowHeight, point[2] + arrowHalfSize);
            gl.vertex(point[0] - arrowHalfSize, point[1] + arrowHeight, point[2] + arrowHalfSize);

            gl.vertex(point[0], point[1], point[2]);
            gl.vertex(point[0] + arrowHalfSize, point[1] + arrowHeight, point[2] - arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1] + arrowHeight, point[2] + arrowHalfSize);

            gl.vertex(point[0], point[1], point[2]);
            gl.vertex(point[0] - arrowHalfSize, point[1] + arrowHeight, point[2] + arrowHalfSize);
            gl.vertex(point[0] - arrowHalfSize, point[1] + arrowHeight, point[2] - arrowHalfSize);

            gl.vertex(point[0] - arrowHalfSize, point[1] + arrowHeight, point[2] - arrowHalfSize);
            gl.vertex(point[0] - arrowHalfSize, point[1] + arrowHeight, point[2] + arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1] + arrowHeight, point[2] + arrowHalfSize);
            gl.vertex(point[0] - arrowHalfSize, point[1] + arrowHeight, point[2] - arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1] + arrowHeight, point[2] + arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1] + arrowHeight, point[2] - arrowHalfSize);
        }
        else {
            gl.vertex(point[0], point[1] + arrowHeight, point[2]);
            gl.vertex(point[0] + arrowHalfSize, point[1], point[2] - arrowHalfSize);
            gl.vertex(point[0] - arrowHalfSize, point[1], point[2] - arrowHalfSize);

            gl.vertex(point[0], point[1] + arrowHeight, point[2]);
            gl.vertex(point[0] - arrowHalfSize, point[1], point[2] + arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1], point[2] + arrowHalfSize);

            gl.vertex(point[0], point[1] + arrowHeight, point[2]);
            gl.vertex(point[0] + arrowHalfSize, point[1], point[2] + arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1], point[2] - arrowHalfSize);

            gl.vertex(point[0], point[1] + arrowHeight, point[2]);
            gl.vertex(point[0] - arrowHalfSize, point[1], point[2] - arrowHalfSize);
            gl.vertex(point[0] - arrowHalfSize, point[1], point[2] + arrowHalfSize);

            gl.vertex(point[0] - arrowHalfSize, point[1], point[2] - arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1], point[2] + arrowHalfSize);
            gl.vertex(point[0] - arrowHalfSize, point[1], point[2] + arrowHalfSize);
            gl.vertex(point[0] - arrowHalfSize, point[1], point[2] - arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1], point[2] - arrowHalfSize);
            gl.vertex(point[0] + arrowHalfSize, point[1], point[2] + arrowHalfSize);
        }
        gl.end();
        gl.depthFunc(GL.GL_LESS);

        // The exit restore matches renderDebug's. Callers must set their color and GL state again
        // after each arrow, because the color is left white.
        if (texturesEnabled) {
            gl.enable(GL.GL_TEXTURE_2D);
        } else {
            gl.disable(GL.GL_TEXTURE_2D);
        }
        if (wireframe) {
            gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);
        } else {
            gl.polygonMode(GL.GL_FRONT, GL.GL_FILL);
            gl.enable(GL.GL_CULL_FACE);
            gl.cullFace(GL.GL_BACK);
        }

    }

    /**
     * Prints the three leading ints of the array to standard output, after the prefix. The array
     * must have at least three elements.
     */
    private static final void printVector(String prefix, int[] matrix) {
        System.out.println(prefix + " - v1: " + matrix[0] + "  v2: " + matrix[1] + "  v3: " + matrix[2]);
    }

    /**
     * Draws the X, Y and Z axes from -20 to 20 in red, green and blue, with two arrowhead strokes
     * at each positive end and a few extra short strokes just past it. It draws in the current
     * matrix space and sets no other state.
     */
    private final void drawAxes() {

            gl.begin(GL.GL_LINES);
            gl.color(1.0f, 0.0f, 0.0f);
            gl.vertex(-20.0f, 0.0f, 0.0f);
            gl.vertex(20.0f, 0.0f, 0.0f);
            gl.vertex(20.0f, 0.0f, 0.0f);
            gl.vertex(17.0f,  2.0f, 0.0f);
            gl.vertex(20.0f, 0.0f, 0.0f);
            gl.vertex(17.0f, -2.0f, 0.0f);
            gl.vertex( 21.0f, -2.0f, 0.0f);
            gl.vertex( 23.0f,  2.0f, 0.0f);
            gl.vertex( 21.0f,  2.0f, 0.0f);
            gl.vertex( 23.0f, -2.0f, 0.0f);
            gl.color(0.0f, 1.0f, 0.0f);
            gl.vertex(0.0f, 20.0f, 0.0f);
            gl.vertex(0.0f, -20.0f, 0.0f);
            gl.vertex(0.0f, 20.0f, 0.0f);
            gl.vertex( 2.0f,  17.0f, 0.0f);
            gl.vertex(0.0f,  20.0f, 0.0f);
            gl.vertex(-2.0f, 17.0f, 0.0f);
            gl.vertex( 0.0f,  23.0f, 0.0f);
            gl.vertex(-1.0f,  25.0f, 0.0f);
            gl.vertex( 0.0f,  23.0f, 0.0f);
            gl.vertex( 1.0f,  25.0f, 0.0f);
            gl.vertex( 0.0f,  23.0f, 0.0f);
            gl.vertex( 0.0f, 21.0f, 0.0f);
            gl.color(0.0f, 0.0f, 1.0f);
            gl.vertex(0.0f, 0.0f, 20.0f);
            gl.vertex(0.0f, 0.0f, -20.0f);
            gl.vertex(0.0f, 0.0f, 20.0f);
            gl.vertex( 0.0f,  2.0f,  17.0f);
            gl.vertex(0.0f,  0.0f,  20.0f);
            gl.vertex(0.0f, -2.0f, 17.0f);
            gl.vertex( 0.0f, -2.0f,  21.0f);
            gl.vertex( 0.0f,  -2.0f,  23.0f);
            gl.vertex( 0.0f,  -2.0f,  23.0f);
            gl.vertex( 0.0f,  2.0f,  21.0f);
            gl.vertex( 0.0f,  2.0f,  21.0f);
            gl.vertex( 0.0f,  2.0f,  23.0f);
            gl.end();

    }

    /**
     * Each corner is the meeting point of three planes. The four near corners combine plane 3 with
     * side planes 0 or 1 and planes 4 or 5. The four far corners use plane 2 in place of plane 3.
     */
    private void updateFrustum(float[][] camera) {
        intersectPlanes(cornerNearLeftTop, camera[3], camera[1], camera[5]);
        intersectPlanes(cornerNearRightTop, camera[3], camera[0], camera[5]);
        intersectPlanes(cornerNearRightBottom, camera[3], camera[0], camera[4]);
        intersectPlanes(cornerNearLeftBottom, camera[3], camera[1], camera[4]);
        intersectPlanes(cornerFarLeftTop, camera[2], camera[1], camera[5]);
        intersectPlanes(cornerFarLeftBottom, camera[2], camera[0], camera[5]);
        intersectPlanes(cornerFarRightTop, camera[2], camera[0], camera[4]);
        intersectPlanes(cornerFarRightBottom, camera[2], camera[1], camera[4]);
    }

    /**
     * Solves n·x + d = 0 for three planes as (-d1 (n2 × n3) - d2 (n3 × n1) - d3 (n1 × n2)) / (n1 ·
     * (n2 × n3)). For the planes x = 2, y = 3 and z = 5, given as (1,0,0,-2), (0,1,0,-3) and
     * (0,0,1,-5), the sum is (2,3,5) and the determinant is 1, so the result is (2,3,5).
     */
    private float[] intersectPlanes(float[] target, float[] p1, float[] p2, float[] p3) {
        this.crossProduct(this.crossA, p1, p2);

        this.crossProduct(this.crossB, p3, p1);

        this.crossProduct(this.crossC, p2, p3);

        // Each cross product is scaled by the negated d of the plane it leaves out. crossC (p2 ×
        // p3) takes -d of p1, and the other two follow the same pairing.
        crossC[0] *= -p1[3];
        crossC[1] *= -p1[3];
        crossC[2] *= -p1[3];

        crossB[0] *= -p2[3];
        crossB[1] *= -p2[3];
        crossB[2] *= -p2[3];

        crossA[0] *= -p3[3];
        crossA[1] *= -p3[3];
        crossA[2] *= -p3[3];

        // The determinant is p1 · (p2 × p3), computed from the plane normals only.
        float determinant = this.tripleProduct(p1, p2, p3);

        // A determinant within ±0.01 means the planes have no single meeting point. The method
        // then returns null without writing target, so the corner keeps its earlier value.
        if (determinant > -0.01 && determinant < 0.01) {
            System.out.println("RenderDebug: opps");
            return null;
        }

        // Each coordinate is rounded by adding 0.5 and truncating toward zero. So 3.6 becomes 4,
        // but -2.7 becomes -2.
        target[0] = (int)((this.crossC[0] + this.crossB[0] + this.crossA[0]) / determinant + 0.5f);
        target[1] = (int)((this.crossC[1] + this.crossB[1] + this.crossA[1]) / determinant + 0.5f);
        target[2] = (int)((this.crossC[2] + this.crossB[2] + this.crossA[2]) / determinant + 0.5f);

        return target;
    }

    /**
     * Writes the cross product of the first three components of p1 and p2 into target. The fourth
     * component of a plane is ignored. target must be a different array from both inputs, because
     * target[0] is written before the later components are computed.
     */
    private void crossProduct(float[] target, float[] p1, float[] p2) {

        target[0] = p1[1] * p2[2] - p1[2] * p2[1];
        target[1] = p1[2] * p2[0] - p1[0] * p2[2];
        target[2] = p1[0] * p2[1] - p1[1] * p2[0];

        float magnitude = (float)Math.sqrt(target[0] * target[0] + target[1] * target[1] + target[2] * target[2]);
    }

    /**
     * Returns a · (b × c). temp2 holds the negated Y component of b × c, which is why it is
     * subtracted. For a = (1,0,0), b = (0,1,0) and c = (0,0,1), temp1 is 1 and the result is 1.
     */
    private float tripleProduct(float[] a, float[] b, float[] c) {
        float temp1, temp2, temp3;

        temp1 = b[1] * c[2] - b[2] * c[1];
        temp2 = b[0] * c[2] - b[2] * c[0];
        temp3 = b[0] * c[1] - b[1] * c[0];

        temp1 = a[0] * temp1;
        temp2 = a[1] * temp2;
        temp3 = a[2] * temp3;
        return (temp1 - temp2 + temp3);
    }

    /**
     * Must be called before any flag that reads the locale is set. The two references are stored
     * as given, and the drawing code reads them directly each frame.
     */
    void setLocale(LocaleBody localeBody, LocaleData data) {
        this.localeData = data;
        this.localeBody = localeBody;
    }

    /**
     * Clears both references. Any flag that reads localeData or localeBody must be off before the
     * next renderDebug call.
     */
    void unloadLocale() {
        DebugLog.debugPrint("RenderDebug: unloading locale");

        localeData = null;
        localeBody = null;
    }

}
