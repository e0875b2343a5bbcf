package muse.entity;

/**
 * EntityConstants.java
 */

public interface EntityConstants
{
	// FLAGS
	public static final int WIZARD = 1;
	/**
	 * The flags are powers of two so they can be ORed into one int and tested with AND.
	 */
	public static final int FERTILE = 2; // can be used with clone()
	public static final int READABLE = 4;
	public static final int WRITEABLE = 8;

	public static final int OWNER = 16; // forward any methods called on parent back to itself
	public static final int PARENT = 32; // forward any methods called on children to itself


	// PERMISSIONS LEVELS - bit fields!
	public static final int PERM_NONE 		= 0; // Script can't be modified or activated
	public static final int PERM_ALL 		= 1; // Script can be activated by anyone
	public static final int PERM_SELF 		= 2; // Script can be executed by itself only
	public static final int PERM_PROG 		= 4; // Script can be executed by programmer only
	/**
	 * This alias has the same bit as PERM_PROG, so setting or testing either one means the other.
	 */
	public static final int PERM_PROGRAMMER = 4; // Script can be executed by programmer only (for backwards compatibility)
	public static final int PERM_NPC 		= 8; // Script can only be executed by NPC
	public static final int PERM_OWNER 		= 16; // Script can be executed by owner only
	public static final int PERM_PARENT 	= 32; // If child entity is the owner and calls parent's script, it inherits the same security as the owner script's access level.
	public static final int PERM_OP 		= 64; // Script can be executed by operator
	/**
	 * This alias has the same bit as PERM_OP.
	 */
	public static final int PERM_OPERATOR 	= 64; // Script can be executed by operator (for backwards compatibility)
	public static final int PERM_WIZ 		= 128; // Script can be executed by wiz/admin
	/**
	 * This alias has the same bit as PERM_WIZ.
	 */
	public static final int PERM_WIZARD 	= 128; // Script can be executed by wiz/admin (for backwards compatibility)
	public static final int PERM_SYSTEM 	= 256; // Script can only be modified by the system - Set by system

	/**
	 * Controlling players
	 */
	public static final int PLAYER				= 0x00000001;
	public static final int NIGHT_VISION 		= 0x00000002;
	public static final int NPC 				= 0x00000004;

	/**
	 * Entity type flags
	 */
	public static final int ALARM_GRID 					= 0x00000008; 
	public static final int ONLY_COLLISION_NOTIFY 		= 0x00000010; // only collision_notify message is sent not any
	public static final int MOTION_DETECTOR 			= 0x00000020; // MOTION_DETECTOR
	public static final int TELEPORTER 					= 0x00000040; // for use with the PM_TRANSLATE physics model.
	public static final int BILLBOARD 					= 0x00000080;
	public static final int WEAPON 						= 0x00000100; // is entity a weapon (NPC's know to use it, target items (weapons) show up in HUD)
	public static final int SPELL 						= 0x00000200; // similar to weapon (weapons are represented by 3d models, spells by icons and particle FX)	
	public static final int SHIELD 						= 0x00000400; // can block damage 

	public static final int SOUND_SOURCE 				= 0x00000800;
	public static final int BALL 						= 0x00001000; // can be used as projectile, special reflection rules
	public static final int BASKET						= 0x00002000; // can score if ball drops on sensor (has a BALL property)
	public static final int CLOCK						= 0x00004000;
	public static final int VIDEO_SOURCE				= 0x00008000;
	public static final int LIGHTNING					= 0x00010000;
	public static final int LIGHT						= 0x00020000; // object can emit light
	public static final int TEXT_DISPLAY				= 0x00040000;
	public static final int PACKAGE						= 0x00080000;

	public static final int MAP							= 0x00100000; // is a map
	public static final int NO_NICKNAME					= 0x00200000; // do NOT show nicknames of this entity!!!
	public static final int SCOREBOARD					= 0x00400000; // Scoreboard/Nametag entity
	public static final int GOAL						= 0x00800000; // Goaltending mind + Events
	public static final int MONITOR						= 0x01000000; // for WallMonitorMind
	public static final int SURVEILLANCE_CAMERA			= 0x02000000; // SurveillanceCameraBody
	public static final int DOOR 						= 0x04000000; // Doors can be locked and unlocked and represent actual gate in the code.
	public static final int BOMB						= 0x08000000; // Fuse body as well
	public static final int CONTAINER					= 0x10000000; // lockers, chests, etc.  For use with text menu pickup items and weight.
	public static final int KEY							= 0x20000000;
	/**
	 * This is the highest bit below the sign bit. A next flag at 0x80000000 would make the int
	 * negative.
	 */
	public static final int SPOT_LIGHT					= 0x40000000;


