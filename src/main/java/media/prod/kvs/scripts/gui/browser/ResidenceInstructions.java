/*
 * Script entry point that creates and initializes the residence instructions frame and forwards
 * locale settings to it.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.util.script.ClientScript;

public class ResidenceInstructions extends ClientScript
{
	private ResidenceInstructionsFrame frame;
	
	public void initialize()
	{
		frame = new ResidenceInstructionsFrame(sc);
    	frame.initialize();
	}
	
	public void setLocale(String topic, String locale)
	{
		frame.setLocale(topic, locale);
	}
}
