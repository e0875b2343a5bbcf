/*
 * Declares four callbacks: a key code, a resize, a repaint and a reset.
 */
package muse.renderer;

public interface RenderEventListener {

   public void processKey(int k);
   public void resized();
   public void repaint();
   public void reset();

}
