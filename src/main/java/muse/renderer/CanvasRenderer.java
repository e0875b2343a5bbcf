/*
 * Builds its whole rendering stack lazily, on the first paint. dmglPaint initialises the native
 * window at the canvas size. Then initRenderer creates the texture manager, text renderer, entity
 * render loop and shader core, applyGlDefaults sets the GL state, and setupScene lets the subclass
 * set up its view. Each later paint reruns setupScene when ResizeListener has flagged a resize,
 * refreshes the clocks and calls the subclass's renderFrame. The paint-enabled and paused flags
 * are checked before any of this, and dispose releases the stack and detaches all component
 * listeners.
 */
package muse.renderer;

import java.awt.Graphics;
import java.awt.event.ComponentListener;

import muse.client.ResourceBroker;
import muse.jni.dmgl.DmglCanvas;
import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.DmglWindowFactory;
import muse.jni.dmgl.GL;
import muse.texture.RenderApi;
import muse.util.DebugLog;
import muse.util.TimeKeeper;
import muse.util.character.SkinManager;

/**
 * A DmglCanvas that also sets up, and gives access to, the texture manager, render loop
 * and other renderer instances. It can be used inside AWT/Swing containers.
 */
public abstract class CanvasRenderer extends DmglCanvas implements RenderSettings {
    private DmglWindow window;
    private TextureManager textureManager;
    private EntityRenderer renderLoop;
    private RenderState view;
    private RenderGeometry renderContext;
    private SkinManager skinManager;
    private FontRenderer textRenderer;

    /**
     * Package-private so ResizeListener can set it. It starts true, so on the very first paint
     * setupScene runs twice: once during initialisation and once here.
     */
    boolean needsResize = true;
    private boolean initialized=false;
    private boolean paintEnabled = true;
    private boolean paused=false;

    /**
     * The api name picks the geometry renderer: "opengl" in any case selects "shader"; otherwise
     * "dx" is used when supportsApi(14) holds. Any other case throws, after the window has already
     * been created.
     */
    public CanvasRenderer (String api) {
        window = DmglWindowFactory.createDmglWindow (api, null);

        if (api.equalsIgnoreCase ("opengl")) {
            renderContext = new RenderGeometry (window, false);
            renderContext.setGeometryRenderer ("shader");
        } else if (RenderApi.supportsApi (14)) {
            renderContext = new RenderGeometry (window, false);
            renderContext.setGeometryRenderer ("dx");
        } else {
            throw new IllegalStateException ("Rendering api " + api + " is not recognized in CanvasRenderer");
        }
    }
    /**
     * Runs only from the first dmglPaint, after window.init, so every object here is built against
     * an initialised window.
     */
    protected void initRenderer() {
        renderContext.init();
        view = new RenderState (window, "VIEW_ISOMETRIC", null);
        ResourceBroker rb = ResourceBroker.getInstance();

        // Without a shared broker instance, a local one is made for this canvas alone.
        if (rb == null) {
            rb = new ResourceBroker (true, true, -1, "", "en");
        }

        textureManager = new TextureManager (window, rb);

        // The texture manager is initialised before the text renderer and render loop are made,
        // because the render loop is initialised with its shader manager.
        textureManager.init();
        textureManager.setDefaultTexture ("texture/misc/noicon.jpg");

        boolean crowdObjects = false;
        ParticleManager particleManager= new ParticleManager (null,null);

        textRenderer = new FontRenderer (window, textureManager);
        textRenderer.init();
        renderLoop = new EntityRenderer (this, window, textureManager, particleManager, textRenderer, crowdObjects);
        renderLoop.initialize (textureManager.getShaderManager());

        new Shader().coreInitialize (window, textureManager);
        // Added once, since initialisation is guarded by the initialized flag; dispose removes it
        // again.
        addComponentListener (new ResizeListener (this));
    }
    public TextureManager getTextureManager() {return textureManager;}
    public FontRenderer getTextRenderer() {return textRenderer;}
    public EntityRenderer getRenderLoop() {return renderLoop;}

