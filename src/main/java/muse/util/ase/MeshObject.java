package muse.util.ase;

public class MeshObject {
  public int flagGroup;
  public String name;
  public int vertexCount;
  public int faceCount;
  public int texCoordCount;
  /**
   * Set equal to faceCount by the loader. Column 3 of faces stays 0 unless a material group names
   * the face.
   */
  public int faceCountCopy;
  public int unknownCount;
  public MaterialGroup materialGroup;

  /**
   * [x |y |z]
   */
  public double[ ] [ ] vertices;
  /**
   * [v1 |v2 |v3 |material index]
   */
  public int[ ] [ ] faces;
  /**
   * [u |v]
   */
  public double[ ] [ ] texCoords;
  /**
   * [v1 |v2 |v3]
   */
  public int[ ] [ ] faceMaterials;
  public int[ ] [ ] normals;
  public float colors[ ] [ ];
}
