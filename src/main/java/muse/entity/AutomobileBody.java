package muse.entity;

import java.util.Vector;

import muse.math.Vector3;
import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.renderer.ParticleManager;
import muse.util.DebugLog;
import muse.util.character.AnimationEngine;
import muse.util.particle.ParticleSystem;

/**
 * Car body that builds four tire children, starts driving when "drivingEntity" names an entity,
 * and keeps the tires, exhaust particles, sounds and player input in step with that state.
 */
public final class AutomobileBody extends EntityBody {

    /** Tire Entities */
    private Vector children = new Vector(5);

    /** scratch rotation for the tires */
    private float[] tireRotation = new float[3];

    /**
     * Rest yaw of the tires: +90 on the positive x side, -90 on the other.
     */
    private float steerAngle = 90.0f;

    private int tireOffsetX = 76;

    private int tireOffsetY = -75;

    private int tireOffsetZ = 120;

    /** sound bind handles */
    protected int inflight_soundbind = -7;

    protected int activation_soundbind = -7;

    /** indicates whether the car is being driven */
    private boolean driving = false;

    /** indicates whether the driving entity is the player */
    private boolean playerDriving = false;

    /** the person controlling the car */
    private Entity driver;

    /** the car's maximum speed */
    private float maxSpeed;

    /** the car's acceleration speed */
    private float accelerationRate;

    /** initial driver max velocity */
    private float savedMaxVelocity;

    /** set while the driving entity could not be found yet */
    private boolean driverPending = false;

    protected ParticleManager particleManager;

    protected int particleSystemBind = -7;

    protected ParticleSystem particleSystem;

    protected float[] rotation = new float[3];

    /** Temp Location vectors for various uses */
    protected float[] position = new float[3];

    private float[] tempPos = new float[3];

    private int[] offset = new int[3];

    private int[] rotatedOffset = new int[3];

    private Vector3 transform = new Vector3();

    private boolean movingForward = false;

    private float[] inputRotation = new float[3];

    /**
     * Instructs the entity to do its core initialization and registers
     * the speed and acceleration callbacks.
     */
    public void coreInitialize(Locale theLocale) {
        super.coreInitialize(theLocale);

        // setup required properties
        getProperty("maximumSpeed").setCallback(this);
        getProperty("maximumSpeed").forceCallback();
        getProperty("acceleration").setCallback(this);
        getProperty("acceleration").forceCallback();
    }

