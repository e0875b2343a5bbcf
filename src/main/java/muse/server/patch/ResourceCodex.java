package muse.server.patch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import muse.util.DebugLog;
import muse.util.FileCrc;
import muse.util.FileNameFilter;
import muse.util.MediaLocation;
import muse.util.VersionTag;

/**
 * Generates a list of all the resources specified lying
 * underneath a root directory. The list is outputted to a file to be
 * parsed later. This is a tedious task to complete by hand
 * so a tool is provided. It will read in all subdirectories
 * under the root directory.
 */
public class ResourceCodex {
    private static final String defaultName = "patchServer";
    private static final String codexVersion = "2.5.0";
    private String codexName = "resource";
    private FileWriter codexWriter;
    private FileCrc checksummer;
    private StringBuffer lineBuffer;
    private String mediaDir = null;
    private static String outputDir = null;
    private static VersionTag mediaVersionTag;
    private int mediaDirLength;
    private String spareName;
    private FileNameFilter extensionFilter;

    private String pendingName;
    private List entries;
    private static Date startTime;

    ////////////////////////////////////////////////
    // Private variables and methods for CodexReader
    ////////////////////////////////////////////////

    // Variable for reading in Codex File

    // The directory information for the files -
    // Directory name is used as the key and values
    // are the filenames that directory contains.
    private Hashtable directoryIndex;

    private Vector pathResults;

    // variables used to pass information from lookup routines.
    private String currentFile;
    private String currentDir;


    public ResourceCodex() {
        initialize(new VersionTag(codexName, codexVersion));
        mediaDir = MediaLocation.getMediaDir();
        outputDir = mediaDir;
    }

    public ResourceCodex(final String[] args) {
        parseArgs(args);
        initialize(new VersionTag(codexName, codexVersion));
    }

    /**
     * Constructor that also sets up the object to be used as a reader for
     * the codex files after they've been created as well.
     */
    public ResourceCodex(final VersionTag versionTag) {
        initialize(versionTag);
        mediaDir = MediaLocation.getMediaDir();
        outputDir = mediaDir;
    }

    private void initialize(final VersionTag versionTag) {
        checksummer = new FileCrc();
        lineBuffer = new StringBuffer();

        ///////////////////////////////////////////////////////
        // initialize variables for reading in a resource codex
        ///////////////////////////////////////////////////////

        // read in directory entries, arbitrary size to be initial Hashtable size
        directoryIndex = new Hashtable(280);
        // create a vector to hold all paths returned from the listFiles operation.
        pathResults = new Vector();

        extensionFilter = new FileNameFilter();
        String[] defaultSuffixes = {".avi", ".class", ".csv", ".dma", ".dme", ".dmg", ".dpe", ".gif",
                ".htm", ".html", ".ico", ".jpg", ".jpeg", ".mov", ".png", ".rule", ".shader",
                ".txt", ".wav", ".xml"};
        extensionFilter.setSuffixes(defaultSuffixes);

        // the media supported by this version

        mediaVersionTag = versionTag;
        // didn't read in VersionTag properly
        if (mediaVersionTag == null) {
            DebugLog.fatal("ResourceCodex.initialize: null media VersionTag!");
        }

        entries = new ArrayList();
    }

    // return false if it fails for some reason
    private boolean openCodexFile(final String fileName) {
        try {
            File codexFile = new File(fileName);
            if (codexFile.isDirectory()) {
                DebugLog.debugPrint("Supplied output filename " + fileName + " already exists as directory!");
                return false;
            }
            codexWriter = new FileWriter(codexFile);
            codexWriter.write("##########################################\n");
            codexWriter.write("# Acme Studios Media/Resource File List\n");
            codexWriter.write("# " + mediaVersionTag.getIdentifier() + " - " + mediaVersionTag.getVersionString() + "\n");
            codexWriter.write("##########################################\n");
            codexWriter.write("# format - directory path:\n");
            codexWriter.write("# format - filename,checksum,filesize\n");
            codexWriter.write("##########################################\n");
            codexWriter.flush();
        } catch (Exception e) {
            DebugLog.fatalWithException("Could not create " + fileName, e);
            ResourceManager.closeQuietly(codexWriter);
            return false;
        }
        return true;
    }

