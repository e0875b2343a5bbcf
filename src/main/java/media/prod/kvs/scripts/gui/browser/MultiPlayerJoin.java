/*
 * Script that builds and initializes a MultiPlayerJoinFrame from sc and forwards setLocale calls
 * to it.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.util.script.ClientScript;

public class MultiPlayerJoin extends ClientScript {

	private MultiPlayerJoinFrame frame;

	public void initialize() {
		frame = new MultiPlayerJoinFrame(sc);
		frame.initialize();
	}

	public void setLocale(String mapName, String mapFolder) {
		frame.setLocale(mapName,mapFolder);
	}
}
