package muse.server;

import muse.util.DebugLog;
import muse.util.PropertiesManager;

/**
 * Starts the server's daemons and shuts them all down on update.
 */

class DaemonMaster implements Updatable, Runnable {

	private MuseServer server;

	private PropertiesManager properties = null;
	/**
	 * Fixed capacity of 100 daemons; one more would throw ArrayIndexOutOfBoundsException.
	 */
	private Updatable[] daemons = new Updatable[100];
	private int daemonCount = 0;
	private boolean stopped;
	private long waitTimeout = 5 * 60 * 1000;
	private Object lock = new Object();
	
	DaemonMaster(MuseServer server, AdminCommands admin, 
					ClientLogonWorker loginWorker) 
	{
		this.server = server;
		properties = PropertiesManager.getPropertiesManager();
		// The keep-alive thread starts before any daemon is created.
		new Thread(this).start();

		// always provide an adminserver listening on a local port
		daemons[daemonCount++] =
			new LocalAdminPort(this, admin, server);

		// add some master servers as well if they are desired
		if (!properties.getBooleanProperty("worldServer",
												"_skipLoginServer")) {
			daemons[daemonCount++] =
				new LoginServerLink(this, server, loginWorker);
		}
		daemons[daemonCount++] = new DaemonMonitor(this, server);
	}

	/**
	 * Does no work; it keeps a named thread alive, waking at least every five minutes to recheck
	 * stopped.
	 */
	public void run() {
		Thread.currentThread().setName("DaemonMaster");
		while (!stopped) {
			synchronized (lock) {
				try {
					lock.wait(waitTimeout);
				} catch (Exception ex) {
					DebugLog.warnWithException("SHOULD NEVER OCCUR: ", ex);
				}
			}
		}
	}

	/**
	 * Updates each daemon once, then drops every reference. A later call skips the loop because
	 * daemonCount is zero.
	 */
	public final void update() {
		int i;
 
		for (i = 0; i < daemonCount; i++) {
			daemons[i].update();
			daemons[i] = null;
		}
		daemonCount = 0;
		stopped = true;
		// the stopped condition may not be checked if a wait is active so ...
		synchronized (lock) {
			lock.notify();
		}
		server = null;
		properties = null;
		daemons = null;
	}

}
