// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.std.movies;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeBase;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;

/**
 * A movie read from its header: a sound file Java Sound reads gives one sound track, an AVI file
 * one video track of the size its header names. The stand-in decodes no samples or frames.
 * Times are in milliseconds (scale 1000).
 */
public class Movie {
    private static final int SCALE = 1000;
    /** Movies with a drawing callback, for taskAll. */
    private static final List drawing = new ArrayList();

    private final Track[] tracks;
    private final TimeBase timeBase;
    private final int duration;
    private final long size;
    private MovieDrawingComplete drawingProc;

    private Movie(Track track, int duration, long size) {
        tracks = new Track[] { track };
        this.duration = duration;
        this.size = size;
        timeBase = new TimeBase(SCALE, duration);
    }

    public static Movie fromFile(OpenMovieFile file) throws QTException {
        try {
            return read(file.getFile().toURI().toURL());
        } catch (IOException e) {
            throw new QTException(-43);
        }
    }

    public static Movie fromDataRef(DataRef ref, int flags) throws QTException {
        return read(ref.getUrl());
    }

    /** Anything else than AVI and the sound formats Java reads fails with noMovieFound (-2048). */
    private static Movie read(URL url) throws QTException {
        byte[] head = new byte[72];
        long size = 0;
        int n = 0;
        try (InputStream in = new BufferedInputStream(url.openStream())) {
            int r;
            while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
                n += r;
            }
            size = n;
            byte[] rest = new byte[1 << 16];
            while ((r = in.read(rest)) > 0) {
                size += r;
            }
        } catch (IOException e) {
            throw new QTException(-43);
        }
        if (n == head.length && tag(head, 0).equals("RIFF") && tag(head, 8).equals("AVI ")) {
            long microsPerFrame = intAt(head, 32);
            long frames = intAt(head, 48);
            VideoMedia media = new VideoMedia((int) intAt(head, 64), (int) intAt(head, 68));
            return new Movie(new Track(media), (int) (frames * microsPerFrame / 1000), size);
        }
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(url);
            int millis = (int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
            return new Movie(new Track(new SoundMedia()), millis, size);
        } catch (Exception e) {
            throw new QTException(-2048);
        }
    }

    private static String tag(byte[] b, int at) {
        return new String(b, at, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static long intAt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (long) (b[at + 3] & 0xff) << 24;
    }

    public int getTrackCount() throws StdQTException {
        return tracks.length;
    }

    /** Tracks are numbered from 1; another index fails with badTrackIndex (-2029). */
    public Track getIndTrack(int index) throws QTException {
        if (index < 1 || index > tracks.length) {
            throw new QTException(-2029);
        }
        return tracks[index - 1];
    }

    /** The size of the video track, 0 by 0 for a sound movie. */
    public QDRect getBox() {
        for (int i = 0; i < tracks.length; i++) {
            try {
                if (tracks[i].getMedia() instanceof VideoMedia) {
                    VideoMedia video = (VideoMedia) tracks[i].getMedia();
                    return new QDRect(video.getWidth(), video.getHeight());
                }
            } catch (QTException e) {
            }
        }
        return new QDRect(0, 0);
    }

    public void setDrawingCompleteProc(int flags, MovieDrawingComplete proc) throws StdQTException {
        synchronized (drawing) {
            drawingProc = proc;
            if (!drawing.contains(this)) {
                drawing.add(this);
            }
        }
    }

    public void removeDrawingCompleteProc() throws StdQTException {
        synchronized (drawing) {
            drawingProc = null;
            drawing.remove(this);
        }
    }

    /** Calls the drawing callback of every running movie that has a picture. */
    public static void taskAll(int maxMilliSecToUse) {
        Object[] movies;
        synchronized (drawing) {
            movies = drawing.toArray();
        }
        for (int i = 0; i < movies.length; i++) {
            Movie movie = (Movie) movies[i];
            MovieDrawingComplete proc = movie.drawingProc;
            if (proc != null && movie.timeBase.getRate() != 0f && movie.getBox().getWidth() > 0) {
                proc.execute(movie);
            }
        }
    }

    public void abortPrePreroll(int err) throws StdQTException {
    }

    /** Local data is loaded whole. */
    public int maxLoadedTimeInMovie() throws QTException {
        return duration;
    }

    public int getDuration() throws StdQTException {
        return duration;
    }

    public int getTimeScale() throws StdQTException {
        return SCALE;
    }

    public int getDataSize(int startTime, int length) throws StdQTException {
        return (duration == 0) ? 0 : (int) (size * length / duration);
    }

    public TimeBase getTimeBase() throws StdQTException {
        return timeBase;
    }
}
