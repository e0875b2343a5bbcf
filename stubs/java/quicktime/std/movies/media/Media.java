// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.std.movies.media;

/** The media of a track; the stand-in tells sound from video only. */
public class Media {
}
