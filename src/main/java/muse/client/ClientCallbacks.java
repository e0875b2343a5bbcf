package muse.client;

import muse.client.protocol.ProtocolCodes;
import muse.util.ShortConstants;

//===============================================================
/**
 *	Groups the protocol codes with the shared constants.
 *
 */
public interface ClientCallbacks extends ProtocolCodes, ShortConstants
{
}//================================================================
