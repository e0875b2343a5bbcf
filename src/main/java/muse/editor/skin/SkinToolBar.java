package muse.editor.skin;

import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ToolTipManager;

/**
 * Tool bar of the skin editor.
 *
 */
public class SkinToolBar
	extends JPanel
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
	 * Button used to display the new skin dialog.
	 */
	private JButton newButton;
	/**
	 * Button used to load an existing skin into the editor.
	 */
	private JButton loadButton;
	/**
	 * Button used to save the current skin.
	 */
	private JButton saveButton;
	/**
	 * Button used to select the x-axis.
	 */
	private JToggleButton xAxisButton;
	/**
	 * Button used to select the y-axis.
	 */
	private JToggleButton yAxisButton;
	/**
	 * Button used to select the z-axis.
	 */
	private JToggleButton zAxisButton;
	/**
	 * Button used to select the orbit mode.
	 */
	private JToggleButton orbitModeButton;
	/**
	 * Button used to select the translate mode.
	 */
	private JToggleButton translateModeButton;
	/**
	 * Button used to select the camera move mode.
	 */
	private JToggleButton cameraMoveButton;
	/**
	 * Button used to select the contact point mode.
	 */
	private JToggleButton contactPointButton;
	/**
	 * Index for the new skin button.
	 */
	public static final int NEW_SKIN_BUTTON = 0;
	/**
	 * Index for the load skin button.
	 */
	public static final int LOAD_SKIN_BUTTON = 1;
	/**
	 * Index for the save skin button.
	 */
	public static final int SAVE_SKIN_BUTTON = 2;
	/**
	 * Index for the x-axis button.
	 */
	public static final int X_AXIS_BUTTON = 3;
	/**
	 * Index for the y-axis button.
	 */
	public static final int Y_AXIS_BUTTON = 4;
	/**
	 * Index for the z-axis button.
	 */
	public static final int Z_AXIS_BUTTON = 5;
	/**
	 * Index for the orbit mode button.
	 */
	public static final int ORBIT_MODE_BUTTON = 6;
	/**
	 * Index for the translate mode button.
	 */
	public static final int TRANSLATE_MODE_BUTTON = 7;
	/**
	 * Index for the contact point button.
	 */
	public static final int CONTACT_POINT_BUTTON = 8;
	/**
	 * Index for the camera move mode button.
	 */
	public static final int CAMERA_MOVE_BUTTON = 9;
	
	/**
	 * Size of icons.
	 */
	private final int ICON_SIZE = 24;
	
	


	/**
	 * Constructor: assigns the field attributes and builds the layout
	 * 
	 * @param name
	 * 		name of the skin to be created.
	 * @param parent
	 * 		parent skin editor component.
	 */
	public SkinToolBar(String name, SkinEditor parent)
	{
		this.skinName = name;
		this.parent = parent;
		buildToolBar(parent);
	}



	/**
	 * Build the layout of the toolbar.
	 * 
	 * @param p
	 * 		parent skin editor.
	 */
	private void buildToolBar(SkinEditor p)
	{
		// The tool tip setting is global: every tool tip in the application becomes heavyweight,
		// so tips can draw over heavyweight components.
		ImageIcon icon;
		// Resolved first against the class path root and, if not found there, against the working
		// directory.
		String path = "muse/editor/skin/images/";
		JToolBar toolBar = new JToolBar();

		// make tool tips heavyweight
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled( false );

		// new button
		icon = loadIcon(path + "new.png");
		newButton = WidgetFactory.createIconButton(icon, "TIP_NEW_SKIN", "NEW_SKIN", parent, true);

		// load button
		icon = loadIcon(path + "load.png");
		loadButton = WidgetFactory.createIconButton(icon, "TIP_LOAD_SKIN", "LOAD_SKIN", parent, true);

		// save button
		icon = loadIcon(path + "save.png");
		saveButton = WidgetFactory.createIconButton(icon, "TIP_SAVE_SKIN", "SAVE_SKIN", parent, true);

		// x-axis button
		icon = loadIcon(path + "x.png");
		xAxisButton = WidgetFactory.createToggleButton(icon, "TIP_X_AXIS", "X_AXIS", parent, true);
		// Zero insets let the 24-pixel icon fill the toggle button with no padding.
		xAxisButton.setMargin(new Insets(0,0,0,0));
		
		// y-axis button
		icon = loadIcon(path + "y.png");
		yAxisButton = WidgetFactory.createToggleButton(icon, "TIP_Y_AXIS", "Y_AXIS", parent, true);
		yAxisButton.setMargin(new Insets(0,0,0,0));
		
		// z-axis button
		icon = loadIcon(path + "z.png");
		zAxisButton = WidgetFactory.createToggleButton(icon, "TIP_Z_AXIS", "Z_AXIS", parent, true);
		zAxisButton.setMargin(new Insets(0,0,0,0));
		
		// translate mode
		icon = loadIcon(path + "translatemode.png");
		translateModeButton = WidgetFactory.createToggleButton(icon, "TIP_TRANSLATE_MODE",
			"TRANSLATE_MODE", parent, true);
		translateModeButton.setEnabled(true); 
		translateModeButton.setMargin(new Insets(0,0,0,0));
		
		// orbit mode
		icon = loadIcon(path + "orbitmode.png");
		orbitModeButton = WidgetFactory.createToggleButton(icon, "TIP_ORBIT_MODE",
			"ORBIT_MODE", parent, true);
		orbitModeButton.setMargin(new Insets(0,0,0,0));
		
		// camera move mode
		icon = loadIcon(path + "camera.png");
		cameraMoveButton = WidgetFactory.createToggleButton(icon, "TIP_CAMERA_MOVE",
			"CAMERA_MOVE", parent, true);
		cameraMoveButton.setMargin(new Insets(0,0,0,0));
		
		// contact point move mode
		icon = loadIcon(path + "contactpoint.png");
		contactPointButton = WidgetFactory.createToggleButton(icon, "TIP_CONTACT_POINT_MOVE",
			"CONTACT_POINT_MOVE", parent, true);
		contactPointButton.setMargin(new Insets(0,0,0,0));
		
		// place buttons in toolbar
		toolBar.setFloatable(false);
		// The order of the add calls fixes the left-to-right order. The index constants do not
		// depend on it. Separators split file, mode, axis and camera/contact groups.
		toolBar.add(newButton);
		toolBar.add(loadButton);
		toolBar.add(saveButton);
		toolBar.addSeparator();
		toolBar.add(orbitModeButton);
		toolBar.add(translateModeButton);
		toolBar.addSeparator();
		toolBar.add(xAxisButton);
		toolBar.add(yAxisButton);
		toolBar.add(zAxisButton);
		toolBar.addSeparator();
		toolBar.add(cameraMoveButton);
		toolBar.add(contactPointButton);
		
		// position toolbar in the upper-left corner
		setLayout(new FlowLayout(FlowLayout.LEFT));
		add(toolBar);
		
	}



	/**
	 * Load an icon into the editor.
	 * 
	 * @param path
	 * 		path to the icon: either a class path resource or a local file.
	 * @return
	 * 		ImageIcon object representing the loaded icon.
	 */
	private final ImageIcon loadIcon(String path)
	{
		ImageIcon icon;
		ImageIcon scaledIcon = null;

		// first, try to get the image as a class path resource
		URL imageURL = getClass().getClassLoader().getResource(path);

		// fall back to a local file if there is no such resource
		if (imageURL == null)
			icon = new ImageIcon(path);
		else
			icon = new ImageIcon(imageURL);
		// Every icon is scaled to 24x24 whatever its source size, without keeping the aspect
		// ratio: a 32x16 image becomes 24x24.
		scaledIcon = new ImageIcon( icon.getImage().getScaledInstance(ICON_SIZE, ICON_SIZE,
			Image.SCALE_SMOOTH) );

		return scaledIcon;
	}
	
	
	/**
	 * Set the selected button.
	 * 
	 * @param b
	 * 		true to select the button, false otherwise.
	 */
	public final void setModeSelected(boolean b, int index)
	{
		// Three exclusive sets: x/y/z axes, orbit/translate, and contact point/camera move.
		// Passing false selects the other members of the set: (false, X_AXIS_BUTTON) selects both
		// y and z. Indexes outside 3 to 9 do nothing.
		switch (index)
		{
			case X_AXIS_BUTTON:
				xAxisButton.setSelected(b);
				yAxisButton.setSelected(!b);
				zAxisButton.setSelected(!b);
				break;
				
			case Y_AXIS_BUTTON:
				xAxisButton.setSelected(!b);
				yAxisButton.setSelected(b);
				zAxisButton.setSelected(!b);
				break;
				
			case Z_AXIS_BUTTON:
				xAxisButton.setSelected(!b);
				yAxisButton.setSelected(!b);
				zAxisButton.setSelected(b);
				break;
				
			case ORBIT_MODE_BUTTON:
				orbitModeButton.setSelected(b);
				translateModeButton.setSelected(!b);
				break;
				
				
			case TRANSLATE_MODE_BUTTON:
				translateModeButton.setSelected(b);
				orbitModeButton.setSelected(!b);
				break;
				
			case CONTACT_POINT_BUTTON:
				contactPointButton.setSelected(b);
				cameraMoveButton.setSelected(!b);
				break;
				
				
			case CAMERA_MOVE_BUTTON:
				cameraMoveButton.setSelected(b);
				contactPointButton.setSelected(!b);
				break;
		}
	}
	


	/**
	 * Enable or disable the button.
	 * 
	 * @param b
	 * 		true to enable the button, false otherwise.
	 * @param index
	 * 		index of the button to enable or disable.
	 */
	public final void setButtonEnabled(boolean b, int index)
	{
		// Indexes outside 0 to 9 are ignored.
		switch (index)
		{
			case NEW_SKIN_BUTTON:
				newButton.setEnabled(b);
				break;
				
			case LOAD_SKIN_BUTTON:
				loadButton.setEnabled(b);
				break;
				
			case SAVE_SKIN_BUTTON:
				saveButton.setEnabled(b);
				break;
				
			case X_AXIS_BUTTON:
				xAxisButton.setEnabled(b);
				break;
				
			case Y_AXIS_BUTTON:
				yAxisButton.setEnabled(b);
				break;
				
			case Z_AXIS_BUTTON:
				zAxisButton.setEnabled(b);
				break;
				
				
			case ORBIT_MODE_BUTTON:
				orbitModeButton.setEnabled(b);
				break;
				
				
			case TRANSLATE_MODE_BUTTON:
				translateModeButton.setEnabled(b);
				break;
				
			case CONTACT_POINT_BUTTON:
				contactPointButton.setEnabled(b);
				break;
				
				
			case CAMERA_MOVE_BUTTON:
				cameraMoveButton.setEnabled(b);
				break;
		}
	}



}
