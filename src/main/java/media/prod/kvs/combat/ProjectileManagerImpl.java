package media.prod.kvs.combat;

import java.util.Random;
import java.util.Vector;

import media.prod.kvs.combat.projectile.KVSProjectile;

import muse.client.combat.AmmunitionFactory;
import muse.client.combat.CombatManager;
import muse.client.combat.ProjectileManager;
import muse.client.combat.projectile.Projectile;
import muse.entity.Entity;
import muse.entity.EntityBody;
import muse.entity.LocaleBody;
import muse.entity.PlayerMind;
import muse.entity.RenderSound;
import muse.entity.WeaponBody;
import muse.jni.dmgl.DmglWindow;
import muse.locale.Collision;
import muse.math.Vector3;
import muse.renderer.EffectRenderer;
import muse.renderer.MediaManager;
import muse.renderer.ParticleManager;
import muse.renderer.Shader;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.TimeKeeper;
import muse.util.pool.RingBuffer;
import muse.util.pool.SpatialState;
import muse.util.particle.ParticleSystem;

/**
 * Implementation of ProjectileManager interface.
 */
public class ProjectileManagerImpl implements ProjectileManager {

    // Constants

    /** Minimum speed of a slowed projectile. */
    private static final float minSpeed = 2f;

    /** Length of fading operations for scorch marks. */
    private static final float scorchFadeDuration = 20000f;

    /** Length of fading operations for blood. */
    private static final float bloodFadeDuration = 2000f;

    /** Minimum time elapsed before projectile collision checks. */
    private static final long updateInterval = 100;

    private static final int STATE_IDLE = 0;

    private static final int STATE_ACTIVE = 1;

    private static final int STATE_DONE = 2;

    // Attributes

    /** Random generator. */
    private Random random = new Random();

    /** Ammunition factory. */
    public AmmunitionFactory ammunitionFactory;

    /** Smoke puffs used in PFX. */
    public RingBuffer smokePolyFactory;

    /** Scorch marks used in PFX. */
    public RingBuffer scorchPolyFactory;

    /** Disc polygons used in PFX. */
    public RingBuffer discPolyFactory;

    /** Blood marks used in PFX. */
    public RingBuffer bloodPolyFactory;

    /** Sound manager used for adding sounds. */
    private MediaManager soundManager;

    /** Renderer delegate for projectiles. */
    private ProjectileRenderer renderer;

    /** Particle manager used for adding particle effects. */
    private ParticleManager particleManager;

    /** Combat manager used for additional operation. */
    private CombatManager combatContext;

    /** Locale body. */
    private LocaleBody localeBody;

    /** Player's mind. */
    private PlayerMind player;

    /** position of player. */
    private float[] playerPosition = new float[3];

    /** eye position of player. */
    private float[] eyePosition = new float[3];

    /** rotation of player. */
    private float[] playerRotation = new float[3];

    /** Cache of active projectiles. */
    private Vector projectiles = new Vector(10);

    /** Active scorch marks. */
    private Vector scorchMarks = new Vector(20);

    /** Active blood marks. */
    private Vector bloodMarks = new Vector(20);

    /** Parent window. */
    private DmglWindow window = null;

    /** Current simulation time. */
    private long currentTime = 0;

    /** Sound operation object. */
    private RenderSound sound;

    /** Temporary rotation vector. */
    private float[] entityRotation = new float[3];

    /** Temporary position vector. */
    private float[] entityPosition = new float[3];

    /** Temporary rotation vector. */
    private float[] particleRotation = new float[3];

    /** Vector math operation class. */
    private Vector3 vectorMath = new Vector3();

    /** Temporary rotation vector. */
    private float[] soundDirection = new float[3];

    /** Temporary intersection data object. */
    private Collision collisionResult = new Collision();

    /** Simulation clock of last collision check. */
    private long lastUpdateTime;

    /** Indicates if collision checks should be performed. */
    private boolean updateDue;

    /** Temporary position vector. */
    private float[] hitPosition = new float[3];

    /** Temporary normal vector. */
    private float[] hitNormal = new float[3];

    /** Temporary position vector. */
    private float[] bouncePosition = new float[3];

    /** Temporary normal vector. */
    private float[] bounceNormal = new float[3];

    /** Vector math class used for computations. */
    private Vector3 bounceTransform = new Vector3();

    /** Temporary rotation vector. */
    private float[] deflectRotation = new float[3];

    /** Vector math class used for computations. */
    private Vector3 normalTransform = new Vector3();

    /** Vector math operation object. */
    private Vector3 projectileTransform = new Vector3();

    /** Temporary transformation object. */
    private Vector3 entityTransform = new Vector3();

    /** Temporary rotation vector. */
    private float[] reflectDirection = new float[3];
    /**
     * Surface normal turned into angles during a bounce; with reflectDirection it is scratch space
     * for bounceProjectile and holds nothing between calls.
     */
    private float[] reflectNormal = new float[3];

    /** Current ambient and diffuse light values. */
    private float[] ambientLight = {0.0f, 0.0f, 0.0f, 1.0f};

    /** Actors currently shooting slowly. */
    private Vector slowedShooters = new Vector(0);
    /**
     * Colour passed to EffectRenderer.startShake when a projectile of type 7 hits something in
     * checkCollision, together with flashParams and impactFlashDuration.
     */
    private float[] impactColor = {1.0f, 0.35f, 0.15f};
    private float[] flashParams = {3.0f, 2.0f, 10.0f};
    /**
     * Duration handed to startShake for those type 7 impacts, in the same clock units as
     * TimeKeeper.getRawTime.
     */
    private static final long impactFlashDuration = 500;

    // Constructors

