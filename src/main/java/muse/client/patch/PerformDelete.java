package muse.client.patch;

import java.io.File;

import muse.util.FileNameFilter;
import muse.util.Log;
import muse.util.ZipArchiver;

/**
 * Deletes the files below a path relative to the working directory that match
 * the given prefix, substring and suffix, backing each file up first when a
 * rollback archive is given.
 */
public
class 
PerformDelete
implements PatchAction {
    
    //############################################
    //# Attributes
    //############################################
    // Length of the working directory path, stripped from backup entry names
 	private int 		basePathLength;
    private String      targetPath;
    private boolean     recursive;
    private boolean     removeDirs;
    private FileNameFilter
                        filter;
    private ZipArchiver backup;

    //############################################
    //# Constructors
    //############################################
    public
    PerformDelete(ZipArchiver backupArchive)
    {
        this.backup= backupArchive;
		basePathLength=0;
        targetPath= null;
    }


    //############################################
    //# Methods and Messages
    //############################################
    
    //====================================
    /**
     * Resolves the target below the working directory; "/" stands for the working
     * directory itself.
     */
    private void
    setTargetPath(String source)
    {
        String tmp= System.getProperty("user.dir");
        
        basePathLength= tmp.length();
        if (source.equals("/")) {
            targetPath= tmp;
        }
        else{
            StringBuffer sb= new StringBuffer();
            sb.append(tmp);
            sb.append(File.separator);
            sb.append(source);
            targetPath= sb.toString();
        }
    }

   
    
	//============================================
    public byte
    performAction2(StringBuffer[] args, byte patchState)
    {
        // Result for invalid arguments when none were given at all.
        int retCode= RESULT_OK;
        recursive= false;
        removeDirs= false;
		// Instantiate an empty filter
        filter= new FileNameFilter();
        
        log("PerformDelete");
        int numArgs= this.countArgs(args);
        switch (numArgs) {
            case 6:
                setTargetPath(args[2].toString());
				break;
					
            case 7:
                setTargetPath(args[2].toString());
                if (args[6].toString().toUpperCase().equals("-R")) {
                    recursive= true;
                }
                else if (args[6].toString().toUpperCase().equals("-RMDIR")) {
                    recursive= true;
                    removeDirs= true;
                }
				break;
					
            default:
                log("PerformDelete:performAction(): Invalid arguments for DELETE command.");
                for (int j=0; j < numArgs; j++) {
                    log("arg[ " + j + "]=" + args[j].toString());
					retCode= RESULT_FAILED;
                }
                return (byte)retCode;
        }
        
        String filePrefix= args[3].toString();
        if (!filePrefix.equals("*"))
            filter.addPrefix(filePrefix);
        
        String fileContains= args[4].toString();
        if (!fileContains.equals("*"))
            filter.addContains(fileContains);
        
        String fileSuffix= args[5].toString();
        if (!fileSuffix.equals("*"))
            filter.addSuffix(fileSuffix);
        
        if (deleteTree(new File(targetPath)))
            retCode= 0;
        else
            retCode= RESULT_FAILED;
        
        return (byte)retCode;
    }

   
    //############################################
    //# Private Methods
    //############################################
    //============================================
	/**
	 * Counts the arguments up to the first empty element, or all of them if
	 * none is empty.
	 */
	private int
	countArgs(StringBuffer[] args)
	{
		int sz= 0;
        int i=0;
		for (i=0; i < args.length; i++) {
			if (args[i].length() == 0) {
				sz= i;
				break;
			}
		}
		
		return i;
	}
    

	//######################################
	//# Private methods for File Deletion
	//######################################
	private final
    boolean
	deleteTree(File f)
	{
        boolean tf= true;
        
		if(f.isDirectory()) {
			String[] children= f.list();
			if (children == null) {
				log("PerformDelete:deleteTree(): Could not list " + f.getPath());
				return false;
			}
			for(int i=0;i < children.length;i++) {
                if (recursive) {
                    if(!deleteTree(new File(f, children[i]))) {
                        return false;
                    }
				}
                else {
                    if (!deleteFile(new File(f, children[i]))) {
                        return false;
                    }
                }
			}
            // Don't attempt to remove dirs when we didn't get the RMDIR option.
            if (removeDirs) {
                if (!deleteFile(f)) {
                    return false;
                }
            }
		}
        else {
            if (!deleteFile(f)) {
                return false;
            }                
        }
		return tf;
	}
	

	//-------------------------------
	private final
	boolean
	deleteFile(File f)
	{
        boolean tf= true;
        boolean backupResult= true;
        String entryName= null;
        try{
            if (f.isDirectory()) {
                if (removeDirs)
                    tf= f.delete();
            }
            else if ((filter.acceptFile(f))){
                // Backup the affected file into the rollback archive.
                if (backup != null) {
                    // The backup entry name is the path relative to the working directory.
                    entryName= f.getPath().substring(this.basePathLength);
                    backupResult= backup.backupFile(entryName);
                }
                if (backupResult == false) {
                    log("PerformDelete:processData(): Could not backup file " + entryName);
                    return false;
                }
                
                tf= f.delete();  // sets true/false on result
                log("PerformDelete:processData(): File " + f.getPath() + " deleted.");
                if (tf == false) {
                    log("PerformDelete:processData(): Could not delete " + f.getPath());
                }
            }
        }
        catch (Exception x) {
            log("PerformDelete:processData(): Could not delete file " + f.getPath() + ".\n" + x.getMessage());
            tf= false;
        }
        return tf;
	}
    
    
    
    //===========================================================
	//@# Logging and Error Logging
	//===========================================================
	private final
	void
	log(String message)
	{
		Log.logInfoTagged("patch", message);
	}
	
	//===========================================================
}
