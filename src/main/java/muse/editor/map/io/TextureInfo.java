/*
 * Resolves a map texture name to an image file found by TextureFinder, recording the found file's
 * bare name and its pixel size. The static directory and finder are set up by the first instance,
 * guarded by textureDir being null, and shared by all later instances.
 */
package muse.editor.map.io;

import java.io.File;
import java.io.FileNotFoundException;

import muse.jni.utility.Utility;
import muse.texture.TextureFinder;
import muse.util.MediaLocation;

class TextureInfo {

    private static String textureDir;
    private static TextureFinder textureFinder;
    String textureName;
    /**
     * Unchanged copy of the map's name, needed because textureName is overwritten while lookups
     * succeed or fail.
     */
    String originalName;
    int width, height;

    TextureInfo(String textureName) throws FileNotFoundException {
        this.textureName = textureName;
        originalName = new String(textureName);
        if (textureDir == null) {
            textureDir = MediaLocation.getMediaDir() + File.separator + "texture" + File.separator;
            textureFinder = new TextureFinder();
            new Utility();
        }
        // Lookups try the full name first and then only the part after the last '/', e.g.
        // base/wall and then wall. If both fail, the placeholder noicon.jpg at 64 by 64 is used.
        if (!findTexture()) {
            // findTexture may have rewritten textureName before failing, so it is reset before the
            // second attempt.
            this.textureName = originalName;
            // remove everything up to the last '/'
            if (this.textureName.indexOf("/") != -1) {
                String tmp = this.textureName.substring(this.textureName.lastIndexOf("/") + 1);
                System.out.println("Looking for texture : " + tmp);
                String backup = this.textureName;
                this.textureName = tmp;
                if (findTexture()) {
                    return;
                }
                this.textureName = backup;
            }
            System.out.println("Couldn't find texture: " + textureName);
            this.textureName = "noicon.jpg";
            width = 64;
            height = 64;
        }
    }

    /**
     * Tries name.jpg and then name.png. On a hit, backslashes in the path become slashes and
     * textureName becomes the part after the last one, so a\texture\wall.jpg gives wall.jpg.
     * Returns false if neither file is found or its size can't be read.
     */
    private boolean findTexture() {
        String filename = textureName + ".jpg";
        String path = textureFinder.findPath(filename);
        if (path == null) {
            filename = textureName + ".png";
            path = textureFinder.findPath(filename);
            if (path == null) {
                return false;
            }
        }
        filename = path.replace('\\', '/');
        if (filename.indexOf('/') != -1) {
            textureName = filename.substring(filename.lastIndexOf('/') + 1);
        } else {
            textureName = filename;
        }
        if (!loadImageSize(filename)) {
            System.out.println("TextureInfo: Unable to load the texture: " + filename);
            return false;
        }
        return true;
    }

    /**
     * Reads width and height through Utility.getImageSize, leaving both fields untouched when that
     * call fails.
     */
    private boolean loadImageSize(String filename) {
        int[] imageSize = new int[2];
        if (!Utility.getImageSize(filename, imageSize)) {
            return false;
        }
        this.width = imageSize[0];
        this.height = imageSize[1];
        return true;
    }

    String getTextureName() {
        return textureName;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("TextureInfo:- ");
        buf.append(" textureName: ");
        buf.append(textureName);
        buf.append("  originalName: ");
        buf.append(originalName);
        return buf.toString();
    }
}
