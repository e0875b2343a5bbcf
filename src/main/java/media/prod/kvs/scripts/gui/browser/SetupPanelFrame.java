/*
 * Runs a tabbed settings panel. initialize loads the widget layout, looks up the named widgets,
 * localizes their text, fills them from the client context through loadSettings and leaves only
 * the main tab buttons visible. processAction then handles button, text and slider events: it
 * swaps the visible widget group, cycles settings through the client context, and sets the static
 * restartNeeded flag for changes that need a restart. Closing goes through applyAndClose, which
 * saves every setting and then either closes at once or waits for replyOk to acknowledge a restart
 * warning. restartNeeded, settingsChanged and the sound ids are static, so all instances share
 * them and they outlive one opening of the panel.
 */
package media.prod.kvs.scripts.gui.browser;

import java.util.ArrayList;
import java.util.List;

import muse.client.ClientController;
import muse.client.ClientScriptController;
import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.client.protocol.ProtocolCodes;
import muse.entity.UIListener;
import muse.entity.UIListenerAdapter;
import muse.renderer.EffectRenderer;
import muse.util.Color2;
import muse.util.DebugLog;
import muse.util.PropertiesManager;
import muse.util.StateMachine;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglLabel;
import muse.util.dmgl.DmglSlider;
import muse.util.dmgl.DmglText;
import muse.util.dmgl.DmglWidget;
import muse.util.profiler.AutoProfiler;
import muse.util.profiler.Validator;

/**
 * The panel is its own UIListener, so it can pass itself to askWarning in applyAndClose and
 * receive the acknowledgement in replyOk.
 */
public class SetupPanelFrame extends NavigationMenuFrame implements ProtocolCodes, UIListener {

	//------------------------------------------------------------------------
	// Panel-specific constants
	//------------------------------------------------------------------------
	private static boolean restartNeeded = false;

	/**
	 * Mode values for loadSettings. modeNone fills the widgets from the client context's load and
	 * current-value getters, and modeAll fills them from its reset and default getters.
	 */
	private static final byte modeNone = 0;
	private static final byte modeAll  = 1;
	/**
	 * Only the environmental slider uses this colour. It is set right after sliderColor when that
	 * slider reports action 2, so it replaces sliderColor.
	 */
	private static final Color2 sliderReleasedColor = new Color2(1, 1, 1, 0.5f);
	private static final Color2 hoverColor = new Color2(0.9f, 0.9f, 1, 1);
	private static final Color2 sliderColor = new Color2(1, 1, 1, 0.7f);
	/**
	 * accentColor is reapplied after every crosshair texture change and when action 2 arrives for
	 * the crosshair button. accentDimColor replaces it while that button reports action 3.
	 */
	private static final Color2 accentColor=new Color2(0.32f,0.21f,0.72f,1f);
	private static final Color2 accentDimColor=new Color2(0.32f,0.21f,0.72f,0.7f);

	/**
	 * Both ids start at -1. soundEffectsId is replaced only when the layout names a setup sound.
	 * Because they are static, an id loaded by one instance is seen by all.
	 */
	private static int	soundEffectsId = -1;
	private static int	environmentalSoundsId = -1;

	//------------------------------------------------------------------------
	// Engine references
	//------------------------------------------------------------------------
	private ClientController clientContext;
	private PanelManager menuManager;
	private AutoProfiler profiler = new AutoProfiler();
	/**
	 * Taken from PanelManager.server.getScores() in initialize and queried only in closeSetup.
	 */
	private StateMachine gameState;

	//------------------------------------------------------------------------
	// Panel-specific variables
	//------------------------------------------------------------------------
	private static boolean calledFrom3DWorld = false;
	/**
	 * Set whenever the sound toggle or either volume slider produces an event. closeSetup reads
	 * and clears it, but only in the codeBox98 or codeBox99 state.
	 */
	private static boolean settingsChanged = false;
	private static boolean savePending = false;

	/**
	 * confirmDialogId tags the reset confirmation and the informational dialogs. restartDialogId
	 * tags the restart warning, and replyOk closes the panel only for that id.
	 */
	private static final int confirmDialogId = 0;
	private static final int restartDialogId = 1;

	//------------------------------------------------------------------------
	// Localizer
	//------------------------------------------------------------------------
	private ClientScriptController localizer;

	//------------------------------------------------------------------------
	// Panel-specific widgets
	//------------------------------------------------------------------------
	private DmglButton backButton;
	private DmglLabel optionTitleLabel;
	private DmglButton controlsButton;
	private DmglButton graphicsButton;
	private DmglButton soundButton;
	private DmglButton profileButton;
	private DmglButton creditButton;

	private DmglLabel invertMouseLabel;
	private DmglLabel mouseSpeedLabel;
	private DmglButton invertMouseButton;
	private DmglSlider mouseSpeedSlider;
	private DmglLabel invertMouseButtonsLabel;
	private DmglButton invertMouseButtonsButton;

