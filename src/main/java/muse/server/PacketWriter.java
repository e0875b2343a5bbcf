package muse.server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.Locale;
import muse.entity.LocaleMind;
import muse.entity.PlayerBody;
import muse.entity.SystemInterface;
import muse.entity.event.EntityChangeEvent;
import muse.entity.event.Event;
import muse.entity.event.PhysicsEvent;
import muse.net.CDUBrainEntity;
import muse.net.CDUConstants;
import muse.net.CDUControl;
import muse.net.CDUEntity;
import muse.net.CDUPacket;
import muse.util.DebugLog;
import muse.util.LongSource;
import muse.util.pool.PacketFactory;

/**
 * A seperate thread which polls the PacketStack and writes packets to
 * the specific client by which it is managed.
 */
class PacketWriter implements Runnable, LocaleListener
{

	//---MEMBER VARIABLES---

	private MuseServer server;
	/**
	 * Owning connection. It is terminated on overload, on ping timeout or on write failure, and
	 * its byte and count snapshots are updated per packet.
	 */
	private ClientConnection client;
	private LongSource clock;

	// output stream for this client
	private DataOutputStream outputStream;

	// the PlayerBody this writer is writing for if any
	private PlayerBody player;

	// a toggle to kill the current process
	boolean running;

	//a flag to see if the thread is in the middle of writing
	private boolean writing = false;

	// the packet stack for this user
	private Object lock;
	/**
	 * Despite the name this is a FIFO: packets are appended at the end and taken from index 0.
	 * Each packet stays locked while it is queued here.
	 */
	private Vector packetStack; // a stack of packets to be written to the client

	// the second stack for delayed writing
	private Vector delayedQueue;

	// the locale we are running in (used for NETLOD)
	private Locale locale;
	// the localeID
	private int localEntityID;
	// the entityID of the client the writer is attached to.
	private int clientEntityID;
	// should we override the client's requested LOD
	private boolean lodOverride = false;

	// ping timer for heartbeat packets to determine a timeout
	// in milliseconds
	private final long pingTimeoutMillis = 15000L;
	// if we send a ping, but still havent heard from them
	private boolean pingPending = false;
	// the number of pings we have sent that have not been responded to
	private int pingsMissed = 0;
	// the maximum number of pings which can be sent without a response
	// before we drop the connection.
	private int maxPingsMissed = 4;

	/**
	 * flag for when we are shutting down.
	 * This stops us from trying to add to the dead packetStack
	 */
	private boolean shuttingDown;

	// the bandwidth class the packets are filtered by
	private int maxBandwidth = 7;

	// the server's system interface, used to look up entities
	private SystemInterface systemInterface;

	//---CONSTRUCTOR---
	/**
	 * Initializes a new <code>PacketWriter</code> to be fully managed
	 * by the specified <code>ClientConnection</code>.
	 */
	PacketWriter(MuseServer server, ClientConnection owner)
	{
		// Guards packetStack and the moves between it and delayedQueue. The writer thread waits on
		// it.
		this.lock = new Object();
		this.packetStack = new Vector(10);
		this.delayedQueue = new Vector(100, 10);
		this.server = server;

		// we want to know: LOCALE CHANGED!!!!
		server.addLocaleChangedListener(this);
		this.client = owner;

		this.clock = server.worldTime;

		this.systemInterface = server.systemInterface;
	}

	/**
	 * Set the <code>Locale</code> this writer's client
	 * is currently running in.  This is for LOD.
	 */
	public void setLocale2(Locale l)
	{ locale = l; localEntityID = locale.getEntityID(); }


	/**
	 * Adds a packet to the end of the stack to be written.
	 * The packet is queued using its own <code>lock()</code>
	 * function, and is unlocked when it is taken off the stack.
	 */
	void sendPacket(CDUPacket p)
	{
		addPacket(p,false);
	}

