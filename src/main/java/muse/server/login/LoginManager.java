package muse.server.login;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import muse.net.CDULogin;
import muse.net.CDUServerControl;
import muse.util.DebugLog;
import muse.util.FileNames;
import muse.util.ObjectRing;
import muse.util.PropertiesManager;
import muse.util.VersionTag;

/**
 * Provides an interface for managing the Login process.
 */
public class LoginManager {
    private static final VersionTag version = new VersionTag("loginServer",
        "2.5.0");
    private PropertiesManager properties;
    protected final String namespace = "loginServer";
    private final String configPath = "Trimorph/server/login.cfg";

    private ServerListener serverListener;
    private ClientListener clientListener;
    private AdminModule adminModule;

    private ServerHandler registry;

    private ClientLogon loginHandler;

    private Hashtable languageStrings;
    private Hashtable locales;
    private int poolSize = 1000;
    private ObjectRing serverControlPool = new ObjectRing(poolSize);
    private ObjectRing loginPool = new ObjectRing(poolSize);
    private Connection connection;
    private Thread loginThread;
    private Thread serverThread;
    private Thread clientThread;
    private Thread adminThread;

    public LoginManager(boolean testing) {
        for (int i = 0; i < poolSize; i++) {
            serverControlPool.add(new CDUServerControl(true));
            loginPool.add(new CDULogin(true));
        }

        String[] defaults = {
            "dbConnect", "jdbc:postgresql",
            "dbHostname", "localhost",
            "dbDatabase", "musedb",
            "dbUser", "postgres",
            "dbPassword", "postgres",
            "dbDriverClass", "org.postgresql.Driver",
            "uiLanguages", "en",
            "allowGuests", "1",
            "serverPort", "5500",
            "clientPort", "5200",
            "adminPort", "5505",
            "adminPortRange", "16",
            "logName", "logs/loginServer.log",
            "hasDB", "false"
        };

        properties = PropertiesManager.addNamespace(namespace, configPath,
            defaults);

        //Now that we have loaded our configuration file, see if we want to
        //specify our own log file.
        if (!properties.getStringProperty(namespace, "logName",
                                          "").equals("")) {
            DebugLog.setLogFile(new File(properties.getStringProperty(namespace,
                "logName", "logs/loginServer.log")), false);
        }
        if (testing || properties.getBooleanProperty(namespace, "hasDB")) {
            if (!connectDatabase()) {
                DebugLog.fatal(
                    "LoginManager: Unable to access database!  Exiting...");
                System.exit( -1);
            }
        }

        loadLanguages();

        registry = new ServerHandler(this);

        loginHandler = new ClientLogon(this, registry);
        loginThread = new Thread(loginHandler);

        loginThread.start();

        int serverPort = properties.getIntProperty(namespace,
                                                   "serverPort");
        serverListener = new ServerListener(registry,
                                            serverPort, "not done");
        serverThread = new Thread(serverListener);
        serverThread.start();

        int clientPort = properties.getIntProperty(namespace,
                                                   "clientPort");
        clientListener = new ClientListener(this, loginHandler, clientPort,
                                            "not done");
        clientThread = new Thread(clientListener);
        clientThread.start();

        int adminPort = properties.getIntProperty(namespace,
                                                  "adminPort");
        adminModule = new AdminModule(this, adminPort);
        adminThread = new Thread(adminModule);
        adminThread.start();
    }

    /**
     * Format a message to display to the user.
     *
     * @param language A string which identifies the locale/language to format
     * on.  ("en" for US English, for example)
     * @param arguments A list of objects to place in the string.
     * @param pattern The "string name" of the message to display to the user
     * in the format of a string that a <code>MessageFormat</code> object can
     * understand.
     * @return A formatted string with the arguments placed at the appropriate
     * location in the string.
     */
    final String formatMessage(String language, Object[] arguments,
                               String pattern) {
        MessageFormat mf = new MessageFormat("");
        mf.setLocale( (Locale) locales.get(language));
        String pat = lookupString(language, pattern);
        mf.applyPattern(pat);
        return (mf.format(arguments));
    }

