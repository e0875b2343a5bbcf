/*
 * Creates, deletes, loads, unloads and saves the entities of the current locale. It works with
 * three collaborators: EntityStore holds the persistent records, SystemInterface makes the
 * privileged changes to an entity, and LocaleMind is the runtime locale. The constructor registers
 * the object as a locale listener, and setLocale2 supplies the LocaleMind that most methods read.
 * createEntity picks a class by searching a list of package prefixes and fills in default cell and
 * position attributes. It then hands off to createEntityInstance, which builds the entity, sets
 * its properties and saves the record.
 */
package muse.server;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.Locale;
import muse.entity.LocaleMind;
import muse.entity.Property;
import muse.entity.SystemInterface;
import muse.util.Log;
import muse.util.PropertiesManager;

/**
 * The LocaleListener callback setLocale2 is how this object gets its locale; until it runs,
 * localeMind is null.
 */
public class CoreCommands implements LocaleListener {
    // **************************************************************************
    //  variables
    // **************************************************************************
    private MuseServer server;
    /**
     * Persistent side of every operation: name and ID lookups, saving, loading and deleting
     * records.
     */
    private EntityStore entityStore;
    private SystemInterface systemInterface;
    /**
     * Runtime locale, set only by setLocale2. createEntity, deleteEntity, loadEntity, unloadEntity
     * and unloadEntities all dereference it.
     */
    private LocaleMind localeMind;
    private int localeEntityID;

    // Package prefixes searched for Entity classes.
    private static final List entityClassPrefixes = new ArrayList();
    // **************************************************************************


    // **************************************************************************
    //  constructors
    // **************************************************************************
    CoreCommands(MuseServer server, EntityStore entityStore, SystemInterface si) {
        this.server = server;
        this.entityStore = entityStore;
        systemInterface = si;

        PropertiesManager propMgr = PropertiesManager.getPropertiesManager();
        // Added first, so a class in the package built from this configured value wins over an
        // engine class with the same simple name.
        entityClassPrefixes.add("media.prod." + propMgr.getStringProperty("worldServer", "metaworld") + ".entity.");
        entityClassPrefixes.add("muse.game.entity.weapon.");
        entityClassPrefixes.add("muse.game.entity.spell.");
        entityClassPrefixes.add("muse.game.entity.");
        entityClassPrefixes.add("muse.entity.");

        // The server later calls setLocale2 on this object through this registration, which
        // supplies localeMind.
        this.server.addLocaleChangedListener(this);

    }


    // **************************************************************************
    //  methods
    // **************************************************************************
    public boolean createEntity(String name, String type, Entity creator, String[] apn, String[] apv) {

        // Entity classes are found by the type plus the suffix "Mind", so type "Door" is looked up
        // as "DoorMind" under each prefix in turn.
        String className = type + "Mind";
        // A name must be free both in the store and among entities already loaded in the locale.
        // creator must be non-null here, because it is used for logging and for the default
        // position.
        if (entityStore.isNameUnique(name) == false
                || localeMind.getEntityByName(name) != null) {
            Log.logWarning("CoreCommands: failed to create Entity called " + name + " [" + type + "] by: " + creator.getEntityName() + "  because name is not unique.");
            return false;
        }
        String temp = null;

        // The Entity class may live under any of the prefixes; the first one found is used, so
        // the world's package overrides the engine's class of the same name.
        String fullClassName = null;
        // With type "Door" the candidates start with the configured world package plus "DoorMind",
        // then "muse.game.entity.weapon.DoorMind", and so on down to "muse.entity.DoorMind".
        for (int i = 0; i < entityClassPrefixes.size(); i++) {
            temp = (String) entityClassPrefixes.get(i) + className;
            if (classExists(temp)) {
                fullClassName = temp;
                break;
            }
        }


        if (fullClassName == null) {
            Log.logWarning("CoreCommands: Unable to find Entity class = " + type + " [" + name + "] by = " + creator.getEntityName());
            return false;
        }

        // With no attribute names given, both arrays are replaced by exactly two entries that
        // place the new entity in the creator's cell and at the creator's position. Any apv passed
        // in is ignored.
        if (apn == null) {
            /* ================================================================
             Create the attribute parameter names
             ================================================================ */
            apn = new String[2];
            apv = new String[2];

            //create the attribute parameter names and values

            float[] position = new float[3];
            creator.getPosition(position);

            //place the entity created where the creating entity is
            apn[0] = "cell";
            apv[0] = localeMind.getCellName(creator);

            apn[1] = "position";
            // Position is encoded as the three coordinates joined by "|", for example
            // "1.5|0.0|-2.0".
            apv[1] = position[0] + "|" + position[1] + "|" + position[2];
            /* ================================================================
             End of Create the attribute parameter names
             ================================================================ */
        } else {

            /* ================================================================
             Add the position and cell parameters when they are missing
             ================================================================ */
            boolean pos = false;
            boolean cell = false;
            // allocate starts at the number of required attributes (position and cell) and drops
            // by one for each that the caller already supplied. apv is indexed in step with apn,
            // so it must be at least as long.
            int allocate = 2;
            for (int i = 0; i < apn.length; i++) {
                if (apn[i].equals("position")) {
                    pos = true;
                    allocate--;
                } else if (apn[i].equals("cell")) {
                    cell = true;
                    allocate--;
                }
            }
            if (allocate > 0) {
                // Example: apn = {"hp"} with neither attribute present gives allocate 2 and a new
                // array of length 3. "hp" is copied to index 2, position goes to index 1 and cell
                // to index 0, so the result is {"cell","position","hp"}.
                String[] names = new String[apn.length + allocate];
                String[] values = new String[apv.length + allocate];

                // Caller entries are shifted right by allocate, leaving the low slots free for the
                // defaults that are filled from the top down.
                System.arraycopy(apn, 0, names, allocate, apn.length);
                System.arraycopy(apv, 0, values, allocate, apv.length);
                allocate--;

                if (!pos) {
                    names[allocate] = "position";
                    float[] position = new float[3];
                    creator.getPosition(position);
                    values[allocate] = position[0] + "|" + position[1] + "|" + position[2];
                    allocate--;
                }

                if (!cell) {
                    names[allocate] = "cell";
                    values[allocate] = localeMind.getCellName(creator);
                }

                apn = names;
                apv = values;

            }

            /* ================================================================
             End of Create the attribute parameter names
             ================================================================ */
        }
        /* ================================================================
         Create the Entity record
         ================================================================ */

        int ownerEID = creator.getEntityID();
        // The creator becomes both owner and parent of the new entity.
        return createEntityInstance(name, fullClassName, ownerEID, ownerEID, apn, apv);
    }

