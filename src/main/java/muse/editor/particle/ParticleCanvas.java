/*
 * Renders a live 3D preview of the particle editor's current emitter on an OpenGL canvas, and
 * turns mouse drags and key presses into camera moves. The first paint sets up GL state and
 * display lists. Every later paint checks for GL errors, applies any pending resize, measures fps
 * to scale the emission rate, and re-reads the emitter from the editor. It then handles pending
 * skin, texture and emitter-change requests, and draws particles, axes and an optional sphere
 * before swapping buffers. The editor talks to the canvas only through request methods that set
 * flags, and those flags are acted on during the next paint, so all GL work stays inside the paint
 * path.
 */
package muse.editor.particle;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import jogl.JoglCanvas;

import muse.editor.ui.EntityRenderer;
import muse.editor.ui.SkinManager2;
import muse.editor.ui.TextureManager;
import muse.jni.utility.Utility;
import muse.texture.GlContext;
import muse.texture.RenderApi;
import muse.util.DebugLog;
import muse.util.TimeKeeper;
import muse.util.character.AnimatedSkin;
import muse.util.character.AnimationEngine;
import muse.util.character.Skin;
import muse.util.particle.Emitter;
import muse.util.particle.Particle;
import muse.util.particle.ParticlePool;
import muse.util.particle.ParticleSystem;

/**
 * The constructor registers this canvas as its own mouse, motion and key listener, and adds a
 * resize listener. The WindowListener methods only run if some window adds this object as its
 * listener.
 */
public class ParticleCanvas extends JoglCanvas implements MouseListener, MouseMotionListener, KeyListener, WindowListener, GlContext
{
	// Skin texture loading stuff.
	private SkinManager2		skinManager;
	private EntityRenderer	skinRenderer;
	private TextureManager	textureLoader;
	/**
	 * The skin drawn in character mode. It is null until loadSkin finds one and is set back to
	 * null by clearSkin; while it is null, renderSkins draws nothing.
	 */
	private Skin				skin;

	/**
	 * Created only by loadSkin when the loaded skin is animated. renderSkins and applyAnimation
	 * both check it for null before use.
	 */
	private AnimationEngine animationEngine;
    /**
     * Set by the resize listener and cleared in joglPaint once the viewport and projection have
     * been rebuilt for the new size.
     */
    boolean reshapeNeeded;

    /**
     * Supplies the current emitter on every running frame, and the properties panel used for
     * bursts and animation lists.
     */
    private ParticleEditor particleEditor;

	/**
	 * Holds the per-particle data read by the renderers: particleArray for quads and skins,
	 * colorArray and vertexArray for points and lines. It is sized from the emitter's particle
	 * count.
	 */
	public ParticlePool   particlePool;     // container stuff
	/**
	 * Tracks the emission rate set each frame, the visible count used by point and line drawing,
	 * and the texture index bound for quads.
	 */
	public ParticleSystem particleSystem;

	/**
	 * Replaced with the editor's current emitter at the start of each running frame, so GUI edits
	 * show up without an explicit call.
	 */
	private Emitter emitter;

    /**
     * Result of the getError check made at the top of each frame; a nonzero value deletes the
     * context.
     */
    private int glError = 0;

	// Render surface width and height.
	private int canvasWidth;
	/**
	 * Captured in setupProjection; their ratio is the perspective aspect ratio.
	 */
	private int canvasHeight;

	// Rendering is paused while this is false.
	private boolean running = true;

	// Primitive Modes
	private static final int
		MODE_POINT				= 0,
		MODE_LINE				= 1,
		MODE_POLYGON 			= 2,
		MODE_CHARACTER 		= 3;

	// Skin Modes
	private static final int
		SKIN_MODE_POINT 			=	0,
		SKIN_MODE_LINE 			=	1,
		SKIN_MODE_POLYGON 		= 2;

	// Point distance attenuation.
	private static final float[] pointDistanceAttenuation = {0, 0.2f, 0};

	// Rotation and Translation vars.
	private float[] rotation           = new float[3];
	/**
	 * Scene offset applied before the rotations. resetView sets z to -170, which places the scene
	 * inside the 10 to 13000 depth range of the projection.
	 */
	private float[] translation        = new float[3];
	/**
	 * Units moved per arrow key press, used both for Shift pans in x and y and for plain moves in
	 * z.
	 */
	private final  float translateStep = 5;
	/**
	 * Previous drag position. The pair 0,0 also serves as the marker for no previous position, so
	 * the first drag event only records its position.
	 */
	private int    lastMouseX          = 0;
	private int    lastMouseY          = 0;
	/**
	 * Degrees added per drag event in each direction, however far the mouse actually moved.
	 */
	private float  rotateStep          = 3;

	// FPS counter.
	private boolean fpsReportEnabled = false;
	/**
	 * Frames per second derived from the milliseconds between consecutive paints.
	 */
	private float   fps;

	// Scene setup
	private int axesList;
	/**
	 * RGB only; joglPaint passes 0 as the clear alpha.
	 */
	private float[] clearColor   = {0, 0, 0};
	private boolean showAxes     = true;
	private boolean showSphere   = false;
	private float initialZoom = 10;
	private float zoomStep    = 5;

	private float defaultScale = 1f;

	// FPS listener.
	private StatusBar fpsListener;

	/**
	 * Guards the one-time setup in the first paint, which builds the GL state, camera, display
	 * lists and frame clock.
	 */
	private boolean initialized;
	/**
	 * Set by requestEmitterUpdate and cleared after the next running frame has bound a texture or
	 * loaded a skin for the emitter's mode.
	 */
	private boolean emitterChanged;

	// Quad as two triangles: u, v, colour (packed ARGB), x, y, z per vertex.
	private float[] interleavedQuadsColor =
	{
		0.0f, 0.0f, Float.intBitsToFloat(-1), 0.0f, 0.0f, 0.0f,
		1.0f, 0.0f, Float.intBitsToFloat(-1), 0.0f, 0.0f, 0.0f,
		1.0f, 1.0f, Float.intBitsToFloat(-1), 0.0f, 0.0f, 0.0f,
		0.0f, 0.0f, Float.intBitsToFloat(-1), 0.0f, 0.0f, 0.0f,
		1.0f, 1.0f, Float.intBitsToFloat(-1), 0.0f, 0.0f, 0.0f,
		0.0f, 1.0f, Float.intBitsToFloat(-1), 0.0f, 0.0f, 0.0f
	};

	// Quad as two triangles: x, y, z, colour (packed ARGB), u, v per vertex.
	private float[] interleavedQuads =
	{
		0.0f, 0.0f, 0.0f, Float.intBitsToFloat(-1), 0.0f, 0.0f,
		0.0f, 0.0f, 0.0f, Float.intBitsToFloat(-1), 1.0f, 0.0f,
		0.0f, 0.0f, 0.0f, Float.intBitsToFloat(-1), 1.0f, 1.0f,
		0.0f, 0.0f, 0.0f, Float.intBitsToFloat(-1), 0.0f, 0.0f,
		0.0f, 0.0f, 0.0f, Float.intBitsToFloat(-1), 1.0f, 1.0f,
		0.0f, 0.0f, 0.0f, Float.intBitsToFloat(-1), 0.0f, 1.0f
	};

	/**
	 * Refers to one of the two quad templates rather than to a copy, so renderPolygons writes
	 * straight into that template. The choice between them is made once, from RenderApi.checked.
	 */
	private float[]        interleavedVertices;
	/**
	 * Zero-length index array handed to drawInterleavedElements for every quad.
	 */
	private final  char[]  emptyIndices    = {};
	/**
	 * Millisecond timestamps from Utility.getTime. lastFrameTime and currentTime give the fps,
	 * lastAnimTime throttles skin animation, and lastFpsReport spaces out status bar updates.
	 */
	private long lastFrameTime;
	private long currentTime;
	private long lastAnimTime;
	private long lastFpsReport;

    /**
     * Integer bounding box of particle positions widened by updateBounds. resetParticles and
     * recreateParticleArrays reset it to the origin.
     */
    private int minX,
                maxX,
                minY,
                maxY,
                minZ,
                maxZ;

    public static final int SORT_NONE     = 0;
    public static final int SORT_BY_DEPTH = 1;

