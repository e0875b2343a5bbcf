package muse.renderer;

import java.io.File;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import muse.client.ResourceBroker;
import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.jni.ttfont.TTFont;
import muse.jni.ttfont.TextureCoord;
import muse.util.Color2;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;

/**
 * Draws text with texture fonts and TrueType fonts.
 * These fonts are pulled from the texture/interface/fonts directory of the media directory.
 */

public class FontRenderer {

   // Constants ---------------------------------------------------------------------
   public static final float ITALIC_SKEW = 0.15f; // amount to shear italics

   // Attributes --------------------------------------------------------------------
   private String fontDir;
   /**
    * Initial size of the font table. With a load factor of 1.0 it first grows when a sixth font is
    * added.
    */
   private final int initialCapacity = 5;
   private DmglWindow window;
   private TextureManager textureManager;
   /**
    * Scratch buffer shared by drawString and drawStyledString, so neither call allocates unless a
    * string is longer than the buffer.
    */
   private char[] charBuffer = new char[1500];
   private float textWidth = 8.0f;
   private float lineHeight = 10.0f;
   private float charHeight = 16.0f;
   private float cursorHeight = 18.0f;
   private float horizontalScale = 1.0f;
   private float verticalScale = 1.0f;
   /**
    * getScaledSize multiplies the vertical scale by this. For example, a scale of 4.0 gives a size
    * of 12.
    */
   private static int pointSizeFactor = 3;
   private static final String TAG = "fontRenderer";
   /**
    * These are the default blend factors. Every draw that applies an override restores these
    * values afterwards.
    */
   private int blendSrc = GL.GL_SRC_ALPHA;//the default
   private int blendDst = GL.GL_ONE_MINUS_SRC_ALPHA;
   private boolean blendOverride = false;

   // Maps of fonts.
   // NOTE: Font files are searched for the string
   // "__font_" in the filename.
   private static Hashtable fonts;
   private TextureFont currentFont;
   private TextureFont defaultFont;
   private float windowScaleX;
   private float windowScaleY;
   /**
    * The texture id last bound while drawing. A glyph triggers a rebind only when its id differs
    * from this one.
    */
   private int boundTexId = 0;
   private TextureCoord currentGlyph;

   // These parameters allow the unstyled routines (which eventually get called).
   // to still remember the styles you intend to set.
   private float red = 1.0f;
   private float green = 1.0f;
   private float blue = 1.0f;
   private float alpha = 1.0f;
   
   /**
    * This text is handed to each TrueType font before it loads, so it only takes effect if it is
    * set before init.
    */
   private String text;

//   CONSTRUCTORS ===============================================================
   
   public FontRenderer(DmglWindow window, TextureManager textureManager){
      this.window = window;
      this.textureManager = textureManager;
      fontDir = MediaLocation.getMediaDir()+"/texture/interface/fonts/";
   }

   public void init() {
      loadFonts();
      // The window size is scaled against a 640x480 layout, so a 1280x960 window gives 2.0 on both
      // axes. setFontScaleToWindow depends on init having run.
      windowScaleX = window.getWindowWidth() / 640.0f;
      windowScaleY = window.getWindowHeight() / 480.0f; 
   }

//   PUBLIC METHODS =============================================================
   
   public void drawString(int x, int y, String s){
      //A special case where we have to convert the string to a char array
      int n = s.length();
      // The style colour is ignored here and the text is always drawn white at full alpha.
      if (n > charBuffer.length) charBuffer = new char[n];
      s.getChars(0, n, charBuffer, 0);
      drawCharsRgba(x, y, charBuffer, n, 1.0f, 1.0f, 1.0f, 1.0f);
   }

   /**
    *
    * @param x int, the x coordinate of the string in pixel space.
    * @param y int, the y coordinate of the string in pixel space.
    * @param s String, the string of characters to draw.
    * @param c Color2, the color to draw the text in
    */
   public void drawStyledString(int x, int y, String s, Color2 c) {
      int n = s.length();
      if (n > charBuffer.length) charBuffer = new char[n];
      s.getChars(0, n, charBuffer, 0);
      drawCharsRgba(x, y, charBuffer, n, c.red, c.green, c.blue, c.alpha);
   }

   public void drawChars(int x, int y, char[] s) {
      drawCharsRgba(x, y, s, s.length, 1.0f, 1.0f, 1.0f, 1.0f);
   }

