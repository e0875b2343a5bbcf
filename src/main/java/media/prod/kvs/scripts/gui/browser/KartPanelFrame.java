/*
 * Drives the kart selection screen. When displayed, it loads the player's character and builds one
 * kart body whose skin ID is derived from the player's skin, then asks the skin manager to
 * initialize that skin asynchronously. skinInitListener fills in the body's skin, restores the
 * saved texture choice and, once every body skin has arrived, enables the buttons and sets ready,
 * which gates kart drawing in repaint. processAction routes button events to texture cycling, the
 * scroll-arrow overlays and mouse-drag spin; repaint turns the spin velocity into spinAngle and
 * lets it decay. The OK, back and main-menu actions all end in finishAndExit, which starts the
 * game or returns to the setup panel, then releases bodies and characters so the next display
 * reloads them.
 */
package media.prod.kvs.scripts.gui.browser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import media.prod.kvs.gui.TrailerPopup;
import media.prod.kvs.scripts.GameUtil;
import media.prod.kvs.scripts.generic.KvsGameProperties;

import muse.client.ClientController;
import muse.client.ClientMessage;
import muse.client.ClientScriptController;
import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.client.protocol.ProtocolCodes;
import muse.entity.PlayerMind;
import muse.entity.UIListener;
import muse.entity.UIListenerAdapter;
import muse.jni.utility.Utility;
import muse.math.PlaneShadowMatrix;
import muse.renderer.EffectRenderer;
import muse.texture.RenderApi;
import muse.util.DebugLog;
import muse.util.Point4;
import muse.util.ShortConstants;
import muse.util.StateListener;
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
import muse.util.dmgl.DmglWidget;

/*
 * KartSelection Screen
 */
public class KartPanelFrame extends NavigationMenuFrame implements StateListener {
	
	/**
	 * Message key looked up by currentName when the player has no entity name.
	 */
	private final String defaultUserNameKey = "DEFAULT_USER_NAME";
	/**
	 * Shown by handleStateTransition when the state-113 reply carries a failure code.
	 */
	private TrailerPopup trailerPopup = new TrailerPopup();
	
	/**
	 * Used by texture arrows
	 */
	public static final int BUTTON_TEXTURE_UP = 2;
	/**
	 * processAction treats these values as action IDs: 3 shows a scroll button's overlay and 2
	 * hides it. animateScroll uses the same IDs to pick the up or down widget pair and throws on
	 * any other value.
	 */
	public static final int BUTTON_TEXTURE_DOWN = 3;

	/**
	 * Used to pick the screen the "back" action returns to in a multiplayer game.
	 */
	private boolean hostMode = false;
	
	/**
	 * Is it a single player game or a multi player game?
	 */
	private boolean singlePlayer = false;

	/**
	 * Locale strings passed on when the game is started after the kart has been selected.
	 * When language or country is null, no game is started.
	 */
	private String localeVariant = null;
	private String localeLanguage = null;
	private String localeCountry = null;
	
	// Class variables

	private static final float defaultScale = 1.0f; 
	/**
	 * Minimum gap between accepted drag samples. Drag events arriving sooner are ignored, so the
	 * velocity is never a pixel delta divided by a tiny interval.
	 */
	private final int dragDelayMs = 25;

	// =========================================================================
	// Member variables
	//

	private PanelManager navigator;
	private SkinManager	       skinManager;		 // set in initialize()
	private ClientController clientContext;
	private EffectRenderer effectRenderer = EffectRenderer.getInstance();

	private static final long unsetTime   = -1;     // field cycleStart not yet set
	private static final long cycleDuration = 3000; // milliseconds for texture cycle
	/**
	 * updateButtonAnimation sets this on its first call and then advances it in whole
	 * cycleDuration steps.
	 */
	private long                 cycleStart       = unsetTime;

	
	// Texture animation coordinates
	private int                  textureWidth;    // width of the active texture cycle
	private float                textureUMin;     // min u coordinate of active texture cycle
	private float                textureUMax;     // max u coordinate of active texture cycle
	/**
	 * Scratch buffer filled by getTextureCoordinates and reused by initialize and animateScroll;
	 * its contents only mean something right after a fetch.
	 */
	private float[]              textureCoords    = new float[4];
	private DmglLabel nameLabel;		
	private DmglImage textureUpOverlay;
	private DmglImage textureDownOverlay;
	private DmglImage textureUpScroll;
	private DmglImage textureDownScroll;
	private DmglImage textureUpImage;
	private DmglImage textureDownImage;
	private DmglImage textureUpStatic;
	private DmglImage textureDownStatic;
	private DmglButton selectTextureUpButton;
	private DmglButton selectTextureDownButton;
	private DmglButton rotationHotSpot;
	private DmglLabel nameInput;
	private final int maxNameLength = 10;
	/**
	 * Holds Body objects. initializeBodySkins adds one kart body, and releaseBodies empties it
	 * again.
	 */
	private Vector bodies = new Vector();
	/**
	 * The body that is drawn and whose material the texture buttons change. skinInitListener later
	 * swaps its skin for the player's skin.
	 */
	private Body currentBody;
	private int bodyIndex = 0;
	private Body selectedBody;	
	private Skin pendingSkin;
	private PlayerMind player = null;
	private boolean characterReady = false;
	
