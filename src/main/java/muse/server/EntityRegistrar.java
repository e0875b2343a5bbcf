package muse.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import muse.entity.Entity;
import muse.entity.PlayerBody;
import muse.net.CDUEntity;
import muse.util.DebugLog;

/**
 * Validates and processes requests to register new Entity names to
 * the database.<br>
 */
class EntityRegistrar {

	private MuseServer server;
	private Connection connection;
	private PreparedStatement loadStatement,
		saveStatement, uniqueCheckStatement;

	private static final String
		statusFailed = "S_13",
		statusInvalid = "S_14",
		statusRejected = "S_15",
		statusOk = "S_OK";

	EntityRegistrar (MuseServer server) {
		this.server = server;
		prepareStatements();
	}

	/**
	 * Opens the database connection and prepares the statements used here.
	 * @return true if the statements could be prepared, otherwise false
	 */
	private boolean prepareStatements () {
		connection = server.openConnection();
		if (connection == null) return false;
		
		try {
			uniqueCheckStatement = connection.prepareStatement(
				"SELECT eid FROM entity where eid = ? OR name = ?");
			return true;
		} catch (SQLException e) {
			DebugLog.debugTrace(this,"createDbStatements",e,"Unable to prepare SQL statements!");
		}
		return false;
	}
	
	/**
	 * Adds an Entity to the server if all tests pass.
	 */
	void addEntity (CDUEntity cdue) {

		Entity admin = server.systemInterface.getEntity(server.getLocaleMind(), cdue.getSendingEID());
		if (admin==null)
		{
			return;
		}
		else if (admin.isType(1)==false)
		{
			return;
		}
		else
		{
			PlayerBody adminBody = (PlayerBody) admin;
			// See if this admin is authorized
			if (isAllowed(admin) == false) {
				return;
			}

			// See if the user can give the command in general
			if (isEnabled() == false) {
				return;
			}

			// See if the Entity can be added at all
			if (isEntityUnique(cdue.getEntityCoreName(), 0) == false) {
				return;
			}

			// Everything is approved...add it to the server
			server.entityIO.writeEntityFiles(cdue.originatingEntity, cdue.getEntityCoreName(), cdue.mind, cdue.body);
		}
	}

	/**
	 * Determines if the originatingEntity is allowed to add a new Entity
	 * to the server.
	 * @param originatingEntity The Entity we're testing
	 * @return true if originatingEntity can add an Entity, otherwise false
	 */
	private boolean isAllowed (Entity originatingEntity) {
		return false;
	}

	/**
	 * Determines if the server is in a state where adding an Entity is
	 * technically possible.
	 * @return true if adding an Entity is possible, otherwise false
	 */
	private boolean isEnabled () {
		return true;
	}

	/**
	 * Determines if the given Name id can be added to the server alright.
	 * @param entityName The name of the Entity we're trying to add.
	 * @param eid The entity id that must not exist yet.
	 * @return true if the name is approved, otherwise false.
	 */
	private boolean isEntityUnique (String entityName, int eid) {
		try {
			uniqueCheckStatement.setInt(1, eid);
			uniqueCheckStatement.setString(2, entityName);
			ResultSet result = uniqueCheckStatement.executeQuery();
			if (result.next() == false) {
				return true;
			}
		} catch (SQLException e) {
			DebugLog.debugTrace(this, "isEntityUnique", e, "Couldn't determine if Entity is unique!");
		}
		return false;
	}

}
