package muse.util.character;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.renderer.Shader;
import muse.util.DebugLog;

/**
 * Represents a material.
 */
public class Material {
	
	/**
	 * Written first by write() and must match exactly in read().
	 */
	private short version = 257;
	
	/** The material name. */
	public transient String name;

	/** Whether the material contains transparent pixels. */
	public transient boolean transparent;
	
	/** Whether this material is textured. */
	public transient boolean textured = false;
	
	/** The name of one texture that the material has. */
	public transient String texture;

	/** The bind number of this material. */
	public int bind;

	/** The shader. */
	public Shader shader;

	/** The texture information of the texture associated with this material. */
	public Texture textureInfo;
	    
	//constructors
	public Material () {}
	
	/** Creates a copy of the given material. */
	public Material (Material mat) {
        // Bind and shader are not copied, so the copy has bind 0 and a null shader. The
        // textureInfo reference is shared.
        name = mat.name;
        transparent = mat.transparent;
        textured = mat.textured;
        texture = mat.texture;
        textureInfo = mat.textureInfo;
    }
	
	
	/**
	 * Compares this material to another material, return true if they are similar.
	 *
	 * @param otherMaterial the other material
	 * @return true, if name, texture, transparency and texturing match
	 */
	public boolean isSimilarTo(Material otherMaterial) {		
		if (otherMaterial == null) return false;
		// otherMaterial.name must be non-null; a null name on this side simply fails the match.
		// Bind and shader are not compared.
		if (!otherMaterial.name.equals(name)) return false;
		if (texture == null && otherMaterial.texture != null) return false;
        if (texture != null && otherMaterial.texture == null) return false;
        if (texture != null && otherMaterial.texture != null)
            if (!otherMaterial.texture.equals(texture)) return false;
		if ((otherMaterial.transparent != transparent) || (otherMaterial.textured != textured)) return false;
		
		return true;
	}

	/**
	 * Fills the properties of the material based on a given texture name.
	 *
	 * @param texture the name of the texture of the material
	 */
	public void setTexture(String texture) {
        this.texture = texture;
        // A null or whitespace-only name clears the texture and leaves transparent as it was.
        if (texture == null || texture.trim().length() == 0) {
            this.texture = null;
            textured = false;
        } else {
            textured = true;
			// Transparency follows the suffix only, ignoring case: "Skin.PNG" is transparent and
			// "skin.jpg" is not.
			if (this.texture.toLowerCase().endsWith("png"))
				transparent = true;
			else
				transparent = false;
        }
    }
	
	/**
	 * Writes this material to the stream.
	 *
	 * @param out the output stream
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public final void write(DataOutputStream out) throws IOException {

		// Fields marked transient are still written here, since the keyword only affects Java
		// serialization. Bind, shader and textureInfo are not written, and name must be non-null.
		out.writeShort(version);
		out.writeUTF(name);
    	out.writeBoolean(transparent);
    	out.writeBoolean(textured);  	
    	if (textured) out.writeUTF(texture);  	
    }
    
    /**
     * Reads this material from the stream.
     *
     * @param in the input stream
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public final void read(DataInputStream in) throws IOException {

    	short readVersion = in.readShort();
    	// On mismatch the fields stay unchanged and the rest of the record is left unread.
    	if (readVersion != version) {
			DebugLog.warn("Unsupported Material version " + readVersion + ". Aborting...");
			return;
		}
    	
    	name = in.readUTF();
    	transparent = in.readBoolean();
    	textured = in.readBoolean();
    	// An untextured record leaves texture at its previous value.
    	if (textured) texture = in.readUTF();
    }

}
