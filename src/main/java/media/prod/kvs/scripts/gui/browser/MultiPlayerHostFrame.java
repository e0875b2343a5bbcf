/*
 * Builds and runs the panel for hosting a multiplayer game. initialize loads the widgets from an
 * XML layout, localizes the label text and sets defaults. After that, key and button events edit
 * the server name, password, access mode, game mode and the frags and time limits, all kept in
 * fields. The limit steppers move in steps of five between 5 and 25, and only the steppers of the
 * selected mode stay enabled. Each draw advances a shared three-second cycle that slides two
 * scroll images under whichever enabled stepper has focus. doOkAction writes the chosen settings
 * out and starts the game with the map stored by setLocale, so setLocale must run before OK.
 */
package media.prod.kvs.scripts.gui.browser;

import java.awt.event.KeyEvent;
import java.net.InetAddress;

import media.prod.kvs.scripts.GameUtil;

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

public class MultiPlayerHostFrame extends NavigationMenuFrame implements ProtocolCodes, PopupListener {

	//-------------------- PRIVATE STATIC FINAL ATTRIBUTES --------------------
	private static final int MIN_FRAGS_LIMIT = 5;
	/**
	 * The setters do not clamp to these bounds. Limits stay inside them only because each stepper
	 * is disabled when its end is reached.
	 */
	private static final int MAX_FRAGS_LIMIT = 25;
	private static final int MIN_TIME_LIMIT = 5;
	private static final int DEFAULT_FRAGS_LIMIT = 5;
	private static final int MAX_TIME_LIMIT = 25;
	private static final int DEFAULT_TIME_LIMIT = 5;
	/**
	 * Keys for the setGameMode switch. The matching string goes into gameType.
	 */
	private static final int GAME_MODE_FRAGS = 0;
	private static final int GAME_MODE_TIME = 1;
	/**
	 * Same colour as ENABLED_COLOR but with half alpha, used to tint disabled steppers.
	 */
	private static final Color2 ENABLED_COLOR = new Color2(0.32f, 0.21f, 0.72f, 1.0f);
	private static final Color2 DISABLED_COLOR = new Color2(0.32f, 0.21f, 0.72f, 0.5f);
	private static final int MAX_SERVER_NAME_LENGTH = 35;
	private static final int MAX_PASSWORD_LENGTH = 15;
	public static final int PRIVATE = 0;
	public static final int PUBLIC = 1;	
	private static final int ACCESS_MODE_PRIVATE = 0;
	private static final int ACCESS_MODE_PUBLIC = 1;	
	/**
	 * Ids passed both to the inherited setButtonActive and to the animateScroll switch.
	 */
	public static final int BUTTON_FRAGS_PLUS = 2;
	public static final int BUTTON_FRAGS_MINUS = 3;
	public static final int BUTTON_TIME_PLUS = 4;
	public static final int BUTTON_TIME_MINUS = 5;

	//-------------------- PRIVATE ATTRIBUTES --------------------
	private ClientScriptController localizer;
	/**
	 * mapName and mapFolder are set only by setLocale and read by doOkAction. They stay null until
	 * setLocale is called.
	 */
	private String mapName;
	private String mapFolder;
	private int accessMode;
	/**
	 * 0 means the server name field and 1 means the password field. processKey sends each key to
	 * the field selected here.
	 */
	private int activeTextField;
	/**
	 * This is written as the _gameType property. doOkAction checks it against "FRAG" to choose
	 * which limit to write.
	 */
	private String gameType = "TIME";
	private int fragsLimit = DEFAULT_FRAGS_LIMIT;
	private int timeLimit = DEFAULT_TIME_LIMIT;
	
	//-------------------- PRIVATE FRAME WIDGETS --------------------
	private DmglButton joinButton;
	private DmglButton fragsPlusButton;
	private DmglImage fragsPlusIcon;
	private DmglButton fragsMinusButton;	
	private DmglImage fragsMinusIcon;
	private DmglLabel fragsNumberLabel;
	private DmglButton timePlusButton;
	private DmglImage timePlusIcon;
	private DmglButton timeMinusButton;
	private DmglImage timeMinusIcon;
	private DmglLabel timeNumberLabel;
	private DmglImage timeSelectedIcon;
	private DmglImage fragsSelectedIcon;
	private DmglButton timeModeButton;
	private DmglButton fragsModeButton;	
	private DmglImage privateFill;
	private DmglImage publicFill;
	private DmglButton privateButton;
	private DmglButton publicButton;		
	private DmglText hintText;	
	private DmglText serverNameField;
	private DmglText passwordField;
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
	private DmglLabel timeLabel;
	private DmglLabel fragsLabel;
	private DmglLabel conditionsLabel;
	private DmglLabel titleLabel;
	private DmglImage fragsPlusStatic;
	private DmglImage fragsPlusScroll1;
	private DmglImage fragsPlusScroll2;
	private DmglImage fragsMinusStatic;
	private DmglImage fragsMinusScroll1;
	private DmglImage fragsMinusScroll2;
	private DmglImage timePlusStatic;
	private DmglImage timePlusScroll1;
	private DmglImage timePlusScroll2;
	private DmglImage timeMinusStatic;
	private DmglImage timeMinusScroll1;
	private DmglImage timeMinusScroll2;
	