	// Character Modeling
	private final int[] cameraOffset = {-70, -160, -375};
	private final float bodyScale = 1.5f;
	private final short frameRateLimit = 60;
	private final float cameraDistance = 15.0f;
	private final int   viewHeight  = 190;
	
	// Character Loading
	private static int          loadedSkinCount    = 0;
	/**
	 * Guards loadBodies so the kart skin is requested only once until releaseBodies clears it.
	 */
	private       boolean       bodiesLoaded;
	/**
	 * Set by skinInitListener when all body skins are loaded; until then repaint draws only the
	 * widgets.
	 */
	private       boolean       ready;
	
	private final float [] rotationAxis    = new float[] {0.0f, 1.0f, 0.0f, 0.0f};    // rotation vector for shadow
	private final float [] translation    = new float[] {-350.0f, 400.0f, 550.0f};   // translation vector for shadow

	/**
	 * Output array that initialize passes to PlaneShadowMatrix.shadowMatrix together with
	 * rotationAxis and translation.
	 */
	private float[] transform    = new float[16];
	
	/**
	 * true when character has been loaded
	 */
	private boolean characterLoaded = false;
	/**
	 * Chooses the branch in loadCharacters; releaseCharacters clears it so the next call reloads
	 * the players.
	 */
	private boolean charactersLoaded = false;
	
	/**
	 * stuff for rotation hotspot button
	 */
	private int mousePosition[] = new int[2];
	/**
	 * Shared by repaint, drawCharacter and processAction. A mouse press resets lastTime so the
	 * first spin step does not include idle time.
	 */
	private long currentTime, lastTime, elapsedTime;
	
	/**
	 * Drag input clamps this to the range -1 to 1. A positive value makes spinAngle grow.
	 */
	private float spinVelocity;
	private final int initialRotation = -30;
	/**
	 * Degrees about the Y axis used by drawCharacter; finishAndExit restores initialRotation.
	 */
	private int spinAngle = -30;	// initial kart orientation
	private long dragElapsed;
	private long lastDragTime;
	
	private List itemList = new ArrayList();
	
	private ClientScriptController controller;
	private KartPanel myPanel;
	
	/**
	 * initialize must run before displayed, because it resolves the widgets and the client context
	 * that the other methods use.
	 */
	KartPanelFrame(ClientScriptController controller, KartPanel panel) {
		super(controller);
		this.controller = controller;
		myPanel = panel;
	}
	
    public void initialize()
    {
        navigator = PanelManager.getInstance();
        WidgetLoader loader = new WidgetLoader();
        clientContext = navigator.getClientContext();
        skinManager    = clientContext.getSkinManager();
        
        // The layout must be loaded before the getWidget lookups below, which find widgets by the
        // names it defines.
        loader.loadFrame(this, "/scripts/gui/browser/KartSelection.xml");
		super.initialize();
        
        // The texture and rotation buttons start disabled; skinInitListener enables 0, 1 and
        // BUTTON_TEXTURE_DOWN once the kart skin is ready.
        setButtonActive(BUTTON_TEXTURE_UP, false);
        setButtonActive(1, false);
        setButtonActive(BUTTON_TEXTURE_DOWN, false);
        
        nameInput = (DmglLabel)	   getWidget("Name Input Text");
        textureUpOverlay = (DmglImage)   getWidget("over_textureUp");
        textureDownOverlay = (DmglImage)   getWidget("over_textureDown");
        textureUpScroll  = (DmglImage)  getWidget("imgTextureUpScroll");
        textureDownScroll= (DmglImage)   getWidget("imgTextureDownScroll");
        textureUpImage   = (DmglImage)  getWidget("imgTextureUp");
        textureDownImage = (DmglImage)  getWidget("imgTextureDown");
        textureUpStatic  = (DmglImage)  getWidget("imgTextureUpStatic");
        textureDownStatic= (DmglImage)   getWidget("imgTextureDownStatic");
        // The scroll and overlay images stay hidden until a scroll button gains focus or is
        // pressed.
        textureUpOverlay.setVisible(false);
        textureDownOverlay.setVisible(false);
        textureUpScroll.setVisible(false);
        textureDownScroll.setVisible(false);
        textureUpImage .setVisible(false);
        textureDownImage.setVisible(false);
        selectTextureUpButton  = (DmglButton) getWidget("SelectTextureUp_BLANK");
        selectTextureDownButton= (DmglButton) getWidget("SelectTextureDown_BLANK");
        rotationHotSpot = (DmglButton) getWidget("Edit Character Rotation Hot Spot Button");
        
        nameLabel = (DmglLabel) getWidget("lblName");
        // The label's layout text is a message key and is replaced by the localized text.
        nameLabel.setText(controller.getMessage(nameLabel.getText()));
        
        PlaneShadowMatrix.shadowMatrix(rotationAxis, translation, transform);

        characterReady = false;
        
        centerAlign(textureUpScroll);
    	centerAlign(textureDownScroll);
    	centerAlign(textureUpImage);
    	centerAlign(textureDownImage);

		// cache data to control texture cycle
		textureWidth = textureUpScroll.getScaledWidth();
		textureUpScroll.getTextureCoordinates(textureCoords);
		// The full u range of the up-arrow texture, which animateScroll uses as the baseline when
		// it splits the texture.
		textureUMin = textureCoords[0];
		textureUMax = textureCoords[2];
		
		trailerPopup.initialize(new WidgetLoader());
    }
    
