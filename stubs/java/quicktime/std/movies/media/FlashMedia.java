// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.std.movies.media;

public class FlashMedia extends Media {
}
