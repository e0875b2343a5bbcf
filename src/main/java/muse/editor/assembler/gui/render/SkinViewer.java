/*
 * Draws the assembler model in an OpenGL canvas: textured volume faces, selected lights,
 * waypoints, entries, portals and entities, seen from an orbiting camera with either a perspective
 * or an orthographic projection. Model events, resizes and setters only mark the view dirty
 * through requestRedraw. A separate thread running run() turns that flag into repaint calls, and
 * joglPaint draws one full frame. Shape display lists are compiled on the first frame and reused
 * by the draw helpers, which share the scratch arrays position, rotation and transform. Entries,
 * portals and entities without a directly rendered model are queued in items and drawn last,
 * farthest first, so blended colours layer correctly.
 */
package muse.editor.assembler.gui.render;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Vector;

import jogl.JoglCanvas;

import muse.editor.assembler.gui.Assembler;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.EntityObject;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model.ModelChangeListener;
import muse.editor.assembler.model.Portal;
import muse.editor.assembler.model.Volume;
import muse.editor.block.EntryInfo;
import muse.editor.block.LightObject;
import muse.editor.block.WaypointInfo;
import muse.editor.ui.EntityRenderer;
import muse.editor.ui.Pose;
import muse.editor.ui.TextureManager;
import muse.entity.PropertyInfo;
import muse.texture.GlContext;
import muse.texture.RenderApi;
import muse.texture.TextureFinder;
import muse.util.DebugLog;

/**
 * Acts as its own GlContext, handed to TextureManager and EntityRenderer in the constructor, and
 * as its own repaint Runnable. start must run before the canvas is first painted, because
 * joglPaint treats a viewer that is not running as a request to release the context and exit the
 * process.
 */
public class SkinViewer extends JoglCanvas implements ModelChangeListener, Runnable, GlContext, FocusListener {
    // Camera presets for setViewPreset
    public static final int VIEW_TOP = 1;
    public static final int VIEW_FRONT = 2;
    public static final int VIEW_LEFT = 3;
    public static final int VIEW_BOTTOM = 4;
    public static final int VIEW_BACK = 5;
    public static final int VIEW_RIGHT = 6;

    // MODEL
    private AssemblerContext model;

    // Various
    private TextureFinder scene;
    private TextureManager textureBinder;
    private EntityRenderer renderer;
    private Assembler parent;

    // Mouse position and view state
    private short mouseX, mouseY;
    /**
     * Starts true so that the first frame re-applies the projection. The resize listener sets it
     * again, and joglPaint clears it after calling setOrthographic with the current mode.
     */
    boolean resetPending = true;
    private boolean orthographic = false;
    /**
     * Index OPT_ZERO holds the wireframe flag and index OPT_ONE the flag read by isDoubleSided.
     * drawFaces runs a second, filled pass only when both are true, and drawSectors draws
     * collision shapes only when the wireframe flag is set.
     */
    private boolean[] toggles;
    public final int
    SLOT_ZERO = 0,
    SLOT_ONE = 1;

    // Internal helpers
    private Thread renderThread;
    /**
     * start, stop, pause, resume and requestRedraw write these under the viewer's lock; run and
     * joglPaint read them. dirty means a frame was requested but not yet handed to repaint.
     */
    private boolean running = false, paused = false, dirty = false;
    private boolean pendingTextures = false;
    private boolean showColors = true;
    private int displayMode;

    // View
    private muse.editor.ui.Pose camera = new muse.editor.ui.Pose();
    private Point viewOffset;

    // Toggles
    private final int
    OPT_ZERO = 0,
    OPT_ONE = 1,
    OPT_TWO = 2;

    // Child display lists
    private boolean initialized = false;
    private final int
    FACE_ZERO = 0,
    FACE_ONE = 1,
    FACE_TWO = 2,
    FACE_THREE = 3,
    FACE_FOUR = 4,
    FACE_FIVE = 5,
    FACE_SIX = 6,
    FACE_SEVEN = 7,
    LIST_ZERO = 0,
    LIST_ONE = 1;

    /**
     * Two list ids per shape, indexed by LIST_ZERO and LIST_ONE. They stay null until the first
     * joglPaint compiles them, so no draw helper may run before that first frame.
     */
    private int[] boxLists, sphereLists, cylinderLists, pyramidLists,
    coneLists;

    /**
     * Per-frame queue for the depth-sorted pass. It is cleared at the start of each frame, filled
     * by collectItems, collectWalls and queueSector, and emptied again by drawSortedItems. It
     * holds EntryInfo, Portal and EntityObject items, which are read back as AssemblerObject.
     */
    private Vector items;

    /**
     * Values accepted by setRenderMode. drawSectors uses them to decide when an entity's own model
     * is rendered instead of a queued collision proxy.
     */
    public final int
    VIEW_ONE = 1,
    VIEW_TWO = 2,
    VIEW_THREE = 3,
    VIEW_FOUR = 4;

    /**
     * Mode VIEW_THREE is the starting mode: a model is shown when its entity or that entity's
     * first attachment is selected.
     */
    private int renderMode = VIEW_THREE;

    private boolean showAxes = true, showLabels = true;

    /**
     * Base RGBA colours that the constructor passes to setColorPalette. The alpha values below 1
     * (blue, green, red) give translucent shades under the blend function that setupGlState
     * enables.
     */
    private float[]
    colorDefault = { 1.0F, 1.0F, 1.0F, 1.0F },
    colorSelected = { 1.0F, 1.0F, 1.0F, 1.0F },
    colorYellow = { 1.0F, 1.0F, 0.0F, 1.0F },
    colorCyan = { 0.0F, 0.9F, 0.9F, 1.0F },
    colorBlue = { 0.0F, 0.0F, 1.0F, 0.5F },
    colorGreen = { 0.0F, 1.0F, 0.0F, 0.667F },
    colorLime = { 0.1F, 1.0F, 0.1F, 1.0F },
    colorRed = { 1.0F, 0.0F, 0.0F, 0.5F },
    colorPink = { 1.0F, 0.5F, 1.0F, 1.0F },
    colorPurple = { 0.8F, 0.4F, 0.8F, 1.0F };

    /**
     * Each array built by setColorPalette holds 8 floats: the full colour at 0..3 and a dimmed
     * copy at 4..7. The draw code uses the first half for selected objects and the second half for
     * unselected ones.
     */
    private float[]
    primaryColors, highlightColors, outlineColors, sideColors,
    lineColors, stateColors, rangeColors, visibilityColors, fillColors, markerColors, borderColors;

    // Drawing temp vars
    private float[] position = new float[3], rotation, scratch, targetPoint, transform, zoomSteps;
    /**
     * Filled by getBoundingBox. Any zero component is replaced with 20 before it is turned into a
     * scale, so that a shape never collapses to nothing.
     */
    private int[] boundingBox = new int[3];
    private int zoomIndex;
    /**
     * Reports a zero minimum size, so a layout manager may shrink the canvas as far as it likes.
     */
    private Dimension minSize = new Dimension(0, 0);

    public SkinViewer(AssemblerContext model) throws Exception {
        super();
        this.model = model;

        // From this point, model change events reach onModelChanged, which only adjusts the event
        // and asks for a redraw.
        model.addModelChangeListener(this);
        parent = null;

        // Items queued for the depth-sorted pass
        items = new Vector(50, 20);

        // Scene
        scene = new TextureFinder();

        // Must run before the renderer setup below, because setColorPalette allocates the
        // primaryColors and stateColors arrays that are handed to the renderer. Called any
        // earlier, those fields would still be null.
        setColorPalette(colorDefault, colorSelected, colorYellow, colorCyan, colorBlue,
                        colorGreen, colorLime, colorRed, colorPink, colorPurple);

        rotation = new float[3];
        scratch = new float[3];
        targetPoint = new float[3];

        // Toggles
        toggles = new boolean[2];
        toggles[OPT_ZERO] = false;
        toggles[OPT_ONE] = true;

        // Texture manager setup
        RenderApi.setApi(1);
        // The texture manager receives this canvas as its GL context. uploadTextures later asks it
        // for an index for each texture name.
        textureBinder = new TextureManager(this);

        // Entity renderer
        renderer = new EntityRenderer(this, textureBinder, AssemblerContext.getSkinManager());
        // The renderer receives the full-and-dimmed pairs: primaryColors for selected entities and
        // stateColors for the others.
        renderer.setSelectedColor(primaryColors);
        renderer.setDefaultColor(stateColors);

        //  - set zoom levels for the model viewer
        zoomSteps = new float[3];
        // Orbit radii cycled by nextZoomStep: 265, then 700, then 1400, then back to 265. In
        // orthographic mode joglPaint scales the scene by 800 divided by the radius, so these
        // steps give scales of about 3.02, 1.14 and 0.57.
        zoomSteps[0] = 265F;
        zoomSteps[1] = 700F;
        zoomSteps[2] = 1400F;
        zoomIndex = 0;

        // Applies zoom step 0 and zeroed angles. Its requestRedraw only sets dirty, because the
        // render thread has not been started yet.
        resetCamera();

        // reset handler..
        addComponentListener(new ComponentAdapter() {
            // A resize only flags the projection for rebuilding; the GL calls happen later inside
            // joglPaint, on the painting side.
            public void componentResized(ComponentEvent e) {
                super.componentResized(e);
                resetPending = true;
                requestRedraw();
            }
        });

        addFocusListener(this);
        // The thread is created here but started only by start(). A java.lang.Thread can be
        // started once, so start must not be called twice.
        renderThread = new Thread(this);
    }

    //  # setColorPalette:
    // -----------------------------------------------------------------
    //  - call to reset color pallet
    public final void setColorPalette(float[] def, float[] selected,
                                      float[] yellow, float[] cyan, float[] blue,
                                      float[] green, float[] white, float[] red,
                                      float[] pink, float[] black) {

        // Multiplier for the dimmed half. It scales RGB by 0.3 and keeps alpha. For example,
        // colorCyan {0, 0.9, 0.9, 1} gives a dimmed side colour of {0, 0.27, 0.27, 1}, and
        // colorRed {1, 0, 0, 0.5} gives a fill colour of {0.3, 0, 0, 0.5}.
        float[] highlight = { 0.30F, 0.30F, 0.30F, 1.0F };

        // New arrays are allocated on every call rather than filled in place, so any holder of an
        // earlier array keeps the old values.
        primaryColors = new float[8];
        highlightColors = new float[8];
        outlineColors = new float[8];
        sideColors = new float[8];
        lineColors = new float[8];
        stateColors = new float[8];
        rangeColors = new float[8];
        visibilityColors = new float[8];
        fillColors = new float[8];
        markerColors = new float[8];
        borderColors = new float[8];

        // i runs over 0..3 inclusive, so it covers R, G, B and A. Each array's second half is
        // written at i+4.
        for (short i = 0; i <= 3; i++) {
            primaryColors[i] = def[i];
            // The primary dimmed half is the only one that halves every channel, alpha included.
            // The alpha slots are overwritten after the loop.
            primaryColors[i+4] = def[i] * 0.5F;

            // highlight
            highlightColors[i] = selected[i];
            highlightColors[i+4] = selected[i] * highlight[i];

            // outlineSelection
            outlineColors[i] = yellow[i];
            outlineColors[i+4] = yellow[i] * highlight[i];

            // side
            sideColors[i] = cyan[i];
            sideColors[i+4] = cyan[i] * highlight[i];

            // line
            lineColors[i] = blue[i];
            lineColors[i+4] = blue[i] * highlight[i];

            // state
            stateColors[i] = green[i];
            stateColors[i+4] = green[i] * highlight[i];

            // range
            rangeColors[i] = white[i];
            rangeColors[i+4] = white[i] * highlight[i];

            // visibility
            visibilityColors[i] = white[i] * 0.75F;
            visibilityColors[i+4] = (white[i] * 0.75F) * highlight[i];

            // fill
            fillColors[i] = red[i];
            fillColors[i+4] = red[i] * highlight[i];

            // marker
            markerColors[i] = pink[i];
            markerColors[i+4] = pink[i] * highlight[i];

            // border
            borderColors[i] = black[i];
            borderColors[i+4] = black[i] * highlight[i];
        }

        // visibility
        visibilityColors[3] = white[3];
        visibilityColors[7] = white[3];

        // primaryColors
        primaryColors[3] = 1.0F;
        primaryColors[7] = 1.0F;
    }

