/*
 * Drives the game-start menu for one mode, with buttons for single player, multiplayer and
 * instructions. setLocale must run before any button is pressed: it picks which location is shown
 * and stores the mode that processAction later uses to choose the next panel. A button press
 * closes this panel and opens one chosen by the mode. The exception is multiplayer in a CD build,
 * which shows a trailer popup and leaves this panel open. Escape and the back action return to the
 * main menu and play a window-open sound.
 */
package media.prod.kvs.scripts.gui.browser;

import media.prod.kvs.gui.TrailerPopup;

import muse.client.ClientScriptController;
import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.client.protocol.ProtocolCodes;
import muse.util.MediaLocation;
import muse.util.dmgl.DmglButton;

/**
 *
 * This class displays the buttons for Single Player, Multiplayer and Instructions
 */
public class GameStartFrame extends NavigationMenuFrame
implements ProtocolCodes
{
  // general class fields
  private DmglButton singleButton;
  private DmglButton multiButton;
  private DmglButton instructionsButton;
	
  private String mode;
  private String locale;
	
  private ClientScriptController 	host;
  private TrailerPopup trailerPopup = new TrailerPopup();

  /**
   *
   * Constructor
   * @param host the client script controller
   */
  public GameStartFrame(ClientScriptController host)
  {
    super(host);
    this.host=host;
  }
	
  /**
   * Initializes the frame and loads its widgets.
   */
  public void initialize() 
  {
    // The XML is loaded before super.initialize, and each button's text from it is used as a
    // message key and replaced with the host's localized string.
    new WidgetLoader().loadFrame( this, "/scripts/gui/browser/GameStart.xml" );
    super.initialize();
    
    singleButton = (DmglButton) getWidget("single");
    multiButton = (DmglButton) getWidget("multi");
    instructionsButton = (DmglButton) getWidget("instructions");
    
    singleButton.setText( host.getMessage( singleButton.getText() ) );
    multiButton.setText( host.getMessage( multiButton.getText() ) );
    instructionsButton.setText( host.getMessage( instructionsButton.getText() ) );
    
    setButtonActive(3, true);
    setButtonActive(2, false);
    setButtonActive(0, false);
    setButtonActive(1, true);
    
    trailerPopup.initialize( new WidgetLoader() );
  }
	
  /**
   * Respond to key presses: escape goes back
   * @param key int - key code of the key pressed
   */
  public void processKey(int key)
  {
    switch(key)
    {
      case 27:
        doBackAction();
        break;
    }
  }
  
  
  /** Receive an action message */
  public void processAction( int command, Object reference )
  {
    // Check for a 'back' or 'next' message
    super.processAction(command, reference);

    if(reference instanceof DmglButton)
    {
      DmglButton button = (DmglButton) reference;
			
      // Only command 0 from one of the three buttons triggers navigation. A null mode here would
      // throw, so setLocale must already have been called.
      if(command == 0)
      {
        if(button == singleButton)
        {
          PanelManager.getInstance().closePanel(this);
          // Any mode starting with "supermarket" goes to "kartdart singleplayer"; every other mode
          // goes to "singleplayer".
          if(mode.startsWith("supermarket"))
          {
            PanelManager.getInstance().showPanel("kartdart singleplayer");
          }
          else
          {
            PanelManager.getInstance().showPanel("singleplayer");
          }
        }
        else if(button == multiButton)
        {
          if (MainMenuFrame.isCdBuild())
            trailerPopup.setPopup(null,0,true,"POPUP_TRAILER_MULTIPLAYER",
                                               null,2,false,false,0);
          else
          {
            PanelManager.getInstance().closePanel(this);
            PanelManager.getInstance().showPanel("multiplayer join");
          }
        }
        else if( button==instructionsButton )
        {
          // The panel is closed before the mode is checked, so a mode matching none of the three
          // cases opens nothing in its place. Here "supermarket" matches anywhere in the string,
          // unlike the prefix test used for the single-player button.
          PanelManager.getInstance().closePanel(this);
          if( mode.equals( "wasteball" ) )
          {
            PanelManager.getInstance().showPanel( "wasteball instructions" );
          }
          else if ( mode.equals( "cemetery" ) )
          {
            PanelManager.getInstance().showPanel( "cemetery instructions" );
          }
          else if ( mode.indexOf( "supermarket" ) > -1 )
          {
            PanelManager.getInstance().showPanel( "kartdart instructions" );
          }
        }
      }
    }
  }
	
  /**
   *
   * Return to the main menu.
   *
   */
  protected void doBackAction()
  {
    doMainMenuAction();
    playWindowOpenSound();
  }
  
// The interfaces of the class
  
  public void setLocale( String gameMode, String textFile )
  {
    // front stays -1 for an unrecognised mode. Otherwise wasteball maps to 0, supermarket-prefixed
    // modes to 1 and cemetery to 2, and the value goes to showLocation.
    int front = -1;
    
    if( gameMode.equals( "wasteball" ) )
    {
      front = 0;
    }
    else if( gameMode.equals( "cemetery" ) )
    {
      front = 2;
    }
    else if( gameMode.startsWith( "supermarket" ) )
    {
      front = 1;
    }
    
    showLocation( front );
    
    mode = gameMode;
    locale = textFile;
  }
  
  /**
   *
   * Play a "window open" sound
   *
   */
  private void playWindowOpenSound()
  {
    String mediaPath = MediaLocation.getMediaDir() + "/sounds/";
    
    // return if no media path can be found
    if ( mediaPath == null )
    {
      return;
    }
    
    // The sound is loaded, set to full gain and played once, since the looped flag is false.
    int bufferId = PanelManager.getInstance().getClientContext().getRenderSettings().loadSoundWithType( "common/new_window_opens.wav", (byte) 3, true );
    PanelManager.getInstance().getClientContext().getRenderSettings().setSoundGain(bufferId, 1.0f);
    PanelManager.getInstance().getClientContext().getRenderSettings().playSoundLooped(bufferId, false);
  }
  
}
