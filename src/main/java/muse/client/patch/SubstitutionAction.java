/*
 * Patch step that expands, through ZipArchiver, the archive at the path given at construction. A
 * missing or empty source file is not an error and returns 0, while a failed expansion returns 7.
 * Whenever the archive is opened, the stream is closed and the archiver's archives are released
 * afterwards, whatever the result.
 */
package muse.client.patch;

import java.io.File;
import java.util.zip.ZipInputStream;

import muse.util.Log;
import muse.util.ZipArchiver;

public class SubstitutionAction implements PatchAction {
    
    private String sourcePath;
    private ZipArchiver archiver;

//*********************************************************************

    public SubstitutionAction(String substitutionPath) {
        super();
        sourcePath = substitutionPath;
    }

//*********************************************************************

    public byte performAction2(StringBuffer[] buffers, byte state) {

        logMessage("PerformSubstitution");
        byte error = 0;
        
        String path = System.getProperty("user.dir");
        String newestPath = null;

        File testFile = new File(sourcePath);
        // A file of length 0 counts as absent, so the step succeeds without opening the archive.
        if (!testFile.exists() || testFile.length() == 0){
            return error;
        }

        // Verify existence of source DMZ file.
        archiver = new ZipArchiver();
        ZipInputStream inputStream = archiver.openZipFile(sourcePath);

        // Now attempt to process the substitution patch.
        if (archiver.expandAll(inputStream, false) == false){
            // The failure is recorded, but the cleanup below still runs before the code is
            // returned.
            error = 7;
            logMessage("PerformSubstitution:PerformAction(): extraction of entries from " + sourcePath + " archive failed.");
        }

        // Attempt clean up of temp archive file.
        try{
            // Errors on close are ignored so they cannot replace the extraction result.
            inputStream.close();
        }
        catch (Exception e){                    
        }

        archiver.closeArchives();
        return error;
    }

    //*********************************************************************

	private int countEmptyBuffers(StringBuffer[] buffers)
		{
		int i = 0;
		
		for (i = 0; i < buffers.length && buffers[i].length() != 0; i++){
        
        } // empty body intended

        return i;
    }

	//*********************************************************************
	
	private final void logMessage(String message){        

        Log.logInfoTagged("patch", message);
    }
}
