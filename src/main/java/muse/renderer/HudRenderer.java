/*
 * Draws the held item in first person and the 2D HUD overlay each frame. setup binds the player
 * mind and target finder and derives scaleX and scaleY by comparing the canvas with a 640 by 480
 * reference. renderFirstPersonView draws the held item in camera space, choosing how by its first
 * person view type and adding a sine sway. render draws the overlay between beginOverlay and
 * endOverlay, choosing crosshair, focus label, binocular label, map, radar or night vision by a
 * similar code. Both entry points cache the frame time and reuse scratch arrays held in fields, so
 * one instance cannot draw two frames at once; setup must run before either, and setActive(false)
 * clears what it bound.
 */
package muse.renderer;

import java.util.Random;

import muse.entity.CameraBody;
import muse.entity.Entity;
import muse.entity.EntityConstants;
import muse.entity.ExplosiveBody;
import muse.entity.MapBody;
import muse.entity.NightVisionBody;
import muse.entity.PlayerMind;
import muse.entity.RadarBody;
import muse.entity.SpellBody;
import muse.entity.TargetFinder;
import muse.entity.WeaponBody;
import muse.game.entity.BinocularBody;
import muse.game.entity.weapon.StungunBody;
import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.math.Vector3;
import muse.util.Color2;
import muse.util.DebugLog;
import muse.util.EntityTable;
import muse.util.Log;
import muse.util.Oscillator;
import muse.util.TimeKeeper;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;

/**
 *  Renders the first person view items and the HUD overlay.
 **/
public class HudRenderer implements EntityConstants {
    /**
     * Source of the window, font renderer, default crosshair texture, particle manager, view mode
     * and point-of-view controls; the window and font are fetched from it once, in the
     * constructor.
     */
    private Renderer3 game;
    private DmglWindow window;
    private TextureManager assets;
    private SkinRenderer skinRenderer;
    private FontRenderer font;

    /**
     * Set by setup and cleared by setActive(false); updateSway (on a pending reset), drawFocusInfo
     * and drawRadar dereference it without a null check, so setup must run before rendering.
     */
    private PlayerMind playerMind;

    /**
     * Filled by drawRadar from the player mind on each call; radarX and radarY read
     * playerPosition, so their results only mean something after drawRadar has refreshed it.
     */
    private float playerPosition[] = new float[3];
    private float playerRotation[] = new float[3];

    /**
     * Scratch arrays for the held item's camera-relative offset and rotation, refilled from the
     * entity on every first person draw; renderWeaponView adds the sway into viewPosition before
     * using it.
     */
    private float viewPosition[] = new float[3];
    private float viewRotation[] = new float[3];

    // Character view crosshair and diamond sizes
    private static final int CROSSHAIR_SIZE = 12;
    /**
     * Set in setup to plus and minus 104 reference pixels times scaleY, so the binocular name sits
     * above the canvas center and the distance the same amount below; on a 960 pixel tall canvas
     * both are 208 pixels from center.
     */
    private int nameLineY, valueLineY; // Compass Info line positions
    /**
     * Layout numbers throughout are authored for a 640 by 480 canvas; setup divides the real
     * canvas size by these to get scaleX and scaleY.
     */
    public static final int REFERENCE_WIDTH = 640;
    public static final int REFERENCE_HEIGHT = 480;
    /**
     * Texture for the focus corner brackets, looked up once in setup.
     */
    private int cornerTexture;

    /**
     * Edge length of one corner bracket, 64 reference pixels times scaleX; a 1280 pixel wide
     * canvas gives 128. Being static, it is shared by every instance and the last setup call sets
     * it.
     */
    private static int cornerSize;
    private static final int MARGIN_SMALL = 8;
    private static final int MARGIN_LARGE = 6;

    // Character view weapon sway related variables. The values are
    // set according to whether player is moving or not
    private static final float movingFrequency = 4.8F;
    /**
     * Frequencies are multiplied by elapsed seconds to form the sine phase in radians, so idle
     * sway completes one side-to-side cycle in about 3.1 seconds (2π / 2.0) and moving sway in
     * about 1.3 seconds (2π / 4.8). Amplitudes are in the units of the view translation.
     */
    private static final float idleFrequency = 2.0F;
    private static final float movingAmplitude = 2.4F;
    private static final float idleAmplitude = 1.0F;
    /**
     * Raised by updateSway when the horizontal offset changes sign; the next updateSway call then
     * switches amplitude and frequency, so changes only take effect near the center of the swing.
     */
    private boolean swayResetPending = false;
    /**
     * Current x and y sway offset. The x value also serves as the previous frame's value for the
     * zero-crossing test, so the array has to persist between frames.
     */
    private float swayOffset[] = new float[2];
    /**
     * Phase in radians from the last normal update; kept so a reset can rebase swayStartTime
     * without a jump in phase.
     */
    private float swayPhase;
    private float swayFrequency = idleFrequency;
    private float swayAmplitude = idleAmplitude;
    /**
     * Raw time in milliseconds that phase zero corresponds to; reset in setup and rebased on each
     * sway reset.
     */
    private long swayStartTime;

    // Time stamp of the frame being drawn (msecs).
    private long frameTime;

    // These are used in measurements of targetFinder
    private float targetPosition[] = new float[3];
    /**
     * targetPosition holds the screen position in drawCrosshair and the world position in
     * drawLaserDot. targetNormal and targetAngles hold the hit surface normal and the yaw and
     * pitch that aimCalculator derives from it.
     */
    private float targetNormal[] = new float[3];
    private float targetAngles[] = new float[3];
    private Vector3 aimCalculator = new Vector3();

    // Screen info layout
    private char distanceChars[] = new char[7];
    /**
     * Scratch buffers for drawDistanceLabel, so no char arrays are made per frame; distanceChars
     * starts at 7 characters, enough for a text such as "123.5 m".
     */
    private char nameChars[] = new char[10];
    /**
     * Canvas size captured in setup. Layout built on these fields (crosshair centering, diamond
     * size) does not follow a later resize until setup runs again, while beginOverlay reads the
     * window directly each frame.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Ratios of the canvas to the 640 by 480 reference; at 1280 by 720 scaleX is 2.0 and scaleY is
     * 1.5, so horizontal and vertical layout numbers stretch differently.
     */
    private float scaleX;
    private float scaleY;

    // Target finder and focus label position
    private TargetFinder targetFinder;
    /**
     * Half-size of the focus label box in pixels. Both are 76 reference pixels times scaleX, so
     * the box stays square on a wide canvas; at 640 wide they are 76.
     */
    private static int focusLabelX;
    private static int focusLabelY;
    /**
     * When false, render still sets up and tears down the overlay projection but draws nothing
     * inside it.
     */
    private boolean hudEnabled = true;

    // Info display toggles
    private boolean focusInfoEnabled = true;
    /**
     * Debug panels drawn after the normal HUD: the target finder's hit details and the renderer's
     * triangle counts.
     */
    private boolean collisionInfoEnabled = false;
    private boolean geometryInfoEnabled = false;
    /**
     * Integer copy of the target finder's hit position for the collision info text.
     */
    private int targetPositionInt[] = new int[3];

    // Overhead map Related Variables
    private int mapOffset[] = {0, 0};
    /**
     * mapOffset is shared by drawMap and drawRadar; each call refills it from the held item and
     * multiplies it by scaleX and scaleY, so it carries no values between calls. entityPosition
     * receives each enumerated entity's world position.
     */
    private float entityPosition[] = new float[3];
    /**
     * Name buffer for map labels, 64 characters at first and replaced by a larger array when a
     * longer name appears.
     */
    private char[] entityNameChars = new char[64];

    // Radar related variables
    private float radarRange;
    /**
     * The radar radius is RADAR_SIZE times the radar's own scale, in reference pixels, and
     * drawQuad then applies scaleX and scaleY. radarRange is refreshed from the radar on every
     * drawRadar call and is the world distance mapped onto that radius.
     */
    private static final float RADAR_SIZE = 125.0f; // radar radius before scaling
    /**
     * Reusable vector that rotates a blip's radar offset by the player's heading.
     */
    private Vector3 radarTransform = new Vector3();
    private float radarBlipPosition[] = new float[3];

    // Camera related variables
    private Oscillator swayTimer = new Oscillator(); // for animated blips
    /**
     * swayTimer drives the pulsing alpha of explosive blips in drawRadar, at the 0.33 frequency
     * set in setup. nextBlinkTime starts at 0, so the first camera frame at once toggles
     * cameraBlinkOn from true to false; after that the crosshair flips every blinkInterval
     * milliseconds, for example hidden from 0 to 700 ms and shown from 700 to 1400 ms.
     */
    private long nextBlinkTime;
    private long blinkInterval = 700;
    private boolean cameraBlinkOn = true;

    // NightVision Related variables
    private Random random = new Random();
    /**
     * The player's requested night vision state. render only honours it while hasNightVision finds
     * a night vision item, and setActive clears it either way.
     */
    private boolean nightVisionActive = false;
    /**
     * Cached by each hasNightVision call and used for the night vision crosshair texture in
     * render.
     */
    private NightVisionBody nightVision;