    // --- Adapters --------------------------------------------------

    public Dimension getMinimumSize() {
        return minSize;
    }

    // --- Engine interface ------------------------------------------

    public void setParent(Assembler parent) {
        // parent is dereferenced without a null check by the exit path in joglPaint, by
        // uploadTextures, by drawSectors, by drawSortedItems and by focusLost. It must therefore
        // be set before any of these can run.
        this.parent = parent;
    }

    public void onModelChanged(ModelChangeEvent ev) {
        // Each listener call lowers the event's inUse counter by one, whatever the event type.
        ev.inUse--;

        // sector changes
        switch (ev.type) {
            // Only these two event types reach rebuildSectors, which just logs. Every event,
            // whatever its type, then requests a redraw.
            case 90:
            case 95:
            rebuildSectors();
            break;
        }

        requestRedraw();
    }

    //  # reset:
    // -----------------------------------------------------------------
    public final void resetCamera() {
        // Brings the camera back to zoom step 0 (radius 265) with both angles at zero. moveBy(0,
        // 0, 0) leaves the position as reset() set it.
        camera.reset();

        zoomIndex = 0;
        camera.setRadius(zoomSteps[zoomIndex]);
        camera.setAlphaTheta(0.0F, 0.0F);
        camera.moveBy(0, 0, 0);

        requestRedraw();
    }

    //  # syncHeight:
    // -----------------------------------------------------------------
    public void syncHeight() {
        // In joglPaint, target[0] drives the rotation about X and target[1] the rotation about Y.
        // Passing (0, target[1]) therefore levels the tilt and keeps the current turn about the
        // vertical axis.
        transform = camera.getTarget();
        camera.setAlphaTheta(0.0F, transform[1]);
        requestRedraw();
    }

    //  # setCameraPositions:
    // -----------------------------------------------------------------
    public final void setViewPreset(int preset) {
        // Angles are passed as (alpha, theta) and become target[0] and target[1]. For example,
        // VIEW_TOP gives (270, 0), which joglPaint applies as a rotate of -270 degrees about X and
        // none about Y.
        switch (preset) {
            case VIEW_TOP:
            camera.setAlphaTheta(270.0F, 0.0F);
            break;

            case VIEW_FRONT:
            camera.setAlphaTheta(0.0F, 0.0F);
            break;

            case VIEW_LEFT:
            camera.setAlphaTheta(0.0F, 270.0F);
            break;

            case VIEW_BOTTOM:
            camera.setAlphaTheta(90.0F, 0.0F);
            break;

            case VIEW_BACK:
            camera.setAlphaTheta(0.0F, 180.0F);
            break;

            case VIEW_RIGHT:
            camera.setAlphaTheta(0.0F, 90.0F);
            break;
        }

        requestRedraw();
    }

    //  # getLookAt, getEye:
    // -----------------------------------------------------------------
    public float[] getLookAt(float[] out) {
        // Copies the camera position, which joglPaint uses as the final translation of the scene,
        // into the caller's array. out must hold at least 3 floats, and transform is left pointing
        // at the camera's array.
        transform = camera.getPosition();
        out[ 0 ] = transform[ 0 ];
        out[ 1 ] = transform[ 1 ];
        out[ 2 ] = transform[ 2 ];
        return out;
    }

    public float[] getEye(float[] out) {
        // Copies the camera target, which holds the two rotation angles applied in joglPaint, into
        // the caller's array. out must hold at least 3 floats.
        transform = camera.getTarget();
        out[ 0 ] = transform[ 0 ];
        out[ 1 ] = transform[ 1 ];
        out[ 2 ] = transform[ 2 ];
        return out;
    }

    //  # enableOrthographic:
    // -----------------------------------------------------------------
    public void setOrthographic(boolean value) {
        // Rebuilds the projection from the current component size. For an 800x600 canvas the
        // orthographic box spans x -400..400, y -300..300 and depth -2000..16000. In perspective
        // the vertical field is 65 degrees, the aspect is 800/600, and depth runs from 10 to
        // 13000.
        orthographic = value;

        Dimension size = getSize();
        // The projection is reset to identity before the new matrix is applied, so repeated calls
        // after resizes do not stack transforms.
        matrixMode(GL_PROJECTION);
        loadIdentity();
        if(orthographic) {
            ortho(-size.width / 2.0F, size.width / 2.0F, -size.height / 2.0F, size.height / 2.0F,
                  -2000.0, 16000.0);
        } else {
            perspective(65.0, (float) size.width / (float) size.height, 10.0, 13000.0);
        }
        viewport(0, 0, size.width, size.height);
        // Leaves the modelview matrix current, so the loadIdentity in joglPaint resets the view
        // transform and not this projection.
        matrixMode(GL_MODELVIEW);
        // Vertex and texture-coordinate client arrays are switched on every time the projection is
        // rebuilt.
        enableClientState(GL_VERTEX_ARRAY);
        enableClientState(GL_TEXTURE_COORD_ARRAY);
    }

    //  # shutdown:
    // -----------------------------------------------------------------
    public void shutdown() {
        // Only clears running and wakes the render thread. The context release and process exit
        // happen on the next joglPaint.
        stop();
    }

    //  # setMouseCoordinates:
    // -----------------------------------------------------------------
    public synchronized void setMousePosition(short x, short y) {
        // notifyAll wakes every thread waiting on the viewer's monitor, including run.
        // requestRedraw then marks the frame dirty.
        mouseX = x;
        mouseY = y;
        notifyAll();
        requestRedraw();
    }

    //  # setWireframe:
    // -----------------------------------------------------------------
    public void setWireframe(boolean value) {
        // Wireframe makes the first pass of drawFaces draw outlines without textures, and it lets
        // drawSectors draw collision shapes for selected entities.
        toggles[OPT_ZERO] = value;
        requestRedraw();
    }

    public boolean isWireframe() {
        return toggles[OPT_ZERO];
    }

    //  # setDoubleSided:
    // -----------------------------------------------------------------
    public void setDoubleSided(boolean value) {
        // The face pass count depends on this flag only when wireframe is also on: both on gives
        // an outline pass followed by a filled, textured pass.
        toggles[OPT_ONE] = value;
        requestRedraw();
    }

    public boolean isDoubleSided() {
        return toggles[OPT_ONE];
    }

    // --- Engine rendering ------------------------------------------

    //  # joglPaint:
    // -----------------------------------------------------------------
    //  - main paint routine
    public void joglPaint(Graphics g) {
        // Reached after stop(): run calls repaint while not running, and this branch releases the
        // GL context, disposes the parent frame and ends the JVM.
        if (!running) {
            deleteContext();
            parent.getFrame().dispose();
            System.exit(0);
        }

        // While paused, nothing is cleared, drawn or swapped, so the last frame stays on screen.
        if (paused) return;

        // determine if this is our initial start
        if (!initialized) {
            // First frame only: base GL state, then a perspective projection. resetPending is
            // still true, so the projection is applied once more a few lines below.
            setupGlState();
            setOrthographic(false);

            // creation of auxiliary display lists, once, per context..
            if (boxLists == null) {
                //  - box w/wire
                boxLists = new int[2];
                // In each pair, LIST_ZERO holds the list that records line-mode state and LIST_ONE
                // the filled triangles. The sphere, cylinder, pyramid and double-pyramid pairs
                // follow the same placement, while the box pair is stored the other way round.
                boxLists[ (LIST_ZERO) ] = buildWireBoxList();
                boxLists[ (LIST_ONE) ] = buildSolidBoxList();

                //  - sphere
                sphereLists = new int[2];
                sphereLists[ (LIST_ZERO) ] = buildSphereSolidList();
                sphereLists[ (LIST_ONE) ] = buildSphereWireList();

                //  - cylinder
                cylinderLists = new int[2];
                cylinderLists[ (LIST_ZERO) ] = buildCylinderSolidList();
                cylinderLists[ (LIST_ONE) ] = buildCylinderList();

                //  - square pyramid
                pyramidLists = new int[2];
                pyramidLists[ (LIST_ZERO) ] = buildArrowSolidList();
                pyramidLists[ (LIST_ONE) ] = buildArrowList();

                //  - octahedron
                coneLists = new int[2];
                coneLists[ (LIST_ZERO) ] = buildSquareFanSolidList();
                coneLists[ (LIST_ONE) ] = buildSquareFanList();
            }

            initialized = true;
            // The init frame is swapped here and then carries on into a normal draw below.
            swap();
        }

        // re-apply the projection after a resize
        if (resetPending) {
            // Re-applied with the current mode, so a resize keeps orthographic or perspective as
            // it was.
            setOrthographic(orthographic);
            resetPending = false;
        }


        // upload the textures the model has flagged
        if (model.texturesChanged) {
            // The flag is cleared only after uploadTextures returns, so an exception there leaves
            // it set and the upload is retried on the next frame.
            uploadTextures();
            model.texturesChanged = false;
        }

        // - clear
        clear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        // nothing to draw until a model is loaded
        if (model.getVertices() == null) {
            swap();
            return;
        }

        loadIdentity();
        pushMatrix();

        // camera orientation
        transform = camera.getTarget();
        // Orbit transform: the scene is pushed away by the radius, turned by the target angles
        // about X and then Y, and finally moved by the camera position, so the point at minus the
        // position sits at the orbit centre.
        translate(0, 0, -camera.getRadius());
        rotate(-transform[0], 1.0, 0.0, 0.0);
        rotate(-transform[1], 0.0, 1.0, 0.0);

        // zoom scale magnitude, if ortho
        transform = camera.getPosition();
        if (orthographic) {
            float m;
            // A zero radius would divide by zero, so a fixed scale of 800 is used instead.
            // Otherwise radius 265 gives a scale of about 3.02 and radius 1400 a scale of about
            // 0.57.
            if (camera.getRadius() == 0) {
                m = 800.0F;
            } else {
                m = 800.0F / camera.getRadius();
            }
            scale(m, m, m);
        }
        translate(transform[0], transform[1], transform[2]);
        // The queue is cleared before any pass can add to it, so each frame sorts only its own
        // items.
        items.clear();

        drawCompass();

        // DRAW FACES HERE.
        drawFaces();

        // Opaque passes come first: compass, faces and selected lights. Entries and portals are
        // only queued. Waypoints and the entities' direct models and helper shapes are drawn as
        // they are met.
        drawStaticObjects();

        collectItems();
        collectWalls();
        drawLabels();
        drawSectors();

        // lastly, the depth-sorted items
        drawSortedItems();

        popMatrix();
        swap();
    }

