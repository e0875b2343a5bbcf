// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.util;

public class QTUtils {
    /** The stand-in holds no native memory. */
    public static void reclaimMemory() {
    }
}
