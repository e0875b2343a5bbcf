/*
 * Draws the in-game heads-up display and routes keyboard and chat input while the game runs. After
 * construction, initialize2 must run before resized does anything, and setPlayer supplies the
 * PlayerMind that the health, item, selector, chat and compass paths read. Each repaint first
 * syncs the item, health, ammo and spell-time widgets to the player through cached last values,
 * then draws the compass, camera and recording quads straight onto the DmglWindow, then draws the
 * frame's widgets. Chat focus decides whether the command text or the HUD gets the keys. Pickup
 * messages rotate through a fixed ring of text slots.
 */
package muse.client.panel;

import java.text.MessageFormat;
import java.util.Locale;

import muse.client.ClientUiController;
import muse.entity.Entity;
import muse.entity.PlayerMind;
import muse.entity.SpellBody;
import muse.entity.WeaponBody;
import muse.jni.dmgl.DmglWindow;
import muse.renderer.EffectRenderer;
import muse.renderer.PulseEffect;
import muse.renderer.Renderer3;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.PrefixMatcher;
import muse.util.TimeKeeper;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglItemSelector;
import muse.util.dmgl.DmglLabel;
import muse.util.dmgl.DmglLevelIndicator;
import muse.util.dmgl.DmglSimpleText;
import muse.util.dmgl.DmglText;

/**
 * Gui is the in-game graphical user interface.
 */

public final class GameHud extends DmglFrame {

    /**
     * Set by toggleItemSelector and cleared by updateHud once selectHideTime passes;
     * rebuildItemSelector also uses it to decide whether new icons start visible.
     */
    public boolean itemSelectorOpen = false;

    /**
     * Holds one button per selectable inventory item; the button name is the entity name, and
     * commits read it back from there.
     */
    private DmglItemSelector itemSelector;

    /**
     * Label text longer than this is cut, so "Flashlight" shows as "Flashli".
     */
    private static final int MAX_ITEM_NAME_LENGTH = 7;

    private Renderer3 renderer;
    private PanelManager panelManager;
    private BasketAccess basketAccess;
    private DmglWindow canvasWindow;
    private ClientUiController clientConfig;
    private PlayerMind player;

    /**
     * Stays false until initialize2 finishes, so resized calls made before the widgets exist
     * return at once.
     */
    private boolean initialized;

    protected boolean chatFocused;
    /**
     * Steps for chatSize; changeChatSize keeps chatSize between SMALL and LARGE, and applyChatSize
     * maps each step to a share of the canvas height.
     */
    private final int CHAT_SIZE_SMALL = 0;
    private final int CHAT_SIZE_MEDIUM = 1;
    private final int CHAT_SIZE_LARGE = 2;
    private int chatSize = CHAT_SIZE_SMALL;

    private DmglText chatText;
    private DmglText fpsText;
    private DmglText playerCountText;
    private DmglText commandText;
    private DmglImage chatBarImage;

    /**
     * Integer.MIN_VALUE is a sentinel that no real health should equal, so the first updateHud
     * always writes the indicator.
     */
    private int lastHealth = Integer.MIN_VALUE;
    private DmglLevelIndicator healthIndicator;

    /**
     * The camera fields are filled by setCameraVideo in pixels; width and height are half extents,
     * because drawQuad draws from centre minus to centre plus these values.
     */
    private int cameraX;
    private int cameraY;
    private int cameraWidth;
    private int cameraHeight;
    private int cameraTexture;
    private boolean cameraEnabled;
    private float cameraAlpha;
    /**
     * True only after setCameraVideo found a valid texture; setCameraEnabled ignores requests
     * while this is false.
     */
    private boolean cameraOpen;

    private DmglLabel ammoLabel;
    private DmglLabel clipLabel;
    private boolean weaponActive = false;
    private boolean weaponUsesClips = false;
    /**
     * Last ammo and clip counts written to the labels, so the label text is only reset when the
     * value changes; MIN_VALUE forces the next write.
     */
    private int lastAmmo = Integer.MIN_VALUE;
    private int lastClips = Integer.MIN_VALUE;

    // reflects 'meta' information about the current item
    private DmglImage itemIcon;
    /**
     * hasItemIcon says whether the current item can be shown; pendingItemName is the selector
     * choice waiting for its commit delay; itemRefreshNeeded makes the next updateHud re-read the
     * current item.
     */
    private boolean hasItemIcon = false;
    private String pendingItemName = null;
    private boolean itemRefreshNeeded = false;

    /**
     * Render-time deadlines set by selectItem; each press moves both deadlines forward again.
     */
    private long selectHideTime = 0L;
    private long selectCommitTime = 0L;

    /**
     * With these delays a press equips the highlighted item after 250 ms and hides the selector
     * after 1750 ms of render time, unless another press comes first.
     */
    private static long SELECT_COMMIT_DELAY_MS = 250L;
    private static long SELECT_HIDE_DELAY_MS = 1750L;

    /**
     * RGB used for the item selector and the time-left text.
     */
    private float[] textColor = new float[]{1.0f, 1.0f, 1.0f};

    // time left display for temporary spells
    private DmglText timeLeftText;
    /**
     * Same sentinel pattern as lastHealth; refreshIndicatorVisibility sets it back to MIN_VALUE so
     * a newly active spell gets its time written again.
     */
    private int lastTimeLeft = Integer.MIN_VALUE;
    private boolean spellActive = false;

    /**
     * One MessageFormat is reused for every pickup message; its pattern is replaced on each call.
     */
    private MessageFormat messageFormat;
    private boolean chatEnabled = true;
    private boolean chatDirty;

    /**
     * Reused by getCompassHeading so player.getRotation can fill it each frame without a new
     * allocation.
     */
    private float[] headingBuffer;

    /**
     * Compass quad centre (screenX, screenY), half extents (halfWidth, halfHeight) in pixels, and
     * the horizontal texture half-window textureOffset, all set by setRotatingOverlay.
     */
    private int screenX;
    private int screenY;
    private int halfWidth;
    private int halfHeight;
    private float textureOffset;

    private int compassTexture;

    private boolean videoEnabled;

    /**
     * Recording quad centre and half extents in pixels, set by setRecordingOverlay.
     */
    private int recX;
    private int recY;
    private int recWidth;
    private int recHeight;

    boolean recordingEnabled;
    int recTexture;
    PulseSprite recordingOverlay;
    private DmglLabel recLabel;
    private boolean recLabelVisible;

    private DmglImage keyRingIcon;
    private boolean keyRingCreated;
    private boolean keyRingVisible;

    /**
     * blinkOn is recomputed every camera frame from the clock; blinkPeriod is one half of the
     * blink cycle in the time units of TimeKeeper.getRawTime.
     */
    private boolean blinkOn;
    private boolean blinkEnabled;
    private int blinkTexture;
    private float blinkPeriod;

