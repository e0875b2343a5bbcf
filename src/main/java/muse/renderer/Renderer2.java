package muse.renderer;

import muse.entity.LocaleBody;
import muse.entity.PlayerMind;

/**
 *
 * This interface ensures that the rendering wrappers have some communication
 * with the canvas and the top level application.
 */
public interface Renderer2 extends RenderEventListener{

   public void setStateTable(StateTable state);
   public void attachRenderer(Renderer3 renderer);
   public void update();
   public boolean isActive();
   public void onFrame();
   public void setLocale(LocaleBody locale);
   public void begin();
   public void end();
   public void render();

   public void setPlayer(PlayerMind player);

   public void setViewMode(int mode);
   
   /**
    * Receives the key code together with the Ctrl, Shift and Alt states.
    */
   public boolean handleInput(int k, boolean isCtrlDown, boolean isShiftDown, boolean isAltDown, int mhd);
   public void setIntOption(String s, int value);
   public void setBoolOption(String s, boolean on);
   public void setNamedBoolOption(String name, boolean value);
   public String getTitle();
   public void clear();
   public void dispose();
   
}
