/*
 * Keeps a TCP link from this world server to the login server. The constructor reads the address,
 * fills a ring of reusable control packets, connects and sends this server's WorldServerInfo, then
 * starts the reader thread. The reader thread handles login prenotifications and control packets,
 * and whenever input is null it sleeps RECONNECT_DELAY ms and reconnects. A 60-second read timeout
 * drives the keepalive: the first timeout sends a ping and sets awaitingPong, and a second timeout
 * with no pong in between drops the connection. All writes go through writeLock.
 */
package muse.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;

import muse.client.ClientCallbacks;
import muse.client.ClientMessage;
import muse.client.protocol.ProtocolCodes;
import muse.entity.Entity;
import muse.net.CDUConstants;
import muse.net.CDULogin;
import muse.net.CDUServerControl;
import muse.server.login.WorldServerInfo;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.ObjectRing;
import muse.util.PropertiesManager;
import muse.util.pool.PacketFactory;

public class LoginServerLink implements Updatable, Runnable, ClientCallbacks {
	
	private MuseServer museServer;
	private PropertiesManager properties = null;
	private final String section = "worldServer";
	private DaemonMaster serverFacade;
	private ClientLogonWorker loginHandler;
	private String loginServerIp;
	private int loginServerPort;
	
	
	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;
	/**
	 * Held by every send method so packets from different callers never interleave on output.
	 */
	private Object writeLock = new Object();
	private boolean stopped;
	private static final long RECONNECT_DELAY = 5000;
	
	private WorldServerInfo loginInfo;
	private int poolSize = 100;
	/**
	 * Filled with poolSize packets in the constructor; borrowControl hands them out through the
	 * ring's next().
	 */
	private ObjectRing controlPool = new ObjectRing(poolSize);
	/**
	 * True between sending a ping and receiving a pong; a read timeout while it is true is taken
	 * as a dead link.
	 */
	private boolean awaitingPong;
	/**
	 * Ping and pong use their own packets rather than ones from the pool.
	 */
	private CDUServerControl pingPacket = new CDUServerControl();
	private CDUServerControl pongPacket = new CDUServerControl();
	private Connection connection;
	private PreparedStatement loginStatement;
	private PreparedStatement checkStatement;

	LoginServerLink(DaemonMaster sf, MuseServer s, ClientLogonWorker cl) {
		loginInfo = new WorldServerInfo();
		serverFacade = sf;
		museServer = s;
		properties = PropertiesManager.getPropertiesManager();
		loginHandler = cl;
		loginServerIp = properties.getStringProperty(section, "loginServerIP");
		loginServerPort = properties.getIntProperty(section, "loginServerPort"); 
		for (int i = 0; i < poolSize; i++) {
			controlPool.add(new CDUServerControl(true));
		}
		// If connect fails, input stays null and the reader thread retries after the delay;
		// initDatabase also returns true with the database disabled, so only a failing
		// openConnection keeps the thread from starting.
		connect();
		if (initDatabase()) {
			new Thread(this).start();
		}
	}

	private void connect() {
		if (stopped) {
			return;
		} 
		try {
			socket = new Socket(loginServerIp, loginServerPort);
			// Reset so that a ping left unanswered on an earlier socket does not drop the new one
			// at once.
			awaitingPong = false;
			// A read blocked for 60 seconds raises InterruptedIOException, which run uses to send
			// pings.
			socket.setSoTimeout(60000);
			socket.setSoLinger(false, 0);
			socket.setKeepAlive(false);
			socket.setTcpNoDelay(true);
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			// Server details are sent first on every connect; the login server's WORLD_INFO_ACK
			// reply is handled in run.
			museServer.fillServerInfo(loginInfo);
			sendInfo(loginInfo);
		} catch (Exception e) {
			DebugLog.warn("DaemonLoginServer: Couldn't open a connection or lost connection to : " 
					+ loginServerIp + " : " + e.getMessage());
			// The LOGIN_NO_RESPONSE message, naming the login server's address, is posted only
			// when a state machine exists.
			if (museServer.getFSM() != null){
				// we're already up, send a warning that we can't log in.
				Object[] objs = new Object[1];
				objs[0] = loginServerIp;
				ClientMessage msg = new ClientMessage(1,0,
						"LOGIN_NO_RESPONSE",objs,"Can't connect to Login Server!");
				museServer.getFSM().pendTransition(ProtocolCodes.codeBox113, msg);
			}
		}
	}

