/*
 * Persists entities as rows of an SQL entity table. Each entity serializes itself with
 * writeEntity, and the bytes are Base64-encoded into instance_data beside owner, parent, name,
 * core-name and wizard columns. Either constructor connects and then calls prepareStatements once,
 * and every query method reuses those shared statements. Saving a body merges it into the stored
 * mind and writes the mind, while loading rebuilds the entity from its class name and then copies
 * the column values onto it when a server is present. dataLock covers decoding, writeLock covers
 * encoding and writes, and a shutdown hook closes the connection while holding both.
 */
package muse.server;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.EntityBody;
import muse.entity.EntityMind;
import muse.entity.LocaleMind;
import muse.entity.SystemInterface;
import muse.locale.LocaleData;
import muse.net.CDUEntity;
import muse.util.Base64;
import muse.util.DebugLog;
import muse.util.ExposedByteArrayOutputStream;
import muse.util.Log;
import muse.util.localeio.LocaleCellIO;

public class SqlEntityIO implements EntityStore {
	
    /**
     * Set only by the package constructor; when null, readEntityFromDb does not copy column values
     * onto loaded entities.
     */
    private MuseServer server;
    /**
     * Created only after statements are prepared, and used only to save and load LocaleMind
     * geometry.
     */
    private LocaleCellIO localeStore;

    // database type: 1 = DB2 (default), 2 = Sybase, 3 = Postgres
    private int dbType = 0;
    /**
     * Shared by every prepared statement below and closed by ShutdownHook when the JVM exits.
     */
    private Connection connection;

    /**
     * Hashtable of supported baskets, in the form of name -> password.
     */
    private Hashtable baskets = new Hashtable(10);

    /**
     * Supplies owner and parent properties, the wizard flag and the body-to-mind merge used when
     * saving.
     */
    private SystemInterface systemInterface;

    /**
     * charBuffer and byteBuffer hold decode input and output in readEntityFromDb under dataLock,
     * and they are reused on every read instead of being allocated per entity.
     */
    private char charBuffer[] = new char[40000];
    private byte byteBuffer[] = new byte[40000];
    /**
     * Receives Base64 text in saveEntityRecord and is only touched while writeLock is held.
     */
    private char encodeBuffer[] = new char[40000];

    /**
     * Written into the version column on insert only; updates leave the stored version unchanged.
     */
    private static final int DEFAULT_VERSION = 200;

    private boolean closed;
    private boolean busy;
    /**
     * Serializes readers of the shared decode buffers and of the name-to-eid statement in
     * loadEntityByName.
     */
    private Object dataLock = new Object();
    /**
     * Serializes use of outputBuffer, outputWriter, encodeBuffer and the update, insert and delete
     * statements.
     */
    private Object writeLock = new Object();

    // reused serialization buffer and writer, guarded by writeLock
    private ExposedByteArrayOutputStream outputBuffer = null;
    /**
     * Buffered with 2000 bytes over outputBuffer, so it must be flushed before outputBuffer.size()
     * reflects everything written.
     */
    private DataOutputStream outputWriter = null;
    
    /**
     * Opens its own JDBC connection, so server stays null and loaded entities keep only what their
     * serialized data holds. Any failure to load the driver, connect or prepare statements is
     * rethrown to the caller.
     */
    public SqlEntityIO(String driverName, String connectID, String userName,
            String password) throws Exception {
        outputBuffer = new ExposedByteArrayOutputStream(5000);
        outputWriter = new DataOutputStream(new BufferedOutputStream(outputBuffer, 2000));
        this.systemInterface = SystemInterface.getInstance();
        connect(driverName, connectID, userName, password);
    }
       
    /**
     * Takes the connection and dbType from the server only when dbEnabled. Otherwise no connection
     * or statements exist and only systemInterface is set. The early returns on a null connection
     * or failed preparation also skip the shutdown hook and leave systemInterface unset.
     */
    SqlEntityIO(MuseServer server) {
        outputBuffer = new ExposedByteArrayOutputStream(5000);
        outputWriter = new DataOutputStream(new BufferedOutputStream(outputBuffer, 2000));

        this.server = server;
        if ( this.server.dbEnabled ) {
            this.connection = this.server.openConnection();
            this.dbType = this.server.dbType;
            if (connection == null) {
                DebugLog
                        .fatal("Unable to get a valid database connection!");
                return;
            }
            this.localeStore = new LocaleCellIO();
            if (prepareStatements() == false) {
                return;
            }
            
            // Registered only after the statements are ready, so the hook has a connection to
            // close.
            Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
        }
        this.systemInterface = server.systemInterface;
                
    }

