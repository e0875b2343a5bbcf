/*
 * Client-side HUD script for the supermarket kart race. initialize loads the "gui" frame and
 * builds the item, lap and position managers on one widget loader, and the other methods drive
 * those managers. start sets the camera view, plays the kart music and disables the panel
 * renderer. custom reads a message id, and handleHudMessage then reads that message's remaining
 * fields from the same input. The messages cover position and item selection, lap completion, race
 * ready and start, trap notices, engine sounds, lap limits and the end screen.
 * handleStateTransition starts a repeating timer or ends the game, depending on the state being
 * left.
 */
package media.prod.kvs.scripts.supermarket.browser;

import media.prod.kvs.scripts.GameUtil;
import media.prod.kvs.scripts.generic.browser.AbstractSetHud;
import media.prod.kvs.scripts.gui.browser.Scores;

import muse.client.ClientCallbacks;
import muse.client.FrameListener;
import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.StateListener;
import muse.util.character.Skin;
import muse.util.dmgl.DmglFrameListener;

public class SetHud
        extends AbstractSetHud
        implements ClientCallbacks,
                   StateListener,
                   DmglFrameListener
{

    private static final String KART_MUSIC = "supermarket/music/kart_level.mp3";

    /**
     * All three managers stay null until initialize runs, and setHudVisible, updateCountdown and
     * the message handlers dereference them.
     */
    private PositionManager positionManager = null;
    private ItemManager itemManager = null;
    private LapManager lapManager = null;

    public void initialize()
    {
        DebugLog.debugPrint ("INIT: Current world name: " + sc.getIsoController().getWorldName());

        super.initialize();
        sc.setZoomLevel(6.0);
        // The frame is loaded before the managers are built because each manager attaches its
        // widgets to it; all three share the hud.xml loader.
        WidgetLoader widgetLoader = new WidgetLoader(sc.getMediaDir() + "/scripts/supermarket/browser/hud.xml");
        dmglFrame = sc.loadFrame("gui");
        itemManager = new ItemManager(dmglFrame, widgetLoader);
        lapManager = new LapManager(dmglFrame, widgetLoader, sc);
        positionManager = new PositionManager(dmglFrame, widgetLoader);
    }

    public void start ()
    {
        sc.setCameraView(2);

        playSound (KART_MUSIC, this, true, (byte) 2);
        setSoundVolume (KART_MUSIC, 1.0f);

        PanelManager.getInstance ();
        PanelManager.getInstance().setRendererEnabled(false);
    }

    public boolean guiKey(int key, boolean down)
    {
        // The base class gets the key first. While the camera is active the remaining keys are
        // left unconsumed.
        if (super.guiKey(key, down))
        {
            return true;
        }
        if (sc.isCameraActive())
        {
            return false;
        }
        switch (key)
        {
        // Both press and release of key 9 are consumed, but the Scores panel is entered, with
        // false, only on release.
        case 9:
            if (down == false)
            {
                ((Scores)sc. getScript("Scores")).enterPanel(false);
            }
            return true;
        }
        return false;
    }

    public void setHudVisible(boolean visible)
    {
        itemManager.setVisible(visible);
        positionManager.setWidgetsVisible(visible);
        lapManager.setLabelsVisible(visible);
    }

    public void custom()
    {
        // The id is the first value of the payload. Each case then reads its own fields in order,
        // so the number and order of reads must match what the sender wrote.
        int messageID = sc.readInt();
        handleHudMessage(messageID);
    }

    protected void handleHudMessage (int messageID)
    {
        super.handleHudMessage (messageID);

        switch (messageID)
        {
        // Message 200 reads the new position and then falls into case 1, which reads the item
        // index. The sender must therefore write two ints.
        case 200:
            int newPosition = sc.readInt();
            positionManager.setPosition(newPosition);
            // no break: continues with the item selection below

        case 1:
            int selectedIndex = sc.readInt();

            // Select current weapon
            itemManager.selectItem(sc.getPlayerEntity(), selectedIndex);

            // Refresh HUD
            refreshHUD();
            break;

        case 2:
            refreshHUD();
            break;

        case 7:
            Log.logInfo("SetHud: HUD_GAME_OVER");
            ((Scores)sc.getScript("Scores")).enterPanel(true);
            break;

        // Both arguments are localized before being placed into the message for messageKey. The
        // text is shown for 3000.
        case 12:
            String messageKey = sc.readString();
            String firstArgument = sc.readString();
            String secondArgument = sc.readString();
            String[] messageArguments = { sc.getMessage(firstArgument), sc.getMessage(secondArgument) };
            boolean modal = sc.readBoolean();
            sc.showUI(sc.formatMessage(messageKey, messageArguments), 3000);
            break;

        // The lap message carries the new lap's start time, the finished lap's time and an arrow
        // flag. A set flag cancels notification 1 before the lap is recorded.
        case 15:
            Log.logInfo("SetHud: HUD_LAP_COMPLETED");
            long startTime = sc.readLong();
            long laptime = sc.readLong();
            boolean hasArrow = sc.readBoolean();

            if (hasArrow)
            {
                cancelNotification(1);
            }

            lapManager.lap(startTime, laptime);
            break;

        // Race-ready hides the Scores panel, resets the lap labels and makes the whole HUD
        // visible.
        case 16:
            Log.logInfo("SetHud: HUD_RACE_READY");
            ((Scores)sc.getScript("Scores")).leavePanel();
            lapManager.initLabels();
            setHudVisible(true);
            break;

        case 18:
            Log.logInfo("SetHud: HUD_RACE_START");
            // The start time read here becomes the reference for the running lap clock.
            lapManager.startRace(sc.readLong());
            sc.setPointerMode(true);
            break;

        case 19:
            Log.logInfo("SetHud: HUD_START_NEW_GAME");
            quitGame();
            break;

        case 20:
            // The engine sound is set as the entity's movingSound property only when the skin is
            // found and yields a sound. Otherwise a warning with a stack trace is logged.
            String configuredSkin = sc.readString();

            // Get the skin of the entity.
            Skin anSkin = sc.getEntitySkin(configuredSkin);

            // The skin should have already bound.  If it did not, log a
            // warning.
            if (anSkin != null)
            {

                // Get the engine sound.
                String engine = GameUtil.getEngineSound(anSkin);

                // Only set the property when there is an engine sound.
                if (engine != null)
                {
                    DebugLog.debugPrint ("Setting engine sound for " + configuredSkin + " to " + engine);

                    sc.getEntityByName(configuredSkin). setProperty (
                        sc.getEntityByName(configuredSkin),
                        (byte) 1,
                        "movingSound",
                        engine,
                        0,
                        false,
                        0.0f);
                }
                else
                {
                    Log.logWarningException("MarketMission.custom: Cannot set movingSound property for " + configuredSkin + " since texture on skin not bound yet!", new Throwable());
                }
            }
            else
            {
                Log.logWarningException ("Skin not yet bound for player " + configuredSkin + " skin prop: " + sc.getPropertyString(configuredSkin, "skin"), new Throwable());
            }
            break;

        // Trap-armed notice: the trap type name is localized, and the deduction is inserted as a
        // number.
        case 21:
            String trapTypeName1 = sc.readString();
            String trapText = sc.getMessage(trapTypeName1);
            int deduction = sc.readInt();
            String messageAsString = sc.formatMessage("MARKET_TRAP_ARMED", new String[] { trapText, Integer.toString(deduction) });
            sc.showUI(messageAsString, 3000);
            break;

        // Trap-triggered notice: the trap type is localized, while the racer name and points are
        // inserted as received.
        case 22:
            String trapTypeName3 = sc.readString();
            String message2AsString = sc.getMessage(trapTypeName3);
            String racerName = sc.readString();
            int points = sc.readInt();
            messageAsString = sc.formatMessage("MARKET_TRAP_TRIGGERED", new String[] {message2AsString, racerName, Integer.toString(points) });
            sc.showUI(messageAsString, 3000);
            break;

        // Self-triggered notice: the first string is used as received, and the second is
        // localized.
        case 23:
            String userName = sc.readString();
            String playersName = sc.getMessage(sc.readString());
            String theString = sc.formatMessage("MARKET_TRAP_SELF_TRIGGERED", new String[] { userName, playersName });
            sc.showUI(theString, 3000);
            break;

        case 24:
            Log.logInfo("SetHud: HUD_END_SCREEN");
            ((Scores)sc. getScript("Scores")). showEndScreenPanel();
            break;

        // The lap label shows the new maximum only at the next lap number update.
        case 25:
            int maxLapCount = sc.readInt();
            lapManager.setMaxLap(maxLapCount);
            break;
        }
    }

    public void refreshHUD()
    {
    }

    public void processScheduledEvent (int eventClass, Object eventData)
    {
        super. processScheduledEvent(eventClass, eventData);
    }

    /**
     * Each call recomputes the current lap time shown on the HUD.
     */
    protected void updateCountdown (long delta)
    {
        lapManager.setTime();
    }

    public void handleStateTransition (Short oldState, Short newState, Object data)
    {
        // The switch is on the state being left, not on newState.
        switch (oldState)
        {
        // Leaving state 89 turns off engine option 3, sets state 2, listens for frame events and
        // starts a timer that repeats every 95 ms.
        case 89:
            sc.setEngineOption(3, false);

            setState((byte) 2);

            dmglFrame.addDmglFrameListener(this);
            notifyEvery(95L, 95L, 1, SECOND_TIMER_KEY);

            refreshHUD();
            break;

        case 97:
            // A one-shot listener: after the next frame ends, it hides the HUD, shows the Scores
            // waiting view and unregisters itself. Inside the anonymous class, this refers to the
            // listener itself.
            FrameListener frameListener = new FrameListener()
            {
                public void nextFrameEnded()
                {
                    setHudVisible(false);
                    ((Scores)sc. getScript("Scores")).waitForPlayers();
                    sc. removePacketHandler(this);
                }
            };

            // Commands are cleared and the listener is registered before MarketMission message 8
            // with 5004 is dispatched.
            sc.clearCommands();
            sc.addPacketHandler(frameListener);
            sc. runRemoteScript("MarketMission", 8);
            sc.writeInt(5004);
            sc.dispatchOutputPacket();
            break;

        // Only state 113 is passed on to the superclass; every other old state is ignored.
        case 113:
            super.handleStateTransition (oldState, newState, data);
            break;

        default:
            break;
        }
    }

    public void updateScore(int newScore, int addedScore)
    {
        // Only the new total is shown; addedScore is not displayed.
        Log.logInfo("SetHud: New player score is " + newScore);
        positionManager.setScore(newScore);
    }

}
