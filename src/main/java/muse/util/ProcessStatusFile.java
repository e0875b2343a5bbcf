package muse.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Class <TT>ProcessStatusFile</TT> is designed to ease the task of storing 
 * the value associated with "ExecuteStatus", which tells whether
 * the process of interest ended normally.
 * <p> 
 * This is a class to contain a status file and its properties.
 */

public final class ProcessStatusFile {


   /*
    * Class-wide variables and shared variable names (key names of 
    * properties retrieved/stored in status file).
    */
   public static final String childLogPath = "logs"+File.separator+"child.log";
   public static final String executeStatusKey = "ExecuteStatus";

   /* NOTE: These are all the codes that have been defined. */

   public static final int STATUS_CODE_1 = 1;
   
   public static final int STATUS_CODE_6 = 6;
   public static final int STATUS_CODE_7 = 7;
   public static final int STATUS_CODE_8 = 8;

   public static final int STATUS_CODE_0 = 0;
   
   public static final int STATUS_CODE_2 = 2;

   public static final int STATUS_CODE_3 = 3;
   
   public static final int STATUS_CODE_4 = 4;
   
   public static final int STATUS_CODE_5 = 5;


   ///////////////////////////////////////////////////////////////////////
   
   private static Properties statusProps;
   /**
    * These are static, so every instance shares one path, file and stream. Constructing another
    * instance redirects writeStatus for all of them.
    */
   private static File statusFile;
   private static FileOutputStream statusStream;
   private static String statusPath;

   //-----------------------------------------------------------------------//
   /**
    * Creates a <TT>ProcessStatusFile</TT> object and opens the status file at the given path.
    */
   public ProcessStatusFile(String processStatusFile) {

      try {
         statusPath = processStatusFile;
         statusFile   = new File(statusPath);
         statusProps  = new Properties();
         // The directory is taken from the absolute path, so a bare file name resolves to the
         // working directory.
         File dir = statusFile.getAbsoluteFile().getParentFile();

         if (!(dir.exists()))
             dir.mkdirs();

         // Opening the stream creates or empties the file right away, so it stays empty until
         // writeStatus runs.
         if (statusStream != null)
             statusStream.close();
         statusStream = new FileOutputStream(statusFile);
      }
      catch (IOException ioE) {
         DebugLog.warnWithException(
            "ERROR creating Process Status file [" + statusPath + "].", ioE);
         statusProps = null;
      }
   }


    /**
      Write the status of the process as ExecuteStatus to the status file and close it.
      If the status has already been written, the file is created again first.
   */
    public boolean writeStatus(int status) {

       // statusProps is null after a completed write. Reopening empties the file again, so it only
       // ever holds the latest status.
       if (statusProps == null) {
           try {
               // try to recreate the file...
               statusFile = new File(statusPath);

               File dir = statusFile.getAbsoluteFile().getParentFile();

               if (!dir.isDirectory())
                   dir.mkdirs();

               statusStream = new FileOutputStream(statusFile);
               statusProps  = new Properties();
            }
            catch (IOException ioE) {
               DebugLog.warnWithException("ERROR updating Process Status file [" + statusPath + "].", ioE);
               return false;
            }
        }

        try {
           // Stored as decimal text: status 0 is written as ExecuteStatus=0 after a comment line
           // and a date line.
           statusProps.put(executeStatusKey, Integer.toString(status));

           // Properties.save does not report write errors; only close() below can raise the
           // IOException caught here.
           statusProps.save(statusStream, "Process Status");
           statusStream.close();  
           // Clearing the fields makes the next writeStatus reopen the file.
           statusProps  = null;
           statusStream = null;
	  statusFile = null;
           return true;
        }
        catch (IOException ioE) {
           DebugLog.warnWithException("ERROR setting Process Status.", ioE);
           return false;
        }
        catch (ClassCastException ccE) {
           DebugLog.warnWithException("ERROR ClassCastException while setting Process Status.", ccE);
           return false;
        }
    }//* end writeStatus
}//* End class
