package muse.jni.ttfont;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import muse.jni.dmgl.DmglWindow;
import muse.renderer.TextureFont;
import muse.renderer.TextureManager;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;

/**
	This class wrappers the Java Native Interface C code for True Type Font rendering.
 */
public final class TTFont implements TextureFont
{
	// OpenGL constants
	private static final int GL_TEXTURE_2D = 3553;
	private static final int GL_TEXTURE_WRAP_S = 10242;
	private static final int GL_TEXTURE_WRAP_T = 10243;
	private static final int GL_TEXTURE_MAG_FILTER = 10240;
	private static final int GL_TEXTURE_MIN_FILTER = 10241;
	private static final int GL_CLAMP = 10496;
	private static final int GL_LINEAR = 9729;
	private static final int GL_RGBA = 6408;
	private static final int GL_UNSIGNED_BYTE = 5121;

	/**
	 * These flags are static and shared by every TTFont, so the first constructor decides the
	 * library state for the whole process; the this.-qualified writes in loadNativeLibrary set
	 * these same static fields.
	 */
	private static boolean initialized = false;
	private static boolean nativeEnabled;
	private static boolean libraryLoaded;

	private DmglWindow window;
	private String fontName = null;
	private String loadText = null;
	private int pointSize;
	private HashMap charTextures = new HashMap();	//map of char -> TextureCoord
	private int textureId = -1;						//id of the last texture created
	private ArrayList charCache = new ArrayList();
	private List textureIds = new ArrayList(); //Array of texture ids (List of Integers)
	private byte[] textureData;
	private int charCount = 0;
	private static final float unitScale = 1.0f;
	private TextureManager renderContext;
	/**
		Constructor for TTFont
     */
	public TTFont(DmglWindow w, TextureManager renderContext, String name)
	{
		this.window = w;
		this.renderContext = renderContext;
		this.pointSize = 48;

		if (name == null)
			this.fontName = "arial.ttf";
		else this.fontName = name;

		// Only the first TTFont runs detection and loading; later instances reuse the static flags
		// as they stand.
		if (! TTFont.initialized)
		{
			// check to see if this is running under gcj
			String vm = System.getProperty("java.vm.name");
			// Under gcj no library is loaded here, leaving nativeEnabled true while libraryLoaded
			// is false.
			if (vm.indexOf("gcj") != -1)
			{
				DebugLog.debugPrint("TTFont: running under gcj...");
				TTFont.initialized = true;
				TTFont.nativeEnabled = true;
				TTFont.libraryLoaded = false;
			}
			else
			{
				this.loadNativeLibrary();
			}
		}
	}

	private void loadNativeLibrary()
	{
		// Setup variables based upon current operating system
		String soFile = null;
		String soCDFile = null;
		String curDir = null;

		System.getProperties();

		// Get base directory for absolute path.
		String userDir = System.getProperty("user.dir");
		// Gives user.dir exactly one trailing separator, so the relative library paths below can
		// be appended directly.
		if ((userDir.endsWith("/")) | (userDir.endsWith("\\")))
		{
			curDir = userDir;

		}
		else
		{
			curDir = userDir + File.separator;
		}

		// Set before the load attempt and cleared only when System.load throws
		// UnsatisfiedLinkError.
		this.libraryLoaded = true;

		// Manage Operating System specifics
		String osName = System.getProperty("os.name").toLowerCase();

		// Only Windows keeps nativeEnabled true after a successful load; Linux and Mac load the
		// library with nativeEnabled false.
		if (osName.startsWith("wind"))
		{
			this.nativeEnabled = true;
			// Build the soLib string for Windows
			soFile = new String(curDir + "muse/jni/ttfont/ttfont.dll");
			soCDFile = new String(curDir + "lib/ttfont.dll");
		}
		else if (osName.startsWith("lin"))
		{
			this.nativeEnabled = false;
			// Build the soLib string for Linux
			soFile = new String(curDir + "muse/jni/ttfont/libttfont.so");
			soCDFile = new String(curDir + "lib/libttfont.so");
		}
		else if (osName.startsWith("mac"))
		{
			this.nativeEnabled = false;
			soFile =new String(curDir + "muse/jni/utility/libutility_macosx.so");
			String libDir = System.getProperty("libraryFolder");
			// If libraryFolder is unset, concatenation yields the path "null/libttfont_macosx.so",
			// which does not exist, so soFile is loaded instead.
			soCDFile =new String(libDir + "/libttfont_macosx.so");
		}
		else
		{
			DebugLog.fatalWithException("TTFont[loadLib]: UNKNOWN OS = " + osName, new Throwable());
		}

		try
		{
			// A copy under lib/ takes precedence over the one in the package directory.
			File cdFile = new File(soCDFile);

			if (cdFile.exists())
			{
				System.load(soCDFile);
			}
			else
			{
				System.load(soFile);
			}
		}
		catch (UnsatisfiedLinkError ule)
		{
			Log.logWarning("Unable to load the TTFont native library");
			this.libraryLoaded = false;
			this.nativeEnabled = false;

		}
		// Set even after a failed load, so loading is never retried by later instances.
		TTFont.initialized = true;
	}

