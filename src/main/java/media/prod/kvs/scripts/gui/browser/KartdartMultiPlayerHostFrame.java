/*
 * Drives the panel for hosting a multiplayer game. It loads widgets from an XML layout, localizes
 * their labels, and lets the player name the server and choose public or private with a password.
 * The player can also pick a frags limit from 1 to 5 and cycle through three supermarket tracks.
 * Key presses go first to the base frame, then to whichever text field focusedField selects, while
 * widget actions arrive through processAction. Each draw call advances a 3-second cycle that
 * slides two textures across the focused, active arrow button. doOkAction writes the game settings
 * to properties, hands map and local address to the KartPanel script, and switches to the kart
 * selection panel.
 */
package media.prod.kvs.scripts.gui.browser;

import java.net.InetAddress;

import muse.client.ClientScriptController;
import muse.client.panel.PanelManager;
import muse.client.panel.PopupListener;
import muse.client.panel.WidgetLoader;
import muse.client.protocol.ProtocolCodes;
import muse.texture.RenderApi;
import muse.util.Color2;
import muse.util.DebugLog;
import muse.util.MediaLocation;
import muse.util.Point4;
import muse.util.PropertiesManager;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;
import muse.util.dmgl.DmglText;
import muse.util.dmgl.DmglWidget;

