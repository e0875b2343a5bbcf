/*
 * Runs a line-based admin console on a TCP port. The constructor prepares the wizard lookup query,
 * and only if that succeeds it starts a thread that binds the first free port in a configured
 * range and then serves one client at a time. Each client must first send a USER/PASS/WIZ/LANG
 * connect line, which readLogin parses and checkLogin verifies. On acceptance, the wizard's entity
 * is placed at the locale's first world entry, and each following line goes to the command
 * processor, with every reply ended by a marker line. setLocale2 must have been called before a
 * login arrives, and update stops the loops and closes the socket and database handles.
 */
package muse.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.StringTokenizer;

import muse.entity.Entity;
import muse.entity.Locale;
import muse.entity.LocaleMind;
import muse.locale.WorldEntryInfo;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.PropertiesManager;

class LocalAdminPort implements Updatable, Runnable, LocaleListener {
	private MuseServer museServer;
	private PropertiesManager properties = null;
	
	private AdminCommands commandProcessor;
	private ServerSocket serverSocket;
	private DaemonMaster serverFacade;
	/**
	 * Output stream of the client currently being served; it is replaced on each accept, so
	 * sendLine always writes to the latest connection.
	 */
	private BufferedWriter writer;
	private LocaleMind localeMind;
	
	/**
	 * Set by readLogin from the LANG token and passed to every command run for that connection.
	 */
	private String language;
	private String expectedPassword= "ADMIN_PASSWORD_PLACEHOLDER";
	private Connection connection;
	/**
	 * Prepared once in initStatement and reused for every login attempt.
	 */
	private PreparedStatement loginStatement;
	
	/**
	 * Stays zero until run has bound the server socket.
	 */
	private int boundPort;
	/**
	 * Set by update; the accept and command loops check it, and the exception handlers use it to
	 * tell a shutdown close apart from a real socket error.
	 */
	private boolean stopped;

	/** 
	 * Constructor... checks to see if a database is available
	 */
	LocalAdminPort(DaemonMaster sf, AdminCommands ac, MuseServer ms) {
		serverFacade = sf;
		commandProcessor = ac;
		museServer = ms;
		properties = PropertiesManager.getPropertiesManager();
		museServer.addLocaleChangedListener(this);
		// With the database disabled or the query failing to prepare, no thread starts and no
		// admin port is ever opened.
		if (initStatement()) {
			Thread thread = new Thread(this);
			thread.setName("DaemonSocket");
			thread.start();
		}
	}

	/**
	* Stores the locale used to place admin entities
	* @param locale
	*/
	public void setLocale2(Locale locale) {
		// The cast throws unless the locale is a LocaleMind; handleEntityCommands reads the first
		// world entry and cell IDs from it.
		localeMind = (LocaleMind)locale;
	}

	/**
	 * For every connection accept, the accepting thread will also
	 * serve all the commands from that client.  Scalability limit here:
	 * one active wizard.
	 * 
	 */
	public void run() {
		int port = 0;
		boolean bindSuccess = false;		/* successfully bound?		*/
		int portInc = 0;
		int defadminPort = 0;
		
		Thread.currentThread().setName("DaemonAdminPort");

		// Tries ports from adminPort up to adminPort + adminPortRange - 1; for example, adminPort
		// 4000 with adminPortRange 3 tries 4000, 4001 and 4002, and exits the process if all three
		// fail.
		while (!bindSuccess) {
			try {
				// Properties are read only on the first pass, so later passes keep the incremented
				// port, and a range of 0 is treated as 1, meaning only the base port.
				if (port == 0) {
					port = properties.getIntProperty("worldServer", "adminPort");
					portInc = properties.getIntProperty("worldServer", "adminPortRange");
					if (portInc == 0) {
					    portInc = 1;
					}
					defadminPort = port;
				}
				// A port of 0 after reading the property means it is not configured, which is
				// fatal.
				if (port == 0) {
					DebugLog.fatal("DaemonAdminPort.run() - Property 'adminPort' not configured in worldServer properties file! Exiting...");
					System.exit(-3);
				}
				serverSocket = new ServerSocket(port);
			} catch (IOException ioe) {
				System.out.println("DaemonAdminPort.run() - Socket exception binding admin socket to port "
						+ port + ". Incrementing port number and retrying.");
				if (port < defadminPort + (portInc - 1)) {
					port++;
					continue;
				} else {
					DebugLog.fatalWithException("DaemonAdminPort.run() - Cannot bind Admin socket to any port in range "
							+ defadminPort + " to " + (defadminPort + portInc - 1) + "! Exiting...", ioe);
					System.exit(-3);
				}
			} catch (Exception e) {
				DebugLog.fatalWithException("DaemonAdminPort.run() - Fatal error binding admin port! Exiting...", e);
				System.exit(-3);
			}
			// Reached only when the ServerSocket constructor returned, because every failure path
			// either continues or exits.
			bindSuccess = true;
		}

		boundPort = port;
		System.out.println("DaemonAdminPort.run() - Admin ServerSocket successfully bound to port " + boundPort);

		// Each accepted client is served on this same thread, so a second client waits until the
		// current session ends.
		while (!stopped) {
			try {
				Socket socket = serverSocket.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
				// Allows ten seconds for the connect line; after login the timeout rises to
				// 2,000,000 ms (about 33 minutes) of idle time between commands.
				socket.setSoTimeout(10000);
				try {
					int[] loginInfo = readLogin(in);
					if (loginInfo != null) {
						socket.setSoTimeout(2000000);
						handleEntityCommands(in, loginInfo[0], loginInfo[1]);
					}
					DebugLog.warn("Closing admin port connection");
					in.close();
					writer.close();
				} catch (InterruptedIOException iioe) {
					if (stopped) {
						return;
					}
					DebugLog.warn("Timed out on admin port!  IP: " + socket);
				} catch (IOException ioe) {
					if (stopped) {
						return;
					} else {
						DebugLog.warnWithException("Error reading from admin socket.  IP: " + socket, ioe);
					}
				} finally {
					socket.close();
				}
			} catch (Exception e) {
				if (stopped) {
					return;
				}
				DebugLog.warnWithException("Error on admin port! ", e);
			}
		}
	}

