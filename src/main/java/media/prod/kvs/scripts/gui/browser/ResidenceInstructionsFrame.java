/*
 * Configures the instructions screen for the residence: button states, mouse-handedness labels and
 * an info text that depends on whether the residence is finished. Ok either starts the game
 * directly or sends the player to the character panel, and back returns to the main menu.
 */
package media.prod.kvs.scripts.gui.browser;

import media.prod.kvs.scripts.GameUtil;
import media.prod.kvs.scripts.generic.KvsGameProperties;

import muse.client.ClientScriptController;
import muse.client.panel.PanelManager;
import muse.util.PropertiesManager;
import muse.util.dmgl.DmglLabel;

public class ResidenceInstructionsFrame extends InstructionsFrame
{
	private DmglLabel bLabel;
	private DmglLabel bInstructionLabel;
	private String bLabelKey;
	
	public ResidenceInstructionsFrame(ClientScriptController client)
	{
		super(client);
	}

	public void initialize()
	{
		super.initialize("residence");
		
		bLabel = (DmglLabel)getWidget("labelB");
		// The label's original text is saved as a key before any translation, so displayed can
		// retranslate it correctly each time it runs.
		bLabelKey = bLabel.getText();
		bInstructionLabel = (DmglLabel)getWidget("labelBInstruction");
		
		bInstructionLabel.setText( client2.getMessage(bInstructionLabel.getText()) );
	}

	public void displayed()
	{
		super.displayed();
		
		// Ids 3, 0 and 1 are enabled and id 2 is disabled every time the screen is shown.
		setButtonActive(3, true);
		setButtonActive(2, false);
		setButtonActive(0, true);
		setButtonActive(1, true);
		
		rightCtrlLabel.setText("");

		// In the right-handed case, bLabel is translated from the key it held at initialization. In the
		// left-handed case, it uses a fixed key.
		if (!PanelManager.getInstance().getClientContext().isInvertMouseButtons())
		{
			rLabel.setText( client2.getMessage("MENU_INSTRUCTIONS_V_RH") );
			bLabel.setText( client2.getMessage(bLabelKey) );
		}
		else
		{
			rLabel.setText( client2.getMessage("MENU_INSTRUCTIONS_V_LH") );
			bLabel.setText( client2.getMessage("MENU_INSTRUCTIONS_B_LH") );
		}
		// When the residence is not finished, the info label's current text is treated as a
		// message key and translated.
		if (KvsGameProperties.getInstance().isResidenceFinished()) 
		{
			localeInfoText.setText( client2.getMessage("MENU_INSTRUCTIONS_RESIDENCE_SECONDARY") );
		}
		else 
		{
			localeInfoText.setText( client2.getMessage(localeInfoText.getText()) );
		}
	}

	/**
	 * All four buttons are disabled before either branch. The game starts only when a non-empty
	 * currentPlayer property exists and both the character tag and voice pack tag are present;
	 * otherwise this panel closes and the character panel is configured and opened.
	 */
	protected void doOkAction()
	{
		setButtonActive(3, false);
		setButtonActive(2, false);
		setButtonActive(0, false);
		setButtonActive(1, false);

		// check if there's a default player
		String defaultPlayer = PropertiesManager.getStringProperty("client", "currentPlayer");
		if (defaultPlayer != null && !defaultPlayer.equalsIgnoreCase("") && KvsGameProperties.getInstance().hasCharacterTag() && KvsGameProperties.getInstance().hasVoicePackTag())
		{
			GameUtil.startGame(mapName, locale, true, null, false);
		}
		else
		{
			PanelManager.getInstance().closePanel(this);

			((CharacterPanel)client2.getScript("CharacterPanel")).setLocale("residence", "2", true);
			PanelManager.getInstance().showPanel("character panel");
		}
	}

	protected void doBackAction()
	{
		PanelManager.getInstance().closePanel(this);
		PanelManager.getInstance().showPanel("main menu");
	}
}