	//-------------------- PRIVATE ATTRIBUTES --------------------
	private static final long NO_TIME3 = -1;	
	private static final long SCROLL_STEP_MS = 3000;
	/**
	 * Never reset after the first frame, so all four steppers share the same animation phase.
	 */
	private long scrollStartTime = NO_TIME3;
	/**
	 * Measured once from fragsPlusScroll1 and used as the bar width for all four steppers.
	 */
	private int scaledWidth;
	/**
	 * textureU0 and textureU1 are the original horizontal texture coordinates. They are saved
	 * because animateScroll overwrites the images' coordinates on every frame.
	 */
	private float textureU0;
	private float textureU1;	
	/**
	 * Scratch array reused by initialize and by every animateScroll call. Each read overwrites all
	 * four entries.
	 */
	private float[] textureCoords = new float[4];
		
	
	//-------------------- PUBLIC --------------------
	/**
	 * 	Constructor.
	 */
	public MultiPlayerHostFrame(ClientScriptController localizer) {
		super(localizer);
		this.localizer = localizer;
	}
	
	/**
	 * Initializes the MultiPlayerHost panel.
	 * It sets the default properties of some widgets, sets their
	 * reference to some widget parts and sets the properties of each
	 * of the widgets subscribed to the panel.
	 */
	public void initialize() {
		// The frame is not a popup listener while it is set up or shown. hidden() adds it back.
		PanelManager.getInstance().removePopupListener(this);

		// The layout must load before super.initialize and before any getWidget lookup below.
		new WidgetLoader().loadFrame(this,"/scripts/gui/browser/MultiPlayerHost.xml");
		super.initialize();

		setButtonActive(BUTTON_FRAGS_MINUS, true);
		setButtonActive(BUTTON_FRAGS_PLUS, false);
		// Button 0 starts disabled because the server name is empty. displayed and processKey
		// enable it only when the name has more than two characters.
		setButtonActive(0, false);
		setButtonActive(1, true);
				
		joinButton = (DmglButton)getWidget("button_join");
		
		fragsNumberLabel = (DmglLabel)getWidget("frags_number");
		timeNumberLabel = (DmglLabel)getWidget("time_number");
		
		fragsPlusButton = (DmglButton)getWidget("frags_+button");
		fragsPlusIcon = (DmglImage)getWidget("frags_+");
		fragsMinusButton = (DmglButton)getWidget("frags_-button");
		fragsMinusIcon = (DmglImage)getWidget("frags_-");		
		
		timePlusButton = (DmglButton)getWidget("time_+button");
		timePlusIcon = (DmglImage)getWidget("time_+");
		timeMinusButton = (DmglButton)getWidget("time_-button");
		timeMinusIcon = (DmglImage)getWidget("time_-");
		fragsPlusStatic = (DmglImage)getWidget("frags_+button_static");
		fragsPlusScroll1 = (DmglImage)getWidget("frags_+button_scroll_01");
		fragsPlusScroll2 = (DmglImage)getWidget("frags_+button_scroll_02");
		
		fragsMinusStatic = (DmglImage)getWidget("frags_-button_static");
		fragsMinusScroll1 = (DmglImage)getWidget("frags_-button_scroll_01");
		fragsMinusScroll2 = (DmglImage)getWidget("frags_-button_scroll_02");
		
		timePlusStatic = (DmglImage)getWidget("time_+button_static");
		timePlusScroll1 = (DmglImage)getWidget("time_+button_scroll_01");
		timePlusScroll2 = (DmglImage)getWidget("time_+button_scroll_02");		
		
		timeMinusStatic = (DmglImage)getWidget("time_-button_static");
		timeMinusScroll1 = (DmglImage)getWidget("time_-button_scroll_01");
		timeMinusScroll2 = (DmglImage)getWidget("time_-button_scroll_02");		

		timeSelectedIcon = (DmglImage)getWidget("time_selected");
		fragsSelectedIcon = (DmglImage)getWidget("frags_selected");
		
		timeModeButton = (DmglButton)getWidget("button_time");
		fragsModeButton = (DmglButton)getWidget("button_frags");		

		privateFill = (DmglImage)getWidget("private_fill");
		publicFill = (DmglImage)getWidget("public_fill");
		privateButton = (DmglButton)getWidget("button_private");
		publicButton = (DmglButton)getWidget("button_public");
		
		serverNameField = (DmglText)getWidget("serverName");
		passwordField = (DmglText)getWidget("password");		
		passwordLabel = (DmglLabel)getWidget("label_password");
		passwordBox = (DmglImage)getWidget("password_box");		
		passwordOutline = (DmglImage)getWidget("password_outline");
		
		serverButton = (DmglButton)getWidget("button_server");
		passwordButton = (DmglButton)getWidget("button_password");
		
		serverLabel = (DmglLabel)getWidget("label_server");
		joinLabel = (DmglLabel)getWidget("label_join");
		hostLabel = (DmglLabel)getWidget("label_host");
		publicLabel = (DmglLabel)getWidget("label_public");
		privateLabel = (DmglLabel)getWidget("label_private");
		timeLabel = (DmglLabel)getWidget("label_time");
		fragsLabel = (DmglLabel)getWidget("label_frags");
		conditionsLabel = (DmglLabel)getWidget("label_conditions");
		titleLabel = (DmglLabel)getWidget("label_title");
		
		//Initialize labels with the appropiate locale text		
		serverLabel.setText(localizer.getMessage(serverLabel.getText()));
		joinLabel.setText(localizer.getMessage(joinLabel.getText()));
		hostLabel.setText(localizer.getMessage(hostLabel.getText()));
		publicLabel.setText(localizer.getMessage(publicLabel.getText()));
		privateLabel.setText(localizer.getMessage(privateLabel.getText()));
		timeLabel.setText(localizer.getMessage(timeLabel.getText()));
		fragsLabel.setText(localizer.getMessage(fragsLabel.getText()));
		conditionsLabel.setText(localizer.getMessage(conditionsLabel.getText()));
		titleLabel.setText(localizer.getMessage(titleLabel.getText()));
		passwordLabel.setText(localizer.getMessage(passwordLabel.getText()));
		
		//Initialize widgets properties
		setTimeLimit(DEFAULT_TIME_LIMIT);
		setFragsLimit(DEFAULT_FRAGS_LIMIT);		
		setGameMode(GAME_MODE_TIME);
		// The scroll images stay hidden until animateScroll shows them for a focused stepper.
		fragsPlusScroll1.setVisible(false);
		fragsMinusScroll1.setVisible(false);
		fragsPlusScroll2.setVisible(false);
		fragsMinusScroll2.setVisible(false);
		timePlusScroll1.setVisible(false);
		timeMinusScroll1.setVisible(false);
		timePlusScroll2.setVisible(false);
		timeMinusScroll2.setVisible(false);
		// Public is the default, so the password widgets start hidden.
		accessMode = ACCESS_MODE_PUBLIC;
		privateFill.setVisible(false);
		passwordLabel.setVisible(false);
		passwordBox.setVisible(false);
		passwordOutline.setVisible(false);
		passwordField.setVisible(false);
		passwordField.setCaretColor(new Color2(0.1f, 0.1f, 0.1f, 1.0f));
		passwordField.setSelectionEnable(false);
				
		activeTextField = 0; //Server name text box

		serverNameField.setBackground(0.0f, 0.0f, 0.0f, 0.0f);
		serverNameField.setMaxLength(MAX_SERVER_NAME_LENGTH);
		serverNameField.setMouseSelection(true);
		serverNameField.showCaret(true);
		serverNameField.setCaretColor(new Color2(0.1f, 0.1f, 0.1f, 1.0f));
		serverNameField.setSelectionEnable(false);
		serverNameField.setFontScale(0.35f);
		serverNameField.setText("");
		
		passwordField.setMaxLength(MAX_PASSWORD_LENGTH);
		passwordField.setMouseSelection(true);
		passwordField.showCaret(false);
		passwordField.setFontScale(0.35f);
		passwordField.setText("");

		//Normalize alignments
		normalizeAlignment(fragsPlusScroll1);
		normalizeAlignment(fragsMinusScroll1);
		normalizeAlignment(timePlusScroll1);
		normalizeAlignment(timeMinusScroll1);
		normalizeAlignment(fragsPlusScroll2);
		normalizeAlignment(fragsMinusScroll2);
		normalizeAlignment(timePlusScroll2);
		normalizeAlignment(timeMinusScroll2);
		
		// Read after normalization.
		scaledWidth = fragsPlusScroll1.getScaledWidth();
		
		//Save the original texture coordinates for animation
		fragsPlusScroll1.getTextureCoordinates(textureCoords);
		textureU0 = textureCoords[0];
		textureU1 = textureCoords[2];
	}
	
