// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime;

/** The session only counts open and close calls; the stand-in reports itself as version 6.1. */
public final class QTSession {
    private static int openCount = 0;

    public static synchronized void open() throws QTException {
        openCount++;
    }

    public static synchronized void close() {
        if (openCount > 0) {
            openCount--;
        }
    }

    public static synchronized boolean isInitialized() {
        return openCount > 0;
    }

    public static int getQTMajorVersion() {
        return 6;
    }

    public static int getQTMinorVersion() {
        return 1;
    }
}