    /**
     * Initialization-only constructor.
     *
     * @param window
     *            valid, active DmglWindow object
     * @param particleManager
     *            particle manager used for adding PFX
     * @param soundManager
     *            sound manager used for adding sounds
     * @param combatContext
     *            combat manager used for additional operation
     * @param sound
     *            sound operation object
     */
    public ProjectileManagerImpl(DmglWindow window,
                                 ParticleManager particleManager,
                                 MediaManager soundManager,
                                 CombatManager combatContext, RenderSound sound) {
        // Keeps the collaborators. The player and locale body are not known yet and must be
        // supplied through setPlayer and setLocaleBody before drawProjectiles runs, since drawing
        // reads both without null checks.
        this.window = window;
        this.soundManager = soundManager;
        this.combatContext = combatContext;
        this.sound = sound;

        // Creates the factory returned by getAmmunitionFactory, sharing this manager's sound
        // manager.
        ammunitionFactory = new AmmunitionFactoryImpl(soundManager);

        // Fixed-capacity pools of SpatialState decals; checkCollision and handleSurfaceHit take
        // scorch marks from scorchPolyFactory with next() rather than constructing a new object
        // per hit.
        smokePolyFactory = new RingBuffer(300);
        scorchPolyFactory = new RingBuffer(300);
        discPolyFactory = new RingBuffer(200);
        bloodPolyFactory = new RingBuffer(200);

        // Starts far in the past, so on the first drawProjectiles call currentTime minus
        // lastUpdateTime is far above updateInterval and collision checks run at once.
        lastUpdateTime = -4611686018427387904L;

        this.particleManager = particleManager;

        // The renderer draws projectiles and decals; its textures are loaded later by
        // initWeaponFX.
        renderer = new ProjectileRenderer(window, combatContext);
    }

    // Other methods

    /** Initialises the weapon effects. */
    public void initWeaponFX() {
        // Must run before the first drawProjectiles so the renderer has the textures it binds
        // while drawing.
        renderer.loadTextures();
    }

    /**
     * Draws projectiles, scorch marks and blood marks, and updates the
     * projectiles' positions and sounds.
     *
     * @param partialTicks  unused
     */
    public final void drawProjectiles(float partialTicks[]) {
        // Setup the transparent pass
        renderer.beginTransparentPass();

        // One clock reading per frame. Decal fading, removeProjectile's lastTime and bounce
        // restart times all use this value.
        currentTime = TimeKeeper.getRawTime();

        // Update any sound position
        player.getRotation(playerRotation);
        player.getPosition(playerPosition);

        // Listener point for updateSoundVolume and updateSoundPan: the player's position raised by
        // the eye level on the Y axis.
        player.getPosition(eyePosition);
        eyePosition[1] += player.getEyeLevel();

        // Collision checks are throttled. updateDue is true only for the frame that opens a new
        // interval and is cleared at the end of the draw. With updateInterval 100 at about 60
        // frames a second, checks run on roughly every seventh frame, each over the whole segment
        // flown since the previous check.
        if (currentTime - lastUpdateTime > updateInterval) {
            updateDue = true;
            lastUpdateTime = currentTime;
        }

        player.getAmbientLight(ambientLight);
        // Decals are drawn first in the same transparent pass, and expired ones are dropped while
        // drawing.
        if (!scorchMarks.isEmpty()) {
            updateScorchMarks();
        }

        if (!bloodMarks.isEmpty()) {
            updateBloodMarks();
        }

        KVSProjectile proj;
        // size() is read again on every pass because elements are removed inside the loop.
        for (int i = 0; i < projectiles.size(); i++) {
            proj = (KVSProjectile) projectiles.elementAt(i);

            // A projectile flagged by removeProjectile(proj, true) or by a settling bounce is not
            // drawn again. It is removed here, and i steps back so the element shifted into slot i
            // is not skipped.
            if (!proj.doExplosion) {
                advanceProjectile(proj);
                renderer.renderProjectile(proj);
            } else {
                proj.doExplosion = false;
                projectiles.removeElement(proj);
                i--;
            }

            // Runs for just-removed projectiles too, so their sounds get one last gain and pan
            // update from the final position.
            updateSoundVolume(proj);
        }

        renderer.endTransparentPass();

        updateDue = false;
    }

    /**
     * Queues a projectile for advancing.
     *
     * @param projectile  projectile to add
     */
    public final void addProjectile(Projectile projectile) {
        // The cast is unconditional, so only KVSProjectile instances may be passed. prevPos starts
        // at the launch point, so the first collision ray begins where the projectile was fired.
        KVSProjectile proj = (KVSProjectile) projectile;
        proj.prevPos[0] = proj.pos[0];
        proj.prevPos[1] = proj.pos[1];
        proj.prevPos[2] = proj.pos[2];

        // Spin starts at the minimum rate and is grown by advanceProjectile.
        proj.currentRotationSpeed = proj.expRotationMin;

        // The shooter's cell becomes the projectile's cell, which spawnImpactEffects later uses to
        // place particle systems.
        proj.cellID = proj.originator.getCellID();

        // advanceProjectile computes position from the time elapsed since this launch time, not
        // from per-frame steps.
        proj.setLaunchTime(TimeKeeper.getRawTime());

        projectiles.addElement(proj);

        // A projectile from a shooter already in slowedShooters starts slowed, unless its
        // ammunition class is 2. Its speed is one hundredth of the normal speed, floored at
        // minSpeed: speed 500 gives 5, and speed 150 gives 1.5, which is raised to 2.
        if (slowedShooters.contains(proj.originator)
            && proj.ammoClass != 2) {
            proj.currentSpeed = proj.speed / 100;

            if (proj.currentSpeed < minSpeed) {
                proj.currentSpeed = minSpeed;
            }

            // special becomes 11 on slowed projectiles and goes back to 10 in
            // removeProjectile(proj, false).
            proj.special = 11;
        }
    }

