package muse.entity;

import muse.locale.Collision;
import muse.locale.Node2;
import muse.math.Vector3;
import muse.util.DebugLog;
import muse.util.Log;

/**
* A DoorBody.
*
*/
public class DoorBody extends EntityBody implements Lockable {

    /** True if the door is moving */
    private boolean moving = false;

    /** True if the door is open */
    private boolean open = false;

    /** If true, the door can't close */
    private boolean closeDisabled = false;

    /** Unused sound ID. */
    private int lastSoundId;

    /** Which entity is moving the door? Null if the door is not moving */
    private Entity movingEntity;

    /** The last time we updated in milliseconds */
    protected long currentTime;

    /** The last time we moved the door in milliseconds. */
    private long lastMoveTime;

    /** The total time the door takes to open or close in  milliseconds. */
    protected int duration;

    /** The time the current move started in milliseconds. */
    private long startTime;

    /** True if the last move was stopped early. */
    private boolean stoppedEarly;

    /** ID of the locked sound. */
    private int doorLockedSoundId = -7;

    /** ID of the opened sound. */
    private int openedSoundId = -7;

    /** ID of the closed sound. */
    private int closedSoundId = -7;

    /** ID of the start sound. */
    private int startSoundId = -7;

    /** ID of the stop sound. */
    private int stopSoundId = -7;

    /** ID of the locking sound. */
    private int lockingSoundId = -7;

    /** Collision helper. */
    private Collision motionState = new Collision();

    /** Helper variable */
    private float[] position = new float[3];

    /** Helper variable */
    private float[] rotation = new float[3];

    /** our unused time (between frames) */
    private long unusedTime;

    /** our elapsed time (in millisecond)  in the current move. */
    private long elapsedTime;

    /** What fraction through opening temporal we are. */
    private float moveRatio;

    /** What fraction through the open/close animation we are. */
    private float openRatio;

    /** Helper var */
    private Vector3 positionHelper = new Vector3();

    /** Helper var */
    private Vector3 rotationHelper = new Vector3();

    /** Whether update() moves the door. Subclasses may turn it off. */
    protected boolean doPositionUpdate = true;

    private int[][] oldVertices = new int[8][3];

    private int[][] newVertices = new int[8][3];

    /**
     * Duration is forced through its callback first so that any move started from here uses the
     * configured duration rather than 0.
     */
    public void coreInitialize(Locale locale) {

        super.coreInitialize(locale);

        getProperty("duration").setCallback(this);
        getProperty("duration").forceCallback();
        getProperty("isLocked").setCallback(this);
        getProperty("isOpen").setCallback(this);

        // Fills the position scratch array with the door's current position.
        getPosition(position);
        open = getProperty("isOpen").getBoolean(this);
        // A door that starts open is placed at ratio 1 and its portal shown. A closed door has its
        // portal hidden, so the space behind it starts out hidden.
        if (open) {
            applyOpenRatio(1, 0, 0);
            updatePortal(true);
        }
        else {
            updatePortal(false);
        }
    }

    /**
     * Each sound property is forced once so its sound ID is loaded now. playDoorLockedSound is
     * only registered, not forced, because every change to it plays the sound.
     */
    public void initialize() {
        super.initialize();
        getProperty("playDoorLockedSound").setCallback(this);
        getProperty("stopSound").setCallback(this);
        getProperty("stopSound").forceCallback();
        getProperty("startSound").setCallback(this);
        getProperty("startSound").forceCallback();
        getProperty("lockingSound").setCallback(this);
        getProperty("lockingSound").forceCallback();
        getProperty("doorLockedSound").setCallback(this);
        getProperty("doorLockedSound").forceCallback();
        getProperty("closedSound").setCallback(this);
        getProperty("closedSound").forceCallback();
        getProperty("openedSound").setCallback(this);
        getProperty("openedSound").forceCallback();
    }

    /**
     * In stand-alone mode the mind drives this body through stopMoving, so this update does
     * nothing there.
     */
    public void update(long now) {

        /** Don't update if we're standalone. */
        if (!Entity.isStandAlone && isMoving() && doPositionUpdate) {
            // A throttled step. It returns early if the last step was under 50 ms ago.
            updateMove(now, true);
            // While closeDisabled is set, the move is never finished here. applyLocation clears
            // the flag.
            if (closeDisabled == false) {
                // Only a non-negative duration can finish the move. The last unthrottled step lands
                // exactly on ratio 0 or 1 before the stop.
                if (duration >= 0 && now > startTime + duration) {
                    updateMove(now, false);
                    stopMoving(false);
                }
            }
        }
    }

