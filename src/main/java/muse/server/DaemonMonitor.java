/*
 * Runs a background thread that wakes every poll interval and prints a status report to standard
 * output: whether each main server thread is alive, and the lock counts of the packet and event
 * pools. The constructor starts the thread at once. The wait, the report and update() all
 * synchronize on one monitor. That lets update() end the thread early, and it cannot clear the
 * server reference while a report is still being printed.
 */
package muse.server;

import java.util.Date;

import muse.net.CDUConstants;
import muse.util.DebugLog;
import muse.util.pool.EntityEventFactory;
import muse.util.pool.PacketFactory;

/**
 * A periodic thread that logs the server status: whether the
 * main server threads are alive, and the lock counts of the
 * packet and event pools.
 */
class DaemonMonitor implements Updatable, Runnable
{

	//---MEMBER VARIABLES---
	private DaemonMaster owner;
	private MuseServer server;

	/**
	 * 5 * 60 * 1000 = 300000 ms, so a report is printed at most once every five minutes.
	 */
	private int pollIntervalMillis = 5 * 60 * 1000;
	/**
	 * Monitor shared by the timed wait in run and the wake-up in update; it also guards the owner
	 * and server fields against being cleared mid-report.
	 */
	private Object lock = new Object();
	/**
	 * Set only by update; run checks it at the top of the loop and again after each wait.
	 */
	private boolean stopped;

	//---CONSTRUCTOR---
	DaemonMonitor(DaemonMaster owner, MuseServer server)
	{
		this.owner = owner;
		this.server = server;
		// start the thread
		new Thread(this).start();
	}

	public void run()
	{
		Thread.currentThread().setName("DaemonLogger");

		while (!stopped)
		{
			// wait a while to give things a chance to start up :)
			synchronized (lock)
			{
				// The wait ends on timeout or on update's notify; any exception, including an
				// interrupt, stops the thread without printing.
				try
				{ lock.wait(pollIntervalMillis); }
				catch (Exception e)
				{
					DebugLog.warn("Unexpected exception in daemon logger.  Exiting...");
					return;
				}
			}

			synchronized (lock)
			{
				// update's notify cuts the wait short, so the flag must be checked again before
				// reporting, or printStatus would run against a null server.
				if (stopped)
				// stopped while waiting
				return;

				// The report runs while holding the monitor, so update blocks until it finishes
				// before clearing server.
				printStatus();
			}
		}
	}


	/**
	 * Prints the Muse server status to the terminal.
	 */
	private void printStatus()
	{
		System.out.println("*****  DaemonMaster UPDATE at: " + new Date().toString());

		// check and report on important threads...
		if (server.localeThread.isAlive())
		{ System.out.println("* The ClientLogon thread is ALIVE"); }
		else
		{ System.out.println("**** ===> The ClientLogon thread is _NOT_ ALIVE <===****"); }

		if (server.localeSync.timerThread.isAlive())
		{ System.out.println("* The CentralTimer thread is ALIVE"); }
		else
		{ System.out.println("**** ===> The CentralTimer thread is _NOT_ ALIVE <===****"); }
		
		if (server.tcpThread.isAlive())
		{ System.out.println("* The oNetTCPHandler thread is ALIVE"); }
		else
		{ System.out.println("**** ===> The oNetTCPHandler thread is _NOT_ ALIVE <===****"); }

		if (server.cduHandlerThread.isAlive())
		{ System.out.println("* The ServerCDUHandler thread is ALIVE"); }
		else
		{ System.out.println("**** ===> The ServerCDUHandler thread is _NOT_ ALIVE <===****"); }

		if (server.cduDispatchThread.isAlive())
		{ System.out.println("* The ClientCDUDispatcher thread is ALIVE"); }
		else
		{ System.out.println("**** ===> The ClientCDUDispatcher thread is _NOT_ ALIVE <===****"); }

		// flush the thread report before printing the lock counts

		System.out.flush();

		// print lock count info

		PacketFactory packetFactory = PacketFactory.getInstance();
		// Event pool counts are looked up by raw short codes, unlike the packet counts above,
		// which use CDUConstants.
		EntityEventFactory eventFactory = EntityEventFactory.getInstance();

		System.out.println("* CDUBrainEntity: lock count: " +
								 packetFactory.getLockedCount(CDUConstants.BRAIN_ENTITY));
		System.out.println("* CDUControl: lock count: " +
								 packetFactory.getLockedCount(CDUConstants.CONTROL));
		System.out.println("* CDUEntity: lock count: " +
								 packetFactory.getLockedCount(CDUConstants.ENTITY));
		System.out.println("* CDUInterEntity: lock count: " +
								 packetFactory.getLockedCount(CDUConstants.INTER_ENTITY));
		System.out.println("* CDULogin: lock count: " +
								 packetFactory.getLockedCount(CDUConstants.LOGIN));
		System.out.println("* CDUConnect: lock count: " +
								 packetFactory.getLockedCount(CDUConstants.CONNECT));
		System.out.println("* CDUResourceRequest: lock count: " +
								 packetFactory.getLockedCount(CDUConstants.RESOURCE_REQUEST));
		System.out.println("* CDUResource: lock count: " +
								 packetFactory.getLockedCount(CDUConstants.RESOURCE));
		System.out.println("* CDUImport: lock count: " +
								 packetFactory.getLockedCount(CDUConstants.IMPORT));
		System.out.println("* CDUPropertyChange: lock count: " +
								 packetFactory.getLockedCount(CDUConstants.PROPERTY_CHANGE));
		System.out.println("* CDUInventory: lock count: " +
								 packetFactory.getLockedCount(CDUConstants.INVENTORY));
		System.out.println("* PhysicsEvent: lock count: " +
								 eventFactory.getLockedCount((short) 2));
		System.out.println("* ChangeEvent: lock count: " +
								 eventFactory.getLockedCount((short) 1));
		System.out.println("* TeleportEvent: lock count: " +
								 eventFactory.getLockedCount((short) 6));
		System.out.println("* UpdateEvent: lock count: " +
								 eventFactory.getLockedCount((short) 7));
		System.out.println("* ChatEvent: lock count: " +
								 eventFactory.getLockedCount((short) 3));
		System.out.println("* LocaleEvent: lock count: " +
								 eventFactory.getLockedCount((short) 4));
		System.out.println("* TriggerEvent: lock count: " +
								 eventFactory.getLockedCount((short) 5));



		System.out.println("****** End DaemonMaster Update ******");

	}


	/**
	 * Stops the monitor: after this, the thread exits at its next check without printing another
	 * report.
	 */
	public final void update()
	{
		stopped = true;
		synchronized (lock)
		{
			// Wakes the thread from its wait so it exits now rather than after up to five minutes.
			lock.notify();
			// References are cleared inside the monitor, so a report already in progress finishes
			// before server becomes null.
			owner = null;
			server = null;
		}
	}

}
