package muse.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import muse.renderer.Renderer3;

/**
<p>The Log class provides access to the MUSE standardized logging system.
Messages are labeled with a level and written to named log streams. Each
stream writes either to its own file under the logs directory or to the
console.</p>
*/

public class Log {  

  // A synchronizer for all threads that will alter the number of logs
  private static Object lock = new Object();
  // Lock guarding the lookup and creation of streams
  private static Object streamLock = new Object();
  // A table of all registered logs
  private static Hashtable streams = new Hashtable(5);
  /**
   * Level codes select the tag printed by writeEntry. Debug is numbered after fatal, so the values
   * are not a severity order.
   */
  private static final int LEVEL_INFO =  0;
  private static final int LEVEL_WARNING = 1;

  // When this level has been logged, the JVM will immediately exit
  private static final int LEVEL_FATAL = 2;
  private static final int LEVEL_DEBUG = 3;
  // Safe name to use for the default log
  private static String defaultStreamName = "defaultLog";
  // Flag that determines if an existing log file is moved to a backup file
  private static boolean rotateLogs = false;
  // Flag that determines if the log should write to the File system
  private static boolean fileLogging = true;
  // Flag that determines if the Log should echo to the screen
  private static boolean echoToConsole = false;
  // Flag that determines if the Log should display fatal to user
  private static boolean fatalDialog = false;
  // The output stream used for echoing to the screen
  private static PrintStream consoleStream = System.out;
  // The timestamp formatter used by all streams
  private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
  // Message to include with logFatal.
  private static String fatalErrorMessage = "A FATAL software error has occurred. Try restarting or reinstalling the application." ;
  
  private static String separatorLine="------------------------------------------------------------------------------------------------------------------------";



  /**
    * Reads configuration from a properties file and applies it to the overall
    * Log class. Recognized properties are:
    *
    *   - _logOutput [screen|file|both - default "file"] Specifies the output destination for this log
    *   - _appendToLog [default "f"] A value starting with "t" turns on log rotation
    *
    * @param _defaultLog The name to be used as the default log
    */
  public static void configure(String root, String _defaultLog) {
    Properties p = new Properties();
    // If the file cannot be read, every setting is left as it was and no default stream is set.
    try {
      File f = new File(root);
      FileInputStream in = new FileInputStream(f);
      try {
        p.load(in);
      }
      finally {
        in.close();
      }

    }
    catch (Exception ex) {
      // No settings file found, keep the current settings
      return;
    }
    
    p.getProperty("uiLanguage","en");
    // Any value other than "both" or "screen" behaves like "file".
    String logOutput = p.getProperty("_logOutput","file");
    // Only values starting with a lowercase "t" turn rotation on, so "True" does not.
    boolean appendToLog = p.getProperty("_appendToLog", "f").startsWith("t");
    
    // The output flags are set before setDefaultStream because that call creates the stream, and
    // getStream reads fileLogging and rotateLogs only at creation.
    if (logOutput.equals("both")) {
      Log.setEchoToConsole(true);
      Log.setFileLogging(true);
      Log.setRotateLogs(appendToLog);
      Log.setDefaultStream(_defaultLog);
    } 
    else if (logOutput.equals("screen")) {
      Log.setEchoToConsole(true);
      Log.setFileLogging(false);
      Log.setRotateLogs(appendToLog);
      Log.setDefaultStream(_defaultLog);
    }
    else {
      Log.setEchoToConsole(false);
      Log.setFileLogging(true);
      Log.setRotateLogs(appendToLog);
      Log.setDefaultStream(_defaultLog);
    }
  }

  /**
    * Whether or not logging of this stream is currently enabled. By default, streams are active
    */
  public static void setActive(String stream, boolean newValue) {
    LogStream log;
    try {
      synchronized(streamLock) {
        // getStream creates the stream when it is missing, so setting a flag on a new name already
        // opens its log file.
        log = getStream(stream);
        log.active = newValue;
      }
    }
    catch (Exception ex) {
      DebugLog.warnWithException("Unable to set log active state: " + stream, ex);
    }
  }

  /**
    * Set flag for Log to display a dialog with the fatal message.
    */
  public static void setFatalDialog(boolean newValue) {
    fatalDialog = newValue;
  }
  /**
    * Sets the showTimestamp flag of the named log. Default is on.
    */
  public static void setShowTimestamp(String stream, boolean newValue) {
    LogStream log;
    try {
      synchronized(streamLock) {
        log = getStream(stream);
        log.showTimestamp = newValue;
      }
    }
    catch (Exception ex) {
      DebugLog.warnWithException("Unable to set log showTimestamp state: " + stream, ex);
    }
  }