	/* Create a texture to save text on */
	public void createTexture(int x, int y)
	{
		textureId = window.genTextures(1);
		window.bindTexture(GL_TEXTURE_2D, textureId);
		window.texParameter(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP);
		window.texParameter(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP);
		window.texParameter(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		window.texParameter(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);

		//Create a blank texture full of zeros
		int maxSize = getMaximumTextureSize();
		this.textureData = new byte[maxSize * maxSize * 4];

		/* Load the texture into the card's memory */
		window.texImage(GL_TEXTURE_2D, 0, GL_RGBA, maxSize, maxSize, 0, GL_RGBA, GL_UNSIGNED_BYTE, textureData);

		//Add the texture to the bank for deletion at unload
		textureIds.add(new Integer(textureId));
	}

	/* Create char texture */
	public void createSubTexture(int pixX, int pixY, int width, int height, byte[] imgData, float texU1,
								 float texV1, float texU2, float texV2, int charCode, int posY)
	{
		window.bindTexture(GL_TEXTURE_2D,textureId); /* Use our newly created texture */

		window.texParameter(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP);
		window.texParameter(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP);

		window.texParameter(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		window.texParameter(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);

		byte[] data = new byte[width*height*4];
		for(int i=0 ; i<width * height ;i++)
		{
			//Fill color
			data[i*4] = (byte)255;
			data[(i*4)+1] = (byte)255;
			data[(i*4)+2] = (byte)255;

			//imgData (alpha)
			data[(i*4)+3] = imgData[i];
		}
		/* Load the texture */
		if(width!=0 && height!=0) window.texSubImage(GL_TEXTURE_2D, 0, pixX, pixY, width, height,GL_RGBA, GL_UNSIGNED_BYTE, data);

		TextureCoord tc = new TextureCoord(texU1, texV1, texU2, texV2, textureId,width,height);
		if(width!=0) tc.setCharWidth(width);
		tc.setCharHeight(height);
		tc.setWhitespaceFactor(1);
		tc.setPosY(posY);
		charTextures.put(new Character((char)charCode), tc);
		charCount++;
	}

	//=== Return OpenGLmax texture size ========================================
	public int getMaximumTextureSize()
	{
		int max = window.getMaximumTextureSize();
		// Capped at 512 even when the hardware reports a larger size.
		if(max > 512) max = 512;
		return max;
	}


	//== set the chars needing to be loadedd =================================================
	public void setLoadText(String loadText)
	{
		this.loadText = loadText;
	}

	//== Load the given char into the texture.
	public boolean load()
	{
		char[] loadChar = new char[256];
		int i;

		for (i = 1; i < 256; ++i)
		{
			loadChar[i-1] = (char) i;
		}
		String printable = new String(loadChar);
		String all = loadText + printable;

		// On Linux fontName is cleared, so drawFont is skipped, no glyphs are loaded and getFont()
		// returns null afterwards.
		if(System.getProperty("os.name").toLowerCase().startsWith("linux"))
		{
			fontName = null;
		}

		if(fontName!=null && all!=null && (TTFont.libraryLoaded || TTFont.nativeEnabled))
		{
			drawFont(this.pointSize, MediaLocation.getMediaDir()+"/texture/interface/fonts/"+fontName, this, all);
		}
		// Returns true whether or not anything was drawn.
		return true;
	}



	/**
		Set the point size of the font.
		@param pointSize
	 */
	public void setPointSize(int pointSize)
	{
		this.pointSize = pointSize;
	}

	/**
		Get the point size of the font.
		@return point size.
	 */
	public int getPointSize()
	{
		return this.pointSize;
	}

	/**
		Set the name of the TrueType font
	 */
	public void setFont(String fontName)
	{
		this.fontName = fontName;
	}

	/**
		get the name of the TrueType font
	 */
	public String getFont()
	{
		return this.fontName;
	}

	/**
		main.  a test function.
	 */
	public static final void main(String argv[])
	{
		System.out.print("TTFont:  starting...");
	}



	//---------------- Methods from the TextureFont interface -------------

	public int getBindNumber()
	{
		return 0;
	}

	public void setBindNumber(int x)
	{

	}

	public TextureCoord getChar(char c)
	{
		// Returns null for any character that was never loaded.
		return (TextureCoord) charTextures.get(toCharacter(c));
	}

	public float getHeight()
	{
		// Width and height both report the point size, not measured glyph sizes.
		return (float) pointSize;
	}

	public float getWidth()
	{
		return (float) pointSize;
	}

	public boolean isTextureFont()
	{
		return false;
	}

	public String getTextureName()
	{
		return fontName;
	}

	public String getFontName()
	{
		return fontName;
	}

	//---------------- End Methods from the TextureFont interface -------------

	private Character toCharacter(char x)
	{
		if(x>=charCache.size())
		{
			for(int i = charCache.size() ; i<=x ; i++)
			{
				charCache.add(i, new Character((char)i));
			}
		}
		return (Character)charCache.get(x);
	}

	public static native void drawFont (int pointSize, String fontName, TTFont font, String name);

	public void unload()
	{
		// Deletes every texture created by createTexture; textureIds and charTextures are left as
		// they are.
		for(int i = 0; i<textureIds.size() ; i++ )
		{
			window.deleteTexture(((Integer)textureIds.get(i)).intValue() );
		}
	}

};
