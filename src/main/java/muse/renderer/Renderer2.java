package muse.renderer;

import muse.entity.LocaleBody;
import muse.entity.PlayerMind;

/**
 *
 * This interface ensures that the rendering wrappers have some communication
 * with the canvas and the top level application.
 */
public interface Renderer2 extends RenderEventListener{

   public void setKeyBindings(StateTable keyBindings);
   public void createPanels(Renderer3 renderer);
   public void initPanels();
   /**
    * Returns true while the 3D view may be drawn; otherwise paints the panels.
    */
   public boolean updateState();
   public void updateFrame();
   public void onNextFrame();
   public void setLocale(LocaleBody locale);
   public void showStatusText(String s, boolean visible);
   public void showMessage(String message, boolean isJournalMessage);
   public String getKeyboardMapPath();
   public void cancelZoom();

   public void setPlayer(PlayerMind player);

   public void setViewMode(int mode);
   
   /**
    * Receives the key code together with the Shift, pressed and repeat states and the action.
    */
   public boolean handleKey(int keyCode, boolean shift, boolean pressed, boolean repeat, int action);
   
}
