/*
 * Client script that creates and initializes the credits frame when the script starts.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.util.script.ClientScript;

public class CreditPanel extends ClientScript 
{

  private CreditPanelFrame creditFrame;
  
// The interfaces of the script
  
  public void initialize()
  {
  	creditFrame=new CreditPanelFrame(sc);
  	creditFrame.initialize();
  }

}
