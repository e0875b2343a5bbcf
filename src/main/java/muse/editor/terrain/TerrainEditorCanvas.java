package muse.editor.terrain;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.JOptionPane;

import jogl.JoglCanvas;

import muse.editor.ui.TextureManager;
import muse.math.Matrix42;
import muse.texture.Texture2;
import muse.util.DebugLog;
import muse.util.MediaLocation;

/**
 * The OpenGL canvas used to render and edit a terrain model.
 */
class TerrainEditorCanvas extends JoglCanvas implements MouseListener, MouseMotionListener, KeyListener, ActionListener, WindowListener {

    private TextureManager textureLoader = new TextureManager(this);
    private int lastMouseX = 0;
    private int lastMouseY = 0;
    private float rotationStep = 0.05f;
    private float moveStep = 0.25f;
    private float[] rotation = new float[3];
    private float[] translation = new float[3];
    private float[] dragRotation = new float[3];
    boolean viewportDirty;
    private int glError = 0;
    private TerrainEditor scene;
    private StatusBar statusBar;
    private TerrainSettings terrain;
    private FractalGenerator generator;
    private VegetationEditorFrame valuesPanel;
    private float[] heights;
    private int spareCount;
    private int spareIndex;
    private final int maxPlants = 200;
    private final int maxTextures = 24;
    /**
     * One row per tree: [half width, height, x, y, z, texture handle]. maxPlants rows are
     * allocated.
     */
    private float[][] treeData = new float[maxPlants][6];
    private String[] treeTextureNames = new String[maxPlants];
    private boolean pendingAdd = false;
    private int treeCount = 0;
    private int textureCount = 0;
    private int textureToDelete = 0;
    private boolean textureDeletePending = false; // texture is deleted from the paint loop
    private boolean showTrees = true;
    private float pendingWidth;
    private float pendingHeight;
    private float pendingX;
    private float pendingY;
    private float pendingZ;
    /**
     * Flat name/handle pairs; see addTree and reloadTextures.
     */
    Vector treeTextureList = new Vector();
    /**
     * -1 means no tree is selected.
     */
    int selectedTree = -1;
    private Rectangle treeRect;
    private int viewWidth;
    private int viewHeight;
    private boolean wireframe;
    private boolean showAxes;
    private boolean spareFlag;
    private boolean spareFlagTwo;
    private int terrainTexture;
    private int planeTexture;
    private int spareInt;
    private boolean selectingVertices;
    private boolean selectingTrees;
    private boolean editingHeights;
    private float[] feedbackBuffer;
    private Rectangle vertexRect;
    private PopupMenu popupMenu;
    private Component popupParent;
    private String fileSeparator;
    private Matrix42 transform;
    private static final int MODE_NONE = 0;
    private static final int MODE_ONE = 1;
    private static final int MODE_TWO = 2;
    private final float HALF_PI = 1.5707964f;

    final float unitScale = 1.0f;
    int spareSteps = 4;
    int gridSize = 4;
    float spareScale = 0.65f;
    long lastUpdate = 0;
    /**
     * One flag per vertex index (row × stride + column). Any index used by selection or editing
     * must be below this length.
     */
    boolean[] selectedVertices = new boolean[4226];
    Vector selectedIndices = new Vector();
    float[] heightMap;
    private final float rimTexRadius = 3.0f;
    private final float rimTexDiagonal = 2.121f;
    int groundTexture; // handle (integer)
    int textureSize; // width/height (quad so both are the same)
    /**
     * Drag start point. Height and tree edits measure their deltas from it.
     */
    int pressY = 0;
    int pressX = 0;

    boolean treesDirty = false, heightsDirty = false, texturesDirty = false;

    float[] fogColor = new float[4]; // holds fog color values

    private final float RAD_TO_DEG = 57.295776f;
    private final float DEG_TO_RAD = 0.017453292f;
    private int gridList; // display list for the ground ring
    /**
     * Water texture scroll offsets, kept in 0..1.
     */
    float scrollU = 0.0f;
    float scrollV = 0.0f;

    private boolean initialized;

    /**
     * Constructor.
     */
    public TerrainEditorCanvas(TerrainEditor parent, StatusBar statusBar) {

        super();

        fileSeparator = System.getProperty("file.separator");

        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        scene = parent;
        terrain = parent.getTerrainData();
        generator = new FractalGenerator();
        popupParent = this;
        this.statusBar = statusBar;
        transform = new Matrix42();

        // A resize only marks the viewport. initGl reruns in the next paint, where GL calls are
        // possible.
        addComponentListener(new ComponentAdapter() {

            public void componentResized(ComponentEvent evt) {
                super.componentResized(evt);
                viewportDirty = true;
                refresh();
            }
        });

        popupMenu = new PopupMenu();
        MenuItem tagsItem = new MenuItem("Clear All Tags");
        popupMenu.add(tagsItem);
        MenuItem heightsItem = new MenuItem("Absolute Height");
        popupMenu.add(heightsItem);
        popupMenu.addSeparator();
        MenuItem deselectItem = new MenuItem("Deselect Tree");
        popupMenu.add(deselectItem);
        add(popupMenu);
        // Items are matched by their label in actionPerformed, so these strings must stay
        // identical to the ones there.
        popupMenu.addActionListener(this);
    } // constructor

