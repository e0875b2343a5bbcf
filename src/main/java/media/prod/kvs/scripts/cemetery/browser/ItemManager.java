/*
 * Item manager for the cemetery HUD that adds nothing to AbstractItemManager and only passes it
 * the frame and widget loader.
 */
package media.prod.kvs.scripts.cemetery.browser;

import media.prod.kvs.scripts.generic.browser.AbstractItemManager;

import muse.client.panel.WidgetLoader;
import muse.util.dmgl.DmglFrame;

public class ItemManager extends AbstractItemManager {
   ItemManager(DmglFrame frame, WidgetLoader loader) {
      super(frame, loader);
   }
}