	/**
	 * Index 0 holds the list from createSphereFillList and index 1 the list from
	 * createSphereLineList. drawBoundingSphere calls index 1 with the fill colour, then index 0
	 * with the line colour.
	 */
	private int[] sphereLists;
	/**
	 * RGBA; the 0.15 alpha makes the sphere surface mostly see-through.
	 */
	private float[] sphereFillColor = {0.05f, 0.05f, 1f, 0.15f};
	private float[] sphereLineColor = {1f, 1f, 0.1f};
	/**
	 * Set by requestSkinReset and requestTextureReset, and cleared by the work they trigger during
	 * the next running frame. While rendering is paused they stay pending.
	 */
	private boolean skinResetPending = false;
	private boolean textureResetPending = false;

	/**
	 * Set by requestExit. The next paint then deletes the context and ends the process before
	 * doing anything else.
	 */
	private boolean exitRequested = false;

	/**
	 * The editor must already have a current emitter, because its particle count sizes the pool
	 * right away.
	 */
	public ParticleCanvas(ParticleEditor particleEditor, StatusBar fpsListener)
	{
		super();

		// Create the skin handling objects.
		skinManager = new SkinManager2();
		// The texture manager receives this canvas as its GL context, and the entity renderer
		// shares that manager and the skin manager.
		textureLoader = new TextureManager(this);
		skinRenderer = new EntityRenderer(this, textureLoader, skinManager);

		// Select the graphics API.
		RenderApi.setApi(1);

		// Add the listeners for this object.
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		this.addKeyListener(this);

		this.particleEditor = particleEditor;
		this.fpsListener    = fpsListener;

		emitter        = particleEditor.getCurrentEmitter();
		// Created with an empty name and a null second argument. The pool then links the emitter
		// and this system to the particle arrays it builds.
		particleSystem = new ParticleSystem("", null);
		particlePool   = new ParticlePool(emitter, null, null, particleSystem,
			emitter.getNbrParticles());

		// Chooses the vertex layout for quads. renderPolygons tests the same static flag to decide
		// which slots to write, so the two stay in agreement.
		if (RenderApi.checked)
		{
			interleavedVertices = interleavedQuadsColor;
		}
		else
		{
			interleavedVertices = interleavedQuads;
		}

        // Add a listener for window resizing.
        this.addComponentListener(new ComponentAdapter()
        {
			public void componentResized(ComponentEvent e)
			{
                // Only a flag and a repaint are set here; the GL projection itself is rebuilt
                // later inside joglPaint.
                super.componentResized(e);
				reshapeNeeded = true;
				requestRepaint();
			}
		});
	}

	/**
	 * Exit is deferred to the next paint so that deleteContext runs in the paint path just before
	 * System.exit.
	 */
	public void requestExit()
	{
		exitRequested = true;
		requestRepaint();
	}

	public void joglPaint(Graphics g)
	{
		TimeKeeper.refresh();

		// Checked before any setup or drawing, so no GL call follows the context deletion.
		if (exitRequested)
		{
			deleteContext();
			System.exit(0);
		}

		// Get the initial opengl state
		if (!initialized)
		{
			// The order matters: initGL sets state and projection, resetView places the camera,
			// then the axis and sphere display lists are compiled. The frame clock is seeded last,
			// so the first fps reading is measured from the end of setup.
			initGL();
			resetView();
			axesList = createAxesList();

			sphereLists    = new int[2];
			sphereLists[0] = createSphereFillList();
			sphereLists[1] = createSphereLineList();

			lastFrameTime = Utility.getTime();
			initialized   = true;
		}

        try
        {
			// Any error code left by the previous frame's calls deletes the context before it is
			// logged as fatal.
			if ((glError = getError()) != 0)
			{
                // Destroy the context, since it may no longer be usable.
                deleteContext();
				DebugLog.fatal("OpenGL ERROR Code: " + glError);
			}

			// A resize is applied here rather than in the listener, so viewport and projection
			// changes happen while painting.
			if (reshapeNeeded)
			{
				setupProjection();
				reshapeNeeded = false;
			}

			// Set the background colour.
			clearColor(clearColor[0], clearColor[1], clearColor[2], 0);

		    // Calculate fps and adjust particle emission based on fps.
			currentTime = Utility.getTime();
			// For example, 20 ms between paints gives fps = 1000 / 20 = 50 and a rate of 10 / 50 =
			// 0.2, while 40 ms gives 25 fps and a rate of 0.4. If two paints fall in the same
			// millisecond, the float division yields Infinity and the rate becomes 0.
			fps = 1000f / (currentTime - lastFrameTime);
			lastFrameTime = currentTime;

			// Emit particles more often if the fps is lower so that emission rate
			// seems the same regardless of framerate.
			particleSystem.setRate(10 / fps);

			// Send the fps to the status bar every 2 seconds.
			if (fpsReportEnabled && currentTime - lastFpsReport > 2000)
			{
				// Give the listener (StatusBar) the current fps.
				fpsListener.setFpsText(roundToTenth(fps));

				// Update the last fps report time.
				lastFpsReport = currentTime;
			}

			// When paused, nothing is cleared, drawn or swapped, but the fps and emission rate
			// above are still updated on each paint.
			if (running)
			{
				// Continuously sync this render emitter with the emitter selected in
				// the editor gui.
				emitter = particleEditor.getCurrentEmitter();

				// Resets run before the emitter-change work, so a reset requested together with an
				// emitter update reloads in the same frame.
				if (skinResetPending)
				{
					clearSkin();
				}

				if (textureResetPending)
				{
					resetTextureBinding();
				}

				// Determine if we need to update our render options.
				if (emitterChanged)
				{
					// Only polygon and character modes need a resource; point and line modes skip
					// this step. The flag is cleared even when binding or loading fails.
					if (emitter.getMode() == MODE_POLYGON)
					{
						bindEmitterTexture();
					}
					else if (emitter.getMode() == MODE_CHARACTER)
					{
						loadSkin();
					}

					// Don't update again until emitter changes.
					emitterChanged = false;
				}

				// Clear the colour and depth buffers.
				clear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

				// The matching popMatrix comes just before swap, so the camera transform never
				// builds up across frames.
				pushMatrix();

				// Apply the rotation and translation to the scene here so that
				// the object will redraw correctly.  This must be done before
				// the axis is drawn.
				translate(translation[0], translation[1], translation[2]);
				// rotation[1] is a turn about y and rotation[0] a turn about x. renderPolygons
				// applies the negatives in the opposite order to cancel them for billboarding.
				rotate(rotation[1], 0, 1, 0);
				rotate(rotation[0], 1, 0, 0);

				// Update the particle positions.
				particlePool.updateParticles();

				// Render the particles.
				renderParticles();

				//Render the axis list.
				if (showAxes)
				{
					// The axes are drawn after the particles, under the same camera transform.
					callList(axesList);
				}

				//Render the bounding sphere.
				if (showSphere)
				{
					// The sphere geometry has a radius of 100 units.
					drawBoundingSphere(emitter.getSphereRadius() / 100f);
				}

				popMatrix();

				// The buffer swap happens only on running frames; a paused frame leaves the last
				// image on screen.
				swap();

				Thread.yield();
			}

        }
		catch (Exception e)
		{
           // Destroy the context, since it may no longer be usable.
           deleteContext();

		   // Any exception raised during the frame deletes the context before it is logged.
		   DebugLog.fatalWithException("Critical loop error in particle editor ", e);
 		}
	}

	public Dimension getMinimumSize()
	{
		// A zero minimum size lets layouts shrink the canvas completely.
		return new Dimension( 0, 0);
	}

