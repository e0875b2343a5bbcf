package muse.client;

import muse.entity.Entity;
import muse.entity.UIListener;
import muse.jni.dmgl.DmglWindow;
import muse.renderer.EffectRenderer;
import muse.renderer.RenderState;
import muse.util.GuiKeyHandler;
import muse.util.InputEvent;

/**
 * This interface serves as a bridge between the client GUI and the game engine.
 */
public interface ClientInterface {

  /**
   * Show a generic system message.
   * @param label The name of the i18n label for this string.
   */
  public void showMessage(String label, String msg);

  /**
   * Show a dialog that will return a keypress.
   */
  public void showDialog(UIListener listener, int hint,
                         String prompt, String regex);
  
  /**
   * Show a pop up bar notice on the GUI.
   * @param message The string to display.
   * @param duration The amount of time in milliseconds to display the 
   * notice.
   * @param substitutions Objects to substitute into the message.
   */
  public void showNotice(String message, long duration, Object[] substitutions);
  
  /**
   * Show an option box dialog with a set of choices to return to the
   * back end.  The UIListener this method accepts will receive the
   * dialogHint that allows the recipient to identify the purpose for
   * the callback.
   */
  public void showOptionDialog(UIListener listener, int dialogHint,
                               String mesgLabel, String options);
  /**
   * Show a text input dialog with a set of choices to return to the
   * back end.  The UIListener this method accepts will receive the
   * dialogHint that allows the recipient to identify the purpose for
   * the callback.
   * @param defValue The default value in the field (can be null).
   */
  public void showInputDialog(UIListener listener, int dialogHint,
                              String mesgLabel, String options,
                              String defValue);

  public boolean isWindowFocused();

  /**
   * Set the title of the application window.
   * @param title The the string for the title.
   */
  public void setTitle(String title);

  /**
   * Sets text indicating current status to be displayed to user (in GUI).
   * @param status Text indicating current status.
   */
  public void setStatusLine(String status, boolean keyed);
  
  /**
   * Prompt the user interface to refresh the window.
   */
  public void refreshScreen();

  public boolean canOpenWindow(InputEvent event, int keyCode);

  public boolean tryOpenWindow(InputEvent event, int keyCode);
  
  public boolean hasWindow(InputEvent event);

  public boolean closeWindow(InputEvent event);

  public boolean canOpenDialog(GuiKeyHandler event);
  
  public boolean tryOpenDialog(GuiKeyHandler event);

  /**
   * Handles enabling and disabling of mouse access in the gui.
   * @param flag True to allow mouse access.
   */  
  public void setMouseEnabled(boolean flag);

  /**
   * Start a sound playing.
   * @param fileName The name of the sound file.
   * @param type The sound type.
   */
  public void playSound(String fileName, int type);
  
  /**
   * Select or deselect an entity in the GUI.
   * @param entity The entity being selected or deselected in the GUI.
   */
  public void selectEntity(Entity entity);

  /**
   * Enables or disables keyboard access.
   */
  public void setKeyboardEnabled(boolean flag);
  
  /**
   * Return true while loading.
   */
  public boolean isLoading();

  /**
   * Set the paused state of the game.
   * @param flag True if the game is paused.
   */
  public void setPaused(boolean flag);
  
  /**
   * Return the common renderer.
   */
  public EffectRenderer getRenderer();

  /**
   * Start a screen flash.
   * @param color The colour of the flash.
   * @param duration The duration in milliseconds.
   * @param pulsate True if the flash pulsates.
   * @param fadeIn True if the flash fades in.
   */
  public void renderFrame(float[] color, long duration, 
                          boolean pulsate,
                          boolean fadeIn);

  /**
   * Show loading text on the GUI.
   * @param text The localized text indicating progress.
   */
  public void showLoadingText(String text);

  /**
   * Set the progress bar loading level.
   * @param width The width of the progress bar.
   */
  public void setProgress(double width);

  /**
   * Return the current progress width.
   */
  public double getProgress();
  
  /**
   * Set the HUD to be visible or not.
   */
  public void setHudVisible(boolean flag);

  /**
   Creates an I18N pop-up message on the GUI.
   @param label The label used to lookup the localized message.
   @param substitution A list of objects to use in the substution,
   or null.
   @param duration How long to show the message.
  */
  public void showLocalizedMessage(String label,
                                   Object[] substitution,
                                   float duration);

  /**
   * Add some information about a selected entity to the client status.
   * @param entity The entity selected by the user.
   */
  public void showEntityInfo(Entity entity);
  
  /**
   * Enables or disables the menu items.
   * @param flag True if the menu items should be enabled.
   */
  public void setMenuEnabled(boolean flag);
  
  /**
   * Handles disabling and enabling of key handling.
   * @param flag True prevents key handling.
   */  
  public void setInputBlocked(boolean flag);

  /**
   * @return True if the client is ready to be used.
   */
  public boolean isReady();

  /**
   * Set the current selection as an array of IDs.
   * @param ids The list of ids for the current selection.
   */
  public void setSelection(int[] ids);

  /**
   * Return the low-level window.
   */
  public DmglWindow getWindow();

  /**
   * Sets the camera position.
   * @param pos The camera location.
   */
  public void setCameraPosition(float[] pos);

  /**
   * Return the camera.
   */
  public RenderState getCamera();

  /**
   * Return the display list of the named skin.
   * @param skinName The name of the skin.
   * @param forceFullDisplayList True to build the full display list.
   * @return The display list of the skin.
   */
  public int lookupServerPort(String skinName, boolean forceFullDisplayList);

  /**
   * Return a reference to the script controller of the GUI.
   */
  public ClientScriptController getGui();

  /**
   * @return True if the held item may be triggered (no dialog has the input).
   */
  public boolean isTriggerAllowed();

  /**
   * Sets whether the trigger key repeats while held.
   */
  public void setTriggerRepeat(boolean flag);

  /**
   * @return True if the HUD shown outside hand-to-hand mode is visible.
   */
  public boolean isH2hUiVisible();

  public void setH2hUiVisible(boolean flag);

  /**
   * @return True while the UI is selecting a target.
   */
  public boolean isSelectionMode();

  public void setSelectionMode(boolean flag);

  /**
   * Makes the given entity the camera the world is seen through.
   */
  public void setActiveCamera(Entity camera);

  public void setWidescreen(boolean flag);

  /**
   * Remembers the camera whose pictures the postcard panel sends.
   */
  public void setPictureSource(Entity camera);

  /**
   * Copies the viewport (x, y, width, height) into the given array.
   */
  public void getViewport(int[] viewport);
  
}
