/*
 * Offers the player help, setup, purchase basket, resume and quit buttons over a background while
 * a game runs. initWidgets creates and loads the widgets once and labels the buttons with text
 * looked up by key from the client context obtained through PanelManager. layoutForBasket then
 * shows or hides the basket button and respaces the rest. Button actions swap this panel for the
 * help or setup panel or the basket, resume play, or quit to a menu, and Enter or Esc also resume.
 */
package muse.client.panel;

import muse.client.ClientController;
import muse.jni.dmgl.DmglKeys;
import muse.renderer.Renderer3;
import muse.util.DebugLog;
import muse.util.PropertiesManager;
import muse.util.dmgl.DmglBackground;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglWidget;

/**
*  Pause menu shown when in game
*/
public class InGamePanel extends DmglFrame implements DmglKeys {

    private PanelManager controller;

	/**
	 * Client context from PanelManager, used both for button label text looked up by key and to
	 * quit the game.
	 */
	private ClientController strings;

    private DmglBackground background;
    private DmglButton helpButton;
    private DmglButton setupButton;
    private DmglButton basketButton;
    private DmglButton resumeButton;
    private DmglButton quitButton;
    
    private boolean initialized = false;

    public InGamePanel(Renderer3 renderer) {
        super(renderer, renderer.getFontRenderer(), renderer.mediaManager);
        controller = PanelManager.getInstance();
        strings = controller.getClientContext();
    }


    // widget creation and initialization
    public void initWidgets(WidgetLoader loader) {

        if ( ! initialized ) {

            // create widget components
            background      = new DmglBackground(this, "In-Game Panel Background");
            helpButton      = new DmglButton(this, "In-Game Panel Help Button");
            setupButton     = new DmglButton(this, "In-Game Panel Setup Button");
            basketButton    = new DmglButton(this, "In-Game Panel Purchase Basket Button");
            resumeButton    = new DmglButton(this, "In-Game Panel Resume Button");
            quitButton      = new DmglButton(this, "In-Game Panel Quit Button");
            
			// Set button labels
			helpButton.setLabel(strings.formatName("IN_GAME_PANEL_HELP_LABEL"));
			setupButton.setLabel(strings.formatName("IN_GAME_PANEL_SETUP_LABEL"));
			basketButton.setLabel(strings.formatName("IN_GAME_PANEL_PURCHASE_BASKET_LABEL"));
			resumeButton.setLabel(strings.formatName("IN_GAME_PANEL_RESUME_LABEL"));
			quitButton.setLabel(strings.formatName("IN_GAME_PANEL_QUIT_LABEL"));


            // load and set up widgets
            DmglWidget widget;
            // Walks every widget the frame holds. Buttons are loaded, given mouse motion and
            // selection and wired to processAction, and the background is loaded. Every widget,
            // whatever its type, is then made active and visible.
            for (int i = 0; i < widgets.size(); i++) {

                widget = (DmglWidget)widgets.elementAt(i);

                try {
                    if (widget instanceof DmglButton) { 
                        loader.loadButton((DmglButton)widget);
                        widget.setMouseMotion(true);
                        widget.setMouseSelection(true);
                        widget.setActionHandler(this);
                    } else if (widget instanceof DmglBackground) {
                        loader.loadBackground((DmglBackground)widget);   
                    }
                } catch (Exception e) {
                    // A load failure is reported through DebugLog, and the loop still goes on to
                    // activate and show that widget.
                    DebugLog.fatalWithException("Exception thrown.", e);
                }
                widget.setActive(true);
                widget.setVisible(true);
            }
            initialized = true;
        }
    }


    // handle user input
    public void processKey(int key) {
        // Only Enter and Esc are handled; any other key is dropped, not dispatched to widgets.
        switch (key) {
            case 13: // Enter
            case 27: // Esc
                close();
                break;
        }
    }
   
   
    public void layoutForBasket(boolean inBasket) {
        // With the basket shown, the other four buttons sit 0.1 apart from 0.3 to 0.7, leaving 0.5
        // between setup and resume free of them; the basket button's own location is not changed
        // here. Without it they close up to 0.08 apart, from 0.38 to 0.62, and the background
        // shrinks from 0.68 to 0.58.
        if (inBasket) {
            basketButton.setVisible(true);
            helpButton.setLocation(.5f, .7f, (byte) 0);
            setupButton.setLocation(.5f, .6f, (byte) 0);
            resumeButton.setLocation(.5f, .4f, (byte) 0);
            quitButton.setLocation(.5f, .3f, (byte) 0);
            background.setSize(.68f, .68f);
        } else {
            basketButton.setVisible(false);
            helpButton.setLocation(.5f, .62f, (byte) 0);
            setupButton.setLocation(.5f, .54f, (byte) 0);
            resumeButton.setLocation(.5f, .46f, (byte) 0);
            quitButton.setLocation(.5f, .38f, (byte) 0);
            background.setSize(.58f, .58f);
        }
    }


    // widget event handling
	public void processAction(int eventId, Object sender) {
		if ( sender instanceof DmglButton ) {
			DmglButton button = (DmglButton) sender;
            
			if (button == helpButton && eventId == 0) {
                controller.closePanel(this);
                controller.showPanel("help panel");
            
            } else if (button == setupButton && eventId == 0) {
                controller.closePanel(this);
                controller.showPanel("setup panel");
            
            } else if (button == basketButton && eventId == 0) {
                controller.closePanel(this);
                controller.showBasket();
            
            } else if (button == resumeButton && eventId == 0) {	
                close();
            
            } else if (button == quitButton && eventId == 0) {
                // Clears every open panel before choosing the menu: the mission menu when the
                // client property metaworld is alias, otherwise the main menu; the game is told to
                // quit only after that menu is shown.
                controller.clearPanels();
                
                if (PropertiesManager.getStringProperty("client", "metaworld").equals("alias")) {
                    controller.showPanel("mission menu");
                } else {
                    controller.showPanel("main menu");
                }

                // Tell the client to quit here
                strings.quitGame();
            
            }
		}
	}


    private void close() {
        controller.closePanel(this);
        controller.returnTo3DWorld();
            
        String metaworld = PropertiesManager.getStringProperty("client", "metaworld");
        // Only in the minigolf metaworld is the cursor shown again and the renderer switched back
        // to the player's point of view after the panel closes.
        if (metaworld.equals("minigolf")) {
            controller.showCursorResumeMouse();
            controller.renderer.setUsePlayerPov(true);
        }
    }
} // end InGamePanel
