/*
 * Holds the single-player setup screen: it loads its widgets from an XML layout and uses plus and
 * minus buttons to set the opponent count (1 to 7), the frag limit (1 to 25) and the time limit (5
 * to 25 in steps of 5), with two circle buttons choosing frag or time mode. The value setters
 * store each value, update its label and disable whichever button would leave the range, so clicks
 * are bounded by button state rather than by clamping. On every frame, draw runs a looping
 * three-second animation of two scroll strips on the focused, active adjustment button, and
 * processAction swaps those strips with the button's static image. On OK, the chosen values are
 * written into the kvs_game_properties namespace, and the frame either sends the player to the
 * character panel or switches to offline play and starts the game, using the locale stored by
 * setLocale.
 */
package media.prod.kvs.scripts.gui.browser;

import media.prod.kvs.scripts.GameUtil;
import media.prod.kvs.scripts.generic.KvsGameProperties;

import muse.client.ClientScriptController;
import muse.client.ResourceBroker;
import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.client.protocol.ProtocolCodes;
import muse.entity.Entity;
import muse.texture.RenderApi;
import muse.util.Color2;
import muse.util.DebugLog;
import muse.util.MediaLocation;
import muse.util.Point4;
import muse.util.PropertiesManager;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;
import muse.util.dmgl.DmglWidget;

public class SinglePlayerFrame extends NavigationMenuFrame implements ProtocolCodes {
	private ClientScriptController scriptController;

	/**
	 * Only these two values are accepted by setMode; any other value throws IllegalStateException.
	 */
	private static final int MODE_FRAG = 0;
	private static final int MODE_TIME = 1;

	/**
	 * Both colours share one tint; the disabled one has half alpha, so inactive adjustment buttons
	 * and their images are drawn faded.
	 */
	private static final Color2 ENABLED_COLOR = new Color2(0.32f, 0.21f, 0.72f, 1);
	private static final Color2 DISABLED_COLOR = new Color2(0.32f, 0.21f, 0.72f, 0.5f);

	/**
	 * Indices passed to animateScrollBar to choose which button's pair of scroll strips to
	 * animate; an index outside 0 to 5 throws IllegalStateException.
	 */
	public static final int BUTTON_OPPONENTS_PLUS = 0;
	public static final int BUTTON_OPPONENTS_MINUS = 1;
	public static final int BUTTON_FRAGS_PLUS = 2;
	public static final int BUTTON_FRAGS_MINUS = 3;
	public static final int BUTTON_TIME_PLUS = 4;
	public static final int BUTTON_TIME_MINUS = 5;


	/**
	 * Bounds checked by setOpponents, setFragLimit and setTimeLimit; reaching a bound disables the
	 * button that would pass it, and the value itself is never clamped.
	 */
	private static final int MIN_OPPONENTS = 1;
	private static final int MAX_OPPONENTS = 7;

	private static final int MIN_FRAGS = 1;
	private static final int MAX_FRAGS = 25;

	private static final int MIN_TIME = 5;
	private static final int MAX_TIME = 25;

	private static final int DEFAULT_OPPONENTS = 1;

	/**
	 * The time limit moves by this step per click, so starting from MIN_TIME 5 the reachable
	 * values are 5, 10, 15, 20 and 25, and MAX_TIME is hit exactly.
	 */
	private static final int TIME_STEP = 5;

	/**
	 * Set by setLocale and read by doOkAction, which passes it to the character panel or to game
	 * start and checks it for the market prefix.
	 */
	private String locale;
	private String localeDetail = null;

	/**
	 * These starting values are set again through the setters in initialize, so the labels and
	 * button states match them.
	 */
	private int opponents = DEFAULT_OPPONENTS;
	private int fragLimit = 5;
	private int timeLimit = MIN_TIME;

	/**
	 * Written only by setMode and copied to _gameType on OK; it also decides whether fragLimit or
	 * timeLimit is stored as _gameTypeLimit.
	 */
	private String gameType = "TIME";

	private DmglButton opponentsPlusButton;
	private DmglImage opponentsPlusImage;

	private DmglButton opponentsMinusButton;
	private DmglImage opponentsMinusImage;

	private DmglLabel opponentsLabel;

	private DmglButton fragsCircleButton;

	private DmglButton fragsPlusButton;
	private DmglImage fragsPlusImage;