	/**
	 * Adds a packet to the stack deciding where it
	 * should go based upon the current writer status.
	 * The param is included for performance reasons, to avoid
	 * unneccesary synchronization with the packet queue
	 *
	 * @param p the packet CDUPacket to add
	 * @param alreadyLocked is the calling thread currently synced up with
	 * the PacketWriter?
	 */
	void addPacket(CDUPacket p, boolean alreadyLocked)
	{
		// Once freeQueue has set shuttingDown, nothing more is queued, so no packet is left locked
		// in a cleared stack.
		if (p == null || shuttingDown)
		{
			DebugLog.debugPrint("PacketWriter.addpacket(): " + 
				"isShuttingDown = " + 
				shuttingDown + ", " +
				"packet not being added to packet stack");
			return;
		}

			// skip physics packets for our own player that carry a sequence
			if (p.PID == CDUConstants.BRAIN_ENTITY && p.subType == 2)
			{
				// Only the own player's physics with sequence above zero are dropped. Sequence
				// zero or below is still sent.
				if (player != null &&
					player.getEntityID() == p.receivingEntity)
				{
					PhysicsEvent physEvent =
						(PhysicsEvent)((CDUBrainEntity)p).getEvent();
					
					if (physEvent.sequence > 0)
						return;
				}
			}

		// This packet type resets the bandwidth class to 7 and clears the client's fully-logged-in
		// state.
		if (p.PID == CDUConstants.CONTROL && p.subType == CDUControl.LOAD_LOCALE)
		{
			// set the bandwidth back to full bandwidth
			maxBandwidth = 7;
			client.setFullyLoggedIn(false);
		}

		// a stack greater then 100 packets is considered too heavy
		if (packetStack.size() > 100)
		{
			// maintain an extra upper limit where we just disconnect
			// the player
			if (packetStack.size() > 600)
			{
				// Sizes are read without the lock, so the 100 and 600 limits hold only
				// approximately under concurrent adds. Above 100 physics packets are dropped;
				// above 600 the client is terminated.
				DebugLog.debugPrint(clientEntityID + " exceeded " +
					"maximum allowed locked packets.  Terminating " +
					"client...");

				// The queue is freed before terminating so its packets are unlocked and later adds
				// are refused.
				freeQueue();

				client.terminate(560);
				return;
			}

			// drop the physics packets
			if (p.PID == CDUConstants.BRAIN_ENTITY && 
					p.subType == 2)
			{
				DebugLog.debugPrint("PacketWriter" +
					"[addPacket]: Dropping phys packet due to overload...");
				return;
			}
			else if (packetStack.size() % 100 == 0)
			{
				// Logged only at exact multiples of 100, for example at 200 and 300.
				DebugLog.debugPrint(clientEntityID + 
					" to many packets in stack:" + packetStack.size());
			}
		}

		// The packet is locked and appended in one critical section, so the writer never removes a
		// packet that is still unlocked.
		synchronized (lock)
		{
			if (shuttingDown)
				return;

			// lock the packet, so that it doesnt get reused
			if (!alreadyLocked)
				p.lock();

			// add it
			packetStack.addElement(p);

			// wake up the thread
			lock.notify();
		}
	}


	/**
	 * This function tells us that the max bandwidth of the
	 * client channel has changed.
	 */
	void updateBandwidth(int bandwidth)
	{
		if (shuttingDown)
			return;

		// Delayed packets move, in order, behind anything already queued. They keep the lock taken
		// when they were delayed.
		synchronized (lock)
		{
			// in case there is stuff in there now
			while (delayedQueue.size() != 0)
			{
				// remove the packet from the queue, and
				// add it onto the end of the packet
				// stack
				packetStack.addElement(delayedQueue.remove(0));
			}

			// empty the queue
			delayedQueue.clear();

			maxBandwidth = bandwidth;

			// wake up the thread
			lock.notify();
		}
	}