	/**
	 * Compiles the axes once into a display list. Each pair of vertices in GL_LINES makes one
	 * segment. Every axis runs from -20 to 20 with a two-stroke arrowhead at +20, and strokes just
	 * beyond the tip form an X, Y or Z letter shape. X is red, y is green and z is blue, with
	 * texturing off while the lines are drawn. The list id is stored in axesList and also
	 * returned.
	 */
	private int createAxesList()
	{
		axesList = genLists(1);
		newList(axesList, GL_COMPILE);
		disable(GL_TEXTURE_2D);
		begin(GL_LINES);
			// x-axis
			color(1,0,0);
			vertex(-20,0,0);
			vertex(20,0,0);
			vertex(20,0,0);
			vertex(17,1,0);
			vertex(20,0,0);
			vertex(17,-1,0);
			vertex(21, -2, 0);
			vertex(23, 2, 0);
			vertex(21, 2, 0);
			vertex(23, -2, 0);

			// y-axis
			color(0,1,0);
			vertex(0,20,0);
			vertex(0,-20,0);
			vertex(0,20,0);
			vertex(1,17,0);
			vertex(0,20,0);
			vertex(-1,17,0);
			vertex(0,23, 0);
			vertex(-1,25,0);
			vertex(0,23, 0);
			vertex(1,25,0);
			vertex(0,23, 0);
			vertex(0,21,0);

			// z-axis
			color(0,0,1);
			vertex(0,0,20);
			vertex(0,0,-20);
			vertex(0,0,20);
			vertex(0,1,17);
			vertex(0,0,20);
			vertex(0,-1,17);
			vertex(0,-2,21);
			vertex(0,-2,23);
			vertex(0,-2,23);
			vertex(0,2,21);
			vertex(0,2,21);
			vertex(0,2,23);

			// reset the color to white
			color(1, 1, 1);
		end();
		enable (3553);
		endList();
		return axesList;
	}

	/**
	 * Widens the box using coordinates truncated toward zero, then logs the largest side. Because
	 * the box starts at 0, it always contains the origin. For example, a particle at (12.7, -3.2,
	 * 0) gives maxX 12 and minY -3, so the sides are 12, 3 and 0 and 12 is logged. The values
	 * called radius are full extents, max minus min.
	 */
	private void updateBounds(Particle p)
	{
		minX = Math.min(minX, (int)p.pos[0]);
		maxX = Math.max(maxX, (int)p.pos[0]);
		minY = Math.min(minY, (int)p.pos[1]);
		maxY = Math.max(maxY, (int)p.pos[1]);
		minZ = Math.min(minZ, (int)p.pos[2]);
		maxZ = Math.max(maxZ, (int)p.pos[2]);

		int radiusX = maxX - minX;
		int radiusY = maxY - minY;
		int radiusZ = maxZ - minZ;

		int sidesMax = Math.max(radiusX, radiusY);
		sidesMax = Math.max(sidesMax, radiusZ);

		DebugLog.debugPrint("Radius is " + sidesMax);
	}

