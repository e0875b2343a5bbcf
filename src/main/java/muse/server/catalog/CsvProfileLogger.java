package muse.server.catalog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import muse.util.MediaLocation;
import muse.util.DebugLog;

/**
 * Logs the LiveHelp query and basket operation data to a file.  <br>
 * The log files are located in the commerce/profiles folder of the media directory.<br>
 * The <em>product_queries.csv</em> and <em>basket_operations.csv</em> files are created
 * automatically if they do not exist at server startup.
 * The available fields that can be logged include: user name, action, product code,<br> 
 * details to find the product in the 3D world, and date when the action was logged. 
 */
public class CsvProfileLogger implements ProfileLogger {

	// Profiler version header
    private static final String HEADER_VERSION = "PROFILER VERSION 0.2";
    
    // Constant file names
    private static final String PRODUCT_QUERIES_FILE = "product_queries.csv";
    private static final String BASKET_OPERATIONS_FILE = "basket_operations.csv";

    // Constant directories and file separators
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    private static final String QUERY_HEADER = "USER NAME,ACTION,PRODUCT CODE,DETAILS,DATE MODIFIED" + LINE_SEPARATOR;
    private static final String BASKET_HEADER = "USER NAME,ACTION,PRODUCT CODE,QUANTITY CHANGE,TYPE,DATE MODIFIED" + LINE_SEPARATOR;
    /**
     * Built once at class load from the media directory. It ends with a separator, so file names
     * are appended directly.
     */
    private static final String PROFILES_DIRECTORY = MediaLocation.getMediaDir() + FILE_SEPARATOR + 
													"commerce" + FILE_SEPARATOR + "profiles" + FILE_SEPARATOR;   
    
    // Member variables
    private FileWriter productQueryWriter;
    private FileWriter basketWriter;
    
    
    /**
	 * Package-private constructor.
	 */
	CsvProfileLogger(){}
	
	
	/**
     * Called at server start up.<br>
     * Opens or creates the profile logging files located under the media/commerce/profiles directory.
     */
    public final void open() {
        // openFile logs an open failure instead of throwing, and leaves the corresponding writer
        // null.
        productQueryWriter = openFile(PRODUCT_QUERIES_FILE, QUERY_HEADER);
        basketWriter = openFile(BASKET_OPERATIONS_FILE, BASKET_HEADER);
    }
    
    
    /** Closes the files at server shutdown. */
    public final void close() {
    	// For the product querying opened file 
        Date now = new Date();
        if (productQueryWriter != null) {
        try {
            // Write a final line at server shutdown
            productQueryWriter.write(HEADER_VERSION + " CLOSED ON: " + now.toString() + LINE_SEPARATOR);
            productQueryWriter.flush();
            productQueryWriter.close();
        }
        catch (IOException e) {
			DebugLog.warnWithException("Error closing product_queries.csv during server shutdown.", e);
        }
        }
        
        // For the basket operation opened file
        if (basketWriter != null) {
        try {
            // Close the file too
            basketWriter.write(HEADER_VERSION + " CLOSED ON: " + now.toString() + LINE_SEPARATOR);
            basketWriter.flush();
            basketWriter.close();
        }
        catch (IOException e) {
        	DebugLog.warnWithException("Error closing basket_operations.csv during server shutdown.", e);
        }
        }
    }

    
    /**
     * Writes the query operation and its details to the <em>product_queries.csv</em> file.
     * @param details The details to find the product in the 3D world
     */
	public final void logQuery(String userName, String action, String productCode, String details) {
        if (productQueryWriter == null) {
            return;
        }
        try {
        	// Log the product query performed 
            productQueryWriter.write(userName + "," + action + "," + productCode + "," + 
									details + "," + new Date().toString() + LINE_SEPARATOR);   
            // Flushing after every line keeps the file current on disk even if close is never
            // reached.
            productQueryWriter.flush();
        }
        catch (IOException e) {
            DebugLog.warnWithException("Error writing to the " + PRODUCT_QUERIES_FILE + " file: ", e);
        }
    }
    
    
    /** 
     * Logs the shopping list interaction by writing the operation to the <em>basket_operations.csv</em> file.
     */
    public final void logBasketOperation(String userName, String action, String productCode, short quantityChange, byte type) {
        if (basketWriter == null) {
            return;
        }
        try {
            // Write the operation to the file
            basketWriter.write(userName + "," + action + "," + productCode + "," + 
            				quantityChange + "," + type + "," + new Date().toString() + LINE_SEPARATOR);
            basketWriter.flush();
        }
        catch (IOException e) {
            DebugLog.warnWithException("Error writing to the " + BASKET_OPERATIONS_FILE + " file: ", e);
        }
    }
    
    
	/**
     * Opens or creates a query logging file.
     * 
     * @param fileName The name of the <em>.csv</em> file
     */
	private final FileWriter openFile(String fileName, String queryHeader ) {
		FileWriter writer = null;

		try {
			// Check if the file exists
			File file = new File(PROFILES_DIRECTORY + fileName);
			// Get the current date for the header line.
			Date now = new Date();
			if (file.exists()) {
				// Above 5,000,000 bytes only a warning is logged; the file is still opened and
				// appended to.
				if (file.length() > 5000000) {
					DebugLog.warn("The " + fileName + " file located in the " +
								PROFILES_DIRECTORY + " directory has a size greater than 5MB." + LINE_SEPARATOR + 
						"Please delete the file or save it under another name.");
				}
				// Existing files are appended to and only get a new STARTED ON line. The column
				// header is written only when the file is created.
				writer = new FileWriter(PROFILES_DIRECTORY + fileName, true);
				writer.write(HEADER_VERSION + " STARTED ON: " + now.toString() + LINE_SEPARATOR);
			} else {
				// The file does not exist: create its directory.
				new File(file.getParent()).mkdirs();
				DebugLog.debugPrint("A new " + fileName + " file has been created and placed in the "
						+ PROFILES_DIRECTORY + " directory.");
				// Open a new file and insert the header at the file top
				writer = new FileWriter(file);
				writer.write(HEADER_VERSION + " STARTED ON: " + now.toString() + LINE_SEPARATOR);
				writer.write(queryHeader); 
			}
			writer.flush();
		} catch (IOException e) {
			DebugLog.warnWithException("Error trying to open the " +
							PROFILES_DIRECTORY + fileName + " file: ", e);
		}
		return writer;
	}
}
