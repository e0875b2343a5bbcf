package muse.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Properties;

import muse.renderer.Renderer3;

/**
 *
 * A centralized location to handle debugging output.
 * This is mostly used to dump information to a user-specified log file.
 *
 * It has methods to quickly dump the contents of a stack trace.  This is used
 * for general, non-critical warnings and errors.
 *
 * We also have methods that do the same thing, but show a bit more information about
 * where the exception occured.
 *
 * Ideally, all debugging messages and errors flow through these methods and can be
 * output to a log file instead of the Console.
 *
 */
public class DebugLog {
  private static boolean logToFile = false;

  private static boolean fixmeEnabled = false;
  private static boolean warnEnabled = true;
  private static boolean fatalEnabled = true;
  private static boolean echoToConsole = true;
  private static boolean muted = false;
  private static boolean errorReporting = false;
  private static StringCallback listener;

  public static File logFile;
  public static PrintStream output = System.out;
  public static PrintStream console = System.out;

  private DebugLog() {
    super();
  }

  /**
   * Loads a properties file and selects various error reporting options.
   */
  public static void loadConfig(String configFileName) {
    File f = null;
    Properties p = new Properties();
    try {
      f = new File(configFileName);
      FileInputStream in = new FileInputStream(f);
      try {
        p.load(in);
      } finally {
        in.close();
      }
    } catch (Exception ex) {
      return;
    }
    configure(p);
  }

  /**
   * Modify the options of DebugLog according to a <code>Properties</code> object.
   *
   * <table border="1">
   * <tr><th>Name</th><th>Values</th><th>Description</th></tr>
   * <tr><td>_debugOutput</td><td>file</td><td>log to the file only (default)</td></tr>
   * <tr><td></td><td>both</td><td>log to the file and the console</td></tr>
   * <tr><td></td><td>none</td><td>mute all output</td></tr>
   * <tr><td></td><td>anything else</td><td>log to the console</td></tr>
   * <tr><td>debugFile</td><td></td><td>log file path (default logs/debug.log)</td></tr>
   * <tr><td>_appendToLog</td><td></td><td>append to the log if it starts with "t"</td></tr>
   * </table>
   */
  public static void configure(Properties p) {
    String dbgOut = p.getProperty("_debugOutput", "file");
    String file = p.getProperty("debugFile", "logs/debug.log");
    String append = p.getProperty("_appendToLog", "f");

    boolean app = (append.startsWith("t"));

    if (dbgOut.equals("file")) {
      setEchoToConsole(false);
      setLogFile(new File(file), app);

    } else if (dbgOut.equals("both")) {
      setEchoToConsole(true);
      setLogFile(new File(file), app);

    } else if (dbgOut.equals("none")) {
      setMuted(true);

    } else {
      setEchoToConsole(true);
    }
  }

  /**
   * Turn error reporting to the renderer on and off
   */
  public static void setErrorReporting(boolean errReport) {
    errorReporting = errReport;

  }

  /**
   * Turn fixme messages on and off.
   */
  public static void setFixmeEnabled(boolean fixme) {
    fixmeEnabled = fixme;
  }

  /**
   * Turn warning messages on and off.
   */
  public static void setWarnEnabled(boolean werror) {
    warnEnabled = werror;
  }

  /**
   * Turn fatal errors on and off.
   */
  public static void setFatalEnabled(boolean ferror) {
    fatalEnabled = ferror;
  }

  public static void setEchoToConsole(boolean echo) {
    echoToConsole = echo;
  }

  public static void setMuted(boolean mute) {
    System.out.println("*******MUTE********" + mute);
    muted = mute;
  }

  public static void setLogFile(File log, boolean append) {
    logFile = log;

    if (log != null) {
      try {
        // make the directory structure if needed.
        if (log.getParent() != null) {
          File path = new File(log.getParent());

          if ((path != null) && (!path.isDirectory())) {
            path.mkdirs();
          }
        }
      }
      catch (Exception ex) {
        writeLine("could not create " + logFile + " directory structure. " + ex.toString());
      }

      if ((output != null) && (output != console)) {
        output.close();
      }

      try {
        output = new PrintStream(
          new FileOutputStream(log.getPath(), append));
      } catch (Exception e) {
        output = null;
        writeLine(e + "DEBUG:  Error creating log file.  Output will go to the console");
        return;
      }

      writeLine("\n***********************************************************");
      writeLine("NEW Debug LOG OPENED : " + (new Date()).toString());
      writeLine("***********************************************************");
    }
    else
    {
      if ((output != null) && (output != console)) {
        output.close();
      }
      output = null;
    }
  }

  /**
   * Print a line of text to the standard output stream.
   */
  public static void printLine(String msg) {

    if (!muted) {
      console.println(msg);
    }

  }

