/*
 * Compiles an editor's assembled world into a LocaleData structure and saves it, along with the
 * world's entities, to a database or to files. Construction merges the namespace defaults, the
 * supplied Properties and, for the command-line constructor, parsed arguments, then opens the
 * entity store. compile then runs an integer-keyed state machine: each volume becomes a Cell that
 * CellBuilder fills and CellBSPCompiler rebuilds, portals are linked across cells, visibility is
 * read, texture sizes are checked, waypoints and sectors are built, and souls are written.
 * Progress goes through fireEvent to onRemoved, which prints to the console in command-line mode
 * or forwards to ProgressListeners in assembler mode. onIndexChanged either exits the process or
 * moves the machine to the abort state 3.
 */
package muse.bsp.compile;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.EntityObject;
import muse.editor.assembler.model.Volume;
import muse.editor.block.EntryInfo;
import muse.editor.block.LightObject;
import muse.editor.block.LocaleInfo;
import muse.editor.ui.EditorListener;
import muse.editor.ui.ProgressEvent;
import muse.editor.ui.ProgressListener;
import muse.entity.Entity;
import muse.entity.LocaleMind;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.jni.utility.Utility;
import muse.locale.Cell;
import muse.locale.Collision;
import muse.locale.CollisionDetector;
import muse.locale.LocaleData;
import muse.locale.Node2;
import muse.locale.QuadSectors;
import muse.locale.Waypoint;
import muse.locale.WorldEntryInfo;
import muse.math.Vector3;
import muse.server.EntityStore;
import muse.server.FileEntityIO;
import muse.server.ShaderManager;
import muse.server.SqlEntityIO;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.PropertiesManager;
import muse.util.SkinLoader;
import muse.util.character.Skin;
import muse.util.csv.CsvTextReader;
import muse.util.localeio.LocaleCellIO;

/**
 * Being an Entity, the compiler passes itself to FileEntityIO and to each ProgressEvent, and
 * supplies the abstract property methods as stubs near the end. One instance holds the settings,
 * entity store and listeners for as many compile calls as are made.
 */
public class LocaleCompiler extends Entity implements EditorListener {
    /**
     * Source of volumes, entities, lights, waypoints, entries and settings; compile replaces it
     * with its argument before reading geometry.
     */
    private AssemblerContext assembler;
    /**
     * Target for every saved soul; stays null when the SQL connection fails, which makes compile
     * start in the abort state 3.
     */
    private EntityStore entityStore;
    private PropertiesManager properties;
    /**
     * Rebuilt from scratch by buildLocaleData at the start of each compile.
     */
    private LocaleData localeData = null;
    /**
     * ProgressListeners added through handleSelection; onRemoved consults them only in assembler
     * mode.
     */
    private Vector listeners = new Vector();

    /**
     * Loop guard for compile's state machine; terminal states clear it, and onAdded clears it from
     * outside so the loop ends after the current state.
     */
    private boolean compiling = false;
    /**
     * Current state of the compile machine. onIndexChanged writes 3 here in assembler mode, which
     * is how a nested failure reaches the loop, provided the running state checks for 3 before
     * choosing its successor.
     */
    private int compileState;
    /**
     * False for the command-line constructor, true for the editor one; decides between console
     * output plus System.exit on one side and listener events plus state 3 on the other.
     */
    private boolean assemblerMode;
    /**
     * Sent with every event; only terminal states set it, to 100, so intermediate events carry 0.
     */
    private int progress = 0;
    /**
     * Static, so the editor constructor's rename to worldAssembler changes the log tag and
     * getName2 for every instance.
     */
    static String logName = "worldCompiler";

    // Compiler options
    private static int maxTextureSize = 512;
    /**
     * Set by -ss or the saveOnlySouls property; compile then jumps straight to state 4 and skips
     * all geometry work.
     */
    private boolean saveOnlySouls = false;
    /**
     * Set by -noent; state 4 then writes only the locale soul unless saveOnlySouls is also set.
     */
    private boolean disableSouls = false;
    /**
     * Chooses FileEntityIO over SqlEntityIO in connectDatabase; comes from -nosql or the
     * _disableSQL property.
     */
    private boolean disableSQL = false;
    /**
     * True rebuilds waypoints and sectors in state 26; false (-keepAI) loads the waypoint list of
     * the previous compile in restoreAIData.
     */
    private boolean resetAIData = true;
    /**
     * When true, state 14 writes cells, textures and entities to resListerFile.
     */
    private boolean doResourceListing = false;
    /**
     * Added to the y of both waypoint positions before each link ray test; with the default 20.0 a
     * waypoint at y=0 is tested at y=20.
     */
    private float stepHeight2 = 20.0f;
    /**
     * When false, compile first deletes the files in the world's souls directory.
     */
    private boolean keepSouls = false;
    /**
     * Zero means keep the assembler's locale id; any other value replaces it in buildLocaleData.
     */
    private int localeID = 0;
    /**
     * Set from the property or -treeDepth; -1 is the registered default.
     */
    private int maxTreeDepth = -1;
    /**
     * Set from the property or -trisPerQuad; -1 is the registered default.
     */
    private int maxTrisPerQuad = -1;
    /**
     * Used for the souls directory, the FileEntityIO store and, when not empty, the compiled
     * locale's name.
     */
    private String worldName;
    /**
     * From -db; when set it replaces only the database name in the connect URL.
     */
    private String dbOverride;
    private String resListerFile;
    /**
     * Passed to CellBSPCompiler; it starts true and -fc also sets it true.
     */
    private boolean fastCompile = true;
    /**
     * Iteration count handed to CellBSPCompiler; -bspLoop changes it.
     */
    private int bspLoopCount = 10;
    /**
     * Set by linkWaypoints once it starts initializing entities and never cleared, so saveEntities
     * then skips coreInitialize and collision setup for the rest of this instance's life.
     */
    private boolean linking = false;

    // Database Properties
    private String dbDriverClass;
    /**
     * Filled from the namespace by connectDatabase just before the connection is opened.
     */
    private String dbConnect;
    private String dbHostname;
    private String dbUser;
    private String dbPassword;
    private String dbDatabase;

    // Property names
    private final String disableSoulsKey = "disableSouls";
    /**
     * Keys inside the localeCompiler namespace; applyProperties writes each one and reads it back
     * into the matching field.
     */
    private final String saveOnlySoulsKey = "saveOnlySouls";
    private final String resetAIDataKey = "resetAIData";
    private final String doResourceListingKey = "doResourceListing";
    private final String keepSoulsKey = "keepSouls";
    private final String localeIDKey = "localeID";
    private final String maxTreeDepthKey = "maxTreeDepth";
    private final String maxTrisPerQuadKey = "maxTrisPerQuad";
    private final String worldNameKey = "worldName";
    private final String resListerFileKey = "resListerFile";
    private final String dbDriverClassKey = "dbDriverClass";
    private final String dbConnectKey = "dbConnect";
    private final String dbHostnameKey = "dbHostname";
    private final String dbUserKey = "dbUser";
    private final String dbPasswordKey = "dbPassword";
    private final String dbDatabaseKey = "dbDatabase";
    /**
     * Its default, false, is registered with the namespace, so a missing setting means the SQL
     * store is used.
     */
    private final String disableSQLKey = "_disableSQL";
    /**
     * Read as a float; compile rereads it on every run.
     */
    private final String waypointStepHeightKey = "waypointStepHeight";

    // Properties namespace
    private final String localeCompilerNamespace = "localeCompiler";

    /**
     * Command-line constructor: settings come from the editor's compiler settings, then args
     * override the fields they name, and only then is the store opened, so -nosql, -wn and -db
     * take effect in connectDatabase. Failures here exit the process, since assemblerMode is
     * false.
     */
    public LocaleCompiler(AssemblerContext storage, String[] args, String stringTable) {
        assembler = storage;
        assemblerMode = false;

        Log.setEchoToConsole(true);
        Log.setShowTimestamp(logName, false);

        // The editor's settings turn SQL off by default; on the command line world.cfg and
        // '-nosql' decide.
        Properties settings = assembler.getCompilerSettings().getProperties();
        settings.remove(disableSQLKey);
        applyProperties(settings);

        // get any runtime parameters
        try {
            // Runs after applyProperties, so options override config and editor values; it sets
            // fields directly, and only -wsh also writes the property back.
            parseArgs(args);
        } catch (Exception e) {
            // handle case of user entering invalid options
            Log.logWarningTagged(logName, "\n*** Invalid command line option. ***");
            printUsage();
            // Exceptions such as a missing value after -wn or a non-numeric -locID land here; with
            // assemblerMode false this exits with status -1.
            onIndexChanged(-1);
        }

        // Uses disableSQL, worldName and dbOverride as left by the steps above.
        connectDatabase();
    }

    /**
     * Editor constructor: assemblerMode is set first so that the event fired below reaches the
     * listener instead of the console. There are no arguments; all options come from the editor's
     * compiler settings, with _disableSQL left in.
     */
    public LocaleCompiler(AssemblerContext storage, ProgressListener listener) {
        assemblerMode = true;
        logName = "worldAssembler";

        Log.setEchoToConsole(true);
        Log.setShowTimestamp(logName, false);

        assembler = storage;

        // Registers the listener before fireEvent, since in assembler mode events go only to
        // listeners already in the list.
        handleSelection(listener);

        // notify listener that we are compiling
        fireEvent(15, "", 0);
        try {
            // Pauses the calling thread for 100 ms after the event; an interruption is ignored.
            Thread.sleep(100);
        } catch (Exception e) {
            // do nothing
        }

        // Unlike the command-line constructor, the settings are applied with _disableSQL intact,
        // so the editor's value decides whether SQL is used.
        applyProperties(assembler.getCompilerSettings().getProperties());

        connectDatabase();
    }

