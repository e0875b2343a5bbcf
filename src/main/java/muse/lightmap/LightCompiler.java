package muse.lightmap;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.editor.ui.EditorListener;
import muse.editor.ui.ProgressEvent;
import muse.editor.ui.ProgressListener;
import muse.locale.LocaleData;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.csv.CsvTextReader;
import muse.util.localeio.LocaleCellIO;

/**
 * This class compiles the lightmaps and the light tree of a locale.
 */
public class LightCompiler implements EditorListener {
    /**
     * Holds the locale once state 17 has loaded it; every later state reads and changes this same
     * object, and state 13 saves it.
     */
    private LocaleData locale;
    private int localeId;

    /** The granularity to use when creating the lightmap. */
    private int alphaGranularity = 32;
    /**
     * Passed to LightmapCompiler for faces without alpha; alphaGranularity is used for alpha
     * faces.
     */
    private int nonAlphaGranularity = 24;

    /** This is to scale the lights near and far values */
    private float lightScale = 1.0f;

    /** If this is set to true.. no shadows. */
    private boolean noShadows = false;

    /** If this is true, then we are only compiling the light tree */
    private boolean lightTreeOnly = false;

    private LightTreeBuilder lightTreeCompiler;
    private LocaleCellIO localeLoader;

    /**
     * These are static, so both directory paths are shared by every instance and are set again by
     * each constructor.
     */
    private static String localesDir;
    private static String soulsDir;

    /** The ambient color to use. */
    int ambientLight[] = { 32, 32, 32, 1 };

    /**
     * Progress listeners, notified in the order they were added. Only the Assembler path sends
     * events to them.
     */
    private Vector listeners = new Vector();
    private boolean compiling = false;

    /** The current state of the compile. */
    private int state;

    /** Whether this compiler is being used by the Assembler or not. */
    private static boolean isAssembler = false;
    /**
     * Used as the log tag and returned by getName2(). The Assembler constructor replaces it with
     * "assembler".
     */
    private static String compilerName = "lightCompiler";

    /**
     * The constructor used from the command line; it runs the compile.
     * @param args The command line arguments, the first being the locale ID.
     */
    public LightCompiler(String[] args) {
        // The command-line path runs the whole compile inside this constructor, through refresh()
        // at the end.
        Log.setEchoToConsole(true);
        isAssembler = false;

        // Options are read before the locale ID, so "-h" or a bad option exits before the ID is
        // checked. Options start at index 1 because args[0] is taken as the locale ID.
        parseArgs(args, 1); // parse input args

        try {
            // An empty args array also lands in the catch below, which ends the process with code
            // -2.
            localeId = Integer.parseInt(args[0]);
        } catch (Exception e) { // oops  the localeID was bad
            log("The LocaleID was not properly specified");
            printUsage();
            onIndexChanged(-2);
        }

        localesDir = MediaLocation.getMediaDir() + File.separator + "locales"
                + File.separator;
        soulsDir = MediaLocation.getMediaDir() + File.separator + "souls"
                + File.separator;

        log("\n******** Directory Locations *********");
        log("Loading locale soul from: " + soulsDir);
        log("Loading locale geometry from: " + localesDir);
        log("**************************************\n");
        refresh();
    }

    /**
     * The constructor used by the Assembler.
     * @param properties The compile options.
     * @param listener The listener to notify of the compile progress.
     */
    public LightCompiler(Properties properties, ProgressListener listener) {
        // This constructor does not compile. The compile only starts when refresh() is called.
        isAssembler = true;
        compilerName = "assembler";
        Log.setEchoToConsole(true);
        // A bad property has already moved the state to failed (3), so the constructor returns
        // with no directories set.
        if (!loadProperties(properties)) {
            return;
        }

        handleSelection(listener);

        // loadProperties defaults the ID to 1, so this check only fails when a value of 0 or less
        // is given.
        if (localeId < 1) {
            log("The LocaleID was not properly specified");
            printUsage();
            onIndexChanged(-30);
            return;
        }

        localesDir = MediaLocation.getMediaDir() + File.separator + "locales"
                + File.separator;
        soulsDir = MediaLocation.getMediaDir() + File.separator + "souls"
                + File.separator;

    }