    // writes all files found during the sweep to file
    private boolean writeCodexFile(final boolean includeChecksums) {
        String currentLine = null;
        Hashtable currentDir = null;
        if (includeChecksums) {
            clearIndex();
        }
        try {
            int totalElements = entries.size();
            // write out all entries
            for (int i = 0; i < totalElements; i++) {
                currentLine = entries.get(i).toString();
                int index = currentLine.lastIndexOf(':');
                if (index == -1) {
                    // is a file
                    codexWriter.write(currentLine);
                    if (includeChecksums) {
                        if (currentDir != null) {
                            // add file entry
                            int pos1 = currentLine.indexOf(',');
                            int pos2 = currentLine.indexOf(',', pos1 + 1);
                            int pos3 = currentLine.indexOf('\n');
                            if (pos1 != -1 && pos2 != -1 && pos3 != -1) {
                                String name = currentLine.substring(0, pos1);
                                long size = Long.parseLong(currentLine.substring(pos1 + 1, pos2), 16);
                                long checksum = Long.parseLong(currentLine.substring(pos2 + 1, pos3), 16);
                                currentDir.put(name, new CacheEntry(checksum, size, 0, 0, 0, null));
                            }
                        }
                    }
                } else {
                    try {
                        if (i + 1 < totalElements) {
                            String nextLine = entries.get(i + 1).toString();
                            if (nextLine.lastIndexOf(':') == -1) {
                                if (includeChecksums) {
                                    currentDir = new Hashtable();
                                    String dirName = currentLine.substring(0, index);
                                    directoryIndex.put(dirName, currentDir);
                                }
                                codexWriter.write(currentLine);
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // don't care
                    }
                }
            }
            codexWriter.write("# End of list\n");
            codexWriter.flush();
            codexWriter.close();
        } catch (Exception e) {
            DebugLog.warnWithException("Could not close output file", e);
            ResourceManager.closeQuietly(codexWriter);
            return false;
        }
        Date stopTime = new Date();
        DebugLog.debugPrint("Done ResourceCodex. Took " + (stopTime.getTime() - startTime.getTime()) + " milliseconds.");
        return true;
    }

    /**
     * Command line entry point: generates the codex for the given arguments.
     */
    public static void main(final String[] args) {
        DebugLog.debugPrint("Starting generate ResourceCodex...");
        ResourceCodex generator = new ResourceCodex(args);
        generator.generate(true, false);
    }

    private void setMediaDirLength(final int len) {
        mediaDirLength = len;
    }

    /**
     * Scans all known directories under the media directory and
     * adds all files in those directories to the codex file list.
     */
    public boolean generate(final boolean includeFileTypes, final boolean skinsOnly) {
        startTime = new Date();
        DebugLog.debugPrint("mediaDir: " + mediaDir);
        setMediaDirLength(-1);
        if (mediaDir.length() > 1) {
            setMediaDirLength(mediaDir.length());
        }
        if (skinsOnly) {
            DebugLog.debugPrint("ResourceCodex.generate: pre-locating all skins...");
            File mediaDirectory = new File(mediaDir + "/skins");
            addEntry(mediaDirectory, true);
            scanDirectories(mediaDirectory, extensionFilter, true);
        } else {
            DebugLog.debugPrint("ResourceCodex.generate: pre-locating all media. This may take a minute or two...");
            File mediaDirectory = new File(mediaDir);
            addEntry(mediaDirectory, true);
            scanDirectories(mediaDirectory, extensionFilter, false);
        }
        if (!openCodexFile(outputDir + "/" + mediaVersionTag.getIdentifier() + ".cdx")) {
            return false;
        }
        return writeCodexFile(includeFileTypes);
    }

    /**
     * Process all files in a directory in the media directory, discovered
     * from a previous scan. This method should always be called first from passing
     * the media directory as the starting directory.
     */
    private void scanDirectories(final File directory, final FileNameFilter filter, final boolean includeFileTypes) {
        // sanity checks
        if (directory == null) return;
        if (!directory.exists()) return;
        if (!directory.isDirectory()) return;
        if (directory.getPath().lastIndexOf("CVS") >= 0) return;
        String dirListing[] = directory.list();
        if (dirListing == null) return;
        // process files
        for (int i = 0; i < dirListing.length; i++) {
            File currentFile = new File(directory.getPath() + "/" + dirListing[i]);
            if (currentFile.isDirectory()) {
                // skip it
            } else {
                // it is a file, if it matches write it out
                if (filter.acceptName(currentFile.getName())) {
                    addEntry(currentFile, includeFileTypes);
                }
            }
        }
        // process subdirs if any
        for (int i = 0; i < dirListing.length; i++) {
            File currentFile = new File(directory.getPath() + "/" + dirListing[i]);
            if (currentFile.isDirectory()) {
                // it is a directory
                if (currentFile.list() != null) {
                    // add directory to list
                    addEntry(currentFile, includeFileTypes);
                }
                // scan the directory for more files or directories
                scanDirectories(currentFile, filter, includeFileTypes);
            }
        }
    }

    // add entry to list
    private void addEntry(final File e, final boolean includeFileTypes) {
        long checksum = 0;
        if (e.isDirectory()) {
            String entry = ""; //root directory
            if (e.getPath().length() > mediaDirLength) {
                entry = e.getPath().substring(mediaDirLength + 1);
                // make sure directory is unix format so any platform can read it
                entry = entry.replace('\\', '/');
            }
            // ignore CVS directories
            if (entry.lastIndexOf("CVS") >= 0) {
                return;
            }
            // add directory to list
            lineBuffer.setLength(0);
            lineBuffer.append(entry);
            lineBuffer.append(":\n");
            entries.add(lineBuffer.toString());
        } else {
            // add file to list with its checksum and size (hex)
            try {
                checksum = checksummer.computeCrc(e.getPath());
            } catch (Exception ex) {
                DebugLog.warn("ResourceCodex: unable to checksum " + e.getPath());
            }
            lineBuffer.setLength(0);
            lineBuffer.append(e.getName());
            lineBuffer.append(",");
            lineBuffer.append(Long.toHexString(checksum));
            lineBuffer.append(",");
            lineBuffer.append(Long.toHexString(e.length()));
            lineBuffer.append("\n");
            entries.add(lineBuffer.toString());
        }
    }

    private void parseArgs(final String[] args) {
        try {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-name")) {
                    i++;
                    codexName = args[i];
                } else if (args[i].equals("-dir")) {
                    i++;
                    outputDir = args[i];
                } else {
                    printUsage();
                }
            }
        }
        catch (Exception e) {
            printUsage();
        }
        mediaDir = MediaLocation.getMediaDir();
        if (codexName == null || mediaDir == null) {
            printUsage();
        }
        if (outputDir == null) {
            outputDir = mediaDir;
            System.out.println("Codex file will appear under " + outputDir);
        }
    }

