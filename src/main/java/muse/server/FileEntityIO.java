package muse.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.EntityMind;
import muse.entity.LocaleMind;
import muse.entity.SystemInterface;
import muse.locale.LocaleData;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.localeio.LocaleCellIO;

/**
*  This class handles I/O (reading and writing) of the entity "souls".
*  Entitys are saved as "{entityID}.dme" files.
*/
public class FileEntityIO implements EntityStore {

   /**
    * Passed as the acting entity to every setProperty call made here.
    */
   private Entity ownerEntity;
	private LocaleCellIO localeStore;
   private String separator = System.getProperty("file.separator");
   private String soulDir;
	private SystemInterface systemInterface;

   /** Entitys are retreivable by name, save from the Vector of ids */
   private Hashtable entitiesByName = new Hashtable(20,10);
   /** Entitys are retrievable by id, save from the Vector of names */
   private Hashtable entitiesById = new Hashtable(20,10);
   /*Holds onto the entity files to reduce the number of file reading */
   private Hashtable entityBytes = new Hashtable(40,10);
   /** Entity Vectors indexed by parent EID */
   private Hashtable childrenByParent = new Hashtable(20,10);
   /** Extra info provided to us about an entity */
   private Hashtable extraInfoById = new Hashtable(10);
   /** Maps basket aliases to basket names */
   private Hashtable aliases = new Hashtable(10);

   /** Construct a soul file I/O object
   * @param subDir   The sub-directory to use when loading Entitys 
    * @param ownerEntity       The entity to set as the owner for entity  */
	 public FileEntityIO(String subDir, Entity ownerEntity, 
						     SystemInterface systemInterface,
								boolean deserialize)
	{
		this.ownerEntity = ownerEntity;
		localeStore = new LocaleCellIO();
		this.systemInterface = systemInterface;
		// Falls back to the shared instance; if that throws, the whole process exits.
		if (this.systemInterface == null) {
			 try {
					 this.systemInterface = SystemInterface.getInstance();
			 } catch (Exception ex) {
					 DebugLog.fatal("EntityIO_File: Invalid use of system interface.  Exiting...");
					 System.exit(-1);
			 }
		 }

		// The path ends with a separator, so file names are appended directly; e.g. media dir /m
		// and subDir w1 give /m/souls/w1/.
		soulDir = new String(MediaLocation.getMediaDir() + separator + "souls" +
																									separator + subDir + separator);
		DebugLog.debugPrint("EntityIO_File: all souls are in: " + soulDir);

		File dir = new File(soulDir);
		// Creates any missing parents, souls included.
		if (!dir.isDirectory()) dir.mkdirs();

		if (deserialize) loadSouls();
	 }

	/**
	 * Points at another folder under souls and reloads from it without creating it. loadSouls
	 * clears the name, id, byte and children caches first.
	 */
	final void setFolder(String folder) {
		soulDir = new String(MediaLocation.getMediaDir() + separator + "souls" +
																									separator + folder + separator);
		loadSouls();
	}

				

  /** Save a given entity to a file
   * @param   entity   The entity to save */
   public void saveEntity(Entity entity) {
		// Passes the entity's current owner and parent, so saveEntityRecord sets them to the
		// values they already hold.
		saveEntityRecord(entity,
						systemInterface.getPropertyInt(entity,"ownerEID"),
						systemInterface.getPropertyInt(entity,"parentEID"));
   }

	 /**
	  * Sets owner and parent, writes the soul file, and adds the entity to the caches if its name
	  * is not yet known.
	  */
	 public void saveEntityRecord(Entity entity, int ownerEID, int parentEID) {
      // e.g. entity id 42 is stored as 42.dme in soulDir.
      String fileName = new String("" + entity.getEntityID() + ".dme");
      String fullName = soulDir + fileName;

      // Link up the entity's owner and parent to the given attrib indexes
			systemInterface.setProperty(ownerEntity, entity, "ownerEID", ownerEID);
			systemInterface.setProperty(ownerEntity, entity, "parentEID", parentEID);

			// Entities whose names start with golfball or golfcl get their properties set and are
			// cached, but no file is written for them.
			if (entity.getEntityName().startsWith("golfball") ||
				 entity.getEntityName().startsWith("golfcl")) {
				// don't write anything for these
			} else {
				FileOutputStream fileOut = null;
				try {
					fileOut = new FileOutputStream(fullName);
					DataOutputStream dataOut = new DataOutputStream(new
						BufferedOutputStream(fileOut));
					entity.writeEntity(dataOut);
					// Locale geometry is saved through localeStore as well as the soul file,
					// before the stream is closed.
					if (entity instanceof LocaleMind && ((LocaleMind)entity).getLocaleData() != null) {
						localeStore.saveLocale(((LocaleMind)entity).getLocaleData(),true);
					}
					dataOut.close();
				}
				catch (IOException e) {
					// A write failure is only logged; the entity is still added to the caches
					// below.
					DebugLog.warnWithException("Error writing Entity to disk",e);
				}
				finally {
					if (fileOut != null) try { fileOut.close(); } catch (IOException e) {}
				}
			}

			// If we don't have this ref make the links
			if (entitiesByName.get(entity.getEntityName()) == null) {
				// An already known name keeps its cached object. entityBytes is not updated here,
				// so later reloads still use the bytes captured by loadSouls.
				entitiesByName.put(entity.getEntityName(), entity);
				entitiesById.put(new Integer(entity.getEntityID()), entity);
			}			
  }