	// WEAPONS
	public static final short MACHINEGUN					= 0;  // typically an automatic hand-held weapon
	public static final short RAILGUN					= 1;  // large hand held weapon with optional zoom
	public static final short ROCKETLAUNCHER			= 2;  // shoulder-mounted rocket launcher
	public static final short SHOTGUN					= 3;  // typically a slower fire rate hand-held weapon
	public static final short PLASMA					= 4;  // large hand-held plasma weapon
	public static final short HANDGUN					= 5;  // small handgun 
	public static final short MELEE						= 6;  // body will attack howver it's entity parent specifies
	public static final short RIFLE						= 7;  // entity should have a sniper scope 
	public static final short STUN_GUN					= 8;
	public static final short TRANQUILIZER_GUN			= 9;


	// SPELLS
	public static final short MORPH						= 0;
	public static final short BLAST						= 1; // can be any spell which has target effected "explosively"
	public static final short HEAL						= 2; // entities with health will be healed by the spell
	public static final short TIME_WARP					= 3;

	// AMMUNITION
	public static final short MACHINEGUN_AMMO_1			= 0;  // small/fast bullets, ammo entity, weight value, and particle system
	public static final short RAILGUN_AMMO_1			= 1;  // large fast traveling bullets with great range, and trailFX
	public static final short ROCKETLAUNCHER_AMMO_1		= 2;  // moderate speed bullets with explosive damage, large smoke trail
	public static final short SHOTGUN_AMMO_1			= 3;  // spread out bullets, moderate stopping power
	public static final short PLASMA_AMMO_1				= 4;  // plasma ball with explosive damage
	public static final short HANDGUN_AMMO_1			= 5;  // single bullet, small slug texture
	public static final short RIFLE_AMMO_1				= 6;
	public static final short MELEE_AMMO_1				= 7;
	public static final short SHOTGUN_SHELL				= 8;  // small projectile bullet
	public static final short BULLET_SHELL				= 9;  // small projectile bullet
	public static final short TNT_AMMO_1				= 10; // some sort of dynamite explosive ammo
	public static final short WOOD_PIECE_1				= 11;
	public static final short FLASH_BANG				= 12;
	public static final short STUN_GUN_CHARGE			= 13;
	public static final short TRANQUILIZER_DART			= 14;
	/**
	 * This marks a weapon that fires without taking ammunition or container weight into account.
	 */
	public static final short DOES_NOT_USE_AMMO			= 15; // Don't look for ammo in container when trying to fire weapon (Nor should weight be added from container)


	// AMMUNITION TYPES
	public static final byte ALL		    = 0;
	public static final byte EXPLOSIVE		= 1;
	public static final byte ENERGY			= 2;
	public static final byte BULLET			= 3;
	public static final byte HANDHELD		= 4;
	public static final byte DART			= 5;

	// SHIELD ITEM NAMES
	public static final short SPHERE_SHIELD = 0;


	// CONDITION ENUMERATION
	public static final int CE_NONE 		= -1;
	public static final int CE_ENTITY 		= -2; 	// Actual condition (Damage) will be looked for in attached ConditionVars
	public static final int CE_NOT_IN_LOCALE = -3; 	// Entity is being used to track an entity not currently in the locale 
													// (allows for out of locale messaging)

	/**
	 * Bounding Definitions
	 */
	public static final byte CD_NONE 		= 0;
	public static final byte CD_BB 			= 1;
	public static final byte CD_BS 			= 2;
	public static final byte CD_BC 			= 3;
	public static final byte CD_EXACT 		= 4;
	/**
	 * This is the upper bound of the CD_ values and equals CD_EXACT. Raise it if a new bounding
	 * type is added.
	 */
	public static final byte CD_MAX 		= 4;

	/**
	 * Collision Types
	 */
	public static final int CP_PROJECTILE	= 0x00000001;
	public static final int CP_PLAYER		= 0x00000002;	
	public static final int CP_NPC			= 0x00000004; 
	public static final int CP_ENTITY		= 0x00000008;  // hit a "normal" entity
	public static final int CP_RANGE_CHECK	= 0x00000010;

