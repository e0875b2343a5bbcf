/*
 * Wraps a SinglePlayerFrame as a client script. initialize builds and initializes the frame with
 * the inherited sc, and locale changes are forwarded to the frame.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.util.script.ClientScript;

public class SinglePlayer extends ClientScript {

	//------------------------------------------------------------------------
	// Panel instance
	//------------------------------------------------------------------------
	private SinglePlayerFrame singlePlayerFrame;

	//------------------------------------------------------------------------
	// Initialization method
	//------------------------------------------------------------------------
	public void initialize() {
		// setLocale dereferences this frame, so initialize must run before any locale change.
		singlePlayerFrame = new SinglePlayerFrame(sc);
		singlePlayerFrame.initialize();
	}

	public void setLocale(String language, String country) {
		singlePlayerFrame.setLocale(language, country);
	}
}
