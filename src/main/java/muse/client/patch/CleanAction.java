/*
 * Patch step that deletes substitution.dmz from the process's working directory. performAction2
 * checks the argument buffers first, then removes the file and turns the outcome into a byte
 * result. The result is 0 when the file was deleted or was already absent, 1 when deletion failed
 * or threw, and 5 when the arguments do not fit. The constructor also prepares a .dmz filename
 * filter that ignores case and an empty list of collected paths, which each run clears before
 * doing anything else.
 */
package muse.client.patch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import muse.util.FileNameFilter;
import muse.util.Log;

public class CleanAction implements PatchAction {
    
    private String rootPath;
    private boolean recursive;
    private FileNameFilter extensionFilter;
    private List collectedFiles;

//*********************************************************************

    public CleanAction(String path, boolean recursionEnabled) {

        super();

        setRootPath(path);
        setRecursive(recursionEnabled);

        extensionFilter = new FileNameFilter();
        extensionFilter.addSuffix(".dmz");
        extensionFilter.setCaseSensitive(false);
        collectedFiles = new ArrayList();
    }

    //***********************************************************************

    public void setRootPath(String path){

        rootPath = path;
    }

    //***********************************************************************

    public void setRecursive(boolean enabled){

        recursive = enabled;
    }

    //***********************************************************************

    public byte performAction2(StringBuffer[] buffers, byte state){

        logMessage("PerformClean");

        byte error = 0;
        String targetPath;
        File targetFile;
        
        // The list is emptied at the start of every run so that paths from an earlier call never
        // carry over.
        collectedFiles.clear();

        // countEmptyBuffers returns how many buffers, counted from index 0, are non-empty before
        // the first empty one, and exactly two are required. Buffers holding "a", "b", "" give 2
        // and proceed, while "a", "", "c" give 1 and return 5 before anything is deleted.
        if (countEmptyBuffers(buffers) != 2){
            logMessage("Bad arguments for PerformClean");
            return 5;
        }

        // The path comes from the user.dir system property, so the file removed depends on the
        // directory the process was started in and not on rootPath.
        targetPath = System.getProperty("user.dir") + File.separator + "substitution.dmz";

        try{

            targetFile = new File(targetPath);
            
            if (targetFile.exists()){

                if (targetFile.delete()){
                
                    logMessage("PerformClean complete.");
                }
                else{
                
                    logMessage(targetFile.getPath() + " was NOT deleted.");
                    error = 1;
                }
            }
            else{
            
                // A missing file is logged but leaves error at 0, so repeating the clean still
                // reports success.
                logMessage(targetFile.getPath() + " does not exist.");
            }                                        
        }
        catch (Exception e){
            
            // Any exception raised while creating or deleting the File, such as a
            // SecurityException, returns the same code 1 as a refused delete.
            logMessage("Exception occurred trying to delete " + targetPath + "\n" + e.getMessage());
            error = 1;
        }

        return error;

    }

    //*********************************************************************
    
	private int countEmptyBuffers(StringBuffer[] buffers)
		{
		int i = 0;
		
		// The loop stops at the first empty buffer or at the end of the array, so an array with no
		// empty buffer returns its full length.
		for (i = 0; i < buffers.length && buffers[i].length() != 0; i++){
        
        } // empty body intended

        return i;
    }

	//*********************************************************************
	
    private final boolean collectFiles(File targetFile) {

        boolean success = true;

        if (targetFile.isDirectory()){

            String[] children = targetFile.list();
            
            for (int i = 0; i < children.length; i++){

                success = collectFiles(new File(targetFile, children[i]));                                    
                
                if (success == false){
                    
                    return false;
                }
            }
        }
        else{
            
            success = addFile(targetFile);
        }        

        return success;
    }

	//*********************************************************************
	
    private final boolean addFile(File targetFile) {

        boolean success = false;
        
        try{

            if (!extensionFilter.acceptFile(targetFile)){
                
                success = true;                
            }
            else{
            
                String relativePath = targetFile.getPath().substring(rootPath.length());        
                collectedFiles.add(relativePath);
                success = true;
            }            
        }
        catch (Exception e){
        
            logMessage("Could not add file to list.\n" + e.getMessage());            
        }
        
        return success;
    }

	//*********************************************************************
	
	private final void logMessage(String message){        

        Log.logInfoTagged("patch", message);
    }
}
