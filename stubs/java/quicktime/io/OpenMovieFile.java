// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.io;

import quicktime.QTException;

public class OpenMovieFile {
    private final QTFile file;

    private OpenMovieFile(QTFile file) {
        this.file = file;
    }

    /** Fails with fnfErr (-43) when the file can't be read. */
    public static OpenMovieFile asRead(QTFile file) throws QTException {
        if (!file.canRead()) {
            throw new QTException(-43);
        }
        return new OpenMovieFile(file);
    }

    public QTFile getFile() {
        return file;
    }
}