	public void run() {
		Thread.currentThread().setName("DaemonLoginServer");
		museServer.setEventListener(this);
		while (!stopped) {
			try {
				if (input == null) {
					// not connected: try again after a pause
					Thread.sleep(RECONNECT_DELAY);
					connect();
					continue;
				}
				// read returns -1 at end of stream, and the byte cast keeps it as -1 for the check
				// below.
				byte ptype = (byte) input.read();
				if (ptype == CDUConstants.LOGIN) {
					CDULogin login = (CDULogin) PacketFactory.getPacket(CDUConstants.LOGIN);
					login.create(input);
					loginHandler.rememberPrenotification(login);
				} else if (ptype == CDUConstants.SCONTROL) {
					CDUServerControl control = borrowControl();
					control.create(input);
					switch (control.subType) {
					case CDUServerControl.PING:
						// ping
						sendPong();
						break;
					case CDUServerControl.PONG:
						// pong
						if (awaitingPong)
							awaitingPong = false;
						else
							DebugLog.warn("DaeminLoginServer: got unexpected pong");
						break;
					case CDUServerControl.WORLD_INFO_ACK:
						museServer.setAckReceived();
						break;
					default:
						DebugLog.warn("DaemonLoginServer: received unknown cduservercontrol");
					}
				} else if (ptype == -1) {
					DebugLog.debugPrint("We've lost the connection to the LoginServer!");
					Log.logInfo("Attempting to reconnect to LoginServer");
					socket.close();
					// A null input makes the next pass sleep and then reconnect.
					input = null;
				} else {
					DebugLog.warn("Unknown CDU packet type: " + ptype);
				}
			} catch (InterruptedIOException e) {
				if (stopped) {
					return;
				} else if (awaitingPong) {
					DebugLog.warn("DaemonLoginServer: no pong from LoginServer, reconnecting");
					try {
						socket.close();
					} catch (Exception e2) {
					}
					input = null;
				} else {
					// First timeout: probe the login server, and a pong before the next timeout
					// clears the flag.
					sendPing();
				}
			} catch (Exception e) {
				if (stopped) {
					return;
				}
				DebugLog.warnWithException("Error on login manager! ", e);
				try {
					socket.close();
				} catch (Exception e2) {
				}
				input = null;
			}
		}
	}

	void sendInfo(WorldServerInfo info) {
		try {
			synchronized (writeLock) {
				CDUServerControl control = borrowControl();
				control.set(museServer.serverEID, 0, -1, CDUServerControl.WORLD_INFO);
				control.infoData = info;
				control.write(output, (byte) 0);
				output.flush();
			}
		} catch (Exception e) {
			DebugLog.fatalWithException("Error sending info packet", e);
		}
	}

	void sendDisconnect(long sessionID, int eventType) {
		try {
			synchronized (writeLock) {
				DebugLog.debugPrint("DaemonLoginServer: logging player disconnect : " + eventType);
				CDUServerControl control = borrowControl();
				control.set(museServer.serverEID, 0, -1, CDUServerControl.PLAYER_DISCONNECT);
				control.sessionID = sessionID;
				control.eventType = eventType;
				control.write(output, (byte) 0);
				output.flush();
			}
		} catch (Exception e) {
			DebugLog.warnWithException("DLS: Unable to send Player Disconnect ", e);
		}
	}

	void sendConnect(long sessionID, int eventType, Entity entity, String username, int userIP) {
		try {
			synchronized (writeLock) {
				CDUServerControl control = borrowControl();
				control.set(museServer.serverEID, 0, -1, CDUServerControl.PLAYER_CONNECT);
				control.sessionID = sessionID;
				control.eventType = eventType;
				control.username = username;
				control.playerEID = entity.getEntityID();
				control.userIP = userIP;
				control.write(output, (byte) 0);
				output.flush();
			}
		} catch (Exception e) {
			DebugLog.warnWithException("DLS: Unable to send Player Connect", e);
		}
	}

	private void sendPong() {
		try {
			synchronized (writeLock) {
				pongPacket.set(museServer.serverEID, 0, -1, CDUServerControl.PONG);
				pongPacket.write(output, (byte) 0);
				output.flush();
			}
		} catch (Exception e) {
			DebugLog.warnWithException("DLS: Unable to send pong packet", e);
		}
	}

	private void sendPing() {
		try {
			synchronized (writeLock) {
				pingPacket.set(museServer.serverEID, 0, -1, CDUServerControl.PING);
				awaitingPong = true;
				pingPacket.write(output, (byte) 0);
				output.flush();
			}
		} catch (Exception e) {
			DebugLog.warnWithException("DLS: Unable to send ping packet", e);
		}
	}

	private final CDUServerControl borrowControl() {
		return (CDUServerControl) controlPool.next();
	}

	/**
	 * Returns true when the database is disabled; only a failing openConnection returns false.
	 */
	private boolean initDatabase() {
		if (museServer.dbEnabled) {
			try {
				connection = museServer.openConnection();
				return true;
			} catch (Exception e) {
				DebugLog.fatal("Unable to initialize database connection for the DaemonAdminPort.  Disabled..");
				return false;
			}
		}
		return true;
	}

	public final void update() {
		// Set first so the exception from closing the socket makes run return and any later
		// connect does nothing.
		stopped = true;
		try {
			socket.close();
		} catch (Exception e) {}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {}
		museServer = null;
		properties = null;
		serverFacade = null;
		loginHandler = null;
	}
}