	private DmglButton fragsMinusButton;
	private DmglImage fragsMinusImage;

	private DmglLabel fragsLabel;

	private DmglButton timeCircleButton;

	private DmglButton timePlusButton;
	private DmglImage timePlusImage;

	private DmglButton timeMinusButton;
	private DmglImage timeMinusImage;

	private DmglLabel timeLabel;

	private DmglImage timeSelectedImage;
	private DmglImage fragsSelectedImage;

	private DmglLabel titleLabel;

	private DmglLabel opponentsCaptionLabel;
	private DmglLabel timeCaptionLabel;
	private DmglLabel fragsCaptionLabel;

	private DmglLabel conditionsLabel;

	private DmglImage fragsPlusStaticImage;
	/**
	 * Each adjustment button has one static image and two scroll strips; the strips stay hidden
	 * until the button is focused and active, and then animateScrollBar sizes them side by side.
	 */
	private DmglImage fragsPlusScroll1;
	private DmglImage fragsPlusScroll2;

	private DmglImage fragsMinusStaticImage;
	private DmglImage fragsMinusScroll1;
	private DmglImage fragsMinusScroll2;

	private DmglImage timePlusStaticImage;
	private DmglImage timePlusScroll1;
	private DmglImage timePlusScroll2;

	private DmglImage timeMinusStaticImage;
	private DmglImage timeMinusScroll1;
	private DmglImage timeMinusScroll2;

	private DmglImage opponentsPlusStaticImage;
	private DmglImage opponentsPlusScroll1;
	private DmglImage opponentsPlusScroll2;

	private DmglImage opponentsMinusStaticImage;
	private DmglImage opponentsMinusScroll1;
	private DmglImage opponentsMinusScroll2;

	/**
	 * Marks an animation clock that has not started yet; the first updateScroll call replaces it
	 * with the current frame time.
	 */
	private static final long NO_TIME = -1;
	private static final long SCROLL_PERIOD_MS = 3000;

	/**
	 * Start time of the current scroll period; updateScroll moves it forward in whole periods.
	 */
	private long scrollStart = NO_TIME;

	/**
	 * Read once from the first opponents-plus strip and then used as the full strip width for all
	 * six buttons.
	 */
	private int scrollWidth;
	private float scrollTexStart;
	private float scrollTexWidth;

	/**
	 * Buffer shared by every getTextureCoordinates call; each read overwrites its four entries.
	 */
	private float[] texCoords = new float[4];


	public SinglePlayerFrame(ClientScriptController scriptController) {
		super(scriptController);
		this.scriptController = scriptController;
	}