    /**
     * Initialize the entity, its property callbacks and its tires.
     */
    public final void initialize() {
        super.initialize();

        particleManager = ((LocaleBody) theLocale).getParticleManager();

        // default car input states
        releaseInputs();

        // setup property callbacks
        getProperty("soundname").setCallback(this);
        getProperty("soundname").forceCallback();

        getProperty("activationSound").setCallback(this);
        getProperty("activationSound").forceCallback();

        getProperty("drivingEntity").setCallback(this);
        getProperty("drivingEntity").forceCallback();

        getProperty("offset").setCallback(this);
        getProperty("offset").forceCallback();

        getProperty("emitter").setCallback(this);
        getProperty("emitter").forceCallback();

        int[] obb = new int[3];

        Property boundingBox = getProperty("boundingBox");
        getBoundingBox(obb);

        // increase the height by 40 units
        obb[1] += 40;
        boundingBox.setValue(this, obb, 3);
        height += 40;

        // raise the car to match the enlarged bounding box
        getPosition(tempPos);
        tempPos[1] += 40;
        setPosition(tempPos);

        Entity child;
        float[] offsets3 = { tireOffsetX, tireOffsetY, tireOffsetZ };

        // construct car tires
        // front passenger tire
        ObjectMind tireFL = new ObjectMind();
        tireFL.setEntityName("tire_fl");
        tireFL.initPropertyInfo();
        tireFL.createProperties();
        // Runs after createProperties because the setProperty calls below need the properties to
        // exist.
        tireFL.coreInitialize((Locale) localeCore);

        tireFL.setProperty(localeCore.getLocaleEntity(), (byte) 2, "ownerEID", null, getEntityID(), false, 0);
        tireFL.setProperty(localeCore.getLocaleEntity(), (byte) 2, "parentEID", null, getEntityID(), false, 0);
        tireFL.setProperty("skin", "a_bkout_fordfocus_tire");

        child = tireFL;

        tireRotation[1] = steerAngle;
        child.setRotation(tireRotation);
        addChild(child, offsets3);

        // front driver tire
        ObjectMind tireFR = new ObjectMind();
        tireFR.setEntityName("tire_fr");
        tireFR.initPropertyInfo();
        tireFR.createProperties();
        tireFR.coreInitialize((Locale) localeCore);

        tireFR.setProperty(localeCore.getLocaleEntity(), (byte) 2, "ownerEID", null, getEntityID(), false, 0);
        tireFR.setProperty(localeCore.getLocaleEntity(), (byte) 2, "parentEID", null, getEntityID(), false, 0);
        tireFR.setProperty("skin", "a_bkout_fordfocus_tire");

        child = tireFR;

        // offsets3 is reused, and each tire flips one axis: tire_fr (-76,-75,120), tire_br
        // (-76,-75,-120), tire_bl (76,-75,-120).
        offsets3[0] = -tireOffsetX;
        tireRotation[1] = -steerAngle;
        child.setRotation(tireRotation);
        addChild(child, offsets3);

        // back driver tire

        ObjectMind tireBR = new ObjectMind();
        tireBR.setEntityName("tire_br");
        tireBR.initPropertyInfo();
        tireBR.createProperties();
        tireBR.coreInitialize((Locale) localeCore);

        tireBR.setProperty(localeCore.getLocaleEntity(), (byte) 2, "ownerEID", null, getEntityID(), false, 0);
        tireBR.setProperty(localeCore.getLocaleEntity(), (byte) 2, "parentEID", null, getEntityID(), false, 0);
        tireBR.setProperty("skin", "a_bkout_fordfocus_tire");

        child = tireBR;

        offsets3[2] = -tireOffsetZ;
        // tireRotation is not reset, so tire_br keeps the -steerAngle yaw set for tire_fr.
        child.setRotation(tireRotation);
        addChild(child, offsets3);

        // back passenger tire

        ObjectMind tireBL = new ObjectMind();
        tireBL.setEntityName("tire_bl");
        tireBL.initPropertyInfo();
        tireBL.createProperties();
        tireBL.coreInitialize((Locale) localeCore);

        tireBL.setProperty(localeCore.getLocaleEntity(), (byte) 2, "ownerEID", null, getEntityID(), false, 0);
        tireBL.setProperty(localeCore.getLocaleEntity(), (byte) 2, "parentEID", null, getEntityID(), false, 0);
        tireBL.setProperty("skin", "a_bkout_fordfocus_tire");

        child = tireBL;

        offsets3[0] = tireOffsetX;
        tireRotation[1] = steerAngle;
        child.setRotation(tireRotation);
        addChild(child, offsets3);

    }