    /**
     * Initializes the database connection, etc.
     */
    private void connect(String driverName, String connectID, String userName,
            String password) throws Exception {
        // initialize our entitys store
        try {
            DebugLog.debugPrint("Opening a Database connection to: "
                    + connectID);
            // Loading the driver class by name lets DriverManager find it for the connection
            // string.
            Class.forName(driverName);
            connection = DriverManager.getConnection(connectID, userName,
                    password);
            // Picks the type from the lowercased driver name. For example, "org.postgresql.Driver"
            // contains "postgres" and gives 3, and any name matching neither substring gives 1.
            if ( driverName.toLowerCase().indexOf("sybase") !=  -1 ) {
            	this.dbType = 2;
            } else if ( driverName.toLowerCase().indexOf("postgres") != -1) {
            	this.dbType = 3; 
            } else {
            	this.dbType = 1;
            }
                    
            // prepare our statements for all actions possible
            if (prepareStatements() == false) {
                // Thrown inside the try, so the catch below logs it as a driver error and rethrows
                // it to the constructor.
                throw new Exception("Unable to initialize the database");
            }
            localeStore = new LocaleCellIO();
            
        } catch (Exception e) {
            DebugLog.fatalWithException("Error loading jdbc driver", e);
            throw e;
        }
    }
    
    /**
     * The insert has no column list, so its nine parameters rely on the table's column order,
     * which is eid, owner, name, core name, parent, wizard, version, timestamp and data.
     */
    private PreparedStatement insertEntityStmt;
    private PreparedStatement updateEntityStmt;
    
    /**
     * Column positions 1 to 5 here are the indexes readEntityFromDb reads back.
     */
    private PreparedStatement selectEntityStmt;
    private PreparedStatement selectEidStmt;
    private PreparedStatement deleteEntityStmt;
    
    private PreparedStatement insertUserStmt;
    private PreparedStatement selectVersionStmt;
    private PreparedStatement deleteUserStmt;
    private PreparedStatement deleteByCoreStmt;
    private PreparedStatement selectByCoreParentStmt;
    private PreparedStatement selectNamesByCoreStmt;
    
    private PreparedStatement setWizardStmt;
    private PreparedStatement setParentStmt;
    private PreparedStatement setOwnerStmt;
    private PreparedStatement selectChildIdsStmt;
    
    private PreparedStatement setUnbanStmt;
    private PreparedStatement selectUnbanStmt;
    private PreparedStatement selectPrivilegeStmt;
    private PreparedStatement setPrivilegeStmt;
    
    /**
     * Binds the parent id twice so that the parent row itself and any Player rows are excluded
     * from the children listed.
     */
    private PreparedStatement selectSiblingIdsStmt;
    private PreparedStatement selectChildEidsStmt;
	private PreparedStatement selectInventoryIdsStmt;
	private PreparedStatement selectEidByNameStmt;
	private PreparedStatement selectInventoryNamesStmt;
    private PreparedStatement selectBasketStmt;
	