	public void initialize() {

		// The layout is loaded first so that the getWidget lookups below find their widgets; each
		// cast expects the named widget to have that type.
		new WidgetLoader().loadFrame(this, "/scripts/gui/browser/SinglePlayer.xml");

		super.initialize();

		opponentsLabel = (DmglLabel) getWidget("opponents_number");
		fragsLabel = (DmglLabel) getWidget("frags_number");
		timeLabel = (DmglLabel) getWidget("time_number");

		opponentsPlusButton = (DmglButton) getWidget("opponents_+button");
		opponentsPlusImage = (DmglImage) getWidget("opponents_+");

		opponentsMinusButton = (DmglButton) getWidget("opponents_-button");
		opponentsMinusImage = (DmglImage) getWidget("opponents_-");

		fragsPlusButton = (DmglButton) getWidget("frags_+button");
		fragsPlusImage = (DmglImage) getWidget("frags_+");

		fragsMinusButton = (DmglButton) getWidget("frags_-button");
		fragsMinusImage = (DmglImage) getWidget("frags_-");

		timePlusButton = (DmglButton) getWidget("time_+button");
		timePlusImage = (DmglImage) getWidget("time_+");

		timeMinusButton = (DmglButton) getWidget("time_-button");
		timeMinusImage = (DmglImage) getWidget("time_-");

		fragsCircleButton = (DmglButton) getWidget("frags_circle_button");
		timeCircleButton = (DmglButton) getWidget("time_circle_button");
		timeSelectedImage = (DmglImage) getWidget("time_selected");
		fragsSelectedImage = (DmglImage) getWidget("frags_selected");

		titleLabel = (DmglLabel) getWidget("label_title");

		opponentsCaptionLabel = (DmglLabel) getWidget("label_opponents");
		timeCaptionLabel = (DmglLabel) getWidget("label_time");
		fragsCaptionLabel = (DmglLabel) getWidget("label_frags");

		conditionsLabel = (DmglLabel) getWidget("label_conditions");


		fragsPlusStaticImage = (DmglImage) getWidget("frags_+button_static");
		fragsPlusScroll1 = (DmglImage) getWidget("frags_+button_scroll_01");
		fragsPlusScroll2 = (DmglImage) getWidget("frags_+button_scroll_02");

		fragsMinusStaticImage = (DmglImage) getWidget("frags_-button_static");
		fragsMinusScroll1 = (DmglImage) getWidget("frags_-button_scroll_01");
		fragsMinusScroll2 = (DmglImage) getWidget("frags_-button_scroll_02");

		timePlusStaticImage = (DmglImage) getWidget("time_+button_static");
		timePlusScroll1 = (DmglImage) getWidget("time_+button_scroll_01");
		timePlusScroll2 = (DmglImage) getWidget("time_+button_scroll_02");

		timeMinusStaticImage = (DmglImage) getWidget("time_-button_static");
		timeMinusScroll1 = (DmglImage) getWidget("time_-button_scroll_01");
		timeMinusScroll2 = (DmglImage) getWidget("time_-button_scroll_02");

		opponentsPlusStaticImage = (DmglImage) getWidget("opponents_+button_static");
		opponentsPlusScroll1 = (DmglImage) getWidget("opponents_+button_scroll_01");
		opponentsPlusScroll2 = (DmglImage) getWidget("opponents_+button_scroll_02");

		opponentsMinusStaticImage = (DmglImage) getWidget("opponents_-button_static");
		opponentsMinusScroll1 = (DmglImage) getWidget("opponents_-button_scroll_01");
		opponentsMinusScroll2 = (DmglImage) getWidget("opponents_-button_scroll_02");

		// The scroll strips start hidden; only animateScrollBar makes them visible.
		fragsPlusScroll1.setVisible(false);
		fragsMinusScroll1.setVisible(false);
		fragsPlusScroll2.setVisible(false);
		fragsMinusScroll2.setVisible(false);

		timePlusScroll1.setVisible(false);
		timeMinusScroll1.setVisible(false);
		timePlusScroll2.setVisible(false);
		timeMinusScroll2.setVisible(false);

		opponentsPlusScroll1.setVisible(false);
		opponentsMinusScroll1.setVisible(false);
		opponentsPlusScroll2.setVisible(false);
		opponentsMinusScroll2.setVisible(false);

		// Both strips of each button go through alignWidget before any animation sets their
		// locations.
		alignWidget(fragsPlusScroll1);
		alignWidget(fragsMinusScroll1);
		alignWidget(timePlusScroll1);
		alignWidget(timeMinusScroll1);
		alignWidget(opponentsPlusScroll1);
		alignWidget(opponentsMinusScroll1);

		alignWidget(fragsPlusScroll2);
		alignWidget(fragsMinusScroll2);
		alignWidget(timePlusScroll2);
		alignWidget(timeMinusScroll2);
		alignWidget(opponentsPlusScroll2);
		alignWidget(opponentsMinusScroll2);

		// The text each label has from the layout is used as a message key and replaced by the
		// message returned for it.
		titleLabel.setText(scriptController.getMessage(titleLabel.getText()));

		opponentsCaptionLabel.setText(scriptController.getMessage(opponentsCaptionLabel.getText()));
		fragsCaptionLabel.setText(scriptController.getMessage(fragsCaptionLabel.getText()));
		timeCaptionLabel.setText(scriptController.getMessage(timeCaptionLabel.getText()));

		conditionsLabel.setText(scriptController.getMessage(conditionsLabel.getText()));

		// The setters run only after every widget is fetched, because each one writes a label and
		// changes button state.
		setOpponents(DEFAULT_OPPONENTS);

		setTimeLimit(MIN_TIME);
		setFragLimit(5);

		// setMode runs last, so it disables the frag buttons that setFragLimit has just enabled
		// and leaves only the time buttons usable.
		setMode(MODE_TIME);

		// Width and texture span are read before animateScrollBar resizes the strip and rewrites
		// its texture coordinates, so they hold the strip's full, unsplit extent.
		scrollWidth = opponentsPlusScroll1.getScaledWidth();
		
		opponentsPlusScroll1.getTextureCoordinates(texCoords);
		// Index 0 is the horizontal texture start and index 2 the width, matching the argument
		// order of setTextureCoordinates in animateScrollBar.
		scrollTexStart = texCoords[0];
		scrollTexWidth = texCoords[2];

	}

