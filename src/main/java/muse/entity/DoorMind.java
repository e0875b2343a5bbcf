package muse.entity;

import muse.util.DebugLog;

/**
* The mind side of a door.
*
*/
public abstract class DoorMind extends EntityMind implements Lockable {

    /** True if the door is moving */
    private boolean moving = false;

    /** True if the door is open */
    private boolean open = false;

    /** The last time we updated in milliseconds */
    private long lastUpdateTime;

    /** The last time we moved the door in milliseconds. */
    private long lastMoveTime;

    /** The total time the door takes to open or close in  milliseconds. */
    protected int duration;

    /** The time the current move started in milliseconds. */
    private long startTime;

    /** True if the last move was stopped early. */
    private boolean stoppedEarly;

    /** What fraction through the open/close animation we are. */
    private float openRatio;

    /** Whether or not we are scheduled to close */
    private boolean autoCloseScheduled = false;

    /** When we are scheduled to close */
    private long autoCloseTime;

    /** A delay, in milliseconds, after which door will close automatically */
    private long autoCloseDelay;

    /** Whether update() moves the door. Subclasses may turn it off. */
    protected boolean doPositionUpdate = true;

    /** An object used to apply doors new locations and motions for stand alone dream space */
    private DoorBody body;

    public void coreInitialize(Locale locale) {
        super.coreInitialize(locale);
        addEntityType(67108864);
        enableSound();

        // The body is cached for all later calls and is set to null in destroyed.
        body = (DoorBody) getBody();
    }

    public void initialize() {
        super.initialize();

        // Duration and autoCloseDelay are forced so both fields are set before the first move or
        // auto-close.
        getProperty("duration").setCallback(this);
        getProperty("duration").forceCallback();
        getProperty("autoCloseDelay").setCallback(this);
        getProperty("autoCloseDelay").forceCallback();
        getProperty("isOpen").setCallback(this);
        getProperty("isLocked").setCallback(this);
        // Sets up the body's sound IDs from the mind side.
        body.initialize();
        open = getProperty("isOpen").getBoolean(this);
        if (open) {
            // Goes through the body, so openRatio becomes 1 only if the body accepts it.
            applyOpenRatio(1, 0, 0);
        }
    }

    public void destroyed() {
        super.destroyed();
        body = null;
    }

    public void initPropertyInfo() {
        super.initPropertyInfo();

        PropertyInfo propertyInfo = null;

        // If one registration throws, the ones after it in this block are skipped and only a
        // warning is logged.
        try {
            addPropertyInfo(new PropertyInfo("focusInfo", "FI_BASICDOOR_UNLOCKED"), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("portal", ""), 1, 1, 0);
            addPropertyInfo(
                new PropertyInfo("focusInfoWhenLocked", "FI_BASICDOOR_LOCKED"),
                1,
                1,
                0);

            // These defaults are what the forced callbacks in initialize read.
            addPropertyInfo(new PropertyInfo("duration", 0, 0x7fffffff, 1000), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("isOpen", false), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("isLocked", false), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("keycode", 0, 0x7fffffff, 0), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("startSound", "doorslid.wav"), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("stopSound", ""), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("lockingSound", 0, 0x7fffffff, "lock.wav"), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("doorLockedSound", ""), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("openedSound", ""), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("closedSound", ""), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("playDoorLockedSound", false), 1, 1, 16);
            addPropertyInfo(
                new PropertyInfo("linkedDoor", (byte) 10, this, ""),
                1,
                1,
                0);
            addPropertyInfo(new PropertyInfo("autoCloseDelay", 0, 0x7fffffff, 0), 1, 1, 0);

            addPropertyInfo(new PropertyInfo("autoLock", true), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("autoOpen", true), 1, 1, 0);
            (getPropertyInfo("immobile")).setDefault(new Boolean(true));

            /**
             * clickToTrigger determines whether entities of type 5 can
             * trigger the door by clicking on it.
             */
            addPropertyInfo(new PropertyInfo("clickToTrigger", true), 1, 1, 0);
        }
        catch (InvalidPropertyValueException e) {
            /** Should never happen! */
            DebugLog.warnWithException(
                "Invalid property information specified for entity " + getEntityName(),
                e);
        }

    }

