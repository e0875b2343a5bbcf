/*
 * Plain holder for one texture's name, path, material, scale, shift and rotation.
 */
package muse.editor.ase.reader;

public class TexProps {
    public String name;
    public String path;
    public String material;
    public double scaleX;
    public double scaleY;
    public double shiftX;
    public double shiftY;
    public int rotation;
}
