// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.app.time;

import quicktime.QTException;
import quicktime.std.movies.Movie;

/** While movies are added, a daemon thread tasks them 25 times a second. */
public class TaskAllMovies {
    private static int count = 0;
    private static Thread tasker;

    public static synchronized void addMovieAndStart() throws QTException {
        count++;
        if (tasker == null) {
            tasker = new Thread("QuickTime stand-in tasker") {
                public void run() {
                    while (isRunning()) {
                        Movie.taskAll(0);
                        try {
                            Thread.sleep(40);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
            tasker.setDaemon(true);
            tasker.start();
        }
    }

    public static synchronized void removeMovie() throws QTException {
        if (count > 0) {
            count--;
        }
    }

    private static synchronized boolean isRunning() {
        if (count == 0) {
            tasker = null;
            return false;
        }
        return true;
    }
}
