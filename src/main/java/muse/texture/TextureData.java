package muse.texture;

/**
 * TextureData provides a common API for accessing
 * the pixel data from various image formats (PNG, GIF etc.)
 */
public interface TextureData
{
    /**
     * Returns the texture pixel data as a byte array in 24 bit RGB format.
     */
    public byte[] getRgbBytes();
    /**
     * Returns the texture pixel data as a byte array in 32 bit RGBA format.
     */
    public byte[] getRgbaBytes();
    /**
     * Returns the texture pixel data as ints with the alpha component
     * in the most significant byte, followed by red, green and blue.
     */
    public int[] getPixels();
    /**
     * Sizes are in pixels; the byte arrays hold getPixelCount() times 3 or 4 bytes.
     */
    public int getHeight();
    public int getWidth();
    public int getPixelCount();
}
