package media.prod.kvs.scripts.residence.browser;

import java.awt.event.KeyEvent;

import media.prod.kvs.scripts.GameUtil;
import media.prod.kvs.scripts.generic.KvsGameProperties;
import media.prod.kvs.scripts.generic.browser.AbstractSetHud;
import media.prod.kvs.scripts.gui.browser.ResidenceCaptured;

import muse.client.ClientCallbacks;
import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.entity.Entity;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.PropertiesManager;
import muse.util.StateListener;
import muse.util.dmgl.DmglFrameListener;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;

/**
 * See parent class documentation for a description.
 * <p>
 * HUD of the residence mission: timer, kudos meter, items and weapons.
 * </p>
 */
public class SetHud extends AbstractSetHud implements ClientCallbacks, StateListener, DmglFrameListener {

    /** Timer label. */
    private DmglLabel timerLabel = null;
    /** Timer box. */
    private DmglImage timerBox = null;

    /** Item manager. */
    private ItemManager itemManager = null;
    /** Weapon manager. */
    private WeaponManager weaponManager = null;
    /** Kudos manager. */
    private KudosManager kudosManager = null;
    /** Capture panel is shown and closes on the next mouse click. */
    private boolean captureScreenPending = false;

    // /////////////////////////////////////////////////////////////////////////
    // Initialization
    // /////////////////////////////////////////////////////////////////////////

    /**
     * See parent class documentation for a description.
     */
    public void initialize() {
        DebugLog.debugPrint("INIT: Current world name: " + sc.getIsoController().getWorldName());

        super.initialize();

        sc.setZoomLevel(3.0);

        // Load GUI widget positions
        WidgetLoader loader = new WidgetLoader(sc.getMediaDir() + "/scripts/residence/browser/hud.xml");

        // Load GUI frame
        dmglFrame = sc.loadFrame("gui");
        sc.showFrame(dmglFrame);

        // Load GUI widgets
        timerLabel = new DmglLabel(dmglFrame, "timerlabel");
        timerBox = new DmglImage("timerbox", dmglFrame);

        try {
            loader.loadLabel(timerLabel);
            loader.loadImage(timerBox);
        } catch (Exception e) {
            Log.logFatalException("Error loading widget", e);
        }

        // The managers share the same loader, and this happens after the frame is loaded. The
        // kudos manager also takes the controller to look up appreciation messages.
        kudosManager = new KudosManager(dmglFrame, loader, sc);
        itemManager = new ItemManager(dmglFrame, loader);
        weaponManager = new WeaponManager(dmglFrame, loader);
    }

    /**
     * See parent class documentation for a description.
     */
    public void start() {
        PanelManager.getInstance();
        PanelManager.getInstance().setRendererEnabled(true);
        sc.setCameraView(3);
    }

    /**
     * See parent class documentation for a description.
     */
    public boolean guiKey(int keyValue, boolean isPressed) {
        // The parent gets the key first; if it consumes the key, nothing below runs.
        if (super.guiKey(keyValue, isPressed)) {
            return true;
        }

        // Leave the key to the default handling while the camera is active.
        if (sc.isCameraActive()) {
            return false;
        }

        Entity player = null;

        boolean consumed = false;

        // Handle different key events. 1 to 4 select a weapon slot.
        switch (keyValue) {
        // Slots change on key release only. The press is still reported as consumed, so neither
        // event reaches the default handling.
        case KeyEvent.VK_1:
        case KeyEvent.VK_2:
        case KeyEvent.VK_3:
        case KeyEvent.VK_4:
            if (!isPressed) {
                player = sc.getPlayerEntity();
                // VK_1 is 49, so keys 1 to 4 become slots 1 to 4. These match the indices in
                // WeaponManager.
                if (weaponManager.selectWeapon(player, keyValue - 48)) {
                    // Weapons and items are exclusive, so drop the selected item.
                    itemManager.unselect(player);
                }
            }
            consumed = true;
            break;
        // Both the key code VK_B (66) and the character 'b' (98) are matched. Likewise, 'v' (118)
        // is matched alongside VK_V below.
        case KeyEvent.VK_B:
        case 'b':
            if (!isPressed) {
                // Switch to the next item
                player = sc.getPlayerEntity();
                itemManager.nextItem(player);
                refreshHUD();
            }
            // The key is still passed on to the default handling.
            consumed = false;
            break;
        case KeyEvent.VK_CLOSE_BRACKET:
            if (!isPressed) {
                // Switch to the next item
                player = sc.getPlayerEntity();
                itemManager.nextItem(player);
                refreshHUD();
            }
            consumed = true;
            break;
        case KeyEvent.VK_V:
        case KeyEvent.VK_OPEN_BRACKET:
        case 'v':
            if (!isPressed) {
                // Switch to the previous item
                player = sc.getPlayerEntity();
                itemManager.previousItem(player);
                refreshHUD();
            }
            consumed = true;
            break;
        }

        // Keys not listed fall through as not consumed.
        return consumed;
    }

