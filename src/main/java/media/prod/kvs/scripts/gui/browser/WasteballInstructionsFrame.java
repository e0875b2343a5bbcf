/*
 * Instructions frame that initializes the shared InstructionsFrame for wasteball, then activates
 * navigation buttons 3 and 1 and deactivates 2 and 0.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.client.ClientScriptController;

public class WasteballInstructionsFrame extends InstructionsFrame {

	public WasteballInstructionsFrame(ClientScriptController scriptController) {
		super(scriptController);
	}
	
	public void initialize() {
		super.initialize("wasteball");
		
		setButtonActive(3,true);
		
		setButtonActive(2,false);
		
		setButtonActive(0,false);
		setButtonActive(1,true);
		
	}
}