	private void handleEntityCommands(BufferedReader in, int logLevel, int entityID) throws IOException {
		System.out.println("DAP: handling entity commands");
		// Moves the wizard's entity to the first world entry's position and cell before any
		// command runs, so commands act from a known place.
		Entity entity = museServer.entityIO.loadEntity(entityID);
		WorldEntryInfo info = localeMind.getFirstWorldEntry();
		float[] loc = new float[3];
		info.getPosition(loc);
		museServer.systemInterface.setPosition(entity, loc);
		museServer.systemInterface._setCellID(entity, localeMind.getCellID(info.getCell()));
		
		String reply;
		while (true) {
			if (stopped) {
				return;
			}
			String command = in.readLine();
			System.out.println("DAP: handling entity command: "+command);
			// A null line means the client closed its end of the connection.
			if (command == null) {
				Log.logInfo(entity.getEntityName() + " logged off the admin port at " + new Date());
				return;
			}
			// Matching is by prefix, so "QUITTING" or "EXIT NOW" also end the session, and the
			// client still receives the end marker.
			if (command.startsWith("QUIT") || command.startsWith("EXIT")) {
				reply = "CLOSING CONNECTION...";
				sendLine(reply);
				sendLine("<<-*-*-");
				return;
			} else {
				
				// A script set spans several lines: each following line is appended after a
				// newline until one containing the marker arrives, and that line is not included,
				// e.g. "scr x set", "a", "<<-*-*-" gives "scr x set\na".
				if(command.startsWith("scr") && command.indexOf(" set ")!=-1) {
					System.out.println("DAP: READING INIT SCRIPT.. : "+command);
					String s = in.readLine();
					while(s.indexOf("<<-*-*-")==-1) {
						command = command+"\n"+s;
						System.out.println("DAP: READING SCRIPT.. : "+command);
						s = in.readLine();
					} 
					System.out.println("DAP: FULL SCRIPT RETURNED: \n"+command+"\n----------");
				}
			
				// A null reply from the processor is turned into "INVALID COMMAND" so the client
				// always gets a reply.
				reply = commandProcessor.runCommand(language, command, entity, -1);
				if (reply == null) {
					reply = "INVALID COMMAND";
				}
			}
			// Every reply is followed by the marker line so the client can find where a multi-line
			// reply ends.
			sendLine(reply);
			sendLine("<<-*-*-");
		}
	}

