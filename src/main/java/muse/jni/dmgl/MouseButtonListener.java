package muse.jni.dmgl;

/**
 * Receives mouse button presses and releases from a DmglWindow; returning true consumes the event.
 */
public interface MouseButtonListener
{
	public boolean mousePressed(int x, int y, int button);

	public boolean mouseReleased(int x, int y, int button);
}
