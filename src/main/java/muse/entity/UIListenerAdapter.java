package muse.entity;

/**
 * Implements every UIListener callback as a no-op, so a subclass overrides only the replies it
 * handles.
 */
public class UIListenerAdapter implements UIListener {
    public void replyString(int token,boolean result,String inputString) {}
    public void replyYesNo(int token,boolean result) {}
    public void replyOk(int token) {}
}