	/**
	 * Overridden method. Executed when the MultiPlayerHost panel is made visible.
	 * It sets the appropiate buttons of the panel active and processes
	 * some properties of some widgets.
	 */
	public void displayed() {
		// While visible, the frame does not receive popup callbacks.
		PanelManager.getInstance().removePopupListener(this);
		
		playWindowOpenSound();		
		setButtonActive(BUTTON_FRAGS_MINUS, true);
		setButtonActive(BUTTON_FRAGS_PLUS, false);
		setButtonActive(1, true);
		
		// A name must have at least three characters, so "ab" keeps button 0 disabled and "abc"
		// enables it.
		if(serverNameField.getText().length() > 2) {
			setButtonActive(0, true);
		}
		else {
			setButtonActive(0, false);
		}
	}
		
	/**
	 * Executed when the MultiPlayerHost panel is hidden.
	 * It adds the panel manager subscription.
	 */
	public void hidden() {
		// Only while hidden does the frame get doPopupOk and doPopupCancel.
		PanelManager.getInstance().addPopupListener(this);
	}	
	
	/**
	 * Handles tab and escape keys and passes the key to the
	 * active text field.
	 * 
	 * @param key  key pressed.
	 */
    public void processKey(int key) { 
        // The superclass handles the key before this method does.
        super.processKey(key); 

    	switch(key) {
    		case KeyEvent.VK_TAB:
		    	// Tab switches fields only in private mode. Decrementing and then squaring maps 0
		    	// to -1 to 1, and 1 to 0 to 0, so the value stays 0 or 1. In public mode Tab keeps
		    	// the server name field.
		    	if(accessMode == ACCESS_MODE_PRIVATE) {
		    		activeTextField--;
		    		activeTextField *= activeTextField;
		    	}
		    break;
    		
	    	// Escape leaves the panel, but the key is still forwarded below to the active text
	    	// field.
	    	case KeyEvent.VK_ESCAPE:
	    			doBackAction();
    		break;
    	}
    	
    	// Only the field that receives keys shows its caret.
    	if(activeTextField == 0) {
	        serverNameField.showCaret(true);
	        passwordField.showCaret(false);
	        serverNameField.processKey(key);

			// Rechecked after every key, so button 0 follows the typed length, including after
			// deletions.
			if(serverNameField.getText().length() > 2) {
	    		setButtonActive(0, true);
	    	}
	    	else {
	    		setButtonActive(0, false);
	    	}
    	}
    	else {
    		//Password text field
	        serverNameField.showCaret(false);
	        passwordField.showCaret(true);
	        passwordField.processKey(key);
    	}
    }
    
