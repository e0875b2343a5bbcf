package muse.server.ai;

/**
 * A type, sub-type and data triple passed to an <code>AIEventListener</code>.
 */
public class AIEvent {
	private int type;
	private int subType;
	private Object data;

	/**
	 * All three fields are replaced together; data is not checked and may be null.
	 */
	public void set(int type, int subType, Object data) {
		this.type = type;
		this.subType = subType;
		this.data = data;
	}

	public int getSubType() {
		return (subType);
	}

	public Object getData() {
		return (data);
	}

	public int getType() {
		return (type);
	}

} // end AIEvent