    /**
     * prepareStatements - this will initialize the prepared statments that we
     * will use for storing, loading, deleting, etc..
     *  
     */
    private boolean prepareStatements() {
        // The first failure stops preparing the remaining statements and makes the method return
        // false.
        try {
            // Entity stuff
            insertEntityStmt = 
                connection.prepareStatement("INSERT INTO entity VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )");
            updateEntityStmt = 
                connection.prepareStatement("UPDATE entity SET ownerEID = ?, parentEID = ?, instance_data = ? WHERE eid = ?");
            selectEntityStmt = 
                connection.prepareStatement("SELECT instance_data, ownerEID, name, parentEID, isWizard FROM entity WHERE eid = ?");
            selectEidStmt = 
            	connection.prepareStatement("SELECT eid FROM entity WHERE eid = ?" );
            
            deleteEntityStmt = 
            	connection.prepareStatement("DELETE FROM entity WHERE eid = ?");
            
            insertUserStmt = 
                connection.prepareStatement("INSERT INTO entity_user VALUES( ?, ?, ?, ?, ?, ?, ? )");
            
            selectVersionStmt = 
                connection.prepareStatement("SELECT version FROM entity_user WHERE coreName  = ?");
            
            deleteUserStmt = 
            	connection.prepareStatement("DELETE FROM entity_user WHERE coreName = ?");
            
            // this is used to delete all entitys of a certain type from the db.
            deleteByCoreStmt = 
            	connection.prepareStatement("DELETE FROM entity WHERE coreName = ?");            
            
            selectByCoreParentStmt = connection.prepareStatement("SELECT eid FROM entity WHERE coreName = ? AND parentEID = ?");
            
            selectNamesByCoreStmt = connection.prepareStatement("SELECT name FROM entity WHERE coreName = ?");
           
            setWizardStmt = connection.prepareStatement("UPDATE entity SET isWizard = ? WHERE name = ?");
            setParentStmt = connection.prepareStatement("UPDATE entity SET parentEID = ? WHERE name = ?");
            setOwnerStmt = connection.prepareStatement("UPDATE entity SET ownerEID = ? WHERE name = ?");
            
            selectChildIdsStmt = connection.prepareStatement("SELECT eid FROM entity WHERE parenteid = ?");
            
            setUnbanStmt = connection.prepareStatement("UPDATE entity SET unban_date = ? WHERE eid = ?");
            selectUnbanStmt = connection.prepareStatement("SELECT unban_date FROM entity WHERE eid = ?");
            selectPrivilegeStmt = connection.prepareStatement("SELECT privilege FROM entity WHERE eid = ?");
            setPrivilegeStmt = connection.prepareStatement("UPDATE entity SET privilege = ? WHERE eid = ?");
            
            // Player rows under the parent are filtered out, so getInitialEntities never lists
            // them or their children.
            selectSiblingIdsStmt = connection.prepareStatement("SELECT eid FROM entity WHERE parenteid = ? AND eid != ? AND corename != 'Player'");
            selectChildEidsStmt = connection.prepareStatement("SELECT eid FROM entity WHERE parenteid = ?");
            selectInventoryIdsStmt = connection.prepareStatement("SELECT eid FROM entity WHERE parenteid = ?");
            selectEidByNameStmt = connection.prepareStatement("SELECT eid FROM entity WHERE name = ?");
            selectInventoryNamesStmt = connection.prepareStatement("SELECT name FROM entity WHERE parentEID = ? AND corename = ?");
            selectBasketStmt = connection.prepareStatement("SELECT username FROM guest_detail WHERE basketeid = ?");
        } catch (Exception e) {
            DebugLog.fatalWithException("Error initializing Database", e);
            return false;
        }
        return true;
    }

    public String getStatus(CDUEntity entity) {
        return "Failed";
    }
    
    /**
     * Reads owner and parent ids from the entity's own properties and hands them to
     * saveEntityRecord.
     */
    public void saveEntity(Entity entity) {
        saveEntityRecord(entity,
                systemInterface.getPropertyInt(entity, "ownerEID"),
                systemInterface.getPropertyInt(entity, "parentEID"));
    }
    