	/**
	 * Runs when the frame is shown: it reactivates navigation buttons 0, 1 and 3, which doOkAction
	 * deactivates, keeps button 2 off, and plays the window sound.
	 */
	public void displayed() {

		setButtonActive(3, true);

		setButtonActive(2, false);

		setButtonActive(0, true);
		setButtonActive(1, true);

		playWindowSound();

	}

	/**
	 * Key 13 takes the same path as the OK action and key 27 the same path as the back action;
	 * other keys are ignored.
	 */
	public void processKey(int keyCode) {
		switch (keyCode) {
		case 13:
			doOkAction();
			break;
		case 27:
			doBackAction();
			break;
		default:
			break;
		}
	}

	/**
	 * The base frame handles each action first, then targets that are not buttons are dropped.
	 * Code 3 hides a button's static image, code 2 restores it and hides the strips, and code 0
	 * changes a value or the mode.
	 */
	public void processAction(int action, Object target) {

		super.processAction(action, target);

		if (target instanceof DmglButton == false) {
			return;
		}

		DmglButton button = (DmglButton) target;

		if (action == 3) {
			hideStaticImage(button);
		} else if (action == 2) {
			showButtonImages(button);
		} else if (action == 0) {
			// Values are stepped here without bounds checks; the setter then disables the button
			// at each bound.
			if (button == opponentsPlusButton) {
				setOpponents(opponents + 1);
			} else if (button == opponentsMinusButton) {
				setOpponents(opponents - 1);
			} else if (button == fragsPlusButton) {
				setFragLimit(fragLimit + 1);
			} else if (button == fragsMinusButton) {
				setFragLimit(fragLimit - 1);
			} else if (button == timePlusButton) {
				setTimeLimit(timeLimit + TIME_STEP);
			} else if (button == timeMinusButton) {
				setTimeLimit(timeLimit - TIME_STEP);
			} else if (button == fragsCircleButton) {
				setMode(MODE_FRAG);
			} else if (button == timeCircleButton) {
				setMode(MODE_TIME);
			}

		}

	}

	protected void doOkAction() {

		//create a new namespace that we will be doing a bunch of work for
		PropertiesManager.addNamespace("kvs_game_properties", "Trimorph/server/kvs_game.cfg",
			new String[]{"_gameType", "FRAG", "_numBots", "0", "_gameTypeLimit", "500"});

		// All three keys are overwritten from the frame's state; in TIME mode with timeLimit 15,
		// _gameTypeLimit becomes 15.
		PropertiesManager.setProperty("kvs_game_properties", "_gameType", gameType);
		PropertiesManager.setProperty("kvs_game_properties", "_numBots", opponents + "");
		if (gameType.equalsIgnoreCase("FRAG")) {
			PropertiesManager.setProperty("kvs_game_properties", "_gameTypeLimit", fragLimit + "");
		} else
			PropertiesManager.setProperty("kvs_game_properties", "_gameTypeLimit", timeLimit + "");

		String currentPlayer = PropertiesManager.getStringProperty("client", "currentPlayer");

		// With no current player name, or with either the character tag or the voice-pack tag
		// missing, the frame closes and hands the locale to the character panel instead of
		// starting.
		if (currentPlayer == null || currentPlayer.equalsIgnoreCase("") || !KvsGameProperties.getInstance().hasCharacterTag()
			|| !KvsGameProperties.getInstance().hasVoicePackTag()) {
			PanelManager.getInstance().closePanel(this);
			((CharacterPanel) scriptController.getScript("CharacterPanel")).setLocale(locale, localeDetail, true);
			PanelManager.getInstance().showPanel("character panel");
		} else {
			// Otherwise the client is put into stand-alone, offline play with the login and
			// resource servers skipped. All four navigation buttons stay inactive until displayed
			// reactivates them.
			Entity.isStandAlone = true;

			ResourceBroker.setOfflineMode(true);
			PropertiesManager.getPropertiesManager();
			PropertiesManager.setProperty("client", "_skipLoginServer", "true");
			PropertiesManager.getPropertiesManager();
			PropertiesManager.setProperty("client", "_skipResourceServer", "true");
			setButtonActive(0, false);
			setButtonActive(1, false);
			setButtonActive(3, false);
			setButtonActive(2, false);
			DebugLog.debugPrint("LOCALE NAME IS " + locale);
			// Locales beginning with market go to kart selection first; any other locale shows the
			// timeout prompt and starts the game directly.
			if (locale.startsWith("market")) {
				PanelManager.getInstance().closePanel(this);
				PanelManager.getInstance().showPanel("KartSelection");
			} else {
				PanelManager.getInstance().askWithTimeout(null, null, false, 4);
				GameUtil.startGame(locale, localeDetail, true, null, false);
			}
		}

	}

