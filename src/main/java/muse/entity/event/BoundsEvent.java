/*
 * Holds a rectangle as four ints and moves it over a stream after the base Event header. The
 * stream order is height, x, width, y, and read must consume the same order that write produces.
 * toString prints height, x, y, width instead, so its output order differs from the stream order.
 */
package muse.entity.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The BoundsEvent carries a rectangle given by position and size. */

public class BoundsEvent extends Event {

    /**
     * The fields are transient, so Java serialization skips them; they travel only through write
     * and read.
     */
    public transient int height, width;
    public transient int x, y;



    public BoundsEvent(boolean isServerSide) {
        super(BOUNDS, isServerSide);
    }




    /**
     * The parameter order is x, y, w, h, which differs from the field order used on the stream.
     */
    public void setBounds(int x, int y, int w, int h) {
        this.height = h;
        this.x = x;
        this.y = y;
        this.width = w;
    }




    /**
     * Returns a fixed 26, separate from the BOUNDS code (6) that the constructor stores in type.
     */
    public final int getType() {
        return 26;
    }




    public final void write(DataOutputStream out)
      throws IOException {

        super.write(out);


        // This sequence must match read exactly; swapping two writes would silently exchange
        // values on the receiving side.
        out.writeInt(height);
        out.writeInt(x);
        out.writeInt(width);
        out.writeInt(y);

    }




    public final void read(DataInputStream in)
      throws IOException {

        super.read(in);


        height = in.readInt();
        x = in.readInt();
        width = in.readInt();
        y = in.readInt();
    }



    public String toString() {

      StringBuffer retString = new StringBuffer();

      retString.append(height);
      retString.append(" ");

      retString.append(x);
      retString.append(" ");

      retString.append(y);
      retString.append(" ");

      retString.append(width);

      return ( new String( retString ) );
    }

}