    /**
     * Compiles the 12 edges of a cube with half-size 50 as 24 line endpoints. The state changes
     * are recorded in the list, so each call switches to line mode with culling off and then
     * restores front-face fill and culling.
     */
    private final int buildWireBoxList() {
        int list = genLists(1);
        newList(list, GL_COMPILE);
        polygonMode(GL_FRONT_AND_BACK, GL_LINE);
        disable(GL_CULL_FACE);

        float y = 50f;
        float x = 50f;

        begin(GL_LINES);
        vertex(-x, y, x);
        vertex(x, y, x);
        vertex(x, y, x);
        vertex(x, -y, x);
        vertex(x, -y, x);
        vertex(-x, -y, x);
        vertex(-x, -y, x);
        vertex(-x, y, x);
        vertex(-x, y, x);
        vertex(-x, y, -x);
        vertex(x, y, x);
        vertex(x, y, -x);
        vertex(x, -y, x);
        vertex(x, -y, -x);
        vertex(-x, -y, x);
        vertex(-x, -y, -x);
        vertex(-x, y, -x);
        vertex(x, y, -x);
        vertex(x, y, -x);
        vertex(x, -y, -x);
        vertex(x, -y, -x);
        vertex(-x, -y, -x);
        vertex(-x, -y, -x);
        vertex(-x, y, -x);
        end();

        polygonMode(GL_FRONT, GL_FILL);
        enable(GL_CULL_FACE);

        endList();
        return list;
    }

    /**
     * Compiles the same cube as 12 filled triangles (36 vertices), front faces wound for the
     * back-face culling set in setupGlState.
     */
    private final int buildSolidBoxList() {
        int list = genLists(1);
        newList(list, GL_COMPILE);

        float y = 50f;
        float x = 50f;

        // Line-mode polygons drawn by this list are pushed back in depth. The offset is switched
        // off again before the list ends, so it does not leak into later drawing.
        enable(GL_POLYGON_OFFSET_LINE);
        polygonOffset(1.0F, 1.0F);

        begin(GL_TRIANGLES);
        vertex(x, y, x);
        vertex(-x, y, x);
        vertex(-x, -y, x);
        vertex(x, y, x);
        vertex(-x, -y, x);
        vertex(x, -y, x);
        vertex(x, y, x);
        vertex(x, -y, x);
        vertex(x, y, -x);
        vertex(x, -y, x);
        vertex(x, -y, -x);
        vertex(x, y, -x);
        vertex(-x, y, x);
        vertex(-x, y, -x);
        vertex(-x, -y, x);
        vertex(-x, y, -x);
        vertex(-x, -y, -x);
        vertex(-x, -y, x);
        vertex(-x, y, -x);
        vertex(x, -y, -x);
        vertex(-x, -y, -x);
        vertex(-x, y, -x);
        vertex(x, y, -x);
        vertex(x, -y, -x);
        vertex(-x, y, x);
        vertex(x, y, x);
        vertex(-x, y, -x);
        vertex(x, y, x);
        vertex(x, y, -x);
        vertex(-x, y, -x);
        vertex(-x, -y, x);
        vertex(x, -y, -x);
        vertex(x, -y, x);
        vertex(-x, -y, x);
        vertex(-x, -y, -x);
        vertex(x, -y, -x);
        end();

        disable(GL_POLYGON_OFFSET_LINE);
        endList();
        return list;
    }

    private void drawBox(float[] position, float[] rotation,
                         float sx, float sy, float sz, boolean outline, boolean isSelected) {

        // draw our box, based off rotation and position.
        pushMatrix();

        // Order is translate, then rotate about Y, X and Z using rotation[1], [0] and [2], then
        // scale. A null rotation leaves the box axis-aligned. The scale multiplies the half-size
        // of 50, so a scale of 2 gives a 200-unit box.
        translate(position[0], position[1], position[2]);
        if(rotation != null) {
            rotate(rotation[1], 0.0F, 1.0F, 0.0F);
            rotate(rotation[0], 1.0F, 0.0F, 0.0F);
            rotate(rotation[2], 0.0F, 0.0F, 1.0F);
        }
        scale(sx, sy, sz);

        if (outline) {
            // With outline on, the filled cube is drawn in the caller's current colour, and the
            // colour is then switched to highlight (full if selected, dimmed if not) for the edge
            // list below.
            callList(boxLists[ (LIST_ONE) ]);

            if (isSelected) {
                color(highlightColors[0], highlightColors[1], highlightColors[2], highlightColors[3]);
            } else {
                color(highlightColors[4], highlightColors[5], highlightColors[6], highlightColors[7]);
            }
        }

        // Always drawn: without outline, this edge list is the whole box and uses the caller's
        // colour.
        callList(boxLists[ (LIST_ZERO) ]);
        popMatrix();

        // draw our facing vector.
        if (isSelected) {
            // The facing line is drawn outside the scale, so its length stays 100 units. For sx =
            // 2 it runs along local +Z from 100 to 200, starting just beyond the box face at 50 *
            // sx.
            pushMatrix();

            translate(position[0], position[1], position[2]);
            if(rotation != null) {
                rotate(rotation[1], 0.0F, 1.0F, 0.0F);
                rotate(rotation[0], 1.0F, 0.0F, 0.0F);
                rotate(rotation[2], 0.0F, 0.0F, 1.0F);
            }

            color(outlineColors[0], outlineColors[1], outlineColors[2], outlineColors[3]);
            begin(GL_LINES);
            vertex(0.0F, 0.0F, 100.0F + 50.0F * sx);
            vertex(0.0F, 0.0F, 50.0F * sx);
            end();

            popMatrix();
        }
    }

    // --- Thread runtime ---------------------------------------------

    public synchronized void requestRedraw() {
        // Sets dirty under the lock and wakes the single thread waiting in run. Repeated calls
        // before the next frame merge into one repaint.
        dirty = true;
        notify();
    }

    public void update(Graphics g) {
        // Sends repaint-driven updates straight to paint.
        paint(g);
    }

    private void setupGlState() {
        clearColor(0.0F, 0.0F, 0.0F, 0.0F);
        // Depth testing with GL_LESS, front-face fill and back-face culling are the defaults that
        // the display lists and draw helpers restore when they finish.
        depthFunc(GL_LESS);
        shadeModel(GL_SMOOTH);

        enable(GL_DEPTH_TEST);
        polygonMode(GL_FRONT, GL_FILL);
        disable(GL_TEXTURE_2D);

        enable(GL_CULL_FACE);
        cullFace(GL_BACK);

        enable(GL_BLEND);
        // Standard alpha blending, which the half-transparent palette entries and the far-to-near
        // order of drawSortedItems depend on.
        blendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        // Texturing starts disabled; drawFaces enables it only for the filled face passes.
        disable(GL_DITHER);
    }

    void onPrepare() {
    }

    public void onFinish() {
    }

    private void drawFaces() {
        // Volumes carry face index groups into the model's flat arrays: 9 vertex floats and 6
        // texture-coordinate floats per triangle, with colours using the same stride of 9 as
        // vertices.
        Vector volumes = model.getVolumes();

        if (volumes.size() == 0) {
            return;
        }

        float[] v = model.getVertices();
        float[] tc = model.getTexCoords();
        float[] n = model.getColours();
        int[] textures = model.getTextureIds();
        // When the model has no texture ids, unselected volumes get the full primary colour
        // instead of the dimmed one.
        int textureCount = model.getTextureIds().length;

        int vertexIndex = 0;

        // setup two passes (poly-fill + wire-frame)
        short passes = 1;
        // Two passes only when both toggles are on: pass 0 draws outlines and pass 1 redraws the
        // faces filled and textured.
        if (toggles[OPT_ZERO] && toggles[OPT_ONE]) {
            passes = 2;
        }

        for (short pass = 0; pass < passes; pass++) {
            for (int index = 0; index < volumes.size(); index++) {
                Volume volume = (Volume) volumes.elementAt(index);

                // Hidden volumes are skipped in both passes.
                if (volume.isHidden2()) {
                    continue;
                }

                if (pass == 0) {
                    if (toggles[OPT_ZERO]) {
                        polygonMode(GL_FRONT, GL_LINE);
                        disable(GL_TEXTURE_2D);
                    } else {
                        polygonMode(GL_FRONT, GL_FILL);
                        enable(GL_TEXTURE_2D);
                    }
                } else {
                    polygonMode(GL_FRONT, GL_FILL);
                    enable(GL_TEXTURE_2D);
                }

                float r, g, b, a;
                if (volume.isSelected()) {
                    r = primaryColors[0];
                    g = primaryColors[1];
                    b = primaryColors[2];
                    a = primaryColors[3];
                    color(r, g, b, a);

                    // A selected volume is drawn filled and textured even in the wireframe pass
                    // when showAxes is on, so it stands out from the outlined volumes around it.
                    if (pass == 0 && showAxes) {
                        polygonMode(GL_FRONT, GL_FILL);
                        enable(GL_TEXTURE_2D);
                    }
                } else {
                    if (textureCount == 0) {
                        r = primaryColors[0];
                        g = primaryColors[1];
                        b = primaryColors[2];
                        a = primaryColors[3];
                        color(r, g, b, a);
                    } else {
                        r = primaryColors[4];
                        g = primaryColors[5];
                        b = primaryColors[6];
                        a = primaryColors[7];
                        color(r, g, b, a);
                    }
                }

                int[][] faces = volume.getFaceIndices();

                for (int i = 0; i < faces.length; i++) {
                    // Face group i is bound to textures[i], so the number of face groups must not
                    // exceed the number of texture ids, or the lookup goes out of bounds.
                    bindTexture(GL_TEXTURE_2D, textures[i]);
                    for (int j = 0; j < faces[i].length; j++) {
                        vertexIndex = faces[i][j];

                        // Each index names a whole triangle. For index 4, the vertices and colours
                        // are read from 36..44 and the texture coordinates from 24..29, advancing
                        // 3 and 2 floats per corner.
                        int vi = vertexIndex * 9;
                        int ti = vertexIndex * 6;

                        begin(GL_TRIANGLES);

                        texCoord(tc[ti], tc[ti+1]);
                        // Each colour component is the vertex colour multiplied by the base
                        // colour, with the base alpha kept. When showColors is off, the base
                        // colour set above applies to every corner.
                        if (showColors) {
                            color(n[vi]   * r,
                                  n[vi+1] * g,
                                  n[vi+2] * b,
                                  a);
                        }
                        vertex(v[vi], v[vi+1], v[vi+2]);

                        vi += 3;
                        ti += 2;

                        texCoord(tc[ti], tc[ti+1]);
                        if (showColors) {
                            color(n[vi]   * r,
                                  n[vi+1] * g,
                                  n[vi+2] * b,
                                  a);
                        }
                        vertex(v[vi], v[vi+1], v[vi+2]);

                        vi += 3;
                        ti += 2;

                        texCoord(tc[ti], tc[ti+1]);
                        if (showColors) {
                            color(n[vi]   * r,
                                  n[vi+1] * g,
                                  n[vi+2] * b,
                                  a);
                        }
                        vertex(v[vi], v[vi + 1], v[vi + 2]);

                        vi += 3;
                        ti += 2;
                        end();
                   }
                }
            }
        }

        // cleanup
        disable(GL_TEXTURE_2D);
        polygonMode(GL_FRONT, GL_FILL);
    }

    private void drawCompass() {
        if (showLabels) {
            // The compass is drawn at minus the camera position, which the final translate in
            // joglPaint maps to the orbit centre, so it always marks the point the camera turns
            // around.
            float[] trans = camera.getPosition();

            position[0] = -trans[0];
            position[1] = -trans[1];
            position[2] = -trans[2];

            // draw a identifying compass.
            color(sideColors[0], sideColors[1], sideColors[2], sideColors[3]);
            // The scale follows the radius, so the marker keeps about the same size on screen.
            // Radius 265 gives 0.053, which turns the list's 50-unit half-size into about 2.65
            // units.
            float scale = camera.getRadius() / 5000;
            // Outline with isSelected false draws the filled double pyramid in the side colour and
            // then its edges in the dimmed highlight colour.
            drawCone(position, null, scale, scale, true, false);
        }
    }

    private void drawStaticObjects() {
        drawObjects(model.getLights());
    }


