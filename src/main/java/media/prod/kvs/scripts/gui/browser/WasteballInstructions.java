/*
 * Script that builds and initializes a WasteballInstructionsFrame and forwards setLocale to it, so
 * initialize must run first.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.util.script.ClientScript;

public class WasteballInstructions extends ClientScript {

	private InstructionsFrame frame;
	
	public void initialize() {
		frame=new WasteballInstructionsFrame(sc);
		frame.initialize();
	}

	
	public void setLocale(String frameName,String detailName){
		
		frame.setLocale(frameName,detailName);
		
	}
	

}
