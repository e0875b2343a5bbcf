/*
 * Walks each directory named on the command line depth first, printing the files that pass an
 * optional extension filter and, with -delete, deleting them. main sets static flags before any
 * listing starts, and every DirectoryLister reads those same flags, including the instances made
 * for subdirectories. Each instance holds one directory's sorted entry names, prints its files,
 * then creates an instance for each subdirectory with a depth one greater.
 */
package muse.tools;

import java.io.File;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Lists a directory filename structure recursively
 */
public class DirectoryLister
{
  private String path;
  private File dir;
  private String [] entries;

  /**
   * Suffixes taken from -ext; when it is empty, every file is listed.
   */
  static private Vector extensions = new Vector();
  static private boolean showRoot = true;
  static private boolean showCvs  = true;
  static private boolean html    = false;
  static private boolean deleteFound = false;

  DirectoryLister(String pathName)
  {
    path = pathName;
    dir = new File(path);
    entries = dir.list();
    // list() returns null when the path is not a readable directory
    if(entries != null) {
      // Case-insensitive sorting puts "b.txt" between "A.txt" and "C.txt" instead of after all
      // upper-case names.
      Arrays.sort(entries, String.CASE_INSENSITIVE_ORDER);
    }
  }

  public static void main(String[] args)
  {
    Vector paths = new Vector();
    
    // If we don't have any args then print out usage...
    if(args.length == 0) printUsage();
    
    for(int i=0;i<args.length;i++) {
      String arg = args[i];
      if(arg.equals("-html")) {
        html = true;
      }
      else if(arg.equals("-h")) {
        // printUsage calls System.exit, so -h stops the run even when paths were given.
        printUsage();
      }
      else if(arg.equals("-ext")) {
        i++;
        parseExtensions(args[i]);
      }
      else if(arg.equals("-nocvs")) {
        showCvs = false;
      }
      else if(arg.equals("-delete")) {
        deleteFound = true;
      }
      else if(arg.equals("-noroot")) {
        showRoot = false;
      }
      else {
        paths.add(arg);
      }
    }
    // Listing starts only after every argument has been read, so a flag given after a path still
    // applies to that path.
    for(int i=0;i<paths.size();i++) {
      String path = (String)paths.elementAt(i);
      DirectoryLister instance = new DirectoryLister(path);
      instance.listDirectory(0);
    }
  }
  private static void printUsage() {
    System.out.println("Usage: JDir <options> <directory> ...");
    System.out.println("-h      this help");
    System.out.println("-html   HTML format");
    System.out.println("-noroot Do not print the root directories");
    System.out.println("-nocvs  Do not print the CVS directories");
    System.out.println("-delete Delete found files");
    System.out.println("-ext    Only print files with an extension in");
    System.out.println("        the comma-separated list.  '-' is used");
    System.out.println("        to specify files without an extension.");
    System.out.println("");
    System.out.println("ex: JDir -h -ext java,html,- -noroot -nocvs");
    System.exit(1);
  }

  private static void parseExtensions(String csv) {
    StringTokenizer tok = new StringTokenizer(csv,",");
    while(tok.hasMoreTokens()) {
      String token = tok.nextToken();
      extensions.add(token);
    }
  }

  public void listDirectory(int depth)
  {
    Vector subdirs = new Vector();

    if(entries != null){
      if(html && entries.length > 0) {
        // Only the text after the last '/' is shown as the bold heading, indented one tab per
        // depth; an empty directory prints no heading.
        String root = path.substring(path.lastIndexOf("/")+1);
        for(int i=0;i<depth;i++) System.out.print("\t");
        System.out.println("<b>"+root+"</b>");
      }
      for(int i=0;i<entries.length;i++){
        File f = new File(path+"/"+entries[i]);
        if(f.isDirectory()) {
          // The name check ignores case, so -nocvs also skips directories named "Cvs".
          if(f.getName().toLowerCase().equals("cvs") && !showCvs) {
            continue;
          }
          // Subdirectories are visited only after all of this directory's files, so a directory's
          // own files print before anything inside its subdirectories.
          subdirs.add(path+"/"+entries[i]);
        }
        else {
          boolean process = false;
          if(extensions.size()>0) {
            // Is this an extension we care about?
            for(int j=0;j<extensions.size();j++) {
              String ext = (String)extensions.elementAt(j);
              // Matching is by suffix alone, so "java" matches both "Main.java" and "myjava",
              // while "-" matches only names that contain no dot.
              if(ext.equals("-")) { // We are looking for no extension?
                if(entries[i].indexOf(".") == -1) {
                  process = true;
                  break;
                }
              }
              else {
                if(entries[i].endsWith(ext)) {
                  process = true;
                  break;
                }
              }
            }
            if(!process) {
              continue;
            }
          }
          if(html) {
            for(int j=0;j<depth+1;j++) System.out.print("\t");
          }
          if(showRoot) {
            System.out.println(path+"/"+entries[i]);
          }
          else {
            // Without the root, the text up to and including the first '/' is dropped: path
            // "src/muse" prints "muse/A.java", while "src" or a path starting with '/' prints just
            // "A.java".
            int index = path.indexOf("/");
            if(index > 0) {
              String strippedPath = path.substring(index+1);
              System.out.println(strippedPath+"/"+entries[i]);
            }
            else {
              System.out.println(entries[i]);
            }
          }
          if(deleteFound) {
            // The file is deleted right after it is printed, and the result of delete is not
            // checked.
            f.delete();
          }
        }
      }
      for(int i=0;i<subdirs.size();i++) {
        DirectoryLister instance = new DirectoryLister( (String)subdirs.elementAt(i) );
        instance.listDirectory(depth+1);
      }
    }
  }
}
