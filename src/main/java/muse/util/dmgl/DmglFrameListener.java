/*
 * Callback told whenever a DmglFrame is suspended or resumed.
 */
package muse.util.dmgl;

public abstract interface DmglFrameListener {
	public abstract void frameSuspended(DmglFrame frame, boolean suspended);
}
