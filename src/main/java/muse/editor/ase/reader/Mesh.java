/*
 * Plain holder for a named mesh: weights, matrices, bounds, index arrays, an origin and nested
 * child meshes.
 */
package muse.editor.ase.reader;

public class Mesh {
    public int vertexCount;
    public String name;
    public float[] weights;
    public double[][] matrix;
    public double[][] bounds;
    public double[][] transform;
    public int[] faceIndices;
    public int[] edgeIndices;
    public int[] vertexIndices;
    public int[] materialIds;
    public double[] origin;
    public Mesh[] children;
}