    // animates the HUD drawables
    EffectRenderer hudRenderer;

    // pickup messages
    private static int MAX_PICKUP_MESSAGES = 6;
    /**
     * Ring buffer of pickup text slots; pickupIndex is the slot the next message will use.
     */
    private DmglSimpleText[] pickupMessages;
    /**
     * Vertical placement of the pickup column as fractions of the canvas: the newest line sits at
     * pickupBaseY and each older line is one spacing further on.
     */
    private float pickupBaseY;
    private float pickupLineSpacing;
    private int pickupIndex;
    private float[] newestMessageColor;
    private float[] olderMessageColor;

    /**
     * Flags set by the enable setters; refreshIndicatorVisibility reads them to decide what to
     * show.
     */
    private boolean healthVisible;
    private boolean itemIconEnabled;
    private boolean ammoEnabled;


    /**
     * Sets defaults and stores the collaborators only; no widgets exist until initialize2 runs.
     */
    protected GameHud(Renderer3 renderer, ClientUiController clientConfig,
                      BasketAccess basketAccess, PanelManager panelManager) {
        super(renderer, renderer.getFontRenderer());
        chatDirty = false;
        headingBuffer = new float[3];
        blinkPeriod = 500.0f;
        hudRenderer = EffectRenderer.getInstance();
        pickupMessages = new DmglSimpleText[MAX_PICKUP_MESSAGES];
        pickupBaseY = 0.76f; // left column
        pickupLineSpacing = 0.04f;
        newestMessageColor = new float[]{0.0f, 1.0f, 0.0f}; // green
        olderMessageColor = new float[]{1.0f, 1.0f, 1.0f}; // white
        healthVisible = true;
        itemIconEnabled = true;
        ammoEnabled = true;

        this.renderer = renderer;
        canvasWindow = renderer.getWindow();
        this.basketAccess = basketAccess;
        this.clientConfig = clientConfig;
        this.panelManager = panelManager;

        // The result of getCurrentScreenName is used as the Locale language, so number and date
        // arguments in pickup messages are formatted for that language.
        messageFormat = new MessageFormat("");
        messageFormat.setLocale(new Locale(this.clientConfig.getCurrentScreenName(), ""));
    }

    /**
     * Call initialize2() to create and initialize the graphical components and subwidgets.
     *
     * @param widgetLoader the widget loader of the screen
     */
    public final void initialize2(WidgetLoader widgetLoader) {
        // The selector is created first, because setChatFocused and resized further down use it
        // and the chat widgets.
        itemSelector = new DmglItemSelector(this, "Item Selector");
        createChatWidgets();
        addHudWidgets(widgetLoader);
        itemSelector.setTextColor(textColor[0], textColor[1], textColor[2]);
        itemSelector.setFontScale(0.65f);

        // Runs after createChatWidgets, because setChatFocused uses commandText and chatBarImage;
        // it leaves the chat closed and the keyboard in raw mode.
        setChatFocused(false);
        // The flag is set before resized, which would otherwise return without placing any widget.
        initialized = true;

        resized();

        DebugLog.debugPrint("Gui[initialize]: done");
    }

    /**
     * Builds the chat log, FPS and player-count readouts, chat bar image and command line, all
     * hidden at first.
     */
    private final void createChatWidgets() {
        // chat text area
        chatText = new DmglText(this, canvasWindow.getCanvasWidth(),
                canvasWindow.getCanvasHeight() / 4, "Chat Messages");
        chatText.setFontName("lucida");
        chatText.setFontScale(1.0f);
        chatText.setBlocking(false);
        chatText.setMargins(2, 0, 10, 2);
        chatText.setVisible(false);
        chatText.setActive(true);
        // The scroll window is made 400 larger than the view, so lines can scroll above the
        // visible area.
        chatText.setWindowSize(chatText.getViewWidth(), chatText.getViewHeight() + 400);
        chatText.setBackground(0.0f, 0.0f, 0.0f, 0.3f);
        chatText.setBlending(true);
        chatText.setMouseSelection(false);

        // fps text area
        fpsText = new DmglText(this, 43, DmglText.DEFAULT_ROW_HEIGHT, "FPS Messages");
        fpsText.setFontName("lucida");
        fpsText.setFontScale(1.0f);
        fpsText.setBlocking(false);
        fpsText.setMargins(0, 0, 0, 0);
        fpsText.setVisible(false);
        fpsText.setActive(true);
        fpsText.setWindowSize(5, 1);
        fpsText.setBlending(true);
        fpsText.setMouseSelection(false);

        // player count text area
        playerCountText = new DmglText(this, 43, DmglText.DEFAULT_ROW_HEIGHT, "Player count Messages");
        playerCountText.setFontName("lucida");
        playerCountText.setFontScale(1.0f);
        playerCountText.setBlocking(false);
        playerCountText.setMargins(0, 0, 0, 0);
        playerCountText.setVisible(false);
        playerCountText.setActive(true);
        playerCountText.setWindowSize(5, 1);
        playerCountText.setBlending(true);
        playerCountText.setMouseSelection(false);

        // chat bar
        chatBarImage = new DmglImage(this, "interface/client/backgrounds/chatbar.png");
        chatBarImage.setSize(375, 30);
        chatBarImage.setBackground(0.0f, 0.0f, 0.0f, 1.0f);
        chatBarImage.setBlending(true);
        chatBarImage.setVisible(false);
        chatBarImage.setActive(true);

        // text field where the user can communicate
        commandText = new DmglText(this, 338, 20, "commandText");
        commandText.setFontName("lucida");
        commandText.setFontScale(1.0f);
        commandText.setMargins(0, 0, 0, 0);
        commandText.setWindowSize(chatText.getViewWidth() * 2 - 9, 1);
        commandText.setBlending(true);
        commandText.setVisible(false);
        commandText.setActive(true);
        commandText.setMouseSelection(true);
        commandText.setActionHandler(this);
        // Keeps up to 10 earlier entries for recallHistory.
        commandText.enableHistory(true, 10, false);
    }

    /**
     * The item icon, ammo, clip, time-left and health widgets are built only when a skin is
     * loaded, and every later use of them checks isSkinLoaded; pickup messages are always built.
     */
    private void addHudWidgets(WidgetLoader widgetLoader) {

        // will not be created if the client isn't using skins
        if (clientConfig.isSkinLoaded()) {
            createItemIcon();
            createAmmoLabels();
            createTimeLeftText();

            healthIndicator = new DmglLevelIndicator(this, "Health Indicator");

            try {

                // A failure to load the health indicator ends the client through logFatalAndExit,
                // not a recoverable error.
                widgetLoader.loadLevelIndicator(healthIndicator);
            } catch (Exception e) {
                Log.logFatalAndExit("Error loading widget:" + e);
            }

            healthIndicator.setText(clientConfig.formatName("HEALTH_LABEL"));
        }

        createPickupMessages();
    }

