/*
 * Shared AI codes: AIStateMachine.stateTransition matches its current and requested state against
 * the STATE_ values, and AbstractMoveBehaviour lifts positions by DEFAULT_STEP_HEIGHT and sends
 * EVENT_20001 to its Behaviour when a path ray is blocked.
 */
package muse.server.ai;

public interface AIConstants {
	/**
	 * Added to the Y of the lowest position before steering and ray casts, so rays run 20 units
	 * above the ground point.
	 */
	public static final float DEFAULT_STEP_HEIGHT = 20f;
	public static final int EVENT_NONE = 0;
	public static final int FLAG_ONE = 0x1;
	public static final int FLAG_TWO = 0x2;
	// States
	public static final int STATE_INACTIVE = -10000;
	public static final int STATE_INIT = 10000;
	public static final int STATE_EXECUTE = 10001;
	public static final int STATE_STOPPED = 10002;
	public static final int STATE_PAUSED = -9999;
	/**
	 * No branch of stateTransition ever moves into this value; a machine holding it falls to the
	 * warning default.
	 */
	public static final int STATE_FINISHED = 10003;
	public static final int EVENT_20000 = 20000;
	public static final int EVENT_20001 = 20001;
	public static final int EVENT_20003 = 20003;
	public static final int EVENT_20004 = 20004;
	public static final int EVENT_20005 = 20005;
	public static final int EVENT_20006 = 20006;
	public static final int EVENT_20007 = 20007;
	public static final int EVENT_20008 = 20008;
	public static final int EVENT_20009 = 20009;
	public static final int EVENT_20010 = 20010;
	public static final int EVENT_20011 = 20011;
	public static final int EVENT_20012 = 20012;
	public static final int EVENT_20013 = 20013;
	public static final int EVENT_20014 = 20014;
	public static final int EVENT_20015 = 20015;
	public static final int MODE_30000 = 30000;
	public static final int MODE_30001 = 30001;
	public static final int PHASE_40000 = 40000;
	public static final int PHASE_40001 = 40001;
	public static final int PHASE_40002 = 40002;
	public static final int PHASE_40003 = 40003;
	public static final int PHASE_40004 = 40004;
	public static final int PHASE_40005 = 40005;
	public static final int PHASE_40006 = 40006;
	public static final int PHASE_40007 = 40007;
	public static final int PHASE_40008 = 40008;
}