	private DmglLabel resolutionLabel;
	private DmglLabel textureDetailLabel;
	private DmglLabel textureQualityLabel;
	private DmglLabel fullscreenLabel;
	private DmglLabel textureFilterLabel;
	private DmglLabel driverSelectionLabel;
	private DmglButton resolutionButton;
	private DmglButton textureDetailButton;
	private DmglButton textureQualityButton;
	private DmglButton fullscreenButton;
	private DmglButton textureFilterButton;
	private DmglButton driverSelectionButton;

	private DmglLabel crosshairLabel;
	private DmglButton crosshairButton;

	private DmglLabel enableSoundLabel;
	private DmglLabel environmentalSoundsLabel;
	private DmglLabel soundEffectsLabel;

	private DmglButton enableSoundButton;

	private DmglSlider environmentalSoundsSlider;
	private DmglSlider soundEffectsSlider;

	/**
	 * Each group is built in groupWidgets and shown or hidden as a unit. activeWidgets stays null
	 * until the first tab is chosen, which is why hideWidgets accepts null.
	 */
	private DmglWidget[] mainTabWidgets;
	private DmglWidget[] controlsWidgets;
	private DmglWidget[] graphicsWidgets;
	private DmglWidget[] soundWidgets;
	private DmglWidget[] profileWidgets;
	private DmglText[] textFields;
	private DmglWidget[] activeWidgets = null;
	/**
	 * The tab currently marked by deactivation. selectTab re-activates it when another tab is
	 * picked.
	 */
	private DmglButton selectedTab = null;
	/**
	 * Once a text field reports action 2, processKey sends every key to it, so keys 13 and 27 no
	 * longer reach applyAndClose.
	 */
	private DmglText focusedText = null;

	private DmglLabel locationTitleLabel2;

	/**
	 * Whitelists filled in initialize. The resolution and driver cycling in processAction skips
	 * any value the client context returns that is not in these lists.
	 */
	private List resolutions = new ArrayList();
	private List drivers = new ArrayList();

	//------------------------------------------------------------------------
	// Constructor
	//------------------------------------------------------------------------
	public SetupPanelFrame(ClientScriptController localizer) {
		// The same controller serves as the superclass argument and as the source of every
		// getMessage lookup in this panel.
		super(localizer);
		this.localizer = localizer;
	}

