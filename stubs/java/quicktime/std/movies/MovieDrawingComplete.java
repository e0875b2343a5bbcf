// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.std.movies;

public interface MovieDrawingComplete {
    int execute(Movie movie);
}