    private void drawObjects(Vector objects) {
        for(int i = 0; i < objects.size(); i++) {

            // Every element is cast to LightObject. Only lights that are visible and selected are
            // drawn.
            LightObject light = (LightObject) objects.elementAt(i);
            if (light.isHidden2() || !light.isSelected()) {
                continue;
            }

            // The light colour is read into the rotation scratch array and used as an opaque draw
            // colour.
            rotation = light.getColour(rotation);
            position = light.getPosition(position);
            color(rotation[0], rotation[1], rotation[2], 1.0F);
            // The sphere list reaches about 100 units from its centre, so dividing far by 100
            // makes the drawn radius equal to far. A far value of 500 gives a scale of 5 and a
            // sphere of radius 500.
            drawSphere(position, null, (float) light.getFar() / 100F, false, false);
        }
    }

    private void drawItem(EntryInfo entry) {
        if (entry.isHidden2()) {
            return;
        }

        boolean selected = entry.isSelected();
        if (selected) {
            color(fillColors[0], fillColors[1], fillColors[2], fillColors[3]);
        } else {
            color(fillColors[4], fillColors[5], fillColors[6], fillColors[7]);
        }

        position = entry.getPositionInto(position);
        // Entries are raised by 100 units. drawSortedItems adds the same 100 when measuring their
        // distance, so they are sorted where they are drawn.
        position[1] += 1f * 100.0f;
        rotation = entry.getRotationInto(rotation);

        // fixed marker size
        float radius = 1f;
        float height = 2f;
        // The pyramid list is 100 units on every side, so a scale of (1, 2, 1) gives a 100-wide,
        // 200-tall marker. The facing line runs from 50 to 70 along local Z.
        drawCylinder(position, rotation, radius, height, true, selected);
    }

    private void collectItems() {
        Vector entries = model.getEntryInfos();
        for (int i = 0; i < entries.size(); i++) {
            EntryInfo entry = (EntryInfo) entries.elementAt(i);
            if (!entry.isHidden2()) {
                // Only visible entries are queued; they are drawn later in drawSortedItems.
                items.add(entry);
            }
        }
    }

    private void drawPortal(Portal portal) {
        int i = 0, j = 0;

        if (portal.isHidden2()) {
            return;
        }

        // draw the portal's triangles.
        polygonMode(GL_FRONT_AND_BACK, GL_FILL);
        disable(GL_CULL_FACE);

        if (portal.isSelected()) {
            color(lineColors[0], lineColors[1], lineColors[2], lineColors[3]);
        } else {
            color(lineColors[4], lineColors[5], lineColors[6], lineColors[7]);
        }

        // Each row holds one triangle as 9 floats (x, y, z for three corners); the loops read rows
        // of that shape.
        float[][] tri = portal.getTriangles();

        begin(GL_TRIANGLES);
        for (i = 0; i < tri.length; i++) {
            for (j = 0; j < 3; j++) {
                vertex(tri[i][j * 3], tri[i][(j * 3) + 1], tri[i][(j * 3) + 2]);
            }
        }
        end();

        // draw our current selection as a wire-frame
        if (portal.isSelected()){
            // The selected portal is drawn a second time in line mode, using the full highlight
            // colour, over its translucent fill.
            polygonMode(GL_FRONT_AND_BACK, GL_LINE);
            begin(GL_TRIANGLES);

            color(highlightColors[0], highlightColors[1], highlightColors[2], highlightColors[3]);

            for (i = 0; i < tri.length; i++) {
                for(j = 0; j < 3; j++) {
                    vertex(tri[i][j * 3], tri[i][(j * 3) + 1], tri[i][(j * 3) + 2]);
                }
            }

            end();
            polygonMode(GL_FRONT_AND_BACK, GL_FILL);
        }

        // portal, place a normal vector.
        if(portal.getActiveParent() != null) {
            float[] plane = portal.getPlaneEquation();

            if (portal.isFrontFacing()){
                rotation[0] = plane[0] * -100.0f;
                rotation[1] = plane[1] * -100.0f;
                rotation[2] = plane[2] * -100.0f;
            } else {
                rotation[0] = plane[0] * 100.0f;
                rotation[1] = plane[1] * 100.0f;
                rotation[2] = plane[2] * 100.0f;
            }

            float[] center = portal.getCenter();
            color(outlineColors[0], outlineColors[1], outlineColors[2], outlineColors[3]);

            begin(GL_LINES);
            vertex(center[ 0 ] + rotation[ 0 ],
                   center[ 1 ] + rotation[ 1 ],
                   center[ 2 ] + rotation[ 2 ]);
            vertex(center[ 0 ], center[ 1 ], center[ 2 ]);
            end();
        }

        // complete
        enable(GL_CULL_FACE);
        polygonMode(GL_FRONT, GL_FILL);
    }

    private void collectWalls() {
        // This local list hides the items field, which is why the queue below is reached through
        // this.items.
        Vector items = model.getPortals();
        if(items.size() == 0) {
            return;
        }

        Portal portal;
        for(int i = 0; i < items.size(); i++) {
            portal = (Portal) items.elementAt(i);

            if (portal.isHidden2()) {
                continue;
            }
            this.items.add(portal);
        }
    }

    private void drawLabels() {
        // Waypoints are drawn immediately, not queued, so they take no part in the depth sort.
        Vector items = model.getWaypoints();
        for(int i = 0; i < items.size(); i++) {
            WaypointInfo item = (WaypointInfo) items.get(i);
            if (item.isHidden2()) {
                continue;
            }

            if(item.isSelected()) {
                color(markerColors[0], markerColors[1], markerColors[2], markerColors[3]);
            } else {
                color(markerColors[4], markerColors[5], markerColors[6], markerColors[7]);
            }

            position = item.getPosition(position);
            // Waypoint markers are raised by 4.5 units and drawn at scale 0.1, giving a 10-unit
            // pyramid whose facing line runs from 5 to 25 along local Z.
            position[1] += 0.45f * 10.0f;
            rotation = item.getRotationInto(rotation);
            drawCylinder(position, rotation, 0.10F, 0.10F, true, item.isSelected());
        }
    }


    private void drawSectors() {
        Vector items = model.getEntities();

        PropertyInfo def = null;
        Volume volume = null;

        // With no entities the method returns early and leaves texturing as it was.
        if(items.size() == 0) {
            return;
        }

        //  - draw the entities
        for (int i = 0; i < items.size(); i++) {
            EntityObject item = (EntityObject) items.elementAt(i);

            if (item.isHidden2()) {
                continue;
            }

            //  - deploy render logic, based off the rendering display mode.
            switch (renderMode) {
                case VIEW_TWO:
                // model rendered only when the item is selected
                queueSector(item, item.isSelected());
                break;

                case VIEW_THREE:
                //  - model rendered when the item or its first attachment is selected
                try {
                    Vector attachments = item.getAttachments();
                    if(attachments.size() > 0) {
                        volume = (Volume) attachments.elementAt(0);

                        if(volume.isSelected() || item.isSelected()) {
                            queueSector(item, true);
                        } else {
                            queueSector(item, false);
                        }
                    } else {
                        queueSector(item, item.isSelected());
                    }
                } catch (Exception e) {
                    queueSector(item, false);
                }
                break;

                case VIEW_FOUR:
                // model always rendered
                queueSector(item, true);
                break;

                case VIEW_ONE:
                // model never rendered
                default:
                queueSector(item, false);
                break;
            }

            // - in wire-frame mode, draw the collision shape of a selected entity
            if (item.isSelected() && toggles[OPT_ZERO]) {
                item.getEntity().getBoundingBox(boundingBox);

                // Zero bounding dimensions become 20 so the collision shape keeps a visible size.
                for (short k = 0; k <= 2; k++) {
                    if (boundingBox[k] == 0) {
                        boundingBox[k] = 20;
                    }
                }

                // collisionType 2 gives a sphere, 3 a tube, and any other value or a missing
                // property gives a box. The sphere scale uses /200 because the sphere list has
                // radius 100, so boundingBox[0] becomes its diameter.
                int mode = 1;
                def = item.getPropertyInfo("collisionType");
                if (def != null) {
                    mode = def.getDefaultAsInt();
                }

                // draw the collision shape
                color(outlineColors[0], outlineColors[1], outlineColors[2], outlineColors[3]);
                if (mode == 2) {
                    drawSphere(item.getEntity().getPosition(position), item.getEntity().getRotation(rotation), (float) boundingBox[0] / 200F, false, true);
                } else if (mode == 3) {
                    drawTube(item.getEntity().getPosition(position), item.getEntity().getRotation(rotation), (float) boundingBox[0] / 100F, (float) boundingBox[1] / 100F, false, true);
                } else {
                    drawBox(item.getEntity().getPosition(position), item.getEntity().getRotation(rotation),
                            (float) boundingBox[0] / 100F, (float) boundingBox[1] / 100F, (float) boundingBox[2] / 100F,
                            false, true);
                }
            }


            // determine if we should "drawSphereOfInfluence", along with data or not
            if (item.isSelected() && parent.showSphereOfInfluence()) {
                position = item.getPositionInto(position);
                def = item.getPropertyInfo("range");

                // - range
                if (def!=null) {
                    color(rangeColors[0], rangeColors[1], rangeColors[2], rangeColors[3]);
                    drawSphere(position, null, (float) def.getDefaultAsInt() / 100.0F, false, false);
                }

                // - visibility
                def = item.getPropertyInfo("visibilityRadius");
                if (def != null) {
                    color(visibilityColors[0], visibilityColors[1], visibilityColors[2], visibilityColors[3]);
                    drawSphere(position, null, (float) def.getDefaultAsInt() / 100.0F, false, false);
                }
            }
        }

        disable(GL_TEXTURE_2D);
    }

    private void queueSector(EntityObject item, boolean isSelected) {
        // render the entity's model directly, or queue it for the depth-sorted pass
        if(item.hasModel() && isSelected) {
            renderer.renderEntity(item.getEntity(), item.isSelected(), true, false);
        } else {
            items.add(item);
        }
    }

    private void uploadTextures() {
        // Texture names and the model's id array are matched by position: id i receives the index
        // returned for name i.
        Vector textures = model.getTextureNames();
        int[] indexes = model.getTextureIds();

        for(int i = 0; i < textures.size(); i++) {
            // A null name is logged and its id slot is left unchanged.
            if(textures.elementAt(i) == null) {
                DebugLog.warn("checkTextures(): got a NULL texture at index: " + i);
            } else {
                String texture = textures.elementAt(i).toString();
                indexes[ i ] = textureBinder.lookupIndex(texture);
            }
        }
        // Runs after every upload, even when every name was null.
        parent.disposeBindingTexturesDialog();
    }

    /**
     * Compiles a square pyramid with its apex at y = 50 and a 100-wide base at y = -50: 4 sides
     * plus 2 base triangles, all filled, with the line-mode depth offset active while the list
     * runs.
     */
    private final int buildArrowList() {
        int list = genLists(1);
        newList(list, GL_COMPILE);

        float y = 50f;
        float x = 50f;

        enable(GL_POLYGON_OFFSET_LINE);
        polygonOffset(1.0F, 1.0F);

        begin(GL_TRIANGLES);
        vertex(0.0F, y, 0.0F);
        vertex(x, -y, x);
        vertex(x, -y, -x);

        vertex(0.0F, y, 0.0F);
        vertex(x, -y, -x);
        vertex(-x, -y, -x);

        vertex(0.0F, y, 0.0F);
        vertex(-x, -y, -x);
        vertex(-x, -y, x);

        vertex(0.0F, y, 0.0F);
        vertex(-x, -y, x);
        vertex(x, -y, x);

        vertex(x, -y, x);
        vertex(-x, -y, -x);
        vertex(x, -y, -x);

        vertex(x, -y, x);
        vertex(-x, -y, x);
        vertex(-x, -y, -x);
        end();

        disable(GL_POLYGON_OFFSET_LINE);
        endList();
        return list;
    }

