package muse.client.patch;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import muse.util.Log;
import muse.util.ZipArchiver;
import muse.util.csv.CsvTextReader;

/**
 * Compares the server codex with the client codex, fetches every resource the client lacks or
 * holds with another checksum, backs it up or caches it, and stores the new codex last. Keys here
 * are always "name:destination", as built by makeResourceKey.
 */
public class PatchSynchronizer implements PatchAction{
	// =================================
	//	Private class variables.
	// =================================
	private ZipArchiver			backupStore;			// EXTERNAL
	private ZipArchiver			substitutionArchive;	// EXTERNAL
	private Downloader			dataSource;			// EXTERNAL. The downloader that acts as the Post Office...
	
	private Codex     				clientCodex;			// EXTERNAL. Codex object describing the local client codex (wrapper around filename)...
	private String					codexName;				// EXTERNAL. Filename of the Codex on the server and the local client.
	private Hashtable			clientCodexTable;		// Hashtable representation of the local client Codex.
	private Hashtable			serverCodexTable;		// Hashtable rep. of the server codex.
	private String[][]			serverCodex;			// String[][] representation of the server Codex for parsing.
													// Derived from record set read from the server Codex file.
	
	private String[]			requiredResources;		// Used to hold onto the list of resources to download from the server.
	private int				resourceIndex;			// Position of the resource being processed in the array of resources.
	private float				progress;				// Fraction of the required resources processed so far.
	private final String		logTag					= "patch";
	private String				winsysDirectory;			// The full directory location (in the file system) of the winsys files. THIS MUST
													// have a trailing slash.
	private ByteArrayInputStream archiveStream;
	private byte[] srvCodexBytes;
	private byte[] buffer;
	
	// List of outputstream (the substitutions archive) used when compressing zip 
	// elements. We use the archive the resource came from...
	private Hashtable			archives;					
	// =================================
	
	// If the substitution archive is null, no substitutions will be performed.

	public PatchSynchronizer( Downloader inDownloader,
						ZipArchiver inBackupStore,
						ZipArchiver inSubstitutionArchive,
						Codex inClientCodex,
						Hashtable archiveHashtable,
						String winsysPath) {
		dataSource				= inDownloader;
		backupStore			= inBackupStore;
		substitutionArchive	= inSubstitutionArchive;
		clientCodex			= inClientCodex;
		archives = archiveHashtable;
		buffer = new byte[1024];
		winsysDirectory		= winsysPath;
		
		
		// A null substitution archive is allowed; the substitution steps then skip with a warning
		// instead of failing.
		if( inSubstitutionArchive == null) Log.logWarningTagged(logTag, "PerformSynch(): No substitutions can be performed as no Substitution archive supplied.");
		
		codexName				= inClientCodex.getCodexName();
	}

