package muse.renderer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import muse.jni.ttfont.TextureCoord;
import muse.util.csv.CsvTextReader;

/**
 * Font whose characters are taken from a PNG texture, with the character coordinates read from a text file.
 *
 */
public class TextureFont2 implements TextureFont {

  /**
   * Combined with fontsPath below, this gives the on-disk PNG that load checks; textureName itself
   * keeps only the path relative to this directory.
   */
  private static final String texturePath = muse.util.MediaLocation.getMediaDir() + "/texture/";
  private static final String fontsPath = "interface/fonts/";
  private static final String fontFilePrefix = "__font_";  
  private static final String pngExtension = ".png";
  private static final String guiPath = muse.util.MediaLocation.getMediaDir() + "/gui/";
  private static final String fontFileStem = "font_";
  private static final String txtExtension = ".txt";
  
  private String textureName;
  private String fontName;
    
  private float charWidth = 8.0f;
  private float charHeight = 16.0f;
    
  private float[][] charCoords;
  
  private HashMap charMap;
  private ArrayList charCache;
  
  private int bindNumber;
  

  /**
   * Constructs a font object based on the supplied font name.
   * 
   * @param fontName the name of the font to be loaded, which is also the font file stem and PNG texture file stem
   */
  public TextureFont2(String fontName) {
    // Fixed at 256 rows of 6 floats, whatever the font file contains.
    charCoords = new float[256][6];
    charMap = new HashMap();
    charCache = new ArrayList();
    bindNumber = 0;
    
    this.fontName = fontName;
    textureName = fontsPath + fontFilePrefix + this.fontName + pngExtension;
  }
  
  
  /**
   * @return the character height
   */
  public float getHeight() {
    return charHeight;
  }
  
  /**
   * @return the average character width
   */
  public float getWidth() {
    return charWidth;
  }

  /**
   * @return the name of the texture that contains the characters for this font
   */
  public String getTextureName() {
    return textureName;
  }

  /**
   * Sets the texture bind ID.
   * 
   * @param bindNumber the texture bind ID
   */
  public void setBindNumber(int bindNumber) {
    // Stored first so that entries created by a later load also get this ID.
    this.bindNumber = bindNumber;
    
    // update the bind IDs of all of the TextureCoord objects in the internal map
    for (Iterator it = charMap.values().iterator(); it.hasNext();) {
      ((TextureCoord) it.next()).setTexId(bindNumber);
    }
  }

  /**
   * @return the texture bind ID
   */
  public int getBindNumber() {
    return bindNumber;
  }
  
  /**
   * @return the 256 x 6 character coordinate table
   */
  public float[][] getCharCoords() {
    return charCoords;
  }
  
  /**
   * Reads the character coordinates from the font file.
   * 
   * @return true if loading the font was successful, false if not
   */
  public boolean load() {
    // A missing PNG aborts only in offline mode; otherwise loading goes on and reads the text file
    // even without the texture.
    if (!new File(texturePath + fontsPath + fontFilePrefix + fontName + pngExtension).exists() && muse.client.ResourceBroker.isOfflineMode()) {
      return false;
    }
    
    File fontFile;
    CsvTextReader fontReader;
    String[][] rows;
    
    fontFile = new File(guiPath + fontFileStem + fontName + txtExtension);
    
    if (fontFile.exists()) {
      fontReader = new CsvTextReader(fontFile, (byte) 0, "#");
      fontReader.load();
      
      int charVal;
      float x, y, dx, dy, cX = 0.0f;
      // These defaults carry over between rows: a 7-field row changes the width and spacing for
      // itself and every later row until another 7-field row appears.
      float defWidth = 8.0f, defSpace = 1.25f;
      float charWidthSum = 0.0f;
      
      rows = fontReader.getRows();
      
      for (int i = 0; i < rows.length; i++) {
        try {
          charVal = Integer.parseInt(rows[i][0]);
          x = Float.parseFloat(rows[i][1]);
          y = Float.parseFloat(rows[i][2]);
          dx = Float.parseFloat(rows[i][3]);
          dy = Float.parseFloat(rows[i][4]);
          
          // Only rows of exactly 7 fields set new values; rows of 6 or 8 or more fields keep the
          // previous ones.
          if (rows[i].length == 7) {
            defWidth = Float.parseFloat(rows[i][5]);
            defSpace = Float.parseFloat(rows[i][6]);
          }
        }
        catch (Exception e) {
          muse.util.DebugLog.warnWithException("Formatting error at line " + i + " of file " + fontFile.getPath(), e);
          // Short or unparsable rows still produce an entry, for char 0 with a zero rectangle, and
          // replace any earlier char 0 entry.
          charVal = 0;dx=dy=x=y=0;
        }
        
        TextureCoord tc = new TextureCoord(x, y, dx, dy, bindNumber, 0, 0);
        
        tc.setCharWidth(defWidth);
        tc.setWhitespaceFactor(defSpace);
        tc.setCharHeight(charHeight);
        
        // A repeated char value replaces the earlier entry. The int is cut to 16 bits, so 65601
        // becomes 65.
        charMap.put(new Character((char) charVal), tc);
        
        // Every row counts towards the average, including replaced duplicates and rows that failed
        // to parse.
        charWidthSum += defWidth;
        
        cX += 1.0f;
      }
      
      // An empty file leaves the default width of 8. Row widths 8, 8 and 10 give 26 / 3 = 8.67.
      if (cX != 0.0f) {
        charWidth = charWidthSum / cX;
      }
      
      // True even when some rows failed to parse.
      return true;
    }
    
    muse.util.DebugLog.warn("File " + fontFile.getPath() + " does not exist");
    
    return false;
  }
  
  /**
   * Does nothing for texture fonts.
   */
  public void unload() {};
  
  /**
   * @return a string description of the font
   */
  public String toString() {
    return fontName + " " + textureName + " " + charWidth + "x" + charHeight;
  }
  
  /**
   * Returns the texture coordinates of a specified character
   * 
   * @param character the Unicode character value
   * 
   * @return the UV coordinates of the given char
   */
  public TextureCoord getChar(char character) {
    // Null for any char the font file did not define.
    return (TextureCoord) charMap.get(boxChar(character));
  }
  
  /**
   * @return true, as this font is texture-based
   */
  public boolean isTextureFont() {return true;}

  /**
   * Not used by texture fonts.
   * 
   * @param loadText a string containing the characters the font should contain.
   */
  public void setLoadText(String loadText) {};

  /**
   * @return the name of this font, which is the common name of the font-PNG pair
   */
  public String getFontName() {
    return fontName;
  }
  
  // returns a cached Character object for the given char
  private Character boxChar(char character) {
    // Grows the cache to cover every value up to the requested char and never shrinks it. A
    // request for char 300 fills it with 301 entries, one per char from 0.
    if(character >= charCache.size()) {
      for(int i = charCache.size(); i <= character; i++) {
        charCache.add(i,new Character((char) i));
      }
    }
    
    return (Character) charCache.get(character);
  }

}