	/**
	 * On the first call it loads the players and, if there are any, initializes their skins
	 * through skinReadyListener; with no players it marks the character loaded at once. Later
	 * calls, made without releaseCharacters in between, reapply the current player's skin instead.
	 */
	public void loadCharacters() {
		if(!charactersLoaded) {

			// create and load character
			clientContext.loadPlayers();
			if (!clientContext.getPlayers().isEmpty())
				clientContext.initializeSkins(skinReadyListener);
			else	characterLoaded = true;
			
			// Replaces the player that displayed fetched from getPlayerMind.
			player = clientContext.loadCurrentPlayer();
			charactersLoaded = true;
		}
		else
		{
			Skin currentSkin = player.getSkin();
			//If skinID has no prefix then add PREFIX i.e. cpcXXXXXX.
			if(!currentSkin.getID().startsWith("cpc"))
				currentSkin.setID("cpc" + currentSkin.getID());
			clientContext.applySkin(player, currentSkin);
			clientContext.initializeSkin(player, null);
			currentSkin.getAnimationEngine().setCurrentSequence("IDLE1", false, 0);
	    	currentSkin.getAnimationEngine().enableAutoIdle(true);
		}
	}
	
	/**
	 * Empties the client's player list and clears both flags, so the next loadCharacters takes the
	 * first-load branch.
	 */
	public void releaseCharacters() {
		clientContext.getPlayers().removeAllElements();
		charactersLoaded = false;
		characterLoaded = false;
	}
	
	/**
	 * player is cleared first, so nothing drawn afterwards uses the old character. If both locale
	 * fields are set, the game starts and the locale is cleared so a later exit does not start it
	 * again. Otherwise this panel closes and the setup panel is shown. Bodies and characters are
	 * released in either case.
	 */
	private void finishAndExit() {
        player = null;
        characterReady = false;
        spinVelocity = 0.0f;
        spinAngle = initialRotation;
        if (localeLanguage != null && localeCountry != null) {
        	GameUtil.startGame(localeLanguage, localeCountry, singlePlayer, localeVariant, hostMode);
        	// reset the game start parameters
			setLocale(null, null, true, false, null);
        } else {
        	navigator.closePanel(this);
			navigator.showPanel("setup panel");
        }
		releaseBodies();
		releaseCharacters();
	}
	
	/**
	 * Needs a player with a skin, which displayed guarantees. The loop leaves currentBody at the
	 * last body in the list (only one is added) and resets bodyIndex to 0.
	 */
	public void loadBodies()
    {
		// only load it once
		if (!bodiesLoaded)
		{
			// create and load body skins
			String kartSkin = GameUtil.getKartSkin(player.getSkin().getID());
			DebugLog.debugPrint("kart skin=" + kartSkin);
			initializeBodySkins(kartSkin);
			for(int i = 0; i < bodies.size(); i++) {
				currentBody = (Body) bodies.get(i);
				bodyIndex = 0;
			}
			// Fills the name field with the player's name, or with the localized default.
			nameInput.setText(currentName());
			bodiesLoaded = true;
		}
    }
	
