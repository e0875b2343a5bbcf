/*
 * Keeps the login server's registry of connected world, patch and resource servers, and chooses
 * which one a player is sent to. Server connections are recorded by type through registerServer
 * and unregisterServer. The info each server reports is filed by world name in three Hashtables,
 * each mapping a name to a Vector of info objects. The find methods pick a server from those
 * Vectors by IP match or lowest load. Player connects and disconnects adjust the owning world
 * server's user count and are written to the session_log table when a database connection exists.
 */
package muse.server.login;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import muse.net.CDULogin;
import muse.net.CDUServerControl;
import muse.util.DebugLog;

class ServerHandler implements Codes {
	private LoginManager context;
	/**
	 * Connections grouped by serverType (1, 2, 3), separate from the per-world info maps below.
	 */
	private Vector worldServers = new Vector(5);
	private Vector patchServers = new Vector(5);
	private Vector resourceServers = new Vector(5);
	/**
	 * Maps a world name to a Vector of info objects, one per registered server of that world.
	 */
	private Hashtable worldServerMap;
	private Hashtable patchServerMap;
	private Hashtable resourceServerMap;
	/**
	 * Each lock guards the map of the same kind in the methods that synchronize on it.
	 */
	private Object worldLock = new Object();
	private Object patchLock = new Object();
	private Object resourceLock = new Object();

	private Connection connection;
	private PreparedStatement disconnectStatement;
	private PreparedStatement connectStatement;