    /**
     * Adds a slowed shooter to cache and update all of the actor's in-flight
     * projectiles to the slow speed.
     *
     * @param shooter  entity to add
     */
    public final void addSlowedShooter(Entity shooter) {
        // Duplicates are not checked. Adding the same shooter twice leaves two entries, and since
        // Vector.removeElement drops only the first match, one removeSlowedShooter call leaves it
        // slowed.
        slowedShooters.addElement(shooter);

        KVSProjectile proj;
        // Projectiles already in flight get the same slowing rule that addProjectile applies at
        // launch.
        for (int i = 0; i < projectiles.size(); i++) {
            proj = (KVSProjectile) projectiles.elementAt(i);
            if (proj.originator == shooter
                && proj.ammoClass != 2) {
                proj.currentSpeed = proj.speed / 100;

                if (proj.currentSpeed < minSpeed) {
                    proj.currentSpeed = minSpeed;
                }

                proj.special = 11;
            }
        }
    }

    /**
     * Removes a shooter from list of slowed shooters.
     *
     * @param shooter  entity to remove
     */
    public final void removeSlowedShooter(Entity shooter) {
        // Affects only projectiles launched afterwards; those already slowed keep their reduced
        // currentSpeed until removeProjectile resets it.
        slowedShooters.removeElement(shooter);
    }

    /**
     * Add a shell to the list of currently rendered shells.
     *
     * @param shell shell to add
     */
    public final void addShell(Projectile shell) {
        // Shells skip addProjectile's setup: prevPos, spin rate and the slowed-shooter rule are
        // left as the shell arrives. drawProjectiles casts every element to KVSProjectile, so
        // shells must be of that class too.
        shell.cellID = shell.originator.getCellID();

        shell.setLaunchTime(TimeKeeper.getRawTime());

        projectiles.addElement(shell);
    }

    /**
     * Removes a projectile for advancing.
     *
     * @param proj      projectile to remove
     * @param explode    determines if the projectile is an exploding one
     */
    public final void removeProjectile(Projectile proj, boolean explode) {
        // Explode path: the projectile stays in the list with doExplosion set, so drawProjectiles
        // removes it on its next pass. lastTime records the impact at the frame clock.
        if (explode) {
            proj.doExplosion = true;
            proj.drawFlare = false;
            proj.lastTime = currentTime;

            // A sound id of -1 means none. Otherwise playSoundLooped is called with false for the
            // in-flight sound, and the impact sound is started.
            if (proj.inflightSound != -1) {
                soundManager.playSoundLooped(proj.inflightSound, false);
            }

            if (proj.impactSound != -1) {
                soundManager.playSound2(proj.impactSound);
            }
        } else {
            // Quiet path: no impact sound is played, and the projectile leaves the list at once.
            if (proj.inflightSound != -1) {
                soundManager.playSoundLooped(proj.inflightSound, false);
            }

            // Resets the slow-down state: special back to 10, currentSpeed back to speed and
            // lastDistance to 0. Vector.removeElement does nothing if the projectile is no longer
            // listed, so a second call for the same projectile removes nothing more.
            proj.special = 10;
            proj.currentSpeed = proj.speed;
            proj.lastDistance = 0;

            projectiles.removeElement(proj);
        }
    }

    /**
     * Set the player associated with this manager.
     *
     * @param player player mind to set
     */
    public void setPlayer(PlayerMind player) {
        this.player = player;
    }

    /**
     * Advance a projectile's position.
     *
     * @param proj  projectile to move
     */
    private void advanceProjectile(KVSProjectile proj) {
        // Position is a function of time since launchTime, so the frame rate does not change where
        // a projectile is at a given moment.
        float timeInSecs = (TimeKeeper.getRawTime() - proj.launchTime)
        / 1000F;

        // Distance is currentSpeed times seconds times 100: speed 20 after 0.5 s gives 1000.
        proj.distance = (proj.currentSpeed * timeInSecs * 100F);

        // If the distance traveled by the projectile is greater than the
        // maximum distance a projectile of its type can travel, place the
        // projectile at the maximum distance.
        if (proj.distance > proj.maxDistance) {
            // A clamped projectile also resets prevPos to startPos, so the next collision ray
            // covers the whole flight. If that ray hits nothing, checkCollision sees distance
            // equal to maxDistance and removes the projectile.
            proj.distance = proj.maxDistance;
            proj.prevPos[0] = proj.startPos[0];
            proj.prevPos[1] = proj.startPos[1];
            proj.prevPos[2] = proj.startPos[2];
        }

        proj.pos[0] = proj.startPos[0] + (float) (proj.distance * proj.delta[0]);

        if (proj.affectedByGravity) {
            // Gravity lowers the height by 490.5 times the square of flight time, whatever the
            // speed: the drop is about 122.6 after 0.5 s and 490.5 after 1 s.
            proj.pos[1] = proj.startPos[1] + (float) ((proj.distance * proj.delta[1]) - (490.5f * timeInSecs * timeInSecs));
        } else {
            proj.pos[1] = proj.startPos[1] + (float) (proj.distance * proj.delta[1]);
        }

        proj.pos[2] = proj.startPos[2]	+ (float) (proj.distance * proj.delta[2]);

        // pos is copied into prevPos only after a check, so the next ray starts where this one
        // ended and no stretch of the path goes untested.
        if (updateDue) {
            checkCollision(proj);

            proj.prevPos[0] = proj.pos[0];
            proj.prevPos[1] = proj.pos[1];
            proj.prevPos[2] = proj.pos[2];
        }

        // Spin applies only when both limits exceed 1. The rate is multiplied by itself each frame
        // while it is below the maximum: a minimum of 2 goes 2, 4, 16, 256. Growth stops once the
        // rate reaches expRotationMax, and the last squaring may overshoot it.
        if (proj.expRotationMin > 1 && proj.expRotationMax > 1) {
            proj.rot[0] += proj.currentRotationSpeed;

            if (proj.currentRotationSpeed < proj.expRotationMax) {
                proj.currentRotationSpeed *= proj.currentRotationSpeed;
            }
        }
    }

