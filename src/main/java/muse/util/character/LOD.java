/*
 * Keeps one mesh's changeable level-of-detail state on top of a shared LODCore. The texture
 * coordinates and the per-group face vertex lists are copied out of the core, so level changes can
 * edit them without touching the core. setRatio turns a ratio into a target level index and walks
 * there one step at a time: goDown applies the next level's changes and goUp reverts the current
 * level's changes, so the arrays match the active level. The copy constructor deep-copies the
 * arrays but shares the core and the current level object with the source.
 */
package muse.util.character;

import muse.util.DebugLog;

public class LOD {
  /**
   * Set by the first getTexCoords call so the warning is logged once per instance; the copy
   * constructor carries the flag over.
   */
  boolean texCoordsWarned = false;
  
  /**	current u,v coords */
  float [] texCoords;
  /** vertex indices of each face list */
  char [][] faceLists;
  /**
   * One size per face group, read by getFaceListSize instead of the array length.
   */
  int [] faceListSizes;
  
  float [] interleavedArray = null;
  boolean interleaved;
  /**	core LOD data */
  LODCore core;
  /** currently active LOD */
  LODLevel level;
  /**	last set ratio */
  float ratio = 1;
  
  LOD (LOD lod)
  {
    this.texCoordsWarned = lod.texCoordsWarned;
    this.texCoords = new float [lod.texCoords.length];
    for (int i=0; i<lod.texCoords.length; i++) {
      this.texCoords[i] = lod.texCoords[i];
    }
    this.faceLists = new char[lod.faceLists.length][];
    for (int i=0; i<lod.faceLists.length; i++) {
      this.faceLists[i] = new char [lod.faceLists[i].length];
      for (int ii=0; ii<lod.faceLists[i].length; ii++) {
        this.faceLists[i][ii] = lod.faceLists[i][ii];
      }
    }
    this.faceListSizes = new int [lod.faceListSizes.length];
    for (int i=0; i<lod.faceListSizes.length; i++) {
      this.faceListSizes[i] = lod.faceListSizes[i];
    }
    // A null interleaved array in the source leaves the copy's array null.
    if (lod.interleavedArray != null) {
      this.interleavedArray = new float[lod.interleavedArray.length];
      for (int i=0; i<lod.interleavedArray.length; i++) {
        this.interleavedArray[i] = lod.interleavedArray[i];
      }
    }
    this.interleaved = lod.interleaved;
    this.core = lod.core;
    this.level = lod.level;
    this.ratio = lod.ratio;
  }
  
  LOD (LODCore core)
  {
    this.core = core;
    
    // Without core texture coordinates, the arrays and level stay null. setRatio then only records
    // the ratio, and getCurrentFaceCount returns 0.
    if (this.core.texCoords == null)
      return;
    
    texCoords = new float [this.core.texCoords.length];
    for (int i=0; i<texCoords.length; i++)
      texCoords[i] = this.core.texCoords[i];
    
    /**	initial values */
    faceLists = new char [this.core.textureFaceVertices.length][];
    faceListSizes = new int[this.core.textureFaceVertices.length];
    for (int i=0; i<faceLists.length; i++) {
      faceListSizes[i] = this.core.textureFaceVertices[i].length;
      faceLists[i] = new char [this.core.textureFaceVertices[i].length];
      for (int ii=0; ii<faceLists[i].length; ii++)
        faceLists[i][ii] = this.core.textureFaceVertices[i][ii];
    }
    
    /**	initial LOD */
    this.level = this.core.getLevel (0);
  }
  
  public LODCore getCore(){
    return core;
  }
  
  public void setInterleavedArray (float [] interleavedArray, boolean interleaved) {
    this.interleavedArray = interleavedArray;
    this.interleaved = interleaved;
  }
  
  public float [] getTexCoords()
  {
    /* warn only once, on the first call */
    if(!texCoordsWarned){
      DebugLog.warnWithException("Someone is using the texture coords or the LOD... Most likely, it's"
          + " due to the shader code that is not yet using the interleaved arrays.",
          new Throwable());
      texCoordsWarned = true;
    }
    return texCoords;
  }
  
  public char [] getFaceLists(int visibleFaceGroup)
  {
    return faceLists[visibleFaceGroup];
  }
  
  public int getFaceListSize(int visibleFaceGroup){
  	return faceListSizes[visibleFaceGroup];
  }
  
  public void setRatio (float ratio)
  {
    int level;
    
    this.ratio = ratio;
    if (this.level == null)
      return;
    
    /**
     * Get initial desired level based on ratio...
     * Max ratio == level 0
     */
    level = (int) (this.core.getLevelCount()*(1-ratio));
    if (level > this.core.getLevelCount()-1)
      level = this.core.getLevelCount()-1;
    if (level < 0)
      level = 0;
    
    /**	already there? */
    if (level == this.level.level)
      return;
    
    // goDown and goUp each move exactly one level, so the loop repeats until the target index is
    // reached.
    if (level > this.level.level) {
      /**	go down... */
      while (this.level.level < level) {
        this.goDown();
      }
    } else {
      /**	go up... */
      while (this.level.level > level) {
        this.goUp();
      }
    }
  }
  
  public float getRatio ()
  {
    return this.ratio;
  }
  
  public boolean goUp ()
  {
    // The current level's changes are reverted before switching, so the undone changes belong to
    // the level being left.
    if (this.level.level > 0) {
      /**	undo changes */
      this.level.revertChanges (this, this.core);
      
      /**	get next level */
      int level = this.level.level - 1;
      this.level = this.core.getLevel(level);
      
      return true;
    }
    
    return false;
  }
  
  public boolean goDown ()
  {
    /**	get next level */
    int level = this.level.level+1;
    
    // At the last level nothing is applied and false is returned.
    if (level < this.core.levels.size()) {
      /**	get next level data */
      this.level = this.core.getLevel(level);
      
      /**
       * Apply the changes mandated by new level and core. Note
       * that changes are always applied at new level.
       */
      this.level.applyChanges (this, this.core);
      
      return true;
    }
    
    return false;
  }
  
  public int getLevel() {
    return level.level;
  }
  
  public int getCurrentFaceCount() {
    // A null level, which happens when the core had no texture coordinates, is reported as zero
    // faces.
    if(level == null){
      return 0;
    }
    return level.nbFaces;
  }
}
