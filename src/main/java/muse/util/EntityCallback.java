/*
 * Receives a motion event along with its entity and a string id.
 */
package muse.util;

import muse.entity.Entity;
import muse.entity.event.MotionEvent;

public interface EntityCallback {
    public void handle(MotionEvent motionEvent, Entity entity, String id);
}
