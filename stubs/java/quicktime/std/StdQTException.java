// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.std;

import quicktime.QTException;

public class StdQTException extends QTException {
    public StdQTException(String message) {
        super(message);
    }
}
