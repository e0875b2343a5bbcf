/*
 * Runs the physics for the entity bodies of one locale. Movement and rotation commands
 * (moveForward, moveStraffe, applyTurn, applyForce and the others) build PhysicsEvents.
 * dispatchPhysicsEvent forwards each one to the mind when there is one, queues it on the body and
 * adds that body to the moving list. Each update pass copies the moving list, drains and
 * time-sorts every body's queued events and applies them to its PhysicsParams. It then advances
 * the body in fixed 20 ms steps: walking bodies go through sweep collision, wall sliding and floor
 * following, and sphere bodies through their own bounce-and-roll model. A body with nothing left
 * to do is settled, synced to its mind and taken off the moving list, and many scratch arrays are
 * fields shared by every step method.
 */
package muse.entity;

import java.util.Vector;

import muse.entity.event.MotionEvent;
import muse.entity.event.PhysicsEvent;
import muse.locale.Cell;
import muse.locale.Collision;
import muse.locale.CollisionDetector;
import muse.locale.FloorFollower;
import muse.locale.LocaleData;
import muse.math.Quaternion;
import muse.math.Vector3;
import muse.renderer.Shader;
import muse.util.DebugLog;
import muse.util.EntityCallback;
import muse.util.TimeKeeper;
import muse.util.character.AnimationEngine;
import muse.util.character.Skin;
import muse.util.pool.EntityEventFactory;

/***************************************************************************************************
 * Handles the physics for all entitys in a locale. A locale has one of these, which iterates over
 * the list of moving entitys and updates them all.
 **************************************************************************************************/

final class PhysicsEngine implements EntityConstants {
    private static final float FRICTION_FACTOR = 0.8f;

    /**
     * Applied to all three friction-velocity components after a sphere's velocity is reflected off
     * a wall, so each bounce keeps 80% of the speed; for example 500 becomes 400.
     */
    private static final float WALL_BOUNCE_DAMPING = 0.8f;

    /**
     * Used twice: a sphere's first contact with world geometry keeps 90% of its X and Z friction
     * velocity, and resolveWallCollision multiplies the hit normal's horizontal length by it,
     * which lengthens its probe direction by a factor of 1/0.9.
     */
    private static final float SLIDE_DAMPING = 0.9f;

    private final float unitScale                      = 1.0f;
    /**
     * Each sphere wall hit adds one to collisionCounter, plus one more when the hit lies within
     * one unit of the previous collision point on every axis, or minus one (not below zero)
     * otherwise; once the counter exceeds this limit a moving sphere is settled and its params
     * cleared.
     */
    private final int   MAX_COLLISION_BOUNCES      = 20;
    private final int   MAX_STEP_HEIGHT            = 50;
    /**
     * TIME_STEP is the fixed step in seconds and TIME_STEP_MS the same step in milliseconds;
     * updateEntityPhysics counts whole steps with the latter and passes the former to each step,
     * so the two must always change together.
     */
    private final float TIME_STEP                  = 0.020f;
    private final int   TIME_STEP_MS               = 20;
    private final int   FLAG_ONE                   = 1;
    private final int   NO_INDEX                   = -1;
	/**
	 * TURN sets peRot[1] to rotSpeed times this rate, so a TURN with rotSpeed 0.5 yields 60
	 * degrees per second, positive for moveType 100 and negative for any other moveType.
	 */
	private final float MAX_STEER_RATE			   = 120.0f;  // max rate (deg / second) that something can turn using peRot[1]

    private       LocaleCore 		   localeCore;
    private       LocaleData 		localeData;
    private       CollisionDetector 	collisionDetector;
    private       FloorFollower 		floorProbe;
    /**
     * Bodies that still need physics; guarded by movingLock because dispatchPhysicsEvent and
     * addEntityInMotion add to it from outside the update pass while settleBody removes from it.
     */
    private       Vector            	movingEntities;
    /**
     * Snapshot of movingEntities that update walks, so the loop need not hold movingLock while
     * stepping; settleBody removes a settled body from both lists, which is why update rechecks
     * its index after each body.
     */
    private       Vector            	workingMovingEntities;
    private Object movingLock = new Object();
    /**
     * Held by update around its whole pass over the working list; being package-visible, other
     * classes in the package can synchronize on it to keep that pass from running at the same
     * time.
     */
    Object teleportLock = new Object();
    /**
     * Callbacks told of every collision that sendCollisionEvent does not drop as a repeat;
     * registerCollisionListener ignores a callback that is already present.
     */
    private Vector collisionListeners = new Vector(10);
    private final float[] UP_VECTOR   = {0.0f, 1.0f, 0.0f};                                        // used for cross products
    private float[]                   rotationTemp    = new float[3];                              // shared temp
    private float[]                   positionTemp    = new float[3];                              // shared temp
    private float[]                   fixedRotPosTemp = new float[3];                              // shared temp
    private float[]                   entityPosTemp   = new float[3];                              // shared temp
    private int[]                     animVelocityTemp     = new int[2];                           // shared temp
    private int[]                     sequenceVelocityTemp = new int[2];                           // shared temp

    private float[] sideStartTemp    = new float[3];                                              // used in sphere updates for side collisions
    private float[] sideEndTemp      = new float[3];                                              // used in sphere updates for side collisions

    private static final int       MAX_EVENTS_PER_STEP_INDEX  = 7;
    /**
     * update takes at most 7 * 20 = 140 events from a body per pass and leaves any others queued
     * for the next pass; the array holds 150, so the cap always fits.
     */
    private              PhysicsEvent[] eventBuffer                = new PhysicsEvent[MAX_EVENTS_PER_STEP_INDEX * 20 + 10];   // reused buffer for the events of one entity
    private              Vector3        moveVector                 = new Vector3();
    private              float[]        moveDelta                  = new float[3];
    private              float[]        startPos                   = new float[3];
    private              float[]        rotationTemp2              = new float[3];
    private              float[]        newPos                     = new float[3];
    private              float[]        hitNormal                  = new float[3];
    /**
     * Ray result used only by setEntityPosition to find which cell a move ends in.
     */
    private              Collision          cellLocator              = new Collision();
    private              float[]        posTemp                    = new float[3];
    /**
     * Floor result for walking bodies, filled by findFloorHeight in stepEntityMotion and
     * moveAlongFloor and read afterwards for the entity stood on, the floor normal and the floor
     * shader.
     */
    private              Collision          floorLocator             = new Collision();
    private              float[]        normalTemp                 = new float[3];
    /**
     * Floor result used only by initializeEntity, kept apart from floorLocator so that a spawn
     * lookup does not overwrite the floor data of a walking step.
     */
    private              Collision          spawnLocator             = new Collision();
    /**
     * General ray and sweep result shared by findCollision, moveAlongFloor, resolveWallCollision
     * and the sphere probes; each reads it straight after its own cast, before anything else
     * reuses it.
     */
    private              Collision       probeResult = new Collision();
    private              float[]         gravProbeStart     = new float[3];
    private              float[]         gravProbeEnd       = new float[3];
    private              float[]            slideDir           = new float[3];
    private              float[]            tempVec1           = new float[3];
    private              float[]            tempVec2           = new float[3];
    private              float[]            tempVec3           = new float[3];
    /**
     * Ray result for wall searches in resolveWallCollision and computeSlideVector; its normal and
     * intersection feed the second slide attempt.
     */
    private              Collision          wallLocator        = new Collision();
    private              Vector3            slideRotator       = new Vector3();
    private              Vector3      sphereRotator        = new Vector3();
    private              float[]            sideDir            = new float[3];
    private              float[]            planeNormal        = new float[3];
    private              float[]            planeDir           = new float[3];
    private              float[]            rotNormal          = new float[3];
    private              float[]            surfaceNormal      = new float[3];
    private              float[]            crossTemp          = new float[3];
    private              float[]            probeEnd           = new float[3];
    private              float[]            floorPoint         = new float[3];
    private              float[]            floorNormal        = new float[3];
    private              float[]       upAxis               = new float[3];
    private              float[]         probeStart         = new float[3];
    private              Vector3      reflector            = new Vector3();
    private              Vector3      vecTemp              = new Vector3();
    private              float[]             fromPos            = new float[3];
    private              float[]             toPos              = new float[3];
    private final float oneValue       = 1.0f;
    private       Vector3      slerpAxis        = new Vector3();
    private       Vector3        slerpTarget      = new Vector3();
    private       Quaternion     slerpStartQuat   = new Quaternion();
    private       Quaternion     slerpEndQuat     = new Quaternion();
    private       Quaternion     slerpResultQuat  = new Quaternion();
    /**
     * Damage per m/s of landing speed above maxFallSpeed; changed through setBaseFallDamage.
     */
    private       float          baseFallDamage   = 10;
    /**
     * Slide angle in radians from the last computeSlideVector that got past its angle checks;
     * stepEntityMotion reads it afterwards to scale a vehicle's velocity after a hard wall hit.
     */
    private       float          slideAngle       = 0;
    private       float[]          forceVec       = new float[3];
    private       float[]             emitPos            = new float[3];
    private static final float ZERO_VALUE = 0.0f;
    private static final int   MAX_FIXED_ROT  = 250;
    /**
     * Landing speed in m/s that causes no damage; with the defaults a landing at 12 m/s deals (12
     * - 9) * 10 = 30 damage.
     */
    private      float maxFallSpeed = 9.0f;

    private            int                collisionEventCount;                                                      // counts duplicate collision events that were not sent
    private       long               startTimeMillis;

