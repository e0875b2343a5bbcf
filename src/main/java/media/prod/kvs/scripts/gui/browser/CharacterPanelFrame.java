/*
 * Runs a character-creation screen. It reads body skins from a comma-separated text file and hands
 * each one, plus any labelled companion skin, to the skin manager. Once every main skin has
 * reported back, it shows either the current player's skin or a default one. The arrow buttons
 * step through fixed groups of skin ids (model) and through the variants inside a group (texture),
 * while the voice buttons step through numbered voice packs and play a sample. Each repaint spins
 * the 3D model with a decaying velocity set by drags on a hot-spot button, then draws the
 * companion skin pinned to a hand contact point. Confirming checks the name, applies the skin and
 * registers the player, and leaving the screen clears the bodies and players. The expected order
 * is initialize, then displayed, which loads characters before bodies, then repaint and input.
 */
package media.prod.kvs.scripts.gui.browser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import media.prod.kvs.scripts.GameUtil;
import media.prod.kvs.scripts.generic.KvsGameProperties;
import media.prod.kvs.scripts.generic.browser.VoiceOverMapping;
import media.prod.kvs.scripts.generic.browser.XmlVoiceOverUtil;
import media.prod.kvs.scripts.generic.world.KvsScorePost;

import muse.client.ClientController;
import muse.client.ClientScriptController;
import muse.client.panel.PanelManager;
import muse.client.panel.SkinTextures;
import muse.client.panel.WidgetLoader;
import muse.entity.PlayerMind;
import muse.entity.UIListener;
import muse.entity.UIListenerAdapter;
import muse.jni.dmgl.DmglWindow;
import muse.jni.utility.Utility;
import muse.math.PlaneShadowMatrix;
import muse.renderer.EffectRenderer;
import muse.texture.RenderApi;
import muse.util.Color2;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.Point4;
import muse.util.PropertiesManager;
import muse.util.character.AnimatedSkin;
import muse.util.character.AnimationEngine;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;
import muse.util.character.SkinManager;
import muse.util.character.SkinManagerListener;
import muse.util.character.Skinable;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;
import muse.util.dmgl.DmglText;
import muse.util.dmgl.DmglWidget;

/**
 * All state lives in instance fields shared by the skin listeners, the input callbacks and the
 * render pass; in particular selectedEntry is reassigned by the load listener, setBody and
 * processAction and read by repaint and doOkAction.
 */
public class CharacterPanelFrame extends NavigationMenuFrame {

  /**
   * Message key looked up through scriptController when the player is missing or has a null name.
   */
  private final String defaultUserNameKey = "DEFAULT_USER_NAME";


  // Button Action types
  public static final int BUTTON_MODEL_UP = 0;
  public static final int BUTTON_MODEL_DOWN = 1;
  public static final int BUTTON_TEXTURE_UP = 2;
  public static final int BUTTON_TEXTURE_DOWN = 3;
  public static final int BUTTON_VOICE_UP = 4;
  public static final int BUTTON_VOICE_DOWN = 5;

  /**
   * When setLocale has set both language and region, leaving the panel starts the game with them
   * instead of returning to the setup panel.
   */
  private boolean localeEnabled = false;
  private String localeLanguage = null;
  private String localeRegion = null;

  /**
   * Multiplied by spinSpeedLimit in displayed, so the master volume passed to the engine is 1 * 15
   * = 15.
   */
  private static final float fullScale = 1;
  /**
   * Minimum milliseconds between drag samples; a drag event arriving 25 ms or less after the last
   * sample is ignored, so the velocity divisor is always at least 26.
   */
  private final int dragThreshold = 25;
  private PanelManager menuManager;
  private DmglWindow bindWindow;    // used in binding material when selecting skin variants

  private SkinManager skinManager;
  private ClientController clientContext;
  private EffectRenderer renderer = EffectRenderer.getInstance();

  /**
   * Marker meaning no scroll cycle has started; updateScrollAnimation replaces it with the first
   * clock value it sees.
   */
  private static final long unsetTime = -1;
  private static final long cycleDurationMs = 3000;  // Input cycle Time in ms. Should reach width at 3000ms
  private long cycleStart = unsetTime;           // Set cycle start part to unset

  /**
   * Width and the texture coordinates at indices 0 and 2 are read once from the model-up scroll
   * image in initialize, and animateScroll uses them for all six buttons.
   */
  private int scaledWidth;
  private float texCoordLeft;
  private float texCoordRight;
  private float[] texCoords = new float[4];


  // Overlay and highlight button images
  private DmglLabel nameLabel;
  private DmglImage modelUpOverlay;
  private DmglImage modelDownOverlay;
  private DmglImage textureUpOverlay;
  private DmglImage textureDownOverlay;
  private DmglImage voiceUpOverlay;
  private DmglImage voiceDownOverlay;
  private DmglImage modelUpScrollImage;
  private DmglImage modelDownScrollImage;
  private DmglImage textureUpScrollImage;
  private DmglImage textureDownScrollImage;
  private DmglImage voiceUpScrollImage;
  private DmglImage voiceDownScrollImage;

  private DmglImage modelUpImage;
  private DmglImage modelDownImage;
  private DmglImage textureUpImage;
  private DmglImage textureDownImage;
  private DmglImage voiceUpImage;
  private DmglImage voiceDownImage;

  // Non-highlighted display of buttons
  private DmglImage modelUpStaticImage;
  private DmglImage modelDownStaticImage;
  private DmglImage textureUpStaticImage;
  private DmglImage textureDownStaticImage;
  private DmglImage voiceUpStaticImage;
  private DmglImage voiceDownStaticImage;

  private DmglButton modelUpButton;
  private DmglButton modelDownButton;
  private DmglButton voiceUpButton;
  private DmglButton voiceDownButton;
  private DmglButton textureUpButton;
  private DmglButton textureDownButton;
  private DmglButton rotationHotSpotButton;
  private DmglButton legendOkButton;


  private DmglText nameInput;
  /**
   * Passed to nameInput.setMaxLength, so typed names stop at 10 characters.
   */
  private final int maxNameLength = 10;

  /** Skin configuration file */
  private static final String bodiesFilePath = MediaLocation.getMediaDir() + "/skins/characters/bodies.txt";

  /**
   * A list of selectable skins
   */
  private Vector skinEntries = new Vector();


  /**
   * The skin which is currently displayed
   */
  private SkinTextures selectedEntry;

  /**
   * The index of the current skin group
   */
  private int skinGroupIndex = 0;

  /**
   * The index of the current skin variant within the current skin group
   */
  private int skinVariantIndex = 0;

  /**
   * The skin which is chosen by the user
   */
  private SkinTextures chosenEntry;

  /**
   * The original skin of the chosen entry, restored when an existing player is saved
   */
  private Skin chosenSkin;
  /**
   * Null for a new character until applyPlayerSkin creates one; leaveCharacterPanel sets it back
   * to null.
   */
  private PlayerMind player = null;
  private boolean characterReady = false;
  /**
   * x, y, z translation applied in drawCharacter before the tilt, spin and scale.
   */
  private final int[] modelOffset = new int[]{40, -160, -375};

