package muse.util;

import muse.entity.event.MotionEvent;

/**
 * This interface provides methods called to provide updates on
 * object motion and collisions.
 */
public interface MotionListener {

    public void motionStarted(String gUID, float[] targetPosition, int id);

    public void motionComplete(String gUID, float[] finalPosition, int status);

    public void collision(MotionEvent motionEvent, String gUID1, String gUID2,
                    float[] endPosition);

}
