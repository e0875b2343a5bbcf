package muse.client;

import java.util.StringTokenizer;

import muse.client.protocol.ProtocolCodes;
import muse.util.Log;

/**
 * This is a simple class that sets up the parameters from a server to facilitate
 * a smooth patch.  The patching is actually performed by an event in the
 * MuseClientServer class.
 */
class PatchCommand implements ClientCallbacks
{
    private String patchServer;
    private String patchName;
    private int patchVersion;
    private long patchSize;

 	private MuseClientServer server;

    PatchCommand(MuseClientServer server)
    {
        this.server = server;
    }

    /**
     * Cause the client to check for and download patches.  This function reads
     * the patch server, version and size and passes them on to the client server.
     */
    void applyPatch(StringTokenizer st)
    {
        // Do no patch check unless running from a jar
        if (!server.jarMode)
            return;

        // Do not try to patch if a patch is in progress
        if (server.patchPending)
        {
            return;
        }

        // This is set before the arguments are checked and is not cleared in this method. After an
        // invalid command or a "NULL" server, later patch commands are still ignored here.
        server.patchPending = true;

        server.getScores().pendTransition(ProtocolCodes.codeBox49, null);

        server.logLocalizedWithFlags("PATCH_VERSION_CHECK", false, null, false);

        try
        {
            // Exactly three tokens are expected: server, integer version and size. A non-number
            // throws, and the error is only logged.
            if (st.hasMoreTokens() && st.countTokens() == 3)
            {
                patchServer = st.nextToken();
                patchVersion = Integer.parseInt(st.nextToken());
                patchSize = Long.parseLong(st.nextToken());

                // Do not pass along 'NULL' as the patch server
                if (patchServer.equals("NULL"))
                {
                    Log.logInfo("Ignoring patch command with NULL patch server.");
                }
                else
                {
                    server.onPatchStarted(patchServer, patchVersion, patchSize);
                }
            }
            else
            {
                Log.logInfo("Invalid patch command");
            }
        }
        catch (Exception e)
        {
            Log.logInfo("Error:" + e.getMessage());
        }
    }
}