    /**
     * Instantiates fullClassName, gives it the name, initialises its properties against the
     * locale, sets owner, parent and the supplied attributes, then saves the record. It returns
     * false only if instantiation throws.
     */
    private boolean createEntityInstance(String name, String fullClassName, int ownerEID, int parentEID, String[] apn, String[] apv) {

        Entity newEntity = null;
        try {
            // instantiate again until the new entity's ID is unused
            boolean unique = false;
            // Keeps creating fresh instances until the store reports the instance's entity ID as
            // unused; rejected instances are discarded.
            while (!unique) {

                // In stand-alone mode the class is loaded through Class.forName; otherwise a new
                // GameClassLoader loads it.
                if (Entity.isStandAlone) {
                    newEntity = (Entity) Class.forName(fullClassName).newInstance();
                } else {
                    newEntity = (Entity) new GameClassLoader().loadClass(fullClassName).newInstance();
                }

                unique = entityStore.isEidUnused(newEntity.getEntityID());
            }

        } catch (Exception e) {
            Log.logWarningException("CoreCommands: failed to instantiate Entity called " + name + " [" + fullClassName + "]", e);
            return false;
        }

        // Broadcast is switched off for the whole setup and turned back on after the record is
        // saved, but only if it was on to begin with.
        boolean broadcast = systemInterface.getBroadcast(newEntity);
        if (broadcast) {
            systemInterface.setBroadcast(newEntity, false);
        }
        systemInterface.setEntityName(newEntity, name);

        // The order is property info, then property creation, then core initialisation; the
        // setProperty calls below need the properties to exist.
        newEntity.initPropertyInfo();
        newEntity.createProperties();
        newEntity.coreInitialize(localeMind);
        /* ================================================================
         Create the properties of the new entity
         ================================================================ */

        // set the owner and parent of the new entity
        systemInterface.setProperty(server, newEntity, "ownerEID", ownerEID);
        // Set through the server before the caller's attributes are applied, so an "ownerEID" or
        // "parentEID" entry in apn would overwrite these values.
        systemInterface.setProperty(server, newEntity, "parentEID", parentEID);

        // Each name is matched to its value by index. A name with no matching property is logged
        // and skipped; it does not stop creation or change the true result.
        if (apn != null && apn.length != 0) {
            for (int i = 0; i < apn.length; i++) {
                Property param = systemInterface.getProperty(newEntity, apn[i]);
                if (param != null) {
                    param.setValue(server, apv[i]);
                } else {
                    // The Throwable is created only so the log entry carries a stack trace of this
                    // call.
                    Log.logWarningException("CoreCommands: No such property in entity \""
                            + newEntity.getEntityName() + "\": " + apn[i] + ":" + apv[i], new Throwable());
                }
            }
        }

        //put the record into the database
        entityStore.saveEntityRecord(newEntity, ownerEID, parentEID);

        if (broadcast) {
            systemInterface.setBroadcast(newEntity, true);
        }

        Log.logInfo("CoreCommands: New entity successfully created called " + name + " [" + fullClassName + "] for " + ownerEID);

        return true;
    }

