// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.app.audio;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.Media;

public class AudioMediaControl {
    private final Media media;
    private float balance = 0f;

    public AudioMediaControl(Media media) throws QTException {
        this.media = media;
    }

    public void setBalance(float balance) throws StdQTException {
        this.balance = balance;
    }
}
