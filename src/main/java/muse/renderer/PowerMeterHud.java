/*
 * Draws a power meter HUD in screen space and animates its swing. The first update call asks the
 * skin manager for seven named skins, and setSkin stores each one that arrives and places it at a
 * fixed point in a 640x480 design space. Later update calls spin the clock hand, advance the club
 * angle through eased up and down half-cycles, and, outside manual mode, lay the shutters out
 * behind the club. reset draws each loaded piece through its own orthographic projection, fading
 * pieces while a flash runs, then a textured 2D accuracy quad. setSwingState, setManualMode and
 * setFlashing steer the animation, and setEnabled(false) detaches from the renderer.
 */
package muse.renderer;

import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.util.Oscillator;
import muse.util.TimeKeeper;
import muse.util.character.Skin;
import muse.util.character.SkinManager;
import muse.util.character.Skinable;
import muse.util.character.StaticSkin;

/**
 * Renders the power meter hud with its shutters, clock and 2D accuracy overlay.
 */
public class PowerMeterHud implements FrameListener, Skinable {

    // Renderer access
    private DmglWindow window;
    /**
     * Fetched in the constructor along with the entity renderer, texture manager and skin manager
     * below; dispose nulls them all.
     */
    private Renderer3 renderContext;
    private EntityRenderer batch;
    private SkinManager skinManager;
    private TextureManager textureCache;

    /**
     * reset draws nothing while this is false, and it starts false, so setVisible(true) is needed
     * before anything appears.
     */
    private boolean visible = false;

    // Internal animation info
    private long startTime = 0;
    /**
     * Slot indices into positions and rotations; slots 1 to 5 are the shutters, reached in loops
     * as i + 1, so SHUTTER_COUNT and these slot numbers must stay in step.
     */
    private final int SLOT_SOLID = 0;
    private final int SLOT_SHUTTER_1 = 1;
    private final int SLOT_SHUTTER_2 = 2;
    private final int SLOT_SHUTTER_3 = 3;
    private final int SLOT_SHUTTER_4 = 4;
    private final int SLOT_SHUTTER_5 = 5;
    private final int SLOT_OUTLINE = 6;
    private final int SLOT_ACCURACY = 7;
    private final int SLOT_CLUB_INTERFACE = 8;
    private final int SLOT_CLOCK = 9;  // used for flash effect
    private final int SLOT_CLOCK_HAND = 10; // used for flash effect

    private final int SHUTTER_COUNT = 5;

    /**
     * X-axis tilt in degrees that setSkin gives every piece.
     */
    private float defaultRotation = 50.f;

    /**
     * One row per slot 0..10, in 640x480 design units; drawing multiplies x by scaleX, y by scaleY
     * and z by scaleX.
     */
    private float[][] positions = new float[11][3]; // scene positions for each hud piece
    private float[][] rotations = new float[11][3]; // rotations for each hud piece

    // Individual skins
    private StaticSkin solidSkin = null;
    private StaticSkin shutterSkin = null;
    private StaticSkin outlineSkin = null;
    private StaticSkin accuracySkin = null;
    private StaticSkin clubSkin = null;
    private StaticSkin clockSkin = null;
    private StaticSkin clockHandSkin = null;

    // Scene scale
    private float scaleX;
    private float scaleY;

    public static final int STATE_ON = 1;
    public static final int STATE_OFF = -1;

    // Animation timing
    private final long DEFAULT_DURATION = 1250;
    /**
     * Length in ms of one half-cycle; easing is applied only while the duration equals
     * DEFAULT_DURATION.
     */
    private long currentDuration = DEFAULT_DURATION;

    // Swing animation state
    private final double SWING_FULL_ANGLE = 296.0;
    /**
     * Angles are in degrees: the full swing runs from -90 over 296 degrees to 206, while the
     * manual-mode adjustments in update narrow this to -90..75 going up and 75..-75 coming down.
     */
    private final double START_ANGLE = -90.0;
    private final double MID_ANGLE = 150.0;
    private final double MAX_ANGLE = 165.0;
    private final double MIN_ANGLE = -75.0;
    private double currentRange = SWING_FULL_ANGLE;
    private double currentOffset = START_ANGLE;


    // State info
    private double progress;
    /**
     * +1 swings up and -1 swings down; any other value leaves the club angle unchanged in update.
     */
    private int direction;
    private boolean running;

