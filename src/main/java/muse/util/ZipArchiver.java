package muse.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Jar and Zip archive helper. Writes entries into output archives, backs up
 * files that are about to be overwritten into a backup archive, expands
 * archive entries to disk and merges Jar archives.
 */
public final class ZipArchiver {
	
	public final byte JAR_MODE = 1;
	public final byte ZIP_MODE = 2;
	public static final boolean FLAG_ON = true;
	// --- Class Attributes -------------------
	private JarFile jarFile;
	private Hashtable entries;
	private String[] paths;
	private byte mode;
	public final static boolean FLAG_OFF = false;
	private ZipOutputStream outputArchive;
	private Hashtable addedEntries;
	private ZipOutputStream backupArchive;
	private Hashtable backupEntries;
	private ZipOutputStream extraArchive;  // never assigned, only closed
	private Hashtable cache;
	private String logFileName;
	private Byte marker;
	private byte[] buffer;
	private Manifest manifest;
	
	/** Constructor - no archives opened */
	public ZipArchiver() {
		super();
		init();
	}
	
	/** Constructor - opens the jar (if given) and the backup archive */
	public ZipArchiver( final String jarPath,
			            final boolean strict,
			            final String backupPath,
			            final boolean append ) throws IOException {
		super();
		init();
		this.mode = JAR_MODE;
		if( jarPath != null ) { jarFile = new JarFile( jarPath, strict ); } // closed by closeArchives()
		backupArchive =
			createOutputArchive( backupPath, backupEntries, append );
	}
	
	/** Constructor - opens the output archive */
	public ZipArchiver( final String outputPath,
			            final boolean append ) throws IOException {
		super();
		init();
		this.mode = ZIP_MODE;
		outputArchive =
			createOutputArchive( outputPath, addedEntries, append );
	}
	
	/** Class initialization method */
	private void init() {
		entries = new Hashtable();
		addedEntries = new Hashtable();
		backupEntries = new Hashtable();
		cache = new Hashtable();
		logFileName = null;
		// null them all
		jarFile = null;
		outputArchive = null;
		backupArchive = null;
		marker = new Byte( "1" );
		buffer = new byte[ 1024 ]; // read buffer
	}
	
	/**
	 * Clears the given Hashtable and, when appending to an existing non-empty
	 * archive, fills it with the names of the entries already present. Then
	 * opens a ZipOutputStream on the given path, creating its parent
	 * directories if needed.
	 * @return the new ZipOutputStream, or null if the parent directory could not be created.
	 */
	public ZipOutputStream createOutputArchive( final String outputPath,
			                                    final Hashtable entries,
			                                    boolean append ) throws IOException {
		ZipOutputStream out = null;
		JarFile jFile = null;
		File file = new File( outputPath );
		entries.clear();
		//Get an array of all the entries so that we do not add them twice to the zip file
		if( append && file.exists() && file.length( ) > 0 ) {
			jFile = new JarFile( outputPath );
			Enumeration en = jFile.entries();
			while( en.hasMoreElements() ) { entries.put( en.nextElement().toString(), marker ); }
			jFile.close();
		} else { append = false; }  // if we do not have anything to append too make sure we are in correct mode.
		if( !ensureParentDir( outputPath, true ) ) {
			log( "QuickZip:setOutputArchive(): path to " +
					outputPath +
					" could not be created!" );
		} else {
			File old = null;
			if( append ) {
				old = File.createTempFile( "zip", null, file.getAbsoluteFile().getParentFile() );
				if( !old.delete() || !file.renameTo( old ) ) {
					throw new IOException( "could not move " + outputPath );
				}
			}
			out = new ZipOutputStream( new BufferedOutputStream(
					new FileOutputStream( outputPath ) ) );
			if( old != null ) { copyEntries( old, out ); old.delete(); }
		}
		return out;
	}
	
	/** Copies every entry of the given archive file into the ZipOutputStream */
	private void copyEntries( final File from, final ZipOutputStream out ) throws IOException {
		ZipInputStream zin = new ZipInputStream( new BufferedInputStream( new FileInputStream( from ) ) );
		try {
			ZipEntry e;
			while( (e = zin.getNextEntry()) != null ) {
				ZipEntry copy = new ZipEntry( e );
				copy.setCompressedSize( -1 );
				out.putNextEntry( copy );
				int len;
				while( (len = zin.read( buffer )) > 0 ) { out.write( buffer, 0, len ); }
				out.closeEntry();
			}
		} finally {
			zin.close();
		}
	}
	
