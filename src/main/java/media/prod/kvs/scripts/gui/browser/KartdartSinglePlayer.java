/*
 * Builds a KartdartSinglePlayerFrame with this script's sc, initializes it, and forwards setLocale
 * calls to that frame.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.util.script.ClientScript;

public class KartdartSinglePlayer extends ClientScript
{
	private KartdartSinglePlayerFrame frame;

	/**
	 * Initializes the script.
	 */
	public void initialize()
	{
		frame = new KartdartSinglePlayerFrame(sc);
		frame.initialize();
	}

	public void setLocale(String mapId, String mapVariant)
	{
		frame.setLocale(mapId, mapVariant);
	}
}
