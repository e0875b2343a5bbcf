/*
 * EffectRenderer keeps one shared set of timed screen effects: camera shake, a full-screen colour
 * flash, a beam model that moves toward the viewer, a ring overlay, a spark burst, and a list of
 * pulse waves. Each start method records its parameters and a start time. update(time) then moves
 * every active effect forward and stops it once its time runs out. The apply and draw methods read
 * that state to change the current matrix or to draw overlays. attach must run before any drawing,
 * and the beam and sparks also need a skin or texture source set first.
 */
package muse.renderer;

import java.util.Vector;

import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.util.Oscillator;
import muse.util.TimeKeeper;
import muse.util.character.Skin;
import muse.util.character.SkinManager;
import muse.util.character.Skinable;
import muse.util.character.StaticSkin;

/** Class for managing and drawing effects */
public class EffectRenderer implements Skinable {

	/**
	 * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
	 */
	private static EffectRenderer INSTANCE = new EffectRenderer();

	/* Source of skins for effects */
	private SkinManager skinManager;

	/* Reference to renderer attached to */
	private Renderer3 rendererHost;

	/**
	 * Set only by attach; every draw method and loadSkin use it.
	 */
	private DmglWindow window;

	/* Reference to skin loader */
	private TextureManager skinLoader;

	/* Reference to skin renderer */
	private EntityRenderer skinRenderer;

	/* Dimensions of canvas */
	private int canvasWidth;
	private int canvasHeight;
	private boolean shakeActive;
	private long shakeDuration;
	private long shakeStart;
	private float shakeFactor;
	/**
	 * startShake replaces both arrays with the caller's own arrays. shakeFrom holds the starting
	 * amplitude for each axis, and shakeTo holds the frequency for each axis.
	 */
	private float[] shakeFrom = new float[3];
	private float[] shakeTo = new float[3];
	private float[] wobbleOffset = new float[3];
	/**
	 * One oscillator per axis. applyShake uses index 1 as a vertical translation, index 0 as a
	 * rotation about x, and index 2 as a rotation about z.
	 */
	private Oscillator[] shakeAxes = new Oscillator[] { new Oscillator(), new Oscillator(), new Oscillator() };
	private boolean flashing;
	private boolean flashFadeIn;
	private float flashAlpha;
	private long flashDuration;
	private long flashStart;
	private float[] flashColor = new float[4];
	private boolean flashPulse;
	/**
	 * Milliseconds added to the flash lifetime. In the branch where flashFadeIn is true, alpha
	 * stays at 1 for this long.
	 */
	private long flashHold;
	private boolean beamActive;
	private boolean beamVisible;
	private long beamStart;
	/**
	 * -1 means no update has run yet.
	 */
	private long lastTime = -1;
	private StaticSkin beamSkin;
	private int beamLength;
	private float beamSpeed;
	private long beamDelay;
	private long beamDuration;
	private int[] beamOrigin;
	private float[] beamPosition = new float[3];
	private boolean ringActive;
	private long ringDuration;
	private long ringStart;
	private float ringAlpha;
	private float[] ringColor;
	private Vector waves = new Vector();
	private boolean sparkActive;
	private boolean sparkTexturesLoaded;
	private int[] sparkTextures = new int[8];
	private long sparkStart;
	/**
	 * With these defaults, sparkSize grows linearly from 0 to 10*1000 = 10000 over 3000 ms. For
	 * example, at 1500 ms it is 10*1500/3000*1000 = 5000.
	 */
	private long sparkDuration = 3000;
	private int sparkRate = 10;
	private int sparkSize;

	private EffectRenderer() {
	}

	public static EffectRenderer getInstance() {
		return INSTANCE;
	}

	public void setSkinManager(SkinManager manager) {
		skinManager = manager;
	}

	/**
	 * The canvas size is read only here, so overlays keep the size the canvas had when attach ran.
	 */
	public void attach(Renderer3 renderer) {
		rendererHost = renderer;
		window = renderer.getWindow();
		canvasWidth = window.getCanvasWidth();
		canvasHeight = window.getCanvasHeight();
	}

