/*
 * Runs a menu screen whose bottom bar has four buttons (ok, back, reset, main menu) and whose
 * background shows one of three location maps. initialize must run first: it looks up all widgets
 * by name and translates their text. draw calls updateAnimation every frame, which animates the
 * focused, active button and, once location is LOCATION_ALL, cycles the maps. processAction sends
 * button events either to the press/release visuals or to the overridable do*Action methods.
 * setButtonActive, setButtonText and showLocation are the hooks subclasses use to configure the
 * screen.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.client.ClientScriptController;
import muse.client.panel.PanelManager;
import muse.util.Color2;
import muse.util.DebugLog;
import muse.util.Point4;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;
import muse.util.dmgl.DmglWidget;

/**
 * Base class for menu screens. It provides an animated navigation bar for
 * the primary button functions and location maps used as a background.
 */
class NavigationMenuFrame extends DmglFrame
{
	/**
	 * Index of the map shown by the cycle; it runs 0, 1, 2 and wraps back to 0.
	 */
	private int animStep = 0;
	/**
	 * Starts at -100, which matches no constant, so maps do not cycle until
	 * showLocation(LOCATION_ALL) stores -1 here.
	 */
	protected int		location = -100;	// -1 == all
	/**
	 * animTime at the last map change; updateAnimation compares against it to decide when to step
	 * to the next map.
	 */
	private float		lastAnimTime = 0.0f;

	public static final int LOCATION_ALL			= -1;
	public static final int LOCATION_WASTEBALL	= 0;
	public static final int LOCATION_MARKET		= 1;
	public static final int LOCATION_CEMETERY	= 2;

	public static final int BUTTON_OK				= 0;
	public static final int BUTTON_BACK				= 1;
	public static final int BUTTON_RESET			= 2;
	public static final int BUTTON_MAIN_MENU		= 3;

	private static final long NO_TIME = -1;
	/**
	 * Length of one animation cycle in the same units as the time passed to draw; animTime is
	 * elapsed time divided by this.
	 */
	private static final long	ANIM_PERIOD = 10000;
	
	/**
	 * Set on the first draw, then moved forward in whole periods so that time minus startTime
	 * stays within one period.
	 */
	private long startTime = NO_TIME;
	
	private ClientScriptController	client;

	private DmglButton okButton;
	private DmglButton cancelButton;
	private DmglButton resetButton;
	private DmglButton mainMenuButton;
	
	private DmglLabel okLabel;
	private DmglLabel cancelLabel;
	private DmglLabel resetLabel;
	private DmglLabel mainMenuLabel;

	private DmglImage okInactiveImage;
	private DmglImage cancelInactiveImage;
	private DmglImage resetInactiveImage;
	private DmglImage mainMenuInactiveImage;

	private DmglImage okImage;
	private DmglImage cancelImage;
	private DmglImage resetImage;
	private DmglImage mainMenuImage;

	private DmglImage okAnimImage;
	private DmglImage cancelAnimImage;
	private DmglImage resetAnimImage;
	private DmglImage mainMenuAnimImage;

	private DmglImage okScrollImage;
	private DmglImage cancelScrollImage;
	private DmglImage resetScrollImage;
	private DmglImage mainMenuScrollImage;

	private DmglLabel locationTitleLabel;
	
	private DmglLabel legendLabel;
	private DmglLabel urbanistsLabel;
	private DmglLabel kennyLabel;
	private DmglLabel spennyLabel;
	private DmglLabel planNumberLabel;
	
	private DmglImage wasteballMapImage;
	private DmglImage marketMapImage;
	private DmglImage cemeteryMapImage;
	private DmglImage currentMapImage;
	
	/**
	 * Full scaled width of the ok animation image, read once in initialize and used as the total
	 * bar width for every button.
	 */
	private int animWidth;

	/**
	 * The ok animation image's starting U and texture width, captured before any resizing so every
	 * frame can rebuild coordinates from the original values.
	 */
	private float	animBaseU;
	private float	animTexWidth;
	
	/**
	 * Scratch buffer shared by initialize and animateButton for reading texture coordinates; it
	 * holds no state between calls.
	 */
	private float[]	texCoords	= new float [4];
	
	NavigationMenuFrame(ClientScriptController controller)
	{
		client		= controller;
	}

