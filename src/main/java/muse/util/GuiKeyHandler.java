package muse.util;

/*
 * An interface for user classes to provide an interface for the Media System
 * to request that GUI key events be passed along.
 */
public interface GuiKeyHandler {
  /**
   * Receives a key code and whether shift was held.
   */
  public boolean guiKey(int keyCode, boolean shift);
}
