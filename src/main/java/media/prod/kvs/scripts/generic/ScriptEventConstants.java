/*
 * Integer codes shared by the scripts: ids for general, mission, market and cemetery events, timer
 * ids, and game-type selectors. Most groups sit in separate numeric ranges (1-15, 100s, 4000,
 * 5000s, 6000s). Game types reuse 1-8, so they are told apart from event ids only by where they
 * are used.
 */
package media.prod.kvs.scripts.generic;

public class ScriptEventConstants {

    // general events
    public static final int SCRIPT_NEW_AMMO         = 1;
    public static final int SCRIPT_TRAP_DESTROYED   = 2;
    public static final int SCRIPT_CONTAMINATED     = 3;
    public static final int SCRIPT_DECONTAMINATED   = 4;
    public static final int SCRIPT_NEW_WEAPON       = 5;
    public static final int SCRIPT_SHOWER           = 6;
    public static final int SCRIPT_NPC_KILLED       = 7;
    public static final int SCRIPT_NPC_RESPAWNED    = 8;
    public static final int SCRIPT_NEW_LEADER       = 9;
    public static final int SCRIPT_NPC_CONTAMINATION_CHANGED = 10;
    public static final int SCRIPT_AMMO_FULL        = 11;
    public static final int SCRIPT_PLAYER_CAUGHT    = 12;
    public static final int SCRIPT_NPC_VISIT        = 13;
    public static final int SCRIPT_NPC_RACE_START   = 14;
    public static final int SCRIPT_NPC_FROZEN       = 15;

    // mission events
    public static final int SCRIPT_PLAYER_PARALYZED = 4000;
    
    // market events
    public static final int MARKET_TRAP_ACTIVATED   = 5000;
    /**
     * Market codes continue one by one from MARKET_TRAP_ACTIVATED = 5000.
     */
    public static final int MARKET_TRAP_STEAK_DONE  = 5001;
    public static final int MARKET_TRAP_CURSE_DONE  = 5002;
    public static final int MARKET_TRAP_OIL_DONE    = 5003;
    public static final int MARKET_REQUEST_LAP_COUNT= 5004;

    // cemetery events    
    public static final int CEMETERY_PART_BOUNDING_BOX = 6000;
    /**
     * Cemetery codes follow CEMETERY_PART_BOUNDING_BOX = 6000 in steps of one.
     */
    public static final int CEMETERY_START_ZOMBIE   = 6001;
    public static final int CEMETERY_RANDOM_SOUND   = 6002;
    
    
    // timer events
    public static final int TIMER_MISSION_COMPLETED = 100;
    /**
     * Timer codes run from 100 to 108, and 102 is not assigned.
     */
    public static final int TIMER_PLAYER_RESPAWNED  = 101;
    public static final int TIMER_GAME_ENDED        = 103;
    public static final int TIMER_SCORE_PANEL_ITEM  = 104;
    public static final int TIMER_PLAY_WINNERS_VOICE_OVER = 105;
    public static final int TIMER_SHOW_SCORE_PANEL  = 106;
    public static final int TIMER_RACE_COUNTDOWN    = 107;
    public static final int TIMER_AUTO_NEW_GAME     = 108;

    // game types
    public static final int GAMETYPE_TIMED_5        = 1;
    /**
     * Game types are numbered 1 to 8 and overlap the general event ids; for example,
     * GAMETYPE_TIMED_5 and SCRIPT_NEW_AMMO are both 1.
     */
    public static final int GAMETYPE_TIMED_10       = 2;
    public static final int GAMETYPE_TIMED_15       = 3;
    public static final int GAMETYPE_KILLS_5        = 4;
    public static final int GAMETYPE_KILLS_10       = 5;
    public static final int GAMETYPE_KILLS_15       = 6;
    public static final int GAMETYPE_KILLS_20       = 7;
    public static final int GAMETYPE_KILLS_25       = 8;
    /**
     * The constructor is private so the class only holds constants and cannot be instantiated.
     */
    private ScriptEventConstants() {    
    }

}
