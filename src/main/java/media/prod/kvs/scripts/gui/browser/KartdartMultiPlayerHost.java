/*
 * Builds the multiplayer host frame with this script's sc, initializes it, and forwards setLocale
 * calls to that frame.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.util.script.ClientScript;

public class KartdartMultiPlayerHost extends ClientScript
{
	private KartdartMultiPlayerHostFrame frame;

	/**
	 * Initializes the script.
	 */
	public void initialize()
	{
		frame = new KartdartMultiPlayerHostFrame(sc);
		frame.initialize();
	}

	public void setLocale(String mapId, String mapVariant)
	{
		frame.setLocale(mapId, mapVariant);
	}
}
