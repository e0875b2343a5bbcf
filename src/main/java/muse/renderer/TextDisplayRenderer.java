/*
 * Draws two kinds of text panels, a news display and a scoreboard, using GL calls on a DmglWindow
 * and text output through a FontRenderer. Each draw method pushes the matrix and translates to the
 * entity's offsets. It then sets the font scale and derives the row height from the cursor height.
 * Rows are laid out downward with negative y, and the method then resets the style and scale and
 * pops the matrix. Icons are square textured quads, one row high, whose textures come from the
 * TextureManager. The layout state lives in fields that every call overwrites.
 */
package muse.renderer;

import java.util.Vector;

import muse.entity.RealTimeDisplayBody;
import muse.entity.ScoreboardBody;
import muse.entity.display.DisplayLine;
import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.util.Color2;

public class TextDisplayRenderer
{
   private DmglWindow window;
   private FontRenderer fontRenderer;
   private TextureManager textureManager;
   private char[] currentLine;
   private Vector newsLines;
   private Vector labelLines;
   private float[] offsets;
   private int lineIndex;
   private int lineHeight;
   private Color2 fontColor;
   /**
    * Replaced by the entity's array on each drawScoreboard call and indexed by slide number, so it
    * needs at least getNumberOfSlides entries.
    */
   private int[] scores =
   {
       0, 0, 0, 0, 0, 0, 0, 0, 0, 0
   };


   public TextDisplayRenderer( DmglWindow window, FontRenderer fontRenderer, TextureManager textureManager )
   {
      this.window = window;
      this.fontRenderer = fontRenderer;
      this.textureManager = textureManager;
   }


   final void drawRealTimeDisplay( RealTimeDisplayBody e )
   {
      newsLines = e.getWrappedNews();
      // Returning before pushMatrix keeps the matrix stack balanced when there is no news to show.
      if ( newsLines == null )
      {
         return;
      }

      labelLines = e.getWrappedLabel();
      offsets = e.getOffsets();
      fontColor = e.getFontColor();
      window.pushMatrix();
      window.translate( offsets[ 0 ], offsets[ 1 ], offsets[ 2 ] );
      fontRenderer.setFontScale( e.getFontScale() );
      // Row height in whole units, truncated from the scaled cursor height; it sets the logo size
      // and the spacing of every row.
      lineHeight = ( int ) fontRenderer.getCursorHeight();

      /* draw colour logo */
      if ( e.getImage().length() > 0 )
      {
         // The logo is a square with sides of lineHeight, drawn at the origin in the label's row.
         drawTexturedQuad( lineHeight,e.getImage() );
      }

      /* draw label */
      if ( labelLines.size() > 0 )
      {

         // Only the first wrapped label line is drawn.
         currentLine = ( char[] ) labelLines.elementAt( 0 );

         fontRenderer.setFont( e.getFontName() );
         // The label starts to the right of the logo plus a gap that scales with the font: with
         // lineHeight 16 and scale 2, x = 16 + 8 = 24.
         fontRenderer.drawCharsRgb( lineHeight + ( int ) ( 4 * e.getFontScale() ), 0, currentLine, currentLine.length, fontColor.red, fontColor.green, fontColor.blue );
      }

      /* draw news lines */
      fontRenderer.setFont( e.getFontName() );
      fontRenderer.setColor( fontColor.red, fontColor.green, fontColor.blue );
      // News rows start one row below the label, so row k is drawn at y = -k * lineHeight.
      lineIndex = 1;
      for ( int i = 0; i < newsLines.size(); i++ )
      {
         char[] line = ( char[] ) newsLines.elementAt( i );
         fontRenderer.drawCharsTextured( 0, -lineIndex * lineHeight, line, line.length );
         lineIndex++;
      }
      // Restoring the style and unit scale before popping keeps later text unaffected.
      fontRenderer.resetStyle();
      fontRenderer.setFontScale( 1.0f );
      window.popMatrix();
   }

