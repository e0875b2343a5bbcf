/*
 * Renders and controls the skin editor's 3D view on a GL canvas. Each paint binds a newly loaded
 * skin first, then draws the floor, an optional reflection, the skin, every contact point with its
 * attached skin and marker, the bounding shapes and the intro logo. The editor pushes changes in
 * through setters and loadSkin, which mostly set fields or flags and request a repaint, so binding
 * and drawing happen on the next paint. During playback a RenderLoop thread calls tick to advance
 * the animation clock and slide the floor, and an IntroTask timer flies the camera in. Mouse and
 * key handlers drive two Pose controllers, one for the camera and one for the selected contact
 * point, and the contact pose is handed back to the editor when the mouse is released.
 */
package muse.editor.skin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.PopupMenu;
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
import java.util.Timer;
import java.util.TimerTask;

import jogl.JoglCanvas;

import muse.editor.ui.FloatSetter;
import muse.editor.ui.Pose;
import muse.editor.ui.TextureManager;
import muse.jni.utility.Utility;
import muse.math.Matrix42;
import muse.math.Vector3;
import muse.texture.GlContext;
import muse.texture.RenderApi;
import muse.util.DebugLog;
import muse.util.RingBuffer;
import muse.util.TextManager;
import muse.util.character.AnimationEngine;
import muse.util.character.AnimationSequence;
import muse.util.character.AnimationTracking;
import muse.util.character.BoneSkin;
import muse.util.character.ContactPoint;
import muse.util.character.ShapeSkin;
import muse.util.character.Skin;
import muse.util.character.StaticSkin;

/**
 * OpenGL canvas of the skin editor. Draws the edited skin, its contact
 * points and attached contact skins, the floor and several guides, and
 * handles the camera and contact point controls.
 */
public class SkinViewCanvas extends JoglCanvas implements GlContext, ActionListener, KeyListener, MouseListener, MouseMotionListener, FloatSetter {
    /**
     * Constant for converting radian angles to degrees.
     */
    private static final double RAD_TO_DEG = 180.0 / Math.PI;

    /**
     * Constant for converting degrees to radians.
     */
    private static final double DEG_TO_RAD = Math.PI / 180.0;

    /**
     * Default frame rate limit.
     */
    private static final int FRAME_RATE_LIMIT = 30;

    /**
     * Size of one floor tile, in world units.
     */
    private static final int TILE_SIZE = 128;

    /**
     * Number of floor tiles drawn along each axis.
     */
    private static final int TILE_GRID_COUNT = 15;

    /**
     * The number of milliseconds between frames in an animation that runs at
     * frame rate.
     */
    private float frameIntervalMs = 0.0f;

    /**
     * Reference back to the editor, so it can be updated with status
     * information as the user works with the <CODE>Skin</CODE>.
     */
    private SkinViewerListener  skinEditor;

    /**
     * TextureManager used to get references to textures.
     */
    private TextureManager      textureManager;

    /**
     * Keeps track of the current frame of the current animation.
     */
    private AnimationEngine     animationEngine = new AnimationEngine();

    /**
     * Skin being displayed or edited.
     */
    private Skin                skin;

    /**
     * Matrix allocated on initialization.
     */
    private Matrix42             cameraMatrix;

    /**
     * Reusable vector for retrieving contact point positions from
     * animated skins.
     */
    private float []            contactPointPos = new float [3];

    /**
     * Camera target offset, copied from the camera controller each frame.
     */
    private float []            viewOffset;

    /**
     * Camera view rotation, copied from the camera controller each frame.
     */
    private float []            viewRotation;

    //
    // Unused scratch vectors.
    //
    private float [] scratchVecA  = new float [3];

    private float [] scratchVecB  = new float [3];

    /**
     * The contact point currently being drawn or edited.
     */
    private ContactPoint currentContactPoint;

    private float [] scratchVecC  = new float [3];

    private float [] scratchVecD  = new float [3];

    private float [] scratchVecE  = new float [3];

    private float [] scratchVecF  = new float [3];

    /**
     * Unused spare array.
     */
    private float []    spareFloats;

    /**
     * Offset of the floor tiles. It moves along the move vector while the
     * animation plays.
     */
    private float []    cameraPosition;

    /**
     * Unused spare value.
     */
    private float spareFloatC;

    /**
     * Frame rate limit, in frames per second.
     */
    private int         maxFps = FRAME_RATE_LIMIT;

    private int    spareList;

    private int    spareInt;

    /**
     * Box height of the skin, used to place the floor.
     */
    private float  skinBoxHeight;

    /**
     * Movement vector used to determine which way the floor tiles
     * move while the animation plays.
     */
    private float [] moveVector = new float [3];

    /**
     * Height of the eye level quad.
     */
    private short      floorY;

    /**
     * Utility short.
     */
    private short      spareShort;

    /**
     * Popup menu of this canvas.
     */
    private PopupMenu   popupMenu;

    /**
     * Component receiving the focus; set to this canvas.
     */
    private Component    focusComponent;

    /**
     * Unused thread handle.
     */
    private Thread      threadHandle;

    /**
     * Set when the skin changes, so that the next paint binds it and
     * updates the box height.
     */
    private boolean     skinNeedsBind;

    /**
     * Set when the component is resized, so the projection is rebuilt.
     */
    boolean       viewportDirty = true;

    /**
     * Animation playing flag.
     */
    private boolean     playing = false;

    //
    // Open GL options
    //
    /**
     * Wireframe 3D model drawing option.
     */
    private boolean wireframeEnabled;

    /**
     * Display the bounding cylinder around the current model.
     */
    private boolean boundingCylinderEnabled;

    /**
     * Display the bounding sphere around the current model.
     */
    private boolean boundingSphereEnabled;

    /**
     * Display a bounding box around the current model.
     */
    private boolean boundingBoxEnabled;

    /**
     * Draw a textured floor.
     */
    private boolean floorEnabled;

    /**
     * Draw a reflection of the skin under the floor.
     */
    private boolean reflectionEnabled;

    /**
     * Textures option.
     */
    private boolean textureEnabled;

    /**
     * Draws a debug quad next to the origin.
     */
    private boolean debugQuadEnabled;

    /**
     * Guides enabled flag: draws the grid and the axes.
     */
    private boolean guidesEnabled;

    /**
     * Show or hide the FPS meter.
     */
    private boolean fpsEnabled;

    /**
     * Display the eye level option: a semi-transparent blue quad
     * drawn at the eye level height.
     */
    private boolean eyeLevelEnabled;

    /**
     * Skin display flag.
     */
    private boolean showSkin;

    /**
     * Swaps the mouse modes: when set, a plain drag rotates and a shift
     * drag pans; otherwise the other way round.
     */
    private boolean alternateMouseMode;

    /**
     * Unused spare value.
     */
    float spareFloatA = 0.0f;

    /**
     * Unused spare value.
     */
    float spareFloatB = 0.0f;

    /**
     * Unused frame time history.
     */
    float[] frameTimeHistory = new float[10];

    /**
     * Array index.
     */
    int historyIndex = 0;

    /**
     * Unused animation duration.
     */
    long animationDurationMs  = 1500L;

    /**
     * Current time in milliseconds, used as the animation time base.
     */
    long currentTimeMs;

    /**
     * Timestamp of the last tick.
     */
    long lastFrameTimeMs;

    /**
     * Timestamp for last animation update.
     */
    long lastAnimationUpdateMs;

    /**
     * OpenGL list for the axes drawn at the origin or at the selected
     * contact point.
     */
    private int    axisGizmoList;

    /**
     * OpenGL list for the dotted guide lines along the three axes.
     */
    private int    gridList;

    /**
     * Unused accent color.
     */
    private static final float [] ACCENT_COLOR = { 0.0f, 0.2f, 0.0f };

    //
    // Direction flag
    //
    boolean movingForward = true;

    //
    // Checker board texture.
    //
    int textureWidth = 64;
    /**
     * Both sizes are 64, and createCheckerTexture packs the texels with literal 64 bounds, so
     * these two values must stay at 64 unless that packing loop changes with them.
     */
    int textureHeight = 64;
    /**
     * Indexed [row][column][channel] with four RGBA bytes per texel; filled once by
     * createCheckerTexture and then copied into a flat array for the upload.
     */
    byte[][][] checkerTexels;
    /**
     * GL texture name returned by genTextures on the first paint; drawFloorGrid binds it for every
     * floor draw, so it is valid only after that first initialization.
     */
    int checkerTextureId;

    //
    // Drag mode
    //
    private int dragMode;

    //
    // Both the camera and the selected contact point can be moved
    // with the mouse.
    //
    private Pose         cameraController = new Pose();
    /**
     * Accumulates the rotation and offset of a contact-move drag; joglPaint reads it each frame to
     * build contactTransform, and mouseReleased resets it once the result is handed to the editor.
     */
    private Pose         contactController = new Pose();

    //
    // The last mouse point of a drag.
    //
    private Point       lastMousePoint;

    //
    // Mouse-camera control modes
    //
    /**
     * Mouse mode: no mode, no camera motion.
     */
    private final int MODE_NONE   = 0;

    /**
     * Mouse mode: vertical and horizontal mouse motion rotates the camera.
     */
    private final int MODE_ROTATE = 1;

    /**
     * Mouse mode: vertical mouse motion controls the distance of the camera.
     */
    private final int MODE_SCALE  = 2;

    private final float HALF_PI = (float) Math.PI / 2.0f;

    //
    // Render monitoring variables
    //
    int    renderCount = 0;
    int    stepCounter = 0;
    long   timerStartMs = 0L;
    long   lastTickMs = 0L;
    /**
     * Created and started in the constructor; it calls tick only between startPlayback and
     * stopPlayback.
     */
    RenderLoop  renderLoop;

    /**
     * Draws the body of the skin.
     */
    private boolean drawBodyEnabled = true;

    /**
     * Test toggle.
     */
    private boolean extraToggleA = false;

    /**
     * Test toggle.
     */
    private boolean extraToggleB = false;

    /**
     * Bone id changed with the keypad plus and minus keys.
     */
    private int boneId = 0;

    // Profiling data.
    /**
     * Accumulated render time.
     */
    long renderTimeMs = 0L;

    /**
     * Frame count.
     */
    long frameCount = 0L;

    /**
     * Frame start time, in milliseconds.
     */
    long frameStartMs;

    //
    // Set once the GL state has been initialized.
    //
    private boolean   initialized  = false;

    //
    // Skin attached to the contact point being drawn.
    //
    private Skin contactSkin;


    /**
     * Flipped by the L key and passed to skin.enableLOD; the J and K keys change the LOD level
     * only while it is set.
     */
    private boolean lodEnabled = false;

    /**
     * Modifier bits of the buttons pressed, added in mousePressed and removed in mouseReleased;
     * when both are present, the right button takes priority over the middle one in choosing the
     * drag mode.
     */
    private int         buttonMask;
    /**
     * Once set, the next paint deletes the GL context and closes the editor, and tick stops
     * advancing the animation.
     */
    private boolean     shutdownRequested = false;

    //
    // Contact marker edit mode variables
    //
    private String[] modeLabels = new String[] {"Camera Move","Contact Move"};
    /**
     * Both values are indices into modeLabels and the only values mouseTargetMode takes, so their
     * order must match the label array.
     */
    private int cameraMode = 0;
    private int contactMode = 1;
    /**
     * Starts on camera movement; only setContactMoveMode changes it.
     */
    private int mouseTargetMode = cameraMode;
    /**
     * True only while mouseTargetMode equals contactMode; it decides whether drags move the
     * contact controller instead of the camera and whether mouseReleased writes the contact pose
     * back.
     */
    private boolean contactMoveActive = false;

    //
    // Contact marker axis locks for mouse motion
    //
    private boolean axisLockX = false;
    /**
     * setAxisLock leaves exactly one of the three set; all start cleared, so a contact drag
     * changes nothing visible until an axis has been chosen, because every unlocked component is
     * zeroed when the transform is built.
     */
    private boolean axisLockY = false;
    private boolean axisLockZ = false;

    //
    // Spare matrices
    //
    private Matrix42 scratchMatrix1 = new Matrix42();
    private Matrix42 scratchMatrix2 = new Matrix42();
    private Matrix42 scratchMatrix3 = new Matrix42();
    private Matrix42 scratchMatrix4 = new Matrix42();
    private Matrix42 scratchMatrix5 = new Matrix42();
    private Matrix42 scratchMatrix6 = new Matrix42();
    private Matrix42 scratchMatrix7 = new Matrix42();


    //
    // Transform of the contact point being moved with the mouse.
    //
    private Matrix42 contactTransform = new Matrix42();

    //
    // Scratch rotation vector.
    //
    private Vector3 scratchRotation = new Vector3();

    //
    // Matrix passed to multMatrix for the contact point being moved.
    //
    private float[] modelMatrix = new float[16];

    //
    // Saved viewport dimensions.
    //
    private Dimension canvasSize;

