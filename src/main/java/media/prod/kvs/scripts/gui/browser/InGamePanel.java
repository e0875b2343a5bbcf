/*
 * Shows the in-game pause panel with resume and quit buttons. Closing it by key or by the resume
 * button restores pointer mode, unpauses the game, restores the engine sound in supermarket
 * locales and makes the HUD visible again. Quit hands control to the SetHud script instead.
 */
package media.prod.kvs.scripts.gui.browser;

import media.prod.kvs.scripts.GameUtil;
import media.prod.kvs.scripts.generic.browser.AbstractSetHud;

import muse.client.ClientController;
import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.util.DebugLog;
import muse.util.PauseController;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglFrame;
import muse.util.script.ClientScript;

public class InGamePanel extends ClientScript
{

	private PanelManager menuManager;
	private ClientController clientContext;

	DmglButton 	resumeButton,quitButton;
	
	private DmglFrame panel = new DmglFrame() {
		
		public void processKey(int keyCode)
		{
			DebugLog.debugPrint("Key pressed in InGamePanel: " + keyCode);
			
			// Key codes 13 and 27 both close the panel, and all other keys are ignored.
			switch (keyCode)
			{
				case 13:
				case 27:
					
					// Start eating the next keystroke.
					AbstractSetHud sp = (AbstractSetHud) InGamePanel.sc.getScript("SetHud");
					sp.ignoreNextKey();

					hidePanel();
					
					break;
					default:
				break;
			}			
		}
		
		public void processAction(int action, Object reference)
		{
			if (reference instanceof DmglButton)
			{
				DmglButton button = (DmglButton)reference;			
				if ((button == resumeButton) && (action == 0))
				{
					hidePanel();
				}
				else if ((button == quitButton) && (action == 0))
				{
					AbstractSetHud sp = (AbstractSetHud) InGamePanel.sc.getScript("SetHud");
					// Quit leaves this panel open and lets SetHud end the game.
					sp.quitGame();
				}
			}
		}
	};
	
	public void initialize ()
	{
		menuManager = PanelManager.getInstance();;
		clientContext = menuManager.getClientContext();
		
		new WidgetLoader().loadFrame( panel, "/scripts/gui/browser/InGamePanel.xml" );		
		resumeButton = (DmglButton) panel.getWidget("button_resume");
		// Labels from the XML serve as message keys and are replaced with localized text.
		resumeButton.setLabel( sc.getMessage( resumeButton.getLabel() ) );
		quitButton = (DmglButton) panel.getWidget("button_quit" );
		quitButton.setLabel( sc.getMessage( quitButton.getLabel() ) );
	}
		
	final void hidePanel()
	{
		sc.setPointerMode(true);
		menuManager.closePanel(panel);
		PauseController.getInstance().setPaused( false );

		// In supermarket locales the player's moving sound is set from its skin, and it is left
		// unchanged when GameUtil returns none.
		if ( sc.getLocaleBody().getEntityName().startsWith( "supermarket" ) )
		{
			String movingSound = GameUtil.getEngineSound( (sc.getPlayerEntity()).getSkin() );

			if ( movingSound != null )
				sc.getPlayerEntity().setProperty( sc.getPlayerEntity(), (byte) 1, "movingSound", movingSound, 0, false, 0.0f );
		}
		
		AbstractSetHud sp=(AbstractSetHud)sc.getScript("SetHud");
		
		sp.setHudVisible(true);
	}

}