	/**
	 * Every widget name must exist in the frame's layout, or the cast or the first call on a
	 * missing widget fails. Labels hold message keys as their initial text, and that text is
	 * replaced by its translation.
	 */
	public void initialize()
	{
		cemeteryMapImage		= (DmglImage)getWidget("image_map_cemetery");	
		wasteballMapImage		= (DmglImage)getWidget("image_map_wasteball");
		marketMapImage			= (DmglImage)getWidget("image_map_market");

		cemeteryMapImage.setVisible(false);
		wasteballMapImage.setVisible(false);
		marketMapImage.setVisible(false);
		
		legendLabel			= (DmglLabel)getWidget("lblLegend");	
		legendLabel.setText( client.getMessage(legendLabel.getText()) );

		urbanistsLabel		= (DmglLabel)getWidget("lblUrbanists");	
		urbanistsLabel.setText( client.getMessage(urbanistsLabel.getText()) );

		kennyLabel			= (DmglLabel)getWidget("lblKenny");	
		kennyLabel.setText( client.getMessage(kennyLabel.getText()) );

		spennyLabel			= (DmglLabel)getWidget("lblSpenny");	
		spennyLabel.setText( client.getMessage(spennyLabel.getText()) );

		planNumberLabel	= (DmglLabel)getWidget("lblPlanNumber");	
		planNumberLabel.setText( client.getMessage(planNumberLabel.getText()) );

		locationTitleLabel	= (DmglLabel)getWidget("lblLocationTitle");	
		locationTitleLabel.setText( client.getMessage(locationTitleLabel.getText()) );

		okButton			= (DmglButton)getWidget("btnLegendOk");
		cancelButton		= (DmglButton)getWidget("btnLegendCancel");
		resetButton			= (DmglButton)getWidget("btnLegendReset");
		mainMenuButton		= (DmglButton)getWidget("btnLegendMain");
		
		okImage = (DmglImage)getWidget("imgLegendOk");
		cancelImage = (DmglImage)getWidget("imgLegendCancel");
		resetImage = (DmglImage)getWidget("imgLegendReset");
		mainMenuImage = (DmglImage)getWidget("imgLegendMain");
		
		okInactiveImage = (DmglImage)getWidget("imgLegendInactiveOk");
		cancelInactiveImage = (DmglImage)getWidget("imgLegendInactiveCancel");
		resetInactiveImage = (DmglImage)getWidget("imgLegendInactiveReset");
		mainMenuInactiveImage = (DmglImage)getWidget("imgLegendInactiveMain");

		okAnimImage = (DmglImage)getWidget("imgLegendAnimOk");
		cancelAnimImage = (DmglImage)getWidget("imgLegendAnimCancel");
		resetAnimImage = (DmglImage)getWidget("imgLegendAnimReset");
		mainMenuAnimImage = (DmglImage)getWidget("imgLegendAnimMain");

		okScrollImage = (DmglImage)getWidget("imgLegendAnimScrollOk");
		cancelScrollImage = (DmglImage)getWidget("imgLegendAnimScrollCancel");
		resetScrollImage = (DmglImage)getWidget("imgLegendAnimScrollReset");
		mainMenuScrollImage = (DmglImage)getWidget("imgLegendAnimScrollMain");
		
		okScrollImage.setVisible(false);
		cancelScrollImage.setVisible(false);
		resetScrollImage.setVisible(false);
		mainMenuScrollImage.setVisible(false);
		
		okAnimImage.setVisible(false);
		cancelAnimImage.setVisible(false);
		resetAnimImage.setVisible(false);
		mainMenuAnimImage.setVisible(false);

		alignWidget( okAnimImage );
		alignWidget( cancelAnimImage );
		alignWidget( resetAnimImage );
		alignWidget( mainMenuAnimImage );

		alignWidget( okScrollImage );
		alignWidget( cancelScrollImage );
		alignWidget( resetScrollImage );
		alignWidget( mainMenuScrollImage );
		
		// This must come after alignWidget, because the width and texture values read here are
		// reused for all four buttons on every frame.
		animWidth = okAnimImage.getScaledWidth();

		okAnimImage.getTextureCoordinates(texCoords);
		animBaseU		= texCoords[0];
		animTexWidth	= texCoords[2];

		okLabel				= (DmglLabel)getWidget("lblLegendOk");
		cancelLabel			= (DmglLabel)getWidget("lblLegendCancel");
		resetLabel			= (DmglLabel)getWidget("lblLegendReset");
		mainMenuLabel		= (DmglLabel)getWidget("lblLegendMain");

		okLabel.setText( client.getMessage(okLabel.getText()) );
		cancelLabel.setText( client.getMessage(cancelLabel.getText()) );
		resetLabel.setText( client.getMessage(resetLabel.getText()) );
		mainMenuLabel.setText( client.getMessage(mainMenuLabel.getText()) );

	}

