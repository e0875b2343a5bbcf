/*
 * Reports a change of kind subType to the entity entityId. On the stream it writes the base
 * header, one subType byte and the entityId int, and for ENTITY_CHANGE_9 only an extra int; read
 * mirrors this so that both sides agree on length. getType reports 19 for kind 9 and 15 for every
 * other kind.
 */
package muse.entity.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** An EntityChangeEvent notifies of a change of a given type to an entity.
  */

public class EntityChangeEvent extends Event {


        public static final byte ENTITY_CHANGE_1 = 1;
        public static final byte ENTITY_CHANGE_2 = 2;
        public static final byte ENTITY_CHANGE_3 = 3;
        public static final byte ENTITY_CHANGE_4 = 4;
        public static final byte ENTITY_CHANGE_5 = 5;
        public static final byte ENTITY_CHANGE_6 = 6;
        public static final byte ENTITY_CHANGE_7 = 7;
        public static final byte ENTITY_CHANGE_8 = 8;
        public static final byte ENTITY_CHANGE_9 = 9; // carries the extra value

        /**
         * subType selects both the reported type and whether extra is on the stream.
         */
        public transient byte subType;


    public transient int entityId;

    /**
     * Only meaningful for ENTITY_CHANGE_9; setChange does not set it, so callers assign it
     * directly.
     */
    public transient int extra;



        public EntityChangeEvent(boolean isServerSide) {
                super(ENTITY_CHANGE, isServerSide);
        }

        /**
         * Leaves extra untouched, so a reused event keeps its earlier extra value.
         */
        public void setChange(byte type, int entityId) {

                this.subType = type;
                this.entityId = entityId;
        }

        /**
         * For example, subType 9 gives 19, while subType 3 or an unset 0 gives 15.
         */
        public final int getType() {

                switch( subType )
                {
                  case ENTITY_CHANGE_9:
                   return 19;

                  default:
                   return 15;
                }
        }

        public final void write(DataOutputStream out)
            throws IOException {

                super.write(out);

                // write(int) emits only the low 8 bits, so one byte is written for the kind.
                out.write(subType);
                out.writeInt(entityId);

                switch( subType )
                {
                 case ENTITY_CHANGE_9:
                  out.writeInt(extra);
                  break;
                }
        }

        public final void read(DataInputStream in)
        throws IOException {

                super.read(in);

                // At end of stream in.read returns -1, which casts to byte -1 and matches no kind;
                // the following readInt then throws EOFException.
                subType = (byte)(in.read());
                entityId = in.readInt();

                switch( subType )
                {
                 case ENTITY_CHANGE_9:
                  extra = in.readInt();
                  break;
                }
        }



    /**
     * extra is not included in the text, even for kind 9.
     */
    public String toString() {

      StringBuffer retString = new StringBuffer();

      retString.append("EntityChangeEvent: ");
      retString.append("type - ");
      retString.append(subType);

      retString.append("\n EntityID : ");
      retString.append(entityId);

      return ( new String( retString ) );
    }


}