	/*
	 * Renders the particles based on the specified primitive mode.
	 */
	private void renderParticles()
	{
		// Blend and texture-environment settings come from the emitter on every call. The enable
		// and disable of the alpha test are both tied to the same emitter flag, so they stay
		// paired within a frame.
		blendFunc(emitter.getBlendSource(), emitter.getBlendDst());
		texEnv(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, emitter.getTexMode());

		if (emitter.getAlphaFunc())
		{
			// Alpha test.
			enable(GL_ALPHA_TEST);
			alphaFunc(emitter.getAlphaMode(), emitter.getAlphaRef());
		}

		// An unknown mode draws nothing and logs a warning on every frame.
		switch (emitter.getMode())
		{
			case(MODE_POINT):
				renderPoints();
				break;
			case(MODE_LINE):
				renderLines();
				break;
			case(MODE_POLYGON):
				renderPolygons();
				break;
			case(MODE_CHARACTER):
				renderSkins();
				break;
			default:
				DebugLog.warn("ParticleCanvas3D Error - Primitive Mode: " + emitter.getMode()
					+ " is not a valid value.  Valid values are 0, 1, 2 and 3.");
		}

		if (emitter.getAlphaFunc())
		{
			disable(GL_ALPHA_TEST);
		}

		// Restore modulate texturing, white colour and alpha blending.
		texEnv(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
        // Restores the defaults the axes and sphere are drawn with, including the line width that
        // renderLines may have changed.
        color(1.0f, 1.0f, 1.0f, 1.0f);
		blendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
		lineWidth(1.0f);
	}

	/*
	 * Renders the particles using GL_POINTS.
	 */
	private void renderPoints()
	{
		// Use the colour array instead of texture coordinates.
		enableClientState(32886);
		// The texture-coordinate array is switched off only for this draw and turned back on
		// afterward, because initGL leaves it enabled for the other paths.
		disableClientState(GL_TEXTURE_COORD_ARRAY);
		disable(GL_TEXTURE_2D);
		// Point size comes straight from the emitter's size setting.
		pointSize(emitter.getSize());
		colorFloatPointer(4, 5126, 0, particlePool.colorArray);
		vertexFloatPointer(3, 5126, 0, particlePool.vertexArray);
		// Draws the first getVisibleCount entries, using four colour floats and three position
		// floats per entry.
		drawArrays(GL_POINTS, 0, particleSystem.getVisibleCount());
		disableClientState(32886);
		enableClientState(GL_TEXTURE_COORD_ARRAY);
	}

	/*
	 * Renders particles using GL_LINES.
	 */
	private void renderLines()
	{
		// Use the colour array instead of texture coordinates.
		enableClientState(32886);
		disableClientState(GL_TEXTURE_COORD_ARRAY);
		disable(GL_TEXTURE_2D);
		// The same arrays as the point path are used, but each consecutive pair of vertices forms
		// one segment. Ten visible entries therefore give five lines, and an odd last vertex draws
		// nothing.
		lineWidth(emitter.getSize());
		colorFloatPointer(4, 5126, 0, particlePool.colorArray);
		vertexFloatPointer(3, 5126, 0, particlePool.vertexArray);
		drawArrays(GL_LINES, 0, particleSystem.getVisibleCount());
		disableClientState(32886);
		enableClientState(GL_TEXTURE_COORD_ARRAY);
	}

	/*
	 * Renders the particles using textured quads.
	 */
	private void renderPolygons()
	{
		// Draws a camera-facing square for each visible particle that grows with age and fades
		// toward the end of its life. Depth writes are turned off while the quads are drawn, so
		// overlapping translucent quads do not hide each other, and turned back on at the end.
		Particle[] el = particlePool.particleArray;

		// Turn wireframe rendering off.
		polygonMode(GL_FRONT, GL_FILL);

		enable(GL_TEXTURE_2D);
		depthMask(false);

		// The pointer is set once; the loop then rewrites the same array before each draw.
		interleavedArrayPointer(interleavedVertices.length, interleavedVertices);
		// Uses the index set by bindEmitterTexture, or 0 after resetTextureBinding.
		bindTexture(GL_TEXTURE_2D,  particleSystem.getBindIndex());

		for (int i = 0; i < el.length; i++)
		{
			Particle p = el[i];

			if (p.visible)
			{
				// Size grows with particle age.
				float q = emitter.getSize() + p.age / 1000f * emitter.getPolygonGrowth();

				if (q > 0)
				{
					pushMatrix();
					translate(p.pos[0], p.pos[1], p.pos[2]);

					// Billboard the particle by applying the camera rotation in reverse.
					rotate(-rotation[0], 1, 0, 0);
					rotate(-rotation[1], 0, 1, 0);

					float half = q / 2;
					// For example, age 500 of a 2000 life with transparency 0.8 gives (1 - 0.25) ×
					// 0.8 = 0.6. The value falls to 0 when age reaches life.
					float a	  = (1F - (float)p.age / p.life) * emitter.getTransparency();
					color(1, 1, 1, a);

					if (RenderApi.checked)
					{
						// Each vertex is six floats, with the colour at offset 2 and x, y at
						// offsets 3 and 4; z at offset 5 stays 0. Alpha 0.6 truncates to 153 in
						// the top byte with white RGB, giving 0x99FFFFFF, which is stored as float
						// bits. The corners follow the template's uv order: (-h,-h), (h,-h),
						// (h,h), then (-h,-h), (h,h), (-h,h).
						interleavedVertices[2] = Float.intBitsToFloat(((int)(a * 255) << 24) | 0x00FFFFFF);
						interleavedVertices[3] = -half;
						interleavedVertices[4] = -half;

						interleavedVertices[8] = Float.intBitsToFloat(((int)(a * 255) << 24) | 0x00FFFFFF);
						interleavedVertices[9] = half;
						interleavedVertices[10] = -half;

						interleavedVertices[14] = Float.intBitsToFloat(((int)(a * 255) << 24) | 0x00FFFFFF);
						interleavedVertices[15] = half;
						interleavedVertices[16] = half;

						interleavedVertices[20] = Float.intBitsToFloat(((int)(a * 255) << 24) | 0x00FFFFFF);
						interleavedVertices[21] = -half;
						interleavedVertices[22] = -half;

						interleavedVertices[26] = Float.intBitsToFloat(((int)(a * 255) << 24) | 0x00FFFFFF);
						interleavedVertices[27] = half;
						interleavedVertices[28] = half;

						interleavedVertices[32] = Float.intBitsToFloat(((int)(a * 255) << 24) | 0x00FFFFFF);
						interleavedVertices[33] = -half;
						interleavedVertices[34] = half;
					}
					else
					{
						// In this layout x and y sit at offsets 0 and 1 of each six-float vertex.
						// The colour slot is not rewritten and keeps the template's all-ones bits,
						// and the corner order is the same as in the other branch.
						interleavedVertices[0] = -half;
						interleavedVertices[1] = -half;

						interleavedVertices[6] = half;
						interleavedVertices[7] = -half;

						interleavedVertices[12] = half;
						interleavedVertices[13] = half;

						interleavedVertices[18] = -half;
						interleavedVertices[19] = -half;

						interleavedVertices[24] = half;
						interleavedVertices[25] = half;

						interleavedVertices[30] = -half;
						interleavedVertices[31] = half;
					}

					drawInterleavedElements(emptyIndices.length, emptyIndices);

					popMatrix();
				}
			}
		}

		// Restores depth writes for the axes, the sphere and the next frame.
		depthMask(true);
	}

	/*
	 * Renders the particles using a Skin loaded by the particle editor.
	 */
	private void renderSkins()
	{
		// Nothing is drawn until loadSkin has produced a skin.
		if (skin != null)
		{
			Particle[] el = particlePool.particleArray;

			// Turn wireframe rendering off.
			polygonMode(GL_FRONT, GL_FILL);
			enable(GL_TEXTURE_2D);

			for (int i = 0; i < el.length; i++)
			{
				Particle p = el[i];

				if (p.visible)
				{
					// Scale grows with particle age.
					float q = 1f + p.age / 1000f * emitter.getPolygonGrowth();

					if (q > 0)
					{
						pushMatrix();

						// Translate skin to particle position.
						translate(p.pos[0], p.pos[1], p.pos[2]);

						// Scale will increase as particle ages.
						scale(q, q, q);

						// Set alpha to fade out as particle ages.
						float a	  = (1F - (float)p.age / p.life) * emitter.getTransparency();
						// The one shared skin is recoloured before each particle's draw, so every
						// copy gets its own fade.
						skin.setVertexColour(1, 1, 1, a);

						// Check to see if we have an animated skin.
						if (skin.isAnimated())
						{
							// See if enough time has passed to animate.
							if (currentTime - lastAnimTime >= (1000f / ((AnimatedSkin)skin).getCurrentAnimFPS()))
							{
								// Check to see if we have an animation engine.
								if (animationEngine != null)
								{
									// Recalculate the vertex position based on the current animation frame, etc.
									animationEngine.updateAnimation(currentTime);
								}

								lastAnimTime = currentTime;
							}
						}

						// Render the current skin.
						skinRenderer.drawSkin(skin);

						popMatrix();
					}
				}
			}
		}
	}

	/*
	 * Resets the particles to their initial state.
	 */
	public void resetParticles()
	{
		// The bounding box returns to the origin together with the particles.
		particlePool.resetParticles();

		minX = 0;
		maxX = 0;
		minY = 0;
		maxY = 0;
		minZ = 0;
		maxZ = 0;
	}

	/*
	 * Recreates the particle arrays for the emitter's particle count.
	 */
	public void recreateParticleArrays()
	{
		// Uses the emitter taken from the editor on the last running paint, or in the constructor
		// if no running paint has happened yet.
		particlePool.createParticleArrays(emitter.getNbrParticles());

		minX = 0;
		maxX = 0;
		minY = 0;
		maxY = 0;
		minZ = 0;
		maxZ = 0;
	}

	private void initGL()
	{
		// Set the background color to be black.
		clearColor(0, 0, 0, 1);

		// Depth test with LEQUAL, flat shading.
		depthFunc(515);
		shadeModel(7424);
		enable(GL_DEPTH_TEST);
		depthMask(true);

		// Filled front faces, textured.
		polygonMode(GL_FRONT, GL_FILL);
		enable(GL_TEXTURE_2D);

		// Cull back faces.
		enable(GL_CULL_FACE);
		cullFace(GL_BACK);

		// Enable additive blending which will be used to render transparent particles.
		enable(GL_BLEND);
		texEnv(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
		blendFunc(GL_ONE, GL_ONE);

		// Disable dithering.
		disable(GL_DITHER);

		// Vertex and texture coordinate arrays.
		enableClientState(GL_VERTEX_ARRAY);
		// These two client arrays stay enabled for the whole run; the point and line paths switch
		// the texture array off only during their draws.
		enableClientState(GL_TEXTURE_COORD_ARRAY);

		// The extension check guards the two pointParameterEXT calls.
		if (isExtensionSupported("GL_EXT_point_parameters"))
		{
			// Distance attenuation and maximum point size.
			pointParameterEXT(33065, pointDistanceAttenuation);
			pointParameterEXT(33064, 10f);
		}

		// Point smoothing.
		enable(2832);

		// Set up the perspective view.
		setupProjection();
	}

	private void setupProjection()
	{
		// For example, an 800×600 canvas gives an aspect ratio of 800 / 600 ≈ 1.33 with a 70
		// degree field of view and depth from 10 to 13000.
		Dimension d  = getSize();
		canvasWidth  = d.width;
		canvasHeight = d.height;

		viewport(0, 0, canvasWidth, canvasHeight);

		// Select the projection matrix and reset to default (clear any transformations).
		matrixMode(GL_PROJECTION);
		loadIdentity();

		// Set up the perspective view.
		perspective(70.0, (float)canvasWidth / canvasHeight, 10.0, 13000.0);

		// The method leaves the modelview matrix selected, which the paint loop relies on for its
		// push, translate and rotate calls.
		matrixMode(GL_MODELVIEW);
	}

	/**
	 * Clicking or pressing takes the keyboard focus, so keyPressed receives the arrow and letter
	 * keys.
	 */
	public void mouseClicked(MouseEvent e){requestFocus();}
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}
	public void mouseMoved(MouseEvent e){}
	public void mousePressed(MouseEvent e){requestFocus();}
	public void mouseReleased(MouseEvent e){}


	/**
	 * Only the sign of the movement in x and y matters, and each event adds a fixed rotateStep.
	 * For example, a move from (100,100) to (103,98) matches the right-up case: pitch goes down by
	 * 3 and yaw up by 3. An event with no change matches no case, but the position is still
	 * recorded. The last position is not cleared between drags, so a new drag is compared with
	 * where the previous one ended.
	 */
	public void mouseDragged(MouseEvent e)
	{
		//Determine in which direction to rotate the models based on the mouse info.
		if (lastMouseX == 0 && lastMouseY == 0)
		{
			lastMouseX = e.getX();
			lastMouseY = e.getY();
		}

		// Check for Right X rotate
		else if (e.getX() > lastMouseX && e.getY() == lastMouseY)
		{
			rotation[1] += rotateStep;
		}

		// Check for Left X rotate
		else if (e.getX() < lastMouseX && e.getY() == lastMouseY)
		{
			rotation[1] -= rotateStep;
		}

		// Check for DOWN Y rotate
		else if (e.getX() == lastMouseX && e.getY() > lastMouseY)
		{
			rotation[0] += rotateStep;
		}

		// Check for UP Y rotate
		else if (e.getX() == lastMouseX && e.getY() < lastMouseY)
		{
			rotation[0] -= rotateStep;
		}

		// Check for Right-Down X and Y rotate
		else if (e.getX() > lastMouseX && e.getY() > lastMouseY)
		{
			rotation[0] += rotateStep;
			rotation[1] += rotateStep;
		}

		// Check for Left-Up X and Y rotate
		else if (e.getX() < lastMouseX && e.getY() < lastMouseY)
		{
			rotation[0] -= rotateStep;
			rotation[1] -= rotateStep;
		}

		// Right-Up X and Y rotate
		else if (e.getX() > lastMouseX && e.getY() < lastMouseY)
		{
			rotation[0] -= rotateStep;
			rotation[1] += rotateStep;
		}

		// Left-Down X and Y rotate
		else if (e.getX() < lastMouseX && e.getY() > lastMouseY)
		{
			rotation[0] += rotateStep;
			rotation[1] -= rotateStep;
		}

		// Update the last position and redraw the scene.
		lastMouseX = e.getX();
		lastMouseY = e.getY();
		requestRepaint();
	}

	/*
	 * Handle key presses using the arrow keys so translate/rotate or make other adjustments
	 * to the scene.
	 */
	public void keyPressed(KeyEvent e)
	{
		int kc = e.getKeyCode();

		// The switch matches the exact modifier value, so the pan branch runs only when Shift is
		// the sole modifier. Any other combination falls into the plain-key branch.
		switch (e.getModifiers())
		{
			case(KeyEvent.SHIFT_MASK):
				switch(kc)
				{
					// Pressing Shift itself reports the Shift modifier; it is ignored here.
					case(KeyEvent.VK_SHIFT):
						break;
					case(KeyEvent.VK_UP):
						translation[1] += translateStep;
						break;
					case(KeyEvent.VK_DOWN):
						translation[1] -= translateStep;
						break;
					case(KeyEvent.VK_RIGHT):
						translation[0] += translateStep;
						break;
					case(KeyEvent.VK_LEFT):
						translation[0] -= translateStep;
						break;
				}
				break;
			default:
				switch(kc)
				{
					case(KeyEvent.VK_H):
							resetView();
						break;
					case(KeyEvent.VK_F):
						fpsReportEnabled = !fpsReportEnabled;
						break;
					// Up and Down move along z, so Up brings the scene from -170 toward the
					// camera. Left and Right turn about y by 3 degrees.
					case(KeyEvent.VK_UP):
						translation[2] += translateStep;
						break;
					case(KeyEvent.VK_DOWN):
						translation[2] -= translateStep;
						break;
					case(KeyEvent.VK_RIGHT):
						rotation[1] -= 3f;
						break;
					case(KeyEvent.VK_LEFT):
						rotation[1] += 3f;
						break;
					//Q to quit
					case(KeyEvent.VK_Q):
						requestExit();
						break;
					case(KeyEvent.VK_ENTER):
						running = !running;
						break;
					case(KeyEvent.VK_SPACE):
						// Space asks the properties panel to fire a burst on the emitter it
						// controls.
						particleEditor.theEmitterProperties.triggerBurst();
						break;
				}

				break;
		}

		// A repaint follows every key press, including unhandled keys.
		requestRepaint();
	}

	/*
	 * Returns the current view parameters (transformations) as a float array.
	 */
	public float[][] getViewState()
	{
		// Row 0 holds the translation and row 1 the rotation, while row 2 stays all zeros.
		// setViewState reads the same two rows back.
		float[][] viewState = new float[3][3];

		viewState[0][0] = translation[0];
		viewState[0][1] = translation[1];
		viewState[0][2] = translation[2];

		viewState[1][0] = rotation[0];
		viewState[1][1] = rotation[1];
		viewState[1][2] = rotation[2];

		return viewState;
	}

	public void setViewState(float[][] viewState)
	{
		// The array needs at least two rows of three floats; row 2 is not read.
		translation[2] = viewState[0][2];
		translation[0] = viewState[0][0];
		translation[1] = viewState[0][1];

		rotation[0] = viewState[1][0];
		rotation[1] = viewState[1][1];
		rotation[2] = viewState[1][2];

	}

	/*
	 * Resets the view to its default translation and clears the rotation.
	 */
	public void resetView()
	{
		// Puts the scene 170 units in front of the camera with no pan and no rotation.
		translation[2] = -170;
		translation[0] = 0; translation[1] = 0;
		rotation[0]    = 0; rotation[1] = 0; rotation[2] = 0;
	}


	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
	}

