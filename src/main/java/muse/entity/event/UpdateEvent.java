package muse.entity.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import muse.entity.Entity;
import muse.entity.Property;
import muse.util.DebugLog;

/**
 * When an entity needs updating with new information and changes, this is the
 * type of object to use.
 */
public class UpdateEvent extends Event implements Serializable {

	/**
	 * Set up the Hashtable to hold properties.
	 */
	private Hashtable properties = new Hashtable();

	/** A static final int for determining the maximum number of inventory items. */
	private static final int MAX_INVENTORY = 20;

	/** The inventory of <code>int</code>s. */
	public int[] inventory = new int[MAX_INVENTORY];

	/** The <code>int</code> count of the size of the inventory. */
	public int inventoryCount;

	/**
	 * A <code>float</code> array describing the position of an entity in a
	 * three-dimensional space.
	 */
	public float[] position = new float[3];

	public String targetName;

	public String targetType;

	public String sceneName;

	/** Defines the size of the events ID and contents. */
	private int byteSize;

	public UpdateEvent(boolean reliable) {
		super((short) 7, reliable);
	}

	public void setState(Hashtable props, String scene, float[] pos) {
		properties.clear();
		properties.putAll(props);
		sceneName = scene;
		position[0] = pos[0];
		position[1] = pos[1];
		position[2] = pos[2];
	}

	public void addInventoryItem(Entity heldItem) {
		if (inventoryCount >= MAX_INVENTORY) {
			DebugLog.warn("UpdateEvent[addInventoryItem]: "
					+ "to MANY inventory items to send in update");
			return;
		}
		int id = heldItem.getEntityID();
		// Check to see if the item has already been added.
		for (int i = 0; i < inventoryCount; i++) {
			if (inventory[i] == id) {
				return;
			}
		}

		inventory[inventoryCount] = id;
		inventoryCount++;
	}

	/**
	 * Takes the properties from this event and puts them into the given
	 * Hashtable.
	 * 
	 * @param props
	 *            The <code>Hashtable</code> where the properties should be put
	 *            into.
	 */
	public void takeProperties(Hashtable props) {
		// get each of the properties and put them into the given Hashtable
		props.putAll(properties);
		// this event has finished with its properties, so empty the table
		properties.clear();
	}

	/**
	 * Gets the size of this <code>UpdateEvent</code>.
	 * 
	 * @return The <code>int</code> size of the event ID and content.
	 */
	public final int getType() {
		return byteSize;
	}

	/**
	 * Write this event to the given output stream.
	 * 
	 * @param out
	 *            The <code>DataOutputStream</code> to write it to.
	 * @throws IOException
	 *             Thrown if there is a problem writing any of the details to
	 *             the <code>DataOutputStream</code>
	 */
	public final void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeUTF(sceneName);
		out.writeFloat(position[0]);
		out.writeFloat(position[1]);
		out.writeFloat(position[2]);
		byteSize = 23 + sceneName.length() + 2;

		if (targetName != null) {
			out.writeBoolean(true);
			out.writeUTF(targetName);
			out.writeUTF(targetType);
			byteSize += targetName.length() + targetType.length() + 4;
		} else {
			out.writeBoolean(false);
		}

		out.writeInt(inventoryCount);
		for (int i = 0; i < inventoryCount; i++) {
			out.writeInt(inventory[i]);
		}
		// extra 4 bytes are for the count of inventory
		byteSize += 4 + (inventoryCount * 4);

		out.writeInt(properties.size());
		byteSize += 4;

		Enumeration e = properties.elements();
		Property prop = null;

		while (e.hasMoreElements()) {
			prop = (Property) e.nextElement();
			prop.write(out);
			byteSize += prop.getByteSize();
		}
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
		sceneName = in.readUTF();
		position[0] = in.readFloat();
		position[1] = in.readFloat();
		position[2] = in.readFloat();

		boolean hasTarget = in.readBoolean();
		if (hasTarget) {
			targetName = in.readUTF();
			targetType = in.readUTF();
		} else {
			targetName = null;
			targetType = null;
		}

		int itemCount = in.readInt();
		for (int i = 0; i < itemCount; i++) {
			ensureInventoryCapacity(i + 1);
			inventory[i] = in.readInt();
		}
		inventoryCount = itemCount;

		properties.clear();

		// read in the count of properties that will be coming
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// these need to be Property objects
			Property prop = new Property();
			prop.read(in);
			properties.put(prop.getName(), prop);
		}
	}

	/**
	 * Helper method to ensure the inventory is at least as large as the
	 * capacity given.
	 * 
	 * @param capacity
	 *            The <code>int</code> capacity to check the inventory size
	 *            against.
	 */
	private void ensureInventoryCapacity(int capacity) {
		if (inventory.length < capacity) {
			inventory = Arrays.copyOf(inventory,
					Math.max(capacity, inventory.length * 2));
		}
	}

	/**
	 * Overrides the <code>Object</code> <code>toString</code> method to instead
	 * return a more useful <code>String</code> representation of the event.
	 * 
	 * @return A <code>String</code> representation of the event.
	 */
	public String toString() {
		return new String("UpdateEvent: \n properties  : " + properties);
	}
}
