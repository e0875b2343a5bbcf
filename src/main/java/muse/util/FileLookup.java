package muse.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stores a mapping from filenames to parent directories under a 
 * specified top level directory.
 */
public class FileLookup {
  
  // Simple mapping between parent directory hashcode and full path.
  // Store file name to parent mapping to save memory.
  private Hashtable fileNameToParentKey = new Hashtable();
  private Hashtable parentKeyToPath = new Hashtable();
  
  public FileLookup() {
    
  }
  
  /**
   * Add each file under the specified directory recursively whose name is
   * accepted by the given filter. If a null filter is passed in, the names
   * of the files found are only printed and nothing is added.
   */
  public void addTree(String absolutePath, FileNameFilter nameFilter) {
    scanDirectory(new File(absolutePath), nameFilter);
  }
  
  /**
   * Add an individual file to our lookup.
   */
  public void addFile(File file) {
    // Put file name and key into specified map while
    // storing full path information in the collection.
    String path = file.getParent();
    Integer key = new Integer(path.hashCode());
    String existing;
    while ((existing = (String)parentKeyToPath.get(key)) != null && !existing.equals(path)) {
      key = new Integer(key.intValue() + 1);
    }
    if (existing == null) {
      parentKeyToPath.put(key, path);
    }
    // Names are stored lower-cased, so lookups ignore case. A name found in several directories
    // keeps only the directory added last.
    fileNameToParentKey.put(file.getName().toLowerCase(), key);
  }
  
  /**
   * Scans all files and directories of the specified base directory
   * that match the specified name filter.
   */
  public void scanDirectory(File baseDir, FileNameFilter nameFilter) {
    if (baseDir != null && baseDir.exists() && baseDir.isDirectory()) {
      String[] files = baseDir.list();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          // Subdirectories are scanned recursively; only plain files are checked against the
          // filter.
          File file = new File(baseDir.getPath() + File.separator + files[i]);
          if (file.isDirectory()){ 
            scanDirectory(file, nameFilter); 
          } else {
            if (nameFilter != null) {
              // If the file name is accepted then add the file.
              if (nameFilter.acceptName(file.getName())) {
                addFile(file);
              }
            } else {
              System.out.println("Adding " + file.getName());
            }
          }
        }
      }
    }
  }
  
  /**
   * Find the file with the given relative name.
   */
  public String find(String relativeName) {
    String fileName = relativeName;
    int index;
    // Only the last path segment, after either '/' or '\\', is used as the key. The returned path
    // appends relativeName unchanged, including any directory part.
    if ((index = fileName.lastIndexOf('/')) != -1) {
      fileName = fileName.substring(index + 1);
    }
    if ((index = fileName.lastIndexOf('\\')) != -1) {
      fileName = fileName.substring(index + 1);
    }
    Integer key = (Integer)fileNameToParentKey.get(fileName.toLowerCase());
    if (key != null) {
      String baseDir = (String)parentKeyToPath.get(key);
      if (baseDir != null) {
        return baseDir + File.separator + relativeName;
      }
    }
    // Null when no file of that name was added or its directory entry is missing.
    return null;
  }
  
  /**
   * Returns an enumeration of the file names found during a last
   * scan of the directory tree.
   */
  public Enumeration getNames() {
    return fileNameToParentKey.keys();
  }
  
  public static void main(String[] args) {

    // Expects a directory to scan for .dma files and a name to look up.
    if (args.length < 2) {
      System.out.println("Usage: FileLoopup <directory> <name>");
      System.exit(1);
    }

    FileLookup fl = new FileLookup();
    FileNameFilter nameFilter = new FileNameFilter();
    nameFilter.addSuffix(".dma");
    fl.addTree(args[0], nameFilter);
    String path = fl.find(args[1]);
    System.out.println("Path for " + args[1] + " is " + path);
  }

  /**
   * Clears the data that has been stored in the lookups table.
   */
  public final void clear() {
    fileNameToParentKey.clear();
    parentKeyToPath.clear();

    // Also requests a garbage collection after the tables are emptied.
    System.gc();
  }
}
