package media.prod.kvs.scripts.wasteball.browser;

import media.prod.kvs.scripts.generic.browser.AbstractItemManager;

import muse.client.panel.WidgetLoader;
import muse.util.dmgl.DmglFrame;

/**
 * This class controls the display and functionality of the items inside the Wasteball inventory.
 */
public class ItemManager extends AbstractItemManager
{
	   /**
     * This class constructor.
     *
     * @param mainFrame The frame that the images of the class should be added to.
     * @param widgetLoader The Widgetloader containing the XML descriptions of the items
     */
    ItemManager(DmglFrame mainFrame, WidgetLoader widgetLoader)
    {
    	// All item behaviour comes from AbstractItemManager. The constructor is package-private,
    	// so only classes in this package create it.
    	super(mainFrame, widgetLoader);
    }
    

}
