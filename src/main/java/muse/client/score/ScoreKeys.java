package muse.client.score;

import muse.client.protocol.ProtocolCodes;

/**
 * The client state codes that the locale body checks and sets on the client's state machine
 * (GameContext.getScores()).
 */
public final class ScoreKeys {

	/** The logoff prompt is up: the locale must not be entered. */
	public static final Short ENTRY_BLOCKED = ProtocolCodes.codeBox113;

	/** Every initial entity is synchronised: the player is logged in to the locale. */
	public static final Short LOCALE_ENTERED = ProtocolCodes.codeBox97;

	/** Prints the entity that sends each body event. */
	public static final boolean TRACE_BODY_EVENTS = false;

	private ScoreKeys() {
	}
}
