package muse.client.event;

import java.util.EventObject;

/**
 * ClientStatusEvent
 * 
 * Status event raised on the client side, carrying a type, a message and a
 * flag.
 */
public class ClientStatusEvent extends EventObject {
	/**
	 * The constructor stores any int as the type; it is never checked against these constants.
	 */
	public static final int TYPE_ONE = 1;

	public static final int TYPE_THREE = 3;

	public static final int TYPE_FIVE = 5;

	private int type;

	/**
	 * Create a new ClientStatusEvent
	 * 
	 * @param type
	 *            the event type
	 * @param msg
	 *            the message
	 * @param b
	 *            the flag
	 * @param client
	 *            the client itself
	 */
	public ClientStatusEvent(int type, String msg, boolean b, Object client) {
		super(client);
		this.type = type;
		flag = b;
		message = msg;
	}

	/**
	 * Get the event type
	 * 
	 * @return the event type
	 */
	public int getType() {
		return type;
	}

	/**
	 * Message and flag are public and can be changed after the event is raised.
	 */
	public String message;

	public boolean flag;
}
