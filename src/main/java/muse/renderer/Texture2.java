package muse.renderer;

import muse.util.FileNames;
import muse.util.Log;

/****************************************************************************
 * Describes the display attributes and other characteristics
 * for a texture.
 **************************************************************************/
public class Texture2
{
	public static final int NONE=-1;
	
	public static final int FORMAT_JPG=0;				//JPG
	public static final int FORMAT_PNG=1;				//PNG
	public static final int FORMAT_2=2;
	public static final int FILTER_NEAREST=0;
	public static final int FILTER_LINEAR=1;
	public static final int FILTER_MIPMAP=2;
	/**
	 * Flags share the int with the filter values, which use the low bits. The flags use 16, 32 and
	 * 64 so the two never overlap.
	 */
	public static final int FLAG_CLAMP_S=16;				//Horizontal
	public static final int FLAG_CLAMP_T=32;				//Vertical
	public static final int FLAG_NO_COMPRESS=64;


	private int index=NONE;							//Bind index
	private String path="";							//Path to file
	private int format;
	private int flags;

	
	//---------------------
	/**
	 * Creates a new texture for the given path and flags.
	 *
	 */
	public Texture2(String path,int flags)
	{
		// This must be set before setPath, which may OR the mipmap bit into flags.
		this.flags=flags;

		setPath(path);
	}


	//---------------------
	/**
	 * This is called by rendering to bind the texture index which is the index value used in
	 * <code>glBindTexture</code>.
	 *
	 * @param index the index to assign to this texture.
	 *
	 */
	public void setBindIndex(int index)
	{
		this.index=index;
	}

	/**
	 * Returns the bind index set for this texture.
	 * @return the texture bind index.
	 */
	public int getBindIndex()
	{
		return(index);
	}

	/**
	 * Sets the file used by this texture.
	 *
	 * @param path the path used to load this texture.
	 *
	 */
	public void setPath(String path)
	{
		this.path=FileNames.removePrefix(FileNames.normalizeSlashes(path),"texture/");
		
		// The extension test is case-sensitive. For any other extension only a warning is logged,
		// and format keeps its previous value, FORMAT_JPG on the first call.
		if(this.path.endsWith(".jpg"))
			this.format=FORMAT_JPG;
		else if(this.path.endsWith(".png"))
		{
			this.format=FORMAT_PNG;
			// FILTER_MIPMAP is 2, so this sets bit 1. setPath never clears it, even if the path
			// later changes.
			flags|=FILTER_MIPMAP;//forcibly turn on mip mapping for PNG files
		}
		else
			Log.logWarningException("Texture: Wrong file extension. Support only *.jpg and *.png. ["+this.path+"]",new IllegalArgumentException());
	}

	/**
	 * Returns the path used by this texture.
	 * @return the path used by this texture.
	 */
	public String getPath()
	{
		return(path);
	}
	
	public void setFormat(int format)
	{
		this.format=format;
	}
	
	public int getFormat()
	{
		return(format);
	}

	/**
	 * True only when every bit of flag is set. hasFlag(FILTER_NEAREST), which is 0, is always
	 * true.
	 */
	public boolean hasFlag(int flag)
	{
		return((flags&flag)==flag);
	}
	
	public void clearFlag(int flag)
	{
		flags&=~flag;
	}

}
