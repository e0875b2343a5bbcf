package muse.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is used to manage the application's properties files,
 * or more specifically, the Properties objects held in a namespace.
 * It can be used to create a Properties object and fill it with defaults,
 * read an existing file on disk into a Properties object,
 * write an in-memory Properties object back to disk,
 * perform get() and set() operations on a Properties object.
 */

public class PropertiesManager {

    /**
     * A simple class to manage hashed name - set of properties pairs.
     *
     */

    class Namespace {
        /**
         * The live values of the namespace. The getters, setProperty and saveProperties all work
         * on this object.
         */
        Properties properties;
        /**
         * Reference values for checkProperties: keys found here are added to properties when
         * missing, and keys missing here are dropped from properties. For a namespace made by
         * addNamespace(String) this is the same object as properties.
         */
        Properties defaults;
        /**
         * Null means the namespace is never written to disk. A name is resolved against the user's
         * home directory.
         */
        String fileName;      //* Config file name, used for writes
    }


    /**
     * All three fields are static, but only the private constructor fills namespaces and userHome.
     * Every static accessor therefore needs an addNamespace call first. Before that,
     * getPropertiesManager logs and namespaces is still null.
     */
    private static PropertiesManager instance = null;
    private static Hashtable namespaces = null;
    private static String userHome = null;

    public static final String CLIENT = "client";

    private static final char [] hexDigits = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * escape() puts a backslash before these so Properties.load reads them back literally. Space,
     * tab, CR, LF and form feed have their own cases in escape(), so only '=', ':', '#' and '!'
     * reach this lookup.
     */
    private static final String specialChars = "=: \t\r\n\f#!";



    /**
     * Constructor for managing property namespaces.
     * NOTE: Namespaces may not be nested.
     */
    private PropertiesManager() {
        // The constructor sets instance itself, so the assignment in addNamespace only repeats it.
        instance = this;
        namespaces = new Hashtable();
        // Config file names are resolved against this directory for both loading and saving.
        userHome = new String(System.getProperty("user.home"));
    }


    /**
     * PUBLIC STATIC method, to initialize namespace with contents
     * from named config file, and defaults.
     *
     *@param namespace Name of the namespace.
     *@param configFileName Name of config file, relative to the user's home directory.
     *@param defaultProperties String [] of Properties default names and values, name/value paired.
     *<br>For example, {"logLevel", "INFO"}
     */

    public static final PropertiesManager addNamespace(String namespace, String configFileName,String [] defaultProperties) {

        // "Lazy" creation of singleton.
        if (instance == null) {
            instance = new PropertiesManager();
        }

        // A namespace that already exists is left as it is, so a second call with other defaults
        // or another file name has no effect.
        instance.loadProperties(namespace, configFileName, defaultProperties);

        return instance;  //* For convenience, in case further configuration is required.
    }

    /**
     * PUBLIC STATIC method, to initialize namespace with empty properties list.
     */
    public static final PropertiesManager addNamespace(String namespace) {

        if (instance == null) {
            instance = new PropertiesManager();
        }

        // Unlike the file-backed overload, this replaces an existing namespace and drops its
        // values.
        instance.createEmptyProperties(namespace);

        return instance;  //* See above method.
    }


    /**
     * create empty namespaced properties for programmatic use by application.
     *
     *@param namespace Name of the namespace; an existing one is replaced.
     */

    private final void createEmptyProperties(String namespace) {
        Namespace ns = new Namespace();
        ns.properties = new Properties();
        // Because defaults and properties are one object, getDefaultProperty returns the current
        // value and setProperty changes the default too.
        ns.defaults = ns.properties;  //* Same thing
        // A null file name makes saveProperties return without writing.
        ns.fileName = null;

        // Both branches store the new namespace; they differ only in how the replacement is
        // logged.
        if (namespaces.containsKey(namespace)) {
            DebugLog.warn("PropertiesManager.createEmptyProperties: Replacing namespace: " + namespace);
            namespaces.put(namespace, ns);
        } else {
            DebugLog.debugPrint("PropertiesManager.createEmptyProperties: Adding namespace: " + namespace);
            namespaces.put(namespace, ns);
        }
    }