  /** Load a entity using the entity name as a reference
   * @param   eName         The entity name to look for
   * @param	cached			 If true, look for the entity in memory 
   * @return				       The entity object that was loaded */
	public Entity loadEntityByName(String eName, boolean cached) {
		// cached = true only looks in memory and returns null for unknown names; false rebuilds
		// the entity from the bytes captured at load time, not from the current file.
		Entity entity = null;
	
		if (cached) {
			entity = (Entity)entitiesByName.get(eName);
		} else {
			entity = reloadEntityFromFile(eName);			
		}	

		return entity;
  }
	
	
	/**
	 * Returns null for unknown ids; for locale entities the locale data is reread from localeStore
	 * on every call.
	 */
	public Entity loadEntity(int eid) {
		// always provide the underlying locale data as well
		return getEntityWithLocale(eid,true);
	}

  /** Look up an entity by id, attaching its locale data if requested
   * @param   eid         The entity id to look for
   * @return				       The entity object that was loaded */
  private Entity getEntityWithLocale(int eid, boolean getLocale) {
    Entity entity = (Entity)entitiesById.get(new Integer(eid));

		if (entity == null) {
      return null;
    } else {
			// load the locale mind data if it has a locale mind associated with it
			if (entity instanceof LocaleMind && getLocale) {
				try {
					LocaleData data = localeStore.loadLocale(entity.getEntityID(),true);
					((LocaleMind)entity).setLocaleData(data);
				}
				catch (IOException ex) {
					// A locale read failure ends the whole process.
					DebugLog.fatalWithException("Unable to load locale geometry!",ex);
					System.exit(-1);
				}
			}
      return entity;
    }
  }
	
	/** Delete a entity by id
   * @param   eID         The entity id to look for
   * @return				       The success/failure of this operation */
  public boolean deleteEntity(int eID) {
    // Loading by id also reads locale data for locale entities before they are deleted.
    Entity entity = loadEntity(eID);
		if (entity == null) {
			return false;
		}

    // remove entity from hashtables
    entitiesById.remove(new Integer(eID));
    // Cache entries go before the file is touched, so the entity is gone from memory even if the
    // file delete fails; entityBytes and childrenByParent keep their entries.
    entitiesByName.remove(entity.getEntityName());

    try {
      File file = new File(soulDir + eID + ".dme");
      // True only when the file existed and was deleted.
      if (file.exists()) return file.delete();
      DebugLog.warn("No such Entity to delete from filesystem: " + file);
    }
    catch (Exception e) {
      DebugLog.fatalWithException("Error deleteing entity soul",e);
    }
    return false;
  }


  /** 
	 * Retrieve the names of all entities whose class name contains the
	 * given category.
	 */
  public Vector getEntityNames(String category) {
    Vector names = new Vector(10,10);

    Enumeration e = entitiesByName.elements();
    Entity entity;
	
    while (e.hasMoreElements()) {
      entity = (Entity)e.nextElement();
      // A substring test on the fully qualified class name; e.g. category "Box" matches both a.Box
      // and a.BoxLid.
      if (entity.getClass().getName().indexOf(category) != -1) {
				names.addElement(entity.getEntityName());
      }
    }

    return names;
  }