	/**
	 * Applied to the animation and scroll images before their width and texture coordinates are
	 * sampled in initialize.
	 */
	private void alignWidget(DmglWidget widget)
	{
		// widgets with alignment 0 are switched to alignment 1 and their location is applied again
		if (widget.getAlignment() == 0)
		{
			widget.setAlignment((byte) 1);
			
			Point4	pnt = widget.getLocation();
			
			widget.setLocation(pnt.x, pnt.y, pnt.z);
		}
	}

	/**
	 * Translates text as a message key through the controller. An id outside the four button
	 * constants throws IllegalStateException.
	 */
	protected void setButtonText(int buttonId, String text)
	{
		DmglLabel label = null;

		switch (buttonId)
		{
			case BUTTON_OK:
				label = okLabel;
				break;

			case BUTTON_BACK:
				label = cancelLabel;
				break;

			case BUTTON_MAIN_MENU:
				label = mainMenuLabel;
				break;

			case BUTTON_RESET:
				label = resetLabel;
				break;

			default:
				throw new IllegalStateException("Button id " + buttonId + " does not exist");
		}
		
		label.setText( client.getMessage(text) );
	}

	/**
	 * Always resets the button to its resting look: animation and scroll images hidden, inactive
	 * image shown. When inactive, everything is drawn at half alpha (0.5 instead of 1.0). The
	 * button's colors are forced to white, but the image and label keep their own RGB and only
	 * their alpha changes.
	 */
	protected void setButtonActive(int buttonId, boolean active)
	{
		DmglButton		button			= null;
		DmglImage		image			= null;
		DmglLabel		label			= null;
		DmglImage		animImage		= null;
		DmglImage		scrollImage		= null;
		DmglImage		inactiveImage	= null;

		switch (buttonId)
		{
			case BUTTON_OK:
				button			= okButton;
				image			= okImage;
				label			= okLabel;
				animImage		= okAnimImage;
				scrollImage		= okScrollImage;
				inactiveImage	= okInactiveImage;
				break;

			case BUTTON_BACK:
				button			= cancelButton;
				image			= cancelImage;
				label			= cancelLabel;
				animImage		= cancelAnimImage;
				scrollImage		= cancelScrollImage;
				inactiveImage	= cancelInactiveImage;
				break;

			case BUTTON_MAIN_MENU:
				button			= mainMenuButton;
				image			= mainMenuImage;
				label			= mainMenuLabel;
				animImage		= mainMenuAnimImage;
				scrollImage		= mainMenuScrollImage;
				inactiveImage	= mainMenuInactiveImage;
				break;

			case BUTTON_RESET:
				button			= resetButton;
				image			= resetImage;
				label			= resetLabel;
				animImage		= resetAnimImage;
				scrollImage		= resetScrollImage;
				inactiveImage	= resetInactiveImage;
			break;

			default:
				throw new IllegalStateException("Button id " + buttonId + " does not exist");
		}

		animImage.setVisible(false);
		scrollImage.setVisible(false);
		inactiveImage.setVisible(true);
		
		button.setActive(active);
		label.setActive(active);

		float alpha = active ? 1.0f : 0.5f;
		
		button.setForeground(1f, 1f, 1f, alpha);
		button.setBackground(1f, 1f, 1f, alpha);
		Color2 color = image.getBackground();
		image.setBackground(color.red, color.green, color.blue, alpha);
		color = image.getForeground();
		image.setForeground(color.red, color.green, color.blue, alpha);

		color = label.getTextColor();
		label.setTextColor(color.red, color.green, color.blue, alpha);
	}

	public void displayed()
	{
	}
	
	/**
	 * The superclass draws first, so the animation changes take effect from the next frame.
	 */
	public void draw(long time)
	{
		super.draw(time);

		updateAnimation(time);
	}
	
	public void processKey(int keyCode)
	{
	}
	