    /**
     * A step refused by the body stops the door early. stopMoving then flips isOpen, which sends
     * the door back the other way.
     */
    public void update(long now) {
        if (isMoving() && doPositionUpdate) {
            if (!updateMove(now, true)) {
                /** The body refused the move; stop early. */
                stopMoving(true);
            } else if (now > startTime + duration) {
                updateMove(now, false);
                stopMoving(false);
            }
        }

        // Runs whether or not the door is moving. It closes on the first update strictly after
        // autoCloseTime.
        if (autoCloseScheduled && now > autoCloseTime) {
            autoCloseScheduled = false;
            setProperty("isOpen", false);
        }
    }

    /*
     the 3d world has told us where this door should be!
     */
    protected void applyLocation(float[] position, float[] rotation) {
        // Locations are applied only on the mind side.
        if (isMind()) {
            body.applyLocation(position, rotation);
        }
    }

    protected void locked(boolean isLocked) {
        /** If we're unlocking and autoOpen, open the door */
        if (!isLocked && getPropertyBool("autoOpen") && !open) {
            toggleOpen();
        }
    }

    protected boolean isMoving() {
        return moving;
    }

    /**
    * Start opening/closing the door, taking into account how far open/closed it is already.
    *
    *@param isOpen true to start opening, false to start closing
    */
    synchronized protected void startMoving(boolean isOpen) {
        // Synchronized with updateMove, since both write lastUpdateTime and startTime. The
        // back-dating works as in DoorBody: with duration 1000 and openRatio 0.4 when opening,
        // startTime = now - 400.
        if (!stoppedEarly && !moving) {
            /** Start at the beginning. */
            lastUpdateTime = theLocale.getWorldTime();
            startTime = lastUpdateTime;
            moving = true;
        }
        else {
            moving = true;

            lastUpdateTime = theLocale.getWorldTime();
            if (!isOpen) {
                // We're closing the door. Update the start time to account for our current position.
                startTime = lastUpdateTime - (long) ((1.0f - openRatio) * duration);
            }
            else {
                // We're opening the door. Update the start time to account for our current position.
                startTime = lastUpdateTime - (long) (openRatio * duration);
            }
        }
        lastMoveTime = lastUpdateTime;
    }

    /**
    * Stop the door.
    *
    * @param stoppedEarly true if we're stopping early
    */
    protected void stopMoving(boolean stoppedEarly) {
        moving = false;
        // Set before isOpen is flipped below, so a startMoving caused by that flip resumes from
        // openRatio.
        this.stoppedEarly = stoppedEarly;

        // In stand-alone mode the body's own update is skipped, so it must be stopped from here.
        if (Entity.isStandAlone) {
            body.stopMoving(stoppedEarly);
        }

        if (stoppedEarly) {
            setProperty("isOpen", !getPropertyBool("isOpen"));
        } else {
            // After a full move: the open event carries the final state, auto-close is armed only
            // for an open door with a positive delay, and a closed door locks itself when autoLock
            // is set.
            dispatchOpenEvent(getPropertyBool("isOpen"));
            if (getPropertyBool("isOpen") && autoCloseDelay > 0) {
                autoCloseScheduled = true;
                autoCloseTime = theLocale.getWorldTime() + autoCloseDelay;
            }
            if (!getPropertyBool("isOpen")
                && !getPropertyBool("isLocked")
                && getPropertyBool("autoLock")) {
                setProperty("isLocked", true);
            }
        }
    }

    /**
     * Update the door.
     *
     * @param now time in ms of this update
     * @param throttle if true, updates less than 50 ms apart are ignored
     * @return false if the body refused the new open ratio
     */
    synchronized private boolean updateMove(long now, boolean throttle) {
        long deltaTime = now - lastUpdateTime;
        if (throttle && (deltaTime < 50 || duration == 0)) {
            /** Ignore update requests more often than 20 times a second. */
            return true;
        }
        lastUpdateTime = now;
        long elapsed = now - startTime;

        // Example: elapsed 600 with duration 1000 gives 0.6, or 0.4 when closing.
        float moveRatio = (float) elapsed / duration;
        if (moveRatio > 1) {
            moveRatio = 1;
        }
        if (!getPropertyBool("isOpen")) {
            moveRatio = 1 - moveRatio;
        }
        return applyOpenRatio(moveRatio, elapsed, deltaTime);
    }

