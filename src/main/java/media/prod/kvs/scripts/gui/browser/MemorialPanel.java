/*
 * Builds a MemorialPanelFrame with the script's sc, fills it from the MemorialPanel.xml layout
 * through a fresh WidgetLoader, and only then calls its initialize.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.client.panel.WidgetLoader;
import muse.util.script.ClientScript;

public class MemorialPanel extends ClientScript {

  private MemorialPanelFrame memorialPanelFrame;


  public void initialize() {
    memorialPanelFrame = new MemorialPanelFrame(sc);
    WidgetLoader widgetLoader = new WidgetLoader();
    widgetLoader.loadFrame(memorialPanelFrame, "/scripts/gui/browser/MemorialPanel.xml");


    memorialPanelFrame.initialize();//Initialize it

  }

}
