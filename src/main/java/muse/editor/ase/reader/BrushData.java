/*
 * Plain holder for one brush: texture placement values, geometry arrays, a texture set, a light
 * level and an attached mesh, with no behavior.
 */
package muse.editor.ase.reader;

public class BrushData {
    public String textureName;
    public int xOffset;
    public int yOffset;
    public int rotation;
    public int layer;
    public int flags;
    public int mode;

    public TextureGroup textureSet;
    public double[][] vertices;
    public int[][] indices;
    public double[][] normals;
    public int[][] faces;
    public int[][] edges;
    public float[][] planes;

    public int lightLevel;
    public Mesh mesh;
}