    /**
     * Update the entity.
     */
    public final void update(final long ms) {
        super.update(ms);

        // Retried on every update until the named driver entity exists.
        if (driverPending) {
            // Finish assigning the driver
            getProperty("drivingEntity").forceCallback();
        }

        if (playerDriving) {
            if (driving) {
                // Engine volume follows speed: a speed of 300 with maxSpeed 600 gives 0.5.
                theLocale.setSoundVolume(inflight_soundbind,
                        driver.getSpeed() / maxSpeed);
            }
        }

        if (driving) {
            // update particles
            updateParticles();

            // update tire based on speed and steering direction
            PhysicsParams pParams = getPhysicsParams();
            if (pParams.isMoving || pParams.isRotating) {

                // side mirrors the tires on either side of the car, dir
                // flips the steering when moving in reverse.
                float side, dir, rotDir;
                rotDir = 1f;

                // Expects the four tires at indices 0 to 3 in construction order; fewer children
                // would fail here.
                for (int i = 0; i < 4; ++i) {

                    side = -1f;
                    dir = 1f;

                    // tires 0 and 3 are on the positive x side
                    if (i == 0 || i == 3) {

                        side = 1f;
                    }

                    Entity obj = (Entity) children.elementAt(i);
                    obj.getRotation(tireRotation);

                    if (pParams.isMoving) {

                        // spin the wheels in the direction of travel
                        if (pParams.velocity[2] > 0) {

                            // Spins 7 degrees per update. Side mirrors the direction so both sides
                            // roll the same way on screen.
                            tireRotation[2] += side * 7f;

                        } else {

                            dir = -1f;
                            tireRotation[2] -= side * 7f;
                        }
                    }

                    // if the car is rotating turn the front wheels in the
                    // direction rotating, otherwise straighten them.
                    if (i < 2 && pParams.isRotating) {

                        if (pParams.peRot[1] > 0) {

                            // Front wheels turn 30 degrees off rest, and dir reverses this when
                            // backing up. Example: tire 0 turning positive in reverse gives 90 -
                            // 30 = 60.
                            tireRotation[1] = side * steerAngle + dir * 30f;

                        } else {

                            tireRotation[1] = side * steerAngle - dir * 30f;
                        }

                    } else if (i == 0 || i == 3) {

                        // Rear wheels, and front wheels when not turning, return to their rest
                        // yaw.
                        tireRotation[1] = steerAngle;

                    } else {

                        tireRotation[1] = -steerAngle;
                    }

                    obj.setRotation(tireRotation);

                }
            }
        }
    }

    /**
     * Updates the particles.
     */
    private final void updateParticles() {
        // A negative bind means no system is open; the field starts at -7.
        if (particleSystemBind >= 0) {

            // Moves the particle offset by the car's rotation before adding it to the car
            // position, so the emitter follows the car as it turns.
            transform.set(offset);
            getRotation(rotation);
            transform.rotateByAngles(rotation);
            transform.toInts(rotatedOffset);

            getPosition(position);
            position[0] += rotatedOffset[0];
            position[1] += rotatedOffset[1];
            position[2] += rotatedOffset[2];
            particleSystem.setAbsolutePosition(position, getCellID());

            // Only the emitter is tilted. rotation is reloaded from the car at every call, so this
            // change does not build up.
            rotation[0] -= 90f;
            particleSystem.setRotation(rotation);
        }
    }

    /**
     * Adds the tire.
     *
     * @param entity the entity
     */
    public void addChild(Entity entity, float[] offsets) {
        // set x,y,z position
        entity.setPosition(offsets);
        // add it to the tire list
        children.add(entity);
    }

    /**
     * Removes the tire.
     *
     * @param entity the tire entity
     */
    public void removeChild(Entity entity) {
        children.remove(entity);
    }

    /**
     * Gets the tire count.
     *
     * @return the tire count
     */
    public int getChildCount() {
        return children.size();
    }

    /**
     * Returns the tire entity at the given index
     *
     * @param id the tire index
     * @return the tire
     */
    public Entity getChild(int id) {
        return (Entity) children.elementAt(id);
    }

    /**
     * Requests that this entity respond to a trigger
     *
     * @param triggerType
     *            The type of trigger that is occurring
     * @param triggerData
     *            The data specific to the trigger type. See the trigger type
     *            for information on this information value
     */
    public final void requestTrigger(int triggerType, int triggerData) {
        // Triggers are ignored while driving or when "enableTrigger" is false.
        if (!driving && getPropertyBool("enableTrigger")) {
            super.requestTrigger(triggerType, triggerData);
        }
    }

