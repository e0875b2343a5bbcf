package media.prod.kvs.scripts.generic.browser;

/**
 * This class defines constants used to communicate between the server
 * and client scripts.
 */
public class CommandConstants {
    ///////////////////////////////////////////
    // Commands received by the client Heads Up Display   //
    ///////////////////////////////////////////
    public static final int HUD_NEW_ITEM = 1;           // Display the item just picked up by the player
    /**
     * Values must stay unique within this HUD group only. The groups below start again at 1, 100
     * or 200, so a number has meaning only together with the script that receives it.
     */
    public static final int HUD_REFRESH_INVENTORY = 2;  // Refresh the inventory
    public static final int HUD_REFRESH_SCORE = 3;      // Refresh the score
    public static final int WEAPON_ACTIVATE = 4;        // Activate a weapon
    public static final int HUD_REFRESH_POSITION = 5;   // Refresh the players current position in the race
    public static final int HUD_VISIBILITY = 6;         // Set Hud visibility
    public static final int HUD_GAME_OVER = 7;          // Set Hud state to game over
    public static final int HUD_REFRESH_HEALTH = 8;     // Update the Players health
    public static final int HUD_NEW_AMMO = 9;           // Add ammo to your currentWeapon
    public static final int HUD_NEW_WEAPON = 10;        // Add weapon to your inventory
    public static final int HUD_DISPLAY_MESSAGE = 11;   // Display a message in the race hud
    public static final int HUD_DISPLAY_MESSAGE_FRAG = 12;   // Display a message in the race hud for a frag
    public static final int HUD_TIME_COUNTDOWN = 13;    // Time counting down
    public static final int HUD_SET_MEDALS = 14;        // Display medals
    public static final int HUD_LAP_COMPLETED = 15;     // Lap completed
    public static final int HUD_RACE_READY = 16;        // Ready for start of race
    public static final int HUD_RACE_START_WARNING= 17; // Race almost starting
    public static final int HUD_RACE_START = 18;        // Start the race
    public static final int HUD_START_NEW_GAME = 19;    // Start a new game
    public static final int HUD_MARKET_ENGINE_SOUND = 20; // Start playing the market engine sound
    public static final int HUD_DISPLAY_MESSAGE_TRAP_ARMED = 21;   // Display message trap armed
    public static final int HUD_DISPLAY_MESSAGE_TRAP_TRIGGERED = 22;   // Display message trap triggered
    public static final int HUD_DISPLAY_MESSAGE_TRAP_SELF_TRIGGERED = 23;   // Display message trap set off by player
    public static final int HUD_END_SCREEN = 24;	//Display the end game stats screen
    public static final int MARKET_LAP_COUNT = 25;	// Display the player lap count for the market level
    
    ///////////////////////////////////////////
    //  Notifications to the Timer script    //
    ///////////////////////////////////////////
    public static final int NOTIFY_TIMER_REFRESH = 1;    // Refresh the text label showing the time left on the timer
    public static final int NOTIFY_TIMER_QUIT = 2;       // Stop the timer
    public static final int NOTIFY_SCORE_PANEL_ITEM = 3; // Increase score for item just picked up
    public static final int NOTIFY_RACE_WARNING  = 4;    // Display warning in the race times
    public static final int QUIT                 = 5;    // Used to quit the client script
    public static final int NOTIFY_ENGINE        = 6;    // Notify the engine to change state

    ///////////////////////////////////////////
    //  Notifications to the Residence script    //
    ///////////////////////////////////////////
    public static final int RESIDENCE_PLAYER_CAUGHT = 100;   // Player has been caught
    /**
     * Residence values start at 100 and the race value at 200, outside the 1-based ranges used
     * above.
     */
    public static final int RESIDENCE_DISPLAY_END_MESSAGE = 101; // Display end of game message


    ///////////////////////////////////////////
    // Commands received by the Race Game      //
    ///////////////////////////////////////////
    public static final int HUD_POSITION_CHANGED = 200; 

    ///////////////////////////////////////////
    // Commands send to and received by the ControlVoiceOver script  //
    ///////////////////////////////////////////
    public static final int CUSTOM_REQUEST_PROFILE  = 1;
    /**
     * ControlVoiceOver.custom reads these as the first int. The reply carries CUSTOM_SEND_PROFILE,
     * then player name, character name and voice pack number, in that order.
     */
    public static final int CUSTOM_SEND_PROFILE     = 2;

    ///////////////////////////////////////////
    //Commands received by the ControlVoiceOver script on the CLIENT for making the entities speak
    ///////////////////////////////////////////
    public static final int CUSTOM2_ACTION_TAUNT    = 1;
    /**
     * ControlVoiceOver.custom2 reads these as the first int. Each value has its own trailing
     * fields there, and a value with no case in that method is silently ignored.
     */
    public static final int CUSTOM2_ACTION_FRAG     = 2;
    public static final int CUSTOM2_ACTION_GFIRST   = 3; //get it first
    public static final int CUSTOM2_ACTION_CFIRST   = 4; //catch them first
    public static final int CUSTOM2_ACTION_TRAP     = 5;
    public static final int CUSTOM2_ACTION_GCOMPLETE   = 6;
    public static final int CUSTOM2_ACTION_BED  = 7; // jumping on the bed
    public static final int CUSTOM2_ACTION_TOILET   = 8; // the toilet

    /**
     * Constants holder; not meant to be instantiated.
     */
    private CommandConstants() {}
}