    private void createItemIcon() {
        itemIcon = new DmglImage(this, "interface/entity/icons/i_default.png");
        // Fractional sizes, in the same canvas-relative units resized uses for placement.
        itemIcon.setSize(0.0703f, 0.0938f);
        itemIcon.setBlending(true);
        itemIcon.setVisible(false);
        itemIcon.setActive(true);
    }

    private void createAmmoLabels() {
        ammoLabel = new DmglLabel(this, "ammoIndic");
        ammoLabel.setFontScale(0.8f);
        ammoLabel.setActive(true);
        ammoLabel.setBlending(true);
        ammoLabel.setMouseSelection(false);
        ammoLabel.setMouseMotion(false);
        ammoLabel.setVisible(false);

        clipLabel = new DmglLabel(this, "clipIndic");
        clipLabel.setFontScale(0.8f);
        clipLabel.setActive(true);
        clipLabel.setBlending(true);
        clipLabel.setMouseSelection(false);
        clipLabel.setMouseMotion(false);
        clipLabel.setVisible(false);
    }

    private void createTimeLeftText() {
        // Narrow three-character, non-editable field showing a spell's remaining time; updateHud
        // shows or hides it.
        timeLeftText = new DmglText(this, 30, DmglText.DEFAULT_ROW_HEIGHT, "timeLeftIndic");
        timeLeftText.setFontScaleWithCanvas(1.0f);
        timeLeftText.setBlocking(true);
        timeLeftText.setActive(true);
        timeLeftText.setWindowSize(3, 1);
        timeLeftText.setBlending(true);
        timeLeftText.setMouseSelection(false);
        timeLeftText.setMouseMotion(false);
        timeLeftText.setEditable(false);
        timeLeftText.setTextColor(textColor[0], textColor[1], textColor[2]);
        timeLeftText.setVisible(false);
    }

    private void createPickupMessages() {

        // set up the pickup messages
        for (int i = 0; i < MAX_PICKUP_MESSAGES; i++) {
            pickupMessages[i] = new DmglSimpleText(this, "", "pickupMessage" + i);
            pickupMessages[i].setFontName("lucidaoutline");
            pickupMessages[i].setMaximumCharactersPerLine(80);
            pickupMessages[i].setBlending(true);
            pickupMessages[i].setFontScale(1.0f);
            pickupMessages[i].setFontScaleWithCanvas(true);
            pickupMessages[i].setVisible(false);
            pickupMessages[i].enableTTL(true);
            pickupMessages[i].setMargins(0, 0, 0, 0);
        }
    }

    /**
     * Each focus change first clears the command line, so opening and closing chat both start with
     * empty input; the caret, the bar and the line follow the flag, and updateKeyboardFocus runs
     * last.
     */
    public final void setChatFocused(boolean focused) {
        chatFocused = focused;
        clearCommandText();
        commandText.showCaret(chatFocused);
        commandText.setFocused(chatFocused);
        commandText.setVisible(chatFocused);
        chatBarImage.setVisible(chatFocused);
        updateKeyboardFocus();
    }

    /**
     * update keyboard handling between HUD and command text.
     */
    private void updateKeyboardFocus() {
        // Text key mode while the command line owns the keyboard, raw when keys go back to the HUD.
        if (chatFocused) {
            // While chat is focused, keys dispatched to the frame go to the command line.
            setKeyboardConsumer(commandText);
            canvasWindow.setKeyMode(DmglWindow.TEXT_KEY_MODE);
        } else {
            canvasWindow.setKeyMode(DmglWindow.RAW_KEY_MODE);
            setKeyboardConsumer(null);
        }
    }

    public final void toggleChat() {
        // Flips visibility only; the chat content stays.
        chatText.setVisible(!chatText.isVisible());
    }


    /**
     * Hides or shows the FPS and player-count readouts together.
     */
    protected void updateFpsDisplay(String fpsString, boolean visible, int playerCount) {
        if (!visible) {
            fpsText.setVisible(false);
            playerCountText.setVisible(false);
        } else {
            // keep one digit after the decimal point
            int dotIndex = fpsString.indexOf(".");
            fpsText.setText(fpsString.substring(0, dotIndex + 2));
            fpsText.setVisible(true);
            playerCountText.setText(Integer.toString(playerCount));
            playerCountText.setVisible(true);
        }
    }


    public void clearChat() {
        chatText.clear();
    }

    /**
     * append a message to the chat box if enabled
     *
     * @param s message
     */
    public final void appendChatMessageIfEnabled(String s) {
        if (!chatEnabled) {
            return;
        }

        if (!chatText.isVisible()) {
            chatText.setVisible(true);
        }

        if (!clientConfig.isConnected()) {
            return;
        }
        // check to see if its a command from the server, don't print these
        if (s.charAt(0) == '.') {
            return;
        }

        // Messages may be keys that getLocalizedText turns into display text.
        String msg = clientConfig.getLocalizedText(s);

        if (chatText != null) {
            // determine if the user has scrolled up to read text
            boolean scrolledToBottom = chatText.isScrolledToBottom();
            // A newline goes in only between messages, so the log never begins with an empty line.
            if (chatText.getTextLength() == 0) {
                chatText.appendText(msg);
            } else {
                chatText.appendText("\n" + msg);
            }
            // if the user was at the bottom, keep them there

            if (scrolledToBottom) {
                chatText.scrollToBottom();
            }
        }
    }

    /**
     * Same logic as appendChatMessageIfEnabled, minus the chatEnabled and connection checks.
     */
    public final void appendChatMessage(String s) {
        // check to see if its a command from the server, don't print these
        if (s.charAt(0) == '.') {
            return;
        }

        if (!chatText.isVisible()) {
            chatText.setVisible(true);
        }

        String msg = clientConfig.getLocalizedText(s);

        if (chatText != null) {
            // determine if the user has scrolled up to read text
            boolean scrolledToBottom = chatText.isScrolledToBottom();
            if (chatText.getTextLength() == 0) {
                chatText.appendText(msg);
            } else {
                chatText.appendText("\n" + msg);
            }
            // if the user was at the bottom, keep them there
            if (scrolledToBottom) {
                chatText.scrollToBottom();
            }
        }
    }

