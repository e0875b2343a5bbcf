// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime;

public class QTException extends Exception {
    private final int errorCode;

    public QTException(String message) {
        super(message);
        errorCode = 0;
    }

    public QTException(int errorCode) {
        super("QuickTime error " + errorCode);
        this.errorCode = errorCode;
    }

    public int errorCode() {
        return errorCode;
    }
}