  /**
   * Set whether or not logs are to be output to files.
   */
  public static void setFileLogging(boolean newValue) {
    // Only affects streams created afterwards; an existing stream keeps its PrintStream.
    fileLogging = newValue;
  }
  
   /**
   * Set whether or not an existing log file is moved to a backup when a log is opened.
   */
  public static void setRotateLogs(boolean newValue) {
    rotateLogs = newValue;
  }
  
  /**
   * Set whether or not logs should echo any entries to the user's console
   */

     public static void setEchoToConsole(boolean newValue) {
        // Read on every write, so this takes effect at once for all streams.
        echoToConsole = newValue;
    }

  /**
    * Set the default log to rout messages to if the user does not specify a target
    */

  public static void setDefaultStream(String stream) {
    LogStream log;
    try {
      synchronized(streamLock) {
        // The name is only adopted if the stream could be opened. On failure the previous default
        // stays.
        log = getStream(stream);
        defaultStreamName = stream;
      }
    }
    catch (Exception ex) {
      DebugLog.warnWithException("Unable to set the default stream: " + stream, ex);
    }
  }

  /**
    * Redirects System.out to the named log.
    */
  public static void redirectOut(String stream) {
    LogStream log;
    try {
      synchronized(streamLock) {
        log = getStream(stream);
        // With file logging off, the log's PrintStream is the console stream captured at class
        // load, so output still reaches the original console.
        System.setOut(log.printStream);
      }
    }
    catch (Exception ex) {
      DebugLog.warnWithException("Unable to set the tee out state: " + stream, ex);
    }
  }

  /**
    * Redirects System.err to the named log.
    */
  public static void redirectErr(String stream) {
    LogStream log;
    try {
      synchronized(streamLock) {
        log = getStream(stream);
        System.setErr(log.printStream);
      }
    }
    catch (Exception ex) {
      DebugLog.warnWithException("Unable to set the tee out state: " + stream, ex);
    }
  }

  /**
    * Sets whether or not the named log should also write its messages to the console.
    */
  public static void setTeeOut(String stream, boolean newValue) {
    LogStream log;
    try {
      synchronized(streamLock) {
        log = getStream(stream);
        log.teeOut = newValue;
      }
    }
    catch (Exception ex) {
      DebugLog.warnWithException("Unable to set the tee out state: " + stream, ex);
    }
  }

  /**
    * Sets whether or not the named log should also write its messages to System.err.
    */
  public static void setTeeErr(String stream, boolean newValue) {
    LogStream log;
    try {
      synchronized(streamLock) {
        log = getStream(stream);
        log.teeErr = newValue;
      }
    }
    catch (Exception ex) {
      DebugLog.warnWithException("Unable to set the tee Err state: " + stream, ex);
    }
  }

  /**
   * Sets the fatal error message shown when logFatalXXXX methods are called.
   */
  public static void setFatalErrorMessage(String message) {
    fatalErrorMessage = message;
  }
  
  /**
    * Log a message to the default log at the debug level.
    */
  public static void logDebug(String message) {
    writeLog(LEVEL_DEBUG, defaultStreamName, message, null);
  }

  /**
    * Log a message to a specific log at the debug level.
    */
  public static void logDebugTagged(String stream, String message) {
    writeLog(LEVEL_DEBUG, stream, message, null);
  }

  /**
    * Log a message to the default log
    */
  public static void logInfo(String message) {
    writeLog(LEVEL_INFO, defaultStreamName, message, null);
  }

  /**
    * Log a message to a specific log
    */
  public static void logInfoTagged(String stream, String message) {
    writeLog(LEVEL_INFO, stream, message, null);
  }

  /**
    * Log a message to the default tagged with WARNING.
    */
  public static void logWarning(String message) {
    writeLog(LEVEL_WARNING, defaultStreamName, message, null);
  }

  /**
    * Log a message to a specific log tagged with WARNING
    */
  public static void logWarningTagged(String stream, String message) {
    writeLog(LEVEL_WARNING, stream, message, null);
  }

  /**
    * Logs a warning message to the default log with a corresponding exceptions
    * stack trace.
    */
  public static void logWarningException(String message, Throwable t) {
    writeLog(LEVEL_WARNING, defaultStreamName, message, t);
  }