    //////////////////////// PRIVATE INITIALIZATION METHODS /////////////////////

    /*
     *   Registers the default properties and applies any overrides from the
     *   given properties.
     */
    private final void applyProperties(Properties props) {

        // create a default values properties table for PropertiesManager
        properties = PropertiesManager.addNamespace(
                localeCompilerNamespace,
                "Trimorph/compiler/world.cfg",
                new String[]{
                        dbDriverClassKey, "org.postgresql.Driver",
                        dbConnectKey, "jdbc:postgresql",
                        dbHostnameKey, "localhost",
                        dbUserKey, "postgres",
                        dbPasswordKey, "postgres",
                        dbDatabaseKey, "musedb",
                        disableSQLKey, "false"
                });

        // if the passed in properties is null then just use an empty one
        Properties overrideProps = props;
        // A null props behaves like an empty table: every getProperty below then returns null or
        // its literal default.
        if (overrideProps == null) {
            overrideProps = new Properties();
        }

        // first apply all overrides
        setPropertyIfNotNull(localeCompilerNamespace,
                dbDriverClassKey, overrideProps.getProperty(dbDriverClassKey));
        // Database keys are written only when the override holds them, so otherwise the
        // namespace's existing value stays; with null props the host stays localhost unless the
        // namespace already held another value.
        setPropertyIfNotNull(localeCompilerNamespace,
                dbConnectKey, overrideProps.getProperty(dbConnectKey));
        setPropertyIfNotNull(localeCompilerNamespace,
                dbHostnameKey, overrideProps.getProperty(dbHostnameKey));
        setPropertyIfNotNull(localeCompilerNamespace,
                dbUserKey, overrideProps.getProperty(dbUserKey));
        setPropertyIfNotNull(localeCompilerNamespace,
                dbPasswordKey, overrideProps.getProperty(dbPasswordKey));
        setPropertyIfNotNull(localeCompilerNamespace,
                dbDatabaseKey, overrideProps.getProperty(dbDatabaseKey));
        setPropertyIfNotNull(localeCompilerNamespace,
                disableSQLKey, overrideProps.getProperty(disableSQLKey));

        // apply remaining defaults not specified in the properties file
        PropertiesManager.setProperty(localeCompilerNamespace, disableSoulsKey,
                overrideProps.getProperty(disableSoulsKey, "false"));
        // The remaining keys are written every time, to the override's value or to the literal
        // default shown, so whatever the namespace held for them is replaced; an override with
        // localeID=7 stores 7, otherwise 0.
        PropertiesManager.setProperty(localeCompilerNamespace, saveOnlySoulsKey,
                overrideProps.getProperty(saveOnlySoulsKey, "false"));
        PropertiesManager.setProperty(localeCompilerNamespace, resetAIDataKey,
                overrideProps.getProperty(resetAIDataKey, "true"));
        PropertiesManager.setProperty(localeCompilerNamespace, doResourceListingKey,
                overrideProps.getProperty(doResourceListingKey, "false"));
        PropertiesManager.setProperty(localeCompilerNamespace, keepSoulsKey,
                overrideProps.getProperty(keepSoulsKey, "false"));
        PropertiesManager.setProperty(localeCompilerNamespace, localeIDKey,
                overrideProps.getProperty(localeIDKey, "0"));
        PropertiesManager.setProperty(localeCompilerNamespace, maxTreeDepthKey,
                overrideProps.getProperty(maxTreeDepthKey, "-1"));
        PropertiesManager.setProperty(localeCompilerNamespace, maxTrisPerQuadKey,
                overrideProps.getProperty(maxTrisPerQuadKey, "-1"));
        PropertiesManager.setProperty(localeCompilerNamespace, worldNameKey,
                overrideProps.getProperty(worldNameKey, ""));
        PropertiesManager.setProperty(localeCompilerNamespace, resListerFileKey,
                overrideProps.getProperty(resListerFileKey, "resource.txt"));
        PropertiesManager.setProperty(localeCompilerNamespace, waypointStepHeightKey,
                overrideProps.getProperty(waypointStepHeightKey, "20.0"));

        // set the Java attributes for each property
        saveOnlySouls = properties.getBooleanProperty(localeCompilerNamespace, saveOnlySoulsKey);
        disableSouls = properties.getBooleanProperty(localeCompilerNamespace, disableSoulsKey);
        resetAIData = properties.getBooleanProperty(localeCompilerNamespace, resetAIDataKey);
        doResourceListing = properties.getBooleanProperty(localeCompilerNamespace, doResourceListingKey);
        keepSouls = properties.getBooleanProperty(localeCompilerNamespace, keepSoulsKey);
        localeID = properties.getIntProperty(localeCompilerNamespace, localeIDKey);
        maxTreeDepth = properties.getIntProperty(localeCompilerNamespace, maxTreeDepthKey);
        maxTrisPerQuad = properties.getIntProperty(localeCompilerNamespace, maxTrisPerQuadKey);
        worldName = properties.getStringProperty(localeCompilerNamespace, worldNameKey);
        resListerFile = properties.getStringProperty(localeCompilerNamespace, resListerFileKey);
        // connectDatabase relies on disableSQL having been read here before it runs.
        disableSQL = properties.getBooleanProperty(localeCompilerNamespace, disableSQLKey);
        // Defaults to 20.0 here; -wsh, parsed later in the command-line constructor, replaces both
        // this field and the stored property.
        stepHeight2 = properties.getFloatProperty(localeCompilerNamespace, waypointStepHeightKey);
    }

    /**
     * Writes only non-null values, so an absent key leaves the namespace's current value in place.
     */
    private final void setPropertyIfNotNull(String namespace, String key, String value) {
        if (value != null) {
            PropertiesManager.setProperty(namespace, key, value);
        }
    }

    /*
     *      connectDatabase                 Connect to the database
     *
     */
    private EntityStore connectDatabase() {
        //if SQL was disabled, we use a FileEntityIO to save the entitys
        entityStore = null;
        // The store is cleared first, so a failed connection leaves entityStore null and compile
        // starts in state 3.
        if (!disableSQL) {
            // load database connection parameters
            dbDriverClass = properties.getStringProperty(localeCompilerNamespace, dbDriverClassKey);
            dbConnect = properties.getStringProperty(localeCompilerNamespace, dbConnectKey);
            dbHostname = properties.getStringProperty(localeCompilerNamespace, dbHostnameKey);
            dbUser = properties.getStringProperty(localeCompilerNamespace, dbUserKey);
            dbPassword = properties.getStringProperty(localeCompilerNamespace, dbPasswordKey);
            dbDatabase = properties.getStringProperty(localeCompilerNamespace, dbDatabaseKey);

            // override the database value if asked to.
            if (dbOverride != null) {
                // Replaces only the database name; driver, host, user and password still come from
                // the namespace.
                dbDatabase = dbOverride;
            }

            String connectURL = dbConnect;
            if (!connectURL.endsWith(":")) {
                connectURL += ":";
            }

            // the '//' needs to be appended to the connectURL
            connectURL += "//" + dbHostname + "/" + dbDatabase;

            // The URL carries no user or password; those go to SqlEntityIO as separate arguments.
            Log.logInfoTagged(logName, "LocaleCompiler: Database connect URL: " + connectURL);

            try {
                entityStore = new SqlEntityIO(
                        dbDriverClass,
                        connectURL,
                        dbUser,
                        dbPassword);
            } catch (Exception e) {
                // In command-line mode onIndexChanged exits; in assembler mode entityStore stays
                // null and the next compile aborts at its first state.
                Log.logWarningTagged(logName, "ERR: Unable to open database connection");
                onIndexChanged(-1);
            }
        } else {
            // without SQL the entity souls are written to the file system
            if (worldName == null || worldName.length() == 0) {
                Log.logWarningTagged(logName, "You MUST specify the worldName if not using a database.  Use the '-wn <worldName>' option");
                onIndexChanged(-1);
            }
            entityStore = new FileEntityIO(worldName, this, null, false);
        }
        return entityStore;
    }

    /**
     * Removes every entry directly inside media/souls/<worldName>/ before a compile writes new
     * souls; nested folders are not walked, and File.delete only removes files and empty folders.
     */
    private void deleteOldSouls() {
        // A null name ends the process through logFatalAndExit.
        if (worldName == null)
            Log.logFatalAndExit("null world name");
        // An empty name skips the deletion, since the path would otherwise be the souls folder
        // itself.
        if (worldName.length() == 0)
            return;
        try {
            String souldirecoryPath = MediaLocation.getMediaDir() + File.separator + "souls" + File.separator + worldName + File.separator;
            File souldirectory = new File(souldirecoryPath);
            if (souldirectory.exists() && souldirectory.isDirectory()) {
                File soulfiles[] = souldirectory.listFiles();
                for (int i = 0; i < soulfiles.length; i++)
                    soulfiles[i].delete();
            }
        } catch (Exception e) {
            // Errors such as an unreadable directory, where listFiles returns null, are printed
            // and do not stop the compile.
            e.printStackTrace();
        }
    }