    /**
     * saveEntityRecord - write the Entity record for the Users database,
     * updating an existing row or inserting a new one.
     * 
     * @param entity
     * @param ownerEID
     * @param parentEID
     */
    public void saveEntityRecord(Entity entity, int ownerEID, int parentEID) {
        // Only the insert branch uses this value.
        int version = DEFAULT_VERSION;

        try {
            // Whether a row with this eid exists decides between updating and inserting.
            selectEidStmt.setInt(1, entity.getEntityID());
            ResultSet rs = selectEidStmt.executeQuery();
            if (rs.next()) {
                // Closed before readEntityFromDb runs, because that method issues a different
                // query.
                rs.close();
                
				// if the entity is a body, we need to get the mind from the
				// db and merge the body changes with the mind to persist the
				// changes made to the body
                Entity saveEntity;
                // A body is not written as is. The stored mind with the same eid is read, the
                // body's changes are merged into it, and the mind is written. This path therefore
                // needs an existing row.
                if ( !entity.isMind() ) {
					DebugLog.debugPrint("EntityIO_SQL: merging body/mind for entity: " +
								entity.getEntityName());
					EntityMind mind = (EntityMind) readEntityFromDb(entity.getEntityID());
					systemInterface.dbMerge(mind,(EntityBody)entity);
                    saveEntity = mind;
                } else {
                    saveEntity = entity;
                }
                
                // update the entity in the db
                synchronized(writeLock) {
                    // Reset so that this entity's bytes start at offset zero of the reused buffer.
                    outputBuffer.reset();
                    saveEntity.writeEntity(outputWriter);
                    // Without this flush, up to 2000 bytes could still sit in the
                    // BufferedOutputStream and be missing from size().
                    outputWriter.flush();
                    int entityLen = outputBuffer.size();

                    // getBuffer exposes the whole backing array, so only the first entityLen bytes
                    // are passed for encoding.
                    int charCount = Base64.encode(outputBuffer.getBuffer(),entityLen,encodeBuffer);

                    String data = new String(encodeBuffer, 0, charCount);
                    
                    // Locale geometry is saved through localeStore before the row update, and both
                    // happen under writeLock.
                    if ( saveEntity instanceof muse.entity.LocaleMind ) {
                        this.localeStore.saveLocale( ((LocaleMind)saveEntity).getLocaleData(), true );
                    }

                    updateEntityStmt.setInt(1, ownerEID);
                    updateEntityStmt.setInt(2, parentEID);
                    updateEntityStmt.setString(3, data);
                    // The row is keyed by saveEntity's id, which for a merged mind is the same eid
                    // the mind was read with.
                    updateEntityStmt.setInt(4, saveEntity.getEntityID());
                    
                    updateEntityStmt.executeUpdate();
                }
            } else {
                // No row with this eid exists, so a new one is inserted.
                rs.close();
				// NOTE: bodies never save themselves, minds do
                Timestamp timestamp = new Timestamp(System.currentTimeMillis());

				Entity saveEntity;
                // Only minds may be inserted. A body throws here, the outer catch logs the
                // exception, and nothing is written.
                if ( entity.isMind() ) {
                    saveEntity = entity;
                } else {
                    throw new RuntimeException("Only EntityMinds can be written to the database!: " + 
                            entity.getEntityName() + ":" + entity.getClass());
                }

                // add the entity to the db
                synchronized(writeLock) {
                    outputBuffer.reset();
                    saveEntity.writeEntity(outputWriter);
                    outputWriter.flush();
                    int entityLen = outputBuffer.size();

                    int charCount = Base64.encode(outputBuffer.getBuffer(),entityLen,encodeBuffer);

                    String data = new String(encodeBuffer, 0, charCount);

                    if ( saveEntity instanceof muse.entity.LocaleMind ) {
                        this.localeStore.saveLocale( ((LocaleMind)saveEntity).getLocaleData(), true );
                    }

                    insertEntityStmt.setInt(1, saveEntity.getEntityID());
                    insertEntityStmt.setInt(2, ownerEID);
                    // The name is trimmed on insert only; the update path never changes name, core
                    // name or wizard flag.
                    insertEntityStmt.setString(3, saveEntity.getEntityName().trim());
                    insertEntityStmt.setString(4, saveEntity.getCoreName());
                    insertEntityStmt.setInt(5, parentEID);
                    insertEntityStmt.setBoolean(6, systemInterface.isWizard(saveEntity));
                    insertEntityStmt.setInt(7, version);
                    insertEntityStmt.setTimestamp(8, timestamp);
                    insertEntityStmt.setString(9, data);

                    insertEntityStmt.executeUpdate();
                }
            }
        } catch (Exception e) {
            // Query, serialization and type errors are only logged, so callers get no signal that
            // the save failed.
            DebugLog.warnWithException("Error setting table variables for entity: "
                + entity.getEntityName() + " with eid: " + entity.getEntityID(), e );
        }
    }
    
    /** The SQL implementation does not support writing files on the server */
    public String writeEntityFiles(int eid, String entityName, byte[] entityZipFile, byte[] entityGroupFile) {
    	// The new Throwable only supplies a stack trace showing who asked to write files.
    	DebugLog.warnWithException("EntityIO_SQL: Writing of Entity class files is not currently supported", new Throwable());
    	return "Not Supported";
    }
    
    /**
     * The boolean argument is ignored. The eid is looked up under dataLock, the method returns
     * null when no row has the name, and loading happens after the lock is released.
     */
    public Entity loadEntityByName(String entityName, boolean debug) {
    	try {
    		int eid;
    		synchronized( dataLock ) {
    		selectEidByNameStmt.setString(1, entityName);
    		ResultSet rs = selectEidByNameStmt.executeQuery();
    		if (!rs.next()) return null;
    		eid = rs.getInt(1);
    		rs.close();
    		}
    		return loadEntity(eid);    		
    	} catch (Exception e) {
    		
    		DebugLog.fatalWithException("Error reading entity " + entityName + " from db", e);
    	}
    	return null;
    }
    