    protected boolean applyOpenRatio(float openRatio, long elapsed, long delta) {
        // openRatio keeps the last accepted ratio, so a refused step resumes from where the door
        // last was.
        if (body.applyOpenRatio(openRatio, elapsed, delta)) {
            this.openRatio = openRatio;
            return true;
        }
        return false;
    }

    protected void processPropertyChange(Property property, String mindId) {
        String propertyName = property.getName();
        if (propertyName.equals("duration")) {
            duration = property.getInt(this);
        } else if (propertyName.equals("isOpen")) {
            // Acts and forwards only on a real change, which ends any echo between linked doors.
            if (property.getBoolean(this) != open) {
                open = property.getBoolean(this);
                startMoving(open);

                /** Also notify the door that is linked to us. */
                Entity linkedDoor = localeCore.getEntityByName(getPropertyString("linkedDoor"));
                // The door that caused this change is skipped, so two linked doors don't send the
                // change back and forth.
                if (linkedDoor != null
                    && linkedDoor != this
                    && mindId != linkedDoor.getEntityName()) {
                    linkedDoor.setProperty(
                        this,
                        (byte) 3,
                        "isOpen",
                        null,
                        0,
                        open,
                        0.0F);
                }

            }

        } else if (propertyName.equals("isLocked")) {
            // Unlike isOpen, lock changes are forwarded every time. Only the skip of the sender
            // stops the echo.
            locked(property.getBoolean(this));

            /** Also notify the door that is linked to us. */
            Entity linkedDoor = localeCore.getEntityByName(getPropertyString("linkedDoor"));
            if (linkedDoor != null
                && linkedDoor != this
                && mindId != linkedDoor.getEntityName()) {
                linkedDoor.setProperty(
                    this,
                    (byte) 3,
                    "isLocked",
                    null,
                    0,
                    property.getBoolean(this),
                    0.0F);
            }

        } else if (propertyName.equals("autoCloseDelay")) {
            autoCloseDelay = property.getInt(this);
        }
        super.processPropertyChange(property, mindId);
    }

    public void requestTrigger(int actorId, int doorId) {
        Entity actor = ((LocaleCore) theLocale).getEntity(actorId);
        // Type 5 actors trigger the door only when clickToTrigger is set. Any other type always
        // can.
        if (getPropertyBool("clickToTrigger") || !actor.isType(5)) {
            if (!getPropertyBool("isLocked")) {
                toggleOpen();
            } else {
                /**
                 Only entities of type 5 can unlock the door with a key.
                 */
                if (actor.isType(5)) {
                    boolean dooropen = false;
                    Entity item;
                    // The first inventory item whose keycode matches ends the search.
                    for (int i = 0; i < actor.getInventoryCount(); i++) {
                        item = actor.getInventoryItem(i);
                        if (item.isType(536870912)
                            && item.getPropertyInt("keycode") == getPropertyInt("keycode")) {

                            /** A matching key was found. */
                            dooropen = true;
                            break;
                        }
                    }

                    if (dooropen) {
                        // A matching key flips the lock. An unlock can then open the door through
                        // locked() when autoOpen is set.
                        setProperty("isLocked", !getPropertyBool("isLocked"));
                    } else {
                        // Without a key, the body plays the locked sound.
                        setProperty("playDoorLockedSound", true);
                    }
                }
            }
        }
    }

    public void toggleLock(int keyCode) {
        // Only an exact key code flips the lock. A wrong code is only logged.
        if (keyCode == getPropertyInt("keycode")) {
            setProperty("isLocked", !getPropertyBool("isLocked"));
        } else {

            DebugLog.debugPrint(
                "\tInvalid key code ("
                    + keyCode
                    + ") for specified for door "
                    + getEntityName()
                    + ". The correct code is "
                    + getPropertyInt("keycode"));
        }
    }

    /**
       Open or close the door.
    */

    private void toggleOpen() {
    
        setProperty("isOpen", !getPropertyBool("isOpen"));
    
    }

    private final void dispatchOpenEvent(boolean open) {
        WorldEvent event_p = localeCore.getEmptyWorldEvent(WorldEvent.DOOR_STOPPED, 0);
        event_p.producerEID = getEntityID();
        // paramA is 1 for open and 0 for closed. paramG carries the door's name.
        event_p.paramA = open ? 1 : 0;
        event_p.paramG = getEntityName();
        localeCore.disperseWorldEvent(event_p);
    }
}