	/**
	 * Releases each body's skin by its skinID and resets bodiesLoaded, ready and the static
	 * loadedSkinCount. The ratio in skinInitListener then counts from zero on the next load.
	 */
	private void releaseBodies() {
		for(int i = 0; i < bodies.size(); i++) {
			Body body = (Body) bodies.get(i);
			skinManager.releaseSkin(body.skinID);
		}
		bodies.removeAllElements();
		bodiesLoaded = false;
		ready = false;
		loadedSkinCount = 0;
	}
	
	private void applySkin(Skin skin) {
		clientContext.applySkin(player, skin);
	}

	/**
	 * Adds a single body with a fixed sex and name, then requests initialization for every listed
	 * body and for any non-empty item skin. Each request reports back through skinInitListener.
	 */
	private void initializeBodySkins(String bodyID) {
		// Create the kart body
		Body body = new Body();
		body.skinID = bodyID;
		body.sex = "MALE";
		body.name = "jowblow";
		bodies.add(body);
		// Initialize each body skin
		Enumeration elements = bodies.elements();
		while(elements.hasMoreElements()) {
			body = (Body) elements.nextElement();
			DebugLog.debugPrint("initialize skin " + body.skinID);
			skinManager.initializeSkin(skinInitListener, null, body.skinID, null, true);
			if(body.itemSkinID != null && body.itemSkinID.length() > 0)
				skinManager.initializeSkin(skinInitListener, null, body.itemSkinID, null, true);
		}
	}
	
	/**
	 * Returns the single character just before the last '.' as a digit, or -1 when it is not one.
	 * Example: "kart3.png" gives 3, and "kartA.png" gives -1.
	 */
	private int parseIndexBeforeExtension(String matName) {
		int extIndex = matName.lastIndexOf(".");
		int index = extIndex - 1;
		String str = matName.substring(index, index + 1);
		int num = -1;
		try {
			num = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			
		}
		return num;
	}
	
	/**
	 * Screen object is naturally displayed
	 */
	@Override
    public void displayed() { 
		
		// The screen cannot be shown without a current player.
		player = clientContext.getPlayerMind();
		if (player == null) {
			throw new IllegalStateException("Character shouldn't be null at this point");
		}
		// Subscribes this frame as a state listener so handleStateTransition receives state 113;
		// hidden removes the subscription.
		PanelManager.server.getScores().registerListener(this, ProtocolCodes.codeBox113, ShortConstants.ONE_BOXED);
		loadCharacters();
		loadBodies();
		
		// set up renderer
		controller.setEngineKey((short)60);
		controller.setMasterVolume(15.0f);
		controller.setRenderQuality(190);
		controller.resetEngine();
		
        // All four buttons are disabled again on each display until skinInitListener reports the
        // kart skin ready.
        setButtonActive(BUTTON_TEXTURE_DOWN, false);
        setButtonActive(BUTTON_TEXTURE_UP, false);
        setButtonActive(0, false);
        setButtonActive(1, false);
    }
	
	/**
	 * Screen object is hidden
	 */
	@Override
    public void hidden() 
    { 
		PanelManager.server.getScores().removeListener(this);
    }
	
    @Override
    public void repaint()
    { 
        	// The widgets are drawn on every frame; the kart is skipped until ready.
        	draw();
        	
        	if(!ready)
        		return;
    	
			currentTime = Utility.getTime();
			elapsedTime = currentTime - lastTime;
			lastTime = currentTime;
			
			if(spinVelocity != 0.0f) {
				// The angle grows by 1.3 times velocity times elapsed milliseconds, and the
				// velocity decays toward zero by elapsed/250 each frame. Example: velocity 1.0
				// over 20 ms adds 26 degrees and leaves 0.92. A full-speed spin stops after about
				// 250 ms.
				spinAngle = (int)(spinAngle + 1.3f * spinVelocity * elapsedTime);
				if(spinVelocity > 0.0f) {
					spinVelocity -= elapsedTime / 250.0f;
					if(spinVelocity < 0.0f)
						spinVelocity = 0.0f;
				} else {
					spinVelocity += elapsedTime / 250.0f;
					if(spinVelocity > 0.0f)
						spinVelocity = 0.0f;
				}
			}

			// Overlay mode is ended around the 3D kart drawing and resumed afterwards for the
			// widgets.
			super.endOverlay();
			if(player != null && currentBody != null) {
				AnimatedSkin currentSkin = (AnimatedSkin) currentBody.skin;
				currentSkin.getAnimationEngine().update(Utility.getTime());
				drawCharacter(currentSkin, currentBody.itemSkin, cameraOffset);
			}
			super.beginOverlay();
    }
    
