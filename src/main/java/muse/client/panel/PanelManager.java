package muse.client.panel;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import muse.client.ClientCallbacks;
import muse.client.ClientController;
import muse.client.FrameListener;
import muse.client.LoginFinalListener;
import muse.client.MessageCodes;
import muse.client.MuseClientServer;
import muse.client.protocol.ProtocolCodes;
import muse.entity.Entity;
import muse.entity.LocaleBody;
import muse.entity.PlayerMind;
import muse.entity.SystemInterface;
import muse.entity.UIListener;
import muse.entity.WeaponBody;
import muse.entity.ZoomInterface;
import muse.jni.dmgl.DmglKeys;
import muse.jni.dmgl.DmglWindow;
import muse.renderer.Renderer2;
import muse.renderer.Renderer3;
import muse.renderer.StateTable;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.PauseController;
import muse.util.PropertiesManager;
import muse.util.ShortConstants;
import muse.util.StateListener;
import muse.util.StateMachine;
import muse.util.TimeKeeper;
import muse.util.dmgl.DmglFrame;

/**
 * PanelManager: manages the client panels, their key input and the zoom of
 * the player view.
 */
public class PanelManager implements Renderer2, DmglKeys, MessageCodes,
        StateListener, ClientCallbacks, ZoomInterface 
{
    private boolean chatDisabled = false;
    private BasketAccess ecommManager;
    private LocaleBody locale;
    private SystemInterface systemInterface;

    private static PanelManager instance = null;
    public static MuseClientServer server;
    public static Renderer3 renderer;
    private ClientController clientContext;
    private DmglWindow window;

    // In-game and other panels
    public static GameHud guiPanel; // the panel with the chat
    private static PurchaseBasketFrame purchaseBasketPanel;
    private static ProductInfoFrame productInfoPanel;
    private static CardPanel cardPanel;
    private static GazettePanel gazettePanel;
    private static DatapadPanel datapadPanel;
    private static InGamePanel inGamePanel;
    private static PopupDialog popupPanel;
    private WidgetLoader widgetLoader;
    private static Hashtable panelsByName = new Hashtable(50);
    private static Vector openPanels = new Vector(); // open panels piled from
                                                     // last opened panel to
                                                     // others
    private static DmglFrame activePanel = null;
    private static DmglFrame previousPanel = null;

    private PlayerMind player = null;

    private int viewMode = 2;

    private short[] zoomLevels;
    private int zoomIndex = 0;
    private boolean zoomAscending = true;
    private boolean zoomEnabled = false;
    private int zoomLastIndex = -1;
    private boolean zoomPending = false;
    private short zoomTarget;
    private final float zoomSpeed = 7.0f; // elapsed time per field-of-view unit
    private long zoomStartTime;

    private boolean hasPendingMessage = false;
    private String pendingMessage;

    private boolean wasSuspended = false;

    private boolean mouseLocked = false; // mouse pointer locked to the 3D view

    private boolean stateResumable = true;

    private boolean soundWasOn;
    public static final int MODE_WORLD = 0;
    public static final int MODE_PANEL = 1;

    private String keyboardMapPath;

    private int pendingCount = 0;

    private StateTable keyBindings;

    private final String configSection = "client";
    private StateMachine stateMachine;

    private int panelSoundId = -1;
    private boolean escapeEnabled = true;
    private Vector loginListeners = new Vector();
    private Vector frameListeners = new Vector();

    public PanelManager(MuseClientServer server, ClientController clientContext)
    {
        // Only the first construction initializes anything. Later instances keep null fields, and
        // getInstance still returns the first one.
        if (instance == null)
        {
            // Initialize the panel manager. The initialization is done in two
            // steps: the panels are created once the renderer is available.

            instance = this;
            PanelManager.server = server;
            this.clientContext = clientContext;

            // Register the required transitions.
            stateMachine = server.getScores();
            stateMachine.registerListener(this,
                    ProtocolCodes.codeBox86,
                    ShortConstants.ONE_BOXED);
            stateMachine.registerListener(this,
                    ProtocolCodes.codeBox88,
                    ProtocolCodes.codeBox87);
            stateMachine.registerListener(this,
                    ProtocolCodes.codeBox89,
                    ShortConstants.ONE_BOXED);
            stateMachine.registerListener(this,
                    ProtocolCodes.codeBox65,
                    ShortConstants.ONE_BOXED);
            stateMachine.registerListener(this,
                    ProtocolCodes.codeBox117,
                    ProtocolCodes.codeBox116);
            stateMachine.registerListener(this,
                    ProtocolCodes.codeBox97,
                    ProtocolCodes.codeBox89);

            // The keyboard map is looked for in the user data directory, then in the media gui
            // directory, then in the library folder. That folder is lib/, except on macOS, where
            // the libraryFolder system property names it.
            keyboardMapPath = PanelManager.server.getUserDataDir()
                    + "keyboardMap.txt";
            if (!new File(keyboardMapPath).exists())
            {
                keyboardMapPath = MediaLocation.getMediaDir() + "/gui/"
                        + "keyboardMap.txt";
                if (!new File(keyboardMapPath).exists())
                {
                    if (!System.getProperty("os.name").toLowerCase()
                            .startsWith("mac"))
                    {
                        keyboardMapPath = "lib/" + "keyboardMap.txt";
                    }
                    else
                    {
                        keyboardMapPath = System.getProperty("libraryFolder")
                                + "/" + "keyboardMap.txt";
                    }
                    if (!new File(keyboardMapPath).exists())
                    {
                        // The last fallback is not checked for existence. It is the class's
                        // package as a path, muse/client/panel/keyboardMap.txt.
                        String name = this.getClass().getName();
                        name = name.substring(0, name.lastIndexOf("."));
                        name = name.replace('.', '/');
                        keyboardMapPath = name + "/" + "keyboardMap.txt";
                    }
                }
            }

            ecommManager = new BasketAccess();
        }
    }

    /**
     * Sets the renderer used by the panel manager and creates the game panels.
     */
    public void createPanels(Renderer3 renderer1)
    {
        // Must run before initPanels and before any method that uses a panel, since the panel
        // fields stay null until here.
        renderer = renderer1;
        window = renderer.getWindow(); // for convinience

        guiPanel = new GameHud(renderer, clientContext, ecommManager, this);
        cardPanel = new CardPanel(renderer);
        gazettePanel = new GazettePanel(renderer, clientContext);
        datapadPanel = new DatapadPanel(renderer, clientContext);
        popupPanel = new PopupDialog(renderer);
        inGamePanel = new InGamePanel(renderer);

        // These names are the keys of panelsByName. showPanel and hidePanel find panels by them,
        // and addPanel drops a panel that has no name.
        guiPanel.setName("gui");
        cardPanel.setName("card panel");
        gazettePanel.setName("gazette panel");
        datapadPanel.setName("datapad panel");
        popupPanel.setName("popup");
        inGamePanel.setName("in-game panel");
    }

    /**
     * Initialize all the game panels.
     */
    public void initPanels()
    {
        systemInterface = server.getSystemInterface();
        // Load all the different in-game widgets.
        widgetLoader = new WidgetLoader(server);

        // Needs the renderer set in createPanels to load the sound.
        startBackgroundSound(widgetLoader);

        // Intialize all the in game panels. Each panel needs to be initialized
        // even if only one is displayed AT A TIME.
        popupPanel.initLayout(widgetLoader);
        inGamePanel.initWidgets(widgetLoader);
        gazettePanel.load(widgetLoader);
        datapadPanel.load(widgetLoader);
        cardPanel.createComponents(widgetLoader);
        guiPanel.initialize2(widgetLoader);

        // Now add the panels to the panel list.
        addPanel(guiPanel);
        addPanel(cardPanel);
        addPanel(gazettePanel);
        addPanel(datapadPanel);
        addPanel(popupPanel);
        addPanel(inGamePanel);
    }

    /**
     * Starts the background sound of the panels, if the widget loader defines
     * one.
     */
    private void startBackgroundSound(WidgetLoader loader)
    {
        String s = loader.getSoundEffect("Panel Background Sound");
        if (s != null)
        {
            // Without the sound effect, panelSoundId stays -1, which stopPanelSound checks for.
            panelSoundId = renderer.mediaManager.loadSoundWithType(s,
                    (byte) 1, true);
            renderer.mediaManager.setSoundGain(panelSoundId,
                    clientContext.getMusicVolume());
        }
    }

    // Method used to get the main instance of the panel manager.
    public static PanelManager getInstance()
    {
        return instance;
    }

    public ClientController getClientContext()
    {
        return clientContext;
    }

    /**
     * Sets the key binding table.
     */
    public void setKeyBindings(StateTable bindings)
    {
        keyBindings = bindings;
    }

    /**
     * Enables or disables the key repeat of the item trigger actions.
     */
    public void setItemKeysRepeat(boolean repeat)
    {
        // 811 and 814 are the actions that trigger the held item in handleKey.
        setKeyRepeatForAction(814, repeat);
        setKeyRepeatForAction(811, repeat);
    }

    public void setKeyRepeatForAction(int action, boolean repeat)
    {
        // Does nothing before setKeyBindings has been called.
        if (keyBindings == null)
        {
            return;
        }

        // The second value of each pair is the key code whose repeat is set. An action without
        // bindings changes nothing.
        int[][] pairs = keyBindings.getPairsFor(action);
        if (pairs != null)
        {
            for (int i = 0; i < pairs.length; i++)
            {
                renderer.getWindow().setKeyRepeat(pairs[i][1], repeat);
            }
        }
    }

    /**
     * Dispatches a key event to the popup, the gui panel or the active panel.
     */
    public boolean handleKey(int keyCode, boolean shift, boolean pressed,
                             boolean repeat, int action)
    {
        // If a popup dialog is active, it consumes the key.
        if (!popupPanel.isSuspended())
        {
            // While a popup is shown it takes every key, releases included, and no other handler
            // sees the key.
            popupPanel.processKey(keyCode);
            return true;
        }

        // Only the gui panel gets the action handling below. Any other active panel only gets
        // pressed keys, at the end of the method.
        if (activePanel == guiPanel)
        {
            if (guiPanel.isChatFocused())
            {
                // With the chat focused, keys are typed into it unless listed below. Releases are
                // consumed but not typed.
                switch (keyCode)
                {
                    // keyCode for 'up' and 'down arrows'
                    // move through the chat history
                    case 273:
                        if (pressed)
                        {
                            guiPanel.recallHistory(true);
                        }
                        return true;
                    case 274:
                        if (pressed)
                        {
                            guiPanel.recallHistory(false);
                        }
                        return true;

                    // Keys that are not typed into the chat box.
                    case 9:
                    case 280:
                    case 281:
                    case 282:
                    case 283:
                    case 284:
                    case 285:
                    case 286:
                    case 287:
                    case 288:
                    case 289:
                    case 290:
                    case 291:
                    case 292:
                    case 293:
                    case 316:
                        // The listed keys fall through to the action switch, so they keep working
                        // while the chat has focus.
                        break;
                    default:
                        // Other keys go to the chat box.
                        if (pressed)
                        {
                            guiPanel.processKey(keyCode);
                        }
                        return true;
                }
            }
            // If the chat box was not wanting input, other guiPanel inputs are
            // processed here.

            switch (action)
            {

                // Consumed only while the chat box has focus; otherwise the key is left to the 3D
                // world.
                case 207:
                {
                    if (!guiPanel.isChatFocused())
                    {
                        return false;
                    }
                    return true;
                }

                case 211:
                {
                    return false;
                }
                // Chat focus toggles on release. If chat is turned off by chatDisabled or by the
                // enableChat property, focus is forced off instead, except in debug mode.
                case 500:
                {
                    PropertiesManager manager = PropertiesManager
                            .getPropertiesManager();
                    boolean newVersion = manager.getBooleanProperty(
                            configSection, "enableChat");

                    if ((chatDisabled || !newVersion)
                            && !MuseClientServer.isDebugMode())
                    {
                        guiPanel.setChatFocused(false);
                        return true;
                    }

                    if (!pressed)
                    {
                        // Queued input is dropped before the focus changes, so events from before
                        // the switch are not handled under the new focus.
                        renderer.getInputManager().flushQueuedInput();
                        guiPanel.setChatFocused(!guiPanel.isChatFocused());
                    }

                    return true;
                }

                // Same chat gate as action 500; the chat itself toggles on release.
                case 503:
                {
                    PropertiesManager manager = PropertiesManager
                            .getPropertiesManager();
                    boolean newVersion = manager.getBooleanProperty(
                            configSection, "enableChat");

                    if ((chatDisabled || !newVersion)
                            && !MuseClientServer.isDebugMode())
                    {
                        return true;
                    }

                    if (!pressed)
                        guiPanel.toggleChat();
                    return true;
                }

                case 502:
                {
                    // This is a break, not a return. The key also goes through the key-code switch
                    // below and, if pressed, to the active panel.
                    break;
                }

                case 602:
                {
                    if (pressed)
                    {
                        showPanel("help panel");
                    }
                    return true;
                }

                // The chat scroll and chat size actions act on release only.
                case 700:
                {
                    if (!pressed)
                        guiPanel.scrollChat(true, true);
                    return true;
                }
                case 701:
                {
                    if (!pressed)
                        guiPanel.scrollChat(true, false);
                    return true;
                }
                case 702:
                {
                    if (!pressed)
                        guiPanel.changeChatSize(true);
                    return true;
                }
                case 703:
                {
                    if (!pressed)
                        guiPanel.changeChatSize(false);
                    return true;
                }
                case 808:
                {
                    Entity item = player._getCurrentItem();
                    // Item selection acts on release, and only with empty hands or with an
                    // inventoriable item in hand.
                    if (!pressed
                            && (item == null || systemInterface
                                    .getPropertyBool(item, "inventoriable")))
                        guiPanel.selectItem(true);
                    return true;
                }
                case 809:
                {
                    Entity item = player._getCurrentItem();
                    if (!pressed
                            && (item == null || systemInterface
                                    .getPropertyBool(item, "inventoriable")))
                        guiPanel.selectItem(false);
                    return true;
                }
                case 810:
                {
                    // Zoom works only on press, in view mode 3, with the chat unfocused. A held
                    // ZoomInterface item with a nonzero zoom takes precedence over this manager's
                    // own levels.
                    if (pressed && !guiPanel.isChatFocused()
                            && viewMode == 3)
                    {
                        if (player.hasItem()
                                && player._getCurrentItem() instanceof ZoomInterface
                                && ((ZoomInterface) player._getCurrentItem())
                                        .getZoom() != 0)
                        {
                            short cycleZoom = ((ZoomInterface) player
                                    ._getCurrentItem()).cycleZoom();
                            // A positive result is the new target, and -1 goes back to the
                            // renderer's default field of view. 0 or any other value changes
                            // nothing.
                            if (cycleZoom > 0)
                            {
                                zoomTarget = cycleZoom;
                                zoomPending = true;
                                zoomStartTime = renderer.getRenderTime();
                            }
                            else if (cycleZoom == -1) // use default set up
                            {
                                zoomTarget = renderer.getFieldOfView();
                                zoomPending = true;
                                zoomStartTime = renderer.getRenderTime();
                            }
                        }
                        else if (zoomEnabled)
                        {
                            // zoomEnabled is set by setZoomLevels.
                            short cycleZoom = cycleZoom();
                            if (cycleZoom > 0)
                            {

                                zoomTarget = cycleZoom;
                                zoomPending = true;
                                zoomStartTime = renderer.getRenderTime();
                            }
                            else if (cycleZoom == -1) // use default set up
                            {
                                zoomTarget = renderer.getFieldOfView();
                                zoomPending = true;
                                zoomStartTime = renderer.getRenderTime();
                            }
                        }
                    }
                    return true;
                }
                case 811:
                {
                    if (pressed)
                    {
                        // A press first commits and closes an open item selector, then triggers
                        // the item. A release is passed on as a mouse release.
                        if (guiPanel.isItemSelectorOpen())
                        {
                            guiPanel.commitSelectedItem();
                            guiPanel.toggleItemSelector();
                        }
                        player.triggerItem();
                    }
                    else
                    {
                        player.mouseReleased();
                    }
                    return true;
                }

                case 813:
                {
                    if (pressed)
                    {
                        // If the held item can zoom, this key becomes the zoom action. Otherwise a
                        // gettable focused item is picked up, or the focused item is asked to
                        // trigger, with the player's id passed twice.
                        if (player.hasItem()
                                && player._getCurrentItem() instanceof ZoomInterface
                                && ((ZoomInterface) player._getCurrentItem())
                                        .getZoom() != 0)
                        {
                            // Re-entering handleKey runs the popup and chat checks again with the
                            // same key before the new action is handled.
                            handleKey(keyCode, shift, pressed, repeat,
                                    810);
                        }
                        else
                        {
                            Entity fItem = player.getFocusedItem();
                            if (fItem != null)
                            {
                                if (locale.isGettable(player, fItem.getEntityID()))
                                {
                                    handleKey(keyCode, shift, pressed, repeat, 815);
                                }
                                else
                                {
                                    fItem.requestTrigger(player.getEntityID(), player.getEntityID());
                                }
                            }
                        }
                    }
                    return true;
                }
                case 814:
                {
                    // Forwarded to 811 on both press and release, but only while an item is in
                    // hand.
                    if (player.hasItem())
                    {
                        handleKey(keyCode, shift, pressed, repeat,
                                811);
                    }
                    return true;
                }
                case 815:
                {
                    if (pressed)
                    {
                        Entity fItem = player.getFocusedItem();
                        if (fItem == null)
                        {
                            return true;
                        }

                        Entity cItem = player._getCurrentItem();
                        String fItemName = fItem.getEntityName();

                        // A focused item that is not inventoriable is fetched with a .get command
                        // only when the hands are empty. With an inventoriable item in hand, a
                        // hands-full message is shown for 3000 instead.
                        if (!systemInterface.getPropertyBool(fItem,
                                "inventoriable"))
                        {
                            // Non pickupable
                            // Item
                            if (cItem == null)
                            {
                                clientContext
                                        .showLoadingText(".get " + fItemName);
                            }
                            else if (systemInterface.getPropertyBool(cItem,
                                    "inventoriable"))
                            {
                                showTimedMessage(clientContext.getGui()
                                        .getMessage("HANDS_FULL"), 3000,
                                        null);
                            }
                        }
                        else
                        {
                            // Other Item
                            if (!locale.verifyIfTypeIsInInventory(player, fItem))
                            {
                                // An inventoriable item is fetched only if its type is not already
                                // in the inventory, and the held item is let go first.
                                player.setCurrentItem(null);
                                clientContext.showLoadingText(".get " + fItemName);
                            }
                        }
                    }
                    return true;
                }
                case 816:
                {
                    if (pressed)
                    {
                        Entity cItem = player._getCurrentItem();
                        if (cItem != null)
                        {
                            String cItemName = cItem.getEntityName();
                            clientContext.showLoadingText(".drop " + cItemName);
                        }
                    }
                    return true;
                }
                case 817:
                {
                    if (pressed)
                    {
                        player.setCurrentItem(null);
                    }
                    return true;
                }
                case 900:
                case 901:
                case 902:
                case 903:
                case 904:
                case 905:
                case 906:
                case 907:
                case 908:
                case 909:
                {
                    Entity item = player._getCurrentItem();
                    // Works only with empty hands or with an inventoriable item in hand. The
                    // selector is rebuilt from pendingMessage before the slot is chosen.
                    if (pressed
                            && (item == null || systemInterface.getPropertyBool(
                                    item, "inventoriable")))
                    {
                        guiPanel.rebuildItemSelector(pendingMessage);
                        // Actions 901 to 909 select slots 0 to 8, and 900 selects slot 9. For
                        // example, 903 gives 903 - 900 - 1 = 2, and 900 gives 8 + 1 = 9.
                        if (action == 900)
                            guiPanel.selectItemAt(8 + 1);
                        else
                            guiPanel.selectItemAt(action - 900 - 1);
                    }
                    return true;
                }
                case 1000:
                {
                    if (!pressed && !guiPanel.isChatFocused())
                    {
                        Entity item = player._getCurrentItem();
                        // The cast relies on entities of type 256 being WeaponBody instances.
                        if (item != null && item.isType(256))
                        {
                            ((WeaponBody) item).userWeaponReload();
                        }
                    }
                    return true;
                }
                case 1003:
                {
                    if (!pressed)
                    {
                        guiPanel.openCellPhone();
                    }
                    return true;
                }
            }

            // Do not consume these key inputs, allow 3d world to use them.
            switch (keyCode)
            {
                // These keys are left to the 3D world even while the gui panel is active.
                case 19:
                case 273:
                case 274:
                case 275:
                case 276:
                case 282:
                case 283:
                case 284:
                case 285:
                case 286:
                case 287:
                case 288:
                case 289:
                case 290:
                case 291:
                case 292:
                case 293:
                case 305:
                case 306:
                    return false;

                // keyCode for escape key
                case 27:
                case 316:
                    // Escape is consumed even when it is disabled by setEscapeEnabled, and on
                    // release.
                    if (pressed && escapeEnabled)
                    {
                        showInGame();
                    }
                    return true;
            }
        }

        // Handles general keyboard input for the active panel.
        if (pressed)
        {
            // Pressed keys reach the active panel, but false is still returned, so the caller
            // treats the key as unconsumed.
            if (activePanel != null)
                activePanel.processKey(keyCode);
        }

        return false;
    }

    /**
     * Forwards the pressed key information to the active panel.
     */
    public void processKey(int keyCode)
    {
        activePanel.processKey(keyCode);
    }

    /**
     * Method invoked when the frame is resized.
     */
    public void resized()
    {
        activePanel.resized();
    }

    public void showStatusText(String fpsString, boolean visible)
    {
        guiPanel.updateFpsDisplay(fpsString, visible, locale.getPlayerCount());
    }

    public void askString(UIListener listener, int code, String question,
                          String defaultValue, String arg)
    {
        popupPanel.show(listener, code, question, arg, defaultValue,
                PopupDialog.TYPE_INPUT, false, false, 0);
    }

    public void askInfo(UIListener listener, int code, String question,
                        String arg)
    {
        popupPanel.show(listener, code, question, arg, null,
                1, false, false, 0);
    }

    public void askConfirm(UIListener listener, int code, String question,
                           String arg)
    {
        popupPanel.show(listener, code, question, arg, null,
                0, false, false, 0);
    }

    public void askWarning(UIListener listener, int code, String question,
                           String arg)
    {
        popupPanel.show(listener, code, question, arg, null,
                2, false, false, 0);
    }

    public void showTimedMessage(String s, long duration, Object[] obj)
    {
        guiPanel.showPickupFormatted(s, duration, obj);
    }

    public void setSoundWasOn(boolean soundWasOn)
    {
        this.soundWasOn = soundWasOn;
    }

    public void hideCursorSuspendMouse()
    {
        window.hideCursor();
        activePanel.suspendMouse(true);
    }

    public void showCursorResumeMouse()
    {
        window.showCursor();
        activePanel.suspendMouse(false);
    }

    /**
     * Locks the mouse pointer to the 3D view, or releases it.
     */
    public void setMouseLocked(boolean bool)
    {
        // This function get called many times, so make sure that if the
        // assigned mode is already set, that nothing else is done.
        if (mouseLocked == bool)
        {
            return;
        }
        mouseLocked = bool;

        if (mouseLocked)
        {
            window.hideCursor();
            guiPanel.suspendMouse(true);

            window.lockPointer(true);

            renderer.setMouseGrab(true);
            renderer.mediaManager.setSoundEnabled(false);

            // Channel 5 is muted while the pointer is locked.
            renderer.mediaManager.silenceSoundType(true,
                    (byte) 5);

            renderer.renderSound.adjustSound(true);

            // Set the repeat state for the keys state.
            if (player != null && player._getCurrentItem() != null)
            {
                // While the pointer is locked, the item trigger keys repeat only if the held item
                // asks for it. With no player or no item in hand they do not repeat.
                setItemKeysRepeat(player._getCurrentItem().getTriggerRepeat());
            }
            else
            {
                setItemKeysRepeat(false);
            }

            renderer.setRelativeMouse(true);
        }
        else
        {
            window.showCursor();
            guiPanel.suspendMouse(false);

            window.lockPointer(false);

            renderer.setMouseGrab(false);
            renderer.mediaManager.setSoundEnabled(true);
            // Unlocking re-enables channel 5 only if soundWasOn is set. showInGame,
            // showProductInfo and showPurchaseBasket set it before openPanel; returnTo3DWorld
            // clears it.
            if (soundWasOn)
            {
                renderer.mediaManager.silenceSoundType(false,
                        (byte) 5);

                renderer.renderSound.adjustSound(false);
            }

            // While unlocked, the item trigger keys never repeat.
            setItemKeysRepeat(false);

            renderer.setRelativeMouse(false); // for delta mouse movement
        }
    }

    public boolean updateState()
    {
        // In these states the method returns true and skips the repaint. Otherwise it draws the
        // panels and returns false.
        if (stateMachine.canTransitionTo(ProtocolCodes.codeBox96)
                || stateMachine.isInState(ProtocolCodes.codeBox89))
        {
            return true;
        }
        repaint();

        return false;
    }

    public void updateFrame()
    {
        // Zoom and the item selector update run only when the state machine can move
        // to this state; the repaint runs every frame.
        if (stateMachine.canTransitionTo(ProtocolCodes.codeBox96))
        {
            // Move the field of view towards the zoom target.
            if (zoomPending)
            {
                if (zoomTarget > renderer.getCurrentFieldOfView())
                {
                    // The step is the time since the last step divided by zoomSpeed, truncated to
                    // a short. For example, 70 time units at zoomSpeed 7.0 move the field of view
                    // by 10. zoomStartTime is reset after every step, so each frame measures from
                    // the previous one.
                    short nextFov = (short) (renderer.getCurrentFieldOfView() + (TimeKeeper
                            .getGameTime() - zoomStartTime)
                            / zoomSpeed);

                    // Clamp to the target so the zoom never overshoots, and end the zoom on the
                    // frame the target is reached.
                    if (nextFov >= zoomTarget)
                    {
                        nextFov = zoomTarget;
                        zoomPending = false;
                    }

                    renderer.setFieldOfView(nextFov);
                    zoomStartTime = renderer.getRenderTime();

                }
                else
                {
                    // This branch is also taken when the target equals the current value; the
                    // clamp below then ends the zoom at once.
                    short nextFov = (short) (renderer.getCurrentFieldOfView() - (TimeKeeper
                            .getGameTime() - zoomStartTime)
                            / zoomSpeed);

                    if (nextFov <= zoomTarget)
                    {
                        nextFov = zoomTarget;
                        zoomPending = false;
                    }

                    renderer.setFieldOfView(nextFov);
                    zoomStartTime = renderer.getRenderTime();
                }
            }

            // Now check if an update of the GUI item selector has been
            // requested.
            if (hasPendingMessage)
            {
                // Only the latest message set since the previous frame is applied, and only once.
                guiPanel.rebuildItemSelector(pendingMessage);
                hasPendingMessage = false;
            }
        }
        repaint();
    }

    public void setLocale(LocaleBody body)
    {
        locale = body;
    }

    public void clearLocale()
    {
        locale = null;
    }

    public void resetPanels()
    {
        // Progress 1.0 closes the popup left over from before. The gui panel is then opened on an
        // empty list, which locks the mouse.
        setPopupProgress(1.0f, null); //close the old popup
        clearPanels();
        openPanel(guiPanel); //show the gui panel
        guiPanel.clearChat();
        PauseController.getInstance().setPaused(false);
    }

    /**
     * Handles the logged off event.
     */
    public void loggedOff2()
    {
        guiPanel.resetWeaponState();
    }

    /**
     * Sets the player currently controlled and hands it the e-commerce manager
     * and this panel manager.
     */
    public void setPlayer(PlayerMind pl)
    {
        // pl must not be null. It gets the e-commerce manager and this manager before the gui
        // panel sees it.
        player = pl;
        player.setClientEcommManager(ecommManager);
        player.setPanelManager(this);
        guiPanel.setPlayer(pl);
    }

    /**
     * Enable the sound passed in parameter.
     * 
     * @param sound
     *            the sound you want to enable.
     */
    public void enableAudioChannel(int sound)
    {
        renderer.setViewModeWithOption(sound, true);
    }

    /**
     * Enable or disable the sound passed in parameter depending on the boolean
     * value.
     * 
     * @param sound
     *            the sound you want to enable or disable.
     * @param active
     *            true to enable the sound, false to disable it.
     */
    public void setAudioChannel(int sound, boolean active)
    {
        renderer.setViewModeWithOption(sound, active);
    }

    public void setRendererEnabled(boolean bool)
    {
        renderer.setEntityRenderingEnabled(bool);
    }

    public void setViewMode(int mode)
    {
        viewMode = mode;
    }

    public int getViewMode()
    {
        return viewMode;
    }

    /**
     * Resets the field of view and stops a running zoom.
     */
    public void cancelZoom()
    {
        renderer.reapplyFov();
        zoomPending = false;
    }

    /**
     * Changes the pending message variable to specified value, and sets flag to
     * true.
     */
    public void setPendingMessage(String msg)
    {
        hasPendingMessage = true;
        pendingMessage = msg;
    }

    /**
     * Shows a popup with the given message.
     */
    public void askWithTimeout(UIListener listener, String title, boolean hasUpdate,
                               int buttonType)
    {
        popupPanel.show(listener, 0, title, null, null, buttonType,
                true, hasUpdate, 0);
    }

    /**
     * Sets the progress shown by the popup. The message argument is not used.
     */
    public void setPopupProgress(float percent, String s)
    {
        popupPanel.setProgress(percent, "");

    }

    public void showTimedPopup(String updateText, int code)
    {
        // Nothing is shown while no panel is active.
        if (activePanel != null)
        {
            popupPanel.show(null, 0, null, updateText, null,
                    2, false, false, code);
        }
    }

    public void clearGuiPanel()
    {
        guiPanel.clearChat();
    }

    /**
     * Displays a message on the guiPanel.
     */
    public void showGuiMessage(String message)
    {
        guiPanel.appendChatMessageIfEnabled(message);
    }

    /**
     * Shows a message in the gui panel, otherwise as a timed popup.
     */
    public void showMessage(String message, boolean isJournalMessage)
    {
        // Outside this state the message becomes a timed popup. Journal messages go through
        // appendChatMessageIfEnabled; others are always appended.
        if (stateMachine.canTransitionTo(ProtocolCodes.codeBox96))
        {
            if (isJournalMessage)
            {
                guiPanel.appendChatMessageIfEnabled(message);
            }
            else
            {
                guiPanel.appendChatMessage(message);
            }
        }
        else
        {
            showTimedPopup(message, 5000);
        }
    }

    public String getKeyboardMapPath()
    {
        return keyboardMapPath;
    }

    protected MuseClientServer getServer()
    {
        return server;
    }

    // Code necessary for the interface implementation.
    public void onNotice(String repeat, String notice)
    {
    }

    public void onEnter()
    {
    }

    public void onExit()
    {
    }

    public void onUpdate()
    {
    }

    public void setSuspended(boolean b)
    {
        // b true resumes the gui panel; false suspends it.
        guiPanel.suspend(!b);
    }

    public String listenerName()
    {
        return getClass().getName() + '@' + Integer.toHexString(hashCode());
    }

    public void handleStateTransition(Short newState, Short oldState,
                                      Object data)
    {
        switch (newState.shortValue())
        {
            case 86:
                server.setServerRetransmit(60);
                stateMachine.pendTransition(ProtocolCodes.codeBox87, null);
                break;

            case 88:
                // The mall button of the in-game panel follows whether e-commerce is enabled.
                updateInGamePanel(ecommManager.isEnabled());

                stopPanelSound(); // Stop panel sound
                stateResumable = false;
                break;

            case 81:
                window.hideCursor();
                break;

            case 97:
                System.gc(); // free up memory from menus

                // Panels are reset before the login listeners are told, so the listeners find the
                // gui panel open.
                resetPanels();
                fireLoginFinal();

                break;

            case 117:

                Log.logInfo("PanelManager.handleStateTransition() - calling loggedOff().");
                loggedOff2();
                Log.logInfo("PanelManager.handleStateTransition() - enabling main menu panel.");
                stateMachine.pendTransition(ProtocolCodes.codeBox65, null); // bring
                        // back
                        // main
                        // menu
                break;

            case 65:
                {
                    renderer.mediaManager.playSoundLooped(panelSoundId, true);
                }
                break;
            default:
                String message = "PanelManager.handleTransitions(): transition occured that handler was unprepared for: oldState="
                        + stateMachine.getStateName(oldState.shortValue())
                        + " to newState="
                        + stateMachine.getStateName(newState.shortValue());
                Log.logInfo(message);
                break;
        }
    }

    /**
     * Shows the gazette panel for the given gazette body.
     */
    public void showGazette(Entity gazetteBody)
    {
        // The body is set before the panel opens, and the pages are updated after openPanel.
        gazettePanel.setGazetteBody(gazetteBody);
        openPanel(gazettePanel);
        gazettePanel.updatePages();
    }

    /**
     * Code identical to the showGazette, except that we send the datapad
     * body here.
     */
    public void showDatapad(Entity datapadBody)
    {
        datapadPanel.setDatapadBody(datapadBody);
        openPanel(datapadPanel);
        datapadPanel.updatePages();
    }

    /**
     * Shows the card panel for the given card.
     */
    public void showCardPanel(Entity card)
    {
        cardPanel.setCard(card);
        openPanel(cardPanel);
        cardPanel.showCard();
    }

    /**
     * Display the product information panel when e-commerce is enabled. The
     * panel is created on first use.
     */
    public void showProductInfo(Entity product)
    {
        if (ecommManager.isEnabled())
        {
            // Created once and kept in a static field. addPanel makes it reachable by name through
            // showPanel and hidePanel.
            if (productInfoPanel == null)
            {
                productInfoPanel = new ProductInfoFrame(renderer, clientContext,
                        ecommManager, this, server);
                productInfoPanel.setName("product information panel");
                productInfoPanel.setupLayout(widgetLoader);

                // Register the panel.
                addPanel(productInfoPanel);
            }
            productInfoPanel.setProduct(product);

            // Set before openPanel, so the mouse unlock inside it re-enables the audio channel.
            setSoundWasOn(true);
            openPanel(productInfoPanel);

            // Refresh the product information.
            productInfoPanel.refreshProductInfo();
        }
    }

    /**
     * Shows the basket to the player, allowing to purchase the selected items.
     */
    public void showBasket()
    {
        // Does nothing while e-commerce is disabled. Without a basket, only a warning popup is
        // shown.
        if (ecommManager.isEnabled())
        {
            if (ecommManager.getBasket() != null)
            {
                // Query the basket.
                ecommManager.getBasket().queryBasket();
            }
            else
            {
                askWarning(null, 0, null,
                        clientContext.formatName("ERROR_PURCHASE_BASKET_NOT_FOUND"));
            }
        }
    }

    /**
     * Shows the purchase basket panel. The panel is created on first use.
     */
    public void showPurchaseBasket()
    {
        if (purchaseBasketPanel == null)
        {
            purchaseBasketPanel = new PurchaseBasketFrame(renderer, clientContext,
                    server, ecommManager, this);
            purchaseBasketPanel.setName("purchase basket panel");
            purchaseBasketPanel.initializeFrame(widgetLoader);
            addPanel(purchaseBasketPanel);
        }
        // Refresh the purchase basket everytime we show the panel.
        purchaseBasketPanel.refreshBasket();

        // Set before openPanel, so the mouse unlock inside it re-enables the audio channel.
        setSoundWasOn(true);

        openPanel(purchaseBasketPanel);
    }

    /**
     * When we return to the 3d world from any panel. This method should be
     * invoked only when we are in one of the two panel states, otherwise a
     * warning is printed.
     */
    public void returnTo3DWorld()
    {
        // Only the two panel states may go back to the world. Any other state just logs a warning
        // and keeps the panels.
        if (stateMachine.isInState(ProtocolCodes.codeBox98)
                || stateMachine.isInState(ProtocolCodes.codeBox99))
        {
            stateMachine.pendTransition(ProtocolCodes.codeBox97, null);
            PauseController.getInstance().setPaused(false);
            setSoundWasOn(false);
        }
        else
        {
            DebugLog
                    .warn("PanelManager - returnTo3DWorld - we are in the wrong state when returnTo3DWorld is called.");
        }
    }

    /**
     * This method opens the InGamePanel.
     */
    public void showInGame()
    {
        // Play is paused only in stand-alone mode; returnTo3DWorld and resetPanels unpause it.
        if (Entity.isStandAlone)
        {
            PauseController.getInstance().setPaused(true);
        }

        // Set before openPanel, so the mouse unlock inside it re-enables the audio channel.
        setSoundWasOn(true);
        openPanel(inGamePanel); //Display the InGamePanel.
        stateMachine.pendTransition(ProtocolCodes.codeBox99, null);
    }

    /**
     * Method called to re-layout the in-game panel depending on whether the
     * e-commerce manager is enabled.
     */
    private void updateInGamePanel(boolean enableMallButton)
    {
        inGamePanel.layoutForBasket(enableMallButton);
    }

    /*---------------Functions for 2D Images------------------------------*/

    /**
     * Begins 2D image refresh (call once per frame).
     */
    private void beginOverlay()
    {
        // The matrix pushed here is popped in endOverlay before the mode is switched back, so both
        // calls act on the same matrix. The projection spans the canvas in pixels, with y growing
        // upward.
        window.matrixMode(5889);
        window.pushMatrix();
        window.loadIdentity();
        window.ortho(0.0, window.getCanvasWidth(), 0.0,
                window.getCanvasHeight(), -1000, 1000);

        window.disable(2929);

        window.texEnv(8960,
                8704, 8448);
        window.blendFunc(770,
                771);
    }

    /** Ends 2D overlay refresh (call once per frame). */
    private void endOverlay()
    {

        // Must follow beginOverlay; this pop matches the push done there.
        window.popMatrix();
        window.matrixMode(5888);

        window.enable(2929);

        window.disable(3042);
    }

    /**
     * Repaints all open panels over the 3D view.
     */
    public void repaint()
    {
        beginOverlay();
        // Panels draw in list order, so the last opened panel is drawn on top.
        for (int i = 0; i < openPanels.size(); i++)
        {
            ((DmglFrame) openPanels.elementAt(i)).repaint();
        }
        if (openPanels.size() != 0)
        {
            // The cursor is updated only while some panel is open.
            window.updateMouseCursor();
        }
        endOverlay();
    }

    /**
     * Resets the active panel.
     */
    public void reset()
    {
        activePanel.reset();
    }

    //////////////////////////////////////////////////////////////
    // Method involved in handling panels
    /////////////////////////////////////////////////////////////

    /**
     * Add a panel to the list of panels that can be handled by the panel
     * manager.
     */
    public void addPanel(DmglFrame panel)
    {
        // The panel is suspended even when the name check below rejects it. A later panel with the
        // same name replaces the earlier one in the lookup.
        panel.suspend(true); // panel is suspended by default.
        // Protection if the panel do not have a name.
        if (panel.getName() == null)
        {
            Log.logInfo("PanelManager: "
                    + "Adding a panel without name to the panel manager. "
                    + "The panel won't be added to the list of panels. "
                    + "Panel: " + panel);
            return;
        }
        panelsByName.put(panel.getName(), panel);
    }

    public DmglFrame getPanel(String panelName)
    {
        return (DmglFrame) panelsByName.get(panelName);
    }

    /**
     * Display the desired panel and put it on top of the list. The displayed
     * panel get the key input.
     */
    public void showPanel(String panelName)
    {
        DmglFrame panel = getPanel(panelName);
        if (panel == null)
        {
            Log.logWarning("PanelManager: "
                    + "trying to display a panel that does not exists. "
                    + "Panel name: " + panelName);
            return;
        }

        openPanel(panel);
    }

    /**
     * Open a panel - lock the mouse if it is the GUI, otherwise release it.
     */
    public void openPanel(DmglFrame panel)
    {
        activatePanel(panel, panel == guiPanel);
    }

    /**
     * Places the panel passed in argument on top of the panel list.
     */
    public void activatePanel(DmglFrame panel, boolean hideCursor)
    {
        // The mouse lock is set before the list changes, so only the gui panel runs with a hidden,
        // locked pointer.
        setMouseLocked(hideCursor);

        // Clear pending mouse and keyboard events on panel switch.
        if (panel != activePanel)
        {
            renderer.getInputManager().flushQueuedInput();
        }

        // Mute the panel that was on top.
        if (!openPanels.isEmpty())
        {
            ((DmglFrame) openPanels.lastElement()).mute(true);
        }

        // Pull the opened panel on top.
        if (openPanels.contains(panel))
        {
            // Removing the panel first keeps each panel in the list once. Re-opening an open panel
            // only moves it to the top.
            openPanels.remove(panel);
        }
        openPanels.add(panel);

        // The previous top panel is muted but stays unsuspended. If the reopened panel was already
        // on top, it is muted above and unmuted here.
        activePanel = panel;
        activePanel.suspend(false);
        activePanel.mute(false);

        panel.displayed();
    }

    /**
     * Close the panel and restore the previous panel. Sends a "hidden" message
     * to the panel.
     */
    public void closePanel(DmglFrame panel)
    {
        // Suspend the panel and pause rendering
        panel.suspend(true);
        panel.mute(true);
        panel.hidden();

        // Bring back the previous panel.
        openPanels.remove(panel);
        // The new active panel is the top of the list, even when the closed panel was not the
        // active one.
        if (!openPanels.isEmpty())
        {
            activePanel = (DmglFrame) openPanels.lastElement();
            activePanel.mute(false);
            activePanel.suspend(false);

            // Only the gui panel should have the cursor hidden.
            setMouseLocked(activePanel == guiPanel);
        }
        else
        {
            // activePanel stays null until the next openPanel; handleKey and showTimedPopup check
            // for that.
            activePanel = null;
        }
    }

    /**
     * Hide the panel with the name passed in argument.
     */
    public void hidePanel(String panelName)
    {
        DmglFrame panel = getPanel(panelName);
        if (panel == null)
        {
            Log.logWarning("PanelManager: "
                    + "trying to hide a panel that does not exists. "
                    + "Panel name: " + panelName);
            return;
        }

        closePanel(panel);
    }

    /**
     * Clear the panel list.
     */
    public void clearPanels()
    {
        // Only the active panel is suspended and muted. activePanel keeps its value until the next
        // openPanel, which resetPanels calls right after.
        if (activePanel != null)
        {
            activePanel.suspend(true);
            activePanel.mute(true);
        }

        openPanels.clear();
    }

    /**
     * Return the e-commerce manager currently found in the panel manager.
     */
    public BasketAccess getEcommManager()
    {
        return ecommManager;
    }

    // ZoomInterface handles the zoom levels of the player view.

    /**
     * Set zoom values for the given object.
     */
    public void setZoomLevels(short[] levels)
    {
        // Copied element by element, so later changes to the caller's array do not alter the
        // cycle. From here on, zoom action 810 uses these levels whenever the held item does not
        // zoom.
        zoomEnabled = true;
        zoomLevels = new short[levels.length];
        for (int x = 0; x < levels.length; x++)
        {
            zoomLevels[x] = levels[x];
        }
    }

    /**
     * cycleZoom goes through a preset series of zoom levels and returns the
     * next zoom level for use
     * 
     * @return 0 if there are no zoom levels in this scope, -1 when the cycle
     *         returns to the default view, or the next zoom level otherwise.
     */
    public final short cycleZoom()
    {
        // Walks the levels up and back down, then to the default view. With levels {a, b, c},
        // successive calls return a, b, c, b, a, then -1, and the cycle starts again at a.
        // zoomIndex runs one step ahead of zoomLastIndex, which holds the index of the level
        // returned.
        if (zoomLevels != null)
        {
            zoomLastIndex = zoomIndex;
            if (zoomAscending)
            {
                zoomIndex++;
                if (zoomIndex == zoomLevels.length)
                {
                    zoomAscending = false;
                    // At the end the walk turns back. zoomIndex drops by two so the next call
                    // returns the level below the last one instead of repeating it.
                    zoomIndex -= 2;
                }
            }
            else
            //descending
            {
                zoomIndex--;
                // -2 is reached on the call after level 0 was returned on the way down. The -1
                // result makes handleKey return to the renderer's default field of view.
                if (zoomIndex == -2)
                {
                    zoomAscending = true;
                    zoomIndex = 0;
                    zoomLastIndex = -1;
                    return -1;
                }
            }
            return zoomLevels[zoomLastIndex];
        }
        return 0;
    }

    /**
     * getZoom gets the current zoom level and returns it for use
     * 
     * @return 0 if there are no zoom levels in this scope, -1 if no zoom level
     *         is selected, or the current zoom level otherwise.
     */
    public final short getZoom()
    {
        if (zoomLevels != null)
        {
            // -1 before the first cycleZoom call, after resetZoom, and once the cycle has returned
            // to the default view.
            if (zoomLastIndex != -1)
                return zoomLevels[zoomLastIndex];
            else
                return -1;
        }
        return 0;
    }

    /**
     * resetZoom sets the zoom levels back to their state at startup
     */
    public void resetZoom()
    {
        // Only the cycle position is reset; cancelZoom resets the field of view.
        zoomAscending = true;
        zoomIndex = 0;
        zoomLastIndex = -1;
    }

    /**
     * Method used to stop the sound playing in the panels.
     */
    public void stopPanelSound()
    {
        if (panelSoundId != -1)
            renderer.mediaManager.stopSound2(panelSoundId);
    }

    public void setEscapeEnabled(boolean b)
    {
        escapeEnabled = b;
    }

    public void addLoginListener(LoginFinalListener listener)
    {
        loginListeners.add(listener);
    }

    public void removeLoginListener(LoginFinalListener listener)
    {
        loginListeners.remove(listener);
    }

    public void clearCommands()
    {
        loginListeners.clear();
    }

    public void addFrameListener(FrameListener listener)
    {
        frameListeners.add(listener);
        renderer.requestShaderRefresh(); // the renderer calls onNextFrame after its next frame
    }

    public void removeFrameListener(FrameListener listener)
    {
        frameListeners.remove(listener);
    }

    public void resetRenderer()
    {
        renderer.requestReset();
    }

    private void fireLoginFinal()
    {
        // Listeners are called in the order they were added; a listener added twice is called
        // twice.
        for (int i = 0; i < loginListeners.size(); i++)
        {
            ((LoginFinalListener) loginListeners.elementAt(i))
                    .loginFinal();

        }
    }

    /**
     * Just notifies listeners...
     */
    private void fireNextFrameEnded()
    {
        for (int i = 0; i < frameListeners.size(); i++)
        {
            ((FrameListener) frameListeners.elementAt(i))
                    .nextFrameEnded();
        }
    }

    /**
     * Notifies the frame listeners that a frame has ended.
     */
    public void onNextFrame()
    {
        fireNextFrameEnded(); //notify
    }

    public void removePopupListener(PopupListener listener)
    {
        popupPanel.removePopupListener(listener);

    }

    public void addPopupListener(PopupListener listener)
    {
        popupPanel.addPopupListener(listener);

    }
}