    /**
     * true=increase/ false=decrease
     */
    public final void changeChatSize(boolean increase) {

        // change the chat size if increase is true, else decrease
        if (increase) {
            chatSize++;

            if (chatSize > CHAT_SIZE_LARGE) {
                chatSize = CHAT_SIZE_LARGE;
            }

        } else {
            chatSize--;
            if (chatSize < CHAT_SIZE_SMALL) {
                chatSize = CHAT_SIZE_SMALL;
            }
        }

        applyChatSize();
    }

    /**
     * On an 800-pixel canvas, SMALL gives 200, MEDIUM 400, and LARGE 800 minus the chat bar
     * height; the box is then bottom-aligned at y = 800 minus its height, and the scroll window is
     * rebuilt for the new view height.
     */
    private final void applyChatSize() {

        // resize based on chatSize
        switch (chatSize) {
            case CHAT_SIZE_SMALL:
                chatText.setSize(canvasWindow.getCanvasWidth(), canvasWindow.getCanvasHeight() / 4);
                break;
            case CHAT_SIZE_MEDIUM:
                chatText.setSize(canvasWindow.getCanvasWidth(), canvasWindow.getCanvasHeight() / 2);
                break;
            case CHAT_SIZE_LARGE:
                chatText.setSize(canvasWindow.getCanvasWidth(),
                        canvasWindow.getCanvasHeight() - chatBarImage.getHeight());
                // position the chat bottom at the top of the chat bar
                break;
            // An out-of-range size falls back to SMALL and runs the method again, which then
            // places the box.
            default:
                chatSize = CHAT_SIZE_SMALL;
                applyChatSize();
        }

        chatText.setLocation(0, canvasWindow.getCanvasHeight() - chatText.getHeight(), 100);
        chatText.setWindowSize(chatText.getViewWidth(), chatText.getViewHeight() + 400);
    }


    /**
     * Scroll text.
     */
    public final void scrollChat(boolean unused, boolean up) {

        if (up) {
            chatText.scrollUp();
            chatText.setTTLEnable(false);
        } else {
            chatText.scrollDown();
            if (chatText.isScrolledToBottom()) {
                chatText.setTTLEnable(true);
            }
        }
    }

    /**
     * Replaces the command line with the next or previous history entry.
     */
    public final void recallHistory(boolean up) {
        commandText.setText(commandText.getHistory(up));
    }

    /**
     * Starts a whisper to the player the renderer reports as selected; with no selection the
     * command line is just left cleared.
     */
    public final void prefillWhisper() {
        clearCommandText();

        String player = renderer.getSelectedPlayerName();

        if (player == null || player.equals("")) {
            return;
        }

        // For the selected player "Sam" the line becomes "/msg Sam " with the caret after the
        // space.
        commandText.setText("/msg " + player + " ");
    }

    public final void setCommandText(String text) {
        if (commandText != null) {
            commandText.setText(text);
        }
    }

    public final void clearCommandText() {
        if (commandText != null) {
            commandText.clear();
        }
    }

    public final boolean isChatFocused() {
        return chatFocused;
    }

    /**
     * Sets whether appendChatMessageIfEnabled shows messages.
     */
    protected void setChatEnabled(boolean flag) {
        chatEnabled = flag;
        chatDirty = false;
    }

    public final void onEntityUpdated(Entity item, int property) {
    }

    /**
     * Hands the scan code to the frame's dispatch, which sends it to whatever setKeyboardConsumer
     * last chose.
     */
    public final void processKey(int scanCode) {
        dispatchKeyboard(scanCode);
    }

    /**
     * Re-places widgets after a canvas size change; pixel positions come from the new size, and
     * fractional ones are given to the widgets as fractions.
     */
    public final void resized() {

        if (!initialized) {
            return;
        }

        int wide = canvasWindow.getCanvasWidth();
        int tall = canvasWindow.getCanvasHeight();

        // Both the command line and its bar sit one third of the canvas height from the origin, so
        // on a 900-pixel canvas they go at y = 300.
        commandText.setLocation(15, (int) (tall / 3.0f));
        chatBarImage.setLocation(0,(int) (tall / 3.0f), 1);
        chatText.setLocation(0, tall - chatText.getHeight(), 100);
        fpsText.setLocation(0.95f, 0.35f, (byte) 0);
        playerCountText.setLocation(0.95f, 0.32f, (byte) 0);
        itemSelector.setLocation(0.1f, 0.0312f, (byte) 1);

        // set location of indicators if using skins
        if (clientConfig.isSkinLoaded()) {
            itemIcon.setLocation(0.95f, 0.2f, (byte) 0);
            ammoLabel.setLocation(0.9f, 0.13f, (byte) 1);
            clipLabel.setLocation(0.94f, 0.13f, (byte) 1);
            timeLeftText.setLocation(0.88f, 0.26f, (byte) 0);

        }

        // Visibility is recomputed in case size changes touched any widget.
        refreshIndicatorVisibility();
    }

    private void hideStatusIndicators() {

        // These widgets only exist when a skin is loaded.
        if (clientConfig.isSkinLoaded()) {
            itemIcon.setVisible(false);
            healthIndicator.setVisible(false);
            ammoLabel.setVisible(false);
            clipLabel.setVisible(false);
            timeLeftText.setVisible(false);
        }
    }

