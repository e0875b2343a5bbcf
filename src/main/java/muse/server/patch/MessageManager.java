package muse.server.patch;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import muse.util.FileNames;
import muse.util.Log;

/**
 * This class manages the properties files for multi-language users.
 * This class also allows for simple insertion of parameters into messages, useful
 * in error situations, where the error message was not pre-determined.
 * 
 */
public class MessageManager {

    /** Holds all languaged read from from the files. */
    private Hashtable propertiesByLocale = null;
    /** Holds each locale by name. */
    private Hashtable localesByName = null;
    /** Mutex, used by format() and getString(). **/
    private Object lock;

    private String logName;

    /**
     * Creates a MessageManger with the specific properties.
     * @param baseName The resource base name
     * @param languageListString A list of 2-letter ISO values of languages to have, seperated by 
     * semicolons.
     * @param logName The MUSE log name, for logging. 
     */
    public MessageManager(String baseName, String languageListString, String logName) {
        // Set before loadLanguages(), which logs through it.
        this.logName = logName;

        /** Provide for thread safety */
        lock = new Object();
        /** Load all the languages required. **/
        loadLanguages(baseName, languageListString);
    }

    /**
     * Formats a message in a certain language with specific paramaters.
     * @see MessageFormat#format(Object[])
     * @param language the 2-letter ISO language
     * @param params the list of parameters to be inserted in the String
     * @param stringValue of the message to be formatted.
     */
    public final String format(String language, Object[] params, String stringValue) {
        synchronized (lock) {
            // The locale is set before applyPattern, since MessageFormat uses the current locale
            // when it builds the subformats of a pattern.
            MessageFormat messageFormat = new MessageFormat("");
            // set the proper locale
            messageFormat.setLocale((Locale) localesByName.get(language));
            // apply the pattern
            String pattern = getString(language, stringValue);
            if (pattern == null) {
                return stringValue;
            }
            messageFormat.applyPattern(pattern);
            return messageFormat.format(params);
        }
    }

    /**
     * Loads all the languages from the string list into memory.
     */
    private void loadLanguages(String baseName, String languageListString) {
        synchronized (lock) {
            propertiesByLocale = new Hashtable(4);
            localesByName = new Hashtable(4);
            try {
                // assume the string has more than one language in it.
                StringTokenizer languages = new StringTokenizer(languageListString, ";");
                int count = languages.countTokens();
                String languageId = null;
                while (count > 0) {
                    languageId = languages.nextToken();
                    // load the locale for each language by name
                    localesByName.put(languageId, new Locale(languageId, ""));
                    // path of the language properties file
                    String languageFile = FileNames.normalizeSlashes("/" + baseName + "strList_" + languageId + ".properties");
                    InputStream inputStream = getClass().getResourceAsStream(languageFile);
                    // see if it actually was found
                    if (inputStream != null) {
                        // load the properties into memory
                        Properties languageProperties = new Properties();
                        languageProperties.load(inputStream);
                        // close the stream to avoid running out of them
                        inputStream.close();
                        propertiesByLocale.put(languageId, languageProperties);
                    } else {
                        // A missing file is only logged, so that language has no properties entry.
                        Log.logInfoTagged(logName, "muse.server.patch.MessageManager - No such language string list: " + languageFile);
                    }
                    --count;
                }
            } catch (Exception e) {
                Log.logWarningTaggedException(logName, "Error loading language files", e);
                // Any failure while loading ends the whole JVM with status -2.
                System.exit(-2);
            }
        }
    }

    /**
     * Gets a String from this languages properties.
     */
    public final String getString(String language, String key) {
        synchronized (lock) {
            // A language with no loaded file has no entry, so this returns null; a
            // missing key returns null.
            Properties languageProperties = (Properties) propertiesByLocale.get(language);
            return languageProperties == null ? null : languageProperties.getProperty(key);
        }
    }
}