    /**
     * Note: case of "NotSet" World Name is not being trapped and treated as an error.
     */
    public boolean compile(AssemblerContext storage) {
        // Old souls are deleted before anything else, using the worldName field rather than the
        // name later chosen for localeData.
        if (!keepSouls) {
            deleteOldSouls();
        }
        // The argument replaces the stored context, so this and later calls, refresh included, use
        // it.
        assembler = storage;

        Cell[] cellList = null;
        Vector volumeList = null;
        Volume curVolume = null;
        int cellIndex = 0;
        int entityCount = 0;
        CellBuilder cellBuilder = null;
        CellBSPCompiler bspCompiler = null;
        PortalData portalInfo = null;
        String text = "";

        // load up distance from floor separating the pairs of waypoints
        stepHeight2 = properties.getFloatProperty(localeCompilerNamespace, waypointStepHeightKey);

        // set initial compiling state; without an entity store the compile is aborted
        compileState = entityStore == null ? 3 : 5;

        // create the localeData structure and initalize the top level data
        localeData = buildLocaleData();

        // the only reason we'll enter the finite state machine directly into this
        // step is if the -ss only souls switch is present.
        if (saveOnlySouls && compileState != 3) {
            // Jumping to state 4 skips cell building, so localeData.cellList stays unset and only
            // entities and the locale soul are saved. The 3 check matters because buildLocaleData
            // runs after the initial state is chosen and may itself set 3 through onIndexChanged,
            // for example when no entry of type 1 exists.
            compileState = 4;
        }

        progress = 0;

        try {
            // One state runs per pass, and each state sets its successor or clears compiling.
            // Normal path: 5, 6, then 7 and 8 per volume back to 6, 10, 11, 12, 26, 13, 4, 14, 16.
            compiling = true;
            while (compiling) {
                switch (compileState) {
                    case 1:
                        // States 1, 2 and 3 end the loop with progress 100 and report the state;
                        // 16 ends it without an event, and the success summary is sent after the
                        // loop.
                        progress = 100;
                        fireEvent(compileState, text, progress);
                        text = "";
                        compiling = false;
                        break;

                    // used when a thread termination occurs
                    case 2:
                        progress = 100;
                        fireEvent(compileState, text, progress);
                        text = "";
                        compiling = false;
                        break;

                    // compile aborted
                    case 3:
                        progress = 100;
                        fireEvent(compileState, text, progress);
                        compiling = false;
                        break;

                    // beginning of the state - prep work done in previous case of setup
                    case 5:
                        // Both helpers are built once per compile around the same localeData, with
                        // this compiler and assemblerMode passed along.
                        cellBuilder = new CellBuilder(localeData, assembler, this, assemblerMode);
                        bspCompiler = new CellBSPCompiler(localeData, bspLoopCount, this, assemblerMode, fastCompile);

                        // retrieve the number of cells
                        volumeList = assembler.getVolumes();

                        // Fifty or more volumes end the process through System.exit(-1), in
                        // assembler mode as well, not through state 3.
                        if (volumeList.size() >= 50) {
                            DebugLog.fatal("LocaleCompiler: Cell count maximum has been reached.  Aborting.");
                            System.exit(-1);
                        }

                        // One Cell slot per volume, filled in order; cellIndex drives the 6-7-8
                        // loop.
                        cellList = new Cell[volumeList.size()];
                        cellIndex = 0;
                        compileState = 6;
                        break;

                    // entrance to the loop
                    case 6:
                        // All volumes done: move on to portal linking.
                        if (cellIndex >= volumeList.size()) {
                            compileState = 10;
                            text = "";
                            break;
                        }
                        curVolume = (Volume) volumeList.elementAt(cellIndex);
                        fireEvent(compileState, curVolume.getName4(), progress);
                        // cellID equals the cell's index in cellList, the same index that
                        // linkPortals stores in portalLink.
                        cellList[cellIndex] = new Cell();
                        cellList[cellIndex].cellID = cellIndex;
                        compileState = 7;
                        break;

                    // build the cell structure from the volume
                    case 7:
                        if (!assemblerMode) {
                            Log.logInfoTagged(logName, "  Compiling volume: " + curVolume.getName4());
                        }
                        fireEvent(compileState, curVolume.getName4(), progress);
                        // Returns the portal data that state 8 hands to the BSP compiler for this
                        // same cell.
                        portalInfo = cellBuilder.initCell(curVolume, cellList[cellIndex]);
                        // A cell that initCell refused (state 3 from onIndexChanged) aborts the compile.
                        compileState = compileState == 3 ? 3 : 8;
                        break;

                    // rebuild cell bsp tree using bsp compiler
                    case 8:
                        fireEvent(compileState, curVolume.getName4(), progress);
                        // cellIndex advances only after the BSP rebuild, so state 6 then picks the
                        // next volume or finishes.
                        bspCompiler.compileCell(cellList[cellIndex], portalInfo);
                        cellIndex++;
                        compileState = 6;
                        break;

                    case 10:
                        // cellList is attached before linking, because linkPortals reads it from
                        // localeData.
                        localeData.cellList = cellList;
                        fireEvent(compileState, "", progress);
                        linkPortals(localeData);
                        compileState = 11;
                        break;

                    // populate the portal linking table
                    case 11:
                        // Each portal gets a visibility node named after the portal and keyed by
                        // the index of the cell it links to, or -1 when linkPortals found none.
                        for (int i = 0; i < cellList.length; i++) {
                            for (int j = 0; j < cellList[i].portalCount; j++) {
                                cellList[i].pVisNodeList[j] = new Node2(cellList[i].portalName[j], 1);
                                cellList[i].pVisNodeList[j].setKey(cellList[i].portalLink[j]);
                            }
                        }
                        CellVisibility cv = new CellVisibility();
                        // Missing visibility text only logs a warning; hasData then decides
                        // whether any cell block is read.
                        if (!cv.setSource(assembler.getCellVisText())) {
                            Log.logWarningTagged(logName, "LocaleCompiler: Locale has no cell visibility info");
                        }
                        if (cv.hasData()) {
                            for (int j = 0; j < cellList.length; j++) {
                                if (!assemblerMode) {
                                    Log.logInfoTagged(logName, "LocaleCompiler:  doing portal visibility for: " + cellList[j].name);
                                } else {
                                    fireEvent(compileState, cellList[j].name, progress);
                                }
                                cv.readCellBlock(cellList, j);
                            }
                        }
                        compileState = 12;
                        break;

                    case 12:
                        fireEvent(compileState, "", progress);
                        // An oversized texture aborts: exit status -5 in command-line mode, or
                        // state 3 in assembler mode, which the next line keeps.
                        if (!validateTextures(localeData)) {
                            Log.logWarningTagged(logName, "Aborting compile.  Invalid textures found.");
                            onIndexChanged(-5);
                        }
                        compileState = compileState == 3 ? 3 : 26;
                        break;

                    case 26:
                        // if preserving existing waypoint data, then waypoint data will already be in localeData.
                        // If not, then waypoints and sectors must be linked.
                        if (resetAIData) {
                            // Waypoints are linked before sectors; both read the assembler's
                            // waypoint list and only replace localeData's lists when that list is
                            // not empty.
                            compileWaypoints(localeData);
                            compileSectors(localeData);
                        }
                        compileState = 13;
                        break;

                    case 13:
                        fireEvent(compileState, "", progress);
                        // State 13 only reports the locale save; the souls themselves are written
                        // in state 4.
                        compileState = 4;
                        break;

                    case 4:
                        fireEvent(compileState, "", progress);
                        // Three outcomes: without -noent, entities and the locale soul are saved
                        // and the resource listing follows; with -noent and -ss together, they are
                        // saved and the machine stops at 16; with -noent alone, only the locale
                        // soul is saved.
                        if (!disableSouls) {
                            entityCount = saveEntities(localeData);
                            saveLocaleSoul(localeData);
                            compileState = 14;
                        } else {
                            if (saveOnlySouls) {
                                entityCount = saveEntities(localeData);
                                saveLocaleSoul(localeData);
                                text = "Successfully saved " + entityCount + " entitys.  Since the '-ss' option \n";
                                text += "was used, LocaleCompiler is exiting.\n";
                                Log.logInfoTagged(logName, text);
                                text = "";
                                compileState = 16;
                            } else {
                                saveLocaleSoul(localeData);
                                compileState = 14;
                                Log.logInfoTagged(logName, "Saving of entity souls has been disabled");
                            }
                        }
                        break;

                    case 14:
                        if (doResourceListing) {
                            fireEvent(compileState, "", progress);
                            // The listing writes every cell, then each regular and alpha texture
                            // as texture/<name> tagged with its cell and alpha flag, then every
                            // entity, and finally writeMemory.
                            ResourceExporter exporter = new ResourceExporter(resListerFile);
                            String folderName = "texture";

                            for (int i = 0; i < localeData.cellList.length; i++)
                                exporter.writeCell(localeData.cellList[i]);

                            for (int i = 0; i < localeData.cellList.length; i++) {
                                Cell c = localeData.cellList[i];
                                if (c.textureList != null) {
                                    for (int j = 0; j < c.textureList.length; j++) {
                                        exporter.writeTexture(folderName + File.separator + c.textureList[j], false, c.name);
                                    }
                                }
                                if (c.alphaTextureList != null)
                                    for (int j = 0; j < c.alphaTextureList.length; j++)
                                        exporter.writeTexture(folderName + File.separator + c.alphaTextureList[j], true, c.name);
                            }

                            Vector entities = assembler.getEntities();

                            for (int i = 0; i < entities.size(); i++) {
                                EntityObject eo = ((EntityObject) entities.elementAt(i));
                                Entity mind = eo.getEntity();
                                exporter.writeEntity(mind);
                            }
                            exporter.writeMemory();
                        }
                        compileState = 16;
                        break;

                    case 16:
                        // update UI
                        progress = 100;
                        text = "";
                        compiling = false;
                        break;

                    // Unknown state numbers such as 9 or 15 become the abort state, so the loop
                    // still ends on the next pass.
                    default:
                        // if we get invalid state type - ABORT.
                        Log.logWarningTagged(logName, "Unexpected compile state: " + compileState + ". Stopping compilation.");
                        compileState = 3;
                        break;
                }
            }
        }
        // catch and re-throw the Thread.stop() exception
        catch (ThreadDeath e) {
            // Thread.stop raises ThreadDeath inside the loop; listeners are told with state 2 and
            // the error is rethrown so the thread still terminates.
            compileState = 2;
            fireEvent(compileState, text, progress);
            Log.logWarningTagged(logName, "We caught a thread death - User cancelled the compilation.");
            throw e;
        }

        // if we successfully completed the compile then print out some stats
        if (compileState == 16) {
            // Only state 16 counts as success; states 1, 2 and 3 return false.
            String compilerResult = "";
            if (!saveOnlySouls) {
                compilerResult = "Successfully completed compilation of locale: ";
                compilerResult += "\n    worldName       = " + localeData.worldName;
                compilerResult += "\n    metaWorldName   = " + localeData.getMetaWorldName();
                compilerResult += "\n    locale ID       = " + localeData.localeID;
                compilerResult += "\n    cell count      = " + localeData.cellList.length;
                compilerResult += "\n    entity count    = " + entityCount;
                compilerResult += "\n    entry count     = " + localeData.entryList.size();
                compilerResult += "\n    light count     = " + localeData.lightCount;

                int regTriCount = 0;
                int alphaTriCount = 0;
                Hashtable ht = new Hashtable();

                // Sums regular and alpha triangles across cells; every cell's textureList must be
                // non-null here.
                for (int i = 0; i < localeData.cellList.length; i++) {
                    Cell cell = localeData.cellList[i];
                    regTriCount += cell.numRegFaces;
                    alphaTriCount += cell.numAlphaFaces;

                    for (int j = 0; j < cell.textureList.length; j++) {
                        // The Hashtable keeps distinct texture names as keys: cells listing {a, b}
                        // and {b, c} give a texture count of 3.
                        ht.put(cell.textureList[j], this);
                    }
                }

                compilerResult += "\n    geom tri count  = " + regTriCount;
                compilerResult += "\n    alpha tri count = " + alphaTriCount;
                compilerResult += "\n    texture count   = " + ht.size();

                // print out waypoint counts for information purposes
                List waypoints = localeData.getWaypointList();
                int waypointCount = 0;
                // Waypoint and sector lists may be null after resetAIData, so both counts fall
                // back to zero.
                if (waypoints != null) {
                    waypointCount = waypoints.size();
                }
                compilerResult += "\n    waypoints       = " + waypointCount;

                // print out sector counts for informational purposes
                List sectors = localeData.getSectorList();
                int sectorCount = 0;
                if (sectors != null) {
                    sectorCount = sectors.size();
                }
                compilerResult += "\n    sectors         = " + sectorCount;
            } else {
                compilerResult += "Entity souls saved.";
            }
            // if it's compilerMode then send text to console else update UI
            if (!assemblerMode) {
                // Command-line runs print the summary; the editor receives it as a state 16 event
                // at 100 percent.
                DebugLog.printLine(compilerResult);
            } else {
                fireEvent(16, compilerResult, 100);
            }
            return true;
        } else {
            if (!assemblerMode) {
                DebugLog.printLine("LocaleCompiler().compile(): finished - compile not completed.");
            }
            Log.logInfoTagged(logName, "LocaleCompiler().compile(): finished - compile not completed.");
            return false;
        }
    }

