package muse.util.ase;

import java.util.ArrayList;

/**
 * Group of the materials read for a model.
 */
public class MaterialGroup {
  /**
   * Holds SubMaterial entries; count is set once by the loader after filling.
   */
  public ArrayList materials;
  public String name;
  public int count;

  public MaterialGroup() {
    this.materials = new ArrayList( 50 );
  }
}