    /**
     * Always returns null after logging a warning.
     */
    public Entity reloadEntity(String entityName) {
    	Log.logWarning("Entity_IO_SQL - Error reloadEntityFromFileAgain is NOT implemented for SQL ");
		return null;
    }

    /**
     * Reads the entity row and, for a LocaleMind, also loads its geometry from localeStore. An
     * IOException there discards the entity and returns null.
     */
    public final Entity loadEntity(int eid) {
        Entity entity = null;

        entity = readEntityFromDb(eid);
        if (entity != null && entity instanceof LocaleMind) {
            DebugLog.debugPrint("EntityIO_SQL: Loading Locale's geometry info...");
            // now read the geometry info to populate entity-locales
            try {
                LocaleData localeData = localeStore.loadLocale( entity.getEntityID(), true );
                DebugLog.debugPrint("EntityIO_SQL: Done loading Locale's geometry info.");
                ((LocaleMind)entity).setLocaleData(localeData);
            } catch (IOException ioe) {
                DebugLog.fatalWithException("Unable to read LocaleData", ioe);
                return null;
            }
        }
        return entity;
    }

	/**
     * readEntityFromDb - This will read the Base64 encoded instance data stored
     * for the entity and convert it back into an entity.
     *  
     */
    private final Entity readEntityFromDb(int eid) {
        ByteArrayInputStream byteStream = null;
        DataInputStream reader = null;

        try {
            Entity retEntity = null;
            ResultSet rs;
            // The whole read and decode runs under dataLock because charBuffer and byteBuffer are
            // shared between callers.
            synchronized( dataLock ) {
                // setup the query
                selectEntityStmt.setInt(1, eid);
                rs = selectEntityStmt.executeQuery();

                // fail if the record doesn't exit
                if (!rs.next()) {
                    // A missing eid is logged as a warning and gives null rather than an
                    // exception.
                    rs.close();
                    DebugLog.warn("Entity " + eid + " not found!");
                    return null;
                }
				String dataStr = rs.getString(1);
                // The text is copied into charBuffer, and its length tells decode how many
                // characters are valid.
                dataStr.getChars(0,dataStr.length(),charBuffer,0);
                Base64.decode(charBuffer,dataStr.length(),byteBuffer);
                // The stream spans the whole byteBuffer, not just the decoded length, so
                // readEntity alone decides how many bytes are consumed.
                byteStream = new ByteArrayInputStream(byteBuffer);
                reader = new DataInputStream(byteStream);
                // The payload starts with a UTF class name. That class is instantiated through its
                // no-argument constructor and then reads its own fields from the rest of the
                // stream.
                retEntity = (Entity) Class.forName(reader.readUTF()).newInstance();
                retEntity.readEntity(reader);
                byteStream.close();
                reader.close();
            // copy the stored owner, name, parent and wizard flag onto the entity
            if ( server != null ) {
                server.systemInterface.setProperty(server, retEntity, "ownerEID", rs.getInt(2));
                server.systemInterface.setEntityName(retEntity, rs.getString(3));
                server.systemInterface.setProperty( server, retEntity, "parentEID", rs.getInt(4));
                
                boolean isWizard = rs.getBoolean(5);
                if ( isWizard ) {
                	server.systemInterface.setProperty(server, retEntity, "wiz", true);
                } else {
                	server.systemInterface.setProperty(server, retEntity, "wiz", false);
                }
            }
            }
            return retEntity;
        } catch (Exception e) {
        	// Any failure, such as bad data, an unknown class or a failed cast, is logged and
        	// gives null.
        	DebugLog.warnWithException("Error reading entity " + eid + " from database", e);
            return null;
        }
    }

    /**
     * deleteEntity - Delete an Entity by its entity id
     */
    public boolean deleteEntity(int eid) {
    	// Returns true only when a row was actually removed; exceptions are logged and give false.
    	try {
    		return deleteEntityById( eid );
    	} catch (Exception e) {
    		DebugLog.warnWithException("Error deleting Entity from database ", e);
    	}
    	return false;
    }

    /**
     * @param coreName
     * @return the names of all entitys of the given core type
     */
    public Vector getEntityNames(String coreName) {
    	// Returns an empty Vector when nothing matches, or the names gathered so far if the query
    	// fails partway.
    	Vector names = new Vector(10,10);
    	// select all the names for a particular entity type and return them.
    	try {
    		selectNamesByCoreStmt.setString(1, coreName);
    		ResultSet rs = selectNamesByCoreStmt.executeQuery();
    		while (rs.next()) {
    			names.addElement(rs.getString(1));
    		}
    		rs.close();
    	} catch (Exception e) {
    		DebugLog.fatalWithException("Unable to get all entity names", e);
    	}
        return names;
    }

