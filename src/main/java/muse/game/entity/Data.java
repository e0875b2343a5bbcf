/*
 * Mutable record of one timed entity entry: a delay, an entity id and name, a timestamp and an
 * optional action string. It renders itself as a CSV line with or without the action, or as
 * labelled text. setAllData and clone overwrite only the first four fields, so a previously set
 * action survives both.
 */
package muse.game.entity;

class Data
{
	private long delay;
	private int entityEID;
	private String entityName;
	private long timeStamp;
	private String action;


	/**
	 * action is left null here, so getCompleteCSVData writes the text "null" in its place.
	 */
	protected Data()
	{
		delay = 0;
		entityEID = 0;
		entityName = "";
		timeStamp = 0;
	}

	protected Data(long delay, int entityEID, String entityName, long timeStamp)
	{
		this.delay = delay;
		this.entityEID = entityEID;
		this.entityName = entityName;
		this.timeStamp = timeStamp;
	}

	protected Data(long delay, int entityEID, String entityName, long timeStamp, String action)
	{
		this.delay = delay;
		this.entityEID = entityEID;
		this.entityName = entityName;
		this.timeStamp = timeStamp;
		this.action = action;
	}

	protected void setAllData(long delay, int entityEID, String entityName, long timeStamp)
	{
		this.delay = delay;
		this.entityEID = entityEID;
		this.entityName = entityName;
		this.timeStamp = timeStamp;
	}

	/**
	 * Copies the four core fields from data into this object; action is not copied, and no new
	 * object is made.
	 */
	protected void clone(Data data)
	{
		delay = data.getDelay();
		entityEID = data.getEntityEID();
		entityName = data.getEntityName();
		timeStamp = data.getTimeStamp();
	}

	/**
	 * Delay 5, id 12, name door and timestamp 1000 give "5,12,door,1000" followed by a newline.
	 * The name is written as is, without quoting.
	 */
	protected String getAllCSVData()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append(delay);
		buffer.append(",");
		buffer.append(entityEID);
		buffer.append(",");
		buffer.append(entityName);
		buffer.append(",");
		buffer.append(timeStamp);
		buffer.append("\n");

		return buffer.toString();
	}

	/**
	 * Same layout plus a fifth field: with action open, the line is "5,12,door,1000,open" followed
	 * by a newline.
	 */
	protected String getCompleteCSVData()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append(delay);
		buffer.append(",");
		buffer.append(entityEID);
		buffer.append(",");
		buffer.append(entityName);
		buffer.append(",");
		buffer.append(timeStamp);
		buffer.append(",");
		buffer.append(action);
		buffer.append("\n");

		return buffer.toString();
	}

	protected void setDelay(long delay)
	{
		this.delay = delay;
	}

	protected long getDelay()
	{
		return delay;
	}

	protected void setEntityEID(int entityEID)
	{
		this.entityEID = entityEID;
	}

	protected int getEntityEID()
	{
		return entityEID;
	}

	protected void setEntityName(String entityName)
	{
		this.entityName = entityName;
	}

	protected String getEntityName()
	{
		return entityName;
	}

	protected void setAction(String action)
	{
		this.action = action;
	}

	protected String getAction()
	{
		return action;
	}

	protected void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	protected long getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * Leaves out action, unlike getCompleteCSVData.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("Delay = ");
		buffer.append(delay);
		buffer.append(",Entity EID = ");
		buffer.append(entityEID);
		buffer.append(",Entity name = ");
		buffer.append(entityName);
		buffer.append(",Time stamp = ");
		buffer.append(timeStamp);

		return(buffer.toString());
	}
}
