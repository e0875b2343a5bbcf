/*
 * Loads, binds, caches and deletes GL textures by name, and fetches missing files through a
 * ResourceBroker. lookupInt is the entry point. A cached name returns its bind index at once;
 * otherwise a Texture2 is created, uploaded by bindTexture and cached, and a file the broker lacks
 * is requested for download. The broker callback queues the received texture, and
 * processPendingTextures uploads it again under its existing GL name, so bind indices handed out
 * earlier now show the real image. Two maps, one by name and one by bind index, hold the cache,
 * and the lock on texturesById also guards the pending and requested lists. init must run before
 * lookups.
 */
package muse.renderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import muse.client.ResourceBroker;
import muse.client.ResourceListener;
import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.texture.GlContext;
import muse.texture.RenderResources;
import muse.util.DebugLog;
import muse.util.FileNames;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.PropertiesManager;

public class TextureManager implements RenderResources, ResourceListener {
    private DmglWindow window;
    private ShaderManager shaderManager;
    /**
     * Cache keyed by GL bind index as a boxed Integer; its monitor also guards pendingTextures and
     * requestedTextures.
     */
    private Map texturesById = new HashMap();
    /**
     * Cache keyed by the texture path without the "texture/" prefix, which the broker requests and
     * getFullPath add back.
     */
    private Map texturesByName = new HashMap();
    private ResourceBroker resourceBroker;
    /**
     * Textures received from the broker that are waiting to be uploaded on the render thread by
     * processPendingTextures.
     */
    private Vector pendingTextures;
    /**
     * Textures with a broker fetch in flight, kept to suppress duplicate requests.
     */
    private Vector requestedTextures;
    /**
     * Image that loadDefaultTexture loads when a native loader fails; setDefaultTexture can
     * replace it.
     */
    private File defaultTexture = new File("texture/misc/noicon.jpg");
    private int magFilter = GL.GL_LINEAR;
    private int minFilter = GL.GL_LINEAR;
    /**
     * Minification filter used when mipmaps are built; setTextureQuality sets all three filters
     * together.
     */
    private int mipFilter = GL.GL_LINEAR_MIPMAP_LINEAR;
    /**
     * Scale passed to the native loaders for textures with flag 64; other textures load at scale
     * 1.
     */
    private int textureScale;
    private boolean edgeClampSupported;
    /**
     * Static so that renderers such as LightmapRenderLayer can read it; it stays -1 until init
     * runs.
     */
    private static int whiteTextureId = -1;
    
    public TextureManager(DmglWindow window, ResourceBroker resourceBroker) {
        this.window = window;
        this.resourceBroker = resourceBroker;
        
        if (this.resourceBroker == null) {
            DebugLog.warnWithException("TextureManager instantiated without a valid ResourceBroker! Please investigate.",
                                         new Throwable());
        }
        
        pendingTextures = new Vector();
        requestedTextures = new Vector();
        
        PropertiesManager props = PropertiesManager.getPropertiesManager();
        textureScale = props.getIntProperty("client", "textureScale");
        // A 0 from the property becomes 1, so the loaders never receive a zero scale.
        if (textureScale == 0) {
            textureScale = 1;
        }
    }
    
    /**
     * Sets whiteTextureId and edgeClampSupported, so it has to run before textures are looked up
     * or bound.
     */
    final void init() {
        String mediaPath = new StringBuffer().append(MediaLocation.getMediaDir()).append(File.separator).toString();
        String[] checkForFiles = {
			"texture/misc/noicon.jpg", "texture/misc/noicon.png","texture/misc/white.jpg"
        };
        
        // The program exits if any required default texture is missing under the media directory,
        // because the fallbacks in lookupInt load these files.
        for (int i = 0; i < checkForFiles.length; i++) {
            if (!new File(new StringBuffer().append(mediaPath).append(checkForFiles[i]).toString()).exists()) {
                Log.logFatalAndExit(new StringBuffer().append("TextureManager: An important texture is missing: ")
                                            .append(mediaPath).append(checkForFiles[i])
                                            .append("\nPlease re-install.").toString());
            }
        }
        
		// Loaded with flags 0, so the texture gets no mipmaps and no scaling. It is bound before
		// edgeClampSupported is read, so if its shader asks for clamping it gets GL_CLAMP.
		whiteTextureId = lookupInt("texture/misc/white.jpg", 0);
        edgeClampSupported = window.isExtensionSupported("GL_SGIS_texture_edge_clamp");
        Log.logInfo(new StringBuffer().append("TextureManager - texture edge clamp support: ")
                            .append(edgeClampSupported).toString());
    }
    