	/**
	 * After the superclass handles the event, code 0 runs the matching do*Action, code 3 swaps in
	 * the pressed visuals and code 2 restores them. Any other code only reaches the superclass.
	 */
	public void processAction(int code, Object source)
	{
		super.processAction(code, source);

		switch (code)
		{
			case 0:
				dispatchButtonAction(source);
				break;

			case 2:
				showReleased(source);
				break;

			case 3:
				showPressed(source);
				break;
		}
	}

	/**
	 * The ok, back and reset actions only log here; subclasses override them.
	 */
	protected void doOkAction()
	{
		DebugLog.debugPrint("ok...");
	}

	protected void doBackAction()
	{
		DebugLog.debugPrint("back...");
	}

	protected void doResetAction()
	{
		DebugLog.debugPrint("reset...");
	}

	/**
	 * Closes this panel and opens the panel registered as "main menu".
	 */
	protected void doMainMenuAction()
	{
		PanelManager.getInstance().closePanel(this);
		PanelManager.getInstance().showPanel("main menu");
	}

	/**
	 * Sources other than the four buttons are ignored here and in showReleased and
	 * dispatchButtonAction.
	 */
	private void showPressed(Object source)
	{
		if (source == okButton)
		{
			okInactiveImage.setVisible(false);
			okAnimImage.setVisible(true);
			okScrollImage.setVisible(true);
		}
		else if (source == cancelButton)
		{
			cancelInactiveImage.setVisible(false);
			cancelAnimImage.setVisible(true);
			cancelScrollImage.setVisible(true);
		}
		else if (source == mainMenuButton)
		{
			mainMenuInactiveImage.setVisible(false);
			mainMenuAnimImage.setVisible(true);
			mainMenuScrollImage.setVisible(true);
		}
		else if (source == resetButton)
		{
			resetInactiveImage.setVisible(false);
			resetAnimImage.setVisible(true);
			resetScrollImage.setVisible(true);
		}
	}
	private void showReleased(Object source)
	{
		if (source == okButton)
		{
			okInactiveImage.setVisible(true);
			okAnimImage.setVisible(false);
			okScrollImage.setVisible(false);
		}
		else if (source == cancelButton)
		{
			cancelInactiveImage.setVisible(true);
			cancelAnimImage.setVisible(false);
			cancelScrollImage.setVisible(false);
		}
		else if (source == mainMenuButton)
		{
			mainMenuInactiveImage.setVisible(true);
			mainMenuAnimImage.setVisible(false);
			mainMenuScrollImage.setVisible(false);
		}
		else if (source == resetButton)
		{
			resetInactiveImage.setVisible(true);
			resetAnimImage.setVisible(false);
			resetScrollImage.setVisible(false);
		}
	}

	private void dispatchButtonAction(Object source)
	{
		if (source == okButton)
		{
			doOkAction();
		}
		else if (source == cancelButton)
		{
			doBackAction();
		}
		else if (source == resetButton)
		{
			doResetAction();
		}
		else if (source == mainMenuButton)
		{
			doMainMenuAction();
		}
	}
	
	public void processScheduledEvent(int scheduleId, Object context)
	{
		DebugLog.debugPrint("process event " + scheduleId + " context="+context);
	}

	/**
	 * Example: if startTime is 0 and time is 25000, the loop advances startTime to 20000, so
	 * animTime is 0.5. Because the loop uses >, an elapsed time of exactly one period gives 1.0,
	 * so animTime stays within 0 to 1.
	 */
	private void updateAnimation(long time)
	{
		if (startTime == NO_TIME)
		{
			startTime = time;
		}

		while ((time - startTime) > ANIM_PERIOD)
		{
			startTime += ANIM_PERIOD;
		}

		float animTime = (float)(time - startTime)/(float)ANIM_PERIOD;

		// Only one button animates per frame: the first that is both focused and active, checked
		// in the order ok, reset, back, main menu.
		if (okButton.isFocused() && okButton.isActive())
		{
			animateButton(BUTTON_OK, animTime);
		}
		else if (resetButton.isFocused() && resetButton.isActive())
		{
			animateButton(BUTTON_RESET, animTime);
		}
		else if (cancelButton.isFocused() && cancelButton.isActive())
		{
			animateButton(BUTTON_BACK, animTime);
		}
		else if (mainMenuButton.isFocused() && mainMenuButton.isActive())
		{
			animateButton(BUTTON_MAIN_MENU, animTime);
		}

		if (location == LOCATION_ALL)
		{
			// Steps to the next map when animTime has moved on by more than 0.1 of a period. It
			// also steps on a wrap, for example when animTime drops from 0.95 to 0.05, because the
			// difference (-0.9) is below -0.2.
			if ((animTime - lastAnimTime > 0.1) ||
				(animTime - lastAnimTime < -0.2))
			{
				lastAnimTime = animTime;

				animStep++;

				if (animStep >= 3)
				{
					animStep = 0;
				}

				// Calling showLocation with 0 to 2 leaves the location field at LOCATION_ALL, so
				// the cycle keeps running.
				showLocation(animStep);
			}
		}
	}