    /**
     * Load the config file of a new namespace, or create it from the defaults
     * if it doesn't exist yet.
     *
     */

    private final void loadProperties(String namespace, String configFileName, String [] defaults) {

        Namespace ns = new Namespace();
        ns.fileName = configFileName;  //* Used in .save(), etc.

        File configFile = new File(userHome + File.separator + configFileName);

        // The existing namespace wins, and the Namespace built above is discarded.
        if (namespaces.containsKey(namespace)) {
            DebugLog.debugPrint("PropertiesManager.loadProperties: Namespace: " + namespace +
                " previously loaded. Will leave existing one alone (no change).");
            return;
        } else {
            DebugLog.debugPrint("PropertiesManager.loadProperties: Adding configuration file "
            + configFile + " - Namespace: " + namespace);
            // The namespace is registered before its values exist because saveProperties and
            // checkProperties below look it up by name.
            namespaces.put(namespace, ns);
        }

        if (!configFile.exists()) {
            // Two separate objects, so later setProperty calls do not alter the defaults used by
            // checkProperties.
            ns.defaults   = createDefaultProperties(defaults);
            ns.properties = createDefaultProperties(defaults);
            // Writes the defaults to the config file, creating missing parent directories.
            saveProperties(namespace, null);  //* Leaves a record of what was created.

        } else {
            try {
                // A read error is only logged. The namespace stays registered with whatever
                // properties were assigned before the failure.
                ns.properties = new Properties();
                ns.defaults = new Properties();
                FileInputStream propStream = new FileInputStream(configFile);
                try {
                    ns.properties.load(propStream);
                } finally {
                    propStream.close();
                }
            } catch (IOException e) {
                DebugLog.warnWithException("PropertiesManager.loadProperties: ERROR loading Properties", e);
            }
            // Rebuilds ns.defaults from the array and adds defaults missing from the file. Keys
            // with no default are dropped unless they start with '_'. The file is rewritten only
            // if something changed. With a null array the file contents are kept unchecked.
            checkProperties(namespace, defaults, true);
        }
    }

    /**
     * Load a package-specific config file from the file system and
     * set its properties in the given namespace.
     *
     *@param packageConfigFilePath absolute or relative path
     *<br>(including prefix and suffix) to 
     *  your package-specific .properties file. 
     *@param namespace the namespace to use for the properties.
     *<br>Must already exist.
     */
    public final void loadPackageProperties(String namespace, String packageConfigFilePath) {

        //* Warns if no PropertiesManager has been instantiated yet.
        PropertiesManager.getPropertiesManager();
        // The getPropertiesManager call above is made only for its warning; its result is not
        // used.
        Namespace ns = (Namespace)namespaces.get(namespace);

        if (ns == null) {
            DebugLog.warnWithException("PropertiesManager.loadPackageProperties: the property namespace " + namespace + " does NOT exist!", new Throwable());
            return;
        }

        // A missing package file is skipped silently; only an unreadable one is logged.
        File configFile = new File(packageConfigFilePath);
        if (configFile.exists()) {
            try {
                FileInputStream propStream = new FileInputStream(configFile);
                Properties tempProp = new Properties();
                try {
                    tempProp.load(propStream);
                } finally {
                    propStream.close();
                }

                //Go thru the new prop file and load/override the prop values
                Enumeration proNames  = tempProp.propertyNames();  //* All keys
                // Every key from the package file overwrites the namespace value, including keys
                // that have no default.
                while (proNames.hasMoreElements()) {
                    String key = (String) proNames.nextElement();
                     String value = tempProp.getProperty(key);
                     ns.properties.setProperty(key,value);
                }

                // With a null defaults array checkProperties only logs and returns. Package-only
                // keys are therefore kept, and nothing is saved here.
                checkProperties(namespace, null, false);  //* NOTE: ns.defaults preserved

            } catch (IOException e) {
                DebugLog.warnWithException("PropertiesManager.loadPackageProperties: ERROR loading Properties file " + packageConfigFilePath, e);
            }
        }
    }//* End method


