/*
 * Records an inventory action code with the item's entity id and the actor's entity id. It
 * overrides neither write nor read, so only the base type and eventTime reach a stream. getType
 * returns a fixed 10.
 */
package muse.entity.event;

/** The InventoryEvent notifies of changes in an entity's inventory.
  */

public class InventoryEvent extends Event {



        public transient byte action;
        public transient int itemEntityId;
        public transient int actorEntityId;




        public static final byte ADD = 1;
        public static final byte REMOVE = 2;
	public static final byte LOADED = 3;
	public static final byte ALL_LOADED = 4;
	public static final byte ACTION_5 = 5;
	public static final byte ACTION_6 = 6;




        public InventoryEvent(boolean isServerSide) {
          super(INVENTORY, isServerSide);
        }




        /**
         * actorEntityId is reset to 0 here, so callers set the actor after calling this method.
         */
        public final void setAction(byte actionCode, int entityId) {

                this.action = actionCode;
                this.itemEntityId = entityId;
                actorEntityId = 0;

        }



        public final int getType() {
                return 10;
        }



    /**
     * ACTION_5, ACTION_6 and any other code print as UNKNOWN!!.
     */
    public String toString() {
      String name;
      switch(action) {
        case ADD : name = "ADD"; break;
        case REMOVE: name = "REMOVE"; break;
	case LOADED: name = "LOADED"; break;
	case ALL_LOADED: name = "ALL_LOADED"; break;
	default: name = "UNKNOWN!!";
      }
      StringBuffer r = new StringBuffer();
      r.append("InventoryEvent[ ");
      r.append(name);
      r.append(" ]:-\n");
      r.append("  itemEID: ");
      r.append(itemEntityId);
      r.append("   actorEntity: ");
      r.append(actorEntityId);

      return ( new String (r) );
    }


}
