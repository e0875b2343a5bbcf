/*
 * Keeps a cache of Shader objects keyed by a base name and fills it from shader files. In offline
 * mode loadShaders compiles the shared shaders directory and then the shader-set subdirectory.
 * Otherwise it asks ResourceBroker for each directory, with this manager as listener, and reads
 * the local copy of any directory whose request returns false. Each callback asks the owner for a
 * reload, and reloadShaders clears the cache and reads both local directories again. The
 * subdirectory is read second, so its shaders replace shared ones that have the same texture name.
 */
package muse.renderer;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import muse.client.ResourceBroker;
import muse.client.ResourceListener;
import muse.jni.dmgl.DmglWindow;
import muse.util.DebugLog;
import muse.util.MediaLocation;

public class ShaderManager implements ShaderProvider, ResourceListener {

   /** Parent renderer.  Used to request redraws */
   private Renderer3 owner;
   
   private DmglWindow window;
   private TextureManager context;
   /**
    * Kept so reloadShaders can reread the same subdirectory; it is only set by loadShaders.
    */
   private String shaderSet;
   private boolean verbose;
   
   private ShaderCompiler compiler;
   
   /** Cached clip shader */
   private ClipShader clipShader;
   
   /** Table of loaded shaders.  Hashed by shader name (without path or extension)*/
   private Hashtable shaderCache;

//   CONSTRUCTORS ===============================================================

   ShaderManager(Renderer3 owner, TextureManager context) {
      this.owner = owner;
      // Without an owner, window stays null and is passed as null to the compiler and to every
      // shader.
      if (owner != null)
         this.window = owner.getWindow();
      this.context = context;
      compiler = new ShaderCompiler(window, this.context);
      shaderCache = new Hashtable();
   }

//   SHADER PROVIDER METHODS ====================================================

   void setClipping(boolean mode) {
      // Does nothing until the first directory load has created the clip shader.
      if (clipShader != null)
         clipShader.setHidden(mode);
   }
   
   public Shader getShaderNoAutoCreate(String name) {
      // Reduces a path to its bare name: "textures\\base\\wall.shader" becomes
      // "textures/base/wall.shader", then "wall.shader", then "wall". Only the last dot is cut, so
      // "a.b.c" gives "a.b".
      String key = name.replace('\\', '/');
      int index = key.lastIndexOf("/");
      if (index != -1) key = key.substring(index+1);
      index = key.lastIndexOf(".");
      if (index != -1) key = key.substring(0, index);
      return (Shader)shaderCache.get(key);
   }
   
   /**
    * Never returns null: on a miss it builds a default shader for the key and caches it, so later
    * lookups get that same object.
    */
   public Shader getShader(String name) {
      String key = name.replace('\\', '/');
      int index = key.lastIndexOf("/");
      if (index != -1) key = key.substring(index+1);
      index = key.lastIndexOf(".");
      if (index != -1) key = key.substring(0, index);
      Shader shader = (Shader)shaderCache.get(key);
      if (shader != null) return shader;
      else {
         // Shader not in cache, create a default version, and automatically
         // cache it.
         shader = new Shader();
         shader.coreInitialize(window, context);
         shader.initialize(key);
         shaderCache.put(key, shader);
         return shader;
      }
   }
   
//   MANAGER METHODS ============================================================
   
   void loadShaders(String shaderSet, boolean verbose) {
      this.shaderSet = shaderSet;
      this.verbose = verbose;
      if (ResourceBroker.getInstance().isOfflineMode()) {
         loadShadersFrom(MediaLocation.getMediaDir() + "/shaders/");
         loadShadersFrom(MediaLocation.getMediaDir() + "/shaders/" + shaderSet + "/");
      } else {
         boolean loadingFromServer1 = ResourceBroker.getInstance().fetchFile(
               "shaders/", this, null, ResourceBroker.PRIORITY_HIGH);
         
         boolean loadingFromServer2 = ResourceBroker.getInstance().fetchFile(
               "shaders/"+shaderSet, this, null,
               ResourceBroker.PRIORITY_HIGH);
         
         // A false result reads that directory from the local media copy at once.
         if (!loadingFromServer1)
               loadShadersFrom(MediaLocation.getMediaDir() + "/shaders/");
         if (!loadingFromServer2)
               loadShadersFrom(MediaLocation.getMediaDir() + "/shaders/" + shaderSet + "/");
      }
      // This is set once the local reads and the fetch requests have been made.
      owner.setShadersLoaded(true);
   }
   
   private void loadShadersFrom(String dirName) {
      // The clip shader is created once per cache lifetime; reloadShaders clears it so it is
      // rebuilt.
      if (clipShader == null) {
         clipShader = new ClipShader();
         clipShader.initialize("clip");
         clipShader.coreInitialize(window, context);
         shaderCache.put(clipShader.getTexture(), clipShader);
      }

      File dir = new File(dirName);
      // A missing directory is only logged, while a shader file that compiles to nothing is fatal.
      if (!dir.isDirectory()) {
         DebugLog.debugPrint("ShaderManager: No shader dir: "+dirName);
         return;
      }
      File files[] = dir.listFiles();
      Vector shaders = new Vector(10, 10);
      for (int i=0; i<files.length; i++) {
         if (files[i].isFile() && files[i].getName().endsWith(".shader")) {
            // One vector is reused for every file and is cleared first; compile's return value
            // bounds the loop below.
            shaders.clear();
            int n = compiler.compile(files[i], shaders, verbose);
            
            // A shader file that yields no shaders is reported as a fatal error.
            if (n == 0)
               DebugLog.fatal("UNABLE TO LOAD SHADER"
                     +" FROM: "+dirName+" file: "+files[i]);

            // Each parsed shader is 'coreInitialized' to ready it for drawing
            // and then cached under its base texture name.
            for (int s=0; s<n; s++) {
               Shader shader = (Shader)shaders.elementAt(s);
               shader.coreInitialize(window, context);
               // Shaders without a base texture are still core-initialized but are never cached.
               if (shader.getTexture() == null) 
                  DebugLog.warn("Shader "+s+" in file \""+files[i]+
                        "\" doesn't have it's base texture set.  _NOT_"+
                        " loading.");
               else
                  shaderCache.put(shader.getTexture(), shader);
            }

         }
      }
   }
   
   void reloadShaders() {
      // This also drops the default shaders that getShader created, so later lookups build new
      // objects.
      shaderCache.clear();
      clipShader = null;
      loadShadersFrom(MediaLocation.getMediaDir() + "/shaders/");
      loadShadersFrom(MediaLocation.getMediaDir() + "/shaders/" + shaderSet + "/");
      owner.setShadersLoaded(true);
   }


   
//   ResourceListener METHODS -------------------------------------------------

   public void resourceReceived(String resourceName, File file, Object userData) {
      // Shader manager ignores userData
      owner.requestShaderReload();
   }

   /**
    * A cancelled fetch is handled like a received file: the owner is asked for a reload.
    */
   public void fetchFileCanceled(String fileName, Object userData) {
      // Shader manager ignores userData
      owner.requestShaderReload();
   }

}