    /**
     * Advance a projectile's position under gravity, bouncing it off
     * surfaces.
     *
     * @param proj  projectile to advance
     */
    private void advanceProjectileNoCollision(KVSProjectile proj) {
        // Same timing as advanceProjectile, but gravity always applies and there is no clamp at
        // maxDistance. The check run each interval is bounceProjectile, which may rewrite
        // startPos, launchTime and delta to send the projectile off in a new direction.
        float timeInSecs = (TimeKeeper.getRawTime() - proj.launchTime)
        / 1000F;

        proj.distance = proj.currentSpeed * timeInSecs * 100;
        proj.pos[0] = proj.startPos[0] + (float) (proj.distance * proj.delta[0]);
        proj.pos[1] = proj.startPos[1]	+ (float) ((proj.distance * proj.delta[1]) - (490.5f * timeInSecs * timeInSecs));
        proj.pos[2] = proj.startPos[2] + (float) (proj.distance * proj.delta[2]);

        if (updateDue) {
            bounceProjectile(proj);

            proj.prevPos[0] = proj.pos[0];
            proj.prevPos[1] = proj.pos[1];
            proj.prevPos[2] = proj.pos[2];
        }
    }

    /**
     * Draw scorch marks in the scorch marks vector.
     * NOTE: Does not add new scorch marks.
     */
    private final void updateScorchMarks() {
        int lastSprite = -1;

        SpatialState mark;

        for (int i = 0; i < scorchMarks.size(); i++) {
            mark = (SpatialState) scorchMarks.elementAt(i);

            if (lastSprite != mark.index) {
                renderer.bindTexture(mark.index);
            }

            // Removing a mark steps i back so the next mark, shifted down, is still visited.
            if (currentTime - mark.timestamp > scorchFadeDuration) {
                scorchMarks.removeElementAt(i);
                i--;
            } else {
                // Alpha falls linearly from 1 to 0 over scorchFadeDuration: a mark 5000 units old
                // is drawn at 0.75, and one older than 20000 is dropped.
                float alpha = 1.0f - ((currentTime - mark.timestamp) / scorchFadeDuration);

                renderer.drawBillboard(mark, alpha);
            }
        }
    }

    /**
     * Draw blood in the blood vector.
     * NOTE: Does not add new blood.
     */
    private final void updateBloodMarks() {
        // Blood marks fade over bloodFadeDuration and also step through animation frames, with
        // flags holding the frame number and id holding the time of the last frame step.
        SpatialState mark;

        for (int i = 0; i < bloodMarks.size(); i++) {
            mark = (SpatialState) bloodMarks.elementAt(i);

            if (currentTime - mark.timestamp > bloodFadeDuration) {
                // flags returns to frame 0 as the mark leaves the list.
                mark.flags = 0;

                bloodMarks.removeElementAt(i);
                i--;
            } else {
                // Increment the blood frame
                if (mark.flags < 4 && (currentTime - mark.id) > 100) {
                    // Steps one frame when more than 100 units have passed since the last step,
                    // stopping at frame 4, after which the frame holds until the mark fades out.
                    mark.id = currentTime;
                    ++mark.flags;
                }

                // A mark 500 units old gives 1 - 500/2000 = 0.75.
                float alpha = 1.0f - ((currentTime - mark.timestamp) / bloodFadeDuration);

                renderer.drawBillboardFrame(mark, alpha);
            }
        }
    }