	/**
	 * used to set the clientEntityID after it is established
	 * It is initialized to 0.
	 */
	void setClientEntityID(int cID)
	{ clientEntityID = cID; }


	/**
	 * Overridable LOD flag so applications can send full high
	 * Updates to an object
	 */
	void setLodOverride(boolean value)
	{ lodOverride = value; }


	/**
	 * Gets a boolean value that determines whether
	 * this <code>PacketWriter</code> has currently any paackets
	 * pending or currently being written.
	 */
	boolean hasPendingPackets()
	{
		// see if we are writing, or if there are packets
		// which have not been written.
		if (writing != false || packetStack.size() > 0)
			return true;

		return false;
	}

	void setOutputStream(DataOutputStream ds)
	{
		this.outputStream = ds;
	}

	public void run()
	{
		try {
			// The name uses clientEntityID at thread start. If the id is set later, the name shows
			// 0.
			Thread.currentThread().setName("CLIENT:PacketWriter: " + clientEntityID);
			CDUPacket packet = null;
			running = true;
			Event event = null;

			while (running)
			{
				// first lock the thread
				synchronized (lock)
				{
					// writing is set and the packet removed under the same lock, so
					// hasPendingPackets does not see an empty stack with writing false while a
					// packet is in flight.
					if (packetStack.size() == 0)
					{
						// wait until a new packet is added
						try
						{
							// Each 15000 ms idle timeout queues a ping and counts a miss;
							// resetPing clears the count. With maxPingsMissed 4 the client is
							// dropped on the fifth idle timeout, about 75 s.
							lock.wait(pingTimeoutMillis);

							// if we timed out and still have received nothing
							if (packetStack.size() == 0)
							{
								// too many unanswered pings, drop the client
								if (pingPending && pingsMissed >= maxPingsMissed)
								{
									DebugLog.debugPrint("PacketWriter: " +
										clientEntityID + 
										" did not reply to a ping");
									freeQueue();

									client.terminate(510);

									// jump out of here now we are history...
									return;
								}
						
								// The ping bypasses addPacket, so the overload limits and the
								// shuttingDown check do not apply to it.
								CDUControl ping = 
								(CDUControl)PacketFactory.getPacket(
														CDUConstants.CONTROL);

								// set it up to be a ping
								ping.set(clientEntityID, clientEntityID, -1, CDUControl.CTRL_PING_REQUEST);

								// add the ping packet.  Don't lock it.
								packetStack.addElement(ping);

								pingPending = true;
								pingsMissed++;
							}
						}
						catch (InterruptedException ie)
						{
							// the thread was interrupted, free the
							// queue and stop
							freeQueue();

							return;
						}
						catch (Exception e)
						{
							// On continue the loop waits again. A non-interrupt error does not end
							// the thread.
							DebugLog.warnWithException("Error waiting for packet to send: ", e);

							// jump to the top where we will most likely end
							// up stalling on lock.wait();
							continue;
						}
					}

					// now start writing it
					writing = true;
					
					// take the oldest packet off the stack
					packet = (CDUPacket)packetStack.remove(0);

					// unlock the packet
					packet.unlock();
				}

				// filter the packet by the current bandwidth class
				switch (maxBandwidth)
				{
					// Inside this switch, break goes on to write the packet. continue skips the
					// write and returns to the top of the loop.
					case 2:
						{
							break;
						}
					case 3:
						{
							// net LOD
							if (!MuseServer.isNetLODDisabled())
							{
								if (packet.PID == CDUConstants.BRAIN_ENTITY &&
									packet.subType == CDUBrainEntity.UPDATE)
								{
									// Packets matching this subtype, event type and getType3 value
									// are logged and always written.
									event = 
										((CDUBrainEntity)packet).getEvent();
									if (event.type == 2 &&
										((PhysicsEvent)event).
											getPhysicsType() == 42)
									{ 
										System.out.println(
										"Physics parameters going out! to" + 
											systemInterface.getEntity(
												locale, 
												packet.receivingEntity).getEntityName());
										break;
									}
								}

								// only cull physics of other entities
								if (isNonCullable(packet) ||
									packet.PID != CDUConstants.BRAIN_ENTITY ||
									packet.subType != 2 ||
									packet.receivingEntity == localEntityID ||
									packet.receivingEntity == clientEntityID)
								{
									break;
								}

								// Needs setPlayer and setLocale2 to have been called first; the
								// player's cell indexes cellList. A lookup that throws
								// NullPointerException drops the packet.
								int eventCell = 0;
								try {
									eventCell = systemInterface.getEntity(
										locale, 
										packet.receivingEntity).getCellID();
								} catch (NullPointerException npe) {
									continue;
								}

								// do a simple region test
								if (!((LocaleMind)locale).getLocaleData().cellList[player.getCellID()].isCellVisible(eventCell))
									continue;
							}
							break;
						}
					case 4:
						{
							if (!MuseServer.isNetLODDisabled() &&
								!isNonCullable(packet) &&
								packet.PID == CDUConstants.BRAIN_ENTITY &&
								packet.subType == 2 &&
								packet.receivingEntity != localEntityID &&
								packet.receivingEntity != clientEntityID)
							{
								// Same culling target as class 3, but the test is whether the
								// packet's cellID equals the entity's cell.
								int eventCell = 0;
								try {
									eventCell = systemInterface.getEntity(
										locale, 
										packet.receivingEntity).getCellID();
								} catch (NullPointerException npe) {
									continue;
								}

								// only pass physics from the packet's own cell
								if (eventCell != packet.cellID)
									continue;
							}
							break;
						}
					case 5:
						{
							// Nothing is culled in this class, so every packet is written.
							if (!MuseServer.isNetLODDisabled() &&
								!isNonCullable(packet) &&
								packet.receivingEntity != localEntityID &&
								packet.receivingEntity != clientEntityID)
							{}
							break;
						}
					case 6:
						{
							// Class 6 drops everything, non-cullable packets included.
							continue;
						}
					// Non-cullable packets are written, physics is dropped, and the rest is
					// re-locked into delayedQueue. It waits there until updateBandwidth or
					// freeQueue.
					case 7:
						{
							if (isNonCullable(packet))
							{
								break;
							}

							// only cull physics
							if (packet.PID == CDUConstants.BRAIN_ENTITY &&
									packet.subType == 2)
							{
								// skip writing!
								continue;
							}

							// lock the packet, so that it doesnt get reused
							packet.lock();

							// add it to the back of the delayed stack
							synchronized (lock)
							{
								delayedQueue.addElement(packet);
							}

							// go back to the top
							continue;
						}
					default:
						{
							DebugLog.warn("Invalid maxBandwidth variable : " +
												maxBandwidth);
							continue;
						}
				} // END SWITCH

				// make sure we note the time it was actually written
				packet.timeStamp = clock.getValue();

				// write to the client
				try
				{
					// The timestamp is set just before this. Stand-alone mode only counts the
					// packet and writes nothing. Header sizes are added to the counts, for example
					// a 100 byte packet counts as 140 over TCP.
					if (Entity.isStandAlone)
					{
						this.client.byteSnapshot[packet.PID] += packet.getByteSize();
						this.client.countSnapshot[packet.PID]++;
					}
					else if ((shouldRelay(packet)) && (server.udpHandler != null))
					{
						// send it over UDP
						// add 28 bytes for the UDP header
						this.client.byteSnapshot[packet.PID] += 
														(packet.getByteSize() 
														 + 28);
						this.client.countSnapshot[packet.PID]++;

						// Not reached while shouldRelay returns false.
						server.udpHandler.writeUDP(client, packet);

					}
					else
					{
						// update the stats independent of write success
						// add 40 bytes for the TCP header
						this.client.byteSnapshot[packet.PID] += 
														(packet.getByteSize() 
														 + 40);
						this.client.countSnapshot[packet.PID]++;

						packet.write(outputStream, client.getProtocolVersion());

						outputStream.flush();
					}

				} catch (IOException ioe) {

					// Any IOException ends this writer: SocketException terminates with 520,
					// anything else with 500. Both free the queue.
					writing = false;
					if (ioe instanceof SocketException)
					{
						// the socket is gone, terminate the connection
						client.terminate(520);

						// free the packet queue
						freeQueue();

						// we are finished, exit
						return;
					}
					else
					{
						// disconnect immediately
						client.terminate(500);

						// free the queue
						freeQueue();

						return;
					}
				}

				writing = false;
			}
		} catch (Exception e) // catch this just in case
		{
			// An unexpected exception frees the queue and ends the thread, but does not terminate
			// the client.
			DebugLog.debugPrint("PacketWriter for : " + 
				clientEntityID + " threw an Exception");
			DebugLog.warnWithException("CRITICAL ERROR: ", e);
			freeQueue();
		}
	}

