package muse.util;

import muse.entity.WorldEvent;

/**
 * Simple interface through which objects can handle/listen to world events.
 * Also provides the listener's entity id and world coordinates.
 */
public interface WorldEventListener {
	
	public abstract void handleWorldEvent(WorldEvent event);
	
	public abstract int getListenerEID();
	
	public abstract void getWorldEventListenerPosition(float[] position);
	
}
