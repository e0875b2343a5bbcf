package media.prod.kvs.scripts.gui.browser;

import muse.util.script.ClientScript;

public class SetupPanel extends ClientScript {

	private SetupPanelFrame frame;
	
	@Override
	public void initialize() {
		frame = new SetupPanelFrame(sc);
		frame.initialize();
	}
	
	/**
	 * Set whether this panel is being called from the 3D world or not.
	 * @param calledFromTheWorld Whether or not the 3D view is being displayed.
	 */
	public void setCalledFrom3DWorld(boolean calledFromTheWorld) {
		// initialize() must run first, because frame is only created there.
		frame.setCalledFrom3DWorld(calledFromTheWorld);
	}

}
