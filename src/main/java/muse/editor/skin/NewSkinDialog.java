package muse.editor.skin;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import muse.util.TextManager;

/**
 * NewSkinDialog displays a JOptionPane to the user with radio buttons
 * allowing them to choose which type of skin they would like to create.
 * The choice is passed to the skin editor as an action command.
 *
 */
public class NewSkinDialog
	extends JPanel
	implements ActionListener
{


	/**
	 * Name of the new skin to be created.
	 */
	private String skinName;
	/**
	 * Parent skin editor component.
	 */
	private SkinEditor parent;
	/**
	 * Dialog used to get input from the user.
	 */
	private JDialog dialog = null;
	/**
	 * Pane container for the dialog.
	 */
	private JOptionPane optionPane;
	/**
	 * Panel for the header label.
	 */
	private JPanel headerPanel;
	/**
	 * Panel for the radio buttons.
	 */
	private JPanel radioPanel;
	/**
	 * Header label.
	 */
	private JLabel headerLabel;
	/**
	 * Array of buttons.
	 */
	private JButton[] buttons;
	/**
	 * The first (default) radio button.
	 */
	private JRadioButton staticRadio;
	/**
	 * The second radio button.
	 */
	private JRadioButton shapeRadio;
	/**
	 * The third radio button.
	 */
	private JRadioButton boneRadio;
	/**
	 * Group containing the radio buttons.
	 */
	private ButtonGroup typeGroup;






	/**
	 * Constructor: assigns the field attributes and builds the layout
	 * 
	 * @param name
	 * 		name of the skin to be created.
	 * @param parent
	 * 		parent skin editor component.
	 */
	public NewSkinDialog(String name, SkinEditor parent)
	{
		this.skinName = name;
		this.parent = parent;
		buildLayout();
	}




	/**
	 * Build the layout of the dialog box.
	 */
	private void buildLayout()
	{
		// buttons
		buttons = new JButton[3];
		// Action commands are untranslated keys, so actionPerformed matches them whatever the
		// display language.
		buttons[0] = new JButton(TextManager.translate("skinEditor", "BTN_OK"));
		buttons[0].setActionCommand("BTN_OK");
		buttons[0].addActionListener(this);
		buttons[1] = new JButton(TextManager.translate("skinEditor", "BTN_CANCEL"));
		buttons[1].setActionCommand("BTN_CANCEL");
		buttons[1].addActionListener(this);
		buttons[2] = new JButton(TextManager.translate("skinEditor", "BTN_HELP"));
		buttons[2].setActionCommand("BTN_HELP");
		buttons[2].addActionListener(this);

		// header label
		headerLabel = new JLabel(TextManager.translate("skinEditor", "DLG_SELECT_SKIN_TYPE"));
		headerPanel = new JPanel(new GridLayout(0,1));
		headerPanel.add(headerLabel);

		// radio buttons
		staticRadio = new JRadioButton(TextManager.translate("skinEditor", "SKIN_TYPE_STATIC"));
		// Static is preselected so that OK always finds one type selected.
		staticRadio.setSelected(true);
		shapeRadio = new JRadioButton(TextManager.translate("skinEditor", "SKIN_TYPE_SHAPE"));
		boneRadio = new JRadioButton(TextManager.translate("skinEditor", "SKIN_TYPE_BONE"));

		// group
		typeGroup = new ButtonGroup();
		// The ButtonGroup makes the three types mutually exclusive.
		typeGroup.add(staticRadio);
		typeGroup.add(shapeRadio);
		typeGroup.add(boneRadio);
		radioPanel = new JPanel(new GridLayout(3,0));
		radioPanel.add(staticRadio);
		radioPanel.add(shapeRadio);
		radioPanel.add(boneRadio);

		// layout
		setLayout( new BoxLayout(this, BoxLayout.Y_AXIS) );
		add(headerPanel);
		add(radioPanel);

	}



	/**
	 * Show the dialog and get the user's decision.
	 */
	public void show()
	{
		// These buttons replace the option pane's own OK/Cancel buttons, with buttons[0] as the
		// initial choice. They never set the pane's value, so the dialog closes only through
		// dispose in actionPerformed or through its window.
		optionPane = new JOptionPane(this, JOptionPane.PLAIN_MESSAGE,
			JOptionPane.OK_CANCEL_OPTION, null, buttons, buttons[0] );

		// create the dialog for the JOptionPane
		dialog = optionPane.createDialog(parent,
			 TextManager.translate("skinEditor", "TITLE_NEW_SKIN_DIALOG") );

		// launch the dialog
		dialog.show();
	}





	public void actionPerformed(ActionEvent e)
	{
		String s = e.getActionCommand();

		// dialog is created in show(), so commands must not arrive before show() has been called.
		if (s.equals("BTN_OK"))
		{
			// check which button the user selected
			if (staticRadio.isSelected())
				parent.actionPerformed(new ActionEvent(this, 0,
					"NEW_STATIC_SKIN") );
			else if (shapeRadio.isSelected())
				parent.actionPerformed(new ActionEvent(this, 0,
					"NEW_SHAPE_SKIN") );
			else if (boneRadio.isSelected())
				parent.actionPerformed(new ActionEvent(this, 0,
					"NEW_BONE_SKIN") );
			// The parent handles the new-skin command while this dialog is still open. The dialog
			// closes only after that returns.
			dialog.dispose();
		}
		else if (s.equals("BTN_HELP"))
		{
			// Help only closes the dialog, so it behaves the same as Cancel.
			dialog.dispose();
		}
		else if (s.equals("BTN_CANCEL"))
		{
			dialog.dispose();
		}
	}


}