    /**
     * Creates the top-level locale record from the assembler: name, id, chat channel fields,
     * entries, AI data, lights and bounds. Cells are attached later, in state 10.
     */
    private LocaleData buildLocaleData() {
        LocaleData localeData = new LocaleData();

        // grab the locale info from the assembler
        LocaleInfo localeInfo = assembler.getLocale();

        // initalize the worldName
        localeData.worldName = localeInfo.localeName;
        // Name precedence: a non-empty worldName option, then the assembler's localeName, then
        // "NotSet"; with no -wn and an empty localeName the locale is named NotSet.
        if (worldName != null && worldName.length() != 0) {
            localeData.worldName = worldName;
        }
        if (localeData.worldName == null || localeData.worldName.length() == 0) {
            localeData.worldName = "NotSet";
        }

        localeData.localeID = localeInfo.localeId;
        // A nonzero localeID option, such as -locID 12, replaces the assembler's id; 0 keeps it.
        if (localeID != 0) {
            localeData.localeID = localeID;
        }
        localeData.setMetaWorldName(localeInfo.getMetaWorldName());
        // Build time in milliseconds; compileWaypoints and compileSectors refresh it when they
        // store new lists.
        localeData.createDate = System.currentTimeMillis();

        // store IRC info
        localeData.channelName = localeInfo.channelName;
        localeData.channelTopic = localeInfo.channelTopic;
        localeData.banMask = localeInfo.banMask;
        localeData.maxIRCUsers = localeInfo.maxIrcUsers;
        localeData.isPrivateChannel = localeInfo.privateChannel;
        localeData.isSecretChannel = localeInfo.secretChannel;
        localeData.isInviteOnlyChannel = localeInfo.inviteOnlyChannel;
        localeData.isQuietChannel = localeInfo.quietChannel;

        // copy the incoming entry list to the localeData structure
        Vector worldEntriesFromCompiler = assembler.getEntryInfos();

        // check for no start entry positions
        if (!hasEntryPositions(worldEntriesFromCompiler)) {
            Log.logWarningTagged(logName, "There are NO start entry positions defined in the lc2 file.  Aborting!");
            // Only an entry of type 1 counts as a start position. Command-line runs exit with -20;
            // in assembler mode the entries are still copied and compile later sees state 3.
            onIndexChanged(-20);
        }

        // Each EntryInfo becomes a WorldEntryInfo in the same order, carrying name, position,
        // rotation, cell name and entry type.
        localeData.entryList = new Vector(worldEntriesFromCompiler.size());

        for (int i = 0; i < worldEntriesFromCompiler.size(); i++) {
            EntryInfo exinfo = ((EntryInfo) worldEntriesFromCompiler.elementAt(i));
            WorldEntryInfo inEntry = new WorldEntryInfo(
                    exinfo.getName4(),
                    exinfo.position,
                    exinfo.rotation,
                    exinfo.getCellName(),
                    exinfo.getEntryType()
            );
            localeData.entryList.addElement(inEntry);
            Log.logInfoTagged(logName, "Adding World Entry: " + inEntry.toString());
        }

        // Restore or delete existing AI Data... by default, we'll delete and build new
        if (resetAIData) {
            // Resetting happens here, before any cell exists; restoreAIData instead keeps the
            // waypoints of the previously compiled locale.
            Log.logInfoTagged(logName, "Deleting AI data...");
            localeData.resetAIData();
        } else {
            restoreAIData(localeData);
        }

        // extract the lights
        copyLights(localeData);

        // get the bounding box dimensions
        int[] bbox = computeBounds();

        // extents from the maximum and minimum of each axis
        localeData.width = bbox[0] - bbox[1];
        // bbox alternates maximum and minimum per axis, so each extent is max minus min; x bounds
        // of 15 and -25 give a width of 40.
        localeData.height = bbox[2] - bbox[3];
        localeData.depth = bbox[4] - bbox[5];

        // calculate the center point
        localeData.centerPoint = new int[3];
        // Centres use integer division: min -25 plus 40/2 gives an x centre of -5, and an odd
        // extent such as 41 drops the half.
        localeData.centerPoint[0] = bbox[1] + localeData.width / 2;
        localeData.centerPoint[1] = bbox[3] + localeData.height / 2;
        localeData.centerPoint[2] = bbox[5] + localeData.depth / 2;

        // show bounding box info
        Log.logInfoTagged(logName, "Locale bounding Info: width=" + localeData.width);
        Log.logInfoTagged(logName, "  height=" + localeData.height);
        Log.logInfoTagged(logName, "  depth=" + localeData.depth);
        Log.logInfoTagged(logName, "  center: ( " + localeData.centerPoint[0] + ", " +
                localeData.centerPoint[1] + ", " +
                localeData.centerPoint[2] + " )\n");

        Log.logInfoTagged(logName, "World's localeID is: " + localeData.localeID);
        Log.logInfoTagged(logName, "World's name is: " + localeData.worldName);

        return localeData;
    }

    /*
     *      linkPortals                     Locate cross corresponding portals
     *
     *      A portal is linked to the first portal of another cell that has
     *      the same centre.
     *
     */
    private void linkPortals(LocaleData localeData) {
        // Each portal of each cell is matched against portals of all other cells; portalLink[j]
        // receives the index of the matching cell, not of its portal, or -1.
        Cell[] cellList = localeData.cellList;

        for (int i = 0; i < cellList.length; i++) {
            for (int j = 0; j < cellList[i].portalCount; j++) {
                int result = findMatchingPortal(cellList[i].portalCenter[j],
                        cellList[i].portalPlane[j], cellList, i, j);

                // An unmatched portal is logged and linked to -1 rather than aborting the compile.
                if (result == -1)
                    Log.logWarningTagged(logName, "LocaleCompiler: no matching portal for cell: " + cellList[i].name + "  portal: " + j);

                /* If a cross-corresponding portal was completely identical
                 * to this one, it was detected and inverted in findMatchingPortal().
                 */
                cellList[i].portalLink[j] = result;
            }
        }
    }

