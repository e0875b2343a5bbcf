package muse.entity.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <code>LabelEvent</code> is used for creating and destroying labels.
 */
public class LabelEvent extends Event {

	/** The <code>String</code> label. */
	public transient String label;

	/** The <code>int</code> count. */
	public transient int count;

	/**
	 * Creates a <code>LabelEvent</code>.
	 * 
	 * @param reliable
	 *            Defines if the event needs to be sent using a reliable or
	 *            unreliable way.
	 */
	public LabelEvent(boolean reliable) {
		super((short) 3, reliable);
	}

	/**
	 * Set the label event to be the given String characteristics.
	 * 
	 * @param label
	 *            The <code>String</code> label
	 * @param count
	 *            The <code>int</code> count
	 */
	public void set(String label, int count) {
		this.label = label;
		this.count = count;
	}

	/**
	 * Gets the size in bytes of this <code>LabelEvent</code>.
	 * 
	 * @return The <code>int</code> size of the event, including 2 bytes for
	 *         the <code>String</code> label length and the label itself.
	 */
	public final int getType() {
		// extra 2 because writeUTF writes extra 2 bytes for length
		return 14 + label.length() + 2;
	}

	/**
	 * Write this event to the given output stream
	 * 
	 * @param out
	 *            The <code>DataOutputStream</code> to write it to.
	 * @throws IOException
	 *             Thrown if there is a problem writing any of the details to
	 *             the <code>DataOutputStream</code>
	 */
	public final void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeUTF(label);
		out.writeInt(count);
	}

	/**
	 * Read into this event the details from the given input stream.
	 * 
	 * @param in
	 *            The <code>DataInputStream</code> to read the details from.
	 * @throws IOException
	 *             Thrown if there is any problem reading the details from the
	 *             <code>DataInputStream</code>
	 */
	public final void read(DataInputStream in) throws IOException {
		super.read(in);
		label = in.readUTF();
		count = in.readInt();
	}
}