	/**
	 * Steers processing between tasks that retrieve the codex, parse it looking for corrupted 
	 * resources (those that need to be updated), and performing those updates.
	 * 
	 * This implmentation makes use of the Downloader interface to trigger the calls that
	 * acquire a resource from the server.
	 * 
	 * @param buffer	The command parameters; exactly two non-empty ones are expected.
	 * @param inCommand	Unused.
	 * @return	Returns a byte that is "success"or "error" (if an error occurrs).
	 */
	public byte performAction2(StringBuffer[] buffer, byte inCommand){
		Object resourceDetails=null;
		
		byte nextCommand					= 0;		
		int nextState			 = 2;		
		progress					 = 0;
		
		// Each pass runs one state and picks the next. The loop only leaves through state 13,
		// which returns nextCommand (0 on every path that reaches it), or the error state, which
		// always returns 1 whatever nextCommand holds.
		do{
			switch(nextState){
				case 2:		// CMND_START, then CMND_CODEX_REQ
					Log.logInfoTagged( logTag, "PerformSynch:performAction(): CMND_START");
					resourceIndex = 0;
					nextState = 3;
					break;

				case 3:		// CMND_CODEX_REQ
					Log.logInfoTagged( logTag, "PerformSynch:performAction(): CMND_CODEX_REQ");
					switch(countParameters(buffer)){
						case 2:
							// The codex is requested under its own name with checksum 0; a 0 reply
							// means it arrived, and anything else ends the pass.
							nextState = ((dataSource.requestResource(codexName, 0L, progress) == 0) ? 4 : 1);
							break;
						
						default:
							Log.logWarningTagged( logTag, "PerformSynch:performAction(): Wrong number of parameters for SYNCH command.");
							for(int i=0; i < buffer.length; i++){
								Log.logInfoTagged(logTag, "PerformSynch:performAction(): " + i + " : " + buffer[i].toString());
							}
							nextState = 1;
							nextCommand = 5;
							break;
					}

					break;
							
			case 4:		// CMND_VALIDATE_CODEX
					// Going back to the Downloader for the stuff that it just received from the server...
					// It is expected to have placed the newest codex into an archive stream.
					// Here we will grab the InputStream of the zip archive that should contain a Codex file.
									
					archiveStream = dataSource.getArchiveStream();
					
					// Save off bytes to be used for saving out the codex to file.
					srvCodexBytes = dataSource.getArchiveBytes();
					
					Log.logInfoTagged(logTag, "PerformSynch:performAction(): CMND_VALIDATE_CODEX - srvCodexBytes created. length=" + srvCodexBytes.length);
					
					// loadServerCodex also refills serverCodexTable, which state 7 reads for each
					// resource's checksum. Both codexes must load or the pass stops.
					serverCodex 	   = loadServerCodex( codexName, archiveStream );
					clientCodexTable = loadClientCodex( clientCodex );
					
					nextState = ((clientCodexTable == null || serverCodex == null) ? 1 : 5);					
					break;
				
				case 5:		// CMND_PARSE_CODEX
					Log.logInfoTagged( logTag, "PerformSynch:performAction(): CMND_PARSE_CODEX");
					requiredResources = null;
					resourceIndex = 0;
					/* Important: We validate the server and client Codexes. If there is some corruption or
					* an error, the exception will be thrown and we kill the transaction.
					*/
					try{
						requiredResources = generateRequiredResources( serverCodex, clientCodexTable  );
					}
					catch (Exception e){
						nextState = 1;
					}
					if(nextState != 1){
						// generateRequiredResources returns null, not an empty array, when nothing
						// differs, so the pass goes straight to storing the codex and state 6
						// never sees null.
						nextState = (( requiredResources == null) ? 12 : 6);
					}

					break;
				
				case 6:		// CMND_RESRC_REQ
					// Move on to the next resource or, when all are done, apply the codex.
					nextState = ((resourceIndex < requiredResources.length) ? 7 : 12);
					break;

				case 7:		// Request the current resource from the downloader.
					// Float division gives the share done, counting the current resource: with 4
					// resources, index 0 gives 0.25 and index 3 gives 1.0. Integer division would
					// give 0 until the last one.
					progress		= ((float)(resourceIndex + 1))/((float)requiredResources.length);
					long chksum	= 0;
					
					try{
						// A key missing from serverCodexTable makes the unboxing fail on null; the
						// request then still goes out, with checksum 0.
						chksum = ((Long) serverCodexTable.get(requiredResources[resourceIndex])).longValue();
					}
					catch (Exception e){
						chksum = 0;
						Log.logWarningTaggedException(logTag, "PerformSynch:performAction(): CMND_RESRC_REQ - Exception while getting checksum.\n" + requiredResources[resourceIndex] + " was not in server Codex?", e);
					}

					// Only the path part of the key is sent; the destination stays local and
					// decides in state 9 where the data goes.
					nextCommand = dataSource.requestResource(getResourcePath(requiredResources[resourceIndex]), chksum, progress);
					
					switch (nextCommand){
						case 0: 
							nextState = 8;
							break;
							
						case 10:
							// Skip this resource and go on with the next one. No backup is performed for it.
							nextCommand = 0;
							nextState = 6;
							resourceIndex++;
							break;
							
						default:
							nextState = 1;
							break;
						}
					break;
										
				case 8:		// CMND_INSTALL_CORRUPTED
					nextState = 9;
					break;
															
				case 9:		// CMND_APPLY_RESRC: back up or cache the resource just received.
					boolean copied = false;
					String resourcePath = getResourcePath(requiredResources[resourceIndex]);					
					String dest = getResourceDestination(requiredResources[resourceIndex]);					
					
					// A key without ':' has no destination and ends the pass.
					if(dest == null){
						Log.logWarningTagged( logTag, "PerformSynch:performAction(): CMND_APPLY_RESRC - " + resourcePath + " has NULL destination!");
						nextState = 1;
						nextCommand = 7;
						break;
					}
					
					try{
						archiveStream = dataSource.getArchiveStream();
						
						// Extract the name of the destination archive from the it's resource key/hashtable
						// entry.
						if(dest.equals("DISK")){
							// "DISK" marks a file in the file system: it is backed up in place and
							// then goes to substitution (state 11). Any other destination names a
							// cache archive.
							String winsysFile = resourcePath;
							
						// We are only dealing with one winsys directory!!
						// Check that the resource is not a winsys file (!!also this means the current executeion path is known!!)
						// if so, we have to change it's path before backing up. Includes substitutions.							
						int	index = resourcePath.indexOf("winsys");
						
						if(index > -1){
							// Everything after "winsys" and the following separator is moved under
							// winsysDirectory, hence its trailing slash: with winsysDirectory
							// "C:/app/sys/", "lib/winsys/a.dll" has "winsys" at index 4,
							// substring(11) gives "a.dll", and the file becomes
							// "C:/app/sys/a.dll". Only the first "winsys" counts.
							winsysFile = winsysDirectory + resourcePath.substring((index + "winsys".length() + 1));
							Log.logWarningTagged( logTag, "PerformSynch:performAction(): CMND_APPLY_RESRC - working with a winsys file: " + winsysFile);
						}

							// Winsys files must resolve under winsysDirectory, all others under
							// the working directory (the canonical form of ""), so paths built
							// with ".." from the codex cannot reach outside.
							if(!isInsideDirectory(((index > -1) ? winsysDirectory : ""), winsysFile)){
								Log.logWarningTagged( logTag, "PerformSynch:performAction(): CMND_APPLY_RESRC - " + winsysFile + " lies outside of its directory!");
								nextState = 1;
								nextCommand = 7;
								break;
							}

							// A failed backup stops the pass, so this file never reaches
							// substitution without a copy.
							copied = backupStore.backupFile(winsysFile);
							
							if(!copied){
								Log.logWarningTagged( logTag, "PerformSynch:performAction(): CMND_APPLY_RESRC - backup of " + winsysFile + " failed!");
								nextState = 1;
								nextCommand = 7;
								break;
							}
									
							nextState = 11;
							break;
						}
						
						// If we get here, then the file is to be added to the archive cache specified by dest on the Codex.
														
						ZipArchiver cachedArchive = (ZipArchiver) archives.get(dest);
						
						if(cachedArchive == null){
							// The archive name comes from the codex, so it is held to the working
							// directory like the disk paths.
							if(!isInsideDirectory("", dest + ".dmz")){
								Log.logWarningTagged( logTag, "PerformSynch:performAction(): CMND_APPLY_RESRC - " + dest + ".dmz lies outside of its directory!");
								nextState = 1;
								nextCommand = 7;
								break;
							}
							cachedArchive = new ZipArchiver(dest + ".dmz", false);
							archives.put(dest, cachedArchive);
						}

						copied = cachedArchive.compressZipEntry(cachedArchive.openZipStream(archiveStream), resourcePath, cachedArchive.getOutputArchive());
						
						if(!copied){
							nextState = 1;
							nextCommand = 7;
							break;
						}
						
						// Success here, go on with the next resource.
						nextCommand = 0;
						nextState = 6;
						resourceIndex++;
						break;																	
					}
					
					catch (Exception e) {
						// A message mentioning "used by another process" is not treated as an
						// error: the backup is skipped and the resource still goes to
						// substitution. Any other exception ends the pass.
						if(e.getMessage() != null && e.getMessage().indexOf("used by another process") != -1){
							// Some other process is using the file; go on with the substitution.
							nextState = 11;
							break;
						}
						
						Log.logWarningTaggedException( logTag, "PerformSynch:performAction(): Exception : occurred while applying resource" + resourcePath, e);
						nextState = 1;
						nextCommand = 7;
						break;
					}
										
				// Reached from state 9 only through nextState; every branch there ends in break.
				case 11:		// CMND_SUBSTITUTE
					Log.logInfoTagged( logTag, "PerformSynch:performAction(): CMND_SUBSTITUTE");
					// The winsys mapping and directory check are repeated so the entry is stored
					// under the same local path the backup used.
					resourcePath = getResourcePath(requiredResources[resourceIndex]);
					// Check that the resource is not a winsys file (!!also this means the current executeion path is known!!)
					// if so, we have to change it's path before backing up. Includes substitutions.							
					int winsysIndex = resourcePath.indexOf("winsys");
						
					if(winsysIndex > -1){
						resourcePath = winsysDirectory + resourcePath.substring((winsysIndex + "winsys".length() + 1));
					}
					
					if(!isInsideDirectory(((winsysIndex > -1) ? winsysDirectory : ""), resourcePath)){
						Log.logWarningTagged( logTag, resourcePath + " lies outside of its directory and was NOT added.");
						nextState = 1;
						nextCommand = 7;
						break;
					}
					
					if(substitutionArchive != null){
						copied = substitutionArchive.compressZipEntry(substitutionArchive.openZipStream(dataSource.getArchiveStream()), resourcePath, substitutionArchive.getOutputArchive());
					
						if(copied){
							nextState = 6;
							resourceIndex++;
						}
						else{
							Log.logWarningTagged( logTag, resourcePath + " could NOT not be added to substitution archive.");
							nextState = 1;
							nextCommand = 7;
						}
					}
					else{
						Log.logWarningTagged(logTag, resourcePath + " was NOT added, -there is no open substitution archive.");
						// Not our problem if built to run without substitutions....
						nextState = 6;
						resourceIndex++;
					}
					
					break;
				
				case 12:		// CMND_APPLY_CODEX
					Log.logInfoTagged(logTag, "PerformSynch:performAction(): CMND_APPLY_CODEX");
					try{
						// Reached only after every required resource was handled, since any
						// failure above has already ended the pass. A fresh ByteArrayInputStream
						// over the bytes saved in state 4 is made for each use, because reading
						// consumes a stream.
						copied = backupStore.backup2(new ByteArrayInputStream(srvCodexBytes), codexName);
						
						if(!copied){
							Log.logWarningTagged( logTag, "PerformSynch:performAction(): CMND_APPLY_CODEX - backup of " + codexName + " failed!");
							nextState = 1;
							nextCommand = 7;
							break;
						}
						
						if(substitutionArchive != null){
							copied = substitutionArchive.compressZipEntry(substitutionArchive.openZipStream(new ByteArrayInputStream(srvCodexBytes)), codexName, substitutionArchive.getOutputArchive());
					
							if(copied){
								nextState = 13;
								nextCommand = 0;
								Log.logInfoTagged(logTag, codexName + " successfully updated.");
							}
							else{
								nextState = 1;
								nextCommand = 7;
								Log.logInfoTagged(logTag, codexName + " could NOT be updated.");
							}
						}
						else{
							// Without a substitution archive the backup completes the update.
							nextState = 13;
							nextCommand = 0;
						}
					}					
					catch (Exception e){
						Log.logWarningTaggedException(logTag, "Exception occurred during application of new Codex.", e);
						nextState = 1;
						nextCommand = 7;						
					}
					break;

				case 13:		// CMND_DONE
					Log.logInfoTagged( logTag, "PerformSynch:performAction(): CMND_DONE");
					return nextCommand;
				
				default:		// CMND_ERROR
					Log.logWarningTagged( logTag, "PerformSynch:performAction(): CMND_ERROR (or default)");
					return 1;
			}
		} while (true);
	}