	/**
	 * Overriden method about actions.
	 * Actions coming from buttons are passed to the corresponding method.
	 * 
	 * @param action  action received.
	 * @param target  origin of the action.
	 */
	public void processAction(int action, Object target) {
		super.processAction(action, target);
		
		if (target instanceof DmglButton) {
            // Code 0 goes to the click handler, 3 to the release handler and 2 to the press
            // handler. Non-button targets and other codes reach only the superclass.
            if(action == 0) {
            	handleButtonClick(target);
            }
            else if(action == 3) {
            	onButtonReleased((DmglButton)target);
            }
            else if(action == 2) {
            	onButtonPressed((DmglButton)target);
            }
		}
	}
	
	/**
	 * Makes the neccesary settings before playing KVS game.
	 */
	protected void doOkAction() {
		// The namespace is registered with default values (FRAG, 0 bots, limit 5). Each value is
		// then overwritten with the current choice.
		PropertiesManager.addNamespace("kvs_game_properties", 
				"Trimorph/server/kvs_game.cfg",
				new String[]{"_gameType", "FRAG", "_numBots", "0", "_gameTypeLimit", Integer.toString(DEFAULT_FRAGS_LIMIT)});
		PropertiesManager.setProperty("kvs_game_properties", "_gameType", gameType);
		PropertiesManager.setProperty("kvs_game_properties", "_numBots", "0");
		
		// Compared case-insensitively, so "TIME" takes the else branch. For example, FRAG with
		// fragsLimit 15 writes "15".
		if(gameType.equalsIgnoreCase("FRAG")) {
			PropertiesManager.setProperty("kvs_game_properties", "_gameTypeLimit", fragsLimit + "");
		}
		else {
			PropertiesManager.setProperty("kvs_game_properties", "_gameTypeLimit", timeLimit + "");
		}

		// Disables buttons 0 and 1 and both frags stepper ids. doPopupOk later re-enables 0, 1 and
		// frags minus.
		setButtonActive(0, false);
		setButtonActive(1, false);		
		setButtonActive(BUTTON_FRAGS_MINUS, false);
		setButtonActive(BUTTON_FRAGS_PLUS, false);
		
		//Server name and access mode for server connection
		PanelManager.getInstance().getClientContext().setCaption(serverNameField.getText());
		// The splash is turned on only for private games.
		if(accessMode == ACCESS_MODE_PUBLIC) {
			PanelManager.getInstance().getClientContext().setSplashVisible(false);
		}
		else if(accessMode == ACCESS_MODE_PRIVATE) {
			PanelManager.getInstance().getClientContext().setSplashVisible(true);
			// A password is set only in private mode. Public mode leaves the private game password as
			// it is.
			PanelManager.getInstance().getClientContext().setPrivateGamePassword(passwordField.getText());
		}
		
		// If the lookup throws, a warning is logged and address stays null. The null is then
		// passed to startGame.
		String address = null;
		try {
			address = InetAddress.getLocalHost().getHostAddress();
		}
		catch(Exception e) {
			DebugLog.warnWithException("MultiPlayerHostFrame[doOkAction]: unable to get local IP", e);
		}

		// Uses the map stored by setLocale. Both values are null if setLocale has not run.
		GameUtil.startGame(this.mapName, this.mapFolder, false, address, true);
	}
	
