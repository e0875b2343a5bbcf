package muse.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import muse.client.ServerStandAloneHandler;
import muse.entity.Entity;
import muse.entity.Locale;
import muse.entity.LocaleMind;
import muse.entity.PhysicsParams;
import muse.entity.PlayerBody;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.entity.SystemInterface;
import muse.entity.event.LabelEvent;
import muse.entity.event.MessageEvent;
import muse.entity.event.PhysicsEvent;
import muse.net.CDUBrainEntity;
import muse.net.CDUConnect;
import muse.net.CDUConstants;
import muse.net.CDUControl;
import muse.net.CDUImport;
import muse.net.CDUInterEntity;
import muse.net.CDUPacket;
import muse.net.RetransmitList;
import muse.net.StandAloneNetworkable;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.pool.PacketFactory;
import muse.util.pool.EntityEventFactory;

/**
 * This class handles the client connection when it is first created.
 * this class starts the packet reading on the InputStream it retrieves
 * from the constructing socket.  Once the packet reader has validated
 * the Client, it spawns a packet writer and takes over as a buffer
 * between the incoming packets and the outgoing packets.  Also, when
 * the connection is terminated, it is also responsible for informing
 * the connecting MuseServer that the client has terminated.
 */

public final class ClientConnection extends Entity
		implements Runnable, StandAloneNetworkable, LocaleListener {

	public static final int STATE_NEW = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_CLOSED = 2;

	private int clientEID;

	private int clientIP;
	private CDUConnect connectPacket;
	private Socket socket;
	private int clientUDPPort;
	private BufferedInputStream inputStream;
	private BufferedOutputStream outputStream;
	private DataInputStream dataIn;
	private DataOutputStream dataOut;
	private InetAddress address;
	private String hostAddress;
	boolean running = true;
	private Thread runThread;
	private Thread senderThread;
	PacketWriter packetWriter;
	private MuseServer server;
	private Locale locale;
	private int localeEID;
	private SystemInterface systemInterface;
	private long connectTime;
	private long lastSeen;
	private LocaleMind localeMind;
	private PlayerBody playerBody;
	private String clientInfo;
	private boolean loginAccepted;
	private boolean fullyLoggedIn;
	private boolean terminated;
	private byte protocolVersion;
	private Object loginLock = new Object();
	private long sessionID;
	private Hashtable properties = new Hashtable();
	private Vector physicsParams2 = new Vector(10, 5);
	long lastPacketTime = 0;
	long[] byteTotals = new long[17];
	long[] byteSnapshot = new long[17];
	int[] packetCounts = new int[17];
	int[] countSnapshot = new int[17];

	//Variables for maintaining reliable UDP transport
	private final static int SIGNAL_ON = 1;
	private final static int SIGNAL_OFF = 0;
	private int retransmitState = 0;
	private short lastReceivedSeq = 0;
	private short sendSeq = 0;
	private Vector pendingPackets;
	private int prevReceivedSeq = 0;
	private Timer pingTimer;
	private Integer queueLock = new Integer(0);
	private RetransmitList retransmitList = 
		new RetransmitList(50);	
	private int staleLimit;
	private int staleCount;

	private StandAloneNetworkable networkHandler;

	public ClientConnection(MuseServer aServer, Socket socket) {
		this.server = aServer;
		systemInterface = server.systemInterface;
		server.addLocaleChangedListener(this);
		this.socket = socket;



		// There is no socket in standalone mode
		if (this.socket != null) {
			this.address = this.socket.getInetAddress();
			this.hostAddress = this.address.getHostAddress();
			this.clientIP = MuseServer.calcIP(address);
		}

		this.pendingPackets = new Vector(100, 50);

		//allow the udp retransmit to remove stale data before returning
		//lower numbers give more exact retransmit, but increase network
		//overhead.  larger numbers cause less network overhead, but
		//cause the retransmit to be delayed
		this.staleLimit = 5;

		if (hostAddress == null)
			DebugLog.debugPrint("Client: connect (standalone) ");
		else
			DebugLog.debugPrint("Client: connect from : " + this.hostAddress);
	}

	public void setLocale2(Locale locale) {
		this.locale = locale;
		this.localeEID = locale.getEntityID();
	}

	/**
	 * This overrides the run method which does the actual network processing.
	 */
	public final void run() {
		CDUPacket packet;
		CDUConnect connect;
		String s;
		byte signature = -1;

		runThread = Thread.currentThread();

		// Setup input & output streams
		try {
			inputStream = new BufferedInputStream(socket.getInputStream());
			dataIn = new DataInputStream(inputStream);
			outputStream = 
				new BufferedOutputStream(socket.getOutputStream(), 1000);
			dataOut = new DataOutputStream(outputStream);
		} catch (IOException e) {
			DebugLog.warnWithException( "Can't get tcpSocket InputStream and/or OutputStream: ", e);
			Log.logInfoTagged("clientAccess", "Client.run: " + clientEID +
							": Unable to create I/O Streams for IP:"
							+ hostAddress);
			terminate(-1);
			return;
		}

		connectTime = System.currentTimeMillis();

		//block read on the connect Packet
		connect = readConnectPacket();
		if (connect == null) {
			DebugLog.warn("Invalid CDUConnect packet passed from client");
			Log.logInfoTagged("clientAccess", "Client.run: " + clientEID + 
							": Invalid CDUConnect packet from IP:"
							+ hostAddress);
			terminate(-1);
			return;
		}

		clientEID = connect.originatingEntity;

		// Ensure proper language set
		setPropertyInternal(this, (byte) 1, "language",
				connect.uiLanguage, 0, false);
		if (getPropertyString("language") == null || getPropertyString("language").trim().length() == 0) {
			DebugLog.warn("Invalid language client string.  Dropping client connection");
			terminate(-1);
			return;
		}

		clientUDPPort = connect.clientUDPPort;
		s = clientEID + " connected from IP: " + hostAddress;
		Log.logInfoTagged("clientAccess", "Client.run: " + s);

		//using udp for this client?
		packetWriter = new PacketWriter(server, this);
		packetWriter.setOutputStream(dataOut);
		packetWriter.setClientEntityID(clientEID);

		if (clientUDPPort > 0) {
			packetWriter.setLodOverride(true);
		} else {
			packetWriter.setLodOverride(false);
		}

		//setup and run the packet writer
		senderThread = new Thread(packetWriter);

		runThread.setName("CLIENT: " + clientEID);
		senderThread.start();

		// Wait until the packet writer is running before reading packets
		while (!packetWriter.running) {
			Thread.yield();
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}

		synchronized (server.ackLock) {
			// Hand the connect request to the server
			server.dispatchConnect(this, connect);
		}

		synchronized (loginLock) {
			// wait until loginAccept or else reject connect
			try {
				if (connectPacket == null)
					loginLock.wait();
			} catch (Exception e) {
				DebugLog.warnWithException( "login lock was interrupted!", e);
				loginAccepted = false;
			}

			// If login fails, then fail.
			if (!loginAccepted) {
				if (connectPacket != null) {
					Log.logInfoTagged("clientAccess", "Client.run: " + clientEID
									+ ": connection refused ");
					sendCDU(connectPacket);
				} else
					DebugLog.warn("Unable to send LoginAck packet to clientEID: "
									+ clientEID);

				// Give the packetWriter time to write the packet out...
				int count = 0;
				while (packetWriter.hasPendingPackets() && count < 100) {
					count++;
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						DebugLog.warnWithException( "Client.run: unexpected interruption", e);
					}
				}

				localeMind = null;
				terminate(-1);
				System.out.println("Client: Client wasn't expected, so exiting thread,,,");
				packetWriter.running = false;
				senderThread.interrupt();
				return;
			}

			// Take the player body from the accepted connect packet
			this.playerBody = (PlayerBody) connectPacket.player.getBody();
			this.playerBody.setClientEID(clientEID);
			
			packetWriter.setPlayer(this.playerBody);

			// Acknowledge the login
			sendCDU(connectPacket);
		}

		lastPacketTime = System.currentTimeMillis();
		while (running) {
			// Grab a CDUPacket header
			// This may be a blocking call. This is most likely where the server
			// stays.
			try {
				signature = (byte) dataIn.read();
				if (signature == -1) {
					/* terminate is backup routine since some IO errors
					   don't cause an exception to be thrown */
					Log.logInfoTagged("clientAccess", "Client.run: " + clientEID +
									": Client has closed the I/O stream");
					terminate(100);
					return;
				}

				packet = PacketFactory.getPacket((short) signature);
				if (packet == null) {
					dataIn.skip(dataIn.available());
					continue;
				}

				packet.create(dataIn);
			} catch (Exception e) {
				Log.logWarningTaggedException("clientAccess", "Client.run: " 
								+ clientEID + ": Critical Error", e);
				terminate(520);
				return;
			}

			dispatchPacket(packet);
		}
	}

	public final void deliverCDU(CDUPacket aPacket) {
		dispatchPacket(aPacket);
	}

	/**
	 * This method allows this connection to dispatch accept a packet from
	 * an external source.  If this connection is bundled in an internal client
	 * in a standalone mode, then this connection will dispatch a packet
	 * orginiated by the internal client.
	 */
	public final void dispatchPacket(CDUPacket packet) {
		packet.clientEID = clientEID;
		byteTotals[packet.PID] += packet.getByteSize() + 40;
		packetCounts[packet.PID]++;

		switch (packet.PID) {
			case CDUConstants.BRAIN_ENTITY:

				if (packet.subType == CDUBrainEntity.QUERY_MIND) {
					MessageEvent event = 
						(MessageEvent) ((CDUBrainEntity) packet).getEvent();
					event.name = this.getPropertyString("language");
					event.label = this.clientInfo;
				}
				this.server.oCDUHandler.addCDUPacket(packet);
				break;

			case CDUConstants.CONTROL:
				if (packet.originatingEntity != clientEID) {
					Log.logWarningTagged("clientAccess",	"Client error: Hack attempt. The client ID, " 
									+ clientEID
									+ ", is not the same as the originator: " 
									+ packet.originatingEntity);
					break;
				}
				switch (packet.subType) {
					case CDUControl.RESET_REQUEST:
						systemInterface.entityResurrectRequest(localeMind, playerBody,
								null, true);
						break;
						
					case CDUControl.C2S_BANDWIDTH:
						processCDUPacket(packet);
						break;

					case CDUControl.SCRIPT:
						server.scriptManager
								.storeScriptControl((CDUControl) packet);
						break;

					case CDUControl.CTRL_PING_REQUEST:
						((CDUControl) packet).set(clientEID, clientEID, -1,
								CDUControl.CTRL_PING_REPLY);
						sendCDU(packet);
						break;

					case CDUControl.CTRL_PING_REPLY:
						processCDUPacket(packet);
						break;

					case CDUControl.CLI_PING_REQUEST:
						((CDUControl) packet).set(clientEID, clientEID, -1,
								CDUControl.CLI_PING_REPLY);
						sendCDU(packet);
						break;

					case CDUControl.TELEPORT_ACK:
						server.oCDUHandler.addCDUPacket(packet);
						break;

					default:
						Log.logWarningTagged("clientAccess",
								"Client error - Invalid CDUControl packet received! " + packet);
						break;
				} 
				break;

			case CDUConstants.IMPORT:
				if (packet.subType == CDUImport.OTHER) {
					if (packet.originatingEntity != clientEID) {
						Log.logInfoTagged("clientAccess", "Client.run: " 
										+ clientEID
										+ ": HackAttempt: Invalid CDUImport originator.");
						break;
					}

					packet.originatingEntity = this.playerBody.getEntityID();
				}
				server.oCDUHandler.addCDUPacket(packet);
				break;

			default:
				server.oCDUHandler.addCDUPacket(packet);
		}
	}

	/**
	 * Sets the unique identifier for the client.
	 */
	final void setClientID(int id) {
		this.clientEID = id;

		DebugLog.debugPrint("Client[setClientID]: setting id to = " + id);

		if (!Entity.isStandAlone) {
			packetWriter.setClientEntityID(id);
		}
	}

	/**
	 * Returns the unique identifer for the client.
	 */
	public final int getClientEID() {
		return this.clientEID;
	}

	/**
	 * This processes the client's CDUControl control packets:
	 * visibility type changes and ping acknowledgements.
	 **/
	public final void processCDUPacket(CDUPacket packet) {
		byte bandwidth;

		if (packet.PID != CDUConstants.CONTROL) {
			DebugLog.warn("Invalid cdu packet sent by client!");
			return;
		}

		CDUControl cduControl = (CDUControl) packet;

		switch (cduControl.subType) {
			// The client is notifying us of what its visibility type should be.
			case CDUControl.C2S_BANDWIDTH:
				switch (cduControl.subParam) {
					case 2:
					case 3:
					case 4:
					case 5:
						bandwidth = cduControl.subParam;

						if (!fullyLoggedIn) {
							// Only do this one time
							setFullyLoggedIn(true);

							synchronized (server.cduLock) {
								if (!Entity.isStandAlone) {
									packetWriter.updateBandwidth(bandwidth);
								}
								localeMind.playerReady(this, playerBody,
										physicsParams2);
								
								cduControl.set(clientEID, localeEID, -1,
										CDUControl.PHYSICS_PARAM_LIST);
								cduControl.physicsParamList = physicsParams2;
								sendCDU(cduControl);
							}
						}
						break;

					case 6:
						
						if (!Entity.isStandAlone) {
							packetWriter.updateBandwidth(cduControl.subParam);
						}
						break;

					default:
						DebugLog.warn("Invalid bandwidth change variable");
						Log.logInfoTagged("clientAccess", "Client.processCDUPacket: " 
										+ clientEID
										+ ": Invalid bandwidth change variable");
				}
				break;

			case CDUControl.CTRL_PING_REPLY:
				if (!Entity.isStandAlone ) {
					packetWriter.resetPing();
				}
				break;

			default:
				Log.logInfoTagged("clientAccess", "Client.processCDUPacket: " 
								+ clientEID
								+ ": Invalid CDUControl packet sent ");
				break;
		}
	}

	public final void setFullyLoggedIn(boolean fullyLoggedIn) {
		this.fullyLoggedIn = fullyLoggedIn;
	}

	/** Called when the client connect request is processed */
	final void onLoginResult(boolean loginAccepted, CDUConnect connectPacket,
			long sessionID) {
		if (Entity.isStandAlone) {
			this.loginAccepted = loginAccepted;
			this.sessionID = sessionID;
			sendCDU(connectPacket);
		}
		else {
			synchronized (loginLock) {
				this.loginAccepted = loginAccepted;
				this.connectPacket = connectPacket;
				this.sessionID = sessionID;
				loginLock.notify();
			}
		}
	}

	final void setClientInfo(LocaleMind localeMind, String clientInfo) {
		this.localeMind = localeMind;
		this.clientInfo = clientInfo;

		/* The following test should have already been conducted, just in case up and send */
		if (!localeMind.hasClient(clientEID)) {
			localeMind.addClient(this);
		}
		else {
			Log.logInfoTagged("clientAccess", "Client.setClientInfo: " 
							+ clientEID
							+ ": Refused. Duplicate clientEIDs caught at second test. Should NEVER occur.");
			terminate(540);
		}
	}

	/**
	 * Reads the first CDUConnect packet from the input stream.
	 * This supposes that the client will be the first to send data into
	 * the wire.  If it does not, this method will permanently block the
	 * client.  This method literally blocks until some data is read from
	 * the InputStream, checks if it is a CDUConnect packet, then reads in
	 * the rest of the data stream to create the CDUConnect packet.
	 */
	private final CDUConnect readConnectPacket() {
		CDUConnect cduSimple = null;
		byte connectHeader = 0;
		try {
			connectHeader = (byte) dataIn.read();
		} catch (IOException e) {
			DebugLog.warnWithException( "Error creating CDUHeader packet from incoming stream", e);
			return null;
		}

		if (connectHeader != 15) {
			DebugLog.warn("Invalid CDUPacket type - should have been CDUConnect");
			System.out.println(connectHeader);

			return null;
		}

		cduSimple = (CDUConnect) PacketFactory.getPacket(
				CDUConstants.CONNECT);

		try {
			cduSimple.create(dataIn);
			setProtocolVersion(cduSimple.protocolVersion);
		} catch (IOException e) {
			DebugLog.warnWithException( "Error creating CDUConnect packet from incoming stream", e);
			return null;
		}

		return cduSimple;
	}

	/**
	 * This method terminates the client
	 */
	void terminate(int eventToNotify) {
		if (terminated)
			return;

		terminated = true;
		int count = 0;

		// If this is called in the middle of the login procedure,
		// packetWriter will be null.
		if (packetWriter != null) {
			// Give packetWriter time to flush out the last packets
			while ( packetWriter.hasPendingPackets() && count < 50) {
				count++;
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
			packetWriter.running = false;
			senderThread.interrupt();
		}

		running = false;
		if (server == null)
			return;

		server.unregisterName(clientInfo);
 
		long currentTime = System.currentTimeMillis();

		try {
			String s = clientEID + " disconnected.  Online for ";
			s += (currentTime - connectTime) / 1000 + " seconds.";
			Log.logInfoTagged("clientAccess", "Client.terminate: " + s);

			if (eventToNotify != -1)
				server.notifyEvent(sessionID, eventToNotify);

			try {
				socket.close();

				outputStream.close();
				dataOut.close();

				// Only the run thread closes the input streams
				if (Thread.currentThread() == runThread) {
					dataIn.close();
					inputStream.close();
				}
			} catch (IOException e) {
				DebugLog.debugTrace(this, "terminate", e, "Error closing IO Streams");
			}

			// The client wouldn't have been added to the locale if they didn't pass authentication, so we shouldn't remove them
			if (localeMind != null) {
				// Remove Entity from the old locale.
				DebugLog.debugPrint("Client:  Removing player from locale: "
								+ playerBody.getEntityName());
				localeMind.removeEntity(this, playerBody);

			}

			String disMessage = "";
			if (playerBody != null)
				disMessage = "Client: " + playerBody.getEntityName() + " disconnected.  Online for ";
			else
				disMessage = "Client: Unknown player disconnected. Online for ";

			disMessage += ((System.currentTimeMillis() - connectTime) / 1000)
					+ " seconds. There ";
			int size = locale.getPlayerCount();
			if (size == 1)
				disMessage += "is now " + size + " player connected.";
			else
				disMessage += "are now " + size + " players connected.";
			Log.logInfoTagged("player", "Client.terminate: " + disMessage); 

			server = null;
		} catch (Exception e) {
			DebugLog.warnWithException( "Client: terminate exception.  SHould be safe to ignore.", e);
		}
	}

	public synchronized void sendCDU(CDUPacket packet) {
		if (Entity.isStandAlone) {
			networkHandler.deliverCDU(packet);
		}

		// We're connected to an external server ...
		else {
			packetWriter.sendPacket(packet);
		}
	}

	public synchronized void dispatchCDU2(CDUPacket packet, boolean critical) {
		if (Entity.isStandAlone) {
			DebugLog.debugPrint("Client[dispatchCDU(explicit)]: CLient wants to send a packet...");
		} else {
			packetWriter.addPacket(packet, critical);
		}
	}

	/**
	 * Sends a chat message on behalf of this client's player.
	 */
	void sendChatMessage(String message) {
		LabelEvent event = (LabelEvent)EntityEventFactory.getEvent(
				(short) 3);

		event.set(message, playerBody.getEntityID());
		sendChatEvent(event);
	}

	public void sendChatEvent(LabelEvent event) {
		CDUInterEntity chatPacket = (CDUInterEntity)PacketFactory.getPacket(
				CDUConstants.INTER_ENTITY);
		if (server != null) {
			chatPacket.set(server, playerBody.getEntityID(), 
					this.playerBody.getCellID(), event);

			sendCDU(chatPacket);
		}
	}

	public String toString() {
		String str = "Client IP: " + socket.getInetAddress().getHostAddress();
		str += " Client UDP Port: " + clientUDPPort;
		str += " visType: ";
		switch (getVisType()) {
			case 2:
				str += "EV_ALL";
				break;
			case 3:
				str += "EV_VISIBLE_CELLS";
				break;
			case 4:
				str += "EV_CURRENT_CELL";
				break;
			case 5:
				str += "EV_ENTITY_COUNT";
				break;
			case 6:
				str += "EV_STOP";
				break;
			case 7:
				str += "EV_QUIET_CONNECT";
				break;
		}
		return str;
	}

	void setProtocolVersion(byte p) {
		this.protocolVersion = p;
	}

	byte getProtocolVersion() {
		return this.protocolVersion;
	}

	public final String getLanguage() {
		return this.getPropertyString("language");
	}

	final String getHostAddress2() {
		return this.hostAddress;
	}

	public final PlayerBody getPlayerBody() {
		return this.playerBody;
	}

	final void setPlayerBody(PlayerBody playerBody) {
		this.playerBody = playerBody;
		this.playerBody.setClientEID(clientEID);
	}

	final void setLanguage(String language) {
		setPropertyInternal(this, (byte) 1, "language",
				language, 0, false);
		if (getPropertyString("language") == null || getPropertyString("language").trim().length() == 0) {
			DebugLog
					.warn("Client[setLanguage]: Invalid language client string.  Dropping client connection");
		}
	}

	void setNetworkHandler(StandAloneNetworkable handler) {
		this.networkHandler = handler;

		if (this.networkHandler == null)
			DebugLog.fatal("Client[setClientNetworkHandler]: handler is null!");

		((ServerStandAloneHandler) this.networkHandler).setNetworkable(this);
	}

	public final String getEntityName() {
		if (this.playerBody != null)
			return "Client: " + this.playerBody.getEntityName();
		else
			return "Client: player not yet ready..";
	}

	public final int getEntityID2() {
		return this.playerBody.getEntityID();
	}

	final int getClientIP() {
		return this.clientIP;
	}

	final int getVisType() {
		return this.packetWriter.getMaxBandwidth();
	}

	public void initPropertyInfo() {
	}

	public void createProperties() {
	}

	protected void addPropertyInfo(PropertyInfo info, int i1, int i2, int i3) {
	}

	protected PropertyInfo getPropertyInfo(String s) {
		return null;
	}

	public Enumeration getPropertyInfoList() {
		return null;
	}

	public final String[][] _getPropertyNames(Entity entity) {
		return null;
	}

	protected final Property getProperty(String s) {
		return null;
	}

	protected final boolean getPropertyBool(String identifier) {
		return getProperty(identifier).getBoolean(this);
	}

	protected final int getPropertyInt(String identifier) {
		return getProperty(identifier).getInt(this);
	}

	protected final float getPropertyFloat(String identifier) {
		return getProperty(identifier).getFloat(this);
	}

	protected final String getPropertyString(String identifier) {
		return (String) this.properties.get(identifier);
	}

	protected final Property getProperty(int scope, String identifier) {
		DebugLog.fatalWithException("NOT SUPPORTED", new Throwable());
		return null;
	}

	protected final void setProperty(String identifier, String value) {
		setPropertyInternal(this, (byte) 1, identifier, value, 0,
				false);
	}

	protected final void setProperty(String identifier, boolean value) {
		setPropertyInternal(this, (byte) 1, identifier, null, 0,
				value);
	}

	protected final void setProperty(String identifier, int value) {
		setPropertyInternal(this, (byte) 1, identifier, null, value,
				false);
	}

	protected final void setProperty(String identifier, float value) {
		setPropertyInternal(this, (byte) 1, identifier, null, 0,
				false);
	}

	protected final void setProperty(int scope, String identifier, String value) {
		DebugLog.fatalWithException("Not SUPPORTED", new Throwable());
	}

	final void setPropertyInternal(Entity source, byte propScope,
			String identifier, String stringValue, int intValue, boolean boolValue) {
		if (stringValue == null)
			this.properties.remove(identifier);
		else
			this.properties.put(identifier, stringValue);
	}

	/**
	 * This is a useful method for loading content locally to the client
	 * for areas that already exisit.  Any entities loaded into these
	 * spaces will be immediately sent to this client.
	 */
	public final void sendNearbyEntities(int[] locCells) {
		// Iterate through all the entities in the given cells.
		// Specifically look at physicsParams.

		for (int cellCnt = 0; cellCnt < locCells.length && locCells[cellCnt] >= 0; cellCnt++) {
			Vector cellList = localeMind.getCellList()[locCells[cellCnt]]
					._getEntityList();
			for (int entCount = 0; entCount < cellList.size(); entCount++) {
				Entity entity = (Entity) cellList.elementAt(entCount);
				// If the entity is a player, send it to the client
				if (entity.getEntityID() != this.playerBody.getEntityID()
						&& entity.getParentEID() != this.playerBody.getEntityID()
						&& entity.isType(1)) {
					CDUBrainEntity brainData = (CDUBrainEntity)
					PacketFactory.getPacket(CDUConstants.BRAIN_ENTITY);

					brainData.set(entity.getEntityID(), entity.getEntityID(),
							entity.getCellID(), CDUBrainEntity.UPDATE_REQUEST, null);
					entity.getMind().processCDUPacket(brainData);

					//tell client that a new player in locale is locomoting
					if (entity.getPhysicsParams() != null) {
						CDUBrainEntity moveData = (CDUBrainEntity)
						PacketFactory.getPacket(CDUConstants.BRAIN_ENTITY);
						PhysicsEvent event =
								(PhysicsEvent)EntityEventFactory.getEvent(
								(short) 2);

						PhysicsParams params = entity.getPhysicsParams();
						
						event.setType((byte) 42);
						event.setEntity(entity);
						event.sequence = 0;
						event.eventTime = locale.getWorldTime();
						params.useEntity(entity);

						event.setParams(params);
						
						moveData.set(entity.getEntityID(), entity.getEntityID(),
								entity.getCellID(), CDUBrainEntity.UPDATE, event);
						
						sendCDU(moveData);
						
					}
				} 
			}
		}
	}


	public int getVisTypeOrDefault() {
		if (packetWriter != null)
			return packetWriter.getMaxBandwidth();
		else
			return 2;
	}

	/*
		Handles a receive packet from the UDPPacketHandler
	 */
	public void receiveUdpPacket(CDUPacket packet) {
		//if expecting next in sequence packet
		//if so then process it
		//cheack if more packets to process after this one from the queue
		synchronized (queueLock) {
			if (retransmitState == SIGNAL_OFF) {
				if (packet.UDPSeqNum == (short) (lastReceivedSeq + 1)) {
					lastReceivedSeq = packet.UDPSeqNum;
					this.server.oCDUHandler.addCDUPacket(packet);
				}

				//if more packets are around from the last send
				else if ((short) (packet.UDPSeqNum - lastReceivedSeq) > 0) {
					queueOutOfOrder(packet);

					retransmitState = SIGNAL_ON;
					this.server.udpHandler.getTimeoutHandler().registerClient(this);
					sendAck((short) (lastReceivedSeq + 1));
				} //ignore late packets				
			}
			//in retransmit mode
			else {
				//correct packet
				if (packet.UDPSeqNum == (short) (lastReceivedSeq + 1)) {
					//reset lastSeq for queue managment

					lastReceivedSeq = packet.UDPSeqNum;
					this.server.oCDUHandler.addCDUPacket(packet);
					//remove any following packets from queue
					flushPending();

					//switch off retransmit if queue is completely flushed
					//this is for very quick send, where retransmit didnt start
					if (pendingPackets.size() == 0) {
						retransmitState = SIGNAL_OFF;
					} else {
						//or re-send ack to flush more data
						sendAck((short) (lastReceivedSeq + 1));
					}
				}
				//a packet which will be needed when cur retransmit done
				else if ((short) (packet.UDPSeqNum - lastReceivedSeq) > 0) {
					queueOutOfOrder(packet);
				}
			}
		}
	}

/*
	Queues a packet for later processing in the correct order,
	using a linear search
*/
	private void queueOutOfOrder(CDUPacket packet) {
		if (pendingPackets.size() > 0) {
			boolean placeFound = false;
			int cnt = 0;
			CDUPacket currPacket = null;

			while (placeFound == false) {
				try {
					currPacket = (CDUPacket) pendingPackets.elementAt(cnt);
				} catch (ArrayIndexOutOfBoundsException e) {
					//end of queue, so add at the end
					pendingPackets.add(packet);
					placeFound = true;
				}

				if (currPacket != null) {
					//already queued, so keep only one copy
					if (currPacket.getUDPSeqNum() == packet.getUDPSeqNum()) {
						placeFound = true;
					}
					//insert into correct point
					else if ((short) (currPacket.getUDPSeqNum() - packet.getUDPSeqNum()) > 0) {
						pendingPackets.insertElementAt(packet, cnt);
						placeFound = true;
					}
				} else {
					//if at the end of the array
					//so add to the end
					pendingPackets.add(packet);
					placeFound = true;

				}

				cnt++;
			}
		} else {
			pendingPackets.add(packet);
		}
	}

/*
	Flushes the queue to all packets in order
*/
	private void flushPending() {
		boolean finished = false;
		int cnt = 0;
		CDUPacket currPacket = null;
		//loop through till queue empty or one cant be sent
		while (pendingPackets.size() > 0) {
			finished = false;
			cnt = 0;

			while (!finished) {
				try {
					currPacket = (CDUPacket) pendingPackets.elementAt(cnt);
				} catch (ArrayIndexOutOfBoundsException e) {
					return;
				}

				if (currPacket != null) {
					//if packet is of correct order
					if (currPacket.getUDPSeqNum() == (short) (lastReceivedSeq + 1)) {
						lastReceivedSeq = currPacket.getUDPSeqNum();

						//now remove out of queue because it is about to be sent
						pendingPackets.remove(currPacket);

						this.server.oCDUHandler.addCDUPacket(currPacket);
					} else {
						finished = true;
						return;
					}
				} else {
					finished = true;
					return;
				}
			}
		}
	}

/*
	Lets the client know what the last packet received was
*/
	private void sendAck(int ackNum) {
		CDUControl controlData = (CDUControl) 
			PacketFactory.getPacket(CDUConstants.CONTROL);

		if (controlData != null) {
			controlData.set(this.server.serverEID, clientEID, -1,
					CDUControl.RETRANSMIT_UDP);

			controlData.intVar1 = ackNum;

			this.sendCDU(controlData);
		}
	}

	public short getNextSendSeq() {
		return (short)(sendSeq + 1);
	}

	public void incrementSendSeq() {
		sendSeq++;
	}

	public void checkRetransmitTimeout() {
		synchronized (queueLock) {
			// No progress since the last check
			if (prevReceivedSeq == lastReceivedSeq) {
				staleCount++;

				//after too many stale checks turn retransmit off
				if (staleCount >= staleLimit) {
					if (pendingPackets.size() > 0) {
						flushPending();
					}
					if (pendingPackets.size() == 0) {
						retransmitState = SIGNAL_OFF;
						this.server.udpHandler.getTimeoutHandler().deregisterClient(this);
					}
					staleCount = 0;
				}
			}

			prevReceivedSeq = lastReceivedSeq;
		}
	}

	public RetransmitList getRetransmitList() {
		return this.retransmitList;
	}

	public InetAddress getInetAddress() {
		return this.address;
	}

	public int getUdpPort() {
		return clientUDPPort;
	}


	/**
	 * Sets the connect time and the last packet time.
	 */
	void setConnectTime(long connectTime) {
		this.connectTime = connectTime;

		this.lastPacketTime = connectTime;
	}

	void setLoginAccepted(boolean loginAccepted) {
		this.loginAccepted = loginAccepted;
	}
	
	boolean isLoginAccepted() {
		return loginAccepted;
	}
	
	void setLocaleMind(LocaleMind localeMind) {
		this.localeMind = localeMind;
	}
	
	LocaleMind getLocaleMind() {
		return localeMind;
	}
	
	SystemInterface getSystemInterface() {
		return systemInterface;
	}
	
	String getClientInfo() {
		return clientInfo;
	}
	
	int getLocaleEID() {
		return localeEID;
	}
	
	public void releaseReferences() {
		locale = null;
		playerBody = null;
		localeMind = null;
		networkHandler = null;
		physicsParams2.clear();
		connectPacket = null;
	}

	
}
