/*
 * Script entry that builds a KartPanelFrame in initialize and forwards locale and server state to
 * it; initialize must run before setLocale, as frame is null until then.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.util.script.ClientScript;

public class KartPanel extends ClientScript {

  private KartPanelFrame frame;

  public KartPanel() {
    super();
  }

  public void initialize() {
    frame = new KartPanelFrame(sc, this);
    frame.initialize();
  }

  public void setLocale(String language, String stateString, boolean requiresMapDownload, boolean hasValidServers, String locale) {
    frame.setLocale(language, stateString, requiresMapDownload, hasValidServers, locale);
  }

}