    CDUServerControl borrowServerControl() {
        return ( (CDUServerControl) serverControlPool.next());
    }

    CDULogin borrowLogin() {
        return ( (CDULogin) loginPool.next());
    }

    private void loadLanguages() {
        String languageDirectory = "muse" + File.separator + "server" +
            File.separator + "login" + File.separator;

        languageStrings = new Hashtable(4);
        locales = new Hashtable(4);

        //Load language files: This is done prior to dropping
        //into the main processing loop
        try {
            StringTokenizer lngTokens = new StringTokenizer(properties.
                getStringProperty(namespace,
                                  "uiLanguages"), ";");
            String language;
            for (int i = lngTokens.countTokens(); i > 0; i--) {
                //Get an InputStream to the file to load
                language = lngTokens.nextToken();
                locales.put(language, new Locale(language, ""));

                //Normalize the file string
                String fileName = "/" + languageDirectory + "strList_" +
                    language +
                    ".properties";
                fileName = FileNames.normalizeSlashes(fileName);
                InputStream is = getClass().getResourceAsStream(fileName);
                if (is != null) {
                    Properties temp = new Properties();
                    temp.load(is);
                    is.close();
                    languageStrings.put(language, temp);
                }
                else {
                    DebugLog.debugPrint(
                        "LoginManager - No such language string list: " +
                        fileName);
                }
            }
        }
        catch (Exception ex) {
            DebugLog.fatalWithException("Error loading language files", ex);
            System.exit( -2);
        }
    }

    /**
     * Lookup a "human-readable" string associated with a key string.
     *
     * @param language the language to search.  This is identified by an ISO
     * defined string.  For example, "en" would be the language to search for
     * US English strings.
     * @param key The identifier for the string that is to be looked up.  This
     * attempts to find a human-readable - language dependent - string that
     * represents the key.
     * @return The human-readable string that the key corresponds to
     */
    private final String lookupString(String language, String key) {
        String keyTranslation = "LOGIN_MANAGER_STRING_NOT_FOUND";
        if (languageStrings.containsKey(language)) {
            keyTranslation = ( (Properties) languageStrings.get(
                language)).getProperty(key, keyTranslation);
        }
        else {
            if (languageStrings.containsKey("en")) {
                keyTranslation = ( (Properties) languageStrings.get(
                    "en")).getProperty(key, keyTranslation);
            }
        }
        return (keyTranslation);
    }

    Connection getConnection() {
        return (connection);
    }

    private boolean connectDatabase() {
        String urlString;
        try {
            Class.forName(properties.getStringProperty(namespace,
                "dbDriverClass"));
            //Properly format 'supposedly' available parameters
            urlString = properties.getStringProperty(namespace,
                "dbConnect").trim();
            if (urlString.endsWith(":") == false) {
                urlString = urlString + ":";
            }
            //Assemble the hostname and database
            urlString = urlString + "//" +
                properties.getStringProperty(namespace, "dbHostname") + "/" +
                properties.getStringProperty(namespace, "dbDatabase");

            //Determine database user and password
            String user = properties.getStringProperty(namespace, "dbUser");
            String password = properties.getStringProperty(namespace,
                "dbPassword");
            DebugLog.debugPrint("ClientLogon:  Database connect URL: " +
                                urlString);
            connection = DriverManager.getConnection(urlString, user, password);
        }
        catch (Exception ex) {
            DebugLog.fatalWithException("Error loading jdbc driver", ex);
            System.exit( -1);
            return false;
        }
        return true;
    }

    /**
     * Shutdown the loginManager components in order
     */
    public void shutdown() {
        DebugLog.debugPrint(
            "LoginManager[shutdown]: begining shutdown of LoginManager...");
        serverListener.shutdown();
        loginHandler.shutdown();
        clientListener.shutdown();
        adminModule.shutdown();
        if (connection != null) {
            try {
                connection.close();
            }
            catch (Exception ex) {
                DebugLog.debugPrint(
                    "LoginManager[shutdown]: error closing database connection: " +
                    ex);
            }
        }
        DebugLog.debugPrint(
            "LoginManager[shutdown]:shutdown of LoginManager completed.");
    }
}