	/**
	 * Maps the frame name to an index for showLocation: wasteball gives 0, any name starting with
	 * supermarket gives 1, cemetery gives 2 and anything else gives -1. Both names are then kept
	 * for doOkAction.
	 */
	public void setLocale(String frameName, String detailName) {
		int index = -1;

		if (frameName.equals("wasteball"))
			index = 0;
		else if (frameName.equals("cemetery"))
			index = 2;
		else if (frameName.startsWith("supermarket"))
			index = 1;

		showLocation(index);

		locale = frameName;
		localeDetail = detailName;
	}

	/**
	 * Closes this frame, returns to the gamestart panel and plays the window sound.
	 */
	protected void doBackAction() {
		PanelManager.getInstance().closePanel(this);
		PanelManager.getInstance().showPanel("gamestart");
		playWindowSound();
	}

	/**
	 * Hides only the static image; the scroll strips become visible when draw next calls
	 * animateScrollBar for this button. Buttons other than the six adjustment buttons are ignored.
	 */
	private void hideStaticImage(DmglButton button) {
		if (button == opponentsPlusButton) {
			opponentsPlusStaticImage.setVisible(false);
		} else if (button == opponentsMinusButton) {
			opponentsMinusStaticImage.setVisible(false);
		} else if (button == fragsPlusButton) {
			fragsPlusStaticImage.setVisible(false);
		} else if (button == fragsMinusButton) {
			fragsMinusStaticImage.setVisible(false);
		} else if (button == timeMinusButton) {
			timeMinusStaticImage.setVisible(false);
		} else if (button == timePlusButton) {
			timePlusStaticImage.setVisible(false);
		}

	}

	/**
	 * Undoes animateScrollBar for one button by showing its static image again and hiding both
	 * strips.
	 */
	private void showButtonImages(DmglButton button) {
		if (button == opponentsPlusButton) {
			opponentsPlusStaticImage.setVisible(true);
			opponentsPlusScroll1.setVisible(false);
			opponentsPlusScroll2.setVisible(false);
		} else if (button == opponentsMinusButton) {
			opponentsMinusStaticImage.setVisible(true);
			opponentsMinusScroll1.setVisible(false);
			opponentsMinusScroll2.setVisible(false);
		} else if (button == fragsPlusButton) {
			fragsPlusStaticImage.setVisible(true);
			fragsPlusScroll1.setVisible(false);
			fragsPlusScroll2.setVisible(false);
		} else if (button == fragsMinusButton) {
			fragsMinusStaticImage.setVisible(true);
			fragsMinusScroll1.setVisible(false);
			fragsMinusScroll2.setVisible(false);
		} else if (button == timeMinusButton) {
			timeMinusStaticImage.setVisible(true);
			timeMinusScroll1.setVisible(false);
			timeMinusScroll2.setVisible(false);
		} else if (button == timePlusButton) {
			timePlusStaticImage.setVisible(true);
			timePlusScroll1.setVisible(false);
			timePlusScroll2.setVisible(false);
		}
	}

	/**
	 * The base frame draws first, then the scroll strips are laid out for this frame's time.
	 */
	public void draw(long time) {
		super.draw(time);
		updateScroll(time);
	}

