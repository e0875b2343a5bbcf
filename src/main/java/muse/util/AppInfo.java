/*
 * Holds constant version and platform strings plus a static debug flag that each constructor call
 * overwrites.
 */
package muse.util;

public class AppInfo {
  public static final String VERSION = "2.0.0";
  public static final String PLATFORM = "browser";

  public static boolean debugMode = false;

  public AppInfo(boolean debug) {
    debugMode = debug;
  }
}
