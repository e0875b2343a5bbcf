package muse.util;

/**
 * Interface that proxies input events for GUIs
 */
public interface InputEvent {
  /**
   * Handle gui input or action
   * @param buttonCode
   * @param modKey
   */
  public void guiAction(int buttonCode,
                        boolean modKey);

  /**
   * Handle mouse actions
   * @param buttonId
   * @param screenPos
   */
  public void guiMouseMove(int buttonId, float screenPos[]);

  /**
   * Handle mouse clicks
   * @param buttonCode
   * @param mouseButtonMask
   * @param pressRelease
   * @param isDoubleClick
   */
  public void guiMouseButtons(int mouseButtonMask,
                              boolean pressRelease,
                              int isDoubleClick,
                              int buttonCode);

}
