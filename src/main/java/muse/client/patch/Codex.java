package muse.client.patch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import muse.util.FileCrc;
import muse.util.Log;
import muse.util.VersionTag;

/**
 * The Codex is a file list kept in the working directory. Each non-comment line is one
 * record of five comma-separated columns: file name, timestamp, CRC, size (all hex) and
 * the archive holding the file, or DISK for files stored directly on disk.
 */
public final
class Codex
{
	//###################################
	//# Attributes
    //###################################
    private String codexPath;
    private String codexName;
 	private long 	checksum;
    private VersionTag versionInfo;
    private final String logTag= "patch";
    private long startTime;
    private String baseDir= "";
    private String installDir;
    
    
	//###################################
	//#  Constructors
    //###################################
    public
    Codex(VersionTag versionInfo, String installDir)
	{
        this.versionInfo= versionInfo;
        this.installDir= installDir;
        codexName= versionInfo.getIdentifier() + ".cdx";
        codexPath= System.getProperty("user.dir") + File.separator + codexName;
        Log.logInfoTagged(logTag, "Will be working with Codex: " + codexPath);
	}


	//###################################
	//#  Messages
    //###################################
    public String
    getCodexName()
    {
        return codexName;
    }


    //================================================
    /**
     * By default the Codex is located in the current working directory.
     */
    public String 
    getCodexPath()
    {
        return codexPath;
    }
    
 
    
    //-----------------------------------------------
    public long 
    getChecksum()
    {
        if (checksum != 0)
			return checksum;
        else
			return computeChecksum();
    }
        
    
    
    //-----------------------------------------------
     public void
     setCodexPath(String path)
     {
         this.codexPath= path;
     }
     
    

    //%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
	/**
	 * The base directory is prepended to the file and archive names of the Codex
	 * records when they are looked up. By default it is empty.
	 */
    public void
    setBaseDir(String path)
    {
		if (path.endsWith("/"))
			this.baseDir= path;
		else
			this.baseDir= path + "/"; 		
    }


    //------------------------------------------
    public boolean
    ensureExists(boolean createIfNotFound)
    {
        boolean retTF= true;
        File cf= new File(codexPath);
        if (!cf.exists()) {
            if (createIfNotFound) {
                Log.logInfoTagged(logTag, "Codex: " + codexPath + " was not found, creating one...");
                try{
                    FileWriter fw= new FileWriter(cf);
                    fw.write("###################################\n");
                    fw.write("# Sample Studio Version File List\n");
                    fw.write("# " + versionInfo.getIdentifier() + " - " + versionInfo.getVersionString() + "\n");
                    fw.write("###################################\n");
                    fw.flush();
                    fw.close();
                }
                catch (Exception x) {
                   Log.logWarningTaggedException(logTag, "Could not create codex.", x);
                   retTF= false; 
                }
            }
            else
				retTF= false;
						
        }
				
        return retTF;
    }
    
    
	//#################
	//# Codex methods
	//#################
	
    //-----------------------------------------------------
	/**
	 * Computes the checksum of the Codex file itself, creating the Codex first if
	 * it doesn't exist. This method does not check the files listed in the Codex.
	 * @return The checksum of the Codex file, or 0 on failure.
	 */
    public long
    computeChecksum()
	{
		long ret;
		if (ensureExists(true)) {
			FileCrc fcrc= new FileCrc();       
			try {
				checksum= fcrc.computeCrc(codexPath); 
				ret= checksum;
			}
			catch (Exception x) {
				ret= 0;
			}
		}
		else
			ret= 0;
        
		return ret;
	}
	
    
	
