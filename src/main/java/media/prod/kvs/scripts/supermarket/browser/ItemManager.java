/*
 * Supermarket item manager whose constructor, after the base setup, hides the background and box
 * widgets of item slots 0 to 3.
 */
package media.prod.kvs.scripts.supermarket.browser;

import media.prod.kvs.scripts.generic.browser.AbstractItemManager;

import muse.client.panel.WidgetLoader;
import muse.util.dmgl.DmglFrame;

public class ItemManager extends AbstractItemManager
{

    ItemManager(DmglFrame dmglFrame, WidgetLoader widgetLoader)
    {
        super(dmglFrame, widgetLoader);

        for (int i = 0; i < 4; i++)
        {
            itemBacks[i].setVisible(false);
            itemBoxes[i].setVisible(false);
        }

    }
}
