// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.std.movies;

import java.awt.Dimension;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.Media;

public class Track {
    private final Media media;
    private Dimension dimensions;

    Track(Media media) {
        this.media = media;
    }

    public Media getMedia() throws QTException {
        return media;
    }

    public void setDimensions(Dimension dimensions) throws StdQTException {
        this.dimensions = dimensions;
    }
}
