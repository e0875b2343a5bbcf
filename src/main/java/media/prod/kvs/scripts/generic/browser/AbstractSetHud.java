package media.prod.kvs.scripts.generic.browser;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import media.prod.kvs.scripts.generic.KvsGameProperties;
import media.prod.kvs.scripts.gui.browser.MainMenu;

import muse.client.ClientCallbacks;
import muse.client.ClientController;
import muse.client.ClientMessage;
import muse.client.protocol.ProtocolCodes;
import muse.client.panel.PanelManager;
import muse.entity.Entity;
import muse.entity.PlayerMind;
import muse.renderer.Renderer3;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.PauseController;
import muse.util.ShortConstants;
import muse.util.StateListener;
import muse.util.TimeKeeper;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglFrameListener;
import muse.util.script.ClientScript;

/**
 * Base HUD script. It follows server states, runs the second and fast timers, handles keys and
 * generic HUD messages, and leaves drawing to subclasses.
 */
public abstract class AbstractSetHud extends ClientScript
         implements ClientCallbacks, StateListener,
                    DmglFrameListener
{
    // code for timed notification events
    protected static final Object SECOND_TIMER_KEY = new Object();
    protected static final Object FAST_TIMER_KEY = new Object();
    
    protected DmglFrame dmglFrame;
    private final NumberFormat numberFormat = NumberFormat.getInstance();

    /** Set by ignoreNextKey. The value is checked in guiKey, the key is
        swallowed and the variable is reset. */
    private boolean skipNextKey = false;

    private long countdownStartTime = 0;
    private long countdownLength = 0;
    private static boolean quitting = false;
    private boolean countingDown = false;

    private long lastIdleCheckTime = 0;
    /**
     * Minimum gap between idle actions, compared with differences of sc.getWorldTime().
     */
    private final long IDLE_CHECK_INTERVAL = 2000L;
    
    public AbstractSetHud()
    {}

    public static void toggleQuit()
    {
    }
    
    public void initialize()
    {
        DebugLog.debugPrint(
            "INIT: Current world name: " + sc.getIsoController().getWorldName());
        // Two integer digits, so 5 is formatted as "05".
        getNumberFormat().setMinimumIntegerDigits(2);

        // setup screen timings
        sc.setZoomLevel(6.0);
        
        // Turn off scripting manager rendering
        sc.setEngineFlag(false);

        // Disable input/output
        sc.setInputEnabled(false);
        
        // Listens for states 89, 113 and 97. handleStateTransition acts only on 89 and 113.
        PanelManager.server.getScores().registerListener(this,
            ProtocolCodes.codeBox89, ShortConstants.ONE_BOXED);
        PanelManager.server.getScores().registerListener(this,
            ProtocolCodes.codeBox113, ShortConstants.ONE_BOXED);
        PanelManager.server.getScores().registerListener(this,
            ProtocolCodes.codeBox97, ShortConstants.ONE_BOXED);
    }

    public void start()
    {
        super.start();
    }

    public void stop()
    {
        super.stop();
    }

    public void processScheduledEvent(int scheduleId, Object data)
    {
        // Keys are matched by identity. Fast-timer events are ignored at this level. Code 1 is the
        // clock tick and code 2 quits the game.
        if (data == SECOND_TIMER_KEY)
        {
            switch (scheduleId)
            {
                case 1:
                    long timeLeft = 0;
                    if(isCountingDown())
                    {
                        // Example: length 60000, start 1000, now 31000 gives 30000 left, clamped
                        // at 0. When not counting down, elapsed time is shown instead.
                        timeLeft = (countdownLength -
                                    (TimeKeeper.getGameTime() -
                                     countdownStartTime));
                        if(timeLeft < 0) timeLeft = 0;
                    }
                    else
                    {
                        timeLeft = (TimeKeeper.getGameTime() -
                                    countdownStartTime);
                    }
                    
                    updateCountdown(timeLeft);
                    break;
                case 2:
                    quitGame();
                    break;
            }
        }
     }
    protected void updateCountdown(long timeLeft){
      
    }
    
    public void handleStateTransition(Short current, Short next, Object oData)
    {
        switch (current.shortValue())
        {
            // Game entered: input arrives through the frame listener, and both timers are
            // registered under id 1.
            case 89:
                // set client run mode
                sc.setCameraViewMode(3, false);
                
                // set local state
                setState((byte) 2);
                
                // add ui frame listener
                dmglFrame.addDmglFrameListener(this);

                //setup timed notifications
                notifyEvery(1000, 1000, 1, SECOND_TIMER_KEY);
                notifyEvery(50, 50, 1, FAST_TIMER_KEY);
   
                // make HUD visible
                refreshHUD();

                break;
            // Game left. cancelNotification(1) stops both timers, since both use id 1.
            case 113:
                // set local state
                setState((byte) 0);

                // hide HUD
                this.setHudVisible(false);
                
                // stop receiving input
                sc.hasActiveScript(this);
                sc.stopScript(this, 220);

                // remove ui frame listener
                dmglFrame.removeDmglFrameListener(this);
                
                // cancel timed notifications
                cancelNotification(1);

                countdownStartTime = 0;
                countdownLength = 0;

                // stop listening to the server
                PanelManager.server.getScores().removeListener(this);
                
                // oData may be null. Code 2 is treated as the server having gone, which leads to
                // the server-down dialog.
                ClientMessage msg = (ClientMessage)oData;
                
                if (msg != null)
                {
	                if(msg.getCode() == 2)
	                {
	                    DebugLog.debugPrint("AbstractSetHud[handleStateTransition]: Server DIED!!!!");
	                    quitGame(true);
	                }
                }
                break;
            default:
                break;
        }
    }

    public String listenerName()
    {
        // Class name plus the hash in hex tells instances of the same HUD apart.
        return this.getClass().getName() + '@' + Integer.toHexString(hashCode());
    }
  
    public void frameSuspended(DmglFrame frame, boolean suspended)
    {
        // Input is registered only while this HUD's own frame is active and not suspended.
        if ((frame != dmglFrame) || suspended)
        {
            sc.hasActiveScript(this);
        }
        else
        {
            sc.isScriptRunning(this);
            sc.startScript(this, 220);
           }
    }
    
    public boolean guiKey(int keyCode, boolean isDown)
    {
        // Exactly one event is swallowed, whatever its key or press/release state.
        if (skipNextKey)
        {
            skipNextKey = false;
            return true;  // eat keypress
        }
        
        // During a cutscene every key, escape included, is passed on.
        if (sc.isCameraActive()) // if client thinks player is in a cutscene
            return false;      // pass key down through to scripting game nodes

        switch (keyCode)
        {
            case 27: // escape
                // Acts on release, but returns true on both press and release so escape never
                // reaches other handlers.
                if (!isDown)
                {
                    // hide the HUD, a stand-alone game is paused
                    this.setHudVisible(false);
    
                    if (Entity.isStandAlone)
                    {
                        PauseController.getInstance().setPaused(true);
                    
                        // make sure moving sound is off
                        String worldName = sc.getLocaleBody().getEntityName();
                        // Clears the player's movingSound property in supermarket worlds when
                        // pausing.
                        if (worldName.startsWith("supermarket"))
                        { 
                            sc.getPlayerEntity().setProperty(
                                sc.getPlayerEntity(), (byte) 1,
                                "movingSound","", 0, false, 0.0f);
                        }
                    }
                    sc.hasActiveScript(this);
                    PanelManager.getInstance().showPanel("InGamePanel");
                }
                return true;
                
            case 79:  // 'O'
            case 111: // 'o'
                if (!isDown)
                {
                    toggleQuit();
                }
                break;
            
            // 305 and 306 are gated by the invert setting, so exactly one button triggers the idle
            // action, on press.
            case 305:
                // mouse button, used when the buttons are not inverted
                if (!PanelManager.getInstance().getClientContext().isInvertMouseButtons())
                {
                    if (isDown)
                        triggerIdleAction();
                }
                break;
                
            case 306:
                // mouse button, used when the buttons are inverted
                if (PanelManager.getInstance().getClientContext().isInvertMouseButtons())
                {
                    if (isDown)
                        triggerIdleAction();
                }
                break;
                
            default:
                break;
        }
        
        /** return false here so as not to eat the key. */
        return false;
    }

    
    private void triggerIdleAction()
    {
        /** ignore clicks that come too soon after the last one, so that
         * idle animations don't blend together */
        long currentTime = sc.getWorldTime();
        // Throttles both the idle animation and message 8 to one per IDLE_CHECK_INTERVAL.
        if ((currentTime - lastIdleCheckTime) >= IDLE_CHECK_INTERVAL)
        {
            lastIdleCheckTime = currentTime;

            String animName = ((PlayerMind)sc.getPlayerEntity()).getAnimationEngine().
                getCurrentSequence().getName();
            DebugLog.debugPrint("CURRENT ANIM=" + animName);
            if (animName.startsWith("IDLE"))
            {
                // pick a random idle action
                String anim = randomIdleAction();
    
                // and play it
                sc.playAnimation(anim, false);
            }
            
            /** Send message 8 to the game server with our id and name. */
            sc.runRemoteScript("KVSGame", 8);
            sc.writeInt(1);   
            sc.writeString(sc.getPlayerName());        
            sc.dispatchOutputPacket();
        }
    }


    private String randomIdleAction()
    {
        String anim = "";

        // Math.random() is in [0,1), so the value is 0–2. default shares case 0 so anim is never
        // left empty.
        switch ((int)(3f * Math.random()))
        {
            default:
            case 0:
                anim = "TBUTT";
                break;
            case 1:
                anim = "TFINGER";
                break;
            case 2:
                anim = "TBLOW";
                break;
        }

        return anim;
    }


	/** Mouse buttons are ignored here **/
	public void guiMouseButtons(int button, boolean pressed, int modifiers, int count) {

	}
    
    public abstract void setHudVisible(boolean vis);
    
    
    /** 
     * Handle a minigame message sent out by the server.
     * This handles the generic HUD messages.
     */
    protected void handleHudMessage(int hudCode)
    {
        switch(hudCode)
        {
            // Each case reads its fields in the order sent. The count and order of reads must
            // match what the server wrote, or later reads pick up the wrong data.
            case 19: // start new game
                Log.logInfo("SetHud: HUD_START_NEW_GAME");
                // A new game restarts the clock from the server's start time and re-registers both
                // timers.
                countdownStartTime = sc.readLong();  
                Renderer3.getInstance().getInputManager().flushQueuedInput();
                refreshHUD();
                //setup timed notifications
                notifyEvery(1000, 1000, 1, SECOND_TIMER_KEY);
                notifyEvery(50, 50, 1, FAST_TIMER_KEY);
                break;

            case 7: // game over
                Log.logInfo("AbstractSetHud: HUD_GAME_OVER");
                cancelNotification(1);
                break;

            case 13: // countdown
                Log.logInfo("SetHud: HUD_TYPE_COUNTDOWN");
                countdownLength = sc.readLong();
                countdownStartTime = sc.readLong();

                // A length of 0 switches the clock to elapsed-time mode.
                setCountingDown(countdownLength != 0);
                break;
            
            case 11: // message
                String chatText = sc.readString();
                boolean persistent = sc.readBoolean();
                // Shown for 3000 ms.
                sc.showUI(chatText, 3000);
                break;
                
            case 6: // hud visibility
                boolean vis = sc.readBoolean();
                DebugLog.debugPrint("Setting hud visibility to " +
                    vis);
                this.setHudVisible(vis);
                break;

            case 14: // medals
                // read list of medal names
                List newMedals = new ArrayList();
                // A count, followed by that many medal names.
                int medalC = sc.readInt();
                Log.logInfo("AbstractSetHud: HUD_SET_MEDALS for " + medalC
                        + " medals.");
                for(int i = 0 ; i < medalC ; ++i)
                {
                    newMedals.add(sc.readString());
                }
                
                // write medal info to xml
                KvsGameProperties.getInstance().writeMedals(newMedals);
                break;
		}
	}
    
    public abstract void refreshHUD();
    
    public void ignoreNextKey()
    {
        skipNextKey = true;
    }
    
    /** Go back to the main menu **/
    public void quitGame()
    {
        quitGame("main menu");
    }

    /** Quit the game, and report that the server quit us because it died **/
    public void quitGame(boolean argServerGone)
    {
        quitGame("main menu", argServerGone);
    }
    
    /** go to the specified page **/
    public void quitGame(String pageName)
    {
       quitGame(pageName, false);
    }

    public void quitGame(String pageName, boolean serverGone)
    {
        // Returns at once while quitting is set, so a quit already under way is not repeated.
        if (quitting) return;

        sc.getScript("ControlSound").closeAllSounds();
        
        this.setHudVisible(false);
        
        // stop receiving input
        sc.hasActiveScript(this);

        // remove this object from the notification list
        cancelAllNotifications();

        // unpause
        PauseController.getInstance().setPaused(false); 

        PanelManager pm = PanelManager.getInstance();
        ClientController cc = pm.getClientContext();
        
        // show logoff string
        if (!serverGone)
            cc.showLoadingText(".logoff");
        
        // clean up panels and show the requested page
        pm.clearPanels();
        pm.showPanel(pageName);

        if (serverGone)
        {
            ((MainMenu)sc.getScript("MainMenu")).showServerDownDialog();
        }
    }
    
    
    protected NumberFormat getNumberFormat()
    {
        return numberFormat;
    }

    protected void setCountingDown(boolean f)
    {
        DebugLog.debugPrint("COUNT DOWN=" + f);
        countingDown = f;
    }

    protected boolean isCountingDown()
    {
        return countingDown;
    }

    public abstract void updateScore(int score1, int score2);
}