	/**
	 * Calls the corresponding method according to the button or text field
	 * with the received action.
	 * 
	 * @param target  origin of the action.
	 */
	private void handleButtonClick(Object target) {
		// processAction calls this method only after an instanceof DmglButton check, so the cast
		// holds.
		DmglButton button = (DmglButton)target;
		
		// Buttons are matched by identity against the widgets fetched in initialize. A button that
		// matches none of them is ignored.
		if(button == joinButton){	
			PanelManager.getInstance().closePanel(this);
			PanelManager.getInstance().showPanel("multiplayer join");
		}		
		else if(button == serverButton) {
			activeTextField = 0;
			passwordField.showCaret(false);
			serverNameField.showCaret(true);
		}
		else if(button == passwordButton) {
			activeTextField = 1;
			passwordField.showCaret(true);
			serverNameField.showCaret(false);
		}
		else if(button == privateButton) { //private
			privateFill.setVisible(true);
			publicFill.setVisible(false);
			passwordLabel.setVisible(true);
			passwordBox.setVisible(true);
			passwordField.setVisible(true);
			accessMode = ACCESS_MODE_PRIVATE;
		}
		else if(button == publicButton) { //public
			privateFill.setVisible(false);
			publicFill.setVisible(true);
			passwordLabel.setVisible(false);
			passwordBox.setVisible(false);
			passwordField.showCaret(false);
			passwordField.setVisible(false);
			accessMode = ACCESS_MODE_PUBLIC;
			activeTextField = 0;
			serverNameField.showCaret(true);
		}
		else if(button == fragsPlusButton) {
			setFragsLimit(fragsLimit + 5);
		}
		else if(button == fragsMinusButton){
			setFragsLimit(fragsLimit - 5);
		}
		else if(button == timePlusButton){
			setTimeLimit(timeLimit + 5);
		}
		else if(button == timeMinusButton){
			setTimeLimit(timeLimit - 5);
		}
		else if(button == fragsModeButton) {
			setGameMode(GAME_MODE_FRAGS);
		}
		else if(button == timeModeButton) {
			setGameMode(GAME_MODE_TIME);
		}
	}
	
	/**
	 * Sets the current locale.
	 * 
	 * @param mapName  map name.
	 * @param mapFolder  folder where map is located.
	 */
	public void setLocale(String mapName,String mapFolder) {
		// Picks the index given to showLocation: wasteball is 0, any name starting with
		// supermarket is 1 (for example "supermarket_night"), and cemetery is 2. Any other name
		// gives -1. A null mapName throws before any field is set.
		int location = -1;
		if ( mapName.equals("wasteball")) {
			location = 0;
		} else if ( mapName.equals("cemetery")) {
			location = 2;
		} else if ( mapName.startsWith("supermarket")) {
			location = 1;
		}
		showLocation(location);
		this.mapName = mapName;
		this.mapFolder = mapFolder;
	}
	
	/**
	 * Returns to previous panel.
	 */
	protected void doBackAction() {
		// Closes this panel, opens the gamestart panel, and then plays the window sound.
		PanelManager.getInstance().closePanel(this);
		PanelManager.getInstance().showPanel("gamestart");

		playWindowOpenSound();
	}
	
	/**
	 * Hides the static image of the released button.
	 * 
	 * @param button  released button.
	 */
	private void onButtonReleased(DmglButton button) {
		// After release the static image is hidden. The scroll images reappear on a later draw,
		// through animateScroll, if the button is still focused and active.
		if(button == fragsPlusButton) {
			fragsPlusStatic.setVisible(false);
		}
		else if(button == fragsMinusButton){
			fragsMinusStatic.setVisible(false);
		}
		else if(button == timeMinusButton){
			timeMinusStatic.setVisible(false);
		}
		else if(button == timePlusButton){
			timePlusStatic.setVisible(false);
		}
	}
	