  /**
    * Logs a warning message to a specific log with a corresponding exceptions
    * stack trace.
    */
  public static void logWarningTaggedException(String stream, String message, Throwable t) {
    writeLog(LEVEL_WARNING, stream, message, t);
  }

  /**
   * If fatal dialog is enabled, show a dialog box with message.
   */
  private static void displayFatal(String message) {
      if (fatalDialog) {
         Renderer3.showNativePrompt("LOG FATAL ERROR", message);
      }
  }  

  /**
    * Logs a message to the default log at the Fatal level and exit with a
    * default error code (-1);
    */
  public static void logFatalAndExit(String message) {
    // Written and flushed before the dialog and exit, so the entry is recorded before the process
    // ends.
    writeLog(LEVEL_FATAL, defaultStreamName, message, null);
    displayFatal(fatalErrorMessage);
    System.exit(-1);
  }

  /**
    * Logs a message to a specific log at the Fatal level and exit with a
    * default error code (-1)
    */
  public static void logFatalTaggedAndExit(String stream, String message) {
    writeLog(LEVEL_FATAL, stream, message, null);
    displayFatal(fatalErrorMessage);
    System.exit(-1);
  }

  /**
    * Logs a message to the default log at the Fatal level and exits with the supplied
    * error code.
    */
  public static void logFatalExit(String message, int exitCode) {
    writeLog(LEVEL_FATAL, defaultStreamName, message, null);
    displayFatal(fatalErrorMessage);
    System.exit(exitCode);
  }

  /**
    * Logs a message to a specific log at the Fatal level and exits with the
    * supplied error code.
    */
  public static void logFatalTaggedExit(String stream, String message, int exitCode) {
    writeLog(LEVEL_FATAL, stream, message, null);
    displayFatal(fatalErrorMessage);
    System.exit(exitCode);
  }

  /**
    * Logs a message to the default log at the Fatal level with a corrseponding exception
    * stack trace and exits with the default system fatal exit code.
    */
  public static void logFatalException(String message, Throwable t) {
      writeLog(LEVEL_FATAL, defaultStreamName, message, t);
      // t must not be null here, because t.toString() is called after the entry is written.
      displayFatal(fatalErrorMessage + ": " + t.toString());
      // Exception variants without an explicit code exit with -20; the others use -1.
      System.exit(-20);
  }

  /**
    * Logs a message to a specific log at the Fatal level with a corresponding
    * exception stack trace and exits with the default system fatal exit code.
    */
  public static void logFatalTaggedException(String stream, String message, Throwable t) {
      writeLog(LEVEL_FATAL, stream, message, t);
      displayFatal(fatalErrorMessage + ": " + t.toString());
      System.exit(-20);
  }

  /**
    * Logs a message to the default log at the Fatal level with a corrseponding exception
    * stack trace and exits with the supplied error code.
    */
  public static void logFatalExceptionExit(String message, Throwable t, int exitCode) {
    writeLog(LEVEL_FATAL, defaultStreamName, message, t);
    displayFatal(fatalErrorMessage + ": " + t.toString());
    System.exit(exitCode);
  }

  /**
    * Logs a message to a specific log at the Fatal level with a corresponding
    * exception stack trace and exits with the supplied error code.
    */
  public static void logFatalTaggedExceptionExit(String stream, String message, Throwable t, int exitCode) {
    writeLog(LEVEL_FATAL, stream, message, t);
    displayFatal(fatalErrorMessage + ": " + t.toString());
    System.exit(exitCode);
  }

  /**
    * Internal mechanism to write a log message.
    */
  private static void writeLog(int level, String stream, String message,
                                                    Throwable t) {
    LogStream log = null;

    // No stream means write to the console only
    if (stream != null) {
      try {
        synchronized (streamLock) {
          log = getStream(stream);
        }
        // An inactive stream drops the message entirely, including the console and System.err
        // copies.
        if (!log.active) {
          return;
        }
      }
      catch (Exception ex) {
        // The message still reaches the console.
        DebugLog.warnWithException("Cannot get stream " + stream, ex);
        writeEntry(level, log, consoleStream, message, t);
        return;
      }
    
      writeEntry(level, log, log.printStream, message, t);
      if (log.teeErr) {
        writeEntry(level, log, System.err, message, t);
      }

      // echoToConsole applies to every stream and teeOut to this one; either way the console gets
      // one copy.
      if ((log.teeOut || echoToConsole) && log.printStream != consoleStream) {
        writeEntry(level, log, consoleStream, message, t);
      }
    }
    else {
      writeEntry(level, log, consoleStream, message, t);
    }

  }