	// Counts the parameters up to the first empty one.
	private int countParameters(StringBuffer[] buffer){
		// {"a","b","","c"} gives 2; anything after the first empty entry is ignored.
		int i = 0;
		for(i=0; i < buffer.length;	i++){
			if(buffer[i].length() == 0) break;
		}
		return i;
	}
	
	

	/**
	 *	Loads the entries from the client Codex file in to a HashTable. Uses makeResourceKey to ensure unique names (in hashTable).
	 *
	 * Creates a table representing the compile time environ of the client based on the file
	 * whose path the Codex object provides.
	 * 
	 * @param inCodex The client Codex, which provides the full path of the file storing the client Codex.
	 * @return	A java.util.Hashtable containing the entries, or null on failure.
	 */

	public Hashtable loadClientCodex (Codex inCodex){	
		// Rows need at least five columns: 0 is the name, 2 the checksum in hex, 4 the
		// destination. A missing file or any bad row yields null rather than a partial table,
		// which stops the pass in state 4.
		String codexPath = inCodex.getCodexPath();
		
		// Open the file, if found.
		File clientCodex = new File(codexPath);
		if(!clientCodex.exists()){
			// Log that it wasn't found...
			Log.logWarningTagged(logTag, "initializeClientCodexHashtable(): " + codexPath + " was not found.");
			return null;
		}
		
		CsvTextReader codex = new CsvTextReader(	codexPath,
										(byte) 0,					
										"#"
										);
		codex.load();
		
		String[][] clientCodexList = codex.getRows();		
		
		// Ok, everything is cool, make a hashtable...
		Hashtable table = new Hashtable(clientCodexList.length);
		
		for(int i = 0; i < (clientCodexList.length); i++){
			try{
				// The checksum is hex, so "1A" becomes 26. Rows with the same name and destination
				// overwrite each other; the last one wins.
				table.put(	makeResourceKey(	clientCodexList[i][0],
										clientCodexList[i][4]
										),
							new Long(Long.parseLong(clientCodexList[i][2], 16))
						);
			}
			catch(Exception e){
				Log.logWarningTaggedException(logTag, "initializeClientCodexHashtable(): Exception occurred while putting entry.", e);
				Log.logWarningTagged( logTag, "Could not create hashTable entry for:");
				
				for (int j = 0; j < clientCodexList[i].length; j++){
					Log.logInfoTagged( logTag, clientCodexList[i][j] + "\n");						
				}
				return null;
			}
		}

		Log.logInfoTagged( logTag, "Client Codex has been initialized...");
		return table;
	}
	