	//------------------------------------------------------------------------
	// Widget and text setup methods
	//------------------------------------------------------------------------
	public void initialize() {
		WidgetLoader widgetLoader = new WidgetLoader();
		// The layout is loaded first so that the getWidget lookups below find widgets by their
		// layout names.
		widgetLoader.loadFrame(this, "/scripts/gui/browser/SetupPanel.xml");
		super.initialize();

		// populate driver and resolution list
		drivers.add("OpenGl");
		drivers.add("DirectX 8.1");

		resolutions.add("800x600");
		resolutions.add("1024x768");

		// get game data
		PanelManager.getInstance();
		// The return value of getInstance is discarded here. The state machine comes from the
		// static server field.
		gameState = PanelManager.server.getScores();

		// find widget references
		locationTitleLabel2 = (DmglLabel) getWidget("lblLocationTitle");
		// The label's layout text is treated as a message key and replaced with its localized
		// string.
		locationTitleLabel2.setText(localizer.getMessage(locationTitleLabel2.getText()));

		controlsButton = (DmglButton) getWidget("Setup Controls Button");
		graphicsButton = (DmglButton) getWidget("Setup Graphics Button");
		soundButton = (DmglButton) getWidget("Setup Sound Button");
		profileButton = (DmglButton) getWidget("Setup Profile Button");
		creditButton=(DmglButton)getWidget("Credit Button");
		optionTitleLabel = (DmglLabel) getWidget("Option Title");

		invertMouseLabel = (DmglLabel) getWidget("Controls Invert Mouse Label");
		invertMouseButtonsLabel = (DmglLabel) getWidget("Controls Invert Mouse Buttons Label");
		mouseSpeedLabel = (DmglLabel) getWidget("Controls Mouse Speed Label");
		invertMouseButton = (DmglButton) getWidget("Invert Mouse Yes No Button");
		invertMouseButtonsButton = (DmglButton) getWidget("Invert Mouse Buttons Yes No Button");
		mouseSpeedSlider = (DmglSlider) getWidget("Mouse Speed Slider");
		mouseSpeedSlider.setForeground(sliderColor);

		resolutionLabel = (DmglLabel) getWidget("Graphics Resolution Label");
		fullscreenLabel = (DmglLabel) getWidget("Graphics Fullscreen Label");
		textureDetailLabel = (DmglLabel) getWidget("Graphics Texture Detail Label");
		textureQualityLabel = (DmglLabel) getWidget("Graphics Texture Quality Label");
		textureFilterLabel = (DmglLabel) getWidget("Graphics Texture Filter Label");
		driverSelectionLabel = (DmglLabel) getWidget("Graphics Driver Selection Label");
		resolutionButton = (DmglButton) getWidget("Graphics Resolution Button");
		fullscreenButton = (DmglButton) getWidget("Graphics Fullscreen Button");
		textureDetailButton = (DmglButton) getWidget("Graphics Texture Detail Button");
		textureQualityButton = (DmglButton) getWidget("Graphics Texture Quality Button");
		textureFilterButton = (DmglButton) getWidget("Graphics Texture Filter Button");
		driverSelectionButton = (DmglButton) getWidget("Graphics Driver Selection Button");


		crosshairLabel = (DmglLabel) getWidget("Display Crosshair Label");
		crosshairButton = (DmglButton) getWidget("Display Crosshair Button");
		// The crosshair button gets the accent colour here and again after every texture change.
		crosshairButton.setForeground(accentColor);


		enableSoundLabel = (DmglLabel) getWidget("Enable Sound Label");
		environmentalSoundsLabel = (DmglLabel) getWidget("Environmental Sounds Label");
		soundEffectsLabel = (DmglLabel) getWidget("Sound Effects Label");

		enableSoundButton = (DmglButton) getWidget("Enable Sound Button");
		environmentalSoundsSlider = (DmglSlider) getWidget("Environmental Sounds Slider");
		soundEffectsSlider = (DmglSlider) getWidget("Sound Effects Slider");
		environmentalSoundsSlider.setForeground(sliderColor);
		soundEffectsSlider.setForeground(sliderColor);

		optionTitleLabel.setText(localizer.getMessage("MENU_SETUP_TITLE"));
		controlsButton.setLabel(localizer.getMessage("MENU_SETUP_CONTROLS"));
		graphicsButton.setLabel(localizer.getMessage("MENU_SETUP_GRAPHICS"));
		soundButton.setLabel(localizer.getMessage("MENU_SETUP_SOUND"));
		profileButton.setLabel(localizer.getMessage("MENU_SETUP_PROFILE"));
		creditButton.setLabel(localizer.getMessage("MENU_SETUP_CREDIT"));
		invertMouseLabel.setText(localizer.getMessage("MENU_SETUP_INVERT_MOUSE"));
		invertMouseButtonsLabel.setText(localizer.getMessage("MENU_SETUP_INVERT_MOUSE_BUTTONS"));
		mouseSpeedLabel.setText(localizer.getMessage("MENU_SETUP_MOUSE_SPEED"));
		resolutionLabel.setText(localizer.getMessage("MENU_SETUP_RESOLUTION"));
		fullscreenLabel.setText(localizer.getMessage("MENU_SETUP_FULLSCREEN"));
		textureDetailLabel.setText(localizer.getMessage("MENU_SETUP_TEXTURE_DETAIL"));
		textureQualityLabel.setText(localizer.getMessage("MENU_SETUP_TEXTURE_QUALITY"));
		textureFilterLabel.setText(localizer.getMessage("MENU_SETUP_TEXTURE_FILTER"));
		driverSelectionLabel.setText(localizer.getMessage("MENU_SETUP_DRIVER"));

		crosshairLabel.setText(localizer.getMessage("MENU_SETUP_CROSSHAIR"));

		enableSoundLabel.setText(localizer.getMessage("MENU_SETUP_ENABLE_SOUND"));
		environmentalSoundsLabel.setText(localizer.getMessage("MENU_SETUP_AMBIENT_SOUNDS"));
		soundEffectsLabel.setText(localizer.getMessage("MENU_SETUP_SOUND_FX"));

		// The order matters. loadSettings writes into the widgets just looked up, and groupWidgets
		// must build the arrays before the hide and show calls read them.
		loadSetupSounds(widgetLoader);
		loadSettings(modeNone);
		groupWidgets();

		// All setting groups start hidden. profileWidgets is never built, so hideWidgets skips it
		// as null.
		hideWidgets(controlsWidgets);
		hideWidgets(graphicsWidgets);
		hideWidgets(soundWidgets);
		hideWidgets(profileWidgets);
		showWidgets(mainTabWidgets);
	}

	public void displayed() {
		super.displayed();
		// After the inherited display step, the inherited setButtonActive is called with 1 and
		// false on every display.
		setButtonActive(1, false);
	}

	private void loadSetupSounds(WidgetLoader widgetLoader) {
		// When the layout names a setup sound, it is loaded with type 1 and the flag true, and
		// then unmuted. Its gain is set to the stored sound-effects volume whether or not a sound
		// was loaded.
		String soundName = widgetLoader.getSoundEffect("Setup Panel Sound Effects");
		if (soundName != null) {
			soundEffectsId = PanelManager.getInstance().getClientContext().getRenderSettings().loadSoundWithType(soundName, (byte) 1, true);
			PanelManager.getInstance().getClientContext().getRenderSettings().muteSound2(soundEffectsId, false);
		}
		PanelManager.getInstance().getClientContext().getRenderSettings().setSoundGain(soundEffectsId,PanelManager.getInstance().getClientContext().getSoundFxVolume());
	}

