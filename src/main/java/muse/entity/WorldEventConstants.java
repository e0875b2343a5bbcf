package muse.entity;

/**
 * WorldEventConstants holds the world event types.
 */
public interface WorldEventConstants
{
   /**
    * MOVE event affects the kinematics of an entity.
    * Sub types: 1 = ROTATION, 2 = FORCE, 9 = STOP_MOVEMENT,
    * 21 = IMPULSE_CONTINUOUS.
    */
   public final static int MOVE                      = 1;


   /**
    * BROADCAST event; the sub type is chosen by the sender.
    */
   public final static int BROADCAST                 = 2;

   /**
    * Remote trigger of an entity.
    */
   public final static int REMOTE_ENTITY_TRIGGER     = 3;


   /**
    * A player logged in.
    */
   public final static int PLAYER_LOGGED_IN          = 4;


   /**
    * An alarm went off.
    */
   public final static int ALARM                     = 5;

   /**
    * A player changed cell.
    */
   public final static int PLAYER_CHANGED_CELL          = 6;

   /**
    * A non-player character changed cell.
    */
   public final static int NPC_CHANGED_CELL          = 7;

   /**
    * PROPERTY_CHANGED event is produced when a specific property of 
    * an entity has been modified. It is dispersed only to the listeners
    * registered for the producing entity (producerEID) and the property
    * name (paramG).
    */
   public final static int PROPERTY_CHANGED          = 8;

   /**
    * BOUNDARY_CROSSED event is sent by a volume detector when an entity
    * enters its volume.
    *
    * <ul>
    * <li><code>WorldEvent.paramA = intruder entityID</code>
    * <li><code>WorldEvent.paramG = detector name</code>
    * <li><code>WorldEvent.paramH = intruder name</code>
    * </ul>
    */
   public final static int BOUNDARY_CROSSED          = 9;

   /**
    * An explosion.
    */
   public final static int EXPLOSION                 = 10;


   /**
    * A timer went off.
    */
   public final static int TIMER                     = 11;


   /**
    * An entity was damaged.
    */
   public final static int DAMAGE                    = 12;


   /**
    * An entity died.
    */
   public final static int DIE                       = 13;


   /**
    * Tells the entity to go back to its original state.
    */
   public final static int RESET                     = 14;


   /**
    * Brings the entity back into existence.
    */
   public final static int RESPAWN                   = 15;

   /**
    * An item was picked up.
    */
   public final static int PICKED_UP                 = 16;

   /**
    * An item held in an entity's inventory was dropped.
    */
   public final static int DROPPED                   = 17;

   /**
    * A player logged off.
    */
   public final static int PLAYER_LOGGED_OFF         = 18;

   /**
    * Triggers the vibration of the player's input controller.
    */
   public final static int VIBRATION                 = 19;

   /**
    * Animation event of an actor.
    */
   public final static int ANIMATION                 = 20;

   /**
    * Sound event. Listeners registered with an entity only receive it
    * if their cell is potentially visible from the cell in paramB.
    */
   public final static int SOUND                     = 21;

   /**
    * A door stopped.
    */
   public final static int DOOR_STOPPED              = 22;

   /**
    * AI event, used to control an NPC.
    */
   public final static int AI                        = 23;

   /**
    * Activates an entity.
    */
   public final static int ACTIVATE                  = 24;

   /**
    * Script to be run for this entity.
    */
   public final static int SCRIPT                    = 25;

   /**
    * Knockout is when the character is not dead but out cold.
    */
   public final static int KNOCKED_OUT               = 26;

   /**
    * The entity's perception has changed.
    */
   public final static int PERCEPTION                = 27;

   /**
    * The entity is idling.
    */
   public final static int IDLE                      = 28;

   /**
    * There was a click on the NPC/Avatar.
    */
   public final static int CLICK_ON_NPC              = 29;

   /**
    * The entity is being attacked.
    */
   public final static int COMBAT                    = 30;

   /**
    * A body was found.
    */
   public final static int BODY_FOUND                = 31;

   /**
    * Camera cut scene.
    */
   public final static int CUT_SCENE_CAMERA          = 32;

   /**
    * Level specific 'Action' event for entity interpretation.
    */
   public final static int GENERIC_ACTION_01         = 33;

   /**
    * Level specific 'Action' event for entity interpretation.
    */
   public final static int GENERIC_ACTION_02         = 34;

   /**
    * Level specific 'Action' event for entity interpretation.
    */
   public final static int GENERIC_ACTION_03         = 35;

   /**
    * Level specific 'Action' event for entity interpretation.
    */
   public final static int GENERIC_ACTION_04         = 36;

   /**
    * Level specific 'Action' event for entity interpretation.
    */
   public final static int GENERIC_ACTION_05         = 37;

   /**
    * Level specific 'Action' event for entity interpretation.
    */
   public final static int GENERIC_ACTION_06         = 38;

   /**
    * Level specific 'Action' event for entity interpretation.
    */
   public final static int GENERIC_ACTION_07         = 39;

   /**
    * Level specific 'Action' event for entity interpretation.
    */
   public final static int GENERIC_ACTION_08         = 40;

   /**
    * Level specific 'Action' event for entity interpretation.
    */
   public final static int GENERIC_ACTION_09         = 41;

   /**
    * Level specific 'Action' event for entity interpretation.
    */
   public final static int GENERIC_ACTION_10         = 42;

   /**
    * Picture was taken.
    */
   public final static int PICTURE_TAKEN             = 43;

   /**
    * Datapad displayed
    */
   public final static int DATAPAD_DISPLAYED         = 44;

   /**
    * Entity collision.
    */
   public final static int ENTITY_COLLISION          = 45;

   /**
    * Switch to next player's turn.
    */
   public final static int NEXT_PLAYER_TURN          = 46;

   /**
    * Immediate teleportation.
    */
   public final static int TELEPORT                  = 47;

   /**
    * An entity entered a new sector.
    */
   public final static int SECTOR_CHANGED            = 48;
   
   /**
    * An entity changed its heading within a sector.
    */
   public final static int SECTOR_DIRECTION_CHANGED  = 49;
   
   /**
    * Driving: accelerating.
    */
   public final static int DRIVING_ACCELERATING      = 50;
   
   /**
    * Driving: maximum speed reached or changed.
    */
   public final static int DRIVING_MAX_SPEED          = 51;
   
   /**
    * Driving: decelerating.
    */
   public final static int DRIVING_DECELERATING      = 52;
   
   /**
    * Driving: skidding.
    */
   public final static int DRIVING_SKIDDING          = 53;
   
   /**
    * The racing order changed.
    */
   public final static int RACING_ORDER_CHANGED     = 54;
   
   /**
    * One past the last regular event type.
    */
   public final static int MAX_EVENT_ID = RACING_ORDER_CHANGED + 1;

   /**
    * A waypoint was reached.
    */
   public final static int WAYPOINT_REACHED         = 2000;

   /**
    * The last waypoint in the waypoint list was reached.
    */
   public final static int FINAL_WAYPOINT_REACHED   = 2001;
   
   /**
    * An AI task was completed.
    */
   public final static int AI_TASK_COMPLETED = 2002;
   
   /**
    * An AI collision occurred.
    */
   public final static int AI_COLLISION = 2003;

   /**
    * An AI collision is imminent.
    */
   public final static int AI_COLLISION_IMMINENT = 2004;

   /**
    * An NPC sees another entity.
    */
   public final static int VISION = 2005;
} // end of WorldEventConstants