    /**
     * Entity Event Notification
     */
    public final void processEntityEvent(Event evt) {
        switch (evt.type) {
            case Event.CONTROL:
                if (((ControlEvent) evt).primary == 5) {
                    // stop driving without restoring the driver animation
                    stopDriving(false);
                }
                break;
        }

        super.processEntityEvent(evt);
    }

    /**
     * Responds to changes of the properties this entity watches.
     */
    protected final void processPropertyChange(Property prop, String changeFlags) {
        String name = prop.getName();

        if (name.equals("drivingEntity")) {
            // driver changed
            int eid = prop.getInt(this);

            // 0 means no driver.
            if (eid == 0) {
                if (driving) {
                    // no driver, stop driving and update the animation to
                    // leave state
                    stopDriving(true);
                }

            } else {
                if (driving && driver.getEntityID() != eid) {
                    // a different entity takes over, so the current driver leaves first
                    stopDriving(true);
                }
                driver = localeCore.getEntity(eid);

                if (driver == null) {
                    // Returns before driverPending is cleared and before the super call; update()
                    // forces this callback again until the entity appears.
                    driverPending = true;
                    return;
                }

                EntityMind player = localeCore.getPlayer();

                if (player != null) {
                    // With no player, playerDriving keeps its previous value.
                    playerDriving = driver.getEntityID() == player.getEntityID();
                }

                if (driver != null && !driving) {
                    // start up the car
                    startDriving();
                }
            }

            driverPending = false;

        } else if (name.equals("acceleration")) {
            // Scaled by 100, so a property value of 5 gives 500.
            accelerationRate = prop.getInt(this) * 100f;

        } else if (name.equals("activationSound")) {
            // swap activation sounds
            removeSound(activation_soundbind);
            // The old binding is released before the new one is made, here and for the in-flight
            // sound below.
            activation_soundbind = addSound(prop.getString(this).trim());

        } else if (name.equals("soundname")) {
            // swap inflight sounds
            theLocale.closeSound(inflight_soundbind);
            inflight_soundbind = theLocale.initSound(prop.getString(this),
                    (byte) 4, true);

        } else if (name.equals("maximumSpeed")) {
            // assign new max velocity + update driving speeds
            maxSpeed = prop.getFloat(this);
            setMaxVelocity(maxSpeed);
            if (isDriving()) {
                // Keeps the driver's cap in step with the car while driving.
                driver.setMaxVelocity(maxSpeed);
            }

        } else if (name.equals("emitter")) {
            // swap emitter
            particleManager.closeSystem(particleSystemBind);
            bindEmitter();
            // A swapped emitter starts at once if the car is already being driven.
            if (driving) {
                particleManager.playSystem(particleSystemBind);
            }

        } else if (name.equals("offset")) {
            // offset for particle
            prop.getIntArray(this, offset);
        }

        super.processPropertyChange(prop, changeFlags);

    }

    /**
     * Binds the emitter.
     */
    private void bindEmitter() {
        particleSystemBind = particleManager
                .openSystem(getPropertyString("emitter"));
        particleSystem = particleManager.getSystem(particleSystemBind);
    }

    /**
     * Gets the type of first person view this entity implements.
     *
     * @return 8 while the car is being driven, otherwise 0.
     */
    public final int getFirstPersonViewType() {
        if (isDriving()) {
            return 8;
        } else {
            return 0;
        }
    }

    /**
     * Returns true if the car is currently being driven.
     *
     * @return true, if is driving
     */
    public final boolean isDriving() {
        return driving;
    }

