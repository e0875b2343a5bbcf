package muse.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import muse.entity.Entity;
import muse.entity.LocaleMind;
import muse.entity.SystemInterface;
import muse.util.DebugLog;

/**
 * Deletes an entity by name for a requesting entity, checking ownership through the entity's
 * ownerEID property.
 */
class UserEntityDeleter {

   private MuseServer server;
   private EntityStore entityIO;
   private SystemInterface system;
   private CoreCommands coreCommands;
   private LocaleMind locale;

   private Connection connection;
   private PreparedStatement selectOwnerStatement;
   private PreparedStatement deleteStatement;
   
   private static final String notOwnerKey = "WS_7";
   private static final String noSuchEntityKey = "WS_4";
   private static final String wsKey8 = "WS_8";
   private static final String successKey = "WS_9";
   private static final String wsKey10 = "WS_10";
   private static final String wsKey11 = "WS_11";
   private static final String wsKey12 = "WS_12";

	/**
	* Constructs a <code>UserEntityDeleter</code>.
	*
	* @param	server				the MuseServer
	* @param	coreCommands  the worldserver's primary entity data interface
	* @param	locale			the locale that characters of the user in question
	*								must be in
	*/
	UserEntityDeleter(MuseServer server,
									  CoreCommands coreCommands,
								     LocaleMind locale) {
		this.server = server;
		this.coreCommands = coreCommands;
		this.locale = locale;
		// The boolean result is ignored, so construction goes on with null statements when no
		// connection is available or the prepare fails.
		prepareStatements();
		closeStatements();
		entityIO = server.entityIO;
		system = server.systemInterface;
	}

	/**
	* Deletes the named entity if the given entity may do so and returns
	* the localized result message.
	*/
	String deleteOwnedEntity(String lang, String entityName, Entity ownerEntity) {
		// The given locale is searched first, then the entity store's in-memory cache (cached =
		// true), so no soul data is reread here.
		Entity entity = system.getEntityByName(locale,entityName);
		if (entity == null) {
			entity = entityIO.loadEntityByName(entityName, true);
		   if (entity == null) { 
		      DebugLog.warn("No such entity found: " + entityName);
			   return server.formatSingleMessage(lang,entityName,noSuchEntityKey);
			}
		}

		// make sure that the user is the owner of the entity that 
		// is to be deleted, provided db is enabled AND 
		//  they aren't a wizard.
		if (server.dbEnabled && (ownerEntity.getEntityID() 
				!= system.getPropertyInt(entity, "ownerEID")) && !system.isWizard(ownerEntity)) {
			return server.formatMessageOrNull(lang,notOwnerKey); 
		}

		// Deletion goes through coreCommands by name, even when the entity was found through
		// entityIO.
		coreCommands.deleteEntity(entityName);
		return server.formatSingleMessage(lang,entityName,successKey);
	}

   /**
    * Returns false when no connection is available or either statement fails to prepare; both
    * statements take the coreName as their only parameter.
    */
   private boolean prepareStatements() {
      connection = server.openConnection();
      if (connection == null) {
			return false;
      }
      try {
         selectOwnerStatement = connection.prepareStatement("SELECT ownerEID "
								+ "FROM user_entitys where coreName = ?");
         deleteStatement = connection.prepareStatement("DELETE FROM user_entitys "
					 												  + "WHERE coreName = ?");
      }
      catch (SQLException e) {
        DebugLog.debugTrace(this,"createDbStatements",e,"Unable to prepare SQL statements!");
        return false;
      }
		return true;
	}

   /**
    * Releases the prepared statements and the connection, since nothing here uses them.
    */
   private void closeStatements() {
      try {
         if (selectOwnerStatement != null) selectOwnerStatement.close();
         if (deleteStatement != null) deleteStatement.close();
      }
      catch (SQLException e) {
        DebugLog.debugTrace(this,"closeStatements",e,"Unable to close SQL statements!");
      }
      finally {
         try {
            if (connection != null) connection.close();
         }
         catch (SQLException e) {
           DebugLog.debugTrace(this,"closeStatements",e,"Unable to close connection!");
         }
         selectOwnerStatement = null;
         deleteStatement = null;
         connection = null;
      }
   }

}