	ServerHandler(LoginManager man) {
		context = man;
		worldServerMap = new Hashtable(5);
		patchServerMap = new Hashtable(5);
		resourceServerMap = new Hashtable(5);
		connection = man.getConnection();
		// Without a database both statements stay null, so logConnect and logDisconnect skip the
		// SQL but still adjust player counts.
		if (connection == null)
			return;

		try {
			disconnectStatement = connection.prepareStatement("UPDATE session_log SET disconnect_time = ?, disconnect_type = ? " + " WHERE sessionid = ?");

			connectStatement = connection.prepareStatement("INSERT INTO session_log VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
		} catch (Exception ex) {
			DebugLog.warnWithException("ServerHandler: unable to create sql statements", ex);
			// Failing to prepare the statements ends the whole process with status -2 rather than
			// running without session logging.
			System.exit(-2);
		}
	}

	boolean hasWorld(String worldType) {
		// A missing or empty world type counts as available, so any world is accepted.
		if (worldType == null || worldType.length() == 0)
			return true;

		Object obj = worldServerMap.get(worldType);
		if (obj != null)
			return true;
		else
			return false;
	}

	String describeWorlds() {
		// Joins every server's protocol string with "|", whatever world it belongs to; for
		// example, worlds holding servers a,b and c give "a|b|c", and an empty map gives "".
		StringBuffer buf = new StringBuffer("");
		Enumeration worlds = worldServerMap.elements();
		Vector tmpVector;
		WorldServerInfo wInfo;
		while (worlds.hasMoreElements()) {
			tmpVector = (Vector) worlds.nextElement();
			for (int i = 0; i < tmpVector.size(); i++) {
				wInfo = (WorldServerInfo) tmpVector.elementAt(i);
				buf.append(wInfo.toProtocolString());
				if (i + 1 < tmpVector.size())
					buf.append("|");
			} // end inner for;

			if (worlds.hasMoreElements())
				buf.append("|");
		} // end while
		return buf.toString();
	} // end describeWorlds();

	/**
	 * Adds amt to currentUsers of every world server info owned by this connection, across all
	 * worlds; callers pass +1 on connect and -1 on disconnect.
	 */
	void modifyPlayerCount(MuseServerConnection owner, int amt) {
		Enumeration worlds = worldServerMap.elements();
		while (worlds.hasMoreElements()) {
			Vector v = (Vector) worlds.nextElement();
			WorldServerInfo wInfo;
			for (int i = 0; i < v.size(); i++) {
				wInfo = (WorldServerInfo) v.elementAt(i);
				if (wInfo.getOwner() == owner) {
					wInfo.currentUsers += amt;
					DebugLog.printLine("\nServerHandler - modifyPlayerCount: new value: " + wInfo.currentUsers);
				}
			} // end inner for
		} // end outer while
	}

	void addWorldServer(MuseServerConnection owner, CDUServerControl control) {
		synchronized (worldLock) {
			// the control FROM the world server has the pertinent information.
			WorldServerInfo info = (WorldServerInfo) control.infoData;
			info.setOwner(owner);
			Vector worlds = (Vector) worldServerMap.get(info.worldName);
			DebugLog.printLine("ServerHandler: new world server: " + info.toString());
			if (worlds == null) {
				worlds = new Vector(5);
				worlds.addElement(info);
				worldServerMap.put(info.worldName, worlds);
				return;
			} // end if

			// found an existing set, we have to check that this player has a
			// unique public address/port
			for (int i = 0; i < worlds.size(); i++) {
				WorldServerInfo tmpInfo = (WorldServerInfo) worlds.elementAt(i);
				// A server counts as the same one only when port, IP and userGameName all match.
				// The old entry is dropped and the new one appended, so a re-registered server
				// moves to the end of the Vector.
				if (info.port == tmpInfo.port && info.ip.equals(tmpInfo.ip) && info.userGameName.equals(tmpInfo.userGameName)) {
					// this is a multiple registration, replace the OLD worldserver with this worldserver.
					worlds.remove(i);
					worlds.addElement(info);
					return;
				}
			}
			// else we have an existing world, but a unique player/address/port, so add us to the set of worlds in this category.
			worlds.addElement(info);
		}
	}

	void addPatchServer(MuseServerConnection owner, CDUServerControl control) {
		PatchServerInfo info = (PatchServerInfo) control.infoData;
		info.owner = owner;
		Vector worlds = (Vector) patchServerMap.get(info.worldName);
		if (worlds == null) {
			DebugLog.printLine("ServerHandler: Adding new PatchServer:\n" + info.toString());
			worlds = new Vector(5);
			worlds.addElement(info);
			patchServerMap.put(info.worldName, worlds);
			return;
		}
		for (int i = 0; i < worlds.size(); i++) {
			PatchServerInfo pInfo = (PatchServerInfo) worlds.elementAt(i);
			// Patch servers are matched by IP alone, so a second server on the same IP in the same
			// world replaces the first.
			if (pInfo.ip.equals(info.ip)) {
				DebugLog.printLine("ServerHandler: Received update packet from existing PatchServer");
				worlds.removeElementAt(i);
				worlds.addElement(info);
				return;
			}
		}
		worlds.addElement(info);
		DebugLog.printLine("ServerHandler: Adding new PatchServer:\n" + info.toString());
	}

	void addResourceServer(MuseServerConnection owner, CDUServerControl control) {
		ResourceServerInfo info = (ResourceServerInfo) control.infoData;
		info.owner = owner;
		Vector worlds = (Vector) resourceServerMap.get(info.worldName);
		if (worlds == null) {
			DebugLog.printLine("ServerHandler: Adding new Resource server:\n" + info.toString());
			worlds = new Vector(5);
			worlds.addElement(info);
			resourceServerMap.put(info.worldName, worlds);
			return;
		}
		for (int i = 0; i < worlds.size(); i++) {
			ResourceServerInfo rInfo = (ResourceServerInfo) worlds.elementAt(i);
			// As with patch servers, an entry with the same IP is replaced and moved to the end of
			// the Vector.
			if (rInfo.ip.equals(info.ip)) {
				DebugLog.printLine("ServerHandler: Received update packet from existing ResourceServer");
				worlds.removeElementAt(i);
				worlds.addElement(info);
				return;
			}
		}
		worlds.addElement(info);
		DebugLog.printLine("ServerHandler: Adding new ResourceServer:\n" + info.toString());
	}

	final void logConnect(MuseServerConnection conn, CDUServerControl control) {
		// The count is changed before the null check, so it is kept even when no database is
		// available.
		modifyPlayerCount(conn, 1);
		if (connectStatement == null)
			return;
		try {
			java.sql.Timestamp connectTime = new java.sql.Timestamp(System.currentTimeMillis());
			// Values are bound by position to the eleven placeholders of the INSERT, so
			// session_log's column order must follow this order.
			connectStatement.setLong(1, control.sessionID);
			connectStatement.setString(2, conn.serverNames[0]);
			connectStatement.setInt(3, conn.getServerInfo().getEid());
			connectStatement.setString(4, control.username);
			connectStatement.setInt(5, control.playerEID);
			// The packed IPv4 address is split into four octet columns, high byte first; for
			// example, 0x0A000001 is stored as 10, 0, 0, 1. The unsigned shift keeps the top octet
			// from turning negative.
			connectStatement.setShort(6, (short) (control.userIP >>> 24));
			connectStatement.setShort(7, (short) ((control.userIP >>> 16) & 0x00FF));
			connectStatement.setShort(8, (short) ((control.userIP >>> 8) & 0x00FF));
			connectStatement.setShort(9, (short) (control.userIP & 0x00FF));
			connectStatement.setTimestamp(10, connectTime);
			connectStatement.setInt(11, control.eventType);
			connectStatement.executeUpdate();
		} catch (Exception ex) {
			// A failed insert is only logged; the player count change above is not undone.
			DebugLog.warnWithException("ServerHandler: unable to log connection for player = " + control.playerEID + ";" + control.username, ex);
		}
	}

	final void logDisconnect(MuseServerConnection conn, CDUServerControl control) {
		modifyPlayerCount(conn, -1);
		if (disconnectStatement == null)
			return;
		try {
			java.sql.Timestamp disconnect = new java.sql.Timestamp(System.currentTimeMillis());
			disconnectStatement.setTimestamp(1, disconnect);
			disconnectStatement.setInt(2, control.eventType);
			// Updates the row inserted by logConnect, matched on the same sessionID.
			disconnectStatement.setLong(3, control.sessionID);
			disconnectStatement.executeUpdate();
		} catch (Exception ex) {
			DebugLog.warnWithException("Error updating disconnect in session_log", ex);
		}
	}

	WorldServerInfo findWorldServer(String hostIp, String world) {
		Object obj;
		synchronized (worldLock) {
			// With no world requested, the first server of whichever Vector the Hashtable
			// enumerates first is returned, with no load balancing.
			if (world == null || world.length() == 0) { // no world name
				Enumeration worlds = worldServerMap.elements();
				if (worlds.hasMoreElements()) {
					obj = worlds.nextElement();
					return (WorldServerInfo) ((Vector) obj).firstElement();
				} else {
					return null;
				}
			}

			obj = worldServerMap.get(world);
			if (obj == null)
				return null;
			Vector servers = (Vector) obj;

			// hostIp must not be null. A server in the requested world whose IP equals hostIp wins
			// regardless of load.
			if (hostIp.length() > 0) {
				// we have a user IP address.  Try to for a (ip, world) match
				WorldServerInfo info;
				for (int i = 0; i < servers.size(); i++) {
					info = (WorldServerInfo) servers.elementAt(i);
					if (info.worldName.equals(world) && info.ip.equals(hostIp))
						return info;
				}
			}

			// at this point, we couldn't find any preference by ip,  so do basic load balancing.
			WorldServerInfo info = (WorldServerInfo) servers.firstElement();
			WorldServerInfo temp;
			// Keeps the lowest load seen; ties keep the earlier entry, and a load of 0 stops the
			// scan early. For loads 30, 10, 0, 5 it returns the third entry without reading the
			// fourth.
			for (int i = 1; i < servers.size(); i++) {
				temp = (WorldServerInfo) servers.elementAt(i);
				if (temp.load < info.load)
					info = temp;
				if (info.load == 0)
					break;
			}
			return info;
		}
	}

	PatchServerInfo findPatchServer(String world) {
		DebugLog.printLine("ServerHandler: looking for patch server for world: " + world);
		synchronized (patchLock) {
			Object obj = patchServerMap.get(world);
			if (obj == null)
				return null;
			Vector patches = (Vector) obj;
			// Reads the first element without a size check, so this relies on Vectors in the map
			// being non-empty.
			PatchServerInfo best = (PatchServerInfo) patches.firstElement();
			PatchServerInfo temp;
			for (int i = 1; i < patches.size(); i++) {
				temp = (PatchServerInfo) patches.elementAt(i);
				if (temp.load < best.load) {
					best = temp;
				}
				if (best.load == 0)
					break;
			}
			// A load of 100 or more is treated as full; for example, loads 120 and 100 give null.
			if (best.load < 100)
				return best;
			else
				return null;
		}
	}

	ResourceServerInfo findResourceServer(String world) {
		DebugLog.printLine("ServerHandler: looking for resource server for world: " + world);
		synchronized (resourceLock) {
			// Unlike findPatchServer, this tolerates an unknown world or an empty Vector and
			// returns null for both.
			ResourceServerInfo best = null;
			ResourceServerInfo temp;
			Vector r = (Vector) resourceServerMap.get(world);
			if (r != null) {
				for (int i = 0; i < r.size(); i++) {
					temp = (ResourceServerInfo) r.elementAt(i);
					if (best == null || temp.load < best.load) {
						best = temp;
					}
					if (best != null)
						if (best.load == 0)
							return best;
				}
			}
			// Same 100 limit as for patch servers: loads 40 and 100 return the server at 40.
			if (best == null || best.load >= 100)
				return null;
			else
				return best;
		}
	}

	void forwardLogin(WorldServerInfo dest, CDULogin control) {
		// The login packet is sent on the world server's own connection, set by addWorldServer.
		MuseServerConnection conn = dest.getOwner();
		conn.sendPacket(control);
	}

	void registerServer(MuseServerConnection owner) {
		// Any serverType other than 1, 2 or 3 is silently not recorded.
		switch (owner.serverType) {
		case 1: // world server
			DebugLog.printText("ServerHandler: registering world server: " + owner.serverNames[0]);
			worldServers.addElement(owner);
			break;
		case 2: // patch server
			DebugLog.printLine("Registering new PatchServer");
			patchServers.addElement(owner);
			break;
		case 3: // resource server
			DebugLog.printLine("Registering new Resource server");
			resourceServers.addElement(owner);
			break;
		} // end switch
	} // end registerServer

	void unregisterServer(MuseServerConnection conn) {
		Vector info;
		switch (conn.serverType) {
		case 1: // world server
			synchronized (worldLock) {
				DebugLog.printText("ServerHandler: removing world server: " + conn.serverNames[0]);
				worldServers.remove(conn);
				WorldServerInfo wInfo;
				// The world entry is looked up by the connection's first server name, so that name
				// must match the worldName the server registered under.
				info = (Vector) worldServerMap.get(conn.serverNames[0]);
				if (info == null)
					break;
				// When this connection owns the only server of the world, the whole map entry is
				// dropped; otherwise only its own info is removed.
				if (info.size() == 1 && ((WorldServerInfo) info.firstElement()).getOwner() == conn)
					worldServerMap.remove(conn.serverNames[0]);
				else { // find the corresponding Worldserver using "conn" field.
					for (int i = 0; i < info.size(); i++) {
						wInfo = (WorldServerInfo) info.elementAt(i);
						if (wInfo.getOwner() == conn) {
							info.remove(i);
							break;
						}
					}
				} // end else
			} // end synchronized
			break;
		case 2: // patch server
		// Types 2 and 3 share one path, so a leaving patch or resource server is looked for in
		// both registries; owner comparison just finds nothing in the other one.
		case 3: // resource server
			patchServers.remove(conn);
			synchronized (patchLock) {
				Enumeration worlds = patchServerMap.elements();
				PatchServerInfo pInfo;
				while (worlds.hasMoreElements()) {
					info = (Vector) worlds.nextElement();
					for (int i = 0; i < info.size(); i++) {
						pInfo = (PatchServerInfo) info.elementAt(i);
						if (pInfo.owner == conn) {
							info.remove(i);
							// A world with no patch servers left is removed from the map, so
							// findPatchServer returns null for it.
							if (info.size() == 0)
								patchServerMap.remove(pInfo.worldName);
							DebugLog.printLine("ServerHandler: Removing PatchServer handling world: " + pInfo.worldName);
						} // end if
					} // end  inner for
				} // end outer while
			} // end synch
			resourceServers.remove(conn);
			synchronized (resourceLock) {
				Enumeration worlds = resourceServerMap.elements();
				ResourceServerInfo rInfo;
				while (worlds.hasMoreElements()) {
					info = (Vector) worlds.nextElement();
					for (int i = 0; i < info.size(); i++) {
						rInfo = (ResourceServerInfo) info.elementAt(i);
						if (rInfo.owner == conn) {
							info.remove(i);
							// As above, an emptied world is removed so findResourceServer reports
							// no server for it.
							if (info.size() == 0)
								resourceServerMap.remove(rInfo.worldName);
							DebugLog.printLine("ServerHandler: Removing Resource server handling world: " + rInfo.worldName);
						} // end if
					}// end inner for
				} // end outer while
			} // end synch
		} // end switch
	} // end unregisterServer

	final CDUServerControl getControl() {
		// Hands out a control object from the LoginManager's pool.
		return context.borrowServerControl();
	}

} // end class ServerHandler