    /**
     * This method will set all of the fields used by the LightCompiler to the
     * Properties set to it.
     * @param properties The Properties to load into the LightCompiler.
     * @return Whether the load was successful (true) or not (false).
     */
    private boolean loadProperties(final Properties properties) {
        try {
            // Every value is parsed in this one try block. The first value that fails to parse
            // ends the load, and the compile is marked failed.
            this.localeId = Integer.parseInt(properties.getProperty("localeID",
                    "1"));
            this.alphaGranularity = Integer.parseInt(properties.getProperty(
                    "alphaGran", "32"));
            this.nonAlphaGranularity = Integer.parseInt(properties
                    .getProperty("nonAlphaGran", "24"));
            lightScale = Float.parseFloat(properties.getProperty("lightScale",
                    "1.0"));

            // Any value that starts with a lowercase "t" counts as true, so "True" or "yes" turn
            // the flag off. A missing key means no shadows.
            this.noShadows = properties.getProperty("noShadows", "true")
                    .startsWith("t");

            // Index 3 is always 1, whichever branch runs below.
            this.ambientLight = new int[4];
            if (properties.getProperty("monochromatic", "true").startsWith("t")) {
                int red = Integer.parseInt(properties.getProperty("ambientMono",
                        "32"));
                ambientLight[0] = red;
                ambientLight[1] = red;
                ambientLight[2] = red;
                ambientLight[3] = 1;
            } else {
                // Exactly three "|"-separated integers are read and any extra tokens are ignored.
                // Fewer than three throws, and the catch below reports it as an invalid property.
                String str = properties.getProperty("ambientRGB", "32|32|32");
                StringTokenizer st = new StringTokenizer(str, "|");
                ambientLight[0] = Integer.parseInt(st.nextToken());
                ambientLight[1] = Integer.parseInt(st.nextToken());
                ambientLight[2] = Integer.parseInt(st.nextToken());
                ambientLight[3] = 1;
            }
        } catch (Exception ex) {
            Log.logWarningTaggedException(compilerName, "ERROR: "
                    + "invalid property option passed to light compiler.", ex);
            onIndexChanged(-20);
            return false;
        }

        return true;
    }

    /**
     * Parse the command line options for this program, starting at the given
     * index.
     * @param argv The arguments.
     * @param start The index of the first option.
     */
    private void parseArgs(String[] argv, int start) {
        try {
            // Options that take a value increment i to consume it. A missing value throws
            // ArrayIndexOutOfBoundsException, which the outer catch reports before exiting with
            // -1.
            for (int i = start; argv.length > i; i++) {
                if (argv[i].equals("-f")) {
                    i++;
                    File file = new File(argv[i]);
                    if (!file.exists()) {
                        log("Error:  '-f' File not found.  Exiting...");
                        onIndexChanged(-1);
                    } else {
                        // Each line of the option file is split on whitespace and parsed as if it
                        // were its own argument list starting at index 0. A "-f" inside the file
                        // is followed the same way.
                        CsvTextReader reader = new CsvTextReader(file,
                                (byte) 1, "#");
                        reader.load();
                        String[] lines = reader.getLines();
                        for (int j = 0; j < lines.length; j++) {
                            // just treat each line of the file as command line args
                            StringTokenizer st = new StringTokenizer(lines[j]);
                            String[] strings = new String[st.countTokens()];
                            int index = 0;
                            while (st.hasMoreElements()) {
                                strings[index++] = st.nextToken();
                            }
                            parseArgs(strings, 0);
                        }
                    }
                } else if (argv[i].equals("-nodebug")) {
                    DebugLog.setMuted(true);
                } else if (argv[i].equals("-al")) {
                    i++;
                    // Sets red, green and blue together. The fourth entry is never changed by an
                    // option.
                    ambientLight[0] = Integer.parseInt(argv[i]);
                    ambientLight[1] = ambientLight[0];
                    ambientLight[2] = ambientLight[0];

                } else if (argv[i].equalsIgnoreCase("-lightTree")
                        || argv[i].equalsIgnoreCase("-lightree")) {
                    lightTreeOnly = true;
                } else if (argv[i].equals("-alr")) {
                    i++;
                    ambientLight[0] = Integer.parseInt(argv[i]);

                } else if (argv[i].equals("-alg")) {
                    i++;
                    ambientLight[1] = Integer.parseInt(argv[i]);

                } else if (argv[i].equals("-alb")) {
                    i++;
                    ambientLight[2] = Integer.parseInt(argv[i]);

                } else if (argv[i].startsWith("-sc")) {
                    i++;
                    lightScale = Float.parseFloat(argv[i]);

                } else if ((argv[i].equals("/h")) | (argv[i].equals("-h"))
                        | (argv[i].equals("-help")) | (argv[i].equals("-?"))) {
                    printUsage();
                    onIndexChanged(0);

                } else if (argv[i].toLowerCase().equals("-reggran")) {
                    i++;
                    nonAlphaGranularity = Integer.parseInt(argv[i]);
                } else if (argv[i].toLowerCase().startsWith("-nosha")) {
                    noShadows = true;
                } else if (argv[i].toLowerCase().equals("-alphagran")) {
                    i++;
                    alphaGranularity = Integer.parseInt(argv[i]);
                } else {
                    log("Unknown option : " + argv[i]);
                    log("Use: \"-h\" for help information");
                    onIndexChanged(-1);
                }
            }
        } catch (Exception e) {
            log("\n*** Invalid command line option. ***");
            printUsage();
            onIndexChanged(-1);
        }
    }