  private final float modelScale = 1.5f;
  private final short frameRate = 60;
  private final float spinSpeedLimit = 15f;
  /**
   * Passed to setRenderQuality when the panel is displayed.
   */
  private final int viewHeight = 190;

  /**
   * The number of bodies that have been loaded in the list
   */
  private static int loadedSkinCount = 0;


  /**
   * Set to true when the bodies have been loaded
   */
  private boolean bodiesLoaded;

  /**
   * Set to true when the bodies have been loaded and are ready to be displayed.
   */
  private boolean panelReady;
  /**
   * Axis and eye position are used once in initialize to fill viewMatrix.
   */
  private final float[] rotationAxis = new float[]{0.0f, 1.0f, 0.0f, 0.0f};
  private final float[] eyePosition = new float[]{-350.0f, 400.0f, 550.0f};

  private float[] viewMatrix = new float[16];
  private boolean skinsReady = false;
  private boolean charactersLoaded = false;

  /**
   * Reused buffer filled by getMousePosition; only index 0, the x coordinate, is read.
   */
  private int[] mousePosition = new int[]{0, 0};    // mouse position

  private long currentTime;
  private long lastMouseTime;
  private long frameDelta;
  private int mouseDeltaX;
  private int lastMouseX;
  /**
   * Rotation speed in degrees per millisecond before the 1.3 factor; drags clamp it to the range
   * -1 to 1 and each update moves it toward zero by frameDelta / 250.
   */
  private float spinVelocity;
  private final int initialRotation = -30;
  /**
   * An int, so each compound += narrows the float sum toward zero: -30 + 0.5 gives -29, while 10 +
   * 0.5 stays 10.
   */
  private int rotationAngle = initialRotation;
  private long dragElapsed;
  private long lastDragTime;
  /**
   * List of lists of skin id strings built in initialize; skinGroupIndex picks the inner list and
   * skinVariantIndex the id within it.
   */
  private List skinGroups = new ArrayList();

  private ClientScriptController scriptController;
  private CharacterPanel characterPanel;
  private VoiceOverMapping voiceMapping;
  // Voice packs 01-03
  private final int packCount = 3;
  /**
   * Ranges over 1 to packCount and wraps in both directions; it is written into paths as "pack0" +
   * n, so packs 1 to 3 give pack01 to pack03.
   */
  private int voicePack = 1;

  // check for duplicate name in database
  private String originalName;


  /**
   * Clears the name field once the filtered-word dialog is acknowledged, so the rejected name must
   * be retyped.
   */
  private UIListener badWordListener = new UIListenerAdapter() {

    public void replyOk(int reply) {
      nameInput.setText("");
    }
  };


  private UIListener errorListener = new UIListenerAdapter() {

    public void replyOk(int reply) {
    }
  };


  /**
   * Answers a string reply by hiding the character panel and showing the menu panel.
   */
  private UIListener menuReturnListener = new UIListenerAdapter() {

    public void replyString(int reply, boolean wasAutoChosen, String inputString) {
      menuManager.hidePanel("character panel");
      menuManager.showPanel("menu");
    }
  };

  // no name for character listener
  private UIListener noNameListener = new UIListenerAdapter() {

    public void replyOk(int reply) {
    }
  };


  /**
   * A listener keeping track of the status of the bodies as they finish loading.
   */
  private SkinManagerListener skinLoadListener = new SkinManagerListener() {
    // Called when skin is loaded

    public void skinInitialized(Skin skin, Skinable skinable) {
      // The same callback receives both main skins and label skins, so the first pass checks
      // labels; one skin can become the backupSkin of several entries whose label matches it.
      SkinTextures entry = null;
      boolean assignedBackupSkin = false;
      for (int templateIndex = 0; templateIndex < skinEntries.size(); ++templateIndex) {
        // Get current template
        entry = (SkinTextures) skinEntries.get(templateIndex);

        // If the skin matches the entry's label, it's a backup skin
        if (skin.getID().equals(entry.label)) {

          entry.backupSkin = skin;
          assignedBackupSkin = true;
        }
      }
      // A label skin stops here, so it is neither counted in loadedSkinCount nor given an
      // animation engine.
      if (assignedBackupSkin) {
        return;
      }

      // Second pass: the first entry whose name, mapped through GameUtil.getPlayerSkin, equals the
      // skin id takes the skin and is counted; after the break, entry refers to that match.
      for (int templateIndex = 0; templateIndex < skinEntries.size(); ++templateIndex) {
        entry = (SkinTextures) skinEntries.get(templateIndex);
        String playerID = GameUtil.getPlayerSkin(entry.name);
        if (playerID.equals(skin.getID())) {
          entry.skin = skin;    // saved skin in bodies

          loadedSkinCount++;
          break;
        }
      }

      // set that bodies skin a texture
      entry.applyTextures();


      // create the animator for each character in panel
      AnimationEngine engine = new AnimationEngine();
      // Each body skin gets its own engine, linked both ways and set to loop the idle animation,
      // so preview models animate on their own.
      entry.skin.setAnimationEngine(engine);
      engine.setSkin(entry.skin);
      engine.setAnimation("IDLE1", false, 0);
      engine.enableAutoIdle(true);

      // Float division equals exactly 1 only when the count reaches the number of entries; for
      // example, 13 of 14 gives about 0.93 and the panel stays unready. The count is static and is
      // reset only in clearBodies.
      if ((float) loadedSkinCount / (skinEntries.size()) == 1) {
        panelReady = true;

        // The model buttons are switched on only now, because skin switching relies on every entry
        // having its skin.
        player = clientContext.getPlayerMind();

        setButtonActive(BUTTON_MODEL_UP, true);
        setButtonActive(BUTTON_MODEL_DOWN, true);

        // A new character gets a freshly created player; applyPlayerSkin then ignores this
        // argument and clones the first entry's skin instead.
        if (player == null) {
          SkinTextures defaultEntry = findEntryById("ks_char_kennyjeans_01");
          applyPlayerSkin(defaultEntry.skin);
        } else {
          setBody();
        }
      }

      // Runs after every main-skin callback, not only the last: the selected entry takes the
      // player's own skin and engine and is rebound with the texture frame parsed from material 1.
      if (player != null && selectedEntry != null) {
        AnimationEngine animationEngine = player.getSkin().getAnimationEngine();
        selectedEntry.skin = player.getSkin();
        selectedEntry.skin.setAnimationEngine(animationEngine);
        if (selectedEntry.skin.getMaterial(1) != null && selectedEntry.skin.getMaterial(1).texture != null) {
          selectedEntry.setFrame(parseTextureNumber(selectedEntry.skin.getMaterial(1).texture));
          selectedEntry.skin.bind(bindWindow, clientContext.getRenderer3().getTextureManager(), true);
        }
        animationEngine.setSkin(selectedEntry.skin);
        animationEngine.setAnimation("IDLE1", false, 0);
        animationEngine.enableAutoIdle(true);
      }
    }


  };
  /**
   * Used for the saved players' skins in loadCharacters; it starts their idle loop and marks
   * skinsReady.
   */
  private SkinManagerListener idleStartListener = new SkinManagerListener() {
    // Called when skin is loaded

    public void skinInitialized(Skin skin, Skinable skinable) {
      skin.getAnimationEngine().setCurrentSequence("IDLE1", false, 0);
      skin.getAnimationEngine().enableAutoIdle(true);
      skinsReady = true;
    }
  };