    /**
     * Builds a Properties from name/value pairs: {"logLevel", "INFO", "port", "80"} gives
     * logLevel=INFO and port=80. A null array gives an empty Properties object.
     */
    private final Properties createDefaultProperties(String [] defaultProperties) {
        //* Name/value pairs of configuration properties
        Properties newProps = new Properties();
        if (defaultProperties == null) {
            DebugLog.debugPrint("PropertiesManager.createDefaultProperties: creating empty properties list.");
        }
        else {
            // An odd-length array is rejected as a whole. The warning is logged and an empty
            // Properties object is returned, not the complete pairs.
            if (defaultProperties.length % 2 != 0) {
                DebugLog.warnWithException("PropertiesManager.createDefaultProperties: " +
                "defaultProps array must have even length (to be name/value paired)", new Throwable());
            }
            else {
                
                // Steps by two; i+1 is in range because the length is even here. A later duplicate
                // of a name overwrites the earlier one.
                for(int i = 0 ; i < defaultProperties.length ; i=i+2) {
                    //* Set param 1 = param 2 in the Properties object.
                    newProps.put(defaultProperties[i],defaultProperties[i+1]);
                }
            }
        }
        return newProps;
    }//* End method

    /**
     * Check the property file to see if there are any properties which do not exist in the defaults file.
     * Also see if there are any new properties in the defaults that need to be added to the property file.
     * Missing defaults are added and properties without a default (unless they start with _) are removed;
     * if anything changed, the property file is saved.
     *@param namespace defaults are for this namespace
     *@param defaultProperties pairs of Properties defaults in String [] form,
     *<br>for example, {"first", "true", "did", "6789"}.
     *<br>If this is null, the check is skipped.
     *@param replaceDefaults Should replace the old default properties with the new ones?
     */
    private final void checkProperties(String namespace, String [] defaultProperties,
    boolean replaceDefaults) {
        
        // A null array also means ns.defaults is neither replaced nor compared.
        if (defaultProperties == null) {
            Log.logInfo("PropertiesManager.checkProperties: the property namespace "
                            + namespace + " has no default properties. Skipping checkProperties.");
            return;
        }
        
        Namespace ns = (Namespace)namespaces.get(namespace);

        if (ns == null) {
            DebugLog.warnWithException("PropertiesManager.checkProperties: the property namespace " + namespace + " does NOT exist!", new Throwable());
            return;
        }

        // With replaceDefaults false, the existing ns.defaults is used as the reference.
        if (replaceDefaults) {
            ns.defaults = createDefaultProperties(defaultProperties);
        }

        boolean changed=false;

        // see if any new properties a are found in the defaults. If so add them to this property file.
        Enumeration e= ns.defaults.propertyNames();
        // Adding cannot conflict with the prune pass below: every key added here has a default, so
        // it is never removed.
        while (e.hasMoreElements()) {
            String newKey=(String) e.nextElement();
            if (ns.properties.getProperty(newKey) == null) {
                ns.properties.put(newKey,ns.defaults.getProperty(newKey));
                changed=true;
            }
        }

        // see if any old properties are stored. If so get rid of them.
        Enumeration e2= ns.properties.propertyNames();

        // propertyNames() enumerates a copy of the keys, so removing entries inside this loop does
        // not disturb the enumeration.
        while (e2.hasMoreElements()) {
            String oldKey=(String) e2.nextElement();
            // Keys starting with '_' are exempt from pruning and survive every reload without a
            // default.
            if ((ns.defaults.getProperty(oldKey) == null) && !oldKey.startsWith("_")) {
                ns.properties.remove(oldKey);
                changed=true;
            }
        }

        // save the changes
        if (changed)
            saveProperties(namespace,null);
    }//* End method

    /**
     * PUBLIC STATIC method,
     * <br> Get the String property value for key in namespace.
     * Note that this will warn if no property with that name exists,
     * <br> unless it starts with _ .
     *@param namespace The namespace the property was added to with addNamespace().
     *@param key The string identifier for the property
     *@return String The value of the property.
     */
    public static final String getStringProperty(String namespace, String key) {

        PropertiesManager.getPropertiesManager();
        Namespace ns = (Namespace)namespaces.get(namespace);

        if (ns == null) {
            DebugLog.warnWithException("PropertiesManager.getStringProperty: the property namespace " + namespace + " does NOT exist!", new Throwable());
            return null;
        }

        String value = ns.properties.getProperty(key);
        //* If it's a temporary property (ex: _myProp), don't warn.
        if (value == null && !key.startsWith("_")) {
            // Logged as fatal, but execution continues and null is returned.
            DebugLog.fatalWithException("PropertiesManager.getProperty: property " + key + " does NOT exist!", new Throwable());
        }

        return value;
    }//* End method




