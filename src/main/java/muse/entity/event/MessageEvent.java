/*
 * Carries one text, or two texts in pair mode; setText and setTextPair choose the mode. write
 * emits the base header, a mode byte and text in modified UTF-8, and in pair mode secondText as
 * well; read follows the same mode switch. label, name and sequence are never written.
 */
package muse.entity.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The MessageEvent is a simple text message.  The text is either
  * a String or a pair of Strings (see isSingleString()). */

public class MessageEvent extends Event {



    /**
     * Stays 0 until a setter runs, which is neither mode; in that case isSingleString is false and
     * only text goes to the stream.
     */
    private transient byte mode;




    public transient int sequence;
    public transient String text;
    public transient String secondText;




    public String label;
    public String name;




    public static final byte MODE_SINGLE = 1;
    public static final byte MODE_PAIR = 2;




    public MessageEvent(boolean isServerSide) {

        super(MESSAGE, isServerSide);
    }




    public void setText(String text) {

        this.text = text;

        mode = MODE_SINGLE;
    }




    /**
     * Either string may be changed later through the public fields without changing the mode.
     */
    public void setTextPair(String text, String text2) {

        this.text = text;
        this.secondText = text2;

        mode = MODE_PAIR;
    }




    public boolean isSingleString() {

        return mode == MODE_SINGLE;
    }




    /**
     * Derived from text lengths, for example single "hello" gives 11+5+2 = 18 and the pair
     * "hi","you" gives 11+2+3+4 = 20. A null text throws NullPointerException.
     */
    public final int getType() {

        if(mode == MODE_PAIR)
            return 11 + text.length() + secondText.length() + 4;
        else
            return 11 + text.length() + 2;
    }




    public final void write(DataOutputStream out)
      throws IOException {

        super.write(out);


        out.write(mode);
        // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
        out.writeUTF(text);

        if (mode == MODE_PAIR)
            out.writeUTF(secondText);
    }




    public final void read(DataInputStream in)
      throws IOException {

        super.read(in);


        // The mode must be read first, because it decides whether a second string follows.
        mode = (byte)(in.read());

        text = in.readUTF();

        if (mode == MODE_PAIR)
            secondText = in.readUTF();
    }




}
