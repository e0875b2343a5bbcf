package media.prod.kvs.scripts.wasteball.browser;

import media.prod.kvs.scripts.GameUtil;
import media.prod.kvs.scripts.generic.browser.AbstractSetHud;
import media.prod.kvs.scripts.gui.browser.Scores;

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
 * This manages the hud rendering and interaction. It has modules for the weapons, items and contamination.
 *
 */
public class SetHud extends AbstractSetHud implements ClientCallbacks,
                                               StateListener,
                                               DmglFrameListener
{
    // This is the level music
    private static final String MUSIC_PATH = "wasteball/music/wasteball_level_music.mp3";

	private ItemManager itemManager = null;
	private WeaponManager weaponManager = null;
    private ContaminationManager contaminationManager = null;
	private DmglLabel timerLabel = null;
    private DmglImage timerBox = null;
    
    /**
     * Creates the HUD frame, its widgets and the sub managers.
     */
    public void initialize()
    {
        // initalize script
    	DebugLog.debugPrint("INIT: Current world name: " + sc.getIsoController().getWorldName());	
    	
        // Parent setup runs first, before the frame and widgets are created here.
        super.initialize();

        sc.setZoomLevel(6.0);

        WidgetLoader wl = new WidgetLoader(sc.getMediaDir()
                        + "/scripts/wasteball/browser/hud.xml");


        // Create frame and send it to the controller for registering purposes
        dmglFrame = sc.loadFrame("gui");
        sc.showFrame(dmglFrame);

        // Create elements
        timerLabel = new DmglLabel(dmglFrame, "timerlabel");
		timerBox = new DmglImage("timerbox", dmglFrame);

		// Load the stuff
        try
    	{
	        wl.loadLabel(timerLabel);
	        wl.loadImage(timerBox);
    	}
    	catch (Exception e)
    	{
    		Log.logFatalException("Error loading widget", e);
    	}

    	// Create sub managers. These will load the widgets
        contaminationManager = new ContaminationManager(dmglFrame, wl);
        
		// These managers must exist before setHudVisible below, which calls into every one of
		// them.
		itemManager = new ItemManager(dmglFrame, wl);
        weaponManager = new WeaponManager(dmglFrame, wl);
        
        // Show all images in hud
        setHudVisible(true);

    	// Start with an empty bar
    	contaminationManager.setContamination(0);

    }

    /**
     * Starts the Wasteball music
     */
    public void start()
    {
    	sc.setCameraView(3);

        // Start the music and set volume
        // Start a repeating sound effect, and allow for overlays. Also use priority 2.
        playSound(MUSIC_PATH, this, true, (byte)2);
        setSoundVolume(MUSIC_PATH, 1.0f);
        
        PanelManager.getInstance();
        PanelManager.getInstance().setRendererEnabled(true);

    }

    /** Handles the HUD keyboard shortcuts. */
    public boolean guiKey(int keyCode, boolean down) 
    {
        
    	// The parent gets the key first. A true result means it consumed the key, and nothing
    	// below runs.
    	if( super.guiKey(keyCode, down))
    	{
    		return true;
    	}

    	// If entrance movie is running, GUI is not active
    	if (sc.isCameraActive())
    	{
    		return false;
    	}

    	int selectedWeaponIdx = -1;
    	Entity player = null;
    	
    	// Check which key is connected to weapon selection keys   	
    	switch(keyCode)
    	{
	        case 9: // tab
    			// Acts on release only. Both press and release return true, so the press is
    			// consumed as well.
    			if(!down)
    			{
                    ((Scores)sc.getScript("Scores")).enterPanel(false);
    			}
    			return true;
    		
    		case 49: // '1' to '5'
    		case 50:
    		case 51:
    		case 52:
    		case 53:
    			if(!down)
    			{
    	    		// Calculate number of the weapon pushed
    	    		selectedWeaponIdx = keyCode - 48;
    	    		player = sc.getPlayerEntity();
    	    		
    	    		// Keys '1' to '5' (codes 49 to 53) map to weapon indices 1 to 5, matching
    	    		// WeaponManager's numbering. A successful weapon selection clears the selected
    	    		// item.
    	    		if(weaponManager.selectWeapon(player, selectedWeaponIdx))
        			{
        				itemManager.unselect(player);
        			}
    			}
    			return true;


            // 'R' or 'r' reloads the current weapon
            case 82:
            case 114:
                if(!down)
                {
	                Entity weapon = sc.getCurrentItem(sc.getPlayerName());
                    if (weapon != null)
                    {
                        weapon.setProperty(weapon, (byte)3, "reload", null, 0, true, 0f);
                    }
                }

                return true;
    		case 91: // '['
    			if(!down)
    			{
                //game-specific:
                itemManager.previousItem(sc.getPlayerEntity());
                refreshHUD();
    			}
                return true;
    		case 93: // ']'
    			if(!down)
    			{
                itemManager.nextItem(sc.getPlayerEntity());
                refreshHUD();
    			}
                return true;
        }

    	return false;
    }

    /** 
     * This handles mouse scroll weapon selection.
     */
	public void guiMouseButtons(int button, boolean state, int x, int y) 
	{
		// Check if mousewheel was used
		if(! state)
		{
			return;
		}
		
		Entity player = null;
		
		// Only presses reach this point, and only wheel codes 353 and 354 are acted on; other
		// buttons are ignored.
		switch(button)
		{
			case 353: // wheel up
				//Get the next weapon
				player = sc.getPlayerEntity();
				weaponManager.selectNextWeapon(player);

				break;
			case 354: // wheel down
				//Get the previous weapon
				player = sc.getPlayerEntity();
				weaponManager.selectPreviousWeapon(player);
				break;
		}
	}


    /** 
     * When switching between hidden/visible hud, the widgets need to be made visible again
     * @param visible
     */
    public void setHudVisible(boolean visible)
    {
    	// Clock
        timerBox.setVisible(visible);
        timerLabel.setVisible(visible);

        // Sub managers
        contaminationManager.setWidgetsVisible(visible);
        
        itemManager.setVisible(visible);
        weaponManager.setVisible(visible);
	}

	/*
     * Called when there is a custom message on the stream
     */
    public void custom()
    {
        // The message ID is read first. handleHudMessage then reads any payload that follows it
        // from the same stream.
        int hudMsgID = sc.readInt();

        handleHudMessage(hudMsgID);
    }

    /**
     * Handles a hud message.
     * @param hudMsgID The ID of the message
     */
    protected void handleHudMessage(int hudMsgID)
    {
    	// Let parent instance handle the common messages
    	super.handleHudMessage(hudMsgID);
    	
    	// The parent sees every ID first. Each case must read exactly the fields the sender wrote,
    	// in the same order, or later reads on the stream fall out of step.
    	int itemId; // For item change messages
   		switch(hudMsgID)
        {
        	case 1: // player item changed
        		// Read integer ID of the item and select it
        		itemId = sc.readInt();
        		itemManager.selectItem(sc.getPlayerEntity(), itemId);
        		refreshHUD();            		
        		break;

        	case 2: // inventory changed
        		// The int in this message is read only to move past it.
        		sc.readInt();
        		refreshHUD();
        		break;

			case 7: // game over
				// When game ends, show the scores
			{
			    Log.logInfo("SetHud: HUD_GAME_OVER");
			    
			    ((Scores)sc.getScript("Scores")).enterPanel(true);
			}
			break;
			
			case 8:
			{
	    		int newPosition = sc.readInt();
	        	Log.logInfo("SetHud: New player position is " + newPosition);
	      		contaminationManager.setContamination(newPosition);
			}
			break;
			
			case 9: // new player weapon
			{
		    	// IF we have autoswitch set, we need to swap the active weapon
		    	if(PropertiesManager.getPropertiesManager().getBooleanProperty("client", "autoSwitchWeapon"))
		    	{
		    		int entityId = sc.readInt();
		    		Log.logInfo("SetHud: New player weapon is " + entityId + " which is a " + sc.getEntityName(entityId));
		    		sc.setCurrentItem(sc.getPlayerName(), sc.getEntityName(entityId));
    	    	}
				refreshHUD();	
			}
			break;
			case 12: // frag message
			{
				// Fetch info out of the stream
					String item = sc.readString();
					String advertText1 = sc.readString();
					String advertText2 = sc.readString();
					
					// Localize the two message arguments
					String[] postItText = new String[2];
					postItText[0] = sc.getMessage(advertText1);
					postItText[1] = sc.getMessage(advertText2);
					
					boolean doLogoff = sc.readBoolean();
					
					sc.showUI(sc.formatMessage(item, postItText), 3000L);
				}
			break;
			case 19: // start new game
			{
				Log.logInfo("SetHud: HUD_START_NEW_GAME");
				((Scores)sc.getScript("Scores")).leavePanel(true);
				weaponManager.selectNextWeapon(sc.getPlayerEntity());
				contaminationManager.setContamination(0);
			}
			break;
        }
    }
    
    public void refreshHUD()
    {
    	Entity player = null;    	
    	Entity inventoryItem = null;
    	
    	player = sc.getPlayerEntity();

    	// This listing is for debugging only; the display is updated by the two refresh calls at
    	// the end. The player returned by getPlayer must not be null here.
    	DebugLog.debugPrint("We have " + player.getInventoryCount() + " inventory items:");
    	
        for(int i = 0; i < player.getInventoryCount(); ++i)
        {
            inventoryItem = player.getInventoryItem(i);
            if(inventoryItem.isType(256)) // weapon
            {
                DebugLog.debugPrint("\t" + i + " - weapon - " + inventoryItem.getEntityName() + " of type " + inventoryItem.getEntityType());
            }
            else
            {
                DebugLog.debugPrint("\t" + i + " - other - " + inventoryItem.getEntityName() + " of type " + inventoryItem.getEntityType());
            }
        }



    	weaponManager.refresh(player);   	
    	itemManager.refresh(player);
    }


    /**
     * This method handles events outside the ordinary update() frequency.
     *
     * For each event, there is an optional object of data that was sent when the event was scheduled.
     * 
     * @param scheduleID - int with ID how the event was scheduled. This is to tell events apart.
     * @param data - The data object identifier
     */
    public void processScheduledEvent(int scheduleID, Object data)
    {
        super.processScheduledEvent(scheduleID, data);

        // Only events scheduled with FAST_TIMER_KEY are handled here, compared by reference. ID 1
        // refreshes the weapon display.
        if(data == FAST_TIMER_KEY)
        {
           	switch(scheduleID)
        	{
        		case 1: // refresh weapons
        		{
        			weaponManager.refresh(sc.getPlayerEntity());
        			break;
        		}
        		
        		default:
        			break;
        	}
        }
    }

    protected void updateCountdown(long millisecondsLeft)
    {
    	// Integer division drops the partial second: 125500 ms gives 125 s, shown as 2 minutes and
    	// 5 seconds. Minutes are not wrapped into hours.
    	long secondsLeft = millisecondsLeft / 1000;
    	long seconds = (secondsLeft % 60);
    	long minutes = (secondsLeft / 60);
        String label = getNumberFormat().format(minutes) + ":" + getNumberFormat().format(seconds);
        timerLabel.setText(label);
    }

    /**
     * Called when a state transition happens.
     *
     * @param oldState The old state.
     * @param newState The new state.
     * @param data Object passed with the transition.
     *
     * @see StateListener
    */
    public void handleStateTransition(Short oldState, Short newState, Object data)
    {
        super.handleStateTransition(oldState, newState, data);

        // When leaving state 97, selects weapon 1 and applies the local player's skin to the
        // player entity.
        switch (oldState.shortValue())
        {
            case 97:
                {
                	weaponManager.selectWeapon(sc.getPlayerEntity(), 1);

                    // Set the Player's skin
                    sc.getPlayerEntity().setProperty(sc.getPlayerEntity(), (byte)1, "skin",
                            GameUtil.getPlayerSkin(sc.getPropertyString(sc.getPlayerName(), "skin")), 0, false, 0.0f);
                }
                break;
        }

    }

    /**
     * The rank is shown as an ordinal through setPosition, so 2 becomes "2nd".
     */
    public void updateScore(int score, int rank)
    {
		// Set score and position to a label
		Log.logInfo("SetHud: New player score is " + score);
		contaminationManager.setScore(score);
		contaminationManager.setPosition(rank);
    }

}