	/**
	 * The flag is static, so the value set through one instance applies to every instance.
	 */
	public void setCalledFrom3DWorld(boolean called) {
		calledFrom3DWorld = called;
	}

	/**
	 * Holds the widget references found in initialize, so it must run after the getWidget lookups.
	 * A reference that is null there stays null inside the group.
	 */
	private void groupWidgets() {
		mainTabWidgets = new DmglWidget[] {
			controlsButton,
			graphicsButton,
			soundButton,
			profileButton,
			creditButton
		};

		controlsWidgets = new DmglWidget[] {
			invertMouseLabel,
			mouseSpeedLabel,
			invertMouseButton,
			mouseSpeedSlider,
			invertMouseButtonsLabel,
			invertMouseButtonsButton,
			crosshairLabel,
			crosshairButton
		};

		graphicsWidgets = new DmglWidget[] {
					// Labels
			resolutionLabel,
			textureDetailLabel,
			textureQualityLabel,
			fullscreenLabel,
			textureFilterLabel,
			driverSelectionLabel,
					// Buttons
			resolutionButton,
			textureDetailButton,
			textureQualityButton,
			fullscreenButton,
			textureFilterButton,
			driverSelectionButton
		};

		soundWidgets = new DmglWidget[] {
					// Labels
			enableSoundLabel,
			environmentalSoundsLabel,
			soundEffectsLabel,
					// Buttons
			enableSoundButton,
					// Sliders
			environmentalSoundsSlider,
			soundEffectsSlider
		};		
	}

	/**
	 * Unlike hideWidgets, this does no null check, so callers pass only groups built in
	 * groupWidgets.
	 */
	private void showWidgets(DmglWidget[] widgets) {
		for (int i = 0; i < widgets.length; i++) {
			widgets[i].setVisible(true);
			widgets[i].setActive(true);
		}
	}

	/**
	 * Null is tolerated for activeWidgets before any tab is chosen and for profileWidgets.
	 */
	private void hideWidgets(DmglWidget[] widgets) {
		if (widgets != null) {
			for (int i = 0; i < widgets.length; i++) {
				widgets[i].setVisible(false);
				widgets[i].setActive(false);
			}
		}
	}

	/**
	 * Marks a tab by deactivating it. The previous tab is re-activated first, so at most one tab
	 * is deactivated at a time.
	 */
	private void selectTab(DmglButton tab) {
		// re-enable last activated tab
		if (selectedTab != null) selectedTab.setActive(true);
		for (int i = 0; i < mainTabWidgets.length; i++) {
			if (mainTabWidgets[i] != tab) {
			}
		}

		// disable active tab
		tab.setActive(false);
		selectedTab = tab;
	}

	/**
	 * true maps to the left-handed message and false to the right-handed one.
	 */
	private String invertMouseLabel(boolean leftHanded) {
		return (leftHanded) ? localizer.getMessage("MENU_SETUP_INVERT_MOUSE_LEFT_HANDED") : localizer.getMessage("MENU_SETUP_INVERT_MOUSE_RIGHT_HANDED");
	}

	/**
	 * Flips the client context's invert-mouse-buttons flag and returns the label for the new
	 * value. For example, a stored false becomes true, and the left-handed message is returned.
	 */
	private String toggleInvertMouse() {

		boolean invert = !PanelManager.getInstance().getClientContext().isInvertMouseButtons();
		PanelManager.getInstance().getClientContext().setInvertMouseButtons(invert);

		return invertMouseLabel(invert);
	}
	