    /**
     * The same pyramid recorded with line mode on and culling off, then front fill and culling
     * restored. drawCylinder calls it for every marker.
     */
    private final int buildArrowSolidList() {
        int list = genLists(1);
        newList(list, GL_COMPILE);
        polygonMode(GL_FRONT_AND_BACK, GL_LINE);
        disable(GL_CULL_FACE);

        float y = 50f;
        float x = 50f;

        begin(GL_TRIANGLES);
        vertex(0.0F, y, 0.0F);
        vertex(x, -y, x);
        vertex(x, -y, -x);

        vertex(0.0F, y, 0.0F);
        vertex(x, -y, -x);
        vertex(-x, -y, -x);

        vertex(0.0F, y, 0.0F);
        vertex(-x, -y, -x);
        vertex(-x, -y, x);

        vertex(0.0F, y, 0.0F);
        vertex(-x, -y, x);
        vertex(x, -y, x);

        vertex(x, -y, x);
        vertex(-x, -y, -x);
        vertex(x, -y, -x);

        vertex(x, -y, x);
        vertex(-x, -y, x);
        vertex(-x, -y, -x);
        end();

        polygonMode(GL_FRONT, GL_FILL);
        enable(GL_CULL_FACE);

        endList();
        return list;
    }

    private void drawCylinder(float[] position, float[] rotation, float sx, float sy, boolean outline, boolean isSelected) {
        pushMatrix();

        translate(position[0], position[1], position[2]);
        if(rotation != null) {
            rotate(rotation[1], 0.0F, 1.0F, 0.0F);
            rotate(rotation[0], 1.0F, 0.0F, 0.0F);
            rotate(rotation[2], 0.0F, 0.0F, 1.0F);
        }
        // The X scale is reused for Z, so the footprint stays square while sy stretches the
        // height.
        scale(sx, sy, sx);

        if (outline) {
            callList(pyramidLists[ (LIST_ONE) ]);

            if (isSelected) {
                color(highlightColors[0], highlightColors[1], highlightColors[2], highlightColors[3]);
            } else {
                color(highlightColors[4], highlightColors[5], highlightColors[6], highlightColors[7]);
            }
        }

        callList(pyramidLists[ (LIST_ZERO) ]);
        popMatrix();

        if (isSelected) {
            pushMatrix();
            translate(position[0], position[1], position[2]);
            if(rotation != null) {
                rotate(rotation[1], 0.0F, 1.0F, 0.0F);
                rotate(rotation[0], 1.0F, 0.0F, 0.0F);
                rotate(rotation[2], 0.0F, 0.0F, 1.0F);
            }

            color(outlineColors[0], outlineColors[1], outlineColors[2], outlineColors[3]);
            begin(GL_LINES);
            vertex(0.0F, 0.0F, 20.0F + 50.0F * sx);
            vertex(0.0F, 0.0F, 50.0F * sx);
            end();

            popMatrix();
        }
    }

    /**
     * Compiles a double pyramid: a square of half-size 50 at y = 0 joined to apexes at y = 50 and
     * y = -50, giving 8 filled triangles.
     */
    private final int buildSquareFanList() {
        int list = genLists(1);
        newList(list, GL_COMPILE);

        float y = 50f;
        float x = 50f;

        enable(GL_POLYGON_OFFSET_LINE);
        polygonOffset(1.0F, 1.0F);

        begin(GL_TRIANGLES);
        vertex(0.0F, y, 0.0F);
        vertex(x, 0, x);
        vertex(x, 0, -x);

        vertex(0.0F, y, 0.0F);
        vertex(x, 0, -x);
        vertex(-x, 0, -x);

        vertex(0.0F, y, 0.0F);
        vertex(-x, 0, -x);
        vertex(-x, 0, x);

        vertex(0.0F, y, 0.0F);
        vertex(-x, 0, x);
        vertex(x, 0, x);

        vertex(0.0F, -y, 0.0F);
        vertex(x, 0, -x);
        vertex(x, 0, x);

        vertex(0.0F, -y, 0.0F);
        vertex(-x, 0, -x);
        vertex(x, 0, -x);

        vertex(0.0F, -y, 0.0F);
        vertex(-x, 0, x);
        vertex(-x, 0, -x);

        vertex(0.0F, -y, 0.0F);
        vertex(x, 0, x);
        vertex(-x, 0, x);
        end();

        disable(GL_POLYGON_OFFSET_LINE);
        endList();
        return list;
    }

    /**
     * The same double pyramid recorded with line mode and culling off, then front fill and culling
     * restored, so every call leaves that state in place.
     */
    private final int buildSquareFanSolidList() {
        int list = genLists(1);
        newList(list, GL_COMPILE);
        polygonMode(GL_FRONT_AND_BACK, GL_LINE);
        disable(GL_CULL_FACE);

        float y = 50f;
        float x = 50f;

        begin(GL_TRIANGLES);
        vertex(0.0F, y, 0.0F);
        vertex(x, 0, x);
        vertex(x, 0, -x);

        vertex(0.0F, y, 0.0F);
        vertex(x, 0, -x);
        vertex(-x, 0, -x);

        vertex(0.0F, y, 0.0F);
        vertex(-x, 0, -x);
        vertex(-x, 0, x);

        vertex(0.0F, y, 0.0F);
        vertex(-x, 0, x);
        vertex(x, 0, x);

        vertex(0.0F, -y, 0.0F);
        vertex(x, 0, -x);
        vertex(x, 0, x);

        vertex(0.0F, -y, 0.0F);
        vertex(-x, 0, -x);
        vertex(x, 0, -x);

        vertex(0.0F, -y, 0.0F);
        vertex(-x, 0, x);
        vertex(-x, 0, -x);

        vertex(0.0F, -y, 0.0F);
        vertex(x, 0, x);
        vertex(-x, 0, x);
        end();

        polygonMode(GL_FRONT, GL_FILL);
        enable(GL_CULL_FACE);

        endList();
        return list;
    }

    private void drawCone(float[] position, float[] rotation, float sx, float sy, boolean outline, boolean isSelected) {
        pushMatrix();

        translate(position[0], position[1], position[2]);
        if(rotation != null) {
            rotate(rotation[1], 0.0F, 1.0F, 0.0F);
            rotate(rotation[0], 1.0F, 0.0F, 0.0F);
            rotate(rotation[2], 0.0F, 0.0F, 1.0F);
        }
        // Scaled like drawCylinder, with sx used for both X and Z. The compass passes a null
        // rotation, so it is never turned.
        scale(sx, sy, sx);

        if (outline) {
            callList(coneLists[ (LIST_ONE) ]);

            if (isSelected) {
                color(highlightColors[0], highlightColors[1], highlightColors[2], highlightColors[3]);
            } else {
                color(highlightColors[4], highlightColors[5], highlightColors[6], highlightColors[7]);
            }
        }
        callList(coneLists[ (LIST_ZERO) ]);
        popMatrix();

        if (isSelected) {
            pushMatrix();

            translate(position[0], position[1], position[2]);
            if(rotation != null) {
                rotate(rotation[1], 0.0F, 1.0F, 0.0F);
                rotate(rotation[0], 1.0F, 0.0F, 0.0F);
                rotate(rotation[2], 0.0F, 0.0F, 1.0F);
            }

            color(outlineColors[0], outlineColors[1], outlineColors[2], outlineColors[3]);
            begin(GL_LINES);
            // The facing line is unscaled: 100 units long, starting at 50 * sx along local Z.
            vertex(0.0F, 0.0F, 100.0F + 50.0F * sx);
            vertex(0.0F, 0.0F, 50.0F * sx);
            end();

            // Finish up
            popMatrix();
        }
    }

    private void drawSphere(float[] position, float[] rotation, float sx, boolean outline, boolean isSelected) {
        pushMatrix();
        translate(position[0], position[1], position[2]);
        // Scaling is uniform and no rotation is applied to the sphere itself; rotation is only
        // used for the facing line of a selected sphere.
        scale(sx, sx, sx);

        if (outline) {
            callList(sphereLists[ (LIST_ONE) ]);

            if (isSelected) {
                color(highlightColors[0], highlightColors[1], highlightColors[2], highlightColors[3]);
            } else {
                color(highlightColors[4], highlightColors[5], highlightColors[6], highlightColors[7]);
            }
        }

        // Always drawn after the optional filled sphere. It carries the line-mode state, so
        // without outline only the edges appear.
        callList(sphereLists[ (LIST_ZERO) ]);
        popMatrix();

        if (isSelected) {
            pushMatrix();
            translate(position[0], position[1], position[2]);

            rotate(rotation[1], 0.0f,1.0f,0.0f);
            rotate(rotation[0], 1.0f,0.0f,0.0f);
            rotate(rotation[2], 0.0f,0.0f,1.0f);

            color(outlineColors[0], outlineColors[1], outlineColors[2], outlineColors[3]);
            begin(GL_LINES);
            // The line starts at 100 * sx, the sphere's scaled radius, and reaches 100 units
            // beyond it.
            vertex(0.0F, 0.0F, 100.0F * sx + 100.0F);
            vertex(0.0F, 0.0F, 100.0F * sx);
            end();

            popMatrix();
        }
    }

    /**
     * Wraps the shared sphere triangles with line mode and culling off, and restores front fill
     * and culling at the end.
     */
    private int buildSphereSolidList() {
        int list = genLists(1);
        newList(list, GL_COMPILE);
        polygonMode(GL_FRONT_AND_BACK, GL_LINE);
        disable(GL_CULL_FACE);

        // triangulated sphere
        addSphereVertices();

        polygonMode(GL_FRONT, GL_FILL);
        enable(GL_CULL_FACE);

        endList();
        return list;
    }

    /**
     * Wraps the same triangles as filled faces, with the line depth offset active while the list
     * runs.
     */
    private int buildSphereWireList() {
        int list = genLists(1);
        newList(list, GL_COMPILE);

        enable(GL_POLYGON_OFFSET_LINE);
        polygonOffset(1.0F, 1.0F);

        // triangulated sphere
        addSphereVertices();

        disable(GL_POLYGON_OFFSET_LINE);
        endList();
        return list;
    }