	/**
	 * Advances scrollStart in whole periods so that progress stays between 0 and 1. Example: with
	 * start 0 and time 7500, the loop moves start to 3000 and then 6000, giving progress 1500 /
	 * 3000 = 0.5. Only the first focused, active button in this order is animated.
	 */
	private void updateScroll(long time) {
		if (scrollStart == NO_TIME) {
			scrollStart = time;
		}

		while (time - scrollStart > SCROLL_PERIOD_MS) {
			scrollStart += SCROLL_PERIOD_MS;
		}

		float progress = (float) (time - scrollStart) / (float) SCROLL_PERIOD_MS;

		if (opponentsPlusButton.isFocused() && opponentsPlusButton.isActive()) {
			animateScrollBar(BUTTON_OPPONENTS_PLUS, progress);
		} else if (opponentsMinusButton.isFocused() && opponentsMinusButton.isActive()) {
			animateScrollBar(BUTTON_OPPONENTS_MINUS, progress);
		} else if (fragsPlusButton.isFocused() && fragsPlusButton.isActive()) {
			animateScrollBar(BUTTON_FRAGS_PLUS, progress);
		} else if (fragsMinusButton.isFocused() && fragsMinusButton.isActive()) {
			animateScrollBar(BUTTON_FRAGS_MINUS, progress);
		} else if (timePlusButton.isFocused() && timePlusButton.isActive()) {
			animateScrollBar(BUTTON_TIME_PLUS, progress);
		} else if (timeMinusButton.isFocused() && timeMinusButton.isActive()) {
			animateScrollBar(BUTTON_TIME_MINUS, progress);
		}
	}

	/**
	 * Splits the strip width between two images at progress. The first image shows the right-hand
	 * part of the texture span and the second fills the rest. Example: scrollWidth 100 and
	 * progress 0.3 give widths 30 and 70; with scrollTexWidth 1.0, the first strip samples from
	 * start plus 0.7 over 0.3, and the second keeps its own start over 0.7.
	 */
	private void animateScrollBar(int button, float progress) {

		DmglImage scroll1;
		DmglImage scroll2;

		switch (button) {
		case BUTTON_OPPONENTS_PLUS:
			scroll1 = opponentsPlusScroll1;
			scroll2 = opponentsPlusScroll2;
			break;
		case BUTTON_OPPONENTS_MINUS:
			scroll1 = opponentsMinusScroll1;
			scroll2 = opponentsMinusScroll2;
			break;
		case BUTTON_FRAGS_PLUS:
			scroll1 = fragsPlusScroll1;
			scroll2 = fragsPlusScroll2;
			break;
		case BUTTON_FRAGS_MINUS:
			scroll1 = fragsMinusScroll1;
			scroll2 = fragsMinusScroll2;
			break;
		case BUTTON_TIME_PLUS:
			scroll1 = timePlusScroll1;
			scroll2 = timePlusScroll2;
			break;
		case BUTTON_TIME_MINUS:
			scroll1 = timeMinusScroll1;
			scroll2 = timeMinusScroll2;
			break;
		default:
			throw new IllegalStateException("Unknown button");
		}

		int width = scrollWidth;
		int height = scroll1.getScaledHeight();

		// Deriving width2 from the rounded width1 keeps the two widths summing to exactly
		// scrollWidth.
		int width1 = Math.round(width * progress);
		int width2 = width - width1;

		scroll1.setVisible(true);
		scroll2.setVisible(true);

		// Both strips are reset to opaque white on every frame, replacing any tint left on them.
		scroll1.setForeground(1.0f, 1.0f, 1.0f, 1.0f);
		scroll1.setBackground(1.0f, 1.0f, 1.0f, 1.0f);
		scroll2.setForeground(1.0f, 1.0f, 1.0f, 1.0f);
		scroll2.setBackground(1.0f, 1.0f, 1.0f, 1.0f);

		float texWidth1 = scrollTexWidth * progress;
		float texWidth2 = scrollTexWidth - texWidth1;

		// the second strip overlaps the first by one pixel unless render API 1 is supported
		int adjustment = 1;
		if(RenderApi.supportsApi(1)){
			adjustment = 0;
		}
		scroll1.setSize(width1, height);
		scroll2.setSize(width2, height - adjustment);
		// The second strip starts where the first ends, moved left by the adjustment, and takes
		// the first strip's y and z.
		scroll2.setLocation(scroll1.getLocX() + width1 - adjustment, scroll1.getLocY(), scroll1.getLocZ());

		scroll1.getTextureCoordinates(texCoords);
		// The first strip's texture start moves right as progress grows, so the pattern appears to
		// scroll.
		scroll1.setTextureCoordinates(scrollTexStart + texWidth2, texCoords[1], texWidth1, texCoords[3]);

		scroll2.getTextureCoordinates(texCoords);
		scroll2.setTextureCoordinates(texCoords[0], texCoords[1], texWidth2, texCoords[3]);

	}