	/**
	 * Fills every setting widget from the client context. Buttons take string labels and sliders
	 * take numeric values. Any mode other than the two constants leaves the widgets unchanged.
	 */
	private void loadSettings(int mode) {

		if (mode == modeNone) {

			invertMouseButton.setLabel(PanelManager.getInstance().getClientContext().loadInvertMouse());

			// update label
			boolean invertButtons = PanelManager.getInstance().getClientContext().isInvertMouseButtons();
			// When the stored flag is true, swapMouseButtons is called while the widgets load, so
			// the swap happens each time this path runs.
			if (invertButtons) PanelManager.getInstance().getClientContext().swapMouseButtons();
			invertMouseButtonsButton.setLabel(invertMouseLabel(invertButtons));

			mouseSpeedSlider.setValue(PanelManager.getInstance().getClientContext().getZoom());
			resolutionButton.setLabel(PanelManager.getInstance().getClientContext().getResolutionLabel());
			fullscreenButton.setLabel(PanelManager.getInstance().getClientContext().loadFullscreen());
			textureDetailButton.setLabel(PanelManager.getInstance().getClientContext().loadTextureScale());
			textureQualityButton.setLabel(PanelManager.getInstance().getClientContext().loadTextureDepth());

			textureFilterButton.setLabel(PanelManager.getInstance().getClientContext().loadTextureQuality());
			driverSelectionButton.setLabel(PanelManager.getInstance().getClientContext().loadGraphicsApi());

			// The same crosshair texture goes into slots 0 to 3, and the accent colour is restored
			// afterwards.
			String crosshairTexture = PanelManager.getInstance().getClientContext().loadCrosshair();
			crosshairButton.addTexture(0, crosshairTexture);
			crosshairButton.addTexture(1, crosshairTexture);
			crosshairButton.addTexture(3, crosshairTexture);
			crosshairButton.addTexture(2, crosshairTexture);
			crosshairButton.setForeground(accentColor);
			enableSoundButton.setLabel(PanelManager.getInstance().getClientContext().loadRenderSound());

			environmentalSoundsSlider.setValue(PanelManager.getInstance().getClientContext().getMusicVolume());
			soundEffectsSlider.setValue(PanelManager.getInstance().getClientContext().getSoundFxVolume());

		} else if (mode == modeAll) {

			// This path takes values from the reset and default getters. The crosshair uses
			// previousCrosshair rather than a reset call.
			invertMouseButton.setLabel(PanelManager.getInstance().getClientContext().resetInvertMouse());

			// update label
			boolean defaultInvertButtons = PanelManager.getInstance().getClientContext().getDefaultInvertMouseButtons();
			if (defaultInvertButtons)
				PanelManager.getInstance().getClientContext().swapMouseButtons();
			// swapMouseButtons is called only when the default is true, and the label then shows
			// that default.
			invertMouseButtonsButton.setLabel(invertMouseLabel(defaultInvertButtons));

			mouseSpeedSlider.setValue(PanelManager.getInstance().getClientContext().getDefaultMouseSpeed());
			resolutionButton.setLabel(PanelManager.getInstance().getClientContext().resetResolution());
			fullscreenButton.setLabel(PanelManager.getInstance().getClientContext().resetFullscreen());
			textureDetailButton.setLabel(PanelManager.getInstance().getClientContext().resetTextureScale());
			textureQualityButton.setLabel(PanelManager.getInstance().getClientContext().resetTextureDepth());
			textureFilterButton.setLabel(PanelManager.getInstance().getClientContext().resetTextureQuality());
			driverSelectionButton.setLabel(PanelManager.getInstance().getClientContext().resetGraphicsApi());

			String crosshairTexture = PanelManager.getInstance().getClientContext().previousCrosshair();
			crosshairButton.addTexture(0, crosshairTexture);
			crosshairButton.addTexture(1, crosshairTexture);
			crosshairButton.addTexture(3, crosshairTexture);
			crosshairButton.addTexture(2, crosshairTexture);
			crosshairButton.setForeground(accentColor);
			enableSoundButton.setLabel(PanelManager.getInstance().getClientContext().resetRenderSound());

			environmentalSoundsSlider.setValue(PanelManager.getInstance().getClientContext().getDefaultMusicVolume());
			soundEffectsSlider.setValue(PanelManager.getInstance().getClientContext().getDefaultSoundFxVolume());
		}
	}

	/**
	 * Persists each setting through the client context. Slider values are passed in explicitly
	 * because the sliders hold them. sendPlayerUpdate runs last, after all values are stored.
	 */
	private void saveSettings() {
		PanelManager.getInstance().getClientContext().saveInvertMouse();
		PanelManager.getInstance().getClientContext().setMouseSpeed(mouseSpeedSlider.getValue());
		PanelManager.getInstance().getClientContext().saveFullscreen();
		PanelManager.getInstance().getClientContext().saveResolution();
		PanelManager.getInstance().getClientContext().saveTextureScale();
		PanelManager.getInstance().getClientContext().saveTextureDepth();
		PanelManager.getInstance().getClientContext().saveTextureQuality();
		PanelManager.getInstance().getClientContext().saveGraphicsApi();
		PanelManager.getInstance().getClientContext().saveCrosshair();
		PanelManager.getInstance().getClientContext().saveEnableMirroring();
		PanelManager.getInstance().getClientContext().saveRenderSound();
		PanelManager.getInstance().getClientContext().setMusicVolume(environmentalSoundsSlider.getValue());
		PanelManager.getInstance().getClientContext().setSoundFxVolume(soundEffectsSlider.getValue());
		PanelManager.getInstance().getClientContext().sendPlayerUpdate();
	}

