/*
 * Runs a client's 3D display. The constructor picks a native window backend from the configured
 * graphics API and builds the texture, font, media, particle, entity, geometry, input and debug
 * helpers. run() then opens the window and loops forever, one frame per pass: it pumps window
 * messages, applies queued state changes, places the camera for the current view mode, renders
 * monitors, surveillance views and mirrors into textures or the stencil, draws the active camera
 * through renderCamera, swaps, and updates sound, stats and scripts. Most public setters only set
 * flags such as needsRedraw, viewportDirty, restartPending or cameraTargetPending, which the loop
 * reads and clears. Entering a locale goes setLocaleBody, then applyStateChanges loading shaders,
 * cells and entities, then localeLoaded once the state machine, shaders and locale are all ready.
 */
package muse.renderer;

import java.io.File;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.client.ClientCallbacks;
import muse.client.ClientScriptController;
import muse.client.ClientUiController;
import muse.client.MuseClientServer;
import muse.client.ResourceBroker;
import muse.client.TerrainSource;
import muse.client.combat.CombatManager;
import muse.client.event.ClientEntityEvent;
import muse.client.event.ClientEventListener;
import muse.client.panel.WidgetLoader;
import muse.client.protocol.ProtocolCodes;
import muse.entity.CameraBody;
import muse.entity.Entity;
import muse.entity.ExternalCameraBody;
import muse.entity.LocaleBody;
import muse.entity.MonitorBody;
import muse.entity.PlayerMind;
import muse.entity.RenderSound;
import muse.entity.SurveillanceCameraBody;
import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.DmglWindowDX7;
import muse.jni.dmgl.DmglWindowDX8;
import muse.jni.dmgl.DmglWindowDX9;
import muse.jni.dmgl.DmglWindowOGL;
import muse.jni.dmgl.GL;
import muse.jni.dmgl.WindowListener;
import muse.locale.Cell;
import muse.locale.LocaleData;
import muse.locale.Node2;
import muse.math.Quaternion;
import muse.math.Vector3;
import muse.texture.RenderApi;
import muse.util.DebugLog;
import muse.util.FileNames;
import muse.util.GuiKeyHandler;
import muse.util.InputEvent;
import muse.util.Log;
import muse.util.LongRingBuffer;
import muse.util.MediaLocation;
import muse.util.Oscillator;
import muse.util.PropertiesManager;
import muse.util.ShortConstants;
import muse.util.StateListener;
import muse.util.StateMachine;
import muse.util.TimeKeeper;
import muse.util.XmlLoader;
import muse.util.audio.SoundPlayer;
import muse.util.character.SkinManager;
import muse.util.script.ScriptManager;