    private void printUsage() {
        System.out.println("Usage:");
        System.out.println("-name str        (mandatory) Sets the identifier of the code.");
        System.out.println("-dir name        (optional) The output directory that the codex will appear in.");
        System.out.println("\nExample: \"java -Dmedia=media/prod ResourceCodex -name Resource -dir /tmp\"");
        System.out.println("\nImportant: you must also specify the media directory using the java parameter '-Dmedia=xxxxx' where xxxxx is the path.");
        System.exit(0);
    }

    ////////////////////////////////////////////////
    // Private variables and methods for CodexReader
    ////////////////////////////////////////////////

    /**
     * Clears current ResourceIndex for loading a new one.
     */
    public void clearIndex() {
        Enumeration e = directoryIndex.keys();
        while (e.hasMoreElements()) {
            String dirName = (String) e.nextElement();
            Hashtable dirEntries = (Hashtable) directoryIndex.get(dirName);
            // clear it out
            dirEntries.clear();
            dirEntries = null;
        }
        directoryIndex.clear();
        System.gc();
    }


    /**
     * Reads in a codex file generated by the generate method.
     * <p>
     *
     * @param codexFile  The file that contains the codex list.
     * @param keepExisting  If true the new data gets added to the current cache.
     * If not true, current data is cleared and new data is put into place.
     * @return true if succeeds
     */
    public boolean readIndex(final File codexFile, final boolean keepExisting) {
        boolean status = true;
        Hashtable dirEntries = null;
        String key;
        long size, checksum;
        int dirEntryCount = 0;
        int fileEntryCount = 0;
        int pos1, pos2;
        String inputLine = null;

        // clear existing codex list
        if (keepExisting == false) {
            clearIndex();
        }
        if (!codexFile.exists()) {
            status = false;
        } else {
            BufferedReader codexIn = null;
            try {
                codexIn = new BufferedReader(new FileReader(codexFile));
                inputLine = codexIn.readLine();
                while (inputLine != null) {
                    inputLine = inputLine.trim();
                    // skip comments
                    if (!inputLine.startsWith("#")) {
                        pos1 = inputLine.lastIndexOf(':');
                        if (pos1 > -1) {
                            if (pos1 > 0) {
                                // this is a normal directory entry
                                key = inputLine.substring(0, pos1);
                            } else {
                                // this is just the mediaDir
                                // save file entries with key ""
                                // (empty string)
                                key = "";
                            }
                            // it's a directory
                            dirEntries = (Hashtable) directoryIndex.get(key);
                            if (dirEntries == null) {
                                dirEntries = new Hashtable();
                                directoryIndex.put(key, dirEntries);
                                dirEntryCount++;
                            }
                        } else {
                            // it's a file
                            pos1 = inputLine.indexOf(',');
                            pos2 = inputLine.indexOf(',', pos1 + 1);
                            if (pos1 == -1 || pos2 == -1) {
                                DebugLog.warn("ResourceCodex.read: syntax error " + inputLine);
                                inputLine = null;
                                status = false;
                                continue;
                            }
                            key = inputLine.substring(0, pos1);
                            // strings are stored in hex format
                            // need to convert into decimal
                            size = Long.parseLong(inputLine.substring(pos1 + 1, pos2), 16);
                            checksum = Long.parseLong(inputLine.substring(pos2 + 1), 16);
                            dirEntries.put(key, new CacheEntry(checksum, size, 0, 0, 0, null));
                            fileEntryCount++;
                        }
                    }
                    inputLine = codexIn.readLine();
                }
                DebugLog.debugPrint("ResourceCodex.read: dirEntries added " + dirEntryCount + "  fileEntries added " + fileEntryCount);
                codexIn.close();
            } catch (Exception e) {
                DebugLog.warnWithException("ResourceCodex.read: error reading " + codexFile + " " + inputLine, e);
                status = false;
                ResourceManager.closeQuietly(codexIn);
            }
        }
        if (!status) {
            clearIndex();
        }
        return status;
    }