    /**
     * Emits a fixed set of literal triangles between begin and end. Both sphere lists call it, so
     * their outline and fill match exactly.
     */
    private void addSphereVertices() {
        begin(GL_TRIANGLES);
        vertex(0.001F, 100.001F, -0.001F);
        vertex(0.000997814F, 86.6035F, -50.001F);
        vertex(-24.999F, 86.6035F, -43.3023F);

        vertex(0.001F, 100.001F, -0.001F);
        vertex(-24.999F, 86.6035F, -43.3023F);
        vertex(-43.3003F, 86.6035F, -25.001F);

        vertex(0.001F, 100.001F, -0.001F);
        vertex(-43.3003F, 86.6035F, -25.001F);
        vertex(-49.999F, 86.6035F, -0.000995629F);

        vertex(0.001F, 100.001F, -0.001F);
        vertex(-49.999F, 86.6035F, -0.000995629F);
        vertex(-43.3003F, 86.6035F, 24.999F);

        vertex(0.001F, 100.001F, -0.001F);
        vertex(-43.3003F, 86.6035F, 24.999F);
        vertex(-24.999F, 86.6035F, 43.3003F);

        vertex(0.001F, 100.001F, -0.001F);
        vertex(-24.999F, 86.6035F, 43.3003F);
        vertex(0.00100656F, 86.6035F, 49.999F);

        vertex(0.001F, 100.001F, -0.001F);
        vertex(0.00100656F, 86.6035F, 49.999F);
        vertex(25.001F, 86.6035F, 43.3003F);

        vertex(0.001F, 100.001F, -0.001F);
        vertex(25.001F, 86.6035F, 43.3003F);
        vertex(43.3023F, 86.6035F, 24.999F);

        vertex(0.001F, 100.001F, -0.001F);
        vertex(43.3023F, 86.6035F, 24.999F);
        vertex(50.001F, 86.6035F, -0.00100874F);

        vertex(0.001F, 100.001F, -0.001F);
        vertex(50.001F, 86.6035F, -0.00100874F);
        vertex(43.3023F, 86.6035F, -25.001F);

        vertex(0.001F, 100.001F, -0.001F);
        vertex(43.3023F, 86.6035F, -25.001F);
        vertex(25.001F, 86.6035F, -43.3023F);

        vertex(0.001F, 100.001F, -0.001F);
        vertex(25.001F, 86.6035F, -43.3023F);
        vertex(0.000997814F, 86.6035F, -50.001F);

        vertex(0.000997814F, 86.6035F, -50.001F);
        vertex(0.000996215F, 50.001F, -86.6035F);
        vertex(-43.3003F, 50.001F, -75.001F);

        vertex(0.000997814F, 86.6035F, -50.001F);
        vertex(-43.3003F, 50.001F, -75.001F);
        vertex(-24.999F, 86.6035F, -43.3023F);

        vertex(-24.999F, 86.6035F, -43.3023F);
        vertex(-43.3003F, 50.001F, -75.001F);
        vertex(-74.999F, 50.001F, -43.3023F);

        vertex(-24.999F, 86.6035F, -43.3023F);
        vertex(-74.999F, 50.001F, -43.3023F);
        vertex(-43.3003F, 86.6035F, -25.001F);

        vertex(-43.3003F, 86.6035F, -25.001F);
        vertex(-74.999F, 50.001F, -43.3023F);
        vertex(-86.6015F, 50.001F, -0.000992429F);

        vertex(-43.3003F, 86.6035F, -25.001F);
        vertex(-86.6015F, 50.001F, -0.000992429F);
        vertex(-49.999F, 86.6035F, -0.000995629F);

        vertex(-49.999F, 86.6035F, -0.000995629F);
        vertex(-86.6015F, 50.001F, -0.000992429F);
        vertex(-74.999F, 50.001F, 43.3003F);

        vertex(-49.999F, 86.6035F, -0.000995629F);
        vertex(-74.999F, 50.001F, 43.3003F);
        vertex(-43.3003F, 86.6035F, 24.999F);

        vertex(-43.3003F, 86.6035F, 24.999F);
        vertex(-74.999F, 50.001F, 43.3003F);
        vertex(-43.3003F, 50.001F, 74.999F);

        vertex(-43.3003F, 86.6035F, 24.999F);
        vertex(-43.3003F, 50.001F, 74.999F);
        vertex(-24.999F, 86.6035F, 43.3003F);

        vertex(-24.999F, 86.6035F, 43.3003F);
        vertex(-43.3003F, 50.001F, 74.999F);
        vertex(0.00101136F, 50.001F, 86.6015F);

        vertex(-24.999F, 86.6035F, 43.3003F);
        vertex(0.00101136F, 50.001F, 86.6015F);
        vertex(0.00100656F, 86.6035F, 49.999F);

        vertex(0.00100656F, 86.6035F, 49.999F);
        vertex(0.00101136F, 50.001F, 86.6015F);
        vertex(43.3023F, 50.001F, 74.999F);

        vertex(0.00100656F, 86.6035F, 49.999F);
        vertex(43.3023F, 50.001F, 74.999F);
        vertex(25.001F, 86.6035F, 43.3003F);

        vertex(25.001F, 86.6035F, 43.3003F);
        vertex(43.3023F, 50.001F, 74.999F);
        vertex(75.001F, 50.001F, 43.3003F);

        vertex(25.001F, 86.6035F, 43.3003F);
        vertex(75.001F, 50.001F, 43.3003F);
        vertex(43.3023F, 86.6035F, 24.999F);

        vertex(43.3023F, 86.6035F, 24.999F);
        vertex(75.001F, 50.001F, 43.3003F);
        vertex(86.6035F, 50.001F, -0.00101514F);

        vertex(43.3023F, 86.6035F, 24.999F);
        vertex(86.6035F, 50.001F, -0.00101514F);
        vertex(50.001F, 86.6035F, -0.00100874F);

        vertex(50.001F, 86.6035F, -0.00100874F);
        vertex(86.6035F, 50.001F, -0.00101514F);
        vertex(75.001F, 50.001F, -43.3023F);

        vertex(50.001F, 86.6035F, -0.00100874F);
        vertex(75.001F, 50.001F, -43.3023F);
        vertex(43.3023F, 86.6035F, -25.001F);

        vertex(43.3023F, 86.6035F, -25.001F);
        vertex(75.001F, 50.001F, -43.3023F);
        vertex(43.3023F, 50.001F, -75.001F);

        vertex(43.3023F, 86.6035F, -25.001F);
        vertex(43.3023F, 50.001F, -75.001F);
        vertex(25.001F, 86.6035F, -43.3023F);

        vertex(25.001F, 86.6035F, -43.3023F);
        vertex(43.3023F, 50.001F, -75.001F);
        vertex(0.000996215F, 50.001F, -86.6035F);

        vertex(25.001F, 86.6035F, -43.3023F);
        vertex(0.000996215F, 50.001F, -86.6035F);
        vertex(0.000997814F, 86.6035F, -50.001F);

        vertex(0.000996215F, 50.001F, -86.6035F);
        vertex(0.000995629F, 0.000995629F, -100.001F);
        vertex(-49.999F, 0.000995629F, -86.6035F);

        vertex(0.000996215F, 50.001F, -86.6035F);
        vertex(-49.999F, 0.000995629F, -86.6035F);
        vertex(-43.3003F, 50.001F, -75.001F);

        vertex(-43.3003F, 50.001F, -75.001F);
        vertex(-49.999F, 0.000995629F, -86.6035F);
        vertex(-86.6015F, 0.000995629F, -50.001F);

        vertex(-43.3003F, 50.001F, -75.001F);
        vertex(-86.6015F, 0.000995629F, -50.001F);
        vertex(-74.999F, 50.001F, -43.3023F);

        vertex(-74.999F, 50.001F, -43.3023F);
        vertex(-86.6015F, 0.000995629F, -50.001F);
        vertex(-99.999F, 0.000995629F, -0.000991258F);

        vertex(-74.999F, 50.001F, -43.3023F);
        vertex(-99.999F, 0.000995629F, -0.000991258F);
        vertex(-86.6015F, 50.001F, -0.000992429F);

        vertex(-86.6015F, 50.001F, -0.000992429F);
        vertex(-99.999F, 0.000995629F, -0.000991258F);
        vertex(-86.6015F, 0.000995629F, 49.999F);


        vertex(-86.6015F, 50.001F, -0.000992429F);
        vertex(-86.6015F, 0.000995629F, 49.999F);
        vertex(-74.999F, 50.001F, 43.3003F);

        vertex(-74.999F, 50.001F, 43.3003F);
        vertex(-86.6015F, 0.000995629F, 49.999F);
        vertex(-49.999F, 0.000995629F, 86.6015F);

        vertex(-74.999F, 50.001F, 43.3003F);
        vertex(-49.999F, 0.000995629F, 86.6015F);
        vertex(-43.3003F, 50.001F, 74.999F);

        vertex(-43.3003F, 50.001F, 74.999F);
        vertex(-49.999F, 0.000995629F, 86.6015F);
        vertex(0.00101311F, 0.000995629F, 99.999F);

        vertex(-43.3003F, 50.001F, 74.999F);
        vertex(0.00101311F, 0.000995629F, 99.999F);
        vertex(0.00101136F, 50.001F, 86.6015F);

        vertex(0.00101136F, 50.001F, 86.6015F);
        vertex(0.00101311F, 0.000995629F, 99.999F);
        vertex(50.001F, 0.000995629F, 86.6015F);

        vertex(0.00101136F, 50.001F, 86.6015F);
        vertex(50.001F, 0.000995629F, 86.6015F);
        vertex(43.3023F, 50.001F, 74.999F);

        vertex(43.3023F, 50.001F, 74.999F);
        vertex(50.001F, 0.000995629F, 86.6015F);
        vertex(86.6035F, 0.000995629F, 49.999F);

        vertex(43.3023F, 50.001F, 74.999F);
        vertex(86.6035F, 0.000995629F, 49.999F);
        vertex(75.001F, 50.001F, 43.3003F);

        vertex(75.001F, 50.001F, 43.3003F);
        vertex(86.6035F, 0.000995629F, 49.999F);
        vertex(100.001F, 0.000995629F, -0.00101748F);

        vertex(75.001F, 50.001F, 43.3003F);
        vertex(100.001F, 0.000995629F, -0.00101748F);
        vertex(86.6035F, 50.001F, -0.00101514F);

        vertex(86.6035F, 50.001F, -0.00101514F);
        vertex(100.001F, 0.000995629F, -0.00101748F);
        vertex(86.6035F, 0.000995629F, -50.001F);

        vertex(86.6035F, 50.001F, -0.00101514F);
        vertex(86.6035F, 0.000995629F, -50.001F);
        vertex(75.001F, 50.001F, -43.3023F);

        vertex(75.001F, 50.001F, -43.3023F);
        vertex(86.6035F, 0.000995629F, -50.001F);
        vertex(50.001F, 0.000995629F, -86.6036F);

        vertex(75.001F, 50.001F, -43.3023F);
        vertex(50.001F, 0.000995629F, -86.6036F);
        vertex(43.3023F, 50.001F, -75.001F);

        vertex(43.3023F, 50.001F, -75.001F);
        vertex(50.001F, 0.000995629F, -86.6036F);
        vertex(0.000995629F, 0.000995629F, -100.001F);

        vertex(43.3023F, 50.001F, -75.001F);
        vertex(0.000995629F, 0.000995629F, -100.001F);
        vertex(0.000996215F, 50.001F, -86.6035F);

        vertex(0.000995629F, 0.000995629F, -100.001F);
        vertex(0.000996215F, -49.999F, -86.6035F);
        vertex(-43.3003F, -49.999F, -75.001F);

        vertex(0.000995629F, 0.000995629F, -100.001F);
        vertex(-43.3003F, -49.999F, -75.001F);
        vertex(-49.999F, 0.000995629F, -86.6035F);

        vertex(-49.999F, 0.000995629F, -86.6035F);
        vertex(-43.3003F, -49.999F, -75.001F);
        vertex(-74.999F, -49.999F, -43.3023F);

        vertex(-49.999F, 0.000995629F, -86.6035F);
        vertex(-74.999F, -49.999F, -43.3023F);
        vertex(-86.6015F, 0.000995629F, -50.001F);

        vertex(-86.6015F, 0.000995629F, -50.001F);
        vertex(-74.999F, -49.999F, -43.3023F);
        vertex(-86.6015F, -49.999F, -0.000992429F);

        vertex(-86.6015F, 0.000995629F, -50.001F);
        vertex(-86.6015F, -49.999F, -0.000992429F);
        vertex(-99.999F, 0.000995629F, -0.000991258F);

        vertex(-99.999F, 0.000995629F, -0.000991258F);
        vertex(-86.6015F, -49.999F, -0.000992429F);
        vertex(-74.999F, -49.999F, 43.3003F);

        vertex(-99.999F, 0.000995629F, -0.000991258F);
        vertex(-74.999F, -49.999F, 43.3003F);
        vertex(-86.6015F, 0.000995629F, 49.999F);

        vertex(-86.6015F, 0.000995629F, 49.999F);
        vertex(-74.999F, -49.999F, 43.3003F);
        vertex(-43.3003F, -49.999F, 74.999F);

        vertex(-86.6015F, 0.000995629F, 49.999F);
        vertex(-43.3003F, -49.999F, 74.999F);
        vertex(-49.999F, 0.000995629F, 86.6015F);

        vertex(-49.999F, 0.000995629F, 86.6015F);
        vertex(-43.3003F, -49.999F, 74.999F);
        vertex(0.00101136F, -49.999F, 86.6015F);

        vertex(-49.999F, 0.000995629F, 86.6015F);
        vertex(0.00101136F, -49.999F, 86.6015F);
        vertex(0.00101311F, 0.000995629F, 99.999F);

        vertex(0.00101311F, 0.000995629F, 99.999F);
        vertex(0.00101136F, -49.999F, 86.6015F);
        vertex(43.3023F, -49.999F, 74.999F);

        vertex(0.00101311F, 0.000995629F, 99.999F);
        vertex(43.3023F, -49.999F, 74.999F);
        vertex(50.001F, 0.000995629F, 86.6015F);

        vertex(50.001F, 0.000995629F, 86.6015F);
        vertex(43.3023F, -49.999F, 74.999F);
        vertex(75.001F, -49.999F, 43.3003F);

        vertex(50.001F, 0.000995629F, 86.6015F);
        vertex(75.001F, -49.999F, 43.3003F);
        vertex(86.6035F, 0.000995629F, 49.999F);

        vertex(86.6035F, 0.000995629F, 49.999F);
        vertex(75.001F, -49.999F, 43.3003F);
        vertex(86.6035F, -49.999F, -0.00101514F);

        vertex(86.6035F, 0.000995629F, 49.999F);
        vertex(86.6035F, -49.999F, -0.00101514F);
        vertex(100.001F, 0.000995629F, -0.00101748F);

        vertex(100.001F, 0.000995629F, -0.00101748F);
        vertex(86.6035F, -49.999F, -0.00101514F);
        vertex(75.001F, -49.999F, -43.3023F);

        vertex(100.001F, 0.000995629F, -0.00101748F);
        vertex(75.001F, -49.999F, -43.3023F);
        vertex(86.6035F, 0.000995629F, -50.001F);

        vertex(86.6035F, 0.000995629F, -50.001F);
        vertex(75.001F, -49.999F, -43.3023F);
        vertex(43.3023F, -49.999F, -75.001F);

        vertex(86.6035F, 0.000995629F, -50.001F);
        vertex(43.3023F, -49.999F, -75.001F);
        vertex(50.001F, 0.000995629F, -86.6036F);

        vertex(50.001F, 0.000995629F, -86.6036F);
        vertex(43.3023F, -49.999F, -75.001F);
        vertex(0.000996215F, -49.999F, -86.6035F);

        vertex(50.001F, 0.000995629F, -86.6036F);
        vertex(0.000996215F, -49.999F, -86.6035F);
        vertex(0.000995629F, 0.000995629F, -100.001F);

        vertex(0.000996215F, -49.999F, -86.6035F);
        vertex(0.000997814F, -86.6015F, -50.001F);
        vertex(-24.999F, -86.6015F, -43.3023F);

        vertex(0.000996215F, -49.999F, -86.6035F);
        vertex(-24.999F, -86.6015F, -43.3023F);
        vertex(-43.3003F, -49.999F, -75.001F);

        vertex(-43.3003F, -49.999F, -75.001F);
        vertex(-24.999F, -86.6015F, -43.3023F);
        vertex(-43.3003F, -86.6015F, -25.001F);

        vertex(-43.3003F, -49.999F, -75.001F);
        vertex(-43.3003F, -86.6015F, -25.001F);
        vertex(-74.999F, -49.999F, -43.3023F);

        vertex(-74.999F, -49.999F, -43.3023F);
        vertex(-43.3003F, -86.6015F, -25.001F);
        vertex(-49.999F, -86.6015F, -0.000995629F);

        vertex(-74.999F, -49.999F, -43.3023F);
        vertex(-49.999F, -86.6015F, -0.000995629F);
        vertex(-86.6015F, -49.999F, -0.000992429F);

        vertex(-86.6015F, -49.999F, -0.000992429F);
        vertex(-49.999F, -86.6015F, -0.000995629F);
        vertex(-43.3003F, -86.6015F, 24.999F);

        vertex(-86.6015F, -49.999F, -0.000992429F);
        vertex(-43.3003F, -86.6015F, 24.999F);
        vertex(-74.999F, -49.999F, 43.3003F);

        vertex(-74.999F, -49.999F, 43.3003F);
        vertex(-43.3003F, -86.6015F, 24.999F);
        vertex(-24.999F, -86.6015F, 43.3003F);

        vertex(-74.999F, -49.999F, 43.3003F);
        vertex(-24.999F, -86.6015F, 43.3003F);
        vertex(-43.3003F, -49.999F, 74.999F);

        vertex(-43.3003F, -49.999F, 74.999F);
        vertex(-24.999F, -86.6015F, 43.3003F);
        vertex(0.00100656F, -86.6015F, 49.999F);

        vertex(-43.3003F, -49.999F, 74.999F);
        vertex(0.00100656F, -86.6015F, 49.999F);
        vertex(0.00101136F, -49.999F, 86.6015F);

        vertex(0.00101136F, -49.999F, 86.6015F);
        vertex(0.00100656F, -86.6015F, 49.999F);
        vertex(25.001F, -86.6015F, 43.3003F);

        vertex(0.00101136F, -49.999F, 86.6015F);
        vertex(25.001F, -86.6015F, 43.3003F);
        vertex(43.3023F, -49.999F, 74.999F);

        vertex(43.3023F, -49.999F, 74.999F);
        vertex(25.001F, -86.6015F, 43.3003F);
        vertex(43.3023F, -86.6015F, 24.999F);

        vertex(43.3023F, -49.999F, 74.999F);
        vertex(43.3023F, -86.6015F, 24.999F);
        vertex(75.001F, -49.999F, 43.3003F);

        vertex(75.001F, -49.999F, 43.3003F);
        vertex(43.3023F, -86.6015F, 24.999F);
        vertex(50.001F, -86.6015F, -0.00100874F);

        vertex(75.001F, -49.999F, 43.3003F);
        vertex(50.001F, -86.6015F, -0.00100874F);
        vertex(86.6035F, -49.999F, -0.00101514F);

        vertex(86.6035F, -49.999F, -0.00101514F);
        vertex(50.001F, -86.6015F, -0.00100874F);
        vertex(43.3023F, -86.6015F, -25.001F);

        vertex(86.6035F, -49.999F, -0.00101514F);
        vertex(43.3023F, -86.6015F, -25.001F);
        vertex(75.001F, -49.999F, -43.3023F);

        vertex(75.001F, -49.999F, -43.3023F);
        vertex(43.3023F, -86.6015F, -25.001F);
        vertex(25.001F, -86.6015F, -43.3023F);

        vertex(75.001F, -49.999F, -43.3023F);
        vertex(25.001F, -86.6015F, -43.3023F);
        vertex(43.3023F, -49.999F, -75.001F);

        vertex(43.3023F, -49.999F, -75.001F);
        vertex(25.001F, -86.6015F, -43.3023F);
        vertex(0.000997814F, -86.6015F, -50.001F);

        vertex(43.3023F, -49.999F, -75.001F);
        vertex(0.000997814F, -86.6015F, -50.001F);
        vertex(0.000996215F, -49.999F, -86.6035F);

        vertex(0.001F, -99.999F, -0.001F);
        vertex(-24.999F, -86.6015F, -43.3023F);
        vertex(0.000997814F, -86.6015F, -50.001F);

        vertex(0.001F, -99.999F, -0.001F);
        vertex(-43.3003F, -86.6015F, -25.001F);
        vertex(-24.999F, -86.6015F, -43.3023F);

        vertex(0.001F, -99.999F, -0.001F);
        vertex(-49.999F, -86.6015F, -0.000995629F);
        vertex(-43.3003F, -86.6015F, -25.001F);

        vertex(0.001F, -99.999F, -0.001F);
        vertex(-43.3003F, -86.6015F, 24.999F);
        vertex(-49.999F, -86.6015F, -0.000995629F);

        vertex(0.001F, -99.999F, -0.001F);
        vertex(-24.999F, -86.6015F, 43.3003F);
        vertex(-43.3003F, -86.6015F, 24.999F);

        vertex(0.001F, -99.999F, -0.001F);
        vertex(0.00100656F, -86.6015F, 49.999F);
        vertex(-24.999F, -86.6015F, 43.3003F);

        vertex(0.001F, -99.999F, -0.001F);
        vertex(25.001F, -86.6015F, 43.3003F);
        vertex(0.00100656F, -86.6015F, 49.999F);

        vertex(0.001F, -99.999F, -0.001F);
        vertex(43.3023F, -86.6015F, 24.999F);
        vertex(25.001F, -86.6015F, 43.3003F);

        vertex(0.001F, -99.999F, -0.001F);
        vertex(50.001F, -86.6015F, -0.00100874F);
        vertex(43.3023F, -86.6015F, 24.999F);

        vertex(0.001F, -99.999F, -0.001F);
        vertex(43.3023F, -86.6015F, -25.001F);
        vertex(50.001F, -86.6015F, -0.00100874F);

        vertex(0.001F, -99.999F, -0.001F);
        vertex(25.001F, -86.6015F, -43.3023F);
        vertex(43.3023F, -86.6015F, -25.001F);

        vertex(0.001F, -99.999F, -0.001F);
        vertex(0.000997814F, -86.6015F, -50.001F);
        vertex(25.001F, -86.6015F, -43.3023F);
        end();
    }

