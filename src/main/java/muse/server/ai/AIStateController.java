/*
 * Implemented by AIStateMachine, where initialize, execute, stop and unloadLocale request INIT,
 * EXECUTE, STOPPED and INACTIVE through stateTransition, which returns the resulting state.
 */
package muse.server.ai;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import muse.entity.LocaleCore;
import muse.entity.WorldEvent;

/**
 * <p>Title: AIStateController</p>
 */

public interface AIStateController {
	public void execute(Object userData, Object obj2);
	public void stop();
	public boolean loadState(DataInputStream is, byte protocolVersion);
	public boolean saveState(DataOutputStream os, byte protocolVersion);
	public void initialize(LocaleCore locale);
	public void unloadLocale(boolean destroy);
	public int stateTransition(WorldEvent event, int eventType, Object data);
}
