/*
 * Holds one material's names, bitmap file name and UV offset and tiling values.
 */
package muse.util.ase;

public class SubMaterial
    {
    public String name;
    public String mapName;
    public String bitmapPath;
    public double uOffset;
    public double vOffset;
    public double uTiling;
    public double vTiling;    
    public int    index;
    }
