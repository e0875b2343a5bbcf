/*
 * Builds the cache directory from the media directory plus a per-render-API subfolder, creates it
 * if it is absent, and returns files inside it. The path is computed once and kept in static
 * state.
 */
package muse.util;

import java.io.File;

import muse.texture.RenderApi;

public class CacheDir {

    private static String cacheDir = null;

    private static boolean initialized = false;

    public CacheDir() {
        if (!initialized)
            ensureCacheDir();
    }

    private static void ensureCacheDir() {
        // The trailing slash lets getCacheFile append a bare file name.
        cacheDir = MediaLocation.getMediaDir()
                 + "/cache/"
                 + RenderApi.getName()
                 + "/";

        File dir = new File(cacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        initialized = true;
    }

    public static File getCacheFile(String name) {
        if (!initialized)
            ensureCacheDir();
        return new File(cacheDir + name);
    }

}
