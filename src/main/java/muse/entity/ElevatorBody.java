package muse.entity;

import java.util.Vector;

import muse.util.DebugLog;

/**
* An Elevator.
*
*/
public final class ElevatorBody extends EntityBody {
    private LocaleCore localeCore;
    private String name = new String();

    /** Maximum elevator height. */
    private int maxHeight;

    /** Minium elevator height. */
    private int minHeight;

    /** Elevator speed, per update. */
    private int speed;

    /** True if the elevator is moving. */
    private boolean moving = false;

    /** True if going up */
    private boolean goingUp = true;

    /** A list of entities within the elevator's boundaries. */
    private Vector containedEntities;

    /** ID for the sound. */
    private int soundId = -7;

    /** Helper */
    private int[] stepDelta = new int[3];

    private float[] position = new float[3];

    /** Helper */
    private int[] spareOffset = new int[3];

    public final void coreInitialize(Locale locale) {
        super.coreInitialize(locale);

        localeCore = (LocaleCore) locale;
        // The list must exist before stopAtBottom or stopAtTop calls moveContained.
        containedEntities = new Vector();

        /** Start at the bottom or the top. */
        if (getPropertyBool("bottom")) {
            stopAtBottom();
        } else {
            stopAtTop();
        }
    }

    public final void initialize() {
        super.initialize();

        getProperty("maxHeight").setCallback(this);
        getProperty("maxHeight").forceCallback();
        getProperty("minHeight").setCallback(this);
        getProperty("minHeight").forceCallback();
        getProperty("speed").setCallback(this);
        getProperty("speed").forceCallback();
        // bottom is not forced, since every change to it calls activate.
        getProperty("bottom").setCallback(this);
        getProperty("soundname").setCallback(this);
        getProperty("soundname").forceCallback();
    }

    public void destroyed() {
        super.destroyed();
        localeCore = null;
        containedEntities.clear();
    }

    protected void processPropertyChange(Property property, String mindId) {

        String propertyName = property.getName();
        if (propertyName.equals("maxHeight")) {
            maxHeight = property.getInt(this);
        } else if (propertyName.equals("minHeight")) {
            minHeight = property.getInt(this);
        } else if (propertyName.equals("speed")) {
            speed = property.getInt(this);
        } else if (propertyName.equals("bottom")) {
            activate(true);
        } else if (propertyName.startsWith("soundname")) {
            removeSound(soundId);
            soundId = addSound(property.getString(this).trim());
        }
        /** Let the superclass handle the change too. */
        super.processPropertyChange(property, mindId);
    }

    /**
    * Start the elevator.
    *
    * @param something unused
    */
    public void activate(boolean something) {
        DebugLog.debugPrint("Elevator has been activated!");
        /** Ignore if already moving. */
        if (moving) {
            return;
        }

        /** Collect the entities inside the elevator. */
        containedEntities.removeAllElements();
        ((LocaleCore) theLocale).entitysContainedWithin(this, containedEntities);
        DebugLog.debugPrint("Number of entitys : " + containedEntities.size());

        if (!getPropertyBool("bottom")) {
            goingUp = true;
        } else {
            goingUp = false;
        }

        // The sound loops until update reaches a limit.
        theLocale.playSoundLoop(soundId, true);

        moving = true;
    }

    /** Update the animation and sound. */
    public void update(long now) {
        if (moving) {
            getPosition(position);
            if (goingUp) {
                // The limits check the elevator's own Y. step shifts the elevator and the contained
                // entities, by speed units per update.
                if (position[1] < maxHeight) {
                    step(1, speed);
                } else {
                    /** Stop at the top. */
                    stopAtTop();
                    /** Disable sound. */
                    theLocale.playSoundLoop(soundId, false);
                }
            } else {
                if (position[1] > minHeight) {
                    step(-1, speed);
                } else {
                    /** Stop at the bottom. */
                    stopAtBottom();
                    /** Disable sound. */
                    theLocale.playSoundLoop(soundId, false);
                }
            }
        }
    }

    /**
      Stop the elevator at the top.
    */
    private void stopAtTop() {
        getPosition(position);
        // Sets the elevator to the exact limit height. moveContained with 0 then only drops
        // entities that have left.
        position[1] = maxHeight;
        setPosition(position);
        moveContained(0, 0);
        moving = false;
    }

    /**
    Stop the elevator at the bottom.
    */
    private void stopAtBottom() {
        getPosition(position);
        position[1] = minHeight;
        setPosition(position);
        moveContained(0, 0);
        moving = false;
    }

    /**
    Move the elevator and its contained entitys one step.
    *
    @param direction 1 to move up, anything else to move down
    @param amount how much to move
    */
    private void step(int direction, int amount) {

        /** UNDOCUMENTED: Y axis is up. */
        if (direction == 1) {
            // Only the Y part of stepDelta is written. Direction 1 moves up, and anything else
            // moves down.
            stepDelta[1] = amount * 1;
        } else {
            stepDelta[1] = -amount * 1;
        }
        moveContained(direction, stepDelta[1]);
        getPosition(position);
        position[1] += stepDelta[1];
        setPosition(position);
    }

    /**
    Move any entitys contained within the elevator.
    *
    @param direction unused
    @param amount how much to offset contained entitys along the Y axis
    */
    private void moveContained(int direction, int amount) {
        Entity e;
        // Walks backwards so that removeElementAt does not skip the next entry.
        for (int i = containedEntities.size() - 1; i >= 0; i--) {
            e = (Entity) containedEntities.elementAt(i);
            /** If an entity is no longer within the elevator, remove it from the container list. */
            if (!theLocale.isEntityInEntity(this, e)) {
                containedEntities.removeElementAt(i);
            } else {
                // Reuses the position scratch array, so callers fetch the elevator's own position
                // again before using it.
                e.getPosition(position);
                position[1] += amount;
                e.setPosition(position);
            }
        }
    }
}