	public void setLogFile( final String name ) { logFileName = name; }
	private void log( final String message ) {
		if( logFileName != null ) Log.logInfoTagged( logFileName, message );
		else DebugLog.debugPrint( message );
	}
	
	/** Backs up a byte stream as the named entry of the backup archive */
	public boolean backup2( final InputStream in,
			                final String entry ) {
		boolean flag = true;
		if( backupArchive == null ) {
			log( "QuickZip:backup( InputStream, String ): no backup attempted, as backup archive is null." );
		} else {
			// only do new entry if not already present, returning null means a first time comparison
			if( backupEntries.put( entry, marker ) != null )
				log( "QuickZip:backup( InputStream, String ): " +
						entry +
						" already in archive. No changes to backup archive made." );
			else {
				int len;
				try {
					backupArchive.putNextEntry( new ZipEntry( entry ) );
					while( (len = in.read( buffer )) > 0 ) { backupArchive.write( buffer, 0, len ); }
					backupArchive.closeEntry();
					backupArchive.flush();
				} catch( Exception e ) {
					log( "QuickZip:backup( InputStream, String ): Exception occurred: " + e.getMessage() );
					flag = false;
				}
			}
		}
		return flag;
	}
	
	/**
	 * Backs up the named file to the backup archive if the file exists.
	 * @param name a String instance.
	 * @return true if the file does not exist or was handled by backup2(), false on failure.
	 */
	public boolean backupFile( final String name ) {
		boolean flag = true;
		try {
			File f = new File( name );
			if( f.exists() ) {
				BufferedInputStream in = new BufferedInputStream( new FileInputStream( name ) );
				// check for presence will be done in backup2()
				flag = backup2( in, name );
				in.close();
				in = null;
			}
		} catch( Exception e ) {
			log( "QuickZip:backup( String ): Exception occured: " + e.getMessage() );
			flag = false;
		}
		return flag;
	}
	
	/**
	 * Expands the first entry of the zipped input stream to the named file,
	 * which must match the entry's name. Optionally backs up the file first.
	 * @param in an InputStream instance.
	 * @param name a String instance.
	 * @param backup whether to back up the existing file first.
	 * @return a boolean. 
	 */
	public boolean expandEntry( final InputStream in, final String name,
			                    final boolean backup ) throws Exception {
		boolean flag = true;
		if( backup && !backupFile( name ) ) { return false; }
		ZipInputStream zipIn = new ZipInputStream( in );
		ZipEntry zipEntry = zipIn.getNextEntry();
		if( !name.equals( zipEntry.getName() ) ) {
			log( "QuickZip:expand(): ZipEntry mismatch. Got [" +
					zipEntry.getName() + "], expected [" + name + "]." );
			return false;
		}
		if( !ensureParentDir( name, true ) ) {
			log( "QuickZip:expand(): path to " + name + " could not be created!" );
			return false;
		}
		writeFile( zipIn, name );
		zipIn.closeEntry();
		try {
			in.close();
		} catch( Exception e ) {
			log( "QuickZip:expand(): Strange that an exception happened during close: " + e.getMessage() );
		}
		return flag;
	}