    /**
     * Checks if the projectile has hit a surface or an entity and handles
     * the impact.
     *
     * @param proj  the projectile to check
     */
    private final void checkCollision(KVSProjectile proj) {
        // check for new collision
        if ((proj.pos[0] != proj.prevPos[0])
            || (proj.pos[1] != proj.prevPos[1])
            || (proj.pos[2] != proj.prevPos[2])) {

            // The ray runs from the position at the last check to the current one and ignores the
            // shooter. On a hit, collisionResult holds the shader, point, normal and entity id
            // read below.
            if (localeBody.checkProjectileRay(collisionResult, proj,
                proj.prevPos, proj.pos,
                proj.originator)) {

                // The inner branch handles world geometry, which carries no entity name. The else
                // branch below handles entity hits.
                if (proj.isInCombatCell) {
                    if (!collisionResult.hasEntityName()) {
                        Shader shader = collisionResult.getShader();

                        // A surface whose shader reports surface parameter 1 takes the projectile
                        // quietly: no decal, no particles, no impact sound.
                        if (shader.getSurfaceParam(1)) {
                            removeProjectile(proj, false);
                            return;
                        }

                        if (proj.scorchMarkSize > 0) {
                            // add scorch poly to scene
                            collisionResult.getIntersection(hitPosition);
                            collisionResult.getNormal(hitNormal);

                            SpatialState mark = scorchPolyFactory.next();

                            // The decal is lifted 2 units off the surface along the normal, and
                            // the projectile is placed 4 units out, in front of the decal.
                            mark.position[0] = hitPosition[0] + 2 * hitNormal[0];
                            mark.position[1] = hitPosition[1] + 2 * hitNormal[1];
                            mark.position[2] = hitPosition[2] + 2 * hitNormal[2];

                            // move projectile out in front of the scorch mark
                            proj.pos[0] = hitPosition[0] + 4 * hitNormal[0];
                            proj.pos[1] = hitPosition[1] + 4 * hitNormal[1];
                            proj.pos[2] = hitPosition[2] + 4 * hitNormal[2];

                            // The normal's angles orient the decal and are copied into the
                            // projectile's rotation, which spawnImpactEffects uses to aim the
                            // particle systems.
                            normalTransform.set(hitNormal);
                            normalTransform.toAngles(mark.orientation);

                            proj.rot[0] = mark.orientation[0];
                            proj.rot[1] = mark.orientation[1];
                            proj.rot[2] = mark.orientation[2];

                            mark.level = proj.scorchMarkSize;
                            mark.timestamp = currentTime;
                            mark.index = renderer.getScorchTexture(proj.type);
                            // Inserted next to existing marks with the same texture index instead
                            // of being appended.
                            insertScorchMarkSorted(scorchMarks, mark);
                        }

                        spawnImpactEffects(proj, shader);

                        // Type 7 impacts also cancel the shooter's current weapon animation and
                        // start EffectRenderer's shake with impactColor, flashParams and
                        // impactFlashDuration. The cast requires the shooter's current item to be
                        // a WeaponBody.
                        if (proj.type == 7) {
                            ((WeaponBody) proj.originator._getCurrentItem()).cancelCurrentAnimation();
                            EffectRenderer.getInstance().startShake(impactColor, flashParams, impactFlashDuration);
                        }

                        // Exploding removal: the impact sound plays, and drawProjectiles drops the
                        // projectile on the next frame.
                        removeProjectile(proj, true);
                    } else {
                        // Entity hit: the same surface-parameter test applies first, and the type
                        // 7 effect fires before the entity itself is examined.
                        Shader shader = collisionResult.getShader();

                        if (shader.getSurfaceParam(1)) {
                            removeProjectile(proj, false);
                            return;
                        }

                        if (proj.type == 7) {
                            ((WeaponBody) proj.originator._getCurrentItem()).cancelCurrentAnimation();
                            EffectRenderer.getInstance().startShake(impactColor, flashParams, impactFlashDuration);
                        }

                        // The entity is looked up by the id in the hit record and used without a
                        // null check.
                        Entity hitEnt = localeBody.getEntity(collisionResult.getEid());

                        collisionResult.getIntersection(hitPosition);
                        collisionResult.getNormal(hitNormal);

                        // Unlike a world hit, the projectile is placed exactly on the hit point,
                        // with no offset along the normal.
                        proj.pos[0] = hitPosition[0];
                        proj.pos[1] = hitPosition[1];
                        proj.pos[2] = hitPosition[2];

                        normalTransform.set(hitNormal);
                        normalTransform.toAngles(proj.rot);

                        // Entities of type 5 get impact particles but no decal, and no impact
                        // sound because the removal is the quiet kind.
                        if (hitEnt.isType(5)) {
                            if (proj.scorchMarkSize > 0) {
                            }

                            spawnImpactEffects(proj, shader);

                            removeProjectile(proj, false);
                        } else {
                            // A decal and an exploding removal happen only for skin type 0, or for
                            // skin types 1 and 2 when the collision type is 4. Any other entity
                            // takes the projectile quietly.
                            if (hitEnt.getSkin().getType() == 0
                                || (hitEnt.getSkin().getType() == 2
                                    && hitEnt.getCollisionType() == 4)
                                || (hitEnt.getSkin().getType() == 1
                                    && hitEnt.getCollisionType() == 4)) {
                                if (proj.scorchMarkSize > 0) {
                                    SpatialState mark = scorchPolyFactory.next();

                                    hitEnt.getPosition(entityPosition);
                                    hitEnt.getRotation(entityRotation);

                                    // The decal is stored relative to the entity. Its position is
                                    // the offset from the entity's origin to the hit point, pushed
                                    // two normals outward, then un-rotated by the entity's Y, X
                                    // and Z angles in that order. The normal goes through the same
                                    // inverse rotation to give the decal's orientation.
                                    entityTransform.setBetween(entityPosition,
                                                               hitPosition);

                                    // Scorch mark projected on entity
                                    // will be closer to camera
                                    entityTransform.add(hitNormal);
                                    entityTransform.add(hitNormal);

                                    entityTransform.rotateY(-entityRotation[1]);
                                    entityTransform.rotateX(-entityRotation[0]);
                                    entityTransform.rotateZ(-entityRotation[2]);
                                    entityTransform.toFloats(mark.position);

                                    entityTransform.set(hitNormal);
                                    entityTransform.rotateY(-entityRotation[1]);
                                    entityTransform.rotateX(-entityRotation[0]);
                                    entityTransform.rotateZ(-entityRotation[2]);
                                    entityTransform.toAngles(mark.orientation);

                                    mark.level = proj.scorchMarkSize;
                                    mark.timestamp = currentTime;
                                    // Entity decals use scorch texture 19 whatever the projectile
                                    // type, and speed is set to scorchFadeDuration before the mark
                                    // joins the entity's own scorch list.
                                    mark.index = renderer.getScorchTexture((short) 19);
                                    mark.speed = scorchFadeDuration;
                                    ((EntityBody) hitEnt).scorchMarksVector.addElement(mark);
                                }

                                spawnImpactEffects(proj, shader);

                                removeProjectile(proj, true);
                            } else {
                                removeProjectile(proj, false);
                            }
                        }
                    }
                } else {
                    // A projectile whose isInCombatCell flag is false is removed quietly on its
                    // first check, hit or not, and the flag is then set back to true.
                    removeProjectile(proj, false);
                    proj.isInCombatCell = true;
                }
            } else {
                if (!proj.isInCombatCell) {
                    removeProjectile(proj, false);
                    proj.isInCombatCell = true;
                }

                // remove the projectile if it has gone past the max distance
                if (proj.distance == proj.maxDistance) {
                    // Exact equality works because advanceProjectile assigns maxDistance itself
                    // when it clamps.
                    removeProjectile(proj, false);
                }
            }
        }
    }

