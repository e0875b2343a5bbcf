// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.util;

public class QTBuild {
    public static String info() {
        return "QuickTime for Java stand-in " + getVersion() + "." + getSubVersion();
    }

    public static int getVersion() {
        return 6;
    }

    public static int getSubVersion() {
        return 1;
    }
}
