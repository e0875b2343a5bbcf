package muse.jni.dmgl;

/**
 * Unchecked, so native failures need no throws clause at callers.
 */
public class DmglNativeException extends RuntimeException {

  /**
   * Construct an Exception
   * @param msg  The error message
   */
  public DmglNativeException(String msg) {
    super(msg);
  }
}