public final class Renderer3
implements Runnable, ClientEventListener, ClientCallbacks,
StateListener, WindowListener, RenderSettings {
	/**
	 * Upper clamp on the elapsed time used by the throttled sleep when no frame is presented. With
	 * frameIntervalMs at 100, any gap over 500 ms counts as 500, which is past the interval, so no
	 * sleep happens.
	 */
	private static final long FIXED_DELAY_MS = 500;

	private DmglWindow gl;
	/**
	 * RenderState per name. "VIEW_FP" and "VIEW_ISOMETRIC" are created by applyStateChanges.
	 * getOrCreateCamera adds one per camera, monitor, mirror or surveillance entity, keyed by
	 * entity name, so two entities with the same name share one state.
	 */
	private Hashtable cameraViews = new Hashtable();
	/**
	 * The view the main scene is drawn from. It is chosen by the view-mode switch in run(), by
	 * updatePlayerCamera or by view setup in applyStateChanges, and it stays null until that setup
	 * has run.
	 */
	private RenderState activeCamera;
	/**
	 * Set by the constructor to the newest renderer; getInstance and showNativePrompt read it.
	 */
	private static Renderer3 instance;

	private float[] scratchPos = new float[3];
	/**
	 * Allocated to the locale's cell count by setLocaleBody. computeVisibleCells fills it from the
	 * front, and the first -1 marks the end of the list.
	 */
	private int[] visibleCellIds;
	private float[] playerPosition = new float[3];
	private float[] playerRotation = new float[3];
	/**
	 * Scratch vectors for the facing test of monitors and mirrors, reused every frame.
	 */
	private Vector3 tmpVector1 = new Vector3();
	private Vector3 tmpVector2 = new Vector3();
	/**
	 * Holds the main view's eye position after camera placement. The monitor and mirror facing
	 * tests later in the same frame read it, so camera placement must run before them.
	 */
	private float[] cameraPosScratch = new float[3];
	private CameraController cameraManager;
	/**
	 * Fade factor for the player model, from 0 to 1, computed from the isometric camera distance.
	 * renderCamera applies it only when drawing the active camera in player POV; every other view
	 * draws the player at 1.
	 */
	private float playerOpacity = 1.0f;
	/**
	 * Passed to CameraController at construction; setCameraDistance later overwrites it with the
	 * truncated distance.
	 */
	private int cameraRange = 15;

	/**
	 * quatA holds the orientation captured when a view change starts and quatB the current end
	 * orientation. quatBlend is the slerp between them, and its Euler angles go into isoAngles for
	 * the isometric rotate calls during a transition.
	 */
	private Quaternion quatA = new Quaternion();
	private Quaternion quatB = new Quaternion();
	private Quaternion quatBlend = new Quaternion();
	private float[] isoAngles = new float[3];

	/**
	 * When usePlayerPov is false, updatePlayerCamera renders from cameraEntity, and
	 * externalCameraPos/Rot keep its eye position and angles for the sky offset.
	 */
	private Entity cameraEntity;
	private boolean usePlayerPov = true;
	private float[] externalCameraPos = new float[3];
	private float[] externalCameraRot = new float[3];

	/**
	 * While false, run() parks in a 95 ms sleep loop that still drives the network stack, locale
	 * updates and window messages. requestRender sets it back to true.
	 */
	private boolean renderActive = true;
	private boolean mouseGrab = false;
	private Thread renderThread;
	private ClientUiController clientServer;
	MuseClientServer clientServerInstance;
	private ClientScriptController scriptController;
	PropertiesManager properties = null;

	private int canvasWidth, canvasHeight;
	/**
	 * View modes. STATE_FIRST switches at once; STATE_SECOND (isometric) and STATE_SECOND + 1 (eye
	 * view, value 3) blend into each other over transitionDuration.
	 */
	private static final int
		STATE_NONE = 0,
		STATE_FIRST = 1,
		STATE_SECOND = 2;
	/**
	 * currentViewMode is what the loop renders and targetViewMode is where a transition is
	 * heading. previousViewMode is the mode before the last completed change, and renderCamera
	 * reads it in STATE_FIRST. defaultViewMode is what reapplyViewMode returns to.
	 */
	private int
		currentViewMode = STATE_SECOND,
		previousViewMode = STATE_SECOND,
		targetViewMode = currentViewMode,
		defaultViewMode = currentViewMode;
	private boolean viewTransitioning;
	/**
	 * transitionStart is measured in render time (ms, from getRenderTime). transitionDuration is
	 * 500 for a fade and 0 for an instant change.
	 */
	private long transitionStart;
	private long transitionDuration = 500;

	/**
	 * Static, so a value set through setDefaultFov is shared by every renderer and is the base for
	 * renderScale.
	 */
	static short defaultFov = 60;
	private short fieldOfView = defaultFov;
	/**
	 * Always defaultFov / fieldOfView. For example, zooming to 30 degrees with a 60 default gives
	 * 2.0.
	 */
	private float renderScale = 1.0f;
	/**
	 * Set under viewportLock by setFieldOfView, setNearClip, applyWidescreen and windowResized.
	 * The loop rebuilds viewport and projection through clearLoadingState and then clears it.
	 */
	private boolean viewportDirty = false;
	private Object viewportLock = new Object();

	private final double DEFAULT_NEAR = 10.0;
	private final double DEFAULT_FAR = 13000.0;
	/**
	 * setLocaleBody replaces the far distance with the diagonal of the locale's bounding box.
	 */
	double nearClipDistance = DEFAULT_NEAR;
	double farClipDistance  = DEFAULT_FAR;

	/**
	 * x, y, width, height of the 3D area. Letterboxing shifts y up by widescreenOffset and shrinks
	 * the height by twice that.
	 */
	private int[] viewport = new int[4];
	private int widescreenOffset = 0;
	private boolean widescreen = false;
	private boolean widescreenPending = false;

	/**
	 * mirroringEnabled depends on buffer depths and a property, see updateMirrorState.
	 * mirrorActive records whether mirrors were drawn last frame and selects the clear mask at the
	 * start of the next one.
	 */
	private boolean mirroringEnabled = false;
	private boolean mirrorActive = false;
	private float[] positionScratch = new float[3];
	private float[] rotationScratch = new float[3];
	/**
	 * Cameras already rendered into a texture this frame. It is cleared each frame, so a
	 * surveillance camera feeding several monitors is rendered only once.
	 */
	private Vector mirrorEntities = new Vector();

	/**
	 * While true, the loop calls applyStateChanges each frame before clearing. Anything that
	 * queues work sets it. applyStateChanges clears it only when no locale load or view setup is
	 * pending and the locale is visible.
	 */
	private boolean needsRedraw = true;
	private boolean wireframe = false;
	private boolean texturesEnabled = true;
	private boolean shadersReloadPending = false;
	private boolean restartPending = false;

	private float[] playerTranslate = new float[3];
	private float[] playerAngles = new float[3];

	private boolean shadersLoaded = false;
	private boolean extraFlag = false;
	private boolean flag2 = true;
	private boolean skyEnabled = true;
	private boolean entityEffectsEnabled = true;
	private boolean updateScripts = true;
	private boolean entityRenderingEnabled = true;
	private PlayerMind player = null;
	/**
	 * Entity id of the player from the last type-2 event; type-0 events for this id are ignored so
	 * the player is not queued as a pending entity.
	 */
	private int lastEntityId;
	/**
	 * viewsNeedInit is set when a new player arrives and localeLoadPending when a new locale is
	 * set; both are consumed by applyStateChanges. localeLoaded gates full scene rendering and
	 * localeReady comes from markLocaleReady.
	 */
	private boolean viewsNeedInit;
	private boolean localeLoadPending;
	boolean pendingRefresh = true;
	private boolean shutdownRequested;
	private boolean localeLoaded;
	private boolean localeReady = false;
	private String pendingTextureName;
	private boolean flushPending = false;
	private CellLoader cellLoader;
	private EntityRenderer entityRenderer;
	private RenderGeometry geometryRenderer;
	private RenderDebug renderDebug;
	private SkyRenderer skyBoxRenderer;
	private ShaderManager shaderManager;
	private InputManager inputManager;
	boolean inputEnabled = true;
	private float[] clearColor = {0.0f, 0.0f, 0.0f};

	public MediaManager mediaManager;
	private ParticleManager particleManager;
	public RenderSound renderSound;
	private LodUpdater lodUpdater;
	public TextureManager textureManager;
	public PlayerRenderer playerRenderer;
	protected FontRenderer fontRenderer;
	private Renderer2 clientRenderer;
	private ScriptManager scriptManager;
	private CombatManager combatManager;
	private EffectRenderer effectRenderer = EffectRenderer.getInstance();
	private LocaleBody locale;
	private Vector visibleCellEntities;
	private Vector visibleEntities = new Vector(50);
	/**
	 * Recent messages, newest at index 0, at most MAX_RECENT. historyIndex -1 means browsing has
	 * not started.
	 */
	private final int MAX_RECENT = 10;
	private int historyIndex = -1;
	private Vector recentMessages = new Vector(MAX_RECENT);
	private LocaleData localeData;
	private boolean statsEnabled = false;
	/**
	 * Timestamps of the last frames, at most 61, giving an FPS average over up to 60 intervals.
	 */
	private LongRingBuffer fpsCounter;
	/**
	 * True means no frame cap: the loop only yields. False means each pass sleeps until
	 * frameIntervalMs (1000 / rate) has passed since lastFrameTime.
	 */
	private boolean yieldInsteadOfSleep = true;
	private long lastFrameTime = 0;
	private long frameIntervalMs = 100;
	private long currentTime = 0;
	private long lastSoundUpdate;
	/**
	 * Minimum gap in game ms between LOD and sound-range updates in the loop.
	 */
	private static long SOUND_UPDATE_INTERVAL = 250;
	private boolean firstFpsReport = true;
	/**
	 * Entities whose skins applyStateChanges initializes, first in first out.
	 */
	private Vector pendingEntities = new Vector(10);
	private Vector frameListeners = new Vector(10);

	public static final int OPTION_1 = 1;
	public static final int OPTION_2 = 2;
	public static final int OPTION_3 = 3;
	public static final int OPTION_4 = 4;
	public static final int OPTION_5 = 5;
	public static final int OPTION_6 = 6;
	public static final int OPTION_7 = 7;
	public static final int OPTION_8 = 8;
	public static final int OPTION_9 = 9;
	public static final int OPTION_10 = 10;
	public static final int OPTION_11 = 11;
	public static final int OPTION_12 = 12;

	/**
	 * Camera shake sources. initTimers creates them once the locale is loaded, and setBrightness
	 * reads them, so initTimers must run first.
	 */
	private Oscillator[] oscillators = new Oscillator[3];

	private StateMachine stateMachine;
	private int renderMode;
	private boolean sceneFlag;

	private int depthBits, stencilBits, colorBits;
	private Entity cameraTarget;
	private boolean cameraTargetPending = false;

	/**
	 * Login progress shown during locale loading: it goes up from 0.3 toward 1 across shaders,
	 * cells, entities and pending skins.
	 */
	private float loadingProgress = 0.4f;
	private String[] loadingArgs = new String[1];
	private int initialEntityCount;

	private XmlLoader windowSettings;

	/**
	 * Frame capture state. recordingFrameInterval is in ms, so the default 66.66 gives about 15
	 * frames per second. recordingQuality is passed to the screenshot call.
	 */
	private boolean recording = false;
	private int recordingFrameCount;
	private long lastRecordTime;
	private float recordingFrameInterval = 66.66f;
	private int recordingQuality = 90;
	private String recordingPath;
	private int recordingSessions;

	private static final String RECORDING_LOOP_SOUND = "gui/recording_loop.wav";
	private int recordingSoundId;

	/**
	 * Surveillance view set by setSurveillanceCamera and rendered by updateIsoCameraView into
	 * surveillanceTextureId. surveillanceViewport is the image width and height, and
	 * surveillanceInterval is the minimum gap in ms for bodies that have no timer of their own.
	 */
	private int surveillanceTextureId;
	private Entity surveillanceEntity;
	private boolean surveillanceActive;
	private int[] surveillanceViewport;
	private long surveillanceInterval;
	private long lastSurveillanceTime;
	private Vector audioListeners = new Vector(5);

	public Renderer3(MuseClientServer clientServerInstance, ClientUiController clientServer, ClientScriptController scriptController, ScriptManager scriptManager) {
		// Backend names match case-insensitively. An unknown name is logged through DebugLog.fatal
		// and then thrown, so no renderer object without a window is returned.
		if (clientServerInstance.graphicsApi.equalsIgnoreCase("OpenGL"))
			gl =  new DmglWindowOGL(clientServerInstance.graphicsApi, this);
		else if (clientServerInstance.graphicsApi.equalsIgnoreCase("dx7"))
			gl =  new DmglWindowDX7(clientServerInstance.graphicsApi, this);
		else if (clientServerInstance.graphicsApi.equalsIgnoreCase("dx8"))
			gl =  new DmglWindowDX8(clientServerInstance.graphicsApi, this);
		else if (clientServerInstance.graphicsApi.equalsIgnoreCase("dx9")) {
			Log.logWarning("Renderer: THE DX9 API ISN'T FULLY SUPPORTED YET.");
			gl =  new DmglWindowDX9(clientServerInstance.graphicsApi, this);
		}
		else {
			DebugLog.fatal("Renderer: Invalid 3D api specified = " + clientServerInstance.graphicsApi);
			throw new RuntimeException("Renderer: Invalid 3D API = " + clientServerInstance.graphicsApi);
		}

		this.clientServerInstance = clientServerInstance;
		properties = PropertiesManager.getPropertiesManager();
		this.clientServer = clientServer;
		clientRenderer = clientServer.getEffectsManager();
		this.scriptController = scriptController;
		this.scriptManager = scriptManager;
		// Published before the helpers below are constructed, so getInstance already returns this
		// object while they are built.
		instance = this;

		// Register for pre-GameLoop transitions
		stateMachine = this.clientServerInstance.getScores();
		// Each registration pairs states for handleStateTransition, which reacts to the target
		// state.
		stateMachine.registerListener(this, ProtocolCodes.codeBox89, ProtocolCodes.codeBox88);
		stateMachine.registerListener(this, ProtocolCodes.codeBox88, ProtocolCodes.codeBox87);
		stateMachine.registerListener(this, ProtocolCodes.codeBox81, ShortConstants.ONE_BOXED);
		stateMachine.registerListener(this, ProtocolCodes.codeBox65, ShortConstants.ONE_BOXED);
		stateMachine.registerListener(this, ProtocolCodes.codeBox113, ShortConstants.ONE_BOXED);
		stateMachine.registerListener(this, ProtocolCodes.codeBox97, ProtocolCodes.codeBox89);

		cameraManager = new CameraController(cameraRange);

		DebugLog.debugPrint("Renderer: initializing TextureManager...");
		// Build order matters. The font renderer takes the texture manager, RenderSound and
		// ParticleManager take the media manager, and PlayerRenderer takes the entity renderer's
		// skin renderer, so each helper is created after what it needs.
		textureManager = new TextureManager(getWindow(),
			this.clientServer.getScreen());

		DebugLog.debugPrint("Renderer: initializing FastFontRenderer...");
		fontRenderer = new FontRenderer(getWindow(), textureManager);

		DebugLog.debugPrint("Renderer: initializing MediaManager...");
		mediaManager = new MediaManager(this, this.clientServerInstance);

		DebugLog.debugPrint("Renderer: initializing RenderSound...");
		renderSound = new RenderSound(mediaManager, this);

		DebugLog.debugPrint("Renderer: initializing ParticleManager...");
		particleManager = new ParticleManager(mediaManager,
			renderSound);

		DebugLog.debugPrint("Renderer: initializing RenderEntity...");
		entityRenderer = new EntityRenderer(this, getWindow(),
			textureManager, particleManager, fontRenderer,
			this.clientServer.isSkinLoaded());

		geometryRenderer = new RenderGeometry(getWindow(), PropertiesManager.getBooleanProperty("client","enableMultitexture"));
		playerRenderer = new PlayerRenderer(this, mediaManager,
			entityRenderer.getSkinRenderer());
		lodUpdater = new LodUpdater(this);
		skyBoxRenderer = new SkyRenderer(this);

		DebugLog.debugPrint("Renderer: initializing InputManager...");
		// playerTranslate and playerAngles are handed to InputManager here and read back by the
		// STATE_FIRST camera in run(), so both sides share the same arrays.
		inputManager = new InputManager(this, playerTranslate, playerAngles,
			clientRenderer, this.clientServer);

		DebugLog.debugPrint("Renderer: doing preinitialize on clientRenderer...");
		clientRenderer.createPanels(this);
		
		DebugLog.debugPrint("Renderer: initializing RenderDebug...");
		renderDebug = new RenderDebug(this, geometryRenderer, fontRenderer);

		int driverCount = gl.getDriverCount();
		Log.logInfo("Renderer: There are " + driverCount + " possible graphics drivers...");

		entityRenderer.setShowNames(PropertiesManager.getBooleanProperty("client","showNick"));

		currentTime = TimeKeeper.getGameTime();
		lastFrameTime = currentTime;
		// 61 slots hold 60 frame intervals for the FPS average in run().
		fpsCounter = new LongRingBuffer(61, false);
		sceneFlag = true;
	}

	/**
	 * Created on first use with ammunition sounds preloaded. unloadLocaleState(false) drops it, so
	 * the next call builds a fresh one.
	 */
	private CombatManager getCombatManagerLazy() {
		if (combatManager == null) {
			combatManager = new CombatManager(this, mediaManager
			,textureManager);
			combatManager.getProjectileManager().getAmmunitionFactory().preLoadSounds();
		}
		return combatManager;
	}

	/**
	 * Render thread body. It creates the window, finishes the GPU-side setup of every helper,
	 * draws the splash screen once, and then loops forever. Each pass of the loop either ends
	 * early (no frame, state machine gating, UI only, locale not loaded) or draws a full scene and
	 * presents it.
	 */
	public void run() {
		DebugLog.debugPrint("Renderer: thread starting...");

		int i, counter = 0, statusCounter = 0;
		long startTime = 0;
		Thread.currentThread().setName("Renderer");

		// Get renderer properties
		boolean fullscreen =
			PropertiesManager.getBooleanProperty("client","fullscreen");
		Log.logInfo("Renderer: Colour Depth: "+gl.getColourDepth());
		Log.logInfo("Renderer: 3D res: "+
			PropertiesManager.getStringProperty("client","windowWidth")+
			"x"+PropertiesManager.getStringProperty("client","windowHeight"));
		Log.logInfo("Renderer: fullscreen: " + fullscreen);

		DebugLog.debugPrint("Renderer: Asking windowing system to initialize...");
		// Must come before gl.init, because getWindowIconPath reads windowSettings.
		createWindowSettings();
		// Failure logs a fatal error and exits through Log.logFatalAndExit. The literal 16 is
		// passed as-is next to the size, fullscreen and texture-depth properties.
		if(!gl.init(null, 
				PropertiesManager.getIntProperty("client","windowWidth"),
				PropertiesManager.getIntProperty("client","windowHeight"),
				16,
				fullscreen,
				getWindowIconPath(),
				getWindowTitle(),
				PropertiesManager.getIntProperty("client","useTextureDepth"))){
			Log.logFatalAndExit("Renderer - Unable to initialize graphics API: "
								+clientServerInstance.graphicsApi+".  Exiting..."
				);
		}

		setMouseSensitivity(
			PropertiesManager.getFloatProperty("client","mouseSpeed"));

		DebugLog.debugPrint("Renderer: Waiting for windowing system to initialize...");
		// The native window comes up asynchronously, so messages are pumped and the thread polls
		// every 250 ms until it reports initialized.
		while(!gl.isInitialized()) {
			gl.doMessageLoop();
			System.out.println("Renderer: do loop");
			try { Thread.sleep(250); }
			catch(Exception ex) { }
		}
		// The hook sets shutdownRequested, which the loop checks each pass, and waits up to 2.5 s
		// for the window to report uninitialized.
		Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
		Log.logInfo("GL.VERSION: " + gl.getGLString(GL.GL_VERSION));
		Log.logInfo("GL.VENDOR: " + gl.getGLString(GL.GL_VENDOR));
		Log.logInfo("GL.RENDERER: " + gl.getGLString(GL.GL_RENDERER));
		Log.logInfo("GL.EXTENSIONS: " + gl.getGLString(GL.GL_EXTENSIONS));
		Log.logInfo("DepthBufferSize: " + gl.getDepthBufferSize());
		Log.logInfo("StencilBufferSize: " + gl.getStencilBufferSize());
		Log.logInfo("Color depth: " + gl.getColourDepth());

		canvasWidth = gl.getCanvasWidth();
		canvasHeight = gl.getCanvasHeight();

		// widescreenOffset is still 0 here, so the first viewport covers the whole canvas.
		viewport[0] = 0;
		viewport[1] = widescreenOffset;
		viewport[2] = canvasWidth;
		viewport[3] = canvasHeight - 2 * widescreenOffset;

		Log.logInfo("Window size: " + canvasWidth + " x " + canvasHeight);

		textureManager.init();
		// Uses the viewport just computed for the first perspective, so it must follow the
		// viewport setup.
		setupGLState();

		DebugLog.debugPrint("Renderer: starting mouse renderer...");
		int mouseCursorId = textureManager.lookupInt("interface/pointers/hand.jpg", 32);
		gl.mouseInit(mouseCursorId, 0);

		// Render the splash screen once before entering the main loop
		gl.beginFrame();
		// One splash frame is presented before login starts; it is not redrawn by the loop.
		drawSplashScreen();
		if(!gl.endFrame())
			DebugLog.debugPrint("Renderer[doSplashScreen]: error with end frame");
		gl.doMessageLoop();

		// Without a successful auto login, the state machine is told to go to codeBox65.
		if (!clientServerInstance.doAutoLogin()) {
			stateMachine.pendTransition(ProtocolCodes.codeBox65, null);
		}

		textureManager.setDefaultTexture("texture/misc/noicon.jpg");
		mediaManager.initialize(gl.getWindowHandle());

		// Loaded as a permanent sound so it survives locale changes; toggleRecording loops it on
		// and off.
		recordingSoundId = mediaManager.loadSoundWithType(RECORDING_LOOP_SOUND, MediaManager.TYPE_PERMANENT, false);

		particleManager.initialize(clientServer.getSkinManager(), gl,
			entityRenderer.getSkinRenderer());
		if (clientServer.isSkinLoaded()) {
			getCombatManagerLazy().setSkinManager(clientServer.getSkinManager());
		}
		shaderManager = new ShaderManager(this, textureManager);
		textureManager.setShaderManager(shaderManager);
		clientServer.getGui().setShaderManager(shaderManager);

		DebugLog.debugPrint("Renderer: starting geometry renderer...");
		geometryRenderer.init();

		DebugLog.debugPrint("Renderer: starting entity renderer...");
		entityRenderer.initialize(shaderManager);

		DebugLog.debugPrint("Renderer: starting font renderer...");
		fontRenderer.init();
		fontRenderer.trySetDefaultFont("lucida");

		DebugLog.debugPrint("Renderer: loading keyboard map...");
		clientRenderer.setKeyBindings(inputManager.getKeyMap());

		// Save additional system properties
		depthBits = gl.getDepthBufferSize();
		stencilBits = gl.getStencilBufferSize();
		colorBits = gl.getColourDepth();

		effectRenderer.attach(this);
		effectRenderer.setSkinManager(this.clientServer.getSkinManager());
		effectRenderer.setSkinLoader(textureManager);
		effectRenderer.setSkinRenderer(entityRenderer);

		WidgetLoader.setRenderer(this);
		WidgetLoader.setRenderContext(mediaManager);
		clientRenderer.initPanels();
		clientServerInstance.getScriptManager().initializeSet("gui");
		System.out.flush();

		// Key mode 1 stays on until applyStateChanges finishes a locale load and switches to 0.
		gl.setKeyMode(1);
		// Once set, isInitialized returns true and requestRender can interrupt this thread.
		renderThread = Thread.currentThread();

		// Make sure we have the correct mirroring state after properties are set
		updateMirrorState();
		
		DebugLog.debugPrint("Renderer: Starting Renderer loop");
		// Per pass: per-frame shader and time refresh, network stack, window messages, then
		// beginFrame. Everything after beginFrame assumes a frame is open, and every path that
		// continues ends it.
		while(true) {
			Shader.newFrame();
			TimeKeeper.refresh();

			clientServerInstance.processStack();

			gl.doMessageLoop();

			// No drawable frame. The thread sleeps out the rest of frameIntervalMs since the last
			// frame, for example 70 ms when 30 ms of a 100 ms interval have passed. This holds
			// even in yield mode, because frameIntervalMs keeps its last value.
			if(!gl.beginFrame()) {
				Thread.yield();

				currentTime = TimeKeeper.getGameTime();
				long diff = currentTime - lastFrameTime;
				if (diff < frameIntervalMs) {
					try {
						Thread.sleep(frameIntervalMs - diff);
					}
					catch (Exception ex) {
						DebugLog.warnWithException("Renderer: something wrong with fixed fps code! "
								+ (frameIntervalMs - diff - 5), ex);
					}
				}
				lastFrameTime = TimeKeeper.getGameTime();
				continue;
			}

			if (stateMachine.hasPending()) {
				stateMachine.resumeProcessing();
			}

			// While the state machine can move to codeBox112 and is not in codeBox113, the frame
			// is ended without drawing anything.
			if(stateMachine.canTransitionTo(ProtocolCodes.codeBox112)
					&& !stateMachine.isInState(ProtocolCodes.codeBox113)) {
				gl.endFrame();
				continue;
			}
			try {
				if((i = gl.getError()) != 0)
				DebugLog.fatal("Graphics API ERROR Code: "+i);

				// Key and button input is skipped while input is disabled, but mouse motion is
				// still polled.
				if (inputEnabled) {
					inputManager.processPendingKey();
					inputManager.pumpMouseButtons();
				}
				inputManager.pollMouseMotion();

				// Paused rendering. The inner loop keeps the client alive, and an interrupt from
				// requestRender lands in the catch, which logs it, after which the loop sees
				// renderActive and exits.
				if (!renderActive) {
					while(!renderActive) {
						try {
							Thread.sleep(95);
							clientServerInstance.processStack();
							if( locale != null )
								locale.update(TimeKeeper.getSystemTime());
							gl.doMessageLoop();
							if (shutdownRequested)
								windowClosing();
						}
						catch(Exception e) {
							DebugLog.warn("Renderer: doRender error: "+e);
						}
					}
				}
				// When the shutdown hook has fired, client animations are stopped on every pass
				// until the window goes away.
				if (shutdownRequested)
				windowClosing();

				// Set by requestReset, which also disabled scripts. Scripts are turned back on
				// only after setNewLocale has run.
				if (restartPending) {
					clientServer.setPaused(true);
					clientServerInstance.setNewLocale();
					restartPending = false;
					setScriptsEnabled(true);
					System.runFinalization();
					System.gc();
				}

				// Apply stored state changes
				if (needsRedraw)
				applyStateChanges();

				// The clear mask differs while mirrors were drawn last frame.
				if (mirrorActive) {
					gl.clear(17664);
				}
				else gl.clear(16640);

				// A widescreen change requested before the locale loaded is applied on the first
				// frame after it loads.
				if (widescreenPending && localeLoaded) {
					applyWidescreen(widescreen);
					widescreenPending = false;
				}

				// Rebuilds viewport and projection on the render thread for changes requested
				// elsewhere (FOV, near clip, widescreen, window resize).
				if (viewportDirty) {
					// Rebuilds the viewport and the perspective from the current fieldOfView, near
					// and far distances.
					clearLoadingState();
					synchronized(viewportLock) { viewportDirty = false; }
				}

				gl.loadIdentity();
				gl.color(1.0f, 1.0f, 1.0f, 1.0f);

				gl.blendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

				// Skins and textures queued since the last frame are bound here, before scripts
				// and drawing use them.
				clientServer.getSkinManager().bindNewSkins(
					gl, textureManager );
				textureManager.processPendingTextures();

				if (updateScripts)
				scriptManager.update();

				effectRenderer.update(TimeKeeper.getRawTime());
				// Frame listeners get update with game time early in the frame; reset comes after
				// the scene is drawn.
				for (int i1 = 0; i1 < frameListeners.size(); ++i1) {
					((FrameListener) frameListeners.elementAt(
						i1)).update(TimeKeeper.getGameTime());
				}

				counter++;

				// Every 31 frames, unfinished resource progress is logged.
				if (counter > 30) {
					counter = 0;
					if (ResourceBroker.getInstance().getProgress() < 1.0f) {
						DebugLog.printLine("Resource updating: " +
							ResourceBroker.getInstance().getProgress());
					}
				}

				// When the UI update reports no scene to draw, only the UI frame is presented. The
				// pass throttles and continues.
				if(!clientRenderer.updateState()) {
					currentTime = TimeKeeper.getGameTime();
		
					// sleep if we're not presenting a frame
					if (yieldInsteadOfSleep) {
						Thread.yield();
					}
					else {
						// The elapsed time is clamped to 0..FIXED_DELAY_MS, so a clock step
						// backwards cannot cause a sleep longer than one interval.
						long diff = currentTime - lastFrameTime;
						if (diff < 0) {
							diff = 0;
						} else if (diff > FIXED_DELAY_MS) {
							// clamp the time change to a safe amount
							diff = FIXED_DELAY_MS;
						}


						if (diff < frameIntervalMs) {
							try {
								Thread.sleep(frameIntervalMs - diff);
							}
							catch (Exception ex) {
								System.out.println("Renderer: Something wrong with fixed fps code! " + (frameIntervalMs - diff - 5));
								System.out.println(ex);
							}
						}
						lastFrameTime = TimeKeeper.getGameTime();
					}

					// Keeps applyStateChanges running every frame until a loaded locale finishes.
					if (!localeLoaded && localeData != null) {
						needsRedraw=true;
					}

					if(!gl.endFrame()) {
						DebugLog.debugPrint("Renderer[preloadSkins]: error with end frame");
					}
					continue;
				}
				
				// Before the locale is loaded, only the client UI frame is drawn, and needsRedraw
				// stays set while locale data exists.
				if(!localeLoaded) {
					if ( (usePlayerPov && entityEffectsEnabled) ) {
						clientRenderer.updateFrame();
					}
					if (localeData != null) {
						needsRedraw=true;
					}
					if(!gl.endFrame())
						DebugLog.debugPrint("Renderer[run]: error with end frame");
					continue;
				}
				
				gl.pushMatrix();
		
				if(texturesEnabled)gl.enable(GL.GL_TEXTURE_2D);
				else gl.disable(GL.GL_TEXTURE_2D);
		
				if(wireframe) {
					gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);
				}
				// currentTime is the game time read at the end of the previous pass.
				entityRenderer.setTime(currentTime);

				// Position camera - only if player POV
				int useView = STATE_SECOND;
				if (usePlayerPov) {
					// Scale for the isometric camera distance; 1 means the full distance.
					float halfHarmonic = 1;

					if (viewTransitioning) {
						// Eased progress: (1 + cos(pi * t / d)) / 2 falls from 1 at t = 0 to 0 at
						// t = d. For example, t = 250 of d = 500 gives 0.5.
						float timeElapsed = getRenderTime() - transitionStart;
						// On completion, the target becomes current, the UI is told the new mode,
						// and the player is fully opaque again.
						if (timeElapsed >= transitionDuration ) {
							previousViewMode = currentViewMode;
							currentViewMode = targetViewMode;
							useView = currentViewMode;

							clientRenderer.setViewMode(currentViewMode);
							viewTransitioning = false;
							halfHarmonic = 1;
							setPlayerOpacity(1);
						}
						else {
							halfHarmonic =
								(float) ((1 + Math.cos(Math.PI * timeElapsed /
									transitionDuration)) / 2.0);

							switch (currentViewMode) {
								// Going to isometric from the eye view (or STATE_FIRST). The
								// factor is flipped so it rises 0→1, pulling the camera out from
								// the eye, and the rotation slerps from the captured player
								// rotation (quatA) to the current look angles.
								case STATE_FIRST:
								case STATE_SECOND+1:
									useView = STATE_SECOND;
									halfHarmonic = 1 - halfHarmonic;
									quatB.setEulerAngles(cameraManager.getLookAngles());
									quatBlend.slerp(quatA, quatB, halfHarmonic);
									break;

								// Going to the eye view from isometric. The factor falls 1→0,
								// pulling the camera in, and the slerp moves from the captured
								// look angles back toward the player's rotation.
								case STATE_SECOND:
									useView = STATE_SECOND;
									player.getRotation(playerRotation);
									quatB.setEulerAngles(playerRotation);
									quatBlend.slerp(quatB, quatA, halfHarmonic);
									break;

								default:
									DebugLog.fatal("Renderer: Illegal view mode: " +
										currentViewMode);
									break;
							}
						}
					} else {
						useView = currentViewMode;
					}

					player.getPosition(playerPosition);
					player.getRotation(playerRotation);
					// These lookups return null until applyStateChanges has built the views.
					RenderState fp = (RenderState)cameraViews.get("VIEW_FP");
					RenderState iso = (RenderState)cameraViews.get("VIEW_ISOMETRIC");

					effectRenderer.drawFlash();

					switch (useView) {
						// Free camera driven by InputManager through playerAngles and
						// playerTranslate. The fp view still tracks the player's eye for culling.
						case STATE_FIRST:
							inputManager.applyMovement();
							cameraManager.updateCamera(player, locale);

							gl.rotate(playerAngles[0], 1.0f, 0.0f, 0.0f);
							gl.rotate(playerAngles[1], 0.0f, 1.0f, 0.0f);
							gl.translate(-playerTranslate[0],
								-playerTranslate[1],
								-playerTranslate[2]);

							if (extraFlag) {
								cameraManager.drawDebug(gl);
							}
							// Set camera position
							cameraPosScratch[0] = playerPosition[0];
							cameraPosScratch[1] = playerPosition[1] +
								player.getEyeLevel(true);
							cameraPosScratch[2] = playerPosition[2];
							fp.setPosition(cameraPosScratch);
							fp.setRotation(playerRotation);
							break;

						case STATE_SECOND: // Isometric
							activeCamera = iso;

							if (localeLoaded)
								cameraManager.updateCamera(iso.getEntity(), locale);

							// During a transition, the distance is scaled by the eased factor.
							// Otherwise halfHarmonic is 1 and the full offset is used.
							float distance = cameraManager.getCameraOffsetZ() *
								halfHarmonic;

							gl.translate(0, 0, -distance);

							float opacity = 1;
							float entityRadius = iso.getEntity().getRadius();
							// Fade the player as the camera nears it: 0 inside its radius, 1 at or
							// beyond the maximum distance, and a log curve in between. For
							// example, ratio 0.5 gives ln((e² − 1) · 0.5 + 1) / 2 ≈ 0.72, so the
							// model stays mostly solid until close.
							if (distance < entityRadius) {
								opacity = 0;
							}
							else if (distance < cameraManager.getMaxDistance()) {
								float ratio = (distance - entityRadius) /
									(cameraManager.getMaxDistance() - entityRadius);
								float a = 2;
								opacity = (float)(Math.log((Math.exp(a) - 1.0) *
									ratio + 1.0) / a);
							}
							setPlayerOpacity(opacity);

							if (viewTransitioning) {
								quatBlend.transform(isoAngles);
							}
							else {
								// As the player fades, the pitch is lowered by horizontalOffset ×
								// (1 − opacity).
								isoAngles[0] = cameraManager.getPitch() -
									cameraManager.getHorizontalOffset() *
									(1 - opacity);
								isoAngles[1] = cameraManager.getYaw();
								isoAngles[2] = cameraManager.getZeroOffset();
							}
							// Order: roll, pitch, height offset, yaw turned 180 degrees, then move
							// to the reference entity. The rotate calls must stay in this order to
							// match the camera controller's angles.
							gl.rotate(isoAngles[2], 0, 0, 1);
							gl.rotate(isoAngles[0], 1, 0, 0);
							gl.translate(0, -cameraManager.getCameraOffsetY(), 0);
							gl.rotate(-isoAngles[1] + 180.0f, 0, 1, 0);

							iso.getEntity().getPosition(cameraPosScratch);
							gl.translate(-cameraPosScratch[0],
								-cameraPosScratch[1],
								-cameraPosScratch[2]);
							// The iso RenderState takes the controller's camera position and look
							// angles for culling and portal tests, not the entity position used in
							// the matrix.
							cameraPosScratch[0] = cameraManager.cameraPosition[0];
							cameraPosScratch[1] = cameraManager.cameraPosition[1];
							cameraPosScratch[2] = cameraManager.cameraPosition[2];

							iso.setPosition(cameraPosScratch);

							iso.setRotation(cameraManager.getLookAngles());
							iso.setCellId(cameraManager.getCellId());

							break;

						case STATE_SECOND + 1:
							activeCamera = fp;
							// Any hover factor other than -1 adds the oscillator shake at full
							// intensity.
							if (player.getHoverFactor() != -1) {
								setBrightness(1);
							}

							// Eye view: pitch, roll, yaw turned 180 degrees, and the player's
							// third angle, then move to the eye, which is the position raised by
							// the eye level.
							gl.rotate(playerRotation[0], 1.0f, 0.0f, 0.0f);
							gl.rotate(player.getRoll(), 0.0f, 0.0f, 1.0f);
							gl.rotate(-playerRotation[1] + 180.0f, 0.0f, 1.0f, 0.0f);
							gl.rotate(playerRotation[2], 0.0f, 0.0f, 1.0f);

							gl.translate(-playerPosition[0],
								-playerPosition[1] - player.getEyeLevel(true),
								-playerPosition[2]);
							cameraPosScratch[0] = playerPosition[0];
							cameraPosScratch[1] = playerPosition[1] +
								player.getEyeLevel(true);
							cameraPosScratch[2] = playerPosition[2];
							fp.setPosition(cameraPosScratch);
							fp.setRotation(playerRotation);
							break;
					}

					// During a blend, the active view's transform is refreshed from the matrix
					// just built.
					if (viewTransitioning) {
						activeCamera.updateTransform(true);
					}
				}
				else
				updatePlayerCamera();

				// Entities near the player's cell feed culling, light-source and mirror
				// collection, and LOD and sound updates.
				visibleCellEntities = locale.getVisibleCellEntitys(
					player.getCellID(), false);
				Shader.setTime(TimeKeeper.getRawTime());
				particleManager.bindResources(textureManager);
				particleManager.updateParticles2();
				mirrorEntities.clear();
				// Renders the surveillance view, if one is due, into its texture before the main
				// scene.
				updateIsoCameraView();

				// Monitors show a camera's view. Each one is skipped when it or its camera is in a
				// nonzero condition, when it has no texture, when it has no camera, when its
				// camera is an inactive surveillance body, when it faces away from the viewer
				// (more than 90 degrees between its forward axis and the line to the eye), or when
				// its camera was already rendered this frame.
				Vector lightSources =
					entityRenderer.collectLightSources(visibleCellEntities);
				if (lightSources.size() > 0) {
					for (int i1 = 0; i1 < lightSources.size(); ++i1) {
						MonitorBody monitor = (MonitorBody)lightSources.elementAt(
							i1);
						Entity surveillance = monitor.getCamera();
						if (monitor.getCondition() != 0 ||
							monitor.getTextureBindNumber() <= 0 ||
							surveillance == null ||
							surveillance.getCondition() != 0 ||
							(surveillance.isType(33554432) &&
							!((SurveillanceCameraBody)surveillance).
							isActive())) {
							continue;
						}

						tmpVector1.set(0, 0, 1);
						tmpVector1.rotateByAngles(monitor.getRotation(
							rotationScratch));
						monitor.getPosition(positionScratch);
						tmpVector2.setBetween(positionScratch, cameraPosScratch);
						if (tmpVector1.angleWith(tmpVector2) > 90 ||
							mirrorEntities.contains(surveillance)) {
							continue;
						}
						RenderState rs =
							getOrCreateCamera(surveillance);

						// Surveillance bodies render only when their own timer allows and use
						// their own field of view.
						if (surveillance.isType(33554432)) {
							SurveillanceCameraBody scb =
								(SurveillanceCameraBody)surveillance;
							if (!scb.isTimeForNewImage()) {
								continue;
							}
							rs.setRenderLayer(scb.getFOV());
						}

						surveillance.getPosition(positionScratch);
						surveillance.getRotation(rotationScratch);
						// Type-5 entities are viewed from eye level rather than from their origin.
						if (surveillance.isType(5)) {
							positionScratch[1] += surveillance.getEyeLevel(true);
						}
						rs.setPosition(positionScratch);
						rs.setRotation(rotationScratch);

						// Unless RenderApi.supportsApi(2), the viewport shrinks to the texture
						// size, so the copied corner holds the whole image.
						if (!RenderApi.supportsApi(2)) {
							gl.viewport(0, 0, monitor.getTextureWidth(),
								monitor.getTextureHeight());
						}
						else {
							gl.viewport(0, 0, canvasWidth, canvasHeight);
						}
						gl.pushMatrix();
						gl.loadIdentity();
						gl.rotate(rotationScratch[2], 0, 0, 1);
						gl.rotate(rotationScratch[0], 1, 0, 0);
						gl.rotate(-rotationScratch[1] + 180.0f, 0, 1, 0);
						gl.translate(-positionScratch[0], -positionScratch[1], -
							positionScratch[2]);
						particleManager.setVisibleCell(surveillance.getCellID());
						renderCamera(rs, null, false, true);
						particleManager.refreshVisibility();
						gl.popMatrix();
						// The rendered corner is copied into the monitor texture. The buffer is
						// cleared and the main viewport restored, so the capture does not show in
						// the frame.
						gl.bindTexture(GL.GL_TEXTURE_2D, monitor.getTextureBindNumber());
						gl.copyTexImage(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, 0, 0,
							monitor.getTextureWidth(), monitor.getTextureHeight(), 0);
						gl.clear(16640);
						gl.viewport(viewport[0], viewport[1], viewport[2],
							viewport[3]);
						mirrorEntities.addElement(surveillance);
					}
				}

				// With mirroring on, each mirror facing the viewer first gets its reflection
				// through renderEntityMirror and then its own model is drawn. mirrorActive records
				// whether any mirrors were in view. With mirroring off, mirrors are drawn as plain
				// entities with no reflection.
				Vector mirrors = entityRenderer.collectMirrors(visibleCellEntities);

				// Only render mirrors if enabled.
				if (mirroringEnabled) {
					if (mirrors.size() > 0) {
						for (int i1 = 0; i1 < mirrors.size(); ++i1) {
							Entity entity = (Entity)mirrors.elementAt(i1);

							tmpVector1.set(0, 0, 1);
							tmpVector1.rotateByAngles(
									entity.getRotation(rotationScratch));
							entity.getPosition(positionScratch);
							tmpVector2.setBetween(
								positionScratch, cameraPosScratch);
							if (!(tmpVector1.angleWith(tmpVector2) > 90)) {
								renderEntityMirror(entity);
								entityRenderer.drawEntity(
									entity);
								gl.color(1.0f, 1.0f, 1.0f, 1.0f);
							}
						}
						mirrorActive = true;
					} else {
						mirrorActive = false;
					}
				} else if (mirrors.size() > 0) {
					for (int i1 = 0; i1 < mirrors.size(); ++i1) {
						Entity entity = (Entity)mirrors.elementAt(i1);
						entityRenderer.drawEntity(entity);
					}
				}

				// A camera target set by setCameraTarget is rendered once, and then the request is
				// cleared.
				if (cameraTargetPending) {
					renderPlayerCamera();
					cameraTargetPending = false;
				}

				renderCamera(activeCamera, visibleCellEntities, false, false);

				// The focused target is resolved against the active camera's matrices and the
				// current viewport.
				if (updateScripts)
				locale.updateFocusedTarget(gl, activeCamera.getTransform().
					getModelView(), activeCamera.getTransform().getProjection(),
					viewport);

				// Player items refresh only in the eye view.
				if (entityEffectsEnabled && useView == STATE_SECOND + 1)
				playerRenderer.refreshItems();

				gl.popMatrix();

				// LOD and sound ranges are recomputed at most every SOUND_UPDATE_INTERVAL ms
				// rather than every frame.
				if (currentTime - lastSoundUpdate > SOUND_UPDATE_INTERVAL) {
					lodUpdater.updateObjectLods(visibleCellEntities,
						fieldOfView);
					lodUpdater.updateObjectLods(
						particleManager.getActiveSystems(), fieldOfView);
					renderSound.adjustEntitySound(visibleCellEntities);
					renderSound.adjustParticleSystemSound(particleManager.
						getActiveSystems());
					lastSoundUpdate = currentTime;
				}

				effectRenderer.drawBeamModel();
				effectRenderer.drawRing();
	
				if ( (usePlayerPov && entityEffectsEnabled) ) {
					clientRenderer.updateFrame();
				}
	
				for (i = 0; i < frameListeners.size(); ++i) {
					((FrameListener) frameListeners.elementAt(i)).reset();
				}
	
				// With any frame listener present, the mouse cursor is drawn in a pixel ortho
				// projection. Depth test is re-enabled and blending disabled afterwards.
				if(frameListeners.size() > 0) {
					gl.matrixMode(GL.GL_PROJECTION);
					gl.pushMatrix();
					gl.loadIdentity();
					gl.ortho(0, gl.getCanvasWidth(), 0, gl.getCanvasHeight(),
						-1000, 1000);
					gl.disable(GL.GL_DEPTH_TEST);
					gl.texEnv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);
					gl.blendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
					gl.updateMouseCursor();
					gl.popMatrix();
					gl.matrixMode(GL.GL_MODELVIEW);
					gl.enable(GL.GL_DEPTH_TEST);
					gl.disable(GL.GL_BLEND);
				}

				effectRenderer.drawSparks();
				if(!gl.endFrame()) {
					DebugLog.debugPrint("Renderer: We got a swap() error!");
				}

				// Set by requestShaderRefresh; the client renderer is notified after the swap.
				if (flushPending) {
					clientRenderer.onNextFrame();
					flushPending = false;
				}

				// Capture happens after the swap, so a recorded frame is the one just presented.
				saveScreenshot();

				// Walked backwards, so if a player removes itself from the list during its update,
				// the next one is not skipped.
				if (audioListeners.size() > 0) {
					for (int i1 = audioListeners.size() - 1; i1 >= 0; --i1) {
						SoundPlayer player = (SoundPlayer)audioListeners.elementAt(
							i1);
						if (player != null) {
							player.controllerUpdate(null);
						}
					}
				}

				currentTime = TimeKeeper.getGameTime();

				// end of render
				if (statsEnabled) {
					fpsCounter.add(currentTime);
					int fpsCount = fpsCounter.size();
					float fps = 0;

					// get FPS from ringbuffer
					if (fpsCount > 2) {
						// Frames per second from the ring buffer: 1000 / (newest − oldest) ×
						// (count − 1). For example, 61 stamps spanning 2000 ms give 30.
						fps = 1000.0f /
						(fpsCounter.getLast() - fpsCounter.peek()) *
						(fpsCount - 1);
					}

					// send fps to status every 1000 ms
					if (startTime == 0) {
						// The first pass only records startTime. After that, a report is shown on
						// the next pass and then about once per second.
						startTime = currentTime;
					}
					else if (firstFpsReport || currentTime - startTime > 1000) {
						firstFpsReport = false;
						startTime = currentTime;
						clientRenderer.showStatusText("" + fps, true);
						DebugLog.printLine("FPS: " + fps);
					}
				}

				// With scripts on, the whole locale is updated, but only once it has a player.
				// With scripts off, only the player is.
				if (updateScripts) {
					if (locale.getPlayer() != null)
					locale.update(currentTime);
				}
				else {
					player.update(currentTime);
				}
		
				// sleep if we're not presenting a frame
				if (yieldInsteadOfSleep) {
					Thread.yield();
				}
				else {
					long diff = currentTime - lastFrameTime;
					if (diff < frameIntervalMs) {
						try {
							Thread.sleep(frameIntervalMs - diff);
						}
						catch (Exception ex) {
							DebugLog.warnWithException("Renderer: something wrong with fixed fps code! " + (frameIntervalMs - diff - 5), ex);
						}
					}
					lastFrameTime = TimeKeeper.getGameTime();
				}
			}
			catch(Error e) {
				// Errors end the process. Other exceptions are logged and the loop goes on to the
				// next frame.
				Log.logFatalExceptionExit("Renderer: unhandled exception", e, 1);
			}
			catch(Exception e) {
				DebugLog.warnWithException("Renderer: ERROR = " + e.getMessage(),e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Accepts 1..100; any other value is logged and the previous quality kept.
	 */
	public void setRecordingQuality(int i) {
		if (i > 0 && i <= 100) {
			recordingQuality = i;
			DebugLog.debugPrint("Renderer - setRecordingQuality: " + recordingQuality);
		}
		else {
			Log.logWarning("Renderer - setRecordingQuality: " +
				"invalid value specified: " + i +
				". Value must be between 1 and 100.");
		}
	}

	public void setRecordingFrameRate(int i) {
		if (i > 0 && i <= 200) {
			// Stored as ms between captures. For example, 15 gives 66.67 ms. Values outside 1..200
			// are rejected.
			recordingFrameInterval = (1000.0f / i);
			DebugLog.debugPrint("Renderer - setRecordingFrameRate: " + i);
		}
		else {
			Log.logWarning("Renderer - setRecordingFrameRate: " +
				"invalid frame rate specified: " + i +
				". Value must be between 1 and 200.");
		}
	}

	/**
	 * Writes one capture when recording and more than recordingFrameInterval ms have passed since
	 * the last. The extension is .bmp when RenderApi.supportsApi(4), else .jpg.
	 */
	private void saveScreenshot() {
		String ext;
		if( RenderApi.supportsApi(4) ) {
			ext = ".bmp";
		} else {
			ext = ".jpg";
		}
		if (recording && currentTime - lastRecordTime > recordingFrameInterval) {
			// Zero-pads the frame number to five digits: frame 42 becomes record00042 and frame
			// 12345 stays record12345. From 100000 on, the names simply grow longer.
			if (recordingFrameCount < 10) {
				gl.doScreenShot(recordingPath + File.separator +
					"record0000" + recordingFrameCount + ext,
					recordingQuality);
			}
			else if (recordingFrameCount < 100) {
				gl.doScreenShot(recordingPath + File.separator +
					"record000" + recordingFrameCount + ext,
					recordingQuality);
			}
			else if (recordingFrameCount < 1000) {
				gl.doScreenShot(recordingPath + File.separator +
					"record00" + recordingFrameCount + ext,
					recordingQuality);
			}
			else if (recordingFrameCount < 10000) {
				gl.doScreenShot(recordingPath + File.separator +
					"record0" + recordingFrameCount + ext,
					recordingQuality);
			}
			else {
				gl.doScreenShot(recordingPath + File.separator +
					"record" + recordingFrameCount + ext,
					recordingQuality);
			}
			++recordingFrameCount;
			lastRecordTime = currentTime;
		}
	}

	private void setPlayerOpacity(float opacity) {
		if (opacity != playerOpacity) {
			playerOpacity = opacity;
		}
	}

	/**
	 * Before the locale is loaded, the choice is stored and the loop applies it later.
	 */
	public void setWidescreen(boolean widescreen) {
		if (localeLoaded == true) {
			applyWidescreen(widescreen);
		}
		else {
			this.widescreen = widescreen;
			widescreenPending = true;
		}
	}

	private void applyWidescreen(boolean widescreen) {
		DebugLog.debugPrint("Switching to widescreen mode "+widescreen);
		this.widescreen = widescreen;

		if (this.widescreen) {
			// Letterbox offset = (H − H · H / W) / 2. For example, 1024×768 gives (768 − 576) / 2
			// = 96, so the viewport becomes 0, 96, 1024, 576, a 16:9 area. The projection is
			// rebuilt by the loop through viewportDirty.
			widescreenOffset = (int) ((canvasHeight - (float)
				canvasHeight / canvasWidth * canvasHeight) / 2);
		}
		else {
			widescreenOffset = 0;
		}
		viewport[0] = 0;
		viewport[1] = widescreenOffset;
		viewport[2] = canvasWidth;
		viewport[3] = canvasHeight - 2 * widescreenOffset;

		synchronized(viewportLock) {
			viewportDirty = true;
		}
	}

	public boolean isWidescreen() {
		return widescreen;
	}

	private void renderPlayerCamera() {
		// cameraTarget must be a CameraBody, or this cast throws. Set cameraTarget and its pending
		// flag through setCameraTarget.
		CameraBody cameraBodyTarget = (CameraBody) cameraTarget;

		if (!RenderApi.supportsApi(2)) {
			gl.viewport(0, 0, cameraBodyTarget.getTextureWidth(),
				cameraBodyTarget.getTextureHeight());
		}
		else {
			gl.viewport(0, 0, canvasWidth, canvasHeight);
		}

		// A held camera shows the active view with its visible flag off during the render. An
		// unheld one renders from its own position and rotation.
		if (cameraBodyTarget.getHolder() != null) {
			getCurrentCamera().setVisible(false);
			renderCamera(getCurrentCamera(), visibleCellEntities, false, false);
			getCurrentCamera().setVisible(true);
		}
		else {
			RenderState rs = getOrCreateCamera(cameraTarget);
			cameraTarget.getPosition(positionScratch);
			cameraTarget.getRotation(rotationScratch);
			rs.setPosition(positionScratch);
			rs.setRotation(rotationScratch);

			gl.pushMatrix();
			gl.loadIdentity();
			gl.rotate(rotationScratch[2], 0, 0, 1);
			gl.rotate(rotationScratch[0], 1, 0, 0);
			gl.rotate(-rotationScratch[1] + 180.0f, 0, 1, 0);
			gl.translate(-positionScratch[0], -positionScratch[1], -
				positionScratch[2]);
			renderCamera(rs, null, false, true);
			gl.popMatrix();
		}

		// The rendered corner is copied into the camera's texture, the buffer cleared and the main
		// viewport restored, and then the camera is switched to channel 1.
		gl.bindTexture(GL.GL_TEXTURE_2D, cameraBodyTarget.getTextureBindNumber());
		gl.copyTexImage(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, 0, 0,
			cameraBodyTarget.getTextureWidth(),
			cameraBodyTarget.getTextureHeight(), 0);
		gl.clear(16640);
		gl.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);

		cameraBodyTarget.changeChannel(1);
	}

	public void setCameraTarget(Entity cameraTarget) {
		this.cameraTarget = cameraTarget;
		this.cameraTargetPending = true;
	}

	/**
	 * Starting creates the next numbered "recording" directory under the working directory and
	 * loops the recording sound. If that fails, recording stays off. Stopping silences the sound
	 * and resets the frame counter, so the next session starts at record00000.
	 */
	void toggleRecording() {
		recording = !recording;
		if (recording == false) {
			DebugLog.debugPrint("\tStopping recording");
			mediaManager.playSoundLooped(recordingSoundId, false);
			lastRecordTime = 0;
			recordingFrameCount = 0;
		}
		else {
			try {
				File f = FileNames.nextNumberedFile(new File("").
					getAbsoluteFile(), "recording", "");
				if (f.mkdir()) {
					DebugLog.debugPrint("\tStarting recording");
					mediaManager.playSoundLooped(recordingSoundId, true);
					recordingPath = f.getPath();
					++recordingSessions;
				}
				else {
					recording = false;
					Log.logWarning("Renderer - unable to create recording directory");
				}
			}
			catch (Exception ex) {
				recording = false;
				Log.logWarning("Renderer - unable to create recording directory");
			}
		}
	}

	public RenderState getCurrentCamera() {
		return activeCamera;
	}

	/** The field of view a render state starts with; RenderState keeps its view's FOV. */
	static final short DEFAULT_RENDER_LAYER = 60;
	/** LODs apply only at this field of view (the default, not zoomed). */
	static final float LOD_RENDER_STATE = 60;

	/** Turns the mouse movement into relative (delta) turns; set while the GUI holds the mouse. */
	boolean relativeMouse;
	/** Debug toggle (key action 305). */
	boolean inventoryOpen;
	/**
	 * Texture id set by setCrosshair and returned by getCrosshair.
	 */
	private int crosshairTexture;

	public RenderState getView() {
		return activeCamera;
	}

	public boolean supportsShaders() {
		return shadersLoaded;
	}

	public int getRenderMode() {
		return renderMode;
	}

	public boolean isFullscreen() {
		return PropertiesManager.getBooleanProperty("client", "fullscreen");
	}

	public boolean isDebug() {
		return MuseClientServer.isDebugMode();
	}

	public boolean isLocaleLoaded() {
		return localeLoaded;
	}

	public void setRelativeMouse(boolean relative) {
		relativeMouse = relative;
	}

	/** Texture id of the first person crosshair. */
	public void setCrosshair(int texture) {
		crosshairTexture = texture;
	}

	public int getCrosshair() {
		return crosshairTexture;
	}

	/**
	 * Name of the player the view targets, or null when the target is not a player.
	 */
	public String getSelectedPlayerName() {
		if (locale == null || locale.getTarget() == null) {
			return null;
		}
		Entity target = locale.getTarget().getTargetEntity();
		if (target != null && target.getMind() instanceof PlayerMind) {
			return target.getEntityName();
		}
		return null;
	}

	/**
	 * Views are keyed by entity name, so the first entity with a given name defines the state's
	 * entity.
	 */
	private RenderState getOrCreateCamera(Entity entity) {
		if (cameraViews.containsKey(entity.getEntityName())) {
			return(RenderState) cameraViews.get(entity.getEntityName());
		}
		else {
			RenderState state = new RenderState(gl, entity.getEntityName(), entity);
			cameraViews.put(entity.getEntityName(), state);
			return state;
		}
	}

	RenderState findCamera(String entityName) {
		if (cameraViews.containsKey(entityName)) {
			return(RenderState) cameraViews.get(entityName);
		}
		return null;
	}

	/**
	 * Draws a mirror's reflection. It moves into the mirror's local frame, clips away everything
	 * behind its plane, flips z to reflect the world, and moves back, so the scene renders
	 * mirrored. The reflection reverses winding, so front faces are set to clockwise for the
	 * render and restored afterwards. The clip plane and stencil test are both disabled on exit.
	 */
	private final void renderEntityMirror(Entity entity) {
		gl.pushMatrix();

		entityRenderer.drawMirror(entity);

		entity.getPosition(positionScratch);
		entity.getRotation(rotationScratch);
		gl.translate(positionScratch[0], positionScratch[1], positionScratch[2]);
		gl.rotate(rotationScratch[1], 0, 1, 0);
		gl.rotate(rotationScratch[0], 1, 0, 0);
		gl.rotate(rotationScratch[2], 0, 0, 1);
		gl.enable(GL.GL_CLIP_PLANE0);
		gl.clipPlane(GL.GL_CLIP_PLANE0, 0, 0, -1, 0);

		gl.scale(1.0f, 1.0f, -1.0f);

		gl.rotate(-rotationScratch[2], 0, 0, 1);
		gl.rotate(-rotationScratch[0], 1, 0, 0);
		gl.rotate(-rotationScratch[1], 0, 1, 0);
		gl.translate( -positionScratch[0], -positionScratch[1], -positionScratch[2]);

		RenderState rs = getOrCreateCamera(entity);
		rs.setPosition(positionScratch);
		rs.setRotation(rotationScratch);

		gl.frontFace(GL.GL_CW);
		renderCamera(rs, null, true, false);
		// Reset default facing orientation
		gl.frontFace(GL.GL_CCW);
		gl.popMatrix();
		gl.disable(GL.GL_CLIP_PLANE0);
		gl.disable(GL.GL_STENCIL_TEST);
	}

	/**
	 * Draws one view. It optionally swaps in the view's own field of view, refreshes the view
	 * transform, draws the sky around the eye, finds visible cells through portals, then draws
	 * opaque geometry, entities, alpha geometry, shadows, health bars, names, debug overlays,
	 * projectiles and flares, in that order. A swapped field of view is restored at the end.
	 */
	private final void renderCamera(RenderState state, Vector sceneEntities ,boolean mirror, boolean forceFov) {
		short savedFov = -1;

		// Use the state's field of view if it is forced or we're not in player pov
		if (forceFov || !usePlayerPov) {
			// The swap happens only when the view's FOV differs, so savedFov stays -1 and nothing
			// is restored otherwise.
			if (state.getRenderLayer() != getCurrentFieldOfView()) {
				savedFov = getCurrentFieldOfView();
				applyFieldOfView(state.getRenderLayer());
			}
		}

		if(mirror) {
			// Mirror views refresh their transform only when the active camera is marked dirty.
			if (activeCamera.isDirty()) {
				state.updateTransform(true);
			}
		}
		else if (currentViewMode == STATE_FIRST) {
			// In STATE_FIRST, the view transform is rebuilt from the previous mode's camera
			// matrix, not the free-camera matrix on the stack, so culling keeps following the
			// player.
			if (getPreviousViewMode() == STATE_SECOND + 1) {
				gl.pushMatrix();
				gl.loadIdentity();
				gl.rotate(playerRotation[0], 1.0f, 0.0f, 0.0f);
				gl.rotate(player.getRoll(), 0.0f, 0.0f, 1.0f);
				gl.rotate(-playerRotation[1] + 180.0f, 0.0f, 1.0f, 0.0f);
				gl.rotate(playerRotation[2], 0.0f, 0.0f, 1.0f);

				gl.translate(-playerPosition[0],
					-playerPosition[1] - player.getEyeLevel(true),
					-playerPosition[2]);
				state.updateTransform(false);
				gl.popMatrix();
			}
			else if (getPreviousViewMode() == STATE_SECOND) { // Iso
				gl.pushMatrix();
				gl.loadIdentity();
				cameraManager.updateCamera(player, locale);
				gl.translate(0, 0, -cameraManager.getDistance());
				gl.rotate(cameraManager.getPitch(), 1, 0, 0);
				gl.translate(0, -cameraManager.getCameraOffsetY(), 0);
				gl.rotate( -cameraManager.getYaw() + 180.0f, 0, 1, 0);
				gl.rotate(cameraManager.getZeroOffset(), 0, 0, 1);
				gl.translate( -playerPosition[0], -playerPosition[1],
					-playerPosition[2]);

				state.setPosition(cameraPosScratch);
				state.setRotation(cameraManager.getLookAngles());

				state.updateTransform(false);
				gl.popMatrix();
			}
		}
		else {
			state.updateTransform(false);
		}
		// Render sky
		if(skyEnabled) {
			// The sky is translated to the eye position for the current mode, so it stays centred
			// on the viewer.
			gl.pushMatrix();

			if (usePlayerPov) {
				switch (getEffectiveViewMode()) {
					case STATE_FIRST:
						gl.translate(playerTranslate[0],
							playerTranslate[1],
							playerTranslate[2]);
						break;
					case STATE_SECOND:
						gl.translate(playerPosition[0],
							playerPosition[1],
							playerPosition[2]);
						break;
					case STATE_SECOND + 1:
						gl.translate(playerPosition[0],
							playerPosition[1] + player.getEyeLevel(true),
							playerPosition[2]);
						break;
				}
			}
			else {
				gl.translate(externalCameraPos[0], externalCameraPos[1], externalCameraPos[2]);
			}
			skyBoxRenderer.render();
			gl.popMatrix();
		}

		// Cells reachable through visible portals. The same array is shared with the geometry
		// renderer and the debug renderer.
		int[] vcl = computeVisibleCells(state);
		geometryRenderer.setExtraCellIndices(vcl);
		renderDebug.setCellIds(vcl);

		visibleEntities.clear();
		// Only the main view passes scene entities. Texture renders pass null and get an empty
		// list here.
		if (sceneEntities != null)
			collectVisibleEntities(visibleEntities, sceneEntities, vcl, state.getCellID());

		geometryRenderer.renderOpaque(state); // Render opaque

		if (entityRenderingEnabled) {
			if (state == activeCamera && usePlayerPov) {
				player.setOpacity(playerOpacity);
			} else {
				player.setOpacity(1);
			}

			// The player's own view uses the culled list. Other views ask the locale for what
			// their entity can see.
			if (state.getEntity() == player) {
				entityRenderer.renderScene(visibleEntities, state);
			}
			else
				entityRenderer.renderScene(locale.getVisibleEntitiesFor(state.getEntity(), visibleCellIds), state);
		}

		gl.color(1.0f, 1.0f, 1.0f, 1.0f);

		geometryRenderer.renderAlpha(state);

		if (entityRenderingEnabled) {
			entityRenderer.drawShadows();
			entityRenderer.drawHealthBars(state.getPosition(scratchPos));
			entityRenderer.drawNames(state.getPosition(scratchPos));
		}

		renderDebug.renderDebug(sceneEntities, state);

		if (entityEffectsEnabled && clientServer.isSkinLoaded()) {
			getCombatManagerLazy().getProjectileManager().drawProjectiles(
				state.getPosition(scratchPos));
		}
		entityRenderer.drawFlares();

		if(savedFov != -1)
			applyFieldOfView(savedFov);
	}

	/**
	 * Keeps an entity when it is in the viewer's cell, has type bit 67108864, or is in one of the
	 * cells in vcl. The scan of vcl stops at its first -1.
	 */
	private final void collectVisibleEntities(Vector dest, Vector src,
		int[] vcl, int pInCell) {
		int i12, i13 = 0;
		performCullCheck:
			for(int i = 0; i < src.size(); i++) {
			Entity entity = (Entity)src.elementAt(i);
			int cellID = entity.getCellID();
			if(cellID == pInCell) {
				dest.add(entity);
				continue;
			}

			if (entity.isType(67108864)) {
				dest.add(entity);
				continue;
			}

			for(int j = 0; vcl[j] != -1; j++) {
				if(cellID == vcl[j]) {
					dest.add(entity);
					continue performCullCheck;
				}
			}
		}
	}

	/**
	 * Applies queued work on the render thread, in this order: polygon and texture state,
	 * resident-texture dump, view setup for a new player, locale loading, shader reload, pending
	 * entity skins, clearing needsRedraw, and finally switching to localeLoaded once everything it
	 * waits for is ready.
	 */
	public void applyStateChanges() {
		if(wireframe) gl.polygonMode(GL.GL_FRONT, GL.GL_LINE);
		else {
			gl.polygonMode(GL.GL_FRONT, GL.GL_FILL);
			gl.enable(GL.GL_CULL_FACE);
			gl.cullFace(GL.GL_BACK);
		}
		if(texturesEnabled)gl.enable(GL.GL_TEXTURE_2D);
		else gl.disable(GL.GL_TEXTURE_2D);

		if (pendingTextureName != null)  {
			textureManager.dumpResidentTextures(pendingTextureName);
			pendingTextureName = null;
		}

		// A new player gets fresh first-person and isometric views. The active one follows
		// currentViewMode, and every helper is pointed at the player. The window is shown only
		// after that.
		if (viewsNeedInit) {
			cameraViews.put("VIEW_FP", new RenderState(gl,
				"VIEW_FP", player));
			cameraViews.put("VIEW_ISOMETRIC", new RenderState(gl,
				"VIEW_ISOMETRIC", player));
			RenderState rs =
				(RenderState)cameraViews.get("VIEW_ISOMETRIC");
			// The isometric view does not take its cell from its entity; run() sets it from the
			// camera controller.
			rs.setUseEntityCell(false);
			if (currentViewMode == STATE_SECOND) {
				activeCamera = rs;
			}
			else {
				activeCamera = (RenderState)cameraViews.get(
					"VIEW_FP");
			}
			inputManager.setPlayer(player);
			lodUpdater.setPlayerMind(player);
			clientRenderer.setPlayer(player);
			renderDebug.playerMind = player;
			entityRenderer.setPlayer(player);
			particleManager.setPlayerMind(player);
			if(clientServer.isSkinLoaded()) {
				getCombatManagerLazy().getProjectileManager().setPlayer(player);
			}
			viewsNeedInit = false;
			gl.showWindow();
		}

		// Loading a locale: reset surveillance, load the sky and shaders for the world, bind
		// textures and lightmaps for each cell, link cell visibility, then attach the locale to
		// helpers and load the initial entities. Progress goes from 0.3 to 0.6 across the cells,
		// then +0.02 and +0.03.
		if(localeLoadPending) {
			surveillanceEntity = null;
			surveillanceActive = false;
			loadingProgress = 0.3f;
			loadingArgs[0] = "shaders";
			showProgressMessage("LOGIN_LOADING", loadingArgs, loadingProgress);
			clearLoadingState();
			localeLoadPending = false;
			DebugLog.debugPrint("Renderer[doStateChange]: initializing sky box ...");
			skyBoxRenderer.loadEnvironment(MuseClientServer.getWorldName());
			DebugLog.debugPrint("Renderer[doStateChange]: loading shaders using world name: "+MuseClientServer.getWorldName());
			shaderManager.loadShaders(MuseClientServer.getWorldName(), localeData.hasLightmaps);

			cellLoader = new CellLoader(locale, localeData);
			DebugLog.debugPrint("Renderer[doStateChange]: loading cells. There are "+localeData.cellList.length+" cells.");

			for(int x=0; x<localeData.cellList.length; x++) {
				DebugLog.debugPrint("   Renderer[doStateChange]: loading cell: "+localeData.cellList[x].name);
				// Each cell adds an equal share of 0.3. For example, 10 cells add 0.03 each.
				loadingProgress += 0.3f / localeData.cellList.length;
				loadingArgs[0] = "cell " + x;
				showProgressMessage( "LOGIN_LOADING", loadingArgs, loadingProgress );
				Cell cell = localeData.cellList[x];
				localeData.cellList[x].buildShaderList(shaderManager);

				cell.boundTextures = new int[cell.textureCount];
				for(int i=0; i<cell.textureList.length; i++) {
					cell.boundTextures[i] = textureManager.
						lookupInt(cell.textureList[i], 81);
				}

				cell.boundAlphaTextures = new int[cell.alphaTextureCount];
				for(int i=0; i<cell.alphaTextureList.length; i++) {
					cell.boundAlphaTextures[i] = textureManager.
						lookupInt(cell.alphaTextureList[i], 81);
				}

				// Lightmaps are uploaded and cached under cellname_lightmapN.jpg, and the raw data
				// is released afterwards.
				if( cell.lightmapList.length > 0 ) {
					cell.boundLightmaps = new int[cell.lightmapList.length];
					for(int i=0; i<cell.lightmapList.length; i++) {
						cell.boundLightmaps[i] = textureManager.
							uploadRawTexture(cell.lightmapList[i], 256);
						Texture2 lightmap = new Texture2(cell.name+"_lightmap"+i+".jpg", 1);
						lightmap.setBindIndex(cell.boundLightmaps[i]);
						textureManager.cacheTexture(lightmap);
						cell.lightmapList[i]=null;
					}
					cell.lightmapList = null;
				} else {
					// Cell has no lightmapping entries - create dummy values
					cell.boundLightmaps = new int[1];
					// Without lightmaps, a white texture and a copy of the base texture
					// coordinates stand in, so the lightmap path of the geometry renderer still
					// has data.
					cell.boundLightmaps[0] = TextureManager.getWhiteTextureId();
					cell.lmTexCoord = new float[cell.texCoord.length];
					System.arraycopy(cell.texCoord, 0, cell.lmTexCoord, 0,
						cell.texCoord.length);
					cell.lmTexIndex = new short[cell.textureCount];
				}
			}

			// Cell-to-cell visibility lists are built only outside stand-alone mode.
			if (!Entity.isStandAlone) {
				// Update the visible cell list for each cell.
				for(int x = 0; x < localeData.cellList.length; x++) {
					localeData.cellList[x].updateVisibleCellList(
						localeData.cellList);
				}
			}

			DebugLog.printLine("Renderer: done loading cells");
			geometryRenderer.setLocale(localeData);

			DebugLog.debugPrint("Renderer[doStateChange]: "+
				"adding player to locale: "+locale.getEntityName());

			clientRenderer.setLocale(locale);
			particleManager.setLocale(locale);
			if(clientServer.isSkinLoaded()) {
				getCombatManagerLazy().getProjectileManager().setLocaleBody(locale);
				locale.setProjectileManager(getCombatManagerLazy().getProjectileManager());
				
				getCombatManagerLazy().getAmmunitionFactory().preLoadProjectiles(clientServer.getSkinManager());
				getCombatManagerLazy().getProjectileManager().initWeaponFX();
			}
			locale.setPlayer(player);
			particleManager.refreshVisibility();
			playerRenderer.attach(player, locale.getTarget());
			loadingProgress += 0.02f;
			loadingArgs[0] = "entities";
			showProgressMessage( "LOGIN_LOADING", loadingArgs, loadingProgress );
			DebugLog.debugPrint("Renderer: loading initial entitys...");
			initialEntityCount = locale.loadInitialEntitys();
			DebugLog.debugPrint("Renderer: done loading " + initialEntityCount + " initial entitys");

			gl.doMessageLoop();

			loadingProgress += 0.03f;
			loadingArgs[0] = "renderer";
			showProgressMessage( "LOGIN_LOADING", loadingArgs, loadingProgress );

			// Key mode 0 replaces the mode 1 set in run() once loading is done.
			gl.setKeyMode(0);
			DebugLog.debugPrint("Renderer: Done loading new locale in Renderer");
		}

		if(shadersReloadPending && locale != null) {
			shadersReloadPending = false;
			shaderManager.reloadShaders();
			locale.updateShaders(shaderManager);
		}

		// Each pending skin adds 0.15 / initialEntityCount to progress, capped at 1. For example,
		// 30 initial entities add 0.005 each.
		if(pendingEntities.size() != 0) {
			while(pendingEntities.size() != 0) {
				Entity entity = (Entity)pendingEntities.firstElement();
				pendingEntities.removeElementAt(0);

				locale.initializeSkin(entity);
				if (loadingProgress < 1) {
					loadingProgress += 0.15f / initialEntityCount;
					if (loadingProgress > 1) {
						loadingProgress = 1;
					}
					loadingArgs[0] = entity.getEntityName();
					showProgressMessage( "LOGIN_LOADING", loadingArgs, loadingProgress );
				}
			}
		}

		// needsRedraw stays set until no locale load or view setup is pending and the locale is
		// visible.
		if(	!localeLoadPending
			&& !viewsNeedInit
			&& ( locale != null && locale.isVisible()) ) {

			needsRedraw = false;
		}

		// The switch to a loaded locale waits for shaders, codeBox89 or codeBox97,
		// markLocaleReady, and a visible locale. Oscillators, input and skins are readied before
		// localeLoaded turns true.
		if (!localeLoaded
				&& shadersLoaded
				&& ( stateMachine.isInState(ProtocolCodes.codeBox89) || stateMachine.isInState(ProtocolCodes.codeBox97) )
				&& localeReady
				&& locale.isVisible() == true) {
			initTimers(currentTime);

			inputManager.setEnabled(true);
			DebugLog.debugPrint("Renderer.doStateChange: Setting to locale loaded");
			preloadSkinsForLocale();

			try {
				locale.update(TimeKeeper.getGameTime());
			} catch( Exception ex) {
				DebugLog.warnWithException("Renderer[doStateChange]: error doing locale update", ex);
			}

			localeLoaded = true;
			// Loading leaves the loop uncapped.
			yieldInsteadOfSleep = true;
			gl.doMessageLoop();

			// Already in codeBox97, the login completes here through a recursive call. Otherwise a
			// transition to codeBox97 is queued, and handleStateTransition finishes it.
			if( stateMachine.isInState(ProtocolCodes.codeBox97) ) {
				applyStateChanges();
				locale.loggedIn();
				clientServerInstance.sendControlByte(clientServerInstance.getNetworkVisibility());
			}
			else {
				stateMachine.pendTransition(ProtocolCodes.codeBox97, null);
			}
		}
	}

	public void requestShaderRefresh() {
		flushPending = true;
	}

	public void showProgressMessage(String message, Object[] args, float progress)
	{
		// Only the Renderer thread may draw progress. It presents the UI at once by closing and
		// reopening the frame, except when the state machine can move to codeBox80. Calls from any
		// other thread are only logged.
		if (Thread.currentThread().getName().equals("Renderer")) {
			clientServerInstance.onMessage(message, args, progress);
			clientRenderer.updateState();
			if(!stateMachine.canTransitionTo(ProtocolCodes.codeBox80)) {
				gl.endFrame();
				gl.beginFrame();
			}
		} else {
			DebugLog.warnWithException("Rend: Try to update UI from a different thread", new Throwable());
		}
	}

	/**
	 * Preloads each skin name from the client's list, drawing one more dot of progress per skin.
	 */
	private void preloadSkinsForLocale() {
		String[] args = new String[1];
		Vector lookup = clientServerInstance.newVector();
		args[0] = "";
		for(int i = 0; i < lookup.size(); i++) {
			args[0] += ".";
			clientServerInstance.logLocalizedWithFlags("PRELOADSKIN", true, args, false);
			clientRenderer.updateState();
			clientRenderer.updateFrame();
			String name = (String)lookup.elementAt(i);
			clientServer.getSkinManager().
				preloadSkinCore(name);
		}
	}

	public void onEntityChanged(Entity entity, String cause) {}

	/**
	 * Queued for applyStateChanges to initialize the skin on the render thread.
	 */
	public void addPendingEntity(Entity entity) {
		pendingEntities.addElement(entity);
		needsRedraw = true;
	}

	public int getTextureIndex(String textureName) {
		return textureManager.lookupIndex(textureName);
	}

	public void setPendingTexture(String textureName) {
		pendingTextureName = textureName;
		needsRedraw = true;
	}

	public void setInputSuppressed(boolean quiet) {
		inputManager.setSuppressed(quiet);
	}

	void showLoadingText(String status) {
		clientServer.showLoadingText(status);
	}

	/**
	 * Resets visibleCellIds to -1 and walks portals from the view's cell, marking every cell
	 * reached through a valid, visible portal. The starting cell itself is not marked;
	 * collectVisibleEntities accepts its entities through the pInCell check. An out-of-range cell
	 * id falls back to cell 0 with a warning.
	 */
	private final int[] computeVisibleCells(RenderState rs) {
		for(int i = 0; i < visibleCellIds.length; i++)
			visibleCellIds[i] = -1;

		int startingCellID = rs.getCellID(), i;
		Node2 portal;
		Cell cell = null, curCell = null;

		// gather portal info from current position and recurse into children
		try {
			cell = localeData.cellList[startingCellID];
		}
		catch(Exception ex) {
			DebugLog.warn("Renderer[getUpdatedVisibleCellList]: Invalid cellID from POV: " + startingCellID);
			cell = localeData.cellList[0];
		}
		for(i = 0; i < cell.portalCount; i++) {
			portal = cell.pVisNodeList[i];

			// check if this portal is visible
			if(!portal.isValid()) {
				continue;
			}

			if(!rs.getTransform().isPortalVisible(cell, i)) {
				continue;
			}
			int startPortal = portal.key;

			// the portal is visible, mark the linked cell
			markCellVisible(startPortal);

			// recurse into its children
			curCell = localeData.cellList[startPortal];
			traversePortals(rs, curCell, portal);
		}
		return visibleCellIds;
	}

	/**
	 * Depth-first descent through a portal's children. Each child is tested for visibility against
	 * the current cell before its cell is marked and descended.
	 */
	private final void traversePortals(RenderState rs, Cell cur, Node2 portal) {
		int i;
		for(i = 0; i < portal.childIds.length; i++) {
			// check if this portal is visible
			if(!portal.children[i].isValid()) {
				continue;
			}

			if(!rs.getTransform().isPortalVisible(cur, portal.childIds[i])) {
				continue;
			}
			Cell cell = localeData.cellList[portal.children[i].key];
			markCellVisible(portal.children[i].key);
			traversePortals(rs, cell, portal.children[i]);
		}
	}

	/**
	 * Fills the first slot that is -1 or already holds the id, so ids never repeat. Since the
	 * array has one slot per cell, the warning is reached only if every slot holds some other id.
	 */
	private final void markCellVisible(int cellIdToMark) {
		for(int i = 0; i < visibleCellIds.length; i++) {
			if(visibleCellIds[i] == -1 || visibleCellIds[i] == cellIdToMark) {
				// found the place at which to place the visible cell.
				visibleCellIds[i] = cellIdToMark;
				return;
			}
		}

		DebugLog.warn("Renderer: should never get here! cellID = " + cellIdToMark);
	}

	/**
	 * Fixed GL state for the whole session, ending with a perspective built from defaultFov and
	 * the current viewport aspect. Later rebuilds use fieldOfView instead.
	 */
	public void setupGLState() {
		gl.frontFace(GL.GL_CCW);
		gl.enable(GL.GL_DEPTH_TEST);
		gl.shadeModel(GL.GL_SMOOTH);
		gl.blendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.texEnv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);
		gl.depthFunc(GL.GL_LESS);
		gl.disable(2896);
		gl.disable(GL.GL_DITHER);

		// Point size attenuation is set only when the extension is reported.
		if(gl.isExtensionSupported("GL_EXT_point_parameters")){
			DebugLog.debugPrint(
								"Renderer: GL_EXT_point_parameters extension supported on this card.");
			float quadratic[] =  { 0.0f, 0.2f, 0.0f };
			gl.pointParameterEXT(33065, quadratic );
			gl.pointParameterEXT(33064, 10 );
		}

		gl.enable(2832);
		gl.hint(GL.GL_PERSPECTIVE_CORRECTION_HINT, GL.GL_NICEST);

		gl.disable(GL.GL_POLYGON_SMOOTH);

		gl.clearColor(clearColor[0], clearColor[1],
			clearColor[2], 0.0f);

		gl.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);

		gl.matrixMode(GL.GL_PROJECTION);
		gl.loadIdentity();

		DebugLog.debugPrint("Renderer: Frustum size = "+canvasWidth+":"+canvasHeight );

		DebugLog.debugPrint("Renderer: Window size = "+gl.getWindowWidth()+":"+gl.getWindowHeight());

		double aspectRatio = (float) viewport[2]/(float) viewport[3];

		gl.perspective(defaultFov, aspectRatio, nearClipDistance, farClipDistance);
		gl.matrixMode(GL.GL_MODELVIEW);

		gl.polygonMode(GL.GL_FRONT,GL.GL_FILL);
		DebugLog.debugPrint("Renderer[setViewFrustum]: Done");
	}

	/**
	 * Only acts when paused and the thread exists. The interrupt cuts short the 95 ms sleep in
	 * run().
	 */
	public void requestRender() {
		if(!renderActive && renderThread != null) {
			DebugLog.debugPrint("Renderer: Starting renderer ");
			renderActive = true;
			renderThread.interrupt();
		}
	}

	public void stopRender() {
		renderActive = false;
	}

	public void setMouseGrab(boolean state) {
		mouseGrab = state;
		inputManager.setMouseGrab(mouseGrab);
	}

	public boolean isMirroring() {
		return mouseGrab;
	}

	/**
	 * Type 0 queues an entity for skin setup, type 2 installs a new player and asks for view
	 * setup, and type 3 switches locale. Other types and non-entity events are ignored.
	 */
	public void handleEvent(EventObject object) {
		if (!(object instanceof ClientEntityEvent)) {
			return;
		}
		ClientEntityEvent event = (ClientEntityEvent)object;
		Entity body = event.getEntity();

		switch (event.getType()) {
			case 0:
				// The player's own add event is ignored; it is set up through type 2 instead.
				if(lastEntityId == body.getEntityID()) {
					return;
				}
				pendingEntities.addElement(body);
				needsRedraw = true;
				break;

			case 2:
				lastEntityId = body.getEntityID();
				player = (PlayerMind)body;
				if(player == null)
				Log.logFatalAndExit("Renderer - player is null");
				Log.logInfo("New Player added "+player.getEntityName());
				player.getPosition(playerPosition);
				player.getRotation(playerRotation);
				viewsNeedInit = true;
				needsRedraw = true;
				break;

			case 3:
				setLocaleBody((LocaleBody) body);
				break;

			default:
				break;
		}
	}

	/**
	 * Marks the locale as loading and uncaps the frame rate. applyStateChanges does the heavy
	 * loading on the next frame. Far clip becomes the bounding-box diagonal; for example, a
	 * 3000×4000×0 box gives 5000.
	 */
	public void setLocaleBody(LocaleBody entity) {
		localeLoaded = false;
		locale = entity;
		if (locale != null) {
			locale.setSkinManager(this.clientServer.getSkinManager());
		}
		setFrameRate(0);
		localeData = entity.getLocaleData();
		localeLoadPending = true;
		needsRedraw = true;
		setShadersLoaded(false);
		renderDebug.setLocale(entity, localeData);
		inputManager.setEnabled(false);
		inputManager.setLocale(entity);
		visibleCellIds = new int[localeData.cellList.length];

		int[] imax = new int[3];
		locale.getBoundingBox(imax);

		farClipDistance = Math.sqrt(imax[0] * imax[0] + imax[1] * imax[1] + imax[2] * imax[2]);
	}

	/**
	 * Scripts stop now; the loop calls setNewLocale and turns scripts back on at its next pass.
	 */
	public void requestReset() {
		setScriptsEnabled(false);
		restartPending = true;
	}

	/**
	 * Tears down locale state in all helpers and drops the locale, its data and its cell loader.
	 * Frame listeners stay enabled only when moving to a new locale. A full exit (false) also
	 * restores player POV, widescreen off, input on, and drops the combat manager.
	 */
	public void unloadLocaleState(boolean toNewLocale) {
		for (int i = 0; i < frameListeners.size(); ++i) {
			((FrameListener) frameListeners.elementAt(i)).setEnabled(
				toNewLocale);
		}

		if (clientServer.isSkinLoaded()) {
			getCombatManagerLazy().getProjectileManager().setLocaleBody(null);
			locale.setProjectileManager(null);
		}

		locale.unloadLocale(toNewLocale);
		cellLoader.unload();

		textureManager.deleteTexturesByFlag(1);
		geometryRenderer.unloadLocale();

		localeLoaded = false;
		setShadersLoaded(false);
		clientRenderer.reset();
		particleManager.unloadLocale(toNewLocale);
		renderDebug.unloadLocale();
		entityRenderer.clearRenderLists(toNewLocale);
		inputManager.unloadLocale();
		playerRenderer.setActive(toNewLocale);

		locale = null;
		localeData = null;
		cellLoader = null;

		if (!toNewLocale) {
			// Reset to defaults
			usePlayerPov = true;
			cameraEntity = null;
			setWidescreen(false);
			inputEnabled = true;
			combatManager = null;
		}
	}

	public boolean isInitialized() {
		if (renderThread == null) {
			return false;
		}
		return true;
	}

	public void resetHistoryIndex() {
		historyIndex = -1;
	}

	/**
	 * Moves a repeated message to the front rather than keeping two copies. Beyond MAX_RECENT, the
	 * oldest is dropped.
	 */
	public void addRecentMessage(String message) {
		removeRecentMessage(message);
		recentMessages.insertElementAt(message, 0);
		if (recentMessages.size() > MAX_RECENT) {
			recentMessages.remove(MAX_RECENT);
		}
	}


	/**
	 * Each call steps one message older. After the oldest, one call returns null and resets, so
	 * the next returns the newest again. With 3 messages: 0, 1, 2, then null.
	 */
	public String previousMessage() {
		String previous = null;
		if (!recentMessages.isEmpty()) {
			historyIndex++;
			if (historyIndex < recentMessages.size()) {
				previous = (String)recentMessages.elementAt(historyIndex);
			} else if (historyIndex >= recentMessages.size()) {
				resetHistoryIndex();
			}
		}
		return previous;
	}

	private void removeRecentMessage(String message) {
		for (int i = 0; i < recentMessages.size(); ++i) {
			if (((String)recentMessages.elementAt(i)).equals(message)) {
				recentMessages.remove(i);
				break;
			}
		}
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	public FontRenderer getFontRenderer() {
		return fontRenderer;
	}

	public void onResize(int newWidth, int newHeight) {
		DebugLog.debugPrint("Renderer: Window resized");
	}

	/**
	 * Takes the new canvas size and keeps the current letterbox offset. The loop rebuilds the
	 * projection. A paused renderer is woken and its default sounds unmuted.
	 */
	public void windowResized() {
		canvasWidth = gl.getCanvasWidth();
		canvasHeight = gl.getCanvasHeight();
		viewport[0] = 0;
		viewport[1] = widescreenOffset;
		viewport[2] = canvasWidth;
		viewport[3] = canvasHeight - 2 * widescreenOffset;
		DebugLog.printLine("Renderer resized event"+canvasWidth+"x"+canvasHeight);
		synchronized(viewportLock) { viewportDirty = true; }
		needsRedraw = true;
		if (!renderActive) {
			requestRender();
			mediaManager.silenceSoundType(false, MediaManager.TYPE_DEFAULT);
		}
	}

	public void windowClosing() {
		clientServer.stopAnimations();
	}

	/**
	 * Frees textures and fonts and destroys the GL context.
	 */
	public void dispose() {
		textureManager.clearAll();
		fontRenderer.unloadFonts();
		fontRenderer = null;
		gl.finish();
		gl.deleteContext();
	}

	/**
	 * Minimizing caps the loop at 5 frames per second (200 ms) and silences sounds. Restoring
	 * uncaps it, resets keys and restores the locale and skins.
	 */
	public void windowMinimized() {
		DebugLog.printLine("Renderer: window minimized");
		setFrameRate(5);
		if (mediaManager.isSuspended()) {
			mediaManager.silenceSoundType(true , MediaManager.TYPE_PERMANENT);
		} else {
			mediaManager.silenceSoundType(true, MediaManager.TYPE_DEFAULT);
		}
	}

	public void windowRestored() {
		DebugLog.printLine("Renderer: window restored");
		if (mediaManager.isSuspended()) {
			mediaManager.silenceSoundType(false , MediaManager.TYPE_PERMANENT);
		} else {
			mediaManager.silenceSoundType(false, MediaManager.TYPE_DEFAULT);
		}
		inputManager.getKeyMap().reset();
		setFrameRate(0);

		if (locale != null) {
			locale.restore();
		}

		if (clientServer.getSkinManager() != null) {
			clientServer.getSkinManager().restore();
		}
	}

	public boolean getTextureSizeByName(String textureName, int[] i) {
		return gl.getTextureSize(textureName, i, textureManager.getTextureScale());
	}

	public boolean getTextureSizeById(int textureId, int[] i) {
		String texName = textureManager.getTextureName(textureId);
		return gl.getTextureSize(texName, i, textureManager.getTextureScale());
	}

	public String getTextureNameById(int textureId) {
		return textureManager.getTextureName(textureId);
	}

	/**
	 * Also makes the mode the one reapplyViewMode goes back to.
	 */
	public void setViewModeWithOption(int viewMode, boolean fade) {
		setViewMode(viewMode, fade);
		defaultViewMode = viewMode;
	}

	public void reapplyViewMode(boolean fade) {
		setViewMode(defaultViewMode, fade);
	}

	public boolean requestViewMode(int viewMode) {
		return setViewMode(viewMode, true);
	}

	/**
	 * Starts a change of view. Going from the eye view to isometric is refused while zoomed, that
	 * is, while the current FOV is not the default. STATE_FIRST switches at once. The blended
	 * modes start a timed transition that captures a start orientation in quatA. Without a player,
	 * only the target is recorded. The method returns true in every other case.
	 */
	public boolean setViewMode(int viewMode, boolean fade) {
		if (currentViewMode == STATE_SECOND + 1 && viewMode == STATE_SECOND) {
			if (getCurrentFieldOfView() != getFieldOfView()) {
				return false;
			}
		}

		switch (viewMode) {
			case STATE_FIRST:
				previousViewMode = currentViewMode;
				targetViewMode = viewMode;
				currentViewMode = viewMode;
				viewTransitioning = false;
				transitionStart = getRenderTime();
				clientRenderer.setViewMode(currentViewMode);
				break;

			case STATE_SECOND:
				// Asking again for the mode already targeted changes nothing.
				if (targetViewMode == viewMode) {
					return true;
				}
				targetViewMode = viewMode;

				if (player != null) {
					// Reversing mid-blend swaps currentViewMode and moves transitionStart so the
					// remaining time equals the time already spent. For example, start 1000,
					// duration 500, now 1200 gives start 900, so elapsed becomes 300.
					if (viewTransitioning) {
						currentViewMode = STATE_SECOND + 1;
						transitionStart = 2 * getRenderTime() - transitionStart -
							transitionDuration;
					}
					else {
						transitionStart = getRenderTime();
					}
					if (fade) {
						transitionDuration = 500;
					}
					else {
						transitionDuration = 0;
					}
					viewTransitioning = true;
					player.getRotation(playerRotation);
					quatA.setEulerAngles(playerRotation);

					clientRenderer.setViewMode(targetViewMode);
				}
				break;

			case STATE_SECOND + 1:
				if (targetViewMode == viewMode) {
					return true;
				}
				targetViewMode = viewMode;

				if (player != null) {
					if (viewTransitioning) {
						currentViewMode = STATE_SECOND;
						transitionStart = 2 * getRenderTime() - transitionStart -
							transitionDuration;
					}
					else {
						transitionStart = getRenderTime();
					}
					if (fade) {
						transitionDuration = 500;
					}
					else {
						transitionDuration = 0;
					}
					viewTransitioning = true;
					quatA.setEulerAngles(cameraManager.getLookAngles());
				}
				break;
		}
		return true;
	}

	public final int getTargetViewMode() {
		return targetViewMode;
	}

	/**
	 * Reports isometric while a blend into the eye view is still running, since the camera is
	 * still outside the player then.
	 */
	public final int getEffectiveViewMode() {
		if (currentViewMode == STATE_SECOND + 1 &&
			getRenderTime() - transitionStart < transitionDuration) {
			return STATE_SECOND;
		}
		return currentViewMode;
	}

	public final int getPreviousViewMode() {
		return previousViewMode;
	}

	public void markLocaleReady() {
		localeReady=true;
	}

	public void setShadersLoaded(boolean val) {
		DebugLog.debugPrint("Renderer.setShadersLoaded: "+val);
		shadersLoaded = val;
	}

	/**
	 * Only an actual change marks a redraw.
	 */
	public void setTexturesEnabled(boolean flag) {
		if (texturesEnabled != flag) {
			texturesEnabled = flag;
			needsRedraw = true;
			renderDebug.texturesEnabled = flag;
		}
	}

	public final void toggleStats() {
		statsEnabled = !statsEnabled;
		if (statsEnabled == false) {
			clientRenderer.showStatusText("", false);
			firstFpsReport = true;
			fpsCounter.clear();
		}
	}

	/**
	 * Wireframe also turns textures off, and leaving it turns them back on, whatever
	 * setTexturesEnabled had set.
	 */
	public void setWireframe(boolean flag ) {
		if (wireframe != flag) {
			wireframe = flag;

			renderDebug.wireframe = wireframe;
			cameraManager.keepWireframe = wireframe;
			if (wireframe) {
				texturesEnabled = false;
				renderDebug.texturesEnabled = false;
			}
			else {
				texturesEnabled = true;
				renderDebug.texturesEnabled = true;
			}
			needsRedraw = true;
		}
	}

	/**
	 * Quality 0 disables textures; any other value is passed to the texture manager.
	 */
	public void setTextureQuality(int quality) {
		switch(quality) {
			case 0:
				setTexturesEnabled(false);
				break;
			default:
				textureManager.setTextureQuality(quality);
				break;
		}
	}

	public void setScriptsEnabled(boolean flag) {
		updateScripts = flag;
	}

	public void setEntityRenderingEnabled(boolean flag) {
		entityRenderingEnabled = flag;
	}

	/**
	 * 0 removes the cap. Any other rate sets an integer interval; for example, 30 gives 33 ms and
	 * 5 gives 200 ms.
	 */
	public void setFrameRate(int rate) {
		if (rate == 0) {
			yieldInsteadOfSleep = true;
			return;
		}

		lastFrameTime = currentTime;
		frameIntervalMs = 1000 / rate;
		yieldInsteadOfSleep = false;
	}

	public long getRenderTime() {
		return currentTime;
	}

	public void setFlag2(boolean flag) {
		flag2 = flag;
	}
	
	/**
	 * When RenderApi.supportsApi(14), the "dx7" geometry shader is used whatever the option.
	 * Options 1 and 2 need multitexture; without it they only warn, and the shader is left as it
	 * was.
	 */
	public void setLightmaps(int option) {
		if (RenderApi.supportsApi(14)) {
			setShader("dx7");
			return;
		}

		switch (option) {
			case 0:
				setShader("nol_shader");
				break;
			case 1:
				if (geometryRenderer.isMultitextureEnabled()) {
					setShader("shader");
				} else {
					DebugLog.warn("Renderer[setLightmaps]: no 3d multitexture available");
				}
				break;
			case 2:
				if( geometryRenderer.isMultitextureEnabled() )
					setShader("lightmap");
				else
					DebugLog.warn("Renderer[setLightmaps]: must have 3d multitexture available to display lightmaps");
				break;
		}
	}

	public void setShader( String s ) {
		geometryRenderer.setGeometryRenderer(s);
	}


	public void setCellFlag(boolean enable, byte type) {
		renderDebug.setCellFlag(enable, type);
	}

	public void setOverlayFlag(int type, boolean enable, TerrainSource client) {
		renderDebug.setOverlayFlag(type, enable, client);
	}

	public void setCellFlags(boolean collision, boolean navigation) {
		renderDebug.setCellFlags(collision, navigation);
	}

	/**
	 * OPTION_1 to OPTION_3 set the geometry render mode to the option's own value; the others
	 * switch the flag-driven parts. Unknown options are ignored.
	 */
	public void setRenderOption(int option, boolean flag) {
		switch (option) {
			case OPTION_1:
			case OPTION_2:
			case OPTION_3:
				geometryRenderer.renderMode = option;
				break;
			case OPTION_4:
				skyEnabled = flag;
				break;
			case OPTION_5:
				geometryRenderer.alphaPass = flag;
				break;
			case OPTION_6:
				geometryRenderer.opaquePass = flag;
				break;
			case OPTION_7:
				extraFlag = flag;
				break;
			case OPTION_8:
				shaderManager.setClipping(flag);
				break;
			case OPTION_9:
				entityEffectsEnabled = flag;
				break;
			case OPTION_10:
				playerRenderer.setHighlighted(flag);
				break;
			case OPTION_11:
				playerRenderer.setSelected(flag);
				break;
			case OPTION_12:
				entityRenderer.setShowWizardNames(flag);
				break;
		}
	}

	public void setFlagBits( long flag, boolean enable) {
		renderDebug.setFlagBits(flag, enable);
	}

	/**
	 * The reload runs in applyStateChanges, and only once a locale exists.
	 */
	public void requestShaderReload() {
		shadersReloadPending = true;
		needsRedraw = true;
	}

	public void onWindowHidden() {}
	public void onWindowShown() {}

	public Shader getShader(int id) {
		return null;
	}

	public void setExternalCamera(float[] pos, float[] rotation) {
		externalCameraPos[0] = pos[0];
		externalCameraPos[1] = pos[1];
		externalCameraPos[2] = pos[2];
		// Only the yaw of the rotation is copied.
		externalCameraRot[1] = rotation[1];
	}

	/**
	 * Defines current field of view in angle.
	 */
	public final void setFieldOfView(short fov) {
		// The projection is not touched here. The loop rebuilds it through viewportDirty, and only
		// when a view exists. renderScale becomes defaultFov / fov.
		fieldOfView = fov;
		setRenderScale((float)defaultFov / fieldOfView);
		if (activeCamera != null) {
			activeCamera.updateTransform(true);
			synchronized(viewportLock) { viewportDirty = true; }
		}
	}

	/**
	 * Rebuilds the projection at once on the render thread. renderCamera uses it to swap a view's
	 * field of view in and back out within one frame.
	 */
	private final void applyFieldOfView(short fov) {
		fieldOfView = fov;
		setRenderScale((float)defaultFov / fieldOfView);
		gl.matrixMode(GL.GL_PROJECTION);
		gl.loadIdentity();
		double ar = (float)viewport[2] / (float)viewport[3];
		gl.perspective(fieldOfView, ar, nearClipDistance,
			farClipDistance);
		gl.matrixMode(GL.GL_MODELVIEW);
	}

	public final void setNearClip(double value) {
		nearClipDistance = value;
		synchronized(viewportLock) { viewportDirty = true; }
	}

	public final double getNearClip() {
		return nearClipDistance;
	}

	/**
	 * Reapplies the current viewport and a perspective with the current fieldOfView and clip
	 * distances.
	 */
	private final void clearLoadingState() {
		gl.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
		
		gl.matrixMode(GL.GL_PROJECTION);
		gl.loadIdentity();
		double ar = (float)viewport[2] / (float)viewport[3];
		gl.perspective(fieldOfView, ar, nearClipDistance,
			farClipDistance);
		gl.matrixMode(GL.GL_MODELVIEW);
	}
	
	/**
	 * Retrieves default field of view
	 */
	public final short getFieldOfView() {
		// Returns the default field of view; the zoomed value comes from getCurrentFieldOfView.
		return defaultFov;
	}
	
	/**
	 * Updates the shared default and applies it as the current field of view.
	 */
	public final void setDefaultFov(short fov) {
		defaultFov = fov;
		setFieldOfView(fov);
	}

	public final short getCurrentFieldOfView() {
		return fieldOfView;
	}

	public final void reapplyFov() {
		setFieldOfView(defaultFov);
	}

	public final float getRenderScale() {
		return renderScale;
	}

	public final void setRenderScale(float scale) {
		renderScale = scale;
	}
	
	public void setMultitexture(boolean enabled) {
		geometryRenderer.setMultitextureEnabled(enabled);
	}
	
	public void setInterpolation(boolean enabled) {
		entityRenderer.setInterpolation(enabled);
	}

	public void setEntityWireframe(boolean enabled) {
		entityRenderer.setWireframe(enabled);
	}
	
	public void setLodAndBones(boolean enabled) {
		entityRenderer.setShowBones(enabled);
		lodUpdater.setLodEnabled(enabled);
	}
	
	public void setLodScale(float scale) {
		entityRenderer.getSkinRenderer().setLodFactor(scale);
		lodUpdater.setLodScale(scale);
	}

	public void setSoundRangeMultiplier(float distanceMultiplier) {
		renderSound.setSoundRangeMultiplier(distanceMultiplier);
	}

	public void resetInputs() {
		inputManager.resetMovement();
		clientRenderer.cancelZoom();
		playerRenderer.resetState();
	}

	public boolean bindAction(InputEvent target, int event) {
		return inputManager.bindAction(target, event);
	}

	public boolean unbindAction(InputEvent target, int event) {
		return inputManager.unbindAction(target, event);
	}

	public boolean setGuiHandler(GuiKeyHandler handler) {
		inputManager.setGuiHandler(handler);
		return true;
	}

	public void setMouseSensitivity(float sensitivity) {
		inputManager.setSensitivity(sensitivity);
	}

	/**
	 * Mode 0 is the geometry polygon count, 1 the skin mode from the entity renderer, and 2 the
	 * alpha face count. Any other mode warns and returns -1.
	 */
	public final int getTriangleCount(int mode) {
		switch(mode) {
			case 0:
				return geometryRenderer.polyCount;
			case 1:
				return entityRenderer.getSkinMode();
			case 2:
				return geometryRenderer.alphaFaceCount;
		}
		DebugLog.warn("Renderer: Unknown triangle request type = "
			+ mode);
		return -1;
	}
	
	private final void printVectorDebug(String prefix, int[] elements) {
		System.out.println("Vector : " + prefix);
		System.out.println(
			"0: " + elements[0] + "  1: " + elements[1] + "  2: " + elements[2]);
	}

	/**
	 * Three oscillators with different start phases (now, now / 2, now / 3), rising frequencies
	 * and random amplitudes, so their sum does not repeat quickly.
	 */
	protected void initTimers(long now) {
		oscillators[0] = new Oscillator(now, now, 0.13f);
		oscillators[1] = new Oscillator(now, now / 2, 0.23f);
		oscillators[2] = new Oscillator(now, now / 3, 0.43f);

		oscillators[0].setFrequency(0.6f);
		oscillators[1].setFrequency(1.0f);
		oscillators[2].setFrequency(2.0f);

		oscillators[0].setRandomAmplitude(5);
		oscillators[1].setRandomAmplitude(3);
		oscillators[2].setRandomAmplitude(3);
	}

	/**
	 * Moves the current modelview by the three oscillator values times intensity, which shakes the
	 * camera; no colour is changed.
	 */
	public void setBrightness(float intensity) {
		oscillators[0].update(currentTime);
		oscillators[1].update(currentTime);
		oscillators[2].update(currentTime);
		gl.translate(oscillators[0].getValue() * intensity,
			oscillators[1].getValue() * intensity,
			oscillators[2].getValue() * intensity);
	}

	public SkinManager getSkinManager() {
		return clientServer.getSkinManager();
	}

	public ParticleManager getParticleManager() {
		return particleManager;
	}

	public InputManager getInputManager() {
		return inputManager;
	}

        public String listenerName() {
                return this.getClass().getName() + '@' + Integer.toHexString(this.hashCode());
        }

	/**
	 * Target state 65 or 113 uncaps the frame rate and 81 caps it at 10. 88 queues a move to 89.
	 * 89 sends the visibility byte, applies queued state and readies media. 97 completes login on
	 * the locale. Other targets are only logged.
	 */
	public void handleStateTransition(Short ToState, Short FromState, Object o) {
		switch ((short)ToState) {
			case 65:
			case 113:
				setFrameRate(0);
				break;

			case 81:
				setFrameRate(10);
				break;

			case 88: {
				stateMachine.pendTransition(ProtocolCodes.codeBox89, null);
				break;
			}
			case 89: {
				clientServerInstance.sendControlByte(clientServerInstance.getNetworkVisibility());
				applyStateChanges();
				mediaManager.onReady();
				break;
			}
			case 97: {
				locale.loggedIn();
				break;
			}
			default:
				Log.logInfo("Renderer.handleTransitions(): transition occured that handler "
							+"was unprepared for: " + "oldState=" +stateMachine.getStateName(FromState)+" to "+"newState=" + stateMachine.getStateName(ToState));
				break;
		}
	}

	public void setRenderModeValue(int mode) {
		renderMode = mode;
	}

	public int getRenderModeValue() {
		return renderMode;
	}

	/**
	 * Mirrors need at least 4 stencil bits, 32-bit colour and the enableMirroring property. When
	 * they are off, mirrorActive is cleared too, so the clear mask goes back to the normal one.
	 */
	public void updateMirrorState() {
		mirroringEnabled =
			(stencilBits >= 4 && colorBits == 32) &&
			PropertiesManager.getBooleanProperty("client","enableMirroring");
		if (!mirroringEnabled) {
			mirrorActive = false;
		}
	}

	public void setMirrorActive(boolean flag) {
		mirrorActive = flag;
	}

	private void createWindowSettings() {
		windowSettings = new XmlLoader(MediaLocation.getMediaDir()+"/gui/windowSettings.xml");
	}

	/**
	 * Strips the extension from the configured icon path. For example, icons/app.png becomes
	 * mediaDir/icons/app.
	 */
	private String getWindowIconPath() {
		String path = MediaLocation.getMediaDir() + "/" +
			windowSettings.getAttribute2("icon", "path");
		int dot = path.lastIndexOf('.');
		if( dot != -1)
			path = path.substring(0, dot);

		return path;
	}

	public ClientScriptController getClientProperties( ) {
		return this.scriptController;
	}

	private String getWindowTitle() {
		return scriptController.getMessage("WINDOW_TITLE");
	}

	/**
	 * Draws the four splash images in a unit-square ortho projection, with depth test off, and
	 * restores the projection afterwards.
	 */
	private void drawSplashScreen() {
		gl.matrixMode(GL.GL_PROJECTION);
		gl.disable(GL.GL_DEPTH_TEST);
		gl.pushMatrix();
		gl.loadIdentity();
		gl.ortho2D(0, 1, 0, 1);

		gl.enable(GL.GL_TEXTURE_2D);

		drawSplashQuad("splashTopLeft");
		drawSplashQuad("splashTopRight");
		drawSplashQuad("splashBottomLeft");
		drawSplashQuad("splashBottomRight");

		gl.popMatrix();
		gl.matrixMode(GL.GL_MODELVIEW);
		gl.enable(GL.GL_DEPTH_TEST);
	}

	private void drawSplashQuad(String propName) {
		float[] floatList = new float[4];

		// Fetch the texture and the location/size from the xml
		String imageKey = windowSettings.getAttribute2(propName, "texture");
		// The XML holds a message key, and the client message table turns it into the image path.
		String imagePath = getClientProperties().getMessage(imageKey);
		String splashParameters =
			windowSettings.getAttribute2(propName, "location");
		// The location is "x,y,w,h" in unit-square space with y up. For example, "0,0.5,0.5,0.5"
		// fills the upper-left quarter.
		parseFloatList(splashParameters, floatList);

		int texId = textureManager.lookupInt(imagePath, 33);
		gl.bindTexture(GL.GL_TEXTURE_2D, texId);

		gl.begin(GL.GL_QUADS);

		gl.texCoord(0, 0);
		gl.vertex(floatList[0], floatList[1], 0.0f);
		gl.texCoord(1, 0);
		gl.vertex(floatList[0] + floatList[2], floatList[1], 0.0f);
		gl.texCoord(1, 1);
		gl.vertex(floatList[0] + floatList[2], floatList[1] + floatList[3],
			0.0f);
		gl.texCoord(0, 1);
		gl.vertex(floatList[0], floatList[1] + floatList[3], 0.0f);

		gl.end();
	}

	/**
	 * Parses comma-separated floats into list in order. The array needs a slot for every token,
	 * and missing tokens leave slots as they were.
	 */
	private void parseFloatList(String listing, float[] list) {
		StringTokenizer tokens = new StringTokenizer(listing, ",");
		int index = 0;
		while (tokens.hasMoreElements()) {
			list[index] = Float.parseFloat(tokens.nextToken());
			++index;
		}
	}

	public DmglWindow getWindow() {
		return gl;
	}

	/**
	 * Routes the prompt to whichever backend the renderer created. Before any renderer exists, a
	 * throwaway OpenGL window object shows it.
	 */
	public static void showNativePrompt( String title, String text ) {
		if( instance != null ) {
			if( instance.gl instanceof DmglWindowDX7 )
				((DmglWindowDX7)instance.gl).displayNativePrompt( title, text );
			else if( instance.gl instanceof DmglWindowDX8 )
				((DmglWindowDX8)instance.gl).displayNativePrompt( title, text );
			else if( instance.gl instanceof DmglWindowDX9 )
				((DmglWindowDX9)instance.gl).displayNativePrompt( title, text );
			else if( instance.gl instanceof DmglWindowOGL )
				((DmglWindowOGL)instance.gl).displayNativePrompt( title, text );
		} else {
			new DmglWindowOGL("OpenGL", null).displayNativePrompt( title, text );
		}
	}

	public void setSurveillanceCamera(int textureId, Entity surveillance,
		int[] imageSize, long imageInterval) {
		surveillanceTextureId = textureId;
		surveillanceEntity = surveillance;
		// Copies width and height so later changes to the caller's array have no effect.
		surveillanceViewport = new int[2];
		surveillanceViewport[0] = imageSize[0];
		surveillanceViewport[1] = imageSize[1];
		surveillanceInterval = imageInterval;
	}

	public void setSurveillanceActive(boolean active) {
		surveillanceActive = active;
	}

	/**
	 * Renders the surveillance view into its texture when active and the entity's condition is 0.
	 * Surveillance bodies follow their own image timer and FOV; other entities render at most once
	 * per surveillanceInterval ms. The copy is RGB, and the entity is added to mirrorEntities so
	 * monitors skip it this frame.
	 */
	private void updateIsoCameraView() {
		if (surveillanceActive &&
			surveillanceEntity != null &&
			surveillanceEntity.getCondition() == 0) {
			RenderState rs = getOrCreateCamera(surveillanceEntity);

			if (surveillanceEntity.isType(33554432)) {
				SurveillanceCameraBody scb =
					(SurveillanceCameraBody)surveillanceEntity;
				if (!scb.isTimeForNewImage()) {
					return;
				}
				rs.setRenderLayer(scb.getFOV());
			}
			else {
				if (currentTime - lastSurveillanceTime < surveillanceInterval) {
					return;
				}
				lastSurveillanceTime = currentTime;
			}

			surveillanceEntity.getPosition(positionScratch);
			surveillanceEntity.getRotation(rotationScratch);
			if (surveillanceEntity.isType(5)) {
				positionScratch[1] += surveillanceEntity.getEyeLevel(true);
			}
			rs.setPosition(positionScratch);
			rs.setRotation(rotationScratch);

			if (!RenderApi.supportsApi(2)) {
				gl.viewport(0, 0, surveillanceViewport[0],
					surveillanceViewport[1]);
			}
			else {
				gl.viewport(0, 0, canvasWidth, canvasHeight);
			}
			gl.pushMatrix();
			gl.loadIdentity();
			gl.rotate(rotationScratch[2], 0, 0, 1);
			gl.rotate(rotationScratch[0], 1, 0, 0);
			gl.rotate(-rotationScratch[1] + 180.0f, 0, 1, 0);
			gl.translate(-positionScratch[0], -positionScratch[1], -
				positionScratch[2]);
			particleManager.setVisibleCell(surveillanceEntity.getCellID());
			renderCamera(rs, null, false, true);
			particleManager.refreshVisibility();
			gl.popMatrix();
			gl.bindTexture(GL.GL_TEXTURE_2D, surveillanceTextureId);
			gl.copyTexImage(GL.GL_TEXTURE_2D, 0, GL.GL_RGB , 0, 0,
				surveillanceViewport[0], surveillanceViewport[1], 0);
			gl.clear(16640);
			gl.viewport(viewport[0], viewport[1], viewport[2],
				viewport[3]);
			mirrorEntities.addElement(surveillanceEntity);
		}
	}

	public boolean isPlayerPov() {
		return usePlayerPov;
	}

	/**
	 * Ignored until setCameraEntity has supplied an entity, so player POV cannot be turned off
	 * without one.
	 */
	public void setUsePlayerPov(boolean active) {
		if (cameraEntity != null) {
			usePlayerPov = active;
		}
	}

	/**
	 * Activates the external camera's view with only pitch and yaw applied to the matrix. Type-5
	 * entities are lifted to eye level, and the position is kept for the sky offset.
	 */
	private void updatePlayerCamera() {
		RenderState rs = getOrCreateCamera(cameraEntity);
		if (rs.getEntity().getBody() instanceof ExternalCameraBody) {
			rs.setRenderLayer(((ExternalCameraBody)rs.getEntity()).getFOV());
		}
		activeCamera = rs;
		cameraEntity.getPosition(externalCameraPos);
		cameraEntity.getRotation(externalCameraRot);
		if (cameraEntity.isType(5)) {
			externalCameraPos[1] = externalCameraPos[1] + cameraEntity.
				getEyeLevel(true);
		}
		gl.rotate(externalCameraRot[0], 1.0f, 0.0f, 0.0f);
		gl.rotate(-externalCameraRot[1] + 180.0f, 0.0f, 1.0f, 0.0f);
		gl.translate( -externalCameraPos[0], -externalCameraPos[1],
			-externalCameraPos[2]);
		rs.setPosition(externalCameraPos);
		rs.setRotation(externalCameraRot);
	}

	public void setCameraEntity(Entity cameraEntity) {
		this.cameraEntity = cameraEntity;
	}

	public static final Renderer3 getInstance() {
		return instance;
	}

	public final RenderSound getRenderSound() {
		return renderSound;
	}

	public final EntityRenderer getEntityRenderer() {
		return entityRenderer;
	}

	/**
	 * Duplicates are ignored; the loop calls controllerUpdate on each registered player every
	 * frame.
	 */
	public final void addSound(SoundPlayer sound) {
		if (audioListeners.contains(sound)) {
			return;
		}
		audioListeners.add(sound);
	}

	public final void removeSound(SoundPlayer sound) {
		audioListeners.remove(sound);
	}

	public void setInputEnabled(boolean enabled) {
		inputEnabled = enabled;
		if (!inputEnabled) {
		   inputManager.drainKeys();
		 }
	}

	public boolean isPlayerPovEnabled() {
		return inputEnabled;
	}

	/**
	 * Duplicates are ignored. The window is returned so the listener can draw with it.
	 */
	public final DmglWindow addFrameListener(FrameListener listener) {
		if (frameListeners.contains(listener) == false) {
			frameListeners.add(listener);
		}
		return gl;
	}

	public final void removeFrameListener(FrameListener listener) {
		frameListeners.remove(listener);
	}

	public final void setSceneFlag(boolean flag) {
		sceneFlag = flag;
	}

	public final boolean isSceneFlag() {
		return sceneFlag;
	}

	/**
	 * The controller gets the exact float; cameraRange keeps the truncated int.
	 */
	public void setCameraDistance(float distance) {
		cameraRange = (int)distance;
		cameraManager.setHorizontalOffset(distance);
	}

	public void setCameraMode(int mode) {
		cameraManager.setEyeLevel(mode);
	}

	public void setFixedCameraDistance(float distance) {
		cameraManager.setFixedDistance(distance);
	}

	public void resetCamera() {
		cameraManager.resetDistanceOverride();
	}

	public void setCameraCollision(boolean collide) {
		cameraManager.setCollisionEnabled(collide);
	}

	public void setMouseMoveEnabled(boolean enabled) {
		inputManager.setMouseMoveEnabled(enabled);
	}

	public void setFontText(String path) {
		if(fontRenderer != null)
			fontRenderer.trySetDefaultFont(path);
	}

	public void getViewportInto(int[] dest) {
		dest[0] = viewport[0];
		dest[1] = viewport[1];
		dest[2] = viewport[2];
		dest[3] = viewport[3];
	}

	public void getCameraPosition(float[] dest) {
		cameraManager.getCameraPosition(dest);
	}

	public boolean isPlayerRendererReady() {
		return playerRenderer.isReady();
	}

	public void setIsoCameraReference(Entity reference) {
		((RenderState)cameraViews.get("VIEW_ISOMETRIC")).setEntity(reference);
		// Only valid once applyStateChanges has built the isometric view; before that the lookup
		// returns null.
		DebugLog.debugPrint("\tRenderer - setIsoCameraReferenceEntity -" +
			" reference entity is now: " +reference.getEntityName()+
			" usePlayerPOV: " + usePlayerPov);
	}

	/**
	 * On JVM exit, it sets shutdownRequested for the render loop and waits up to 50 × 50 ms for
	 * the window to report uninitialized, returning early once it does.
	 */
	public static class ShutdownHook extends Thread {
		private final Renderer3 renderer;

		public ShutdownHook(Renderer3 renderer) {
			this.renderer = renderer;
		}

		public void run() {
			if(renderer.gl.isInitialized()) {
				DebugLog.debugPrint("DmglShutdown: running shutdown hook");
				renderer.shutdownRequested = true;
				for (int counter = 0; counter < 50; counter++) {
					try {
						Thread.sleep(50);
						if(!renderer.gl.isInitialized())
							return;
					} catch (Exception e) {}
				}
			} else {
				DebugLog.debugPrint("DmglShutdown: not running shutdown hook (gl.initialized is false)");
			}
		}
	}
}