  /**
   * Stores only the controller and owning panel; widgets and managers are resolved later in
   * initialize.
   */
  CharacterPanelFrame(ClientScriptController controller, CharacterPanel panel) {
    super(controller);

    scriptController = controller;

    characterPanel = panel;

  }


  /**
   * Must run before displayed or repaint, because every widget field is looked up by name from the
   * loaded layout; a missing name or a different widget type fails at the cast or at the first
   * setVisible call.
   */
  public void initialize() {
    menuManager = PanelManager.getInstance();
    WidgetLoader loader = new WidgetLoader();
    clientContext = menuManager.getClientContext();
    skinManager = clientContext.getSkinManager();

    // The layout has to be loaded before super.initialize and before any getWidget call, since
    // those lookups read the frame's loaded widgets.
    loader.loadFrame(this, "/scripts/gui/browser/CharacterPanel.xml");
    super.initialize();
    nameInput = (DmglText) getWidget("Name Input Text");
    nameInput.setCaretColor(new Color2(0f, 0f, 0f, 1f));
    nameInput.setSelectionEnable(false);
    nameInput.setMaxLength(maxNameLength);
    nameInput.setMouseSelection(false);
    nameInput.showCaret(true);

    // Set overlay textures and highlight/static button display
    modelUpOverlay = (DmglImage) this.getWidget("over_modelUp");
    modelDownOverlay = (DmglImage) this.getWidget("over_modelDown");
    textureUpOverlay = (DmglImage) this.getWidget("over_textureUp");
    textureDownOverlay = (DmglImage) this.getWidget("over_textureDown");
    voiceUpOverlay = (DmglImage) this.getWidget("over_voiceUp");
    voiceDownOverlay = (DmglImage) this.getWidget("over_voiceDown");
    modelUpScrollImage = (DmglImage) getWidget("imgModelUpScroll");
    modelDownScrollImage = (DmglImage) getWidget("imgModelDownScroll");
    textureUpScrollImage = (DmglImage) getWidget("imgTextureUpScroll");
    textureDownScrollImage = (DmglImage) getWidget("imgTextureDownScroll");
    voiceUpScrollImage = (DmglImage) getWidget("imgVoiceUpScroll");
    voiceDownScrollImage = (DmglImage) getWidget("imgVoiceDownScroll");

    modelUpImage = (DmglImage) getWidget("imgModelUp");
    modelDownImage = (DmglImage) getWidget("imgModelDown");
    textureUpImage = (DmglImage) getWidget("imgTextureUp");
    textureDownImage = (DmglImage) getWidget("imgTextureDown");
    voiceUpImage = (DmglImage) getWidget("imgVoiceUp");
    voiceDownImage = (DmglImage) getWidget("imgVoiceDown");

    modelUpStaticImage = (DmglImage) getWidget("imgModelUpStatic");
    modelDownStaticImage = (DmglImage) getWidget("imgModelDownStatic");
    textureUpStaticImage = (DmglImage) getWidget("imgTextureUpStatic");
    textureDownStaticImage = (DmglImage) getWidget("imgTextureDownStatic");
    voiceUpStaticImage = (DmglImage) getWidget("imgVoiceUpStatic");
    voiceDownStaticImage = (DmglImage) getWidget("imgVoiceDownStatic");

    // Hide highlighted button images and scroll effect
    modelUpOverlay.setVisible(false);
    modelDownOverlay.setVisible(false);
    textureUpOverlay.setVisible(false);
    textureDownOverlay.setVisible(false);
    voiceUpOverlay.setVisible(false);
    voiceDownOverlay.setVisible(false);
    modelUpScrollImage.setVisible(false);
    modelDownScrollImage.setVisible(false);
    textureUpScrollImage.setVisible(false);
    textureDownScrollImage.setVisible(false);
    voiceUpScrollImage.setVisible(false);
    voiceDownScrollImage.setVisible(false);

    modelUpImage.setVisible(false);
    modelDownImage.setVisible(false);
    textureUpImage.setVisible(false);
    textureDownImage.setVisible(false);
    voiceUpImage.setVisible(false);
    voiceDownImage.setVisible(false);

    // Set buttons
    modelUpButton = (DmglButton) getWidget("SelectModelUp_BLANK");
    modelDownButton = (DmglButton) getWidget("SelectModelDown_BLANK");
    voiceUpButton = (DmglButton) getWidget("SelectVoiceUp_BLANK");
    voiceDownButton = (DmglButton) getWidget("SelectVoiceDown_BLANK");
    textureUpButton = (DmglButton) getWidget("SelectTextureUp_BLANK");
    textureDownButton = (DmglButton) getWidget("SelectTextureDown_BLANK");
    legendOkButton = (DmglButton) getWidget("btnLegendOk");
    rotationHotSpotButton = (DmglButton) getWidget("Edit Character Rotation Hot Spot Button");

    nameLabel = (DmglLabel) getWidget("lblName");
    // The label's layout text is treated as a message key and replaced by its translation.
    nameLabel.setText(scriptController.getMessage(nameLabel.getText()));

    // Fills viewMatrix from the fixed axis and eye position.
    PlaneShadowMatrix.shadowMatrix(rotationAxis, eyePosition, viewMatrix);

    characterReady = false;

    // Create model selection groups
    List kennySkins = new ArrayList();
    // These ids must match names in the bodies file; findEntryById returns null for any id that
    // was not loaded, and the switching methods pass that null on as the selection.
    kennySkins.add("ks_char_kennyjeans_01");
    kennySkins.add("ks_char_kennysatan_01");
    kennySkins.add("ks_char_kennynavy_01");

    // only add kenny black skin if available
    if (KvsGameProperties.getInstance().isKennySkinAvailable()) {
      kennySkins.add("ks_char_kennyblack_01");
    }

    List spennySkins = new ArrayList();
    spennySkins.add("ks_char_spennyjeans_01");
    spennySkins.add("ks_char_spennysheriff_01");
    spennySkins.add("ks_char_spennywrestler_01");

    // only add spenny black skin if available
    if (KvsGameProperties.getInstance().isSpennySkinAvailable()) {
      spennySkins.add("ks_char_spennyblack_01");
    }

    List femaleCroftSkins = new ArrayList();
    femaleCroftSkins.add("ks_char_femalecroft_01");
    femaleCroftSkins.add("ks_char_femalevasquez_01");
    femaleCroftSkins.add("ks_char_femaleskeleton_01");

    List femaleWarriorSkins = new ArrayList();
    femaleWarriorSkins.add("ks_char_femalewarrior_01");
    femaleWarriorSkins.add("ks_char_femaleninja_01");
    femaleWarriorSkins.add("ks_char_femaleofficer_01");

    // add skins to skin group
    skinGroups.add(kennySkins);
    skinGroups.add(spennySkins);
    skinGroups.add(femaleCroftSkins);
    skinGroups.add(femaleWarriorSkins);

    // load the voices for the characters and id's from the xml file
    voiceMapping = XmlVoiceOverUtil.getVoiceOverMapping(MediaLocation.getMediaDir() + "/skins/characters/" + "character_voices.xml");

    // Get the loaded widget positions
    centerAlignWidget(modelUpScrollImage);
    // Done before reading widths and texture coordinates below, so the captured values reflect the
    // centred widgets.
    centerAlignWidget(modelDownScrollImage);
    centerAlignWidget(textureUpScrollImage);
    centerAlignWidget(textureDownScrollImage);
    centerAlignWidget(voiceUpScrollImage);
    centerAlignWidget(voiceDownScrollImage);

    centerAlignWidget(modelUpImage);
    centerAlignWidget(modelDownImage);
    centerAlignWidget(textureUpImage);
    centerAlignWidget(textureDownImage);
    centerAlignWidget(voiceUpImage);
    centerAlignWidget(voiceDownImage);

    // The texture coordinate at index 2 becomes the full-width end of the scroll effect in
    // animateScroll.
    scaledWidth = modelUpScrollImage.getScaledWidth();
    modelUpScrollImage.getTextureCoordinates(texCoords);
    texCoordLeft = texCoords[0];
    texCoordRight = texCoords[2];
  }