	public void windowClosing(WindowEvent e)
	{
		// Closing the window goes through the same deferred exit as the Q key.
		requestExit();
	}

	public void windowClosed(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowOpened(WindowEvent e)
	{
	}

	/*
	 * Shows the canvas and schedules a repaint.
	 */
	public void requestRepaint()
	{
		// Every repaint request also makes the canvas visible.
		setVisible(true);
		repaint();
	}

	/*
	 * Set flag for skin reset.
	 */
	void requestSkinReset()
	{
		// The skin is actually dropped during the next running paint.
		skinResetPending = true;
	}

	/*
	 * Set flag for texture reset.
	 */
	void requestTextureReset()
	{
		textureResetPending = true;
	}

	/*
	 * Respond to an Emitter change in the related particle editor.
	 */
	void requestEmitterUpdate()
	{
		// The texture or skin for the emitter's mode is loaded during the next running paint.
		emitterChanged = true;
	}

	/**
	 * Binds the emitter's texture to the particle system.
	 */
	private void bindEmitterTexture()
	{
		try
		{
			// An empty name leaves the previous bind index unchanged. Any exception during the
			// lookup is logged as debug output, and the index also stays as it was.
			if (!emitter.getResourceName().equals(""))
			{
				particleSystem.setBindIndex(textureLoader.lookupIndex(emitter.getResourceName()));
			}
		}

		catch (Exception ex)
		{
			DebugLog.debugPrint("Error in bindTexture(): " + ex.toString());
		}
	}

	/**
	 * Applies the emitter's skin to the particle system.
	 */
	private void loadSkin()
	{
		// Get the selected skin.
		skin = skinManager.getSkin(emitter.getResourceName());

		// If the skin is not null, allow the particle system to use it.
		if (skin != null)
		{
			// Reached only when the skin manager returned a skin for the emitter's resource name.
			DebugLog.debugPrint("ParticleCanvas3D - Binding skin: " + skin.getID());

			// Bind the skin.
			skin.bind(this, textureLoader, false);

			// If this skin is animated, set-up the animation engine.
			if (skin.isAnimated())
			{
				// Instantiate an animation engine.
				animationEngine = new AnimationEngine();

				// Have the animation engine manage the current skin.
				animationEngine.setSkin(skin);
				// The engine and the skin keep references to each other, so later setAnimation
				// calls drive this skin's frames.
				skin.setAnimationEngine(animationEngine);
			}

			// The properties panel is refreshed with the new skin on success, and with null on
			// failure.
			particleEditor.theEmitterProperties.refreshAnimations(skin);
		}

		// The skin was null - notify the user.
		else
		{
			DebugLog.warn("ParticleCanvas3D - Error loading skin: " + emitter.getResourceName() +
				". Skin does not exist or is invalid.");

			particleEditor.theEmitterProperties.refreshAnimations(null);
		}
	}

	/**
	 * Clears the current skin and its animation engine.
	 */
	private void clearSkin()
	{
		// After this, character mode draws nothing until an emitter update triggers loadSkin
		// again.
		skin = null;
		animationEngine = null;

		skinResetPending = false;
	}

	private void resetTextureBinding()
	{
		// Bind index 0 is used for quads until bindEmitterTexture sets another index.
		particleSystem.setBindIndex(0);
		textureResetPending = false;
	}

	/**
	 * Used to set the current animation on the emitter skin.
	 */
	void applyAnimation()
	{
		// Has an effect only when a skin is loaded and an animation engine exists; it passes the
		// emitter's chosen animation and the current time.
		if (skin != null)
		{
			if (animationEngine != null)
			{
          		DebugLog.debugPrint("ParticleCanvas3D - setting animation: " + emitter.getAnimation());
				animationEngine.setAnimation(emitter.getAnimation(), false, Utility.getTime());
			}
		}
	}

	/*
	 * Rounds the given float to one decimal place.
	 */
	public float roundToTenth(float f)
	{
		// For example, 59.87 becomes 598.7, rounds to 599, and comes back as 59.9.
		return Math.round(f * 10) / 10f;
	}

	public final void setAxesVisible(boolean b)
	{
		showAxes = b;
	}

	public final void setSphereVisible(boolean b)
	{
		showSphere = b;
	}

	public final void getClearColor(float[] f)
	{
		// The caller's array must hold at least three floats; values are copied, not shared.
		f[0] = clearColor[0]; f[1] = clearColor[1]; f[2] = clearColor[2];
	}

	public final void setClearColor(float[] f)
	{
		// Copies three floats, so later changes to the caller's array do not affect the
		// background.
		clearColor[0] = f[0]; clearColor[1] = f[1]; clearColor[2] = f[2];
	}

	/*
	 * Draws a shaded sphere using the specified radius.
	 */
	private void drawBoundingSphere(float radius)
	{
		// The stored geometry has radius 100, so the emitter radius divided by 100 becomes the
		// scale factor. For example, an emitter radius of 250 gives a scale of 2.5.
		pushMatrix();

		// Scale the radius appropriately.
		scale(radius, radius, radius);

		color(sphereFillColor[0], sphereFillColor[1], sphereFillColor[2], sphereFillColor[3]);
		// Polygon offset fill.
		enable(32823);
		// The offset pushes this pass back in depth, so the next pass's lines draw on top of it
		// without fighting over depth.
		polygonOffset(1f, 1f);
		// This list was built by createSphereLineList and draws filled faces.
		callList(sphereLists[1]);
		disable(32823);

		color(sphereLineColor[0], sphereLineColor[1], sphereLineColor[2]);
		// This list was built by createSphereFillList and draws wireframe edges.
		callList(sphereLists[0]);

		// Resets the colour so later drawing is not tinted.
		color(1f, 1f, 1f, 1f);
		popMatrix();
	}

	private int createSphereFillList()
	{
		// The wireframe mode, texture change and culling change are compiled into the list with
		// the geometry. Each one is restored at the end of the list, so calling it leaves the
		// state as the rest of the frame expects.
		int glListId = genLists(1);
		newList(glListId, GL_COMPILE);

		// Wireframe on both faces, no texture, no culling.
		polygonMode(GL_FRONT_AND_BACK, GL_LINE);
		disable(GL_TEXTURE_2D);
		disable(GL_CULL_FACE);

		drawSphereGeometry();

		polygonMode(GL_FRONT, GL_FILL);
		enable(GL_TEXTURE_2D);
		enable(GL_CULL_FACE);

		endList();
		return glListId;
	}

	private int createSphereLineList()
	{
		// Faces are filled with culling on, so only one side of each triangle is drawn, and
		// blending is enabled so the colour's alpha takes effect. Polygon mode, texture and
		// culling are restored at the end of the list.
		int glListId = genLists(1);
		newList(glListId, GL_COMPILE);

		// Filled faces, no texture, culled and blended.
		polygonMode(GL_FRONT_AND_BACK, GL_FILL);

		disable(GL_TEXTURE_2D);
		enable(GL_CULL_FACE);
		enable(GL_BLEND);

		drawSphereGeometry();

		polygonMode(GL_FRONT, GL_FILL);
		enable(GL_TEXTURE_2D);
		enable(GL_CULL_FACE);

		endList();
		return glListId;
	}

	/**
	 * Hard-coded sphere of radius about 100 made of 120 triangles. It has rings at y = ±86.6, ±50
	 * and 0, each with 12 points spaced 30 degrees apart. The poles are joined to their nearest
	 * ring by triangle fans, and each pair of neighbouring rings by 24 triangles.
	 */
	private void drawSphereGeometry()
	{
		// Triangles of a sphere with a radius of 100.
		begin(GL_TRIANGLES);
// Top cap: twelve triangles from the pole at y = 100 to the ring at y = 86.6, which has radius 50.
vertex(0.001f, 100.001f, -0.001f);
vertex(0.000997814f, 86.6035f, -50.001f);
vertex(-24.999f, 86.6035f, -43.3023f);
vertex(0.001f, 100.001f, -0.001f);
vertex(-24.999f, 86.6035f, -43.3023f);
vertex(-43.3003f, 86.6035f, -25.001f);
vertex(0.001f, 100.001f, -0.001f);
vertex(-43.3003f, 86.6035f, -25.001f);
vertex(-49.999f, 86.6035f, -0.000995629f);
vertex(0.001f, 100.001f, -0.001f);
vertex(-49.999f, 86.6035f, -0.000995629f);
vertex(-43.3003f, 86.6035f, 24.999f);
vertex(0.001f, 100.001f, -0.001f);
vertex(-43.3003f, 86.6035f, 24.999f);
vertex(-24.999f, 86.6035f, 43.3003f);
vertex(0.001f, 100.001f, -0.001f);
vertex(-24.999f, 86.6035f, 43.3003f);
vertex(0.00100656f, 86.6035f, 49.999f);
vertex(0.001f, 100.001f, -0.001f);
vertex(0.00100656f, 86.6035f, 49.999f);
vertex(25.001f, 86.6035f, 43.3003f);
vertex(0.001f, 100.001f, -0.001f);
vertex(25.001f, 86.6035f, 43.3003f);
vertex(43.3023f, 86.6035f, 24.999f);
vertex(0.001f, 100.001f, -0.001f);
vertex(43.3023f, 86.6035f, 24.999f);
vertex(50.001f, 86.6035f, -0.00100874f);
vertex(0.001f, 100.001f, -0.001f);
vertex(50.001f, 86.6035f, -0.00100874f);
vertex(43.3023f, 86.6035f, -25.001f);
vertex(0.001f, 100.001f, -0.001f);
vertex(43.3023f, 86.6035f, -25.001f);
vertex(25.001f, 86.6035f, -43.3023f);
vertex(0.001f, 100.001f, -0.001f);
vertex(25.001f, 86.6035f, -43.3023f);
vertex(0.000997814f, 86.6035f, -50.001f);
// Band between the ring at y = 86.6 (radius 50) and the ring at y = 50 (radius 86.6), with two
// triangles per 30 degree slice.
vertex(0.000997814f, 86.6035f, -50.001f);
vertex(0.000996215f, 50.001f, -86.6035f);
vertex(-43.3003f, 50.001f, -75.001f);
vertex(0.000997814f, 86.6035f, -50.001f);
vertex(-43.3003f, 50.001f, -75.001f);
vertex(-24.999f, 86.6035f, -43.3023f);
vertex(-24.999f, 86.6035f, -43.3023f);
vertex(-43.3003f, 50.001f, -75.001f);
vertex(-74.999f, 50.001f, -43.3023f);
vertex(-24.999f, 86.6035f, -43.3023f);
vertex(-74.999f, 50.001f, -43.3023f);
vertex(-43.3003f, 86.6035f, -25.001f);
vertex(-43.3003f, 86.6035f, -25.001f);
vertex(-74.999f, 50.001f, -43.3023f);
vertex(-86.6015f, 50.001f, -0.000992429f);
vertex(-43.3003f, 86.6035f, -25.001f);
vertex(-86.6015f, 50.001f, -0.000992429f);
vertex(-49.999f, 86.6035f, -0.000995629f);
vertex(-49.999f, 86.6035f, -0.000995629f);
vertex(-86.6015f, 50.001f, -0.000992429f);
vertex(-74.999f, 50.001f, 43.3003f);
vertex(-49.999f, 86.6035f, -0.000995629f);
vertex(-74.999f, 50.001f, 43.3003f);
vertex(-43.3003f, 86.6035f, 24.999f);
vertex(-43.3003f, 86.6035f, 24.999f);
vertex(-74.999f, 50.001f, 43.3003f);
vertex(-43.3003f, 50.001f, 74.999f);
vertex(-43.3003f, 86.6035f, 24.999f);
vertex(-43.3003f, 50.001f, 74.999f);
vertex(-24.999f, 86.6035f, 43.3003f);
vertex(-24.999f, 86.6035f, 43.3003f);
vertex(-43.3003f, 50.001f, 74.999f);
vertex(0.00101136f, 50.001f, 86.6015f);
vertex(-24.999f, 86.6035f, 43.3003f);
vertex(0.00101136f, 50.001f, 86.6015f);
vertex(0.00100656f, 86.6035f, 49.999f);
vertex(0.00100656f, 86.6035f, 49.999f);
vertex(0.00101136f, 50.001f, 86.6015f);
vertex(43.3023f, 50.001f, 74.999f);
vertex(0.00100656f, 86.6035f, 49.999f);
vertex(43.3023f, 50.001f, 74.999f);
vertex(25.001f, 86.6035f, 43.3003f);
vertex(25.001f, 86.6035f, 43.3003f);
vertex(43.3023f, 50.001f, 74.999f);
vertex(75.001f, 50.001f, 43.3003f);
vertex(25.001f, 86.6035f, 43.3003f);
vertex(75.001f, 50.001f, 43.3003f);
vertex(43.3023f, 86.6035f, 24.999f);
vertex(43.3023f, 86.6035f, 24.999f);
vertex(75.001f, 50.001f, 43.3003f);
vertex(86.6035f, 50.001f, -0.00101514f);
vertex(43.3023f, 86.6035f, 24.999f);
vertex(86.6035f, 50.001f, -0.00101514f);
vertex(50.001f, 86.6035f, -0.00100874f);
vertex(50.001f, 86.6035f, -0.00100874f);
vertex(86.6035f, 50.001f, -0.00101514f);
vertex(75.001f, 50.001f, -43.3023f);
vertex(50.001f, 86.6035f, -0.00100874f);
vertex(75.001f, 50.001f, -43.3023f);
vertex(43.3023f, 86.6035f, -25.001f);
vertex(43.3023f, 86.6035f, -25.001f);
vertex(75.001f, 50.001f, -43.3023f);
vertex(43.3023f, 50.001f, -75.001f);
vertex(43.3023f, 86.6035f, -25.001f);
vertex(43.3023f, 50.001f, -75.001f);
vertex(25.001f, 86.6035f, -43.3023f);
vertex(25.001f, 86.6035f, -43.3023f);
vertex(43.3023f, 50.001f, -75.001f);
vertex(0.000996215f, 50.001f, -86.6035f);
vertex(25.001f, 86.6035f, -43.3023f);
vertex(0.000996215f, 50.001f, -86.6035f);
vertex(0.000997814f, 86.6035f, -50.001f);
// Band between the ring at y = 50 and the equator at y = 0, which has radius 100.
vertex(0.000996215f, 50.001f, -86.6035f);
vertex(0.000995629f, 0.000995629f, -100.001f);
vertex(-49.999f, 0.000995629f, -86.6035f);
vertex(0.000996215f, 50.001f, -86.6035f);
vertex(-49.999f, 0.000995629f, -86.6035f);
vertex(-43.3003f, 50.001f, -75.001f);
vertex(-43.3003f, 50.001f, -75.001f);
vertex(-49.999f, 0.000995629f, -86.6035f);
vertex(-86.6015f, 0.000995629f, -50.001f);
vertex(-43.3003f, 50.001f, -75.001f);
vertex(-86.6015f, 0.000995629f, -50.001f);
vertex(-74.999f, 50.001f, -43.3023f);
vertex(-74.999f, 50.001f, -43.3023f);
vertex(-86.6015f, 0.000995629f, -50.001f);
vertex(-99.999f, 0.000995629f, -0.000991258f);
vertex(-74.999f, 50.001f, -43.3023f);
vertex(-99.999f, 0.000995629f, -0.000991258f);
vertex(-86.6015f, 50.001f, -0.000992429f);
vertex(-86.6015f, 50.001f, -0.000992429f);
vertex(-99.999f, 0.000995629f, -0.000991258f);
vertex(-86.6015f, 0.000995629f, 49.999f);
vertex(-86.6015f, 50.001f, -0.000992429f);
vertex(-86.6015f, 0.000995629f, 49.999f);
vertex(-74.999f, 50.001f, 43.3003f);
vertex(-74.999f, 50.001f, 43.3003f);
vertex(-86.6015f, 0.000995629f, 49.999f);
vertex(-49.999f, 0.000995629f, 86.6015f);
vertex(-74.999f, 50.001f, 43.3003f);
vertex(-49.999f, 0.000995629f, 86.6015f);
vertex(-43.3003f, 50.001f, 74.999f);
vertex(-43.3003f, 50.001f, 74.999f);
vertex(-49.999f, 0.000995629f, 86.6015f);
vertex(0.00101311f, 0.000995629f, 99.999f);
vertex(-43.3003f, 50.001f, 74.999f);
vertex(0.00101311f, 0.000995629f, 99.999f);
vertex(0.00101136f, 50.001f, 86.6015f);
vertex(0.00101136f, 50.001f, 86.6015f);
vertex(0.00101311f, 0.000995629f, 99.999f);
vertex(50.001f, 0.000995629f, 86.6015f);
vertex(0.00101136f, 50.001f, 86.6015f);
vertex(50.001f, 0.000995629f, 86.6015f);
vertex(43.3023f, 50.001f, 74.999f);
vertex(43.3023f, 50.001f, 74.999f);
vertex(50.001f, 0.000995629f, 86.6015f);
vertex(86.6035f, 0.000995629f, 49.999f);
vertex(43.3023f, 50.001f, 74.999f);
vertex(86.6035f, 0.000995629f, 49.999f);
vertex(75.001f, 50.001f, 43.3003f);
vertex(75.001f, 50.001f, 43.3003f);
vertex(86.6035f, 0.000995629f, 49.999f);
vertex(100.001f, 0.000995629f, -0.00101748f);
vertex(75.001f, 50.001f, 43.3003f);
vertex(100.001f, 0.000995629f, -0.00101748f);
vertex(86.6035f, 50.001f, -0.00101514f);
vertex(86.6035f, 50.001f, -0.00101514f);
vertex(100.001f, 0.000995629f, -0.00101748f);
vertex(86.6035f, 0.000995629f, -50.001f);
vertex(86.6035f, 50.001f, -0.00101514f);
vertex(86.6035f, 0.000995629f, -50.001f);
vertex(75.001f, 50.001f, -43.3023f);
vertex(75.001f, 50.001f, -43.3023f);
vertex(86.6035f, 0.000995629f, -50.001f);
vertex(50.001f, 0.000995629f, -86.6036f);
vertex(75.001f, 50.001f, -43.3023f);
vertex(50.001f, 0.000995629f, -86.6036f);
vertex(43.3023f, 50.001f, -75.001f);
vertex(43.3023f, 50.001f, -75.001f);
vertex(50.001f, 0.000995629f, -86.6036f);
vertex(0.000995629f, 0.000995629f, -100.001f);
vertex(43.3023f, 50.001f, -75.001f);
vertex(0.000995629f, 0.000995629f, -100.001f);
vertex(0.000996215f, 50.001f, -86.6035f);
// Band between the equator and the ring at y = -50.
vertex(0.000995629f, 0.000995629f, -100.001f);
vertex(0.000996215f, -49.999f, -86.6035f);
vertex(-43.3003f, -49.999f, -75.001f);
vertex(0.000995629f, 0.000995629f, -100.001f);
vertex(-43.3003f, -49.999f, -75.001f);
vertex(-49.999f, 0.000995629f, -86.6035f);
vertex(-49.999f, 0.000995629f, -86.6035f);
vertex(-43.3003f, -49.999f, -75.001f);
vertex(-74.999f, -49.999f, -43.3023f);
vertex(-49.999f, 0.000995629f, -86.6035f);
vertex(-74.999f, -49.999f, -43.3023f);
vertex(-86.6015f, 0.000995629f, -50.001f);
vertex(-86.6015f, 0.000995629f, -50.001f);
vertex(-74.999f, -49.999f, -43.3023f);
vertex(-86.6015f, -49.999f, -0.000992429f);
vertex(-86.6015f, 0.000995629f, -50.001f);
vertex(-86.6015f, -49.999f, -0.000992429f);
vertex(-99.999f, 0.000995629f, -0.000991258f);
vertex(-99.999f, 0.000995629f, -0.000991258f);
vertex(-86.6015f, -49.999f, -0.000992429f);
vertex(-74.999f, -49.999f, 43.3003f);
vertex(-99.999f, 0.000995629f, -0.000991258f);
vertex(-74.999f, -49.999f, 43.3003f);
vertex(-86.6015f, 0.000995629f, 49.999f);
vertex(-86.6015f, 0.000995629f, 49.999f);
vertex(-74.999f, -49.999f, 43.3003f);
vertex(-43.3003f, -49.999f, 74.999f);
vertex(-86.6015f, 0.000995629f, 49.999f);
vertex(-43.3003f, -49.999f, 74.999f);
vertex(-49.999f, 0.000995629f, 86.6015f);
vertex(-49.999f, 0.000995629f, 86.6015f);
vertex(-43.3003f, -49.999f, 74.999f);
vertex(0.00101136f, -49.999f, 86.6015f);
vertex(-49.999f, 0.000995629f, 86.6015f);
vertex(0.00101136f, -49.999f, 86.6015f);
vertex(0.00101311f, 0.000995629f, 99.999f);
vertex(0.00101311f, 0.000995629f, 99.999f);
vertex(0.00101136f, -49.999f, 86.6015f);
vertex(43.3023f, -49.999f, 74.999f);
vertex(0.00101311f, 0.000995629f, 99.999f);
vertex(43.3023f, -49.999f, 74.999f);
vertex(50.001f, 0.000995629f, 86.6015f);
vertex(50.001f, 0.000995629f, 86.6015f);
vertex(43.3023f, -49.999f, 74.999f);
vertex(75.001f, -49.999f, 43.3003f);
vertex(50.001f, 0.000995629f, 86.6015f);
vertex(75.001f, -49.999f, 43.3003f);
vertex(86.6035f, 0.000995629f, 49.999f);
vertex(86.6035f, 0.000995629f, 49.999f);
vertex(75.001f, -49.999f, 43.3003f);
vertex(86.6035f, -49.999f, -0.00101514f);
vertex(86.6035f, 0.000995629f, 49.999f);
vertex(86.6035f, -49.999f, -0.00101514f);
vertex(100.001f, 0.000995629f, -0.00101748f);
vertex(100.001f, 0.000995629f, -0.00101748f);
vertex(86.6035f, -49.999f, -0.00101514f);
vertex(75.001f, -49.999f, -43.3023f);
vertex(100.001f, 0.000995629f, -0.00101748f);
vertex(75.001f, -49.999f, -43.3023f);
vertex(86.6035f, 0.000995629f, -50.001f);
vertex(86.6035f, 0.000995629f, -50.001f);
vertex(75.001f, -49.999f, -43.3023f);
vertex(43.3023f, -49.999f, -75.001f);
vertex(86.6035f, 0.000995629f, -50.001f);
vertex(43.3023f, -49.999f, -75.001f);
vertex(50.001f, 0.000995629f, -86.6036f);
vertex(50.001f, 0.000995629f, -86.6036f);
vertex(43.3023f, -49.999f, -75.001f);
vertex(0.000996215f, -49.999f, -86.6035f);
vertex(50.001f, 0.000995629f, -86.6036f);
vertex(0.000996215f, -49.999f, -86.6035f);
vertex(0.000995629f, 0.000995629f, -100.001f);
// Band between the rings at y = -50 and y = -86.6.
vertex(0.000996215f, -49.999f, -86.6035f);
vertex(0.000997814f, -86.6015f, -50.001f);
vertex(-24.999f, -86.6015f, -43.3023f);
vertex(0.000996215f, -49.999f, -86.6035f);
vertex(-24.999f, -86.6015f, -43.3023f);
vertex(-43.3003f, -49.999f, -75.001f);
vertex(-43.3003f, -49.999f, -75.001f);
vertex(-24.999f, -86.6015f, -43.3023f);
vertex(-43.3003f, -86.6015f, -25.001f);
vertex(-43.3003f, -49.999f, -75.001f);
vertex(-43.3003f, -86.6015f, -25.001f);
vertex(-74.999f, -49.999f, -43.3023f);
vertex(-74.999f, -49.999f, -43.3023f);
vertex(-43.3003f, -86.6015f, -25.001f);
vertex(-49.999f, -86.6015f, -0.000995629f);
vertex(-74.999f, -49.999f, -43.3023f);
vertex(-49.999f, -86.6015f, -0.000995629f);
vertex(-86.6015f, -49.999f, -0.000992429f);
vertex(-86.6015f, -49.999f, -0.000992429f);
vertex(-49.999f, -86.6015f, -0.000995629f);
vertex(-43.3003f, -86.6015f, 24.999f);
vertex(-86.6015f, -49.999f, -0.000992429f);
vertex(-43.3003f, -86.6015f, 24.999f);
vertex(-74.999f, -49.999f, 43.3003f);
vertex(-74.999f, -49.999f, 43.3003f);
vertex(-43.3003f, -86.6015f, 24.999f);
vertex(-24.999f, -86.6015f, 43.3003f);
vertex(-74.999f, -49.999f, 43.3003f);
vertex(-24.999f, -86.6015f, 43.3003f);
vertex(-43.3003f, -49.999f, 74.999f);
vertex(-43.3003f, -49.999f, 74.999f);
vertex(-24.999f, -86.6015f, 43.3003f);
vertex(0.00100656f, -86.6015f, 49.999f);
vertex(-43.3003f, -49.999f, 74.999f);
vertex(0.00100656f, -86.6015f, 49.999f);
vertex(0.00101136f, -49.999f, 86.6015f);
vertex(0.00101136f, -49.999f, 86.6015f);
vertex(0.00100656f, -86.6015f, 49.999f);
vertex(25.001f, -86.6015f, 43.3003f);
vertex(0.00101136f, -49.999f, 86.6015f);
vertex(25.001f, -86.6015f, 43.3003f);
vertex(43.3023f, -49.999f, 74.999f);
vertex(43.3023f, -49.999f, 74.999f);
vertex(25.001f, -86.6015f, 43.3003f);
vertex(43.3023f, -86.6015f, 24.999f);
vertex(43.3023f, -49.999f, 74.999f);
vertex(43.3023f, -86.6015f, 24.999f);
vertex(75.001f, -49.999f, 43.3003f);
vertex(75.001f, -49.999f, 43.3003f);
vertex(43.3023f, -86.6015f, 24.999f);
vertex(50.001f, -86.6015f, -0.00100874f);
vertex(75.001f, -49.999f, 43.3003f);
vertex(50.001f, -86.6015f, -0.00100874f);
vertex(86.6035f, -49.999f, -0.00101514f);
vertex(86.6035f, -49.999f, -0.00101514f);
vertex(50.001f, -86.6015f, -0.00100874f);
vertex(43.3023f, -86.6015f, -25.001f);
vertex(86.6035f, -49.999f, -0.00101514f);
vertex(43.3023f, -86.6015f, -25.001f);
vertex(75.001f, -49.999f, -43.3023f);
vertex(75.001f, -49.999f, -43.3023f);
vertex(43.3023f, -86.6015f, -25.001f);
vertex(25.001f, -86.6015f, -43.3023f);
vertex(75.001f, -49.999f, -43.3023f);
vertex(25.001f, -86.6015f, -43.3023f);
vertex(43.3023f, -49.999f, -75.001f);
vertex(43.3023f, -49.999f, -75.001f);
vertex(25.001f, -86.6015f, -43.3023f);
vertex(0.000997814f, -86.6015f, -50.001f);
vertex(43.3023f, -49.999f, -75.001f);
vertex(0.000997814f, -86.6015f, -50.001f);
vertex(0.000996215f, -49.999f, -86.6035f);
// Bottom cap: twelve triangles from the pole at y = -100, listed in the opposite order to the top
// cap.
vertex(0.001f, -99.999f, -0.001f);
vertex(-24.999f, -86.6015f, -43.3023f);
vertex(0.000997814f, -86.6015f, -50.001f);
vertex(0.001f, -99.999f, -0.001f);
vertex(-43.3003f, -86.6015f, -25.001f);
vertex(-24.999f, -86.6015f, -43.3023f);
vertex(0.001f, -99.999f, -0.001f);
vertex(-49.999f, -86.6015f, -0.000995629f);
vertex(-43.3003f, -86.6015f, -25.001f);
vertex(0.001f, -99.999f, -0.001f);
vertex(-43.3003f, -86.6015f, 24.999f);
vertex(-49.999f, -86.6015f, -0.000995629f);
vertex(0.001f, -99.999f, -0.001f);
vertex(-24.999f, -86.6015f, 43.3003f);
vertex(-43.3003f, -86.6015f, 24.999f);
vertex(0.001f, -99.999f, -0.001f);
vertex(0.00100656f, -86.6015f, 49.999f);
vertex(-24.999f, -86.6015f, 43.3003f);
vertex(0.001f, -99.999f, -0.001f);
vertex(25.001f, -86.6015f, 43.3003f);
vertex(0.00100656f, -86.6015f, 49.999f);
vertex(0.001f, -99.999f, -0.001f);
vertex(43.3023f, -86.6015f, 24.999f);
vertex(25.001f, -86.6015f, 43.3003f);
vertex(0.001f, -99.999f, -0.001f);
vertex(50.001f, -86.6015f, -0.00100874f);
vertex(43.3023f, -86.6015f, 24.999f);
vertex(0.001f, -99.999f, -0.001f);
vertex(43.3023f, -86.6015f, -25.001f);
vertex(50.001f, -86.6015f, -0.00100874f);
vertex(0.001f, -99.999f, -0.001f);
vertex(25.001f, -86.6015f, -43.3023f);
vertex(43.3023f, -86.6015f, -25.001f);
vertex(0.001f, -99.999f, -0.001f);
vertex(0.000997814f, -86.6015f, -50.001f);
vertex(25.001f, -86.6015f, -43.3023f);
		end();
	}
}