    /**
     * Runs at the start of every repaint; it syncs indicators to the player and finishes any
     * pending item-selector commit or hide.
     */
    private void updateHud() {

        Entity currentItem;
        WeaponBody weapon;
        SpellBody spell;
        int ammo;
        int clips;

        if (clientConfig.isSkinLoaded() && player != null) {

            // The current item is only re-read when a selection or rebuild asked for it; health,
            // ammo, clips and time are polled every frame.
            if (itemRefreshNeeded) {
                itemRefreshNeeded = false;

                currentItem = player._getCurrentItem();

                if (currentItem != null && currentItem.isInitialized()) {
                    hasItemIcon = true;
                    // The icon texture is swapped to the new item's icon.
                    itemIcon.changeActiveTexture(currentItem.getIcon());

                    // determine weapon/spell hud info
                    if (clientConfig.isSkinLoaded() && currentItem.isType(256)) {
                        weaponActive = true;

                        if (((WeaponBody) player._getCurrentItem()).getUsesClips()) {
                            weaponUsesClips = true;
                            lastClips = Integer.MIN_VALUE;
                        } else {
                            weaponUsesClips = false;
                            clipLabel.setText("/ N/A");
                        }
                    } else {
                        weaponActive = false;
                    }

                    // select spell
                    if (clientConfig.isSkinLoaded() && currentItem.isType(512)) {
                        spellActive = true;
                    } else {
                        spellActive = false;
                    }
                } else {
                    hasItemIcon = false;
                    weaponActive = false;
                    spellActive = false;
                }

                // Applies the new weapon and spell flags to widget visibility right away.
                refreshIndicatorVisibility();
            }

            int health;
            health = player.getHealth();

            if (lastHealth != health) {
                // Health is taken on a 0 to 100 scale, so 75 becomes an indicator value of 0.75.
                healthIndicator.setValue(health / 100.0f);
                lastHealth = health;
            }

            if (weaponActive) {
                weapon = ((WeaponBody) player._getCurrentItem());

                if (weapon != null) {

                    // change the ammo amount if it has changed
                    if (!weapon.hasInfiniteAmmo()) {
                        ammo = weapon.getCurrentAmmo();
                        if (lastAmmo != ammo) {
                            ammoLabel.setText(String.valueOf(ammo));
                            lastAmmo = ammo;
                        }
                    }

                    // change the clips amount if it has changed
                    if (weaponUsesClips) {
                        clips = weapon.getCurrentClipsForDisplay();

                        if (lastClips != clips) {
                            // A count of -1 shows as "/---"; a count of 3 shows as "/ 3".
                            if (clips == -1) {
                                clipLabel.setText("/---");
                            } else {
                                clipLabel.setText("/ " + String.valueOf(clips));
                            }
                            lastClips = clips;
                        }
                    } // no need for an else, see above
                }
            } else if (spellActive) { // check and refresh time left info

                spell = ((SpellBody) player._getCurrentItem());

                if (spell != null) {

                    // change the time left if it has changed
                    int time = spell.getTimeLeft();
                    if (lastTimeLeft != time) {
                        // A time of -1 hides the field; any other value shows it as a plain
                        // number.
                        if (time == -1) {
                            timeLeftText.setVisible(false);
                            lastTimeLeft = time;
                        } else {
                            timeLeftText.setVisible(true);
                            timeLeftText.setText(String.valueOf(time));
                            lastTimeLeft = time;
                        }
                    }
                }
            }
        }

        // commit the pending selection and hide the item selector after their delays
        if (itemSelectorOpen) {
            // The commit runs on the first frame after its deadline; clearing pendingItemName
            // afterwards makes commitSelectedItem do nothing on later frames until another press.
            if (renderer.getRenderTime() > selectCommitTime) {
                commitSelectedItem();
                pendingItemName = null;
            }

            if (renderer.getRenderTime() > selectHideTime) {
                itemSelector.setVisible(false);
                itemSelectorOpen = false;
            }
        }
    }


    /**
     * Maps the current item flags and enable settings to widget visibility; it never changes
     * widget content.
     */
    private void refreshIndicatorVisibility() {

        // take current item settings and set the visibility of the hud accordingly

        if (clientConfig.isSkinLoaded()) {

            // ICONS
            if (hasItemIcon && itemIconEnabled) {
                itemIcon.setVisible(true);
            } else {
                itemIcon.setVisible(false);
            }

            // HEALTH
            if (healthVisible) {
                healthIndicator.setVisible(true);
            }

            // AMMO + CLIPS
            if (weaponActive && ammoEnabled) {
                ammoLabel.setVisible(true);
                clipLabel.setVisible(true);
            } else {
                ammoLabel.setVisible(false);
                clipLabel.setVisible(false);
            }

            //TIME LEFT
            if (spellActive) {
                lastTimeLeft = Integer.MIN_VALUE;
            } else {
                timeLeftText.setVisible(false);
            }
        }
    }


    /**
     * key is always used as a MessageFormat pattern; with null arguments the raw key is shown as
     * is.
     */
    void showPickupFormatted(String key, long ttl, Object[] msgArgs) {
        messageFormat.applyPattern(key);

        if (msgArgs != null) {
            key = messageFormat.format(msgArgs);
        }

        showPickupMessage(key, ttl);
    }

    /**
     * Writes the newest message into the current slot, re-lays out all slots from newest to
     * oldest, colors only the newest one, then advances the ring.
     */
    private void showPickupMessage(String msg, long ttl) {
        // place the most recent message at the base
        pickupMessages[pickupIndex].setText(msg);
        pickupMessages[pickupIndex].setTTL(ttl);
        pickupMessages[pickupIndex].setVisible(true);

        // With six slots and pickupIndex 2, the walk places slot 2 at pickupBaseY, then slots 1,
        // 0, 5, 4 and 3 at one, two, three, four and five spacings further (0.80 to 0.96 with the
        // defaults).
        int i = pickupIndex;

        for (int y = 0; y < MAX_PICKUP_MESSAGES; y++) {
            pickupMessages[i].setTextColor(olderMessageColor[0],
                    olderMessageColor[1], olderMessageColor[2]);

            pickupMessages[i].setLocation(0.02f,
                    pickupBaseY + (y * pickupLineSpacing), (byte) 1);

            i--;

            if (i < 0) {
                i = MAX_PICKUP_MESSAGES - 1;
            }
        }

        // All slots were set to the older color in the loop, so this makes the newest one stand
        // out.
        pickupMessages[pickupIndex].setTextColor(newestMessageColor[0],
                newestMessageColor[1], newestMessageColor[2]);

        // advance to the next slot in the ring
        pickupIndex++;
        pickupIndex %= MAX_PICKUP_MESSAGES;
    }

    /**
     * State is updated before the direct-draw overlays, and the frame's widgets are drawn last, on
     * top of them.
     */
    public final void repaint() {
        updateHud();

        if (videoEnabled && !suspended) {
            drawCompass();
        }
        if (cameraEnabled && !suspended) {
            drawCameraOverlay();
        }
        if (recordingEnabled) {
            drawRecordingOverlay();
        }

        draw(TimeKeeper.getRawTime());
    }

    public void reset() {
    }

    public void mute(boolean flag) {
        super.mute(flag);

        if (flag) {
            // Text key mode while muted; unmuting restores the mode that matches the chat focus.
            canvasWindow.setKeyMode(DmglWindow.TEXT_KEY_MODE);
        } else {
            refreshIndicatorVisibility();
            updateKeyboardFocus();
        }
    }

    /**
     * Suspending puts the window into text key mode; resuming restores visibility and the key mode
     * that matches chat focus.
     */
    public void suspend(boolean flag) {

        super.suspend(flag);

        if (flag) {
            canvasWindow.setKeyMode(DmglWindow.TEXT_KEY_MODE);
        } else {

            refreshIndicatorVisibility();
            updateKeyboardFocus();
        }
    }