  /**
   * The first call loads players, starts skin initialization only when players exist, and
   * otherwise marks skins ready at once. Later calls, until releaseCharacters resets the flag,
   * instead reapply the already loaded player's skin and need player to be non-null.
   */
  public void loadCharacters() {
    if (charactersLoaded == false) {
      clientContext.loadPlayers();
      if (!clientContext.getPlayers().isEmpty()) {
        clientContext.initializeSkins(idleStartListener);
      } else {
        skinsReady = true;
      }
      player = clientContext.loadCurrentPlayer();
      charactersLoaded = true;
    } else {
      Skin skin = player.getSkin();
      // The prefix is added only once: an id "x" becomes "cpcx", and a second call leaves it
      // unchanged.
      if (!skin.getID().startsWith("cpc")) {
        skin.setID("cpc"+skin.getID());
      }
      clientContext.applySkin(player, skin);
      clientContext.initializeSkin(player, null);
      skin.getAnimationEngine().setCurrentSequence("IDLE1", false, 0);
      skin.getAnimationEngine().enableAutoIdle(true);
    }
  }

  /**
   * Pairs with loadCharacters; clearing the flags makes the next display reload players from
   * scratch.
   */
  public void releaseCharacters() {
    clientContext.getPlayers().removeAllElements();
    charactersLoaded = false;
    skinsReady = false;
  }

  /**
   * Resets the spin and selection state so the next visit starts from the initial rotation with no
   * player.
   */
  private void leaveCharacterPanel() {
    player = null;
    nameInput.setMouseSelection(false);
    characterReady = false;
    spinVelocity = 0;
    rotationAngle = initialRotation;
    // Both locale parts must be set to start the game; setLocale(null, null, true) afterwards
    // makes the next exit go back to the setup panel.
    if (localeLanguage != null && localeRegion != null) {
      setButtonActive(BUTTON_MODEL_UP, false);
      setButtonActive(BUTTON_TEXTURE_UP, false);
      setButtonActive(BUTTON_MODEL_DOWN, false);
      setButtonActive(BUTTON_TEXTURE_DOWN, false);
      GameUtil.startGame(localeLanguage, localeRegion, localeEnabled, null, false);
      setLocale(null, null, true);
    } else {
      menuManager.closePanel(this);
      menuManager.showPanel("setup panel");
    }
    // release the bodies
    clearBodies();
    // release the players
    releaseCharacters();
  }


  /**
   * Runs its main body once until clearBodies resets bodiesLoaded. The player's skin id matches an
   * entry name directly or with the "cpc" prefix, and no break is used, so the last matching entry
   * wins.
   */
  public void loadBodies() {
    if (bodiesLoaded == false) {
      loadBodiesFromFile(bodiesFilePath, skinEntries);

      if (player != null) {
        for (int t = 0; t < skinEntries.size(); t++) {
          SkinTextures st = (SkinTextures) skinEntries.get(t);
          String playerSkin = player.getSkin().getID();
          // Find out what skin the player was using
          if (st.name.equals(playerSkin) || st.name.equals("cpc" + playerSkin)) {
            selectedEntry = (SkinTextures) skinEntries.get(t);

            // Setup the skin group allowing the user to select different skin variants.
            for (int g = 0; g < skinGroups.size(); g++) {
              List skinGroup = (List) skinGroups.get(g);
              for (int v = 0; v < skinGroup.size(); v++) {
                // Compares against the raw player id, so the group and variant indices change only
                // when that exact id appears in a group; otherwise they keep their previous
                // values.
                if (((String) skinGroup.get(v)).equals(playerSkin)) {
                  skinGroupIndex = g;
                  skinVariantIndex = v;
                }
              }
            }
          }
        }
        nameInput.setText(getPlayerName());
      }

      // initialize a skin for a new character
      else {
        // skinGroupIndex starts at 0 and nextSkinGroup increments before reading, so a fresh panel
        // shows the first variant of group 1, not group 0.
        selectedEntry = nextSkinGroup();
        String playerName = getPlayerName();
        nameInput.setText(playerName);
      }

      bodiesLoaded = true;
    }
    // Refreshed on every call, even when the bodies were already loaded, so doOkAction checks a
    // changed name against the name shown on entry.
    originalName = nameInput.getText();    // used to check for duplicates from db when exiting
  }


  /**
   * Releases only the main skins by name; label skins are not released here. It also resets the
   * static counter so the next load can reach the ready state again.
   */
  private void clearBodies() {
    for (int t = 0; t < skinEntries.size(); t++) {
      SkinTextures st = (SkinTextures) skinEntries.get(t);

      // release a reference to the skin
      skinManager.releaseSkin(st.name);

    }
    skinEntries.removeAllElements();
    bodiesLoaded = false;
    panelReady = false;
    loadedSkinCount = 0;
  }


  /**
   * With no player, a new PlayerMind is built and given a clone of the first entry's skin,
   * selectedEntry moves to that entry, and the argument is not used. With a player, the given skin
   * is applied directly, without cloning.
   */
  private void applyPlayerSkin(Skin skin) {
    if (player == null) {
      player = new PlayerMind();
      player.initPropertyInfo();
      player.createProperties();

      player.coreInitialize(null);
      selectedEntry = (SkinTextures) skinEntries.get(0);
      Skin clone = selectedEntry.skin.createClone();
      clientContext.applySkin(player, clone);
    } else {
      clientContext.applySkin(player, skin);
    }
  }