public class KartdartMultiPlayerHostFrame extends NavigationMenuFrame
	implements ProtocolCodes, PopupListener
{
	/**
	 * Both colours share the same RGB, and the inactive one is drawn at half alpha, so disabled
	 * frag buttons fade rather than change hue.
	 */
	private final static Color2 activeColor = new Color2(0.32f,0.21f,0.72f,1.0f);
	private final static Color2 inactiveColor = new Color2(0.32f,0.21f,0.72f,0.50f);
	
	/**
	 * Caps applied to the server-name and password fields through setMaxLength in initialize.
	 */
	private final static int MAX_SERVER_NAME_LENGTH = 35;
	private final static int MAX_PASSWORD_LENGTH = 15;
	
	public final static int PRIVATE = 0;
	public final static int PUBLIC = 1;
	
	/**
	 * Values held by focusedField to pick which text field receives key input.
	 */
	private static final int MODE_SERVER = 0;
	private static final int MODE_PASSWORD = 1;
	
	/**
	 * Ids passed to animateScroll; updateScroll maps each focused arrow button to one of these
	 * four.
	 */
	public static final int BUTTON_FRAGS_PLUS = 2;
	public static final int BUTTON_FRAGS_MINUS = 3;
	
	public static final int BUTTON_TRACK_PLUS = 4;
	public static final int BUTTON_TRACK_MINUS = 5;
	
	// Allowed range of the frags limit.
	
	private static final int MIN_FRAGS = 1;
	private static final int MAX_FRAGS = 5;
	
	// Constants below are used for the default frags limit and the list of available tracks.
	
	private static final int MIN_TRACK_INDEX = 1;
	private static final int DEFAULT_FRAGS = 3;
	private static final int FIRST_TRACK = 1;
	private static final int TRACK_COUNT = 4;
	
	private ClientScriptController app;
	
	/**
	 * Passed to KartPanel in doOkAction; setLocale and setTrackIndex both write it, and the later
	 * call wins.
	 */
	private String mapId;
	private String mapVariant;
	/**
	 * PRIVATE or PUBLIC; decides whether Tab toggles fields and whether doOkAction passes on a
	 * password.
	 */
	private int visibility;
	
	private int focusedField; // 0 = server name, 1 - password
	
	private int defaultVisibility = PUBLIC;
	
	/**
	 * Stays between MIN_FRAGS and MAX_FRAGS only because setFragsLimit deactivates the button that
	 * would step past either end.
	 */
	private int fragsLimit = DEFAULT_FRAGS;
	/**
	 * Always 1 to 3 after setTrackIndex; it selects both the track label and the mapId/mapVariant
	 * pair.
	 */
	private int trackIndex = MIN_TRACK_INDEX;

	
	// Handles to GUI elements
	
	private DmglButton joinButton;
	private DmglButton fragsPlusButton;
	private DmglImage fragsPlusIcon;
	private DmglButton fragsMinusButton;	
	private DmglImage fragsMinusIcon;
	private DmglLabel fragsLabel;
	private DmglImage privateFill;
	private DmglImage publicFill;
	private DmglButton privateButton;
	private DmglButton publicButton;
	private DmglText defaultServerText;
	private DmglText serverName;
	private DmglText passwordText;
	private DmglImage passwordBox;
	private DmglImage passwordOutline;
	private DmglButton serverButton;
	private DmglButton passwordButton;
	private DmglLabel passwordLabel;
	private DmglLabel serverLabel;
	private DmglLabel joinLabel;
	private DmglLabel hostLabel;
	private DmglLabel publicLabel;
	private DmglLabel privateLabel;
	private DmglLabel conditionsLabel;	
	private DmglLabel titleLabel;
	
	private DmglImage fragsPlusStatic;

	private DmglImage fragsPlusScroll1;
	private DmglImage fragsPlusScroll2;
	
	private DmglImage fragsMinusStatic;
	
	private DmglImage fragsMinusScroll1;
	private DmglImage fragsMinusScroll2;
	
	private DmglButton trackRightButton;
	private DmglButton trackLeftButton;
	private DmglLabel trackNameLabel;
	private DmglLabel selectTrackLabel;
	
	private DmglImage trackRightStatic;
	private DmglImage trackRightScroll1;
	private DmglImage trackRightScroll2;
	
	private DmglImage trackLeftStatic;
	private DmglImage trackLeftScroll1;
	private DmglImage trackLeftScroll2;
	
	/**
	 * animStartTime stays UNSET_TIME until the first draw, which then anchors the 3000 ms scroll
	 * cycle to that frame's time.
	 */
	private static final long UNSET_TIME = -1;
	private static final long SCROLL_PERIOD_MS = 3000;
	
	private long animStartTime = UNSET_TIME;
	/**
	 * Width and U span are read once from fragsPlusScroll1 and reused for all four scroll pairs.
	 */
	private int scrollWidth;
	private float texStartU;
	private float texWidthU;
	/**
	 * Scratch buffer reused by every getTextureCoordinates call; index 0 is read as the U start
	 * and index 2 as the U width.
	 */
	private float[] texCoords3 = new float[4];

	/**
	 * Constructor for the KartdartMultiPlayerHostFrame object
	 *
	 * @param app The client controller
	 */
	public KartdartMultiPlayerHostFrame(ClientScriptController app)
	{
		super(app);
		this.app = app;
	}

	/** Initializes the frame */
	public void initialize()
	{
		// Widgets must exist before the getWidget lookups below; each cast throws
		// ClassCastException if the layout gives a different widget type.
		new WidgetLoader().loadFrame(this, "/scripts/gui/browser/KartdartMultiplayerHost.xml");
		super.initialize();
		
		// Set initial button states
		
		setButtonActive(BUTTON_FRAGS_MINUS, true);
		setButtonActive(BUTTON_FRAGS_PLUS, false);
		setButtonActive(MODE_SERVER, false);
		setButtonActive(MODE_PASSWORD, true);
		
		//**************************************
		// Locate all widgets
		//**************************************
		
		joinButton = (DmglButton)getWidget("button_join");
		
		
		fragsLabel =  (DmglLabel)getWidget("frags_number");
		
		fragsPlusButton =  (DmglButton)getWidget("frags_+button");
		fragsPlusIcon =  (DmglImage)getWidget("frags_+");
		
		fragsMinusButton = (DmglButton)getWidget("frags_-button");
		fragsMinusIcon =  (DmglImage)getWidget("frags_-");
		
		fragsPlusStatic = (DmglImage)getWidget("frags_+button_static");
		
		fragsPlusScroll1 = (DmglImage)getWidget("frags_+button_scroll_01");
		fragsPlusScroll2 = (DmglImage)getWidget("frags_+button_scroll_02");
		
		fragsMinusStatic =  (DmglImage)getWidget("frags_-button_static");
		
		fragsMinusScroll1 =  (DmglImage)getWidget("frags_-button_scroll_01");
		fragsMinusScroll2 =  (DmglImage)getWidget("frags_-button_scroll_02");
		
		privateFill =  (DmglImage)getWidget("private_fill");
		publicFill =  (DmglImage)getWidget("public_fill");
		
		privateButton =  (DmglButton)getWidget("button_private");
		publicButton =  (DmglButton)getWidget("button_public");
		
		serverName = (DmglText)getWidget("serverName");
		
		passwordText = (DmglText)getWidget("password");
		passwordLabel = (DmglLabel)getWidget("label_password");
		passwordBox =  (DmglImage)getWidget("password_box");
		passwordOutline =  (DmglImage)getWidget("password_outline");
		
		serverButton = (DmglButton)getWidget("button_server");
		passwordButton = (DmglButton)getWidget("button_password");		
		
		serverLabel = (DmglLabel)getWidget("label_server");
		joinLabel = (DmglLabel)getWidget("label_join");
		hostLabel = (DmglLabel)getWidget("label_host");
		publicLabel = (DmglLabel)getWidget("label_public");
		privateLabel = (DmglLabel)getWidget("label_private");
		conditionsLabel = (DmglLabel)getWidget("label_conditions");
		titleLabel = (DmglLabel)getWidget("label_title");
		
		trackRightButton = (DmglButton)getWidget("track_right_btn");
		trackLeftButton = (DmglButton)getWidget("track_left_btn");
		trackNameLabel = (DmglLabel)getWidget("Track name");
		selectTrackLabel = (DmglLabel)getWidget("Select track");
		
		trackRightStatic = (DmglImage)getWidget("track_right_btn_static");
		trackRightScroll1 = (DmglImage)getWidget("track_right_btn_scroll_01");
		trackRightScroll2 = (DmglImage)getWidget("track_right_btn_scroll_02");
		
		trackLeftStatic = (DmglImage)getWidget("track_left_btn_static");
		trackLeftScroll1 = (DmglImage)getWidget("track_left_btn_scroll_01");
		trackLeftScroll2 = (DmglImage)getWidget("track_left_btn_scroll_02");
		
		//******************************************
		// Labels localization
		//******************************************
		
		serverLabel.setText(app.getMessage(serverLabel.getText()));
		
		joinLabel.setText(app.getMessage(joinLabel.getText()));
		hostLabel.setText(app.getMessage(hostLabel.getText()));
		
		publicLabel.setText(app.getMessage(publicLabel.getText()));
		privateLabel.setText(app.getMessage(privateLabel.getText()));
		
		conditionsLabel.setText(app.getMessage(conditionsLabel.getText()));
		
		titleLabel.setText(app.getMessage(titleLabel.getText()));
		
		passwordLabel.setText(app.getMessage(passwordLabel.getText()));
		
		// Scroll overlays start hidden; animateScroll shows them only while their button is
		// focused and active.
		fragsPlusScroll1.setVisible(false);
		fragsMinusScroll1.setVisible(false);
		
		fragsPlusScroll2.setVisible(false);
		fragsMinusScroll2.setVisible(false);
		
		trackRightScroll1.setVisible(false);
		trackLeftScroll1.setVisible(false);
		
		trackRightScroll2.setVisible(false);
		trackLeftScroll2.setVisible(false);
		
		
		//******************************************
		// Some operations to set initial visibility
		//******************************************
		
		visibility = PUBLIC;
		
		// Starts in public mode, so the private fill and password widgets stay hidden until the
		// private button is clicked.
		privateFill.setVisible(false);
		
		passwordLabel.setVisible(false);		
		passwordBox.setVisible(false);
		passwordOutline.setVisible(false);
		
		passwordText.setVisible(false);
		
		//*******************************************
		// Setup widgets properties		
		//*******************************************
		
		passwordText.setCaretColor(new Color2(0.1f,0.1f,0.1f,1.0f));
		passwordText.setSelectionEnable(false);
		
		// The server name field takes keys first; Tab can move focus only in private mode.
		focusedField = MODE_SERVER;
		
		serverName.setBackground(0,0,0,0);
		serverName.setMaxLength(MAX_SERVER_NAME_LENGTH);
		serverName.setMouseSelection(true);
		serverName.showCaret(true);
		serverName.setCaretColor(new Color2(0.1f,0.1f,0.1f,1.0f));
		serverName.setSelectionEnable(false);
		serverName.setFontScale(0.35f);
		serverName.setText("");
		
		// Default settings for the password field
		passwordText.setMaxLength(MAX_PASSWORD_LENGTH);
		passwordText.setMouseSelection(true);
		passwordText.showCaret(false);
		passwordText.setFontScale(0.35f);
		passwordText.setText("");	
		
		centerWidget(fragsPlusScroll1);
		centerWidget(fragsMinusScroll1);
		centerWidget(trackRightScroll1);
		centerWidget(trackLeftScroll1);
		
		centerWidget(fragsPlusScroll2);
		centerWidget(fragsMinusScroll2);
		centerWidget(trackRightScroll2);
		centerWidget(trackLeftScroll2);
		
		// Sampled before any animation runs, because animateScroll later resizes these images and
		// rewrites their texture coordinates.
		scrollWidth = fragsPlusScroll1.getScaledWidth();
		
		fragsPlusScroll1.getTextureCoordinates(texCoords3);
		texStartU = texCoords3[0];
		texWidthU = texCoords3[2];
		
		selectTrackLabel.setText(app.getMessage(selectTrackLabel.getText()));
		
		// Setup initial frags limit
		setFragsLimit (1);
	}

	/**
	 * Called when the panel is displayed.
	 */
	public void displayed()
	{		
		// Disables the renderer and stops listening for popups while this panel is shown; hidden
		// re-adds the listener.
		PanelManager.getInstance().setRendererEnabled(false);
		PanelManager.getInstance().removePopupListener(this);
		
		playWindowOpenSound();
		
		setButtonActive(BUTTON_FRAGS_MINUS, true);
		setButtonActive(BUTTON_FRAGS_PLUS, false);
		setButtonActive(MODE_PASSWORD, true);
		
		// The MODE_SERVER button state is active only when the server name has at least three
		// characters; the same check runs after each key sent to the name field.
		if (serverName.getText().length() > 2)
			setButtonActive(MODE_SERVER, true);
		else
			setButtonActive(MODE_SERVER, false);

		
		// Re-applying the current index refreshes the track label and overwrites mapId and
		// mapVariant, replacing any values setLocale stored earlier.
		setTrackIndex(trackIndex);
	}

	/** Called when the panel is hidden. */
	public void hidden()
	{
		PanelManager.getInstance().addPopupListener(this);
	}

	/**
	 * Handles a key in three stages: the base frame first, then Tab or Escape, then the text field
	 * chosen by focusedField, so Tab and Escape also reach that field.
	 */
	public void processKey(int key)
	{
		super.processKey(key);
		
		switch (key) 
		{
			case 9: // Tab
				if (visibility == PRIVATE)
				{
					// Toggles between 0 and 1 by squaring one less: 0 gives (-1)^2 = 1, and 1
					// gives 0^2 = 0.
					focusedField--;
					focusedField = focusedField*focusedField;
				}
				
				break;											
			case 27: // Escape
				// Closes this panel and shows the game start panel; the key is still passed on to
				// the focused field below.
				doBackAction();
				break;
		}
		
			
		if (focusedField == MODE_SERVER)
		{
			serverName.showCaret(true);
			passwordText.showCaret(false);
			
			serverName.processKey(key);
			{
				if (serverName.getText().length() > 2)
					setButtonActive(MODE_SERVER, true);

				else
					setButtonActive(MODE_SERVER, false);
			}
		}
		else
		{
			serverName.showCaret(false);
			passwordText.showCaret(true);
			
			passwordText.processKey(key);
		}

	}

	/**
	 * Callback indicating an action event was received by one of its child widgets.
	 *
	 * @param code The type of action
	 * @param source The widget which sent the action event
	 */
	public void processAction(int code, Object source)
	{
		super.processAction(code, source);
		
		// Only button actions are handled: code 0 is a click, code 3 hides the static image so the
		// scroll overlay shows, and code 2 restores the static look.
		if (source instanceof DmglButton)
		{
			if (code == 0)
				onButtonClick(source);
			else if (code == 3)
				hideScrollEffect((DmglButton)source);
			else if (code == 2)
				showScrollEffect((DmglButton)source);
		}
	}

	/** Called when the OK button is pressed. */
	protected void doOkAction()
	{		
		// Registers the config namespace with default key/value pairs (FRAG type, 0 bots, limit
		// 5), then sets bots to 0 and the limit to the current fragsLimit, for example "3".
		PropertiesManager.addNamespace("kvs_game_properties", "Trimorph/server/kvs_game.cfg", 
				new String[] {"_gameType", "FRAG", "_numBots", "0", "_gameTypeLimit", "5"});
		
		// Set number of bots to 0
		PropertiesManager.setProperty("kvs_game_properties", "_numBots", "0");
		
		// Set frags limit
		PropertiesManager.setProperty("kvs_game_properties", "_gameTypeLimit", "" + fragsLimit);
		
		// These button states stay inactive while the game is set up; doPopupOk is what
		// re-activates them.
		setButtonActive(MODE_SERVER, false);
		setButtonActive(MODE_PASSWORD, false);
		setButtonActive(BUTTON_FRAGS_MINUS, false);
		setButtonActive(BUTTON_FRAGS_PLUS, false);
		
		// The server name becomes the client caption; public games hide the splash, while private
		// ones show it and pass on the password text, which may be empty.
		PanelManager.getInstance().getClientContext().setCaption(serverName.getText() );
		
		if (visibility == PUBLIC)
		{
			PanelManager.getInstance().getClientContext().setSplashVisible(false);
		}
		else
		{
			if (visibility == PRIVATE)
			{
				PanelManager.getInstance().getClientContext().setSplashVisible(true);		
				PanelManager.getInstance().getClientContext().setPrivateGamePassword(passwordText.getText());
			}			
		}

		// If the local address lookup fails, the warning is logged and a null hostName is passed
		// to KartPanel.
		String hostName = null;

		try {
			hostName = InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception ex) {
			DebugLog.warnWithException("KartdartMultiplayerHost[doOkAction]: unable to get local IP", ex);
		}

		setButtonActive(0, false);
		setButtonActive(1, false);
		setButtonActive(3, false);
		setButtonActive(2, false);

		// The cast fails if the script registered as KartPanel is of another type; mapId and
		// mapVariant come from whichever of setTrackIndex or setLocale ran last.
		KartPanel script = (KartPanel)app.getScript("KartPanel");
		script.setLocale(mapId,mapVariant,false, true, hostName);

		PanelManager.getInstance().closePanel(this);
		PanelManager.getInstance().showPanel("KartSelection");
	}

	public void doPopupOk()
	{
		// Reenable inactive widgets after blocking message has been dismissed
		
		setButtonActive(MODE_PASSWORD, true);
		setButtonActive(MODE_SERVER, true);
		
		setButtonActive(BUTTON_FRAGS_MINUS, true);
	}

	public void doPopupCancel() {}

	/**
	 * Buttons are matched by identity against the widgets looked up in initialize; an unmatched
	 * button does nothing.
	 */
	private void onButtonClick(Object source)
	{
		DmglButton button = (DmglButton)source;
		
		if (button == joinButton)
		{
			PanelManager.getInstance().closePanel(this);
			PanelManager.getInstance().showPanel("multiplayer join");
		}
		else if (button == serverButton)
		{
			// Clicking a field button moves key focus, and the caret is shown only on the field
			// that will receive keys.
			focusedField = MODE_SERVER;
			
			passwordText.showCaret(false);
			serverName.showCaret(true);
		}
		else if (button == passwordButton)
		{
			focusedField = MODE_PASSWORD;
			
			passwordText.showCaret(true);
			serverName.showCaret(false);
		}
		else if (button == privateButton)
		{
				// Private mode reveals the password label, box and text but not passwordOutline,
				// and keeps the current focus.
				privateFill.setVisible(true);
				
				publicFill.setVisible(false);
				
				passwordLabel.setVisible(true);
				
				passwordBox.setVisible(true);
				passwordText.setVisible(true);
				
				visibility = PRIVATE;
		}
		else if (button == publicButton)
		{
				// Returning to public hides the password widgets and forces focus back to the
				// server name, since Tab no longer toggles in public mode.
				privateFill.setVisible(false);
				
				publicFill.setVisible(true);
				
				passwordLabel.setVisible(false);
				
				passwordBox.setVisible(false);
				passwordText.showCaret(false);
				passwordText.setVisible(false);
				

				visibility = PUBLIC;
				focusedField = MODE_SERVER;
				
				serverName.showCaret(true);
		}
		else if (button == fragsPlusButton)
		{
			// setFragsLimit itself does not clamp; it relies on deactivating the button at 1 and
			// at 5.
			setFragsLimit(fragsLimit + 1);
		}
		else if (button == fragsMinusButton)
		{
			setFragsLimit(fragsLimit - 1);
		}
		else if (button == trackRightButton)
		{
			// setTrackIndex wraps, so stepping right from 3 returns to 1 and stepping left from 1
			// goes to 3.
			setTrackIndex(trackIndex + 1);
		}
		else if (button == trackLeftButton)
		{
			setTrackIndex(trackIndex - 1);
		}
		
	}

	/**
	 * Sets the maps displayed for server selection.
	 * Determines wich location is highlighted by compairing the names with the specified location
	 *
	 */
	public void setLocale(String mapId,String mapVariant)
	{
		// Maps the id to a location slot for showLocation. "wasteball" gives 0, any id starting
		// with "supermarket" gives 1, "cemetery" gives 2, and anything else gives -1. A null mapId
		// throws NullPointerException.
		int location = -1;
		
		if(mapId.equals("wasteball"))
			location = 0;
		else if(mapId.equals("cemetery"))
			location = 2;
		else if(mapId.startsWith("supermarket"))
			location = 1;

		showLocation(location);
		
		// Stored for doOkAction, but the next setTrackIndex call overwrites both.
		this.mapId = mapId;
		this.mapVariant = mapVariant;
	}

	/** Called when the Back button is pressed. */
	protected void doBackAction()
	{
		PanelManager.getInstance().closePanel(this);
		PanelManager.getInstance().showPanel("gamestart");
		
		playWindowOpenSound();
	}
	
	/**
	 * Hiding the static image uncovers the scroll overlay that animateScroll draws for the focused
	 * button.
	 */
	private void hideScrollEffect(DmglButton button)
	{
		if (button == fragsPlusButton)
		{
			fragsPlusStatic.setVisible(false);
		}
		else if (button == fragsMinusButton)
		{
			fragsMinusStatic.setVisible(false);
		}
		else if (button == trackRightButton)
		{
			trackRightStatic.setVisible(false);
		}
		else if (button == trackLeftButton)
		{
			trackLeftStatic.setVisible(false);
		}
		
	}
	
	/**
	 * Restores the static look and hides both overlays, undoing hideScrollEffect and any partly
	 * drawn animation frame.
	 */
	private void showScrollEffect(DmglButton button)
	{
		if (button == fragsPlusButton)
		{
			fragsPlusStatic.setVisible(true);
					
			fragsPlusScroll1.setVisible(false);
			fragsPlusScroll2.setVisible(false);
				
			
		}
		else if (button == fragsMinusButton)
		{
			fragsMinusStatic.setVisible(true);
				
			fragsMinusScroll1.setVisible(false);
			fragsMinusScroll2.setVisible(false);
			
			
		}
		else if (button == trackRightButton)
		{
			trackRightStatic.setVisible(true);
			
			trackRightScroll1.setVisible(false);
			trackRightScroll2.setVisible(false);
		}
		else if (button == trackLeftButton)
		{
			trackLeftStatic.setVisible(true);
			
			trackLeftScroll1.setVisible(false);
			trackLeftScroll2.setVisible(false);
		}
		
	}
	
	/**
	 * Overrides <code>draw</code> method from base class 
	 * to implement scroll effect for buttons.
	 * @param ms Current time in milliseconds.
	 */
	public void draw(long ms)
	{
		// Runs every frame, so the scroll cycle keeps advancing even when no arrow button is
		// focused.
		super.draw(ms);
		updateScroll(ms);
	}
	
	private void updateScroll(long ms)
	{
		if (animStartTime == UNSET_TIME)
			animStartTime = ms;
		
		// Advances the start in whole periods until elapsed time is at most 3000 ms, so progress
		// stays within 0..1. Example: a start of 0 and ms 7500 move the start to 6000, giving
		// progress 0.5. An elapsed time of exactly 3000 ms is kept and gives 1.0.
		while (ms - animStartTime > SCROLL_PERIOD_MS)
			animStartTime += SCROLL_PERIOD_MS;
		
		float progress = (float)(ms - animStartTime) / SCROLL_PERIOD_MS;
		
		// Only the first focused, active button in this order is animated; a deactivated button
		// keeps its static image.
		if (fragsPlusButton.isFocused() && fragsPlusButton.isActive())
			animateScroll(BUTTON_FRAGS_PLUS, progress);
		
		else if (fragsMinusButton.isFocused() && fragsMinusButton.isActive())
			animateScroll(BUTTON_FRAGS_MINUS, progress);
		
		else if (trackLeftButton.isFocused() && trackLeftButton.isActive())
			animateScroll(BUTTON_TRACK_MINUS, progress);
		
		else if (trackRightButton.isFocused() && trackRightButton.isActive())
			animateScroll(BUTTON_TRACK_PLUS, progress);
	}
	
	
		/**
		 * Splits the button strip between two images. scroll1, at the left edge, shows the
		 * right-hand part of the texture. scroll2, placed just after it, shows the first
		 * restWidthU of its own texture. As progress grows, the pattern appears to slide right.
		 */
		private void animateScroll(int button, float progress)
	{
		DmglImage scroll1;
		DmglImage scroll2;

		switch (button)
		{
			case BUTTON_FRAGS_PLUS:
				scroll1 = fragsPlusScroll1;
				scroll2 = fragsPlusScroll2;
				break;

			case BUTTON_FRAGS_MINUS:
				scroll1 = fragsMinusScroll1;
				scroll2 = fragsMinusScroll2;
				break;

			case BUTTON_TRACK_PLUS:
				scroll1 = trackRightScroll1;
				scroll2 = trackRightScroll2;
				break;

			case BUTTON_TRACK_MINUS:
				scroll1 = trackLeftScroll1;
				scroll2 = trackLeftScroll2;
				break;

			default:
				// Only the four BUTTON_ ids used by updateScroll are valid.
				throw new IllegalStateException("Unknown button");
		}

		int width = scrollWidth;
		int height = scroll1.getScaledHeight();

		// Visible portion of even texture
		int viewWidth = Math.round(width * progress);

		// Portion of odd texture broken by even one
		int restWidth = width - viewWidth;

		// Example: width 40 and progress 0.25 give viewWidth 10 and restWidth 30, so scroll1 is 10
		// pixels wide and scroll2 is 30; because restWidth is derived by subtraction, the two
		// always sum to width.
		scroll1.setVisible(true);
		scroll2.setVisible(true);

		scroll1.setForeground(1.0f, 1.0f, 1.0f, 1.0f);
		scroll1.setBackground(1.0f, 1.0f, 1.0f, 1.0f);
		scroll2.setForeground(1.0f, 1.0f, 1.0f, 1.0f);
		scroll2.setBackground(1.0f, 1.0f, 1.0f, 1.0f);

		// Overlapping texture is shifted by one texel unless render API 1 is supported
		float viewWidthU = texWidthU * progress;
		float restWidthU = texWidthU - viewWidthU;
		int texelShift = RenderApi.supportsApi(1) ? 0 : 1;

		scroll1.setSize(viewWidth, height);

		// scroll2 starts where scroll1 ends, less texelShift, and shares its Y and Z.
		scroll2.setSize(restWidth, height - texelShift);
		scroll2.setLocation(scroll1.getLocX() + viewWidth - texelShift, scroll1.getLocY(), scroll1.getLocZ());

		// Coordinates are read back first, so only the U start and width change and V values stay
		// as the layout set them.
		scroll1.getTextureCoordinates(texCoords3);
		scroll1.setTextureCoordinates(texStartU + restWidthU, texCoords3[1], viewWidthU, texCoords3[3]);

		scroll2.getTextureCoordinates(texCoords3);
		// scroll2 keeps its own U start, and only its U width changes to restWidthU.
		scroll2.setTextureCoordinates(texCoords3[0], texCoords3[1], restWidthU, texCoords3[3]);
	}
	
	private void centerWidget(DmglWidget widget)
	{
		// Only widgets still at alignment 0 are switched to 1; setLocation is then called again
		// with the widget's current coordinates after the change.
		if (widget.getAlignment() == 0)
		{
			widget.setAlignment((byte)1);
			
			Point4 location = widget.getLocation();
			widget.setLocation(location.x, location.y, location.z);
		}
	}
	
	/**
	 * Plays the window open sound.
	 */
	private void playWindowOpenSound()
	{
		String dirName;

		dirName = MediaLocation.getMediaDir() + "/sounds/";

		if (dirName == null)
		{
			return;
		}

		String fileName = "common/new_window_opens.wav";

		// Loads the sound by its relative file name, sets full gain and plays it once rather than
		// looped.
		int windowOpenSound = PanelManager.getInstance().getClientContext().getRenderSettings().loadSoundWithType(fileName, (byte)3, true);
		PanelManager.getInstance().getClientContext().getRenderSettings().setSoundGain(windowOpenSound, 1.0f);
		PanelManager.getInstance().getClientContext().getRenderSettings().playSoundLooped(windowOpenSound, false);
	}

	private void setFragsLimit(int fragsLimit)
	{
		// Stores the value without clamping and updates the label; both buttons' states then
		// follow from it. At 1 or below, minus is off; at 5 or above, plus is off; otherwise both
		// are on. Example: going from 4 to 5 disables plus.
		this.fragsLimit = fragsLimit;
		fragsLabel.setText(fragsLimit + "");
		
		if (fragsLimit <= MIN_FRAGS)
		{
			setFragsMinusEnabled(false);
			setFragsPlusEnabled(true);
		}
		else if (fragsLimit >= MAX_FRAGS)
		{
			setFragsMinusEnabled(true);
			setFragsPlusEnabled(false);
		}
		else
		{
			setFragsMinusEnabled(true);
			setFragsPlusEnabled(true);
		}
	}
	
	private void setTrackIndex(int newTrackIndex)
	{
		// Wraps into 1..3: 4 becomes 1 and 0 becomes 3.
		if (newTrackIndex > 3)
			trackIndex = MIN_TRACK_INDEX;
	
		else if (newTrackIndex < MIN_TRACK_INDEX)
			trackIndex = 3;
		
		else
			trackIndex = newTrackIndex;
		
		// Label text is the localized message for key MENU_SINGLEPLAYER_TRACK_0 plus the index,
		// for example MENU_SINGLEPLAYER_TRACK_02.
		trackNameLabel.setText(app.getMessage("MENU_SINGLEPLAYER_TRACK_0" + trackIndex));
		
		// mapVariant is 1 + 4 - 1 + trackIndex, that is trackIndex + 4: track 1 gives
		// supermarket_01 with variant "5", and track 3 gives supermarket_03 with "7".
		mapId =  "supermarket_0" + trackIndex;
		mapVariant = String.valueOf(FIRST_TRACK + TRACK_COUNT - MIN_TRACK_INDEX + trackIndex);
	}
	
	private void setFragsMinusEnabled(boolean value)
	{
		Color2 color;
		
		if (value)
			color = activeColor; // Active color
		else
			color = inactiveColor; // Inactive color

		// Button, static image and icon all take the same colour, so the whole control fades
		// together.
		fragsMinusButton.setActive(value);
		fragsMinusButton.setForeground(color);
		fragsMinusButton.setBackground(color);
		
		fragsMinusStatic.setForeground(color);
		fragsMinusStatic.setBackground(color);
		
		fragsMinusIcon.setForeground(color);
		fragsMinusIcon.setBackground(color);
		
		// Disabling also restores the static image and hides the overlays, so a button turned off
		// mid-animation doesn't stay partly scrolled.
		if (value == false)
		{
			fragsMinusStatic.setVisible(true);
			
			fragsMinusScroll1.setVisible(false);
			fragsMinusScroll2.setVisible(false);
		}
	}
	
	/**
	 * Same steps as setFragsMinusEnabled, applied to the plus button's widgets.
	 */
	private void setFragsPlusEnabled(boolean value)
	{
		Color2 color;
		
		if (value)
			color = activeColor; // Active color
		else
			color = inactiveColor; // Inactive color

		fragsPlusButton.setActive(value);
		fragsPlusButton.setForeground(color);
		fragsPlusButton.setBackground(color);
		
		fragsPlusStatic.setForeground(color);
		fragsPlusStatic.setBackground(color);
		
		fragsPlusIcon.setForeground(color);
		fragsPlusIcon.setBackground(color);
		
		if (value == false)
		{
			fragsPlusStatic.setVisible(true);
			
			fragsPlusScroll1.setVisible(false);
			fragsPlusScroll2.setVisible(false);
		}
	}
}