    /**
     * PUBLIC STATIC method
     * <br> Get the string property value for key in namespace. Note that
     * if no property with that name exists, the
     * default value supplied is returned.
     * 
     */

    public static final String getStringProperty(String namespace, String key, String defaultValue) {

        PropertiesManager.getPropertiesManager();
        Namespace ns = (Namespace)namespaces.get(namespace);

        if (ns == null) {
            DebugLog.warnWithException("PropertiesManager.getStringProperty: the property namespace " + namespace + " does NOT exist!", new Throwable());
            return null;
        }

        // The default is returned only when the key is absent, and nothing is logged for a missing
        // key.
        return ns.properties.getProperty(key, defaultValue);
    }//* End method


    /**
     * Get the boolean property value for key in namespace. Note that
     * if no property with that name exists, the
     * default value supplied is returned.
     *
     */

    public static final boolean getBooleanProperty(String namespace, String key, boolean defaultValue) {

        PropertiesManager.getPropertiesManager();
        Namespace ns=(Namespace)namespaces.get(namespace);
        if (ns == null) {
            DebugLog.warnWithException("PropertiesManager.getBooleanProperty: the property namespace " + namespace + " does NOT exist!", new Throwable());
            return defaultValue;
        }

        boolean booleanValue=defaultValue;

        try {
            String stringValue = ns.properties.getProperty(key);
            if (stringValue != null) {
                // Only values beginning with a lowercase 't' count as true. "true" and "t" are
                // true, while "True", "yes", "1" and an empty value are false.
                booleanValue = stringValue.startsWith("t");
            }
        }
        catch (Exception t) {}
        return booleanValue;
    }//* End method

    /**
     * PUBLIC STATIC method
     * <br> Get the boolean property value for key in namespace.
     * Note that if no property with that name exists,
     * FALSE is returned.
     *
     */
    public static final boolean getBooleanProperty(String namespace, String key) {

        return getBooleanProperty(namespace, key, false);
    }

    /**
     * PUBLIC STATIC method
     * <br> Get the int property value for key in namespace.
     * If no property with that name exists
     * and/or it is not an Integer, 0 is returned.
     *
     */

    public static final int getIntProperty(String namespace, String key) {

        PropertiesManager.getPropertiesManager();
        Namespace ns = (Namespace)namespaces.get(namespace);

        if (ns == null) {
            DebugLog.warnWithException("PropertiesManager.getIntProperty: the property namespace " + namespace + " does NOT exist!", new Throwable());
            return 0;
        }

        int socketValue = 0;
        String value = null;

        try {
            value = ns.properties.getProperty(key);

            // Integer.parseInt(null) throws NumberFormatException, so a missing key and a
            // malformed value both fall through to the catch and return 0. The key must be
            // non-empty, since key.charAt(0) runs inside that catch.
            socketValue = Integer.parseInt(value);
        } catch (Exception e) {
            //* Throw warning if not a temporary property begiinning with '_'
            //* (ex: _myProp).
            if (key.charAt(0) != '_') {
                DebugLog.warnWithException("PropertiesManager.getIntProperty: property "
                    + namespace + ":" + key + " has invalid int string " + value, e);
            }
        }
        return socketValue;
    }

    /**
     * PUBLIC STATIC method
     * <br> Get the float property value for key in namespace.
     * If no property with that name exists
     * and/or it is not a float, 0.0 is returned.
     *
     */

