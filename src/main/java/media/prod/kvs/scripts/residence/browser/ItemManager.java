package media.prod.kvs.scripts.residence.browser;

import media.prod.kvs.scripts.generic.browser.AbstractItemManager;

import muse.client.panel.WidgetLoader;
import muse.util.dmgl.DmglFrame;

/**
 * See parent class documentation for more information.
 * <p>
 * Item manager of the residence mission HUD.
 * </p>
 */
public class ItemManager extends AbstractItemManager {

    /**
     * Constructor.
     * 
     * @param frame The HUD frame.
     * @param loader Widget loader.
     */
    ItemManager(DmglFrame frame, WidgetLoader loader) {
        // All item handling lives in the parent class; this subclass only passes the frame and
        // loader on.
        super(frame, loader);
    }
}
