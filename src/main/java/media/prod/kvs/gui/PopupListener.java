package media.prod.kvs.gui;

/**
 * Has the same two callbacks as PasswordPopupListener, with a plain value in place of the
 * password.
 */
public interface PopupListener {
    /** Called when the OK button is clicked. */
    public void doPopupOk(String value);
    /** Called when the CANCEL button is clicked. */
    public void doPopupCancel();
}
