/*
 * Finds texture files by name in a directory tree, searching depth-first and remembering each hit.
 * The cache and the default directory are static, set up by the first instance as the media
 * directory's texture folder, and shared by all instances.
 */
package muse.texture;

import java.io.File;
import java.util.Hashtable;

import muse.util.MediaLocation;
import muse.util.DebugLog;

public class TextureFinder
{
    private static File textureDirectory;
    /**
     * Keyed by texture name alone, so once a name is found, every search for it returns that file
     * whatever directory is given. Misses are not stored and rescan the tree each time.
     */
    private static Hashtable cache;

    public TextureFinder()
    {
        if (cache == null) {
            cache = new Hashtable(30);
            textureDirectory = new File(MediaLocation.getMediaDir() + "/texture");
            DebugLog.debugPrint("Texture finder initialized with " + textureDirectory);
        }
    }

    public File find(String a_tex_name)
    {
        return searchRecursive(textureDirectory, a_tex_name);
    }

    public File findInDirectory(String a_tex_path, String a_tex_name)
    {
        return searchRecursive(new File(a_tex_path), a_tex_name);
    }

    public File findFile(File a_tex_path, String a_tex_name)
    {
        return searchRecursive(a_tex_path, a_tex_name);
    }

    public String findPath(String a_tex_name)
    {
        File tex = searchRecursive(textureDirectory, a_tex_name);
        return tex != null ? tex.getAbsolutePath() : null;
    }

    public String findPathIn(String a_tex_path, String a_tex_name)
    {
        File tex = searchRecursive(new File(a_tex_path), a_tex_name);
        return tex != null ? tex.getAbsolutePath() : null;
    }

    public String findPathInFolder(File a_tex_path, String a_tex_name)
    {
        File tex = searchRecursive(a_tex_path, a_tex_name);
        return tex != null ? tex.getAbsolutePath() : null;
    }

    public String getDirectoryPath()
    {
        return textureDirectory.getAbsolutePath();
    }

    public void setDirectory(String a_tex_path)
    {
        // Changes the default directory for all instances; names already cached still resolve to
        // their old files.
        textureDirectory = new File(a_tex_path);
    }

    private File searchRecursive(File a_tex_dir, String a_tex_name)
    {
        if (cache.containsKey(a_tex_name)) {
            return (File)cache.get(a_tex_name);
        }

        if (a_tex_dir == null) {
            DebugLog.warn("Cannot find texture " + a_tex_name + " in null directory");
            return null;
        }

        // The name is tried directly in this directory before any subdirectory, so a shallower
        // match wins.
        File tempFile = new File(a_tex_dir.getAbsolutePath() + File.separator + a_tex_name);
        if (tempFile.exists()) {
            cache.put(a_tex_name, tempFile);
            return tempFile;
        }

        // Subdirectories are searched depth-first in the order list returns; for grass.png kept in
        // texture/a, texture/grass.png is tried first, then texture/a/grass.png is found and
        // cached.
        String[] dirs = a_tex_dir.list();
        // list gives null when the path is not a readable directory, which ends this branch with
        // null.
        if (dirs != null) {
            for (int i = 0;  i < dirs.length; i++) {
                tempFile = new File(a_tex_dir.getAbsolutePath() + File.separator + dirs[i]);
                if (tempFile.isDirectory()) {
                    tempFile = searchRecursive(tempFile, a_tex_name);
                    if (tempFile != null) {
                        cache.put(a_tex_name, tempFile);
                        return tempFile;
                    }
                }
            }
        }
        return null;
    }
}
