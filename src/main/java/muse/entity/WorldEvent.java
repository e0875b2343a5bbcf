package muse.entity;

/**
 * WorldEvent represents what a world event should be knowing.
 * <br>
 * WorldEvent objects are taken from a pool of pre-allocated
 * events kept by the WorldEventManager.
 */
public final class WorldEvent implements WorldEventConstants
{
   /**
    * The Event that has occured. Used by the WorldEventManager 
    * for disperseWorldEvent to determine who to send the event to. 
    */
   int     type;
   
   /**
    * Sub type of the event.
    */ 
   public int     subType; 
   
   /**
    * Location associated with the event. 
    * The event's position in all 3 dimensions.
    */ 
   public float[] pos = new float[3]; 
   
   /**
    * The originator of the event is the entityID of the
    * entity that is causing the event to occur or 
    * associated with the event.
    */
   public int     producerEID;
   
   /**
    *  Distance to event is determined by WorldEventManager. 
    */ 
   public float   distance; 
   
   // generic parameters.
     
   /**
    * WorldEvent's integer parameter.
    */
   public int     paramA;
   
   /**
    * WorldEvent's integer parameter.
    */
   public int     paramB;

   /**
    * WorldEvent's integer parameter.
    */
   public int     paramC;

   /**
    * WorldEvent's float parameter.
    */
   public float   paramD;

   /**
    * WorldEvent's float parameter.
    */
   public float   paramE;

   /**
    * WorldEvent's float parameter.
    */
   public float   paramF;

   /**
    * WorldEvent's string parameter.
    */
   public String  paramG;

   /**
    * WorldEvent's string parameter.
    */
   public String  paramH;

   /**
    * Passes all the information from the specified World Event
    * to this WorldEvent object.
    */
   public final void copy(WorldEvent we)
   {
      // pos is copied element by element, so each copy keeps its own array. paramG and paramH
      // share the same String references.
      type = we.type;
      subType = we.subType;
      pos[0] = we.pos[0];
      pos[1] = we.pos[1];
      pos[2] = we.pos[2];
      producerEID = we.producerEID;
      distance = we.distance;
      paramA = we.paramA;
      paramB = we.paramB;
      paramC = we.paramC;
      paramD = we.paramD;
      paramE = we.paramE;
      paramF = we.paramF;
      paramG = we.paramG;
      paramH = we.paramH;
   } // End of copy.

   /**
    * Gets the World Event type.
    * @return The World Event type.
    */
   public final int getType()
   {
      return type;
   } // End of getType.

   /**
    * Gets the World Event sub type.
    * @return The World Event sub type.
    */
   public final int getSubType()
   {
      return subType;
   } // End of getSubType.

   /**
    * Gets the World Event location associated with the event.
    * @return The World Event position.
    */
   public final float[] getPosition()
   {
      // Returns the internal array, so writes by the caller change this event.
      return pos;
   } // End of getPosition.

   /**
    * Converts the World Event object to a String.
    * @return String The String of the World Event.
    */
   public String toString()
   {
      String result =  "WorldEvent Type: ";
      // Only MOVE and BROADCAST get a name. Other types print their number, and a MOVE subtype
      // outside the four listed prints an empty name.
      switch (type)
      {
      case MOVE:
         // Movement sub types: 2 = force, 21 = continuous impulse,
         // 1 = rotation, 9 = stop movement.
         result += "MOVE"
                + "   subType: "
                + (subType == 2 ? "FORCE" : "")
                + (subType == 21 ? 
                                                       "IMPULSE_CONTINUOUS" : "")                    
                + (subType == 1 ? "ROTATION" : "")
                + (subType == 9 ? "STOP_MOVEMENT" : "")
                + "  producerEID: " + producerEID;
         break;
      case BROADCAST:
         result += "BROADCAST" + " SubType: " + subType
                + "  producerEID: " + producerEID;
         break;
      default:
         result += "type: " + type;
         break;
      } // End of case

      result += "\n paramA:" + paramA
              + " paramB:" + paramB
              + " paramC:" + paramC
              + " paramD:" + paramD
              + " paramE:" + paramE
              + " paramF:" + paramF
              + " paramG:" + paramG
              + " paramH:" + paramH;

      return result;
   } // End of toString.
} // End of Class WorldEvent.