    /**
     * Delete the records for entitys of a certain type that have the given
     * parent id.
     */
    public void deleteEntitiesOfType(String coreName, int parentEID) {
    	// Deletes each matching eid one at a time through deleteEntityById. count grows once per
    	// selected id, whatever the delete returned.
    	try {
    		int count = 0;
    		selectByCoreParentStmt.setString(1, coreName);
    		selectByCoreParentStmt.setInt(2, parentEID);
    		ResultSet rs = selectByCoreParentStmt.executeQuery();
    		while(rs.next()) {
    			deleteEntityById(rs.getInt(1));
    			count++;
    		}
    		rs.close();
    		System.out.println("EntityIO: deleted " + count + " " + coreName + " entitys");
    	} catch (Exception e) {
    		DebugLog.fatalWithException("Error deleting entitys of type " + coreName, e);
    	}
    }

    /**
     * Load the Initial Entitys to present the world in an initial state
     *  
     */
    public Vector getInitialEntities(int parentEID) {
        // Builds a flat list of Integer ids in which each non-Player child of parentEID is
        // followed by its own children. For example, parent 5 with children 7 and 9, where 7 has
        // child 12, gives 7, 12, 9, in whatever order the database returns rows.
        Vector bootEntities = new Vector(20, 10);
        try {
            // need to track this id to check for siblings
            selectSiblingIdsStmt.setInt( 1, parentEID );
            selectSiblingIdsStmt.setInt( 2, parentEID );
            ResultSet prs = selectSiblingIdsStmt.executeQuery();
            while (prs.next()) {
            	int parentId = prs.getInt(1);
            	bootEntities.addElement(new Integer(parentId));
            	// get all these peoples childrens
            	selectChildEidsStmt.setInt(1, parentId);
            	// A second statement is used so the outer result set stays open while each child's
            	// children are read.
            	ResultSet crs = selectChildEidsStmt.executeQuery();
            	while (crs.next()) {
            		int id = crs.getInt(1);
	            	bootEntities.addElement(new Integer(id));
            	}
            	crs.close();
            }
            prs.close();
        } catch (Exception e) {
            DebugLog.fatalWithException("Error accessing Initial Entitys from database", e);
            // On error the caller gets null rather than a partial list.
            return null;
        }
        return bootEntities;
    }
    
    /**
     * Get a list of ids of inventory owned by the entity.
     * @param eid
     * @return the ids, most recently read first
     */
    public int[] getInventoryIds(int eid) {
    	// Starting with an empty array means an entity with no rows gets a zero-length array, not
    	// null.
    	int list[] = new int[0];
    	int count = 0;
    	try {
    		selectInventoryIdsStmt.setInt(1, eid);
    		ResultSet rs = selectInventoryIdsStmt.executeQuery();
    		while (rs.next()) {
    			// Each row builds a new array one longer, puts the new id at the front and shifts
    			// the earlier ones back. Rows 3, 4 and 5 therefore end as 5, 4, 3.
    			int [] temp = new int[count + 1];
    			temp[0] = rs.getInt(1);   			
    			if ( list != null ) {
    				System.arraycopy(list, 0, temp, 1, count);
    			}
    			list = temp;
    			count++;
    		}
    		rs.close();
    	} catch (Exception e) {
    		// On error, the ids collected before the failure are returned.
    		DebugLog.fatalWithException("Error getting inventory list for : " + eid, e);
    	}
    	return list;
    }

    /**
     * Always throws, since this store has no use for the operation.
     */
    public void unsupported(int heavy_load_value, String s1, String s2) {
        // not used by the SQL implementation
        throw new RuntimeException("NOT USED BY THE DB SERVER!!");
    }
    
    /**
     * Exceptions propagate to the caller. The result is true when at least one row was deleted.
     */
    boolean deleteEntityById( int eid ) throws Exception {
    	synchronized( writeLock ) {
    		deleteEntityStmt.setInt(1, eid);
    		if ( deleteEntityStmt.executeUpdate() > 0 ) {
    			return true;
    		} else {
    			return false;
    		}
    	}
    }
    