    // Particle Related Variables
    private float particleRotation[] = {0.0f, 180.0f, 0.0f};


    // Other useful defaults
    private static final int DEFAULT_LAYER = 0;
    private static final int DEFAULT_FLAGS = 0;
    private static final int DEFAULT_MODE = 0;

    // The colors for FPV crosshair / diamond
    private float crosshairColorR = 1.0f;
    /**
     * Weapon crosshair tint when the weapon reports a target available; the miss color below, red
     * by default, is used otherwise. Both change only through setCrosshairColor and setMissColor.
     */
    private float crosshairColorG = 1.0f;
    private float crosshairColorB = 1.0f;
    private float missColorR = 1.0f;
    private float missColorG = 0.0f;
    private float missColorB = 0.0f;

    /**
     * One Color2 reused for the focus label so no object is made per frame; its RGB is rewritten
     * on each drawFocusInfo call.
     */
    private Color2 labelColor = new Color2(1.0f, 1.0f, 1.0f, 1.0f);

    /**
     * Only stores the collaborators and starts the blip oscillator; no layout exists until setup
     * runs.
     */
    HudRenderer(Renderer3 game, TextureManager assets,
                SkinRenderer skinRenderer) {
        this.game = game;
        this.window = game.getWindow();
        this.font = game.getFontRenderer();
        this.assets = assets;
        this.skinRenderer = skinRenderer;
        swayTimer.setStartTime(TimeKeeper.getRawTime());
    }

    /**
     *  Binds the player and target finder and computes the screen
     *  layout.
     **/
    void setup(PlayerMind playerMind, TargetFinder targetFinder) {
        this.playerMind = playerMind;
        this.targetFinder = targetFinder;

        // Worked example: a 1280 by 960 canvas gives scaleX and scaleY of 2.0, label lines at y
        // 208 and -208, 128 pixel corner brackets and a focus box half-size of 152.
        canvasWidth = window.getCanvasWidth();
        canvasHeight = window.getCanvasHeight();
        scaleX = (canvasWidth / (float) REFERENCE_WIDTH);
        scaleY = (canvasHeight / (float) REFERENCE_HEIGHT);

        nameLineY = (int) (104 * scaleY);
        valueLineY = -(int) (104 * scaleY);

        cornerSize = (int) (64 * scaleX);
        cornerTexture = assets.lookupInt("misc/corner.png",
                32);

        // Layout, size and sway timers
        focusLabelX = (int) (76 * scaleX);
        focusLabelY = (int) (76 * scaleX);

        // Sets the pulse rate for the radar blip alpha; the oscillator's start time was fixed in
        // the constructor.
        swayTimer.setFrequency(0.33f);

        // Restarting the sway clock makes the first updateSway phase start near zero, where the
        // offset is at the center.
        swayStartTime = TimeKeeper.getRawTime();
    }

    /**
     *  Clears the mind and target finder references when
     *  deactivated; night vision is switched off either way.
     **/
    void setActive(boolean active) {
        // Either way the night vision flag is dropped, so reactivation starts with normal vision;
        // deactivation also drops both references, and setup must run again before the next
        // render.
        if (active) {
            nightVisionActive = false;
        } else {
            playerMind = null;
            targetFinder = null;
            nightVisionActive = false;
        }
    }

    /**
     *  Turns night vision off and restores the player point of view.
     **/
    public void deactivateNightVision() {
        // Unlike toggleNightVision, this does not check for a night vision item first.
        game.setUsePlayerPov(true);
        nightVisionActive = false;
    }