	/**
	 * Only widgets with alignment 0 are changed: alignment is set to 1, and the same location is
	 * then set again after the change.
	 */
	private void alignWidget(DmglWidget widget) {

		if (widget.getAlignment() == 0) {
			widget.setAlignment((byte) 1);
			Point4 location = widget.getLocation();
			widget.setLocation(location.x, location.y, location.z);
		}

	}

	private void playWindowSound() {
		String sfxDir = MediaLocation.getMediaDir() + "/sounds" + "/";
		if (sfxDir == null) {
			return;
		}

		// The sound is loaded with type 3 and played at gain 1.0 with the looped flag false.
		int sound = PanelManager.getInstance().getClientContext().getRenderSettings().loadSoundWithType("common/new_window_opens.wav", (byte) 3, true);

		PanelManager.getInstance().getClientContext().getRenderSettings().setSoundGain(sound, 1.0f);
		PanelManager.getInstance().getClientContext().getRenderSettings().playSoundLooped(sound, false);
	}

	/**
	 * Reapplies the chosen mode's limit through its setter, which sets that mode's buttons from
	 * its bounds, and then disables both buttons of the other mode. Switching to FRAG with
	 * fragLimit 25 leaves frags minus on, frags plus off and both time buttons off.
	 */
	private void setMode(int mode) {
		switch (mode) {
		case MODE_FRAG:
			gameType = "FRAG";
			fragsSelectedImage.setVisible(true);
			timeSelectedImage.setVisible(false);
			setFragLimit(fragLimit);
			setTimeMinusEnabled(false);
			setTimePlusEnabled(false);
			break;
		case MODE_TIME:
			gameType = "TIME";
			fragsSelectedImage.setVisible(false);
			timeSelectedImage.setVisible(true);
			setTimeLimit(timeLimit);
			setFragsMinusEnabled(false);
			setFragsPlusEnabled(false);
			break;
		default:
			throw new IllegalStateException("Mode " + mode + " does not exist");
		}
	}

	/**
	 * At a bound, the button toward that bound is disabled and the other is enabled; inside the
	 * range both are enabled. With opponents at 7, plus is disabled and minus enabled.
	 */
	private void setOpponents(int opponents) {
		this.opponents = opponents;

		opponentsLabel.setText(this.opponents + "");
		if (opponents <= MIN_OPPONENTS) {
			setOpponentsMinusEnabled(false);
			setOpponentsPlusEnabled(true);
		} else if (opponents >= MAX_OPPONENTS) {
			setOpponentsMinusEnabled(true);
			setOpponentsPlusEnabled(false);
		} else {
			setOpponentsMinusEnabled(true);
			setOpponentsPlusEnabled(true);
		}

	}

	/**
	 * Same bound rule as setOpponents, using MIN_FRAGS and MAX_FRAGS.
	 */
	private void setFragLimit(int fragLimit) {
		this.fragLimit = fragLimit;
		fragsLabel.setText(fragLimit + "");
		if (fragLimit <= MIN_FRAGS) {
			setFragsMinusEnabled(false);
			setFragsPlusEnabled(true);
		} else if (fragLimit >= MAX_FRAGS) {
			setFragsMinusEnabled(true);
			setFragsPlusEnabled(false);
		} else {
			setFragsMinusEnabled(true);
			setFragsPlusEnabled(true);
		}
	}

	/**
	 * Same bound rule, using MIN_TIME and MAX_TIME; values only move by TIME_STEP, so the bounds
	 * are reached exactly.
	 */
	private void setTimeLimit(int timeLimit) {
		this.timeLimit = timeLimit;
		timeLabel.setText(timeLimit + "");
		if (timeLimit <= MIN_TIME) {
			setTimeMinusEnabled(false);
			setTimePlusEnabled(true);
		} else if (timeLimit >= MAX_TIME) {
			setTimeMinusEnabled(true);
			setTimePlusEnabled(false);
		} else {
			setTimeMinusEnabled(true);
			setTimePlusEnabled(true);
		}
	}

