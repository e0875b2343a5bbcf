package muse.client;

/***************************************************************************
 * Interface TerrainSource
 * gives access to terrain grids by type
 ***************************************************************************/
public interface TerrainSource
{
   /**
    * Type codes accepted by getGrid.
    */
   static final byte TYPE_HEIGHTS = 9;
   static final byte TYPE_NORMALS = 10;

   public float[][] getGrid(byte type);
}
