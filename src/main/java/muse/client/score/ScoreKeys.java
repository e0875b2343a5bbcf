package muse.client.score;

import muse.client.protocol.ProtocolCodes;

/**
 * Client states that the locale body checks and posts on the client's state machine
 * (GameContext.getScores()): ENTRY_BLOCKED is the logoff prompt (113), during which the locale is
 * not entered; LOCALE_ENTERED is the logged-in state (97), posted once every initial entity is
 * synchronised. TRACE_BODY_EVENTS prints the entity that sends each body event.
 */
public interface ScoreKeys {
    public final Short ENTRY_BLOCKED = ProtocolCodes.codeBox113;
    public final Short LOCALE_ENTERED = ProtocolCodes.codeBox97;
    public final boolean TRACE_BODY_EVENTS = false;
}