    // portal centres and planes are compared
    private final int findMatchingPortal(float[] portCenter, float[] portPlane,
                                         Cell[] cellList, int i, int j) {
        // Scans cells in index order, skipping cell i, and returns the first cell with a portal
        // whose centre equals this one exactly in all three floats; the plane only decides whether
        // the facing changes. Centres differing by any rounding never match.
        for (int k = 0; k < cellList.length; k++) {
            if (k != i) {
                for (int l = 0; l < cellList[k].portalCount; l++) {
                    if (cellList[k].portalCenter[l][0] == portCenter[0] &&
                            cellList[k].portalCenter[l][1] == portCenter[1] &&
                            cellList[k].portalCenter[l][2] == portCenter[2]) {
                        // Equal planes mean both portals face the same way, and then cell i's
                        // portal j may be inverted; different planes return k with nothing
                        // changed.
                        if (cellList[k].portalPlane[l][0] == portPlane[0] &&
                                cellList[k].portalPlane[l][1] == portPlane[1] &&
                                cellList[k].portalPlane[l][2] == portPlane[2] &&
                                cellList[k].portalPlane[l][3] == portPlane[3]) {
                            // Above debug level 3 every identical pair is inverted; otherwise only
                            // when the other cell is named library, office3, pipehall1 or vent4,
                            // and all others are just noted in the debug log.
                            if (assembler.getDebugLevel() > 3) {
                                DebugLog.debugPrint("LocaleCompiler.linkPortal: inverting identical portal in cell - " + cellList[i].name + ": " + j + " [" + cellList[k].name + "]");
                                invertPortal(cellList[i], j);
                            } else {
                                // a few named cells get the facing of the portal inverted
                                if (cellList[k].name.equals("library") || cellList[k].name.equals("office3"))
                                {
                                    /* invert the portal
                                     */
                                    DebugLog.debugPrint("LocaleCompiler.linkPortal (HACK): Inverting a facing of portal between cells - " + "[" + cellList[i].name + "]" + " [" + cellList[k].name + "]");
                                    invertPortal(cellList[i], j);
                                } else if (cellList[k].name.equals("pipehall1") || cellList[k].name.equals("vent4"))
                                {
                                    /* invert the portal
                                     */
                                    DebugLog.debugPrint("LocaleCompiler.linkPortal (HACK): Inverting a facing of portal between cells - " + "[" + cellList[i].name + "]" + " [" + cellList[k].name + "]");
                                    invertPortal(cellList[i], j);
                                } else {
                                    DebugLog.debugPrint("Note: LocaleCompiler.linkPortal: portal:" + j + " normals have duplicate facing between cells - " +
                                            "[" + cellList[i].name + "] " + "[" + cellList[k].name + "]");
                                }
                            }
                        }
                        // Returns the cell index as soon as the centre matches, whether or not
                        // anything was inverted.
                        return k;
                    }
                }
            }
        }
        return -1;
    }

    /*
     *      invertPortal                   Invert a portal
     *
     *      Flips the portal plane and swaps the corners of its two triangles.
     *
     */
    private void invertPortal(Cell cell, int portNum) {

        // Portal triangles follow the regular faces in cell.vertex, nine floats per triangle and
        // two triangles per portal, so portal p starts at numRegFaces*9 + p*18; with 10 regular
        // faces, portal 2 starts at 126 and its second triangle at 135.
        int tmpCorner[] = new int[3];
        int k = cell.numRegFaces * 9;

        // Negating the normal reverses the plane's facing.
        cell.portalPlane[portNum][0] *= -1.0f;
        cell.portalPlane[portNum][1] *= -1.0f;
        cell.portalPlane[portNum][2] *= -1.0f;

        // adjust the D value in the plane equation
        float precalc = cell.portalPlane[portNum][0] * cell.vertex[k + portNum * 9 * 2] +
                cell.portalPlane[portNum][1] * cell.vertex[k + portNum * 9 * 2 + 1] +
                cell.portalPlane[portNum][2] * cell.vertex[k + portNum * 9 * 2 + 2];

        // D is recomputed from the first corner of the first portal triangle, read before the
        // corners are swapped, so D = -(n · v) with a point still on the plane.
        cell.portalPlane[portNum][3] = -precalc;

        // swap the corners around
        tmpCorner[0] = k + portNum * 9 * 2;
        float[] tempArr = new float[3];
        // Swapping the first two corners of a triangle reverses its winding to match the flipped
        // normal; the second triangle, nine floats on, gets the same swap.
        tempArr[0] = cell.vertex[tmpCorner[0]];
        tempArr[1] = cell.vertex[tmpCorner[0] + 1];
        tempArr[2] = cell.vertex[tmpCorner[0] + 2];

        cell.vertex[tmpCorner[0]] = cell.vertex[tmpCorner[0] + 3];
        cell.vertex[tmpCorner[0] + 1] = cell.vertex[tmpCorner[0] + 4];
        cell.vertex[tmpCorner[0] + 2] = cell.vertex[tmpCorner[0] + 5];

        cell.vertex[tmpCorner[0] + 3] = tempArr[0];
        cell.vertex[tmpCorner[0] + 4] = tempArr[1];
        cell.vertex[tmpCorner[0] + 5] = tempArr[2];

        tmpCorner[0] = k + portNum * 9 * 2 + 9;
        tempArr[0] = cell.vertex[tmpCorner[0]];
        tempArr[1] = cell.vertex[tmpCorner[0] + 1];
        tempArr[2] = cell.vertex[tmpCorner[0] + 2];
        cell.vertex[tmpCorner[0]] = cell.vertex[tmpCorner[0] + 3];
        cell.vertex[tmpCorner[0] + 1] = cell.vertex[tmpCorner[0] + 4];
        cell.vertex[tmpCorner[0] + 2] = cell.vertex[tmpCorner[0] + 5];

        cell.vertex[tmpCorner[0] + 3] = tempArr[0];
        cell.vertex[tmpCorner[0] + 4] = tempArr[1];
        cell.vertex[tmpCorner[0] + 5] = tempArr[2];

        // update BSP normals
        short portalID = (short) portNum;
        // The opaque BSP is updated using the portal number as the triangle id.
        cell.opaqueQBT.invertTri(portalID);
    }

    // Extract the lights from the assembler and put them into parallel arrays.
    private void copyLights(LocaleData localeData) {
        // Each light becomes one index across nine parallel arrays in localeData, all of length
        // lightCount.
        Vector lights = assembler.getLights();
        int lightCount = lights.size();
        // store the light count
        localeData.lightCount = (short) lightCount;

        // if there are no lights in this locale then return
        if (lightCount == 0) {
            // With no lights the arrays stay unset, so readers must check lightCount first.
            return;
        }

        // initalize the array structure
        localeData.lightType = new byte[lightCount];
        localeData.lightPosition = new int[lightCount][3];
        localeData.lightIntensity = new float[lightCount];
        localeData.lightColour = new short[lightCount][3];
        localeData.lightNear = new short[lightCount];
        localeData.lightFar = new short[lightCount];
        localeData.lightShadows = new byte[lightCount];
        localeData.lightName = new String[lightCount];
        localeData.lightExcludedCells = new String[lightCount][];

        // copy the values into the arrays.
        LightObject li;
        for (int i = 0; i < lightCount; i++) {
            li = (LightObject) (lights.elementAt(i));
            localeData.lightType[i] = li.type;          //parallel array 1
            // Positions are rounded with Math.rint, which rounds halves to even: 2.5 gives 2 and
            // 3.5 gives 4.
            localeData.lightPosition[i][0] = (int) Math.rint(li.position[0]);//parallel array 2
            localeData.lightPosition[i][1] = (int) Math.rint(li.position[1]);
            localeData.lightPosition[i][2] = (int) Math.rint(li.position[2]);
            localeData.lightIntensity[i] = (float) li.intensity;  //parallel array 3
            // Colour channels are scaled from 0-1 to 0-255 with Math.round: 0.5 gives 127.5,
            // stored as 128.
            localeData.lightColour[i][0] = (short) ((int) Math.round(255.0 * li.colour[0]));      //parallel array 4
            localeData.lightColour[i][1] = (short) ((int) Math.round(255.0 * li.colour[1]));
            localeData.lightColour[i][2] = (short) ((int) Math.round(255.0 * li.colour[2]));
            // near and far are narrowed to short by a plain cast.
            localeData.lightNear[i] = (short) li.near;  //parallel array 5
            localeData.lightFar[i] = (short) li.far;          //parallel array 6
            localeData.lightShadows[i] = li.shadows;  //parallel array 7
            localeData.lightName[i] = li.name;  //parallel array 8
            // Excluded cell names are copied in order into a fresh array per light.
            localeData.lightExcludedCells[i] = new String[li.excludedCells.size()]; //parallel array 9
            for (int k = 0; k < li.excludedCells.size(); k++) {
                localeData.lightExcludedCells[i][k] = (String) li.excludedCells.elementAt(k);
            }
        }
    }

    /**
     * Copies only the waypoint list from the locale last compiled under the same id; any load
     * failure, or a negative id, resets AI data instead. Sectors are not carried over here.
     */
    private void restoreAIData(LocaleData localeData) {
        if (localeData.localeID >= 0) {
            Log.logInfoTagged(logName, "Restoring AI data...");

            LocaleCellIO lic = new LocaleCellIO();
            LocaleData oldData = null;

            try {
                // open previous version, and save waypoints to new version...
                oldData = lic.loadLocale(localeData.localeID, true);

                // transfer waypoint list
                localeData.setWaypointList(oldData.getWaypointList());
            } catch (Exception e) {
                // reset AI data... nothing to transfer
                localeData.resetAIData();
                Log.logInfoTagged(logName, "Unable to load previously compiled locale.  AI data not restored.");
            }
        } else {
            localeData.resetAIData();
            Log.logInfoTagged(logName, "Can't restore AI data!  Invalid locale ID specified.");
        }
    }

    /**
     * Writes a LocaleMind for this locale through the entity store, using its entity id for both
     * id arguments. Outside -ss mode the full localeData, cells included, is attached to it.
     */
    private void saveLocaleSoul(LocaleData localeData) {
        LocaleMind ls = new LocaleMind(localeData.localeID);
        ls.initPropertyInfo();
        ls.createProperties();
        ls.setEntityName(localeData.worldName);
        // in saveOnlySouls mode the locale data is not attached
        if (!saveOnlySouls)
            ls.setLocaleData(localeData);
        int entityId = ls.getEntityID();
        entityStore.saveEntityRecord(ls, entityId, entityId);
        DebugLog.debugPrint("LocaleCompiler[saveLocale]: locale's soul written");
    }

