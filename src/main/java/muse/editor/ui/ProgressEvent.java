/*
 * Holds one progress report: a numeric type, an action text, a progress value and the object that
 * sent it, delivered through ProgressListener.handleEvent. Fields are set only in the constructor
 * and have no setters.
 */
package muse.editor.ui;

public class ProgressEvent
{
	private Object source;
	private int type;
	private String action;
	private int progress;

	/**
	 * Each code equals its numeric suffix, 1 through 27. The constructor takes any int, so values
	 * outside this set are not rejected.
	 */
	public static final int EVENT_TYPE_1 = 1;
	public final static int EVENT_TYPE_2 = 2;
	public final static int EVENT_TYPE_3 = 3;
	public final static int EVENT_TYPE_4 = 4;
	public final static int EVENT_TYPE_5 = 5;
	public final static int EVENT_TYPE_6 = 6;
	public final static int EVENT_TYPE_7 = 7;
	public final static int EVENT_TYPE_8 = 8;
	public final static int EVENT_TYPE_9 = 9;
	public final static int EVENT_TYPE_10 = 10;
	public final static int EVENT_TYPE_11 = 11;
	public final static int EVENT_TYPE_12 = 12;
	public final static int EVENT_TYPE_13 = 13;
	public final static int EVENT_TYPE_14 = 14;
	public final static int EVENT_TYPE_15 = 15;
	public final static int EVENT_TYPE_16 = 16;
	public final static int EVENT_TYPE_17 = 17;
	public final static int EVENT_TYPE_18 = 18;
	public final static int EVENT_TYPE_19 = 19;
	public final static int EVENT_TYPE_20 = 20;
	public final static int EVENT_TYPE_21 = 21;
	public final static int EVENT_TYPE_22 = 22;
	public final static int EVENT_TYPE_23 = 23;
	public final static int EVENT_TYPE_24 = 24;
	public final static int EVENT_TYPE_25 = 25;
	public final static int EVENT_TYPE_26 = 26;
	public final static int EVENT_TYPE_27 = 27;

	public ProgressEvent(int type, String action, int progress, Object source)
	{
		this.type = type;
		this.action = action;
		this.progress = progress;
		this.source = source;
	}

	public int getType()
	{
		return type;
	}

	public String getAction()
	{
		return action;
	}

	public Object getSource()
	{
		return source;
	}

	/**
	 * Debugging text listing every field in a fixed order, including progress, which has no
	 * getter.
	 */
	public String toString()
	{
		return "type: " + type + "  action: " + action + "  progress: " + progress + "  source: " + source;
	}
}