	public void setSkinRenderer(EntityRenderer renderer) {
		skinRenderer = renderer;
	}

	public void setSkinLoader(TextureManager loader) {
		skinLoader = loader;
	}

	/**
	 * The name is ignored. A skin that is not a StaticSkin throws ClassCastException here.
	 */
	public void setSkin(Skin skin, String name) {
		beamSkin = (StaticSkin) skin;
	}

	public Skin getSkin() {
		return null;
	}

	public void update(long time) {
		// Seeding lastTime on the first call makes the first beam step zero.
		if (lastTime == -1)
			lastTime = time;
		if (shakeActive)
			if (time - shakeStart > shakeDuration)
				stopShake();
			else {
				// The factor falls linearly from 1 to 0. For example, with a duration of 1000 and
				// 250 ms elapsed it is 0.75, so each amplitude becomes 0.75 times its starting
				// value.
				shakeFactor = 1.0F - (float) (time - shakeStart) / (float) shakeDuration;
				shakeAxes[0].setRandomAmplitude(shakeFactor * shakeFrom[0]);
				shakeAxes[1].setRandomAmplitude(shakeFactor * shakeFrom[1]);
				shakeAxes[2].setRandomAmplitude(shakeFactor * shakeFrom[2]);
				shakeAxes[0].update(time);
				shakeAxes[1].update(time);
				shakeAxes[2].update(time);
			}
		if (flashing) {
			long flashElapsed = time - flashStart;
			// The flash ends after duration plus hold. Without pulsing, alpha stays at the 1 set
			// by startFlash. With flashFadeIn, alpha holds at 1 and then falls, so with hold 200,
			// duration 800 and 600 ms elapsed it is 1-400/800 = 0.5. Otherwise alpha rises from 0
			// to 1 over the duration and then stays at 1.
			if (flashElapsed > flashDuration + flashHold)
				stopFlash();
			else if (flashPulse)
				if (flashFadeIn)
					if (flashElapsed < flashHold)
						flashAlpha = 1.0F;
					else
						flashAlpha = 1.0F - (float) (flashElapsed - flashHold) / (float) flashDuration;
				else if (flashElapsed < flashDuration)
					flashAlpha = (float) flashElapsed / (float) flashDuration;
				else
					flashAlpha = 1.0F;
		}
		if (beamActive) {
			// enableBeam sets -1, so the first update after it stamps the start from the raw
			// clock.
			if (beamStart == -1)
				beamStart = TimeKeeper.getRawTime();
			long beamElapsed = time - beamStart;
			if (beamElapsed > beamDuration + beamDelay)
				stopBeam();
			else if (beamElapsed > beamDelay) {
				// Speed is in units per millisecond. For example, length 1000 and duration 2000
				// give 0.5, so a 20 ms gap moves the beam 10 units.
				float step = (time - lastTime) * beamSpeed;
				// Once 3000 ms have passed after the delay, each update also raises the speed by
				// 0.001 times the step, so the beam speeds up.
				if (time - beamStart > 3000.0F + beamDelay)
					beamSpeed += 0.001F * step;
				beamPosition[2] -= step;
				// x and y move from 0 toward beamOrigin as z falls from beamLength to 0. For
				// example, length 1000, origin (200,100) and z 500 give (100,50).
				beamPosition[0] = (1.0F - beamPosition[2] / (float) beamLength) * (float) beamOrigin[0];
				beamPosition[1] = (1.0F - beamPosition[2] / (float) beamLength) * (float) beamOrigin[1];
			}
		}
		if (ringActive) {
			// Alpha rises from 0 to 1 over the first half and falls back to 0 over the second
			// half. For example, with duration 1000 and 750 ms elapsed it is 1-2*(0.75-0.5) = 0.5.
			float elapsed = (float) time - ringStart;
			if (elapsed > ringDuration)
				stopRing();
			else if (elapsed < ringDuration / 2)
				ringAlpha = 2.0F * elapsed / ringDuration;
			else
				ringAlpha = 1.0F - 2.0F * (elapsed / ringDuration - 0.5F);
		}
		if (sparkActive) {
			// startSparks sets -1, so the first update stamps the start with this call's time.
			if (sparkStart == -1)
				sparkStart = time;
			float elapsed = time - sparkStart;
			if (elapsed > sparkDuration)
				stopSparks();
			else
				sparkSize = (int) (sparkRate * elapsed / sparkDuration * 1000.0F);
		}
		// Waves have no end time and stay until removeWave takes them out.
		for (int i = 0; i < waves.size(); i++)
			((PulseEffect) waves.elementAt(i)).getWave().update(time);

		lastTime = time;
	}