    /**
     * Saves each non-null entity of the assembler and returns how many were saved; null entities
     * are logged and neither saved nor counted.
     */
    private int saveEntities(LocaleData localeData) {
        int entityLocationID = 0;
        Vector globalEntities = assembler.getEntities();

        Log.logInfoTagged(logName, "There are " + globalEntities.size() + " entity(s)");

        // Every record uses the locale id as its location; the parent is the locale for
        // stand-alone entities and the entity's own parent id otherwise. With locale id 12, an
        // entity with parent 0 is saved as (12, 12) and one with parent 40 as (12, 40).
        int parentLocationID = localeData.localeID;
        entityLocationID = parentLocationID;
        int savedCount = 0;

        for (int i = 0; i < globalEntities.size(); i++) {
            EntityObject entityObj = (EntityObject) globalEntities.elementAt(i);
            Entity entity = entityObj.getEntity();

            // check that the entity was found
            if (entity == null) {
                Log.logWarningTagged(logName, "Unable to find entity: " + entityObj.getName4());
                continue;
            }

            Log.logInfoTagged(logName, "Saving Entity: " + entity.getEntityName());
            // Each save is reported as a state 4 event carrying the entity name.
            fireEvent(4, entity.getEntityName(), 0);
            // entities were already initialized when the waypoints were linked
            if (!linking) {
                try {
                    // Exceptions from coreInitialize are ignored, so the entity is saved even when
                    // its initialization fails.
                    entity.coreInitialize(null);
                } catch (Exception e) {
                    // do nothing
                }

                //set up collision BSP if entity is a static geometry type
                if (entity.getCollisionType() == 4) {
                    // Collision type 4 entities get their skin loaded and collision built before
                    // saving.
                    Log.logInfoTagged(logName, "Creating BSP for Entity: " + entity.getEntityName());
                    initializeEntityCollision(entity);
                }
            }

            if (entity.getParentEID() == 0) {
                // stand alone entity, saved under the locale
                entityStore.saveEntityRecord(entity, entityLocationID, parentLocationID);
            } else {
                // contained entity, saved under its parent
                entityStore.saveEntityRecord(entity, entityLocationID, entity.getParentEID());
            }
            savedCount++;
        }
        return savedCount;
    }

    /*
     *  initializeEntityCollision():  Load the entity's skin and set up its collision.
     *
     */
    private void initializeEntityCollision(Entity mind) {

        // Entities without a skin are left as they are.
        Skin skin = mind.getSkin();
        if (skin != null) {
            Log.logInfoTagged(logName, "Loading skin: " + skin.getID());
            // onIndexChanged(-10) exits in command-line mode; in assembler mode it sets state 3
            // and _initializeCollision still runs.
            if (SkinLoader.loadSkin(skin) == null) {
                Log.logWarningTagged(logName, mind.getEntityName() + " has no SkinCore! Exiting..");
                onIndexChanged(-10);
            }
            mind._initializeCollision();
        }
    }

    /**
     * validateTextures -> checks that no texture exceeds the maximum size
     *
     * @param localeData the locale whose cell textures are checked
     */
    private boolean validateTextures(LocaleData localeData) {
        // Checks each regular texture of each cell under media/texture/ against maxTextureSize
        // (512) in both dimensions; alpha textures are not checked.
        Utility util = new Utility();
        String textureBasePath = MediaLocation.getMediaDir() + File.separator + "texture" + File.separator;
        int[] sizes = new int[2];
        Vector offensiveList = new Vector();

        for (int i = 0; i < localeData.cellList.length; i++) {
            Cell c = localeData.cellList[i];
            for (int j = 0; j < c.textureList.length; j++) {
                // getImageSize writes width and height into sizes, one array reused for every
                // texture.
                util.getImageSize(textureBasePath + c.textureList[j], sizes);
                if (sizes[0] > maxTextureSize) {
                    offensiveList.add(c.textureList[j]);
                    // continue keeps a texture that is too wide from being listed again when it is
                    // also too tall; a name used in two cells is still listed once per cell.
                    continue;
                }
                if (sizes[1] > maxTextureSize) {
                    offensiveList.add(c.textureList[j]);
                    continue;
                }
            }
        }

        // All offenders are logged before false is returned, so one run reports every oversized
        // texture; a 1024x256 image fails on width.
        if (offensiveList.size() != 0) {
            for (int i = 0; i < offensiveList.size(); i++)
                Log.logWarningTagged(logName, "INVALID TEXTURE SIZE FOR " + offensiveList.elementAt(i));
            return false;
        }
        return true;
    }

    /**
     * Replaces localeData's waypoint list with the linked list when the assembler has waypoints,
     * and always returns true; with none, the list left by buildLocaleData stays.
     */
    private boolean compileWaypoints(LocaleData localeData) {

        Vector waypoints = assembler.getWaypoints();

        // if there are no waypoints, then just return
        if (waypoints.size() > 0) {

            List wpList = linkWaypoints(waypoints);
            localeData.setWaypointList(wpList);

            // update locale's timestamp
            localeData.createDate = System.currentTimeMillis();

        }

        return true;

    }

    /**
     * First every entity is initialized and added to the cell named by its first alias; then cells
     * get vertex lists and shaders so CollisionDetector can trace through them. Every pair of
     * usable waypoints is then tested with ray casts between points raised by stepHeight2. The
     * returned list excludes waypoints with any flag of mask 2176, and keeps only links that point
     * both ways.
     */
    private List linkWaypoints(List waypointList) {

        Collision col = new Collision();
        float[] posA = new float[3];
        float[] posB = new float[3];
        float[] tempPos = new float[3];
        float[] tempPos2 = new float[3];
        Vector3 vA = new Vector3();
        Vector3 vB = new Vector3();
        // Starts at 5 and grows to the largest cylinder radius among entities of type 4; it sets
        // how far the side rays are offset.
        float npcRadius = 5.0f;

        // connect entities to the cells that they are in
        Vector globalEntities = assembler.getEntities();
        for (int i = 0; i < globalEntities.size(); i++) {

            // entities are initialized here, so saveEntities skips it later
            linking = true;

            EntityObject entityObj = (EntityObject) globalEntities.elementAt(i);
            Entity entity = entityObj.getEntity();
            if (entity == null) {
                continue;
            }

            if (entity.isType(4)) {
                Skin skin = entity.getSkin();
                if (skin != null)
                    if (skin.getCylRadius() > npcRadius)
                        npcRadius = skin.getCylRadius();
            }
            try {
                entity.coreInitialize(null);
            } catch (Exception e) {
                // do nothing
            }

            //set up collision BSP if entity is a static geometry type
            if (entity.getCollisionType() == 4) {
                Log.logInfoTagged(logName, "Creating BSP for Entity: " + entity.getEntityName());
                initializeEntityCollision(entity);
            }

            // Determine which cell they're in, using the editor's notion of containment
            String actual[] = entityObj.getAliases();
            // The first alias is compared with cell names; -10 means no cell has that name, and
            // the entity is only reported in the debug log.
            int cellIndex = -10;
            for (int j = 0; j < localeData.cellList.length; j++) {
                if (actual[0].equals(localeData.cellList[j].name)) {
                    cellIndex = j;
                    break;
                }
            }
            // add entity to the cell that it's in
            if (cellIndex != -10)
                localeData.cellList[cellIndex].addEntity(entity);
            else {
                DebugLog.debugPrint("linkWaypoints: skipping entity " + entity.getEntityName() + " since no cellID found (-10)");
            }
        }

        Log.logInfoTagged(logName, "linkWaypoints: (largest) npcRadius: " + npcRadius + " - will be using step height: " + stepHeight2);

        ShaderManager sm = new ShaderManager();
        // Shaders are loaded with the world name as both arguments before each cell builds its
        // shader list.
        sm.loadShaders(localeData.worldName, localeData.worldName);

        for (int i = 0; i < localeData.cellList.length; i++) {
            // assign the vertex list to be used for line tests
            if (localeData.cellList[i].opaqueQBT != null)
                localeData.cellList[i].opaqueQBT.setVertexList(localeData.cellList[i].vertex);
            // Vertex lists are attached so the BSP trees can run line tests; cells lacking a tree
            // skip that step.
            if (localeData.cellList[i].alphaBSPRoot != null)
                localeData.cellList[i].alphaBSPRoot.setVertexList(localeData.cellList[i].alphaVertex);

            localeData.cellList[i].buildShaderList(sm);
        }

        CollisionDetector colDetector = new CollisionDetector();
        // The detector is given the whole locale, including the entities just added to cells.
        colDetector.setLocale(localeData);

        List wp2 = new ArrayList();
        for (int i = 0; i < waypointList.size(); i++) {
            Waypoint ww = (Waypoint) waypointList.get(i);
            // don't link up waypoints with these type flags
            if (!ww.hasTypeFlag(2176L)) {
                // Waypoints with any flag in mask 2176 are dropped from the result, not just from
                // linking; the indices below refer to this filtered list.
                wp2.add(ww);
            }
        }

        for (int i = 0; i < wp2.size(); i++) {
            // show status info...
            if (i % 25 == 0) {
                DebugLog.debugPrint("linkWaypoints: compiled " + i + " waypoint(s). (" + wp2.size() + " total)");
            }

            Waypoint wA = (Waypoint) wp2.get(i);

            // Waypoints with flag 1 stay in the list but get no links of their own and are never
            // chosen as targets.
            if (!wA.hasTypeFlag(1L)) {

                for (int j = 0; j < wp2.size(); j++) {

                    if (i == j) {
                        // same waypoint, so cannot have a link to itself!
                        continue;
                    }

                    Waypoint wB = (Waypoint) wp2.get(j);

                    if (!wB.hasTypeFlag(1L)) {

                        wA.getPosition(posA);
                        wB.getPosition(posB);

                        // Raise waypoints above the floor
                        posA[1] += stepHeight2;
                        posB[1] += stepHeight2;

                        // line tests along the centre and then offset by the NPC radius on either side
                        vB.setBetween(posA[2], 0f, posB[0], posB[2], 0f, posA[0]);
                        // vB is built from the x and z of both points with y zero and then
                        // normalized; it is the direction used for the sideways offsets below.
                        vB.normalize();

                        // Three tests run in turn: the centre line, the line offset by npcRadius
                        // to one side, then to the other side. wB is added as a link of wA, with
                        // its index in the filtered list, only when canLinkWaypoint returns false
                        // for all three; a true result at any stage ends the checks for this pair.
                        if (!canLinkWaypoint(colDetector, col, wA.getCellID(), posA, posB)) {

                            // offset by the NPC radius to one side
                            vA.copyTo(vB);
                            vA.scale(npcRadius);

                            // posA is read again because canLinkWaypoint may have overwritten it
                            // with an intersection point.
                            wA.getPosition(posA);
                            posA[1] += stepHeight2;
                            vA.add2(posA);

                            vA.toFloats(tempPos);

                            // add2 moved vA onto a position, so the offset is copied from vB and
                            // scaled again before it is applied to the second endpoint.
                            vA.copyTo(vB);
                            vA.scale(npcRadius);

                            wB.getPosition(posB);
                            posB[1] += stepHeight2;
                            vA.add2(posB);

                            vA.toFloats(tempPos2);

                            if (!canLinkWaypoint(colDetector, col, wA.getCellID(), tempPos, tempPos2)) {

                                // offset by the NPC radius to the other side
                                vA.copyTo(vB);
                                // The negative radius places both endpoints on the opposite side.
                                vA.scale(-npcRadius);
                                wA.getPosition(posA);
                                posA[1] += stepHeight2;

                                vA.add2(posA);
                                vA.toFloats(tempPos);

                                vA.copyTo(vB);
                                vA.scale(-npcRadius);
                                wB.getPosition(posB);
                                posB[1] += stepHeight2;
                                vA.add2(posB);

                                vA.toFloats(tempPos2);
                                if (!canLinkWaypoint(colDetector, col, wA.getCellID(), tempPos, tempPos2)) {
                                    wA.addLink(wB, j);
                                }
                            }
                        }
                    }
                }

                // A waypoint that gained no links is logged with its index and rounded position.
                if (wA.getLinkCount() == 0) {
                    wA.getPosition(posA);
                    Log.logInfoTagged(logName, "linkWaypoints: Waypoint " + i + " [" + Math.round(posA[0]) + ", " + Math.round(posA[1]) + ", " + Math.round(posA[2]) + "] has " + wA.getLinkCount() + " link(s)");
                }

            }
        }

        // make sure that all connections are mutual
        for (int i = 0; i < wp2.size(); i++) {

            Waypoint wA = (Waypoint) wp2.get(i);
            boolean found = false;
            int j = 0;

            // Every link of wA must be returned by its target; a one-way link is removed and the
            // scan restarts at 0 because removal shifts link indices. If A links to B and C but
            // only C links back, A keeps only C.
            while (j < wA.getLinkCount()) {

                Waypoint wB = wA.getLink(j++);
                found = false;
                for (int k = 0; k < wB.getLinkCount(); k++) {
                    if (wB.getLink(k) == wA) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    Log.logInfoTagged(logName, "removed invalid link");
                    wA.removeLink(wB);
                    j = 0;
                }
            }
        }

        // Returns the filtered list, which compileWaypoints stores as the locale's waypoint list.
        return wp2;
    }