    /**
     * Key presses are ignored on this screen.
     */
	@Override
	public void processKey(int keycode)
	{
		
	}
	
	
    /**
     * Navigates to the main menu.
     */
    @Override
	public void doMainMenuAction()
	{
    	// Clearing the locale makes finishAndExit show the setup panel instead of starting a game;
    	// that panel is then hidden in favour of the main menu.
    	setLocale(null, null, true, false, null);
    	finishAndExit();
    	navigator.hidePanel("setup panel");
    	navigator.showPanel("main menu");
	}
	
    /**
     * Navigates back to the previous screen, which depends on the game mode.
     */
	@Override
	public void doBackAction()
	{
		// The previous screen is chosen before setLocale resets singlePlayer and hostMode. A
		// single-player game returns to the single-player screen, a hosted multiplayer game to the
		// host screen, and any other game to the join screen.
		String previousScreen = "kartdart singleplayer";
		if (!singlePlayer) {
			if (hostMode)
				previousScreen = "kartdart multiplayer host";
			else
				previousScreen = "multiplayer join";
		}
    	setLocale(null, null, true, false, null);
    	finishAndExit();
    	navigator.hidePanel("setup panel");
    	navigator.showPanel(previousScreen);
	}
	
	/**
	 * OK button handler 
	 */
	@Override
	public void doOkAction() {
		// Everything is copied to the player before finishAndExit, because that call clears
		// player. The locale is not cleared here, so a pending game start goes ahead.
		Body body = currentBody;
		applySkin(body.skin);
		// apply name
		player.setEntityName(nameInput.getText());
		// apply sex
		clientContext.getSystemInterface().setProperty(player, player, "sex", body.sex);
		clientContext.registerPlayer(player);
		// Stores the chosen look so skinInitListener can restore it the next time the kart loads.
		KvsGameProperties.getInstance().writeKartTexture(currentBody.getLookNumber());
		finishAndExit();
		setButtonActive(BUTTON_TEXTURE_DOWN, false);
		setButtonActive(BUTTON_TEXTURE_UP, false);
		setButtonActive(0, false);
		setButtonActive(1, false);
	}
	
	@Override
	public void processAction(int id, Object source)
	{
		// The superclass handles the action first, and then this frame adds its own handling for
		// its buttons.
		super.processAction(id,source);
		if(source instanceof DmglButton) {
			DmglButton b = (DmglButton)source;
			if(id == BUTTON_TEXTURE_DOWN) {
				showTextureOverlay((DmglButton)source);
			} else if(id == BUTTON_TEXTURE_UP) {
				hideTextureOverlay((DmglButton)source);
			} else if(id == 0) {
				if(source == selectTextureUpButton) {
					nextMaterial();
				} else if(source == selectTextureDownButton) {
					previousMaterial();
				}
			} else if(id == 1) {
				// A press on the hotspot records the start time and mouse x as the origin for the
				// drag.
				if(source == rotationHotSpot) {
					lastTime = Utility.getTime();
					b.getMousePosition(mousePosition);
					lastMouseX = mousePosition[0];
				}
			} else if(id == 4) {
				// Drag samples are taken at most every dragDelayMs, using currentTime from the
				// last repaint. Example: 10 pixels over 50 ms gives a velocity of 0.2, and 80
				// pixels over 40 ms is clamped to 1.0.
				if(source == rotationHotSpot) {
					dragElapsed = currentTime - lastDragTime;
					if(dragElapsed > dragDelayMs) {
						lastDragTime = currentTime;
						b.getMousePosition(mousePosition);
						dragDeltaX = mousePosition[0] - lastMouseX;
						spinVelocity = dragDeltaX / (float)dragElapsed;
						if(spinVelocity > 1.0f) spinVelocity = 1.0f;
						if(spinVelocity < -1.0f) spinVelocity = -1.0f;
						lastMouseX = mousePosition[0];
					}
				}
			}
		}		
	}
	
