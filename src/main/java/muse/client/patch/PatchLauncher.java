/*
 * Launches a patch run from the command line and blocks until the patch client reports an end.
 * main builds a PatchClient from the arguments and registers this launcher as its listener and
 * exception agent. It then starts patching through onPatchStarted, and run waits on this object's
 * monitor while the shared running flag is true. onPatchFinished, onStatus and onException clear
 * that flag through setRunning, which wakes the waiting thread; onStatus also records the last
 * message and may set the client's state or the restart flag.
 */
package muse.client.patch;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import muse.client.MuseClientServer;
import muse.util.comms.ExceptionAgent;

public final
class
PatchLauncher
extends Thread
implements PatchListener, ExceptionAgent 
{
    //###################################
    //# Attributes
    //###################################
    private static PatchClient patcher;
    /**
     * Static, so it is shared by every instance; it is read and written only while holding the
     * lock of the calling instance.
     */
    private static boolean running;
    /**
     * Milliseconds per wait; run rechecks running after each timeout, so a missed notify delays
     * the exit by at most 100 seconds.
     */
    private static long waitTimeout= 100000;
    private static boolean restartPending;
    
    private byte messageType;
    private String message;
    private Object[] messageArgs;
    private MuseClientServer server;
    

    //###################################
    //# Constructors
    //###################################
    public
    PatchLauncher(String[] args)
    {
        restartPending = false;
        patcher= new PatchClient(args);
        patcher.addListener(this);
        patcher.registerParentExceptionAgent(this);
    }

    
    //###################################
    //# Methods
    //###################################
    
    //===========================================================
    // Main execute method.
    public static void main (String[] args) 
    {
        Properties sysProps= System.getProperties();
        String workingDir= System.getProperty("user.dir");
        // Ensures user.dir ends with a separator, so later code can append a file name directly.
        if (!(workingDir.endsWith("/") | workingDir.endsWith("\\")))
            workingDir = workingDir + File.separator;
        // Writing into the live system properties makes every later lookup of user.dir in the
        // process see the normalized value.
        sysProps.put("user.dir", workingDir);
        System.out.println("User Home Directory: " + System.getProperty("user.home"));
        System.out.println("User Current Directory: " + System.getProperty("user.dir"));

        PatchLauncher pl= new PatchLauncher(args);
        // Sets running to true before run is entered; if the flag is already cleared when run
        // starts, its loop exits at once.
        pl.onPatchStarted(null, 0, 0);
        // Called directly, so the wait happens on the main thread.
        pl.run();
    }

    
    //===========================================================
    /**
     * This is the global exception handler of PatchLauncher.
     * @param x the exception
     * @param source the agent that raised it
     */
    public void 
    onException(Exception x, ExceptionAgent source) 
    {
        // Every exception is reported as a status of type 1, which ends the wait and sets the
        // client's state to 1.
        onStatus(x.getMessage(), null,  (byte)1);
    }

    //===========================================================
    /**
     * Intentionally empty; this launcher has no parent agent.
     */
    public void 
    registerParentExceptionAgent(ExceptionAgent parentAgent)
    {
    }


    //===========================================================
    public void
    setRunning(boolean onOff)
    {
        synchronized(this) {
            // Notifying before the assignment still works: the woken thread must reacquire this
            // lock first, so it sees the new value.
            this.notify();
            running= onOff;
        }
    }


    //===========================================================
    public boolean
    isRunning()
    {
        boolean ret= false;
        synchronized(this) {
            ret= running;
        }
        return ret;
    }


    //===========================================================
    /**
     * NOTE - waitInterval() is always called from within a synchronized(this) block.
     */
    private void
    waitInterval()
    {
        try {
            // Reentrant, since run already holds this lock; wait releases it so setRunning can
            // enter and notify.
            synchronized(this) { wait(waitTimeout); }
        }
        catch (Exception x) {
            System.out.println(("Exception: " + x.getMessage()));
        }
    }


    //===========================================================
    public void 
    run ()
    {
        synchronized(this) {
            // Loops rather than waiting once, because wait can return on timeout or spuriously
            // while running is still true.
            while (isRunning()) {
                waitInterval();
            }
        }
        System.out.println("PatchStart: Done.");
    }


    //===========================================================
    public void
    onPatchStarted(String text, int action, long startTime)
    {
        setRunning(true);
        patcher.startPatching2();
    }

    
    //===========================================================
    //
    public void
    onPatchFinished()
    {
        setRunning(false);
    }

    
    //===========================================================
    //
    public void
    onStatus(String text, Object[] args, byte messageType)
    {
        System.out.println(text + " [" + messageType + "]");
        setMessage(messageType, text, args);
        this.setRunning(false);
        switch(messageType) {
            case 1:
                patcher.setState((byte)1);
                break;
                
            // Only marks restartPending, which callers read later through isRestartPending.
            case PatchAction.CODE_RESTART:
                restartPending= true;
                break;
                
            case 22:
                patcher.setState((byte)22);
                break;
        }
    }
    
    
    //===========================================================
    //
    public void 
    onMessage(String text, Object[] args, float percentComplete)
    {
        System.out.println(text + " [" + Arrays.toString(args) + "]");
        // Leaves messageType as the type of the last status.
        this.message = text;
        this.messageArgs = args;
    }


    //===========================================================
    public boolean
    isRestartPending() 
    {
        return restartPending;
    }
    
    
    //===========================================================
    /**
     * Never actually access error message data directly, use these methods.
     */
    
    public void 
    setMessage(byte msgType, String msg, Object[] args)
    {
        messageType= msgType;
        message= msg;
        messageArgs= args;
    }
    
    
    //===========================================================
    public byte 
    getMessageType()
    {
        return messageType;
    }
    
    
    //===========================================================
    public String 
    getMessage()
    {
        return message;
    }
    
    
    //===========================================================
    public Object[] 
    getMessageArgs()
    {
        return messageArgs;
    }
    
}