    /**
    * Delete all entitys and user records of the given core type from the db 
    * @param coreName
    */
   void deleteUserEntities(String coreName) throws Exception {
	   // Also throws on failure, so the entity_user delete below is skipped if this fails.
	   deleteEntitiesByCore(coreName);
	   deleteUserStmt.setString(1, coreName);
	   deleteUserStmt.executeUpdate();
   }
   /**
    * Delete all entitys of the given core type from the db 
    * @param coreName
    */
   void deleteEntitiesByCore( String coreName ) throws Exception {
	   deleteByCoreStmt.setString(1, coreName);
	   deleteByCoreStmt.executeUpdate();
   }
   
   /**
    * Returns the eid of the first row with that name, or 0 when no row matches or the query fails.
    */
   public int getEntityId(String entityName) {
	   try {
		   selectEidByNameStmt.setString(1, entityName);
		   ResultSet rs = selectEidByNameStmt.executeQuery();
		   if (rs.next()) {
			   int eid = rs.getInt(1);
			   rs.close();
			   return eid;
		   }
	   } catch (Exception e) {
		   DebugLog.fatalWithException("Error reading entity " + entityName + " from db", e);
	   }
	   System.out.println("EntityIO_SQL: couldn't find entity: " + entityName);	   
	   return 0;
   }
   
   /**
    * Always returns null.
    */
   public Entity findEntity(String entityName) {
	   // NOTE: not implemented for SQL
	   return null;
   }
   
   /**
    * The array needs at least two slots. Slot 0 gets the username from guest_detail, and slot 1
    * gets the password registered for it through registerBasket, or null if none was. The result
    * is true whenever the query ran, even when no basket row exists and the array is left
    * untouched, and false only on an exception.
    */
   public boolean getBasketInfo( int eid, String[] container ) {
	   try {
		   selectBasketStmt.setInt(1, eid);
		   ResultSet rs = selectBasketStmt.executeQuery();
		   if (rs.next()) {
		   		container[0] = rs.getString(1); // name
		   		container[1] = (String) baskets.get(container[0]); // password
		   		// The password is masked in the log line.
		   		DebugLog.printLine("BASKET INFO: " + container[0] + ":****");
		   	} else {
			   DebugLog.warn("No such basket: " + eid);
		   }
		   rs.close();
		   return true;
	   } catch (Exception e) {
		   DebugLog.fatalWithException("Unable to get basket info",e);
	   }
	   return false;
   }
   
   /**
    * Counts the entity's inventory rows whose core name equals player and whose name is invName or
    * starts with invName followed by '#'. For example, "Sword" counts "Sword" and "Sword#2" but
    * not "Swordfish". Errors give 0.
    */
   public int countInventoryItems(Entity entity, String player, String invName) {
	   int iCount = 0;
	   try {
		   selectInventoryNamesStmt.setInt(1, entity.getEntityID());
		   selectInventoryNamesStmt.setString(2,player);
		   ResultSet rs = selectInventoryNamesStmt.executeQuery();
		   while (rs.next()) {
			   String str = rs.getString(1);
			   if ( str.equals(invName)) {
				   iCount++;
			   } else if ( str.startsWith(invName + "#") ) {
				   iCount++;
			   }
		   }
		   rs.close();
		   return iCount;
	   } catch (Exception e) {
		   DebugLog.fatalWithException("Error checking if Entity has an Inventory item: " + entity.getEntityName(), e);
	   }
	   return 0;
   }
   
   /**
    * True when no row has the name; a query error is logged and also gives true.
    */
   public boolean isNameUnique(String name) {
	   try {
		   selectEidByNameStmt.setString(1, name);
		   ResultSet rs = selectEidByNameStmt.executeQuery();
		   if (!rs.next()) return true; // none found, must be unique
		   rs.close();
		   return false;
	   } catch (Exception e) {
		   DebugLog.fatalWithException("Error checking for unique name \"" + name + "\" from db", e);
	   }
	   return true;
   }
   
   /**
    * True when no row has the eid; a query error is logged and also gives true.
    */
   public boolean isEidUnused(int eid) {
	   try {
		   selectEidStmt.setInt(1, eid);
		   ResultSet rs = selectEidStmt.executeQuery();
		   if (!rs.next()) return true; // none found, must be unique
		   rs.close();
		   return false;
	   } catch (Exception e) {
		   DebugLog.fatalWithException("Error checking EID " + eid + " from db", e);
	   }
	   return true;
   }
   
