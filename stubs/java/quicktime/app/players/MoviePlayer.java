// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.app.players;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeBase;
import quicktime.std.movies.Movie;

/** Plays a movie on its time base; volume and mute are kept for the caller, nothing sounds. */
public class MoviePlayer {
    private final Movie movie;
    private QDGraphics gWorld;
    private boolean muted = false;
    private float volume = 1f;

    public MoviePlayer(Movie movie) throws QTException {
        this.movie = movie;
    }

    public QDRect getDisplayBounds() throws StdQTException {
        return movie.getBox();
    }

    public void setGWorld(QDGraphics gWorld) throws QTException {
        this.gWorld = gWorld;
    }

    public QDGraphics getGWorld() {
        return gWorld;
    }

    public float getRate() throws StdQTException {
        return movie.getTimeBase().getRate();
    }

    public void setRate(float rate) throws StdQTException {
        movie.getTimeBase().setRate(rate);
    }

    public void setTime(int time) throws StdQTException {
        movie.getTimeBase().setTime(time);
    }

    public TimeBase getTimeBase() throws StdQTException {
        return movie.getTimeBase();
    }

    public boolean isMuted() throws StdQTException {
        return muted;
    }

    public void setMuted(boolean muted) throws StdQTException {
        this.muted = muted;
    }

    public float getVolume() throws StdQTException {
        return volume;
    }

    public void setVolume(float volume) throws StdQTException {
        this.volume = volume;
    }
}
