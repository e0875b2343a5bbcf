/*
 * Plain holder for a named, versioned array of texture properties.
 */
package muse.editor.ase.reader;

public class TextureGroup {
    public TexProps[] textures;
    public String name;
    public int version;
}