    private void drawTube(float[] position, float[] rotation, float sx, float sy, boolean outline, boolean isSelected) {
        pushMatrix();
        translate(position[0], position[1], position[2]);
        // Unlike drawBox, this applies rotation without a null check, so every caller must pass a
        // filled array.
        rotate(rotation[1], 0.0F, 1.0F, 0.0F);
        rotate(rotation[0], 1.0F, 0.0F, 0.0F);
        rotate(rotation[2], 0.0F, 0.0F, 1.0F);
        // The cylinder list has radius and half-height 50: sx sets the radius and sy the height.
        // boundingBox[0] of 200 gives scale 2 and a radius of 100.
        scale(sx, sy, sx);

        if (outline) {
            callList(cylinderLists[ (LIST_ONE) ]);

            if (isSelected) {
                color(highlightColors[0], highlightColors[1], highlightColors[2], highlightColors[3]);
            }else{
                color(highlightColors[4], highlightColors[5], highlightColors[6], highlightColors[7]);
            }
        }

        callList(cylinderLists[ (LIST_ZERO) ]);
        popMatrix();

        if (isSelected) {
            pushMatrix();
            translate(position[0], position[1], position[2]);
            rotate(rotation[1], 0.0f, 1.0f, 0.0f);
            rotate(rotation[0], 1.0f, 0.0f, 0.0f);
            rotate(rotation[2], 0.0f, 0.0f, 1.0f);

            color(outlineColors[0], outlineColors[1], outlineColors[2], outlineColors[3]);
            begin(GL_LINES);
            vertex(0.0F, 0.0F, 100.0F + 50.0F * sx);
            vertex(0.0F, 0.0F, 50.0F * sx);
            end();

            popMatrix();
        }
    }

