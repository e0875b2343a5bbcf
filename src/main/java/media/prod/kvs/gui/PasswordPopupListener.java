package media.prod.kvs.gui;

/**
 * PasswordPopup calls doPasswordPopupOk on every submit, in the order the listeners were added.
 */
public interface PasswordPopupListener {
    /** Called when the OK button is clicked; password is null when the popup has no password field. */
    public void doPasswordPopupOk(String password);
    /** Called when the CANCEL button is clicked. */
    public void doPasswordPopupCancel();
}