	/**
	 * Splits the bar at fraction time: the animation image grows from the left and the scroll
	 * image fills the rest. Example: with animWidth 200 and time 0.25, the animation image is 50
	 * wide and the scroll image is 150 wide, starting at animation x plus 48 so the two overlap by
	 * 2 pixels.
	 */
	private void animateButton(int button, float time)
	{
		DmglImage		animImage		= null;
		DmglImage		scrollImage		= null;

		switch (button)
		{
			case BUTTON_OK:
				animImage		= okAnimImage;
				scrollImage		= okScrollImage;
				break;

			case BUTTON_BACK:
				animImage		= cancelAnimImage;
				scrollImage		= cancelScrollImage;
				break;

			case BUTTON_RESET:
				animImage		= resetAnimImage;
				scrollImage		= resetScrollImage;
				break;

			case BUTTON_MAIN_MENU:
				animImage		= mainMenuAnimImage;
				scrollImage		= mainMenuScrollImage;
				break;

			default:
				throw new IllegalStateException("Unknown button");
		}

		int totalSize	= animWidth;
		int height		= animImage.getScaledHeight();
		int partSize	= (int)(totalSize * time);
		int lastSize	= totalSize - partSize;
		float partTex	= animTexWidth * time;
		float lastTex	= animTexWidth - partTex;
		
		animImage.setSize(partSize, height);
		scrollImage.setSize(lastSize, height);
		scrollImage.setLocation(animImage.getLocX() + partSize - 2, animImage.getLocY(), animImage.getLocZ());
		
		animImage.getTextureCoordinates(texCoords);
		
		// The third coordinate is used as the texture width. The animation image shows the last
		// partTex of the original U range, starting at animBaseU + lastTex. The scroll image keeps
		// its own U start and narrows to lastTex.
		animImage.setTextureCoordinates(animBaseU + lastTex, texCoords[1], partTex,  texCoords[3]);
		scrollImage.getTextureCoordinates(texCoords);
		scrollImage.setTextureCoordinates(texCoords[0], texCoords[1], lastTex,  texCoords[3]);
	}

	/**
	 * Hides every map before showing the new one, so exactly one map is visible afterwards.
	 * LOCATION_ALL shows the wasteball map and title; any value outside -1 to 2 throws. Only
	 * LOCATION_ALL is stored in the location field, which is what starts the cycling in
	 * updateAnimation.
	 */
	protected void showLocation(int location)
	{
		String		message = null;
		DmglImage	mapImage = null;
		
		if (currentMapImage != null)
		{
			currentMapImage.setVisible(false);
		}

		cemeteryMapImage.setVisible(false);
		wasteballMapImage.setVisible(false);
		marketMapImage.setVisible(false);

		switch (location)
		{
			case LOCATION_ALL:
				message = "MENU_COMMON_LOCATION_WASTEBALL";
				mapImage = wasteballMapImage;
				break;

			case LOCATION_WASTEBALL:
				message = "MENU_COMMON_LOCATION_WASTEBALL";
				mapImage = wasteballMapImage;
				break;

			case LOCATION_MARKET:
				message = "MENU_COMMON_LOCATION_MARKET";
				mapImage = marketMapImage;
				break;

			case LOCATION_CEMETERY:
				message = "MENU_COMMON_LOCATION_CEMETERY";
				mapImage = cemeteryMapImage;
				break;

			default:
				throw new IllegalStateException("illegal state "+location);
		}

		currentMapImage = mapImage;
		locationTitleLabel.setText( client.getMessage(message) );
		
		mapImage.setVisible(true);

		if (location == LOCATION_ALL)
		{
			this.location = location;
		}
	}
}