	/**
	 * Loads the entries from an input stream (in a zip archive) into the server Codex Hashtable. Uses makeResourceKey to ensure unique names (in hashTable).
	 * 
	 * Parses the server Codex file and returns the entries in array of Strings.
	 * @param inCodexName The name of the server Codex, expected as the first entry of the zip.
	 * @param inCodexStream	The InputStream that receives the Codex from the (Downloader)server.
	 * @return String[][] 	The rows of the server Codex, or null on failure.
	 */
	public String[][] loadServerCodex(String inCodexName, InputStream inCodexStream){
		// Create the hashtable if it doesn't exist...
		// To handle many synch passes just clear the Table entries
		// so we don't have to re-instantiate.
		
		if(serverCodexTable == null){
			// The table is emptied rather than replaced, so getServerCodexTable returns the same
			// object across passes.
			serverCodexTable = new Hashtable();
		}
		else{
			serverCodexTable.clear();
		}
		
		String[][] serverCodexArray;
 		
		try {
			ZipInputStream serverCodex = new ZipInputStream(new BufferedInputStream(inCodexStream));
						
			ZipEntry entry = serverCodex.getNextEntry();			

			// Only the first zip entry is read and it must carry the codex name. An empty zip
			// gives a null entry whose getName throws, ending in the catch with null.
			if(!inCodexName.equals(entry.getName())) {
				Log.logWarningTagged( logTag, "initializeServerCodex(): Invalid input stream. ZipEntry name [" + entry.getName() + "], expected [" + inCodexName + "].");
				serverCodex.close();
				serverCodex = null;
				return null;
			}
			
			CsvTextReader	srvCodex = new CsvTextReader(serverCodex,
										(byte) 0,
										"#"
										);

			Log.logInfoTagged( logTag, "initializeServerCodex(): importing server Codex...");
			srvCodex.load();
			serverCodex.close();
			serverCodex = null;
			
			serverCodexArray = srvCodex.getRows();
			
			if(serverCodexArray == null) {
				Log.logInfoTagged( logTag, "initializeServerCodex(): Could not import " + entry.getName() + " ZipEntry!");
				return null;
			}
			
			// A bad row ends the import with null, but the rows already put stay in
			// serverCodexTable.
			for(int i = 0; i < serverCodexArray.length; i++){
				String resourceKey = makeResourceKey(	serverCodexArray[i][0],
												serverCodexArray[i][4]
										);
				serverCodexTable.put(	resourceKey,
								new Long(Long.parseLong(serverCodexArray[i][2], 16))
								);
			}			
		}
		
		catch (Exception e){
			serverCodexArray = null;
			Log.logWarningTaggedException(logTag, "initializeServerCodex(): Could not import server Codex.", e);
			return null;
		}	
		
		Log.logInfoTagged( logTag, "Import of server Codex successful.");
		return serverCodexArray;
	}

