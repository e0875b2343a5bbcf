package muse.client.patch;

import java.io.File;

import muse.util.Log;
import muse.util.ProcessStatusFile;

/**
 * This object doesn't restart anything by itself. When the restart flag is set,
 * it records a RESTART status in the child log file and reports CODE_RESTART.
 */
public
class 
PerformRestart
implements PatchAction {
    
    //############################################
    //# Attributes
    //############################################
    private byte flags;
    private final String logTag= "patch";


    //############################################
    //# Constructors
    //############################################
    public
    PerformRestart(byte restartFlags)
    {
        this.flags= restartFlags;
    }


    //############################################
    //# Messages
    //############################################
    
    //================================
    /**
     * Set the restart flags.
     * @param restartFlag flags that determine if the client should be restarted.
     */
    public void
    setFlags(byte restartFlag)
    {
        this.flags= restartFlag;
    }

   
    
    //============================================
    public byte
    performAction2(StringBuffer[] args, byte patchState)
    {
        int retCode= CODE_RESTART;
        
        // Here is where the RESTART-Bit is actually tested.
        if ((flags & 0x02) != 0) {
            Log.logInfoTagged(logTag, "PerformRestart:performAction(): setting child.log with RESTART status.");
            StringBuffer childLogFilePath= new StringBuffer();
            childLogFilePath.append(System.getProperty("user.dir"));
            childLogFilePath.append(File.separator);
            childLogFilePath.append(ProcessStatusFile.childLogPath);
            new ProcessStatusFile(childLogFilePath.toString()).writeStatus(4);
        }
        else {
            Log.logWarningTagged(logTag, "PerformRestart:performAction(): User has NOT given permission to RESTART. No action taken.");
            retCode= RESULT_OK;
        }

        return (byte)retCode;
    }
    
}
