package muse.jni.dmgl;

/**
 * Receives window state changes; none of the calls carries any data about the window.
 */
public interface WindowListener
{
	/**
	* Notifies that the window is being restored from its minimized 
	* state to its normal state.
	*/
	public void windowRestored();

	/**
	* Notifies that the window is being resized.
	*/
	public void windowResized();

	/**
	* Notifies that the window is being minimized.
	*/
	public void windowMinimized();
	
	/**
	* Notifies that Muse is being closed.
	*/
	public void windowClosing();
}