    /** Check projectile against localebody and find collision points. */
    private final void checkSphereCollision(KVSProjectile proj) {
        // Probes around the projectile with six axis-aligned rays from its position, each 1.15
        // times the shooter's sphere radius long: a radius of 20 gives rays of 23. prevPos is
        // reused as the far end of each ray.
        float radius = proj.originator.getSphereRadius();
        radius = radius * 1.15f;

        proj.prevPos[0] = proj.pos[0];
        proj.prevPos[1] = proj.pos[1];
        proj.prevPos[2] = proj.pos[2];

        // check above
        proj.prevPos[1] = proj.pos[1] + radius;

        // Each ray's hit is handled on its own, so a projectile touching two surfaces can create
        // two decals in one call.
        if (localeBody.checkProjectileRay(collisionResult, proj,
            proj.pos, proj.prevPos,
            proj.originator)) {
            handleSurfaceHit(proj);
        }

        // check below
        proj.prevPos[1] = proj.pos[1] - radius;

        if (localeBody.checkProjectileRay(collisionResult, proj,
            proj.pos, proj.prevPos,
            proj.originator)) {
            handleSurfaceHit(proj);
        }

        // check right
        proj.prevPos[1] = proj.pos[1];
        proj.prevPos[2] = proj.pos[2] - radius;

        if (localeBody.checkProjectileRay(collisionResult, proj,
            proj.pos, proj.prevPos,
            proj.originator)) {
            handleSurfaceHit(proj);
        }

        // check left
        proj.prevPos[2] = proj.pos[2] + radius;

        if (localeBody.checkProjectileRay(collisionResult, proj,
            proj.pos, proj.prevPos,
            proj.originator)) {
            handleSurfaceHit(proj);
        }

        // check in front
        proj.prevPos[2] = proj.pos[2];
        proj.prevPos[0] = proj.pos[0] + radius;

        if (localeBody.checkProjectileRay(collisionResult, proj,
            proj.pos, proj.prevPos,
            proj.originator)) {
            handleSurfaceHit(proj);
        }

        // check behind
        proj.prevPos[0] = proj.pos[0] - radius;

        if (localeBody.checkProjectileRay(collisionResult, proj,
            proj.pos, proj.prevPos,
            proj.originator)) {
            handleSurfaceHit(proj);
        }

        // After the last probe only X differs from pos, so restoring X leaves prevPos equal to
        // pos.
        proj.prevPos[0] = proj.pos[0];
    }

    /**
     * Add scorch mark information given that a collision of a certain nature
     * was made.
     */
    private final void handleSurfaceHit(KVSProjectile proj) {
        // processing of proj from entity or surface collision
        if (collisionResult.hasEntityName()) {
            // Same classification as checkCollision, but this method never removes the projectile
            // or plays sounds; it only adds decals and particles.
            Shader shader = collisionResult.getShader();

            if (shader.getSurfaceParam(1)) {
                return;
            }

            Entity ent = localeBody.getEntity(collisionResult.getEid());

            collisionResult.getIntersection(hitPosition);
            collisionResult.getNormal(hitNormal);

            if (ent.getSkin().getType() == 0
                || (ent.getSkin().getType() == 2
                    && ent.getCollisionType() == 4)
                || (ent.getSkin().getType() == 1
                    && ent.getCollisionType() == 4)) {
                SpatialState mark = scorchPolyFactory.next();

                ent.getPosition(entityPosition);
                ent.getRotation(entityRotation);

                entityTransform.setBetween(entityPosition, hitPosition);

                // Scorch mark projected on entity
                // will be closer to camera
                entityTransform.add(hitNormal);
                entityTransform.add(hitNormal);

                entityTransform.rotateY(-entityRotation[1]);
                entityTransform.rotateX(-entityRotation[0]);
                entityTransform.rotateZ(-entityRotation[2]);
                entityTransform.toFloats(mark.position);

                entityTransform.set(hitNormal);
                entityTransform.rotateY(-entityRotation[1]);
                entityTransform.rotateX(-entityRotation[0]);
                entityTransform.rotateZ(-entityRotation[2]);
                entityTransform.toAngles(mark.orientation);

                // The entity decal's size comes from the shooter's sphere radius, not the
                // projectile's scorch size. Particles spawn only for the skin types that receive a
                // decal.
                mark.level = proj.originator.getSphereRadius();
                mark.timestamp = currentTime;
                ((EntityBody) ent).scorchMarksVector.addElement(mark);
                spawnImpactEffects(proj, shader);
            }
        } else {
            Shader shader = collisionResult.getShader();

            if (shader.getSurfaceParam(1)) {
                return;
            }

            if (proj.scorchMarkSize > 0) {
                // add scorch poly to scene
                collisionResult.getIntersection(hitPosition);
                collisionResult.getNormal(hitNormal);

                SpatialState mark = scorchPolyFactory.next();

                mark.position[0] = hitPosition[0] + 2 * hitNormal[0];
                mark.position[1] = hitPosition[1] + 2 * hitNormal[1];
                mark.position[2] = hitPosition[2] + 2 * hitNormal[2];

                normalTransform.set(hitNormal);
                normalTransform.toAngles(mark.orientation);

                mark.level = proj.scorchMarkSize;
                mark.timestamp = currentTime;
                // World decals here are appended to scorchMarks directly, not through
                // insertScorchMarkSorted.
                scorchMarks.addElement(mark);
            }

            spawnImpactEffects(proj, shader);
        }
    }