   /**
    *
    * Draws characters in the given color with full alpha.
    * @param x the x coordinate for the string in system pixel space
    * @param y the y coordinate for the string in system pixel space
    * @param s a unicode array of characters to be drawn on the screen.
    * @param n the number of characters in the array.
    * @param r the red component of the color you want applied to the text
    * @param g the green component of the color you want applied to the text
    * @param b the blue component of the color you want applied to the text
    */
   public void drawCharsRgb(int x, int y, char[] s, int n, float r, float g, float b) {
      drawCharsRgba(x, y, s, n, r, g, b, 1.0f);
   }

   /**
    * Draws the first n characters as two triangles each inside one begin/end span. The span is
    * broken only when a glyph lives on another texture. Characters without a glyph are skipped and
    * take no space.
    */
   public void drawCharsRgba(int x, int y, char[] s, int n, float r, float g, float b, float a) {
      // Performance-critical: keep the loops linear in the amount of text drawn.

      float posX = x;
      // Only the array length is checked. With n of zero, begin and end still run with no vertices
      // between them.
      if (s.length < 1) return;
      
      window.enable(GL.GL_TEXTURE_2D);

      if(blendOverride){
         window.blendFunc(blendSrc, blendDst);
      }

      window.enable(GL.GL_BLEND);
      window.polygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
            
      // The first glyph's texture is bound before begin. If the first character has no glyph, the
      // previous boundTexId stays in effect.
      currentGlyph = currentFont.getChar(s[0]);
      if (currentGlyph != null) {
         boundTexId = currentGlyph.getTexId();
         window.bindTexture(GL.GL_TEXTURE_2D,
               boundTexId);
      }
      
      window.color(r, g, b, a);
      window.begin(GL.GL_TRIANGLES);
      int qCount = 0;
      for(int i=0;i<n;i++){
         char c = s[i];
         currentGlyph = currentFont.getChar(c);

         if (currentGlyph != null) {
            if (currentGlyph.getTexId() != boundTexId) {
               // Glyph lives on another texture; rebind it.
               window.end();
               boundTexId = currentGlyph.getTexId();
               window.bindTexture(GL.GL_TEXTURE_2D, boundTexId);
                  
               // The span is reopened so the following glyphs draw with the newly bound texture.
               window.begin(GL.GL_TRIANGLES);
            }         
         
            // A newline is only seen if the font has a glyph for character 10. A newline moves y
            // down by charHeight and returns posX to x.
            if(c == 10){//newline
               y -= charHeight;
               qCount = 0;
               posX = x;
            } else {
               if(currentGlyph != null){
                  qCount++;
                  float adjustedu1 = 0.0f;
                  float adjustedu2 = 0.0f;
                  float adjustedv1 = 0.0f;
                  float adjustedv2 = 0.0f;
                  float bottomAdjustment = 0.0f;
                  float topAdjustment = 0.0f;
                  float leftAdjustment = 0.0f;
                  float rightAdjustment = 0.0f;

                  if(currentFont.isTextureFont()){
                     // A texture font glyph stands on y and rises by its height. A TrueType glyph
                     // has its top at y plus posY and its bottom pixH below that.
                     topAdjustment = y + (currentGlyph.getCharHeight() * verticalScale);
                     bottomAdjustment = y;

                     adjustedu1 = currentGlyph.getU1();
                     adjustedv1 = currentGlyph.getV1();
                     adjustedu2 = currentGlyph.getU2();
                     adjustedv2 = currentGlyph.getV2();

                  } else {
                     // Other fonts use the glyph's baseline offset and flipped v coordinates.
                     bottomAdjustment = y + ((currentGlyph.getPosY() - currentGlyph.getPixH()) * verticalScale);
                     topAdjustment = y + (currentGlyph.getPosY() * verticalScale);
                     
                     adjustedu1 = currentGlyph.getU1();
                     adjustedv2 = currentGlyph.getV1();
                     adjustedu2 = currentGlyph.getU2();
                     adjustedv1 = currentGlyph.getV2();
                  }

                  leftAdjustment = (posX);
                  rightAdjustment = posX + (currentGlyph.getCharWidth() * currentGlyph.getWhitespaceFactor() * horizontalScale);
                  // Two triangles per glyph: bottom-left, bottom-right, top-right, then top-right,
                  // top-left, bottom-left.
                  window.texCoord(adjustedu1, adjustedv1);
                  window.vertex(leftAdjustment, bottomAdjustment);
                  window.texCoord(adjustedu2, adjustedv1);
                  window.vertex(rightAdjustment, bottomAdjustment);
                  window.texCoord(adjustedu2, adjustedv2);
                  window.vertex(rightAdjustment, topAdjustment);

                  window.texCoord(adjustedu2, adjustedv2);
                  window.vertex(rightAdjustment, topAdjustment);
                  window.texCoord(adjustedu1, adjustedv2);
                  window.vertex(leftAdjustment, topAdjustment);
                  window.texCoord(adjustedu1, adjustedv1);
                  window.vertex(leftAdjustment, bottomAdjustment);

                  if(currentFont.isTextureFont()){
                     posX += currentGlyph.getCharWidth() * horizontalScale;
                  } else {
                     // A non-texture font advances by the width plus ITALIC_SKEW of it. A 10-pixel
                     // glyph at scale 1 advances 11.5.
                     posX += (currentGlyph.getCharWidth() + 
                           (currentGlyph.getCharWidth() * ITALIC_SKEW))*horizontalScale;
                  }                  
               }
            }
         }
      }
      window.end();
      window.disable(GL.GL_BLEND);   
      
      // Reset the color after drawing.
      window.color(1.0f, 1.0f, 1.0f);
      
      // A blend override lasts for one draw call. It is cleared here and the defaults are
      // restored.
      if(blendOverride){
         blendSrc = GL.GL_SRC_ALPHA;
         blendDst = GL.GL_ONE_MINUS_SRC_ALPHA;
         window.blendFunc(blendSrc, blendDst);
         blendOverride = false;
      }
   }