	/**
	 * When a restart is needed, the panel stays open behind the warning. Closing then happens in
	 * replyOk with id restartDialogId.
	 */
	private void applyAndClose() {
		// Settings are saved before the restart check, so they are stored even while the restart
		// warning is open.
		saveSettings();
		if (restartNeeded) {
			PanelManager.getInstance().askWarning(this, restartDialogId, null, localizer.getMessage("MENU_SETUP_PANEL_NEED_RESTART"));
		} else {
			closeSetup();
		}
	}

	private void closeSetup() {
		// Cleared on every close so that the next opening starts with no pending restart.
		restartNeeded = false;
		PanelManager.getInstance().closePanel(this);

		// stop sounds
		PanelManager.getInstance().getClientContext().getRenderSettings().stopSound2(environmentalSoundsId);
		PanelManager.getInstance().getClientContext().getRenderSettings().stopSound2(soundEffectsId);

		// Both branches show the main menu. The game state only decides whether the stored music
		// and sound-effects volumes are pushed to the render settings when settingsChanged is set.
		if (gameState.isInState(codeBox98) || gameState.isInState(codeBox99)) {

			if (settingsChanged) {
				PanelManager.getInstance().getClientContext().getRenderSettings().setMusicVolume(PanelManager.getInstance().getClientContext().getMusicVolume());
				PanelManager.getInstance().getClientContext().getRenderSettings().setSoundFxVolume(PanelManager.getInstance().getClientContext().getSoundFxVolume());
				settingsChanged = false;
			}
			PanelManager.getInstance().showPanel("main menu");
		} else {
			PanelManager.getInstance().showPanel("main menu");
		}
	}

	//------------------------------------------------------------------------
	// Controller method implementations
	//------------------------------------------------------------------------
	public void replyString(int id, boolean success, String text) {
	}

	public void replyYesNo(int id, boolean success) {
	}

	/**
	 * Only the restart warning closes the panel. Other acknowledgements are ignored.
	 */
	public void replyOk(int id) {
		if (id == restartDialogId) closeSetup();
	}

