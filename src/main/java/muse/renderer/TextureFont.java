package muse.renderer;

import muse.jni.ttfont.TextureCoord;

/**
 * this is the standard API that all Texture Font interfaces must derive from
 */
public interface TextureFont
{

    /**
     * Get the ID number this font's texture is bound to in the graphics environment.
     * NOT THE SAME AS TEXTURE IDENTIFIER
     * @return texture's bind number
     */
    public int getBindNumber();

    /**
     * Set the ID number this font's texture is bound to in the graphics environment.
     * NOT THE SAME AS TEXTURE IDENTIFIER
     * @param num         the bind number of this font's texture
     */
    public void setBindNumber(int num);

    public float getWidth();

    public float getHeight();

    public boolean isTextureFont();

    /**
     * Loads the font and reports the outcome as a boolean.
     */
    public boolean load();

    /**
     * Looks up the texture coordinates of one character.
     */
    public TextureCoord getChar(char c);

    /**
     * This is a name, as opposed to the bind number above.
     */
    public String getTextureName();

    public void setLoadText(String loadText);

    /**
     * Returns the name of the font type, ie "Arial"
     * @return the font's name
     */
    public String getFontName();

    /**
     * unload the growing list of information which is traditionally acquired by our fonts and not desired to remain in memory.
     */
    public void unload();

}