	/** Start the screen-shake. */
	public void startShake(float[] from, float[] to, long ellapsed) {
		// A duration of zero or less is ignored. This also keeps the division by shakeDuration in
		// update from ever seeing zero.
		if (ellapsed <= 0)
			return;
		shakeActive = true;
		shakeStart = TimeKeeper.getRawTime();
		this.shakeFrom = from;
		this.shakeTo = to;
		shakeDuration = ellapsed;
		shakeAxes[0].setStartTime(shakeStart);
		shakeAxes[1].setStartTime(shakeStart);
		shakeAxes[2].setStartTime(shakeStart);
		// Shaking starts at full amplitude; update scales it down from shakeFrom on each call.
		shakeAxes[0].setRandomAmplitude(from[0]);
		shakeAxes[1].setRandomAmplitude(from[1]);
		shakeAxes[2].setRandomAmplitude(from[2]);
		shakeAxes[0].setFrequency(to[0]);
		shakeAxes[1].setFrequency(to[1]);
		shakeAxes[2].setFrequency(to[2]);
	}

	public void stopShake() {
		shakeActive = false;
	}

	public void startFlash(float[] color, long duration, boolean pulsate, boolean fadeIn, long hold) {
		// A request made while a flash is running is dropped, not restarted.
		if (flashing)
			return;
		if (duration <= 0)
			return;
		flashFadeIn = fadeIn;
		flashPulse = pulsate;
		flashHold = hold;
		flashAlpha = 1.0F;
		flashStart = TimeKeeper.getRawTime();
		flashDuration = duration;
		flashColor[0] = color[0];
		flashColor[1] = color[1];
		flashColor[2] = color[2];
		flashColor[3] = color[3];
		flashing = true;
	}

	public void startFlashDefault(float[] color, long duration, boolean pulsate, boolean fadeIn) {
		startFlash(color, duration, pulsate, fadeIn, 0L);
	}

	public void stopFlash() {
		flashing = false;
	}

	/* BEAM FUNCTIONS */

	public void startBeam(long initialTime, long duration, int[] origin, int length) {
		// This only configures the beam. beamVisible is set at once, so drawBeamModel draws it at
		// z = beamLength, but it does not move until enableBeam sets beamActive.
		if (beamActive)
			return;
		if (beamSkin == null)
			return;
		beamLength = length;
		beamVisible = true;
		beamDuration = duration;
		beamDelay = initialTime;
		beamPosition[0] = 0.0F;
		beamPosition[1] = 0.0F;
		beamPosition[2] = beamLength;
		beamOrigin = origin;
		beamSpeed = beamLength / (float) duration;
	}

	public void enableBeam() {
		if (beamActive)
			return;
		if (beamSkin == null)
			return;
		beamStart = -1L;
		beamActive = true;
	}

	public void stopBeam() {
		beamActive = false;
		beamVisible = false;
	}

	public void loadSkin(String name) {
		skinManager.initializeSkin(window, skinLoader, this, name, null);
	}

	public void startRing(float[] color, long duration) {
		// A ring that is already active is not restarted. The colour array is kept by reference
		// and must have four entries.
		if (ringActive)
			return;
		ringStart = TimeKeeper.getRawTime();
		ringDuration = duration;
		ringColor = color;
		ringActive = true;
	}

	public void stopRing() {
		ringActive = false;
	}

