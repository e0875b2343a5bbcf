package muse.jni.dmgl;

/**
 * Receives mouse movement with a button held from a DmglWindow.
 */
public interface MouseDraggedListener
{
	public void mouseDragged(int x, int y, int id);
}
