package muse.client.panel;

import java.io.File;

import muse.util.DebugLog;
import muse.util.MediaLocation;
import muse.util.character.Material;
import muse.util.character.Skin;

/**
 * This class will manage a character's skin textures and swapping them.
 * 
 */

public class SkinTextures{
  private static String TEXTURE_PATH = MediaLocation.getMediaDir() + "/texture/";
  private FrameCycler cycler;
  public String name;
  public String path;
  public Skin skin;
  public String key;
  public String label;
  public Skin backupSkin;

  /**
   * Constructor
   */
  public SkinTextures(){
    cycler = new FrameCycler();
  }

  /**
   * Move to the next texture frame
   */  
  public void nextFrame(){
    cycler.nextFrame();
  }

  /**
   * Move to the previous texture frame
   */  
  public void previousFrame(){  
    cycler.previousFrame();
  }
  
  /**
   * Set the frame
   */
  public void setFrame( int frame ){
    cycler.setFrame( frame );
  }

  /**
   * Get the frame that is currently set to display.
   */
  public int getFrameIndex(){
    return cycler.getFrame();
  }

  /**
   * Gets the character's skin
   */
  public Skin getSkin(){
    return skin;
  } 

  /**
   * Gets the name of the texture frames
   */
  public String getName3(){
    return name;
  }  

  /**
   * Loads the texture frames of the skin's materials.
   */
  public void applyTextures(){
    // Material 0 is used unless its texture name is null or empty, in which case material 1 is
    // used. The frame files are looked up in that texture's directory.
    Material material = skin.getMaterial(0);
    //find a material that has a texture
    if( material.texture == null || material.texture.length() == 0 )
      material = skin.getMaterial(1);
    String picPath= new File(TEXTURE_PATH + material.texture).getParent();
    // reset() must come before loadFrames, which appends to materialIndices without clearing it.
    cycler.reset();
    cycler.loadFrames( "*", picPath );    
  }

  /**
   * This inner class will manage cycling through texture frames.
   */
  class FrameCycler{
    //frame index
    int frame;
    //highest frame number found
    int frameCount;
    //the model's default texture
    String texture;
    //keeps track of which materials to update
    int[] materialIndices = new int[100];
    int materialCount;
    
    /**
     * Constructor
     */
    FrameCycler(){
      reset();
    }
    
    /**
     * Default settings
     */
    public void reset(){
      frame = 0;
      frameCount = 0;
      texture = null;
      materialCount = 0;
    }
     
    /**
     * This will load the number of frames and set the index to the
     * frame of the current texture image
     * @param prefix the prefix of the material names, or "*" for all materials
     * @param dir the directory that the materials are stored in
     */
    public void loadFrames(String prefix, String dir){
      int index = 0;
      boolean found = false;
      //store the materials that require changing
      for(int i=0; i<skin.getMaterialCount(); i++){
        String name = skin.getMaterial(i).name;
        // Materials whose names start with "default" are never cycled.
        if((prefix.equals( "*" ) || name.startsWith( prefix )) && !name.startsWith( "default" )){
          // After the loop, index holds the last matching material. Its texture sets the frame
          // count and the current frame.
          index = i;
          materialIndices[materialCount++] = index;
          found = true;
        }
      }
      //no matching material
      if( !found )return;
      
      String current = skin.getMaterial( index ).texture;
      if( current == null || new File( current ).getName().lastIndexOf( "." ) < 1 ){
        frame = -1;
        return;
      }
      
      //recount the frames when the texture has changed
      if( texture == null || !texture.equals( current ) ){
        texture = current;
        
        File f = new File( dir );
        frameCount = 0;
        String[] list = null;
        int i = 0;
        String fileName = new File(dir+File.separator+texture).getName().toLowerCase();
        // Drops the frame digit and the extension, so "shirt3.png" becomes "shirt".
        fileName = fileName.substring( 0, fileName.lastIndexOf( "." )-1 );
        
        //get the number of frames for the selected material
        try{
          list = f.list();
          if( list != null ){
            for( i=0; i<list.length; i++ ){
              //begins with the filename
              if( list[i].toLowerCase().startsWith( fileName ) ){
                //is followed by a numeral
                if( list[i].toLowerCase().length()-5 == fileName.length() ){
                  int value = parseFrameNumber( list[i] );
                  // frameCount ends as the highest frame digit found, not the number of files.
                  if( value > frameCount )
                    frameCount = value;
                }
              }
            }
          }
        }catch( Exception e ){
          DebugLog.fatalWithException( "Exception while parsing file" + list[i], e );
        }        
      }

      frame = parseFrameNumber(current);
    }
    
    /**
     * A helper utility function to get the frame number from the digit before the extension
     */
    private int parseFrameNumber(String texture){
      // Reads only the single character before the last dot. A non-digit gives -1, and the next
      // and previous calls do nothing while the frame is -1.
      int index = texture.lastIndexOf(".")-1;
      try{
        return Integer.parseInt(texture.substring(index, index+1));
      }catch( NumberFormatException e ){
        return -1;
      }
    } 
     
    /**
     * A helper utility function to set the filename's frame number to the correct value
     */
    private String withFrameNumber(String texture, int frameNum){
      int index = texture.lastIndexOf( "." )-1;
      // A texture with no digit before the extension is left unchanged.
      if(!Character.isDigit( texture.charAt(index) )){
        return texture;
      }
      String s = texture.substring(0, index);
      s += frameNum;
      return s+texture.substring( index+1 );     
    }

    /**
     * Cycle through the frame+1 textures
     */
    public void nextFrame(){     
      if( frame != -1 ){
        // Wraps from frameCount back to 0. With frameCount 3 the order is 0,1,2,3,0.
        frame = (frame==frameCount)? 0 : frame+1;
        applyFrame();
      }
    }
    
    /**
     * Cycle through frame-1 textures
     */
    public void previousFrame(){
      if( frame != -1 ){
        frame = (frame==0)? frameCount : frame-1;
        applyFrame();
      }
    }
    
    /**
     * Set the current frame
     */
    public void setFrame(int frame){
      // Only 1..frameCount is accepted. Other values, or a current frame of -1, leave the frame
      // unchanged.
      if( this.frame != -1 && frame > 0 && frame <= frameCount){
        this.frame = frame;
        applyFrame();
      }
    }
    
    /**
     * Get the current frame
     */
    public int getFrame(){
      return frame;
    }
    
    /**
     * Sets the frames of the material
     */
    private void applyFrame(){
      for(int i=0; i<materialCount; i++){
        skin.setMaterialTexture( materialIndices[i], withFrameNumber(skin.getMaterial(materialIndices[i]).texture, frame) );
      }
    }
    
  }
}