    /**
     * create new PhysicsEngine associated with the passed locale
     *
     * @param localeCore
     */
    PhysicsEngine(LocaleCore localeCore, LocaleData localeData, Cell[] cells) {
        this.localeCore = localeCore;
        this.localeData = localeData;
        movingEntities = new Vector(30, 5);
        workingMovingEntities = new Vector(30, 5);
        // The floor follower and the collision detector both work against this locale's data; the
        // lists start with room for 30 bodies and grow by 5.
        floorProbe = new FloorFollower(localeData);
        collisionDetector = new CollisionDetector();
        collisionDetector.setLocale(localeData);
        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Advances every body in the moving list up to the passed game time. The list is copied under
     * movingLock first, so events dispatched from other threads during the pass only add to
     * movingEntities. The bodies are stepped under teleportLock. For each body the queued events
     * are drained, sorted and applied, then the body is stepped if anything keeps it active and
     * settled otherwise.
     */
    final void update(long time) {
        Entity entity;
        PhysicsParams pParams;

        boolean needsUpdate;                                                                                    // true if the entity needs physics updates still
        int eventCount;                                                                                        // number of events for an entity
        // The working copy is rebuilt on each pass, so a body added after the copy is taken waits
        // for the next pass.
        workingMovingEntities.clear();
        synchronized (movingLock) {
            for (int i = 0; i < movingEntities.size(); i++) {
                workingMovingEntities.add(movingEntities.elementAt(i));
            }
        }
        synchronized (teleportLock) {
            for (int mi = 0; mi < workingMovingEntities.size(); mi++) {
                entity = (Entity) workingMovingEntities.elementAt(mi);

                pParams = entity.getPhysicsParams();

                // Only bodies are expected here, because dispatchPhysicsEvent and
                // addEntityInMotion always queue or add the body of an entity.
                if (entity.isMind()) DebugLog.fatal("PE: entiyt is a MIND when it MUST be the BOdy: " + entity.getEntityName());

                // A body standing on another entity stays active even without motion of its own,
                // and a non-zero deferred fixed rotation keeps it active so updateEntityPhysics
                // can send that rotation to the mind.
                needsUpdate = pParams.isMoving
                              || pParams.isRotating
                              || entity.isOnEntity()
                              || (pParams.fixedRotDelta[1] != 0.0f)
                              || (pParams.fixedRotDelta[0] != 0.0f);

                eventCount = pParams.physEngEventList.size();
                if (eventCount > 0) {
                    if (eventCount > MAX_EVENTS_PER_STEP_INDEX * 20)
                        DebugLog.warn("PE: eventCount == " + eventCount + " for entity: " + entity.getEntityName());
                    // A single event needs no sort and no guarded loop; any queued event forces a
                    // step unless the event's own result turns it off below.
                    if (eventCount == 1) {
                        eventBuffer[0] = (PhysicsEvent) pParams.physEngEventList.remove(0);
                        needsUpdate = true;
                    } else {
                        eventCount = 0;
                        // Drains from the front of the queue up to the 140 cap. If a removal
                        // throws, the index was already incremented, so the count is stepped back
                        // and the rest of the queue is cleared, which ends the loop.
                        while (!pParams.physEngEventList.isEmpty() && eventCount < MAX_EVENTS_PER_STEP_INDEX * 20) {
                            try {
                                eventBuffer[eventCount++] = (PhysicsEvent) pParams.physEngEventList.remove(0);
                            } catch (Exception e) {
                                DebugLog.warnWithException("PE: error while getting events for entity: " + entity.getEntityName() +
                                                           "  count = " + eventCount, e);
                                eventCount--;
                                pParams.physEngEventList.clear();
                                if (pParams.physEngEventList == null) DebugLog.debugPrint("PE: physEngEventList is null");
                            }
                        }
                        // sort them oldest first
                        sortEventsByTime(eventBuffer, eventCount);
                    }
                    // Each event's result overwrites needsUpdate, so only the last event decides;
                    // a final event that returns false, such as a STOP_MOVEMENT on a surface, lets
                    // the body settle even if earlier events in the batch started motion.
                    for (int ei = 0; ei < eventCount; ei++) {
                        needsUpdate = applyEventToEntity(entity, eventBuffer[ei]);
                    }
                }

				// A NoFloorException means the body dropped out of the locale: entityReset settles
				// it and resets its params, then the locale core is told the entity left.
				if (needsUpdate) {
                    try {
                        updateEntityPhysics(entity, pParams, time);
                    } catch (NoFloorException e) {
                        entityReset(entity.getBody());
                        // remove it from the locale
                        localeCore.entityOutOfLocale(entity);
                    }
                } else { // entity is at rest
                    // forceRemove is false here, so a body standing on another entity is synced
                    // but stays in the moving list.
                    settleBody(entity, true, false);
                }
                // a settled entity leaves the working list, so its slot now holds the next one
                if (mi < workingMovingEntities.size() && workingMovingEntities.elementAt(mi) != entity) mi--;
            }
        }
    }

    /**
     * applies the passed PhysicsEvent to the entity's physics parameters
     *
     * @param entity
     * @param event
     * @return true if updateEntityPhysics() should be called on the entity
     */
    private final boolean applyEventToEntity(Entity entity, PhysicsEvent event) {
        AnimationEngine animationEngine = entity.getAnimationEngine();
        Entity e2 = event.getEntity();
        PhysicsParams pParams = entity.getPhysicsParams();
        // physicsEventFlags takes the ack time of the latest event; settleBody tests its lowest
        // bit to decide whether to emit the settle world event and then zeroes it.
        pParams.physicsEventFlags = event.ackTime;
        // Clearing activeCollisionEvent lets the next collision through sendCollisionEvent's
        // repeat filter, even at the same point with the same state and flags.
        pParams.activeCollisionEvent = false;
        if (entity.isMind()) DebugLog.warnWithException("PE: updateENtityWithEvent is a MIND! " + entity.getEntityName(), new Throwable());

        switch (event.getPhysicsType()) {

            // Rotation rates add up, so opposite ROTATION events cancel. When all three reach zero
            // the body stops rotating, and if it is not moving either, false is returned so update
            // settles it.
            case PhysicsEvent.ROTATION: // rotate
                pParams.peRot[0] += event.vector[0];
                pParams.peRot[1] += event.vector[1];
                pParams.peRot[2] += event.vector[2];
                // init update time on 1st entry
                if (pParams.lastPEUpdateTime == -1) pParams.lastPEUpdateTime = TimeKeeper.getGameTime();
                if ((pParams.peRot[0] == 0.0f) && (pParams.peRot[1] == 0.0f) && (pParams.peRot[2] == 0.0f)) {
                    pParams.isRotating = false;
                    if (!pParams.isMoving) {
                        return false;
                    }
                } else {
                    pParams.isRotating = true;
                }

                // The mind gets the body's current position, rotation and cell, stamped with the
                // body's last physics time.
                syncEntityToMind(entity, false, pParams.lastPEUpdateTime);
                break;

            // With no physics time yet, the event's acceleration and velocity replace the current
            // ones. Otherwise acceleration accumulates while velocity is replaced by the snapshot
            // applyForce took. If the sum comes to exactly zero, the velocity moves into
            // fVelocity, where applyFriction decays it, and the idle animation starts.
            case PhysicsEvent.FORCE: // accelerate
                if (pParams.lastPEUpdateTime == -1) {
                    // not moving, so start a fresh movement
                    pParams.accelVector[0] = event.vector[0];
                    pParams.accelVector[1] = event.vector[1];
                    pParams.accelVector[2] = event.vector[2];
                    pParams.velocity[0] = event.velocity[0];
                    pParams.velocity[1] = event.velocity[1];
                    pParams.velocity[2] = event.velocity[2];
                    pParams.hasAcceleration = true;
                    pParams.lastPEUpdateTime = TimeKeeper.getGameTime();
                } else {
                    pParams.velocity[0] = event.velocity[0];
                    pParams.velocity[1] = event.velocity[1];
                    pParams.velocity[2] = event.velocity[2];
                    pParams.accelVector[0] += event.vector[0];
                    pParams.accelVector[1] += event.vector[1];
                    pParams.accelVector[2] += event.vector[2];
                    pParams.lastPEUpdateTime = TimeKeeper.getGameTime();
                    pParams.hasAcceleration = true;
                    if ((pParams.accelVector[0] == 0.0f) && (pParams.accelVector[1] == 0.0f) && (pParams.accelVector[2] == 0.0f)) {
                        // no acceleration left: hand the velocity over to the friction velocity
                        pParams.hasAcceleration = false;
                        pParams.fVelocity[0] += pParams.velocity[0];
                        pParams.fVelocity[1] += pParams.velocity[1];
                        pParams.fVelocity[2] += pParams.velocity[2];
                        pParams.velocity[0] = 0.0f;
                        pParams.velocity[1] = 0.0f;
                        pParams.velocity[2] = 0.0f;
                        emitWorldEvent(52, 0, entity);
                        if (animationEngine != null) animationEngine.setAnimation("IDLE", false, event.eventTime);
                        return true;
                    }
                }
                emitWorldEvent(50, 0, entity);
                // The animation follows the event's own direction: Z picks forward or backward
                // first, and X picks a side step only when the body has no Z velocity. A body that
                // is dead, or airborne with gravity on, keeps its animation.
                if (!entity.isAlive() || (!entity.isOnSurface() && pParams.enableGravity)) {
					emitWorldEvent(1, 2, entity);
                } else if (event.vector[2] > 0.0f) {
                    if (animationEngine != null) animationEngine.setAnimation("FORWARD", false, event.eventTime);
					emitWorldEvent(1, 2, entity);
                } else if (event.vector[2] < 0.0f) {
                    if (animationEngine != null) animationEngine.setAnimation("BACKWARD", false, event.eventTime);
					emitWorldEvent(1, 2, entity);
                } else if ((event.vector[0] < 0.0f) && (pParams.velocity[2] == 0.0f)) {
                    if (animationEngine != null) animationEngine.setAnimation("SIDE_RIGHT", false, event.eventTime);
					emitWorldEvent(1, 2, entity);
                } else if ((event.vector[0] > 0.0f) && (pParams.velocity[2] == 0.0f)) {
                    if (animationEngine != null) animationEngine.setAnimation("SIDE_LEFT", false, event.eventTime);
					emitWorldEvent(1, 2, entity);
                }
                pParams.isMoving = true;
                break;

            // Releasing an axis hands its velocity to fVelocity, which applyFriction decays on a
            // surface, instead of stopping at once; any friction velocity already on that axis is
            // replaced, not added to.
            case PhysicsEvent.RELEASE_X: // decelerate X
                pParams.fVelocity[0] = pParams.velocity[0];
                pParams.velocity[0] = 0.0f;
                break;

            case PhysicsEvent.RELEASE_Y: // decelerate Y
                pParams.fVelocity[1] = pParams.velocity[1];
                pParams.velocity[1] = 0.0f;
                break;

            case PhysicsEvent.RELEASE_Z: // decelerate Z
                pParams.fVelocity[2] = pParams.velocity[2];
                pParams.velocity[2] = 0.0f;
                break;

            // Takes the rotation from vector and moves to the event position, switching to the
            // event's cell first when it differs.
            case PhysicsEvent.UPDATE: // place at a new cell / position
                entity.setRotation(event.vector);
                moveEntityToCell(entity, entity.getPosition(posTemp), event.position, event.cellId);
                break;

            // Acts on the event's entity rather than the body being stepped; the event position is
            // only copied when that entity is still in the event's cell.
            case PhysicsEvent.FIXED_ROTATION: // fixed rotation
                e2.getRotation(rotationTemp);
                rotationTemp[0] += event.vector[0];
                rotationTemp[1] += event.vector[1];
                rotationTemp[2] += event.vector[2];
                e2.setRotation(rotationTemp);
                if (event.cellId == e2.getCellID()) {
                    setEntityPosition(e2, e2.getPosition(positionTemp), event.position);
                }
                break;

            case PhysicsEvent.STOP_MOVEMENT: // halt
                // Forcing isMoving makes the next step run, so applyFriction can settle the body
                // once everything reaches zero.
                pParams.isMoving = true; // this will make the body settle
                // With stopped set, velocity is copied into fVelocity so the body coasts down, and
                // acceleration is cleared while velocity itself is left; otherwise X and Z
                // velocity and friction are zeroed at once, Y is kept, and a body on a surface
                // returns false so update settles it immediately.
                if (event.stopped) {
                    pParams.fVelocity[0] = pParams.velocity[0];
                    pParams.fVelocity[1] = pParams.velocity[1];
                    pParams.fVelocity[2] = pParams.velocity[2];
                    pParams.accelVector[0] = 0.0f;
                    pParams.accelVector[1] = 0.0f;
                    pParams.accelVector[2] = 0.0f;

                } else {
                    pParams.velocity[0] = 0.0f;
                    pParams.velocity[2] = 0.0f;
                    pParams.fVelocity[0] = 0.0f;
                    pParams.fVelocity[2] = 0.0f;
                    pParams.accelVector[0] = 0.0f;
                    pParams.accelVector[1] = 0.0f;
                    pParams.accelVector[2] = 0.0f;
                    if (entity.isOnSurface()) {
                        pParams.isWallSliding = 0;
                        return false;
                    }
                }
                break;

            case PhysicsEvent.ANIM_STATE: // animation state
                entity.setAnimationState(event.animName, event.eventTime);
                // After a RUN or WALK state change, the direction commands are issued again from
                // the signs of the current velocity, so the move speed is resized from the new
                // animation; those calls go back through dispatchPhysicsEvent rather than changing
                // velocity here.
                if (event.animName.equals("RUN") || event.animName.equals("WALK")) {
                    if (pParams.velocity[2] > 0) {
                        moveForward(entity, true, event.eventTime);
                    } else if (pParams.velocity[2] < 0) {
                        moveBackward(entity, true, event.eventTime);
                    }

                    if (pParams.velocity[0] > 0) {
                        moveStraffe(entity, true, 100, event.eventTime);
                    } else if (pParams.velocity[0] < 0) {
                        moveStraffe(entity, true, 101, event.eventTime);
                    }
                }
                break;

            case PhysicsEvent.ANIM_SEQ: // animate
                try {
                    // Steps the body up to the current game time before the animation changes, so
                    // the steps up to now run under the old sequence; a NoFloorException drops the
                    // event and returns false.
                    updateEntityPhysics(entity, pParams, TimeKeeper.getGameTime());
                } catch (NoFloorException e) {
                    DebugLog.debugPrint("PE: OutOfLocale exception thrown in updateEntityWIthEvent[ANIM] for = " + entity.getEntityName());
                    return false;
                }
                entity.setAnimation(event.animName, event.loop, event.eventTime);
                break;

            case PhysicsEvent.STOP_ROTATION: // stop all rotation
                pParams.isRotating = false;
                pParams.peRot[0] = 0.0f;
                pParams.peRot[1] = 0.0f;
                pParams.peRot[2] = 0.0f;
                break;

            case PhysicsEvent.ANIM_RESET: // reset animation
                entity.resetAnimationEngine(event.eventTime);
                break;
            // Impulses go straight into fVelocity, so friction decays them once the body is on a
            // surface; the first impulse sets it, later ones add. The animation is chosen only for
            // an enabled event on a living body on a surface, and applyForce always sends enabled
            // false.
            case PhysicsEvent.IMPULSE_FORCE: // velocity
                if (pParams.lastPEUpdateTime == -1) {
                    pParams.fVelocity[0] = event.vector[0];
                    pParams.fVelocity[1] = event.vector[1];
                    pParams.fVelocity[2] = event.vector[2];
                    pParams.lastPEUpdateTime = TimeKeeper.getGameTime();
                } else {
                    pParams.fVelocity[0] += event.vector[0];
                    pParams.fVelocity[1] += event.vector[1];
                    pParams.fVelocity[2] += event.vector[2];
                    pParams.lastPEUpdateTime = TimeKeeper.getGameTime();
                }

                if (event.enabled && entity.isOnSurface() && entity.isAlive()) {
                    if ((pParams.velocity[2] + pParams.fVelocity[2]) > 0.0f) {
                        if (animationEngine != null) {
                            animationEngine.setAnimation("FORWARD", false, event.eventTime);
                        } else {
                            DebugLog.warn("PE: NO ANIMATION ENGINE");
                        }
						emitWorldEvent(1, 20, entity);
                    } else if ((pParams.velocity[2] + pParams.fVelocity[2]) < 0.0f) {
                        if (animationEngine != null) animationEngine.setAnimation("BACKWARD", false, event.eventTime);
						emitWorldEvent(1, 20, entity);
                    } else if ((event.vector[0] < 0.0f) && (pParams.velocity[2] == 0.0f)) {
                        if (animationEngine != null) animationEngine.setAnimation("SIDE_RIGHT", false, event.eventTime);
						emitWorldEvent(1, 20, entity);
                    } else if ((event.vector[0] > 0.0f) && (pParams.velocity[2] == 0.0f)) {
                        if (animationEngine != null) animationEngine.setAnimation("SIDE_LEFT", false, event.eventTime);
						emitWorldEvent(1, 20, entity);
                    }
                } else {
					emitWorldEvent(1, 20, entity);
                }
                pParams.isMoving = true;
                break;

            // Turns a move command into a velocity change sized from the animation's speed.
            // moveType 100 and 101 use the SIDE_LEFT speed on X (negated for 100), and 102 and 103
            // use the FORWARD speed on Z (negated for 103). The event's vector is overwritten in
            // place. Any other moveType leaves the vector as sent.
            case PhysicsEvent.IMPULSE_CONTINUOUS: // move
                // convert the move direction to a velocity vector from the animation speed
                switch (event.moveType) {
                    case 100:
                    case 101:
                        animationEngine.getAnimationVelocity("SIDE_LEFT", animVelocityTemp);
                        if (event.moveType == 100) animVelocityTemp[1] *= -1;

                        int tmp = (int) e2.getPhysicsParams().velocity[0];
                        // If the event entity already moves at exactly that speed, nothing changes
                        // and true is returned. Otherwise the current speed is subtracted, so
                        // adding the result lands on it: a Z velocity of 150 against a forward
                        // speed of 300 gives 150, and 150 + 150 = 300.
                        if (tmp != 0) {
                            if (tmp == animVelocityTemp[1]) {
                                return true;
                            } else {
                                animVelocityTemp[1] -= tmp;
                            }
                        }

                        event.vector[0] = animVelocityTemp[1];
                        event.vector[1] = 0.0f;
                        event.vector[2] = 0.0f;
                        break;

                    case 102:
                    case 103:
                        animationEngine.getAnimationVelocity("FORWARD", animVelocityTemp);
                        if (event.moveType == 103) animVelocityTemp[0] *= -1;
                        tmp = (int) e2.getPhysicsParams().velocity[2];
                        if (tmp != 0) {
                            if (tmp == animVelocityTemp[0]) {
                                return true;
                            } else {
                                animVelocityTemp[0] -= tmp;
                            }
                        }

                        event.vector[0] = 0.0f;
                        event.vector[1] = 0.0f;
                        event.vector[2] = animVelocityTemp[0];
                        break;
                    default:
                        break;
                }

                // first event
                if (pParams.lastPEUpdateTime == -1) {
                    pParams.velocity[0] = event.vector[0];
                    pParams.velocity[1] = event.vector[1];
                    pParams.velocity[2] = event.vector[2];
                    pParams.lastPEUpdateTime = TimeKeeper.getGameTime();
                } else { // update in motion
                    // Steps the body up to now first, so motion before this event uses the old
                    // velocity.
                    try {
                        updateEntityPhysics(entity, pParams, TimeKeeper.getGameTime());
                    } catch (NoFloorException e) {
                        DebugLog.debugPrint("PE: OutOfLocale exception thrown in updateEntityWIthEvent for = " + entity.getEntityName());
                        return false;
                    }
                    pParams.velocity[0] += event.vector[0];
                    // Y velocity is replaced on a surface but added to in the air, so a move
                    // command never cancels a fall in progress.
                    if (entity.isOnSurface()) {
                        pParams.velocity[1] = event.vector[1];
                    } else {
                        pParams.velocity[1] += event.vector[1];
                    }
                    pParams.velocity[2] += event.vector[2];
                    pParams.lastPEUpdateTime = TimeKeeper.getGameTime();
                    // adjust friction for force
                    if (pParams.fVelocity[0] != 0) pParams.fVelocity[0] -= event.vector[0];
                    if (pParams.fVelocity[2] != 0) pParams.fVelocity[2] -= event.vector[2];
                }

                // The animation changes only for an enabled command on a living body that is on a
                // surface or ignores gravity; the world event is emitted on every path.
                if (event.enabled && entity.isAlive() && (entity.isOnSurface() || !pParams.enableGravity)) {
                    if ((pParams.velocity[2] + pParams.fVelocity[2]) > 0.0f) {
                        if (animationEngine != null) {
                            animationEngine.setAnimation("FORWARD", false, event.eventTime);
                        } else {
                            DebugLog.warn("PE: NO ANIMATION ENGINE for " + entity.getEntityName());
                        }
						emitWorldEvent(1, 21, entity);
                    } else if ((pParams.velocity[2] + pParams.fVelocity[2]) < 0.0f) {
                        if (animationEngine != null) animationEngine.setAnimation("BACKWARD", false, event.eventTime);
						emitWorldEvent(1, 21, entity);
                    } else if ((pParams.velocity[0] < 0.0f) && (pParams.velocity[2] == 0.0f)) {
                        if (animationEngine != null) animationEngine.setAnimation("SIDE_RIGHT", false, event.eventTime);
						emitWorldEvent(1, 21, entity);
                    } else if ((pParams.velocity[0] > 0.0f) && (pParams.velocity[2] == 0.0f)) {
                        if (animationEngine != null) animationEngine.setAnimation("SIDE_LEFT", false, event.eventTime);
						emitWorldEvent(1, 21, entity);
                    }
                } else {
					emitWorldEvent(1, 21, entity);
                }
                pParams.isMoving = true;
                break;

            // The target rotation is stored and stepEntityMotion moves toward it. slerpStepSize is
            // slerpSpeed / 1000 rounded, at least 1, and a slerp move happens once every
            // slerpStepSize steps. For example slerpSpeed 2600 gives 3, so one move every third 20
            // ms step, and any value below 1500 gives 1.
            case PhysicsEvent.SLERP_ROTATION: // slerp rotation
                pParams.slerpRot[0] = event.vector[0];
                pParams.slerpRot[1] = event.vector[1];
                pParams.slerpRot[2] = event.vector[2];
                pParams.slerpSpeed = event.slerpSpeed;
                if (event.cellId == e2.getCellID()) {
                    setEntityPosition(e2, e2.getPosition(positionTemp), event.position);
                }
                pParams.isRotating = true;
                pParams.slerpCurrentCount = 0;
                pParams.slerpStepSize = Math.round(pParams.slerpSpeed / 1000.0f);
                if (pParams.slerpStepSize <= 0) pParams.slerpStepSize = 1;
                break;

			case PhysicsEvent.TURN: // turn
				// turn rate from -1 to 1, direction from moveType
				if (event.rotSpeed == 0.0f) {
                    pParams.peRot[1] = 0.0f;
                } else if (event.moveType == 100) {
                    pParams.peRot[1] = event.rotSpeed * MAX_STEER_RATE;
                } else {
                    pParams.peRot[1] = -1.0f * event.rotSpeed * MAX_STEER_RATE;
                }

				// Starts the physics clock on the first TURN, as for ROTATION, so the first step
				// has a base time.
				if (pParams.lastPEUpdateTime == -1) pParams.lastPEUpdateTime = TimeKeeper.getGameTime();

                if ((pParams.peRot[0] == 0.0f) && (pParams.peRot[1] == 0.0f) && (pParams.peRot[2] == 0.0f)) {
                    pParams.isRotating = false;
                    if (!pParams.isMoving) {
                        return false;
                    }
                } else {
                    pParams.isRotating = true;
                }

                syncEntityToMind(entity, false, pParams.lastPEUpdateTime);
                break;

            case PhysicsEvent.PHYSICS_PARAMS: // sync updates, no calculations
                // Copies a full snapshot from the event into the params and applies its position,
                // rotation, animation state and animation to the event's entity without stepping.
                event.getParams(pParams);
                e2.setPosition(pParams.pos);
                e2.setRotation(pParams.rot);
                e2.setAnimationState(pParams.animState, event.eventTime);
                e2.setAnimation(pParams.animation, false, event.eventTime);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * updates the entity in fixed time steps up to the passed time
     *
     * @param time
     */
    private final void updateEntityPhysics(Entity entity, PhysicsParams pParams, long time) throws NoFloorException {
        // Holds the body's moveLock through all the steps; setEntityPosition takes the same lock
        // again on this thread, which Java allows.
        synchronized (entity.getBody().moveLock) {
            // A body with no physics time yet only starts its clock at time and sets its speed
            // from fVelocity (divided by 100, as everywhere here, to give m/s); no step runs, so
            // motion begins on the next pass.
            if (pParams.lastPEUpdateTime == -1) { // first pass update
                if (entity.isMind()) DebugLog.warn("Oppss... entiyt is a MIND!");
                pParams.lastPEUpdateTime = time;
                entity.setCurrentSpeed((float) Math.sqrt(pParams.fVelocity[0] *
                                                         pParams.fVelocity[0] +
                                                         pParams.fVelocity[1] *
                                                         pParams.fVelocity[1] +
                                                         pParams.fVelocity[2] *
                                                         pParams.fVelocity[2]) /
                                       100.0f); // m/s
                return;
            }

            // A frozen body on a surface keeps its clock current, so the frozen interval is not
            // replayed as a burst of steps when it thaws.
            if (entity.isOnSurface() && entity.isFrozen()) {
                pParams.lastPEUpdateTime = time;
                return; // body frozen
            }

            // dump all movement / rotation if dead
            if (!entity.isAlive()) {
                // Commanded velocity moves into fVelocity so the body coasts to a stop under
                // friction; Y velocity is kept while airborne so a dead body still falls.
                pParams.fVelocity[0] += pParams.velocity[0];
                pParams.fVelocity[1] += pParams.velocity[1];
                pParams.fVelocity[2] += pParams.velocity[2];
                pParams.velocity[0] = 0.0f;
                if (entity.isOnSurface()) pParams.velocity[1] = 0.0f;
                pParams.velocity[2] = 0.0f;
                pParams.accelVector[0] = 0.0f;
                pParams.accelVector[1] = 0.0f;
                pParams.accelVector[2] = 0.0f;
                pParams.hasAcceleration = false;
                pParams.peRot[0] = 0.0f;
                pParams.peRot[1] = 0.0f;
                pParams.peRot[2] = 0.0f;
                pParams.fixedRotDelta[0] = 0.0f;
                pParams.fixedRotDelta[1] = 0.0f;
                pParams.fixedRotDelta[2] = 0.0f;
            }

            // send the deferred fixed rotation to the mind
            if (!Entity.isStandAlone && entity.hasMind() && (pParams.fixedRotDelta[1] != 0.0f) && ((time - pParams.lastFixedRotUpdate) > 0)) {
                PhysicsEvent fixedRotEvent = newPhysicsEvent(PhysicsEvent.FIXED_ROTATION);
                fixedRotEvent.vector[0] = pParams.fixedRotDelta[0];
                fixedRotEvent.vector[1] = pParams.fixedRotDelta[1];
                fixedRotEvent.vector[2] = pParams.fixedRotDelta[2];
                pParams.fixedRotDelta[0] = 0.0f;
                pParams.fixedRotDelta[1] = 0.0f;
                pParams.fixedRotDelta[2] = 0.0f;
                fixedRotEvent.cellId = entity.getCellID();
                entity.getPosition(fixedRotEvent.position);
                fixedRotEvent.enabled = false;
                fixedRotEvent.setEntity(entity);
                fixedRotEvent.eventTime = time;
                localeCore.dispatchEntityBodyEvent(entity, fixedRotEvent);
            }

            // Counts whole 20 ms steps since the last physics time. lastPEUpdateTime only advances
            // by whole steps, so the remainder carries over: 65 ms elapsed gives 3 steps and
            // leaves 5 ms for the next pass.
            int gameTimeDelta = ((int) (time - pParams.lastPEUpdateTime)) / TIME_STEP_MS; // number of timesteps to process

            for (int timeStepsRemaining = 0; timeStepsRemaining < gameTimeDelta; timeStepsRemaining++) {
                // clamp the friction velocity to 2000
                if (pParams.fVelocity[0] > 2000.0f) pParams.fVelocity[0] = 2000.0f;
                if (pParams.fVelocity[0] < -2000.0f) pParams.fVelocity[0] = -2000.0f;
                if (pParams.fVelocity[1] > 2000.0f) pParams.fVelocity[1] = 2000.0f;
                if (pParams.fVelocity[1] < -2000.0f) pParams.fVelocity[1] = -2000.0f;
                if (pParams.fVelocity[2] > 2000.0f) pParams.fVelocity[2] = 2000.0f;
                if (pParams.fVelocity[2] < -2000.0f) pParams.fVelocity[2] = -2000.0f;
                // Stops as soon as the body is off the moving list, so a body settled or removed
                // mid-pass takes no further steps.
                if (!isInMovingList(entity)) {
                    break;
                }
                stepEntityMotion(entity, pParams, TIME_STEP);
                // The loop treats a physics time of -1 as a settled body, whose params settleBody
                // has cleared, and stops stepping it.
                if ((pParams.lastPEUpdateTime == -1)) { // the entity has settled
                    break;
                }
                pParams.lastPEUpdateTime += TIME_STEP_MS;
            }
        }

        // On the mind side, a moving body emits this world event at most once per 250 ms of
        // physics time.
        if (localeCore.isMind() && ((pParams.lastPEUpdateTime - pParams.lastInMotionEventTime) > 250)) {
			emitWorldEvent(1, 15, entity);
            pParams.lastInMotionEventTime = pParams.lastPEUpdateTime;
        }
    }

    /**
     * Advances a non-sphere body by one fixed step of time seconds. It builds the step velocity,
     * adds vehicle and oil drift, applies rotation and slerp, then moves the body through
     * collision, sliding and floor following. It ends with friction, which may settle the body.
     */
    private final void stepEntityMotion(Entity entity, PhysicsParams pParams, float time) throws NoFloorException {
        // spheres have their own update
        if (entity.isCollisionType((byte) 2)) {
            spherePhysicsUpdate(entity, pParams, time);
            return;
        }

        float velocityX, velocityY, velocityZ, velocityVal;
        entity.getPosition(startPos);

        int floorHeight;                                                                                    // height from floor (when walking)

        // calculate the new velocity vector for this pass
        if (pParams.hasAcceleration) {
            pParams.velocity[2] += (pParams.accelVector[2] * time);
            velocityX = pParams.velocity[0];
            velocityY = pParams.velocity[1];
            velocityZ = pParams.velocity[2];
            if (entity.isOnSurface()) {
                velocityX += pParams.fVelocity[0];
                velocityY += pParams.fVelocity[1];
                velocityZ += pParams.fVelocity[2];
            }
            velocityVal = (float) Math.sqrt((velocityX * velocityX) + (velocityY * velocityY) + (velocityZ * velocityZ));
            // For a driven vehicle, rotDeviation is speed as a fraction of max speed, capped at 1,
            // and scales turning below: at half speed a vehicle turns at half its rate.
            if (pParams.isDriving && velocityVal > 0) {
                entity.setHoverFactor(0.2f);
                // turning changes with speed
                pParams.rotDeviation = velocityVal / (entity.getMaxVelocity() * 100);
                if (pParams.rotDeviation > 1) pParams.rotDeviation = 1.0f;
            }
            // Above max speed, the Z velocity is set to the cap with its sign kept and the total
            // is recomputed with the friction part; X and Y stay. With a max velocity of 5, the
            // cap is 500, so a Z velocity of 620 becomes 500.
            if (velocityVal > (entity.getMaxVelocity() * 100)) {
                velocityVal = entity.getMaxVelocity() * 100; // m/s
                emitWorldEvent(51, 0, entity);
                pParams.velocity[2] = (pParams.velocity[2] < 0) ? -velocityVal : velocityVal;
                velocityZ = pParams.velocity[2] + pParams.fVelocity[2];
                velocityVal = (float) Math.sqrt((velocityX * velocityX) + (velocityY * velocityY) + (velocityZ * velocityZ));
            }
        } else { // no accel vector, normal velocity
            velocityX = pParams.velocity[0];
            velocityY = pParams.velocity[1];
            velocityZ = pParams.velocity[2];
            if (entity.isOnSurface()) {
                velocityX += pParams.fVelocity[0];
                velocityY += pParams.fVelocity[1];
                velocityZ += pParams.fVelocity[2];
            }
            // Airborne, or without gravity, the horizontal speed is divided by 1.5, so a forward
            // speed of 300 covers 200 per second.
            if (!entity.isOnSurface() || !pParams.enableGravity) {
                velocityX /= 1.5f;
                velocityZ /= 1.5f;
            }
            velocityVal = (float) Math.sqrt((velocityX * velocityX) + (velocityY * velocityY) + (velocityZ * velocityZ));
        }

        entity.setCurrentSpeed(velocityVal / 100.0f); // m/s

        // moveDelta is in the entity's own frame, Z forward and X sideways; it is turned into
        // world space below.
        moveDelta[0] = velocityX * time;
        moveDelta[1] = velocityY * time;
        moveDelta[2] = velocityZ * time;
        // On oil the body drifts sideways at 450 per second scaled by rotDeviation, against its
        // turn direction, until game time reaches oilSlideEnd.
        if (pParams.isOilSliding) { // on oil slick
            if (pParams.peRot[1] > 0) moveDelta[0] -= (450 * time) * pParams.rotDeviation; // to the left
            else if (pParams.peRot[1] < 0) moveDelta[0] += (450 * time) * pParams.rotDeviation; // to the right
            if (TimeKeeper.getGameTime() >= pParams.oilSlideEnd) {
                pParams.isOilSliding = false;
            }
        }
        // A vehicle above 90% of its max speed turning faster than 45 degrees per second also
        // drifts sideways, at 250 per second scaled by rotDeviation.
        if (pParams.isDriving && pParams.rotDeviation > 0.9f && Math.abs(pParams.peRot[1]) > 45) {
            if (pParams.peRot[1] > 0) moveDelta[0] -= 250 * time * pParams.rotDeviation; // to the left
            else if (pParams.peRot[1] < 0) moveDelta[0] += 250 * time * pParams.rotDeviation; // to the right
        }
        Shader floorShader = entity.getFloorShader();
        // Surface parameter 12 on the floor shader only emits a world event and a debug line here;
        // the drift above comes from isOilSliding alone.
        if (floorShader != null && floorShader.getSurfaceParam(12)) {
            DebugLog.debugPrint("PhysicsEngine[updateEntityInMotion]: On some oil...");
            emitWorldEvent(53, 0, entity);
        }
        // rotationTemp2 is also used to turn moveVector below, so a turn made in this step already
        // applies to this step's move.
        entity.getRotation(rotationTemp2);
        if (pParams.isRotating) {
			if (!pParams.isDriving) {
                rotationTemp2[0] += pParams.peRot[0] * time;
                rotationTemp2[1] += pParams.peRot[1] * time;
                rotationTemp2[2] += pParams.peRot[2] * time;
			} else {
                // vehicles turn the other way when going backwards
				if ((pParams.velocity[2] + pParams.fVelocity[2]) >= 0) {
                    rotationTemp2[0] += pParams.peRot[0] * time * pParams.rotDeviation;
                    rotationTemp2[1] += pParams.peRot[1] * time * pParams.rotDeviation;
                    rotationTemp2[2] += pParams.peRot[2] * time * pParams.rotDeviation;
				} else {
                    rotationTemp2[0] -= pParams.peRot[0] * time * pParams.rotDeviation;
                    rotationTemp2[1] -= pParams.peRot[1] * time * pParams.rotDeviation;
                    rotationTemp2[2] -= pParams.peRot[2] * time * pParams.rotDeviation;
				}
            }
            entity.setRotation(rotationTemp2);
        }

        // Once every slerpStepSize steps the rotation moves 40% of the way toward slerpRot. When
        // the forward axes are within 1 degree, the rotation snaps to slerpRot, the slerp ends and
        // rotation stops.
        if (pParams.slerpSpeed != -1) { // quaternion spherical interpolation towards slerpRot
            pParams.slerpCurrentCount++;
            if (pParams.slerpStepSize == pParams.slerpCurrentCount) {
                pParams.slerpCurrentCount = 0;
                entity.isSlerpRotating(true);
                slerpAxis.set(0, 0, 1);
                slerpAxis.rotateByAngles(rotationTemp2);
                slerpStartQuat.setEulerAngles(rotationTemp2);
                slerpTarget.set(0, 0, 1);
                // slerpRot is normalized by turning a forward axis to it and reading the angles
                // back, so the end quaternion and the final snap use the same angles.
                slerpTarget.rotateByAngles(pParams.slerpRot);
                slerpTarget.toAngles(pParams.slerpRot);
                slerpEndQuat.setEulerAngles(pParams.slerpRot);
                if (slerpAxis.angleWith(slerpTarget) > 1) {
                    slerpResultQuat.slerp(slerpStartQuat, slerpEndQuat, 0.4f);
                    slerpResultQuat.transform(rotationTemp2);
                    entity.setRotation(rotationTemp2);
                } else {
                    entity.setRotation(pParams.slerpRot);
                    entity.isSlerpRotating(false);
                    pParams.slerpSpeed = -1;
                    pParams.isRotating = false;
                }
            }
        } else {
            entity.isSlerpRotating(false);
        }

        // break moveBlock skips the final floor follow and position update but still runs the
        // uncrouch and the friction at the end of the method.
        moveBlock:
        if (pParams.isMoving || entity.isOnEntity()) {
            // rotate the move vector into the entity's heading
			moveVector.set(moveDelta);
            // Pitch turns the move only for bodies without gravity, so walkers keep a level move
            // while others follow their pitch.
            if ((rotationTemp2[0] != 0) && !pParams.enableGravity) {
                moveVector.rotateX(rotationTemp2[0]);
            }
            moveVector.rotateY(rotationTemp2[1]);
            // hitNormal holds the world-space move delta from here on; findCollision's sweep fills
            // it and computeSlideVector reads it as the move direction.
            moveVector.toFloats(hitNormal);
            newPos[0] = startPos[0] + (hitNormal[0]);
            newPos[1] = startPos[1] + (hitNormal[1]);
            newPos[2] = startPos[2] + (hitNormal[2]);
            // A zero move still runs moveAlongFloor to keep the feet on the floor and apply
            // gravity. With gravity, friction may then settle the body. Without it, the body stops
            // once every velocity and acceleration component is zero, settling unless it still
            // rotates.
            if ((newPos[0] == startPos[0]) &&
                (newPos[1] == startPos[1]) &&
                (newPos[2] == startPos[2])) {
                try {
                    moveAlongFloor(entity, pParams, time, newPos);
                } catch (SlideBlockedException ble) {
                } // only making sure the feet are on the floor
                if (pParams.enableGravity) {
                    applyFriction(entity, pParams, time);
                } else {
                    if ((pParams.velocity[0] == 0) && (pParams.velocity[1] == 0) && (pParams.velocity[2] == 0) &&
                        (pParams.accelVector[0] == 0) && (pParams.accelVector[1] == 0) && (pParams.accelVector[2] == 0)) {
                        pParams.isMoving = false;
                        if (!pParams.isRotating) {
                            settleBody(entity, true, false);
                        } else {
                            syncEntityToMind(entity, false, pParams.lastPEUpdateTime);
                        }
                    }
                }
                return;
            }

            // A body whose skin is not ready is left in place for this step, without friction.
            if (entity.getSkin() != null && !entity.getSkin().isReady()) {
                DebugLog.debugPrint("PhysicsEngine: skin is not ready = " + entity.getEntityName());
                return;
            }
            // The floor offset at the target is taken out before the sweep and put back after, so
            // small steps are swept at floor level; offsets outside -stepHeight..0 count as 0.
            // With a step height of 30, a target 20 below the floor (offset -20) is swept 20
            // higher, while one 40 below is not adjusted.
            floorHeight = floorProbe.findFloorHeight(floorLocator, entity, newPos);
            if ((floorHeight < (-entity.getStepHeight())) || (floorHeight > 0)) floorHeight = 0;
            newPos[1] -= floorHeight;
            MotionEvent event = findCollision(entity, startPos, newPos);
            newPos[1] += floorHeight;
            switch (event.state) {
                // State -1 means findCollision did not set a state; the step's move is abandoned.
                case -1:
                    DebugLog.warn("PE: BUG in collision type creation");
                    break moveBlock;

                case 0: // no collision
                    break;

                // State 3 is a blocked move whose upward probe also hit: upward velocity is
                // cancelled and the old height kept, then it is handled like state 1.
                case 3:
                    if ((pParams.velocity[1] > 0) && pParams.enableGravity) pParams.velocity[1] = 0.0f;
                    newPos[1] = startPos[1]; // keep previous height
                    // falls through
                case 1:
                    newPos[1] -= floorHeight;
                    // handleCollision returns true when newPos should be applied, either as a
                    // slide target or as an airborne body's vertical move; on false the body is
                    // floor-followed where it stands.
                    if (handleCollision(entity, event, newPos, startPos)) {
                        newPos[1] += floorHeight;
                        try {
                            moveAlongFloor(entity, pParams, time, newPos);
                            setEntityPosition(entity, startPos, newPos);
                        } catch (SlideBlockedException ble) {
                        }
                    } else { // no slide possible, stay in place
                        newPos[1] += floorHeight;
                        try {
                            moveAlongFloor(entity, pParams, time, startPos);
                        } catch (SlideBlockedException ble) {
                        }
                    }
                    boolean doUnStick = false;
                    // isWallSliding counts consecutive blocked steps; only the first sends a plain
                    // collision event, while later ones send it with flag 128 added.
                    if (pParams.isWallSliding == 0) { // just hit the surface
                        sendCollisionEvent(entity, event);
                        if (pParams.isDriving) {
                            // a fast vehicle bounces back off the wall
                            if ((velocityVal / (entity.getMaxVelocity() * 100)) > 0.8f) {
                                doUnStick = true;
                                if ((Math.abs(pParams.fVelocity[2]) <= Math.abs(pParams.velocity[2]) || pParams.velocity[2] == 0) && ((pParams.fVelocity[2] * pParams.velocity[2] <= 0))) {
                                    if (pParams.hasAcceleration) {
                                        pParams.fVelocity[0] = -pParams.velocity[0] / 2;
                                        pParams.fVelocity[1] = -pParams.velocity[1] / 2;
                                        pParams.fVelocity[2] = -pParams.velocity[2] / 2;
                                    } else {
                                        pParams.fVelocity[0] = -pParams.fVelocity[0] / 3;
                                        pParams.fVelocity[1] = -pParams.fVelocity[1] / 3;
                                        pParams.fVelocity[2] = -pParams.fVelocity[2] / 3;
                                    }
                                }
                            }
                        }
                    } else { // still sliding
                        event.addFlags(128);
                        sendCollisionEvent(entity, event);
                    }
                    pParams.isWallSliding++;
                    // scale the velocity by the slide angle
                    if (pParams.isDriving && doUnStick) {
                        float mult = (float) Math.toDegrees(slideAngle) / 90;
                        pParams.velocity[0] = mult * pParams.velocity[0];
                        pParams.velocity[1] = mult * pParams.velocity[1];
                        pParams.velocity[2] = mult * pParams.velocity[2];
                    }
                    break moveBlock;

                // State 2 means only the upward probe hit; upward velocity and any rise are
                // cancelled while the horizontal move goes ahead.
                case 2:
                    if ((pParams.velocity[1] > 0) && pParams.enableGravity) pParams.velocity[1] = 0.0f;
                    if (newPos[1] > startPos[1]) newPos[1] = startPos[1];
                    try {
                        moveAlongFloor(entity, pParams, time, newPos);
                        sendCollisionEvent(entity, event);
                        setEntityPosition(entity, startPos, newPos);
                        pParams.isWallSliding = 0;
                        break moveBlock;
                    } catch (SlideBlockedException ble) {
                        break moveBlock;
                    }

                // State 4 is only produced for the trigger notification inside findCollision, so
                // reaching it here is logged and the move continues.
                case 4:
                    DebugLog.warn("PE: collision with a CD_NONE_WITH_NOTIFY. SHould not get this far!");
                    break;

                default:
                    break moveBlock;
            }

            // verify and move entity (step down, etc.)
            try {
                newPos[1] -= moveAlongFloor(entity, pParams, time, newPos);
				// A target more than 450 units from the current position is not applied in a
				// single step.
				if (distanceBetween(newPos, entity.getPosition(positionTemp)) < 450) setEntityPosition(entity, startPos, newPos);
            } catch (SlideBlockedException ble) {
            }

            // A free move ends any wall slide, so the next hit counts as a fresh one.
            pParams.isWallSliding = 0;
        }

		if (entity.hasMind()) {
			AnimationEngine animationEngine = entity.getAnimationEngine();
			// Entities with a mind get doUncrouch on every step.
			if (animationEngine != null) animationEngine.doUncrouch(TimeKeeper.getGameTime());
		}

        // Friction runs on every step, including after a collision, and may settle the body.
        applyFriction(entity, pParams, time);
    }

    /**
     * use this for spherical collisions
     *
     * @param pParams
     */
    private final void spherePhysicsUpdate(Entity entity, PhysicsParams pParams, float ttime) {
        Shader floorShader;
        entity.getPosition(startPos);
        // Cell gravity times 100 is the per-second change in Y velocity used both for falling and
        // for rolling on slopes.
        float gravity = localeCore.getCellList()[entity.getCellID()].gravity * 100;
        // Spheres move by fVelocity alone; commanded velocity and acceleration are not used here.
        float velX = pParams.fVelocity[0];
        float velY = pParams.fVelocity[1];
        float velZ = pParams.fVelocity[2];
        // A zero previous direction sample marks a fresh start, so the current one is seeded with
        // -1.
        if (pParams.prevSpeedChangeX == 0) pParams.curSpeedChangeX = -1;
        if (pParams.prevSpeedChangeZ == 0) pParams.curSpeedChangeZ = -1;
        moveDelta[0] = (velX * ttime);
        moveDelta[1] = (velY * ttime);
        moveDelta[2] = (velZ * ttime);
        newPos[0] = startPos[0] + (moveDelta[0]);
        newPos[1] = startPos[1] + (moveDelta[1]);
        newPos[2] = startPos[2] + (moveDelta[2]);
        // surfaceNormal holds the unit movement direction here, not a normal; it becomes the wall
        // normal only if a wall is hit.
        surfaceNormal[0] = newPos[0] - startPos[0]; // find the movement ray
        surfaceNormal[1] = newPos[1] - startPos[1];
        surfaceNormal[2] = newPos[2] - startPos[2];
        float len = (float) Math.sqrt((surfaceNormal[0] * surfaceNormal[0]) +
                                      (surfaceNormal[1] * surfaceNormal[1]) +
                                      (surfaceNormal[2] * surfaceNormal[2]));
        if (len != 0) {
            surfaceNormal[0] /= len;
            surfaceNormal[1] /= len;
            surfaceNormal[2] /= len;
        }

        float radius = entity.getSphereRadius();
        updateSphereRotation(entity, surfaceNormal, ttime);

        boolean touchingGround = false;
        float angleZ;
        float angleX;

        floorShader = entity.getFloorShader();

        // The floor ray runs from a radius above the old height down to 4 below the sphere's
        // bottom at the new position.
        probeStart[0] = newPos[0];
        probeStart[1] = startPos[1] + radius;
        probeStart[2] = newPos[2];
        probeEnd[0] = newPos[0];
        probeEnd[1] = newPos[1] - radius - 4;
        probeEnd[2] = newPos[2];

        // look for a floor
        if (collisionDetector.castRayFromEntity(probeResult, entity, probeStart, probeEnd, entity)) {
            MotionEvent event = (MotionEvent) EntityEventFactory.getEvent((short) 11);
            event.clearState();
            event.addFlags(8);
            event.velocity[0] = pParams.fVelocity[0];
            event.velocity[1] = pParams.fVelocity[1];
            event.velocity[2] = pParams.fVelocity[2];
            probeResult.getNormal(event.targetPosition);
            probeResult.getIntersection(event.startPosition);

            // Standing on an entity always notifies. On world geometry, the first contact keeps
            // 90% of the horizontal speed and later contacts carry flag 128. The world event is
            // sent only when landing from the air at a fall speed of 100 or more.
            if (probeResult.hasEntityName()) {
                event.flags = 64;
                event.hasEntityTarget = true;
                event.targetEntity = localeCore.getEntityByName(probeResult.getEntityName());
                sendCollisionEvent(entity, event);
                entity.setIsOnEntity(probeResult.getHitEntity());
            } else { // world collision
                entity.setIsOnEntity(null);
                if (pParams.isWallSliding != 0) {
                    event.flags = 128;
                } else {
                    pParams.fVelocity[0] *= SLIDE_DAMPING;
                    pParams.fVelocity[2] *= SLIDE_DAMPING;
                }
                pParams.isWallSliding = 1;
                event.hasEntityTarget = false;
                event.targetEntity = null;
                if (!entity.isOnSurface() && !(pParams.fVelocity[1] > -100)) sendCollisionEvent(entity, event);
            }
            touchingGround = true;
            entity.setIsOnSurface(true);

            // get the floor alignment
            probeResult.getIntersection(floorPoint);
            probeResult.getNormal(floorNormal);
            floorShader = probeResult.getShader();
            entity.setFloorShader(floorShader);
            // The sphere is set 3 units above its resting height on the floor, unless it falls at
            // 100 or faster, in which case it keeps its old height and the bounce below turns it
            // around.
            float distance = floorPoint[1] + radius + 3;
            newPos[1] = distance;
            if (pParams.fVelocity[1] <= -100) newPos[1] = startPos[1];

            // Angles between the floor normal and the X or Z axis on the side the motion points
            // to; 90 means the floor is flat along that axis.
            angleZ = angleWithZ(floorNormal, surfaceNormal);
            angleX = angleWithX(floorNormal, surfaceNormal);

            // accelX and accelZ start at 1.6, which slows the sphere on a slope, and become -0.5,
            // which speeds it up at a smaller rate, where the slope angle is 90 or less.
            pParams.accelZ = 1.6f;
            pParams.accelX = 1.6f;
            float elasticity = floorShader.getSurfaceParamFloat(10);
            float propElasticity = entity.getPropertyFloat("elasticity");
            // Vertical velocity reverses on contact; when the entity's elasticity property is not
            // exactly 1 it is also scaled by surface parameter 10 times that property, so 0.5 and
            // 0.8 turn a -400 fall into a 160 bounce.
            if (propElasticity != 1.0f) {
                pParams.fVelocity[1] *= -(elasticity * propElasticity); // bounce scaled by surface and property elasticity
            } else {
                pParams.fVelocity[1] *= -1.0f;
            }
            float friction = floorShader.getSurfaceParamFloat(11);
            // With a surface friction of 2 and a 20 ms step, frictionScale is 2 * 0.02 * 250 = 10
            // per step.
            float frictionScale = friction * ttime * 250.0f;

            // On a flat axis, friction pulls that velocity toward zero without crossing it,
            // weighted by how much of the motion runs along that axis.
            if (angleX > 89.5 && angleX < 90.5) { // flat in X: only friction slows it down
                if (pParams.fVelocity[0] != 0) {
                    if (pParams.fVelocity[0] > 0) {
                        pParams.fVelocity[0] -= (frictionScale * Math.abs(surfaceNormal[0]));
                        if (pParams.fVelocity[0] < 0) pParams.fVelocity[0] = 0;
                    } else {
                        pParams.fVelocity[0] += (frictionScale * Math.abs(surfaceNormal[0]));
                        if (pParams.fVelocity[0] > 0) pParams.fVelocity[0] = 0;
                    }
                }
            } else { // sloped, so roll
                if (angleX <= 90) pParams.accelX = -0.5f;
                // Records whether the slope sign flipped from the previous step; a previous 1 with
                // a current -1 marks a direction reversal, which damps the speed and can stop the
                // sphere below.
                if (pParams.accelX > 0) {
                    if (pParams.curSpeedChangeX == 1) {
                        pParams.prevSpeedChangeX = 1;
                        pParams.curSpeedChangeX = -1;
                    } else {
                        pParams.prevSpeedChangeX = pParams.curSpeedChangeX;
                    }
                } else {
                    if (pParams.curSpeedChangeX == -1) {
                        pParams.prevSpeedChangeX = -1;
                        pParams.curSpeedChangeX = 1;
                    } else {
                        pParams.prevSpeedChangeX = pParams.curSpeedChangeX;
                    }
                }
                // The slope term is gravity * |ttime * cos(angle)| * accel: with a gravity of 980,
                // an 80 degree angle and a 20 ms step, 980 * 0.02 * 0.174 * 1.6 is about 5.4 per
                // step.
                float mgAccelX = (float) (gravity * Math.abs(ttime * Math.cos(Math.toRadians(angleX)))) * pParams.accelX;
                if (pParams.fVelocity[0] > 0) {
                    pParams.fVelocity[0] -= mgAccelX;
                    // Only while slowing (positive accel) does a further twice-frictionScale
                    // apply; if that crosses zero, a small -0.5 reverse speed is left.
                    if ((pParams.accelX > 0) && ((frictionScale * 2) < pParams.fVelocity[0])) {
                        pParams.fVelocity[0] -= (frictionScale * 2);
                        if ((pParams.fVelocity[0] < 0)) pParams.fVelocity[0] = -0.5f;
                    }
                } else {
                    pParams.fVelocity[0] += mgAccelX;
                    if ((pParams.accelX > 0) && ((frictionScale * 2) > pParams.fVelocity[0])) {
                        pParams.fVelocity[0] += (frictionScale * 2);
                        if (pParams.fVelocity[0] > 0) pParams.fVelocity[0] = 0.5f;
                    }
                }
            }

            if (angleZ > 89.5 && angleZ < 90.5) { // flat in Z: only friction slows it down
                if (pParams.fVelocity[2] != 0) {
                    if (pParams.fVelocity[2] > 0) {
                        pParams.fVelocity[2] -= (frictionScale * Math.abs(surfaceNormal[2]));
                        if (pParams.fVelocity[2] < 0) pParams.fVelocity[2] = 0;
                    } else {
                        pParams.fVelocity[2] += (frictionScale * Math.abs(surfaceNormal[2]));
                        if (pParams.fVelocity[2] > 0) pParams.fVelocity[2] = 0;
                    }
                }
            } else {
                if (angleZ <= 90) pParams.accelZ = -0.5f;
                if (pParams.accelZ > 0) {
                    if (pParams.curSpeedChangeZ == 1) {
                        pParams.prevSpeedChangeZ = 1;
                        pParams.curSpeedChangeZ = -1;
                    } else {
                        pParams.prevSpeedChangeZ = pParams.curSpeedChangeZ;
                    }
                } else {
                    if (pParams.curSpeedChangeZ == -1) {
                        pParams.prevSpeedChangeZ = -1;
                        pParams.curSpeedChangeZ = 1;
                    } else {
                        pParams.prevSpeedChangeZ = pParams.curSpeedChangeZ;
                    }
                }
                float mgAccelZ = (float) (gravity * Math.abs(ttime * Math.cos(Math.toRadians(angleZ)))) * pParams.accelZ;
                if (pParams.fVelocity[2] > 0) {
                    pParams.fVelocity[2] -= mgAccelZ;
                    if ((pParams.accelZ > 0) && ((frictionScale * 2) < pParams.fVelocity[2])) {
                        pParams.fVelocity[2] -= (frictionScale * 2);
                        if ((pParams.fVelocity[2] < 0)) pParams.fVelocity[2] = -0.5f;
                    }
                } else {
                    pParams.fVelocity[2] += mgAccelZ;
                    if ((pParams.accelZ > 0) && ((frictionScale * 2) > pParams.fVelocity[2])) {
                        pParams.fVelocity[2] += (frictionScale * 2);
                        if (pParams.fVelocity[2] > 0) pParams.fVelocity[2] = 0.5f;
                    }
                }
            }

            // A vertical speed between -50 and 50 becomes 0, so small bounces end.
            if (pParams.fVelocity[1] > -50 && pParams.fVelocity[1] < 50) pParams.fVelocity[1] = 0; // clamp small Y bounces

            // a friction above 100 freezes the sphere
            if (floorShader.getSurfaceParamFloat(11) > 100) {
                setEntityPosition(entity, startPos, newPos);
                pParams.isMoving = false;
                pParams.reset();
                settleBody(entity, true, true);
                entity.setCurrentSpeed(0);
                return;
            }

            // damp out direction reversals
            if (pParams.prevSpeedChangeX == 1 && pParams.curSpeedChangeX == -1) {
                pParams.fVelocity[0] /= 1.5f;
            }
            if (pParams.prevSpeedChangeZ == 1 && pParams.curSpeedChangeZ == -1) {
                pParams.fVelocity[2] /= 1.5f;
            }
            // Stops the sphere when each horizontal axis is within 15, vertical speed is zero, and
            // either the floor is flat on both axes or a direction reversal was just seen.
            if ((pParams.fVelocity[0] >= -15 && pParams.fVelocity[0] <= 15) && (pParams.fVelocity[1] == 0) && (pParams.fVelocity[2] >= -15 && pParams.fVelocity[2] <= 15) &&
                (((angleZ >= 89.5 && angleZ <= 90.5) && (angleX >= 89.5 && angleX <= 90.5))
                 || (pParams.prevSpeedChangeX == 1 && pParams.curSpeedChangeX == -1)
                 || (pParams.prevSpeedChangeZ == 1 && pParams.curSpeedChangeZ == -1))) {
                // nearly stopped, stop it
                if (pParams.isMoving) {
                    pParams.isMoving = false;
                    settleBody(entity, true, true);
                }
                entity.setCurrentSpeed(0);
                return;
            }
            // Zeroing Y leaves only the horizontal direction in surfaceNormal.
            surfaceNormal[1] = 0;
        }

        // get a floor if there wasn't one
        if (!touchingGround) {
            // Airborne, a ray down to 200 below finds the floor shader for the low wall probe;
            // without a hit the shader is null.
            probeStart[0] = newPos[0];
            probeStart[1] = newPos[1] + (radius * 1.5f);
            probeStart[2] = newPos[2];
            probeEnd[0] = newPos[0];
            probeEnd[1] = newPos[1] - 200;
            probeEnd[2] = newPos[2];

            if (collisionDetector.castRayFromEntity(probeResult, entity, probeStart, probeEnd, entity)) {
                floorShader = probeResult.getShader();
                entity.setFloorShader(floorShader);
            } else {
                floorShader = null;
            }
            entity.setIsOnSurface(false); // falling
            pParams.isWallSliding = 0;
        }

        // raycast up to make sure we didn't jump up through anything
        probeEnd[0] = newPos[0];
        probeEnd[1] = newPos[1] + radius + 3;
        probeEnd[2] = newPos[2];

        // A hit above reverses vertical velocity and keeps the old height, so the sphere cannot
        // pass up through a ceiling.
        if (collisionDetector.castRayFromEntity(probeResult, entity, newPos, probeEnd, entity)) {
            pParams.fVelocity[1] *= -1;
            newPos[1] = startPos[1];
        }

        // probe for walls: forward, then left and right
        boolean wallCollision = false;
        // The forward wall ray runs 1.1 radii horizontally in the move direction from the old
        // position; the side rays start two thirds of a radius off to each side and end a full
        // radius off.
        slideDir[0] = newPos[0] - startPos[0];
        slideDir[1] = 0;
        slideDir[2] = newPos[2] - startPos[2];
        sphereRotator.set(slideDir);
        sphereRotator.normalize();
        sphereRotator.setLength(radius * 1.1f);
        sphereRotator.toFloats(slideDir);
        probeStart[0] = startPos[0];
        probeStart[1] = startPos[1];
        probeStart[2] = startPos[2];
        probeEnd[0] = startPos[0] + slideDir[0];
        probeEnd[1] = startPos[1] + slideDir[1];
        probeEnd[2] = startPos[2] + slideDir[2];

        // Airborne over a floor with friction above 100, or over no floor, the probes run 6 plus a
        // radius lower, at the sphere's bottom.
        if (!touchingGround) { // probe lower when in the air
            if (floorShader != null) {
                if (floorShader.getSurfaceParamFloat(11) > 100) {
                    probeStart[1] -= 6 + radius;
                    probeEnd[1] = probeStart[1];
                }
            } else {
                probeStart[1] -= 6 + radius;
                probeEnd[1] = probeStart[1];
            }
        }

        // probe forward
        if (collisionDetector.castRayFromEntity(probeResult, entity, probeStart, probeEnd, entity)) {
            wallCollision = true;
        }
        // left side
        if (!wallCollision) {
            crossNormalized(slideDir, UP_VECTOR, sideDir);

            sideStartTemp[0] = probeStart[0] + (sideDir[0] * radius) / 1.5f;
            sideStartTemp[1] = probeStart[1] + (sideDir[1] * radius) / 1.5f;
            sideStartTemp[2] = probeStart[2] + (sideDir[2] * radius) / 1.5f;

            sideEndTemp[0] = probeEnd[0] + (sideDir[0] * radius);
            sideEndTemp[1] = probeEnd[1] + (sideDir[1] * radius);
            sideEndTemp[2] = probeEnd[2] + (sideDir[2] * radius);
            if (collisionDetector.castRayFromEntity(probeResult, entity, sideStartTemp, sideEndTemp, entity)) {
                wallCollision = true;
            }
        }

        // right side
        if (!wallCollision) {
            sideStartTemp[0] = probeStart[0] - (sideDir[0] * radius) / 1.5f;
            sideStartTemp[1] = probeStart[1] - (sideDir[1] * radius) / 1.5f;
            sideStartTemp[2] = probeStart[2] - (sideDir[2] * radius) / 1.5f;

            sideEndTemp[0] = probeEnd[0] - (sideDir[0] * radius);
            sideEndTemp[1] = probeEnd[1] - (sideDir[1] * radius);
            sideEndTemp[2] = probeEnd[2] - (sideDir[2] * radius);

            if (collisionDetector.castRayFromEntity(probeResult, entity, sideStartTemp, sideEndTemp, entity)) {
                wallCollision = true;
            }
        }

        // On a wall hit the sphere stays at its start position for this step; only its velocity is
        // reflected and damped, the collision is sent, and too many bounces near one point settle
        // it.
        if (wallCollision) {
            pParams.collisionCounter++;
            MotionEvent event = (MotionEvent) EntityEventFactory.getEvent((short) 11);
            event.clearState();
            event.velocity[0] = pParams.fVelocity[0];
            event.velocity[1] = pParams.fVelocity[1];
            event.velocity[2] = pParams.fVelocity[2];
            event.state = 1;
            probeResult.getNormal(event.targetPosition);
            probeResult.getIntersection(event.startPosition);

            // check for bouncing around the same point
            if (isNear(pParams.lastCollisionPoint, event.startPosition)) {
                pParams.collisionCounter++;
            } else {
                pParams.collisionCounter--;
                if (pParams.collisionCounter < 0) pParams.collisionCounter = 0;
            }
            // reflect vector from bouncing surface
            probeResult.getNormal(surfaceNormal);
            reflectVector(pParams.fVelocity, surfaceNormal);
            pParams.fVelocity[0] *= WALL_BOUNCE_DAMPING;
            pParams.fVelocity[1] *= WALL_BOUNCE_DAMPING;
            pParams.fVelocity[2] *= WALL_BOUNCE_DAMPING;
            if (probeResult.hasEntityName()) {
                event.hasEntityTarget = true;
                event.targetEntity = localeCore.getEntityByName(probeResult.getEntityName());
            }
            sendCollisionEvent(entity, event);
            if (pParams.collisionCounter > MAX_COLLISION_BOUNCES) {
                DebugLog.debugPrint("PE[spherePhysicsUpdate]: bounce count exceded");
                if (pParams.isMoving) {
                    pParams.isMoving = false;
                    settleBody(entity, true, true);
                    pParams.clear();
                }
            }
            entity.setCurrentSpeed((float) Math.sqrt(pParams.fVelocity[0] *
                                                     pParams.fVelocity[0] +
                                                     pParams.fVelocity[1] *
                                                     pParams.fVelocity[1] +
                                                     pParams.fVelocity[2] *
                                                     pParams.fVelocity[2]) /
                                   100.0f); // m/s
            return;
        } else { // no collision
            // Gravity is added after a floor contact too: with a gravity of 980 a 20 ms step adds
            // -19.6, which the next floor contact reverses and the under-50 clamp zeroes.
            setEntityPosition(entity, startPos, newPos);
            // apply gravity
            pParams.fVelocity[1] = pParams.fVelocity[1] + (-gravity * ttime);
            entity.setCurrentSpeed((float) Math.sqrt(pParams.fVelocity[0] * pParams.fVelocity[0] +
                                                     pParams.fVelocity[1] * pParams.fVelocity[1] +
                                                     pParams.fVelocity[2] * pParams.fVelocity[2]) /
                                   100.0f); // m/s
        }
    }

    /**
     * Angle between vector and the Z axis, using +Z or -Z to match the sign of normal's Z, so 90
     * means vector has no Z part; spherePhysicsUpdate passes the floor normal as vector and the
     * motion direction as normal.
     */
    private final float angleWithZ(float[] vector, float[] normal) {
        vecTemp.set(vector);
        if (normal[2] > 0) reflector.set(0, 0, 1);
        else reflector.set(0, 0, -1);
        return (vecTemp.angleWith(reflector));
    }

    /**
     * Same as angleWithX's Z counterpart, for the X axis: picks +X or -X from the sign of normal's
     * X.
     */
    private final float angleWithX(float[] vector, float[] normal) {
        vecTemp.set(vector);
        if (normal[0] > 0) reflector.set(1, 0, 0);
        else reflector.set(-1, 0, 0);
        return (vecTemp.angleWith(reflector));
    }

    /**
     * spins the sphere by its ground speed and turns it to face the movement direction
     */
    private final void updateSphereRotation(Entity entity, float[] surfaceNormal, float ttime) {
        // spinAngle is ground speed * ttime * 2π: 100 per second over a 20 ms step adds about 12.6
        // to the X rotation.
        PhysicsParams pParams = entity.getPhysicsParams();
        float physicsSpeed = (float) Math.sqrt(pParams.fVelocity[0] * pParams.fVelocity[0] +
                                               pParams.fVelocity[2] * pParams.fVelocity[2]); // speed along the ground
        float spinAngle = physicsSpeed * ttime * 3.1415927f * 2;
        upAxis[0] = 0;
        upAxis[1] = 0;
        upAxis[2] = 1;

        // No motion gives no direction, so the rotation is left unchanged.
        if ((surfaceNormal[0] == 0) && (surfaceNormal[1] == 0) && (surfaceNormal[2] == 0)) {
            return;
        }
        rotNormal[0] = surfaceNormal[0];
        rotNormal[1] = 0;
        rotNormal[2] = surfaceNormal[2];

        reflector.set(rotNormal);
        vecTemp.set(upAxis);
        // Yaw is the angle between the horizontal motion and +Z; the Y sign of the cross product
        // with +Z decides left or right.
        float yawAngle = reflector.angleWith(vecTemp);
        if (Float.isNaN(yawAngle)) {
            DebugLog.debugPrint("PhysicsEngine[updateSphereRotation]: angleWith returned a NaN");
            return;
        }
        crossNormalized(rotNormal, upAxis, crossTemp); // left or right

        // upAxis is reused here to hold the entity's rotation, which is written back with the spin
        // added, the new yaw and zero roll.
        entity.getRotation(upAxis);
        upAxis[0] += spinAngle;
        if (crossTemp[1] > 0) upAxis[1] = -yawAngle;
        else upAxis[1] = yawAngle;
        upAxis[2] = 0;

        entity.setRotation(upAxis);
    }

    /**
     * find a collision using expected movement (start + vector)
     *
     * @param start
     * @param expect
     * @return MotionEvent containing the collision (event.state == 0 means no collision)
     */
    private final MotionEvent findCollision(Entity entity, float[] start, float[] expect) {
        MotionEvent event = (MotionEvent) EntityEventFactory.getEvent((short) 11);
        event.clearState();
        // -1 marks a state that has not been set yet; both branches below set one.
        event.state = -1;
        float[] normal = hitNormal;

        // canMove returning true means the swept radius hits something; the hit normal goes into
        // targetPosition and the hit point into startPosition.
        if (collisionDetector.canMove(probeResult, entity, entity.getRadius(), start, expect, normal)) {
            probeResult.getNormal(event.targetPosition);
            probeResult.getIntersection(event.startPosition);

            if (probeResult.hasEntityName()) {
                // With entity collision switched off, an entity hit is ignored unless flagged. An
                // unflagged hit returns before the switch is turned back on below, so it stays off
                // while the entity passes through.
                if (!entity.useEntityCollision()) {
                    // entity collision disabled
                    if (!probeResult.isFlagged()) {
                        event.state = 0;
                        return event;
                    } else {
                        event.state = 1;
                    }
                } else {
                    event.hasEntityTarget = true;
                    event.targetEntity = localeCore.getEntityByName(probeResult.getEntityName());
                    event.state = 1;
                }
            } else {
                event.state = 1;
            }
        } else {
            event.state = 0;
        }
        // getLastEntity reports an entity the sweep touched; a state 4 event with flag 16 goes out
        // whether or not the move was blocked.
        if (probeResult.getLastEntity() != null) {
            MotionEvent entityEvent = (MotionEvent) EntityEventFactory.getEvent((short) 11);
            entityEvent.clearState();
            entityEvent.state = 4;
            entityEvent.hasEntityTarget = true;
            entityEvent.targetEntity = probeResult.getLastEntity();
            entityEvent.addFlags(16);
            sendCollisionEvent(entity, entityEvent); // notify even though nothing was hit (trigger)
        }
        if (event.state == 1) {
            float dx = event.startPosition[0] - start[0];
            float dy = event.startPosition[1] - start[1];
            float dz = event.startPosition[2] - start[2];
            float mrvl = (float) Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
        }

        // A call that ends without an entity target turns entity collision back on.
        if (!event.hasEntityTarget && !entity.useEntityCollision()) entity.setEntityCollision(true);
        // The upward probe runs from the old height at the target X and Z to half height plus 7
        // above the target, or radius plus 7 when the radius is larger; a hit turns state 1 into 3
        // and 0 into 2.
        int halfHeight = entity.getHalfHeight() + 7;
        if (entity.getHalfHeight() < entity.getRadius()) halfHeight = entity.getRadius() + 7;
        gravProbeStart[0] = expect[0];
        gravProbeStart[1] = start[1];
        gravProbeStart[2] = expect[2];
        gravProbeEnd[0] = expect[0];
        gravProbeEnd[1] = expect[1] + halfHeight;
        gravProbeEnd[2] = expect[2];
        // probe upwards at the new position
        if (collisionDetector.castRayFromEntity(probeResult, entity, gravProbeStart, gravProbeEnd, entity)) {
            if (event.state == 1) event.state = 3;
            else event.state = 2;
            event.hasEntityTarget = probeResult.hasEntityName();
            if (event.hasEntityTarget)
                event.targetEntity = localeCore.getEntityByName(probeResult.getEntityName());
        }
        return event;
    }

    /**
     * moves the entity along the floor (steps up and down, falling off ledges, etc.)
     *
     * @param entity
     * @param pParams
     * @param time
     * @param pos     (may be adjusted and passed back)
     * @return the height the position was moved by to put it on the floor
     * @throws NoFloorException
     */
    private final int moveAlongFloor(Entity entity, PhysicsParams pParams, float time, float[] pos) throws NoFloorException, SlideBlockedException {
        // The Y velocity before this step is kept, so landing damage and the landing event use the
        // speed the body had before gravity or landing changed it.
        float velY = pParams.velocity[1];
        int floorHeightDelta = 0;
        AnimationEngine animationEngine = entity.getAnimationEngine();
		int floorHeight = floorProbe.findFloorHeight(floorLocator, entity, pos);
        boolean doNotify = true;
        // track the entity this one is standing on
        if (floorLocator.hasEntityName()) {
            if (!entity.isOnEntity()) {
                if (entity.isOnSurface()) {
                    entity.setIsOnEntity(floorLocator.getHitEntity());
                }
            } else {
                if (entity.getOnEntity().getEntityID() == floorLocator.getHitEntity().getEntityID()) {
                    doNotify = false; // still on the same entity
                } else {
                    entity.setIsOnEntity(floorLocator.getHitEntity());
                }
            }
        } else {
            entity.setIsOnEntity(null);
            entity.getPhysicsParams().isMoving = true;
        }

        if (doNotify) {
            // When the floor probe reports a last entity, that entity receives a flag 64 event
            // targeting this body.
            if (floorLocator.getLastEntity() != null) {
                MotionEvent evt = (MotionEvent) EntityEventFactory.getEvent((short) 11);
                evt.targetEntity = entity;
                evt.flags = 64;
                evt.hasEntityTarget = true;
                evt.velocity[0] = pParams.velocity[0];
                evt.velocity[1] = pParams.velocity[1];
                evt.velocity[2] = pParams.velocity[2];
                floorLocator.getLastEntity().processEntityEvent(evt);
            }
        }
        floorLocator.getNormal(entity.floorNormal);
        entity.setFloorShader(floorLocator.getShader());

        // no floor, fell off the edge of the world
        if ((floorHeight == 10000) && (!localeCore.isPointInLocale(pos))) {
            System.out.println("PE: entity out of locale = " + entity.getEntityName() + "  [ " + pos[0] + ", " + pos[1] + ", " + pos[2] + " ]");
            throw new NoFloorException(this, "No floor");
        }

        // above the floor
        if (floorHeight > 0) {
            // Positive height means above the floor. More than 20 above, or rising, the body is
            // airborne: with gravity it leaves the surface and Y velocity drops by 100 times the
            // cell gravity per second, capped at -5000, so a gravity of 9.8 gives -19.6 per 20 ms
            // step.
            if ((floorHeight > 20) || !(pParams.velocity[1] <= 0)) {
                // in the air: apply gravity
                int previousFloorHeight = entity.getFloorHeight();
                entity.setFloorHeight(floorHeight);
                if (pParams.enableGravity) {
                    entity.setIsOnSurface(false);
                    // A fall already faster than 1000 over an unchanged floor height skips the
                    // gravity change for this step.
                    if (pParams.velocity[1] < -1000 && previousFloorHeight == floorHeight) {
                        return floorHeightDelta;
                    }
                    float cellGravity = localeCore.getCellList()[entity.getCellID()].gravity;
                    pParams.velocity[1] = pParams.velocity[1] + -cellGravity * 100.0f * time;
                    if (pParams.velocity[1] < -5000) pParams.velocity[1] = -5000;
                }
                return floorHeightDelta;
            }
            // Between 1 and 20 above the floor and not rising, a gravity body snaps down onto the
            // floor and its Y velocity is zeroed.
            if (pParams.enableGravity) {
                pos[1] -= (float) floorHeight;
				floorHeightDelta = floorHeight;
                floorHeight = 0;
                pParams.velocity[1] = 0;
            }
        }

        // below the floor: see if we can step up
        if ((floorHeight > -100) && (floorHeight < 0)) {
            gravProbeStart[0] = pos[0];
            gravProbeStart[1] = pos[1];
            gravProbeStart[2] = pos[2];
            gravProbeEnd[0] = pos[0];
            gravProbeEnd[1] = pos[1] - floorHeight + entity.getHalfHeight() + 7.0f;
            gravProbeEnd[2] = pos[2];
            if (!collisionDetector.castRayFromEntity(probeResult, entity, gravProbeStart, gravProbeEnd, entity)) {
                pos[1] -= (float) floorHeight;
				floorHeightDelta = floorHeight;
                floorHeight = 0;
            } else if (probeResult.hasEntityName() && floorLocator.hasEntityName()) {
                // stepping up onto the entity that is also the floor
                if (floorLocator.getEid() == probeResult.getEid()) {
                    pos[1] -= (float) floorHeight;
                    floorHeightDelta = floorHeight;
                    floorHeight = 0;
                }
            } else if (floorHeight < -10 || floorHeight > 10) {
                throw new SlideBlockedException(this, "Can't move up");
            }
        }
        entity.setFloorHeight(floorHeight);
        // Only gravity bodies that were airborne land here: they take the surface, pick a move
        // animation from their velocity, take fall damage on the mind side and send a landing
        // collision.
        if (!entity.isOnSurface() && pParams.enableGravity) {
            // just landed
            entity.setIsOnSurface(true);
            if (floorLocator.hasEntityName())
                entity.setIsOnEntity(floorLocator.getHitEntity());
            if (entity.isAlive()) {
                if ((pParams.velocity[2] > 0) || (pParams.fVelocity[2] != 0))
                {
                    if (animationEngine != null) animationEngine.setAnimation("FORWARD", false, TimeKeeper.getGameTime());
                } else if (pParams.velocity[2] < 0) {
                    if (animationEngine != null)
                        animationEngine.setAnimation("BACKWARD", false, TimeKeeper.getGameTime());
                } else if (pParams.velocity[0] < 0) {
                    if (animationEngine != null)
                        animationEngine.setAnimation("SIDE_RIGHT", false, TimeKeeper.getGameTime());
                } else if (pParams.velocity[0] > 0) {
                    if (animationEngine != null)
                        animationEngine.setAnimation("SIDE_LEFT", false, TimeKeeper.getGameTime());
                } else if (entity.isType(5) && animationEngine != null) {
                    animationEngine.setAnimation("IDLE", false, TimeKeeper.getGameTime());
                }
            }

            // fall damage
            if (localeCore.isMind() && pParams.enableGravity) {
                // Uses the Y velocity from before the landing: -1500 is 15 m/s, so with the
                // defaults (15 - 9) * 10 = 60 damage.
                float fallSpeed = Math.abs(velY / 100); // m/s
                if ((fallSpeed - maxFallSpeed) > 0) {
                    int damage = (int) ((fallSpeed - maxFallSpeed) * baseFallDamage);
                    localeCore.doDamage(entity, damage, entity, 5);
                }
            }

            if (doNotify) {
                floorLocator.getNormal(normalTemp);
                MotionEvent event = (MotionEvent) EntityEventFactory.getEvent((short) 11);
                event.state = 1;
                event.setTargetPoint(normalTemp);
                event.addFlags(8);
                floorLocator.getIntersection(event.startPosition);
                event.velocity[0] = pParams.velocity[0];
                event.velocity[1] = velY;
                event.velocity[2] = pParams.velocity[2];
                sendCollisionEvent(entity, event);
            }
        }

        // A grounded gravity body has both Y velocities zeroed, so no vertical speed builds up
        // while walking.
        if (pParams.enableGravity && entity.isOnSurface()) {
            pParams.velocity[1] = 0;
            pParams.fVelocity[1] = 0;
        }

        if (doNotify) {
            // The entity being stood on gets a flag 64 event with this body as target and the
            // pre-landing Y velocity.
            if (floorLocator.hasEntityName()) {
                // notify the entity being stood on
                MotionEvent evt = (MotionEvent) EntityEventFactory.getEvent((short) 11);
                evt.targetEntity = entity;
                evt.flags = 64;
                evt.hasEntityTarget = true;
                evt.velocity[0] = pParams.velocity[0];
                evt.velocity[1] = velY;
                evt.velocity[2] = pParams.velocity[2];
                localeCore.getEntity(floorLocator.getEid()).processEntityEvent(evt);
            }
        }
        return floorHeightDelta;
    }

    private final boolean handleCollision(Entity entity, MotionEvent collisionEvent, float[] newPos, float[] startpos) {
        // Entities of type 4096 are pushed out along the collision normal by an impulse of 100
        // times it, queued through applyForce, and do not slide; all others go through
        // resolveWallCollision.
        if (entity.isType(4096)) { // pushed back off the surface instead of sliding
            forceVec[0] = 100 * collisionEvent.targetPosition[0];
            forceVec[1] = 100 * collisionEvent.targetPosition[1];
            forceVec[2] = 100 * collisionEvent.targetPosition[2];
            applyForce(entity, forceVec, PhysicsEvent.IMPULSE_FORCE, false, TimeKeeper.getGameTime());
            return false;
        }
        return resolveWallCollision(entity, collisionEvent, newPos, startpos);
    }

    /**
     * computes a slide along the collision surface and checks that the slide is not blocked
     *
     * @param entity
     * @param collisionEvent
     * @param newPos
     * @param startpos
     * @return
     */
    private final boolean resolveWallCollision(Entity entity, MotionEvent collisionEvent, float[] newPos, float[] startpos) {

        // computeSlideVector returning false means no slide is possible, so the horizontal move is
        // undone.
        if (!computeSlideVector(entity, collisionEvent.targetPosition, collisionEvent.startPosition, hitNormal, newPos, startpos)) {
            return acceptMove(entity, newPos, startpos);
        }

        // the slide is blocked: look for the wall to the sides and try again
        slideDir[0] = newPos[0] - startpos[0];
        slideDir[1] = 0;
        slideDir[2] = newPos[2] - startpos[2];
        // canMove true means the slide path is also blocked. Rays two radii to each side look for
        // the wall; if neither hits, two more rays from those side points run 3 radii along the
        // hit normal (over 0.9 of its horizontal length), and if they miss as well the move is
        // undone.
        if (collisionDetector.canMove(probeResult, entity, entity.getRadius(), startpos, newPos, tempVec1)) {
            crossNormalized(slideDir, UP_VECTOR, sideDir);
            tempVec3[0] = startpos[0] + (sideDir[0] * entity.getRadius() * 2);
            tempVec3[1] = startpos[1] + (sideDir[1] * entity.getRadius() * 2);
            tempVec3[2] = startpos[2] + (sideDir[2] * entity.getRadius() * 2);
            if (!collisionDetector.castRayFromEntity(wallLocator, entity, startpos, tempVec3, entity)) {
                tempVec3[0] = startpos[0] - (sideDir[0] * entity.getRadius() * 2);
                tempVec3[1] = startpos[1] - (sideDir[1] * entity.getRadius() * 2);
                tempVec3[2] = startpos[2] - (sideDir[2] * entity.getRadius() * 2);
                if (!collisionDetector.castRayFromEntity(wallLocator, entity, startpos, tempVec3, entity)) {
                    float divisor;
                    divisor = (float) Math.sqrt(hitNormal[0] * hitNormal[0] + hitNormal[2] * hitNormal[2]);
                    divisor *= SLIDE_DAMPING;
                    slideDir[0] = hitNormal[0] / divisor;
                    slideDir[1] = hitNormal[1] / divisor;
                    slideDir[2] = hitNormal[2] / divisor;

                    tempVec2[0] = startpos[0] - (sideDir[0] * entity.getRadius() * 2);
                    tempVec2[1] = startpos[1] - (sideDir[1] * entity.getRadius() * 2);
                    tempVec2[2] = startpos[2] - (sideDir[2] * entity.getRadius() * 2);
                    tempVec3[0] = tempVec2[0] + (slideDir[0] * entity.getRadius() * 3);
                    tempVec3[1] = tempVec2[1] + (slideDir[1] * entity.getRadius() * 3);
                    tempVec3[2] = tempVec2[2] + (slideDir[2] * entity.getRadius() * 3);
                    if (!collisionDetector.castRayFromEntity(wallLocator, entity, tempVec2, tempVec3, entity)) {
                        tempVec2[0] = startpos[0] + (sideDir[0] * entity.getRadius() * 2);
                        tempVec2[1] = startpos[1] + (sideDir[1] * entity.getRadius() * 2);
                        tempVec2[2] = startpos[2] + (sideDir[2] * entity.getRadius() * 2);
                        tempVec3[0] = tempVec2[0] + (slideDir[0] * entity.getRadius() * 3);
                        tempVec3[1] = tempVec2[1] + (slideDir[1] * entity.getRadius() * 3);
                        tempVec3[2] = tempVec2[2] + (slideDir[2] * entity.getRadius() * 3);

                        if (!collisionDetector.castRayFromEntity(wallLocator, entity, tempVec2, tempVec3, entity)) {
                            return acceptMove(entity, newPos, startpos);
                        }
                    }
                }
            }
            // The wall the last ray hit supplies a new normal and point for a second slide, which
            // is undone if it fails or is blocked too.
            wallLocator.getNormal(planeNormal);
            wallLocator.getIntersection(planeDir);
            if (!computeSlideVector(entity, planeNormal, planeDir, hitNormal, newPos, startpos)) {
                return acceptMove(entity, newPos, startpos);
            }
            if (collisionDetector.canMove(probeResult, entity, entity.getRadius(), startpos, newPos, tempVec1)) {
                return acceptMove(entity, newPos, startpos);
            }
        }
        // newPos holds a slide the caller applies, including when the first slide path was clear.
        return true;
    }

    /**
     * restores the X and Z of the previous position
     *
     * @param entity
     * @param newPos       new position
     * @param previousPos previous position
     */
    private final boolean acceptMove(Entity entity, float[] newPos, float[] previousPos) {
        // Positive Y velocity first takes the body off the surface. The result is false for a body
        // on a surface, so the caller floor-follows in place, and true otherwise, so an airborne
        // body still applies the vertical part of newPos.
        if (entity.getPhysicsParams().velocity[1] > 0) {
            entity.setIsOnSurface(false);
        }
        newPos[0] = previousPos[0];
        newPos[2] = previousPos[2];
        if (entity.isOnSurface()) return false;
        else return true;
    }

    /**
     * @param entity
     * @param normal      collision normal
     * @param pos         collision position
     * @param dirVector   direction vector
     * @param newPos       current location after move
     * @param previousPos where the entity was before the move was applied
     * @return true if there was a valid collision, false, if the slide will not be possible
     */
    private final boolean computeSlideVector(Entity entity, float[] normal, float[] pos, float[] dirVector, float[] newPos, float[] previousPos) {
        // A normal with no horizontal part cannot give a slide; rays 1 below and then 1 above the
        // hit height, from the target back to the hit point, look for a wall whose normal
        // overwrites it, and finding none means no slide.
        if ((normal[0] == 0) && (normal[2] == 0)) { // no horizontal normal: probe just below and above for one
            tempVec2[0] = newPos[0];
            tempVec2[1] = pos[1] - 1;
            tempVec2[2] = newPos[2];
            tempVec3[0] = pos[0];
            tempVec3[1] = pos[1] - 1;
            tempVec3[2] = pos[2];
            if (collisionDetector.castRayFromEntity(wallLocator, entity, tempVec2, tempVec3, entity)) {
                wallLocator.getNormal(normal);
            } else {
                tempVec2[0] = newPos[0];
                tempVec2[1] = pos[1] + 1;
                tempVec2[2] = newPos[2];
                tempVec3[0] = pos[0];
                tempVec3[1] = pos[1] + 1;
                tempVec3[2] = pos[2];
                if (collisionDetector.castRayFromEntity(wallLocator, entity, tempVec2, tempVec3, entity)) {
                    wallLocator.getNormal(normal);
                } else {
                    return false;
                }
            }
        }

        // slideAngle is π minus the angle between the horizontal move and the horizontal normal.
        // Head-on gives arcAngle -1, which leaves 0 and no slide. A 45 degree approach gives about
        // 0.785, a move parallel to the wall gives π/2, and anything under 0.1 radians does not
        // slide.
        float dp = (dirVector[0] * normal[0]) + (dirVector[2] * normal[2]);
        float a = 0;
        float b = 0;

        a += dirVector[0] * dirVector[0];
        a += dirVector[2] * dirVector[2];

        b += normal[0] * normal[0];
        b += normal[2] * normal[2];

        if ((a != 0) && (b != 0)) {
            slideAngle = 0;
            float arcAngle = (float) (dp / Math.sqrt(a * b));
            if (arcAngle > 1) {
                slideAngle = (float) (Math.PI);
            } else if (arcAngle > -1) {
                slideAngle = (float) (Math.PI - Math.acos(arcAngle));
            }
            if (Float.isNaN(slideAngle)) {
                DebugLog.debugPrint("PE: got an invalid angle for entity = " + entity.getEntityName());
                DebugLog.debugPrint("PE: dp = " + dp + "  a = " + a + "  b = " + b + "  slideAngle = " + slideAngle + "  arcangle = " + arcAngle);
                DebugLog.printFloats("newPos: ", newPos);
                DebugLog.printFloats("origPos: ", previousPos);
                DebugLog.printFloats("dirVector: ", dirVector);
                DebugLog.printFloats("colNormal: ", normal);
                return false;
            }
            if (slideAngle < 0.1) return false;
        } else { // zero length vector
            DebugLog.debugPrint("PE: bug 2  Please send this and the next 3 lines to Morgan! ");
            DebugLog.debugPrint("entity = " + entity.getEntityName() + "  a= " + a + " b= " + b + " dp=" + dp);
            DebugLog.printFloats("PE: dirVector", dirVector);
            DebugLog.printFloats("PE: event.normal", normal);
            return false;
        }

        // the sign of the cross product picks the slide direction
        float cross = (dirVector[0] * normal[2]) - (dirVector[2] * normal[0]);
        slideRotator.set(hitNormal);

        if (cross >= 0.0f) slideRotator.rotateY(-90.0f + (float) Math.toDegrees(slideAngle));
        else slideRotator.rotateY(90f - (float) Math.toDegrees(slideAngle));
        slideRotator.toFloats(tempVec1);
        newPos[0] = previousPos[0] + (tempVec1[0] * (2 * slideAngle / (float) Math.PI));  // scaled by the slide angle
        newPos[2] = previousPos[2] + (tempVec1[2] * (2 * slideAngle / (float) Math.PI));
        return true;
    }

    /**
     * moves an entity to a new position, changing its cell first if needed
     *
     * @param entity
     * @param cellId
     * @param newPosition
     */
    private final void moveEntityToCell(Entity entity, float[] startPos, float[] newPosition, int cellId) {
        // Frozen entities are not moved; a changed cell is set through the entity's cell property
        // before the position is.
        if (entity.isFrozen()) return;
        if (entity.getCellID() != cellId) {
            entity.getProperty("cell").setValue(localeCore.getLocaleEntity(), localeData.cellList[cellId].name);
        }
        setEntityPosition(entity, startPos, newPosition);
    }

    /**
     * moves an entity to a new position, updating its cell from a ray cast along the move
     *
     * @param entity
     * @param startPos
     * @param newPosition
     */
    private final void setEntityPosition(Entity entity, float[] startPos, float[] newPosition) {
        // Frozen entities and zero moves are ignored.
        if (entity.isFrozen()) return;
        if ((newPosition[0] == startPos[0]) && (newPosition[1] == startPos[1]) && (newPosition[2] == startPos[2])) {
            return;
        }
        synchronized (entity.getBody().moveLock) {
            // The ray runs from old to new position, raised by the eye level for type 5 entities;
            // a cell of -1 at its end leaves the entity's cell as it is.
            int eyeLevel = 0;
            if (entity.isType(5)) eyeLevel = entity.getEyeLevel();
            fromPos[0] = startPos[0];
            fromPos[1] = startPos[1] + eyeLevel;
            fromPos[2] = startPos[2];
            toPos[0] = newPosition[0];
            toPos[1] = newPosition[1] + eyeLevel; // account for eye level
            toPos[2] = newPosition[2];
            collisionDetector.castRayFromEntity(cellLocator, entity, fromPos, toPos, entity);
            if (cellLocator.getCell() != -1) {
                entity.getProperty("cell").setValue(localeCore.getLocaleEntity(), localeData.cellList[cellLocator.getCell()].name);
            }
            entity.setPosition(newPosition);
        }
    }

    private final void applyFriction(Entity entity, PhysicsParams pParams, float ttime) {
        // Works only while on a surface and moving. Each axis of fVelocity moves toward zero by
        // 200 * ttime for a vehicle or 300 * ttime * 50 otherwise, which is 4 or 300 per 20 ms
        // step; values within 0.1 of zero snap to zero.
        if ((entity.isOnSurface() && pParams.isMoving)) {
            int stop = 0;                                                                                      // number of stopped axes

            float frictionStep = 5;
            if (pParams.isDriving) {
                frictionStep = (40 * frictionStep) * ttime;
                // A vehicle's turn factor follows its speed as a fraction of its max velocity,
                // capped at 1.
                pParams.rotDeviation = entity.getSpeed() / entity.getMaxVelocity();
                if (pParams.rotDeviation > 1) pParams.rotDeviation = 1;
			} else {
                frictionStep = (60 * frictionStep) * ttime;
                frictionStep *= 50;
            }

			for (int i = 0; i < 3; i++) {
                if (pParams.fVelocity[i] == 0) {
                    stop++;
                } else if (pParams.fVelocity[i] < -0.1f) {
                    pParams.fVelocity[i] += frictionStep;
                    if (pParams.fVelocity[i] >= -0.1f) {
                        pParams.fVelocity[i] = 0;
                        stop++;
					}
                } else if (pParams.fVelocity[i] > 0.1f) {
                    pParams.fVelocity[i] -= frictionStep;
                    if (pParams.fVelocity[i] <= 0.1f) {
                        pParams.fVelocity[i] = 0;
                        stop++;
					}
				} else {
                    pParams.fVelocity[i] = 0.0f;
                    stop++;
                }
            }

            // When every friction axis and all commanded velocity are zero, the body stops moving.
            // It is not removed here; update settles it on a later pass when nothing keeps it
            // active. A body still rotating is synced to its mind instead.
            if ((stop >= 3) && (pParams.velocity[0] == 0) && (pParams.velocity[1] == 0) && (pParams.velocity[2] == 0)) { // all are stopped
                pParams.isMoving = false;
                if (!pParams.isRotating) {
                    // apply IDLE animation if not dead or in a special animation
                    AnimationEngine animationEngine = entity.getAnimationEngine();
                    // IDLE is set only for living type 5 entities that are not already idling,
                    // saluting or in a hand-to-hand taunt, punch, special or kick.
                    if ((animationEngine != null)
                        && entity.isType(5)
                        && entity.isAlive()
                        && !animationEngine.getAnimation().startsWith("SALUTE")
                        && !animationEngine.getAnimation().startsWith("IDLE")
                        && !animationEngine.getAnimation().startsWith("H2H-TAUNT")
                        && !animationEngine.getAnimation().startsWith("H2H-PUNCH")
                        && !animationEngine.getAnimation().startsWith("H2H-SPECIAL")
                        && !animationEngine.getAnimation().startsWith("H2H-KICK")) {
                        animationEngine.setAnimation("IDLE", false, pParams.lastPEUpdateTime);
                    }

                    // stop all vehicle rotation
                    if (pParams.isDriving) {
                        // A stopped vehicle drops its hover factor and turn factor.
                        entity.setHoverFactor(-1);
                        pParams.rotDeviation = 0;
                    }
                    return;
                }
                syncEntityToMind(entity, false, pParams.lastPEUpdateTime);
            }
        }
    }

    private final float distanceBetween(float[] pos1, float[] pos2) {
        float dx = pos2[0] - pos1[0];
        float dy = pos2[1] - pos1[1];
        float dz = pos2[2] - pos1[2];
        if (dx == 0 && dy == 0 && dz == 0) return 0;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }


    /**
     * Writes the unit cross product of a and b into result; when a and b are parallel or either is
     * zero, result stays the zero vector and false is returned.
     */
    private final boolean crossNormalized(float[] a, float[] b, float[] result) {
        result[0] = (a[1] * b[2]) - (a[2] * b[1]);
        result[1] = (a[2] * b[0]) - (a[0] * b[2]);
        result[2] = (a[0] * b[1]) - (a[1] * b[0]);
        float size = (float) Math.sqrt((result[0] * result[0]) + (result[1] * result[1]) + (result[2] * result[2]));
        if (size != 0) {
            result[0] /= size;
            result[1] /= size;
            result[2] /= size;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Damage per m/s above maxFallSpeed, applied when a gravity body lands on the mind side.
     */
    void setBaseFallDamage(float damage) {
        baseFallDamage = damage;
    }

    /**
     * Landing speed in m/s up to which moveAlongFloor deals no fall damage.
     */
    void setMaxFallSpeedWithoutDamage(float speed) {
        maxFallSpeed = speed;
    }

    // true if the points are within 1 unit of each other on every axis
    private final boolean isNear(float[] point1, float[] point2) {
        if ((point1[0] > (point2[0] - 1) && point1[0] < (point2[0] + 1)) &&
            (point1[1] > (point2[1] - 1) && point1[1] < (point2[1] + 1)) &&
            (point1[2] > (point2[2] - 1) && point1[2] < (point2[2] + 1))) {
            return true;
        }
        return false;
    }

    // reflects the ray off the surface in the X-Z plane, keeping its Y value
    private final void reflectVector(float[] ray, float[] surfaceNormal) {
        // A zero velocity has no direction to reflect, so it is left as is.
        if ((ray[0] == 0) && (ray[1] == 0) && (ray[2] == 0)) {
            DebugLog.debugPrint("PE[reflectVector]:  zero length ray.  Returning...");
            return;
        }
        // The horizontal velocity is reversed, measured against the surface normal, then rotated
        // by twice that angle, with the side chosen by the cross product's Y; the saved Y is
        // restored, so a wall bounce never changes vertical speed.
        float cy = ray[1];
        reflector.set(ray[0], 0, ray[2]);
        vecTemp.set(surfaceNormal);
        reflector.negate();
        float angle = reflector.angleWith(vecTemp);
        crossNormalized(ray, surfaceNormal, crossTemp); // left or right
        if (crossTemp[1] < 0) reflector.rotateY(angle * 2);
        else reflector.rotateY(-(angle * 2));
        reflector.toFloats(ray);
        ray[1] = cy;
    }

    public float[][][] DEBUG_getCollisionVects() {
        // Returns the collision detector's own box array for debug drawing.
        return collisionDetector.mindCollisionBoxes;
    }

    public final String toString() {
        Entity e2;
        String s;
        // Lists both lists' entity names under movingLock.
        synchronized (movingLock) {
            s = "\n========================================\nPhysicsEngien:  Current moving entitys: ";
            for (int i = 0; i < movingEntities.size(); i++) {
                e2 = (Entity) movingEntities.elementAt(i);
                s += "\n   " + e2.getEntityName();
            }
            s += "\nWorking copy'updateMotionlist' contents: ";
            for (int i = 0; i < workingMovingEntities.size(); i++) {
                e2 = (Entity) workingMovingEntities.elementAt(i);
                s += "\n   " + e2.getEntityName();
            }
            s += "\n========================================\n";
        }
        return s;
    }

    void unload() {
        // Drops references so the engine can be collected; teleportLock and the scratch fields
        // become null, so update and the step methods cannot be called after this.
        localeCore = null;
        localeData = null;
        collisionDetector = null;
        floorProbe = null;
        movingEntities.clear();
        workingMovingEntities.clear();
        workingMovingEntities = null;
        teleportLock = null;
        collisionListeners.clear();
        collisionListeners = null;
        rotationTemp = null;
        positionTemp = null;
        fixedRotPosTemp = null;
        entityPosTemp = null;
        animVelocityTemp = null;
        sequenceVelocityTemp = null;
        sideStartTemp = null;
        sideEndTemp = null;
        eventBuffer = null;
        moveVector = null;
        moveDelta = null;
        startPos = null;
        rotationTemp2 = null;
        newPos = null;
        hitNormal = null;
        cellLocator = null;
        posTemp = null;
        floorLocator = null;
        normalTemp = null;
        probeResult = null;
        gravProbeStart = null;
        gravProbeEnd = null;
        tempVec1 = null;
        tempVec2 = null;
        tempVec3 = null;
        wallLocator = null;
        slideRotator = null;
        sphereRotator = null;
        sideDir = null;
        planeNormal = null;
        planeDir = null;
        surfaceNormal = null;
        crossTemp = null;
        probeEnd = null;
        floorPoint = null;
        floorNormal = null;
        upAxis = null;
        probeStart = null;
        reflector = null;
        vecTemp = null;
        slideDir = null;
        forceVec = null;
        emitPos = null;
    }

    /**
     * thrown when a move can not step up onto the floor ahead
     */
    public static class SlideBlockedException extends Exception {
        private final PhysicsEngine engine;

        public SlideBlockedException(PhysicsEngine physicsEngine, String s) {
            super(s);
            engine = physicsEngine;
        }
    }

    /**
     * thrown when there is no floor below an entity and it is outside the locale
     */
    public static class NoFloorException extends Exception {
        private final PhysicsEngine engine;

        public NoFloorException(PhysicsEngine physicsEngine, String s) {
            super(s);
            engine = physicsEngine;
        }
    }

    /**
     * Checked under movingLock before each step.
     */
    private final boolean isInMovingList(Entity entity) {
        synchronized (movingLock) {
            return movingEntities.contains(entity);
        }
    }

    /**
     * settles the body: syncs it to the mind and removes it from the moving list
     *
     * @param entity
     * @param syncAll
     * @param forceRemove if false, a body standing on another entity stays in the moving list
     */
    private final void settleBody(Entity entity, boolean syncAll, boolean forceRemove) {
        Entity body = entity.getBody();
        PhysicsParams pParams = body.getPhysicsParams();
        // A pending fixed rotation keeps the body from settling; only isWallSliding is reset, and
        // the body stays in the list so the rotation can be sent on a later pass.
        if ((pParams.fixedRotDelta[0] == 0) && (pParams.fixedRotDelta[1] == 0) && (pParams.fixedRotDelta[2] == 0)) {
            if (isInMovingList(body)) {
                // The body is synced to its mind with the sync-all flag before it leaves the list.
                syncEntityToMind(body, true, pParams.lastPEUpdateTime);
                if (pParams.isDriving) {
                    entity.setHoverFactor(-1);
                    pParams.rotDeviation = 0;
                }
                // With forceRemove false, a body standing on another entity stays in the moving
                // list so it keeps following it; the settle event and flag reset still happen.
                if (!forceRemove && entity.isOnEntity()) {
                    pParams.isWallSliding = 0;
                    // The settle world event is skipped when the lowest bit of the last event's
                    // ack time is set; the flags are then zeroed.
                    if ((pParams.physicsEventFlags & 1L) == 0L) emitWorldEvent(1, 9, body);
                    pParams.physicsEventFlags = 0L;
                    return;
                }
                synchronized (movingLock) {
                    movingEntities.remove(body);
                    workingMovingEntities.remove(body);
                }
                if ((pParams.physicsEventFlags & 1L) == 0L) emitWorldEvent(1, 9, body);
                pParams.physicsEventFlags = 0L;
            }
            // Params are cleared whether or not the body was in the list, which the step loop sees
            // as a settled body.
            pParams.clear();
            return;
        }
        pParams.isWallSliding = 0;
    }

    /**
     * initializes an entity, puts it on the floor
     *
     * @param entity
     * @return floorHeight of entity at its position
     */
    final int initializeEntity(Entity entity) {
        // Works on the body; only reads the floor height, normal and shader at its position,
        // without moving it or adding it to the moving list.
        if (entity.isMind()) entity = entity.getBody();
        entity.getPosition(entityPosTemp);
		int floorHeight = floorProbe.findFloorHeight(spawnLocator, entity, entityPosTemp);
        entity.setFloorHeight(floorHeight);
        spawnLocator.getNormal(entity.floorNormal);
        entity.setFloorShader(spawnLocator.getShader());
        return floorHeight;
    }

    /**
     * Finds the moving entity whose ID matches the mind's; nothing happens if it is not moving.
     * Without an animation engine it is stopped. Otherwise its Z velocity is reset to the current
     * sequence's speed with the same sign, so -300 stays a backward move at the new speed.
     */
    final void entitySkinChanged(Entity mind) {
        Entity entity = null;
        boolean inMotionList = false;
        PhysicsParams pParams = mind.getBody().getPhysicsParams();
        synchronized (movingLock) {
            for (int i = 0; i < movingEntities.size(); i++) {
                entity = (Entity) movingEntities.elementAt(i);
                if (entity.getEntityID() == mind.getEntityID()) {
                    inMotionList = true;
                    break;
                }
            }
            if (!inMotionList) return; // nothing to do
        }
        AnimationEngine animationEngine = entity.getAnimationEngine();
        if (animationEngine == null) {
            moveStop(entity, true, TimeKeeper.getGameTime(), 0);
        } else { // adjust the forward velocity to the new animation speed
            if (pParams.velocity[2] == 0) return;
            animationEngine.getAnimationVelocity(animationEngine.getCurrentSequence().name, sequenceVelocityTemp);
            if (pParams.velocity[2] < 0) sequenceVelocityTemp[0] *= -1;
            if (sequenceVelocityTemp[0] == pParams.velocity[2]) return;
            pParams.velocity[2] = sequenceVelocityTemp[0];
        }
    }

    /**
     * removes an entity from the list of moving entitys
     *
     * @param entity
     */
    final void entityRemoved(Entity entity) {
        // Clearing the on-entity link first means settleBody's keep-on-entity rule cannot apply,
        // so the body leaves the moving list unless it has a pending fixed rotation.
        entity.setIsOnEntity(null);
        settleBody(entity.getBody(), false, false);
    }

    /**
     * resets the entity's physics
     *
     * @param entityBody
     */
    final void entityReset(EntityBody entityBody) {
        // Clears the on-entity link and settles the body like entityRemoved, then resets its
        // params.
        entityBody.setIsOnEntity(null);
        settleBody(entityBody, false, false);
        PhysicsParams pParams = entityBody.getPhysicsParams();
        pParams.reset();
    }

    /**
     * Fills the passed list, after clearing it, with the params of every moving entity, each
     * tagged with its entity through useEntity.
     */
    final void getPhysicsParamsList(Vector pParamsList) {
        Entity entity;
        pParamsList.clear();
        PhysicsParams pParams;
        synchronized (movingLock) {
            for (int i = 0; i < movingEntities.size(); i++) {
                entity = (Entity) movingEntities.elementAt(i);
                pParams = entity.getPhysicsParams();
                pParams.useEntity(entity);
                pParamsList.add(pParams);
            }
        }
    }

	final void processPhysicsEvent(PhysicsEvent peEvent) {
		// IMPULSE_FORCE events carry a full params snapshot; its position and rotation are applied
		// to the entity under its body's moveLock before dispatch.
		if (peEvent.getPhysicsType() == PhysicsEvent.IMPULSE_FORCE) {
            Entity e2 = peEvent.getEntity();
            synchronized (e2.getBody().moveLock) {
                peEvent.getParams(e2.getPhysicsParams());
                e2.setPosition(e2.getPhysicsParams().pos);
                e2.setRotation(e2.getPhysicsParams().rot);
            }
        }

		dispatchPhysicsEvent(peEvent);
    }

    /**
     * Direction 1 in startMove means backward.
     */
    final boolean moveBackward(Entity entity, boolean status, long eventTime) {
        return startMove(entity, status, eventTime, 1);
    }

    /**
     * Direction 0 in startMove means forward.
     */
    final boolean moveForward(Entity entity, boolean status, long eventTime) {
        return startMove(entity, status, eventTime, 0);
    }

    // -------------------------------------------------------------------------
    // MOVEMENT COMMANDS
    // -------------------------------------------------------------------------
	private final boolean startMove(Entity entity, boolean status, long eventTime, int direction) {
        PhysicsEvent peEvent;
        Skin skin = entity.getSkin();
        if (skin != null && entity.getAnimationEngine() != null && skin.isReady()) {
            if (entity.getPropertyBool("immobile")) return false;
            if (entity.getAnimationEngine() == null) return false;

            peEvent = newPhysicsEvent(PhysicsEvent.IMPULSE_CONTINUOUS);
            if (!status) {
				peEvent.setType(PhysicsEvent.RELEASE_Z);
                peEvent.moveType = 99;
            } else {
                peEvent.moveType = 102;
                if (direction == 1) peEvent.moveType = 103;
            }

            peEvent.sequence = 0;
            peEvent.setEntity(entity);
            peEvent.eventTime = eventTime;
            peEvent.stopped = false;
            peEvent.enabled = true;
            dispatchPhysicsEvent(peEvent);
            return true;
        }
        if (skin == null) {
            DebugLog.debugPrint("PE: skin is null for = " + entity.getEntityName());
        } else {
            if (skin.getType() == 0) DebugLog.debugPrint("PE: Skin is STATIC = " + entity.getEntityName());
            if (!skin.isReady()) DebugLog.debugPrint("PE: Skin is NOT bound = " + entity.getEntityName());
        }
		DebugLog.warnWithException("Attempting to move entity \"" + entity.getEntityName() + "\" with an invalid skin type ( or null skin )", new Throwable());
        return false;
    }

    /**
     * Ignored unless the entity is in motion. status becomes the event's stopped flag: true makes
     * the body coast down, false halts X and Z at once. ackTime reaches physicsEventFlags when
     * applied.
     */
    final boolean moveStop(Entity entity, boolean status, long eventTime, long ackTime) {
        PhysicsEvent peEvent;
        if (!entity.isInMotion()) return false;
        if (entity.getPropertyBool("immobile")) return false;
        peEvent = newPhysicsEvent(PhysicsEvent.STOP_MOVEMENT);
        peEvent.sequence = 0;
        peEvent.setEntity(entity);
        peEvent.eventTime = eventTime;
        peEvent.stopped = status;
        peEvent.ackTime = ackTime;
        dispatchPhysicsEvent(peEvent);
        return true;
    }


    /**
     * Queues a STOP_ROTATION, which zeroes every rotation rate when applied; refused for immobile
     * entities.
     */
    final boolean stopRotation(Entity entity, long eventTime) {
        if (entity.getPropertyBool("immobile")) return false;
        PhysicsEvent peEvent = newPhysicsEvent(PhysicsEvent.STOP_ROTATION);
        peEvent.sequence = 0;
        peEvent.setEntity(entity);
        peEvent.eventTime = eventTime;
        dispatchPhysicsEvent(peEvent);
        return true;
    }


    /**
     * moves an entity side to side
     *
     * @param direction 100 or 101
     */
    final boolean moveStraffe(Entity entity, boolean status, int direction, long eventTime) {
        PhysicsEvent peEvent;
        Skin skin = entity.getSkin();
        if (skin == null || skin.getType() == 0 || !skin.isReady())
            DebugLog.warnWithException("Attempting to move entity \"" + entity.getEntityName() + "\" with an invalid skin type ( or null skin )", new Throwable());
        else {
            if (entity.getPropertyBool("immobile")) return false;
            if (entity.getAnimationEngine() == null) return false;
            peEvent = newPhysicsEvent(PhysicsEvent.IMPULSE_CONTINUOUS);
            if (!status) {
                peEvent.setType(PhysicsEvent.RELEASE_X);
                peEvent.moveType = 99;
            } else if (direction == 100) {
                peEvent.moveType = 100;
            } else {
                peEvent.moveType = 101;
            }

            peEvent.sequence = 0;
            peEvent.setEntity(entity);
            peEvent.eventTime = eventTime;
            peEvent.stopped = false;
            peEvent.enabled = true;
            dispatchPhysicsEvent(peEvent);
            return true;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // ROTATION COMMANDS
    // -------------------------------------------------------------------------
    final boolean applyRotation(Entity entity, float[] vector, long eventTime) {
        // vector is a rotation rate added to peRot when applied, not an absolute rotation.
        if (entity.getPropertyBool("immobile")) return false;
        PhysicsEvent peEvent = newPhysicsEvent(PhysicsEvent.ROTATION);
        peEvent.sequence = 0;
        peEvent.vector[0] = vector[0];
        peEvent.vector[1] = vector[1];
        peEvent.vector[2] = vector[2];
        peEvent.setEntity(entity);
        peEvent.eventTime = eventTime;
        dispatchPhysicsEvent(peEvent);
        return true;
    }

    /**
     * The turn amount is scaled by the body's steering factor here and by MAX_STEER_RATE when
     * applied; any moveType other than 100 turns the other way, and the body is cast to
     * AnimatedBody.
     */
    final boolean applyTurn(Entity entity, float amount, int moveType, long eventTime) {
        if (entity.getPropertyBool("immobile")) return false;
        Skin skin = entity.getSkin();
        if (skin == null || skin.getType() == 0 || !skin.isReady())
            DebugLog.warnWithException("Attempting to turn entity \"" + entity.getEntityName() + "\" with an invalid skin type ( or null skin )", new Throwable());
        else {
            PhysicsEvent peEvent = newPhysicsEvent(PhysicsEvent.TURN);
            if (moveType == 100) peEvent.moveType = 100;
            else peEvent.moveType = 101;

            AnimatedBody body = (AnimatedBody) entity.getBody();
            peEvent.sequence = 0;
            peEvent.rotSpeed = amount * body.getSteeringBroken();
            peEvent.setEntity(entity);
            peEvent.eventTime = eventTime;
            peEvent.stopped = true;
            peEvent.enabled = true;

            dispatchPhysicsEvent(peEvent);
            return true;
        }
        return false;
    }

    /**
     * The event carries the current position and cell, so applying it can also place the entity
     * when it is still in that cell.
     */
    final boolean applyFixedRotation(Entity entity, float[] rot, long eventTime) {
        if (entity.getPropertyBool("immobile")) return false;
        PhysicsEvent peEvent = newPhysicsEvent(PhysicsEvent.FIXED_ROTATION);
        peEvent.sequence = 0;
        peEvent.vector[0] = rot[0];
        peEvent.vector[1] = rot[1];
        peEvent.vector[2] = rot[2];
        peEvent.setEntity(entity);
        entity.getPosition(fixedRotPosTemp);
        peEvent.position[0] = fixedRotPosTemp[0];
        peEvent.position[1] = fixedRotPosTemp[1];
        peEvent.position[2] = fixedRotPosTemp[2];
        peEvent.eventTime = eventTime;
        peEvent.cellId = entity.getCellID();
        dispatchPhysicsEvent(peEvent);
        return true;
    }

    /**
     * slerps the entity to the passed rotation
     *
     * @param entity
     * @param rot
     */
    final boolean applySlerpRotation(Entity entity, float[] rot, int slerpSpeed, long eventTime) {
        // The speed sets how many steps pass between slerp moves, and the event carries the
        // current position and cell as for a fixed rotation.
        if (entity.getPropertyBool("immobile")) return false;
        PhysicsEvent peEvent = newPhysicsEvent(PhysicsEvent.SLERP_ROTATION);
        peEvent.sequence = 0;
        peEvent.vector[0] = rot[0];
        peEvent.vector[1] = rot[1];
        peEvent.vector[2] = rot[2];
        peEvent.slerpSpeed = slerpSpeed;
        peEvent.setEntity(entity);
        entity.getPosition(fixedRotPosTemp);
        peEvent.position[0] = fixedRotPosTemp[0];
        peEvent.position[1] = fixedRotPosTemp[1];
        peEvent.position[2] = fixedRotPosTemp[2];
        peEvent.eventTime = eventTime;
        peEvent.cellId = entity.getCellID();
        dispatchPhysicsEvent(peEvent);
        return true;
    }

    /**
     * Builds FORCE or IMPULSE_FORCE events. The event carries the current velocity and a full
     * params snapshot, and enabled false keeps an IMPULSE_FORCE from changing the animation.
     */
    final boolean applyForce(Entity entity, float[] vector, byte type, boolean enabled, long eventTime) {
        if (entity.getPropertyBool("immobile")) return false;
        PhysicsParams pParams = entity.getPhysicsParams();
        PhysicsEvent peEvent = newPhysicsEvent(type);
        peEvent.moveType = 2;
        peEvent.sequence = 0;
        peEvent.vector[0] = vector[0];
        peEvent.vector[1] = vector[1];
        peEvent.vector[2] = vector[2];
        peEvent.velocity[0] = pParams.velocity[0];
        peEvent.velocity[1] = pParams.velocity[1];
        peEvent.velocity[2] = pParams.velocity[2];
        peEvent.setEntity(entity);
        peEvent.eventTime = eventTime;
        peEvent.enabled = false;
        pParams.useEntity(entity);
        peEvent.setParams(entity.getPhysicsParams());
        dispatchPhysicsEvent(peEvent);

        return true;
    }

    // -------------------------------------------------------------------------

    private final synchronized PhysicsEvent newPhysicsEvent(byte type) {
        // Draws a pooled event from EntityEventFactory and sets its physics type; synchronized on
        // this engine.
        PhysicsEvent peEvent = (PhysicsEvent) EntityEventFactory.getEvent((short) 2);
        peEvent.setType(type);
        return peEvent;
    }

    /**
     * sends the entity's position and rotation to the mind
     *
     * @param entity
     * @param syncRotation
     */
    private final void syncEntityToMind(Entity entity, boolean syncRotation, long eventTime) {
        // Does nothing in stand-alone mode or without a mind. The UPDATE event goes straight to
        // the locale core, not through the body's queue, and always carries the rotation.
        if (!Entity.isStandAlone && entity.hasMind()) {
            PhysicsEvent peEvent = newPhysicsEvent(PhysicsEvent.UPDATE);
            entity.getPosition(peEvent.position);
            entity.getRotation(peEvent.vector);
            peEvent.cellId = entity.getCellID();
            peEvent.setEntity(entity);
            peEvent.eventTime = eventTime;
            localeCore.dispatchEntityBodyEvent(entity, peEvent);
        }
    }

    /*************************************************************************************************
     * sends the event to the mind if needed and queues it on the body, adding the body to the
     * moving list
     *
     * @param event event to process
     ************************************************************************************************/
    private final void dispatchPhysicsEvent(PhysicsEvent event) {
        Entity thisEntity = event.getEntity();
        PhysicsParams pParams;
        // Frozen entities take no physics events at all.
        if (thisEntity.isFrozen()) return;

        if (!Entity.isStandAlone && (localeCore.isMind() || thisEntity.hasMind())) {

            // fixed rotations are only sent once per update time, otherwise accumulated
            if (thisEntity.hasMind() && (event.getPhysicsType() == PhysicsEvent.FIXED_ROTATION)) {
                PhysicsEvent origEvent = event;
                event = newPhysicsEvent(PhysicsEvent.FIXED_ROTATION);
                event.copyFrom(origEvent);
                pParams = thisEntity.getPhysicsParams();
                if ((event.eventTime - pParams.lastFixedRotUpdate) > 0) {
                    event.vector[0] += pParams.fixedRotDelta[0];
                    event.vector[1] += pParams.fixedRotDelta[1];
                    event.vector[2] += pParams.fixedRotDelta[2];
                    pParams.fixedRotDelta[0] = 0;
                    pParams.fixedRotDelta[1] = 0;
                    pParams.fixedRotDelta[2] = 0;
                    pParams.lastFixedRotUpdate = event.eventTime;
                    localeCore.dispatchEntityBodyEvent(thisEntity, event);
                    // the body already applied the deferred part when it was queued
                    event = origEvent;
                } else {
                    // defer rotation to next time the rotation can be sent
                    pParams.fixedRotDelta[0] += event.vector[0];
                    pParams.fixedRotDelta[1] += event.vector[1];
                    pParams.fixedRotDelta[2] += event.vector[2];
                }
            } else {
                localeCore.dispatchEntityBodyEvent(thisEntity, event);
            }
        }

        thisEntity = thisEntity.getBody();

        switch (event.getPhysicsType()) {

            case PhysicsEvent.PHYSICS_PARAMS: // sync immediately if the body is not moving
                // A params snapshot for a body that is not in motion is applied at once and not
                // queued, so the body is not added to the moving list.
                if (!thisEntity.isInMotion()) {
                    pParams = thisEntity.getPhysicsParams();
                    event.getParams(pParams);
                    thisEntity.setPosition(pParams.pos);
                    thisEntity.setRotation(pParams.rot);
                    thisEntity.setAnimationState(pParams.animState, event.eventTime);
                    thisEntity.setAnimation(pParams.animation, false, event.eventTime);
                    return;
                }
                break;
            default:
                break;
        }

        // Queues the event on the body and adds the body to the moving list once, so the next
        // update applies it.
        thisEntity.addPhysicsEvent(event);
        synchronized (movingLock) {
            if (!movingEntities.contains(thisEntity)) movingEntities.add(thisEntity);
        }
    }

    /**
     * adds the entity's body to the list of moving entitys
     *
     * @param entity
     */
    final void addEntityInMotion(Entity entity) {
        // Frozen bodies and bodies already listed are not added.
        if (entity.isMind()) entity = entity.getBody();

        synchronized (movingLock) {
            if (!entity.isFrozen() && !movingEntities.contains(entity)) movingEntities.add(entity);
        }
    }

    /**
     * sorts the events by ascending event time
     *
     * @param eventBuffer
     * @param eventCount
     */
    private final void sortEventsByTime(PhysicsEvent[] eventBuffer, int eventCount) {
        // Bubble sort by event time; equal times are never swapped, so they keep their queue
        // order.
        boolean sorted = false;
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < eventCount - 1; i++) {
                if (eventBuffer[i].eventTime > eventBuffer[i + 1].eventTime) {
                    PhysicsEvent swap = eventBuffer[i];
                    eventBuffer[i] = eventBuffer[i + 1];
                    eventBuffer[i + 1] = swap;
                    sorted = false;
                }
            }
        }
    }

    private final void emitWorldEvent(int type, int subType, Entity entity) {
        // Only the mind side emits world events; each one carries the entity's ID, name and
        // current position.
        if (localeCore.isMind()) {
            WorldEvent event = localeCore.getEmptyWorldEvent(type, subType);
            event.producerEID = entity.getEntityID();
            event.paramG = entity.getEntityName();
            entity.getPosition(emitPos);
            event.pos[0] = emitPos[0];
            event.pos[1] = emitPos[1];
            event.pos[2] = emitPos[2];
            localeCore.disperseWorldEvent(event);
        }
    }

    // -------------------------------------------------------------------------
    // APP CALLBACK
    // -------------------------------------------------------------------------

    final void sendCollisionEvent(Entity entity, MotionEvent event) {
        // Works on the locale's own entity for that ID and does nothing if there is none. While
        // activeCollisionEvent is set, a repeat of the last collision within 1 unit on every axis
        // with the same state and flags is counted and dropped; applyEventToEntity clears that
        // flag on each new physics event.
        Entity localEntity = localeCore.getEntity(entity.getEntityID());
        if (localEntity == null) return;
        PhysicsParams pParams = localEntity.getPhysicsParams();
        if (pParams.activeCollisionEvent) {
            // only send the same event once
            if (isNear(event.startPosition, pParams.lastCollisionPoint) && pParams.lastCollisionType == event.state && pParams.lastCollisionFlags == event.flags) {
                collisionEventCount++;
                return;
            }
        }

        pParams.activeCollisionEvent = true;
        pParams.lastCollisionPoint[0] = event.startPosition[0];
        pParams.lastCollisionPoint[1] = event.startPosition[1];
        pParams.lastCollisionPoint[2] = event.startPosition[2];
        pParams.lastCollisionFlags = event.flags;
        pParams.lastCollisionType = event.state;

        localEntity.processEntityEvent(event);

        // Listeners get the target's name, or null when there is no entity target.
        for (int i = 0; i < collisionListeners.size(); i++) {
            if (!event.hasEntityTarget) {
                ((EntityCallback) collisionListeners.elementAt(i)).handle(event, entity, null);
            } else {
                ((EntityCallback) collisionListeners.elementAt(i)).handle(event, entity, event.targetEntity.getEntityName());
            }
        }

        // relay the collision to the target entity last
        if (event.hasEntityTarget) {
            // The same event object is changed before it reaches the target: flag 256 is added and
            // targetEntity swapped to the sender, so the target sees who hit it; this is done last
            // because listeners must see the original target.
            Entity targetEntity = event.targetEntity;
            event.addFlags(256);
            event.targetEntity = entity;
            targetEntity.processEntityEvent(event);
        }
    }

    final void registerCollisionListener(EntityCallback callback) {
        // A callback already registered is not added twice.
        if (!collisionListeners.contains(callback)) collisionListeners.addElement(callback);
    }

    final void unregisterCollisionListener(EntityCallback callback) {
        // Removes the callback if present; collision events after this no longer reach it.
        collisionListeners.remove(callback);
    }
}