	/**
	 * Uses nested matrices: the outer one places the model at the camera offset, and the inner one
	 * tilts it, turns it by spinAngle, scales it and lifts it by the skin's box height. The body
	 * is then drawn, and any item is attached at the hand.
	 */
	private void drawCharacter(final AnimatedSkin currentSkin, final Skin currentItem, final int[] offset) {
	
		if (currentSkin == null)
			return;
		
    	// repaint has just updated lastTime, so the elapsed time seen here is only the time
    	// between the two calls.
    	currentTime = Utility.getTime();
		elapsedTime = currentTime - lastTime;
		lastTime = currentTime;
		
		if(spinVelocity != 0.0f) {
			spinAngle = (int)(spinAngle + 1.3f * spinVelocity * elapsedTime);
			if(spinVelocity > 0.0f) {
				spinVelocity -= elapsedTime / 250.0f;
				if(spinVelocity < -1.0f)
					spinVelocity = -1.0f;
			} else {
				spinVelocity += elapsedTime / 250.0f;
				if(spinVelocity > 1.0f)
					spinVelocity = 1.0f;
			}
		}

		// Compute character item vertices
		
		currentSkin.computeVertices(window, Utility.getTime(), true, false);
		
		// Push character modelview
		window.pushMatrix();
		
		window.loadIdentity();
		window.translate(offset[0], offset[1], offset[2]);
		//=================
		// Character Drawing
		//=================
		// Push character body and body items
		window.pushMatrix();
		{
			this.window.rotate (10.0f, 1.0f, 0.0f, 0.0f);     //-- Tilt about the X axis
			this.window.rotate (this.spinAngle, 0.0f, 1.0f, 0.0f); //-- User controlled orientation (Y) - Heading about axis Y
			this.window.scale     (bodyScale,bodyScale,bodyScale);
			this.window.translate (0.0f, currentSkin.getBoxHeight(), 0.0f);  // Shift to offset character body box

		}
		currentSkin.draw(this.window);
		// To attach an item, the body's hand transform is applied first, then the item's own hand
		// transform is undone in reverse order with negated values, so the item's grip point lands
		// on the body's hand.
		ContactPoint cp = currentSkin.getContactPoint("c_hand");
		if(cp != null && currentItem != null) {
			cp.computeLocalLocation(Utility.getTime(), currentSkin.getAnimationEngine(), true);
			this.window.translate(cp.localPos[0], cp.localPos[1], cp.localPos[2]);
			this.window.rotate(cp.localRot[1], 0.0, 1.0, 0.0);
			this.window.rotate(cp.localRot[0], 1.0, 0.0, 0.0);
			this.window.rotate(cp.localRot[2], 0.0, 0.0, 1.0);
			ContactPoint itemCP = currentItem.getContactPoint("c_hand");
			if(itemCP != null) {
				this.window.rotate(-itemCP.localRot[2], 0.0, 0.0, 1.0);
				this.window.rotate(-itemCP.localRot[0], 1.0, 0.0, 0.0);
				this.window.rotate(-itemCP.localRot[1], 0.0, 1.0, 0.0);
				this.window.translate(-itemCP.localPos[0], -itemCP.localPos[1], -itemCP.localPos[2]);
			}
			currentItem.draw(this.window);
		}
		
		// Pop character body items
		//
		this.window.popMatrix();
    	
		// Pop character modelview
		this.window.popMatrix();

	}
	
	/**
	 * Steps the body's material and rebinds the skin's textures so the change appears on the next
	 * frame.
	 */
	private void nextMaterial()
	{
		currentBody.getNextMaterial();
		currentBody.skin.bind(window, textureManager, true);
	}

	private void previousMaterial()
	{
		currentBody.getPreviousMaterial();
		currentBody.skin.bind(window, textureManager, true);
	}

	/**
	 * Linear search that returns the first body with a matching name, or null.
	 */
	private Body findBodyByName(String name) {
		Body foundBody = null;
		for(int i = 0; i < bodies.size(); i++) {
			Body body = (Body) bodies.get(i);
			if(body.getName().equals(name)) {
				foundBody = body;
				break;
			}
		}
		return foundBody;
	}
	
	/**
	 * Sets the values used to start the game after the kart is selected.
	 * Passing <code>null</code> for language or country means no game is started.
	 */
	public void setLocale(String theLanguage, String theCountry, boolean isSinglePlayer, boolean isHostMode, String theVariant) {
		// These values are read by finishAndExit and doBackAction.
		localeLanguage = theLanguage;
		localeCountry = theCountry;
		hostMode = isHostMode;
		singlePlayer = isSinglePlayer;
		localeVariant = theVariant;
	}
	
	public void draw(long currentTime) 
	{
		super.draw(currentTime);
		// The scroll-arrow animation advances on every frame draw.
		updateButtonAnimation(currentTime);
	}
	
	/**
	 * Swaps the static arrow image for its overlay on the matching button; any other source is
	 * ignored.
	 */
	private void showTextureOverlay(DmglButton source) {
		if(source == selectTextureUpButton)
		{
			textureUpOverlay.setVisible(true);
			textureUpStatic.setVisible(false);
		} else if(source == selectTextureDownButton)
		{
			textureDownOverlay.setVisible(true);
			textureDownStatic.setVisible(false);
		}
	}
	/**
	 * Also hides the scroll and image pieces that animateScroll made visible.
	 */
	private void hideTextureOverlay(DmglButton source) {
		if(source == selectTextureUpButton)
		{
			textureUpOverlay.setVisible(false);
			textureUpStatic.setVisible(true);
			
			textureUpScroll.setVisible(false);
			textureUpImage.setVisible(false);
		} else if(source == selectTextureDownButton)
		{
			textureDownOverlay.setVisible(false);
			textureDownStatic.setVisible(true);
			
			textureDownScroll.setVisible(false);
			textureDownImage.setVisible(false);
		}
	}