   final void drawScoreboard( ScoreboardBody e )
   {
      offsets = e.getOffsets();
      fontColor = e.getFontColor();
      scores = e.getScores();
      window.pushMatrix();
      window.translate( offsets[ 0 ], offsets[ 1 ], offsets[ 2 ] );
      fontRenderer.setFontScale( e.getFontScale() );
      lineHeight = ( int ) fontRenderer.getCursorHeight();
      fontRenderer.setFont( e.getFontName() );
      // Scoreboard rows start at the top, with row 0 at y = 0.
      lineIndex = 0;
      for ( int i = 0; i < e.getNumberOfSlides(); i++ )
      {
         DisplayLine newsItem = e.getNewsItem( i );
         if ( newsItem.getColour().length() > 0 )
         {
            // The colour swatch sits at the row's left edge and is one row high.
            drawTexturedQuadAt( lineHeight, newsItem.getColour(), 0, -lineIndex * lineHeight );
         }
         fontRenderer.setColor( fontColor.red, fontColor.green, fontColor.blue );
         // A row with an empty label draws no text or score, but it still takes its vertical slot
         // because lineIndex advances regardless.
         if ( newsItem.getLabel().length() > 0 )
         {
            char[] news = newsItem.getLabel().toCharArray();
            fontRenderer.drawCharsTextured( lineHeight + ( int ) ( 4 * e.getFontScale() ), -lineIndex * lineHeight, news, news.length );

            String score = Integer.toString( scores[ i ] );
            char[] scoreInChars = score.toCharArray();
            // Right-aligns the score in a field of getLabelWidth characters. With lineHeight 16, a
            // label width of 10, score 42 and a text width of 8, x = 16 + (10 - 2) * 8 = 80. The
            // text width is truncated to int before the multiplication.
            fontRenderer.drawCharsTextured( lineHeight + ( e.getLabelWidth() - score.length() ) * ( int ) fontRenderer.getTextWidth(),
                   -lineIndex * lineHeight, scoreInChars, scoreInChars.length );

         }
         lineIndex++;
      }
      fontRenderer.resetStyle();
      fontRenderer.setFontScale( 1.0f );
      window.popMatrix();
   }


   private final void drawTexturedQuad( int lineHeight, String filename )
   {
      // Two triangles that share the diagonal from (lineHeight, 0) to (0, lineHeight) form the
      // square, and the texture coordinates span 0 to 1 on both axes.
      window.bindTexture( GL.GL_TEXTURE_2D, textureManager.lookupInt( filename, 33 ) );

      window.begin( GL.GL_TRIANGLES );

      window.texCoord( 0, 0 );
      window.vertex( 0, 0, 0 );
      window.texCoord( 1, 0 );
      window.vertex( lineHeight, 0, 0 );
      window.texCoord( 0, 1 );
      window.vertex( 0, lineHeight, 0 );

      window.texCoord( 1, 0 );
      window.vertex( lineHeight, 0, 0 );
      window.texCoord( 1, 1 );
      window.vertex( lineHeight, lineHeight, 0 );
      window.texCoord( 0, 1 );
      window.vertex( 0, lineHeight, 0 );

      window.end();
   }

   private final void drawTexturedQuadAt( int lineHeight, String filename, int xLoc, int yLoc )
   {
      // This is the same square as in drawTexturedQuad, with its corner moved to (xLoc, yLoc).
      window.bindTexture( GL.GL_TEXTURE_2D, textureManager.lookupInt( filename, 33 ) );

      window.begin( GL.GL_TRIANGLES );

      window.texCoord( 0, -1 );
      window.vertex( xLoc, yLoc, 0 );
      window.texCoord( 1, -1 );
      window.vertex( xLoc + lineHeight, yLoc, 0 );
      window.texCoord( 0, 0 );
      window.vertex( xLoc, yLoc + lineHeight, 0 );

      window.texCoord( 1, -1 );
      window.vertex( xLoc + lineHeight, yLoc, 0 );
      window.texCoord( 1, 0 );
      window.vertex( xLoc + lineHeight, yLoc + lineHeight, 0 );
      window.texCoord( 0, 0 );
      window.vertex( xLoc, yLoc + lineHeight, 0 );

      window.end();
   }

}
