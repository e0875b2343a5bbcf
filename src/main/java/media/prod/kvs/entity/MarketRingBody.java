/*
 * Spins the ring about its third rotation axis by 0.5 degrees each time more than 20 ms have
 * passed, wrapping back below 360.
 */
package media.prod.kvs.entity;

public class MarketRingBody extends muse.entity.ObjectBody {
	private long lastUpdateTime = 0;
	private final long updateIntervalMs = 20;
	private float rotation[] = new float[3];

	public void update(long globalTime) {
		super.update(globalTime);
		if (globalTime - lastUpdateTime > updateIntervalMs) {
			lastUpdateTime = globalTime;
			getRotation(rotation);
			rotation[2] += 0.5f;
			if (rotation[2] > 360.0f) {
				// Example: 359.8 + 0.5 = 360.3, which becomes 0.3.
				rotation[2] = rotation[2] - 360.0f;
			}
			setRotation(rotation);
		}
	}
}
