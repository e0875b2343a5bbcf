package media.prod.kvs.entity;

/**
 * The <code>LaserReceiverBody</code> class manages the laser receiver
 * object at the end of the laser, with the LaserMind class being the
 * brain in between.
 */
public class LaserReceiverBody extends muse.entity.ObjectBody {
}
