// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.std.movies.media;

import java.net.MalformedURLException;
import java.net.URL;

import quicktime.QTException;

/** A reference to movie data by URL; a URL Java can't open is refused (-2000, badDataRefIndex). */
public class DataRef {
    private final URL url;

    public DataRef(String url) throws QTException {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            throw new QTException(-2000);
        }
    }

    public URL getUrl() {
        return url;
    }
}