  private static void writeEntry(int level, LogStream log, PrintStream ps,
                                                        String message, 
                                                        Throwable t) {
    switch (level) {
      case LEVEL_INFO:
        ps.print("|INFO");
        break;
      case LEVEL_WARNING:
        ps.print("|WARNING");
        break;
      case LEVEL_FATAL:
        ps.print("|FATAL");
        break;
      case LEVEL_DEBUG:
        ps.print("|DEBUG");
        break;
    }
    // Entries have the form "|LEVEL|message"; an unknown level prints no tag.
    ps.println("|" + message);
    if (t != null) {
      ps.println("============ Start Exception ============");
      t.printStackTrace(ps);
      ps.println("============= End Exception =============");
    }
    // Flushing each entry ensures fatal messages are written before the System.exit that follows
    // in the logFatal methods.
    ps.flush();
  }
  
  /**
    * Get a timestamp string for the current time in the correct format.
    */
  private static String timestamp() {
    Date now = new Date();
    // Only called from getStream, which always runs under streamLock, so the shared
    // SimpleDateFormat, which is not thread-safe, is never used by two threads at once.
    return timestampFormat.format(now);
  }

  /**
    * Manages the creation of streams and contains any logic related to finding
    * and creating streams.
    *
    * @param name the name, or key of the stream
    * @return A LogStream object that is ready for use. If no stream with the specified
    *          name exists then one will be created and added to the set of logs and returned.
    */
  private static LogStream getStream(String name) throws IOException {
    // Callers must hold streamLock, because the lookup and insert below are not atomic otherwise.
    // A stream is created once per name and kept for the life of the process.
    LogStream result = (LogStream) streams.get(name);
    if (result != null) {
      return result;
    }

    PrintStream ps = null;
    File f = null;

    // No need to create a file is they don't want to log to file
    if (fileLogging) {
      // The path is relative to the working directory: logs/<name>.log.
      f = new File("logs" + File.separator + name + ".log");
      // If they are using automated rotation, and the file exists, do the rotation
      if (f.exists() && rotateLogs) {
        File bak = new File("logs" + File.separator + name + ".log.bak");
        if (bak.exists()) {
          bak.delete();
        }
        // Move the file to a new name
        f.renameTo(bak);
        // Re-set file to point to a brand new file
        f = new File("logs/" + name + ".log");
      }

      // Make sure the target directories are created			
      try {
        File parent = new File(f.getParent());
        if(!parent.isDirectory()) {
	  parent.mkdirs();
        }
      }
      catch (NullPointerException npe) {
	DebugLog.warn("Debug: invalid log directory = " + f);
      }

      // append is false, so without rotation an existing log is overwritten. A
      // FileNotFoundException propagates, and the name is not registered.
      ps = new PrintStream(new FileOutputStream(f.getPath(), false));
    } else {
      ps = consoleStream;
    }

    // All fresh and ready to go
    LogStream stream = (new Log()).new LogStream();
    stream.printStream = ps;
    streams.put(name, stream);

    // With file logging off, ps is the console, so this banner appears there.
    ps.println("***********************************************************");
    ps.println("NEW " + name + " LOG OPENED: " + timestamp());
    ps.println("***********************************************************");
    return stream;
  }

  /**
   * A main method used to test the logging system.
   */
  public static void main(String[] args) {
    Log.logInfoTagged("patch", "This is a log message");
    Log.logWarningTagged("patch", "This is a log message");
    Log.setTeeErr("patch", true);
    Log.logWarningTaggedException("patch", "This is a log message", new Throwable());
    Log.setTeeErr("patch", false);
    redirectErr("patch");
    System.err.println("REDIRECTED MESSAGE");
    // Exits with code -2, so nothing after this line runs.
    Log.logFatalTaggedExceptionExit("patch", "This is a log message", new Throwable(), -2);
  }
  /**
   * Object to encapsulate the needed state for each registered stream
   */
  public class LogStream {
    // Underlying print stream
    PrintStream printStream = null;
    // Flag to control the presence of timestamps
    boolean showTimestamp = true;
    // Flag for whether or not this stream is currently enabled
    boolean active = true;
    // Flag for whether or not this stream should also write to System.err
    boolean teeErr = false;
    // Flag for whether or not this stream should also write to the console
    boolean teeOut = false;
  }

}