	/**
	 * Update texture animation
	 */
	private void updateButtonAnimation(long currentTime)
	{
		// The while loop moves cycleStart forward in whole cycles. Example: start 1000 and now
		// 7500 moves it to 4000 and then 7000, giving a ratio of 500/3000, about 0.17. The strict
		// comparison lets the ratio reach exactly 1.0.
		if (cycleStart == unsetTime)
			cycleStart = currentTime;
		// update cycleStart mod cycleDuration to simulate a repeating timer
		while (currentTime - cycleStart > cycleDuration)
			cycleStart += cycleDuration;
		float ratio = (float)(currentTime - cycleStart) / cycleDuration;
		// Only a button that is both focused and active animates, and the up button takes
		// priority.
		if (selectTextureUpButton.isFocused() && selectTextureUpButton.isActive())
			animateScroll(BUTTON_TEXTURE_UP, ratio);
		else if (selectTextureDownButton.isFocused() && selectTextureDownButton.isActive())
			animateScroll(BUTTON_TEXTURE_DOWN, ratio);		
	}

	/**
	 * Update up or down scroll given integral animation ratio and given frame id
	 * @param buttonType Button ID for up scrolling animation
	 * @param ratio A fraction from 0 to 1
	 */
	private void animateScroll(int buttonType, float ratio)
	{
		int u;
		DmglImage scroll, image;
		switch (buttonType)
		{
			case BUTTON_TEXTURE_UP:
				scroll = textureUpScroll;
				image  = textureUpImage;
				break;
			case BUTTON_TEXTURE_DOWN:
				scroll = textureDownScroll;
				image  = textureDownImage;
				break;
			default:
				throw new IllegalStateException("Unknown button");
		}
		int w  = textureWidth;
		int h   = scroll.getScaledHeight();
		// The arrow is split at ratio: the scroll piece gets round(w*ratio) pixels and the image
		// piece the rest, placed just after it. Example: w = 100 and ratio 0.25 give 25 and 75,
		// with the image at the scroll's x plus 25.
		int w1 = Math.round(w * ratio);
		int w2 = w - w1;
		scroll.setVisible(true);
		image.setVisible(true);
		scroll.setForeground(1.0f, 1.0f, 1.0f, 1.0f);
		scroll.setBackground(1.0f, 1.0f, 1.0f, 1.0f);
		image.setForeground(1.0f, 1.0f, 1.0f, 1.0f);
		image.setBackground(1.0f, 1.0f, 1.0f, 1.0f);
		// The u range is split in the same proportion as the widths: v1 is the share for the
		// scroll piece and v2 the remainder.
		float v1 = textureUMax * ratio;
		float v2 = textureUMax - v1;
		// u is a one-pixel adjustment to the image's height and x position, applied only when
		// RenderApi.supportsApi(1) is false.
		if (RenderApi.supportsApi(1)) {
			u = 0;
		} else {
			u = 1;
		}
		scroll.setSize(w1, h);
		image.setSize(w2, h - u);
		image.setLocation(scroll.getLocX() + w1 - u, scroll.getLocY(), scroll.getLocZ());
		scroll.getTextureCoordinates(textureCoords);
		scroll.setTextureCoordinates(textureUMin + v2, textureCoords[1], v1, textureCoords[3]);
		image.getTextureCoordinates(textureCoords);
		image.setTextureCoordinates(textureCoords[0], textureCoords[1], v2, textureCoords[3]);
    }
	
	private void centerAlign(DmglWidget widget) {
		// Only widgets with alignment 0 are changed to 1; widgets with any other alignment are
		// left untouched.
		if (widget.getAlignment() == 0) {
			widget.setAlignment((byte) 1);
			Point4 location = widget.getLocation();
			widget.setLocation(location.x, location.y, location.z);
		}
	}

	private String currentName() {
		// Falls back to the localized default when there is no player or the player has no name.
		String name = player == null ? null : player.getEntityName();
		if (name == null)
			name = controller.getMessage(defaultUserNameKey);
		return name;
	}
	
