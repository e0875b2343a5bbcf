package muse.client.fsm;

import muse.client.protocol.ProtocolCodes;

/**
 * Client states named by what posting them does: SHOW_MESSAGE shows a message popup and then
 * leaves the session (113), PATCH_COMPLETE continues the login after patching (82), and
 * LOGGING_IN is the login meta state (80) that the current state belongs to while logging in.
 */
public interface MuseCodes {
    public final Short SHOW_MESSAGE = ProtocolCodes.codeBox113;
    public final Short PATCH_COMPLETE = ProtocolCodes.codeBox82;
    public final Short LOGGING_IN = ProtocolCodes.codeBox80;
}
