package muse.util;

import java.io.File;

/**
* A simple class that knows where to find config and media on the file system.
*
*/
public class MediaLocation {

    private static final String DEFAULT_MEDIA_DIR = System.getProperty("user.dir")
                                                  + File.separator
                                                  + "muse"
                                                  + File.separator
                                                  + "media";


    private static String resolvedMedia = null;

    private static String mediaPath = null;

    public MediaLocation() {

    }

    /**
     * Establishes where Muse media should be found.  The "media" system
     * property takes precedence over the given path.
     *
     * @param defaultPath The path used when the "media" system property is
     * not set; may be null.
     * @return Always returns true.
     */
    public static boolean configure(String defaultPath) {
        String propsMediaDir = System.getProperty("media");
        if (propsMediaDir != null) {
            resolvedMedia = trimTrailingSeparators(propsMediaDir);
        } else if (defaultPath == null) {
            resolvedMedia = null;
        } else {
            resolvedMedia = trimTrailingSeparators(defaultPath);
        }
        if ((resolvedMedia != null) && !(new File(resolvedMedia).exists())) {
            Log.logFatalAndExit("Media location " + resolvedMedia + " does not exist.  "
                    + "Change the -Dmedia value.");
        }
        return true;
    }

    public static String getMediaDir() {

        // Resolve mediaPath variable if it is not already defined...
        if (mediaPath == null) {
            // Falls back to media/prod when muse/media does not exist:
            String propsMediaDir = System.getProperty("media");
            String muse_dir = System.getProperty("user.dir");
            // Make sure the working directory ends in a file separator:
            if (!muse_dir.endsWith("/") && !muse_dir.endsWith("\\")) {
                muse_dir = muse_dir + File.separator;
            }
            if (propsMediaDir != null) {
                mediaPath = trimTrailingSeparators(propsMediaDir);
            } else {
                mediaPath = muse_dir
                        + "muse"
                        + File.separator
                        + "media";
            }
            mediaPath = trimTrailingSeparators(mediaPath);

            // prepare for worst case scenario, try to resolve the
            // difference between a dev setup and a production setup:
            if ((resolvedMedia == null) && !(new File(mediaPath)).exists()) {
                resolvedMedia = muse_dir
                        + "media"
                        + File.separator
                        + "prod";
                if (!(new File(resolvedMedia)).exists()) {
                    Log.logFatalAndExit("Default media location " + mediaPath
                            + " does not exist.  Change the -Dmedia value.");
                }
            }
        }
        return (resolvedMedia == null ? mediaPath : resolvedMedia);
    }

    /** Converts slashes to File.separators and removes trailing slashes */
    private static String trimTrailingSeparators(String path) {
        while (path.endsWith("/") || path.endsWith("\\")) {
            path = path.substring(0, path.length() - 1);
        }
        return (new File(path)).getPath();
    }

}