    /**
     * Final, so subclasses draw only through renderFrame and setupScene. The paint-enabled check
     * comes before the paused and initialised checks, so disabling paint deletes the context even
     * on a paused or never-initialised canvas.
     */
    public final void dmglPaint (Graphics g) {
        // Nothing is painted after the context is deleted.
        if (paintEnabled == false) {
            window.deleteContext();
            return;
        }

        if (paused) return;

        if (initialized == false) {
            // The window takes the current canvas width and height; the remaining arguments are
            // fixed.
            window.init (this, getSize().width, getSize().height, 16, false, "/tmp", "window title", 16);
            initRenderer();
            applyGlDefaults();
            setupScene (window);
            initialized = true;
        }

        if (needsResize) {
            setupScene (window);
            needsResize = false;
        }

        // The clocks are refreshed before renderFrame, so every object drawn in this frame sees
        // the same time.
        TimeKeeper.refresh();
        Shader.newFrame();
        renderLoop.setTime (System.currentTimeMillis());
        renderFrame (window);
    }
    public abstract void renderFrame (DmglWindow window);
    public abstract void setupScene (DmglWindow window);
    /**
     * Convenience method for setting up a GL window context (clear buffers and reset color).
     */
    protected void applyGlDefaults() {
        // Clears the colour and depth buffers once, inside its own begin/end frame pair, then sets
        // state for later frames. This includes the source-alpha blend that
        // ShaderLayer.unbindLayer restores after a layer with its own blendfunc.
        window.clearColor (0.267f,0.537f,0.808f,0.7f);
        window.beginFrame();
        window.clear (16640);        // GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT
        window.endFrame();
        window.frontFace (GL.GL_CCW);
        window.enable (GL.GL_DEPTH_TEST);
        window.shadeModel (GL.GL_SMOOTH);
        window.blendFunc (GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        window.texEnv (GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);
        window.depthFunc (GL.GL_LESS);

        window.disable (2896);       // GL_LIGHTING
        window.disable (GL.GL_DITHER);

        if (window.isExtensionSupported ("GL_EXT_point_parameters")) {
            DebugLog.debugPrint ("Renderer: GL_EXT_point_parameters extension supported on this card.");
            float [] attenParam = new float [] { 0f,0.2f,0f };
            window.pointParameterEXT (33065, attenParam);   // GL_DISTANCE_ATTENUATION_EXT
            float fadeThreshold = 10;
            window.pointParameterEXT (33064, fadeThreshold); // GL_POINT_FADE_THRESHOLD_SIZE_EXT
        }

        window.enable (2832);        // GL_POINT_SMOOTH
        window.hint (GL.GL_PERSPECTIVE_CORRECTION_HINT, GL.GL_NICEST);
        window.disable (GL.GL_POLYGON_SMOOTH);
        window.matrixMode (GL.GL_MODELVIEW);
        window.polygonMode (GL.GL_FRONT, GL.GL_FILL);
    }
    /**
     * Enables or disables painting. By default, painting is enabled.
     * @param enabled false to have the GL context deleted whenever the canvas is painted.
     */
    public void setPaintEnabled (boolean enabled) {
        paintEnabled = enabled;
    }
    public boolean isPaintEnabled() {return paintEnabled;}

    public void setPaused (boolean paused) {
        this.paused = paused;
    }
    public boolean isPaused() {return paused;}

    /**
     * Texture data is cleared through the manager before the reference is dropped. The context is
     * then deleted and every component listener removed, not only the ResizeListener.
     */
    public void dispose() {
        textRenderer = null;
        renderLoop = null;
        renderContext = null;
        view = null;
        skinManager = null;

        if (textureManager != null) {
            textureManager.clearAll();
        }

        textureManager = null;
        window.deleteContext();

        ComponentListener [] all = getComponentListeners ();

        for (int n=0;n < all.length;n++) {
            removeComponentListener (all [n]);
        }
    }

    //*************************************************************************
    // RenderSettings interface methods
    //*************************************************************************
    public RenderState getView() {return view;}
    /**
     * Fixed answers: shaders are always reported as supported, getRenderMode is MODE_OPENGL in
     * every case, and setBrightness has no effect.
     */
    public boolean supportsShaders() {return true;}
    public int getRenderMode() {return RenderSettings.MODE_OPENGL;}
    public boolean isFullscreen() {return false;}
    public boolean isDebug() {return false;}
    public void setBrightness (float brightness) {;}

    public DmglWindow getWindow() {return window;}
    static Class componentListenerClass;

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError carrying the same message.
     */
    static Class classLiteral (String x0) {
        try {
            return Class.forName (x0);
        } catch (ClassNotFoundException x1) {
            throw new NoClassDefFoundError (x1.getMessage());
        }
    }
}