    /** Gets the bind index of the white texture. */
    public static int getWhiteTextureId() {
        return whiteTextureId;
    }
    
    /** @see #lookupInt(String, int) */
    public final int lookupIndex(String name) {
        return lookupInt(name, 0);
    }
    
    /**
     * Gets the index to which the texture is bound, binding it first if it is not cached yet.
     * Returns 0 if neither the texture nor the default texture can be found.
     */
    public final int lookupInt(String textureName, int flags) {
        // Set to 1 when the broker returned the file and left at 0 when the default file was used;
        // this decides whether a fetch is requested below.
        int i = 0;
        String newTextureName;
        
        /* get a properly formatted file name */
        newTextureName = FileNames.removePrefix(FileNames.normalizeSlashes(textureName), "texture/");
        
        // A cache hit returns at once, so repeated lookups of a name never reload the image or
        // issue another request.
        Texture2 texture = findCachedTexture(newTextureName);
        if (texture != null) {
            return texture.getBindIndex();
        }
        
        /* Ask the broker for the file; fall back to the default texture if it is missing. */
        File textureFile = resourceBroker.getFile(new StringBuffer().append("texture/").append(newTextureName).toString());
        // A .png request checks for the .png default and anything else for the .jpg one. The texture
        // keeps its requested name, so it is cached and fetched under that name.
        if (textureFile == null) {
            i = 0;
            String defaultTexFile = "texture/misc/noicon.jpg";
            if (newTextureName.endsWith(".png")) {
                defaultTexFile = "texture/misc/noicon.png";
            }
            textureFile = resourceBroker.getFile(defaultTexFile);
            if (textureFile == null) {
                DebugLog.fatalWithException(new StringBuffer().append(newTextureName)
                                                    .append(" was not found, and couldn't even find the default '")
                                                    .append(defaultTexFile).append("' texture.").toString(),
                                              new Throwable());
                return 0;
            }
            // A name without a .jpg or .png extension can be neither loaded nor fetched, so the
            // default texture's own entry is used.
            if (!newTextureName.endsWith(".jpg") && !newTextureName.endsWith(".png")) {
                // For example, a missing "foo.tga" resolves to the entry for
                // "texture/misc/noicon.jpg". The broker has just returned that file, so the
                // recursive call does not fall back a second time.
                return lookupInt(defaultTexFile, flags);
            }
        } else {
            i = 1;
        }
        /* new texture never before seen - needs to be defined */
        texture = new Texture2(newTextureName, flags);
        /* Binds the texture to the GL and registers it in the cache */
        bindTexture(texture);
        // Only textures whose file was missing get fetched. Until the file arrives, the texture
        // keeps whatever bindTexture could upload for it under its bind index.
        if (i == 0) {
            requestTexture(texture);
        }
        return texture.getBindIndex();
    }
    
    public boolean isReady(int textureId) {
        Texture2 texture = getTextureById(textureId);
        if (texture == null) {
            return false;
        }
        // Only a cached texture that carries flag 2 counts as ready, so unknown ids and ids from
        // uploadRawTexture give false.
        return texture.hasFlag(2);
    }
    
    public String getTextureName(int textureId) {
        Texture2 texture = getTextureById(textureId);
        if (texture == null) {
            return null;
        }
        // Returns the absolute media path rather than the cache name.
        return getFullPath(texture.getPath());
    }

	public final Shader loadShader(String shaderFileName)
	{
		// Without a shader manager a new Shader is returned, so bindTexture can query surface
		// parameters before setShaderManager has been called.
		if (shaderManager!=null)
			return shaderManager.getShader(shaderFileName);
		return new Shader();
	}	
	