    /**
     * Only actions from the command line are handled; other components and other action codes are
     * ignored.
     */
    public final void processAction(int action, Object component) {
        if (component instanceof DmglText) {
            DmglText text = (DmglText) component;

            if (text != commandText) {
                return;
            }

            switch (action) {
                case 1:

                    // Action 1 on plain chat text replaces the line with a whisper prefix; on a
                    // dot command it completes the word after the last space.
                    if (!commandText.getText().startsWith(".")) {
                        prefillWhisper();
                    } else {

                        final String text2 = commandText.getText();
                        PrefixMatcher matcher;
                        String prefix = null;
                        String match;
                        int lastSpaceIndex = text2.lastIndexOf(" ");

                        // For ".give ro" the last space is at 5, the prefix is "ro", and a match
                        // "rocket" turns the line into ".give rocket"; a trailing space gives an
                        // empty prefix and stops, and text with no space is left as is.
                        if (lastSpaceIndex != -1) {
                            prefix = text2.substring(lastSpaceIndex).trim();

                            if (prefix.length() == 0) {
                                break;
                            }

                            matcher = player
                                    .getEntityNameCompletion();

                            // setPrefix is only called when isCurrent reports false; otherwise
                            // nextMatch is asked again on the matcher's existing state.
                            if (!matcher.isCurrent(prefix)) {
                                matcher.setPrefix(prefix);
                            }

                            match = matcher.nextMatch();
                            if (match != null) {
                                String tabbed = text2.substring(0, lastSpaceIndex) + " " + match;
                                commandText.setText(tabbed);
                                commandText.goToEnd();
                            }
                        }
                    }
                    break;

                case 0:
                    // Action 0 submits: an empty line just closes chat, dot commands go to
                    // showLoadingText, and anything else is sent as chat by the player.
                    String txt = commandText.getText().trim();
                    if (txt.length() == 0) {
                        setChatFocused(false);
                        break;
                    }

                    if (commandText.getText().startsWith(".")) {
                        clientConfig.showLoadingText(txt);
                    } else {
                        player.sendMessage(txt);
                        renderer.resetHistoryIndex();
                    }

                    // The trimmed text is saved to history for both commands and chat before the
                    // line is cleared and chat closes.
                    commandText.addHistoryEntry(txt);
                    clearCommandText();
                    setChatFocused(false);

                    break;

                case 3:
                    // Action 3 drops the input without sending it and closes chat.
                    renderer.resetHistoryIndex();
                    clearCommandText();
                    setChatFocused(false);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the selector buttons from the player's inventory in inventory order, skipping items
     * that are not inventoriable, not available, or that pass isType(8192) or isType(524288).
     */
    void rebuildItemSelector(String curItemName) {
        int currentIndex = 0;

        int len = player.getInventoryCount();

        itemSelector.clear();
        itemSelector.setVisible(itemSelectorOpen);
        itemSelector.setSelectedIconIndex(-1);

        for (int i = 0; i < len; i++) {
            Entity entity = player.getInventoryItem(i);

            if (entity != null && entity.isInventoriable()
                    && !entity.isType(8192)
                    && !entity.isType(524288)
                    && entity.getAvailable()) {
                String entityName = entity.getEntityName();

                // The button's name is the full entity name; commits read this back, so only the
                // visible label is shortened.
                DmglButton icon = new DmglButton(this, 64, 64, entityName);
                icon.addTexture(0, entity.getIcon());
                icon.setBlending(true);
                icon.setBorder(0.0f, 0.0f, 0.9f, 1.0f);
                icon.setActive(false);
                icon.setVisible(itemSelectorOpen);
                icon.setActionHandler(this);

                // A label is cut at "#" or at seven characters, whichever comes first: "Shotgun#2"
                // becomes "Shotgun", and "Crossbow#1" becomes "Crossbo".
                int index = entityName.indexOf("#");

                if (index >= 0) {
                    if (index > MAX_ITEM_NAME_LENGTH) {
                        index = MAX_ITEM_NAME_LENGTH;
                    }
                    itemSelector.add(icon, entityName.substring(0, index));
                } else {
                    if (entityName.length() > MAX_ITEM_NAME_LENGTH) {
                        itemSelector.add(icon, entityName.substring(0, MAX_ITEM_NAME_LENGTH));
                    } else {
                        itemSelector.add(icon, entityName);
                    }
                }

                // The button matching curItemName becomes selected, and its index counts only the
                // buttons that were added.
                if (entityName.equals(curItemName)) {
                    itemSelector.setSelectedIconIndex(currentIndex);
                    itemRefreshNeeded = true;
                }

                currentIndex++;
            }
        }

        // When no button matched, a refresh is still requested so updateHud shows the player's
        // real current item.
        if (itemSelector.getSelectedIconIndex() == -1) {
            itemRefreshNeeded = true;
        }
    }

    public void toggleItemSelector() {
        itemSelectorOpen = !itemSelectorOpen;
        itemSelector.setVisible(itemSelectorOpen);
    }

    public boolean isItemSelectorOpen() {
        return itemSelectorOpen;
    }

    /**
     * Equips the pending choice by name; with nothing pending it does nothing.
     */
    public void commitSelectedItem() {
        if (pendingItemName != null) {
            player.setCurrentItemByName(pendingItemName);
        }
    }

    /**
     * Opens the selector if needed, moves the highlight, and delays the actual equip; when nothing
     * is selected yet it jumps straight to the first entry.
     */
    public void selectItem(boolean pressed) {

        if (itemSelector.getSelectedIconIndex() >= 0) {
            if (!itemSelectorOpen) {
                toggleItemSelector();
            }

            selectHideTime = renderer.getRenderTime() + SELECT_HIDE_DELAY_MS;
            selectCommitTime = renderer.getRenderTime() + SELECT_COMMIT_DELAY_MS;

            if (pressed) {
                itemSelector.selectNext();
            } else {
                itemSelector.selectPrevious();
            }

            // The name is stored, not equipped; updateHud commits it once selectCommitTime passes.
            pendingItemName = itemSelector.getSelectedWidget().getName();
            itemRefreshNeeded = true;
        } else {
            selectItemAt(0);
        }
    }

    /**
     * Equips at once without a delay; indexes outside the selector are ignored, and any pending
     * delayed choice is dropped.
     */
    public void selectItemAt(int index) {
        String name;

        if (index >= 0 && index < itemSelector.getSize()) {

            itemSelector.setSelectedIconIndex(index);

            name = itemSelector.getSelectedWidget().getName();

            player.setCurrentItemByName(name);
            itemRefreshNeeded = true;
            pendingItemName = null;
        }
    }

    public void setPlayer(PlayerMind playerMind) {
        player = playerMind;
    }

    void resetWeaponState() {
        weaponActive = false;
        cameraOpen = false;
    }

    /**
     * Maps rotation component 1 to a 0 to 360 heading: a yaw of 0 gives (0 + 540) % 360 = 180, a
     * yaw of 90 gives 450 % 360 = 90, and a yaw of 200 gives 340.
     */
    private final float getCompassHeading() {

        player.getRotation(headingBuffer);
        return (headingBuffer[1] * -1.0f + 540) % 360.0f;
    }

    /**
     * Inputs are fractions of the canvas, so on a 1280-wide canvas x = 0.05 becomes a centre at 64
     * pixels; width and height are half extents for drawQuad.
     */
    public void setRecordingOverlay(float x, float y, float width, float height, String recordingTex, String pulseTex) {

        recTexture = textureManager.lookupInt(recordingTex, 32);
        recX = (int) (x * canvasWindow.getCanvasWidth());
        recY = (int) (y * canvasWindow.getCanvasHeight());
        recWidth = (int) (width * canvasWindow.getCanvasWidth());
        recHeight = (int) (height * canvasWindow.getCanvasHeight());
        recordingOverlay = new PulseSprite(textureManager,
                renderer, pulseTex, recX, recY, recWidth, recHeight);

        // The label is taken out of the frame after setup, so the frame's draw skips it;
        // drawRecordingOverlay draws it directly when recLabelVisible is set.
        recLabel = new DmglLabel(this, "Rec Label");
        recLabel.setLocation(0.052f, 0.178f, (byte) 0);
        recLabel.setTextColor(0.0f, 0.0f, 0.0f, 0.0f);
        recLabel.setFontScale(1.0f);
        recLabel.setText("rec");
        recLabel.setVisible(false);

        // get this out of the way for the moment
        remove(recLabel);
    }

    /**
     * size and size2 are half extents, scaled by the canvas width and height; size3 is half the
     * width of the horizontal texture window that drawCompass centres on the heading.
     */
    public void setRotatingOverlay(float x, float y, float size, float size2, float size3, String compassTex) {

        halfWidth = (int) (size * canvasWindow.getCanvasWidth());
        halfHeight = (int) (size2 * canvasWindow.getCanvasHeight());
        screenX = (int) (x * canvasWindow.getCanvasWidth());
        screenY = (int) (y * canvasWindow.getCanvasHeight());
        textureOffset = size3;
        compassTexture = textureManager.lookupInt(compassTex, 0);
    }

    /**
     * The early return keeps add and remove in step with the visible flag, so repeated calls with
     * the same value do nothing.
     */
    public void setKeyRingEnabled(boolean checked) {

        if (keyRingVisible == checked) {
            return;
        }

        keyRingVisible = checked;

        if (keyRingVisible) {
            // The icon is built once, on the first show; later shows re-add the existing icon to
            // the frame.
            if (!keyRingCreated) {
                keyRingIcon = new DmglImage("Car Key Ring", this);
                keyRingIcon.setSize(0.088f, 0.138f);
                keyRingIcon.setLocation(0.011f, 0.28f, (byte) 1);
                keyRingIcon.setBlending(true);
                keyRingIcon.setBackground(1.0f, 1.0f, 1.0f, 1.0f);
                keyRingIcon.changeActiveTexture("alias/gui/hud/a_keyring_icon.png");
                keyRingCreated = true;
            } else {
                add(keyRingIcon);
            }
        }

        if (!keyRingVisible) {
            remove(keyRingIcon);
        }
    }

    /**
     * Starts or stops a pulse on the key ring icon through the shared EffectRenderer.
     */
    public void animateKeyRing(boolean animate) {
        if (animate) {
            hudRenderer.addWave(keyRingIcon, 1.5f, 0.5f, 0.5f, 0.5f, 0.5f, 1.0f);
        } else {
            hudRenderer.removeWave(keyRingIcon);
        }
    }

    public void setVideoEnabled(boolean flag) {
        videoEnabled = flag;
    }

    /**
     * Draws two triangles whose horizontal texture coordinates slide with the heading: a heading
     * of 90 gives 0.25, so with an offset of 0.1 the strip shown spans u 0.15 to 0.35.
     */
    private void drawCompass() {

        int h2 = halfWidth;
        int h3 = halfHeight;
        int cx = screenX;
        int cy = screenY;
        float offset = textureOffset;
        float heading = getCompassHeading() / 360.0f;

        canvasWindow.enable(3042);
        canvasWindow.bindTexture(3553, compassTexture);
        canvasWindow.begin(4);

        canvasWindow.texCoord(heading - offset, 0.0f);
        canvasWindow.vertex(cx - h2, cy - h3, 0);
        canvasWindow.texCoord(heading + offset, 0.0f);
        canvasWindow.vertex(cx + h2, cy - h3, 0);
        canvasWindow.texCoord(heading - offset, 1.0f);
        canvasWindow.vertex(cx - h2, cy + h3, 0);

        canvasWindow.texCoord(heading + offset, 0.0f);
        canvasWindow.vertex(cx + h2, cy - h3, 0);
        canvasWindow.texCoord(heading + offset, 1.0f);
        canvasWindow.vertex(cx + h2, cy + h3, 0);
        canvasWindow.texCoord(heading - offset, 1.0f);
        canvasWindow.vertex(cx - h2, cy + h3, 0);
        canvasWindow.end();
    }


    /**
     * Scales the fractional rectangle to pixels like the other overlays and gives the camera
     * texture and its size to the renderer; a lookup of zero or less is treated as missing.
     */
    public void setCameraVideo(float x, float y, float width, float height, float alpha,
                               String textureName, String blinkTextureName, Entity fadeEntity, long fadeTime) {

        cameraTexture = textureManager.lookupInt(textureName, 32);
        blinkTexture = textureManager.lookupInt(blinkTextureName, 32);

        if (cameraTexture > 0) {
            int[] dimensions = new int[2];
            renderer.getTextureSizeById(cameraTexture, dimensions);
            cameraWidth = (int) (width * canvasWindow.getCanvasWidth());
            cameraHeight = (int) (height * canvasWindow.getCanvasHeight());
            cameraX = (int) (x * canvasWindow.getCanvasWidth());
            cameraY = (int) (y * canvasWindow.getCanvasHeight());
            cameraAlpha = alpha;
            renderer.setSurveillanceCamera(cameraTexture, fadeEntity, dimensions, fadeTime);
            cameraOpen = true;
        } else {
            cameraOpen = false;
            Log.logWarning("GUI - setCameraVideo Error: The texture specified, " + textureName + ", is not valid or does not exist.");
        }
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    /**
     * Only works after setCameraVideo succeeded; otherwise both cameraEnabled and the renderer's
     * surveillance state stay unchanged.
     */
    public void setCameraEnabled(boolean enabled) {

        if (cameraOpen) {
            cameraEnabled = enabled;
            renderer.setSurveillanceActive(cameraEnabled);
        }
    }

    public void setBlinkEnabled(boolean blink) {
        blinkEnabled = blink;
    }

    /**
     * Draws the camera feed with a bluish tint at cameraAlpha, then optionally the blink layer,
     * and resets the color to opaque white so later drawing is not tinted.
     */
    private void drawCameraOverlay() {

        if (cameraOpen) {
            int w2 = cameraWidth;
            int h2 = cameraHeight;
            int cx = cameraX;
            int cy = cameraY;

            canvasWindow.enable(3042);

            canvasWindow.color(0.8f, 0.8f, 1.0f, cameraAlpha);

            drawQuad(cameraTexture, cx, cy, w2, h2);

            //toggle the blink
            if (blinkEnabled) {
                // With blinkPeriod 500, a raw time of 1200 gives 1200 % 1000 = 200, which is under
                // 500, so blinkOn is true and alpha is 200 / 500 = 0.4; at 1700 blinkOn is false
                // and alpha is 1 - 0.4 = 0.6, so the blink layer fades in and then out.
                blinkOn = TimeKeeper.getRawTime() % (2L * (long) blinkPeriod) < (long) blinkPeriod;

                // get a percentage of the current time against the blinkPeriod ...
                float percent = TimeKeeper.getRawTime() % (long) blinkPeriod / blinkPeriod;

                canvasWindow.color(1.0f, 1.0f, 1.0f, (blinkOn) ? percent : 1.0f - percent);

                drawQuad(blinkTexture, cx, cy, w2, h2);
            }

            canvasWindow.color(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    /**
     * The old indicator is hidden before it is replaced, so it does not stay on screen; the new
     * indicator's visibility is left as it is.
     */
    public void setHealthIndicator(DmglLevelIndicator indicator) {
        this.healthIndicator.setVisible(false);
        this.healthIndicator = indicator;
    }

    /**
     * Records the choice for refreshIndicatorVisibility and applies it right away when an
     * indicator exists.
     */
    public void setHealthIndicatorEnabled(boolean enabled) {

        healthVisible = enabled;
        if (healthIndicator != null) {
            healthIndicator.setVisible(enabled);
        } else {
            Log.logWarning("Gui - "
                    + "enableHealthIndicator: attempting to enable or disable the heath indicator, "
                    + "however it is null, possibly because combat is disabled in the browser.cfg file.");
        }
    }

    public void setRecordingEnabled(boolean enabled) {
        recordingEnabled = enabled;
    }

    /**
     * Draws the recording quad and then its pulse sprite each repaint while recording is enabled;
     * nothing is drawn while suspended.
     */
    public void drawRecordingOverlay() {

        if (suspended) {
            return;
        }

        int w2 = recWidth;
        int h2 = recHeight;
        int cx = recX;
        int cy = recY;

        canvasWindow.enable(3042);

        drawQuad(recTexture, cx, cy, w2, h2);

        recordingOverlay.render();

        if (recLabelVisible) {
            recLabel.draw();
        }
    }

    /**
     * Only acts while recording is enabled: it closes the HUD through the panel manager, shows the
     * named panel, and stops the overlay pulse.
     */
    public void openCellPhone() {
        if (recordingEnabled) {
            panelManager.closePanel(this);
            panelManager.showPanel("alias cell phone");
            animateRecordingOverlay(false);
        }
    }

    public void animateRecordingOverlay(boolean animate) {

        if (animate) {
            hudRenderer.addWave(recordingOverlay, 2.0f, 0.5f, 1.0f, 1.0f, 1.0f, 1.0f);
        } else {
            hudRenderer.removeWave(recordingOverlay);
        }
    }

    /**
     * The label's pulse is added and removed together with its visibility, so a hidden label is
     * not animated.
     */
    public void setRecLabelVisible(boolean visible) {

        recLabelVisible = visible;

        if (visible) {
            recLabel.setVisible(true);
            hudRenderer.addWave(recLabel, 1.0f, 0.5f, 0.0f, 0.0f, 0.0f, 1.0f);
        } else {
            hudRenderer.removeWave(recLabel);
            recLabel.setVisible(false);
        }

    }


    /**
     * Render and position a quad.
     */
    public void drawQuad(int texture, int x, int y, int w2, int h2) {

        canvasWindow.bindTexture(3553, texture);
        canvasWindow.begin(4);

        canvasWindow.texCoord(0, 0);
        canvasWindow.vertex(x - w2, y - h2, 0);

        canvasWindow.texCoord(1, 0);
        canvasWindow.vertex((x + w2), (y - h2), 0);

        canvasWindow.texCoord(0, 1);
        canvasWindow.vertex((x - w2), (y + h2), 0);

        canvasWindow.texCoord(1, 0);
        canvasWindow.vertex((x + w2), (y - h2), 0);

        canvasWindow.texCoord(1, 1);
        canvasWindow.vertex((x + w2), (y + h2), 0);

        canvasWindow.texCoord(0, 1);
        canvasWindow.vertex((x - w2), (y + h2), 0);

        canvasWindow.end();
    }


    /**
     * enable the current item icon
     */
    public void setItemIconEnabled(boolean enabled) {
        itemIconEnabled = enabled;
    }

    public void setAmmoEnabled(boolean enabled) {
        ammoEnabled = enabled;
    }

    /**
     * Passes a caller's effect straight to the shared EffectRenderer with full color control.
     */
    public void addDrawable(PulseEffect pulseEffect, float frequency, float offset, float amplitude, float red, float green, float blue, float alpha)
    {
    hudRenderer.addWaveFull(pulseEffect, frequency, offset, amplitude, red, green, blue,alpha);
  }

  public void removeDrawable(PulseEffect pulseEffect)
  {
    hudRenderer.removeWave(pulseEffect);
  }

    /**
     * Set the pickup messages' font.
     *
     * @param fontname font name
     */
    public void setPickupFontName(String fontname) {
        for (int i = 0; i < MAX_PICKUP_MESSAGES; i++) {
            if (pickupMessages[i] != null) {
                pickupMessages[i].setFontName(fontname);
            }
        }
    }

    /**
     * Set pickup message font scale.
     *
     * @param scale scale
     */
    public void setPickupFontScale(float scale) {

        for (int i = 0; i < MAX_PICKUP_MESSAGES; i++) {
            if (pickupMessages[i] != null) {
                pickupMessages[i].setFontScale(scale);
            }
        }
    }

    /**
     * Copies into the existing color arrays; the new colors show from the next showPickupMessage,
     * which re-colors every slot.
     */
    public void setPickupColors(float newestRed, float newestGreen, float newestBlue,
                                float olderRed, float olderGreen, float olderBlue) {

        newestMessageColor[0] = newestRed;
        newestMessageColor[1] = newestGreen;
        newestMessageColor[2] = newestBlue;

        olderMessageColor[0] = olderRed;
        olderMessageColor[1] = olderGreen;
        olderMessageColor[2] = olderBlue;
    }
}
