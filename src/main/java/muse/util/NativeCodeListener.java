package muse.util;

/**
 * An interface that listens for messages sent by native methods.
 */

public interface NativeCodeListener {
    
    /**
     * Callback method. Pass along any messages sent by native methods.
     * @param message the message text as sent
     * @param code the return code of the msg
     */
    public void nativeCodeMessage(String message, int code);
    
    /**
     * Add a NativeCodeListener to the set.
     * @param l the NativeCodeListener
     */
    public boolean addNativeCodeListener(NativeCodeListener l);
    
    //* Remove a NativeCodeListener from the set.
    public void removeNativeCodeListener(NativeCodeListener l);
    
}
