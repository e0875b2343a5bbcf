package media.prod.kvs.scripts.gui.browser;

import muse.util.script.ClientScript;

/**
 *
 * This class displays the buttons for Single Player, Multiplayer and Instructions
 */
public class GameStart extends ClientScript
{
  private GameStartFrame gsFrame;
  
  
  // The interfaces of the script
  
  public void initialize()
  {
    gsFrame = new GameStartFrame( sc );
    gsFrame.initialize();
  }
  
  
  public void setLocale( String gameMode, String locale )
  {
    gsFrame.setLocale( gameMode, locale );
  }
  
}