    /**
     * Spawns the particle systems representing the impact of a projectile
     * with a surface.
     */
    private final void spawnImpactEffects(KVSProjectile proj, Shader shader) {
        // -1 stands for no system, and only ids of 0 or more are used below.
        int particleID = -1;
        int particleID2 = -1;

        // The ammunition class picks up to two systems. Class 1 uses the projectile's own emitter
        // when hasParticles is set, classes 19 to 23 use fixed pairs of effect files, and any
        // other class opens none.
        switch (proj.ammoClass) {
        case 1:
            if (proj.hasParticles) {
                particleID = particleManager.openSystem(proj.emitter);
            }
            break;
        case 19:
        case 22:
            particleID = particleManager.openSystem("splatter.dpe");
            particleID2 = particleManager.openSystem("small_slime.dpe");
            break;
        case 20:
        case 21:
            particleID = particleManager.openSystem("grenade_splatter.dpe");
            particleID2 = particleManager.openSystem("grenade_slime.dpe");
            break;
        case 23:
            particleID = particleManager.openSystem("slime.dpe");
            particleID2 = particleManager.openSystem("vial_glass.dpe");
            break;
        default:
            break;
        }

        // When a class opens fewer than two systems, the unused id stays -1 and the warning below
        // is logged. Classes outside 19 to 23 therefore log it for the second system on every
        // impact.
        if (particleID2 >= 0) {
            ParticleSystem splash = particleManager.getSystem(particleID2);

            // A loaded system closes itself when done, starts at the projectile position in the
            // projectile's cell, and is tilted 90 degrees in pitch from the projectile's rotation.
            if (splash.isLoaded()) {
                splash.setAutoClose(true);

                splash.setPosition(proj.pos, proj.cellID);
                particleRotation[0] = proj.rot[0] + 90.0f;
                particleRotation[1] = proj.rot[1];
                particleRotation[2] = proj.rot[2];

                splash.setRotation(particleRotation);
                particleManager.playSystem(particleID2);
            } else {
                Log.logWarning("ProjectileManagerImpl - Could not load particle system."
                               + " Special FX won't be rendered.");
            }
        } else {
            Log.logWarning("ProjectileManagerImpl - Could not init particle system."
                           + " Special FX won't be rendered.");
        }

        // The primary system is set up the same way as the secondary one above.
        if (particleID >= 0) {
            ParticleSystem splash = particleManager.getSystem(particleID);

            if (splash.isLoaded()) {
                splash.setAutoClose(true);

                splash.setPosition(proj.pos, proj.cellID);
                particleRotation[0] = proj.rot[0] + 90.0f;
                particleRotation[1] = proj.rot[1];
                particleRotation[2] = proj.rot[2];

                splash.setRotation(particleRotation);
                particleManager.playSystem(particleID);
            } else {
                Log.logWarning("ProjectileManagerImpl - Could not load particle system."
                               + " Special FX won't be rendered.");
            }
        } else {
            Log.logWarning("ProjectileManagerImpl - Could not init particle system."
                           + " Special FX won't be rendered.");
        }
    }

    /**
     * Checks a projectile for collision and bounces it off the surface hit.
     *
     * @param proj
     *            projectile to move
     */
    private final void bounceProjectile(KVSProjectile proj) {
        // remove the projectile if it has gone past the max distance
        if (proj.distance > proj.maxDistance) {
            // Past maxDistance the projectile is removed quietly, before any ray test.
            removeProjectile(proj, false);
            return;
        }

        if ((proj.pos[0] != proj.prevPos[0])
            || (proj.pos[1] != proj.prevPos[1])
            || (proj.pos[2] != proj.prevPos[2])) {
            // Only the movement since the last check is tested, as in checkCollision.
            if (localeBody.checkProjectileRay(collisionResult, proj,
                proj.prevPos, proj.pos,
                proj.originator)) {
                // Touching any entity ends the bouncing with a quiet removal.
                if (collisionResult.hasEntityName()) {
                    removeProjectile(proj, false);
                    return;
                }

                collisionResult.getIntersection(bouncePosition);
                collisionResult.getNormal(bounceNormal);

                // Each bounce divides speed by 1.18. From speed 3 the values are 2.54, 2.15, 1.83
                // and 1.55, giving four bounces. The fifth hit leaves 1.31, below 1.4, so the
                // projectile settles.
                proj.currentSpeed /= 1.18f;

                if (proj.currentSpeed > 1.4f) {
                    // The new start point is 3 units out along the normal plus 0.5 on each axis.
                    // Resetting distance and launchTime makes the next advance measure the flight
                    // from this point.
                    proj.startPos[0] = bouncePosition[0] + 3 * bounceNormal[0]
                    + 0.5f;
                    proj.startPos[1] = bouncePosition[1] + 3 * bounceNormal[1]
                    + 0.5f;
                    proj.startPos[2] = bouncePosition[2] + 3 * bounceNormal[2]
                    + 0.5f;

                    proj.pos[0] = proj.startPos[0];
                    proj.pos[1] = proj.startPos[1];
                    proj.pos[2] = proj.startPos[2];

                    proj.distance = 0;
                    proj.launchTime = currentTime;

                    // Reflection: the direction from the last checked position to the new start is
                    // turned into the surface normal's frame, reversed, and its pitch and yaw are
                    // negated. It is then rebuilt from a unit Z vector and turned back out of the
                    // normal frame, with up to 10 degrees of random pitch added, and the result
                    // becomes the new direction in delta.
                    projectileTransform.setBetween(proj.prevPos, proj.pos);

                    bounceTransform.set(bounceNormal);
                    bounceTransform.toAngles(reflectNormal);

                    projectileTransform.rotateByAngles(
                        -reflectNormal[0], -reflectNormal[1],
                        -reflectNormal[2]);

                    projectileTransform.negate();
                    projectileTransform.toAngles(reflectDirection);

                    reflectDirection[0] = -reflectDirection[0];
                    reflectDirection[1] = -reflectDirection[1];

                    projectileTransform.set(0, 0, 1);

                    projectileTransform.rotateByAngles(
                        reflectDirection[0],
                        reflectDirection[1], reflectDirection[2]);

                    projectileTransform.rotateByAngles(
                        reflectNormal[0]
                        + random.nextFloat() * 10, reflectNormal[1],
                        reflectNormal[2]);

                    projectileTransform.toDoubles(proj.delta);

                    proj.rot[0] = proj.rot[0];
                    // Yaw gets up to 35 degrees of random turn per bounce.
                    proj.rot[1] = proj.rot[1] + random.nextFloat() * 35f;
                } else {
                    // Settling: the projectile is placed off the surface and laid along it by
                    // rotating the normal 90 degrees about X, keeping its yaw. The flag makes
                    // drawProjectiles remove it on the next frame without an impact sound.
                    proj.pos[0] = bouncePosition[0] + 3 * bounceNormal[0]
                    + 0.5f;
                    proj.pos[1] = bouncePosition[1] + 3 * bounceNormal[1]
                    + 0.5f;
                    proj.pos[2] = bouncePosition[2] + 3 * bounceNormal[2]
                    + 0.5f;

                    normalTransform.set(bounceNormal);
                    normalTransform.rotateX(90f);
                    normalTransform.toAngles(deflectRotation);

                    proj.rot[0] = deflectRotation[0];
                    proj.rot[2] = deflectRotation[2];

                    proj.doExplosion = true;
                }
            }
        }
    }