    /**
     * Builds sectors from the assembler's full waypoint list, including waypoints left out of the
     * linked list, and stores them when there are any; always returns true.
     */
    private boolean compileSectors(LocaleData localeData) {

        DebugLog.debugPrint("compiling sectors...");
        Vector waypoints = assembler.getWaypoints();

        // if there are no waypoints, then just return
        if (waypoints.size() > 0) {

            List sectorList = linkSectors(waypoints);
            localeData.setSectorList(sectorList);

            // update locale's timestamp
            localeData.createDate = System.currentTimeMillis();

        }

        return true;

    }

    private List linkSectors(List waypointList) {

        List sectors = new ArrayList();

        // QuadSectors fills the supplied list in place.
        QuadSectors.buildSectors(waypointList, sectors);
        Log.logInfoTagged(logName, "LocaleCompiler().linkSectors: there are " + sectors.size() + " sectors(s).");

        return sectors;
    }

    /*
     *     Casts a ray from posA to posB, starting in the given cell and following
     *     cell changes. A hit on a static entity restarts the ray from the
     *     intersection point; any other hit ends the test. Returns false when
     *     the ray cast fails.
     */
    private boolean canLinkWaypoint(CollisionDetector colDetector, Collision col, int cellID, float[] posA, float[] posB) {

        boolean result = true;

        Entity collidingEntity = null;
        // The trace starts in waypoint A's cell and then follows the cell reported by each cast.
        int traceCellID = cellID;
        boolean processing = true;

        while (processing) {

            // A failed cast ends the loop with false; a successful cast ends it with true unless
            // the hit entity type has bit 4 or bit 0x4000000 set.
            if (colDetector.castRayInCellFlags(col, traceCellID, posA, posB, collidingEntity, 0x0)) {

                // if we've changed cells, record it - otherwise leave it be
                if (col.getCell() != -1 && col.getCell() != traceCellID) {
                    traceCellID = col.getCell();
                }

                // process the collision if we hit something, otherwise just finish processing
                if (col.isCollided()) {
                    // (type & 4) is 0 or 4 and (type & 0x4000000) is 0 or that value, so the
                    // comparisons with zero test whether each bit is clear; with both clear the
                    // test stops.
                    if ((col.getEntityType() & 4) <= 0 &&
                            (col.getEntityType() & 0x4000000) <= 0) {
                        processing = false;
                    } else {
                        // continue from the collision point
                        collidingEntity = col.getHitEntity();
                        // The ray restarts from the hit point, with the hit entity passed to the
                        // next cast; posA is overwritten, so callers refresh it before reuse.
                        col.getIntersection(posA);
                    }
                } else {
                    processing = false;
                }
            } else {
                result = false;
                processing = false;
            }
        }

        return result;
    }

    /**
     * Returns {maxX, minX, maxY, minY, maxZ, minZ} from the assembler's flat vertex array, each
     * pushed out by s = 5 units. Every value starts at 0, so the box always contains the origin.
     * The array length must be a multiple of three, since each pass reads three entries.
     */
    private int[] computeBounds() {
        Log.logInfoTagged(logName, "Determining the Locale's boundaries...");
        int s = 5;
        float[] vertices = assembler.getVertices();
        int[] result = new int[6];

        // vertices are x, y, z triples; everything starts at zero
        for (int b = 0; b < vertices.length; b++) {
            // A value at or above the current maximum sets the max and skips the minimum test;
            // otherwise a value at or below the minimum sets the min. Tracing x values 10 then
            // -20: 10 gives max 15, -20 gives min -25. The int cast truncates toward zero before
            // the 5 is applied.
            if (vertices[b] >= result[0])
                result[0] = (int) vertices[b] + s;
            else
            if (vertices[b] <= result[1])
                result[1] = (int) vertices[b] - s;

            // b is advanced inside the body for y and z; the loop's own b++ then moves to the next
            // triple.
            b++;
            if (vertices[b] >= result[2])
                result[2] = (int) vertices[b] + s;
            else
            if (vertices[b] <= result[3])
                result[3] = (int) vertices[b] - s;

            b++;
            if (vertices[b] >= result[4])
                result[4] = (int) vertices[b] + s;
            else
            if (vertices[b] <= result[5])
                result[5] = (int) vertices[b] - s;
        }

        Log.logInfoTagged(logName, "Locale boundaries are : " + "\n\t x: " + result[0] + "  -x: " + result[1]);
        Log.logInfoTagged(logName, "\t y: " + result[2] + "  -y: " + result[3]);
        Log.logInfoTagged(logName, "\t z: " + result[4] + "  -z: " + result[5]);

        return result;
    }