    public static final float getFloatProperty(String namespace, String key) {

        PropertiesManager.getPropertiesManager();
        Namespace ns = (Namespace)namespaces.get(namespace);

        if (ns == null) {
            DebugLog.warnWithException("PropertiesManager.getFloatProperty: the property namespace " + namespace + " does NOT exist!", new Throwable());
            return 0f;
        }

        float floatValue = 0f;
        String value = null;

        try {
            value = ns.properties.getProperty(key);
            // Float.parseFloat(null) throws NullPointerException rather than
            // NumberFormatException, which is why the catch takes any Exception. parseFloat also
            // accepts forms such as "1.5f" and "NaN".
            floatValue = Float.parseFloat(value);
        } catch (Exception e) {
            //* Throw warning if not a temporary property begiinning with '_'
            //* (ex: _myProp).
            if (key.charAt(0) != '_') {
                DebugLog.warnWithException("PropertiesManager.getFloatProperty: property "
                    + namespace + ":" + key + " has invalid float string " + value, e);
            }
        }
        return floatValue;
    }


    /**
     * PUBLIC STATIC method
     * <br> get the <b>default</b> String property value as a STRING for key in namespace. 
     * This returns null if no property with that name exists.
     *@return String the value of the property - null if it doesn't exist
     */

    public static final String getDefaultProperty(String namespace, String key) {

        PropertiesManager.getPropertiesManager();
        Namespace ns = (Namespace)namespaces.get(namespace);

        if (ns == null) {
            DebugLog.warnWithException("PropertiesManager.getDefaultProperty: the property namespace " + namespace + " does NOT exist!", new Throwable());
            return null;
        }

        // For a namespace made by addNamespace(String), defaults is the properties object, so this
        // returns the current value.
        return ns.defaults.getProperty(key);
    }



    /**
     * PUBLIC STATIC method,
     * <br> get the Properties object of the namespace.
     *
     */

    public static final Properties getProperties(String namespace, Object constructorParams) {

        PropertiesManager.getPropertiesManager();
        Namespace ns = (Namespace)namespaces.get(namespace);
        if (ns == null) {
            DebugLog.warnWithException("PropertiesManager.getProperties: the property namespace " + namespace + " does NOT exist!", new Throwable());
            return null;
        }

        // The namespace's own object is returned; changes made through it are what saveProperties
        // writes.
        return ns.properties;
    }

    /**
     * PUBLIC STATIC method
     * <br>Set the value of property key in namespace to value
     *
     */
    
    public static final Object setProperty(String namespace, String key, String value) {

        PropertiesManager.getPropertiesManager();
        Namespace ns=(Namespace)namespaces.get(namespace);
        if (ns == null) {
            DebugLog.warnWithException("PropertiesManager.setProperty: the property namespace " + namespace + " does NOT exist!", new Throwable());
            return null;
        }
        
        // Returns the previous value, or null if there was none. The change stays in memory until
        // saveProperties is called.
        return ns.properties.setProperty(key, value);
    }

    /**
     * PUBLIC STATIC method to save the properties of a namespace to its config file,
     * sorted by key.
     * <br>Does nothing if the namespace has no config file name.
     *
     *@param comment Written as a first line comment with "#" prepended.
     *<br>If null, "#AutoGenerated" is written.
     */
    