	public void addWaveFull(PulseEffect effect, float frequency, float offset, float amplitude, float red, float green, float blue,
			float alpha) {
		// The effect is added before any checks, so adding the same effect twice puts it in the
		// list twice and updates it twice per call.
		waves.add(effect);
		// The offset is clamped to [0, 0.5], so for example 0.8 becomes 0.5.
		if (offset < 0.0F)
			offset = 0.0F;
		if (offset > 0.5F)
			offset = 0.5F;
		effect.getWave().setAmplitude(amplitude);
		effect.getWave().setOffset(offset);
		effect.getWave().setFrequency(frequency);
		effect.getWave().setStartTime(TimeKeeper.getRawTime());
		effect.setPulseColor(red, green, blue, alpha);
		effect.pulsatingStarted();
	}

	public void addWave(PulseEffect effect, float frequency, float amount, float red, float green, float blue, float alpha) {
		// amount is used as both offset and amplitude, but only the offset is clamped.
		addWaveFull(effect, frequency, amount, amount, red, green, blue, alpha);
	}

	public void removeWave(PulseEffect effect) {
		effect.pulsatingStopped();
		waves.remove(effect);
	}

	public void startSparks() {
		// Only the first two of the eight texture slots are loaded. Calling this again restarts
		// the growth from zero.
		if (!sparkTexturesLoaded) { // Load the textures on first use.
			sparkTextures[0] = skinLoader.lookupInt("alias/effects/a_boom_0.jpg", 32);
			sparkTextures[1] = skinLoader.lookupInt("alias/effects/a_boom_1.jpg", 32);
			sparkTexturesLoaded = true;
		}
		sparkStart = -1;
		sparkActive = true;
	}

	public void stopSparks() {
		sparkActive = false;
	}

	/** Draws a textured quad as two triangles centred on (x, y); width and height are half-extents. */
	private void drawQuad(int x, int y, int width, int height) {
		// Draws two triangles, (left-bottom, right-bottom, left-top) and (right-bottom, right-top,
		// left-top), with texture coordinates 0 to 1 across the quad.
		window.begin(GL.GL_TRIANGLES);
		window.texCoord(0, 0);
		window.vertex(x - width, y - height, 0);
		window.texCoord(1, 0);
		window.vertex(x + width, y - height, 0);
		window.texCoord(0, 1);
		window.vertex(x - width, y + height, 0);
		window.texCoord(1, 0);
		window.vertex(x + width, y - height, 0);
		window.texCoord(1, 1);
		window.vertex(x + width, y + height, 0);
		window.texCoord(0, 1);
		window.vertex(x - width, y + height, 0);
		window.end();
	}

	public void applyShake() {
		if (shakeActive) {
			// Changes the current matrix in place; any push or pop around it is up to the caller.
			window.translate(0.0F, shakeAxes[1].getValue(), 0.0F);
			window.rotate(shakeAxes[0].getValue(), 1.0F, 0.0F, 0.0F);
			window.rotate(shakeAxes[2].getValue(), 0.0F, 0.0F, 1.0F);
		}
	}

	public void drawBeamModel() {
		if (beamVisible) {
			window.pushMatrix();
			window.loadIdentity();
			// loadIdentity drops the camera transform, so the beam is placed in eye space beyond
			// the near clip distance. With depth testing off, it draws over the scene.
			window.translate(-beamPosition[0], -beamPosition[1], -beamPosition[2] - rendererHost.getNearClip());
			window.disable(GL.GL_DEPTH_TEST);
			skinRenderer.getSkinRenderer().renderStaticSkin(beamSkin);
			window.enable(GL.GL_DEPTH_TEST);
			window.popMatrix();
		}
	}