	/**
	 * Sets the button's active flag and tints the button and both of its images. Disabling also
	 * shows the static image and hides the strips, which cuts off any running animation, because
	 * updateScroll skips inactive buttons.
	 */
	private void setOpponentsMinusEnabled(boolean enabled) {
		Color2 color = enabled ? ENABLED_COLOR : DISABLED_COLOR;
		opponentsMinusButton.setActive(enabled);
		opponentsMinusButton.setForeground(color);
		opponentsMinusButton.setBackground(color);
		opponentsMinusStaticImage.setForeground(color);
		opponentsMinusStaticImage.setBackground(color);
		opponentsMinusImage.setForeground(color);
		opponentsMinusImage.setBackground(color);
		if (enabled == false) {
			opponentsMinusStaticImage.setVisible(true);
			opponentsMinusScroll1.setVisible(false);
			opponentsMinusScroll2.setVisible(false);
		}

	}

	/**
	 * Same pattern as setOpponentsMinusEnabled, for the opponents plus button and its images.
	 */
	private void setOpponentsPlusEnabled(boolean enabled) {
		Color2 color = enabled ? ENABLED_COLOR : DISABLED_COLOR;
		opponentsPlusButton.setActive(enabled);
		opponentsPlusButton.setForeground(color);
		opponentsPlusButton.setBackground(color);
		opponentsPlusStaticImage.setForeground(color);
		opponentsPlusStaticImage.setBackground(color);
		opponentsPlusImage.setForeground(color);
		opponentsPlusImage.setBackground(color);
		if (enabled == false) {
			opponentsPlusStaticImage.setVisible(true);
			opponentsPlusScroll1.setVisible(false);
			opponentsPlusScroll2.setVisible(false);
		}
	}

	/**
	 * Same pattern, for the frags minus button; setMode calls it to disable this button in time
	 * mode.
	 */
	private void setFragsMinusEnabled(boolean enabled) {
		Color2 color = enabled ? ENABLED_COLOR : DISABLED_COLOR;
		fragsMinusButton.setActive(enabled);
		fragsMinusButton.setForeground(color);
		fragsMinusButton.setBackground(color);
		fragsMinusStaticImage.setForeground(color);
		fragsMinusStaticImage.setBackground(color);
		fragsMinusImage.setForeground(color);
		fragsMinusImage.setBackground(color);
		if (enabled == false) {
			fragsMinusStaticImage.setVisible(true);
			fragsMinusScroll1.setVisible(false);
			fragsMinusScroll2.setVisible(false);
		}
	}

	private void setFragsPlusEnabled(boolean enabled) {
		Color2 color = enabled ? ENABLED_COLOR : DISABLED_COLOR;
		fragsPlusButton.setActive(enabled);
		fragsPlusButton.setForeground(color);
		fragsPlusButton.setBackground(color);
		fragsPlusStaticImage.setForeground(color);
		fragsPlusStaticImage.setBackground(color);
		fragsPlusImage.setForeground(color);
		fragsPlusImage.setBackground(color);
		if (enabled == false) {
			fragsPlusStaticImage.setVisible(true);
			fragsPlusScroll1.setVisible(false);
			fragsPlusScroll2.setVisible(false);
		}
	}

	/**
	 * Same pattern, for the time minus button; setMode calls it to disable this button in frag
	 * mode.
	 */
	private void setTimeMinusEnabled(boolean enabled) {
		Color2 color = enabled ? ENABLED_COLOR : DISABLED_COLOR;
		timeMinusButton.setActive(enabled);
		timeMinusButton.setForeground(color);
		timeMinusButton.setBackground(color);
		timeMinusStaticImage.setForeground(color);
		timeMinusStaticImage.setBackground(color);
		timeMinusImage.setForeground(color);
		timeMinusImage.setBackground(color);
		if (enabled == false) {
			timeMinusStaticImage.setVisible(true);
			timeMinusScroll1.setVisible(false);
			timeMinusScroll2.setVisible(false);
		}
	}

	private void setTimePlusEnabled(boolean enabled) {
		Color2 color = enabled ? ENABLED_COLOR : DISABLED_COLOR;
		timePlusButton.setActive(enabled);
		timePlusButton.setForeground(color);
		timePlusButton.setBackground(color);
		timePlusStaticImage.setForeground(color);
		timePlusStaticImage.setBackground(color);
		timePlusImage.setForeground(color);
		timePlusImage.setBackground(color);
		if (enabled == false) {
			timePlusStaticImage.setVisible(true);
			timePlusScroll1.setVisible(false);
			timePlusScroll2.setVisible(false);
		}
	}

}
