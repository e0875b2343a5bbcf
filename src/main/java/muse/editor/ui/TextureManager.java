/*
 * Loads image files from the media texture directory into Texture2 objects and uploads them as GL
 * textures on the canvas, caching both steps. Names are lowercased and backslashes turned into
 * slashes before lookup. A name not found under the directory is searched in an index of image
 * files scanned at construction, and a placeholder image is used when that fails too. lookupIndex
 * is the usual entry: it loads if needed and returns the GL id, created once per Texture2.
 * releaseTextures deletes every GL texture and empties both caches, so later lookups load again
 * from disk.
 */
package muse.editor.ui;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

import jogl.JoglCanvas;

import muse.renderer.Shader;
import muse.texture.GlContext;
import muse.texture.RenderResources;
import muse.texture.Texture2;
import muse.util.DebugLog;
import muse.util.FileLookup;
import muse.util.FileNameFilter;
import muse.util.MediaLocation;

/**
 * <p>Texture manager allows lookup table of loaded textures and the
 * textures room.
 */
public class TextureManager implements RenderResources {

	private int counter;

	private JoglCanvas canvas;

	/**
	 * Read only when a GL texture is created, so setMagFilter affects textures uploaded afterwards
	 * and not those already in glIdCache.
	 */
	private int filter = JoglCanvas.GL_LINEAR;

	private Hashtable textureCache;
	private Hashtable glIdCache;

	// Base directory where all textures will be searched for
	private String textureDir;

	private FileNameFilter imageFilter;

	private FileLookup fileIndex;



	public TextureManager(JoglCanvas canvas) {

		this.canvas = canvas;

		counter = 0;

		textureDir = MediaLocation.getMediaDir() + "/texture";
		// A load factor of 10 on a capacity of 50 lets each table hold about 500 entries before it
		// rehashes.
		glIdCache = new Hashtable(50, 10.0f);
		textureCache = new Hashtable(50, 10.0f);

		imageFilter = new FileNameFilter();

		String[] filterArray = {".gif", ".jpg", ".png"};
		imageFilter.setSuffixes(filterArray);

		fileIndex = new FileLookup();

		fileIndex.scanDirectory(new File(textureDir), imageFilter);
	}



	public Texture2 loadTexture(String fileName)
	{
		// Normalize backslashes to forward slashes
		fileName = fileName.replace('\\', '/');
		String searchFileName = null;
		String filePath = null;
		Texture2 texture = null;
		fileName = fileName.toLowerCase() ;
		String textureErrorName = null;

		texture = (Texture2) textureCache.get(fileName);
		if( texture != null)
		{
			return texture;
		}

		// The name is first tried as a path under the texture directory. Only if that file is
		// absent is the bare file name searched in the index, so 'walls/brick.png' can be found in
		// any indexed folder.
		File file = new File(textureDir + "/" + fileName);

		if( !file.exists() )
		{
			filePath = fileIndex.find(file.getName());
			if( filePath != null )
				file = new File(filePath);

			if( filePath == null || !file.exists())
			{
				// The placeholder is cached under the requested name, so later requests for the
				// same missing file return it from the cache without searching or logging again.
				texture = loadFallbackTexture(fileName);
				if( texture != null)
				{
					textureCache.put(fileName, texture);
				}
				reportMissingTexture(fileName);
				return texture;
			}
		}
		texture = new Texture2(file.getAbsolutePath());

		if( texture == null )
		{
			DebugLog.fatal("Could not load texture "+file.getPath());
			return null;
		}

		textureCache.put(fileName, texture);
		return texture;
	}

	private Texture2 loadFallbackTexture(String textureErrorName)
	{
		textureErrorName = textureErrorName.toLowerCase();
		File file;
		String fallbackName;

		// The suffix picks the placeholder: a name ending in 'png' gets noicon.png and any other
		// gets noicon.jpg, both read from the misc subfolder and cached under their own names.
		if( textureErrorName.endsWith("png") )
			fallbackName = "noicon.png";
		else
			fallbackName = "noicon.jpg";

		Texture2 texture = null;
		texture = (Texture2) textureCache.get(fallbackName);
		if( texture == null )
		{
			file = new File(textureDir + "/misc/" + fallbackName);
			if( !file.exists())
			{
				reportMissingTexture(fallbackName);
				DebugLog.fatal("Core texture does not exist: "+fallbackName);
				return null;
			}
			texture = new Texture2(file.getAbsolutePath());

			if( texture == null )
			{
				DebugLog.fatal("Could not load Core texture "+textureErrorName);
				return null;
			}
			textureCache.put(fallbackName, texture);
		}
		return texture;
	}