    public static final void saveProperties(String namespace, String comment) {
      
        
        PropertiesManager.getPropertiesManager();
        Namespace ns = (Namespace)namespaces.get(namespace);
        Vector sortedProps = new Vector();

        if (ns == null) {
            DebugLog.warnWithException("PropertiesManager.saveProperties: the property namespace " + namespace + " does NOT exist!", new Throwable());
            return;
        }

        if (ns.fileName == null) {
            DebugLog.debugPrint("PropertiesManager.saveProperties: the property namespace " + namespace + " does NOT have a config file name");
            return;
        }

        File configFile = new File(userHome + File.separator + ns.fileName);

        try {

            //* Recursively build parent dir if it doesn't already exist.
            File dir = new File(configFile.getParent());
            // The result of mkdirs is not checked. If the directory is still missing, the
            // FileWriter below throws and the IOException is logged.
            dir.mkdirs();
            BufferedWriter wrtr = new BufferedWriter(new FileWriter(configFile));
            try {
            //* If param was null, add a comment describing it as an autogenerated file.
            if (comment == null) {
                wrtr.write("#AutoGenerated");
                wrtr.newLine();
            } else {
                wrtr.write("#" + comment);
                wrtr.newLine();
            }

            //* Timestamp line.
            wrtr.write("#" + (new Date()).toString());
            // Both header lines start with '#', so Properties.load treats them as comments.
            wrtr.newLine();

            // keys() returns only entries stored in this object, not any chained defaults.
            Enumeration enumeration = ns.properties.keys();
            while (enumeration.hasMoreElements()) {
                String key = (String)enumeration.nextElement();
                String val = (String)(ns.properties.get(key));

                String keyFormated = escape(key, true);
                String valFormated = escape(val, false);
                sortedProps.add(keyFormated + "=" + valFormated);
            }

            // Whole "key=value" lines are sorted, so the order follows the escaped key text.
            // "a1=x" sorts before "a=y" because '1' (0x31) is below '=' (0x3D).
            Collections.sort(sortedProps);

            for(int i = 0 ; i < sortedProps.size() ; i++) {
                wrtr.write((String)sortedProps.elementAt(i));
                wrtr.newLine();
            }

            // close() also flushes.
            wrtr.flush();  //* Optional
            } finally {
                wrtr.close();
            }
        }
        catch (IOException e) {
            DebugLog.warnWithException("PropertiesManager.saveProperties: ERROR saving Properties for namespace " +
                namespace, e);
        }
    }//* End method
    
    /**
     * Escapes text so Properties.load reads back the same string. An unescaped space ends a key,
     * so every space in a key is escaped. load drops the leading whitespace of a value, so a value
     * escapes only a space at position 0. Key "a b" becomes "a\ b"; value " x y" becomes "\ x y".
     */
    private static String escape(String original, boolean isKey) {
        int len = original.length();
        StringBuffer outBuffer = new StringBuffer(len*2);
        for (int x = 0; x < len; x++) {
            char aChar = original.charAt(x);
            switch(aChar) {
                case ' ': {
                    if (x == 0 || isKey) {
                        outBuffer.append('\\');
                    }
                    outBuffer.append(' ');
                    break;                                 }
                case '\\':  {outBuffer.append('\\'); outBuffer.append('\\');
                             break;
                            }
                case '\t':  {outBuffer.append('\\'); outBuffer.append('t');
                             break;
                            }
                case '\n':  {outBuffer.append('\\'); outBuffer.append('n');
                             break;
                            }
                case '\r':  {outBuffer.append('\\'); outBuffer.append('r');
                             break;
                            }
                case '\f':  {outBuffer.append('\\'); outBuffer.append('f');
                             break;
                            }
                default: {
                    // Control characters other than tab, CR, LF and form feed, and everything
                    // above '~', are written as four-digit hex escapes.
                    if ((aChar < 0x0020) || (aChar > 0x007e)) {
                        outBuffer.append('\\');
                        outBuffer.append('u');
                        outBuffer.append(toHexDigit((aChar >> 12) & 0xF));
                        outBuffer.append(toHexDigit((aChar >>  8) & 0xF));
                        outBuffer.append(toHexDigit((aChar >>  4) & 0xF));
                        outBuffer.append(toHexDigit( aChar        & 0xF));
                    } else {
                        if (specialChars.indexOf(aChar) != -1)
                        outBuffer.append('\\');
                        outBuffer.append(aChar);
                    }
                }
            }
        }
        return outBuffer.toString();
    }




    /**
     * Returns a character suitable to represent a hex digit.
     *@param hex the hex number to represent
     *@return char the hex digit's char
     */

    private static char toHexDigit(int hex) {

        // The mask keeps the index in 0-15 whatever value is passed.
        return hexDigits[hex & 0xF];
    }


    /**
     * Static access to the singleton instance of PropertiesManager.
     *
     */

    public static final PropertiesManager getPropertiesManager() {

        // If this error occurs, probably means that no one has defined
        // a namespace yet.
        if (instance==null) {
            // Logs and returns null. The static methods in this class call it only for this log
            // and then use the static fields directly.
            DebugLog.fatalWithException("PropertiesManager.getPropertiesManager: No PropertiesManager has been instantiated yet!", new Throwable());
            return null;
        } else {
            return instance;
        }
    }

}//* End class
