package muse.server;

import java.util.Vector;

import muse.entity.Entity;
import muse.net.CDUPacket;
import muse.util.DebugLog;
import muse.util.EntityTable;

/**
 * Queues CDU packets and sends them to client connections on its own thread
 */
public class CduDispatcher implements Runnable {
	/**
	 * These are parallel queues: entry i of pendingPackets goes to entry i of pendingRecipients,
	 * and both change together under queueLock.
	 */
	private Vector pendingPackets;
	private Vector pendingRecipients;
	private Object queueLock = new Object();
	private boolean stopRequested = false;
	private Thread dispatcherThread;


	CduDispatcher() {
		pendingPackets = new Vector(100, 10);
		pendingRecipients = new Vector(100, 10);
	}

	/**
	 * Producers lock this and then queueLock, while run takes only queueLock.
	 */
	public synchronized void enqueue(ClientConnection clientConnection, CDUPacket cduPacket)	{

		synchronized(queueLock) {
			// Add the packet and recipient
			pendingPackets.addElement(cduPacket);
			pendingRecipients.addElement(clientConnection);
			queueLock.notify();
		}
	}

	public synchronized void broadcast(EntityTable eTable, CDUPacket cduPacket) {

		// Don't bother with empty table lists
	  if (eTable.size() == 0) {
		  return;
		}
		// Queue the cdu for sending to all recipients
		synchronized(queueLock) {
			// Add all of the clientConnections
			EntityTable.EntityEnumerator localEnum = eTable.getEnumerator();
			// Steps size() times through the enumerator and skips null entries.
			for (int b = eTable.size()-1; b >= 0; b--) {
				Entity target = localEnum.nextEntity();
				if (target != null) { 
					pendingPackets.addElement(cduPacket);
					// Entries must be ClientConnection instances, because run casts each
					// recipient.
					pendingRecipients.addElement(target);
				}
			}

			if (pendingRecipients.size() != 0) {
				queueLock.notify();
			}
		}
    }

	public synchronized void broadcastExcept(EntityTable eTable, int exception, CDUPacket cduPacket) {
		synchronized(queueLock) {
			// Add all of the clientConnections
			EntityTable.EntityEnumerator localEnum = eTable.getEnumerator();
			for (int b = eTable.size()-1; b >= 0; b--) {
				ClientConnection target = (ClientConnection)localEnum.nextEntity();
				if (target != null) {
					if (target.getClientEID() != exception) {
						pendingPackets.addElement(cduPacket);
						pendingRecipients.addElement(target);
					}
				}
			}

			if (pendingPackets.size() != 0) {
				queueLock.notify();
			}
		}

	}

	public void run() {
		Thread.currentThread().setName("ClientCDUDispatcher");
		dispatcherThread = Thread.currentThread();
		while (!stopRequested) {
			try	{
				CDUPacket cduPacket;
				ClientConnection clientConnection;
				synchronized(queueLock) {
					if (pendingPackets.size() == 0) {
							try {
									queueLock.wait();
									// If woken with nothing queued, loop back to recheck
									// stopRequested.
									if (pendingPackets.size() == 0)	{
											continue;
									}
							} catch (Exception e) {
									if (!stopRequested) {
										DebugLog.warnWithException("BAD: ", e);
									}
									continue;
							}
					}

					// Oldest packet first.
					cduPacket = (CDUPacket)pendingPackets.remove(0);
					clientConnection = (ClientConnection)pendingRecipients.remove(0);
				}

				if (clientConnection != null ) {
					try {
						clientConnection.sendCDU(cduPacket);	    
					} catch (Exception e) {
						// A failed send affects only this recipient; keep the rest of the queue.
						if (!stopRequested) {
							DebugLog.warnWithException("Critical error", e);
						}
					}
				}

							
			} catch (Exception e) {
				if (!stopRequested) {
					DebugLog.warnWithException("Critical error", e);
				}

				// Any other exception discards every queued packet for all recipients.
				synchronized(queueLock) {
					pendingRecipients.removeAllElements();
					pendingPackets.removeAllElements();
				}
			}
		}
	}

	public void stop() {
	  // Call only after run has started, since dispatcherThread is set there. The interrupt wakes
	  // the wait.
	  stopRequested = true;
	  dispatcherThread.interrupt();
	}

}