    private int buildCylinderList() {
        // lastX and lastY start at angle 0 (sin 0 = 0, cos 0 times 50), the point the first
        // segment joins to.
        float radiusX = 50F, radiusY = 50F,
        lastX = 0.0F, lastY = radiusX,
        x, y, radians;

        int list = genLists(1);
        newList(list, GL_COMPILE);

        enable(GL_POLYGON_OFFSET_LINE);
        polygonOffset(1.0F, 1.0F);

        begin(GL_TRIANGLES);
        // Steps of 0.3 radians from 0.3 while at or below 2π + 0.3 (about 6.58) give 21 segments
        // ending at 6.3. This passes 2π, so the ring closes.
        for (radians = 0.3F; radians <= 6.283185307179586 + 0.3F; radians += 0.3F) {

            // next point on the circle
            x = (float) (radiusX * Math.sin(radians));
            y = (float) (radiusY * Math.cos(radians));

            // Each step adds two side triangles between the last and the current point, plus one
            // triangle each for the top cap at +50 and the bottom cap at -50, fanned around the
            // axis.
            vertex(lastX, -radiusX, lastY);
            vertex(x, -radiusX, y);
            vertex(x, radiusX, y);

            vertex(x, radiusX, y);
            vertex(lastX, radiusX, lastY);
            vertex(lastX, -radiusX, lastY);

            vertex(x, radiusX, y);
            vertex(0.0F, radiusX, 0.0F);
            vertex(lastX, radiusX, lastY);

            vertex(lastX, -radiusX, lastY);
            vertex(0.0F, -radiusX, 0.0F);
            vertex(x, -radiusX, y);

            lastX = x;
            lastY = y;
        }
        end();

        disable(GL_POLYGON_OFFSET_LINE);
        endList();
        return list;
    }

    /**
     * Records line mode and then GL_LINES. Each step adds a vertical edge at the current angle and
     * spokes from the axis to it on the top and bottom rims, 21 steps in all, the same as the
     * filled list.
     */
    private int buildCylinderSolidList() {
        float radiusX = 50F, radiusY = 50F,
        x, y, radians;

        int list = genLists(1);
        newList(list, GL_COMPILE);
        polygonMode(GL_FRONT_AND_BACK, GL_LINE);

        begin(GL_LINES);
        for (radians = 0.3F; radians <= 6.283185307179586 + 0.3F; radians += 0.3F) {

            // next point on the circle
            x = (float) (radiusX * Math.sin(radians));
            y = (float) (radiusY * Math.cos(radians));

            vertex(x, -radiusX, y);
            vertex(x, -radiusX, y);
            vertex(x, radiusX, y);
            vertex(x, radiusX, y);

            vertex(x, -radiusX, y);
            vertex(x, radiusX, y);
            vertex(0.0F, radiusX, 0.0F);
            vertex(x, radiusX, y);
            vertex(0.0F, -radiusX, 0.0F);
            vertex(x, -radiusX, y);
        }
        end();

        // Restores front fill but leaves culling as it was, since this list never changes it.
        polygonMode(GL_FRONT, GL_FILL);

        endList();
        return list;
    }


    //  ***
    //  Render thread lifecycle.
    //  ***

    public void start() {
        synchronized (this) {
            // running is set before the thread starts, so the first loop already sees the viewer
            // as running.
            running = true;
            renderThread.start();
        }
    }

    public void stop() {
        synchronized (this) {
            // Wakes run, which then repaints while stopped, and joglPaint then exits the process.
            running = false;
            notify();
        }
    }

    public void pause() {
        synchronized (this) {
            // run stops issuing repaints and waits. Any joglPaint that still happens returns at
            // once.
            paused = true;
        }
    }

    public void resume() {
        synchronized (this) {
            // The resumed thread repaints only once something marks the frame dirty; no request is
            // made here.
            paused = false;
            notify();
        }
    }

    public void run() {
        // The loop never returns. Shutdown happens through the exit in joglPaint, reached by
        // repainting while stopped.
        for (; ;) {
            if (running) {
                if (!paused) {
                    if (pendingTextures) {
                        if (running) {
                            uploadTextures();
                        }
                        // Setting dirty after the upload forces a frame that uses the new texture
                        // ids.
                        pendingTextures = false;
                        dirty = true;
                    }

                    if (!paused && dirty) {
                        // dirty is cleared before repaint, so a request that arrives during that
                        // frame sets it again and is not lost.
                        dirty = false;
                        repaint();
                    }
                }
            } else {
                // stopped: repaint so that joglPaint releases the context and exits
                repaint();
            }

            synchronized (this) {
                try {
                    // The test runs under the same lock that requestRedraw uses to set dirty, so a
                    // request made before this check always skips the wait. Interrupts are ignored
                    // and the loop simply goes round again.
                    if (!running || paused || !dirty) {
                        wait();
                    }
                } catch (InterruptedException e) {
                } catch (Exception e) {}
            }
        }
    }

    //  # setSkinRenderMode
    // -----------------------------------------------------------------
    public void setRenderMode(int mode) {
        // Accepts only 1..4, the values of VIEW_ONE to VIEW_FOUR. A mode of 5, for example, is
        // logged and the current mode is kept.
        if(mode < 1 || mode > 4) {
            DebugLog.warn("Viewer.setSkinRenderMode(): illegal mode passed: " + mode);
            return;
        }
        renderMode = mode;
        requestRedraw();
    }

    public int getRenderMode() {
        return renderMode;
    }


    //  # toggleColorRender
    // -----------------------------------------------------------------
    public void toggleColors() {
        // No redraw is requested, so the change shows on the next frame that something else
        // triggers.
        showColors = !showColors;
    }

    public void setShowAxes(boolean value) {
        showAxes = value;
        requestRedraw();
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public void setShowLabels(boolean value) {
        showLabels = value;
        requestRedraw();
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setViewOffset(Point offset) {
        viewOffset = offset;
    }

    public Point getViewOffset() {
        return viewOffset;
    }


    public int getDisplayMode() {
        return displayMode;
    }
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }
    public Pose getCamera() {
        return camera;
    }

    public void focusGained(FocusEvent event) {}

    public void focusLost(FocusEvent event) {
        // Losing keyboard focus makes the parent refresh its current table.
        parent.refreshCurrentTable();
    }

    public final boolean isOrthographic() {
        return orthographic;
    }


    private final void drawSortedItems() {
        // Sorting distances are measured from the camera's projected point. It is copied into
        // targetPoint because the array in transform may change when the camera is used again.
        transform = camera.getProjected();
        targetPoint[0] = transform[0];
        targetPoint[1] = transform[1];
        targetPoint[2] = transform[2];

        // depth sort, farthest item first
        boolean sorted = false;
        // Each round scans the remaining items for the largest squared distance, draws that item
        // and removes it, and the rounds stop when nothing is left. Distances 9, 100 and 25 are
        // drawn in the order 100, 25, 9.
        while (!sorted) {
            sorted = true;

            // Starting from the most negative float means any item wins, so a non-empty queue
            // always gives an index and only an empty queue ends the loop.
            float distance, greatest = -3.4028235E38F;
            int index = -1;
            float[] point;

            for (int i = 0; i < items.size(); i++) {
                AssemblerObject object = (AssemblerObject) items.elementAt(i);
                point = object.getCentroid();

                // - entries (type 5) are drawn raised by 100
                position[0] = point[0];
                if (object.getType() == AssemblerObject.TYPE_ENTRY_INFO) {
                    position[1] = point[1] + 100.0F;
                } else {
                    position[1] = point[1];
                }
                // Squared distances are compared without a square root; the order is the same
                // either way.
                position[2] = point[2];

                // - squared distance to the camera
                distance = (targetPoint[0] - position[0]) * (targetPoint[0] - position[0]) +
                           (targetPoint[1] - position[1]) * (targetPoint[1] - position[1]) +
                           (targetPoint[2] - position[2]) * (targetPoint[2] - position[2]);
                if (distance > greatest) {
                    greatest = distance;
                    index = i;
                }
            }

            // - draw the farthest remaining item
            if (index != -1) {
                sorted = false;
                AssemblerObject object = (AssemblerObject) items.elementAt(index);
                // Removing the item before drawing it makes the queue shrink by one every round,
                // which guarantees the loop ends.
                items.removeElementAt(index);

                point = object.getCentroid();
                position[0] = point[0];
                position[1] = point[1];
                position[2] = point[2];

                // 2: portal, 5: entry, 7: entity
                switch (object.getType()) {
                    case AssemblerObject.TYPE_PORTAL:
                    drawPortal((Portal) object);
                    break;

                    case AssemblerObject.TYPE_ENTRY_INFO:
                    drawItem((EntryInfo) object);
                    break;

                    case AssemblerObject.TYPE_ENTITY: {

                        EntityObject item = (EntityObject) object;
                        // Same rule as drawSectors: collisionType 2 is a sphere, 3 a tube, and
                        // anything else a box. Zero bounding dimensions are raised to 20 first.
                        int mode = 1;

                        PropertyInfo def = item.getPropertyInfo("collisionType");
                        if (def != null) {
                            mode = def.getDefaultAsInt();
                        }

                        item.getEntity().getBoundingBox(boundingBox);
                        for (short k = 0; k <= 2; k++) {
                            if (boundingBox[k] == 0) {
                                boundingBox[k] = 20;
                            }
                        }

                        // Queued entities are drawn with outline: the filled proxy in the full
                        // state colour when selected, or in the dimmed one, which keeps green's
                        // 0.667 alpha, when not. Edges follow in the highlight colour.
                        if (item.isSelected()) {
                            color(stateColors[0], stateColors[1], stateColors[2], stateColors[3]);
                            if (mode == 2) {
                                drawSphere(item.getEntity().getPosition(position), item.getEntity().getRotation(rotation), (float) boundingBox[0] / 200F, true, true);
                            } else if (mode == 3) {
                                drawTube(item.getEntity().getPosition(position), item.getEntity().getRotation(rotation), (float) boundingBox[0] / 100F, (float) boundingBox[1] / 100F, true, true);
                            } else {
                                drawBox(item.getEntity().getPosition(position), item.getEntity().getRotation(rotation), (float) boundingBox[0] / 100F, (float) boundingBox[1] / 100F, (float) boundingBox[2] / 100F, true, true);
                            }
                        } else {
                            color(stateColors[ 4 ], stateColors[ 5 ], stateColors[ 6 ], stateColors[ 7 ]);
                            if (mode == 2) {
                                drawSphere(item.getEntity().getPosition(position), item.getEntity().getRotation(rotation), (float) boundingBox[0] / 200F, true, false);
                            } else if (mode == 3) {
                                drawTube(item.getEntity().getPosition(position), item.getEntity().getRotation(rotation), (float) boundingBox[0] / 100F, (float) boundingBox[1] / 100F, true, false);
                            } else {
                                drawBox(item.getEntity().getPosition(position), item.getEntity().getRotation(rotation), (float) boundingBox[0] / 100F, (float) boundingBox[1] / 100F, (float) boundingBox[2] / 100F, true, false);
                            }
                        }

                        // determine if we should "drawSphereOfInfluence", along with data or not
                        if (item.isSelected() && parent.showSphereOfInfluence()) {
                            position = item.getPositionInto(position);
                            def = item.getPropertyInfo("range");
                            // - range
                            if (def != null) {
                                color(rangeColors[0], rangeColors[1], rangeColors[2], rangeColors[3]);
                                drawSphere(position, null, (float) def.getDefaultAsInt() / 100.0F, false, false);
                            }

                            // - visibility
                            def = item.getPropertyInfo("visibilityRadius");
                            if (def != null) {
                                color(visibilityColors[0], visibilityColors[1], visibilityColors[2], visibilityColors[3]);
                                drawSphere(position, null, (float) def.getDefaultAsInt() / 100.0F, false, false);
                            }

                        }
                    }
                    break;

                }   //  end switch(type)

            }   // end if(index != -1)

        }   // end while(!sorted)

    }   // end drawSortedItems()


    public final void nextZoomStep() {
        // Cycles through the three zoom radii and wraps to the first. From index 2 it returns to
        // 0, so 1400 is followed by 265.
        zoomIndex++;
        if (zoomIndex >= zoomSteps.length) {
            zoomIndex = 0;
        }
        camera.setRadius(zoomSteps[ zoomIndex ]);
        requestRedraw();
    }

    private void rebuildSectors() {
        // Called for the sector event types; it only writes a debug line.
        DebugLog.debugPrint("Viewer.rebuildSectorList");
    }
}