	/**
	 * Reads connect string from client.
	 */
	private int[] readLogin(BufferedReader in) throws IOException {
		// Expects tokens split on spaces or '|', in the form "USER u1 PASS p WIZ w1 LANG en"; any
		// header out of place gets a rejection line.
		String connectString = in.readLine();
		System.out.println("DAP: got login string");
		// Check for correct connect string
		//
		StringTokenizer tok = new StringTokenizer(connectString, "| ");
		String username = "";
		String password = "";
		String playerName = "";
		// A missing token makes nextToken throw, which is caught below and rejects the login
		// without sending any reply line.
		try {
			String header = tok.nextToken();
			if (!header.equals("USER")) {
				DebugLog.warn("DaemonAdminPort: Invalid login connect string - USER");
				sendLine("REJECTED:  Invalid connect string");
				return null;
			}
			username = tok.nextToken();
			header = tok.nextToken();
			if (!header.equals("PASS")) {
				DebugLog.warn("DaemonAdminPort: Invalid login connect string - PASS");
				sendLine("REJECTED:  Invalid connect string");
				return null;
			}
			password = tok.nextToken();
			header = tok.nextToken();
			if (!header.equals("WIZ")) {
				DebugLog.warn("DaemonAdminPort: Invalid login connect string - WIZ");
				sendLine("REJECTED:  Invalid connect string");
				return null;
			}
			playerName = tok.nextToken();
			
			header = tok.nextToken();
			if (!header.equals("LANG")) {
				DebugLog.warn("DaemonAdminPort: Invalid login connect string - LANG");
				sendLine("REJECTED:  Invalid connect string");
				return null;
			}
			language = tok.nextToken();
		} catch (Exception e) {
			DebugLog.warnWithException("DaemonAdminPort: Invalid login connect attempt", e);
			return null;
		}
		
		System.out.println("USER = "+username);
		System.out.println("PASS = <hidden>");
		System.out.println("WIZ = "+playerName);
		System.out.println("LANG = "+language);

		// Validate login info
		//
		int[] loginInfo = checkLogin(username, password, playerName);
		if (loginInfo == null) {
			sendLine("REJECTED:  NOT a Wizard");
			return null;
		}
		sendLine("ACCEPTED");
		Log.logInfo("DaemonAdminPort: " + username + " logged into the admin port at " + new Date());
		return loginInfo;								// privilege level and entity id
	}

	/**
	 * Send message back through output stream to client
	 * @param text
	 */
	private void sendLine(String text) {
		// Write errors are logged and swallowed, so callers go on even if the client has gone
		// away.
		try {
			writer.write(text);
			writer.newLine();
			writer.flush();
		} catch (Exception e) {
			DebugLog.warnWithException("DaemonAdminPort: error writing message: " + text, e);
		}
	}

	/**
	 * Checks for admin login privilege
	 * @param username
	 * @param password
	 * @param playerName
	 * @return privilege level and entity id, or null if refused
	 */
	private int[] checkLogin(String username, String password, String playerName) {
		// With the database disabled, every login is refused.
		if (museServer.dbEnabled) {
			try {
				// MUST USE USERNAME|PASSWORD checking here
				//
				
				DebugLog.printLine("FIXME:  DaemonAdminPort - use of username password!");
				
				// The password is compared with the single expectedPassword field; the username
				// only selects the database row.
				if (!password.equals(expectedPassword)) {
					System.out.println("DaemonAdminPort: Invalid paword");
					return null;
				}
				
				
				loginStatement.setString(1, username);
				loginStatement.setString(2, playerName);
				ResultSet resultSet = loginStatement.executeQuery();
				// Column 2 (entity.eid) goes to index 1 and column 3 (privilege) to index 0, so a
				// row with isWizard false is refused even though it exists.
				if (resultSet.next()) {
					if (resultSet.getBoolean(1)) {
						int[] returnVal = new int[2];
						returnVal[1] = resultSet.getInt(2);
						returnVal[0] = resultSet.getInt(3);
						return returnVal;
					} else {
						DebugLog.warn("DaemonAdminPort:  " + playerName + " is NOT a wizard.  Refusing connect.");
						return null;
					}
				} else {
					DebugLog.warn("DaemonAdminPort:  no such username|entity = "
							+ username + "|" + playerName + "  Refusing connection...");
					return null;
				}
			} catch (Exception e) {
				DebugLog.warnWithException("DaemonAdminPort: Invalid admin port login attempt during database check: "
						+ username, e);
				return null;
			}
		}
		DebugLog.warn("DaemonAdminPort:  Not running an SQL database - refusing connection.");
		return null;
	}

	/**
	 * Attempts to open the database connection
	 */
	private boolean initStatement() {
		// Returns false when the database is disabled or the connection or statement fails, which
		// keeps the admin thread from starting.
		if (museServer.dbEnabled) {
			try {
				connection = museServer.openConnection();
				loginStatement = connection.prepareStatement("SELECT isWizard, entity.eid, privilege FROM entity, player "
						+ "WHERE player.username = ? AND player.name = ? AND player.eid = entity.eid");
				return true;
			} catch (Exception e) {
				DebugLog.fatal("Unable to initialize database connection for the DaemonAdminPort.  Disabled..");
			}
		}
		return false;
	}

	/**
	 * Return the port the admin socket is bound to
	 * @return port
	 */
	public int getPort() {
		return boundPort;
	}

	/** 
	 * Close the administration socket
	 * 
	 */
	public final void update() {
		// stopped is set before closing, so the exception the close raises in accept is seen as a
		// shutdown and the thread returns; each close has its own try so one failure does not skip
		// the rest.
		stopped = true;
		try {
			serverSocket.close();
		} catch (Exception e) {}
		try {
			loginStatement.close();
		} catch (Exception e) {}
		try {
			connection.close();
		} catch (Exception e) {}
		museServer = null;
		properties = null;
		commandProcessor = null;
		serverSocket = null;
		serverFacade = null;
		writer=null;
		localeMind=null;
	}
}