    /**
     * See parent class documentation for a description.
     */
    public void guiMouseButtons(int button, boolean isPressed, int xPos, int yPos) {
        // Any mouse button event, press or release, closes the capture panel. The same event still
        // goes on to weapon switching below.
        if (captureScreenPending) {
            // The capture panel is shown over the HUD; close it on this click.
            PanelManager.getInstance().closePanel(((ResidenceCaptured) sc .getScript("ResidenceCaptured")).getFrame());
            captureScreenPending = false;
        }

        if (isPressed) {
            // Switch weapon with the mouse wheel
            Entity player = sc.getPlayerEntity();
            switch (button) {
            case 353:
                if (weaponManager.selectNextWeapon(sc.getPlayerEntity())) {
                    // Weapons and items are exclusive, so drop the selected item.
                    itemManager.unselect(player);
                }
                break;
            case 354:
                if (weaponManager.selectPreviousWeapon(sc.getPlayerEntity())) {
                    // Weapons and items are exclusive, so drop the selected item.
                    itemManager.unselect(player);
                }
                break;
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public methods
    // /////////////////////////////////////////////////////////////////////////

    /**
     * See parent class documentation for a description.
     */
    public void setHudVisible(boolean isVisible) {
        timerBox.setVisible(isVisible);
        timerLabel.setVisible(isVisible);
        kudosManager.setWidgetsVisible(isVisible);
        itemManager.setVisible(isVisible);
        weaponManager.setVisible(isVisible);
    }

    /**
     * Handles a custom message by reading its code and passing it on.
     */
    public void custom() {
        // handleHudMessage may read more ints from the same stream, so reads must follow the order
        // the sender writes them.
        int msg = sc.readInt();
        handleHudMessage(msg);
    }

    /**
     * See parent class documentation for a description.
     * 
     * @param msg The message code.
     */
    protected void handleHudMessage(int msg) {
        super.handleHudMessage(msg);
        Entity player = null;
        int weaponEntityId = -1;
        switch (msg) {
        case 1:
            if (PropertiesManager.getPropertiesManager().getBooleanProperty("client", "autoSwitchWeapon")) {
                // This id is passed to the item manager, not the weapon manager.
                weaponEntityId = sc.readInt();
                player = sc.getPlayerEntity();
                itemManager.selectItem(player, weaponEntityId);
            }
            // As weapon switched, refresh HUD.
            refreshHUD();
            break;
        case 2:
            // The payload is read and discarded so that it is taken off the stream.
            sc.readInt();
            refreshHUD();
            break;
        case 9:
            if (PropertiesManager.getPropertiesManager().getBooleanProperty("client", "autoSwitchWeapon")) {
                weaponEntityId = sc.readInt();
                Log.logInfo("SetHud: New player weapon is " + weaponEntityId + " which is a " + sc.getEntityName(weaponEntityId));
                sc.setCurrentItem(sc.getPlayerName(), sc.getEntityName(weaponEntityId));
            }
            // As weapon switched, refresh HUD.
            refreshHUD();
            break;
        case 100:
            // Enter the capture GUI, quitting directly when the kudos score is 0 or below.
            handleCaptured(kudosManager.getScore() <= 0);

            break;
        case 101:
            // Tell the user the result and stop free roaming
            String finishedTextInfoKey = kudosManager.getScore() >= KudosManager.PRO_THRESHOLD ? "RESIDENCE_END_SUCCESS" : "RESIDENCE_END_FAILURE";
            sc.showUI(sc.getMessage(finishedTextInfoKey), 3000L);
            sc.setFreeRoam(false);
            break;
        case 7:
            Log.logInfo("ResidenceMission - Hud is exiting... score is " + kudosManager.getScore());
            // The final score determines whether the mission is finished
            if (kudosManager.getScore() >= KudosManager.PRO_THRESHOLD) {
                KvsGameProperties.getInstance().writeResidenceFinished();
            }
            // Exit the game
            quitGame();
            break;
        }
    }

    /**
     * Updates the info.
     */
    public void refreshHUD() {
        Entity player = null;
        Entity inventoryEntity = null;

        // Track player's inventory
        player = sc.getPlayerEntity();
        DebugLog.debugPrint("We have " + player.getInventoryCount() + " inventory items:");
        // This loop only logs; the type check only chooses the log text.
        for (int i = 0; i < player.getInventoryCount(); i++) {
            inventoryEntity = player.getInventoryItem(i);
            if (inventoryEntity.isType(256)) {
                DebugLog.debugPrint("\t" + i + " - weapon - " + inventoryEntity.getEntityName() + " of type " + inventoryEntity.getEntityType());
            } else {
                DebugLog.debugPrint("\t" + i + " - other - " + inventoryEntity.getEntityName() + " of type " + inventoryEntity.getEntityType());
            }
        }

        // Refresh
        weaponManager.refresh(player);
        itemManager.refresh(player);
    }

    /**
     * Overrides the parent method for hud timers.
     * 
     * @param eventId Event identifier.
     * @param timerKey Timer object.
     */
    public void processScheduledEvent(int eventId, Object timerKey) {
        // Timer keys are compared by reference.
        if (timerKey == FAST_TIMER_KEY) {
            switch (eventId) {
            case 1:
                weaponManager.refresh(sc.getPlayerEntity());
                break;
            }
        } else if (timerKey == SECOND_TIMER_KEY) {
            switch (eventId) {
            }
        }
        // The parent always handles the event after local handling.
        super.processScheduledEvent(eventId, timerKey);
    }

    /**
     * Updates the timer.
     * 
     * @param timeLeft Time.
     */
    protected void updateCountdown(long timeLeft) {
        // For example, 125500 ms gives 125 s, shown as 2 minutes and 5 seconds. Minutes do not
        // wrap at 60, so 3725000 ms gives 62 minutes.
        long seconds = (timeLeft / 1000) % 60;
        long minutes = (timeLeft / 1000) / 60;
        String formatted = getNumberFormat().format(minutes) + ":" + getNumberFormat().format(seconds);
        timerLabel.setText(formatted);
    }

    /**
     * Updates the overall score.
     * 
     * @param score The overall score shown in the kudos meter.
     * @param score_change The score change.
     */
    public void updateScore(int score, int score_change) {
        Log.logInfo("SetHud: New player score is " + score);

        // The meter updates before the game-over check, so it shows the final score.
        kudosManager.setScore(score);

        // Check score, and see if the player may go on
        if (score <= 0 && !sc.getPropertyBool(sc.getPlayerName(), "wiz")) {
            // GAME OVER
            DebugLog.debugPrint("ResidenceMission: GAME OVER");
            sc.showUI(sc.getMessage("GAMEOVER_LOW_SCORE"), 3000L);
            sc.setFreeRoam(false);
            // This class's SECOND_TIMER_KEY switch has no cases, so event 2 is handled only by the
            // parent.
            notifyMeIn(4000L, 2, SECOND_TIMER_KEY);
        }
    }

    /**
     * See parent class documentation for a description.
     */
    public void handleStateTransition(Short lastState, Short newState, Object data) {
        super.handleStateTransition(lastState, newState, data);
        // lastState is unboxed here, so a null value throws NullPointerException.
        switch (lastState) {
        case 97:
            // Restore the player's skin.
            sc.getPlayerEntity().setProperty(sc.getPlayerEntity(), (byte) 1, "skin", GameUtil .getPlayerSkin(sc
                    .getPropertyString(sc.getPlayerName(), "skin")), 0, false, 0.0F);
            break;
        }
    }

    /**
     * Captured.
     * 
     * @param skipCaptureGUI Whether to skip GUI.
     */
    private void handleCaptured(boolean skipCaptureGUI) {
        ResidenceCaptured script = (ResidenceCaptured) sc .getScript("ResidenceCaptured");
        // The flag is set on the script in both branches, before either one runs.
        script.setQuitOnMouseClickFlag(skipCaptureGUI);

        if (skipCaptureGUI) {
            // Quit the game without showing the capture GUI.
            quitGame("ResidenceCaptured");
        } else {
            // Show capture gui
            PanelManager.getInstance().openPanel(script.getFrame());
            // This makes the next mouse button event close the panel.
            captureScreenPending = true;
        }
    }
}