	public void handleStateTransition( Short previous, Short next, Object data )
    {
    	// Only state 113 is handled. The listener is removed on the first report, so each
    	// registration reacts once.
    	switch ( previous.shortValue() )
    	{
    		case 113:
    			// remove listener
    			PanelManager.server.getScores().removeListener(this);
    			// check whether data is a failure message
    			ClientMessage message = (ClientMessage)data;
    			// A null message or code 0 counts as success and needs no action. Any other code
    			// returns to the previous screen and shows the server-down popup, whose reply is
    			// ignored.
    			if (message == null || message.getCode() == 0)
    				break;
    			// it's a failure message so go back
    			doBackAction();
    			// create a popup
        		UIListener blankListener = new UIListener()
        		{
        			public void replyString(int s, boolean ok, String newName){}
        			public void replyYesNo(int s, boolean yes){}
        			public void replyOk(int s){}
        		};
    			trailerPopup.setPopup(blankListener, 0, false, "POPUP_SERVER_DOWN", null, 2, false, false, 0);
    			break;
    		default:
    	}
    }
	
    public String listenerName()
    {
        // Uses the class name, '@' and the hex hash code, the same form as Object's default
        // toString.
        return getClass().getName() + '@' + Integer.toHexString( hashCode() );
    }
	/**************
	 * Variables for the rotation drag
	 */
	
	private int dragDeltaX;
	/**
	 * Mouse x at the last accepted drag sample; it is set on press and on each accepted drag
	 * event.
	 */
	private int lastMouseX;
	
	
	
	/*************************
	 * UIListeners
	 */
	
	
	private UIListener resetNameListener = new UIListenerAdapter() {
		// Clears the name field when the OK reply arrives.
		public void replyOk(int s) {
			nameInput.setText("");
		}
	};
	
	private UIListener noOpListener = new UIListenerAdapter() {
		public void replyOk(int s) {
			// nop
		}
	};
	
	private UIListener selectionListener = new UIListenerAdapter() {
		// The reply string is ignored; the reply only moves from the character panel to the menu.
		public void replyString(int s, boolean ok, String newName) {
			navigator.hidePanel("character panel");
			navigator.showPanel("menu");
		}
	};
	
	private UIListener closeListener = new UIListenerAdapter() {
		public void replyOk(int state) {
			// nop
		}
	};
	
	/**************
	 * SkinManagerListeners to handle initialization of character skins
	 */
	
	private SkinManagerListener skinInitListener = new SkinManagerListener() {

		// Finds the body whose skinID matches, stores the skin and counts it in the static
		// loadedSkinCount. It then loads the body's materials, restores the saved look number onto
		// currentBody, and steps forward and back so the textures are rebound. Finally it gives
		// the skin a new idle animation engine.
		public void skinInitialized(Skin skin, Skinable skinable) {

			DebugLog.debugPrint("finished initializing skin " + skin.getID());
			
			Body body = null;
			for(int i = 0; i < bodies.size(); i++) {
				body = (Body) bodies.get(i);
				DebugLog.debugPrint("compare body " + body.skinID + " with " + skin.getID());
				if(body.skinID.equals(skin.getID())) {
					body.skin = skin;
					loadedSkinCount++;
					break;
				}
			}
			body.loadMaterials();
			currentBody.setLookNumber(KvsGameProperties.getInstance().getKartTexture());
			nextMaterial();
			previousMaterial();
			AnimationEngine engine = new AnimationEngine();
			body.skin.setAnimationEngine(engine);
			engine.setSkin(body.skin);
			engine.setAnimation("IDLE1", false, 0);
			engine.enableAutoIdle(true);
			
			// With one body, the first callback gives 1/1 = 1.0. That enables the buttons, sets
			// ready and applies the kart skin to the player.
			float ratio = (float) loadedSkinCount / (float) bodies.size();
			DebugLog.debugPrint("ratio = " + ratio);
			if(ratio == 1.0f) {
				setButtonActive(0, true);
				setButtonActive(1, true);
				setButtonActive(BUTTON_TEXTURE_DOWN, true);
				ready = true;
				player = clientContext.getPlayerMind();
				clientContext.applySkin(player, body.skin);
			}
			// currentBody then takes the player's skin and shares the player's animation engine,
			// which is set to idle.
			if(player != null && currentBody != null) {
				AnimationEngine animationEngine = player.getSkin().getAnimationEngine();
				currentBody.skin = player.getSkin();
				currentBody.skin.setAnimationEngine(animationEngine);
				animationEngine.setSkin(currentBody.skin);
				animationEngine.setAnimation("IDLE1", false, 0);
				animationEngine.enableAutoIdle(true);
			}
		}
	};
	
	private SkinManagerListener skinReadyListener = new SkinManagerListener() {
		
		public void skinInitialized(Skin skin, Skinable skinable) {
			
    		// Starts the idle animation on the player's skin and marks the character as loaded.
    		skin.getAnimationEngine().setCurrentSequence("IDLE1", false, 0);
        	skin.getAnimationEngine().enableAutoIdle(true);
        	characterLoaded = true;
			
		}
	};
}
