package media.prod.kvs.scripts.gui.browser;

import muse.util.script.ClientScript;

/** 
 * The root GUI script and controller for the "instructions" panel.
 */
public class KartdartInstructions extends ClientScript
{
    /** The top level frame for this panel. */
    private InstructionsFrame frame;

    /**
     * Must run before setLocale(), which uses the frame created here.
     */
    public void initialize()
    {
    	frame = new KartdartInstructionsFrame( sc );
    	frame.initialize();
    }

	public void setLocale(String language, String country)
	{
		frame.setLocale(language, country);
	}

}