	//------------------------------------------------------------------------
	// Action processing
	//------------------------------------------------------------------------
	public void processKey(int key) {
		// A focused text field takes every key. Otherwise only keys 13 and 27 act, and both apply
		// and close.
		if (focusedText != null) {
			focusedText.processKey(key);
		} else {
			switch (key) {
				case 13:
				case 27: applyAndClose(); break;
			}
		}
	}
	
	
	
	
	/**
	 * The inherited handler runs first. Dispatch then depends on the source type and the action
	 * code: action 0 on buttons changes settings or tabs, and actions 3 and 2 on buttons switch
	 * hover effects.
	 */
	public void processAction(int action, Object source) {
		super.processAction(action, source);
		if (source instanceof DmglButton) {
			DmglButton button = (DmglButton) source;
			if (action == 0) {
				// The profile and credit checks are separate ifs before the chain below, which
				// matches neither button, so each only closes this panel and opens the other
				// panel.
				if(button == profileButton){
					PanelManager.getInstance().closePanel(this);
					PanelManager.getInstance().showPanel("character panel");
				}
				if(button==creditButton){
					PanelManager.getInstance().closePanel(this);
					PanelManager.getInstance().showPanel("credit panel");
				}
				// A tab switch hides the current group, shows the new one, records it in
				// activeWidgets and marks the tab.
				if(button==controlsButton){
					hideWidgets(activeWidgets);
					showWidgets(controlsWidgets);
					activeWidgets = controlsWidgets;
					selectTab(controlsButton);
				} else if(button == graphicsButton){
					hideWidgets(activeWidgets);
					showWidgets(graphicsWidgets);
					activeWidgets = graphicsWidgets;
					selectTab(graphicsButton);
				} else if (button == soundButton) {
					hideWidgets(activeWidgets);
					showWidgets(soundWidgets);
					activeWidgets = soundWidgets;
					selectTab(soundButton);
				} else if (button == invertMouseButton) {
					invertMouseButton.setLabel(PanelManager.getInstance().getClientContext().toggleInvertMouse());
				} else if (button == invertMouseButtonsButton) {
					invertMouseButtonsButton.setLabel(toggleInvertMouse());
				} else if (button == resolutionButton) {
					// Calls cycleResolution until the result is in the resolutions list and
					// differs from the current label. For example, with the label at 800x600, a
					// cycle that yields an unlisted mode and then 1024x768 selects 1024x768.
					String resolution = null;
					boolean done = false;
					while (!done) {
						resolution = PanelManager.getInstance().getClientContext().cycleResolution();
						// disable modes which are unsupported or current
						if (resolutions.contains(resolution)) {
							if (!resolution.equals(resolutionButton.getLabel())) {
								done = true;
							}
						}
					}

					resolutionButton.setLabel(resolution);
					restartNeeded = true;
				} else if (button == fullscreenButton) {
					// When Validator refuses, only a dialog is shown. Otherwise fullscreen is
					// toggled and the resolution label is read back, because the toggle is
					// followed by a fresh resolution read.
					if (!Validator.canChangeFullscreen()) {
						PanelManager.getInstance().getClientContext().showDialog(null, confirmDialogId, null, localizer.getMessage("CANT_CHANGE_FULLSCREEN"));
					} else {
						fullscreenButton.setLabel(PanelManager.getInstance().getClientContext().toggleFullscreen());
						resolutionButton.setLabel(PanelManager.getInstance().getClientContext().getResolutionLabel());
						restartNeeded = true;
					}
				} else if (button == textureDetailButton) {
					textureDetailButton.setLabel(PanelManager.getInstance().getClientContext().nextTextureScale());
					restartNeeded = true;
				} else if (button == textureQualityButton) {
					textureQualityButton.setLabel(PanelManager.getInstance().getClientContext().toggleTextureDepth());
					restartNeeded = true;
				} else if (button == textureFilterButton) {
					textureFilterButton.setLabel(PanelManager.getInstance().getClientContext().toggleTextureQuality());
					restartNeeded = true;
				} else if (button == driverSelectionButton) {
					// The current driver is remembered so the loop can tell when the cycle has
					// come back to it. The first driver that Validator allows and that is in the
					// drivers list is accepted.
					String currentDriver = PanelManager.getInstance().getClientContext().loadGraphicsApi();
					String selectedDriver = null;
					boolean done = false;
					while (!done) {
						String nextDriver = PanelManager.getInstance().getClientContext().nextGraphicsApi();
						DebugLog.debugPrint("next driver=" + nextDriver + " current=" + currentDriver);
						if (Validator.canChangeGraphicAPI(nextDriver) && drivers.contains(nextDriver)) {
							selectedDriver = nextDriver;
							done = true;
						}
						// Reaching the starting driver again shows a dialog and ends the loop.
						if (nextDriver.equals(currentDriver)) {
							PanelManager.getInstance().getClientContext().showDialog(null, confirmDialogId, null, localizer.getMessage("CANT_CHANGE_GRAPHIC_API"));
							break;
						}
					}

					if (done) {
						// The label is re-read from loadGraphicsApi rather than taken from
						// selectedDriver.
						driverSelectionButton.setLabel(PanelManager.getInstance().getClientContext().loadGraphicsApi());
						restartNeeded = true;
					}
				} else if (button == crosshairButton) {
					// Each click advances the crosshair and loads its texture into all four button
					// slots.
					String crosshair = PanelManager.getInstance().getClientContext().nextCrosshair();
					DebugLog.debugPrint("crosshair=" + crosshair);
					crosshairButton.addTexture(0, crosshair);
					crosshairButton.addTexture(1, crosshair);
					crosshairButton.addTexture(3, crosshair);
					crosshairButton.addTexture(2, crosshair);
					crosshairButton.setForeground(accentColor);
				} else if (button == enableSoundButton) {

					// Reads the renderSound property and writes back its inverse. It then toggles
					// render sound through the client context and mutes sound ids 0 to 349 using
					// the old value. For example, enable true writes false and calls muteSound2(i,
					// true).
					settingsChanged = true;
					PropertiesManager.getPropertiesManager();
					boolean enable = PropertiesManager.getBooleanProperty("client", "renderSound");

					if (enable) {
						PropertiesManager.getPropertiesManager();
						PropertiesManager.setProperty("client", "renderSound", "false");
					} else {
						PropertiesManager.getPropertiesManager();
						PropertiesManager.setProperty("client", "renderSound", "true");
					}

					enableSoundButton.setLabel(PanelManager.getInstance().getClientContext().toggleRenderSound());
					for (int i = 0; i < 350; i++) {
						PanelManager.getInstance().getClientContext().getRenderSettings().muteSound2(i, enable);
					}
				} else if (source == backButton) {
					PanelManager.getInstance().closePanel(this);
					PanelManager.getInstance().showPanel("credit panel");
				}
			} else if (action == 3) {
				// Action 3 starts a hover wave on the back button or dims the crosshair. Action 2
				// reverses each effect.
				if (button == backButton) {
					EffectRenderer.getInstance().addWave(button, 0.5f, 0.5f, hoverColor.red, hoverColor.green, hoverColor.blue, hoverColor.alpha);
				} else if (button == crosshairButton) {
					crosshairButton.setForeground(accentDimColor);
				}
			} else if (action == 2) {
				if (button == crosshairButton) {
					crosshairButton.setForeground(accentColor);
				}
				if (button == backButton) {
					EffectRenderer.getInstance().removeWave(button);
				}
			}
		}

		// Action 2 gives a text field key focus and hides the caret on every other field.
		if (source instanceof DmglText) {
			DmglText text = (DmglText) source;
			if (action == 2) {
				focusedText = text;
				for (int i = 0; i < textFields.length; i++) {
					if (textFields[i] != text) {
						textFields[i].showCaret(false);
					}
				}
			}
		} else if (source instanceof DmglSlider) {
			// Any event from either volume slider marks the settings as changed, whatever the
			// action code.
			if (source == soundEffectsSlider || source == environmentalSoundsSlider)
				settingsChanged = true;
			DmglSlider slider = (DmglSlider) source;
			// Action 3 starts a looped preview of the matching sound. Action 4 applies the slider
			// value to the render settings at once. Action 2 restores the colour and stops the
			// preview.
			if (action == 3) {
				if (slider == environmentalSoundsSlider) {
					PanelManager.getInstance().getClientContext().getRenderSettings().playSoundLooped(environmentalSoundsId, true);
				} else if (slider == soundEffectsSlider) {
					PanelManager.getInstance().getClientContext().getRenderSettings().playSoundLooped(soundEffectsId, true);
				}
			} else if (action == 4) {
				if (slider == environmentalSoundsSlider) {
					PanelManager.getInstance().getClientContext().getRenderSettings().setMusicVolume(slider.getValue());
				} else if (slider == soundEffectsSlider) {
					PanelManager.getInstance().getClientContext().getRenderSettings().setSoundGain(soundEffectsId, slider.getValue());
					PanelManager.getInstance().getClientContext().getRenderSettings().setSoundFxVolume(slider.getValue());
				}
			} else if (action == 2) {
				slider.setForeground(sliderColor);
				if (slider == environmentalSoundsSlider) {
					environmentalSoundsSlider.setForeground(sliderReleasedColor);
					PanelManager.getInstance().getClientContext().getRenderSettings().stopSound2(environmentalSoundsId);
				} else if (slider == soundEffectsSlider) {
					PanelManager.getInstance().getClientContext().getRenderSettings().stopSound2(soundEffectsId);
				}
			}
		}
	}

