package media.prod.kvs.entity;

/**
 * The <code>MotionSensorBody</code> class is the body of the motion
 * sensor trap.
 */
public class MotionSensorBody extends DetectionTrapBody {
}