    /** This runs the compile, one state at a time, until it is finished. */
    private void compile() {
        // Filled in state 18 and read by state 19. It is never read when only the light tree is
        // compiled.
        Light[] lights = null;
        // The loop runs the states in this order: 17 load, 18 lights, 19 lightmaps (skipped by
        // -lightTree), 20 light tree, 13 save, 16 done. The state number is also posted as the
        // ProgressEvent type.
        if (state != 3) {
            state = 17;
        }
        int progress = 0;
        String empty = "";
        if (isAssembler) {
            postStatus(15, empty, progress);
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        try {
            compiling = true;
            // The loop stops when a terminal state clears this flag, or when onAdded() clears it
            // from outside.
            while (compiling) {
                switch (state) {

                // complete..tell the muse.editor
                case 1:
                    progress = 100;
                    postStatus(state, empty, progress);
                    compiling = false;
                    break;

                // cancelled
                case 2:
                    progress = 100;
                    postStatus(state, empty, progress);
                    compiling = false;
                    break;

                // failed
                case 3:
                    progress = 100;
                    postStatus(state, empty, progress);
                    compiling = false;
                    break;

                // we are starting fresh
                case 17:
                    postStatus(state, empty, progress);
                    lightTreeCompiler = new LightTreeBuilder(this, isAssembler);
                    localeLoader = new LocaleCellIO();
                    // If loading fails in the Assembler, onIndexChanged moves the state to 3, so
                    // the next pass reports the failure and stops. On the command line the process
                    // exits with code -10.
                    try {
                        locale = localeLoader.loadLocale(localeId, true);
                        locale.ambientLight = new float[4];
                        // Converts 0-255 values to 0-1, for example 32 / 255f ≈ 0.125.
                        locale.ambientLight[0] = ambientLight[0] / 255f;
                        locale.ambientLight[1] = ambientLight[1] / 255f;
                        locale.ambientLight[2] = ambientLight[2] / 255f;
                        locale.ambientLight[3] = 1.0f;
                        log("Locale ID: " + locale.localeID);
                        state = 18;
                    } catch (Exception ex) {
                        log("Unable to load the compiled Locale data.  Exiting...");
                        postStatus(3, ex.getMessage(), 100);
                        onIndexChanged(-10);
                    }
                    break;

                // assign the lights to the cells
                case 20:
                    log("Compiling LightTree...");
                    // A locale with no lights is saved with hasLights false, but the cells are
                    // still given to assignLights.
                    locale.hasLights = true;
                    if (locale.lightCount == 0) {
                        locale.hasLights = false;
                    }

                    for (int i = 0; i < locale.cellList.length; i++) {
                        postStatus(state, locale.cellList[i].name, progress);
                        lightTreeCompiler.assignLights(locale.cellList[i],
                                locale);
                    }

                    state = 13;
                    break;

                // perform the lightmap static light caching
                case 19:
                    log("Compiling Lightmaps...");
                    locale.hasLightmaps = true;
                    // One compiler instance is reused for every cell with the same lights array.
                    // The lightmaps are built before state 20 assigns the light tree.
                    LightmapCompiler lightmapCompiler = new LightmapCompiler(
                            ambientLight, nonAlphaGranularity,
                            alphaGranularity, noShadows, this, isAssembler);
                    for (int i = 0; i < locale.cellList.length; i++) {
                        lightmapCompiler.compile(locale.cellList[i], lights);
                    }

                    state = 20;
                    break;

                // resave the locale data
                case 13:
                    postStatus(state, empty, progress);
                    log("Resaving the LocaleData structure for the locale...");
                    // The save records the time of this compile.
                    locale.createDate = System.currentTimeMillis();
                    try {
                        localeLoader.saveLocale(locale, true);
                        state = 16;
                    } catch (Exception ex) {
                        postStatus(3, ex.getMessage(), 100);
                        onIndexChanged(-1);
                    }
                    break;

                // the locale was saved
                case 16:
                    log("Locale's Lights compiled successfully!");
                    progress = 100;
                    postStatus(state, empty, progress);
                    compiling = false;
                    break;

                // initialize the lights for compiling
                case 18:
                    postStatus(state, empty, progress);
                    // The array is sized from lightCount, so every per-light array in the locale
                    // must hold at least lightCount entries.
                    lights = new Light[locale.lightCount];
                    Light light;
                    for (int i = 0; i < locale.lightCount; i++) {
                        light = new Light();
                        light.position[0] = locale.lightPosition[i][0];
                        light.position[1] = locale.lightPosition[i][1];
                        light.position[2] = locale.lightPosition[i][2];
                        light.intensity = locale.lightIntensity[i];
                        light.colour[0] = locale.lightColour[i][0];
                        light.colour[1] = locale.lightColour[i][1];
                        light.colour[2] = locale.lightColour[i][2];
                        // The scaled value is cut down to an int, for example 207 * 1.5 = 310.5
                        // gives 310.
                        light.far = (int) (locale.lightFar[i] * lightScale);
                        light.near = (int) (locale.lightNear[i] * lightScale);
                        light.noShadow = (locale.lightShadows[i] == 0);
                        // The locale's stored ranges are only rewritten when the scale is not 1,
                        // so a compile with the default scale saves them unchanged.
                        if (lightScale != 1.0f) {
                            locale.lightFar[i] = (short) (locale.lightFar[i] * lightScale);
                            locale.lightNear[i] = (short) (locale.lightNear[i] * lightScale);
                        }

                        // The light holds the locale's own array object, not a separate array.
                        light.excludedCells = locale.lightExcludedCells[i];
                        lights[i] = light;
                    }

                    if (lightTreeOnly) { // skip lightmap compile
                        state = 20;
                    } else {
                        state = 19;
                    }
                    break;

                // Any state number not handled above switches the compile to failed (3) on the
                // next pass.
                default:
                    Log
                            .logWarningTagged(compilerName,
                                    "Unexpected compile state: " + state
                                            + ". Stopping compile.");
                    state = 3;
                    break;
                }
            }
        } catch (ThreadDeath de) { // user cancelled
            // The ThreadDeath is rethrown after reporting the cancel so that the thread still
            // ends.
            state = 2;
            postStatus(state, empty, progress);
            Log.logWarningTagged(compilerName,
                    "We caught a thread death, -User cancelled light compile.");
            throw de;
        }
    }

    /**
     * Logs the given String through the Log when used by the Assembler, and
     * to the console otherwise.
     * @param string The String to log.
     */
    private void log(String string) {
        if (isAssembler) {
            Log.logInfoTagged(compilerName, string);
        } else {
            System.out.println(string);
        }
    }

    /**
     * Print out the command line options for controling this command
     */
    protected static void printUsage() {
        System.out
                .println("Usage: java muse.lightmap.Launcher <localeID> [options] [-f optionFile]");
        System.out.println("    Options:");
        System.out.println("\n      Lightmap Options ");
        System.out.println("         -lightTree  Compile ONLY the light tree");
        System.out
                .println("         -scale      What to scale the lights' near and far by");
        System.out.println("         -noShadow   Don't allow lights to cast shadow");
        System.out
                .println("         -alphaGran  The granuality to use for alpha faces ( default 32 )");
        System.out
                .println("         -regGran    The granuality to use for non alpha faces ( default 24 )");
        System.out
                .println("         -al         Adjust the default ambient light ( 0 - 255 )");
        System.out
                .println("         -alr        Adjust the default red ambient light ( 0 - 255 )");
        System.out
                .println("         -alg        Adjust the default green ambient light ( 0 - 255 )");
        System.out
                .println("         -alb        Adjust the default blue ambient light ( 0 - 255 )");
        System.out
                .println("\n      Miscellaneous");
        System.out
                .println("         -h          Display this help message");
        System.out
                .println("         -nodebug    Don't show debugging output");
    }

    /**
     * This method adds the specified listener to the list of listeners that
     * are notified of the compile progress.
     * @param listener The Object to add to the list.
     */
    public void handleSelection(final ProgressListener listener) {
        // A listener equal to one already registered is not added again, so it is notified only
        // once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * This method runs the compile.
     */
    public void refresh() {
        compile();
    }

    /**
     * This method stops the compiling process and reports the given event.
     * @param event The Object that is associated with the call.
     */
    public void onAdded(final ProgressEvent event) {
        // The loop only checks this flag between states, so the state already running finishes
        // first.
        compiling = false;
        onRemoved(event);
    }

    /**
     * This method reports a progress event: on the command line it is logged,
     * otherwise it is passed to the listeners.
     * @param event The Object that is associated with the call.
     */
    public void onRemoved(final ProgressEvent event) {
        if (!isAssembler) { // display progress for command line compile
            String str = null;
            // On the command line, event types missing from this list are dropped silently.
            switch (event.getType()) {
            case 12:
                str = "Validating textures";
                break;
            case 5:
                str = "Locating texture " + event.getAction();
                break;
            case 7:
                str = "Compiling cell: " + event.getAction();
                break;
            case 8:
                str = "Compiling cell BSP: " + event.getAction();
                break;
            case 9:
                str = "Compiling cell QBTREE: " + event.getAction();
                break;
            case 10:
                str = "Linking cell portals";
                break;
            case 11:
                str = "Compiling cell visibility";
                break;
            case 4:
                str = "Saving Soul " + event.getAction();
                break;
            case 3:
                str = "Compile ERROR" + event.getAction();
                break;
            case 1:
                str = "Compile has stopped";
                break;
            case 13:
                str = "Saving Locale";
                break;
            }
            if (str != null) {
                log(str);
            }

        } else {
            // notify the listeners
            for (int i = 0; i < listeners.size(); i++) {
                ((ProgressListener) listeners.elementAt(i)).handleEvent(event);
            }
        }
    }

    /**
     * This method creates a progress event from the given values and reports
     * it.
     * @param progressType The type value representing the event.
     * @param progressAction The action being taken as a result of the progress.
     * @param progressPercent The percent to show for the progress being taken
     *        as an event.
     */
    public void postStatus(final int progressType,
            final String progressAction, final int progressPercent) {
        // Passes this compiler to the event as its source.
        onRemoved(new ProgressEvent(progressType, progressAction,
                progressPercent, this));
    }

    /**
     * This method marks the compile as failed when used by the Assembler, and
     * otherwise exits with the code given.
     * @param value The exit code.
     */
    public void onIndexChanged(final int value) {
        // Never returns on the command line. In the Assembler the compile is only marked failed
        // (3), and the caller has to return or break itself.
        if (isAssembler) {
            state = 3;
        } else {
            System.exit(value);
        }
    }

    /**
     * Gets the name of the compiler being used.
     * @return The name of the compiler.
     */
    public String getName2() {
        return compilerName;
    }
}
