/*
 * Creates a MultiPlayerHostFrame in initialize and passes locale changes to it, so setLocale needs
 * initialize to have run first.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.util.script.ClientScript;

public class MultiPlayerHost extends ClientScript
{
    private MultiPlayerHostFrame frame;

    public void initialize()
    {
        frame = new MultiPlayerHostFrame(sc);
        frame.initialize();
    }

    public void setLocale(String language, String country)
    {
        frame.setLocale(language,country);
    }
}