    public final void addResourceFile() {
        // resource file will be keyed in location with name "".
        Hashtable dirEntries = (Hashtable) directoryIndex.get("");
        if (dirEntries == null) {
            dirEntries = new Hashtable();
            directoryIndex.put("", dirEntries);
        }
        File f = new File(mediaDir + "/resource.cdx");
        if (f.exists()) {
            try {
                long chksum = checksummer.computeCrc(f.getPath());
                long size = f.length();
                dirEntries.put("resource.cdx", new CacheEntry(size, chksum, 0, 0, 0, null));
                DebugLog.debugPrint("resource.cdx added to ResourceCodex");
            } catch (Exception e) {
                // don't add if we can't find it!
            }
        }
    }

    /**
     * Returns the size of the specified file - if it exists.
     * <p>
     *
     * @param fileName  Name of the file size to be returned.
     * @return 0 if filename not recognized, otherwise number of bytes.
     */
    public long getEntrySize(final String fileName) {
        long itemSize = 0;
        synchronized (directoryIndex) {
            CacheEntry entry = findEntry(fileName);
            if (entry != null) {
                itemSize = entry.getRealCrc();
            }
        }
        return itemSize;
    }

    /**
     * Returns the CRC of the specified file - if it exists.
     * <p>
     *
     * @param fileName  Name of the file checksum to be returned.
     * @return 0 if filename not recognized, otherwise the CRC value.
     */
    public long getEntryChecksum(final String fileName) {
        long itemChecksum = 0;
        synchronized (directoryIndex) {
            CacheEntry entry = findEntry(fileName);
            if (entry != null) {
                itemChecksum = entry.getNormalLength();
            }
        }
        return itemChecksum;
    }

