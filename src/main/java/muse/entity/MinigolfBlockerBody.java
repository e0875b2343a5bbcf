package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.MotionEvent;

/**
 * This class handles the entity body for the Minigolf blocker entity class.
 *
 */
public final class MinigolfBlockerBody extends AnimatedBody {

    /**
     * Never reset, so a blocker falls at most once in the lifetime of this body.
     */
    private boolean fallen = false;
    private int fallSoundId = -7;  /* no sound assigned */

    /**
     * Sets up the minigolf blocker body.
     *
     */
    public final void initialize() {
        super.initialize();
        getProperty("soundname").setCallback(this);
        getProperty("soundname").forceCallback();
    }

    /**
     * Processes any property change that happened to a property for which the script asked to be notified.
     *
     * @param property The property to process
     * @param value    The string value of the property
     */
    protected void processPropertyChange(Property property, String value) {
        if (property.getName().equals("soundname")) {
            // Release the previous sound before adding the new one, so a rename does not leave it
            // behind.
            removeSound(fallSoundId);
            fallSoundId = addSound(property.getString(this).trim());
        }

        super.processPropertyChange(property, value);
    }

    public void processEntityEvent(Event event) {
        MotionEvent me;

        switch (event.type) {
            case Event.MOTION:
                me = (MotionEvent) event;
                // falls once when hit by an entity of collision type 2 while active
                if (!fallen &&
                    getPropertyBool("active") &&
                    me.hasEntityTarget &&
                    me.targetEntity != null &&
                    me.targetEntity.getCollisionType() == 2) {

                    // The flag is set first, so later collisions during or after the fall are
                    // ignored.
                    fallen = true;
                    setAnimation(getPropertyString("animation"), true, currentTime, "FALLEN");
                    theLocale.playSound(fallSoundId);
                }
                break;
        }

        // call the superclass's method to handle all other events
        super.processEntityEvent(event);
    }

    /**
     * destroyed should be implemented if any entity specific destruction needs to take place.
     */
    public final void destroyed() {
        super.destroyed();
    }
}