    // parse the command line options
    private void parseArgs(String[] progArgs) {
        // Walks the options left to right; options taking a value advance j past it, so a missing
        // value throws and reaches the constructor's catch. Later options overwrite earlier ones.
        for (int j = 0; progArgs.length > j; j++) {
            // read further options from a file
            if (progArgs[j].equals("-f")) {
                // -f reads a file whose lines are split on whitespace and parsed recursively one
                // line at a time, so a line such as "-wn town -nosql" acts as if typed on the
                // command line.
                j++;
                File file = new File(progArgs[j]);
                if (!file.exists()) {
                    Log.logWarningTagged(logName, "Error:  '-f' File not found.  Exiting...");
                    onIndexChanged(-1);
                } else {
                    CsvTextReader csv = new CsvTextReader(file, (byte) 1, "#");
                    csv.load();
                    String[] ss = csv.getLines();
                    // get all lines and feed the strings into the parseArgs interface
                    // delimited by spaces
                    for (int k = 0; k < ss.length; k++) {
                        StringTokenizer st = new StringTokenizer(ss[k]);
                        String[] progArgs2 = new String[st.countTokens()];
                        int l = 0;
                        while (st.hasMoreElements()) {
                            progArgs2[l++] = st.nextToken();
                        }
                        parseArgs(progArgs2);
                    }
                }
            } else if (progArgs[j].equals("-ss")) {
                saveOnlySouls = true;
            } else if (progArgs[j].equals("-noent"))
                disableSouls = true;
            else if (progArgs[j].equals("-nosql")) {
                disableSQL = true;
            } else if (progArgs[j].equals("-keepAI")) {
                resetAIData = false;
            } else if (progArgs[j].equals("-wsh")) {
                // The property is written as well because compile reloads stepHeight2 from it;
                // -wsh 32 puts rays 32 units above each waypoint.
                stepHeight2 = Float.parseFloat(progArgs[++j]);
                PropertiesManager.setProperty(localeCompilerNamespace, waypointStepHeightKey, progArgs[j]);
            } else if (progArgs[j].equals("-fc")) {
                fastCompile = true;
            } else if (progArgs[j].equals("-rl")) {
                // -rl needs a following file name not starting with '-'; otherwise usage is
                // printed and the process exits with 1.
                if ((j + 1) == progArgs.length) {
                    printUsage();
                    onIndexChanged(1);
                } else if (progArgs[j + 1].charAt(0) == '-') {
                    printUsage();
                    onIndexChanged(1);
                }
                resListerFile = progArgs[j + 1];
                doResourceListing = true;
                j++;
            } else if (progArgs[j].equals("-wn")) {
                j++;
                worldName = progArgs[j];
            } else if (progArgs[j].equals("-ks")) {
                keepSouls = true;
            } else if (progArgs[j].equals("-locID")) {
                j++;
                // A non-numeric id throws NumberFormatException, which the constructor's catch
                // turns into exit -1.
                localeID = Integer.parseInt(progArgs[j]);
            } else if (progArgs[j].equals("-h")) {
                printUsage();
                // Help exits with status 0 after printing.
                onIndexChanged(0);
            } else if (progArgs[j].equals("-db")) {
                j++;
                dbOverride = progArgs[j];
            } else if (progArgs[j].equals("-trisPerQuad")) {
                j++;
                maxTrisPerQuad = Integer.parseInt(progArgs[j]);
            } else if (progArgs[j].equals("-treeDepth")) {
                j++;
                maxTreeDepth = Integer.parseInt(progArgs[j]);
            } else if (progArgs[j].equals("-bspLoop")) {
                j++;
                bspLoopCount = Integer.parseInt(progArgs[j]);
            } else {
                Log.logWarningTagged(logName, "Unknown option : " + progArgs[j]);
                Log.logWarningTagged(logName, "Use: \"-h\" for help information");
                // Any unknown option exits with -1 in command-line mode.
                onIndexChanged(-1);
            }
        }
    }

    /**
     * Prints the option summary through DebugLog; the bracketed values are the defaults it
     * announces.
     */
    static void printUsage() {
        DebugLog.printLine("Usage: java muse.bsp.compile.LocaleCompiler2 <lc2 file> [options]");
        DebugLog.printLine("");
        DebugLog.printLine("Options:");
        DebugLog.printLine("      -locID n          Give the locale this LocaleID. Overrides all.");
        DebugLog.printLine("");
        DebugLog.printLine("Octree Compilation Options: ");
        DebugLog.printLine("      -treeDepth <n>    The maximum depth that an Octree can have [5].");
        DebugLog.printLine("      -trisPerQuad <n>  The maximum # of tris per Octree quad [200].");
        DebugLog.printLine("");
        DebugLog.printLine("Miscellaneous");
        DebugLog.printLine("       -fc \t\t\t\tDo a 'fast compile' - no tree balancing.");
        DebugLog.printLine("       -bspLoop \t\t\tthe number of iterations the bsp compiler should ");
        DebugLog.printLine("                         use to test for best bsp size [10]");
        DebugLog.printLine("       -keepAI           By default any existing waypoint data is recomputed during the compile.");
        DebugLog.printLine("                          Use this switch to keep the data.");
        DebugLog.printLine("       -ks               Keep the souls.");
        DebugLog.printLine("       -wn               Specify the world name of the locale.");
        DebugLog.printLine("                          Only valid when no Database.");
        DebugLog.printLine("       -wsh              Waypoint Step Height off the floor for waypoint linkage [20.0].");
        DebugLog.printLine("       -ss               Save only the Entity souls to the file system.");
        DebugLog.printLine("       -noent            Do _NOT_ save any of the Locale's Entity's to");
        DebugLog.printLine("                          the file system.");
        DebugLog.printLine("       -nosql            Disable use of SQL database.");
        DebugLog.printLine("       -db               Override the database to use.");
        DebugLog.printLine("       -h                Display this help message.");
        DebugLog.printLine("       -rl file          Generate a resource listing.");
    }


    /*
     * Needed by the Entity abstract class
     */
    public void initPropertyInfo() {
    }

    public void createProperties() {
    }

    protected void addPropertyInfo(PropertyInfo propertyInfo, int requestLevel, int byteLevel, int flags) {
    }

    /**
     * The property API is stubbed: lookups return null and setters do nothing, so the compiler
     * carries no entity properties.
     */
    protected PropertyInfo getPropertyInfo(String propertyName) {
        return null;
    }

    public Enumeration getPropertyInfoList() {
        return null;
    }

    protected final Property getProperty(String propertyName) {
        return null;
    }

    protected final boolean getPropertyBool(String propertyName) {
        // "wiz" is answered true without a lookup; every other name goes to getProperty, which
        // returns null here.
        if (propertyName.equals("wiz")) {
            return true;
        }
        return getProperty(propertyName).getBoolean(this);
    }

    protected final int getPropertyInt(String propertyName) {
        return getProperty(propertyName).getInt(this);
    }

    protected final float getPropertyFloat(String propertyName) {
        return getProperty(propertyName).getFloat(this);
    }

    protected final String getPropertyString(String propertyName) {
        return getProperty(propertyName).getString(this);
    }

    protected final Property getProperty(int propertyType, String propertyName) {
        // Typed property access is reported through logFatalTaggedException, with a new Throwable
        // supplying the stack trace.
        Log.logFatalTaggedException(logName, "NOT SUPPORTED", new Throwable());
        return null;
    }

    protected final void setProperty(String propertyName, String value) {
    }

    protected final void setProperty(String propertyName, boolean value) {
    }

    protected final void setProperty(String propertyName, int value) {
    }

    protected final void setProperty(String propertyName, float value) {
    }

    protected final void setProperty(int propertyType, String propertyName, String value) {
        Log.logFatalTaggedException(logName, "Not SUPPORTED", new Throwable());
    }

    /**
     * Accepts and ignores every property application.
     */
    final void applyEntityProperty(
            Entity entity, byte propertyType, String propertyName, String propValue, int propertyFlags, boolean ownerSet) {
        return;
    }

    public final String[][] _getPropertyNames(Entity mind) {
        return null;
    }

    /**
     * A listener already present, by equals, is not added again; listeners receive events only in
     * assembler mode.
     */
    public void handleSelection(ProgressListener pl) {
        if (!listeners.contains(pl)) {
            listeners.add(pl);
        }
    }

    /**
     * Reruns the whole compile with the stored context, including the deletion of old souls.
     */
    public void refresh() {
        compile(assembler);
    }

    /**
     * Clearing compiling ends the compile loop after the state now running, and the event is still
     * dispatched.
     */
    public void onAdded(ProgressEvent ce) {
        compiling = false;
        onRemoved(ce);
    }

    public void onRemoved(ProgressEvent ce) {
        /*
         * if we're in compilerMode, show events using our own DebugLog lines.
         * If we're in the Editor then push events out to the Editor UI
         */
        if (!assemblerMode) {
            String output = null;

            // Event types map to fixed console messages; types without a case, such as 2, 6, 14,
            // 15 and 16, print nothing.
            switch (ce.getType()) {
                case 1:
                    output = "Compile has stopped";
                    break;

                // compile error
                case 3:
                    // The action text is appended directly after ERROR, with no separator.
                    output = "Compile ERROR" + ce.getAction();
                    break;

                // save soul to disk
                case 4:
                    output = "Saving Soul " + ce.getAction();
                    break;

                case 5:
                    output = "Locating texture " + ce.getAction();
                    break;

                case 7:
                    output = "Compiling cell: " + ce.getAction();
                    break;

                case 8:
                    output = "Compiling cell BSP: " + ce.getAction();
                    break;

                // link cell info
                case 10:
                    output = "Linking cell portals";
                    break;

                // compile cell visibility
                case 11:
                    output = "Compiling cell visibility";
                    break;

                case 12:
                    output = "Validating textures";
                    break;

                // save the locale
                case 13:
                    output = "Saving Locale";
                    break;

                case 26:
                    output = "Compiling waypoint";
                    break;

                default:
                    break;
            }

            if (output != null) {
                DebugLog.printLine(output);
            }

        } else {
            // Listeners receive the same event object in the order they were added.
            for (int i = 0; i < listeners.size(); i++) {
                ((ProgressListener) listeners.elementAt(i)).handleEvent(ce);
            }
        }
    }

    /**
     * The third argument becomes the event's third value; compile passes its progress there.
     */
    public void fireEvent(int eventType, String action, int locationID) {
        onRemoved(new ProgressEvent(eventType, action, locationID, this));
    }

    /**
     * In command-line mode the index is the process exit status: -1 for bad options or
     * connections, 0 after help, 1 for a bad -rl, -20 for no start entry, -5 for bad textures, -10
     * for a skin that fails to load. In assembler mode the value is ignored and the compile is
     * marked aborted.
     */
    public void onIndexChanged(int index) {
        if (assemblerMode) {
            // abort the compile instead of exiting
            compileState = 3;
        } else {
            System.exit(index);
        }
    }

    /**
     * Returns the static log tag, which becomes worldAssembler once any editor-mode compiler has
     * been built.
     */
    public String getName2() {
        return logName;
    }

    /**
     * True when at least one entry has type 1; an empty vector gives false.
     */
    private boolean hasEntryPositions(Vector worldEntriesFromCompiler) {
        boolean result = false;

        for (int i = 0; i < worldEntriesFromCompiler.size(); i++) {
            if (((EntryInfo) worldEntriesFromCompiler.elementAt(i)).getEntryType() == 1) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Fixed entity name for this compiler, independent of any property lookup.
     */
    public String getEntityName() {
        return "LocaleCompiler";
    }
}