  /**
   * Print to the standard output stream, but skip ending line with a linefeed
   */
  public static void printText(String msg) {

    if (!muted) {
      console.print(msg);
    }

  }

  /**
   * Parse the printed stack trace of <code>throwable</code> to find out which java or
   * muse classes were called.
   * @return an array: component 0 is the first line of the trace,
   * component 1 is the first line mentioning a java class,
   * component 2 is the first line mentioning a muse class,
   * component 3 is the second line mentioning a muse class.
   * Components that were not found are <code>null</code>.
   */
  private static String[] parseStackTrace(Throwable throwable) {
    String stackString[] = new String[4];

    BufferedReader br = null;
    String fLine = null;
    boolean javaFound = false;
    boolean museFound = false;
    boolean secondMuseFound = false;
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);

    throwable.printStackTrace(pw);

    try {
      br =
        new BufferedReader(new StringReader(sw.getBuffer().toString()));
      stackString[0] = br.readLine();

      fLine = br.readLine();

      while (fLine != null) {
        if ((!javaFound) && (fLine.indexOf("java.") != -1)) {
          javaFound = true;
          stackString[1] = fLine;
        }

        if ((museFound) && (!secondMuseFound) &&
            (fLine.indexOf("muse.") != -1)) {
          secondMuseFound = true;
          stackString[3] = fLine;
        }

        if ((!museFound) && (fLine.indexOf("muse.") != -1)) {
          museFound = true;
          stackString[2] = fLine;
        }

        if (museFound && secondMuseFound && javaFound) {
          break;
        }

        fLine = br.readLine();
      }

      return stackString;
    } catch (Exception e) {
      writeLine("FATAL ERROR: Debugging code is BAD");
      stackString[0] = "ERROR IN DEBUGGING CODE";
      reportToRenderer(stackString[0] + e.toString());
      System.exit( -10);
      return stackString;
    }

  }

  /**
   * Parse a line from the stacktrace and get the fully qualified class name
   * @param stackLine
   * @return The class name, or " -- " if it cannot be found
   */
  private static String stackPackage(String stackLine) {
    String res = null;
    int par = stackLine.indexOf("(");

    if (par == -1) {
      return " -- ";
    }

    // we found an open paren
    par = stackLine.substring(0,par).lastIndexOf(".");

    int startPos = stackLine.indexOf("at ");

    if ((startPos == -1) || (par == -1)) {
      return " -- ";
    }

    res = stackLine.substring(startPos + 3, par);

    return res;
  }

  /**
   * Parse a line from the stacktrace and get the method that was called
   * @param stack
   * @return The method name, or " -- " if it cannot be found
   */
  private static String stackClass(String stack) {
    String res = null;

    int par = stack.lastIndexOf("(");

    if (par == -1) {
      return " -- ";
    }

    par = stack.lastIndexOf(".", par);
    int par2 = stack.lastIndexOf("(");

    if ((par == -1) || (par2 == -1)) {
      return " -- ";
    }

    res = stack.substring(par + 1, par2);

    return res;
  }

  /**
   * Parse a line from the stacktrace and get the class's line number
   * @param stackLine
   * @return String line number
   */
  private static String stackLine(String stackLine) {
    String res = null;

    int p1 = stackLine.lastIndexOf(":");
    int p2 = stackLine.lastIndexOf(")");

    if ((p1 == -1) || (p2 == -1)) {
      return " -- ";
    }

    res = stackLine.substring(p1 + 1, p2);

    return res;
  }

  //------------------------------------------------
  //
  //                      A S S E R T
  //
  //------------------------------------------------
  /**
   * Call the assert code that watches for <code>false</code> conditions.
   */
  public static void assertPlain(boolean state) {
    String message = "";

    reportAssert(state, message, new Throwable());
  }

  /**
   * Call the methods that watches for <code>false</code> conditions.  If the condition
   * is false, fire off the assert machinery.
   */
  public static void assertMessage(boolean state, String message) {
    reportAssert(state, message, new Throwable());
  }

  private static void reportAssert(boolean state, String message,
                                  Throwable throwable) {
    String stackLines[];

    if (!state) {
      stackLines = parseStackTrace(throwable);

      writeLine("******************************");

      if (stackLines[3] == null) {
        writeLine("* ASSERT - ( unknown ): " + message);
      }
      else {
        writeLine("* ASSERT::" + stackPackage(stackLines[3]) + ":" +
                  stackClass(stackLines[3]) + "[" +
                  stackLine(stackLines[3]) + "] " + message);
      }

      writeLine("******************************");
    }
  }

  //------------------------------------------------
  //
  //                            F I X M E
  //
  //------------------------------------------------
  /**
   * Dump a stacked fixme message to the debugging stream.  Fixme messages are used to
   * flag behaviour that should be modified for the final release.  A fixme should
   * result is some part of dead code being deleted or bad code logic being re-written,
   * or turning debugging statements off.
   */
  public static void fixme(String msg) {
    if (fixmeEnabled) {
      String stackLines[] = parseStackTrace(new Throwable());

      if (stackLines[3] == null) {
        writeLine("FIXME - ( unknown ): " + msg);
      }
      else {
        writeLine("FIXME::" + stackPackage(stackLines[3]) + ":" +
                  stackClass(stackLines[3]) + "[" +
                  stackLine(stackLines[3]) + "] " + msg);
      }
    }
  }

  /**
   * Dump a stacked fixme message and the contents of a <code>Throwable</code> to the
   * debugging stream.  Fixme messages are used to flag behaviour that should be modified
   * for the final release.  A fixme should result is some part of dead code being deleted
   * or bad code logic being re-written, or turning debugging statements off.
   */
  public static void fixmeWithException(String msg, Throwable throwable) {
    String stackLines[];

    if (fixmeEnabled) {
      writeStackTrace(throwable);
      stackLines = parseStackTrace(throwable);

      if (stackLines[2] == null) {
        writeLine("FIXME - ( unknown ): " + msg);
      }
      else {
        writeLine("FIXME::" + stackPackage(stackLines[2]) + ":" +
                  stackClass(stackLines[2]) + "[" + stackLine(stackLines[2]) +
                  "] " + msg);
      }
    }
  }

  //------------------------------------------------
  //
  //                            W A R N
  //
  //------------------------------------------------
  /**
   * Dump a stacked warning message to the debugging stream.  Warning messages should be
   * posted in cases where some behavior has occurred that may not be intended.  non-fatal
   * errors are usually posted using this type of message.
   */
  public static void warn(String msg) {
    String w[];

    if (warnEnabled) {
      w = buildWarning(new Throwable(), true);

      writeLine("==================================");
      writeLine("| " + w[0]);
      writeLine("| " + w[1]);
      writeLine("|---------------------------------");
      writeLine("| " + msg);
      writeLine("==================================\n");
    }
  }

  /**
   * Dump a stacked warning message and the contents of a <code>Throwable</code> to the
   * debugging stream.  Warning messages should be posted in cases where some behavior
   * has occurred that may not be intended.  non-fatal errors are usually posted using
   * this type of message.
   */
  public static void warnWithException(String msg, Throwable throwable) {
    String w[];

    if (warnEnabled) {
      w = buildWarning(throwable, false);

      writeLine("");
      writeStackTrace(throwable);
      writeLine("==================================");
      writeLine("| " + w[0]);
      writeLine("| " + w[1]);
      writeLine("|---------------------------------");
      writeLine("| " + msg);
      writeLine("==================================\n");
    }
  }

  /**
   * Parse <code>throwable</code> and pull out stack strings that best describe the manner
   * in which it was caused
   */
  private static String[] buildWarning(Throwable throwable, boolean include) {
    String[] res = new String[2];
    String[] s;
    int ofs;

    s = parseStackTrace(throwable);
    res[0] = s[0];

    if (include) {
      ofs = 3;
    }
    else {
      ofs = 2; // show the first muse line instead of the second one.
    }

    if (s[ofs] == null) {
      res[1] = "WARN - ( muse class unknown ): ";

      if (s[1] != null) {
        res[1] += "| WARN:[java]:" + stackPackage(s[1]) + ":" +
            stackClass(s[1]) + "[" + stackLine(s[1]) + "] ";
        return res;
      }
      else {
        res[1] += "| WARN - ( java class unknown ): ";
        return res;
      }
    }

    res[1] = "WARN:[muse]:" + stackPackage(s[ofs]) + ":" +
        stackClass(s[ofs]) + "[" + stackLine(s[ofs]) + "]";

    if (s[1] != null) {
      res[1] += "\n| WARN:[java]:" + stackPackage(s[1]) + ":" +
          stackClass(s[1]) + "[" + stackLine(s[1]) + "]";
    }

    return res;
  }

  //------------------------------------------------
  //
  //                           F A T A L
  //
  //------------------------------------------------
  public static void fatal(String stack) {
    if (fatalEnabled) {
      Throwable t = new Throwable();
      StackTraceElement[] st = t.getStackTrace();
      if (st.length > 0) {
        // drop this method's own frame so the caller is reported
        StackTraceElement[] callers = new StackTraceElement[st.length - 1];
        System.arraycopy(st, 1, callers, 0, callers.length);
        t.setStackTrace(callers);
      }
      fatalWithException(stack, t);
    }
    else
    {
      reportToRenderer(stack);
      System.exit( -20);
    }
  }

  /**
   * Report a fatal error with the contents of <code>throwable</code> and exit.
   */
  public static void fatalWithException(String msg, Throwable throwable) {
    String f[];

    if (fatalEnabled) {
      f = buildFatalReport(throwable, false);

      writeLine("");
      writeStackTrace(throwable);
      writeLine("***********************************");
      writeLine("*    A FATAL ERROR HAS OCCURED    * ");
      writeLine("***********************************");
      writeLine("* " + f[0]);
      writeLine("* " + f[1]);
      writeLine("*==================================");
      writeLine("* " + msg);
      writeLine("***********************************\n");
    }

    reportToRenderer(msg);

    System.exit( -30);
  }

  /**
   * Parse <code>t</code> and build the stack strings shown in a fatal error report.
   */
  private static String[] buildFatalReport(Throwable t, boolean flag) {
    String[] res = new String[2];
    String[] s;
    int ofs;

    s = parseStackTrace(t);
    res[0] = s[0];

    if (flag) {
      ofs = 3;
    }
    else {
      ofs = 2;
    }

    if (s[ofs] == null) {
      res[1] = "WARN - ( muse class unknown ): ";

      if (s[1] != null) {
        res[1] += "* [java]:" + stackPackage(s[1]) + ":" +
            stackClass(s[1]) + "[" + stackLine(s[1]) + "] ";
        return res;
      }
      else {
        res[1] += "* ( java class unknown ): ";
        return res;
      }
    }

    res[1] = "[muse]:" + stackPackage(s[ofs]) + ":" + stackClass(s[ofs]) +
        "[" + stackLine(s[ofs]) + "]";

    if (s[1] != null) {
      res[1] += "\n* [java]:" + stackPackage(s[1]) + ":" +
          stackClass(s[1]) + "[" + stackLine(s[1]) + "]";
    }

    return res;
  }

  //------------------------------------------------
  //
  //                            O B J E C T
  //
  //------------------------------------------------
  public static void debugObject(Object o, String msg) {
    if (o != null) {
      writeLine(o.getClass().getName() + " - " + msg);
    }
    else {
      writeLine("A static method - " + msg);
    }
  }

  public static void debugObjectMessage(Object o, String method, String msg) {
    if (o != null) {
      writeLine(o.getClass().getName() + ":" + method + " - " + msg);
    }
    else {
      writeLine("A static method :" + method + " - " + msg);
    }
  }

  /**
   * Dump the contents of a <code>Throwable</code> stack trace to the log and
   * associate it with an object, ideally, where the exception was thrown, but can also
   * be used for object that you are trying to print the stack trace for.
   */
  public static void debugTrace(Object o, String method, Throwable t, String msg) {
    if (o != null) {
      writeLine("\n********* Start Debug Message ********");
      writeLine(o.getClass().getName() + ":" + method + " - " + msg +
                "\nStack Trace:");

      writeStackTrace(t);
      writeLine("********* End Debug Message **********\n");
    }
    else {
      writeLine("\n********* Start Debug Message ********");
      writeLine("A static method :" + method + " - " + msg +
                "\nStack Trace:");
      writeStackTrace(t);
      writeLine("********* End Debug Message **********\n");
    }

  }

  /**
   * Print a simple message in a debugging format to the log stream.  Use this method
   * in cases where you don't really need to know where the message came from.
   */
  public static void debugPrint(String msg) {
    writeLine(msg);
  }

  public static final void printFloats(String label, float[] v) {
    System.out.println(label + " - v1: " + v[0] + "  v2: " + v[1] + "  v3: " +
                       v[2]);
  }

  public static final void printInts(String label, int[] v) {
    System.out.println(label + " - v1: " + v[0] + "  v2: " + v[1] + "  v3: " +
                       v[2]);
  }

  private static void writeLine(String msg) {
    if (!muted) {
      // fall back to the console when no log stream is open
      PrintStream out = (output != null) ? output : console;
      out.println(msg);

      if (listener != null)
      {
        listener.accept(msg);
      }

      if (echoToConsole) {
        if (out != console) {
          console.println(msg);
        }
      }
    }
  }

  private static void writeStackTrace(Throwable throwable) {
    if (!muted) {
      // fall back to the console when no log stream is open
      PrintStream out = (output != null) ? output : console;
      throwable.printStackTrace(out);

      if (echoToConsole) {
        if (out != console) {
          throwable.printStackTrace(console);
        }
      }
    }
  }

  private static void reportToRenderer(String message) {
    if (errorReporting) {
      Renderer3.showNativePrompt("DEBUG ERROR", message);
    }
  }
  
   public static void setListener(StringCallback l)
  {
    listener = l;
  }
  
}