    /* ========================================================================
     Deletes an entity from the locale (if loaded) and from the store
     ======================================================================== */
    public boolean deleteEntity(String nodeToDelete) {

        // A loaded entity is removed from the locale first and its ID read from the object. An
        // unloaded one is looked up in the store by name, where an ID of 0 means no such entity.
        int nodeID = 0;
        Entity e = localeMind.getEntityByName(nodeToDelete);

        if (e != null) {
            systemInterface.deleteEntity(localeMind, nodeToDelete);
            nodeID = e.getEntityID();
        } else {
            // The entity is not in the runtime, but perhaps it is in the
            // database.  get its ID and delete
            nodeID = entityStore.getEntityId(nodeToDelete);

            if (nodeID == 0) {
                return false;
            }
        }

        /* =================================================================
         Delete from the database.
         ================================================================= */
        if (!entityStore.deleteEntity(nodeID)) {
            // The runtime removal above is not undone when the store deletion fails.
            return false;
        }

        Log.logInfo("CoreCommands: Entity called " + nodeToDelete + " successfully deleted.");

        return true;
    }

    /* ========================================================================
     Loads an entity from the store, sets its parent and adds it to the locale.
     ======================================================================== */
    public boolean loadEntity(String name, int parentEID, boolean addPrivileges) {
        Entity newEntity;

        // addPrivileges is passed straight to the store's load. A null result means no record with
        // that name exists or it could not be read.
        newEntity = entityStore.loadEntityByName(name, addPrivileges);

        if (newEntity == null) {
            Log.logWarning("CoreCommands - loadEntity: Unable to load entity called " + name + " from the database.");
            return false;
        } else {
            // The parent is set with broadcast off, then broadcast is turned on unconditionally
            // before the entity joins the locale.
            systemInterface.setBroadcast(newEntity, false);
            systemInterface.setProperty(localeMind, newEntity, "parentEID", parentEID);
            systemInterface.setBroadcast(newEntity, true);
            systemInterface.addEntity(localeMind, newEntity);

            return true;
        }
    }


    /* ========================================================================
     Unload an Entity from the world.
     ======================================================================== */
    public boolean unloadEntity(String name, boolean deleteFromDatabase) {


        // remove from world and set the parent eid to nil
        if (systemInterface.removeEntity(localeMind, name, deleteFromDatabase)) {
            // This store update runs only after a successful removal, and only when deletion from
            // the database was requested.
            if (deleteFromDatabase) {
                entityStore.setEntityParam(name, 32, 0);
            }
            return true;
        } else {
            Log.logWarning("CoreCommands: Unable to unload entity called " + name + " from World. Possibly, the entity specified does not exist.");
            return false;
        }
    }

    /* ========================================================================
     Saves the named entity, or every entity of the locale, to the store.
     Entities of type 1 are skipped.
     ======================================================================== */
    public boolean unloadEntities(StringTokenizer params) {

        Vector nodes;

        // Name given, save only that entity
        if (params != null && params.hasMoreTokens()) {
            // Only the first token is used as the entity name; any further tokens are ignored.
            String name = params.nextToken();

            Entity e = systemInterface.getEntityByName(localeMind, name);
            if (e == null) {
                return false;
            }
            // Entities of type 1 are left unsaved in both the single-name path and the
            // whole-locale path.
            if (!e.isType(1)) {
                entityStore.saveEntity(e);
            }
        } // No name given, walk through all entities
        else {
            nodes = new Vector(10, 10);
            // The return value is discarded; only the call is made before the entity list is
            // filled.
            localeMind.getLocaleData();
            localeMind.getEntitys(nodes);

            Entity e;
            for (int i = 0; i < nodes.size(); i++) {
                e = (Entity) nodes.elementAt(i);
                if (!e.isType(1)) {
                    entityStore.saveEntity(e);
                }
            }
        }
        return true;
    }

    public final SystemInterface getSystemInterface() {
        return systemInterface;
    }

    public void setLocale2(Locale locale) {
        // The cast requires the locale to be a LocaleMind; any other Locale throws
        // ClassCastException here.
        this.localeMind = (LocaleMind) locale;
        this.localeEntityID = localeMind.getEntityID();
    }

    private boolean classExists(String className) {
        try {
            // Class.forName also initialises the class when it is found. Only
            // ClassNotFoundException is treated as absence, so other loading errors propagate to
            // the caller.
            Class tmp = Class.forName(className);
            return true;
        } catch (ClassNotFoundException cnfe) {
            return false;
        }
    }
}