	public void drawHexagon() {
		// The six corners lie at radius 100; 0.866 is sin 60°. Blending stays on and the colour
		// stays yellow afterwards.
		int size = 100;
		int[] top = new int[] { -size, 0 };
		int[] bottomRight = new int[] { -size / 2, (int) (size * 0.866F) };
		int[] bottomLeft = new int[] { size / 2, (int) (size * 0.866F) };
		int[] left = new int[] { size, 0 };
		int[] rightTop = new int[] { size / 2, -(int) (size * 0.866F) };
		int[] rightBottom = new int[] { -size / 2, -(int) (size * 0.866F) };
		window.enable(GL.GL_BLEND);
		window.color(1.0F, 1.0F, 0.0F, 1.0F);
		window.begin(GL.GL_LINES);
		window.vertex(top[0], top[1]);
		window.vertex(bottomRight[0], bottomRight[1]);
		window.vertex(bottomRight[0], bottomRight[1]);
		window.vertex(bottomLeft[0], bottomLeft[1]);
		window.vertex(bottomLeft[0], bottomLeft[1]);
		window.vertex(left[0], left[1]);
		window.vertex(left[0], left[1]);
		window.vertex(rightTop[0], rightTop[1]);
		window.vertex(rightTop[0], rightTop[1]);
		window.vertex(rightBottom[0], rightBottom[1]);
		window.vertex(rightBottom[0], rightBottom[1]);
		window.vertex(top[0], top[1]);
		window.end();
	}

	public void drawFlash() {
		if (flashing) {
			beginOverlay();
			window.bindTexture(GL.GL_TEXTURE_2D, TextureManager.getWhiteTextureId());
			window.color(flashColor[0], flashColor[1], flashColor[2], flashColor[3] * flashAlpha);
			// drawQuad takes half-extents and the quad is centred on the canvas centre, so passing
			// the full canvas size covers the whole canvas with room to spare.
			drawQuad(0, 0, canvasWidth, canvasHeight);
			endOverlay();
		}
	}

	public void drawRing() {
		if (ringActive) {
			beginOverlay();
			window.color(ringColor[0], ringColor[1], ringColor[2], ringColor[3] * ringAlpha);
			window.bindTexture(GL.GL_TEXTURE_2D, TextureManager.getWhiteTextureId());
			drawQuad(0, 0, canvasWidth, canvasHeight);
			endOverlay();
		}
	}

	public void drawSparks() {
		if (sparkActive) {
			beginOverlay();
			// Additive blending brightens the scene under each spark; standard alpha blending is
			// restored before endOverlay.
			window.blendFunc(GL.GL_ONE, GL.GL_ONE);
			window.bindTexture(GL.GL_TEXTURE_2D, sparkTextures[0]);
			drawQuad(0, 0, sparkSize / 2, sparkSize / 2);
			window.bindTexture(GL.GL_TEXTURE_2D, sparkTextures[1]);
			drawQuad(-10, -100, sparkSize / 2, sparkSize / 2);
			window.bindTexture(GL.GL_TEXTURE_2D, sparkTextures[1]);
			drawQuad(50, 100, sparkSize / 2, sparkSize / 2);
			window.blendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
			endOverlay();
		}
	}

	private void beginOverlay() {
		window.color(1.0F, 1.0F, 1.0F, 1.0F);
		window.matrixMode(GL.GL_PROJECTION);
		window.pushMatrix();
		window.loadIdentity();
		// The translate runs while the projection matrix is current, so it becomes part of the
		// pushed projection. This makes point (0,0) in drawQuad the canvas centre, and
		// endOverlay's pop removes it. The modelview matrix is left as it was.
		window.ortho2D(0.0, canvasWidth, 0.0, canvasHeight);
		window.disable(GL.GL_DEPTH_TEST);
		window.enable(GL.GL_BLEND);
		window.translate(canvasWidth / 2, canvasHeight / 2, 0.0F);
	}

	private void endOverlay() {
		// Blending is turned off and depth testing on, whatever they were before beginOverlay. The
		// pop still acts on the projection stack, because the matrix mode only switches back to
		// modelview afterwards.
		window.disable(GL.GL_BLEND);
		window.enable(GL.GL_DEPTH_TEST);
		window.popMatrix();
		window.matrixMode(GL.GL_MODELVIEW);
		window.color(1.0F, 1.0F, 1.0F, 1.0F);
	}

}