	/**
	 * Shows the static image of the button and hides its scroll images.
	 * 
	 * @param button  pressed button.
	 */
	private void onButtonPressed(DmglButton button) {
				
		// Pressing hides the moving bar and shows the static image in its place.
		if(button == fragsPlusButton) {
			fragsPlusStatic.setVisible(true);
			fragsPlusScroll1.setVisible(false);
			fragsPlusScroll2.setVisible(false);
		}
		else if(button == fragsMinusButton){
			fragsMinusStatic.setVisible(true);
			fragsMinusScroll1.setVisible(false);
			fragsMinusScroll2.setVisible(false);
		}
		else if(button == timeMinusButton){
			timeMinusStatic.setVisible(true);
			timeMinusScroll1.setVisible(false);
			timeMinusScroll2.setVisible(false);
		}
		else if(button == timePlusButton){
			timePlusStatic.setVisible(true);
			timePlusScroll1.setVisible(false);
			timePlusScroll2.setVisible(false);
		}
	}
    
	/**
	 * Draws the frame and updates the scroll animation.
	 * 
	 * @param time  time.
	 */
	public void draw( long time ) {
		// The superclass draws first, then the scroll bar is updated for this frame.
		super.draw(time);
		updateScrollAnimation(time);
	}

	//-------------------- PRIVATE --------------------
	/**
	 * Shows the animation of a progress bar to advance in the time or
	 * frag mode depending on the active button.
	 * 
	 * @param now  time.
	 */
	private void updateScrollAnimation(long now) {
		if (scrollStartTime == NO_TIME3) {
			scrollStartTime = now;
		}
		// Moves the start forward in whole 3000 ms steps until elapsed time is at most 3000. For
		// example, a start of 0 with now 7500 becomes 6000, giving progress 0.5. Because the test
		// is >, an elapsed time of exactly 3000 gives progress 1.0.
		while ( (now-scrollStartTime) > SCROLL_STEP_MS) {
			scrollStartTime += SCROLL_STEP_MS;
		}
		
		float progress = (float)(now-scrollStartTime) / (float)SCROLL_STEP_MS;
		// Only the first stepper that is both focused and active animates, checked in the order
		// frags plus, frags minus, time plus, time minus. The other scroll images keep whatever
		// state they last had.
		if (fragsPlusButton.isFocused() && fragsPlusButton.isActive()) {
			animateScroll(BUTTON_FRAGS_PLUS, progress);
		} else if (fragsMinusButton.isFocused() && fragsMinusButton.isActive()) {
			animateScroll(BUTTON_FRAGS_MINUS, progress);
		} else if (timePlusButton.isFocused() && timePlusButton.isActive()) {
			animateScroll(BUTTON_TIME_PLUS, progress);
		} else if (timeMinusButton.isFocused() && timeMinusButton.isActive()) {
			animateScroll(BUTTON_TIME_MINUS, progress);
		}
	}

	/**
	 * Manages the UV texture coordinates to move the image in steps.
	 * 
	 * @param buttonId  identification of the active button.
	 * @param progress  percentage of progress (value from 0 to 1).
	 */
	private void animateScroll(int buttonId, float progress) {
		DmglImage left;
		DmglImage right;
		// Any other id throws IllegalStateException.
		switch(buttonId) {
			case BUTTON_FRAGS_MINUS:
				left = fragsMinusScroll1;
				right = fragsMinusScroll2;
				break;
			
			case BUTTON_FRAGS_PLUS:
				left = fragsPlusScroll1;
				right = fragsPlusScroll2;
				break;
				
			case BUTTON_TIME_MINUS:
				left = timeMinusScroll1;
				right = timeMinusScroll2;
				break;
			case BUTTON_TIME_PLUS:
				left = timePlusScroll1;
				right = timePlusScroll2;
				break;
			default:
				throw new IllegalStateException("Unknown button");
		}
		
		// The two widths always add up to width. For example, width 100 with progress 0.25 gives
		// leftWidth 25 and rightWidth 75.
		int width = scaledWidth;
		int height = left.getScaledHeight();
		
		int leftWidth = Math.round((float)width * progress);
		int rightWidth = width - leftWidth;
		
		// Both images are shown and forced to opaque white on every call.
		left.setVisible(true);
		right.setVisible(true);
		left.setForeground(1.0f, 1.0f, 1.0f, 1.0f);
		left.setBackground(1.0f, 1.0f, 1.0f, 1.0f);
		right.setForeground(1.0f, 1.0f, 1.0f, 1.0f);
		right.setBackground(1.0f, 1.0f, 1.0f, 1.0f);
		
		// One pixel correction unless the render api check passes
		float u1 = textureU1 * progress;
		float u0 = textureU1 - u1;
		int hackyRenderFix;
		// When RenderApi.supportsApi(1) is false, the right image is drawn one pixel shorter and
		// shifted one pixel left, so it overlaps the left image.
		if(RenderApi.supportsApi(1)) {
			hackyRenderFix = 0;
		} else {
			hackyRenderFix = 1;
		}
		
		// Adjust the sizes (and positions)
		left.setSize(leftWidth, height);
		right.setSize(rightWidth, height - hackyRenderFix);
		// The right image is placed where the left image ends, at the same y and z.
		right.setLocation(left.getLocX() + leftWidth - hackyRenderFix, left.getLocY(), left.getLocZ());
		
		// Adjust the textures
		left.getTextureCoordinates(textureCoords);
		left.setTextureCoordinates(textureU0 + u0, textureCoords[1], u1, textureCoords[3]);
		
		right.getTextureCoordinates(textureCoords);
		right.setTextureCoordinates(textureCoords[0], textureCoords[1], u0, textureCoords[3]);
	}

