/*
 * Configures the shared instructions frame for the kartdart screen. initialize loads the
 * "kartdart" setup, sets button states and localizes two labels. displayed blanks several
 * inherited labels and picks the right-control text by mouse-button handedness.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.client.ClientScriptController;
import muse.client.panel.PanelManager;
import muse.util.dmgl.DmglLabel;

/**
 * Instruction frame for the Kartdart instructions screen. 
 */
public class KartdartInstructionsFrame extends InstructionsFrame
{
	private DmglLabel instructionTitleLabel;
	private DmglLabel instructionTextLabel;
	
    public KartdartInstructionsFrame( ClientScriptController context )
    {
        super( context );
    }
    
    public void initialize() 
    {
    	super.initialize( "kartdart" );
    	
    	setButtonActive(3, true);
    	setButtonActive(2, false);
    	setButtonActive(0, false);
        setButtonActive(1, true);
        
        instructionTitleLabel = (DmglLabel) getWidget("labelInstT");
        instructionTextLabel = (DmglLabel) getWidget("labelInstructionT");
        // The label texts from the layout are message keys and are replaced with localized
        // strings.
        instructionTitleLabel.setText(client2.getMessage(instructionTitleLabel.getText()));
        instructionTextLabel.setText(client2.getMessage(instructionTextLabel.getText()));
    }
    
	public void displayed() 
	{
		super.displayed();
		leftMouseInstructionLabel.setText(client2.getMessage(""));
		rightMouseInstructionLabel.setText(client2.getMessage(""));
		rLabel.setText(client2.getMessage(""));
		rightCtrlLabel.setText(client2.getMessage(""));
		// The right-handed text is used unless mouse buttons are inverted, in which case the
		// left-handed one is shown.
		if (!PanelManager.getInstance().getClientContext().isInvertMouseButtons())
			key2Label.setText(client2.getMessage("MENU_INSTRUCTIONS_RIGHTCTRL_RH"));
		else
			key2Label.setText(client2.getMessage("MENU_INSTRUCTIONS_RIGHTCTRL_LH"));
	}
}