    /**
     * Starts driving with the current driver: plays the sounds and particles,
     * adapts the driver and begins taking input.
     */
    private final void startDriving() {
        // Guard makes repeat calls harmless and protects savedMaxVelocity from being overwritten
        // with the car's speed.
        if (driving) {
            return;
        }

        // assign stub animation engine
        if (getAnimationEngine() == null) {
            // An engine is installed only when none exists.
            setAnimationEngine(new StubAnimationEngine(this));
        }

        // driver - board car and adopt driving states
        driving = true;

        // drive sounds
        theLocale.playSound(activation_soundbind);

        // particle emitter
        updateParticles();
        particleManager.playSystem(particleSystemBind);

        // driver adjustments
        savedMaxVelocity = driver.getMaxVelocity();
        driver.setMaxVelocity(getMaxVelocity());
        driver.setAnimationState("DRIVECAR", theLocale.getWorldTime());

        if (playerDriving) {
            theLocale.playSoundLoop(inflight_soundbind, true);
            movingForward = true;
            // movingForward stays true only if the driver has no z velocity at boarding.
            if ((driver.getPhysicsParams()).velocity[2] != 0) {
                movingForward = false;
            }
        }
        // begin taking input
        registerInputs();
    }

    /**
     * Stops driving: releases input, restores the driver's speed and
     * optionally its animation, and stops particles and sounds.
     */
    private final void stopDriving(boolean restore) {
        if (!driving) {
            return;
        }
        // Cleared first so a nested or repeated call returns at the guard.
        driving = false;

        // drop input
        releaseInputs();

        // stop driver
        driver.setMaxVelocity(savedMaxVelocity);

        if (restore) {
            // driver state
            driver.getBody().setAnimationState("RUN", theLocale.getWorldTime());
            driver.getBody().setAnimation("IDLE", false, theLocale.getWorldTime());
        }

        // particles
        particleManager.stopSystem(particleSystemBind);

        // driver sounds
        if (playerDriving) {
            theLocale.playSoundLoop(inflight_soundbind, false);
        }
    }

    /**
     * Destroys the entity, stopping any driving and releasing the particle
     * system.
     */
    public final void destroyed() {
        // cleanup driver
        stopDriving(true);

        // particleManager is null if initialize never ran.
        if (particleManager != null) {
            particleManager.closeSystem(particleSystemBind);
        }

        driver = null;
        particleManager = null;
        particleSystem = null;

        super.destroyed();
    }

    /**
     * Handles driving input from the UI while the player drives the car.
     */
    public final void guiAction(int action, boolean pressed) {
        // only process input when playerEID matches driverEID
        if (!playerDriving || driver == null) {
            return;
        }

        // zero out the input rotation
        inputRotation[2] = inputRotation[1] = inputRotation[0] = 0f;

        if (!driving) {
            return;
        }

        switch (action) {
            case 200:
                DebugLog.debugPrint("AutomobileBody: move forward : " + movingForward + ":" + playerDriving);
                if (pressed) {
                    movingForward = true;
                    theLocale.moveForward(this, true);
                } else {
                    theLocale.moveForward(this, false);
                }
                break;

            case 201:
                if (pressed) {
                    movingForward = false;
                    theLocale.moveBackward(this, true);
                } else {
                    theLocale.moveBackward(this, false);
                }
                break;

            case 202:
                if (pressed) {
                    // Press and release apply opposite 30 degree rotations, so a full press and
                    // release cancels out. Action 203 mirrors this.
                    inputRotation[1] = 30f;
                    theLocale.applyRotation(this, inputRotation);
                } else {
                    inputRotation[1] = -30f;
                    theLocale.applyRotation(this, inputRotation);
                }
                break;

            case 203:
                if (pressed) {
                    inputRotation[1] = -30f;
                    theLocale.applyRotation(this, inputRotation);
                } else {
                    inputRotation[1] = 30f;
                    theLocale.applyRotation(this, inputRotation);
                }
                break;

            case 207:
                // stop controlling the car
                if (pressed) {
                    // Input is dropped before the super call handles the leave action, and only on
                    // press.
                    releaseInputs();
                    super.guiAction(action, pressed);
                }
                break;

            default:
                super.guiAction(action, pressed);
        }
    }