   public void setFontScale(float scale){
      verticalScale = scale;
      horizontalScale = scale;
      updateMetrics();
   }
   public void setText(String text) {
      // Text handed to TrueType fonts when they load.
      this.text = text;
   }
   public void setFontScaleToWindow(float scale){
      horizontalScale = (scale * windowScaleX);
      verticalScale = (scale * windowScaleY);
      updateMetrics();
   }

   private void updateMetrics(){
      //Equivalent to measuring a string of one character before we
      //have one to measure.
      textWidth = currentFont.getWidth() * horizontalScale;
      // Line height is derived from width rather than height. A width of 8 at scale 1 gives 9.6.
      lineHeight = textWidth * 1.2f;
      charHeight = currentFont.getHeight() * verticalScale;
      //Add two pixels to the cursor height.
      cursorHeight = (currentFont.getHeight() + 2.0f) * verticalScale;
   }
   public float getCharHeight(){
      return charHeight;
   }
   public float getTextWidth(){
      return textWidth;
   }
   public float getLineHeight(){
      return lineHeight;
   }
   /**
    * A null string measures 0, and characters without a glyph add nothing. Each glyph adds the
    * same width as its drawn quad.
    */
   public float measureString(String s)  {
      double gPosX = 0;
      if(s != null){
         for(int i = 0; i < s.length(); i++){
            char ch = s.charAt(i);
            TextureCoord glyph = currentFont.getChar(ch);
            if(glyph != null){
               gPosX+=glyph.getCharWidth() * horizontalScale * glyph.getWhitespaceFactor();
            }
         }
      }
      return (float)gPosX;
   }
   /**
    * from is inclusive and to is exclusive. Both must lie within sb.
    */
   public float measureRange(StringBuffer sb, int from, int to)  {
      double gPosX = 0;
      for(int i = from; i < to; i++){
         char ch = sb.charAt(i);
         TextureCoord glyph = currentFont.getChar(ch);
         if(glyph != null){
            gPosX+=glyph.getCharWidth() * horizontalScale * glyph.getWhitespaceFactor();
         }
      }
      return (float)gPosX;
   }
   public float getCursorHeight(){
      return cursorHeight;
   }
   /**
    * A null or unknown name falls back to the default font.
    */
   public void setFont(String name){
      if(name == null){
         setCurrentFont(defaultFont);
         return;
      }
      TextureFont tempFont = getFont(name);
      if(tempFont != null){
         setCurrentFont(tempFont);
      } else {
         setCurrentFont(defaultFont);
      }
   }
   
   private void setCurrentFont(TextureFont font){
      // Metrics are recomputed only when the font actually changes.
      if(font != currentFont){
         currentFont = font;
         updateMetrics();
      }
   }
   
   public void resetFont(){
      setCurrentFont(defaultFont);
   }
   
   /**
    * Only a name already in the table is accepted. Otherwise defaultFont is left unchanged.
    */
   public boolean trySetDefaultFont(String fontName){
      if(fonts.containsKey(fontName)){
         defaultFont = getFont(fontName);
         return true;
      }
      else{
         return false;
      }
   }

   public void resetColor(){
      red = 1.0f;
      green = 1.0f;
      blue = 1.0f;
      alpha = 1.0f;
      window.color(1.0f, 1.0f, 1.0f);
      window.bindTexture(GL.GL_TEXTURE_2D, currentFont.getBindNumber());
   }