	//------------------------------------------------------------------------
	// General panel functionality
	//------------------------------------------------------------------------
	protected void doOkAction() {
		// OK follows the same save-then-maybe-warn path as keys 13 and 27.
		applyAndClose();
	}

	protected void doBackAction() {
		// Back calls the inherited main-menu action. This method does not call saveSettings.
		doMainMenuAction();
	}

	protected void doResetAction() {
		// The answer goes to yesNoListener, which acts only on id confirmDialogId.
		PanelManager.getInstance().askConfirm(yesNoListener, confirmDialogId, null, localizer.getMessage("MENU_SETUP_PANEL_OVERWRITE_DEFAULT"));
	}

	//------------------------------------------------------------------------
	// Listeners
	//------------------------------------------------------------------------

	private UIListener yesNoListener = new UIListenerAdapter() {
		// On confirmation, writes fixed default values into the client properties. It then
		// refreshes the widgets through the modeNone path and flags a restart, so the next apply
		// shows the warning. A "no" answer or another id changes nothing.
		public void replyYesNo(int id, boolean success) {
			if (id == confirmDialogId && success) {
				PropertiesManager.getPropertiesManager();
				PropertiesManager.setProperty("client", "metaworld", "kvs");
				PropertiesManager.getPropertiesManager();
				PropertiesManager.setProperty("client", "worldName", "kvs");

				PropertiesManager.getPropertiesManager();
				PropertiesManager.setProperty("client", "renderVideo", "false");

				PropertiesManager.getPropertiesManager();
				PropertiesManager.setProperty("client", "crosshair", "circle.png");

				PropertiesManager.getPropertiesManager();
				PropertiesManager.setProperty("client", "useGraphicsAPI", "DX8");

				PropertiesManager.getPropertiesManager();
				PropertiesManager.setProperty("client", "useTextureDepth", "32");

				PropertiesManager.getPropertiesManager();
				PropertiesManager.setProperty("client", "invertMouse", "false");

				PropertiesManager.getPropertiesManager();
				PropertiesManager.setProperty("client", "invertMouseButtons", "false");

				PropertiesManager.getPropertiesManager();
				PropertiesManager.setProperty("client", "mouseSpeed", "0.6");

				PropertiesManager.getPropertiesManager();
				PropertiesManager.setProperty("client", "fullscreen", "true");

				PropertiesManager.getPropertiesManager();
				PropertiesManager.setProperty("client", "renderSound", "true");

				PropertiesManager.getPropertiesManager();
				PropertiesManager.setProperty("client", "soundFxVolume", "1.0");

				PropertiesManager.getPropertiesManager();
				PropertiesManager.setProperty("client", "musicVolume", "0.5");

				PropertiesManager.getPropertiesManager();
				PropertiesManager.setProperty("client", "textureDetail", "2");

				PropertiesManager.getPropertiesManager();
				PropertiesManager.setProperty("client", "textureQuality", "2");

				PropertiesManager.getPropertiesManager();
				PropertiesManager.setProperty("client", "useTextureDepth", "32");

				loadSettings(modeNone);
				restartNeeded = true;
			}
		}
	};
}