    /**
     *  Render a first person view overlay depending on which tool
     *  the player has active in his hands.
     *
     *  @param entity The item for which the first person view is
     *  drawn (e.g. weapon, map, etc).
     **/
    void renderFirstPersonView(Entity entity) {
        // Always get the time first and cache it for usage
        // in setting the animations that follow.
        frameTime = TimeKeeper.getRawTime();

        // View type codes handled here: 1 and 5 draw the item at a fixed hand pose with sway, 8
        // the same pose without sway, 2 a weapon at its own pose, 9 the stun gun with its
        // electrode arc; any other code draws nothing. render reads the same code to choose the
        // HUD.
        switch (entity.getFirstPersonViewType()) {
            case 1:
                // Sway is updated before drawing so the offset matches this frame's time.
                updateSway(frameTime, swayOffset);
                renderEntityModel(entity, swayOffset);
                break;

            case 2: // weapon
                updateSway(frameTime, swayOffset);
                renderWeaponView(entity, swayOffset);

                // Draw laser dot if the item has one
                WeaponBody weaponBody = (WeaponBody) entity;

                // The cast above requires every view type 2 entity to be a WeaponBody. The laser
                // dot is drawn whenever the weapon has one and its zoom is not -1.
                if (weaponBody.hasLaserTag()) {
                    if (weaponBody.getZoom() != -1) {
                        drawLaserDot(weaponBody.getLaserTagBindNumber());
                    }
                }

                // Draw flare object
                if (weaponBody.doFlare() && weaponBody.isReloading() == false) {
                    // The flare display list is skipped while reloading; it shares this frame's
                    // sway offset so it moves with the weapon.
                    drawCompassList(weaponBody.getFlareOffsets(),
                            weaponBody.getFlareBindNumber(),
                            weaponBody.getFlareSkinBindNumber(), swayOffset);
                }
                break;

            case 5: // spell
                updateSway(frameTime, swayOffset);
                renderEntityModel(entity, swayOffset);
                break;

            case 8: // model without sway
                renderEntityModel(entity, null);
                break;

            case 9: // stun gun
                // A view type 9 entity must be a StungunBody, or this cast throws.
                StungunBody stunGun = (StungunBody) entity;
                Skin skin;

                updateSway(frameTime, swayOffset);
                entity.getFirstPersonViewPosition(viewPosition);
                entity.getFirstPersonViewRotation(viewRotation);

                // The item is placed relative to the camera: the modelview is reset to identity,
                // then the swayed offset and the X, Y and Z rotations are applied. popMatrix below
                // sits after the try, so the stack stays balanced even when drawing throws.
                window.pushMatrix();
                window.loadIdentity();
                window.translate(viewPosition[0] + swayOffset[0],
                        viewPosition[1] + swayOffset[1],
                        viewPosition[2]);
                window.rotate(viewRotation[0], 1.0f, 0.0f, 0.0f);
                window.rotate(viewRotation[1], 0.0f, 1.0f, 0.0f);
                window.rotate(viewRotation[2], 0.0f, 0.0f, 1.0f);

                // Exceptions from the skin or the arc are logged and swallowed, so one bad model
                // does not abort the frame.
                try {
                    skin = entity.getSkin();

                    // An item without a skin draws nothing and logs nothing.
                    if (skin != null) {
                        skinRenderer.renderEntity(entity);

                        if (stunGun.doFlare()) {
                            // The arc is anchored at the skin's contact point named c_electrode;
                            // without it a warning is logged on every frame that the flare is on.
                            ContactPoint arc =
                                    skin.getContactPoint("c_electrode");

                            if (arc != null) {
                                // Rotations here run Y, X, Z, unlike the X, Y, Z order used for
                                // the view above; changing the order changes the arc's
                                // orientation.
                                window.translate(arc.localPos[0],
                                        arc.localPos[1],
                                        arc.localPos[2]);
                                window.rotate(arc.localRot[1], 0.0, 1.0, 0.0);
                                window.rotate(arc.localRot[0], 1.0, 0.0, 0.0);
                                window.rotate(arc.localRot[2], 0.0, 0.0, 1.0);
                                // The width of 7 runs along the contact point's local z axis, and
                                // the height of 1 is the half-thickness of the crossed quads.
                                drawCrossQuad(stunGun.getTextureBindNumber(),
                                        7,
                                        1);
                            } else {
                                Log.logWarning("RenderFirstPersonView - Error" +
                                        " drawing electric arc for " +
                                        "stun gun " +
                                        entity.getEntityName() + ".  The" +
                                        " skin does not have a contact " +
                                        "point called 'c_electrode'.");
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugLog.warnWithException("RenderFirstPersonView - " +
                            "Error drawing Entity's " +
                            entity.getEntityName() +
                            " skin.", e);
                }
                window.popMatrix();
                break;

            default:
                break;
        }
    }

    // Two crossed, additively blended quads along the z axis
    private void drawCrossQuad(int textureBindNumber, int width, int height) {
        // Culling is off because each quad is seen from both sides; ONE, ONE blending adds the
        // texture onto what is behind, so black texels leave the scene unchanged.
        window.disable(GL.GL_CULL_FACE);
        window.enable(GL.GL_BLEND);
        window.blendFunc(GL.GL_ONE, GL.GL_ONE);
        window.bindTexture(GL.GL_TEXTURE_2D, textureBindNumber);
        // The first quad lies in the y-z plane (x = 0), spanning y from -height to height and z
        // from 0 to width; the second lies in the x-z plane (y = 0), with x from height to
        // -height. Together they look solid from any angle around the z axis.
        window.begin(GL.GL_TRIANGLES);
        window.texCoord(0, 0);
        window.vertex(0, -height, 0);
        window.texCoord(1, 0);
        window.vertex(0, -height, width);
        window.texCoord(0, 1);
        window.vertex(0, height, 0);
        window.texCoord(1, 0);
        window.vertex(0, -height, width);
        window.texCoord(1, 1);
        window.vertex(0, height, width);
        window.texCoord(0, 1);
        window.vertex(0, height, 0);
        window.texCoord(0, 0);
        window.vertex(height, 0, 0);
        window.texCoord(1, 0);
        window.vertex(height, 0, width);
        window.texCoord(1, 1);
        window.vertex(-height, 0, width);
        window.texCoord(0, 0);
        window.vertex(height, 0, 0);
        window.texCoord(1, 1);
        window.vertex(-height, 0, width);
        window.texCoord(0, 1);
        window.vertex(-height, 0, 0);
        window.end();
        // Afterwards blending is left off, the usual alpha blend function is restored and culling
        // is left on, whatever the state was before the call.
        window.disable(GL.GL_BLEND);
        window.blendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        window.enable(GL.GL_CULL_FACE);
    }

    /**
     * Writes this frame's sway into OffsetXY. Normally the phase is frequency times seconds since
     * swayStartTime; x is amplitude times sin(phase), and y is amplitude / 8 times (|cos(phase)| -
     * 1), so y is 0 at the center and dips to -amplitude / 8 at either side. Idle example: 0.785 s
     * after the start the phase is about 1.571, x about 1.0 and y about -0.125. A sign change of x
     * flags a reset, which is applied on the next call.
     */
    private void updateSway(long TimeStamp, float[] OffsetXY) {
        // Elapsed seconds; the millisecond difference is divided as a float, so fractions of a
        // second are kept.
        float TimeDiff = (TimeStamp - swayStartTime) / 1000.0f;

        // Check to see if sway requires updating

        // When a swayReset is pending, pick the amplitude and frequency
        // for the current motion state and keep the phase continuous
        if (swayResetPending) {
            // Motion is sampled only here, at a zero crossing, so starting or stopping mid-swing
            // keeps the old amplitude until the offset next passes the center. This branch needs
            // playerMind to be set.
            if (playerMind.isInMotion()) {
                swayAmplitude = movingAmplitude;
                swayFrequency = movingFrequency;
            } else {
                swayAmplitude = idleAmplitude;
                swayFrequency = idleFrequency;
            }
            // Rebases the start time so the current phase holds under the new frequency: with
            // phase 3.14 and the moving frequency 4.8, swayStartTime becomes TimeStamp minus 654
            // ms, and later frames continue from 3.14 at the faster rate. On this call the phase
            // is not advanced, so x is last frame's phase under the new amplitude.
            swayStartTime = (long) (TimeStamp -
                    (swayPhase / swayFrequency) * 1000.0f);
            swayResetPending = false;
        } // If reset isn't pending, go along with updating based on time diff
        else {
            swayPhase = swayFrequency * TimeDiff;
        }

        float x = (float) (swayAmplitude * Math.sin(swayPhase));
        float y = (float) (swayAmplitude / 8.0f * (Math.abs(Math.cos(swayPhase)) - 1.0f));

        // If x changed sign since the previous update, request a reset
        if ((OffsetXY[0] < 0.0f && x >= 0.0f) ||
                (OffsetXY[0] > 0.0f && x <= 0.0f)) {
            // OffsetXY[0] still holds the previous x here, so the test has to run before it is
            // overwritten. A previous x of exactly 0, as on the very first call, raises no reset.
            swayResetPending = true;
        }
        OffsetXY[0] = x;
        OffsetXY[1] = y;
    }

    /**
     * Draws a type 2 held weapon at its own camera-relative pose, then its particle system at the
     * weapon tip.
     */
    private void renderWeaponView(Entity entity, float[] swayOffset) {
        entity.getFirstPersonViewPosition(viewPosition);
        entity.getFirstPersonViewRotation(viewRotation);

        // Sway is folded into viewPosition before computeContactPoints, so the contact points, and
        // the tip particles placed from them, follow the swayed weapon.
        viewPosition[0] = viewPosition[0] + swayOffset[0];
        viewPosition[1] = viewPosition[1] + swayOffset[1];

        // Clearing depth lets the weapon draw over world geometry that is nearer the camera.
        window.clear(GL.GL_DEPTH_BUFFER_BIT);
        window.pushMatrix();
        window.loadIdentity();
        window.translate(viewPosition[0], viewPosition[1], viewPosition[2]);
        window.rotate(viewRotation[0], 1.0f, 0.0f, 0.0f);
        window.rotate(viewRotation[1], 0.0f, 1.0f, 0.0f);
        window.rotate(viewRotation[2], 0.0f, 0.0f, 1.0f);

        // A null skin throws inside the try and is only logged; the null check below then skips
        // the particles.
        try {
            entity.getSkin().computeContactPoints(frameTime,
                    viewPosition,
                    viewRotation,
                    true,
                    false);
            skinRenderer.renderEntity(entity);
        } catch (Exception e) {
            DebugLog.warnWithException("Error drawing Entity's " +
                    entity.getEntityName() +
                    " skin.", e);
        }

        // Draw the weapon's particle system at its tip
        if (!(entity.getSkin() == null)) {
            // Requires the entity to be a WeaponBody.
            WeaponBody weapon = (WeaponBody) entity;

            ContactPoint tip =
                    entity.getSkin().getContactPoint(weapon.getWeaponTipContactName());

            if (tip != null) {
                if (weapon.getParticleSystem() != null) {
                    // The translation goes on top of the weapon's rotated matrix, so the particle
                    // system is positioned in the weapon's local frame at the tip contact point,
                    // turned 180 degrees about y by particleRotation.
                    window.translate(tip.localPos[0],
                            tip.localPos[1],
                            tip.localPos[2]);
                    game.getParticleManager().getParticleRenderer().render(
                            weapon.getParticleSystem(), particleRotation, true);
                }
            }
        }

        window.popMatrix();
    }

    /**
     * Night vision screen: a half-transparent green tint over the whole canvas, then a noise
     * texture whose coordinates are shifted by a random fraction each frame so the grain flickers.
     */
    private void drawNoiseOverlay() {
        window.bindTexture(GL.GL_TEXTURE_2D, TextureManager.getWhiteTextureId());
        window.color(0.0f, 1.0f, 0.0f, 0.5f);
        // drawQuad scales only the sizes, so the quad is centered 320, 240 pixels from the canvas
        // center with half-extents of 800 times scaleX and 600 times scaleY. On a 640 by 480
        // canvas it spans x from -480 to 1120 and y from -360 to 840, covering the visible
        // -320..320 by -240..240.
        drawQuad(320, 240, 800, 600);
        window.color(1.0f, 1.0f, 1.0f, 1.0f);

        int noiseTextureBindNumber;

        noiseTextureBindNumber =
                assets.lookupInt("alias/gui/hud/a_noise.png",
                        33);

        window.bindTexture(GL.GL_TEXTURE_2D, noiseTextureBindNumber);

        // The offset is one of 0.000 to 0.999; the same shift is added to both texture axes, so
        // coordinates can go past 1.
        float textureOffset = random.nextInt(1000) / 1000.0f;

        float size = 800f;
        float height = 600f;
        int x = 320;
        int y = 240;
        float centerX = x;
        float centerY = y;
        // Same center and scaled half-extents as the tint quad above, built by hand so the texture
        // coordinates can carry the offset.
        int noiseOverlaySizeX = (int) (size * scaleX);
        int noiseOverlaySizeY = (int) (height * scaleY);

        window.begin(GL.GL_TRIANGLES);
        window.texCoord(0.0f + textureOffset, 0.0f + textureOffset);
        window.vertex((int) (centerX - noiseOverlaySizeX),
                (int) (centerY - noiseOverlaySizeY), 0);
        window.texCoord(1.0f + textureOffset, 0.0f + textureOffset);
        window.vertex((int) (centerX + noiseOverlaySizeX),
                (int) (centerY - noiseOverlaySizeY), 0);
        window.texCoord(0.0f + textureOffset, 1.0f + textureOffset);
        window.vertex((int) (centerX - noiseOverlaySizeX),
                (int) (centerY + noiseOverlaySizeY), 0);
        window.texCoord(1.0f + textureOffset, 0.0f + textureOffset);
        window.vertex((int) (centerX + noiseOverlaySizeX),
                (int) (centerY - noiseOverlaySizeY), 0);
        window.texCoord(1.0f + textureOffset, 1.0f + textureOffset);
        window.vertex((int) (centerX + noiseOverlaySizeX),
                (int) (centerY + noiseOverlaySizeY), 0);
        window.texCoord(0.0f + textureOffset, 1.0f + textureOffset);
        window.vertex((int) (centerX - noiseOverlaySizeX),
                (int) (centerY + noiseOverlaySizeY), 0);
        window.end();
    }

    /**
     * Draws an item at a fixed hand pose in front of the camera, translated to 8, -45, -60 and
     * tilted 12, 186 and -5 degrees about X, Y and Z, adding the sway offset when one is given; a
     * null entity draws nothing.
     */
    private void renderEntityModel(Entity entity, float[] swayOffset) {
        if (entity != null) {
            window.pushMatrix();
            window.loadIdentity();
            if (swayOffset != null) {
                window.translate((8.0f + swayOffset[0]),
                        (-45.0f + swayOffset[1]),
                        -60.0f);
            } else {
                window.translate(8.0f, -45.0f, -60.0f);
            }
            window.rotate(12.0f, 1.0f, 0.0f, 0.0f);
            window.rotate(186.0f, 0.0f, 1.0f, 0.0f);
            window.rotate(-5.0f, 0.0f, 0.0f, 1.0f);
            // Drawing errors are logged, and the matrix is popped either way, keeping the stack
            // balanced.
            try {
                skinRenderer.renderEntity(entity);
            } catch (Exception e) {
                DebugLog.warnWithException("Error drawing Entity's " +
                        entity.getEntityName() +
                        " skin.", e);
            }
            window.popMatrix();
        }
    }

    /**
     *  Draws the crosshair at the target's screen position when the
     *  target finder has collided, otherwise at the screen center.
     **/
    private void drawCrosshair(int bindNumber, int radius, int layer) {
        // Nothing is drawn until the game reports its locale as loaded.
        if (!game.isLocaleLoaded()) {
            return;
        } else {
            if (targetFinder.hasTargetCollided()) {
                // The screen position counts window pixels from the lower left, while the overlay
                // origin is the canvas center, so half the canvas is subtracted: on 800 by 600, a
                // hit at 500, 250 translates by 100, -50. The reverse translate below is needed
                // because later HUD pieces assume the center origin.
                targetFinder.getScreenPosition(targetPosition);

                window.translate(targetPosition[0] - canvasWidth / 2,
                        targetPosition[1] -
                        canvasHeight / 2,
                        0.0f);

                // radius and layer become drawQuad's half-extents and are scaled by scaleX and
                // scaleY, so a size of 12 gives a 24 by 24 quad at the reference resolution.
                window.bindTexture(GL.GL_TEXTURE_2D, bindNumber);
                drawQuad(0, 0, radius, layer);

                // Move back to the screen center
                window.translate(-targetPosition[0] + canvasWidth / 2,
                        -targetPosition[1] + canvasHeight / 2,
                        0.0f);
            } else {
                window.bindTexture(GL.GL_TEXTURE_2D, bindNumber);
                drawQuad(0, 0, radius, layer);
            }
        }
    }

    /**
     * Fills a rectangle centered on the overlay origin with four quarter quads, each mapping
     * texture (0,0) to the center and (1,1) to its outer corner, so the texture holds one quadrant
     * mirrored into all four. Extents are radius / 2 across and layer / 2 up and down, unscaled;
     * callers pass canvasWidth for both, so on 640 by 480 it spans ±320 both ways and overruns the
     * ±240 visible height.
     */
    private void drawDiamond(int bindNumber, int radius, int layer) {
        window.bindTexture(GL.GL_TEXTURE_2D, bindNumber);

        // Integer halving drops the remainder: an odd width of 801 gives 400.
        int halfRadius = radius / 2;
        int halfLayer = layer / 2;

        // Upper-Right segment
        window.begin(GL.GL_TRIANGLES);
        window.texCoord(0, 0);
        window.vertex(0, 0, 0);
        window.texCoord(1, 0);
        window.vertex(halfRadius, 0, 0);
        window.texCoord(1, 1);
        window.vertex(halfRadius, halfLayer, 0);

        window.texCoord(0, 0);
        window.vertex(0, 0, 0);
        window.texCoord(1, 1);
        window.vertex(halfRadius, halfLayer, 0);
        window.texCoord(0, 1);
        window.vertex(0, halfLayer, 0);
        window.end();

        // Upper-Left segment
        window.begin(GL.GL_TRIANGLES);
        window.texCoord(0, 0);
        window.vertex(0, 0, 0);
        window.texCoord(0, 1);
        window.vertex(0, halfLayer, 0);
        window.texCoord(1, 1);
        window.vertex(-halfRadius, halfLayer, 0);

        window.texCoord(0, 0);
        window.vertex(0, 0, 0);
        window.texCoord(1, 1);
        window.vertex(-halfRadius, halfLayer, 0);
        window.texCoord(1, 0);
        window.vertex(-halfRadius, 0, 0);
        window.end();

        // Lower-Right segment
        window.begin(GL.GL_TRIANGLES);
        window.texCoord(0, 0);
        window.vertex(0, 0, 0);
        window.texCoord(1, 1);
        window.vertex(halfRadius, -halfLayer, 0);
        window.texCoord(1, 0);
        window.vertex(halfRadius, 0, 0);

        window.texCoord(0, 0);
        window.vertex(0, 0, 0);
        window.texCoord(0, 1);
        window.vertex(0, -halfLayer, 0);
        window.texCoord(1, 1);
        window.vertex(halfRadius, -halfLayer, 0);
        window.end();

        // Lower-Left segment
        window.begin(GL.GL_TRIANGLES);
        window.texCoord(0, 0);
        window.vertex(0, 0, 0);
        window.texCoord(1, 0);
        window.vertex(-halfRadius, 0, 0);
        window.texCoord(1, 1);
        window.vertex(-halfRadius, -halfLayer, 0);

        window.texCoord(0, 0);
        window.vertex(0, 0, 0);
        window.texCoord(1, 1);
        window.vertex(-halfRadius, -halfLayer, 0);
        window.texCoord(0, 1);
        window.vertex(0, -halfLayer, 0);
        window.end();
    }

    /**
     *  This method draws the corner brackets, in the given color,
     *  that are displayed when the player looks at an item.
     **/
    private void drawCornerMarkers(int FocusLabelX,
                                   int FocusLabelY,
                                   float Red,
                                   float Green,
                                   float Blue) {
        int x0, x1, y0, y1;

        window.bindTexture(GL.GL_TEXTURE_2D, cornerTexture);

        // The top right bracket spans x0..x1 and y0..y1 and ends at the focus box corner; the
        // other three are mirrored by negating x, y or both, with texture coordinates flipped to
        // match. At 640 by 480, x and y run from 12 to 76.
        x0 = FocusLabelX - cornerSize;
        x1 = FocusLabelX;
        y0 = FocusLabelY - cornerSize;
        y1 = FocusLabelY;

        window.begin(GL.GL_TRIANGLES);
        // The color is set inside begin so it applies to every vertex of the brackets.
        window.color(Red, Green, Blue, 1.0f);

        window.texCoord(0, 0);
        window.vertex(x0, y0);
        window.texCoord(1, 0);
        window.vertex(x1, y0);
        window.texCoord(1, 1);
        window.vertex(x1, y1);

        window.texCoord(0, 0);
        window.vertex(x0, y0);
        window.texCoord(1, 1);
        window.vertex(x1, y1);
        window.texCoord(0, 1);
        window.vertex(x0, y1);

        window.texCoord(0, 0);
        window.vertex(-x0, y0);
        window.texCoord(0, 1);
        window.vertex(-x0, y1);
        window.texCoord(1, 1);
        window.vertex(-x1, y1);

        window.texCoord(0, 0);
        window.vertex(-x0, y0);
        window.texCoord(1, 1);
        window.vertex(-x1, y1);
        window.texCoord(1, 0);
        window.vertex(-x1, y0);

        window.texCoord(0, 0);
        window.vertex(x0, -y0);
        window.texCoord(1, 1);
        window.vertex(x1, -y1);
        window.texCoord(1, 0);
        window.vertex(x1, -y0);

        window.texCoord(0, 0);
        window.vertex(x0, -y0);
        window.texCoord(0, 1);
        window.vertex(x0, -y1);
        window.texCoord(1, 1);
        window.vertex(x1, -y1);

        window.texCoord(0, 0);
        window.vertex(-x0, -y0);
        window.texCoord(1, 0);
        window.vertex(-x1, -y0);
        window.texCoord(1, 1);
        window.vertex(-x1, -y1);

        window.texCoord(0, 0);
        window.vertex(-x0, -y0);
        window.texCoord(1, 1);
        window.vertex(-x1, -y1);
        window.texCoord(0, 1);
        window.vertex(-x0, -y1);

        // White is restored before end so later HUD drawing is not tinted.
        window.color(1.0f, 1.0f, 1.0f, 1.0f);
        window.end();
    }

    /**
     * Binocular view: the binocular texture as a full-screen diamond, the compass name centered
     * above the origin on nameLineY, and the distance centered below it on valueLineY.
     */
    private void drawDistanceLabel(int Texture, float Distance, String Name) {
        String distance;
        // The distance uses the float's default text form: 12.5 becomes "12.5 m", six characters.
        if (Distance != -1.0f) {
            distance = String.valueOf(Distance) + " m";
        } else {
            distance = "----";
        }

        // distanceChars grows to fit the distance text. nameChars holds 10 chars, and a longer name
        // makes getChars throw IndexOutOfBoundsException. A distance of
        // exactly -1 is shown as "----".
        if (distance.length() > distanceChars.length) {
            distanceChars = new char[distance.length()];
        }
        distance.getChars(0, distance.length(), distanceChars, 0);
        Name.getChars(0, Name.length(), nameChars, 0);

        // The diamond is drawn first so the text lands over it.
        drawDiamond(Texture, canvasWidth, canvasWidth);

        font.setFontScaleToWindow(1.0f);
        // Each line is centered by starting half its width left of the origin: with a text width
        // of 8, a two-letter name starts at -8.
        font.drawCharsRgb((int) (-Name.length() * font.getTextWidth() / 2.0f),
                nameLineY,
                nameChars,
                Name.length(),
                1.0f,
                1.0f,
                1.0f);
        font.drawCharsRgb(
                (int) (-distance.length() * font.getTextWidth() / 2.0f),
                valueLineY,
                distanceChars,
                distance.length(),
                1.0f,
                1.0f,
                1.0f);
    }

    /**
     * Draws a 6 by 6 textured square at the target finder's hit point, only while the target is
     * valid. It uses the current modelview, so it is called from the 3D first person pass, not
     * from the overlay.
     */
    private void drawLaserDot(int bindNumber) {
        if (targetFinder.isTargetValid()) {
            // The normal is turned into angles and applied as yaw, then pitch, so the square lies
            // flat against the hit surface; the position is pushed off the surface along the
            // normal so the dot is not drawn inside it.
            targetFinder.getPositionNormals(targetNormal);
            aimCalculator.set(targetNormal);
            aimCalculator.toAngles(targetAngles);

            targetFinder.getPositionFloat(targetPosition);

            window.enable(GL.GL_BLEND);

            window.bindTexture(GL.GL_TEXTURE_2D, bindNumber);
            window.pushMatrix();

            // Loc in Space
            window.translate(targetPosition[0] + targetNormal[0],
                    targetPosition[1] + targetNormal[1],
                    targetPosition[2] + targetNormal[2]);
            // Alignment in Space
            window.rotate(targetAngles[1], 0.0f, 1.0f, 0.0f);
            window.rotate(targetAngles[0], 1.0f, 0.0f, 0.0f);

            int sizeX = 3;
            int sizeY = 3;

            window.begin(GL.GL_TRIANGLES);
            window.texCoord(0, 0);
            window.vertex(-sizeX, -sizeY, 0);
            window.texCoord(1, 0);
            window.vertex(sizeX, -sizeY, 0);
            window.texCoord(0, 1);
            window.vertex(-sizeX, sizeY, 0);

            window.texCoord(1, 0);
            window.vertex(sizeX, -sizeY, 0);
            window.texCoord(1, 1);
            window.vertex(sizeX, sizeY, 0);
            window.texCoord(0, 1);
            window.vertex(-sizeX, sizeY, 0);
            window.end();

            window.popMatrix();
            window.disable(GL.GL_BLEND);
        }
    }

    /**
     * Draws the prebuilt display list with the given texture at a camera-relative offset plus the
     * sway, scaled to three quarters; here it draws a weapon's flare.
     */
    private void drawCompassList(int[] Offset,
                                 int bindNumber,
                                 int displayList,
                                 float swayOffset[]) {
        window.color(1.0f, 1.0f, 1.0f, 1.0f);
        window.enable(GL.GL_BLEND);
        window.bindTexture(GL.GL_TEXTURE_2D, bindNumber);
        window.pushMatrix();
        window.loadIdentity();

        window.translate(Offset[0] + swayOffset[0],
                Offset[1] + swayOffset[1],
                Offset[2]);
        window.scale(0.75f, 0.75f, 0.75f);
        window.callList(displayList);

        window.popMatrix();
        window.disable(GL.GL_BLEND);
    }

    /**
     * Draws the 2D HUD for one frame. Everything sits between beginOverlay and endOverlay, even
     * when the HUD is disabled, so matrix and GL state are restored on every path.
     */
    void render(Entity playerBody) {
        CameraBody camera;
        BinocularBody binoculars;
        WeaponBody weapon;
        SpellBody spell;
        MapBody map;
        RadarBody radar;

        // frameTime is refreshed here too, so the camera blink and the radar pulse use this
        // frame's time.
        frameTime = TimeKeeper.getRawTime();
        this.beginOverlay();
        if (hudEnabled) {
            // Night vision overrides the held item's HUD: it asks for view mode 3 when not already
            // in it, then draws the noise, the night vision diamond, the default crosshair and the
            // focus info.
            if (nightVisionActive && hasNightVision()) {
                if (game.getEffectiveViewMode() != 3) {
                    game.requestViewMode(3);
                }
                drawNoiseOverlay();
                drawDiamond(nightVision.getCrosshairBindNumber(),
                        canvasWidth,
                        canvasWidth);
                drawCrosshair(game.getCrosshair(),
                        CROSSHAIR_SIZE,
                        CROSSHAIR_SIZE);
                drawFocusInfo();
            } else if (playerBody != null) {
                // View types 0 and 1 show the default crosshair and focus info; any code not
                // listed below draws nothing for the held item.
                switch (playerBody.getFirstPersonViewType()) {
                    case 0:
                        drawCrosshair(game.getCrosshair(),
                                CROSSHAIR_SIZE,
                                CROSSHAIR_SIZE);
                        drawFocusInfo();
                        break;

                    case 1:
                        drawCrosshair(game.getCrosshair(),
                                CROSSHAIR_SIZE,
                                CROSSHAIR_SIZE);
                        drawFocusInfo();
                        break;

                    case 3: // binoculars
                        binoculars = (BinocularBody) playerBody;
                        drawDistanceLabel(binoculars.getBinocularBindNumber(),
                                targetFinder.getTargetDistanceInMeters(),
                                binoculars.getCompassDirection());
                        break;

                    case 7: // camera
                        camera = (CameraBody) playerBody;
                        // With the 700 ms interval the crosshair alternates 700 ms hidden and 700
                        // ms shown; focus info is drawn in both phases.
                        if (frameTime >= nextBlinkTime) {
                            cameraBlinkOn = !cameraBlinkOn;
                            nextBlinkTime = frameTime + blinkInterval;
                        }

                        if (cameraBlinkOn) {
                            drawCrosshair(camera.getCrosshairBindNumber(),
                                    CROSSHAIR_SIZE,
                                    CROSSHAIR_SIZE);
                        }
                        drawFocusInfo();
                        break;

                    case 6: // map
                        // Map and radar draw the crosshair and focus info first, so the map or
                        // radar is drawn over them.
                        drawCrosshair(game.getCrosshair(),
                                CROSSHAIR_SIZE,
                                CROSSHAIR_SIZE);
                        drawFocusInfo();
                        map = (MapBody) playerBody;
                        drawMap(map);
                        break;

                    case 11: // radar
                        drawCrosshair(game.getCrosshair(),
                                CROSSHAIR_SIZE,
                                CROSSHAIR_SIZE);
                        drawFocusInfo();
                        radar = (RadarBody) playerBody;
                        drawRadar(radar);
                        break;

                    case 5: // spell
                        spell = (SpellBody) playerBody;
                        // The spell crosshair is tinted green or red by target availability, then
                        // the tint is reset to white; no focus info is shown.
                        if (spell.isTargetAvailable()) {
                            window.color(0.0f, 1.0f, 0.0f);
                        } else {
                            window.color(1.0f, 0.0f, 0.0f);
                        }
                        drawCrosshair(spell.getCrosshairBindNumber(),
                                CROSSHAIR_SIZE,
                                CROSSHAIR_SIZE);
                        window.color(1.0f, 1.0f, 1.0f);
                        break;

                    case 2: // weapon
                    case 9: // stun gun
                        weapon = (WeaponBody) playerBody;

                        // Weapons with a laser tag and a zoom other than -1 or 0 show the scope
                        // diamond, tinted by target availability, and no focus info. Every other
                        // weapon shows its own crosshair, or the default one when its bind number
                        // is negative, tinted the same way and followed by focus info.
                        if (weapon.hasLaserTag()) {
                            if (weapon.getZoom() != -1 &&
                                    weapon.getZoom() != 0) {
                                if (weapon.isTargetAvailable()) {
                                    window.color(crosshairColorR,
                                            crosshairColorG,
                                            crosshairColorB);
                                } else {
                                    window.color(missColorR, missColorG,
                                            missColorB);
                                }
                                drawDiamond(weapon.getScopeCrosshairBindNumber(),
                                        canvasWidth,
                                        canvasWidth);
                                window.color(1.0f, 1.0f, 1.0f);
                            } else {
                                if (weapon.isTargetAvailable()) {
                                    window.color(crosshairColorR,
                                            crosshairColorG,
                                            crosshairColorB);
                                } else {
                                    window.color(missColorR, missColorG,
                                            missColorB);
                                }
                                if (weapon.getCrosshairBindNumber() >= 0) {
                                    drawCrosshair(weapon.getCrosshairBindNumber(),
                                            CROSSHAIR_SIZE,
                                            CROSSHAIR_SIZE);
                                } else {
                                    drawCrosshair(game.getCrosshair(),
                                            CROSSHAIR_SIZE,
                                            CROSSHAIR_SIZE);
                                }
                                window.color(1.0f, 1.0f, 1.0f);
                                drawFocusInfo();
                            }
                        } else {
                            if (weapon.isTargetAvailable()) {
                                window.color(crosshairColorR,
                                        crosshairColorG,
                                        crosshairColorB);
                            } else {
                                window.color(missColorR,
                                        missColorG,
                                        missColorB);
                            }
                            if (weapon.getCrosshairBindNumber() >= 0) {
                                drawCrosshair(weapon.getCrosshairBindNumber(),
                                        CROSSHAIR_SIZE,
                                        CROSSHAIR_SIZE);
                            } else {
                                drawCrosshair(game.getCrosshair(),
                                        CROSSHAIR_SIZE,
                                        CROSSHAIR_SIZE);
                            }
                            window.color(1.0f, 1.0f, 1.0f);
                            drawFocusInfo();
                        }
                        break;

                    default:
                        break;
                }
            } else {
                // With no held item, the default crosshair and focus info are shown.
                drawCrosshair(game.getCrosshair(),
                        CROSSHAIR_SIZE,
                        CROSSHAIR_SIZE);
                drawFocusInfo();
            }
            // Debug panels are drawn last, over the rest of the HUD, and only while the HUD is
            // enabled.
            if (collisionInfoEnabled) {
                drawCollisionInfo();
            }
            if (geometryInfoEnabled) {
                drawTriangleStats();
            }
        }
        this.endOverlay();
    }

    /**
     * Pushes the projection matrix and replaces it with a pixel orthographic projection, y up,
     * whose origin is moved to the canvas center. The matrix mode stays at projection, so HUD
     * translations in the helpers act on this pushed matrix and vanish when endOverlay pops it.
     */
    private void beginOverlay() {
        window.color(1.0f, 1.0f, 1.0f, 1.0f);
        window.matrixMode(GL.GL_PROJECTION);
        window.pushMatrix();

        window.loadIdentity();
        window.ortho2D(0.0, window.getCanvasWidth(),
                0.0, window.getCanvasHeight());

        // Depth testing is off so the HUD always draws over the scene.
        window.disable(GL.GL_DEPTH_TEST);
        window.enable(GL.GL_BLEND);

        window.translate(window.getCanvasWidth() / 2,
                window.getCanvasHeight() / 2,
                0.0f);
    }

    /**
     * Undoes beginOverlay and must be paired with it exactly once: popMatrix here pops the
     * projection matrix it pushed, and only then does the mode switch back to modelview.
     */
    private void endOverlay() {
        window.disable(GL.GL_BLEND);
        window.enable(GL.GL_DEPTH_TEST);
        window.popMatrix();
        window.matrixMode(GL.GL_MODELVIEW);
    }

    /**
     * Draws a quad centered at x, y; only the half-extents are scaled, by scaleX and scaleY. A
     * size of 12 at scale 2 gives a 48 pixel wide quad, and texture (0,0) lands at the lower left
     * because y points up.
     */
    private void drawQuad(int x, int y, int sizeX, int sizeY) {
        int newX, newY;

        newX = (int) (sizeX * scaleX);
        newY = (int) (sizeY * scaleY);

        window.begin(GL.GL_TRIANGLES);
        window.texCoord(0, 0);
        window.vertex(x - newX, y - newY, 0);
        window.texCoord(1, 0);
        window.vertex(x + newX, y - newY, 0);
        window.texCoord(0, 1);
        window.vertex(x - newX, y + newY, 0);

        window.texCoord(1, 0);
        window.vertex(x + newX, y - newY, 0);
        window.texCoord(1, 1);
        window.vertex(x + newX, y + newY, 0);
        window.texCoord(0, 1);
        window.vertex(x - newX, y + newY, 0);
        window.end();
    }

    void setHudEnabled(boolean enabled) {
        hudEnabled = enabled;
    }

    /**
     * Flips night vision only when the player carries a night vision item; switching off restores
     * the player point of view at once, while switching on waits for render to request view mode
     * 3.
     */
    public void toggleNightVision() {
        if (hasNightVision()) {
            nightVisionActive = !nightVisionActive;
            if (!nightVisionActive) {
                game.setUsePlayerPov(true);
            }
        }
    }

    /**
     * Looks up the player's first item of type 2 and caches its body in nightVision. A null player
     * mind or a null item makes the chain throw NullPointerException, which is reported as false;
     * a null body also gives false.
     */
    private boolean hasNightVision() {
        try {
            nightVision = (NightVisionBody) playerMind.getFirstItemOfType(
                    2).getBody();
        } catch (NullPointerException e) {
            return false;
        }
        if (nightVision != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only once the requested mode has taken effect: right after toggleNightVision turns it
     * on, this stays false until render has asked for view mode 3 and the game reports it as the
     * effective mode.
     */
    public boolean isNightVisionActive() {
        if (nightVisionActive &&
                game.getEffectiveViewMode() == 3) {
            return true;
        } else {
            return false;
        }
    }

    void setFocusInfoEnabled(boolean enable) {
        focusInfoEnabled = enable;
    }

    /**
     * Labels the item the player focuses on with corner brackets and its focus text; a missing
     * item or a null or empty text draws nothing.
     */
    private void drawFocusInfo() {
        if (focusInfoEnabled) {
            Entity focusEntity = playerMind.getFocusedItem();

            if (focusEntity != null) {
                String focusInfo = focusEntity.getFocusInfo();

                if (focusInfo != null) {
                    if (focusInfo.length() > 0) {
                        // Check to see what color label should be drawn
                        if (focusEntity.getBaseEntityName().startsWith("hs_trap")) {
                            // Entities whose base name starts with hs_trap are labelled red when
                            // active and green when not; every other item is labelled white.
                            if (focusEntity.isActive()) {
                                labelColor.setRgb(1.0f, 0.0f, 0.0f);
                            } else {
                                labelColor.setRgb(0.0f, 1.0f, 0.0f);
                            }
                        } else {
                            labelColor.setRgb(1.0f, 1.0f, 1.0f);
                        }

                        // And display the label
                        drawCornerMarkers(focusLabelX, focusLabelY,
                                labelColor.red, labelColor.green,
                                labelColor.blue);
                        font.setFontScaleToWindow(1.0f);
                        // The text starts at the box's left edge, 4 scaled pixels above its top:
                        // at 640 by 480 that is -76, 80.
                        font.drawStyledString(-focusLabelX,
                                (int) (focusLabelY +
                                        4 * scaleY),
                                focusInfo,
                                labelColor);
                    }
                }
            }
        }
    }

    void setCollisionInfoEnabled(boolean enabled) {
        collisionInfoEnabled = enabled;
    }

    void setGeometryInfoEnabled(boolean enabled) {
        geometryInfoEnabled = enabled;
    }

    /**
     * Debug panel for the target finder's hit: a GEOMETRY block when the hit has no entity, an
     * ENTITY block when it has one, or NO COLLISION when nothing was hit.
     */
    private void drawCollisionInfo() {
        font.setFontScaleToWindow(1.0f);
        if (targetFinder.hasTargetCollided()) {
            targetFinder.getPositionInt(targetPositionInt);

            // A hit without an entity is world geometry; the shader lines are only appended when
            // the hit has a shader.
            if (targetFinder.getTargetEntity() == null) {
                // Drawing world target
                String targetInfo =
                        "GEOMETRY" + "\n" +
                                "Distance:       " +
                                targetFinder.getTargetDistanceInMeters() + "\n" +
                                "Position x,y,z: " +
                                targetPositionInt[0] + "," +
                                targetPositionInt[1] + "," +
                                targetPositionInt[2] + "\n" +
                                "Target Cell:    " +
                                targetFinder.getTargetCellName() + "\n" +
                                "Combat enabled: " +
                                targetFinder.isTargetInCombatZone();

                // There may not be a shader, so check to make sure.
                if (targetFinder.getTargetShader() != null) {
                    targetInfo +=
                            "\n" +
                            "Texture:        " +
                            targetFinder.getTargetShader().getTexture() +
                            "\n" +
                            "Surface Type :  " +
                            targetFinder.getTargetShader().getSurfaceParam(
                                    Shader.SURFACE_TYPE) +
                            "\n" +
                            "nomarks:        " +
                            targetFinder.getTargetShader().getSurfaceParam(
                                    Shader.NOMARKS) +
                            "\n" +
                            "noimpact:       " +
                            targetFinder.getTargetShader().getSurfaceParam(
                                    Shader.NOIMPACT) +
                            "\n" +
                            "user target:    " +
                            targetFinder.getTargetShader().getSurfaceParam(
                                    Shader.TARGET);
                }

                String playerCell = targetFinder.getPlayerCellName();
                if (playerCell != null) {
                    targetInfo += "\n" + "Current cell:   " + playerCell;
                }
                // The text is anchored 310 reference pixels left of center, about 10 pixels in
                // from the left edge of the 320 half-width.
                font.drawString(-(int) (310 * scaleX),
                        (int) (86 * scaleY),
                        targetInfo);

            } else {
                // Drawing Entity target
                Entity targetEntity = targetFinder.getTargetEntity();
                // The entity block also shows the Java class of the target; the shader texture is
                // listed twice, once as entity shader and once as texture/skin.
                String targetInfo =
                        "ENTITY" + "\n" +
                                "Entity Name:    " +
                                targetEntity.getEntityName() + "\n" +
                                "Class Name:     " +
                                targetEntity.getClass().getName() + "\n" +
                                "Distance :      " +
                                targetFinder.getTargetDistanceInMeters() + "\n" +
                                "Position x,y,z: " +
                                targetPositionInt[0] + "," +
                                targetPositionInt[1] + "," +
                                targetPositionInt[2] + "\n" +
                                "Target Cell:    " +
                                targetFinder.getTargetCellName();

                // There may not be a shader, so check to make sure.
                if (targetFinder.getTargetShader() != null) {
                    targetInfo += "\n" +
                            "Entity shader:  " +
                            targetFinder.getTargetShader().getTexture() + "\n" +
                            "Surface Type:   " +
                            targetFinder.getTargetShader().getSurfaceParam(
                                    Shader.SURFACE_TYPE) + "\n" +
                            "nomarks:        " +
                            targetFinder.getTargetShader().getSurfaceParam(
                                    Shader.NOMARKS) + "\n" +
                            "noimpact:       " +
                            targetFinder.getTargetShader().getSurfaceParam(
                                    Shader.NOIMPACT) + "\n" +
                            "user target:    " +
                            targetFinder.getTargetShader().getSurfaceParam(
                                    Shader.TARGET) + "\n" +
                            "texture/skin:   " +
                            targetFinder.getTargetShader().getTexture();
                }

                // Display contact point info if it is not null
                String targetContactPoint = targetFinder.getContactPointName();
                if (targetContactPoint != null) {
                    targetInfo +=
                            "\n" +
                            "Contact point:  " +
                            targetContactPoint;
                }

                // Finally, add current player cell to the list,
                String playerCell = targetFinder.getPlayerCellName();
                if (playerCell != null) {
                    targetInfo += "\n" +
                            "Current cell:   " +
                            playerCell;
                }
                font.drawString(-(int) (310 * scaleX),
                        (int) (86 * scaleY),
                        targetInfo);
            }
        } else {
            // NO COLLISION is drawn slightly higher, at 100 scaled pixels.
            font.drawString(-(int) (310 * scaleX),
                    (int) (100 * scaleY),
                    "NO COLLISION");
        }
    }

    /**
     * Debug panel listing the renderer's triangle counts for indexes 0, 1 and 2 as Geometry, Skin
     * and Alpha, plus their sum, left of and below the screen center.
     */
    private void drawTriangleStats() {
        font.setFontScaleToWindow(1.0f);
        String triangleStats =
                "TRIANGLES" + "\n" +
                        "Geometry:       " + game.getTriangleCount(0) + "\n" +
                        "Skin:           " + game.getTriangleCount(1) + "\n" +
                        "Alpha:          " + game.getTriangleCount(2) + "\n" +
                        "Total:          " + (game.getTriangleCount(0) +
                        game.getTriangleCount(1) +
                        game.getTriangleCount(2));
        font.drawString(-(int) (310 * scaleX),
                (int) (-100 * scaleY),
                triangleStats);
    }

    /**
     * Overhead map: the map texture, then, when name tags are on, labels for entities of types 1,
     * 4 and 134217728, then an icon for each such entity. Both passes apply the same filters: only
     * entities in the map's cell, and explosives only when getCondition returns 0.
     */
    private void drawMap(MapBody map) {
        EntityTable.EntityEnumerator entityEnumerator;
        Entity entity;
        int newX, newY;
        int visibleCharacters;
        int modX, modY;
        int nameLength;
        int halfNameLength;

        window.enable(GL.GL_BLEND);
        window.bindTexture(GL.GL_TEXTURE_2D, map.getMapBindNumber());
        map.getOffsets(mapOffset);

        // Offsets come in reference pixels and are scaled here, because drawQuad scales the map
        // size but not its center.
        mapOffset[0] = (int) (mapOffset[0] * scaleX);
        mapOffset[1] = (int) (mapOffset[1] * scaleY);

        drawQuad(mapOffset[0], mapOffset[1],
                map.getMapWidth(), map.getMapHeight());

        // Player names (if Nametags option is enabled)
        entityEnumerator = map.getEntityTable();
        // Labels are drawn before the icons, using the map's scale as the font scale; the font
        // scale goes back to 1 after the loop.
        if (map.hasNameTags()) {
            font.setColor(1.0f, 1.0f, 1.0f);
            font.setFontScaleToWindow(map.getScale());
            while (entityEnumerator.hasMoreElements()) {
                entity = entityEnumerator.nextEntity();
                if (entity != null) {
                    if (entity.isType(1)) {
                        if (map.isInMapCell(entity.getCellID())) {
                            // Type 1 entities are labelled in blue, type 4 in yellow, and
                            // explosives in red when armed or green when not.
                            window.color(0.0f, 0.0f, 1.0f);
                            // Calculate the center points of the name
                            entity.getPosition(entityPosition);
                            // entityNameChars starts at 64 chars and grows to fit a longer name.
                            nameLength = entity.getEntityName().length();
                            // The per-character half width is truncated to an integer before
                            // multiplying: a text width of 9 gives 4 per character, so a 5 letter
                            // name shifts left by 20.
                            halfNameLength = nameLength *
                                    (int) (font.getTextWidth() / 2.0f);
                            if (nameLength > entityNameChars.length) entityNameChars = new char[nameLength];
                            entity.getEntityName().getChars(0,
                                    nameLength,
                                    entityNameChars,
                                    0);

                            // Label x is the map position times the map scale, shifted left by
                            // half the name. Label y adds 6 map units before scaling so the name
                            // sits above the icon and already includes mapOffset[1], while
                            // mapOffset[0] is added at the draw call.
                            newX = (int) ((map.getScale() *
                                    map.getMapPositionX((int) entityPosition[0],
                                            scaleX))
                                    -
                                    (halfNameLength));
                            newY = (int) (map.getScale() *
                                    (map.getMapPositionZ((int) entityPosition[2],
                                            scaleY)
                                            + 6) + mapOffset[1]);
                            font.drawCharsTextured(newX + mapOffset[0],
                                    newY,
                                    entityNameChars,
                                    nameLength);
                        }
                    } else if (entity.isType(4)) {
                        if (map.isInMapCell(entity.getCellID())) {
                            window.color(1.0f, 1.0f, 0.0f);
                            // Calculate the center points of the name
                            entity.getPosition(entityPosition);
                            nameLength = entity.getEntityName().length();
                            halfNameLength = nameLength *
                                    (int) (font.getTextWidth() / 2.0f);
                            if (nameLength > entityNameChars.length) entityNameChars = new char[nameLength];
                            entity.getEntityName().getChars(0,
                                    nameLength,
                                    entityNameChars,
                                    0);
                            newX = (int) ((map.getScale() *
                                    map.getMapPositionX((int) entityPosition[0],
                                            scaleX))
                                    -
                                    (halfNameLength));
                            newY = (int) (map.getScale() *
                                    (map.getMapPositionZ((int) entityPosition[2],
                                            scaleY)
                                            + 6) + mapOffset[1]);
                            font.drawCharsTextured(newX + mapOffset[0],
                                    newY,
                                    entityNameChars,
                                    nameLength);
                        }
                    } else if (entity.isType(134217728)) {
                        // Explosives are shown only when getCondition returns 0; the cast requires
                        // type 134217728 entities to be ExplosiveBody.
                        if (entity.getCondition() == 0) {
                            if (map.isInMapCell(entity.getCellID())) {
                                // Set the color (armed | not armed)
                                if (((ExplosiveBody) entity).isArmed()) {
                                    window.color(1.0f, 0.0f, 0.0f);
                                } else {
                                    window.color(0.0f, 1.0f, 0.0f);
                                }

                                // Calculate the center points of the name
                                entity.getPosition(entityPosition);
                                nameLength =
                                        entity.getEntityName().length();
                                halfNameLength = nameLength *
                                        (int) (font.getTextWidth() / 2.0f);
                                if (nameLength > entityNameChars.length) entityNameChars = new char[nameLength];
                                entity.getEntityName().getChars(0,
                                        nameLength,
                                        entityNameChars,
                                        0);
                                newX = (int) ((map.getScale() *
                                        map.getMapPositionX(
                                                (int) entityPosition[0], scaleX))
                                        -
                                        (halfNameLength));
                                newY =
                                        (int) (map.getScale() *
                                                (map.getMapPositionZ((int) entityPosition[2],
                                                        scaleY)
                                                        + 6) + mapOffset[1]);

                                font.drawCharsTextured(newX + mapOffset[0],
                                        newY,
                                        entityNameChars,
                                        nameLength);
                            }
                        }
                    }
                }
            }
            font.resetStyle();
            font.setFontScaleToWindow(1.0f);
        }

        // Players / Baddies
        window.enable(GL.GL_BLEND);
        window.bindTexture(GL.GL_TEXTURE_2D, map.getCharacterIconBindNumber());
        // The reset is needed because the label pass has already consumed the enumerator.
        entityEnumerator.reset();

        // The icon half-size is 8 reference pixels times the map scale, and drawQuad scales it
        // again: a map scale of 1.5 at scaleX 2 gives a 48 pixel wide icon.
        visibleCharacters = (int) (8 * map.getScale());
        while (entityEnumerator.hasMoreElements()) {
            entity = entityEnumerator.nextEntity();
            if (entity != null) {
                if (entity.isType(1)) {
                    if (map.isInMapCell(entity.getCellID())) {
                        window.color(0.0f, 0.0f, 1.0f);
                        entity.getPosition(entityPosition);
                        // Icons use the world x and z, dropping height, and are centered on the
                        // scaled map position plus the map offset.
                        modX = (int) (map.getScale() *
                                map.getMapPositionX((int) entityPosition[0],
                                        scaleX));
                        modY = (int) (map.getScale() *
                                map.getMapPositionZ((int) entityPosition[2],
                                        scaleY));
                        drawQuad(modX + mapOffset[0], modY + mapOffset[1],
                                visibleCharacters, visibleCharacters);
                    }
                } else if (entity.isType(4)) {
                    if (map.isInMapCell(entity.getCellID())) {
                        window.color(1.0f, 1.0f, 0.0f);
                        entity.getPosition(entityPosition);
                        modX = (int) (map.getScale() *
                                map.getMapPositionX((int) entityPosition[0],
                                        scaleX));
                        modY = (int) (map.getScale() *
                                map.getMapPositionZ((int) entityPosition[2],
                                        scaleY));
                        drawQuad(modX + mapOffset[0], modY + mapOffset[1],
                                visibleCharacters, visibleCharacters);

                    }
                } else if (entity.isType(134217728)) {
                    if (entity.getCondition() == 0) {
                        if (map.isInMapCell(entity.getCellID())) {
                            // Set the color (armed | not armed)
                            if (((ExplosiveBody) entity).isArmed()) {
                                window.color(1.0f, 0.0f, 0.0f);
                            } else {
                                window.color(0.0f, 1.0f, 0.0f);
                            }

                            entity.getPosition(entityPosition);
                            modX = (int) (map.getScale() *
                                    map.getMapPositionX((int) entityPosition[0],
                                            scaleX));
                            modY = (int) (map.getScale() *
                                    map.getMapPositionZ((int) entityPosition[2],
                                            scaleY));
                            drawQuad(modX + mapOffset[0],
                                    modY + mapOffset[1],
                                    visibleCharacters, visibleCharacters);
                        }
                    }
                }
            }
        }
        // White is restored so later HUD pieces are not tinted.
        window.color(1.0f, 1.0f, 1.0f);
    }

    /**
     * Radar: draws the radar face, then a blip for each other entity within range, turned by the
     * player's heading, and tells the radar whether any blip was shown.
     */
    private void drawRadar(RadarBody radar) {
        EntityTable.EntityEnumerator entityEnumerator;
        Entity entity;
        int visibleCharacters;
        boolean blipsOnRadar;

        window.enable(GL.GL_BLEND);
        window.bindTexture(GL.GL_TEXTURE_2D, radar.getMapBindNumber());
        radar.getOffsets(mapOffset);
        mapOffset[0] = (int) (mapOffset[0] * scaleX);
        mapOffset[1] = (int) (mapOffset[1] * scaleY);

        // The face half-size is 125 reference pixels times the radar scale, scaled again by
        // drawQuad.
        drawQuad(mapOffset[0], mapOffset[1],
                (int) (radar.getScale() * RADAR_SIZE),
                (int) (radar.getScale() * RADAR_SIZE));
        // The oscillator is advanced to this frame; its absolute value becomes the pulsing alpha
        // of explosive blips, so the alpha is never negative.
        swayTimer.update(frameTime);

        float alpha = Math.abs(swayTimer.getValue());
        playerMind.getPosition(playerPosition);
        playerMind.getRotation(playerRotation);
        // Pitch and roll are zeroed so blips turn only with the player's yaw.
        playerRotation[0] = 0.0f;
        playerRotation[2] = 0.0f;

        entityEnumerator = radar.getEntityTable();
        blipsOnRadar = false;
        radarRange = radar.getRadarRange();

        window.enable(GL.GL_BLEND);
        visibleCharacters = (int) (8 * radar.getScale());
        while (entityEnumerator.hasMoreElements()) {
            entity = entityEnumerator.nextEntity();
            // The player's own entity is skipped by its ID.
            if (entity != null &&
                    entity.getEntityID() != playerMind.getEntityID()) {
                // Range uses the squared 3D distance against the squared range, avoiding a square
                // root: with range 100, an entity 60 away along x and 80 along z is at 10000 and
                // still shows.
                entity.getPosition(entityPosition);
                // If the entity is within radar range
                if (((playerPosition[0] - entityPosition[0]) *
                        (playerPosition[0] - entityPosition[0]) +
                        (playerPosition[1] - entityPosition[1]) *
                                (playerPosition[1] - entityPosition[1]) +
                        (playerPosition[2] - entityPosition[2]) *
                                (playerPosition[2] - entityPosition[2])) <=
                        (radarRange * radarRange)) {
                    if (entity.isType(1)) {
                        window.bindTexture(GL.GL_TEXTURE_2D,
                                radar.getCharacterIconBindNumber());
                        window.color(0.0f, 0.0f, 1.0f);
                        // Blip offset: (player minus entity) over range, times radar scale, 125
                        // and scaleX, with z negated by radarY; it is then rotated by the heading,
                        // and its x and z components become screen x and y.
                        radarTransform.set(radarX(radar.getScale(),
                                        entityPosition[0]),
                                0,
                                radarY(radar.getScale(),
                                        entityPosition[2]));
                        radarTransform.rotateByAngles(playerRotation);
                        radarTransform.toFloats(radarBlipPosition);
                        drawQuad((int) radarBlipPosition[0] + mapOffset[0],
                                (int) radarBlipPosition[2] +
                                        mapOffset[1],
                                visibleCharacters,
                                visibleCharacters);
                        blipsOnRadar = true;
                    } else if (entity.isType(4)) {
                        window.bindTexture(GL.GL_TEXTURE_2D,
                                radar.getCharacterIconBindNumber());
                        window.color(1.0f, 1.0f, 0.0f);
                        radarTransform.set(radarX(radar.getScale(),
                                        entityPosition[0]),
                                0,
                                radarY(radar.getScale(),
                                        entityPosition[2]));
                        radarTransform.rotateByAngles(playerRotation);
                        radarTransform.toFloats(radarBlipPosition);
                        drawQuad((int) radarBlipPosition[0] + mapOffset[0],
                                (int) radarBlipPosition[2] +
                                        mapOffset[1],
                                visibleCharacters,
                                visibleCharacters);
                        blipsOnRadar = true;
                    } else if (entity.isType(134217728)) {
                        if (entity.getCondition() == 0 &&
                                !entity.isHidden()) {
                            // Explosives use a separate icon looked up for each blip, so the
                            // texture is rebound per blip; they are skipped when hidden or when
                            // getCondition is not 0.
                            window.bindTexture(GL.GL_TEXTURE_2D,
                                    assets.lookupIndex(
                                            "alias/countdown/icon_heart.png"));
                            // Set the color (armed | not armed)
                            if (((ExplosiveBody) entity).isArmed()) {
                                window.color(1.0f, 0.0f, 0.0f, alpha);
                            } else {
                                window.color(0.0f, 1.0f, 0.0f, alpha);
                            }
                            radarTransform.set(radarX(radar.getScale(),
                                            entityPosition[0]),
                                    0,
                                    radarY(radar.getScale(),
                                            entityPosition[2]));
                            radarTransform.rotateByAngles(playerRotation);
                            radarTransform.toFloats(radarBlipPosition);
                            drawQuad(
                                    (int) radarBlipPosition[0] +
                                            mapOffset[0],
                                    (int) radarBlipPosition[2] +
                                            mapOffset[1],
                                    visibleCharacters,
                                    visibleCharacters);
                            blipsOnRadar = true;
                        }
                    }
                }
            }
        }
        // Called every frame with whether at least one blip was drawn.
        radar.playRadarSound(blipsOnRadar);
        window.color(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Converts a world x into a radar pixel offset using the playerPosition and radarRange set by
     * drawRadar: with range 100, radar scale 1, scaleX 1 and an entity 50 units toward the
     * player's negative x side, it gives 0.5 × 125 = 62 after truncation.
     */
    private int radarX(float scale, float runX) {
        return (int) (((playerPosition[0] - runX) / radarRange) *
                scale *
                RADAR_SIZE *
                scaleX);
    }

    /**
     * Same conversion for world z with scaleY, but negated, so an entity 50 units toward the
     * player's negative z side gives -62.
     */
    private int radarY(float scale, float runY) {
        return -(int) (((playerPosition[2] - runY) / radarRange) *
                scale *
                RADAR_SIZE *
                scaleY);
    }

    /**
     * Tint for weapon crosshairs and the scope diamond when a target is available.
     */
    public void setCrosshairColor(float r, float g, float b) {
        crosshairColorR = r;
        crosshairColorG = g;
        crosshairColorB = b;
    }

    /**
     * Tint for the same weapon crosshairs and scope diamond when no target is available; red by
     * default.
     */
    public void setMissColor(float r, float g, float b) {
        missColorR = r;
        missColorG = g;
        missColorB = b;
    }
}
