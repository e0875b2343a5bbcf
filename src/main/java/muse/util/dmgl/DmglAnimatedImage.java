/*
 * A textured widget drawn as one quad whose texture comes from an animation sequence while it is
 * active, and from the sequence's first frame while it is inactive. The constructors that take a
 * frame register the widget with it. Each draw call picks the texture index before binding it.
 */
package muse.util.dmgl;

public class DmglAnimatedImage extends DmglWidget implements muse.jni.dmgl.GL
{

   private int textureIndex;


   public DmglAnimatedImage()
   {

   }


   public DmglAnimatedImage(DmglFrame frame)
   {
      super(frame, ANIMATED_IMAGE);
      this.frame.add(this);
      setSize(64, 64);
   }


   /**
    * Unlike the frame-only constructor, this one does not call setSize, so no 64 by 64 default is
    * applied.
    */
   public DmglAnimatedImage(DmglFrame frame, String name)
   {
      super(frame, ANIMATED_IMAGE);
      this.name = name;
      this.frame.add(this);
   }


   public void processStates()
   {

   }


   protected void resized()
   {

   }

   /*
    * If the Image is active
    * re-start the animation from begining
    * of the TextureIndex.
    */
   public final void setActive(boolean active)
   {
      super.setActive(active);

      if (active)
      {
         resetAnimation();
      }

   }


   public void draw()
   {
      if (isVisible())
      {

         // While active, a texture index is fetched from getNextTextureIndex on every draw; while
         // inactive, the first frame is held.
         if (isActive())
         {
            textureIndex = getNextTextureIndex();
         }
         else
         {
            textureIndex = getFirstFrameTextureIndex();
         }


         if (blending)
         {
            frame.window.enable(GL_BLEND);
         }
         else
         {
            frame.window.disable(GL_BLEND);
         }

         frame.window.bindTexture(GL_TEXTURE_2D, textureIndex);

         // Two triangles cover the quad: (x,y),(x+w,y),(x+w,y+h) and (x+w,y+h),(x,y+h),(x,y), with
         // texture corners (0,0) to (1,1) mapped to the matching vertices.
         frame.window.begin(GL_TRIANGLES);
         frame.window.texCoord(0.0, 0.0);
         frame.window.vertex((float)locationX, (float)locationY, 0.0);
         frame.window.texCoord(1.0, 0.0);
         frame.window.vertex(locationX + scaledWidth, (float)locationY, 0.0);
         frame.window.texCoord(1.0, 1.0);
         frame.window.vertex(locationX + scaledWidth, locationY + scaledHeight, 0.0);
         frame.window.texCoord(1.0, 1.0);
         frame.window.vertex(locationX + scaledWidth, locationY + scaledHeight, 0.0);
         frame.window.texCoord(0.0, 1.0);
         frame.window.vertex((float)locationX, locationY + scaledHeight, 0.0);
         frame.window.texCoord(0.0, 0.0);
         frame.window.vertex((float)locationX, (float)locationY, 0.0);
         frame.window.end();
      }

   }

}
