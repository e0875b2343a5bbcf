package muse.client.panel;

/* This interface is for positive/negative feedback responses */

public interface PopupListener{
  /**
   * Called on a positive response; doPopupCancel is called on a negative one.
   */
  void doPopupOk();
  void doPopupCancel();
}