    /**
     * Steers the driver with the mouse while driving.
     */
    public final void guiMouseMove(int action, float[] data) {
        // only process input when playerEID matches driverEID
        if (!playerDriving || driver == null) {
            return;
        }
        if (!driving) {
            return;
        }

        theLocale.applyFixedRotation(driver, data);
    }

    /**
     * Register ui events
     */
    private final void registerInputs() {
        DebugLog.debugPrint("AutomobileBody: taking inputs... " + playerDriving);
        // only process input when playerEID matches driverEID
        if (!playerDriving || driver == null) {
            return;
        }
        if (theLocale.getUI() == null) {
            DebugLog.debugPrint("AutomobileBody: getUI failed: Locale = " + theLocale.getClass());
            return;
        }

        // register for events
        DebugLog.debugPrint("AutomobileBody: registering for events");
        // Actions 204, 205, 206, 208 and 309 reach super.guiAction through the default case. This
        // list must match the one in releaseInputs.
        theLocale.getUI().hasWindow(this);
        theLocale.getUI().canOpenWindow(this, 207);
        theLocale.getUI().canOpenWindow(this, 200);
        theLocale.getUI().canOpenWindow(this, 201);
        theLocale.getUI().canOpenWindow(this, 202);
        theLocale.getUI().canOpenWindow(this, 203);
        theLocale.getUI().canOpenWindow(this, 205);
        theLocale.getUI().canOpenWindow(this, 206);
        theLocale.getUI().canOpenWindow(this, 204);
        theLocale.getUI().canOpenWindow(this, 309);
        theLocale.getUI().canOpenWindow(this, 208);
    }

    /**
     * Unregister ui events
     */
    private final void releaseInputs() {
        // Also called from initialize before anything is registered, and on every stopDriving.
        DebugLog.debugPrint("AutomobileBody: releasing inputs...");
        if (theLocale.getUI() == null) {
            return;
        }

        // unregister ui events
        theLocale.getUI().closeWindow(this);
        theLocale.getUI().tryOpenWindow(this, 207);
        theLocale.getUI().tryOpenWindow(this, 200);
        theLocale.getUI().tryOpenWindow(this, 201);
        theLocale.getUI().tryOpenWindow(this, 202);
        theLocale.getUI().tryOpenWindow(this, 203);
        theLocale.getUI().tryOpenWindow(this, 205);
        theLocale.getUI().tryOpenWindow(this, 206);
        theLocale.getUI().tryOpenWindow(this, 204);
        theLocale.getUI().tryOpenWindow(this, 309);
        theLocale.getUI().tryOpenWindow(this, 208);
    }

    /** animation engine that plays nothing and reports a fixed velocity */
    public class StubAnimationEngine extends AnimationEngine {
        /**
         * Engine that plays nothing: every state or animation request fails, and the velocity
         * query always reports {100, 100}.
         */
        int[] velocity = { 100, 100 };

        /**
         * Creates a new instance of <code>StubAnimationEngine</code>.
         *
         * @param entity The entity this animation engine is going to assist
         *            with timing animations
         */
        public StubAnimationEngine(Entity entity) {
            super(entity);
        }

        public boolean setState(String stateName, long ts) {
            return false;
        }

        public boolean setAnimation(String animName, boolean restart, long ts) {
            return false;
        }

        public boolean setAnimationLooped(String animName, boolean restart, long ts, boolean loop) {
            return false;
        }

        public boolean hasState(String stateName) {
            return false;
        }

        public boolean hasAnimation(String animName) {
            return false;
        }

        public boolean hasStateAnimation(String stateName, String animName) {
            return false;
        }

        public boolean setSecondaryState(String stateName, long ts) {
            return false;
        }

        public boolean getAnimationVelocity(String stateName, int[] vel) {
            vel[0] = velocity[0];
            vel[1] = velocity[1];
            return true;
        }
    }
}
