/*
 * Carries a position as two ints, always ordered y then x in the setter, in write and in read. The
 * stream form is the base header followed by positionY and positionX.
 */
package muse.entity.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The PositionEvent carries a position (y, x). */

public class PositionEvent extends Event {

    public transient int positionY;
    public transient int positionX;




    public PositionEvent(boolean isServerSide) {
        super(POSITION, isServerSide);
    }


    /**
     * Note the parameter order: y comes first, then x.
     */
    public void setPosition(int y, int x) {
        this.positionY = y;
        this.positionX = x;
    }


    /**
     * Returns a fixed 18, not the POSITION code (5) held in type.
     */
    public final int getType() {
        return 18;
    }



    public final void write(DataOutputStream out)
      throws IOException {

        super.write(out);

        out.writeInt(positionY);
        out.writeInt(positionX);
    }



    public final void read(DataInputStream in)
      throws IOException {

        super.read(in);

        positionY = in.readInt();
        positionX = in.readInt();
    }


}
