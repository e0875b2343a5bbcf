package muse.jni.dmgl;

/**
 * Receives mouse movement from a DmglWindow.
 */
public interface MouseMovedListener
{
	public void mouseMoved(int x, int y, int id);
}