    /**
     * Called by the OpenGL canvas to paint the scene.
     */
    public void joglPaint(Graphics g) {

        // GL state can only be set up once the paint pass has a GL context, so initialisation
        // waits for the first paint.
        if (!initialized) {

            initGl();
            this.valuesPanel = scene.getVegetationEditor();

            gridList = buildGridList();

            // The strings are printed in the order vendor, renderer, version.
            String glVendor = getGLString(GL_VENDOR);
            String glVersion = getGLString(GL_VERSION);
            String renderer = getGLString(GL_RENDERER);
            System.out.println(glVendor + "\n" + "\n" + renderer + "\n" + glVersion);

            initialized = true;
        }

        try {
            if ((glError = getError()) != 0) {
                // getError reports errors left over from GL calls since the last check, including
                // those of the previous frame.
                DebugLog.debugObjectMessage(this, "run()", "OpenGL ERROR Code: " + glError);
            }

            if (viewportDirty) {
                initGl();
                viewportDirty = false;
            }

            clear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT); // color and depth buffers
            loadIdentity();

            // The terrain is fetched again every frame, so a replaced terrain object takes effect
            // on the next paint.
            terrain = scene.getTerrainData();
            heights = terrain.getHeights();

            if (terrain.isDirty()) {

                // An empty description means untextured. Handle 0 makes drawTerrain fall back to a
                // flat green colour.
                if (!terrain.getDescription().equals("")) {
                    terrainTexture = textureLoader.lookupIndex(terrain.getDescription());
                } else {
                    deleteTexture(terrainTexture);
                    terrainTexture = 0;
                }

                terrain.setDirty(false);
            }

            if (terrain.isEnabled()) {

                if (!terrain.getLabel().equals("")) {
                    planeTexture = textureLoader.lookupIndex(terrain.getLabel());
                } else {
                    deleteTexture(planeTexture);
                    planeTexture = 0;
                }
                terrain.setEnabled(false);
            }

            // if user loads terrain with new trees, reload the associated textures for the project directory
            if (texturesDirty) {
                reloadTextures();
                texturesDirty = false;
            }

            // add a tree after returning from getTexture
            if (pendingAdd) {
                // Adding a tree may create a GL texture, so setPendingPosition only records the
                // request and the add runs here in the paint pass.
                addTree();
                pendingAdd = false;
            }

            if (wireframe) {
                // Wireframe draws both faces as lines. Fill mode only sets front faces, since back
                // faces are culled.
                polygonMode(GL_FRONT_AND_BACK, GL_LINE);
            } else {
                polygonMode(GL_FRONT, GL_FILL);
            }

            if (terrain.isFlipped()) {
                enable(2912);
            } else {
                disable(2912);
            }

            loadIdentity();
            translate(translation[0], translation[1], translation[2]);
            // Keyboard yaw is in degrees: 3 per arrow key press.
            rotate(rotation[1], 0, 1, 0);

            // The mouse drag rotation is applied after the keyboard yaw, so it turns the terrain
            // about its own axes.
            transform.setRotationXYZ(dragRotation[0], dragRotation[1], 0);
            multMatrix(transform.toArray());

            // Regeneration runs before selection and drawing, so both use the new heights in the
            // same frame.
            if (terrain.isBusy()) {
                regenerateTerrain();
            }

            // retrieve selected vertices
            if (!selectingVertices && (vertexRect != null)) {
                pushMatrix();
                // Each cell emits six points, and each costs a pass-through (2 floats) plus a
                // GL_3D point (4 floats), so 36 floats per cell and tile. For a 64×64 mesh at lod
                // 1 that is 36 × 4096 = 147456 floats, against 35 × 65 × 65 = 147875 allocated.
                int bufferLength = (terrain.getResolution() + 1) * (terrain.getDetailLevel() + 1) * 5 * 7 * terrain.getLodLevel() * terrain.getLodLevel();
                feedbackBuffer = new float[bufferLength];
                // 1537 is GL_3D: each point token is followed by x, y, z only, with no colour or
                // texture values. selectVerticesFromFeedback reads exactly three values per point.
                feedbackBuffer(feedbackBuffer.length, 1537, feedbackBuffer);
                renderMode(7169); // feedback mode
                drawSelectionTiles();
                // Leaving feedback mode returns the number of values written. On overflow the
                // return value is negative, so no selection happens at all.
                int hits = renderMode(7168);
                if (hits > 0) {
                    // number of values written to the feedback buffer
                    selectVerticesFromFeedback(feedbackBuffer, hits, terrain.getResolution() + 1);
                }
                // Clearing the rectangle makes the selection run once per release of the T key.
                // The next drag then starts a new rectangle.
                vertexRect = null;
                popMatrix();
            }

            // retrieve properties on selected tree
            if (!selectingTrees && (treeRect != null)) {
                pushMatrix();
                // Each tree writes one pass-through (2 floats) and twelve points (48 floats), 50
                // floats in all, so the buffer holds maxPlants trees in view.
                int bufferLength = maxPlants * 50;
                feedbackBuffer = new float[bufferLength];
                feedbackBuffer(feedbackBuffer.length, 1537, feedbackBuffer);
                renderMode(7169); // feedback mode
                drawTreeSelection();
                int hits = renderMode(7168);
                if (hits > 0) {
                    // number of values written to the feedback buffer
                    selectTreeFromFeedback(feedbackBuffer, hits);
                }
                treeRect = null;
                popMatrix();
            }

            // The full terrain extent is lod tiles of 2 units, times the scale. For example, lod 3
            // and scale 1.5 give 9.
            statusBar.setX(2 * terrain.getLodLevel() * terrain.getScaleX());
            statusBar.setZ(2 * terrain.getLodLevel() * terrain.getScaleZ());

            pushMatrix();
            drawBackground();
            scale(terrain.getScaleX(), terrain.getScaleY(), terrain.getScaleZ());
            drawTerrain();
            if (terrain.isSmooth()) {
                drawWaterPlane();
            }
            popMatrix();

            // Depth writes are off while trees draw, so blended, partly transparent tree quads do
            // not hide trees behind them. They are still depth-tested against the terrain.
            depthMask(false);
            if (showTrees) {
                drawTrees();
            }
            depthMask(true);
            // These flags are consumed once per frame. Regeneration and ground texture rebuilding
            // happen only in the paint that sees them set.
            terrain.setActive(false);
            terrain.setBusy(false);

            if (showAxes) {
                drawAxes();
            }

            loadIdentity();

            // draw box while dragging selection rectangle inside viewport
            if (selectingVertices && (vertexRect != null)) {
                drawSelectionBox(vertexRect, 1.0f, 1.0f, 1.0f);
            }

            // draw box while dragging selection rectangle inside viewport
            if (selectingTrees && (treeRect != null)) {
                drawSelectionBox(treeRect, 0.0f, 1.0f, 0.0f);
                color(1.0f, 1.0f, 1.0f);
            }

            if (textureDeletePending) {
                // The deletion is deferred to this point, after all drawing in the frame and
                // before the swap.
                deleteTexture(textureToDelete);
                textureDeletePending = false;
            }
            swap();

        } catch (Exception e) {
            DebugLog.debugTrace(this, "run", e, "Critical loop error. Recovering...");
        }
    }

    /**
     * Draws a selection rectangle's outline in the given colour.
     */
    private void drawSelectionBox(Rectangle rect, float red, float green, float blue) {
        // The rectangle is drawn untextured with an ortho projection in window pixels. The caller
        // has just reset the modelview, so the vertices are raw window coordinates.
        disable(GL_TEXTURE_2D);
        matrixMode(GL_PROJECTION);
        pushMatrix();
        loadIdentity();
        Dimension dim = getSize();
        ortho2D(0, dim.width, 0, dim.height);
        color(red, green, blue);
        begin(3);
        vertex(rect.x, rect.y + rect.height);
        vertex(rect.x + rect.width, rect.y + rect.height);
        vertex(rect.x + rect.width, rect.y);
        vertex(rect.x, rect.y);
        vertex(rect.x, rect.y + rect.height);
        end();
        popMatrix();
        matrixMode(GL_MODELVIEW);
    }

    /**
     * Draw x, y and z axis lines of universe origin.
     */
    public void drawAxes() {

        begin(GL_LINES);

        // color and vertex
        color(1.0f, 0.0f, 0.0f, 1.0f);
        vertex(-1000, 0, 0);
        vertex(1000, 0, 0);
        color(0.0f, 1.0f, 0.0f, 1.0f);
        vertex(0, -1000, 0);
        vertex(0, 1000, 0);
        color(0.0f, 0.0f, 1.0f, 1.0f);
        vertex(0, 0, -1000);
        vertex(0, 0, 1000);
        color(1.0f, 1.0f, 1.0f);

        end();
    } // drawAxes

    /**
     * Builds the display list for the ground ring surrounding the terrain.
     */
    private int buildGridList() {

        gridList = genLists(1);
        newList(gridList, GL_COMPILE);
        // The disable is compiled into the list. The ring therefore neither tests nor writes depth
        // and never hides the terrain drawn after it.
        disable(GL_DEPTH_TEST);

        // draw octagonal ring with a repeated texture
        begin(6);
        // hub vertex
        texCoord(0.0f, 0.0f);
        // A fan from a raised hub at y = 5 to an octagonal rim at y = -2 and radius 30.
        vertex(0.0f, 5.0f, 0.0f);
        // submap north-west
        texCoord(-rimTexDiagonal, -rimTexDiagonal);
        // The rim texture coordinates lie on a circle of radius 3 (2.121 ≈ 3/√2 on the diagonals).
        // The texture repeats about three times from hub to rim.
        vertex(-20.0f, -2.0f, 20.0f);
        // submap west
        texCoord(-rimTexRadius, 0.0f);
        vertex(-30.0f, -2.0f, 0.0f);
        // submap south-west
        texCoord(-rimTexDiagonal, rimTexDiagonal);
        vertex(-20.0f, -2.0f, -20.0f);
        // submap south
        texCoord(0.0f, rimTexRadius);
        vertex(0.0f, -2.0f, -30.0f);
        // submap south-east
        texCoord(rimTexDiagonal, rimTexDiagonal);
        vertex(20.0f, -2.0f, -20.0f);
        // submap east
        texCoord(rimTexRadius, 0.0f);
        vertex(30.0f, -2.0f, 0.0f);
        // submap north-east
        texCoord(rimTexDiagonal, -rimTexDiagonal);
        vertex(20.0f, -2.0f, 20.0f);
        // submap north
        texCoord(0.0f, -rimTexRadius);
        vertex(0.0f, -2.0f, 30.0f);
        // submap north-west
        texCoord(-rimTexDiagonal, -rimTexDiagonal);
        // The first rim vertex is repeated to close the fan.
        vertex(-20.0f, -2.0f, 20.0f);
        end();

        enable(GL_DEPTH_TEST);
        endList();

        return gridList;
    }

    /**
     * Draws the ocean or river plane.
     */
    private void drawWaterPlane() {

        int gridLength = terrain.getLodLevel();
        float offset = terrain.getOffset();

        if (planeTexture > 0) {
            enable(GL_TEXTURE_2D);
            bindTexture(GL_TEXTURE_2D, planeTexture);
        } else {
            disable(GL_TEXTURE_2D);
            color(0f, 0f, 1f);
        }

        // The offsets advance once per paint, so the water only moves while repaints keep coming.
        // The speed depends on the repaint rate.
        scrollU += 0.002f;
        if (scrollU > 1.0f) {
            scrollU = 0.0f;
        }

        scrollV += 0.005f;
        if (scrollV > 1.0f) {
            scrollV = 0.0f;
        }

        begin(GL_QUADS);

        texCoord(0.0f + scrollU, 0.0f + scrollV);
        vertex(-gridLength, offset, gridLength);

        texCoord(1.0f + scrollU, 0.0f + scrollV);
        vertex(gridLength, offset, gridLength);

        texCoord(1.0f + scrollU, 1.0f + scrollV);
        vertex(gridLength, offset, -gridLength);

        texCoord(0.0f + scrollU, 1.0f + scrollV);
        vertex(-gridLength, offset, -gridLength);

        end();
        color(1f, 1f, 1f);
        enable(GL_TEXTURE_2D);
    } // drawWaterPlane

    /**
     * Draws the terrain model.
     */
    private void drawTerrain()
    {

        if (terrainTexture > 0) {
            enable(GL_TEXTURE_2D);
            bindTexture(GL_TEXTURE_2D, terrainTexture);
        } else {
            disable(GL_TEXTURE_2D);
            color(0.24f, 0.67f, 0f, 1.0f);
        }
        // This overrides the fog range set by drawBackground, so the terrain uses the terrain's
        // own fog range. Fog only shows when isFlipped enabled it.
        fog(2915, terrain.getMaxHeight());
        fog(2916, terrain.getSpacingValue());
        gridSize = terrain.getLodLevel();
        // Tiles are 2 units wide (-1..1), centred at -(n - 1), -(n - 3), ..., n - 1. For example,
        // lod 3 gives centres -2, 0 and 2, covering -3..3.
        float initialZ = ((-1.0f) * (gridSize - 1));
        float initialX;

        // := multiple meshes that cover gridSize * gridSize integral floor area

        // move z (row index through grid)
        for (int i = 0; i < gridSize; ++i) {
            initialX = ((-1.0f) * (gridSize - 1)); // reset x to negative start
            // move x (column index through row)
            for (int j = 0; j < gridSize; ++j) {

                pushMatrix();
                translate(initialX, 0.0f, initialZ);
                drawHeightMesh(terrain.getHeights(), terrain.getResolution(), terrain.getDetailLevel());
                popMatrix();

                // graduate to next X center point
                initialX += 2.0f;
            }
            // graduate to next Z center point
            initialZ += 2.0f;
        }

        color(1f, 1f, 1f);
        enable(GL_TEXTURE_2D);
    }

    private void drawSelectionTiles() {

        scale(terrain.getScaleX(), terrain.getScaleY(), terrain.getScaleZ());

        gridSize = terrain.getLodLevel();
        float initialZ = ((-1.0f) * (gridSize - 1));
        float initialX;

        // := multiple meshes that cover gridSize * gridSize integral floor area

        // move z (row index through grid)
        for (int i = 0; i < gridSize; ++i) {
            initialX = ((-1.0f) * (gridSize - 1)); // reset x to negative start
            // move x (column index through row)
            for (int j = 0; j < gridSize; ++j) {

                pushMatrix();
                translate(initialX, 0.0f, initialZ);
                drawSelectionMesh(terrain.getHeights(), terrain.getResolution(), terrain.getDetailLevel());
                popMatrix();

                // graduate to next X center point
                initialX += 2.0f;
            }
            // graduate to next Z center point
            initialZ += 2.0f;
        }
    } // drawSelectionTiles

    /**
     * Generates the terrain vertex heights using a fractal algorithm.
     */
    public void regenerateTerrain() {

        // Example: a value of 6 gives a 64×64 cell mesh with 65 × 65 = 4225 heights. That fits
        // selectedVertices, whose length of 4226 bounds every vertex index used by selection and
        // editing.
        int meshResolution = 1 << terrain.getBrushSize(); // := 2^poly
        int heightCount = (meshResolution + 1) * (meshResolution + 1);
        // Tagged indices refer to the old mesh, so they are cleared before the heights are
        // replaced.
        clearSelection();
        heights = generator.generateFractal(heightCount, meshResolution, terrain.getRandomSeed(), 1.0f, terrain.getRoughness());

        terrain.setHeights(heights);
        terrain.setResolution(meshResolution);
        terrain.setDetailLevel(meshResolution);
    }

    public void drawHeightMesh(float[] heights, int width, int depth) {

        // Example: width 64 gives cells 0.03125 units wide. heights and selectedVertices must hold
        // (width + 1) × (depth + 1) entries.
        float euW = 2.0f / width; // 1.0f is unit of scale; thus, x and y in range from -1.0f to 1.0f
        float euD = 2.0f / depth;
        float texX = 1.0f / width; // texture coords always 0 - 1 within texture
        float texY = 1.0f / depth;
        int stride = width + 1;
        float z = -1.0f;

        for (int j = 0; j < depth; j++) {

            float x = -1.0f;

            for (int i = 0; i < width; i++) {

                begin(GL_TRIANGLES);

                // first triangle
                setNormalFromTriangle(x, heights[j * stride + i], z, x, heights[(j + 1) * stride + i], z + euD, x + euW, heights[j * stride + i + 1], z);

                // Texture coordinates run 0..1 across one tile, so every tile shows the whole
                // terrain texture once.
                texCoord(i * texX, j * texY);
                vertex(x, heights[j * stride + i], z);

                texCoord(i * texX, (j + 1) * texY);
                vertex(x, heights[(j + 1) * stride + i], z + euD);

                texCoord((i + 1) * texX, j * texY);
                vertex(x + euW, heights[j * stride + i + 1], z);

                // second triangle (next tile forward)
                setNormalFromTriangle(x, heights[(j + 1) * stride + i], z + euD, x + euW, heights[(j + 1) * stride + i + 1], z + euD, x + euW, heights[j * stride + i + 1], z);

                texCoord(i * texX, (j + 1) * texY);
                vertex(x, heights[(j + 1) * stride + i], z + euD);

                texCoord((i + 1) * texX, (j + 1) * texY);
                vertex(x + euW, heights[(j + 1) * stride + i + 1], z + euD);

                texCoord((i + 1) * texX, j * texY);
                vertex(x + euW, heights[j * stride + i + 1], z);

                end();

                x += euW;
            }
            z += euD;
        }

        // display selected vertices
        pointSize(4.0f);
        z = -1.0f;

        for (int j = 0; j < depth; j++) {

            float x = -1.0f;

            for (int i = 0; i < width; i++) {

                // Tagged vertices are drawn as 4 px points. A vertex shared by neighbouring cells
                // is simply drawn more than once.
                begin(GL_POINTS);

                if (selectedVertices[j * stride + i]) {
                    vertex(x, heights[j * stride + i], z);
                }

                if (selectedVertices[(j + 1) * stride + i]) {
                    vertex(x, heights[(j + 1) * stride + i], z + euD);
                }

                if (selectedVertices[j * stride + i + 1]) {
                    vertex(x + euW, heights[j * stride + i + 1], z);
                }

                if (selectedVertices[(j + 1) * stride + i]) {
                    vertex(x, heights[(j + 1) * stride + i], z + euD);
                }

                if (selectedVertices[(j + 1) * stride + i + 1]) {
                    vertex(x + euW, heights[(j + 1) * stride + i + 1], z + euD);
                }

                if (selectedVertices[j * stride + i + 1]) {
                    vertex(x + euW, heights[j * stride + i + 1], z);
                }

                end();

                x += euW;
            }

            z += euD;
        }
        pointSize(1.0f);

    } // drawMesh

    public void drawSelectionMesh(float[] heights, int width, int lod) {

        float euW = 2.0f / width; // 1.0 is unit of scale; thus, x and y and z in range from -1.0 to 1.0
        float euD = 2.0f / lod;
        int stride = width + 1;
        // Each point is preceded by a pass-through tag of (column << 7) | row. Both indices must
        // therefore stay within 0..127; a 64×64 mesh uses 0..64. A point clipped away by the view
        // writes no point token, so its tag is followed directly by the next tag.
        float z = -1.0f;

        // each vertex is tagged with (column << 7) | row
        for (int j = 0; j < lod; j++) {

            float x = -1.0f;

            for (int i = 0; i < width; i++) {

                // first triangle
                passThrough((i << 7) | (j & 127));
                begin(GL_POINTS);
                vertex(x, heights[j * stride + i], z);
                end();

                passThrough((i << 7) | ((j + 1) & 127));
                begin(GL_POINTS);
                vertex(x, heights[(j + 1) * stride + i], z + euD);
                end();

                passThrough(((i + 1) << 7) | (j & 127));
                begin(GL_POINTS);
                vertex(x + euW, heights[j * stride + i + 1], z);
                end();

                // second triangle (next tile forward)
                passThrough((i << 7) | ((j + 1) & 127));
                begin(GL_POINTS);
                vertex(x, heights[(j + 1) * stride + i], z + euD);
                end();

                passThrough(((i + 1) << 7) | ((j + 1) & 127));
                begin(GL_POINTS);
                vertex(x + euW, heights[(j + 1) * stride + i + 1], z + euD);
                end();

                passThrough(((i + 1) << 7) | (j & 127));
                begin(GL_POINTS);
                vertex(x + euW, heights[j * stride + i + 1], z);
                end();

                x += euW;
            }
            z += euD;
        }
    } // drawSelectionMesh

    // called by joglPaint if selection rect present
    void selectVerticesFromFeedback(float[] feedback, int hitCount, int resolution) {

        int i = 0;
        float x = 0.0f;
        int column = 0;
        int row = 0;
        int j = 0;

        while (i < hitCount) {

            // Feedback data is a flat list of tokens, each followed by its values. A pass-through
            // carries one value and a GL_3D point carries three (window x, y, z). Only these two
            // tokens can occur here, because drawSelectionTiles emits nothing but pass-throughs
            // and points. Any other token would throw the walk out of step.
            float type = feedback[i++];

            if (type == 1792.0f) { // pass-through token

                // The tag is (column << 7) | row, so the low 7 bits are the row and the next 7
                // bits the column. For example, 8325 = (65 << 7) | 5 gives column 65 and row 5.
                // The tag stays in force for every point token that follows until the next tag
                // arrives.
                int packed = (int) feedback[i++];
                row = packed & 127;
                column = (packed >>> 7) & 127;

            } else if (type == 1793.0f) { // point token

                float x1 = feedback[i++];
                float y1 = feedback[i++];
                float z1 = feedback[i++];

                // point lies inside the selection rectangle (window coordinates)
                if ((x1 >= vertexRect.x) && (x1 <= (vertexRect.x + vertexRect.width))
                        && (y1 <= (vertexRect.y + vertexRect.height)) && (y1 >= vertexRect.y)) {

                    // resolution is the row stride (resolution + 1 as passed in), so this index
                    // matches heights[row * stride + column]. j keeps the last inside point's
                    // index. If no point fell inside the rectangle, j stays 0 and the status bar
                    // shows heights[0].
                    j = row * resolution + column; // point index = row * stride + column

                    // prevent duplicate indexes
                    if (!selectedIndices.contains(Integer.toString(j))) {
                        selectedIndices.addElement(Integer.toString(j));
                    }
                }
            }

        } // while

        // toggle vertices selected in grid
        for (int k = 0; k < selectedIndices.size(); k++) {
            // Every vertex is emitted by up to six triangle corners and once per tile, because all
            // tiles share one height array. Thanks to the de-duplication above, each index toggles
            // only once per pass; toggling twice would cancel itself. Tagging an already tagged
            // vertex untags it.
            selectedVertices[Integer.parseInt(selectedIndices.elementAt(k).toString())] = !selectedVertices[Integer.parseInt(selectedIndices.elementAt(k).toString())];
        }

        // render heights of last selected vertex
        statusBar.setY(roundToThousandth(heights[j]));
        // The list only de-duplicates within one selection pass, so it must start empty for the
        // next one.
        selectedIndices.removeAllElements();
    } // selectVerticesFromFeedback

    // called by joglPaint if selection rectangle present
    void selectTreeFromFeedback(float[] feedback, int hitCount) {

        int i = 0;
        float x = 0.0f;
        float y = 0.0f;
        int j = 0;

        while (i < hitCount) {

            float type = feedback[i++];

            if (type == 1792.0f) { // pass-through token

                j = (int) feedback[i++]; // only pass through value as index

            } else if (type == 1793.0f) { // point token

                float x1 = feedback[i++];
                float y1 = feedback[i++];
                float z1 = feedback[i++];

                // point lies inside the selection rectangle (window coordinates)
                if ((x1 >= treeRect.x) && (x1 <= (treeRect.x + treeRect.width))
                        && (y1 <= (treeRect.y + treeRect.height)) && (y1 >= treeRect.y)) {

                    // Trees are tested in draw order, so the highest-numbered tree with any corner
                    // inside the rectangle wins.
                    selectedTree = j;
                    terrain.setSelected(j);
                }
            }

        } // while

        // render values of selected tree
        if (selectedTree != -1) {
            valuesPanel.setPlantValues(roundToThousandth(treeData[selectedTree][0]), roundToThousandth(treeData[selectedTree][1]), roundToThousandth(treeData[selectedTree][2]),
                    roundToThousandth(treeData[selectedTree][3]), roundToThousandth(treeData[selectedTree][4]));
        }

    } // selectTreeFromFeedback

    public float roundToThousandth(float number) {
        // Example: 1.23456 × 1000 rounds to 1235, giving 1.235.
        return (Math.round(number * 1000) / 1000f);
    }

    /**
     * Sets up fog and clear colour and draws the ground ring.
     */
    public void drawBackground() {

        enable(GL_TEXTURE_2D);
        disable(2896);

        if (terrain.isActive()) {
            buildHeightTexture();
            clear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        }

        // Only the flipped state uses the fog colour, both as fog and as the clear colour.
        // Otherwise the default sky colour is used.
        if (terrain.isFlipped()) {
            // set Fog Parameters
            fog(2915, 3.0f);
            fog(2916, 11.0f);
            // set appearance
            fogColor = terrain.getColorRamp();
            // set fog color (type: [GLfloat[4]])
            fogColour(fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
            clearColor(fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
        } else {
            clearColor(0.84f, 0.87f, 1.0f, 1.0f);
        }

        bindTexture(GL_TEXTURE_2D, groundTexture);

        callList(gridList);

        disable(GL_TEXTURE_2D);
    } // drawBackground

    private void buildHeightTexture() {

        // Example: a value of 8 gives a 256×256 texture, 257 × 257 fractal heights and 256 × 256 ×
        // 3 RGB bytes.
        int tWidth = 1 << terrain.getMaxLayers(); // := 2^poly
        textureSize = tWidth;
        int tHeight = tWidth; // will always be 1x1 aspect ratio
        int fractalCount = (tWidth + 1) * (tHeight + 1);
        heightMap = new float[fractalCount];
        heightMap = generator.generateFractal(fractalCount, tWidth, terrain.getRandomSeed(), 1.0f, terrain.getFalloff());
        // generate a new dynamic 8 bit RGB heightmap
        byte[] rgbMap = new byte[tWidth * tHeight * 3];
        // encode the heights as RGB bytes
        HeightMapEncoder encoder = new HeightMapEncoder();
        rgbMap = encoder.encodeHeightMap(heightMap, tWidth);
        // disable 32 bit alignment
        pixelStore(GL_UNPACK_ALIGNMENT, 1);
        // texture replaces the fill colour
        texEnv(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_REPLACE);
        deleteTexture(groundTexture); // release the previous ground texture
        groundTexture = genTextures(1); // get a new unique texture ID
        bindTexture(GL_TEXTURE_2D, groundTexture); // set as active
        // no mipmapping
        texParameter(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        texParameter(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        // GL_RGB/GL_UNSIGNED_BYTE means tightly packed 3-byte RGB texels. Row alignment was set to 1
        // above, so rows need no padding.
        texImage(GL_TEXTURE_2D, 0, GL_RGB, tWidth, tHeight, 0, GL_RGB, GL_UNSIGNED_BYTE, rgbMap);
    } // buildHeightTexture

    /**
     * Initializes the OpenGL canvas and sets the view to perspective.
     */
    private void initGl() {

        // Runs on the first paint and after every resize, so the viewport and aspect ratio follow
        // the component size.
        clearColor(0.84f, 0.87f, 1.0f, 1.0f);

        // default counter clockwise
        frontFace(GL_CCW);
        // enable z/texture buffers
        enable(GL_DEPTH_TEST);
        // which depth type (z) layers to pass
        depthFunc(515);
        // enable alpha blending
        enable(GL_BLEND);
        // blending mode
        blendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        // correction mode for perspective texturing
        hint(GL_PERSPECTIVE_CORRECTION_HINT, 4353);

        polygonMode(GL_FRONT, GL_FILL);
        // cull back-facing polygons
        enable(GL_CULL_FACE);
        cullFace(GL_BACK);
        disable(GL_DITHER);

        // Set viewport
        Dimension dim = getSize();
        viewWidth = dim.width;
        viewHeight = dim.height;
        viewport(0, 0, viewWidth, viewHeight);

        // linear fog from fog start to fog end
        fog(2917, 9729);

        // switch to projection matrix
        matrixMode(GL_PROJECTION);
        // reset current matrix
        loadIdentity();

        // perspective view
        perspective(45.0, (float) viewWidth / (float) viewHeight, 0.1, 1000.0);

        // Everything after this works on the modelview matrix. Callers that switch to projection
        // switch back.
        matrixMode(GL_MODELVIEW);
    } // initGl

    /**
     * Sets up light 1 and colour material lighting.
     */
    private void initLighting() {

        float lightAmbient[] = {0.5f, 0.5f, 0.5f, 1.0f};
        float lightDiffuse[] = {1.0f, 1.0f, 1.0f, 1.0f};
        float lightSpecular[] = {0.0f, 0.0f, 0.0f, 1.0f};
        float lightPosition[] = {1.0f, 0.5f, 1.0f, 0.0f};

        // set light 1 color spectra
        light(16385, 4611, lightPosition);
        light(16385, 4609, lightDiffuse);
        light(16385, 4610, lightSpecular);

        // global ambient light
        lightModel(2899, lightAmbient);

        // disable default headlight
        disable(16384);
        // enable light 1
        enable(16385);

        // material ambient and diffuse follow the current colour
        colorMaterial(GL_FRONT_AND_BACK, 5634);
        enable(2903);
    }

    /**
     * Calculates the normals for a triangle from three triangle vertices.
     *
     * @param x1	First X position of the triangle vertex.
     * @param y1	First Y position of the triangle vertex.
     * @param z1	First Z position of the triangle vertex.
     * @param x2	Second X position of the triangle vertex.
     * @param y2	Second Y position of the triangle vertex.
     * @param z2	Second Z position of the triangle vertex.
     * @param x3	Third X position of the triangle vertex.
     * @param y3	Third Y position of the triangle vertex.
     * @param z3	Third Z position of the triangle vertex.
     */
    private void setNormalFromTriangle(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {

        float ux = x2 - x1, uy = y2 - y1, uz = z2 - z1; // first side of triangle
        float vx = x3 - x1, vy = y3 - y1, vz = z3 - z1; // second side of triangle
        float nx = (uy * vz) - (uz * vy); // n = u x v
        float ny = (uz * vx) - (ux * vz);
        float nz = (ux * vy) - (uy * vx);
        float length = (float) Math.sqrt((nx * nx) + (ny * ny) + (nz * nz)); // make unit length
        // A degenerate triangle, such as a tree of width 0, gives length 0 and a NaN normal.
        normal(nx / length, ny / length, nz / length);
    }

    /**
     * Binds an RGBA texture and sets texture parameters.
     */
    private int loadTexture(Texture2 bitmap) {

        // check texture
        if (bitmap == null) {
            System.out.println("Texture is null.. cannot bind texture ");
            return -1;
        }

        // disable 32 bit alignment
        pixelStore(GL_UNPACK_ALIGNMENT, 1);
        // texture replaces the fill colour
        texEnv(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_REPLACE);
        int texture = genTextures(1); // get a new unique texture ID
        bindTexture(GL_TEXTURE_2D, texture); // set as active
        // tile textures
        texParameter(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
        texParameter(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
        // no mipmapping
        texParameter(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        texParameter(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        // 8-bit RGBA. The GL_REPLACE environment set above stays in effect for all later textured
        // draws, so texel colour replaces glColor.
        texImage(GL_TEXTURE_2D, 0, GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0, GL_RGBA, GL_UNSIGNED_BYTE, bitmap.getRgbaBytes());

        return texture;
    }

    /**
     * Handles menu item actions.
     */
    public void actionPerformed(ActionEvent e) {

        Object source = e.getSource();
        String label = e.getActionCommand();

        if (source instanceof java.awt.PopupMenu) {

            if (label.equals("Clear All Tags")) {
                clearSelection();
                refresh();
            } else if (label.equals("Deselect Tree")) {
                terrain.setSelected(-1);
                refresh();
            } else if (label.equals("Absolute Height")) {

                float height = 1.0f;
                boolean repeat = false;

                while (!repeat) {

                    String input = (String) JOptionPane.showInputDialog(this, "Enter height for tagged vertices", "Edit Vertices",
                            JOptionPane.QUESTION_MESSAGE, null, null, "1");

                    if (input != null) {

                        float number;
                        try {
                            number = Float.valueOf(input).floatValue();
                        } catch (NumberFormatException ex) {
                            JOptionPane.showMessageDialog(this, "The height value must be a number.", "Error", JOptionPane.ERROR_MESSAGE);
                            continue;
                        }

                        // Out-of-range values are refused and the dialog is shown again. Cancel
                        // ends the loop without changing anything.
                        if ((number < -2000.0f) || (number > 2000.0f)) {
                            JOptionPane.showMessageDialog(this, "The height value must be between -2000 and +2000.", "Error", JOptionPane.ERROR_MESSAGE);
                            repeat = false;
                            continue;
                        }

                        for (int i = 0; i < selectedVertices.length; i++) {
                            if (selectedVertices[i]) {
                                // Vertex indices from the selection map directly into the height
                                // array.
                                heights[i] = number;
                            }
                        }

                        terrain.setHeights(heights);
                        refresh();
                        repeat = true;

                    } else {
                        repeat = true;
                    }
                }
            }
        }

    } // actionPerformed

    public void clearSelection() {
        for (int i = 0; i < selectedVertices.length; i++) {
            selectedVertices[i] = false;
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {

        if (selectingVertices) {

            // get viewport height
            Dimension dim = getSize();

            if (vertexRect == null) {
                // The y value is flipped so the rectangle is in window coordinates with the origin
                // at the bottom left. This matches both the ortho2D outline and the feedback point
                // positions. The rectangle's corner is the first drag position, not the press
                // position.
                vertexRect = new Rectangle(e.getX(), dim.height - e.getY(), 0, 0);
            } else {
                vertexRect.setSize(e.getX() - vertexRect.x, dim.height - e.getY() - vertexRect.y);
            }
        } else if (selectingTrees) {

            // get viewport height
            Dimension dim = getSize();

            if (treeRect == null) {
                treeRect = new Rectangle(e.getX(), dim.height - e.getY(), 0, 0);
            } else {
                treeRect.setSize(e.getX() - treeRect.x, dim.height - e.getY() - treeRect.y);
            }
        } else if (editingHeights && selectedTree == -1) {
            // Y coord increases negatively DOWN screen
            int index = 0;
            // The delta is measured from the press point, not the previous event, and is added
            // again on every drag event. At 50 px above the press, each event raises the tagged
            // vertices by 0.01.
            float deltaY = (pressY - e.getY()) * 0.0002f;

            // move all tagged vertices
            for (int i = 0; i < selectedVertices.length; i++) {
                if (selectedVertices[i]) {
                    // heights is the array fetched from the terrain in the last paint, edited in
                    // place. mouseReleased hands it back with setHeights. index ends as the last
                    // tagged vertex; if none is tagged, the status bar shows heights[0].
                    heights[i] += deltaY;
                    index = i;
                }
            }

            // update status bar label
            statusBar.setY(roundToThousandth(heights[index]));
            heightsDirty = true;
        } else if (editingHeights && selectedTree != -1) {

            // Y coord is negative DOWN on screen / positive UP on screen
            float deltaY = (pressY - e.getY()) * 0.0002f;
            // X coord is negative LEFT on screen / positive RIGHT on screen
            float deltaX = (pressX - e.getX()) * 0.0002f;

            if (isRightButton(e)) {
                // With a tree selected, the right button moves it along Z, right+shift or the
                // middle button along Y, and left along X. These buttons can combine in one event.
                treeData[selectedTree][4] += deltaY; // Z position
            }

            if (isMiddleOrShiftDrag(e)) {
                treeData[selectedTree][3] += deltaY; // Y position
            }

            if (isLeftButton(e)) {
                treeData[selectedTree][2] += deltaX; // X position
            }

            // update front-panel value boxes
            valuesPanel.setPlantValues(roundToThousandth(treeData[selectedTree][0]), roundToThousandth(treeData[selectedTree][1]), roundToThousandth(treeData[selectedTree][2]),
                    roundToThousandth(treeData[selectedTree][3]), roundToThousandth(treeData[selectedTree][4]));
            treesDirty = true;

        } else {
            // (0, 0) doubles as "no previous point", so a drag that starts there only records the
            // position.
            if ((lastMouseX == 0) && (lastMouseY == 0)) {
                lastMouseX = e.getX();
                lastMouseY = e.getY();
            } else {
                // Only the direction of movement counts, not its distance. Each event adds ±0.05
                // per axis to the drag rotation.
                if ((e.getX() > lastMouseX) && (e.getY() == lastMouseY)) {
                    dragRotation[1] += rotationStep;
                } else if ((e.getX() < lastMouseX) && (e.getY() == lastMouseY)) {
                    dragRotation[1] -= rotationStep;
                } else if ((e.getX() == lastMouseX) && (e.getY() > lastMouseY)) {
                    dragRotation[0] += rotationStep;
                } else if ((e.getX() == lastMouseX) && (e.getY() < lastMouseY)) {
                    dragRotation[0] -= rotationStep;
                } else if ((e.getX() > lastMouseX) && (e.getY() > lastMouseY)) {
                    dragRotation[0] += rotationStep;
                    dragRotation[1] += rotationStep;
                } else if ((e.getX() < lastMouseX) && (e.getY() < lastMouseY)) {
                    dragRotation[0] -= rotationStep;
                    dragRotation[1] -= rotationStep;
                } else if ((e.getX() > lastMouseX) && (e.getY() < lastMouseY)) {
                    dragRotation[0] -= rotationStep;
                    dragRotation[1] += rotationStep;
                } else if ((e.getX() < lastMouseX) && (e.getY() > lastMouseY)) {
                    dragRotation[0] += rotationStep;
                    dragRotation[1] -= rotationStep;
                }
                lastMouseX = e.getX();
                lastMouseY = e.getY();
            }
        }

        refresh();
    } // mouseDragged

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {

        if (heightsDirty) {
            terrain.setHeights(heights);
            heightsDirty = false;
        }
        if (treesDirty) {
            terrain.setGrid(treeData);
            treesDirty = false;
        }

    } // mouseReleased

    public void mousePressed(MouseEvent e) {

        requestFocus(); // give initial focus for arrow keys

        // store drag start
        pressY = e.getY();
        pressX = e.getX();

        // While V is held, the right button drags the selected tree instead of opening the menu.
        if (isRightButton(e) && !editingHeights) {
            Point p = e.getPoint();
            // component origin acts as relative point of popup
            popupMenu.show(popupParent, p.x, p.y);
        }
    }

    /**
     * Event handler for keyboard commands.
     */
    public void keyPressed(KeyEvent e) {

        int key = e.getKeyCode();

        // SHIFT_MASK only matches shift alone. No modifiers, or any other combination, falls to
        // the default branch.
        switch (e.getModifiers()) {

            // any modifiers other than shift alone
            default: {

                switch (key) {

                    case KeyEvent.VK_LEFT:

                        rotation[1] += 3.0f;

                        break;

                    case KeyEvent.VK_DOWN:

                        translation[2] -= moveStep;

                        break;

                    case KeyEvent.VK_UP:

                        translation[2] += moveStep;

                        break;

                    case KeyEvent.VK_RIGHT:

                        rotation[1] -= 3.0f;

                        break;

                    case KeyEvent.VK_A:

                        showAxes = !showAxes;

                        break;

                    case KeyEvent.VK_Q:

                        System.exit(0);

                        break;

                    case KeyEvent.VK_W:

                        wireframe = !wireframe;

                        break;
                    case KeyEvent.VK_T:

                        selectingVertices = true;

                        break;
                    case KeyEvent.VK_V:

                        editingHeights = true;

                        break;
                    case KeyEvent.VK_SPACE:

                        selectingTrees = true;

                        break;

                    case KeyEvent.VK_H:

                        resetView();

                        break;

                    case KeyEvent.VK_S:

                        showTrees = !showTrees;

                        break;
                }
            }

            break;

            // shift moves the view sideways and vertically
            case KeyEvent.SHIFT_MASK:

                switch (key) {

                    case KeyEvent.VK_LEFT:

                        translation[0] -= moveStep;

                        break;

                    case KeyEvent.VK_DOWN:

                        translation[1] -= moveStep;

                        break;

                    case KeyEvent.VK_UP:

                        translation[1] += moveStep;

                        break;

                    case KeyEvent.VK_RIGHT:

                        translation[0] += moveStep;

                        break;
                }

                break;
        }

        refresh();

    } // keyPressed

    public void resetView() {

        terrain = scene.getTerrainData();
        // Places the camera 3 units back and one move step below the origin, with all rotations
        // cleared.
        translation[2] = -3.0f;
        moveStep = 0.25f;

        translation[0] = 0.0f;
        translation[1] = -moveStep; // vertical


        rotation[0] = 0.0f;
        rotation[1] = 0.0f;
        rotation[2] = 0.0f;

        dragRotation[0] = 0.0f;
        dragRotation[1] = 0.0f;
        dragRotation[2] = 0.0f;

    }

    public void keyReleased(KeyEvent e) {

        switch (e.getKeyCode()) {

            case KeyEvent.VK_T:

                selectingVertices = false;

                if (vertexRect != null) {

                    // The inclusion tests in the feedback readers assume x <= x + width and y <= y
                    // + height. A drag up or left gives negative sizes, so the corner is moved and
                    // the sizes made positive.
                    if (vertexRect.height < 0) {
                        int tempY = vertexRect.y;
                        vertexRect.y += vertexRect.height;
                        vertexRect.height = Math.abs(vertexRect.height);
                    }

                    if (vertexRect.width < 0) {
                        int tempX = vertexRect.x;
                        vertexRect.x += vertexRect.width;
                        vertexRect.width = Math.abs(vertexRect.width);
                    }
                }
                break;

            case KeyEvent.VK_SPACE:

                selectingTrees = false;

                if (treeRect != null) {

                    if (treeRect.height < 0) {
                        int tempY = treeRect.y;
                        treeRect.y += treeRect.height;
                        treeRect.height = Math.abs(treeRect.height);
                    }

                    if (treeRect.width < 0) {
                        int tempX = treeRect.x;
                        treeRect.x += treeRect.width;
                        treeRect.width = Math.abs(treeRect.width);
                    }
                }
                break;

            case KeyEvent.VK_V:

                editingHeights = false;

                break;

        }

        refresh();

    }

    public void keyTyped(KeyEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        System.exit(0);
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Requests a repaint of the scene.
     */
    public synchronized void refresh() {

        repaint();
    }

    /**
     * Sets the size and position of the next tree to add.
     */
    public void setPendingPosition(float newObjectWidth, float newObjectHeight, float x, float y, float z) {

        pendingWidth = newObjectWidth;
        pendingHeight = newObjectHeight;
        pendingX = x; // position
        pendingY = y;
        pendingZ = z;
        pendingAdd = true;
    }

    /**
     * Draws trees and/or selected trees.
     */
    public void drawTrees() {
        
        // Tree data is read from the terrain on every draw. The arrays held here are whatever the
        // terrain returns.
        treeData = terrain.getGrid();
        treeTextureList = terrain.getPointsList();
        treeCount = terrain.getCount();
        selectedTree = terrain.getSelected();

        if (wireframe) {
            polygonMode(GL_FRONT_AND_BACK, GL_LINE);
        } else {
            polygonMode(GL_FRONT_AND_BACK, GL_FILL);
        }

        for (int j = 0; j < treeCount; j++) {

            pushMatrix();

            // Each treeData row is [half width, height, x, y, z, texture handle].
            translate(treeData[j][2], treeData[j][3], treeData[j][4]);

            color(1f, 1f, 1f, 1f);
            enable(GL_TEXTURE_2D);
            bindTexture(GL_TEXTURE_2D, (int) treeData[j][5]);

            begin(GL_TRIANGLES);

            setNormalFromTriangle(-treeData[j][0], 0.0f, 0.0f, treeData[j][0], 0.0f, 0.0f, -treeData[j][0], treeData[j][1], 0.0f);

            texCoord(0, -1);
            vertex(-treeData[j][0], 0.0f, 0.0f); // x with y and z tied to origin 0, 0 - and vice versa

            texCoord(1, -1);
            vertex(treeData[j][0], 0.0f, 0.0f);

            texCoord(0, 0);
            vertex(-treeData[j][0], treeData[j][1], 0.0f);

            setNormalFromTriangle(treeData[j][0], 0.0f, 0.0f, treeData[j][0], treeData[j][1], 0.0f, -treeData[j][0], treeData[j][1], 0.0f);

            texCoord(1, -1);
            vertex(treeData[j][0], 0.0f, 0.0f);

            texCoord(1, 0);
            vertex(treeData[j][0], treeData[j][1], 0.0f);

            texCoord(0, 0);
            vertex(-treeData[j][0], treeData[j][1], 0.0f);

            end();

            begin(GL_TRIANGLES);

            setNormalFromTriangle(0.0f, 0.0f, treeData[j][0], 0.0f, 0.0f, -treeData[j][0], 0.0f, treeData[j][1], treeData[j][0]);

            texCoord(0, -1);
            vertex(0.0f, 0.0f, treeData[j][0]); // z with x and y tied to origin 0, 0 - and vice versa

            texCoord(1, -1);
            vertex(0.0f, 0.0f, -treeData[j][0]);

            texCoord(0, 0);
            vertex(0.0f, treeData[j][1], treeData[j][0]);

            setNormalFromTriangle(0.0f, 0.0f, -treeData[j][0], 0.0f, treeData[j][1], -treeData[j][0], 0.0f, treeData[j][1], treeData[j][0]);

            texCoord(1, -1);
            vertex(0.0f, 0.0f, -treeData[j][0]);

            texCoord(1, 0);
            vertex(0.0f, treeData[j][1], -treeData[j][0]);

            texCoord(0, 0);
            vertex(0.0f, treeData[j][1], treeData[j][0]);

            setNormalFromTriangle(-treeData[j][0], 0.0f, 0.0f, treeData[j][0], 0.0f, 0.0f, -treeData[j][0], treeData[j][1], 0.0f);

            texCoord(0, -1);
            vertex(-treeData[j][0], 0.0f, 0.0f); // x with y and z tied to origin 0, 0 - and vice versa

            texCoord(1, -1);
            vertex(treeData[j][0], 0.0f, 0.0f);

            texCoord(0, 0);
            vertex(-treeData[j][0], treeData[j][1], 0.0f);

            setNormalFromTriangle(treeData[j][0], 0.0f, 0.0f, treeData[j][0], treeData[j][1], 0.0f, -treeData[j][0], treeData[j][1], 0.0f);

            texCoord(1, -1);
            vertex(treeData[j][0], 0.0f, 0.0f);

            texCoord(1, 0);
            vertex(treeData[j][0], treeData[j][1], 0.0f);

            texCoord(0, 0);
            vertex(-treeData[j][0], treeData[j][1], 0.0f);

            end();

            // The outline is drawn untextured as lines over the same quads. Fill mode is then
            // restored unless wireframe is on.
            if (j == selectedTree) {
                // draw outline around the selected tree
                disable(GL_TEXTURE_2D);
                polygonMode(GL_FRONT_AND_BACK, GL_LINE);

                color(0.2f, 0.1f, 0.9f);

                begin(GL_TRIANGLES);
                vertex(-treeData[j][0], 0.0f, 0.0f);
                vertex(treeData[j][0], 0.0f, 0.0f);
                vertex(-treeData[j][0], treeData[j][1], 0.0f);

                vertex(treeData[j][0], 0.0f, 0.0f);
                vertex(treeData[j][0], treeData[j][1], 0.0f);
                vertex(-treeData[j][0], treeData[j][1], 0.0f);

                vertex(0.0f, 0.0f, treeData[j][0]);
                vertex(0.0f, 0.0f, -treeData[j][0]);
                vertex(0.0f, treeData[j][1], treeData[j][0]);

                vertex(0.0f, 0.0f, -treeData[j][0]);
                vertex(0.0f, treeData[j][1], -treeData[j][0]);
                vertex(0.0f, treeData[j][1], treeData[j][0]);

                end();

                color(1.0f, 1.0f, 1.0f); // reset

                if (!wireframe) {
                    polygonMode(GL_FRONT, GL_FILL);
                }
            }

            popMatrix();
        }
        
        // Resets the front face mode that later drawing expects.
        if (wireframe) {
            polygonMode(GL_FRONT, GL_LINE);
        } else {
            polygonMode(GL_FRONT, GL_FILL);
        }
        
    }

    public void drawTreeSelection() {
        
        treeData = terrain.getGrid();
        treeCount = terrain.getCount();

        for (int j = 0; j < treeCount; j++) {

            pushMatrix();
            
            translate(treeData[j][2], treeData[j][3], treeData[j][4]);
            // A single tag precedes all twelve corner points of this tree. Any corner inside the
            // rectangle selects tree j.
            passThrough(j);

            begin(GL_POINTS);

            vertex(-treeData[j][0], 0.0f, 0.0f);
            vertex(treeData[j][0], 0.0f, 0.0f);
            vertex(-treeData[j][0], treeData[j][1], 0.0f);

            vertex(treeData[j][0], 0.0f, 0.0f);
            vertex(treeData[j][0], treeData[j][1], 0.0f);
            vertex(-treeData[j][0], treeData[j][1], 0.0f);

            vertex(0.0f, 0.0f, treeData[j][0]);
            vertex(0.0f, 0.0f, -treeData[j][0]);
            vertex(0.0f, treeData[j][1], treeData[j][0]);

            vertex(0.0f, 0.0f, -treeData[j][0]);
            vertex(0.0f, treeData[j][1], -treeData[j][0]);
            vertex(0.0f, treeData[j][1], treeData[j][0]);

            end();
            
            popMatrix();
        }
    }

    /**
     * Adds a new tree to the terrain.
     */
    public void addTree() {

        treeCount = terrain.getCount();

        if (treeCount < maxPlants) {

            Texture2 texture = scene.getTexture();

            if (texture == null) {

                System.out.println("Yo Stupid! Select a texture first!");
            } else {
                // The name is the texture's path relative to <media>/texture/vegetation, the folder
                // reloadTextures reads it from, so a texture picked in any folder is found again.
                String name = vegetationDir().relativize(texture.getFile().getAbsoluteFile().toPath().normalize()).toString();
                // treeTextureList holds flat pairs: name at even indices, its GL handle as a
                // string right after.
                int index = treeTextureList.indexOf(name);

                if (index != -1) {
                    // if the texture name is already in the texture list, reuse its texture index
                    treeData[treeCount][0] = pendingWidth;
                    treeData[treeCount][1] = pendingHeight;
                    treeData[treeCount][2] = pendingX;
                    treeData[treeCount][3] = pendingY;
                    treeData[treeCount][4] = pendingZ;
                    // The handle is stored as a string and converted back to a float for the tree
                    // row.
                    String str = treeTextureList.elementAt(treeTextureList.indexOf(name) + 1).toString();
                    treeData[treeCount][5] = Float.valueOf(str).floatValue(); // retrieve texture index
                    treeTextureNames[treeCount] = name;
                } else {
                    if (textureCount <= maxTextures) {
                        // bind new texture not found in stored texturelist & store texture name
                        treeData[treeCount][0] = pendingWidth;
                        treeData[treeCount][1] = pendingHeight;
                        treeData[treeCount][2] = pendingX;
                        treeData[treeCount][3] = pendingY;
                        treeData[treeCount][4] = pendingZ;
                        int textureIndex = loadTexture(texture); // get new texture index
                        treeData[treeCount][5] = (float) textureIndex; // store new texture index
                        treeTextureList.addElement(name);
                        treeTextureList.addElement(Integer.toString(textureIndex));
                        treeTextureNames[treeCount] = name;
                        textureCount++;
                    } else {
                        System.out.println("You have exceeded the maximum no. of textures " + maxTextures);
                        return;
                    }

                }
                terrain.setGrid(treeData);
                terrain.setPointsList(treeTextureList);
                terrain.setNames(treeTextureNames);
                terrain.setSelected(treeCount);

                treeCount++;

                System.out.println("Added tree - new tree count is: " + treeCount);
                terrain.setCount(treeCount);

                refresh();
            }
        } else {
            JOptionPane.showMessageDialog(this, "You have exceeded the limit of " + maxPlants + " plants or trees.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The folder that plant texture names are relative to: <media>/texture/vegetation, absolute and normalised.
     */
    private Path vegetationDir() {
        return new File(MediaLocation.getMediaDir() + fileSeparator + "texture" + fileSeparator + "vegetation").getAbsoluteFile().toPath().normalize();
    }

    /**
     * Reloads the vegetation textures and updates the texture handles of the trees.
     */
    public void reloadTextures() {

        treeTextureList = terrain.getPointsList();
        treeData = terrain.getGrid();
        treeTextureNames = terrain.getNames();
        treeCount = terrain.getCount();
        selectedTree = terrain.getSelected();

        if (selectedTree != -1) {
            // update front-panel value boxes for selected tree
            valuesPanel.setPlantValues(roundToThousandth(treeData[selectedTree][0]), roundToThousandth(treeData[selectedTree][1]), roundToThousandth(treeData[selectedTree][2]),
                    roundToThousandth(treeData[selectedTree][3]), roundToThousandth(treeData[selectedTree][4]));
        }

        // Steps over name/handle pairs. Each name is loaded once, and every tree using it gets the
        // new handle.
        for (int i = 0; i < treeTextureList.size(); i += 2) {

            // normalised, so the name resolves whether or not <media>/texture/vegetation exists
            int textureIndex = this.loadTexture(new Texture2(new File(vegetationDir() + fileSeparator + treeTextureList.elementAt(i)).toPath().normalize().toFile()));
            treeTextureList.setElementAt(Integer.toString(textureIndex), i + 1); // relabel each texture

            // relabel each vegetation point with new texture handle
            for (int j = 0; j < treeCount; j++) {
                // Trees are matched to textures by the per-tree name array, not by the old handle.
                if (treeTextureNames[j].equals(treeTextureList.elementAt(i))) {
                    treeData[j][5] = (float) textureIndex;
                }
            }

        }

    }

    public void markTexturesDirty() {
        texturesDirty = true;
    }

    /**
     * Marks a texture to be removed from texture memory.
     */
    public void scheduleTextureDelete(int texture) {
        textureDeletePending = true; // deleted by the paint loop before swap
        textureToDelete = texture;
    }

    /**
     * Returns true for a left button event or an event without modifiers.
     *
     * @param e Mouse event.
     */
    public static boolean isLeftButton(MouseEvent e) {
        // An event with no modifier bits at all also counts as the left button.
        return (((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) || (e.getModifiers() == 0));
    }

    /**
     * Returns true for a middle button event or a right button event with the
     * shift key held down.
     *
     * @param e Mouse event
     */
    public static boolean isMiddleOrShiftDrag(MouseEvent e) {
        // Shift plus the right button stands in for the middle button.
        return (((e.getModifiers() & InputEvent.BUTTON2_MASK) == InputEvent.BUTTON2_MASK)
                || (isRightButton(e) && e.isShiftDown()));
    }

    /**
     * Returns true for a right button event.
     *
     * @param e Mouse event
     */
    public static boolean isRightButton(MouseEvent e) {
        return ((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK);
    }
} // TerrainEditorCanvas