   /**
    * The colour is stored for the fallback in drawCharsTextured, and alpha returns to 1.
    */
   public void setColor(float r, float g, float b) {
      red = r;
      green = g;
      blue = b;
      alpha = 1.0f;
      window.color(r, g, b);
      window.bindTexture(GL.GL_TEXTURE_2D, currentFont.getBindNumber());
   }

   public void setColorRgba(float r, float g, float b, float a) {
      red = r;
      green = g;
      blue = b;
      alpha = a;
      window.color(r, g, b, a);
      window.bindTexture(GL.GL_TEXTURE_2D, currentFont.getBindNumber());
   }
   /**
    *
    * @param x int, the x co-ord of the string in pixel space.
    * @param y int, the y co-ord of the string in pixel space.
    * @param s char[], the string of characters to draw.
    * @param n int, the number of characters to draw.
    */
   public void drawCharsTextured(int x, int y, char[] s, int n) {
      // Special code path for texture fonts
      if (!currentFont.isTextureFont()) {
         // Non-texture fonts take the general path using the stored colour.
         drawCharsRgba(x, y, s, n, red, green, blue, alpha);
         return;
      }

      float posX = x;

      // This path sets no colour and binds no texture. It relies on setColor, setColorRgba or
      // resetColor having bound the current font's texture. It does not rebind per glyph and has
      // no newline handling.
      window.enable(GL.GL_TEXTURE_2D);

      if(blendOverride){
         window.blendFunc(blendSrc, blendDst);
      }

      window.enable(GL.GL_BLEND);
      
      window.begin(GL.GL_TRIANGLES);
      
      for(int i=0;i<n;i++){
         char c = s[i];
         TextureCoord currentGlyph = currentFont.getChar(c);

         if (currentGlyph != null) {
            float adjustedu1 = 0.0f;
            float adjustedu2 = 0.0f;
            float adjustedv1 = 0.0f;
            float adjustedv2 = 0.0f;
            float bottomAdjustment = 0.0f;
            float topAdjustment = 0.0f;
            float leftAdjustment = 0.0f;
            float rightAdjustment = 0.0f;

            // This overwrites the charHeight field, so getCharHeight afterwards reports the height
            // of the last glyph drawn.
            charHeight = currentGlyph.getCharHeight() * verticalScale;

            bottomAdjustment = y;
            topAdjustment = y + charHeight;

            adjustedu1 = currentGlyph.getU1();
            adjustedv1 = currentGlyph.getV1();
            adjustedu2 = currentGlyph.getU2();
            adjustedv2 = currentGlyph.getV2();

            leftAdjustment = (posX);
            rightAdjustment = posX + (currentGlyph.getCharWidth() * currentGlyph.getWhitespaceFactor() * horizontalScale);
            
            window.texCoord(adjustedu1, adjustedv1);
            window.vertex(leftAdjustment, bottomAdjustment);
            window.texCoord(adjustedu2, adjustedv1);
            window.vertex(rightAdjustment, bottomAdjustment);
            window.texCoord(adjustedu2, adjustedv2);
            window.vertex(rightAdjustment, topAdjustment);

            window.texCoord(adjustedu2, adjustedv2);
            window.vertex(rightAdjustment, topAdjustment);
            window.texCoord(adjustedu1, adjustedv2);
            window.vertex(leftAdjustment, topAdjustment);
            window.texCoord(adjustedu1, adjustedv1);
            window.vertex(leftAdjustment, bottomAdjustment);

            posX += currentGlyph.getCharWidth() * horizontalScale;
         }
      }

      window.end();
      window.disable(GL.GL_BLEND);
      if(blendOverride){
         blendSrc = GL.GL_SRC_ALPHA;
         blendDst = GL.GL_ONE_MINUS_SRC_ALPHA;
         window.blendFunc(blendSrc, blendDst);
         blendOverride = false;
      }
   }
   public void resetStyle() {
      red = 1.0f;
      green = 1.0f;
      blue = 1.0f;
      alpha = 1.0f;
      window.color(1.0f, 1.0f, 1.0f, 1.0f);
      resetFont();
   }
   public void enableBlendOverride(){
      // Applied and cleared by the next draw call.
      blendSrc = GL.GL_ONE_MINUS_SRC_ALPHA;
      blendDst = GL.ONE_MINUS_SRC_COLOR;
      blendOverride = true;
   }
   private void loadFonts(){
      // Populate the table of fonts.
      File file;
      String[] fontFileNames = null;
      if (!ResourceBroker.isOfflineMode()){
         Vector fontFileResponse = ResourceBroker.getInstance(
               ).getResourceFiles("texture/interface/fonts");
         if(fontFileResponse.size() > 0){
            fontFileNames = new String[fontFileResponse.size()];
            for(int i = 0; i < fontFileNames.length;i++){
               fontFileNames[i] = (String)fontFileResponse.elementAt(i);
            }
         }
         fontFileResponse.clear();
         fontFileResponse = null;
      } 
      else {
         file = new File(fontDir);
         fontFileNames = file.list();
      }
      // A listing that returns null becomes empty, so the loops are skipped and the check for no
      // loaded fonts reports it.
      if (fontFileNames == null) {
         fontFileNames = new String[0];
      }
      // The name carries over between files. Every listed file tries a TextureFont2 load under the
      // current name, and a .png without "__font_" reuses the last name found.
      String fontName = "arial";

      // Create a new hash table
      int loadedFonts = 0;
      fonts = new Hashtable(initialCapacity, 1.0f);
      for (int index=0; index< fontFileNames.length; index++){
         if (!ResourceBroker.isOfflineMode()){
            file = new File(MediaLocation.getMediaDir() + "/" + fontFileNames[index]);
         } else {
            file = new File(fontDir + fontFileNames[index]);
         }
         // if the font file contains the string __font_<fontname> then name the font with this string 
         // (e.g. __font_arial.png will be recognized as the arial font).
         int fontNameIndex = -1;
         if (fontFileNames[index].indexOf(".png")>-1) {
            if ((fontNameIndex
                     = fontFileNames[index].indexOf("__font_"))>-1) {
               // Adding 7 skips "__font_", so "__font_arial.png" yields "arial".
               fontName
                  = fontFileNames[index].substring(fontNameIndex+7,
                        fontFileNames[index].indexOf(".png"));
            }
         }
         TextureFont texture = new TextureFont2(fontName);
         if (texture.load()) {
            texture.setBindNumber( textureManager.lookupInt(texture.getTextureName(), 
                  48));
            fonts.put(fontName, texture);
            // The first texture font that loads becomes both the default and the current font.
            if(loadedFonts == 0) {
               trySetDefaultFont(fontName);
               setFont(fontName);
            }

            loadedFonts++;
         }
      }
      // Only texture fonts count here. TrueType fonts are loaded afterwards.
      if(loadedFonts==0)
         DebugLog.fatal("There are no font files in the "+fontDir+" directory. The "+
                             "Trimorph Browser cannot start.");

      // This second pass runs after a default font exists. TrueType fonts are keyed by full file
      // name, so "x.ttf" is stored as "x.ttf", not "x". The extension match ignores case.
      for (int index=0; index< fontFileNames.length; index++){
         if (!ResourceBroker.isOfflineMode()){
            file = new File(MediaLocation.getMediaDir() + "/" + fontFileNames[index]);
         } else {
            file = new File(fontDir + fontFileNames[index]);
         }
         // TrueType fonts (.ttf / .ttc) are loaded by file name
         int indexOfTTF, indexOfSmallTTC;
         indexOfTTF = fontFileNames[index].toLowerCase().indexOf(".ttf");
         indexOfSmallTTC = fontFileNames[index].toLowerCase().indexOf(".ttc");
         if (indexOfSmallTTC>-1 || indexOfTTF>-1) {
            String fileName = fontFileNames[index];
            TextureFont texture = new TTFont(window, textureManager, fileName);
            texture.setLoadText(this.text);
            if (texture.load()) {
               fonts.put(fontFileNames[index], texture);
            }
            else {
               Log.logWarning(
                     "FastFontRenderer - Error loading font " + fontFileNames[index] + "!!!");
            }
         }
      }

   }

   public TextureFont getFont(String name){
      if(name == null) return null;
      return (TextureFont)fonts.get(name);
   }

   public int getScaledSize() {
      return (int)(verticalScale * pointSizeFactor);
   }
   public String getFontName() {
      return currentFont.getFontName();
   }

   // Unknown fonts are treated as texture fonts.
   public static boolean isTextureFont(String fontName){
      if (fontName == null) return true;
      TextureFont info = (TextureFont)fonts.get(fontName);
      if (info==null)
         return true;
      else
         return info.isTextureFont();
   }
   /**
    * Unloaded fonts remain in the table.
    */
   public final void unloadFonts(){
      for (TextureFont font : (Collection<TextureFont>) fonts.values()) {
         font.unload();
      }
   }

}