    /**
     * Returns the location of the file different that mediaDir
     * <p>
     *
     * @param fileName  Name of the file to be returned.
     * return null on failure to locate <fileName>, otherwise a path
     * that can be appended to the mediaDir root directory to uniquely
     * locate the file again.
     */
    public String getRelativePath(final String fileName) {
        String filepath = null;
        synchronized (directoryIndex) {
            if (findEntry(fileName) != null) {
                if (currentDir != "") {
                    filepath = currentDir + "/" + currentFile;
                } else {
                    filepath = currentFile;
                }
            }
        }
        return filepath;
    }

    /**
     * Performs directory index lookup for a specific file name.
     * <p>
     *
     * @param fileName  Name of the file to be returned.
     * return null on failure to locate <fileName>, otherwise the full path
     * of the file under the mediaDir root directory.
     */
    public String getFullPath(final String fileName) {
        String filepath = null;
        synchronized (directoryIndex) {
            if (findEntry(fileName) != null) {
                if (currentDir != "") {
                    filepath = mediaDir + "/" + currentDir + "/" + currentFile;
                } else {
                    filepath = mediaDir + "/" + currentFile;
                }
            }
        }
        return filepath;
    }

    /**
     * Searches directory index and returns an entry if it exists.
     */
    public CacheEntry findEntry(String filepath) {
        CacheEntry entry = null;
        int pos;
        currentFile = filepath;
        currentDir = null;
        filepath = filepath.replace('\\', '/');
        pos = filepath.lastIndexOf('/');
        // if no directory is supplied assume search through all known directories
        if (pos == -1) {
            Enumeration dirNames = directoryIndex.keys();
            while (dirNames.hasMoreElements()) {
                currentDir = (String) dirNames.nextElement();
                CacheEntry e = (CacheEntry) ((Hashtable) directoryIndex.get(currentDir)).get(currentFile);
                if (e != null) {
                    entry = e;
                    break;
                }
            }
        } else {
            currentDir = filepath.substring(0, pos);
            currentFile = filepath.substring(pos + 1);
            // see if directory in index
            Hashtable dirEntries = (Hashtable) directoryIndex.get(currentDir);
            if (dirEntries != null) {
                // is it in directory?
                CacheEntry e = (CacheEntry) dirEntries.get(currentFile);
                if (e != null) {
                    entry = e;
                }
            }
        }
        if (entry == null) {
            currentFile = null;
            currentDir = null;
        }
        return entry;
    }

    /**
      * Returns a list of paths for all files in directories whose
      * names begin with the specified directory name, as keyed
      * in the index (relative to the mediaDir root).
      *
      * @param directoryName  The directory you want to list.
      * @return Vector for strings with paths to each file.
      */
    public final Vector listFiles(final String directoryName) {
        pathResults.clear();
        String searchDir = directoryName;
        Enumeration dirNames = directoryIndex.keys();
        while (dirNames.hasMoreElements()) {
            String currentName = (String) dirNames.nextElement();
            if (currentName.startsWith(searchDir)) {
                Hashtable dirEntries = (Hashtable) directoryIndex.get(currentName);
                Enumeration fileEntries = dirEntries.keys();
                while (fileEntries.hasMoreElements()) {
                    String currentFile = (String) fileEntries.nextElement();
                    String fullPath = currentName + '/' + currentFile;
                    pathResults.add(fullPath);
                }
            }
        }
        return pathResults;
    }
}