	/**
	 * Normalize the alignment of a widget.
	 */
	private void normalizeAlignment(DmglWidget widget) {
		// Only alignment 0 is changed, to 1. The location is then set again with the same
		// coordinates so the widget is placed under its new alignment. Other alignments are left
		// as they are.
		if(widget.getAlignment() == 0) {
			widget.setAlignment((byte)1);
			Point4 loc = widget.getLocation();
			widget.setLocation(loc.x, loc.y, loc.z);
		}
	}
	
	/**
	 * Makes that an alert sound is played.
	 */
	private void playWindowOpenSound() {
		String soundsDir = MediaLocation.getMediaDir() + "/sounds/";
		if(soundsDir == null) {
			return;
		}
		
		// Loads the sound with type 3, sets gain 1.0, plays it with looping off, and closes the
		// handle right after playing.
		int soundId = PanelManager.getInstance().getClientContext().getRenderSettings().loadSoundWithType("common/new_window_opens.wav", (byte)3, true);
		PanelManager.getInstance().getClientContext().getRenderSettings().setSoundGain(soundId, 1.0f);
		PanelManager.getInstance().getClientContext().getRenderSettings().playSoundLooped(soundId, false);
		PanelManager.getInstance().getClientContext().getRenderSettings().closeSound2(soundId);
	}
		
	/**
	 * Sets the time or frags mode.
	 * 
	 * @param mode  time or frags mode received.
	 */
	private void setGameMode(int mode) {
		// In frags mode, setFragsLimit re-enables the frags steppers by bounds and both time
		// steppers are then disabled. Time mode does the reverse. Any other mode throws.
		switch(mode) {
		case GAME_MODE_FRAGS:
			gameType = "FRAG";
			fragsSelectedIcon.setVisible(true);
			timeSelectedIcon.setVisible(false);
			setFragsLimit(fragsLimit); //update UI widgets
			setTimeMinusActive(false);
			setTimePlusActive(false);
			break;
		case GAME_MODE_TIME:
			gameType = "TIME";
			fragsSelectedIcon.setVisible(false);
			timeSelectedIcon.setVisible(true);
			setTimeLimit(timeLimit); //update UI widgets
			setFragsMinusActive(false);
			setFragsPlusActive(false);
			break;
		default:
			throw new IllegalStateException("Mode " + mode + " does not exist");
		}
	}
	
	/**
	 * Sets the set of frags.
	 * 
	 * @param fragsLimit  set of frags to play.
	 */
	private void setFragsLimit(int fragsLimit) {	
		// Stored without clamping, then shown in the number label.
		this.fragsLimit = fragsLimit;
		
		// update widgets
		fragsNumberLabel.setText(fragsLimit + "");
		// The minimum check comes first. At 5 or below, minus is off and plus is on. At 25 or
		// above, minus is on and plus is off. In between, both are on. For example, 20 + 5 = 25
		// disables plus. Both steppers are enabled whatever the game mode, so setGameMode disables
		// the other mode's steppers afterwards.
		if(fragsLimit <= MIN_FRAGS_LIMIT) {
			setFragsMinusActive(false);
			setFragsPlusActive(true);
		}
		else {
			if(fragsLimit >= MAX_FRAGS_LIMIT) {
				setFragsMinusActive(true);
				setFragsPlusActive(false);
			}		
			else {
				setFragsMinusActive(true);
				setFragsPlusActive(true);
			}
		}
	}
	
