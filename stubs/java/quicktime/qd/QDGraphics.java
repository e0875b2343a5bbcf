// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.qd;

import quicktime.QTException;

public class QDGraphics {
    private final PixMap pixMap;

    public QDGraphics(QDRect bounds) throws QTException {
        pixMap = new PixMap(new int[bounds.getWidth() * bounds.getHeight()]);
    }

    public PixMap getPixMap() throws QTException {
        return pixMap;
    }
}