	public static final int INACTIVE			= 0;
	public static final int ACTIVE 				= 1;

	/**
	 * Light definitions
	 */
	public static final byte BACKGROUND 	= 0;
	public static final byte POINT 			= 1;
	public static final byte CONE 			= 2;
	public static final byte POINT_NO_PAN	= 3;

	// DEFINITION OF PI / 2
	public static final float PI90 = 1.5707964f;

	/**
	 * These are indexes into float[3] positions. Y is the vertical axis; ElevatorMind reads
	 * position[1] as height.
	 */
	public static final int X = 0;
	public static final int Y = 1;
	public static final int Z = 2;

	// Multiply an angle in degrees by this to get radians.
	public static final float DEGREES_TO_RADS = (float)0.017453292;

	// Sometimes the corpse doesn't have a border/gold value in it (shouldn't let player pick up)
	public static final int MONEY_NOT_USED = -1;

	// Max Entity Name Length
	public static final int MAX_ENTITY_NAME_LENGTH = 64;

	/**
	 * Sound Categories
	 */
	public static final byte ALL_SOUNDS = 0;
	public static final byte GUI = 1;
	public static final byte MUSIC = 2;
	public static final byte FX = 3;
	public static final byte COMBAT = 4;
	public static final byte NON_GUI = 5;

	/**
	 * Property results
	 */
	public static final int PR_NO_SUCH_PROP = 0x1;
	public static final int PR_INVALID_PERMS= 0x2;
	public static final int PR_ADDED = 0x3;
	public static final int PR_DELETED = 0x4;
	public static final int PR_INVALID_VALUE = 0x5;
	public static final int PR_CHANGED = 0x6;
	public static final int PR_NON_WRITEABLE = 0x7;
	public static final int PR_NON_READABLE = 0x8;
	public static final String PR_STR_NON_READABLE = "Non Readable";


	//	Entity forwarding result (MindResultSet)
	public static final int PR_FORWARDED = 0x9;


	// STRING JUSTIFY DEFINITIONS
	public static final byte TOP = 0;
	public static final byte CENTER = 1;
	public static final byte BOTTOM = 2;
	public static final byte LEFT = 3;
	public static final byte RIGHT = 4;

	/**
	 * Value 4 is not used in this sequence.
	 */
	public static final int FPV_NONE = 0;  // Render 3rd person
	public static final int FPV_STANDARD = 1; // Render item based on entitybody's offset from the wielder (default)
	public static final int FPV_WEAPON = 2;  // Any weapon wihtin 25? units of the player will do
	public static final int FPV_BINOCULARS = 3; // Binocular supported view
	public static final int FPV_SPELL = 5; // Stand magnic aide in front of the player (likely black)
	public static final int FPV_MAP = 6; // Hand a map in front of the player
	public static final int FPV_CAMERA = 7; // Point something at the player
	public static final int FPV_STATIC = 8; // No update to position, used for stationary items
	public static final int FPV_STUN_GUN = 9; // position stun gun near the player's hands with muzzle axis vector pointing forward
	public static final int FPV_NIGHT_VISION = 10;
	public static final int FPV_RADAR = 11;

	// Move To Facade Definitions
	public static final int MTF_NONE			= 0x00000000;
	public static final int	MTF_APPEND			= 0x00000001;
	public static final int	MTF_CANCEL			= 0x00000002;
	public static final int	MTF_DELETE			= 0x00000004;
	public static final int MTF_INSERT			= 0x00000008;	
	public static final int MTF_RESTART			= 0x00000010;
	public static final int MTF_PAUSE			= 0x00000020; // paused
	public static final int MTF_PREVIOUSLY_INSERTED = 0x00000040; // is the insert new or being re-used?
	public static final int MTF_END_OF_STACK	= 0x00000080; // we are done with the movement
	public static final int MTF_REACHED_WP		= 0x00000100; // Reached waypoint -- generate event
	public static final int MTF_STARTED_MOVING_TOWARD_WP = 0x00000200; // moving toward new waypoint -- generate event (true while moving towards first waypoint only)
	public static final int MTF_STARTED_MOVING_TO_LAST_WP = 0x00000400;  // true if last waypoint is current