    /**
     * Sets the list of body objects representing the world.
     *
     * @param body  locale body to set
     */
    public final void setLocaleBody(LocaleBody body) {
        localeBody = body;
    }

    /**
     * Updates the volume of projectile's sound, according to distance from
     * player.
     *
     * @param proj  projectile to update
     */
    private final void updateSoundVolume(KVSProjectile proj) {
        // Skipped entirely when the sound settings turn adjustment off, which also skips panning.
        if (sound.getAdjustSound()) {

            float distance;
            float maxDistance;
            float gain;

            distance = (float) Math.sqrt((eyePosition[0] - proj.pos[0]) * (eyePosition[0] - proj.pos[0])
                                         + (eyePosition[1] - proj.pos[1]) * (eyePosition[1] - proj.pos[1])
                                         + (eyePosition[2] - proj.pos[2]) * (eyePosition[2] - proj.pos[2]));

            // The audible range is the projectile's sound range scaled by the global range
            // multiplier.
            maxDistance = proj.soundRange
            * sound.getSoundRangeMultiplier();

            // Full gain within 100 units, silence beyond the range, and a linear fall in between.
            // With a range of 1000, a projectile 550 away gets (1000 - 550) / 900 = 0.5.
            if (distance > maxDistance) {
                gain = 0;
            } else if (distance <= 100) {
                gain = 1.0f;
            } else {
                gain = (maxDistance - distance) / (maxDistance - 100f);
            }

            // The impact and in-flight sounds get the same gain; ids below 0 are skipped.
            if (proj.impactSound >= 0) {
                soundManager.setSoundGain(proj.impactSound, gain);
            }

            if (proj.inflightSound >= 0) {
                soundManager.setSoundGain(proj.inflightSound, gain);
            }

            updateSoundPan(proj);
        }
    }

    /**
     * Updates the pan of projectile's sound, according to orientation
     * from the player.
     *
     * @param proj  projectile to update
     */
    private final void updateSoundPan(KVSProjectile proj) {
        if (sound.getAdjustSound()) {
            // Compares the player's yaw with the yaw of the direction from the eye to the
            // projectile.
            vectorMath.setBetween(eyePosition, proj.pos);
            vectorMath.toAngles(soundDirection);

            float angleDiff;
            float magnitude;
            float pan = 0;

            angleDiff = playerRotation[1] - soundDirection[1];
            magnitude = Math.abs(angleDiff - 0);

            // magnitude maps to a balance between -1 and 1 around the full turn: 0 gives 0, 45
            // gives -0.5, 90 gives -1, 180 gives 0, 270 gives 1, 315 gives 0.5 and 360 gives 0.
            // The sign is then flipped when angleDiff is positive. A difference above 360 matches
            // no branch and leaves pan at 0.
            if ((magnitude >= 0) && (magnitude <= 90)) {
                pan = -magnitude / 90.0f;
            } else if ((magnitude > 90) && (magnitude <= 270)) {
                pan = magnitude - 180;
                pan /= 90.0f;
            } else if ((magnitude > 270) && (magnitude <= 360)) {
                pan = -magnitude / 90.0f + 4.0f;
            }

            if (angleDiff > 0) {
                pan = -pan;
            }

            if (proj.impactSound >= 0) {
                soundManager.setSoundBalance(proj.impactSound, pan);
            }

            if (proj.inflightSound >= 0) {
                soundManager.setSoundBalance(proj.inflightSound, pan);
            }
        }
    }

    /**
     * Removes an entity from the list of slowed shooters.
     *
     * @param entity  entity to remove
     */
    public final void removeEntity(Entity entity) {
        // After the debug trace, only the entity's slowed-shooter entry is dropped; its
        // projectiles in flight stay in the list.
        DebugLog.debugPrint(entity.getEntityName()
                            + " was removed from Projectile manager.");

        slowedShooters.removeElement(entity);
    }

// getters

    /**
     * Gets Ammunition factory.
     *
     * @return ammunition factory
     */
    public final AmmunitionFactory getAmmunitionFactory() {
        return ammunitionFactory;
    }

    /**
     * Insert scorch mark into vector grouped by texture
     *
     * @param vector
     *            Vector of SpatialState objects
     * @param mark
     *            SpatialState containing scorch mark
     */
    private void insertScorchMarkSorted(Vector vector, SpatialState mark) {
        // Scans for the first mark with the same texture index and inserts in front of it, so
        // marks sharing a texture stay next to each other. A texture not yet present goes to the
        // end. Each insertion costs a linear scan plus a shift of later elements.
        for (int i = 0; i < vector.size(); ++i) {
            SpatialState tempMark = (SpatialState) vector.get(i);

            if (tempMark.index == mark.index) {
                vector.insertElementAt(mark, i);
                return;
            }
        }

        vector.addElement(mark);
    }
}