  /** Deletes the soul files of all entities whose class name contains
   * the tag.  The entity type is not used.
   */
  public void deleteEntitiesOfType(String tag, int entityType) {
    Vector names = new Vector(10,10);

    Enumeration e = entitiesByName.elements();
    Entity entity;
    while (e.hasMoreElements()) {
      entity = (Entity)e.nextElement();
      if (entity.getClass().getName().indexOf(tag) != -1) {
				names.addElement(entity.getEntityName());
				System.out.println("EntityIO_File: Deleting entity of type \"" + tag +
					"\" from filesystem: " +entity.getEntityName());
				// Only the file is deleted; the entity stays in entitiesByName and entitiesById,
				// and the result of delete is not checked.
				new File(soulDir + entity.getEntityID() + ".dme").delete();
      }
    }

    // Every matched name is reported as deleted, whatever File.delete returned.
    for (int i=0; i < names.size(); i++) {
      System.out.println("EntityIO_File: Deleted " + names.elementAt(i));
    }
  }

  /** returns id for a named entity */
  public int getEntityId(String entityName) {
    Entity entity = (Entity)(entitiesByName.get(entityName));
    // Throws NullPointerException when no entity has that name.
    return entity.getEntityID();
  }

  /** Returns the ids of the entities parented to the given owner that are
   * not of type 1, each followed by the ids of its children */
  public Vector getInitialEntities(int ownerEID) {
    Vector ret = new Vector(10,10);
    
    Enumeration e = entitiesByName.elements();
    Entity entity;
    while (e.hasMoreElements()) {
      entity = (Entity)e.nextElement();
			
      // Selects direct children of ownerEID, skipping the owner itself and type-1 entities. Each
      // selected id is followed by its own children from childrenByParent, unfiltered; e.g. child
      // 12 holding 30 and 31 gives 12, 30, 31. Order follows Hashtable enumeration.
      if (entity.getEntityID() != ownerEID && 
				 !entity.isType(1) &&  
				 systemInterface.getPropertyInt(entity, "parentEID") == ownerEID)
			{
        ret.addElement(new Integer(entity.getEntityID()));				
        Vector children = (Vector)childrenByParent.get(new Integer(entity.getEntityID()));
        if (children != null) {
          for (int f=0; f < children.size(); f++) {
            Entity child = (Entity)children.elementAt(f);
            System.out.println("EntityIO_File:    has Child = " + child.getEntityName());
            ret.addElement(new Integer(child.getEntityID()));				
          }
        }
      }
    }
	
    System.out.println("EntityIO_File: Done loading initial entitys");
    return ret;
  }

  /** This method should retrurn list of Entity IDs held by some player */
  public int[] getInventoryIds(int playerID) {
    Vector ret = new Vector(10,10);

    Enumeration e = entitiesByName.elements();
    Entity entity;
    while (e.hasMoreElements()) {
      entity = (Entity)e.nextElement();

      // Only direct holdings count; nothing held inside them is added.
      if (systemInterface.getPropertyInt(entity, "parentEID") == playerID) {
				ret.addElement(new Integer(entity.getEntityID()));
      }
    }

    int[] retI = new int[ret.size()];
    for (int i=0; i < retI.length; i++) {
      retI[i] = ((Integer)ret.elementAt(i)).intValue();
    }
		
    if (retI == null) return new int[0];
    else return retI;
  }

  /**
   * Count the items held by the given entity that are named by key,
   * or by key followed by "#".
   * @param   entity				The holding entity
   * @param   player			Not used
   * @param   key						The key that identifies the inventory item to compare with
   * @return The number of matching items */
  public int countInventoryItems(Entity entity, String player, String key) {
    int count = 0;
    Enumeration e = entitiesByName.elements();
    while (e.hasMoreElements()) {
      Entity inventory = (Entity)e.nextElement();
      if (systemInterface.getPropertyInt(inventory, "parentEID") == entity.getEntityID())
			{
        // e.g. key "coin" counts "coin" and "coin#2" but not "coins".
        if (inventory.getEntityName().equals(key)) {
					count++;
				}
        else if (inventory.getEntityName().startsWith(key+"#")) {
          count++;
        }
      }
    }
    return count;
  }

  /** Provides extra info for a basket (aliasKey, BasketKey) for  entity */
  public void unsupported(int eid, String aliasKey, String basketKey) {
    String[] vars = new String[2];
    vars[0] = aliasKey;
    vars[1] = basketKey;

    // One pair per eid; a later call replaces it.
    extraInfoById.put(new Integer(eid), vars);
  }