	//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
	/**
	 * Checks every record against the CRC of the file in its archive or on disk and
	 * rewrites the Codex if any record was wrong.
	 * Note: To access files located on disk, the base directory must be set.
	 * @return true if all records were correct.
	 */
    public boolean
    verifyAndRefresh()
    {
        int COL_CHECKSUM= 2;
        
        // Must track whether false is assigned, to prevent clobbering the codex file.
        boolean correctionMade= false;
        
        BufferedReader in= null;
        String line= null;
        int lineCount= 0;
        FileWriter out= null;
        JarFile  zipFile= null;
        boolean failed= false;
        Log.logInfoTagged(logTag, "Codex:verifyAndRefreshCodex(): verify started...");
        startTime= (new Date()).getTime();

        ensureExists(true);  // create one if it doesn't exist
        
        try{
            in= new BufferedReader(new FileReader(codexPath), 1024);
            FileCrc fcrc= new FileCrc();
            out= new FileWriter(codexPath + ".tmp");    // for overwriting the old codex
            String recDelimeter= ",";
            String[] fields= new String[5];  // number of columns
            StringTokenizer st;
            String zipFileName= null;
            
            // prime the read.
            line= in.readLine();
            lineCount++;
            while (line != null) {
                
                //--------------------------------------
                // This portion of the processing deals with Codex comment lines.
                if (line.startsWith("#")) 
				{
                    out.write(line + "\n");
                    line= in.readLine();
                    lineCount++;
					continue;
                }
                
                //--------------------------------------
                // This portion of the processing deals with real Codex data.
				st= new StringTokenizer(line, recDelimeter);
				if(st.countTokens() == 5) {
					int cols= 0;
					while(st.hasMoreTokens()) {
						fields[cols++]= st.nextToken(); 
					}
				}
				else{
					Log.logWarningTagged(logTag, "Corrupted Codex line: " + lineCount + "\n" + line);
					correctionMade= true;
					line= in.readLine();
					lineCount++;
					continue;
				}
				
                String fileName= fields[0];
                long checksum= 0;
                JarEntry ze= null;
                String zipName= fields[4];
                if (!zipName.equals("DISK")) {                    
                    // Open the archive only when it differs from the previous record's.
                    if (!zipName.equals(zipFileName)) {
                        if (zipFile != null)
                            zipFile.close();
                        try {
                            zipFile= new JarFile(baseDir + zipName);
                            zipFileName= zipName;
                        }
                        catch (Exception x) {
                            Log.logWarningTagged(logTag, "Codex:verifyAndRefreshCodex(): JarFile " + zipName + " does not exist.");
                            zipFile= null;
                            zipFileName= zipName;
                        }
                    }
                    if (zipFile != null) {
                        ze= zipFile.getJarEntry(fileName);
                        if (ze != null) {
                            checksum= ze.getCrc();
                        }
                        else {
                            Log.logWarningTagged(logTag, "Codex:verifyAndRefreshCodex(): JarEntry " + fileName + " not found.");
                        }
                    }
                }
                
                // If DISK file, or if no CRC came from an archive, then look on disk. For "winsys",
                // look in the install directory. For the others, look in the base directory.
                if (checksum <= 0) {
                    try{
                        checksum= fcrc.computeCrc(diskPath(fileName));
                    }
                    catch (Exception x) {
                        if (fileName.startsWith("winsys")) {
							Log.logWarningTagged(logTag, "File: " + installDir + "/" +  fileName + " missing.");
						}
						else {
							Log.logWarningTagged(logTag, "File: " + baseDir + fileName + " missing.");
						}
                        correctionMade= true;
                        line= in.readLine();
                        lineCount++;
                        continue;
                    }
                }
                
                // At this point we have the actual CRC of the file.
				long recordedChecksum;
                try {
                    recordedChecksum= Long.parseLong(fields[COL_CHECKSUM], 16);
                }
                catch (Exception x) 
				{
					Log.logWarningTagged(logTag, "Corrupted Codex line: " + lineCount + "\n" + line);
					correctionMade= true;
					line= in.readLine();
					lineCount++;
					continue;
				}
                
                if (recordedChecksum == checksum) {
                    out.write(line + "\n");          
                }
                else {
                    correctionMade= true;
					File f= new File(diskPath(fileName).replace('/',  File.separatorChar));
					if (ze != null && ze.getCrc() > 0) {
						out.write(record(fileName, ze.getTime(), checksum, ze.getSize(), zipName));
					}
					else if (f.exists()) {
						
						// Re-write the record with the current file data; class files and
						// other files are recorded the same way.
						out.write(record(fileName, f.lastModified(), checksum, f.length(), zipName));
					}
					else {
						Log.logWarningTagged(logTag, baseDir + fileName + " does not exist!");
					}
                }
                
                /// Prime the while() loop for next iteration
				line= in.readLine();
				lineCount++;
			}
        }
        catch (Exception x) {
            Log.logWarningTaggedException(logTag, "Exception occurred - corrupted Codex line: " + lineCount + "\n" + line, x);
            correctionMade= true;
            failed= true;
        }
        finally {
            try {
                if (in != null) 
					in.close();
                if (out != null) {
					out.flush();
					out.close(); 
				}
                if (correctionMade == true && !failed) {
                    File correctCodex= new File(codexPath + ".tmp");
                    File oldCodex= new File(codexPath);
                    oldCodex.delete();
                    if (correctCodex.renameTo(oldCodex)) {
                        Log.logInfoTagged(logTag, "Codex has been refreshed.");
                    }
                    else {
                        Log.logWarningTagged(logTag, "Failed to rename " + codexPath + ".tmp to " + codexPath);
                    }
                }
                else {
                    File correctCodex= new File(codexPath + ".tmp");
                    correctCodex.delete();
                }
                if (zipFile != null)
                    zipFile.close();

            }
            catch (Exception y) {
                Log.logWarningTaggedException(logTag, "Failed to close/delete/rename Codex.", y);
            }
        }
        Log.logInfoTagged(logTag, "Codex:verifyAndRefreshCodex(): verify completed in " + ((new Date().getTime()) - startTime) + " milliseconds. Result: " + (!correctionMade));
        return !correctionMade;
    }


    //------------------------------------------
	/**
	 * Where a record's file is on disk: a "winsys" file in the install directory, any
	 * other file in the base directory.
	 */
    private String
    diskPath(String fileName)
    {
        int winsysIndex= fileName.indexOf("winsys");
        if (winsysIndex > -1)
            return installDir + "/" + fileName.substring(winsysIndex + 7);
        return baseDir + fileName;
    }


    //------------------------------------------
	/** One Codex record line: name, time, CRC and size in upper-case hex, and archive. */
    private static String
    record(String fileName, long time, long crc, long size, String zipName)
    {
        return fileName + "," + Long.toHexString(time).toUpperCase() + "," + Long.toHexString(crc).toUpperCase() + "," + Long.toHexString(size).toUpperCase() + "," + zipName + "\n";
    }
    
    
}
