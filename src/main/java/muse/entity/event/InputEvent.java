/*
 * A single event type with three shapes chosen by the private subType: key action, mouse motion
 * and mouse button. Each setter selects a shape and fills only that shape's fields. write emits
 * the base header, one subType byte and then the fields of that shape; read follows the same
 * branch in the same order. getType maps the shapes to 16, 27 and 28, with 11 for any other
 * subType.
 */
package muse.entity.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The InputEvent carries input from the keyboard and mouse:
  * key actions, mouse motion and mouse buttons. */

public class InputEvent extends Event {


    private static final byte KEY_ACTION = 0;
    private static final byte MOUSE_MOTION = 1;
    private static final byte MOUSE_BUTTON = 2;

    /**
     * Defaults to 0, which is KEY_ACTION, so a new event reports type 16 before any setter runs.
     */
    private byte subType;



    public int code;
    public boolean pressed;
    /**
     * This array belongs to the event; setMouseMotion copies values into it rather than keeping
     * the caller's array.
     */
    public float[] motion = new float[3];

    public int button;
    public int mouseX, mouseY;



    public InputEvent(boolean isServerSide) {
        super(INPUT, isServerSide);
    }



    /**
     * Fields from other shapes, such as button and the mouse coordinates, keep their earlier
     * values.
     */
    public final void setKeyAction(int keyCode, boolean pressed) {
        this.subType = KEY_ACTION;
        this.code = keyCode;
        this.pressed = pressed;
    }

    public final void setMouseButton(int buttonCode, boolean pressed,
				     int x, int y) {
	this.subType = MOUSE_BUTTON;
        // Button events always carry code 220, and the real button goes in button.
        this.code = 220;
	this.button = buttonCode;
	this.pressed = pressed;
	this.mouseX = x;
	this.mouseY = y;
    }


    /**
     * The caller's array must hold at least three elements, or an ArrayIndexOutOfBoundsException
     * is thrown before all three are copied.
     */
    public final void setMouseMotion(int code, float [] motion) {
        this.subType = MOUSE_MOTION;
        this.code = code;
        this.motion[0] = motion[0];
        this.motion[1] = motion[1];
        this.motion[2] = motion[2];
    }


    /**
     * For example, after setMouseButton subType is 2, so the result is 28.
     */
    public final int getType() {
        switch (subType) {
          case KEY_ACTION:    return 16;
          case MOUSE_MOTION:  return 27;
          case MOUSE_BUTTON:  return 28;
        }
        return 11;
    }



    public final void write(DataOutputStream out)
      throws IOException {
        super.write(out);


        // Only the low 8 bits are written, which is enough for the values 0 to 2.
        out.writeByte(subType);
        switch (subType) {
          case KEY_ACTION:
            out.writeInt(code);
            out.writeBoolean(pressed);
            break;

          case MOUSE_MOTION:
            out.writeInt(code);
            out.writeFloat(motion[0]);
            out.writeFloat(motion[1]);
            out.writeFloat(motion[2]);
            break;

	  case MOUSE_BUTTON:
            out.writeInt(code);
            out.writeInt(button);
            out.writeBoolean(pressed);
	    out.writeInt(mouseX);
	    out.writeInt(mouseY);
	    break;
	}

    }


    public final void read(DataInputStream in)
      throws IOException {
        super.read(in);


        // At end of stream in.read gives -1; that matches no case, so nothing more is read and the
        // other fields stay unchanged.
        subType = (byte) in.read();
        switch (subType) {
          case KEY_ACTION:
            code = in.readInt();
            pressed = in.readBoolean();
            break;

          case MOUSE_MOTION:
            code = in.readInt();
            motion[0] = in.readFloat();
            motion[1] = in.readFloat();
            motion[2] = in.readFloat();
            break;

	  // The field order must match the MOUSE_BUTTON branch of write: code, button, pressed,
	  // mouseX, mouseY.
	  case MOUSE_BUTTON:
            code = in.readInt();
            button = in.readInt();
            pressed = in.readBoolean();
            mouseX = in.readInt();
	    mouseY = in.readInt();
	    break;
	}

    }


    /**
     * Shows only the shape name; an unknown subType yields the prefix alone.
     */
    public String toString() {

        StringBuffer retString = new StringBuffer();

        retString.append("InputEvent ->  subType: ");
        retString.append(subType == KEY_ACTION ? "KEY ACTION " : "");
        retString.append(subType == MOUSE_MOTION ? "MOUSE MOTION " : "");
	retString.append(subType == MOUSE_BUTTON ? "MOUSE BUTTON " : "");
        return retString.toString();
    }

}