  /** Provides extra info for a basket (aliasKey, BasketKey) for  entity */
  public boolean getBasketInfo(int entityID, String[] vars) {
    // Copies into the caller's array, which needs room for two entries; when nothing is stored it
    // is left untouched and false is returned.
    String[] obtainedVars = (String[])extraInfoById.get(new Integer(entityID));
    if (obtainedVars == null) return false;

    vars[0] = obtainedVars[0];
    vars[1] = obtainedVars[1];

    return true;
  }

  /** returns true if this name is not yet used,
    otherwise, thir returns false */
  public boolean isNameUnique(String name) {
    Entity ref = (Entity)(entitiesByName.get(name));
    if (ref == null) return true;
    else return false;
  }


   /**
    *  This method allows the entity layer to regegister an alias to a basket entity.
    *  @param name        The name of the basket as it is seen in the entity layer
    *  @param alias       The alias used to refer to this basket
   */
  public void registerBasket(String name, String alias) {
    // The alias is the key, so registering an alias again replaces its name.
    aliases.put(alias, name);
  }

  /** returns true if this id is not yet in use,
    otherwise, thir returns false */
  public boolean isEidUnused(int id) {
    Entity ref = (Entity)(entitiesById.get(new Integer(id)));
    if (ref == null) return true;
    else return false;
  }

  /**Not supported by the file version; always returns null*/
  public Entity findEntity(String entityName) {
    return null;
  }
  
  /**Sets the parent EID when flag 0x20 is given, then saves the entity*/
  public boolean setEntityParam(String entityName,
								int paramNumber,int entityParam) {
    Entity entity = (Entity)entitiesByName.get(entityName);
		// Only the 0x20 bit is acted on; e.g. 0x21 sets the parent and 0x01 does not. The entity
		// is saved and true is returned in every case.
		if ((paramNumber & 0x20) > 0) {
			systemInterface.setProperty(ownerEntity, entity, "parentEID", entityParam);
		}
    saveEntity(entity);
    return true;
  }

  /** Not supported by the file version */
  public String writeEntityFiles(int entityID, String entityName, byte[] objectBytes, byte[] userBytes) 
	{
    DebugLog.fatal("The nonSQL version of the server does not support user entitys!");
    return "Option not supported";
  }

  /**Not supported by the file version; always succeeds.*/
  public boolean setUnbanDate(Entity client, long unbanDate) {
    return true;
  }

  /** Gets the client's privilege level. */
  public int getPrivilegeLevel(int clientEID) {
    return 0; //TODO: Implement a proper system for this. 
  }

  /** Sets the client's privilege level. */
  public void setPrivilegeLevel(int clientEID, short privilegeLevel) {
    //TODO: Implement a proper system for this. 
  }


	/**
	 * Rebuilds the caches from every .dme file in soulDir. The part before the first dot must
	 * parse as an integer or the file is skipped; the parsed value is not used further, since id
	 * and name come from the contents.
	 */
	private void loadSouls() {
		entityBytes.clear();
		entitiesByName.clear();
		entitiesById.clear();
		childrenByParent.clear();

    File[] files = (new File(soulDir)).listFiles();
		if (files == null) {
			Log.logWarningException("File list is null, soulDir is " + soulDir, new Exception());
			return;
		}
    Log.logInfo("EntityIO_File: Need to load " + files.length + " entities...");
    
    int tempID;
    for (int i=0; i<files.length; i++) {
      String fname = files[i].getName();
      try {
				if (fname.endsWith(".dme")) {
					// the file name must be a numeric id
					tempID = Integer.parseInt(fname.substring(0,fname.indexOf('.')));
					Entity newEntity = null;
					// create an object from the file
					FileInputStream fileIn = null;
					FileInputStream fr = null;
					try {
						fileIn = new FileInputStream(files[i]);
						DataInputStream dataIn = new DataInputStream(
									new BufferedInputStream(fileIn));
						// Each file starts with the UTF class name, which needs a public no-arg
						// constructor; readEntity reads the rest.
						newEntity = (Entity)(Class.forName(dataIn.readUTF())).newInstance();
						newEntity.readEntity(dataIn);
						// The raw file, class name included, is cached under the entity name so
						// reloads need no disk access.
						byte[] data=new byte[(int)files[i].length()];
						fr=new FileInputStream(files[i]);
						fr.read(data);
						entityBytes.put(newEntity.getEntityName(),data);

						dataIn.close();
					}	catch (Exception e) {
						DebugLog.warnWithException("Error loading Entity",e);
					} finally {
						if (fileIn != null) try { fileIn.close(); } catch (IOException e) {}
						if (fr != null) try { fr.close(); } catch (IOException e) {}
					}
					if (newEntity != null) {
						// Bodies are left out of the name and id caches, so these lookups never
						// return them.
						if (newEntity.isBody()) {
							System.out.println("Skipping entity body: " + newEntity.getEntityName());
						} else {
							entitiesByName.put(newEntity.getEntityName(), newEntity);
							entitiesById.put(new Integer(newEntity.getEntityID()), newEntity);

							// Add this child to its parent's list
							Object parent = childrenByParent.get(new Integer(newEntity.getParentEID()));
							// Children are grouped by parent EID even when the parent itself has
							// no soul file.
							if (parent == null) {
								//Parent not in map, create new vector
								Vector children = new Vector(2);
								children.add(newEntity);
								childrenByParent.put(new Integer(newEntity.getParentEID()),
										children);
							} else {
								Vector children = (Vector)parent;
								children.add(newEntity);
							}

						}
					}
				}
      } catch (Exception ex) {
				DebugLog.warnWithException("Invalid Entity Soul \"" + fname + "\".  Skipping...",ex);
			}
    }
    System.out.println("EntityIO_File: loaded "+ entitiesByName.size() + " entitys");
	}