	// Move To Type definitions
	public static final int MTT_IDLE 				= 0;
	public static final int MTT_WALK 				= 1;
	public static final int MTT_RUN 				= 2;
	public static final int MTT_CROUCH 			= 3;
	public static final int MTT_JUMP 				= 4;
	public static final int MTT_FLY 				= 5;
	public static final int MTT_SWIM 				= 6;
	public static final int MTT_CLIMB 			= 7;	

	/**
	 * The values from 100 up name combined movements. They sit apart from the single types, which
	 * run from 0 to 7.
	 */
	public static final int MTT_FORWARD_ROTATE 	= 100;
	public static final int MTT_WALK_AND_FORWARD_ROTATE 	= 101;
	public static final int MTT_RUN_AND_FORWARD_ROTATE 		= 102;
	public static final int MTT_WALK_AND_JUMP 		= 103;
	public static final int MTT_RUN_AND_JUMP 		= 104;
	public static final int MTT_WALK_AND_CROUCH 	= 105;
	public static final int MTT_RUN_AND_CROUCH 		= 106;	

	// Entity condition
	public static final byte OPERATIONAL = 0;
	public static final byte DAMAGED 	 = 1;
	public static final byte BROKEN 	 = 2;

	// ECA ATTRIBUTE definitions
	public static final int AMMUNITION = 0;
	public static final int HEALTH = 1;
	public static final int MONEY = 2;

	// INVENTORY DEFINITIONS 
	public static final int NEXT = 1;
	public static final int PREVIOUS = -1;
	
	// ECA definitions
	public static final float DISABLED = -1.0f;


	// HELPFUL CALLBACK POINTERS
	public static final byte ENTITY = 1;
	public static final byte PARTICLE_SYSTEM = 2;

	/**
	 * This -1 sentinel means any value is accepted.
	 */
	public static final int DONT_CARE = -1;

	/**
	 * DAMAGE TYPES
	 */
	public static final int DAMAGE_PROJECTILE = 1;
	public static final int DAMAGE_EXPLOSIVE = 2;
	public static final int DAMAGE_KICK 	 = 3;
	public static final int DAMAGE_PUNCH 	 = 4;
	public static final int DAMAGE_FALL 	 = 5;
	public static final int DAMAGE_FIRE 	 = 6;
	public static final int DAMAGE_FLASH_BANG = 7;
	public static final int DAMAGE_STUN_GUN  = 8;
	public static final int DAMAGE_SPECIAL   = 9;
	public static final int DAMAGE_TRANQUILIZER = 10;

	// Entry into script engine
	public static final int START_ENTRY = 1;
	public static final int CUSTOM_ENTRY = 2;

	/**
	 * Types of Entity Sounds
	 */
	public static final int SOUND_RUN	 = 0;
	public static final int SOUND_WALK	 = 1;
	public static final int SOUND_DIE	 = 2;
	public static final int SOUND_DAMAGE = 3;
	public static final int SOUND_LAND	 = 4;
	public static final int SOUND_JUMP	 = 5;
	public static final int SOUND_PUNCH_IMPACT	 = 6;
	public static final int SOUND_WEAPON_FIRE	 = 7;
	public static final int SOUND_WEAPON_NOAMMO	 = 8;
	public static final int SOUND_WEAPON_RELOAD	 = 9;
	public static final int SOUND_PROJECTILE_IMPACT = 10;

	/**
	 * This is the count of SOUND_ types (0 to 10). Update it whenever a sound type is added.
	 */
	public static final int SOUND_MAX_TYPES = 11;

	// SoundState definition
	public static final int PLAY_ONCE = 1;
	public static final int PLAY_LOOP = 2;
	public static final int IN_PROGRESS = 3;
	public static final int STOPPED = 4;


	// GetTime display format
	public static final byte HHMMSS = 0;
	public static final byte HHMM = 1;
	public static final byte MMSS = 2;
	public static final byte SS = 3;
	public static final byte SSTT = 4;
	public static final byte MMSSTT = 5;
	
	// Teleport Masks
	public static final long TELEPORT_NO_STOP_EVENT 	= 0x00000001;
	public static final long TELEPORT_DROP_TO_FLOOR 	= 0x00000002;
	public static final long TELEPORT_STOP_MOTION		= 0x00000004;

	// Status of AnimEvent
	public static final int ANIMATION_STARTED = 10;
	public static final int ANIMATION_ENDED = 20;

}// EntityConstants
