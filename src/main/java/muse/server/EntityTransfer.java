/*
 * Handles requests to load or unload a named entity and returns the reply text. When the database
 * is enabled, it reads the entity's owner from the entity table and refuses the request unless the
 * requestor is the owner or a wizard of the locale. The actual work is delegated to CoreCommands,
 * and each outcome is reported as a result code formatted by the server. The single query
 * statement is prepared once in the constructor on a connection held for the object's lifetime.
 */
package muse.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import muse.entity.Entity;
import muse.entity.Locale;
import muse.util.DebugLog;

class EntityTransfer {
    private MuseServer server;
    private CoreCommands commandHandler;
    /**
     * Parent entity ID given to every entity loaded through this object.
     */
    private int parentID;
    private Connection con;
    private PreparedStatement stmt_entityQuery;

    private static final String RESULT_ERR = "WS_ERR";
    private static final String RESULT_18 = "WS_18";
    private static final String RESULT_24 = "WS_24";
    private static final String RESULT_NOT_FOUND = "WS_17";
    private static final String RESULT_19 = "WS_19";
    private static final String RESULT_25 = "WS_25";
    private static final String RESULT_OK = "WS_OK";
    private static final String RESULT_27 = "WS_27";


    EntityTransfer(MuseServer server, CoreCommands commandHandler, int parentEntityID) {
        this.server = server;
        this.commandHandler = commandHandler;
        this.parentID = parentEntityID;

        prepareStatements();
    }

    /**
     * With the database disabled, the entity is read through entityIO only to get its ID, and the
     * ownership check below is skipped. With the database enabled, a missing row gives the
     * not-found reply that includes the entity name.
     */
    String loadEntity(String command, String entityName, Entity requestor, Locale locale) {
        int nid = 0;
        int owner_eid = 0;
        int parent_eid = 0;
        try {
            if (!this.server.dbEnabled) {
                Entity e = this.server.entityIO.loadEntityByName(entityName, true);
                nid = e.getEntityID();
            } else {
                stmt_entityQuery.setString(1, entityName);

                ResultSet nodeRS = stmt_entityQuery.executeQuery();
                if (!nodeRS.next()) {
                    nodeRS.close();
                    return server.formatSingleMessage(command, entityName, RESULT_NOT_FOUND);
                }
                nid = nodeRS.getInt(1);
                owner_eid = nodeRS.getInt(2);
                parent_eid = nodeRS.getInt(3);
                nodeRS.close();
            }
        } catch (Exception e) {
            DebugLog.warnWithException("Entity load error!", e);
            return server.formatMessageOrNull(command, RESULT_ERR);
        }

        // owner_eid is still 0 when the database is disabled, which is why the check is guarded by
        // dbEnabled.
        if (server.dbEnabled && requestor.getEntityID() != owner_eid) {
            if (!locale.isWizard(requestor.getEntityName())) {
                return server.formatSingleMessage(command, entityName, RESULT_19);
            }
        }

        // The entity is always attached under this object's parentID, not under the parent_eid
        // read from the row.
        if (!this.commandHandler.loadEntity(entityName, parentID, true)) {
            return server.formatMessageOrNull(command, RESULT_NOT_FOUND);
        }

        return server.formatMessageOrNull(command, RESULT_OK);
    }

    String unloadEntity(String command, String entityName, Entity requestor, Locale locale) {
        int nid = 0;
        int owner_eid = 0;
        try {
            if (!this.server.dbEnabled) {
                Entity e = this.server.entityIO.loadEntityByName(entityName, true);
                nid = e.getEntityID();
            } else {
                stmt_entityQuery.setString(1, entityName);

                ResultSet nodeRS = stmt_entityQuery.executeQuery();
                if (!nodeRS.next()) {
                    nodeRS.close();
                    return server.formatSingleMessage(command, entityName, RESULT_NOT_FOUND);
                }
                nid = nodeRS.getInt(1);
                owner_eid = nodeRS.getInt(2);
                // The parent column is read but not kept; only the ID and owner matter for
                // unloading.
                nodeRS.getInt(3);
                nodeRS.close();
            }
        } catch (Exception e) {
            DebugLog.warnWithException("Entity unload error!:" + entityName, e);
            return server.formatMessageOrNull(command, RESULT_ERR);
        }

        if (server.dbEnabled && requestor.getEntityID() != owner_eid) {
            if (!locale.isWizard(requestor.getEntityName())) {
                DebugLog.warn("Failed to load entity: " + entityName);
                return server.formatSingleMessage(command, entityName, RESULT_25);
            }
        }

        // Passing true makes CoreCommands remove the entity with deletion from the database
        // requested.
        if (!commandHandler.unloadEntity(entityName, true)) {
            return server.formatMessageOrNull(command, RESULT_NOT_FOUND);
        }

        return server.formatMessageOrNull(command, RESULT_OK);
    }

    /**
     * Opens the connection kept in con and prepares the name lookup. On a null connection or
     * SQLException it returns false and stmt_entityQuery stays null. The constructor ignores the
     * result.
     */
    private boolean prepareStatements() {
        PreparedStatement aStmt;

        con = server.openConnection();
        if (con == null) {
            return false;
        }
        try {
            aStmt = con.prepareStatement("SELECT eid, ownerEID, parentEID FROM entity where name = ?");
            stmt_entityQuery = aStmt;
            return true;
        } catch (SQLException e) {
            DebugLog.debugTrace(this, "createDbStatements", e, "Unable to prepare SQL statements!");
        }
        return false;
    }
}