    /**
     * The locking sound plays on both lock and unlock. The null check covers a callback that
     * arrives before a locale is set.
     */
    protected void locked(boolean isLocked) {
        if (theLocale != null) {
            theLocale.playSound(lockingSoundId);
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
    protected void startMoving(boolean isOpen) {
        // The portal is shown for the whole move, closing included, so the space behind stays
        // visible until stopMoving hides it.
        updatePortal(true);
        // A move restarts from time zero only when the last move ended normally and none is
        // running. Otherwise startTime is back-dated so the ratio goes on from openRatio.
        if (!stoppedEarly && !moving) {
            /** Start at the beginning. */
            currentTime = theLocale.getWorldTime();
            startTime = currentTime;
            moving = true;
        }
        else {
            /** Continue from the current position. */
            if (moving) {
                // Reversing a move in progress drops the entity that was moving the door.
                movingEntity = null;
            }
            moving = true;

            currentTime = theLocale.getWorldTime();
            if (!isOpen) {
                // We're closing the door. Update the start time to account for our current position.
                startTime = currentTime - (long) ((1.0f - openRatio) * duration);
            }
            else {
                // We're opening the door. Update the start time to account for our current position.
                startTime = currentTime - (long) (openRatio * duration);
            }
        }
        // The stop sound is cut and the start sound loops until stopMoving.
        lastMoveTime = currentTime;
        theLocale.stopSound(stopSoundId);
        theLocale.playSoundLoop(startSoundId, true);
    }

    /**
    * Stop the door.
    *
    * @param stoppedEarly true if we're stopping early
    */
    protected void stopMoving(boolean stoppedEarly) {
        moving = false;
        if (!stoppedEarly) {
            movingEntity = null;
        }
        theLocale.stopSound(startSoundId);
        theLocale.playSound(stopSoundId);
        this.stoppedEarly = stoppedEarly;
        /** If the door is closed, hide the portal and play the closed sound. */
        if (!open) {
            updatePortal(false);
            theLocale.playSound(closedSoundId);
        }
    }

    /** Update the door. Returns the result of applyOpenRatio. */
    private boolean updateMove(long now, boolean inwardsMove) {
        long deltaTime = now - currentTime;
        if (inwardsMove && (deltaTime < 50 || duration == 0)) {
            /** Ignore update requests more often than 20 times a second. */
            return true;
        }
        currentTime = now;
        elapsedTime = now - startTime;

        // Example: duration 1000 and elapsed 250 give 0.25. If isOpen is false (closing), this
        // becomes 0.75. The ratio is capped at 1 once the move runs past its duration.
        moveRatio = (float) elapsedTime / duration;
        if (moveRatio > 1) {
            moveRatio = 1;
        }
        if (!getPropertyBool("isOpen")) {
            moveRatio = 1 - moveRatio;
        }
        return applyOpenRatio(moveRatio, elapsedTime, deltaTime);
    }

    /**
    * Apply the given open ratio to the door.
    *
    * @param openRatio the ratio of open/close to apply
    * @param elapsed the time elapsed so far in the move operation
    * @param delta the time since the last update
    * @return true if the transformation was applied
    *
    */
    protected boolean applyOpenRatio(float openRatio, long elapsed, long delta) {
        // The base version only records the ratio and always accepts it. Subclasses may move the
        // geometry and return false to refuse.
        this.openRatio = openRatio;
        return true;
    }

    /**
    * Update the location of the door.
    *
    * @param newPosition the new position
    * @param newRotation the new rotation
    * @return true if the location change is allowed
    */
    protected boolean applyLocation(float[] newPosition, float[] newRotation) {
        // The scratch arrays get the old position and rotation before being overwritten with the
        // new location.
        getPosition(position);
        getRotation(rotation);

        /** Bug hunting. */
        if (Float.isNaN(newPosition[0])) {
            DebugLog.debugPrint(
                "DoorBody[applyLocation]: We got a NaN!! "
                    + hasMind()
                    + " [ "
                    + newPosition[0]
                    + ":"
                    + newPosition[1]
                    + ":"
                    + newPosition[2]
                    + " ]");
            Thread.dumpStack();
        }
        positionHelper.setBetween(position, newPosition);

        /*
         compute the bounding box at the old rotation
         */
        _resetBoundingBoxVertices(oldVertices, rotation);

        /*
         translate our bounding box so it matches the actual 3d world
         */
        for (int i = 0; i < oldVertices.length; i++) {
            // The old box is built from the old rotation and placed at the old position.
            oldVertices[i][0] += position[0];
            oldVertices[i][1] += position[1];
            oldVertices[i][2] += position[2];
        }

        // Math.round rounds half up to a whole number, e.g. 2.5 to 3 and -2.5 to -2. The unrounded
        // values still go to setPosition below.
        position[0] = Math.round(newPosition[0]);
        position[1] = Math.round(newPosition[1]);
        position[2] = Math.round(newPosition[2]);

        getBBVertices(newVertices);
        if (newRotation != null) {
            // Without a new rotation, the new box keeps the vertices from getBBVertices.
            _resetBoundingBoxVertices(newVertices, newRotation);
        }

        /*
         translate our bounding box so it matches world coordinates
         */
        for (int i = 0; i < newVertices.length; i++) {
            newVertices[i][0] += position[0];
            newVertices[i][1] += position[1];
            newVertices[i][2] += position[2];
        }

        // Any location update re-enables closing in update().
        closeDisabled = false;

        setPosition(newPosition);
        if (newRotation != null) {
            setRotation(newRotation);
        }

        // Every location is accepted.
        return true;
    }

    /**
    * Handle a change in properties
    *
    *@param property the property that changed
    */
    protected void processPropertyChange(Property property, String mindId) {

        String propertyName = property.getName();
        if (propertyName.equals("isOpen")) {
            boolean isOpen = property.getBoolean(this);
            // Only a real change acts. The opened sound plays when opening starts, while the
            // closed sound waits for stopMoving. open is set before startMoving so stopMoving sees
            // the target state.
            if (isOpen != open) {
                /** Play the open sound if we're opening. */
                if (isOpen) {
                    theLocale.playSound(openedSoundId);
                }
                open = isOpen;
                startMoving(open);
            }
        } else if (propertyName.equals("duration")) {
            duration = property.getInt(this);
        } else if (propertyName.startsWith("startSound")) {
            // Each old sound is removed before the trimmed new name is added, so only one ID per
            // role is held.
            removeSound(startSoundId);
            startSoundId = addSound(property.getString(this).trim());
        } else if (propertyName.startsWith("stopSound")) {
            removeSound(stopSoundId);
            stopSoundId = addSound(property.getString(this).trim());
        } else if (propertyName.startsWith("lockingSound")) {
            removeSound(lockingSoundId);
            lockingSoundId = addSound(property.getString(this).trim());
        } else if (propertyName.equals("isLocked")) {
            locked(property.getBoolean(this));
        } else if (propertyName.equals("closedSound")) {
            removeSound(closedSoundId);
            closedSoundId = addSound(property.getString(this).trim());
        } else if (propertyName.equals("openedSound")) {
            removeSound(openedSoundId);
            openedSoundId = addSound(property.getString(this).trim());
        } else if (propertyName.equals("doorLockedSound")) {
            removeSound(doorLockedSoundId);
            doorLockedSoundId = addSound(property.getString(this).trim());
        } else if (propertyName.equals("playDoorLockedSound")) {
            // The value is ignored. Each change plays the locked sound once.
            theLocale.playSound(doorLockedSoundId);
        }
        /** Let the superclass handle the change too. */
        super.processPropertyChange(property, mindId);
    }

    /**
     * An empty portal name skips all work. A name with no matching node in this cell is reported
     * to both logs, and visibility is left as it was.
     */
    private final void updatePortal(boolean visible) {
        String portal = getPropertyString("portal");
        if (portal.length() > 0) {
            Node2 node =
                ((LocaleCore) theLocale).getCellList()[getCellID()].getPortalVisibilityNode(portal);
            if (node != null) {
                node.setEntity(visible, this);
                ((LocaleBody) theLocale).cellVisibilityListDirty();
            } else {
                Log.logWarning(
                    "DoorBody - the specified portal,"
                        + portal
                        + ", for entity, "
                        + this.getEntityName()
                        + ", does not exist.");
                DebugLog.warn(
                    "DoorBody - the specified portal,"
                        + portal
                        + ", for entity, "
                        + this.getEntityName()
                        + ", does not exist.");
            }
        }
    }

    /**
    * Retrieves information to display about this entity when focused.
    *
    * @return the String to display about this entity as a focus
    */
    public String getFocusInfo() {
        // The key comes from focusInfoWhenLocked or focusInfo, depending on the lock. If getString
        // finds no text for it, the key itself is shown.
        String key, value;
        if (getPropertyBool("isLocked")) {
            key = getPropertyString("focusInfoWhenLocked");
        } else {
            key = getPropertyString("focusInfo");
        }
        value = getString(key);
        if (value == null) {
            return key;
        } else {
            return value;
        }
    }

    /**
     * The body takes no action on keys. DoorMind checks the key code.
     */
    public void toggleLock(int keyCode) {
    
    }
}
