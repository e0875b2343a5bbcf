/*
 * Callbacks through which a patch run reports to its observer: start, finish, typed status
 * messages, and lower-level progress messages with a completion percentage.
 */
package muse.client.patch;

public
interface
PatchListener
{
    
    //========================
    //@ Patch related feedback
    void 
    onPatchStarted(String statusMsg, int percentComplete, long startTime);
    
    
    //========================
    //@ Patch related feedback
    void 
    onPatchFinished();
    
    
    //========================
    //@ Informational messages
    void 
    onStatus(String statusMsg, Object[] statusArgs, byte messageType);
    
    
    //=======================
    //@ Lower level info
    void
    onMessage(String message, Object[] messageArgs, float percentComplete);
}
