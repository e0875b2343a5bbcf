// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.io;

import java.io.File;

public class QTFile extends File {
    public QTFile(String path) {
        super(path);
    }
}