    /**
     * Ids are keyed by the Texture2 instance and created on the manager's own canvas, so each
     * loaded object is uploaded at most once until releaseTextures.
     */
    public int uploadTexture(GlContext gc, Texture2 t)
    {
        Integer glId = (Integer) glIdCache.get(t);
        if(glId != null)
            return glId.intValue();

        int newGlId = createGlTexture(t);
        glIdCache.put(t, new Integer(newGlId));
        return newGlId;
	}

	public final int lookupIndex( String fileName )
	{
		fileName = fileName.replace('\\', '/');
		Texture2 texture = (Texture2) textureCache.get(fileName.toLowerCase());

		if(texture == null)
		{

			texture = loadTexture(fileName);
			// Returns 0 when even the placeholder cannot be loaded; binding 0 selects GL's default
			// texture.
			if(texture == null)
				return 0;
		}
		return uploadTexture(null, texture);
	}

	public final int lookupInt( String _name, int index )
	{
		return lookupIndex(_name);
	}

	public int getTextureIdWithMipmap(String fileName, boolean useMip)
	{
		return lookupIndex( fileName );
	}


	public Shader loadShader(String name)
	{
		return null;
	}

	public  void  setMagFilter(int mode)
	{
		switch( mode ) {
			case 1 :
				filter = JoglCanvas.GL_NEAREST;
			break;
			case 2 :
				filter = JoglCanvas.GL_LINEAR;
			break;
			default:
				filter = JoglCanvas.GL_LINEAR;
		}
	}

    private int createGlTexture(Texture2 t)
    {
        //Get rid of any memory alignment (GL_UNPACK_ALIGNMENT)
        canvas.pixelStore(JoglCanvas.GL_UNPACK_ALIGNMENT, 1);

        int id = canvas.genTextures(1);
        canvas.bindTexture(JoglCanvas.GL_TEXTURE_2D, id);

        canvas.texParameter(JoglCanvas.GL_TEXTURE_2D, JoglCanvas.GL_TEXTURE_WRAP_S, JoglCanvas.GL_REPEAT);

        canvas.texParameter(JoglCanvas.GL_TEXTURE_2D, JoglCanvas.GL_TEXTURE_WRAP_T, JoglCanvas.GL_REPEAT);

        canvas.texParameter(JoglCanvas.GL_TEXTURE_2D, JoglCanvas.GL_TEXTURE_MAG_FILTER, filter);
        canvas.texParameter(JoglCanvas.GL_TEXTURE_2D, JoglCanvas.GL_TEXTURE_MIN_FILTER, filter);

        // Modulate multiplies texel colors by the current color, which is how EntityRenderer's
        // selected and default colors tint textured skins.
        canvas.texEnv(JoglCanvas.GL_TEXTURE_ENV, JoglCanvas.GL_TEXTURE_ENV_MODE, JoglCanvas.GL_MODULATE);

        canvas.texImage(JoglCanvas.GL_TEXTURE_2D, 0, JoglCanvas.GL_RGBA,
                      t.getWidth(),
                      t.getHeight(),
                      0,
                      JoglCanvas.GL_RGBA,
                      JoglCanvas.GL_UNSIGNED_BYTE,
                      t.getRgbaBytes());

        return id;
    }


	public void reportMissingTexture(String image)
	{
		DebugLog.debugPrint("ERROR: Cannot find texture "+image);
	}

	public final void releaseTextures()
	{
        // The GL ids are deleted before both caches are cleared, so each id still held in
        // glIdCache is freed before its entry is dropped.
        synchronized ( glIdCache )
        {
			Iterator iterator = glIdCache.values().iterator();

            while(iterator.hasNext())
            {
                Integer index = (Integer)iterator.next();
                canvas.deleteTexture(index.intValue());
            }

            glIdCache.clear();
            textureCache.clear();
		}
	}
}
