/*
 * Client script that builds a CharacterPanelFrame bound to this script on initialize, then
 * forwards locale, mission and custom-look settings to it.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.util.script.ClientScript;

public class CharacterPanel extends ClientScript 
{

  private CharacterPanelFrame characterFrame;
  
// The interfaces of the script
  
  public void initialize()
  {
  	characterFrame=new CharacterPanelFrame(sc,this);
  	characterFrame.initialize();
  }

  public void setLocale(String localeFile, String mission, boolean customLooks)
  {
  	characterFrame.setLocale(localeFile,mission, customLooks);
  }

}