	/** Writes what is left of the current entry of in to the named file, closing the file. */
	private void writeFile( final ZipInputStream in, final String name ) throws IOException {
		BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream( name ) );
		int len;
		try {
			while( (len = in.read( buffer )) > 0 ) { // reads the buffer each time, don't need to figure out how much is left
				out.write( buffer, 0, len );
			}
			out.flush();
		} finally {
			out.close();
		}
	}
	
	/**
	 * Extracts the contents of the next entry from the specified ZipInputStream
	 * and writes that data to the named pathname. The InputStream will be closed
	 * when the entry processing is completed. 
	 * @param in a pre-allocated ZipInputStream instance.
	 * @param name the pathname for the specified input stream.
	 * @return true if the operation call is successful.
	 * @throws IOException if some arbitrary I/O operation fails. 
	 */
	public final boolean extractEntry( final ZipInputStream in,
			                           final String name )
	throws IOException {
		boolean flag = false;
		ZipEntry entry = in.getNextEntry();
		if( entry == null ) {
			log( "QuickZip:expand( ZipInputStream, String ): no entry for " + name );
		} else if( !ensureParentDir( name, true ) ) {
			log( "QuickZip:expand( ZipInputStream, String ): path to " +
					name + " could not be created!" );
		} else {
			writeFile( in, name );
			in.closeEntry();
			in.close();
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Expand all of the compressed files named in the given input stream,
	 * then close the stream.
	 * 
	 * @param in an intially open input stream.
	 * @param backup whether to back up each existing file first
	 * @return false if a backup, a directory creation or the reading failed.
	 */
	public boolean expandAll( final ZipInputStream in, final boolean backup ) {
		boolean flag = true;
		ZipEntry entry;
		try {
			entry = in.getNextEntry();
			while( entry != null ) {
				String name = entry.getName();
				if( !isInsideWorkingDir( name ) ) {
					log( "QuickZip:expand( ZipInputStream, boolean ): entry " + name +
							" resolves outside of the working directory" );
					flag = false;
					break;
				}
				if( entry.isDirectory() ) {
					File dir = new File( name );
					if( !dir.isDirectory() && !dir.mkdirs() ) { flag = false; break; }
					entry = in.getNextEntry();
					continue;
				}
				if( backup && !backupFile( name ) ) {
					// not going to attempt to continue
					flag = false;
					break;
				}
				if( !ensureParentDir( name, true ) ) {
					log( "QuickZip:expand( ZipInputStream, boolean ): could not create path for " + name );
					flag = false;
					break;
				}
				writeFile( in, name );
				in.closeEntry();
				entry = in.getNextEntry();
			}
			try {
				in.close();
			} catch( Exception e ) {
				log( "QuickZip:expand(): Strange that an exception happened during close: " + e.getMessage() );
			}
		} catch( Exception e ) {
			log( "QuickZip:expand( ZipInputStream, boolean ): Exception occured: " + e.getMessage() );
			flag = false;
		}
		return flag;
	}
	
	/**
	 * Tells whether the named file resolves to a location inside the
	 * current working directory.
	 */
	private static boolean isInsideWorkingDir( final String name ) throws IOException {
		String base = new File( "" ).getCanonicalPath();
		String target = new File( name ).getCanonicalPath();
		String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
		return target.startsWith( prefix );
	}
	
	/**
	 * Writes the input stream as a new named entry to a ZipOutputStream
	 * wrapped around the given output stream, unless the name was already added.
	 * Each call writes a whole archive holding that one entry; the output stream is not closed.
	 * @param in InputStream with new entry.
	 * @param name a String instance.
	 * @param out the OutputStream to wrap.
	 * @return a boolean.
	 */
	public boolean compressStream( final InputStream in,
								   final String name,
								   final OutputStream out ) {
		boolean flag = true;
		ZipOutputStream zipOut;
		try {
			// only do new entry if not already present, returning null means a first time comparison
			if( addedEntries.put( name, marker ) != null ) {
				log( "QuickZip:compress( InputStream ): " +
						name + " already exists in archive." );
				return true;  // already in archive
			}
			// let it write
			zipOut = new ZipOutputStream( out );
			zipOut.putNextEntry( new ZipEntry( name ) );
			int len;
			while( (len = in.read( buffer )) > 0 ) {
				zipOut.write( buffer, 0, len ); // reads the buffer each time, don't need to figure out how much is left
			}
			zipOut.closeEntry();
			zipOut.finish(); // writes the central directory; the given stream stays open
			zipOut.flush();
		} catch( Exception e ) {
			log( "QuickZip:compress( InputStream ): Exception occured: " + e.getMessage() );
			flag = false;
		}
		return flag;
	}
	
	/**
	 * Add the contents of on ZipInputStream to another - do not close
	 * either stream.
	 * @param in ZipInputStream with new entry.
	 * @param name a String instance.
	 * @param out the ZipOutputStream to write to.
	 * @return a boolean.
	 */
	public boolean compressZipEntry( final ZipInputStream in,
									 final String name,
									 final ZipOutputStream out ) {
		boolean flag = true;
		try {
			// only do new entry if not already present, returning null means a first time comparison
			if( addedEntries.put( name, marker ) != null ) {
				log( "QuickZip:compress( ZipInputStream ): " +
						name + " already exists in archive." );
				return true;  // already in archive
			}
			ZipEntry entry = in.getNextEntry();
			if( !name.equals( entry.getName() ) ) {
				// a mismatch is only tolerated for winsys entries
				if( entry.getName().indexOf( "winsys" ) == -1 ) {
					log( "QuickZip:compress( ZipInputStream ): ZipEntry mis-match. Got " +
							entry.getName() + ", expected " + name );
					addedEntries.remove( name );
					return false;
				}
				log( "QuickZip:compress( ZipInputStream ): WINSYS bypass - " + name );
			}
			// let it write
			out.putNextEntry( new ZipEntry( name ) );
			int len;
			while( (len = in.read( buffer )) > 0 ) {
				out.write( buffer, 0, len ); // reads the buffer each time, don't need to figure out how much is left
			}
			out.closeEntry();
			out.flush();
		} catch( Exception e ) {
			log( "QuickZip:compress( ZipInputStream ): Exception occured: " + e.getMessage() );
			flag = false;
		}
		return flag;
	}
	
	/**
	 * Writes the input stream as a new named entry to the given
	 * ZipOutputStream, unless the name was already added.
	 * @param in InputStream with new entry.
	 * @param name a String instance.
	 * @param out the ZipOutputStream to write to.
	 * @return a boolean.
	 */
	public boolean compressToZip( final InputStream in,
								  final String name,
								  final ZipOutputStream out ) {
		boolean flag = true;
		ZipOutputStream zipOut;
		try {
			// only do new entry if not already present, returning null means a first time comparison
			if( addedEntries.put( name, marker ) != null ) {
				log( "QuickZip:compress( InputStream, ZipOutputStream ): " +
						name + " already exists in archive." );
				return true;  // already in archive
			}
			// let it write
			zipOut = out;
			zipOut.putNextEntry( new ZipEntry( name ) );
			int len;
			while( (len = in.read( buffer )) > 0 ) {
				zipOut.write( buffer, 0, len ); // reads the buffer each time, don't need to figure out how much is left
			}
			zipOut.closeEntry();
			zipOut.flush();
		} catch( Exception e ) {
			log( "QuickZip:compress( InputStream, ZipOutputStream ): Exception occured: " + e.getMessage() );
			flag = false;
		}
		return flag;
	}
	
	/** Closes the jar file and the output, backup and extra archives that are open */
	public void closeArchives() {
		try {
			if( outputArchive != null ) { 
				outputArchive.close(); 
			}
			if( backupArchive != null ) { 
				backupArchive.close(); 
			}
			if( extraArchive != null ) { 
				extraArchive.close(); 
			}
			if( jarFile != null ) {
				jarFile.close();
			}
		} catch( Exception e ) {
			log( "QuickZip:close(): Exception occurred: " + e.getMessage() );
		}
	}
	
	/**
	 * Ensure that the parent directory of the given file name
	 * exists, creating it when missing and requested.
	 * @return true if the parent exists (or there is none), false otherwise.
	 */
	public static boolean ensureParentDir( final String _f, final boolean _s ) {
		boolean flag = true;
		String d; // its parent directory name
		try {
			d = new File( _f ).getParent();
			if( d != null ) {
				File local = new File( d );
				flag = local.exists();
				if( !flag && _s ) { flag = local.mkdirs(); }
				d = null;
				local = null;
			}
		} catch( Exception e ) {
			DebugLog.debugPrint( "filename=" + _f + "\nException: " + e.getMessage() );
			flag = false;
		}
		d = null;
		return flag;
	}
	
	/**
	 * Get a reference, possibly null, to the backup ZipOutputStream. 
	 */
	public ZipOutputStream getBackupArchive() { return backupArchive; }
	
	/**
	 * Get a reference, possibly null, to the 'output' archive.
	 */
	public ZipOutputStream getOutputArchive() { return outputArchive; }
	
	/**
	 * "Wraps" an existing InputStream to return a new ZipInputStream
	 * It is assumed that the inStream reference is at the correct
	 * position on its inStream.
	 */
	public ZipInputStream openZipStream( final InputStream inStream ) {
		return new ZipInputStream( inStream );
	}
	
	/**
	 * Opens a ZipInputStream on the named file, or returns null if it cannot be opened.
	 */
	public ZipInputStream openZipFile( final String name ) {
		ZipInputStream zipIn = null;
		// open jar and buffered reader
		try {
			zipIn = new ZipInputStream( new BufferedInputStream(	new FileInputStream( name ) ) );
		} catch( Exception e ) {
			log( "QuickZip:getZipInputStream( String ): could not open " +
					name + "\n" + e.getMessage() );
			zipIn = null;
		}
		return zipIn;
	}
	
	/**
	 * Returns a JarOutputStream on outStream, using the manifest of
	 * newInstallPath if it has one, otherwise that of installedPath.
	 */
	public JarOutputStream getJarOutputStream2( final String installedPath,
			                                    final String newInstallPath,
			                                    final OutputStream outStream ) {
		
		JarOutputStream jarOut = null;
		Manifest oldManifest;
		try {
			JarFile oldJar = new JarFile( installedPath );
			oldManifest = oldJar.getManifest();
			oldJar.close();
		} catch( Exception e ) { oldManifest = null; }
		Manifest newManifest;
		try {
			JarFile newJar = new JarFile( newInstallPath );
			newManifest = newJar.getManifest();
			newJar.close();
		} catch( Exception e ) { newManifest = null; }
		Manifest useThisOne = null;
		try {
			// decide which one to use
			useThisOne = oldManifest;
			if( newManifest != null ) { useThisOne = newManifest; }
			// get an output stream - as needed
			if( useThisOne != null ) {
				jarOut = new JarOutputStream( outStream, useThisOne );
			} else {
				jarOut = new JarOutputStream( outStream );
			}
		} catch( Exception e ) {
			log( "QuickZip:getJarOutputStream(): An Exception occurred: " +
					e.getMessage() );
		}
		manifest = useThisOne;
		useThisOne = null;
		newManifest = oldManifest = null;
		return jarOut;
	}
	
	public void closeJarStream( final JarOutputStream jarOut ) {
		try {
			jarOut.close();
		} catch( Exception e ) {
			// nothing
		}
	}
	
	/**
	 * Copies the entries of archiveB and then those of archiveA (if it exists)
	 * into outJar. An entry name is written only once, so on a collision the
	 * entry from archiveB is kept. If a filter is given, only entries whose
	 * "name:archiveA" key is contained in it are copied.
	 */
	public boolean mergeArchives( final String archiveA,
			                      final String archiveB,
			                      final Hashtable filter,
			                      final JarOutputStream outJar ) {
		boolean flag = true;
		String currentArchive = archiveB;
		String lastAttempt = "open";
		JarInputStream inJar = null;
		try {
			Hashtable possible = new Hashtable();
			// -------------------- (1) archive B -----------------------------
			inJar = new JarInputStream( new BufferedInputStream(
					new FileInputStream( archiveB ) ) );
			log( "QuickZip:merge(): archiveB [" + archiveB + "] opened..." );
			JarEntry currentEntry = null;
			String currentFile = null;
			int entryCount = 0;
			int len;
			lastAttempt = "getNextJarEntry";
			currentEntry = inJar.getNextJarEntry();
			while( currentEntry != null ) {
				currentFile = currentEntry.getName();
				String possibility = currentEntry.getName() + ":" + archiveA;
				if( !possible.containsKey( currentFile ) &&
						( filter != null && filter.containsKey( possibility ) ||
								filter == null ) ) {
					lastAttempt = "writing";
					currentEntry.setCompressedSize( -1 );
					outJar.putNextEntry( currentEntry );
					while( (len = inJar.read( buffer )) > 0 ) {
						outJar.write( buffer, 0, len );
					}
					outJar.closeEntry();
					outJar.flush();
					++entryCount;
					possible.put( currentFile, marker );
				}
				currentEntry = inJar.getNextJarEntry();
			}
			log( "QuickZip:merge(): archiveB [" + archiveB + "] closed. Wrote " +
					entryCount + " entries." );
			inJar.close();
			// ------------------- (2) archive A -------------------
			File oldJar = new File( archiveA );
			entryCount = 0;
			currentArchive = archiveA;
			if( oldJar.exists() ) {
				lastAttempt = "open";
				inJar = new JarInputStream( new BufferedInputStream(
						new FileInputStream( archiveA ) ) );
				log( "QuickZip:merge(): archiveA [" + archiveA + "] opened..." );
				lastAttempt = "getNextJarEntry";
				currentEntry = inJar.getNextJarEntry();
				while( currentEntry != null ) {
					currentFile = currentEntry.getName();
					String possibility = currentEntry.getName() + ":" + archiveA;
					if( !possible.containsKey( currentFile ) &&
							( filter != null && filter.containsKey( possibility ) ||
									filter == null ) ) {
						lastAttempt = "writing";
						currentEntry.setCompressedSize( -1 );
						outJar.putNextEntry( currentEntry );
						while( (len = inJar.read( buffer )) > 0 ) {
							outJar.write( buffer, 0, len );  // all reads are by chunks of 1024
						}
						outJar.closeEntry();
						outJar.flush();
						++entryCount;
						possible.put( currentFile, marker );
					}
					currentEntry = inJar.getNextJarEntry();
				}
				inJar.close();
				log( "QuickZip:merge(): archiveA [" + archiveA + "] closed. Wrote " +
						entryCount + " entries." );
			} else {
				log( "QuickZip:merge(): No archiveA (" + archiveA +
						") exists to open..." );
			}
			outJar.flush();
		} catch( Exception e ) {
			log( "QuickZip:merge(): Exception occurred on " +
					currentArchive + " while doing " + lastAttempt + ".\n" + e.getMessage() );
			flag = false;
			if( inJar != null ) {
				try { inJar.close(); } catch( IOException ce ) { /* ignored */ }
			}
		}
		return flag;
	}
}