   /**
    * Bits are tested in the order 0x01, 0x20, 0x10, and only the first one set is applied, so
    * param 0x21 updates only the wizard flag. Returns false when no known bit is set or the update
    * fails.
    */
   public boolean setEntityParam(String name, int param, int value) {
	   try {
		   // param bits: 0x01 wizard flag, 0x20 parent, 0x10 owner
		   if ((param & 0x01) > 0) {
			   setWizardStmt.setBoolean(1, true);
			   setWizardStmt.setString(2, name);
			   // Any nonzero value leaves the flag true; only 0 clears it.
			   if ( value == 0 ) setWizardStmt.setBoolean(1, false);
			   setWizardStmt.executeUpdate();
			   return true;
		   } else if ((param & 0x20) > 0) {
			   setParentStmt.setInt(1, value);
			   setParentStmt.setString(2, name);
			   setParentStmt.executeUpdate();
			   return true;
		   } else if ((param & 0x10) > 0) {
			   setOwnerStmt.setInt(1, value);
			   setOwnerStmt.setString(2, name);
			   setOwnerStmt.executeUpdate();
			   return true;
		   }
	   } catch (Exception e) {
		   DebugLog.warnWithException("Error setting entity param", e);
	   }
	   return false;
   }
   
   public boolean setUnbanDate(Entity entity, long unban_date) {
	   try {
		   // The millisecond value is stored as an SQL timestamp.
		   setUnbanStmt.setTimestamp(1, new Timestamp(unban_date));
		   setUnbanStmt.setInt(2, entity.getEntityID());
		   setUnbanStmt.executeUpdate();
		   return true;
	   } catch (Exception e) {
		   DebugLog.warnWithException("Unable to set entity ban! ", e );
	   }
	   return false;
   }
   
   /**
    * Returns 0 when no row exists or on error. A NULL column makes getTimestamp return null, and
    * the resulting exception is caught, which also gives 0.
    */
   public long getUnbanDate(int playerId) {
	   long unban_date = 0;
	   try {
		   selectUnbanStmt.setInt(1,playerId);
		   ResultSet rs = selectUnbanStmt.executeQuery();
		   if (rs.next()) {
			  Timestamp timestamp = rs.getTimestamp(1);     
			  unban_date = timestamp.getTime(); 
		   }
	   } catch (Exception e) {
		   DebugLog.warnWithException("Error trying to access Entity " + playerId + " unban date", e);
	   }
	   return unban_date;
   }

   public int getPrivilegeLevel( int entityID ) {
	   // 255 is returned when no row is found or the query fails.
	   int privilege = 255;
	   try {
		   selectPrivilegeStmt.setInt(1,entityID);
		   ResultSet rs = selectPrivilegeStmt.executeQuery();
		   if (rs.next()) {
			   privilege = rs.getInt(1);
		   }
	   } catch (Exception e) {
		   DebugLog.warnWithException("Error trying to access Entity " + entityID + " privilege level", e);
	   }
	   return privilege;
   }
   
   /**
    * Failures are only logged, and the caller cannot tell whether the level changed.
    */
   public void setPrivilegeLevel( int entityID, short priv ) {
	   try {
		   setPrivilegeStmt.setShort(1,priv);
		   setPrivilegeStmt.setInt(2,entityID);
		   setPrivilegeStmt.executeUpdate();
	   } catch (Exception e) {
		   DebugLog.warnWithException("Error trying to set Entity " + entityID + " privilege level", e);
	   }
   }
   
   /**
    * The credentials live only in this in-memory map, and registering the same name again replaces
    * the earlier password.
    */
   public void registerBasket( String encName, String password ) {
   		// add this user to our temporary basket map for tracking players and their passwords.
   		baskets.put(encName, password);
   }

   static public class ShutdownHook extends Thread {
		private final SqlEntityIO owner;

		public ShutdownHook(SqlEntityIO owner) {
			super();
			this.owner = owner;
		}

	    /**
	     * Closes the database connection when the JVM shuts down.
	     */
	    public void run() {
	    	System.out.println("EntityIO_SQL:ShutdownThread: closing down database connection...");

	    	// Taking both locks makes the close wait for any read or write in progress, so no
	    	// statement runs against a closed connection.
	    	synchronized( owner.dataLock ) {
		    	synchronized(owner.writeLock) {
			        try {
			            owner.connection.close();
				    	System.out.println("EntityIO_SQL:ShutdownThread: database connection closed.");
			        } catch (Exception e) {
            	DebugLog.warnWithException("EntityIO_SQL:ShutdownThread: error shutting db conenction", e);
			        }
		    	}
	    	}
	    }
   }
}