    public final void setTextureQuality(int textureQuality) {
        // Only 1 and 2 are accepted. Any other value logs a warning and leaves the current
        // filters, which start at the HIGH values, unchanged. Changes apply only to textures bound
        // afterwards.
        switch (textureQuality) {
            case 1:
                magFilter = GL.GL_NEAREST;
                minFilter = GL.GL_NEAREST;
                mipFilter = 9985;
                Log.logInfo("Texture Quality is set to: LOW");
                break;
            
            case 2:
                magFilter = GL.GL_LINEAR;
                minFilter = GL.GL_LINEAR;
                mipFilter = GL.GL_LINEAR_MIPMAP_LINEAR;
                Log.logInfo("Texture Quality is set to: HIGH");
                break;
            
            default:
                Log.logWarning(new StringBuffer().append("TextureManager Error - Invalid texture quality setting: ")
                                       .append(textureQuality)
                                       .append(".\nValid values are 1 (low) or 2 (high). Default values will be used.").toString());
        }
    }
    
    public final void processPendingTextures() {
        // Drains the queue filled by resourceReceived while holding the same lock, so no texture
        // is added during the drain. Java monitors are reentrant, so cacheTexture can take this
        // lock again inside the loop.
        synchronized (texturesById) {
            while (!pendingTextures.isEmpty()) {
                Texture2 tex = (Texture2) pendingTextures.firstElement();
                pendingTextures.removeElementAt(0);
                // The texture already has a GL name from lookupInt, so bindTexture uploads into
                // that name and existing bind indices pick up the real image.
                bindTexture(tex);
                cacheTexture(tex);
            }
        }
    }
    
    public final void reloadTexture(int textureId) {
        Texture2 texture = getTextureById(textureId);
        texture.clearFlag(48);
        // Uploads the file again under the same GL name; the id must be in the cache.
        bindTexture(texture);
    }
    