    // 2D accuracy system
    private boolean textureLoaded;
    /**
     * Stays -1 until update loads the texture, and reset skips the 2D quad while it does.
     */
    private int textureId;
    private float texU;
    private float texV;
    private int posX;
    private int posY;
    private float quadWidth;
    private float quadHeight;
    private int canvasWidth;
    private int canvasHeight;
    /** If true, the shutters are not laid out automatically in update(long). **/
    private boolean manualMode;

    private double angleCache;

    private float[] flashColor = new float[] { 1.f, 1.f, 1.f, 0.6f };
    /**
     * Colour for the 3D pieces when not flashing; during a flash its RGB is kept and only alpha is
     * replaced.
     */
    private float[] baseColor = new float[] { 1.f, 1.f, 1.f, 1.f };
    /**
     * Configured in the constructor with offset 0.5, amplitude 0.5 and frequency 0.5; its value
     * blends the accuracy colour from start toward end.
     */
    private Oscillator oscillator;
    /**
     * Start and end differ only in alpha (1.0 versus 0.2), so the overlay pulses in opacity; an
     * oscillation of 0.5 gives alpha 0.6.
     */
    private float[] accuracyColorStart = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
    private float[] accuracyColorEnd = new float[] { 1.0f, 1.0f, 1.0f, 0.2f };
    /**
     * Scratch colour shared by every draw step in reset, rewritten before each use.
     */
    private float[] currentColor = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };

	private boolean accuracyActive = false;
    private boolean hudVisible = true;

    private boolean flashing = false;
    /**
     * Set by setFlashing to the TimeKeeper raw time plus FLASH_DURATION; reset compares it with
     * the same clock.
     */
    private long flashEnd;
    private final long FLASH_DURATION = 1000;
    /**
     * The clock hand makes one full turn every 2000 ms.
     */
    private final long ANGLE_PERIOD = 2000;


    /**
     * Multiplies scaleX and scaleY for every 3D piece.
     */
    private float hudScale = 2.2f;



	/**The PowerMeterHud constructor gets skin manager and renderer
     */
    public PowerMeterHud() {
        // Quick access to renderer objects
        renderContext = Renderer3.getInstance();
        // These depend on renderContext, so the singleton must be fetched first.
        batch = renderContext.getEntityRenderer();
        textureCache = renderContext.getTextureManager();
        skinManager = renderContext.getSkinManager();

        // Empty the existing skins
        solidSkin = null;
        shutterSkin = null;
        outlineSkin = null;
        accuracySkin = null;
        clubSkin = null;
        clockSkin = null;
        clockHandSkin = null;

        // Set up 2D overlay system
        textureLoaded = false;
        textureId = -1;

        // Set up swing animation
        running = false;
        accuracyActive = false;

        // Set up visibility
        hudVisible = true;

        // Turn off manual mode
        manualMode = false;

        angleCache = 0.f;

        flashing = false;

        oscillator = new Oscillator();
        oscillator.setOffset(0.5f);
        oscillator.setAmplitude(0.5f);

        // Set oscillation frequency
        oscillator.setFrequency(0.5f);

        // Get a rendering window
        window = renderContext.addFrameListener(this);
    }

    /**
     * On the first call, request the hud skins; afterwards advance the swing animation.
     */
    public void update(long frameTime) {
        // The skin requests run while no club skin exists and startTime is 0; setting startTime to
        // now sends later calls to the animation branch even before any skin arrives. If frameTime
        // is 0, startTime stays 0 and the requests repeat on the next call.
        long now = frameTime;

        if ((clubSkin == null) && (startTime == 0)) {

            startTime = now;

            // Solid
            skinManager.initializeSkin(window, textureCache,  this, "pwr_solid", null);

            // Shutter
            skinManager.initializeSkin(window , textureCache, this,"shutter", null);

            // Outline
            skinManager.initializeSkin(window, textureCache, this, "pwr_outline", null);

            // Accuracy
            skinManager.initializeSkin(window, textureCache, this, "pwr_accuracy", null);

            // Club interface
            skinManager.initializeSkin(window, textureCache, this, "club_interface", null);

            // Clock
            skinManager.initializeSkin(window, textureCache, this, "pwr_clock", null);

            // Clock hand
            skinManager.initializeSkin(window, textureCache, this, "pwr_clock_hand", null);

            // Set up the animation timer
            progress = 0;
        } else {

            // Loaded lazily once, on the first call after the skin requests.
            if (!textureLoaded) {
                textureId = textureCache.lookupInt("minigolf/gui/hud/mg_hud_mixed.png", 32);
                textureLoaded = true;
            }

            // Negative degrees over the period; at now = 2500, 500/2000 = 0.25 gives -90.
            float angle = -360.f * ((now % ANGLE_PERIOD) / (float) ANGLE_PERIOD);
            rotations[SLOT_CLOCK_HAND][2] = angle;

            if (running) {

                // Phase within the current half-cycle, in [0,1); with 1500 ms elapsed and a 1250
                // ms duration it is 250/1250 = 0.2.
                double t = ((now - startTime) % currentDuration)
                            / (double) currentDuration;

                // Ease the curve at the default duration
                if (currentDuration == DEFAULT_DURATION) {
                    // Down eases out as 1-(1-t)^2 and up eases in as t^2; for t = 0.2 these give
                    // 0.36 and 0.04. Both curves rise with t, so the wrap test below still works.
                    switch(direction) {
                        case -1:  // Down
                            double q = 1 - t;
                            t = 1 - q * q;
                            break;
                        case 1:
                            t *= t;
                            break;
                    }
                }

                // If new cycle has started
                if (t < progress) {

                    // The phase fell below last frame's, so the modulo wrapped: reverse direction
                    // and restart timing at now from t = 0.
                    direction *= -1;

                    t = 0;

                    startTime = now;

                    // Adjust swing end points in manual mode
                    if (manualMode)
                        switch(direction) {
                            // A downswing that follows the shortened upswing (range 165) switches
                            // to range 150 from -75, so the club sweeps from 75 down to -75.
                            case -1:  // going down
                                if (currentRange == MAX_ANGLE) {
                                        currentRange = MID_ANGLE;
                                    currentOffset = MIN_ANGLE;
                                }
                                break;
                            case 1:  // going up
                                // An upswing from the default -90 offset narrows the range to 165
                                // and the half-cycle to 750 ms, topping out at 75; with the
                                // duration changed, easing no longer applies.
                                if (currentOffset == START_ANGLE) {
                                    currentRange = MAX_ANGLE;
                                        currentDuration = 750;
                                }
                                break;
                        }
                }
                // Stored after any reset to 0 so the next frame compares against the new
                // half-cycle.
                progress = t;
                switch(direction) {
                    case -1:  // Down

                        // Down runs from range + offset to offset; with range 296, offset -90 and
                        // t = 0.25 this gives 296 * 0.75 - 90 = 132.
                        rotations[SLOT_CLUB_INTERFACE][2] = (float)(currentRange * (1 - t) + currentOffset);
                        break;
                    case 1:  // Up
                        rotations[SLOT_CLUB_INTERFACE][2] = (float)(currentRange * t + currentOffset);
                        break;
                }

                // In manual mode the shutters keep their last angles, which also freezes the value
                // getPowerRatio reports.
                if (!manualMode) {
                    layoutShutters();
                }
            }
        }
    }

    /**
     * Layout the shutters to be flipped properly in the current club position.
     */
    private void layoutShutters() {

        // The first shutter sits 30 degrees past the club and each next one 60 degrees later (5 *
        // 12), each capped at currentRange - 60. With range 296, a club at -90 gives -60, 0, 60,
        // 120, 180; a club at 150 gives 180, then 236 for the rest, as they pile up at the cap.
        double a = rotations[SLOT_CLUB_INTERFACE][2] + 30;
        for (int i = 0; i < SHUTTER_COUNT; i++) {
            if (a > currentRange - SHUTTER_COUNT * 12) {
                a = currentRange - SHUTTER_COUNT * 12;
            }
            rotations[i + 1][2] = (float) a;
            a += SHUTTER_COUNT * 12;
        }
    }

    /**
     * Draw the hud for the current frame.
     */
    public void reset() {
        // Nothing can be placed until the club skin has arrived, so both conditions must hold.
        if (!visible) return; // If the club is not active don't even try to draw
        if (clubSkin == null) return;
        // Uses the same raw clock as setFlashing, not the frame time given to update, so the fade
        // lines up with flashEnd.
        final long now = TimeKeeper.getRawTime();
        // Draw club interface in 2D

        // Push matrices so the club can be rendered in 2D and the renderer doesn't know about it
        window.matrixMode(GL.GL_PROJECTION); // projection
        // Each piece pushes the projection matrix, loads a canvas-pixel orthographic projection,
        // then puts its own translate, rotate and scale on that matrix, leaving the model-view
        // untouched. Depth testing is off, so draw order sets layering: solid, shutters, outline,
        // clock, hand, club, then the 2D quad. While a flash runs these pieces draw until flashEnd
        // and then vanish.
        if (solidSkin != null && (!flashing || now < flashEnd)) {
            window.pushMatrix();
            window.loadIdentity();
            window.ortho(0, window.getCanvasWidth(), 0, window.getCanvasHeight(), -1000, 1000);

            // Reset to face the screen and look up and to the right
            window.translate( positions[SLOT_SOLID][0] * scaleX, positions[SLOT_SOLID][1] * scaleY,
                                           positions[SLOT_SOLID][2] * scaleX);
            window.rotate(rotations[SLOT_SOLID][0], 1, 0, 0);
            window.rotate(rotations[SLOT_SOLID][2], 0, 1, 0);

            window.scale(hudScale * scaleX, hudScale * scaleY, hudScale * scaleX);
            window.disable(GL.GL_DEPTH_TEST); // depth test

            // Draw solid overlay
            if (flashing) {
                currentColor[0] = baseColor[0];
                currentColor[1] = baseColor[1];
                currentColor[2] = baseColor[2];
                // Alpha is the share of the flash left; with 250 ms remaining it is 0.25.
                currentColor[3] = (flashEnd - now) / (float)FLASH_DURATION;
            } else {
                currentColor[0] = baseColor[0];
                currentColor[1] = baseColor[1];
                currentColor[2] = baseColor[2];
                currentColor[3] = baseColor[3];
            }


            batch.getSkinRenderer().setAmbientLight(currentColor);
            batch.getSkinRenderer().renderStaticSkin(solidSkin);

            window.enable(GL.GL_DEPTH_TEST);
            window.popMatrix();
        }

        // Draw shutter overlays on top
        if (shutterSkin != null && (!flashing || now < flashEnd)) {

            // One push covers all five shutters; each iteration reloads the identity and the
            // projection because the transforms would otherwise stack.
            window.pushMatrix();
            window.disable(GL.GL_DEPTH_TEST);

            if (flashing) {
                currentColor[0] = baseColor[0];
                currentColor[1] = baseColor[1];
                currentColor[2] = baseColor[2];
                currentColor[3] = (flashEnd - now) / (float) FLASH_DURATION;
            } else {
                currentColor[0] = baseColor[0];
                currentColor[1] = baseColor[1];
                currentColor[2] = baseColor[2];
                currentColor[3] = baseColor[3];
            }


            for (int i = 0; i < SHUTTER_COUNT; i++) {
                window.loadIdentity();
                window.ortho(0, window.getCanvasWidth(), 0, window.getCanvasHeight(), -1000, 1000);

                // Shutter i uses slot i + 1, whose yaw layoutShutters writes.
                window.translate( positions[i + 1][0] * scaleX, positions[i + 1][1] * scaleY,
                        positions[i + 1][2] * scaleX);
                window.rotate(rotations[i + 1][0], 1, 0, 0);
                window.rotate(rotations[i + 1][2], 0, 1, 0);
                window.scale(hudScale * scaleX, hudScale * scaleY, hudScale * scaleX);

                batch.getSkinRenderer().setAmbientLight(currentColor);
                batch.getSkinRenderer().renderStaticSkin(shutterSkin);
            }
            window.enable(GL.GL_DEPTH_TEST);
            window.popMatrix();
        }

        // Draw outline on top of shutters
        if (outlineSkin != null && (!flashing || now < flashEnd)) {

            window.pushMatrix();
            window.loadIdentity();
            window.ortho(0, window.getCanvasWidth(), 0, window.getCanvasHeight(), -1000, 1000);

            window.translate( positions[SLOT_OUTLINE][0] * scaleX, positions[SLOT_OUTLINE][1] * scaleY,
                               positions[SLOT_OUTLINE][2] * scaleX);
            window.rotate(rotations[SLOT_OUTLINE][0], 1, 0, 0);
            window.rotate(rotations[SLOT_OUTLINE][2], 0, 1, 0);
            window.scale(hudScale * scaleX, hudScale * scaleY, hudScale * scaleX);
            window.disable(GL.GL_DEPTH_TEST);

            // Draw outline overlay
            if (flashing) {
                currentColor[0] = baseColor[0];
                currentColor[1] = baseColor[1];
                currentColor[2] = baseColor[2];
                currentColor[3] = (flashEnd - now) / (float) FLASH_DURATION;
            } else {
                currentColor[0] = baseColor[0];
                currentColor[1] = baseColor[1];
                currentColor[2] = baseColor[2];
                currentColor[3] = baseColor[3];
            }


            batch.getSkinRenderer().setAmbientLight(currentColor);
            batch.getSkinRenderer().renderStaticSkin(outlineSkin);

            window.enable(GL.GL_DEPTH_TEST);
            window.popMatrix();
        }

        // Draw clock face
        if (clockSkin != null && flashing) {
            // The clock pieces appear only while flashing and fade in as the others fade out.
            window.pushMatrix();
            window.loadIdentity();
            window.ortho(0, window.getCanvasWidth(), 0, window.getCanvasHeight(), -1000, 1000);

            window.translate(positions[SLOT_CLOCK][0] * scaleX, positions[SLOT_CLOCK][1] * scaleY,
                              positions[SLOT_CLOCK][2] * scaleX);
            window.rotate(rotations[SLOT_CLOCK][0], 1, 0, 0);
            window.rotate(rotations[SLOT_CLOCK][2], 0, 1, 0);

            window.scale(hudScale * scaleX, hudScale * scaleY, hudScale * scaleX);
            window.disable(GL.GL_DEPTH_TEST);

            if (now < flashEnd) {
                currentColor[0] = baseColor[0];
                currentColor[1] = baseColor[1];
                currentColor[2] = baseColor[2];
                // The inverse of the other fade: with 250 ms left alpha is 0.75, and after
                // flashEnd full alpha is kept, so the clock stays on screen.
                currentColor[3] = 1 - (flashEnd - now) / (float) FLASH_DURATION;
            } else {
                currentColor[0] = baseColor[0];
                currentColor[1] = baseColor[1];
                currentColor[2] = baseColor[2];
                currentColor[3] = baseColor[3];
            }


            batch.getSkinRenderer().setAmbientLight(currentColor);
            batch.getSkinRenderer().renderStaticSkin(clockSkin);

            window.enable(GL.GL_DEPTH_TEST);
            window.popMatrix();
        }

        // Draw clock hand
        if (clockHandSkin != null && flashing) {
            window.pushMatrix();
            window.loadIdentity();
            window.ortho(0, window.getCanvasWidth(), 0, window.getCanvasHeight(), -1000, 1000);

            window.translate(positions[SLOT_CLOCK_HAND][0] * scaleX, positions[SLOT_CLOCK_HAND][1] * scaleY,
                              positions[SLOT_CLOCK_HAND][2] * scaleX);
            window.rotate(rotations[SLOT_CLOCK_HAND][0], 1, 0, 0);
            window.rotate(rotations[SLOT_CLOCK_HAND][2], 0, 1, 0);

            window.scale(hudScale * scaleX, hudScale * scaleY, hudScale * scaleX);
            window.disable(GL.GL_DEPTH_TEST);

            if (now < flashEnd) {
                currentColor[0] = baseColor[0];
                currentColor[1] = baseColor[1];
                currentColor[2] = baseColor[2];
                currentColor[3] = 1 - (flashEnd - now) / (float) FLASH_DURATION;
            } else {
                currentColor[0] = baseColor[0];
                currentColor[1] = baseColor[1];
                currentColor[2] = baseColor[2];
                currentColor[3] = baseColor[3];
            }


            batch.getSkinRenderer().setAmbientLight(currentColor);
            batch.getSkinRenderer().renderStaticSkin(clockHandSkin);

            window.enable(GL.GL_DEPTH_TEST);
            window.popMatrix();
        }

        // Draw club last
        if (!flashing || now < flashEnd) {
            // Drawn last so the club sits above the other pieces; clubSkin needs no check here
            // because reset returned earlier if it was null.
            window.pushMatrix();
            window.loadIdentity();
            window.ortho(0, window.getCanvasWidth(), 0, window.getCanvasHeight(), -1000, 1000);

            window.translate(positions[SLOT_CLUB_INTERFACE][0] * scaleX, positions[SLOT_CLUB_INTERFACE][1] * scaleY,
                              positions[SLOT_CLUB_INTERFACE][2] * scaleX);
            window.rotate(rotations[SLOT_CLUB_INTERFACE][0], 1, 0, 0);
            window.rotate(rotations[SLOT_CLUB_INTERFACE][2], 0, 1, 0);
            window.scale(hudScale * scaleX, hudScale * scaleY, hudScale * scaleX);
            window.disable(GL.GL_DEPTH_TEST);


            // Draw club foreground
            if (flashing) {
                currentColor[0] = baseColor[0];
                currentColor[1] = baseColor[1];
                currentColor[2] = baseColor[2];
                currentColor[3] = (flashEnd - now) / (float) FLASH_DURATION;
            } else {
                currentColor[0] = baseColor[0];
                currentColor[1] = baseColor[1];
                currentColor[2] = baseColor[2];
                currentColor[3] = baseColor[3];
            }


            batch.getSkinRenderer().setAmbientLight(currentColor);
            batch.getSkinRenderer().renderStaticSkin(clubSkin);

            window.enable(GL.GL_DEPTH_TEST);
            window.popMatrix();
        }

        // Revert the matrix mode
        window.matrixMode(GL.GL_MODELVIEW); // modelview

        // Draw flashing 2D elements
        if (textureId > -1 && hudVisible) {

            // The quad is drawn only once the texture is loaded and while the HUD overlay is
            // visible.
            if (accuracyActive) {
                // Set color
                oscillator.update(now);
                final float oscillation = oscillator.getValue();
                // Linear blend per channel, start + oscillation * (end - start).
                currentColor[0] = accuracyColorStart[0] + oscillation * (accuracyColorEnd[0] - accuracyColorStart[0]);
                currentColor[1] = accuracyColorStart[1] + oscillation * (accuracyColorEnd[1] - accuracyColorStart[1]);
                currentColor[2] = accuracyColorStart[2] + oscillation * (accuracyColorEnd[2] - accuracyColorStart[2]);
                currentColor[3] = accuracyColorStart[3] + oscillation * (accuracyColorEnd[3] - accuracyColorStart[3]);
                window.color(currentColor[0], currentColor[1], currentColor[2], currentColor[3]);
            } else {
                window.color(accuracyColorStart[0], accuracyColorStart[1], accuracyColorStart[2], accuracyColorStart[3]);
            }

            // set matrix
            window.matrixMode(GL.GL_PROJECTION);
            window.pushMatrix();
            window.loadIdentity();
            // Uses the canvas size captured when the club skin arrived, the same size the quad
            // geometry was derived from.
            window.ortho2D(0, canvasWidth, 0, canvasHeight);

            // Get into 2D mode and draw the texture
            window.disable(GL.GL_DEPTH_TEST);
            window.enable(GL.GL_BLEND); // blend
            window.translate(posX, posY, 0);

            window.bindTexture(GL.GL_TEXTURE_2D, textureId); // 2D texture
            // Two triangles forming a quad from (0,0) to (quadWidth, quadHeight), textured from u
            // 0..texU and v 0..texV of the atlas.
            window.begin(GL.GL_TRIANGLES); // triangles
                window.texCoord(0, 0);
                window.vertex(0, 0);
                window.texCoord(texU,0);
                window.vertex(quadWidth, 0);
                window.texCoord(texU, texV);
                window.vertex(quadWidth, quadHeight);
                window.texCoord(texU, texV);
                window.vertex(quadWidth, quadHeight);
                window.texCoord(0, texV);
                window.vertex(0, quadHeight);
                window.texCoord(0, 0);
                window.vertex(0, 0);
            window.end();
            window.disable(GL.GL_BLEND);
            window.enable(GL.GL_DEPTH_TEST);

            // return to 3D and reset back to white
            window.popMatrix();
            window.matrixMode(GL.GL_MODELVIEW);
        }

        // Restores white so later drawing is not tinted by the accuracy colour.
        window.color(1, 1, 1 ,1);

    }

    /**
     * Change the visibility of the club.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Get whether the club is visible.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Store a loaded skin and place it in the scene.
     */
    public void setSkin(Skin skin, String name) {
        // All pieces share one anchor point at (511, 41, -200) in design space and differ only in
        // slot.
        scaleX = window.getCanvasWidth() / 640.0f;
        scaleY = window.getCanvasHeight() / 480.0f;
        float x = 511.0f;
        float y = 41.0f;
        float z = -200.0f;
        if (name.equals("club_interface")) {
            clubSkin = (StaticSkin) skin;
            positions[SLOT_CLUB_INTERFACE][0] = x;
            positions[SLOT_CLUB_INTERFACE][1] = y;
            positions[SLOT_CLUB_INTERFACE][2] = z;
            rotations[SLOT_CLUB_INTERFACE][0] = defaultRotation;
            rotations[SLOT_CLUB_INTERFACE][1] = 0.0f;
            rotations[SLOT_CLUB_INTERFACE][2] = -90.0f;
            direction = 1;
            // Also resets the swing to upward from -90, and the -1 keeps the next update from
            // reading a wrap.
            progress = -1;

            // Place the 2D accuracy overlay relative to the canvas
            texU = 0.640625f;
            texV = 0.5625f;
            // On a 640x480 canvas this places the quad at (460, 1) with size 102.5 x 90.
            canvasWidth = window.getCanvasWidth();
            canvasHeight = window.getCanvasHeight();
            posX = (int) (canvasWidth * 0.72f);
            posY = (int) (canvasHeight * 0.00375f);
            quadWidth = canvasWidth * 0.16015625f;
            quadHeight = canvasHeight * 0.1875f;
        } else if (name.equals("shutter")) {
            shutterSkin = (StaticSkin) skin;
            for (int i = 0; i < SHUTTER_COUNT; i++) {
                positions[i + 1][0] = x;
                positions[i + 1][1] = y;
                positions[i + 1][2] = z;
                rotations[i + 1][0] = defaultRotation;
                rotations[i + 1][1] = 0.0f;
            }
            // Lays the shutters out from the club's rest angle so they start in their resting
            // spread.
            rotations[SLOT_CLUB_INTERFACE][2] = -90.0f;
            layoutShutters();
        } else if (name.equals("pwr_solid")) {
            solidSkin = (StaticSkin) skin;
            positions[SLOT_SOLID][0] = x;
            positions[SLOT_SOLID][1] = y;
            positions[SLOT_SOLID][2] = z;
            rotations[SLOT_SOLID][0] = defaultRotation;
            rotations[SLOT_SOLID][1] = 0.0f;
            rotations[SLOT_SOLID][2] = 0.0f;
        } else if (name.equals("pwr_outline")) {
            outlineSkin = (StaticSkin) skin;
            positions[SLOT_OUTLINE][0] = x;
            positions[SLOT_OUTLINE][1] = y;
            positions[SLOT_OUTLINE][2] = z;
            rotations[SLOT_OUTLINE][0] = defaultRotation;
            rotations[SLOT_OUTLINE][1] = 0.0f;
            rotations[SLOT_OUTLINE][2] = 0.0f;
        } else if (name.equals("pwr_accuracy")) {
            accuracySkin = (StaticSkin) skin;
            positions[SLOT_ACCURACY][0] = x;
            positions[SLOT_ACCURACY][1] = y;
            positions[SLOT_ACCURACY][2] = z;
            rotations[SLOT_ACCURACY][0] = defaultRotation;
            rotations[SLOT_ACCURACY][1] = 0.0f;
            rotations[SLOT_ACCURACY][2] = 0.0f;
        } else if (name.equals("pwr_clock")) {
            clockSkin = (StaticSkin) skin;
            positions[SLOT_CLOCK][0] = x;
            positions[SLOT_CLOCK][1] = y;
            positions[SLOT_CLOCK][2] = z;
            rotations[SLOT_CLOCK][0] = defaultRotation;
            rotations[SLOT_CLOCK][1] = 0.0f;
            rotations[SLOT_CLOCK][2] = 0.0f;
        } else if (name.equals("pwr_clock_hand")) {
            clockHandSkin = (StaticSkin) skin;
            positions[SLOT_CLOCK_HAND][0] = x;
            positions[SLOT_CLOCK_HAND][1] = y;
            positions[SLOT_CLOCK_HAND][2] = z;
            rotations[SLOT_CLOCK_HAND][0] = defaultRotation;
            rotations[SLOT_CLOCK_HAND][1] = 0.0f;
            rotations[SLOT_CLOCK_HAND][2] = 0.0f;
        }
    }

    /**
     * Return the skin corresponding to the initial club interface.
     */
    public Skin getSkin() {
        return clubSkin;
    }

    /**
     * Initialize this hud for movements from startTime with direction.
     */
    public void setSwingState(boolean running,int direction, long time) {
        if (running) {
            switch(direction) {
                case -1:  // Down

                    // Current position within the cycle
                    double t = ((time - startTime) % currentDuration) / (double)currentDuration;

                    // Prevent skewing direction
                    if (direction != this.direction) {
                        // Moves startTime so the new down phase becomes 1 - t; the down angle
                        // range*(1-(1-t)) + offset then equals the current up angle, so the club
                        // does not jump. With t = 0.3 and 1250 ms, startTime becomes time - 875.
                        startTime = (long)(time - currentDuration * (1 - t));
                    }

                    // Peaks at 0.25 when t = 0.5, raising both red and green so the midpoint reads
                    // 0.75 each.
                    double b = t * (1 - t);

                    // Freezes shutter layout so the reading stays at the current swing.
                    manualMode = true;
                    switch(this.direction) {
                        case -1:  // Going down
                            angleCache = currentRange * (1 - t) + currentOffset;

                            flashColor[0] = (float)(1 - t + b);
                            flashColor[1] = (float)(t + b);
                            flashColor[2] = 0;
                            break;
                        case 1:  // Going up
                            angleCache = currentRange * t + currentOffset;

                            flashColor[0] = (float)(t + b);
                            flashColor[1] = (float)(1 - t + b);
                            flashColor[2] = 0;
                            break;
                    }
                    break;
                case 1:  // Up

                    // Keeps a zero startTime, so the first update still takes the skin-request
                    // branch.
                    if (startTime > 0)
                        startTime = time;

                    // Always reset at top
                    manualMode = false;

                    angleCache = 0;

                    flashColor[0] = 1.f;
                    flashColor[1] = 1.f;
                    flashColor[2] = 1.f;

                    // An upswing always restores the full-swing range, offset and duration.
                    currentRange = SWING_FULL_ANGLE;
                    currentOffset = START_ANGLE;
                    currentDuration = DEFAULT_DURATION / 1;
                    break;
            }
        }
        else {
            // Stopping enters manual mode, which leaves the shutters where they are.
            manualMode = true;
        }

        this.running = running;
        this.direction= direction;
        // Makes the next update treat its first phase as fresh, not as a wrap.
        progress = -1;
    }

    /**
     * Return true if the swing meter is still in motion.
     */
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Get the current swing direction.
     */
    public int getSwingDirection() {
        return direction;
    }

    /**
     * Get the current club angle.
     */
    public float getClubAngle() {
        return rotations[SLOT_CLUB_INTERFACE][2];
    }

    /**
     * Force into manual mode.
     */
    public void setManualMode(boolean manualMode) {
        this.manualMode = manualMode;
    }

    /**
     * Compute the current power ratio in terms of current angle range.
     */
    public float getPowerRatio() {
        // Undoes the 30-degree lead of shutter 1 over the club: a club at -90 gives 0, and shutter
        // 1 capped at 236 with the full range gives (236 - 30 + 90) / 296 = 1.0.
        return (float) ((rotations[SLOT_SHUTTER_1][2] - 30 - START_ANGLE) / SWING_FULL_ANGLE);
    }

    public void setEnabled(boolean enabled) {
        // Clearing the skins and startTime makes the next update request all seven skins again.
        if (enabled) {
            solidSkin = null;
            shutterSkin = null;
            outlineSkin = null;
            accuracySkin = null;
            clubSkin = null;
            clockSkin = null;
            clockHandSkin = null;
            startTime = 0;
        } else {
            dispose();
        }
    }

    /**
     * Detaches from the renderer and nulls the slot arrays, colours and renderer references;
     * setEnabled(true) does not restore these, so the object is not used again after this.
     */
    private void dispose() {
        setVisible(false);

        running = false;
        if (renderContext != null) {
            renderContext.removeFrameListener(this);
        }


        for (int i = 0; i < positions.length; i++) {
            positions[i] = null;
        }

        for (int i = 0; i < rotations.length; i++) {
            rotations[i] = null;
        }

        solidSkin = null;
        shutterSkin = null;
        outlineSkin = null;
        accuracySkin = null;
        clubSkin = null;
        clockSkin = null;
        clockHandSkin = null;

        flashColor = null;
        baseColor = null;

        window = null;
        renderContext = null;
        batch = null;
        skinManager = null;
        textureCache = null;
    }

    /**
     * Sets the clock face's X-axis tilt to the given degrees.
     */
    public void setClockAngle(float angleA, float degrees) {
        for (int i = 0; i < rotations.length; i++) {
            rotations[SLOT_CLOCK][0] = degrees;
        }
    }

	public void setAccuracyActive(boolean accuracyActive) {
		// Activation restarts the oscillator at the current raw time and forces the overlay
		// visible; deactivation leaves visibility as it was.
		if (accuracyActive) {
            // Start the oscillator
            oscillator.setStartTime(TimeKeeper.getRawTime());
            hudVisible = true;
		} 
        this.accuracyActive = accuracyActive;
	}

    /**
     * Show or hide the 2D accuracy overlay.
     */
    public void setHudVisible(boolean visible) {
        hudVisible = visible;
    }

    public void setFlashing(boolean flash) {
        // Each true call opens a fresh 1000 ms window from now; false ends flashing, and the
        // pieces draw at full colour again.
        if (flash) {
            flashEnd = TimeKeeper.getRawTime() + FLASH_DURATION;
		}
        flashing = flash;
    }
}