  /**
   * Each non-empty line not starting with '#' holds name, a sex code, key and an optional label.
   * Only the first letter of the code counts, in any case: "f..." gives FEMALE, "m..." MALE,
   * "n..." N/A, and any other letter leaves path unset. A line with fewer than three fields throws
   * from nextToken.
   */
  private void loadBodiesFromFile(String fileName, Vector bodyInfo) {
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(fileName));
      // readLine can still return null at end of stream, so the null check stops the loop as well
      // as ready().
      while (br.ready()) {
        String line = br.readLine();
        if (line == null) {
          break;
        }
        if (line.length() != 0) {
          if (line.charAt(0) != '#') {
            SkinTextures st = new SkinTextures();
            StringTokenizer tokenizer = new StringTokenizer(line, ",");
            st.name = tokenizer.nextToken();
            char code = tokenizer.nextToken().toLowerCase().charAt(0);
            switch (code) {
              case 'f':
                st.path = "FEMALE";
                break;
              case 'm':
                st.path = "MALE";
                break;
              case 'n':
                st.path = "N/A";
                break;
            }
            st.key = tokenizer.nextToken();    // need description for selecting char sound

            if (tokenizer.hasMoreTokens()) {
              st.label = tokenizer.nextToken().trim();
            }

            // Fail if duplicate skins exist in this file
            for (int v = 0; v < bodyInfo.size(); v++) {
              // Names are compared with entries already read, so a second line with the same name
              // ends the program through logFatalAndExit.
              if (((SkinTextures) bodyInfo.get(v)).name.equals(st.name)) {
                Log.logFatalAndExit("You can't have duplicate skins in your " + bodiesFilePath + " file. The skin " + st.name.substring(3) + " is duplicated.");
              }
            }

            bodyInfo.add(st);
          }
        }
      }
    } catch (FileNotFoundException exception) {
      // A missing file is fatal, while a read error is only logged, leaving any entries read so
      // far in the list; the reader is closed in every case.
      Log.logFatalAndExit("File " + bodiesFilePath + " not found");
    } catch (IOException exception) {
      Log.logFatalException("IOException while processing file" + bodiesFilePath, exception);
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException exception) {
          // nothing more to do if closing fails
        }
      }
    }

    // load the skins and their backup skins
    for (Enumeration e = bodyInfo.elements(); e.hasMoreElements();) {
      SkinTextures skin = (SkinTextures) e.nextElement();
      skinManager.initializeSkin(skinLoadListener, null, skin.name, null, true);
      if (skin.label != null && skin.label.length() > 0) {
        skinManager.initializeSkin(skinLoadListener, null, skin.label, null, true);
      }
    }
  }


  /**
   * Expects every entry's skin to be set, as after the ready check in skinLoadListener. The first
   * entry whose skin id equals the mapped player skin id is remembered in chosenEntry and
   * chosenSkin for doOkAction to restore, then applied and rebound with its texture frame. If none
   * matches, selectedEntry is left at the last entry and nothing is applied.
   */
  public void setBody() {
    for (int bodyIndex = 0; bodyIndex < skinEntries.size(); bodyIndex++) {
      selectedEntry = (SkinTextures) skinEntries.get(bodyIndex);
      if (!selectedEntry.skin.getID().equals(GameUtil.getPlayerSkin(player.getSkin().getID()))) {
        continue;
      }
      // a match was found
      chosenEntry = selectedEntry;
      chosenSkin = selectedEntry.skin;
      applyPlayerSkin(selectedEntry.skin);

      if (selectedEntry.skin.getMaterial(1) != null && selectedEntry.skin.getMaterial(1).texture != null) {
        selectedEntry.setFrame(parseTextureNumber(selectedEntry.skin.getMaterial(1).texture));
        selectedEntry.skin.bind(bindWindow, clientContext.getRenderer3().getTextureManager(), true);
      }
      break;
    }
  }

  /**
   * Reads the single character just before the last '.', e.g. "skin_3.png" gives 3, "skin_a.png"
   * gives -1, and so does a name without a '.' or too short.
   */
  private int parseTextureNumber(String str) {
    // Only one digit is read, so "skin_12.png" gives 2; a dot at index 0 gives endIndex -1, which
    // also ends in the catch.
    int endIndex = str.lastIndexOf(".") - 1;
    try {
      return Integer.parseInt(str.substring(endIndex, endIndex + 1));
    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
      return -1;
    }
  }


  /**
   * The model and texture buttons stay off until skinLoadListener finds all bodies loaded;
   * characters load first because loadBodies reads the player they set.
   */
  public void displayed() {
    setButtonActive(BUTTON_MODEL_UP, false);
    setButtonActive(BUTTON_TEXTURE_UP, false);
    setButtonActive(BUTTON_MODEL_DOWN, false);
    setButtonActive(BUTTON_TEXTURE_DOWN, false);

    loadCharacters();
    loadBodies();
    scriptController.setEngineKey(frameRate);
    scriptController.setMasterVolume(fullScale * spinSpeedLimit);
    scriptController.setRenderQuality(viewHeight);
    scriptController.resetEngine();
  }


  /**
   * The overlay is always drawn, but time, spin and the 3D model are handled only once all bodies
   * have loaded.
   */
  public void repaint() {

    draw();

    if (panelReady == false) {
      return;
    }

    currentTime = Utility.getTime();
    // lastMouseTime also serves as the previous frame time and is reset by the drag start and by
    // drawCharacter.
    frameDelta = currentTime - lastMouseTime;
    lastMouseTime = currentTime;

    if (spinVelocity != 0) {
      rotationAngle += 1.3f * spinVelocity * frameDelta;    // changes rotation by the given angle (degrees)

      if (spinVelocity > 0) {
        // With velocity 0.5 and a 50 ms frame, the angle changes by 1.3 * 0.5 * 50 = 32.5 degrees,
        // then velocity drops by 50 / 250 = 0.2 to 0.3; clamping stops it at zero instead of
        // reversing.
        spinVelocity = spinVelocity - (frameDelta / 250.0f);
        if (spinVelocity < 0) {
          spinVelocity = 0;
        }
      } else {
        spinVelocity = spinVelocity + (frameDelta / 250.0f);
        if (spinVelocity > 0) {
          spinVelocity = 0;
        }
      }
    }

    // The 3D model is drawn between endOverlay and beginOverlay, so the overlay mode is left for
    // the model and restored afterwards.
    super.endOverlay();

    if (player != null && selectedEntry != null) {
      // The selected skin must be an AnimatedSkin; its animation is advanced to the current time
      // before drawing.
      AnimatedSkin displayed = (AnimatedSkin) selectedEntry.skin;
      displayed.getAnimationEngine().update(Utility.getTime());
      drawCharacter(displayed, selectedEntry.backupSkin, modelOffset);

    }

    super.beginOverlay();

  }

  /**
   * All key input goes to the name field, whatever widget has focus.
   */
  public void processKey(int action) {
    nameInput.processKey(action);
  }


  /**
   * leaveCharacterPanel shows the setup panel when no locale is set, so it is hidden again here
   * before the main menu is shown.
   */
  public void doMainMenuAction() {
    // Handle the back button.
    leaveCharacterPanel();

    // Leave the options menu.
    menuManager.hidePanel("setup panel");
    menuManager.showPanel("main menu");
  }


  /**
   * Back behaves like the main-menu action once the base class has handled it.
   */
  public void doBackAction() {
    super.doBackAction();
    doMainMenuAction();
  }


  /**
   * Checks run in this order, and the first failure shows a dialog and returns without changing
   * the player: empty name, a name for which checkOption returns true, a space, then a remote
   * uniqueness check. The newPlayerSkin entry is captured first and later supplies the "sex" value
   * from its path.
   */
  public void doOkAction() {
    String newPlayerName = nameInput.getText();
    SkinTextures newPlayerSkin = selectedEntry;
    if (newPlayerName.equals("")) {
      clientContext.showDialog(noNameListener, 0, null, scriptController.getMessage("NO_NAME_FOR_CHARACTER"));
      return;
    } else if (clientContext.checkOption(newPlayerName, true)) {
      clientContext.showDialog(badWordListener, 0, null, scriptController.getMessage("NAME_CONTAINS_BAD_WORD"));
      return;
    } else if (newPlayerName.indexOf(" ") != -1) {
      clientContext.showDialog(errorListener, 0, null, scriptController.getMessage("NAME_CONTAINS_WHITE_SPACE"));
      return;
    } else {
      try {
        // The remote check runs only for a name different from originalName and only while
        // connected, so keeping the loaded name never contacts the service.
        if (!originalName.equals(newPlayerName) && GameUtil.isConnectedToDatabase()) {
          boolean nameOk = KvsScorePost.getInstance().postPlayerId(newPlayerName);
          if (!nameOk) {
            clientContext.showDialog(errorListener, 0, null, scriptController.getMessage("NAME_ALREADY_EXISTS"));
            return;
          }
        }
      } catch (IOException e) {
        clientContext.showDialog(errorListener, 0, null, scriptController.getMessage("CONNECTION_CANNOT_BE_ESTABLISHED"));
        return;
      }
    }

    // For a new player this creates the player from a clone of the first entry, as applyPlayerSkin
    // describes, not from newPlayerSkin.
    applyPlayerSkin(newPlayerSkin.skin);
    player.setEntityName(newPlayerName);
    // Set the sex of the player.
    clientContext.getSystemInterface().setProperty(player, player, "sex", newPlayerSkin.path);

    // An empty current-player property means a new character, which is added to the client's
    // players; otherwise the chosen entry gets back the skin recorded by setBody.
    if (PropertiesManager.getStringProperty("client", "currentPlayer").equals("")) {
      // No player has been selected.  Add this player as the current
      // player.
      clientContext.addPlayer(player);
    } else {
      chosenEntry.skin = chosenSkin;
    }

    // Remember this username.
    PropertiesManager.getPropertiesManager().setProperty("client", "username", newPlayerName);

    clientContext.registerPlayer(player);

    leaveCharacterPanel();
  }


  /**
   * The action codes are handled as follows: 3 and 2 show and hide a button highlight, 0 activates
   * a button, 1 on the hot spot records a drag start, and 4 on the hot spot samples the drag.
   */
  public void processAction(int action, Object source) {
    super.processAction(action, source);

    if (source instanceof DmglButton) {
      DmglButton button = (DmglButton) source;
      if (action == 3) {
        showArrowHighlight((DmglButton) source);
      } else if (action == 2) {
        hideArrowHighlight((DmglButton) source);
      } else if (action == 0) {

        // Handle selected button action
        if (source == legendOkButton) {

          // Builds the sample path from the lowercased key, the pack number and the mapped voice
          // name; for key "Ab", pack 2 and voice "v" it gives "character/ab/pack02/v.mp3". The
          // choice is then saved with writeCharacterProperties.
          String select_voice = (String) selectedEntry.key;
          String keyLowercase = select_voice.toLowerCase();
          String soundFile = "cselect";
          String voiceName = voiceMapping.getVoice(soundFile, keyLowercase);    // match string value to key variable
          String configFile = "character/" + keyLowercase + "/pack0" + voicePack + "/" + voiceName + ".mp3";
          characterPanel.playSound(configFile, false, (byte) 1);

          KvsGameProperties.getInstance().writeCharacterProperties(keyLowercase, voicePack);

        } else if (source == modelUpButton) {
          // Changing model resets the voice pack to 1 and puts the model back at its initial
          // rotation with no spin.
          voicePack = 1;    // reset to character voice pack 1
          selectedEntry = nextSkinGroup();
          spinVelocity = 0;
          rotationAngle = initialRotation;
        } else if (source == modelDownButton) {
          voicePack = 1;
          selectedEntry = previousSkinGroup();
          spinVelocity = 0;
          rotationAngle = initialRotation;
        } else if (source == voiceUpButton) {
          // Wraps forward: pack 3 + 1 becomes 1.
          voicePack = voicePack + 1;
          if (voicePack > packCount) {
            voicePack = 1;
          }
          String select_voice = (String) selectedEntry.key;
          String keyLowercase = select_voice.toLowerCase();
          String soundFile = "cselect";
          String voiceName = voiceMapping.getVoice(soundFile, keyLowercase);    // match string value to key variable
          String configFile = "character/" + keyLowercase + "/pack0" + voicePack + "/" + voiceName + ".mp3";
          characterPanel.playSound(configFile, false, (byte) 1);
        } else if (source == voiceDownButton) {
          // Wraps backward: pack 1 - 1 becomes packCount, which is 3.
          voicePack = voicePack - 1;
          if (voicePack < 1) {
            voicePack = packCount;
          }
          String select_voice = (String) selectedEntry.key;
          String keyLowercase = select_voice.toLowerCase();
          String soundFile = "cselect";
          String voiceName = voiceMapping.getVoice(soundFile, keyLowercase);    // match string value to key variable
          String configFile = "character/" + keyLowercase + "/pack0" + voicePack + "/" + voiceName + ".mp3";

          characterPanel.playSound(configFile, false, (byte) 1);
        } else if (source == textureUpButton) {
          // Texture buttons cycle only within the current group, leaving skinGroupIndex unchanged.
          selectedEntry = nextSkinVariant();
        } else if (source == textureDownButton) {
          selectedEntry = previousSkinVariant();
        }
      } else if (action == 1) {
        if (source == rotationHotSpotButton) {
          DmglButton d = (DmglButton) source;
          // Records the time and x position as the baseline for the following drag samples.
          lastMouseTime = Utility.getTime();
          d.getMousePosition(mousePosition);
          lastMouseX = mousePosition[0];
        }
      } else if (action == 4) {
        if (source == rotationHotSpotButton) {
          DmglButton d = (DmglButton) source;
          dragElapsed = currentTime - lastDragTime;
          // dragElapsed uses currentTime as last set by repaint or drawCharacter, not a fresh
          // clock read. A sample 50 ms after the last one with a 40 px move gives 0.8, and 100 px
          // over 30 ms gives 3.33, which is clamped to 1.
          if (dragElapsed > dragThreshold) {
            lastDragTime = currentTime;
            d.getMousePosition(mousePosition);
            mouseDeltaX = mousePosition[0] - lastMouseX;
            spinVelocity = (float) mouseDeltaX / (float) dragElapsed;    // determines direction and speed

            if (spinVelocity > 1.0f) {
              spinVelocity = 1.0f;
            }
            if (spinVelocity < -1.0f) {
              spinVelocity = -1.0f;
            }
            lastMouseX = mousePosition[0];
          }
        }
      }
    } else if (source instanceof DmglText) {
      DmglText txt = (DmglText) source;
      // Action 4 on the name field shows its caret.
      if (action == 4) {
        nameInput.showCaret(true);
      }
    }
  }

  /**
   * Repeats repaint's time step and spin decay; since repaint has just reset lastMouseTime,
   * frameDelta here covers only the time between the two calls.
   */
  private void drawCharacter(AnimatedSkin character, Skin backupSkin, int[] characterPosition) {
    if (character == null) {
      return;
    }

    currentTime = Utility.getTime();
    frameDelta = currentTime - lastMouseTime;
    lastMouseTime = currentTime;

    if (spinVelocity != 0) {
      rotationAngle += 1.3f * spinVelocity * frameDelta;    // changes rotation by the given angle (degrees)
      if (spinVelocity > 0) {
        spinVelocity = spinVelocity - (frameDelta / 250.0f);
        if (spinVelocity < 0) {
          spinVelocity = 0;
        }
      } else {
        spinVelocity = spinVelocity + (frameDelta / 250.0f);
        if (spinVelocity > 0) {
          spinVelocity = 0;
        }
      }
    }

    // Vertices are computed for the current time before any transform is pushed.
    character.computeVertices(window, Utility.getTime(), true, false);

    // Two matrix levels are pushed: the outer one places the model, and the inner one holds tilt,
    // spin, scale and the companion's offsets. Both are popped at the end, restoring the caller's
    // matrix.
    window.pushMatrix();
    window.loadIdentity();
    window.translate(characterPosition[0], characterPosition[1], characterPosition[2]);

    window.pushMatrix();
    // A fixed 10 degree tilt about x, then the user spin about y, then uniform scale by 1.5.
    window.rotate(10.0f, 1.0f, 0.0f, 0.0f);
    window.rotate(rotationAngle, 0.0f, 1.0f, 0.0f);
    window.scale(modelScale, modelScale, modelScale);
    // Make sure model starts and turns based on the center of its bounding box
    window.translate(0.0f, character.getBoxHeight(), 0.0f);
    character.draw(window);

    // If there is a hand contact point, then line up backup skin where needed
    ContactPoint contactPoint = character.getContactPoint("c_hand");
    // The companion skin is drawn only when the character has a "c_hand" contact point and the
    // entry has a backupSkin.
    if (contactPoint != null && backupSkin != null) {
      contactPoint.computeLocalLocation(Utility.getTime(), character.getAnimationEngine(), true);

      // Moves to the character's hand at this animation time, rotating about y, x, then z.
      window.translate(contactPoint.localPos[0], contactPoint.localPos[1], contactPoint.localPos[2]);
      window.rotate(contactPoint.localRot[1], 0.0, 1.0, 0.0);
      window.rotate(contactPoint.localRot[0], 1.0, 0.0, 0.0);
      window.rotate(contactPoint.localRot[2], 0.0, 0.0, 1.0);

      ContactPoint backupContactPoint = backupSkin.getContactPoint("c_hand");
      if (backupContactPoint != null) {
        // Undoes the companion's own hand transform in reverse order (z, x, y, then translation,
        // all negated), so the companion's hand point ends up on the character's hand.
        window.rotate(-backupContactPoint.localRot[2], 0.0, 0.0, 1.0);
        window.rotate(-backupContactPoint.localRot[0], 1.0, 0.0, 0.0);
        window.rotate(-backupContactPoint.localRot[1], 0.0, 1.0, 0.0);
        window.translate(-backupContactPoint.localPos[0], -backupContactPoint.localPos[1], -backupContactPoint.localPos[2]);
      }
      backupSkin.draw(window);
    }

    window.popMatrix();
    window.popMatrix();
  }

  /**
   * Wraps forward over the groups: with four groups, index 3 becomes 0; the first variant is
   * always selected.
   */
  private SkinTextures nextSkinGroup() {
    ++skinGroupIndex;
    if (skinGroupIndex >= skinGroups.size()) {
      skinGroupIndex = 0;
    }

    // Select the first skin variant in the skin group.
    skinVariantIndex = 0;
    return findEntryById((String) ((List) skinGroups.get(skinGroupIndex)).get(skinVariantIndex));
  }


  /**
   * Wraps backward: index 0 becomes skinGroups.size() - 1, which is 3 with four groups.
   */
  private SkinTextures previousSkinGroup() {
    --skinGroupIndex;
    if (skinGroupIndex < 0) {
      skinGroupIndex = skinGroups.size() - 1;
    }

    // Select the first skin variant in the skin group.
    skinVariantIndex = 0;
    return findEntryById((String) ((List) skinGroups.get(skinGroupIndex)).get(skinVariantIndex));
  }


  /**
   * Group sizes differ, 3 or 4 depending on the optional skins, so the wrap uses the current
   * group's size.
   */
  private SkinTextures nextSkinVariant() {
    List skinGroup = (List) skinGroups.get(skinGroupIndex);
    ++skinVariantIndex;
    if (skinVariantIndex >= skinGroup.size()) {
      skinVariantIndex = 0;
    }

    return findEntryById((String) skinGroup.get(skinVariantIndex));
  }


  private SkinTextures previousSkinVariant() {
    List skinGroup = (List) skinGroups.get(skinGroupIndex);
    --skinVariantIndex;
    if (skinVariantIndex < 0) {
      skinVariantIndex = skinGroup.size() - 1;
    }

    return findEntryById((String) skinGroup.get(skinVariantIndex));
  }


  /**
   * Linear search returning the first entry with that name, or null when none matches.
   */
  private SkinTextures findEntryById(String id) {
    for (int i = 0; i < skinEntries.size(); ++i) {
      SkinTextures entry = (SkinTextures) skinEntries.get(i);
      if (entry.name.equals(id)) {
        return entry;
      }
    }
    return null;
  }


  /**
   * Stores the values read by leaveCharacterPanel; passing nulls turns the game-start exit off.
   */
  public void setLocale(String language, String region, boolean translateLanguage) {
    localeLanguage = language;
    localeRegion = region;
    localeEnabled = translateLanguage;
  }

  /**
   * The value passed in is used as the clock for the scroll cycle.
   */
  public void draw(long elapsedTime) {
    super.draw(elapsedTime);
    updateScrollAnimation(elapsedTime);
  }


  /**
   * Swaps the static arrow for the highlighted one on the button given; the scroll images
   * themselves are shown only by animateScroll.
   */
  private void showArrowHighlight(DmglButton callerButton) {
    if (callerButton == modelUpButton) {
      modelUpOverlay.setVisible(true);
      modelUpStaticImage.setVisible(false);    // Toggles static image off

    } else if (callerButton == modelDownButton) {
      modelDownOverlay.setVisible(true);
      modelDownStaticImage.setVisible(false);    // Toggles static image off
    } else if (callerButton == voiceUpButton) {
      voiceUpOverlay.setVisible(true);
      voiceUpStaticImage.setVisible(false);    // Toggles static image off
    } else if (callerButton == voiceDownButton) {
      voiceDownOverlay.setVisible(true);
      voiceDownStaticImage.setVisible(false);    // Toggles static image off
    } else if (callerButton == textureUpButton) {
      textureUpOverlay.setVisible(true);
      textureUpStaticImage.setVisible(false);    // Toggles static image off
    } else if (callerButton == textureDownButton) {
      textureDownOverlay.setVisible(true);
      textureDownStaticImage.setVisible(false);    // Toggles static image off
    }
  }

  /**
   * Also hides both scroll images for that button, undoing anything animateScroll made visible.
   */
  private void hideArrowHighlight(DmglButton callerButton) {
    if (callerButton == modelUpButton) {
      modelUpOverlay.setVisible(false);
      modelUpStaticImage.setVisible(true);    // Toggles static image on
      modelUpScrollImage.setVisible(false);
      modelUpImage.setVisible(false);
    } else if (callerButton == modelDownButton) {
      modelDownOverlay.setVisible(false);
      modelDownStaticImage.setVisible(true);    // Toggles static image on
      modelDownScrollImage.setVisible(false);
      modelDownImage.setVisible(false);
    } else if (callerButton == voiceUpButton) {
      voiceUpOverlay.setVisible(false);
      voiceUpStaticImage.setVisible(true);    // Toggles static image on
      voiceUpScrollImage.setVisible(false);
      voiceUpImage.setVisible(false);
    } else if (callerButton == voiceDownButton) {
      voiceDownOverlay.setVisible(false);
      voiceDownStaticImage.setVisible(true);    // Toggles static image on
      voiceDownScrollImage.setVisible(false);
      voiceDownImage.setVisible(false);
    } else if (callerButton == textureUpButton) {
      textureUpOverlay.setVisible(false);
      textureUpStaticImage.setVisible(true);    // Toggles static image on
      textureUpScrollImage.setVisible(false);
      textureUpImage.setVisible(false);
    } else if (callerButton == textureDownButton) {
      textureDownOverlay.setVisible(false);
      textureDownStaticImage.setVisible(true);    // Toggles static image on
      textureDownScrollImage.setVisible(false);
      textureDownImage.setVisible(false);
    }
  }

  //scrolling from the edge to the edge of the button
  private void updateScrollAnimation(long currentTime) {
    // cycleStart moves forward in whole 3000 ms steps, keeping the time inside a cycle between 0
    // and 3000. For a start of 1000 and a clock of 7500, it moves to 7000, giving 500 / 3000 =
    // about 0.17; exactly 3000 stays, so the fraction can reach 1.0.
    if (cycleStart == unsetTime) {
      cycleStart = currentTime;
    }
    while (currentTime - cycleStart > cycleDurationMs) {
      cycleStart = cycleStart + cycleDurationMs;
    }

    float scrollPercent = (float) (currentTime - cycleStart) / (float) cycleDurationMs;
    // Only the first button in this fixed order that is both focused and active is animated each
    // frame.
    if (modelUpButton.isFocused() && modelUpButton.isActive()) {
      animateScroll(BUTTON_MODEL_UP, scrollPercent);
    } else if (modelDownButton.isFocused() && modelDownButton.isActive()) {
      animateScroll(BUTTON_MODEL_DOWN, scrollPercent);
    } else if (textureUpButton.isFocused() && textureUpButton.isActive()) {
      animateScroll(BUTTON_TEXTURE_UP, scrollPercent);
    } else if (textureDownButton.isFocused() && textureDownButton.isActive()) {
      animateScroll(BUTTON_TEXTURE_DOWN, scrollPercent);
    } else if (voiceUpButton.isFocused() && voiceUpButton.isActive()) {
      animateScroll(BUTTON_VOICE_UP, scrollPercent);
    } else if (voiceDownButton.isFocused() && voiceDownButton.isActive()) {
      animateScroll(BUTTON_VOICE_DOWN, scrollPercent);
    }
  }


  /**
   * Splits one button width between the scroll image on the left and the page image on the right.
   * With scaledWidth 200 and fraction 0.25, the scroll image is 50 wide and the page image 150;
   * values other than the six button constants throw.
   */
  private void animateScroll(int button, float scrollPercent) {
    DmglImage scrollImg, pageImg;

    switch (button) {
      case BUTTON_MODEL_UP:
        scrollImg = modelUpScrollImage;
        pageImg = modelUpImage;
        break;
      case BUTTON_MODEL_DOWN:
        scrollImg = modelDownScrollImage;
        pageImg = modelDownImage;
        break;
      case BUTTON_TEXTURE_UP:
        scrollImg = textureUpScrollImage;
        pageImg = textureUpImage;
        break;
      case BUTTON_TEXTURE_DOWN:
        scrollImg = textureDownScrollImage;
        pageImg = textureDownImage;
        break;
      case BUTTON_VOICE_UP:
        scrollImg = voiceUpScrollImage;
        pageImg = voiceUpImage;
        break;
      case BUTTON_VOICE_DOWN:
        scrollImg = voiceDownScrollImage;
        pageImg = voiceDownImage;
        break;

      default:
        throw new IllegalStateException("Unknown button");
    }
    int totalWidth = scaledWidth;
    int height = scrollImg.getScaledHeight();

    // Part of the background to be visible, based on input progress
    int paintWidth = Math.round(totalWidth * scrollPercent);

    // Part of the background to be shrouded
    int maskWidth = totalWidth - paintWidth;

    // Visibility
    scrollImg.setVisible(true);
    pageImg.setVisible(true);

    // Reset colors
    scrollImg.setForeground(1.0f, 1.0f, 1.0f, 1.0f);
    scrollImg.setBackground(1.0f, 1.0f, 1.0f, 1.0f);
    pageImg.setForeground(1.0f, 1.0f, 1.0f, 1.0f);
    pageImg.setBackground(1.0f, 1.0f, 1.0f, 1.0f);

    // Widget sizing/location

    // Increases width of the input effect, growing
    float paintTexWidth = texCoordRight * scrollPercent;
    // Shifts reference coordinate, shrouding
    float maskTexWidth = texCoordRight - paintTexWidth;

    // one pixel of padding unless the render API reports support
    int offset = 0;
    // When the render API does not report support for api 1, the page image is one pixel shorter
    // and placed one pixel further left.
    if (!RenderApi.supportsApi(1)) {
      offset = 1;
    }

    scrollImg.setSize(paintWidth, height);
    pageImg.setSize(maskWidth, height - offset);

    // The location change must follow the size change
    pageImg.setLocation(scrollImg.getLocX() + paintWidth - offset, scrollImg.getLocY(), scrollImg.getLocZ());

    // Texture coords
    scrollImg.getTextureCoordinates(texCoords);
    scrollImg.setTextureCoordinates(texCoordLeft + maskTexWidth, texCoords[1], paintTexWidth, texCoords[3]);
    pageImg.getTextureCoordinates(texCoords);
    pageImg.setTextureCoordinates(texCoords[0], texCoords[1], maskTexWidth, texCoords[3]);
  }


  /**
   * Only widgets at alignment 0 are switched to alignment 1, then their unchanged location is set
   * again under the new alignment; widgets already aligned otherwise are left as they are.
   */
  private void centerAlignWidget(DmglWidget img) {
    if (img.getAlignment() == 0) {
      img.setAlignment((byte) 1);

      Point4 loc = img.getLocation();
      img.setLocation(loc.x, loc.y, loc.z);
    }
  }


  /**
   * Returns the player's name, or the default name if there is no player
   * or the player has no name.
   *
   * @return the player's name
   */

  private String getPlayerName() {
    // Only a null name falls back to the default message; an empty name is returned unchanged.
    String name = player == null ? null : player.getEntityName();
    if (name == null) {
      name = scriptController.getMessage(defaultUserNameKey);
    }
    return name;
  }
}
