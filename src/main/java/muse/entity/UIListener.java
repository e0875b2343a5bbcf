/*
 * Callbacks that receive string, yes/no or ok replies, each tagged with an int token.
 */
package muse.entity;

public interface UIListener {
    public void replyString(int token,boolean result,String inputString);
    public void replyYesNo(int token,boolean result);
    public void replyOk(int token);
}