    //
    // Key state for shift and control
    //
    private boolean shiftHeld;
    /**
     * Guards against key auto-repeat re-setting the mouse mode, and makes mouseReleased keep a
     * key-chosen mode while the key is still down.
     */
    private boolean ctrlHeld;

    private boolean pendingRefresh;

    /**
     * tick does nothing while this differs from -1.
     */
    private long suspendTimestamp = -1L;

    private boolean introRunning = false;
    private long introStartTimeMs;
    /**
     * Looked up again on every intro frame before it is bound.
     */
    private int aliasTextureId;

    private Timer introTimer;
    private TimerTask introTask;

    //
    // Set when the LOD has to be recalculated after the next bind.
    //
    private boolean lodRecalcNeeded = false;

    //
    // Editing flag passed to the skin when it is bound.
    //
    private boolean  editing = false;


    /**
     * Creates the canvas for the given editor.
     */
    public SkinViewCanvas(SkinEditor editor) throws Exception {
            // The flag is static, so it applies to every AnimationEngine in the process, not only
            // to this canvas's engine.
            AnimationEngine.inSkinEditor = true;
            // The translated labels replace the defaults in the same order, index 0 for camera
            // movement and 1 for contact point movement, matching cameraMode and contactMode.
            modeLabels = new String[] {
                TextManager.translate("skinEditor", "LABEL_CAMERA_MOVE"),
                TextManager.translate("skinEditor", "LABEL_CONTACT_POINT_MOVE")
            };

            skinEditor = editor;
            RenderApi.setApi(1);

            // The texture manager is given this canvas as its GL context for the textures it
            // loads.
            textureManager = new TextureManager(this);

            focusComponent = this;

            // Must run before any paint: it allocates viewOffset and viewRotation, which joglPaint
            // and drawSkin write into. The skin field is still null here, so the radius falls back
            // to 265.
            resetCamera();

            // Allocates cameraPosition, which translateCamera and drawFloorGrid need, and takes
            // the editor's skin so the first paint binds it.
            initialize();

            //
            // When the component is resized, the projection is rebuilt on
            // the next paint.
            //
            addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    super.componentResized(e);

                    // The projection is not rebuilt here; joglPaint sees the flag on its next run
                    // and calls setupProjection there.
                    viewportDirty = true;
                    requestRepaint();
                }
            });


            // Listeners are added only after the camera and skin state exist, so no event can
            // arrive before them.
            addMouseListener(this);
            addMouseMotionListener(this);
            addKeyListener(this);

            //
            // Advances the animation at a fixed interval while playing.
            //
            renderLoop = new RenderLoop(this, this, 33);
            // The thread starts at once but stays idle, sleeping 33 ms per pass, until
            // startPlayback enables its rendering flag.
            renderLoop.start();

            new Utility();

            RingBuffer ringBuffer = new RingBuffer(3, false);
            ringBuffer.add(new AnimationTracking());
            ringBuffer.add(new AnimationTracking());
            ringBuffer.add(new AnimationTracking());

            // Shows the starting target, camera movement, in the editor.
            skinEditor.showMouseTarget(modeLabels[mouseTargetMode]);
    }

    public Dimension getMinimumSize() {
        // A zero minimum lets layouts shrink the canvas fully; setupProjection then divides by the
        // height as floats, which gives Infinity or NaN rather than an exception.
        return new Dimension(0, 0);
    }

    /**
     * Requests a repaint.
     */
    void requestRedraw() {
        requestRepaint();
    }

    private void updateBoxHeight() {
        // With no skin the height is 0, so the floor sits at y = 0.
        if (skin != null) {
            skinBoxHeight = skin.getBoxHeight();
        } else {
            skinBoxHeight = 0f;
        }
    }

    /**
     * Resets the camera to its default orientation and a distance that
     * fits the skin.
     */
    void resetCamera() {
        // Fresh arrays replace the old ones; joglPaint refills them from the controller at the
        // start of each frame.
        cameraController.reset();
        viewOffset = new float[3];
        viewRotation = new float[3];

        viewOffset[0] = 0f;
        viewOffset[1] = 0f;
        viewOffset[2] = 0f;
        cameraController.moveBy(0f, 0f, 0f);
        // Registers this canvas as the controller's FloatSetter, whose setValue refreshes the
        // editor's LOD indicator.
        cameraController.setListener(this);
        // The distance fits the skin: a sphere radius of 40 gives 120. Without a skin, or with a
        // radius below 1, it uses 265.
        if ((skin == null) || (skin.getSphereRadius() < 1f)) {
            cameraController.setRadius(265f);
        } else {
            cameraController.setRadius(3f * skin.getSphereRadius());
        }
        cameraController.setAlphaTheta(-10f, 0f);

        requestRepaint();
    }

    private void setupProjection() {
        // The size is saved in canvasSize, which mouseDragged uses to turn pixel motion into
        // angles.
        canvasSize = getSize();

        viewport(0, 0, canvasSize.width, canvasSize.height);

        matrixMode(GL_PROJECTION);
        loadIdentity();
        // 60 degree vertical field of view, near plane 5 and far plane 13000; an 800 by 600 canvas
        // gives an aspect of 1.333.
        perspective(60.0,
                    (float) canvasSize.width / (float) canvasSize.height,
                    5.0, 13000.0);

        // Leaves the modelview matrix current, which the loadIdentity at the start of each frame
        // relies on.
        matrixMode(GL_MODELVIEW);

        // Run on every projection rebuild as well as the first, so both client arrays are on
        // whenever a rebuild has happened.
        enableClientState(GL_VERTEX_ARRAY);
        enableClientState(GL_TEXTURE_COORD_ARRAY);
    }


    /**
     * Asks the canvas to delete its context and close the editor on the
     * next paint.
     */
    public void requestShutdown() {
        // Only sets the flag; the context is deleted inside the next paint.
        shutdownRequested = true;
        requestRedraw();
    }

    public synchronized void stepForward() {
        // Setting the direction first makes stepToNextFrame move the floor forward by one step;
        // notifyAll wakes any thread waiting on this canvas's monitor.
        movingForward = true;
        stepToNextFrame();
        requestFocus();
        notifyAll();
    }

    public synchronized void stepBackward() {
        // The direction is reversed before stepping, so the floor moves back by one move vector.
        movingForward = false;
        stepToPreviousFrame();
        requestFocus();
        notifyAll();
    }

    public synchronized void setAnimationSequence(AnimationSequence animSeq) {
        // Every engine call in this class is guarded the same way, though the field is set at
        // construction.
        if (animationEngine == null) {
            return;
        }
        // Updating at once shows the new sequence even while stopped. A skin still waiting for its
        // bind isn't in the engine yet: the engine keeps the sequence and takes the skin at the bind.
        animationEngine.setCurrentSequence(animSeq, false, currentTimeMs);
        if (!skinNeedsBind) {
            animationEngine.updateAnimation(currentTimeMs);
        }

        // Wakes any thread waiting on this monitor, as the other synchronized setters do.
        notifyAll();
        requestRepaint();
    }

    public void setMoveVector(float a, float b) {
        // Only x and z are written and y stays 0: a = 2, b = 3 gives the vector (3, 0, -2).
        moveVector[2] = -a;
        moveVector[0] = b;
    }

    /**
     * A simple setter method for setting the frame rate from a client.
     */
    public void setFrameRate(int fps) {
        // 30 fps gives 33.33 ms. Until this is called the interval is 0, so tick updates the
        // animation on every call.
        frameIntervalMs = 1000f / fps;
    }

    public synchronized void setFloorY(short value) {
        // drawFloorQuad treats 0 as hidden, so 0 turns the eye level quad off even while its
        // option is on.
        this.floorY = value;
        notifyAll();
        requestRepaint();
    }

    /**
     * Sets the editing flag and rebinds the skin, with the LOD recalculated,
     * when it changes.
     */
    public void setEditing(boolean editing) {
        // Nothing happens if the flag is unchanged; otherwise loadSkin(true) marks the skin for a
        // rebind with the new flag and asks for the LOD to be recalculated once it is bound.
        if (editing != this.editing) {
            this.editing = editing;

            loadSkin(true);
        }
    }

    /**
     * Draw floor toggle method.
     */
    public void setFloorEnabled(boolean state) {
        // Each toggle below follows the same steps: store the flag, report it to the editor so its
        // controls match, then repaint, since the flag is read only during paint.
        this.floorEnabled = state;
        skinEditor.floorEnabled(floorEnabled);

        requestRepaint();
    }

    /**
     * Reflection toggle method.
     */
    public void setReflectionEnabled(boolean state) {
        this.reflectionEnabled = state;
        skinEditor.reflectionEnabled(reflectionEnabled);

        requestRepaint();
    }

    /**
     * Bounding box toggle method.
     */
    public void setBoundingBoxEnabled(boolean state) {
        boundingBoxEnabled = state;
        skinEditor.boundingboxEnabled(boundingBoxEnabled);
        requestRepaint();
    }

    /**
     * Bounding cylinder toggle method.
     */
    public void setBoundingCylinderEnabled(boolean state) {
        boundingCylinderEnabled = state;
        skinEditor.boundingcylEnabled(boundingCylinderEnabled);

        requestRepaint();
    }

    /**
     * Bounding sphere toggle method.
     */
    public void setBoundingSphereEnabled(boolean state) {
        boundingSphereEnabled = state;
        skinEditor.boundingsphEnabled(boundingSphereEnabled);

        requestRepaint();
    }

    /**
     * Wireframe toggle method.
     */
    public void setWireframeEnabled(boolean state) {
        wireframeEnabled = state;
        skinEditor.wireframeEnabled(wireframeEnabled);

        requestRepaint();
    }

    /**
     * Texture toggle method.
     */
    public void setTextureEnabled(boolean state) {
        textureEnabled = state;
        skinEditor.textureEnabled(textureEnabled);

        requestRepaint();
    }

    /**
     * Guides toggle method.
     */
    public void setGuidesEnabled(boolean state) {
        guidesEnabled = state;
        skinEditor.guidesEnabled(guidesEnabled);

        requestRepaint();
    }

    /**
     * FPS meter display toggle method.
     */
    public void setFpsEnabled(boolean state) {
        fpsEnabled = state;
        skinEditor.fpsEnabled(fpsEnabled);

        requestRepaint();
    }

    /**
     * Eye level plane toggle method.
     */
    public void setEyeLevelEnabled(boolean state) {
        eyeLevelEnabled = state;
        skinEditor.eyeLevelEnabled(eyeLevelEnabled);

        requestRepaint();
    }

    /**
     * Skin visibility option.
     */
    public void setSkinVisible(boolean state) {
        // Unlike the other toggles, this one does not report the new state to the editor.
        showSkin = state;

        requestRepaint();
    }

    /**
     * Starts animation playback.
     */
    public synchronized void startPlayback() {
        // playing decides whether drawSkin animates, and startRendering lets the render loop begin
        // calling tick.
        playing = true;
        requestFocus();
        notifyAll();
        skinEditor.started();
        renderLoop.startRendering();
    }

    /**
     * Jumps to the start of the animation.
     */
    public void rewindAnimation() {
        if (animationEngine == null) {
            return;
        }

        // currentTimeMs is the time of the last tick or of initialization, not a fresh reading.
        animationEngine.goToStart(currentTimeMs);
        requestRepaint();
    }

    /**
     * Jumps to the end of the animation.
     */
    public void seekToEnd() {
        if (animationEngine == null) {
            return;
        }

        animationEngine.goToEnd(currentTimeMs);
        requestRepaint();
    }

    /**
     * Stops animation playback.
     */
    public void stopPlayback() {
        // Not synchronized, unlike startPlayback; the render loop stops ticking after its current
        // pass.
        playing = false;
        skinEditor.stopped();
        renderLoop.stopRendering();
    }

    /**
     * Step to previous frame in sequence, moving the floor by one step.
     */
    public void stepToPreviousFrame() {
        if (animationEngine == null) {
            return;
        }

        // The engine steps with the last tick's time; the floor then moves one step in the
        // direction last set by stepForward or stepBackward.
        animationEngine.previousFrame(currentTimeMs);

        translateCamera(1f);

        requestRepaint();
    }

    /**
     * Step to next frame in sequence, moving the floor by one step.
     */
    public void stepToNextFrame() {
        if (animationEngine == null) {
            return;
        }

        animationEngine.nextFrame(currentTimeMs);

        translateCamera(1f);

        requestRepaint();
    }

    private int currentFrameIndex() {
        // Returns 0 rather than failing when there is no engine.
        if (animationEngine == null) {
            return 0;
        }

        return animationEngine.getCurrentFrame();
    }

    /**
     * Returns the distance from the camera's look at point to the viewer.
     */
    public float getCameraDistance() {
        // The controller radius is the orbit distance that joglPaint translates back by along z.
        return  cameraController.getRadius();
    }

    /**
     * Sets the camera distance.
     */
    public void zoomCamera(float distance) {
        cameraController.setRadius(distance);
        requestRepaint();
    }

    public void setAlternateMouseMode(boolean alternateMouseMode) {
        // Read by the shift key and mouse press handlers to swap which of rotate and pan is the
        // plain mode.
        this.alternateMouseMode = alternateMouseMode;
    }

    /**
     * Turns "contact point move mode" on or off.
     */
    public void setContactMoveMode(boolean enabled) {
        if (enabled) {
            //
            // The mouse moves the contact point only when one is selected.
            //
            if (mouseTargetMode != contactMode &&
                    skinEditor.getSelectedContactPoint() != -1) {
                // Contact mode is taken only when a contact point is selected; without a selection
                // (-1) the mode stays on camera and contactMoveActive stays false.
                mouseTargetMode = contactMode;
                skinEditor.showMouseTarget(modeLabels[mouseTargetMode]);
            }

            // Recomputed even when nothing changed, so it always matches the current target.
            contactMoveActive = (mouseTargetMode == contactMode);
        } else {
            // Turning the mode off always returns to the camera and updates the label.
            mouseTargetMode = cameraMode;
            skinEditor.showMouseTarget(modeLabels[mouseTargetMode]);
            contactMoveActive = (mouseTargetMode == contactMode);
        }
    }

    /**
     * Selects the axis that mouse motion of the contact marker applies to.
     *
     * @param axis The axis, 0 for X, 1 for Y, and 2 for Z.
     */
    public void setAxisLock(int axis) {
        // Any value other than 0, 1 or 2 leaves the locks as they were.
        switch (axis) {
            case 0:
                axisLockX = true;
                axisLockY = false;
                axisLockZ = false;
                break;
            case 1:
                axisLockX = false;
                axisLockY = true;
                axisLockZ = false;
                break;
            case 2:
                axisLockX = false;
                axisLockY = false;
                axisLockZ = true;
                break;
        }
    }

    /**
     * Moves the floor position along the move vector, forwards or
     * backwards depending on the playing direction.
     *
     * @param delta Number of steps to move.
     */
    private void translateCamera(float delta) {
        // The editor can forbid movement; then the floor stays put while frames still change.
        if (skinEditor.canMove()) {
            if (movingForward) {
                // One step adds the move vector scaled by delta: vector (3, 0, -2) with delta 1.5
                // moves the floor by (4.5, 0, -3).
                cameraPosition[0] += (moveVector[0] * delta);
                cameraPosition[1] += (moveVector[1] * delta);
                cameraPosition[2] += (moveVector[2] * delta);
            } else {
                cameraPosition[0] -= (moveVector[0] * delta);
                cameraPosition[1] -= (moveVector[1] * delta);
                cameraPosition[2] -= (moveVector[2] * delta);
            }
        }
    }

    //--------------------------------------------------------------------
    // Overrides
    //--------------------------------------------------------------------


    /**
     * Renders one frame.
     *
     * @param g Graphics instance, not used.
     */
    public void joglPaint(Graphics g) {
        // Checked before anything else in the frame.
        if (shutdownRequested) {
            deleteContext();
            skinEditor.closeAll();
        }

        int error;

        //
        // One-time GL initialization.
        //
        if (!initialized) {
            // The GL objects are created on the first paint, where a context is current: both
            // display lists, the base state, the floor texture, then the projection.
            axisGizmoList = createAxisGizmoList();
            gridList = createGridList();

            initGlState();
            createCheckerTexture();
            setupProjection();

            // Seeds the animation time base, so engine calls made before playback has ticked have
            // a real time.
            currentTimeMs = Utility.getTime();

            initialized = true;
        }

        try {
            // Reports one pending GL error code per frame.
            if ((error = getError()) != 0) {
                DebugLog.printLine("OpenGL ERROR Code: " + error);
            }

            if (viewportDirty) {
                setupProjection();
                viewportDirty = false;
            }

            //
            // Bind a new skin.
            //
            if (skinNeedsBind) {

                // The bind order matters: the editing flag and core materials and textures are set
                // before bind, and the box height is read after it so the floor uses the bound
                // skin's box.
                skin.setEditing(editing);

                skin.useCoreMaterials();
                skin.useCoreTextures();
                skin.bind(this, textureManager, true);
                // Clearing the flag also allows tick and setAnimationSequence to call
                // updateAnimation again.
                skinNeedsBind = false;
                updateBoxHeight();

                // Only animated skins are handed to the engine; the engine's own idle playback is
                // turned off so it plays only the chosen sequence.
                if (skin.isAnimated()) {
                    animationEngine.setSkin(skin);
                    animationEngine.enableAutoIdle(false);
                    skin.setAnimationEngine(animationEngine);
                }

                for (int count = 0; count < skin.getContactPointCount(); count++) {
                    skin.getContactPoint(count).enableLocationComputing(true);
                }

                // Set only through loadSkin(true), so the LOD is recalculated after this bind and
                // not on later ones.
                if (lodRecalcNeeded) {
                    skinEditor.recalcLOD();
                    lodRecalcNeeded = false;
                }

                skinEditor.skinBound();
            }

            Color bkgColor = skinEditor.getBackgroundColor();
            // Converts the editor's 0 to 255 channels to GL's 0 to 1 range: 128 becomes 0.502.
            clearColor((float) bkgColor.getRed() / 255f,
                        (float) bkgColor.getGreen() / 255f,
                        (float) bkgColor.getBlue() / 255f, 1f);

            // In fill mode culling is turned back on each frame, because the alpha test, the eye
            // level quad and other drawing turn it off.
            if (wireframeEnabled) {
                disable(GL_TEXTURE_2D);
                polygonMode( GL_FRONT, GL_LINE);
            } else {
                enable(GL_TEXTURE_2D);
                polygonMode(GL_FRONT, GL_FILL);
                enable(GL_CULL_FACE);
                cullFace(GL_BACK);
            }

            // The stencil is cleared too, so each reflection pass starts from an empty mask.
            clear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT | GL_STENCIL_BUFFER_BIT);
            loadIdentity();

            // viewOffset receives the orbit centre and viewRotation the angles in degrees, index 0
            // about X and index 1 about Y.
            cameraController.copyPosition(viewOffset);
            cameraController.copyTarget(viewRotation);

            // Moving back by the radius, then rotating the world, then translating by the offset
            // makes the camera orbit the offset point at that distance.
            translate(0f, 0f, -cameraController.getRadius());

            // Rotate the world, not the camera
            rotate(-viewRotation[0], 1.0, 0.0, 0.0);
            rotate(-viewRotation[1], 0.0, 1.0, 0.0);

            if (guidesEnabled) {
                // The guide lines are called before the offset translation, so they stay centred
                // on the orbit point rather than the world origin.
                callList(gridList);
            }

            translate(viewOffset[0], viewOffset[1], viewOffset[2]);

            //
            // The origin axes are drawn only while no contact point is
            // selected.
            //
            if (guidesEnabled && skinEditor.getSelectedContactPoint() == -1) {
                lineWidth(2f);
                callList(axisGizmoList);
                lineWidth(1f);
            }

            // The eight vertices form the same quad twice with opposite winding, so it stays
            // visible from both sides under back face culling.
            if (debugQuadEnabled) {
                disable(GL_TEXTURE_2D);
                color(1f, 1f, 1f);

                begin(GL_QUADS);
                vertex(-20, 0, 0);
                vertex(-15, 0, 0);
                vertex(-15, 200, 0);
                vertex(-20, 200, 0);
                vertex(-20, 0, 0);
                vertex(-20, 200, 0);
                vertex(-15, 200, 0);
                vertex(-15, 0, 0);
                end();
            }

            // This comes after the wireframe branch, so textureEnabled decides texturing even in
            // wireframe mode.
            if (textureEnabled) {
                enable(GL_TEXTURE_2D);
            } else {
                disable(GL_TEXTURE_2D);
            }

            pushMatrix();
            color(1f, 1f, 1f, 1f);

            // The timed span covers only the floor and skin draws, accumulated in renderTimeMs and
            // frameCount.
            frameStartMs = System.currentTimeMillis();

            // Snapshot of playing used by the reflection pass and the contact skins of this frame.
            boolean playIt = playing;

            //
            // Draw the reflected skin under the floor, clipped by a stencil
            // of the floor.
            //
            if ((skin != null) && !skin.getCore().useMirroring && floorEnabled && reflectionEnabled) {
                // First pass: the floor is drawn only into the stencil, with color writes and
                // depth test off, marking every floor pixel with 1.
                colorMask(false, false, false, false);
                enable(GL_STENCIL_TEST);
                stencilFunc(GL_ALWAYS, 1, 1);
                stencilOp(GL_KEEP, GL_KEEP, GL_REPLACE);

                disable(GL_DEPTH_TEST);

                drawFloorGrid();

                enable(GL_DEPTH_TEST);

                colorMask(true, true, true, true);
                // Second pass: drawing is limited to stencil value 1, and the clip plane (0, -1,
                // 0, 0) keeps only points with y at or below 0.
                stencilFunc(GL_EQUAL, 1, 1);
                stencilOp(GL_KEEP, GL_KEEP, GL_KEEP);
                enable(GL_CLIP_PLANE0);
                clipPlane(GL_CLIP_PLANE0, 0.0, -1.0, 0.0, 0.0);

                pushMatrix();
                // The y flip reverses triangle winding, so the front face is switched to clockwise
                // to keep back faces culled.
                frontFace(GL_CW);
                scale(1f, -1f, 1f);
                // After the flip and this shift a point at y maps to -y - 2h, a mirror about y =
                // -h where the floor lies: with a box height of 100, y = 100 lands at -300 and y =
                // -100 stays at -100.
                translate(0f, 2 * skin.getBoxHeight(), 0f);

                if ((skin != null) && showSkin && drawBodyEnabled) {
                    drawSkin(skin, playIt);
                }

                frontFace(GL_CCW);
                popMatrix();

                disable(GL_CLIP_PLANE0);
                disable(GL_STENCIL_TEST);
                // Blending is left on so the floor drawn next, with alpha 0.8 when reflections are
                // on, lets the reflected image show through.
                enable(GL_BLEND);
            }

            if (skin != null) {
                // Mirroring skins draw the mirrored floor first, then the skin, then the real
                // floor with axis spheres; other skins draw the floor before the skin.
                if (skin.getCore().useMirroring) {
                    drawMirroredSkin();
                    drawSkinIfVisible();
                    drawFloor(true);
                } else {
                    drawFloor(false);
                    drawSkinIfVisible();
                }
            } else {
                drawFloor(false);
                drawSkinIfVisible();
            }

            renderTimeMs += System.currentTimeMillis() - frameStartMs;
            frameCount++;


            //
            // Contact points, with their attached skins and markers.
            //
            if (skin != null) {
                // Each contact point gets its own pushed matrix: local position, local rotation in
                // Y, X, Z order, then the core transform or, for the selected point in move mode,
                // the edited transform.
                int cpCount = skin.getContactPointCount();
                for (int count = 0; count < cpCount; count++) {
                    currentContactPoint = skin.getContactPoint(count);

                    pushMatrix();
                    translate(currentContactPoint.localPos[0],
                              currentContactPoint.localPos[1],
                              currentContactPoint.localPos[2]);
                    rotate(currentContactPoint.localRot[1], 0.0, 1.0, 0.0);
                    rotate(currentContactPoint.localRot[0], 1.0, 0.0, 0.0);
                    rotate(currentContactPoint.localRot[2], 0.0, 0.0, 1.0);

                    if (contactMoveActive && (count == skinEditor.getSelectedContactPoint())) {

                        //
                        // The selected contact point is drawn with the core
                        // transform plus the mouse movement on the locked axis.
                        //
                        contactTransform.setIdentity();
                        // Rebuilt from identity every frame: the core transform in the same order
                        // as the other branch, then the drag rotation and offset on the locked
                        // axis only.
                        if (currentContactPoint.getCore().coreTranslation != null) {
                            contactTransform.translate(currentContactPoint.getCore().coreTranslation[0],
                                                       currentContactPoint.getCore().coreTranslation[1],
                                                       currentContactPoint.getCore().coreTranslation[2]);
                        }
                        if (currentContactPoint.getCore().coreRotation != null) {
                            contactTransform.rotate(currentContactPoint.getCore().coreRotation[1], 0.0, 1.0, 0.0);
                            contactTransform.rotate(currentContactPoint.getCore().coreRotation[0], 1.0, 0.0, 0.0);
                            contactTransform.rotate(currentContactPoint.getCore().coreRotation[2], 0.0, 0.0, 1.0);
                        }

                        // Only the controller's second angle and first position component are
                        // used, placed on the locked axis. With Y locked, an angle of 30 becomes a
                        // -30 degree turn about Y and an x offset of 12 becomes a move of 12 along
                        // Y. The shared viewRotation and viewOffset buffers are free to overwrite
                        // here because the camera transform was applied earlier in the frame.
                        contactController.copyTarget(viewRotation);
                        float angle = viewRotation[1];
                        viewRotation[0] = axisLockX ? angle : 0.0f;
                        viewRotation[1] = axisLockY ? angle : 0.0f;
                        viewRotation[2] = axisLockZ ? angle : 0.0f;

                        contactTransform.rotate(-viewRotation[2], 0.0, 0.0, 1.0);
                        contactTransform.rotate(-viewRotation[0], 1.0, 0.0, 0.0);
                        contactTransform.rotate(-viewRotation[1], 0.0, 1.0, 0.0);

                        contactController.copyPosition(viewOffset);
                        float distance = viewOffset[0];
                        viewOffset[0] = axisLockX ? distance : 0.0f;
                        viewOffset[1] = axisLockY ? distance : 0.0f;
                        viewOffset[2] = axisLockZ ? distance : 0.0f;

                        contactTransform.translate(viewOffset[0], viewOffset[1], viewOffset[2]);

                        // Matrix42 is written out as 16 floats so GL can multiply it onto the
                        // current matrix.
                        contactTransform.writeTo(modelMatrix);
                        multMatrix(modelMatrix);
                    } else {
                        // Same order as the contactTransform build above, so a point entering move
                        // mode starts from the pose it already had.
                        if (currentContactPoint.getCore().coreTranslation != null) {
                            translate(currentContactPoint.getCore().coreTranslation[0],
                                      currentContactPoint.getCore().coreTranslation[1],
                                      currentContactPoint.getCore().coreTranslation[2]);
                        }
                        if (currentContactPoint.getCore().coreRotation != null) {
                            rotate(currentContactPoint.getCore().coreRotation[1], 0.0, 1.0, 0.0);
                            rotate(currentContactPoint.getCore().coreRotation[0], 1.0, 0.0, 0.0);
                            rotate(currentContactPoint.getCore().coreRotation[2], 0.0, 0.0, 1.0);
                        }
                    }

                    contactSkin = skinEditor.getContactSkin(count);
                    if (contactSkin != null) {
                        pushMatrix();
                        // A contact skin is bound lazily the first time it is drawn, with its core
                        // materials and textures.
                        if (!contactSkin.isBound()) {
                            contactSkin.useCoreMaterials();
                            contactSkin.useCoreTextures();
                            contactSkin.bind(this, textureManager, true);
                        }

                        int attackPointIndex
                            = skinEditor.getContactSkinPoint(count);

                        //
                        // Undo the transform of the contact skin's own
                        // contact point, so that point sits on this one.
                        //
                        if (attackPointIndex != -1) {
                            // An index of -1 leaves the contact skin in this point's frame
                            // unadjusted. Otherwise the steps below apply, in reverse, the inverse
                            // of the transform a contact point receives (local position, local
                            // rotation Y X Z, core translation, core rotation Y X Z), so the
                            // chosen point of the contact skin lands on this point.
                            ContactPoint targetAp
                                = contactSkin.getContactPoint(attackPointIndex);

                            if (targetAp.getCore().coreRotation != null) {
                                rotate(-targetAp.getCore().coreRotation[2], 0.0, 0.0, 1.0);
                                rotate(-targetAp.getCore().coreRotation[0], 1.0, 0.0, 0.0);
                                rotate(-targetAp.getCore().coreRotation[1], 0.0, 1.0, 0.0);
                            }

                            if (targetAp.getCore().coreTranslation != null) {
                                translate(-targetAp.getCore().coreTranslation[0],
                                          -targetAp.getCore().coreTranslation[1],
                                          -targetAp.getCore().coreTranslation[2]);
                            }

                            rotate(-targetAp.localRot[2], 0.0, 0.0, 1.0);
                            rotate(-targetAp.localRot[0], 1.0, 0.0, 0.0);
                            rotate(-targetAp.localRot[1], 0.0, 1.0, 0.0);
                            translate(-targetAp.localPos[0],
                                      -targetAp.localPos[1],
                                      -targetAp.localPos[2]);
                        }
                        // For animated types this overwrites contactPointPos and viewRotation as
                        // outputs.
                        drawSkin(contactSkin, playIt);
                        popMatrix();
                    }
                    if (guidesEnabled) {
                        // The selected point gets thick axes and a yellow marker; every other
                        // point gets a green marker sized by its core sphere radius.
                        if (count == skinEditor.getSelectedContactPoint()) {
                            lineWidth(2f);
                            callList(axisGizmoList);
                            lineWidth(1f);

                            //
                            // Yellow sphere at the selected contact point.
                            //
                            drawContactMarker(currentContactPoint.getCore().getSphereRadius(), true);
                        } else {

                            //
                            // Green sphere at the other contact points.
                            //
                            drawContactMarker(currentContactPoint.getCore().getSphereRadius(), false);
                        }
                    }

                    popMatrix();
                }
            }

            if (skin != null && showSkin && animationEngine != null) {
                // Reported after all drawing, so the editor shows the frame that was just drawn.
                skinEditor.frameDisplayed(animationEngine.getCurrentFrame(), playing);
            }

            // Drawn inside the outer pushed matrix, at the skin's origin.
            if (boundingCylinderEnabled) {
                drawBoundingCylinder();
            }
            if (boundingBoxEnabled) {
                drawBoundingBox();
            }
            if (boundingSphereEnabled) {
                drawBoundingSphere();
            }

            popMatrix();

            if (eyeLevelEnabled) {
                // Drawn after the outer matrix is popped; nothing was applied at that level inside
                // it, so the quad uses the same camera transform.
                drawFloorQuad();
            }

            // The distance display is refreshed every frame.
            skinEditor.showDistance(cameraController.getRadius());

            if (introRunning) {
                aliasTextureId = textureManager.lookupIndex("misc/alias.png");

                long logoTimeMillis = Utility.getTime() - introStartTimeMs;

                color(1f, 1f, 1f);
                pushMatrix();
                // The logo sits at z = 1000, shifted 310 left. The centre quad spans 800 by 400
                // with the whole texture; the quads to the left, right, above and below stretch
                // the 0 to 0.1 corner of the texture to fill out to ±2400.
                translate(-310f,
                          0f,
                          0f);
                enable(GL_BLEND);
                bindTexture(GL_TEXTURE_2D, aliasTextureId);
                begin(GL_QUADS);

                //
                // The logo, with copies of a corner of the texture around
                // its sides.
                //
                texCoord(0, 1);
                vertex(-400, 400, 1000);

                texCoord(0, 0);
                vertex(-400, 0,   1000);

                texCoord(1, 0);
                vertex( 400, 0,   1000);

                texCoord(1, 1);
                vertex( 400, 400, 1000);

                texCoord(0.0f, 0.1f);
                vertex(-2400, 400, 1000);

                texCoord(0.0f, 0.0f);
                vertex(-2400, 0, 1000);

                texCoord(0.1f, 0.0f);
                vertex(-400, 0, 1000);

                texCoord(0.1f, 0.1f);
                vertex(-400, 400, 1000);

                texCoord(0.0f, 0.1f);
                vertex(400, 400, 1000);

                texCoord(0.0f, 0.0f);
                vertex(400, 0, 1000);

                texCoord(0.1f, 0.0f);
                vertex(2400, 0, 1000);

                texCoord(0.1f, 0.1f);
                vertex(2400, 400, 1000);

                texCoord(0.0f, 0.1f);
                vertex(-2400, 2400, 1000);

                texCoord(0.0f, 0.0f);
                vertex(-2400, 400, 1000);

                texCoord(0.1f, 0.0f);
                vertex(2400, 400, 1000);

                texCoord(0.1f, 0.1f);
                vertex(2400, 2400, 1000);

                texCoord(0.0f, 0.1f);
                vertex(-2400, 0, 1000);

                texCoord(0.0f, 0.0f);
                vertex(-2400, -2400, 1000);

                texCoord(0.1f, 0.0f);
                vertex(2400, -2400, 1000);

                texCoord(0.1f, 0.1f);
                vertex(2400, 0, 1000);

                end();
                disable(GL_BLEND);
                popMatrix();
            }

            //
            // Rebuild the projection if the buffers could not be swapped.
            //
            if (!swap()) {
                setupProjection();
            }

            Thread.yield();

        } catch (Exception e) {
            // Any exception ends only the current frame; it is logged and the next paint starts
            // afresh.
            DebugLog.debugTrace(this, "run", e, "Error in render loop!");
        }
    }

    private void drawAxisSpheres() {
        pushMatrix();
        disable(GL_TEXTURE_2D);
        color(255f, 0f, 0f, 1f);
        // Spheres go at z = -2r (red) and, after moving 4r, at z = +2r (blue): a radius of 40 puts
        // them at -80 and +80. Texturing is switched back on afterwards whatever the texture
        // option is.
        translate(0f, 0f, -skin.getSphereRadius() * 2);
        drawSphereMesh();

        translate(0f, 0f, skin.getSphereRadius() * 4);
        color(0f, 0f, 255f, 1f);
        drawSphereMesh();
        color(1f, 1f, 1f, 1f);
        enable(GL_TEXTURE_2D);

        popMatrix();
    }


    private void drawFloor(boolean drawAxisSpheres) {
        // Alpha is 0.8 with reflections on and 1 otherwise. The axis spheres follow their own flag
        // and are drawn even when the floor is off.
        if (floorEnabled) {
            Color color = skinEditor.getFloorColor();

            //
            // The floor is translucent when the reflection shows through it.
            //
            if (reflectionEnabled) {
                color(color.getRed() / 255f,
                      color.getGreen() / 255f,
                      color.getBlue() / 255f,
                      0.8f);
            } else {
                color(color.getRed() / 255f,
                      color.getGreen() / 255f,
                      color.getBlue() / 255f, 1f);
            }
            drawFloorGrid();
        }

        if (drawAxisSpheres) {
            drawAxisSpheres();
        }
    }

    private void drawSkinIfVisible() {
        if (skin != null && showSkin && drawBodyEnabled) {
            drawSkin(skin, playing);
        }
    }

    /**
     * Draws the mirror image of the floor and axis spheres for skins that
     * use mirroring, clipped by a stencil of the skin.
     */
    private final void drawMirroredSkin() {
        pushMatrix();

        // The skin's silhouette becomes the stencil mask, so the mirrored floor shows only where
        // the skin covers it.
        beginReflectionStencil();

        if (skin.getCore().coreTranslation != null) {
            DebugLog.debugPrint("Translation");
            float[] translation = skin.getCore().coreTranslation;
            translate(translation[0], translation[1], translation[2]);
        }
        if (skin.getCore().coreRotation != null) {
            float[] rotation = skin.getCore().coreRotation;
            DebugLog.debugPrint("Rotation " + rotation[0] + " " + rotation[1]);

            rotate(rotation[1], 0f, 1f, 0f);
            rotate(rotation[0], 1f, 0f, 0f);
        }
        // The plane is set in the core frame before mirroring, so it cuts along that frame's z = 0
        // plane.
        enable(GL_CLIP_PLANE0);
        clipPlane(GL_CLIP_PLANE0, 0.0, 0.0, -1.0, 0.0);

        //
        // Mirror along the z axis.
        //
        scale(1f, 1f, -1f);

        // Undoing the core transform after the z flip mirrors everything about the z = 0 plane of
        // the skin's core frame.
        if (skin.getCore().coreRotation != null) {
            float[] rotation = skin.getCore().coreRotation;
            rotate(-skin.getCore().coreRotation[0], 1f, 0f, 0f);
            rotate(-skin.getCore().coreRotation[1], 0f, 1f, 0f);
        }
        if (skin.getCore().coreTranslation != null) {
            float[] translation = skin.getCore().coreTranslation;
            translate(-translation[0], -translation[1], -translation[2]);
        }

        frontFace(GL_CW);

        drawFloor(true);

        frontFace(GL_CCW);

        popMatrix();

        // The stencil test enabled by beginReflectionStencil is turned off here, after the matrix
        // is restored.
        disable(GL_CLIP_PLANE0);
        disable(GL_STENCIL_TEST);
    }

    /**
     * Writes the skin into the stencil buffer without touching the color
     * buffer, then sets the stencil test to draw only where the skin is.
     */
    void beginReflectionStencil() {
        colorMask(false, false, false, false);
        enable(GL_STENCIL_TEST);
        stencilFunc(GL_ALWAYS, 1, 1);
        stencilOp(GL_KEEP, GL_KEEP, GL_REPLACE);

        // Depth testing is off so the whole silhouette enters the stencil whatever is in the depth
        // buffer; the stencil test is left enabled for the caller to turn off.
        disable(GL_DEPTH_TEST);

        if (skin != null && showSkin && drawBodyEnabled) {
            drawSkin(skin, playing);
        }

        enable(GL_DEPTH_TEST);

        colorMask(true, true, true, true);
        stencilFunc(GL_EQUAL, 1, 1);
        stencilOp(GL_KEEP, GL_KEEP, GL_KEEP);
    }

    /**
     * Draws a translucent blue quad at the eye level height, sized by the
     * skin's bounding box.
     */
    private void drawFloorQuad() {
        short boxWidth = skin.getBoxWidth();
        short boxHeight = skin.getBoxHeight();
        short boxDepth = skin.getBoxDepth();

        // Returns before any GL state is changed, so nothing needs restoring.
        if (floorY == 0) {
            return;
        }

        disable(GL_TEXTURE_2D);
        enable(GL_BLEND);
        // Culling is off so the quad is visible from above and below; a box width of 30, depth of
        // 20 and floorY of 160 give corners at (±30, 160, ±20).
        disable(GL_CULL_FACE);

        color(0.0f, 0.0f, 1.0f, 0.5f);
        begin(GL_QUADS);

        texCoord(0, 0);
        vertex(-boxWidth, floorY, -boxDepth);

        texCoord(0, 1);
        vertex(-boxWidth, floorY, boxDepth);

        texCoord(1, 1);
        vertex(boxWidth, floorY, boxDepth);

        texCoord(1, 0);
        vertex(boxWidth, floorY, -boxDepth);

        end();
        disable(GL_BLEND);
        enable(GL_CULL_FACE);
        enable(GL_TEXTURE_2D);
    }


    /**
     * Draws the skin's bounding sphere as a yellow wireframe.
     */
    private void drawBoundingSphere() {
        // The mesh has radius 50, so the scale is radius / 50: a radius of 100 gives 2.
        float scale = skin.getSphereRadius() / 50.0f;

        disable(GL_TEXTURE_2D);
        polygonMode(GL_FRONT, GL_LINE);
        pushMatrix();
        scale(scale, scale, scale);
        color(1f, 1f, 0f);
        drawSphereMesh();
        popMatrix();

        enable(GL_TEXTURE_2D);
        polygonMode( GL_FRONT, GL_FILL);
        enable(GL_CULL_FACE);
        cullFace(GL_BACK);
    }

    private void drawContactMarker(float sphereRadius, boolean selected) {
        // Same scaling as the bounding sphere, using the radius of the contact point's core.
        float scale = sphereRadius / 50.0f;

        disable(GL_TEXTURE_2D);
        polygonMode(GL_FRONT, GL_LINE);

        pushMatrix();
        scale(scale, scale, scale);

        if (selected) {
            color(1f, 1f, 0f);
        } else {
            color(0f, 1f, 0f);
        }

        drawSphereMesh();
        popMatrix();

        enable(GL_TEXTURE_2D);
        polygonMode( GL_FRONT, GL_FILL);
        enable(GL_CULL_FACE);
        cullFace(GL_BACK);
    }

    private void drawColoredSphere(float red, float green, float blue) {
        float scale = 0.02f;

        disable(GL_TEXTURE_2D);
        polygonMode( GL_FRONT, GL_LINE);

        pushMatrix();
        scale(scale, scale, scale);

        color(red, green, blue);
        drawSphereMesh();
        popMatrix();

        enable(GL_TEXTURE_2D);
        polygonMode( GL_FRONT, GL_FILL);
        enable(GL_CULL_FACE);
        cullFace(GL_BACK);
    }


    /**
     * Draws the skin's bounding cylinder as yellow lines.
     */
    private void drawBoundingCylinder() {
        float x = 0.0f, z = 0.0f, y = 0.0f, theta, qx = 0.0f, qz = 0.0f;

        if (skin == null) {
            return;
        }

        short cylHeight = skin.getCylHeight();
        short cylRadius = skin.getCylRadius();
        // A zero height or radius draws nothing.
        if ((cylHeight == 0) || (cylRadius == 0)) {
            return;
        }

        disable(GL_TEXTURE_2D);
        color(1f, 1f, 0f);

        begin(GL_LINES);
        // Samples every 0.1 radians up to 2π, about 63 points. The first point is only stored;
        // each later one draws a bottom ring segment, a top ring segment at ±cylHeight, and a
        // vertical line.
        for (theta = 0.0f; theta <= 2.0 * Math.PI; theta += 0.1f) {
            x = (float) (cylRadius * Math.sin(theta));
            z = (float) (cylRadius * Math.cos(theta));
            if ((qx == 0) && (qz == 0)) {
                qx = x;
                qz = z;
                continue;
            }
            vertex(qx, y - cylHeight, qz);
            vertex(x, y - cylHeight, z);
            vertex(qx, y + cylHeight, qz);
            vertex(x, y + cylHeight, z);
            vertex(x, y - cylHeight, z);
            vertex(x, y + cylHeight, z);
            qx = x;
            qz = z;
        }

        end();

        enable(GL_TEXTURE_2D);
    }

    private void drawBoundingBox() {
        // The values are half-extents: each face spans -w to w, -h to h and -d to d around the
        // skin origin.
        short boxWidth = skin.getBoxWidth();
        short boxHeight = skin.getBoxHeight();
        short boxDepth = skin.getBoxDepth();

        disable( GL_TEXTURE_2D);
        polygonMode( GL_FRONT, GL_LINE);
        color( 1f, 1f, 0f );

        begin( GL_QUADS );

        vertex( boxWidth, boxHeight, boxDepth );
        vertex( -boxWidth, boxHeight, boxDepth );
        vertex( -boxWidth, -boxHeight, boxDepth );
        vertex( boxWidth, -boxHeight, boxDepth );

        vertex( -boxWidth, boxHeight, boxDepth );
        vertex( -boxWidth, boxHeight, -boxDepth );
        vertex( -boxWidth, -boxHeight, -boxDepth );
        vertex( -boxWidth, -boxHeight, boxDepth );

        vertex( boxWidth, boxHeight, -boxDepth );
        vertex( boxWidth, boxHeight, boxDepth );
        vertex( boxWidth, -boxHeight, boxDepth );
        vertex( boxWidth, -boxHeight, -boxDepth );

        vertex( -boxWidth, boxHeight, -boxDepth );
        vertex( boxWidth, boxHeight, -boxDepth );
        vertex( boxWidth, -boxHeight, -boxDepth );
        vertex( -boxWidth, -boxHeight, -boxDepth );

        vertex( -boxWidth, boxHeight, -boxDepth );
        vertex( -boxWidth, boxHeight, boxDepth );
        vertex( boxWidth, boxHeight, boxDepth );
        vertex( boxWidth, boxHeight, -boxDepth );

        vertex( boxWidth, -boxHeight, -boxDepth );
        vertex( boxWidth, -boxHeight, boxDepth );
        vertex( -boxWidth, -boxHeight, boxDepth );
        vertex( -boxWidth, -boxHeight, -boxDepth );

        end();

        enable(GL_TEXTURE_2D);
        polygonMode( GL_FRONT, GL_FILL);
        enable(GL_CULL_FACE);
        cullFace(GL_BACK);
    }

    //
    // Sphere of radius 50 around the origin, as triangles.
    //
    private void drawSphereMesh() {
        // Immediate mode triangles sent on every call; the caller sets color, scale and polygon
        // mode around it.
        begin(GL_TRIANGLES);
        vertex(0.001f, 50.001f, -0.001f);
        vertex(0.000998715f, 40.4518f, -29.3903f);
        vertex(-17.2736f, 40.4518f, -23.7774f);
        vertex(0.001f, 50.001f, -0.001f);
        vertex(-17.2736f, 40.4518f, -23.7774f);
        vertex(-27.9499f, 40.4518f, -9.08278f);
        vertex(0.001f, 50.001f, -0.001f);
        vertex(-27.9499f, 40.4518f, -9.08278f);
        vertex(-27.9499f, 40.4518f, 9.08078f);
        vertex(0.001f, 50.001f, -0.001f);
        vertex(-27.9499f, 40.4518f, 9.08078f);
        vertex(-17.2736f, 40.4518f, 23.7754f);
        vertex(0.001f, 50.001f, -0.001f);
        vertex(-17.2736f, 40.4518f, 23.7754f);
        vertex(0.00100385f, 40.4518f, 29.3883f);
        vertex(0.001f, 50.001f, -0.001f);
        vertex(0.00100385f, 40.4518f, 29.3883f);
        vertex(17.2756f, 40.4518f, 23.7754f);
        vertex(0.001f, 50.001f, -0.001f);
        vertex(17.2756f, 40.4518f, 23.7754f);
        vertex(27.9519f, 40.4518f, 9.08078f);
        vertex(0.001f, 50.001f, -0.001f);
        vertex(27.9519f, 40.4518f, 9.08078f);
        vertex(27.9518f, 40.4518f, -9.08279f);
        vertex(0.001f, 50.001f, -0.001f);
        vertex(27.9518f, 40.4518f, -9.08279f);
        vertex(17.2756f, 40.4518f, -23.7774f);
        vertex(0.001f, 50.001f, -0.001f);
        vertex(17.2756f, 40.4518f, -23.7774f);
        vertex(0.000998715f, 40.4518f, -29.3903f);
        vertex(0.000998715f, 40.4518f, -29.3903f);
        vertex(0.000997921f, 15.4518f, -47.5538f);
        vertex(-27.9499f, 15.4518f, -38.472f);
        vertex(0.000998715f, 40.4518f, -29.3903f);
        vertex(-27.9499f, 15.4518f, -38.472f);
        vertex(-17.2736f, 40.4518f, -23.7774f);
        vertex(-17.2736f, 40.4518f, -23.7774f);
        vertex(-27.9499f, 15.4518f, -38.472f);
        vertex(-45.2244f, 15.4518f, -14.6956f);
        vertex(-17.2736f, 40.4518f, -23.7774f);
        vertex(-45.2244f, 15.4518f, -14.6956f);
        vertex(-27.9499f, 40.4518f, -9.08278f);
        vertex(-27.9499f, 40.4518f, -9.08278f);
        vertex(-45.2244f, 15.4518f, -14.6956f);
        vertex(-45.2244f, 15.4518f, 14.6936f);
        vertex(-27.9499f, 40.4518f, -9.08278f);
        vertex(-45.2244f, 15.4518f, 14.6936f);
        vertex(-27.9499f, 40.4518f, 9.08078f);
        vertex(-27.9499f, 40.4518f, 9.08078f);
        vertex(-45.2244f, 15.4518f, 14.6936f);
        vertex(-27.9498f, 15.4518f, 38.47f);
        vertex(-27.9499f, 40.4518f, 9.08078f);
        vertex(-27.9498f, 15.4518f, 38.47f);
        vertex(-17.2736f, 40.4518f, 23.7754f);
        vertex(-17.2736f, 40.4518f, 23.7754f);
        vertex(-27.9498f, 15.4518f, 38.47f);
        vertex(0.00100624f, 15.4518f, 47.5518f);
        vertex(-17.2736f, 40.4518f, 23.7754f);
        vertex(0.00100624f, 15.4518f, 47.5518f);
        vertex(0.00100385f, 40.4518f, 29.3883f);
        vertex(0.00100385f, 40.4518f, 29.3883f);
        vertex(0.00100624f, 15.4518f, 47.5518f);
        vertex(27.9519f, 15.4518f, 38.47f);
        vertex(0.00100385f, 40.4518f, 29.3883f);
        vertex(27.9519f, 15.4518f, 38.47f);
        vertex(17.2756f, 40.4518f, 23.7754f);
        vertex(17.2756f, 40.4518f, 23.7754f);
        vertex(27.9519f, 15.4518f, 38.47f);
        vertex(45.2264f, 15.4518f, 14.6936f);
        vertex(17.2756f, 40.4518f, 23.7754f);
        vertex(45.2264f, 15.4518f, 14.6936f);
        vertex(27.9519f, 40.4518f, 9.08078f);
        vertex(27.9519f, 40.4518f, 9.08078f);
        vertex(45.2264f, 15.4518f, 14.6936f);
        vertex(45.2264f, 15.4518f, -14.6956f);
        vertex(27.9519f, 40.4518f, 9.08078f);
        vertex(45.2264f, 15.4518f, -14.6956f);
        vertex(27.9518f, 40.4518f, -9.08279f);
        vertex(27.9518f, 40.4518f, -9.08279f);
        vertex(45.2264f, 15.4518f, -14.6956f);
        vertex(27.9518f, 15.4518f, -38.472f);
        vertex(27.9518f, 40.4518f, -9.08279f);
        vertex(27.9518f, 15.4518f, -38.472f);
        vertex(17.2756f, 40.4518f, -23.7774f);
        vertex(17.2756f, 40.4518f, -23.7774f);
        vertex(27.9518f, 15.4518f, -38.472f);
        vertex(0.000997921f, 15.4518f, -47.5538f);
        vertex(17.2756f, 40.4518f, -23.7774f);
        vertex(0.000997921f, 15.4518f, -47.5538f);
        vertex(0.000998715f, 40.4518f, -29.3903f);
        vertex(0.000997921f, 15.4518f, -47.5538f);
        vertex(0.000997921f, -15.4499f, -47.5538f);
        vertex(-27.9499f, -15.4499f, -38.472f);
        vertex(0.000997921f, 15.4518f, -47.5538f);
        vertex(-27.9499f, -15.4499f, -38.472f);
        vertex(-27.9499f, 15.4518f, -38.472f);
        vertex(-27.9499f, 15.4518f, -38.472f);
        vertex(-27.9499f, -15.4499f, -38.472f);
        vertex(-45.2244f, -15.4499f, -14.6956f);
        vertex(-27.9499f, 15.4518f, -38.472f);
        vertex(-45.2244f, -15.4499f, -14.6956f);
        vertex(-45.2244f, 15.4518f, -14.6956f);
        vertex(-45.2244f, 15.4518f, -14.6956f);
        vertex(-45.2244f, -15.4499f, -14.6956f);
        vertex(-45.2244f, -15.4499f, 14.6936f);
        vertex(-45.2244f, 15.4518f, -14.6956f);
        vertex(-45.2244f, -15.4499f, 14.6936f);
        vertex(-45.2244f, 15.4518f, 14.6936f);
        vertex(-45.2244f, 15.4518f, 14.6936f);
        vertex(-45.2244f, -15.4499f, 14.6936f);
        vertex(-27.9498f, -15.4499f, 38.47f);
        vertex(-45.2244f, 15.4518f, 14.6936f);
        vertex(-27.9498f, -15.4499f, 38.47f);
        vertex(-27.9498f, 15.4518f, 38.47f);
        vertex(-27.9498f, 15.4518f, 38.47f);
        vertex(-27.9498f, -15.4499f, 38.47f);
        vertex(0.00100624f, -15.4499f, 47.5518f);
        vertex(-27.9498f, 15.4518f, 38.47f);
        vertex(0.00100624f, -15.4499f, 47.5518f);
        vertex(0.00100624f, 15.4518f, 47.5518f);
        vertex(0.00100624f, 15.4518f, 47.5518f);
        vertex(0.00100624f, -15.4499f, 47.5518f);
        vertex(27.9519f, -15.4499f, 38.47f);
        vertex(0.00100624f, 15.4518f, 47.5518f);
        vertex(27.9519f, -15.4499f, 38.47f);
        vertex(27.9519f, 15.4518f, 38.47f);
        vertex(27.9519f, 15.4518f, 38.47f);
        vertex(27.9519f, -15.4499f, 38.47f);
        vertex(45.2264f, -15.4499f, 14.6936f);
        vertex(27.9519f, 15.4518f, 38.47f);
        vertex(45.2264f, -15.4499f, 14.6936f);
        vertex(45.2264f, 15.4518f, 14.6936f);
        vertex(45.2264f, 15.4518f, 14.6936f);
        vertex(45.2264f, -15.4499f, 14.6936f);
        vertex(45.2264f, -15.4499f, -14.6956f);
        vertex(45.2264f, 15.4518f, 14.6936f);
        vertex(45.2264f, -15.4499f, -14.6956f);
        vertex(45.2264f, 15.4518f, -14.6956f);
        vertex(45.2264f, 15.4518f, -14.6956f);
        vertex(45.2264f, -15.4499f, -14.6956f);
        vertex(27.9518f, -15.4499f, -38.472f);
        vertex(45.2264f, 15.4518f, -14.6956f);
        vertex(27.9518f, -15.4499f, -38.472f);
        vertex(27.9518f, 15.4518f, -38.472f);
        vertex(27.9518f, 15.4518f, -38.472f);
        vertex(27.9518f, -15.4499f, -38.472f);
        vertex(0.000997921f, -15.4499f, -47.5538f);
        vertex(27.9518f, 15.4518f, -38.472f);
        vertex(0.000997921f, -15.4499f, -47.5538f);
        vertex(0.000997921f, 15.4518f, -47.5538f);
        vertex(0.000997921f, -15.4499f, -47.5538f);
        vertex(0.000998715f, -40.4499f, -29.3903f);
        vertex(-17.2736f, -40.4499f, -23.7774f);
        vertex(0.000997921f, -15.4499f, -47.5538f);
        vertex(-17.2736f, -40.4499f, -23.7774f);
        vertex(-27.9499f, -15.4499f, -38.472f);
        vertex(-27.9499f, -15.4499f, -38.472f);
        vertex(-17.2736f, -40.4499f, -23.7774f);
        vertex(-27.9498f, -40.4499f, -9.08278f);
        vertex(-27.9499f, -15.4499f, -38.472f);
        vertex(-27.9498f, -40.4499f, -9.08278f);
        vertex(-45.2244f, -15.4499f, -14.6956f);
        vertex(-45.2244f, -15.4499f, -14.6956f);
        vertex(-27.9498f, -40.4499f, -9.08278f);
        vertex(-27.9498f, -40.4499f, 9.08078f);
        vertex(-45.2244f, -15.4499f, -14.6956f);
        vertex(-27.9498f, -40.4499f, 9.08078f);
        vertex(-45.2244f, -15.4499f, 14.6936f);
        vertex(-45.2244f, -15.4499f, 14.6936f);
        vertex(-27.9498f, -40.4499f, 9.08078f);
        vertex(-17.2736f, -40.4499f, 23.7754f);
        vertex(-45.2244f, -15.4499f, 14.6936f);
        vertex(-17.2736f, -40.4499f, 23.7754f);
        vertex(-27.9498f, -15.4499f, 38.47f);
        vertex(-27.9498f, -15.4499f, 38.47f);
        vertex(-17.2736f, -40.4499f, 23.7754f);
        vertex(0.00100385f, -40.4499f, 29.3883f);
        vertex(-27.9498f, -15.4499f, 38.47f);
        vertex(0.00100385f, -40.4499f, 29.3883f);
        vertex(0.00100624f, -15.4499f, 47.5518f);
        vertex(0.00100624f, -15.4499f, 47.5518f);
        vertex(0.00100385f, -40.4499f, 29.3883f);
        vertex(17.2756f, -40.4499f, 23.7754f);
        vertex(0.00100624f, -15.4499f, 47.5518f);
        vertex(17.2756f, -40.4499f, 23.7754f);
        vertex(27.9519f, -15.4499f, 38.47f);
        vertex(27.9519f, -15.4499f, 38.47f);
        vertex(17.2756f, -40.4499f, 23.7754f);
        vertex(27.9518f, -40.4499f, 9.08078f);
        vertex(27.9519f, -15.4499f, 38.47f);
        vertex(27.9518f, -40.4499f, 9.08078f);
        vertex(45.2264f, -15.4499f, 14.6936f);
        vertex(45.2264f, -15.4499f, 14.6936f);
        vertex(27.9518f, -40.4499f, 9.08078f);
        vertex(27.9518f, -40.4499f, -9.08279f);
        vertex(45.2264f, -15.4499f, 14.6936f);
        vertex(27.9518f, -40.4499f, -9.08279f);
        vertex(45.2264f, -15.4499f, -14.6956f);
        vertex(45.2264f, -15.4499f, -14.6956f);
        vertex(27.9518f, -40.4499f, -9.08279f);
        vertex(17.2756f, -40.4499f, -23.7774f);
        vertex(45.2264f, -15.4499f, -14.6956f);
        vertex(17.2756f, -40.4499f, -23.7774f);
        vertex(27.9518f, -15.4499f, -38.472f);
        vertex(27.9518f, -15.4499f, -38.472f);
        vertex(17.2756f, -40.4499f, -23.7774f);
        vertex(0.000998715f, -40.4499f, -29.3903f);
        vertex(27.9518f, -15.4499f, -38.472f);
        vertex(0.000998715f, -40.4499f, -29.3903f);
        vertex(0.000997921f, -15.4499f, -47.5538f);
        vertex(0.001f, -49.999f, -0.001f);
        vertex(-17.2736f, -40.4499f, -23.7774f);
        vertex(0.000998715f, -40.4499f, -29.3903f);
        vertex(0.001f, -49.999f, -0.001f);
        vertex(-27.9498f, -40.4499f, -9.08278f);
        vertex(-17.2736f, -40.4499f, -23.7774f);
        vertex(0.001f, -49.999f, -0.001f);
        vertex(-27.9498f, -40.4499f, 9.08078f);
        vertex(-27.9498f, -40.4499f, -9.08278f);
        vertex(0.001f, -49.999f, -0.001f);
        vertex(-17.2736f, -40.4499f, 23.7754f);
        vertex(-27.9498f, -40.4499f, 9.08078f);
        vertex(0.001f, -49.999f, -0.001f);
        vertex(0.00100385f, -40.4499f, 29.3883f);
        vertex(-17.2736f, -40.4499f, 23.7754f);
        vertex(0.001f, -49.999f, -0.001f);
        vertex(17.2756f, -40.4499f, 23.7754f);
        vertex(0.00100385f, -40.4499f, 29.3883f);
        vertex(0.001f, -49.999f, -0.001f);
        vertex(27.9518f, -40.4499f, 9.08078f);
        vertex(17.2756f, -40.4499f, 23.7754f);
        vertex(0.001f, -49.999f, -0.001f);
        vertex(27.9518f, -40.4499f, -9.08279f);
        vertex(27.9518f, -40.4499f, 9.08078f);
        vertex(0.001f, -49.999f, -0.001f);
        vertex(17.2756f, -40.4499f, -23.7774f);
        vertex(27.9518f, -40.4499f, -9.08279f);
        vertex(0.001f, -49.999f, -0.001f);
        vertex(0.000998715f, -40.4499f, -29.3903f);
        vertex(17.2756f, -40.4499f, -23.7774f);
        end();
    }

    //--------------------------------------------------------------------
    // Open Methods
    //--------------------------------------------------------------------


    /**
     * Allocates the floor position and the camera matrix and loads the
     * editor's skin.
     */
    void initialize() {
        // The floor offset starts at the origin, so the grid is centred until playback or stepping
        // moves it.
        cameraPosition = new float[3];
        cameraMatrix = new Matrix42();
        updateBoxHeight();
        reloadSkin();
    }

    /**
     * Reloads the editor's skin without recalculating the LOD.
     */
    public void reloadSkin() {
        loadSkin(false);
    }

    /**
     * Takes the editor's skin and marks it for binding on the next paint.
     */
    public void loadSkin(boolean recalcLod) {
        // Stored even when the editor has no skin; then the current skin and its bind flag are
        // left unchanged, and the request waits for a later bind.
        lodRecalcNeeded = recalcLod;

        if (skinEditor.getSkin() != null) {
            skinNeedsBind = true;

            // Only the reference is taken here; binding happens in the next paint.
            skin = skinEditor.getSkin();
        }

        requestRepaint();
    }

    /**
     * Draws a skin according to its type.
     */
    public void drawSkin(Skin skin, boolean animate) {
        // Type 0 is drawn as a StaticSkin, 1 as a ShapeSkin, 2 as a BoneSkin; any other type draws
        // nothing. The alpha test is turned on only outside wireframe, but turned off, with
        // culling back on, whenever the skin uses it.
        switch (skin.getType()) {
            case 0 :
                StaticSkin sSkin = (StaticSkin) skin;

                if (skin.useAlphaTest() && !wireframeEnabled) {
                    enableAlphaTest();
                }

                sSkin.draw(this);

                if (skin.useAlphaTest()) {
                    disableAlphaTest();
                }
                break;
            case 1 :
                // Reset the contact point transform output.
                contactPointPos[0] = 0f;
                contactPointPos[1] = 0f;
                contactPointPos[2] = 0f;

                viewRotation[0] = 0f;
                viewRotation[1] = 0f;
                viewRotation[2] = 0f;

                ShapeSkin oSkin = (ShapeSkin) skin;
                // The animate flag asks for the current animation pose at currentTimeMs, the last
                // tick time.
                if (animate) {
                    oSkin.computeVertices(this, currentTimeMs, true, skin.lodEnabled());
                    oSkin.computeContactPoints(currentTimeMs, contactPointPos, viewRotation, true, false);
                } else {
                    oSkin.computeVertices(this, currentTimeMs, false, skin.lodEnabled());
                    oSkin.computeContactPoints(currentTimeMs, contactPointPos, viewRotation, false, false);
                }

                if (skin.useAlphaTest() && !wireframeEnabled) {
                    enableAlphaTest();
                }
                oSkin.draw(this);

                if (skin.useAlphaTest()) {
                    disableAlphaTest();
                }
                break;
            case 2 :
                // Reset the contact point transform output.
                contactPointPos[0] = 0f;
                contactPointPos[1] = 0f;
                contactPointPos[2] = 0f;

                viewRotation[0] = 0f;
                viewRotation[1] = 0f;
                viewRotation[2] = 0f;

                BoneSkin kSkin = (BoneSkin) skin;
                if (animate) {
                    kSkin.computeVertices(this, currentTimeMs, true, skin.lodEnabled());
                    kSkin.computeContactPoints(currentTimeMs, contactPointPos, viewRotation, true, false);
                } else {
                    kSkin.computeVertices(this, currentTimeMs, false, skin.lodEnabled());
                    kSkin.computeContactPoints(currentTimeMs, contactPointPos, viewRotation, false, false);
                }

                if (skin.useAlphaTest() && !wireframeEnabled) {
                    enableAlphaTest();
                }
                kSkin.draw(this);

                if (skin.useAlphaTest()) {
                    disableAlphaTest();
                }
                break;
        }
    }

    //--------------------------------------------------------------------
    // Event Handlers
    //--------------------------------------------------------------------


    /**
     * Handles the camera keys, with shift and control, and the option keys.
     */
    public void keyPressed(KeyEvent paramEvent) {
        int keyCode = (int) paramEvent.getKeyCode();
        int modifiers = (int) paramEvent.getModifiers();

        // Modifiers must match exactly: shift alone pans 5 units per arrow press, control alone
        // changes the distance by 20, and no modifier or any other combination rotates.
        switch (modifiers) {
            case InputEvent.SHIFT_MASK :
                // Pan the camera.
                switch (keyCode) {
                    case KeyEvent.VK_DOWN :
                        cameraController.moveBy(0f, 5f, 0f);
                        break;
                    case KeyEvent.VK_UP :
                        cameraController.moveBy(0f, -5f, 0f);
                        break;
                    case KeyEvent.VK_RIGHT :
                        cameraController.moveBy(-5f, 0f, 0f);
                        break;
                    case KeyEvent.VK_LEFT :
                        cameraController.moveBy( 5f, 0f, 0f);
                        break;
                }
                break;
            case InputEvent.CTRL_MASK :
                // Change the camera distance.
                switch (keyCode) {
                    case KeyEvent.VK_DOWN :
                        cameraController.scaleRadius(20f);
                        break;
                    case KeyEvent.VK_UP :
                        cameraController.scaleRadius(-20f);
                        break;
                }
                break;
            default :

                //
                // Rotate the camera.
                //
                switch (keyCode) {
                    case KeyEvent.VK_DOWN :
                        cameraController.addAlphaTheta(-1.7449999f, 0f);
                        break;
                    case KeyEvent.VK_UP :
                        cameraController.addAlphaTheta( 1.7449999f, 0f);
                        break;
                    case KeyEvent.VK_RIGHT :
                        cameraController.addAlphaTheta( 0f, -1.7449999f);
                        break;
                    case KeyEvent.VK_LEFT :
                        cameraController.addAlphaTheta( 0f, 1.7449999f);
                        break;
                }
                break;
        }

        // This switch ignores modifiers, so Shift+T toggles textures as T does.
        switch (keyCode) {
            case KeyEvent.VK_ENTER :
                if (playing) {
                    stopPlayback();
                } else {
                    startPlayback();
                }
                break;
            case KeyEvent.VK_PAGE_UP :
                stepBackward();
                break;
            case KeyEvent.VK_PAGE_DOWN :
                stepForward();
                break;
            case KeyEvent.VK_HOME :
                rewindAnimation();
                break;
            case KeyEvent.VK_END :
                seekToEnd();
                break;
            case KeyEvent.VK_SHIFT :
                if (!shiftHeld) {
                    // Shift held gives pan with alternateMouseMode set and rotate otherwise; the
                    // held flag stops auto-repeat from resetting the mode.
                    setMouseMode((alternateMouseMode) ? 4 : MODE_ROTATE);
                    shiftHeld = true;
                }
                break;
            case KeyEvent.VK_CONTROL :
                if (!ctrlHeld) {
                    setMouseMode(MODE_SCALE);
                    ctrlHeld = true;
                }
                break;
            case KeyEvent.VK_SPACE :
                // Space sets the editor's mouse target to 1 while held, and the release handler
                // sets it back to 0.
                skinEditor.setMouseTarget(1);
                break;
            case KeyEvent.VK_F5 :
                // F5 to F7 send axis indices 0 to 2, the same numbering setAxisLock uses.
                skinEditor.setAxis(0);
                break;
            case KeyEvent.VK_F6 :
                skinEditor.setAxis(1);
                break;
            case KeyEvent.VK_F7 :
                skinEditor.setAxis(2);
                break;
            case KeyEvent.VK_1 :
                drawBodyEnabled = !drawBodyEnabled;
                break;
            case KeyEvent.VK_2 :
                extraToggleA = !extraToggleA;
                break;
            case KeyEvent.VK_3 :
                extraToggleB = !extraToggleB;
                break;
            case KeyEvent.VK_T :
                setTextureEnabled(!textureEnabled);
                break;
            case KeyEvent.VK_G :
                setGuidesEnabled(!guidesEnabled);
                break;
            case KeyEvent.VK_Y :
                setBoundingCylinderEnabled(!boundingCylinderEnabled);
                break;
            case KeyEvent.VK_S :
                setBoundingSphereEnabled(!boundingSphereEnabled);
                break;
            case KeyEvent.VK_B :
                setBoundingBoxEnabled(!boundingBoxEnabled);
                break;
            case KeyEvent.VK_M :
                // The editor receives rotate with alternateMouseMode set and none otherwise.
                skinEditor.setMouseMode( (alternateMouseMode) ? MODE_ROTATE : MODE_NONE);
                break;
            case KeyEvent.VK_F :
                setFloorEnabled(!floorEnabled);
                break;
            case KeyEvent.VK_R :
                debugQuadEnabled = !debugQuadEnabled;
                break;
            case KeyEvent.VK_W :
                setWireframeEnabled(!wireframeEnabled);
                break;
            case KeyEvent.VK_E :
                setEyeLevelEnabled(!eyeLevelEnabled);
                break;
            case KeyEvent.VK_H :
                resetCamera();
                break;
            case KeyEvent.VK_I :
                // The task starts after 10 ms and moves the camera itself; the camera starts at
                // radius 1, offset (310, -200, -4000) from the reset pose.
                introTimer = new Timer(true);
                introTask = new IntroTask(this);

                introTimer.schedule(introTask, 10L);

                introRunning = true;
                introStartTimeMs = Utility.getTime();
                cameraController.reset();

                //
                // Start far away; the intro task flies the camera in.
                //
                cameraController.setAlphaTheta(0f, 0f);
                cameraController.setRadius(1f);
                cameraController.moveBy(310f, -200f, -4000f);
                break;
            case KeyEvent.VK_X :
                setFpsEnabled(!fpsEnabled);
                break;
            case KeyEvent.VK_ADD :
                // Plus has no upper bound; minus stops at -1.
                boneId++;
                DebugLog.printLine("boneId=" + boneId);
                break;
            case KeyEvent.VK_SUBTRACT :
                boneId--;
                if (boneId < -1) {
                    boneId = -1;
                }
                DebugLog.printLine("boneId=" + boneId);
                break;
            case KeyEvent.VK_L :
                lodEnabled = !lodEnabled;
                skin.enableLOD(lodEnabled);
                break;
            case KeyEvent.VK_J :
                if (lodEnabled) {
                    skin.lod.goDown();
                }
                break;
            case KeyEvent.VK_K :
                if (lodEnabled) {
                    skin.lod.goUp();
                }
                break;
        }

        // Every key triggers a repaint, whether it changed anything or not.
        requestRepaint();
    }

    public void keyReleased(KeyEvent paramEvent) {
        int keyCode = paramEvent.getKeyCode();
        int modifiers = paramEvent.getModifiers();

        switch (keyCode) {
            // Releasing either key clears the drag mode and the last point, so the next drag
            // starts without a jump.
            case KeyEvent.VK_CONTROL :
                ctrlHeld = false;
                setMouseMode(MODE_NONE);
                lastMousePoint = null;
                break;
            case KeyEvent.VK_SHIFT :
                shiftHeld = false;
                setMouseMode(MODE_NONE);
                lastMousePoint = null;
                break;
            case KeyEvent.VK_SPACE :
                skinEditor.setMouseTarget(0);
                break;
        }

        requestRepaint();
    }

    public void keyTyped(KeyEvent paramEvent) {
    }

    //--------------------------------------------------------------------
    // Action Interface
    //--------------------------------------------------------------------

    /**
     * Does nothing with the event.
     *
     * @param e Event which triggered this method.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        String label = e.getActionCommand();
    }


    /**
     * Requests a repaint of the canvas.
     */
    public synchronized void requestRepaint() {
        // Synchronized on the same monitor as the step methods; repaint only queues a paint.
        repaint();
    }

    /**
     * Called by the render loop while playing: advances the animation at
     * the frame interval, moves the floor and requests a repaint.
     */
    private void tick() {

        // Does nothing after shutdown or while suspended.
        if (shutdownRequested || (suspendTimestamp != -1L)) {
            return;
        }

        currentTimeMs = Utility.getTime();
        // The animation advances at most once per frame interval, and not while a skin waits for
        // its bind.
        if (((currentTimeMs - lastAnimationUpdateMs) >= frameIntervalMs) && !skinNeedsBind) {
            animationEngine.updateAnimation(currentTimeMs);
            lastAnimationUpdateMs = currentTimeMs;
        }

        // The floor moves by the elapsed time in frames: with a 33.3 ms interval, 40 ms since the
        // last tick is 1.2 steps. The elapsed time is measured from the last tick, so after a stop
        // it includes the paused time.
        translateCamera((currentTimeMs - lastFrameTimeMs) / frameIntervalMs);

        requestRepaint();

        lastFrameTimeMs = currentTimeMs;
    }

    public void update(Graphics g) {
        // Calling paint directly skips AWT's default background fill before painting.
        paint(g);
    }

    //--------------------------------------------------------------------
    // MouseListener Interface
    //--------------------------------------------------------------------

    /**
     * Resets the mouse mode when the mouse enters outside of a drag.
     */
    public void mouseEntered(MouseEvent paramEvent) {
        // Outside a drag the mode is reset to none, which also drops a mode set by a held shift or
        // control key.
        if (lastMousePoint == null) {
            setMouseMode(MODE_NONE);
        }
    }

    public void mouseExited(MouseEvent paramEvent) {
    }

    /**
     * Ends a drag. A moved contact point is written back to the editor.
     */
    public void mouseReleased(MouseEvent paramEvent) {
        // The released button's bits are removed: letting go of the right button clears BUTTON3.
        buttonMask &= ~paramEvent.getModifiers();
        lastMousePoint = null;
        if (!shiftHeld && !ctrlHeld) {
            setMouseMode(MODE_NONE);
        }
        // The edited transform's translation and Euler angles are read into the shared buffers and
        // sent to the editor, then the controller is reset so the edit does not apply twice.
        if (contactMoveActive) {
            skinEditor.getSelectedContactPoint();
            currentContactPoint = skin.getContactPoint(skinEditor.getSelectedContactPoint());
            contactTransform.getTranslation(viewOffset);
            contactTransform.getEulerAngles(viewRotation);
            skinEditor.applyContactPointRotation(viewRotation);
            skinEditor.applyContactPointTranslation(viewOffset);
            contactController.reset();
        }
        requestRepaint();
    }

    /**
     * Chooses the drag mode from the pressed buttons.
     */
    public void mousePressed(MouseEvent paramEvent) {
        requestFocus();
        // A mode already set by a held key wins. Otherwise the right button scales, the middle
        // button pans, and the left button pans, or rotates with alternateMouseMode set.
        if (dragMode == MODE_NONE) {
            buttonMask |= paramEvent.getModifiers();
            if ((buttonMask & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
                setMouseMode(MODE_SCALE);
            } else if ((buttonMask & InputEvent.BUTTON2_MASK) == InputEvent.BUTTON2_MASK) {
                setMouseMode(4);
            } else {
                setMouseMode((alternateMouseMode) ? MODE_ROTATE : 4);
            }
        }
    }

    //--------------------------------------------------------------------
    // MouseMotionListener Interface
    //--------------------------------------------------------------------

    public void mouseMoved(MouseEvent paramEvent) {
    }

    /**
     * Moves the camera, or the selected contact point, according to the
     * drag mode.
     */
    public void mouseDragged(MouseEvent paramEvent) {
        Point point = paramEvent.getPoint();
        // The first drag event after a reset seeds the last point, so its movement is zero.
        if (lastMousePoint == null) {
            lastMousePoint = paramEvent.getPoint();
        }
        // A drag across the full width turns 360 degrees: 100 pixels on an 800 pixel canvas gives
        // -45. Panning scales with the distance, so at radius 400 ten pixels move 20 units; the y
        // difference is reversed because screen y grows downward.
        float rotateY = (float) (point.x - lastMousePoint.x) / canvasSize.width * 360f * -1f;
        float rotateX = (float) (point.y - lastMousePoint.y) / canvasSize.height * 360f * -1f;
        float panX = (point.x - lastMousePoint.x) * (cameraController.getRadius() / 200f);
        float panY = (lastMousePoint.y - point.y) * (cameraController.getRadius() / 200f);
        // A contact drag handles only rotate and pan; in scale mode it does nothing but still
        // tracks the pointer.
        if (contactMoveActive) {
            switch (dragMode) {
                case MODE_ROTATE:
                    contactController.addAlphaTheta(rotateX, rotateY);
                    break;
                case 4:
                    contactController.moveBy(panX, panY, 0f);
                    break;
            }
            lastMousePoint = point;
        } else {
            switch (dragMode) {
                case MODE_ROTATE:
                    cameraController.addAlphaTheta(rotateX, rotateY);
                    lastMousePoint = point;
                    break;
                case MODE_SCALE:
                    // Scaling uses the raw vertical movement: dragging up 10 pixels passes 10.
                    cameraController.scaleRadius(lastMousePoint.y - point.y);
                    lastMousePoint = point;
                    break;
                case 4:
                    cameraController.moveBy(panX, panY, 0f);
                    lastMousePoint = point;
                    break;
            }
        }
        requestRepaint();
    }

    /**
     * A click ends any drag.
     */
    public void mouseClicked(MouseEvent paramEvent) {
        lastMousePoint = null;
    }

    /**
     * Sets the drag mode and its cursor; 4 is the pan mode.
     */
    private void setMouseMode(int mode) {
        // An unknown mode is stored but leaves the cursor unchanged.
        dragMode = mode;
        switch (mode) {
            case MODE_NONE:
                setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                break;
            case MODE_ROTATE:
                setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                break;
            case MODE_SCALE:
                setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                break;
            case 4:
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                break;
        }
    }

    //--------------------------------------------------------------------
    // Others
    //--------------------------------------------------------------------

    /**
     * Creates the mipmapped checker board texture used for the floor.
     */
    public void createCheckerTexture() {
        // Checkerboard of 32 texel squares in white and grey.
        checkerTexels = new byte[textureHeight][textureWidth][4];

        for (int row = 0; row < textureHeight; row++) {
            for (int col = 0; col < textureWidth; col++) {
                // Bit 5 of the row and of the column picks the square: row 0 with column 40 differ
                // and give 255, row 0 with column 0 give 127. Alpha is always opaque.
                int c = (((((row & 0x20) == 0) ? 1 : 0) ^ (((col & 0x20) == 0) ? 1 : 0))) != 0 ? 255 : 127;
                checkerTexels[row][col][0] = (byte) c;
                checkerTexels[row][col][1] = (byte) c;
                checkerTexels[row][col][2] = (byte) c;
                checkerTexels[row][col][3] = (byte) 255;
            }
        }

        // Packed row by row in RGBA order, 4 bytes per texel, 16384 bytes in all.
        byte [] texTmp = new byte[textureHeight * textureWidth * 4];
        int count = 0;
        for (int row = 0; row < 64; row++) {
            for (int col = 0; col < 64; col++) {
                texTmp[count++] = checkerTexels[row][col][0];
                texTmp[count++] = checkerTexels[row][col][1];
                texTmp[count++] = checkerTexels[row][col][2];
                texTmp[count++] = checkerTexels[row][col][3];
            }
        }

        // Generate a texture Id.
        enable(GL_TEXTURE_2D);
        // With alignment 1, GL reads rows with no padding between them.
        pixelStore(GL_UNPACK_ALIGNMENT, 1);
        checkerTextureId = genTextures(1);

        // Make next texture current.
        bindTexture(GL_TEXTURE_2D, checkerTextureId);

        // Each floor tile maps texture coordinates 0 to 1, so every tile shows the whole board;
        // mipmaps are built for the trilinear minification filter.
        texParameter(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
        texParameter(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);

        texParameter(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        texParameter(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);

        build2DMipmaps(GL_TEXTURE_2D, GL_RGBA, textureWidth, textureHeight, GL_RGBA, GL_UNSIGNED_BYTE, texTmp);
    }

    //--------------------------------------------------------------------
    // Private Methods
    //--------------------------------------------------------------------

    /**
     * Sets the initial OpenGL state.
     */
    private void initGlState() {
        clearColor(0f, 0f, 0f, 1f);
        clearDepth(1.0);

        // A stencil clear value of 0 makes every frame start with an empty reflection mask.
        clearStencil(0);
        frontFace(GL_CCW);
        depthFunc(GL_LESS);
        depthMask(true);
        shadeModel(GL_SMOOTH);

        enable(GL_DEPTH_TEST);
        polygonMode(GL_FRONT, GL_FILL);
        enable(GL_TEXTURE_2D);

        enable(GL_CULL_FACE);
        cullFace(GL_BACK);

        texEnv(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
        // Only the blend function is set here; blending is enabled where needed during the frame.
        blendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        disable(GL_DITHER);

        hint(GL_PERSPECTIVE_CORRECTION_HINT, GL_NICEST);
        disable(GL_POLYGON_SMOOTH);
    }

    /**
     * Compiles the dotted guide lines along the three axes.
     */
    private int createGridList() {
        // Compiled once on the first paint; the texture disable and enable inside it are replayed
        // each time the list is called.
        int listIndex = genLists(1);
        newList(listIndex, GL_COMPILE);
        disable(GL_TEXTURE_2D);

        pushMatrix();
        lineStipple(1, (short) 0xAAAA);
        enable(GL_LINE_STIPPLE);

        color( 0.5f, 0.5f, 0.5f );
        begin(GL_LINES);
        vertex(-2000f, 0.0f, 0.0f);
        vertex( 2000f, 0.0f, 0.0f);
        vertex(0.0f,  2000f, 0.0f);
        vertex(0.0f, -2000f, 0.0f);
        vertex(0.0f, 0.0f,  2000f);
        vertex(0.0f, 0.0f, -2000f);
        end();
        popMatrix();

        enable(GL_TEXTURE_2D);
        disable(GL_LINE_STIPPLE);
        endList();

        return listIndex;
    }

    /**
     * Compiles the red, green and blue axes, each with an arrow head and
     * a letter.
     */
    private int createAxisGizmoList() {
        // Axes run from -20 to 20, red for X, green for Y and blue for Z, with arrow heads at +20
        // and small letter strokes beyond them.
        int listIndex = genLists(1);
        newList(listIndex, GL_COMPILE);
        disable(GL_TEXTURE_2D);
        begin(GL_LINES);

        color(1f, 0f, 0f);
        vertex(-20f, 0f,   0f);
        vertex( 20f, 0f,   0f);
        vertex( 20f, 0f,   0f);
        vertex( 17f, 1f,   0f);
        vertex( 20f, 0f,   0f);
        vertex( 17f, -1f,  0f);
        vertex( 21f, -2f,  0f);
        vertex( 23f, 2f,   0f);
        vertex( 21f, 2f,   0f);
        vertex( 23f, -2f,  0f);
        color(0f, 1f, 0f);
        vertex( 0f,  20f, 0f);
        vertex( 0f, -20f, 0f);
        vertex( 0f,  20f, 0f);
        vertex( 1f,  17f, 0f);
        vertex( 0f,  20f, 0f);
        vertex(-1f,  17f, 0f);
        vertex( 0f,  23f, 0f);
        vertex(-1f,  25f, 0f);
        vertex( 0f,  23f, 0f);
        vertex( 1f,  25f, 0f);
        vertex( 0f,  23f, 0f);
        vertex( 0f,  21f, 0f);
        color(0f, 0f, 1f);
        vertex( 0f, 0f,  20f);
        vertex( 0f, 0f, -20f);
        vertex( 0f, 0f,  20f);
        vertex( 0f, 1f,  17f);
        vertex( 0f, 0f,  20f);
        vertex( 0f,-1f,  17f);
        vertex( 0f,-2f,  21f);
        vertex( 0f,-2f,  23f);
        vertex( 0f,-2f,  23f);
        vertex( 0f, 2f,  21f);
        vertex( 0f, 2f,  21f);
        vertex( 0f, 2f,  23f);

        // Ends on white, so drawing after the list starts from white; texturing is back on when
        // the list finishes.
        color(1f, 1f, 1f);
        end();

        enable(GL_TEXTURE_2D);
        endList();

        return listIndex;
    }

    /**
     * Draws the checker board floor of 15 by 15 tiles below the skin,
     * offset by the floor position.
     */
    private void drawFloorGrid() {
        pushMatrix();

        // The floor sits one box height below the origin, at the bottom of the skin's box.
        translate(0f, -skinBoxHeight, 0f);

        bindTexture(GL_TEXTURE_2D, checkerTextureId);

        // The offset wraps every tile, so the grid appears to scroll without drifting away: x =
        // 300 gives 44, and Java keeps the sign, so -300 gives -44.
        float offX = cameraPosition[0] % TILE_SIZE,
              offZ = cameraPosition[2] % TILE_SIZE;

        // Start half the grid back from the origin.
        float startZ = offZ - (TILE_SIZE * TILE_GRID_COUNT) / 2;
        // The grid starts half its size back, 128 × 15 / 2 = 960 in integer arithmetic: with offX
        // 44 the first column is at -916.
        float xCoord = offX - (TILE_SIZE * TILE_GRID_COUNT) / 2;
        float yCoord = 0f;

        begin(GL_QUADS);
        // 15 by 15 gives 225 quads; startZ is cut to a whole number for each column.
        for (int xCount = 0; xCount < TILE_GRID_COUNT; xCount++) {
            float zCoord = (int) startZ;

            for (int zCount = 0; zCount < TILE_GRID_COUNT; zCount++) {
                texCoord(0, 0);
                vertex(xCoord, yCoord, zCoord);

                texCoord(0, 1);
                vertex(xCoord, yCoord, zCoord + TILE_SIZE);

                texCoord(1, 1);
                vertex(xCoord + TILE_SIZE, yCoord, zCoord + TILE_SIZE);

                texCoord(1, 0);
                vertex(xCoord + TILE_SIZE, yCoord, zCoord);

                zCoord += TILE_SIZE;

            }
            xCoord += TILE_SIZE;
        }
        end();

        // Resets the color so later drawing is not tinted by the floor color.
        color(1f, 1f, 1f, 1f);
        popMatrix();
    }

    /**
     * Enables the alpha test and disables culling for skins that use
     * alpha testing.
     */
    private void enableAlphaTest() {
        disable(GL_CULL_FACE);
        enable(GL_ALPHA_TEST);
        // Fragments with alpha of 0.5 or below are discarded, and culling is off so both sides of
        // cut-out polygons show.
        alphaFunc(GL_GREATER, .50f);
    }


    /**
     * Restores culling and disables the alpha test.
     *
     * @see #enableAlphaTest
     */
    private void disableAlphaTest() {
        enable(GL_CULL_FACE);
        disable(GL_ALPHA_TEST);
    }


    /**
     * Refreshes the editor's LOD indicator.
     */
    public void setValue(float value) {
        // The value is ignored; any call only refreshes the indicator.
        skinEditor.refreshLODIndicator();
    }

    //--------------------------------------------------------------------
    // Nested classes
    //--------------------------------------------------------------------

    /**
     * Timer task that flies the camera in for the intro.
     */
    static class IntroTask extends TimerTask {
        private final SkinViewCanvas     canvas;

        /**
         * @param owner Canvas whose camera is moved.
         */
        IntroTask(SkinViewCanvas owner) {
            canvas = owner;
        }

        /**
         * Scheduled once, then loops by itself with 30 ms sleeps until the camera passes -1000 on
         * z, which clears introRunning and cancels the task.
         */
        public void run() {
            while (canvas.introRunning) {
                canvas.cameraController.copyPosition(canvas.viewOffset);

                if (canvas.viewOffset[2] > -1000f) {
                    canvas.introRunning = false;
                    this.cancel();
                    continue;
                }

                //
                // Ease towards the centre and speed up over the last part.
                //
                double alpha = Math.sin(Math.PI / 2.0 * (3000f + canvas.viewOffset[2]) / 2000.0);
                if (canvas.viewOffset[2] > -3000) {
                    canvas.viewOffset[0] = 310f - (float) (310f * alpha);
                    canvas.viewOffset[2] += (20.0 + ( 20.0 * alpha ));
                } else {
                    canvas.viewOffset[2] += 20f;
                }
                // The updated offset is written back to the camera controller and a repaint is
                // queued.
                canvas.cameraController.setPosition(canvas.viewOffset);
                canvas.requestRepaint();

                try {
                    Thread.sleep(30L);
                } catch (Exception ex) { }

            }
        }
    }


    /**
     * Thread that ticks the canvas at a fixed interval while rendering is
     * enabled.
     */
    static class RenderLoop extends Thread {
        private int     intervalMs;

        SkinViewCanvas     owner;

        boolean         rendering;

        /**
         * @param parent Owning canvas.
         * @param client Canvas to tick.
         * @param interval Tick delay in milliseconds
         */
        public RenderLoop(SkinViewCanvas parent, SkinViewCanvas client, int interval) {
            rendering = false;
            owner = client;
            intervalMs = interval;
        }

        /**
         * Runs for the life of the program: it sleeps, then calls tick only while rendering is
         * set. An interrupt is printed and the loop goes on.
         */
        public void run() {
            while (true) {
                try {
                    sleep(intervalMs);

                    if (rendering) {
                        owner.tick();
                    }
                } catch (InterruptedException e) {
                    System.out.println("Error in class Timer.java - run() method : " + e);
                }
            }
        }

        /**
         * The new interval takes effect at the next sleep.
         */
        public void setIntervalMs(int interval) {
            this.intervalMs = interval;
        }

        public void startRendering() {
            rendering = true;
        }

        public void stopRendering() {
            rendering = false;
        }
    }


}