	// Lists the keys of the server Codex entries that are missing or have another checksum on the client.
	private String[] generateRequiredResources(String[][] inSrvCodex, Hashtable inClientCodexTable ) throws Exception {

		Vector list						= new Vector(10, 25);
		String[]	requiredList			= null;
		
		Long clientChecksum		= null;
		int state				= 5;
		
		int i = 0;
		String key = null;
		
		try{
			for(; i < inSrvCodex.length; i++){
				key = makeResourceKey(inSrvCodex[i][0], inSrvCodex[i][4]);
				clientChecksum = (Long) inClientCodexTable.get(key);
				
				// Listed when the client has no entry under the same key or its checksum differs.
				// A key repeated in the server codex is listed once per row.
				if(		clientChecksum == null 												// File is missing on client
						|| clientChecksum.longValue() != Long.parseLong(inSrvCodex[i][2], 16)	// File is corrupted on client
					){
					
					state = 7;
					
				}
				else{
					state = 5;
				}
				
				switch(state){
					case 7:		// Missing or corrupted: the resource has to be downloaded.
						list.addElement(key);
						break;
					
					default:		// Success checking file...no nasty error
						break;
				}
			}

			// Size appropriately for return value...no more than that!
			if(list.size() > 0) {
				requiredList = new String[list.size()];
				for (int j=0; j < list.size(); j++){
					requiredList[j] = (String) list.elementAt(j);
				}
			}
			
			return requiredList;
		}
		catch(Exception excp){
			state = 1;
			Log.logWarningTaggedException( logTag, "generateRequiredResourcesList(): Exception during conversion of [" + clientChecksum + "] and [" + inSrvCodex[i][2] + "]", excp);
			// Rethrown so state 5 ends the pass; the log shows the checksum text of the failing
			// row.
			throw excp;
		}
	}