    final public void bindTexture(Texture2 texture) {
        /* Make sure this is only being run on the render thread or the AWT event thread */
        if (!((Thread.currentThread().getName()).equals("Renderer")) &&
                    !Thread.currentThread().getName().startsWith("AWT-EventQueue")) {
            Log.logFatalException(new StringBuffer().append("Texture ").append(texture.getPath())
                                          .append(" was not bound on the rendering thread...").toString(),
                                  new IllegalStateException());
        }
        
        if (texture.getBindIndex() == -1) {
            // A GL name is generated only the first time, and later rebinds reuse it, so bind
            // indices already handed out stay valid.
            texture.setBindIndex(window.genTextures(1));
        }
        // An unpack alignment of 1 lets rows of any byte width, such as odd-width 3-byte RGB rows,
        // upload without padding.
        window.pixelStore(GL.GL_UNPACK_ALIGNMENT, 1);
        window.bindTexture(GL.GL_TEXTURE_2D, texture.getBindIndex());
        
        /* flag 32: clamp the texture */
        if (texture.hasFlag(32) ||
                    loadShader(texture.getPath()).getSurfaceParam(Shader.NOREPEAT)) {
            // GL_CLAMP_TO_EDGE needs the extension checked in init; without it, plain GL_CLAMP is
            // used.
            if (edgeClampSupported) {
                window.texParameter(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
                window.texParameter(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
            } else {
                window.texParameter(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP);
                window.texParameter(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP);
            }
        } else {
            window.texParameter(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
            window.texParameter(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
        }
        window.texParameter(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, magFilter);
        /* flag 16: build mipmaps */
        if (texture.hasFlag(16) &&
                    !loadShader(texture.getPath()).getSurfaceParam(Shader.NOMIPMAP)) {
            // Mipmap filtering needs flag 16 and no NOMIPMAP in the path's shader; otherwise
            // minFilter applies.
            window.texParameter(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, mipFilter);
        } else {
            window.texParameter(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, minFilter);
        }
        
        String fullPath = getFullPath(texture.getPath());
        // The format selects the native loader; any other format value uploads no image but is
        // still cached below.
        switch (texture.getFormat()) {
            case 0: // jpg
                if (!window.texImageJPG(fullPath, texture.hasFlag(16),
                                      /* do we want mipmaps */
                                             texture.hasFlag(64) ? textureScale : 1)) {
                    /* do we want scaling */
                    DebugLog.warnWithException(new StringBuffer().append("TextureManager: An error occurred in the native jpg loader with texture [")
                                                       .append(fullPath).append("]").toString(),
                                                 new Throwable());
                    // On a loader failure the default image is loaded into the same GL name
                    // instead.
                    loadDefaultTexture(texture);
                }
                break;
            case 1: // png
                if (!window.texImagePNG(fullPath, 32856/* GLT_RGBA8 */, texture.hasFlag(16),
                                       /* do we want mipmaps */
                                               texture.hasFlag(64) ? textureScale : 1)) {
                    /* do we want scaling */
                    DebugLog.warn(new StringBuffer().append("TextureManager: An error occurred in the native png loader with texture [")
                                          .append(fullPath).append("]").toString());
                    loadDefaultTexture(texture);
                }
            break;
            case 2: // tga
                if (!window.texImageTGA(fullPath, GL.GL_RGB, texture.hasFlag(16),
                                      /* do we want mipmaps */
                                                texture.hasFlag(64) ? textureScale : 1)) {
                    
                        /* do we want scaling */
                    DebugLog.warn(new StringBuffer().append("TextureManager: An error occurred in the native tga loader with texture [")
                                          .append(fullPath).append("]").toString());
                    loadDefaultTexture(texture);
                }
                break;
            default:
                break;
        }
        // Caching follows every upload, so a texture whose default load also failed is cached
        // under bind index -1.
        cacheTexture(texture);
    }
    
    public final int uploadRawTexture(short[] data, int size) {
        // The texture is not entered in the caches, so clearAll and deleteTexturesByFlag never
        // delete it. The data holds one 5-6-5 packed short per texel, so a size of 64 needs 4096
        // shorts.
        int texId = window.genTextures(1);
        window.pixelStore(GL.GL_UNPACK_ALIGNMENT, 1);
        window.bindTexture(GL.GL_TEXTURE_2D, texId);
        if (edgeClampSupported) {
            window.texParameter(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
            window.texParameter(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
        } else {
            window.texParameter(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP);
            window.texParameter(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP);
        }
        window.texParameter(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
        window.texParameter(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
        window.texImage(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, size, size, 0, GL.GL_RGB,
                        GL.GL_UNSIGNED_SHORT_5_6_5, data);
        return texId;
    }
    
    final void setShaderManager(ShaderManager manager) {
        shaderManager = manager;
    }
    
    final ShaderManager getShaderManager() {
        return shaderManager;
    }
    
    final void setDefaultTexture(String filename) {
        // Replaces the file that loadDefaultTexture reads; if the broker finds nothing, the previous
        // file is kept.
        File file = resourceBroker.getFile(filename);
        if (file == null) {
            DebugLog.warn(new StringBuffer().append("TextureManager: Unable to load the default texture file = ")
                                  .append(filename).toString());
        } else {
            defaultTexture = file;
        }
    }
    
    public final void deleteTexturesByFlag(int flag) {
        synchronized (texturesById) {
            // The values are copied first, so uncacheTexture can remove map entries during the
            // loop without disturbing the iteration.
            Object[] textures = texturesById.values().toArray();
            int i = textures.length - 1;
            while (i >= 0) {
                Texture2 t = (Texture2) textures[i];
                if (t.hasFlag(flag)) {
                    window.deleteTexture(t.getBindIndex());
                    uncacheTexture(t);
                }
                i--;
            }
        }
    }
    
    public final void clearAll() {
        synchronized (texturesById) {
            Iterator i = texturesById.values().iterator();
            while (i.hasNext()) {
                // Each GL name is deleted before the maps are emptied; the pending and requested
                // lists are left as they are.
                window.deleteTexture(((Texture2) i.next()).getBindIndex());
            }
            texturesById.clear();
            texturesByName.clear();
        }
    }
    
    /** Make a report of all the residently bound textures. */
    public final void dumpResidentTextures(String filepath) {
        writeTextureReport(filepath, true);
    }
    
    /** Make a report of all the bound textures, resident or not. */
    public final void dumpAllTextures(String filepath) {
        writeTextureReport(filepath, false);
    }
    
    /**
     * Dump a report to a file
     * @param filepath name of the file to write in; if null, all output is sent to the debug log output
     * @param residentOnly true for dumping only textures resident in the gl, false for dumping all textures
     */
    private final void writeTextureReport(String filepath, boolean residentOnly) {
        // Reused for every texture; readTextureInfo overwrites all four slots each time.
        int texInfo[] = new int[4];
        long totalTextureMem = 0;
        try {
            PrintStream out;
            if (filepath == null) {
                out = DebugLog.output;
            } else {
                // Autoflush is on, so each println reaches the file.
                out = new PrintStream(new FileOutputStream(new File(filepath)), true);
            }
            String fullPath;
            out.println(new StringBuffer().append("#(resident bindTexture)").append("textureName,").append("fileName,").append("width,")
                                .append("height,").append("bpp,")
                                .append("total,").append("fileSize").toString());
            /* textureName is what is stored and looked up; fileName is the full path of the
             * texture file. Width and height are in pixels, bpp is bytes per pixel and total
             * is width * height * bpp.
             */
            synchronized (texturesById) {
                Iterator texIter = texturesById.values().iterator();
                Texture2 textureT;
                while (texIter.hasNext()) {
                    textureT = (Texture2) texIter.next();
                    if (residentOnly &&
                                !window.isTextureResident(textureT.getBindIndex())) {
                        continue;
                    }
                    fullPath = getFullPath(textureT.getPath());
                    readTextureInfo(fullPath, texInfo);
                    out.println(new StringBuffer().append(textureT.getPath()).append(",").append(fullPath).append(",").append(texInfo[0])
                                        .append(",").append(texInfo[1]).append(",").append(texInfo[2]).append(",")
                                        .append(texInfo[0] * texInfo[1] * texInfo[2]).append(",").append(texInfo[3])
                                        .toString());
                    // For example, a 256 x 256 png counts 256 * 256 * 4 = 262144 bytes toward the
                    // total.
                    totalTextureMem += texInfo[0] * texInfo[1] * texInfo[2];
                }
            }
            out.println(new StringBuffer().append("#total size of textures (in bytes): ").append(totalTextureMem).toString());
            // Only a stream this method opened is closed; the debug log stream stays open.
            if (filepath != null) out.close();
        } catch (Exception e) {
            // Any exception, such as a file that cannot be opened, only logs a warning.
            DebugLog.warnWithException(new StringBuffer().append("Cannot print to file ").append(filepath).toString(), e);
        }
    }
    
    /**
     * Get the "geometry" of a texture.
     *
     * Array texInfo stores:
     * 0 - width of texture in pixels
     * 1 - height of texture in pixels
     * 2 - bytes per pixel of texture
     * 3 - file size of texture (in bytes)
     */
    private void readTextureInfo(String filepath, int[] texInfo) {
        File f = new File(filepath);
        // Width and height are zeroed first, so a failed size query reports 0 rather than the
        // previous texture's values.
        texInfo[0] = 0;
        texInfo[1] = 0;
        if (!window.getTextureSize(filepath, texInfo, textureScale)) {
            DebugLog.debugPrint(new StringBuffer().append("DmglWindow.getTextureSize() returned FALSE for file ").append(filepath)
                                        .toString());
        }
        // Bytes per pixel comes from the extension alone: 4 for png and 3 for anything else,
        // including tga.
        if (filepath.toLowerCase().endsWith("png")) {
            texInfo[2] = 4;
        } else {
            texInfo[2] = 3;
        }
        // File.length gives 0 for a file that does not exist.
        texInfo[3] = (int) f.length();
    }
    
    int getTextureScale() {
        return textureScale;
    }
    
    /** Store a texture in the cache. */
    void cacheTexture(Texture2 texture) {
        synchronized (texturesByName) {
            // Each map is locked on its own, so a reader can briefly find a texture in one map but
            // not yet in the other.
            texturesByName.put(texture.getPath(), texture);
        }
        synchronized (texturesById) {
            texturesById.put(new Integer(texture.getBindIndex()), texture);
        }
    }
    
    /**
     * Removes both keys; callers delete the GL texture before calling this.
     */
    private void uncacheTexture(Texture2 texture) {
        synchronized (texturesByName) {
            texturesByName.remove(texture.getPath());
        }
        synchronized (texturesById) {
            texturesById.remove(new Integer(texture.getBindIndex()));
        }
    }
    
    /** @return Returns previously defined texture on match, otherwise null if we haven't already bound this texture. */
    private Texture2 findCachedTexture(String path) {
        Texture2 t = (Texture2) null;
        synchronized (texturesByName) {
            t = (Texture2) texturesByName.get(path);
        }
        return t;
    }
    
    /**
     * Gets a cached texture for the given cache index.
     */
    public Texture2 getTextureById(int index) {
        Texture2 t = (Texture2) null;
        synchronized (texturesById) {
            t = (Texture2) texturesById.get(new Integer(index));
        }
        return t;
    }
    
    /** This method can fail */
    private void loadDefaultTexture(Texture2 texture) {
        // Loads the default image as a JPEG into the GL name that is currently bound, using the
        // texture's own mipmap and scale flags.
        if (!window.texImageJPG(defaultTexture.getPath(), texture.hasFlag(16),
                              /* do we want mipmaps */
                                        texture.hasFlag(64) ? textureScale : 1)) {
            /* do we want scaling */
            DebugLog.debugPrint(new StringBuffer().append("TextureManager: unable to load default texture = ")
                                        .append(defaultTexture.getPath()).toString());
            // Marks the texture as having no usable GL name.
            texture.setBindIndex(-1);
        }
    }
    
    private String getFullPath(String path) {
		// For example, "misc/noicon.jpg" becomes the media directory followed by
		// /texture/misc/noicon.jpg, so callers pass the cache name without the "texture/" prefix.
		return new StringBuffer().append(MediaLocation.getMediaDir()).append("/texture/").append(path)
                .toString();
    }
    
    /** Request this texture from the resource broker */
    private void requestTexture(Texture2 texture) {
        // Shares its lock with the broker callbacks, so the duplicate check and the add cannot
        // interleave with their removals.
        synchronized (texturesById) {
            // Prevent duplicate requests for same texture
            for (int i = 0; i < requestedTextures.size(); i++) {
                if (((Texture2) requestedTextures.elementAt(i)).equals(texture)) {
                    return;
                }
            }
            requestedTextures.add(texture);
            // The texture is passed as the state object and comes back in resourceReceived or
            // fetchFileCanceled.
            resourceBroker.fetchFile(new StringBuffer().append("texture/").append(texture.getPath()).toString(), this, texture, ResourceBroker.PRIORITY_NORMAL);
        }
    }

    
    /**
     * This is the callback method from the Broker.
     */
    public void resourceReceived(String path, File file, Object state) {
        // The texture is only queued here, because GL uploads happen later in
        // processPendingTextures.
        if (file != null) {
            synchronized (texturesById) {
                Texture2 texture = (Texture2) state;
                pendingTextures.add(texture);
                DebugLog.debugPrint(new StringBuffer().append("TextureManager.resourceReceived : ").append(texture.getPath())
                                            .toString());
                requestedTextures.remove(texture);
            }
        } else {
            // A null file means the fetch failed, and the texture keeps its current image.
            DebugLog.warn(new StringBuffer().append("TextureManager.resourceReceived: the texture '").append(path)
                                  .append("' does not exist on the server!").toString());
        }
    }

    public void fetchFileCanceled(String path, Object state) {
        DebugLog.debugPrint(new StringBuffer().append("TextureManager.fetchFileCanceled: ").append(path).toString());
        synchronized (texturesById) {
            Texture2 texture = (Texture2) state;
            // Removing the texture lets a later requestTexture call fetch it again.
            requestedTextures.remove(texture);
        }
    }

	public final int uploadTexture(GlContext paramContext, muse.texture.Texture2 paramTexture) { return 0; };
	public final muse.texture.Texture2 loadTexture(String paramString) { DebugLog.warn("This method should never be called!"); return null; };
}