	/**
	 * Called when we are going to be thrown away.
	 * Cleans off the entire packetStack, and unlocks
	 * each packet as it is thrown away
	 */
	private void freeQueue()
	{
		// Set first so addPacket and updateBandwidth stop adding while the stacks are drained.
		shuttingDown = true;
		DebugLog.debugPrint("PacketWriter[freeQueue]: freeing PACKETSTACK");

		// Do the packetStack
		synchronized (lock)
		{
			for (int i=0; i<packetStack.size();i++)
			{
				// unlock the packet
				((CDUPacket)packetStack.elementAt(i)).unlock();
			}

			// pkt cleanup
			packetStack.clear();
		}

		// and do the delayedQueue
		for (int i=0; i<delayedQueue.size();i++)
		{
			// unlock the packet
			((CDUPacket)delayedQueue.elementAt(i)).unlock();
		}

		// pkt cleanup
		delayedQueue.clear();
	}

	/**
	 * Resets the ping sequence.
	 */
	void resetPing()
	{
		// Clearing both makes idle timeouts count missed pings from zero again.
		pingPending = false;
		pingsMissed = 0;
	}

	/**
	 * for special packets, which we save thru 
	 * packet culling
	 */
	private boolean isNonCullable(CDUPacket packet)
	{
		// Consulted by bandwidth classes 3, 4, 5 and 7. Classes 2 and 6 ignore it.
		switch (packet.PID)
		{
			case CDUConstants.ENTITY:
				{
					return packet.subType == CDUEntity.EXISTING_ENTITY;
				}
			case CDUConstants.BRAIN_ENTITY:
				{
					switch ((short)packet.subType)
					{
						case 1:
							{
								// Assumes packets of this id and subtype are CDUBrainEntity
								// carrying an EntityChangeEvent.
								return ((EntityChangeEvent)
									((CDUBrainEntity)packet).getEvent())
										.subType == 2;
							}
						case CDUBrainEntity.UPDATE:
							{
								return true;
							}
						default:
							{
								return false;
							}
					}
				}
			case CDUConstants.RESOURCE:
			case CDUConstants.CONTROL:
			case CDUConstants.CONNECT:
				{
					return true;
				}
			default:
				{
					return false;
				}
		}

	}

	// packets that should be sent over UDP; currently none are
	private boolean shouldRelay(CDUPacket packet) {
		return false;
	}

	/**
	 * Returns the current bandwidth class of this writer.
	 */
	final int getMaxBandwidth()
	{ return maxBandwidth; }

	/**
	 * for now we need to alert the thread that there is a player body
	 * attached so that we dont broadcast his physics back to him
	 * for packet culling.
	 */
	final void setPlayer(PlayerBody playerIn)
	{ this.player = playerIn; }

	// END OF PACKET WRITER
}
