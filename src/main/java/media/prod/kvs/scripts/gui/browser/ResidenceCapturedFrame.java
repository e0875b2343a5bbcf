/*
 * Shows a residence-captured message screen loaded from an XML layout, with two labels translated
 * through the controller. When the quit flag is set, any key closes the screen and returns to the
 * main menu. Action events are ignored.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.client.ClientScriptController;
import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.client.protocol.ProtocolCodes;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglLabel;

public class ResidenceCapturedFrame extends DmglFrame implements ProtocolCodes
{
	private ClientScriptController	client;

	private DmglLabel 	capturedLabel;
	private DmglLabel 	variousLabel;
	private boolean		quitOnMouseClick = false;
	
	public ResidenceCapturedFrame(ClientScriptController controller)
	{
		client = controller;
	}
	
	public void initialize()
	{
		// The layout must be loaded before super.initialize and getWidget, since the widgets
		// looked up below come from this file.
		new WidgetLoader().loadFrame(this, "/scripts/gui/browser/ResidenceCaptured.xml");
		
		super.initialize();

		capturedLabel = (DmglLabel)getWidget("captured");
		capturedLabel.setText( client.getMessage(capturedLabel.getText()) );

		variousLabel = (DmglLabel)getWidget("various");
		variousLabel.setText( client.getMessage(variousLabel.getText()) );
	}

	/**
	 * The key is passed to the superclass first. Closing happens only when the flag is set;
	 * otherwise keys have no effect here.
	 */
	public void processKey(int keyCode)
	{
		super.processKey(keyCode);

		if (quitOnMouseClick == true)
		{
			PanelManager.getInstance().closePanel(this);
			PanelManager.getInstance().showPanel("main menu");
		}
	}
	
	public void processAction(int code, Object source)
	{
	}

	protected void doContinueAction()
	{
	}
	
	private void handleAction(Object source)
	{
	}

	/**
	 * Also swaps the "various" label to one of two message keys, which replaces the text set
	 * during initialize.
	 */
	void setQuitOnMouseClick(boolean quit)
	{
		quitOnMouseClick = quit;

		DmglLabel label = (DmglLabel)getWidget("various");
		String message = quit ? "MENU_CAPTURED_MISC" : "MENU_CAPTURED_CONTINUE";

		label.setText(client.getMessage(message));
	}
}