	public Hashtable getServerCodexTable(){
		return serverCodexTable;
	}

	// ================================
	//	Private methods.
	// ================================

	/**
	 * Private concatenation method used to generate unique resourceNames wrt to the Codex hashtables. We read the codex<br>
	 * and compose the clientCodex by using a key composed of the resourceName + destination of the resource.
	 * 
	 * @param inResrcName			The name of the resource being processed.
	 * @param inResrcDestination	The destination location of the resource being processed.
	 * @return String
	 */
	 
	
	private final String makeResourceKey(String inResrcName, String inResrcDestination){
		// "lib/a.dll" and "DISK" give "lib/a.dll:DISK". Splitting uses the last ':', so a name
		// such as "C:/x.dll" comes back intact as long as the destination holds no ':'.
		return(inResrcName + ":" + inResrcDestination);
	}
	
	// Tells whether the given path resolves to a location inside the given directory.
	private boolean isInsideDirectory(String inBaseDir, String inPath){
		try{
			// An empty base resolves to the working directory.
			String base = new File(inBaseDir).getCanonicalPath();
			String target = new File(inPath).getCanonicalPath();
			// The separator stops "/app/sys2/x" from passing for base "/app/sys". A path equal to
			// the base itself fails.
			if(!base.endsWith(File.separator)) base = base + File.separator;
			return target.startsWith(base);
		}
		catch (Exception excp){
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}
	
	/**
	 * Returns the resource path of a resource key, the part before the last ':'.
	 * @param inResrcSpec	The resource key.
	 * @return	The resource path, or null if there is none.
	 */
	private final String getResourcePath(String inResrcSpec){
		String path = null;

		if(inResrcSpec == null) return null;

		try{
			// Without ':' the result is null.
			int seperator = inResrcSpec.lastIndexOf(':');			
			if(seperator > -1){
				path = inResrcSpec.substring(0, seperator);
			}
		}
		catch (Exception excp){
			path = null;
		}	
		return path;
	}
	
	// Returns the destination of a resource key, the part after the last ':'.
	private final String getResourceDestination(String inResrcSpec){
		String destination = null;
		if(inResrcSpec == null) return null;
		
		try{
			int seperator = inResrcSpec.lastIndexOf(':');
						
			if(seperator > -1){
				destination = inResrcSpec.substring((seperator + 1));
			}

		}
		catch (Exception excp){
			destination = null;
		}	
		return destination;
	}
}