	/**
	 * Drops the cached object and builds a new one from the bytes captured by loadSouls. The name
	 * must be in both entityBytes and entitiesByName; bodies are returned as they are. Returns null
	 * if the bytes can't be rebuilt, with the cached object put back.
	 */
	private Entity reloadEntityFromFile(String eName) {
		Entity newEntity;
		if (entityBytes.containsKey(eName) &&
				entitiesByName.containsKey(eName)) {
			newEntity = (Entity)entitiesByName.get(eName);

			if (newEntity.isBody()) {
				return newEntity;
			} else {
				((EntityMind)newEntity)._clearPropertyInfoList();
				int eid = newEntity.getEntityID();

				entitiesByName.remove(eName);
				entitiesById.remove(new Integer(eid));
			}
		} else {
			Log.logWarning("EntityIO_File - reloadEntityFromFile: The entity to reload, "
				+ eName + ", does not exist.");
			return null;
		}

		Entity cachedEntity = newEntity;
		newEntity = null;
		try {
			// create an object from the file
			byte[] data = (byte[])entityBytes.get(eName);	
			ByteArrayInputStream fileIn = new ByteArrayInputStream(data);
			DataInputStream dataIn = new DataInputStream(
							new BufferedInputStream(fileIn));
			newEntity = (Entity)(Class.forName(dataIn.readUTF())).newInstance();
			newEntity.readEntity(dataIn);
			dataIn.close();
			fileIn.close();
		}
		catch (Exception ex) {
			Log.logWarningException("EntityIO_File - reloadEntityFromFile: Error loading Entity",ex);
			// the cached object goes back, so the entity is not lost
			entitiesByName.put(eName, cachedEntity);
			entitiesById.put(new Integer(cachedEntity.getEntityID()), cachedEntity);
			return null;
		}

		entitiesByName.put(newEntity.getEntityName(), newEntity);
		entitiesById.put(new Integer(newEntity.getEntityID()), newEntity);

		Log.logInfo("EntityIO_File - reloadEntityFromFile: " + 
									newEntity.getEntityName() + " has been " +
									"reloaded successfully.");

		return newEntity;
		
	}

	/**
	 * Unlike reloadEntityFromFile, keeps the same object and rereads its state in place with
	 * readAgain, so references held elsewhere stay valid.
	 */
	public Entity reloadEntity(String eName) {
		Entity newEntity;
		if (entityBytes.containsKey(eName) &&
				entitiesByName.containsKey(eName)) {
			newEntity = (Entity)entitiesByName.get(eName);
			if (newEntity.isBody()) {
				return newEntity;
			}
		} else {
			Log.logWarning("EntityIO_File - reloadEntityFromFileAgain: The entity to reload, "
				+ eName + ", does not exist in our cache.");
			return null;
		}

		try {
			// re-read the cached file into the existing object
			byte[] data = (byte[])entityBytes.get(eName);	
			ByteArrayInputStream fileIn = new ByteArrayInputStream(data);
			DataInputStream dataIn = new DataInputStream(
							new BufferedInputStream(fileIn));

			dataIn.readUTF(); // skip the class name
			newEntity.readAgain(dataIn);
			dataIn.close();
			fileIn.close();
		}
		catch (Exception ex) {
			Log.logWarningException("EntityIO_File - reloadEntityFromFileAgain: Error loading Entity",ex);
		}
		
		return newEntity;
	}

}
