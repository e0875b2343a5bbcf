/*
 * Script entry point that builds the captured-residence frame, initializes it, and forwards the
 * quit flag to it.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.util.script.ClientScript;

public class ResidenceCaptured extends ClientScript
{
	private ResidenceCapturedFrame frame;
	
	public void initialize()
	{
		frame = new ResidenceCapturedFrame(sc);
		frame.initialize();
	}

	public ResidenceCapturedFrame getFrame()
	{
		return frame;
	}
	
	/**
	 * initialize must run first; before that, frame is null.
	 */
	public void setQuitOnMouseClickFlag(boolean quit)
	{
		frame.setQuitOnMouseClick(quit);
	}
}
