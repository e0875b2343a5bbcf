package media.prod.kvs.entity;

/**
 * The <code>KVSTrap</code> interface is used by Traps to define points
 * earned by triggering or deactivating the trap.
 */
public interface KVSTrap {
	/** Returns int reward for triggering trap. */
	int triggeredPoints();
	
	/** Returns int reward for deactivating trap. */
	int deactivatePoints();

	/** Returns whether the trap is currently activated(armed). */
	boolean isActivated();
}