	/**
	 * Sets the set of times.
	 * 
	 * @param timeLimit  set of times to play.
	 */
	private void setTimeLimit(int timeLimit) {		
		// Stored without clamping, then shown in the number label.
		this.timeLimit = timeLimit;
		
		//update widgets
		timeNumberLabel.setText(timeLimit + "");
		// Same bounds logic as setFragsLimit, using MIN_TIME_LIMIT and MAX_TIME_LIMIT. It also
		// enables the time steppers whatever the game mode.
		if(timeLimit <= MIN_TIME_LIMIT) {			
			setTimeMinusActive(false);
			setTimePlusActive(true);
		}
		else {
			if(timeLimit >= MAX_TIME_LIMIT) {
				setTimeMinusActive(true);
				setTimePlusActive(false);
			}
			else {
				setTimeMinusActive(true);
				setTimePlusActive(true);
			}
		}
	}
	
	/**
	 * Enables or disables the subtraction frag button.
	 * 
	 * @param b  determines if button is enabled or disabled.
	 */
	private void setFragsMinusActive(boolean b) {		
		// Sets the button's active flag and tints the button, its static image and its icon. When
		// disabled, the static image is shown and both scroll images are hidden, so no partial bar
		// stays on screen.
		Color2 color;
		if(b) {
			color = ENABLED_COLOR;
		}
		else {
			color = DISABLED_COLOR;			
		}
		
		fragsMinusButton.setActive(b);
		fragsMinusButton.setForeground(color);
		fragsMinusButton.setBackground(color);
		fragsMinusStatic.setForeground(color);
		fragsMinusStatic.setBackground(color);
		fragsMinusIcon.setForeground(color);
		fragsMinusIcon.setBackground(color);
		
		if(!b) {
			fragsMinusStatic.setVisible(true);
			fragsMinusScroll1.setVisible(false);
			fragsMinusScroll2.setVisible(false);
		}
	}
	
	/**
	 * Enables or disables the addition frag button.
	 * 
	 * @param b  determines if button is enabled or disabled.
	 */
	private void setFragsPlusActive(boolean b) {
		// Same steps as setFragsMinusActive, applied to the frags plus widgets.
		Color2 color;
		if(b) {
			color = ENABLED_COLOR;
		}
		else {
			color = DISABLED_COLOR;			
		}
		
		fragsPlusButton.setActive(b);
		fragsPlusButton.setForeground(color);
		fragsPlusButton.setBackground(color);
		fragsPlusStatic.setForeground(color);
		fragsPlusStatic.setBackground(color);
		fragsPlusIcon.setForeground(color);
		fragsPlusIcon.setBackground(color);
		
		if(!b) {
			fragsPlusStatic.setVisible(true);
			fragsPlusScroll1.setVisible(false);
			fragsPlusScroll2.setVisible(false);
		}
	}
	
	/**
	 * Enables or disables the subtraction time button.
	 * 
	 * @param b  determines if button is enabled or disabled.
	 */
	private void setTimeMinusActive(boolean b) {
		// Same steps as setFragsMinusActive, applied to the time minus widgets.
		Color2 color;
		if(b) {
			color = ENABLED_COLOR;
		}
		else {
			color = DISABLED_COLOR;			
		}
		
		timeMinusButton.setActive(b);
		timeMinusButton.setForeground(color);
		timeMinusButton.setBackground(color);
		timeMinusStatic.setForeground(color);
		timeMinusStatic.setBackground(color);
		timeMinusIcon.setForeground(color);
		timeMinusIcon.setBackground(color);
		
		if(!b) {
			timeMinusStatic.setVisible(true);
			timeMinusScroll1.setVisible(false);
			timeMinusScroll2.setVisible(false);
		}
	}
	
	/**
	 * Enables or disables the addition time button.
	 * 
	 * @param b  determines if button is enabled or disabled.
	 */
	private void setTimePlusActive(boolean b) {
		// Same steps as setFragsMinusActive, applied to the time plus widgets.
		Color2 color;
		if(b) {
			color = ENABLED_COLOR;
		}
		else {
			color = DISABLED_COLOR;			
		}
		
		timePlusButton.setActive(b);
		timePlusButton.setForeground(color);
		timePlusButton.setBackground(color);
		timePlusStatic.setForeground(color);
		timePlusStatic.setBackground(color);
		timePlusIcon.setForeground(color);
		timePlusIcon.setBackground(color);
		
		if(!b) {
			timePlusStatic.setVisible(true);
			timePlusScroll1.setVisible(false);
			timePlusScroll2.setVisible(false);
		}
	}
	
	//-------------------- IMPLEMENTS INTERFACE METHODS --------------------
	/**
	 * 	Nothing to do on PopUp cancel.
	 */
	public void doPopupCancel() { }
	
	/**
	 * 	Method called on PopUp ok button.
	 * 	It enables ok, back and scroll buttons.
	 */
	public void doPopupOk() {
		// Re-enables ids 1 and 0 and the frags minus id through setButtonActive. The other stepper
		// ids keep their current state.
		setButtonActive(1, true);
		setButtonActive(0, true);
		setButtonActive(BUTTON_FRAGS_MINUS, true);
	}
}
