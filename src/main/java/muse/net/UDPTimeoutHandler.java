/*
 * Keeps a shared Vector of connections and, each time the scheduled task runs, walks it so each
 * entry can check for a stalled UDP retransmit. The constructor flag fixes the entry type run()
 * expects: MuseClientServer entries get checkRetransmitStall(), otherwise ClientConnection entries
 * get checkRetransmitTimeout(). Register calls add an entry only when it is absent, deregister
 * calls remove it, and both are logged.
 */
package muse.net;

import java.util.Vector;

import muse.client.MuseClientServer;
import muse.server.ClientConnection;
import muse.util.Log;
import muse.util.ScheduledTask;

/**
 * Maintain a list of clients who need to be checked for udp retransmit stalls
 *
 */
public final class UDPTimeoutHandler extends ScheduledTask
{
	Vector clients;
	boolean useMuseClientServer = false;

	public UDPTimeoutHandler()
	{
		// Starts with room for 256 entries and grows by 10 slots when full.
		clients = new Vector(256, 10);
	}

	public UDPTimeoutHandler(boolean useMuseClientServer) {
		clients = new Vector(256, 10);
		this.useMuseClientServer = useMuseClientServer;
	}

	/**
	 * Check client connections for retranmission failure
	 */
	public final void run()
	{
		ClientConnection conn = null;
		MuseClientServer msconn = null;
		int i = 0;
		try
		{
			// There is no bounds test: the loop ends when get() passes the last index and throws
			// ArrayIndexOutOfBoundsException, which the empty catch swallows, so an empty list
			// ends on the first call.
			while (true)
			{
				if (useMuseClientServer) {
					msconn = (MuseClientServer)clients.get(i++);
					//check for udp retransmission failure
					msconn.checkRetransmitStall();
				} else {
					conn = (ClientConnection)clients.get(i++);
					//check for udp retransmission failure
					conn.checkRetransmitTimeout();

				}
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{}
	}

	public void registerClient(ClientConnection client)
	{
		if (clients.contains(client) )
			return;

		clients.add(client);

		Log.logInfo("UDPTimeoutHandler.registerClient() - registering client "+client);
	}

	public void deregisterClient(ClientConnection client)
	{
		clients.remove(client);

		Log.logInfo("UDPTimeoutHandler.deregisterClient() - removing client "+client);
	}

	public void registerMuseClientServer(MuseClientServer client)
	{
		if (clients.contains(client) )
			return;

		clients.add(client);

		Log.logInfo("UDPTimeoutHandler.registerMuseClientServer() - registering client "+client);

	}

	public void deregisterMuseClientServer(MuseClientServer client)
	{
		clients.remove(client);

		Log.logInfo("UDPTimeoutHandler.deregisterMuseClientServer() - deregistering client "+client);
	}
}
