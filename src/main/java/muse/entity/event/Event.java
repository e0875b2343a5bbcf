/*
 * Abstract base for events, holding a type code, a timestamp, a priority, a side flag and a lock
 * counter. A subclass write calls super.write first, which emits the type short and then
 * eventTime. super.read reads only eventTime, so the type short has to be consumed before read is
 * called on the matching instance. priority and serverSide never go to the stream.
 */
package muse.entity.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** This is the base class for all events. */

public abstract class Event {



        public static final short ENTITY_CHANGE = 1;
        public static final short TYPE_2 = 2;
        public static final short TYPE_3 = 3;
        public static final short CONTROL = 4;
        public static final short POSITION = 5;
        public static final short BOUNDS = 6;
	public static final short TYPE_7 = 7;
        public static final short MESSAGE = 8;
	public static final short INVENTORY = 9;
        public static final short INPUT = 10;
	public static final short MOTION = 11;

	static final int MAX_TYPE = 10;




        /**
         * Fixed at construction by each subclass; it is the short that write sends first.
         */
        public final short type;




        public long eventTime;




        public int priority;




        public boolean serverSide;




        /**
         * Counts nested lock calls; the event counts as locked while the count is non-zero.
         */
        private int lockCount = 0;




        protected Event(short eventType, boolean isServerSide) {
            this.type = eventType;
            this.serverSide = isServerSide;
        }




        public void lock() {
            lockCount++;
        }




        /**
         * The clamp keeps surplus unlock calls from driving the count negative, so one later lock
         * still marks the event as locked.
         */
        public void unlock() {
            lockCount--;
            if (lockCount < 0)
                lockCount = 0;
        }




        public boolean isLocked() {
            return lockCount != 0;
        }




        public abstract int getType();




        public void write(DataOutputStream out)
          throws IOException {

            out.writeShort(type);
            out.writeLong(eventTime);
        }




        public void read(DataInputStream in)
          throws IOException {

            eventTime = in.readLong();
        }



        /**
         * Clears only the lock count; eventTime, priority and subclass fields keep their values.
         */
        public void reset() {

            lockCount = 0;
        }

}
