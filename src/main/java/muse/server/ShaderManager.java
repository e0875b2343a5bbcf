package muse.server;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import muse.renderer.ClipShader;
import muse.renderer.Shader;
import muse.renderer.ShaderCompiler;
import muse.renderer.ShaderProvider;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;

/**
 * Server-side ShaderProvider that loads shaders from the media directory
 * and caches them by name.
 */
public class ShaderManager implements ShaderProvider {
    
    /**
     * This stores shaders keyed by their name (without directory or
     * extension).
     */
    private Hashtable shaderCache = new Hashtable(10, 10.0f);
    
    /**
     * Created once, on the first directory load, and cached under its own texture name.
     */
    private ClipShader clipShader;
    
    private ShaderCompiler shaderCompiler;
    
    public ShaderManager() {
        shaderCompiler = new ShaderCompiler(null, null);
    }
    
    /**
     * loadShaders - this will look in the shaders directory and in its
     * engineType subdirectory and load up all the Shader's that are there.
     * This utilizes the ShaderCompiler class to actually do the work, but
     * just tells the compiler where the shaders are and that's it.
     * 
     * @param location Not used.
     * @param engineType The hardware type used in this particular zone.
     */
    public void loadShaders(String location, String engineType) {
        // The shared directory is loaded first, then the engineType subdirectory. A shader with
        // the same key in the subdirectory replaces the shared one.
        loadShadersFromDir(
            MediaLocation.getMediaDir() + File.separator + "shaders" +
            File.separator);
        loadShadersFromDir(
            MediaLocation.getMediaDir() + File.separator + "shaders" +
            File.separator + engineType + File.separator);
    }

    /**
     * Gets the number of Shaders stored by the ShaderManager.
     * 
     * @return - the number of shaders.
     */
    public int getShaderCount() {
        return this.shaderCache.size();
    }
    
    /**
     * With the shortcut name, get at the shader itself, which can be
     * used to lock out its use, or reference it when the entity needs
     * to set it.
     * 
     * @param name - The string name (ie. the path used for the shader)
     * @return The Shader requested by name; a new one is created and
     * cached if none is available.
     */
    public Shader getShader(String name) {
        // The key is the file name with the directory and last extension removed:
        // "a\\b\\wall.shader" becomes "wall". Names from different directories can therefore share
        // one entry. An unknown name creates and caches a new Shader, so this never returns null.
        String lookup = name.replace('\\', '/');
        
        // See if our lookup has any slash's
        int index = lookup.lastIndexOf("/");
        if (index != -1) {
            lookup = lookup.substring(index + 1);
        }

        // See if this lookup has any kind of extenstion, such
        // as ".shader"
        index = lookup.lastIndexOf(".");
        if (index != -1) {
            lookup = lookup.substring(0, index);
        }
        
        Shader ret = (Shader) this.shaderCache.get(lookup);
        if (ret != null) {
            return ret;
        }
        
        // Create a new shader and cache it
        ret = new Shader();
        ret.initialize(lookup);
        this.shaderCache.put(lookup, ret);
        return ret;
    }
    
    /**
     * Uses the same key as getShader, but returns null when nothing is cached under it.
     */
    public Shader getShaderNoAutoCreate(String name) {
        String lookup = name.replace('\\', '/');
        
        // See if our lookup has any slash's
        int index = lookup.lastIndexOf("/");
        if (index != -1) {
            lookup = lookup.substring(index + 1);
        }

        // See if this lookup has any kind of extenstion, such
        // as ".shader"
        index = lookup.lastIndexOf(".");
        if (index != -1) {
            lookup = lookup.substring(0, index);
        }
        
        return (Shader) this.shaderCache.get(lookup);
    }
    
    private void loadShadersFromDir(String dir) {
        if ( this.clipShader == null ) {
            this.clipShader = new ClipShader();
            this.clipShader.initialize("clip");
            this.shaderCache.put(this.clipShader.getTexture(), this.clipShader);
        }
        
        File d = new File(dir);
        if (d.isDirectory() == false) {
            Log.logInfo("ShaderManager[server:loadShaders]: No shader dir: " + dir);
            return;
        }
        
        // Now, walk the root of this directory, and load any .shader
        // files that we can find.
        File files[] = d.listFiles();
        
        Object shader = null;
        
        Vector v = new Vector(10, 10);
        
        for (int index = 0; index < files.length; index++) {
            if (files[index].isFile() == true &&
                files[index].getName().endsWith(".shader") == true) {
                // Try and compile this sucker.
                v.clear();
                
                // v is cleared before each compile, so it holds only this file's shaders.
                int shaders = shaderCompiler.compile(files[index], v, false);
                if (shaders == 0) {
                    DebugLog.fatal("Unable to load shader from: " + dir + " " +
                        "file: " + files[index]);
                } else {
                    shader = null;
                    
                    // Cache every compiled shader that has a base texture
                    for (int n = 0; n < shaders; n++) {
                        shader = (Shader) v.elementAt(n);
                        if (((Shader)shader).getTexture() == null) {
                            DebugLog.warn("Shader " + n + " in file \"" + files[index] + 
                                "\" doesn't have a base texture. NOT loading.");
                        } else {
                            // Keyed by base texture, which is the name getShader looks up after
                            // stripping directory and extension.
                            this.shaderCache.put(((Shader)shader).getTexture(), shader);
                        }
                    }
                }
            }
        }
    }
}
