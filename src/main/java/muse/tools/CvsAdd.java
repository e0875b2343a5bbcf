package muse.tools;

import java.io.File;
import java.io.FileFilter;

/**
 * This class adds all files within the given directory (recursively) to a 
 * CVS repository by running "cvs add" for each file and directory.
 * CVS directories are skipped.
 */
public class CvsAdd {


  public static void main(String args[]) {
    if (args==null || args.length<1) {
      System.out.println("Usage: java muse.tool.CvsAdd <directory name>");
      return;
    }
    File thisDir = new File(args[0]);
    System.out.println("thisdir="+thisDir);
    cvsAdd(thisDir);
    addRecursively(thisDir);
  }
 
  /**
   * Recursively adds files of the given directory to the CVS repository.
   *
   * @param dir File of the directory.
   */
  public static void addRecursively(File dir) {
    File[] files = dir.listFiles(new FileFilter() {
     public boolean accept(File f) {
        if (f.getName().equalsIgnoreCase("CVS")) {
          return false;
        } else if (f.isDirectory()) {
          return true;
        } else {
          int pos = f.getName().lastIndexOf(".");
          String ext;
          if (pos==-1) {
            ext = "";
          } else {
            ext = f.getName().substring(pos);
          }
          if (ext.equalsIgnoreCase(".png") ||
             ext.equalsIgnoreCase(".jpg") ||
             ext.equalsIgnoreCase(".java") ||
             ext.equalsIgnoreCase(".xml") ||
             ext.equalsIgnoreCase(".txt") ||
             ext.equalsIgnoreCase(".info") ||
             ext.equalsIgnoreCase(".lc2") ||
             ext.equalsIgnoreCase(".csv") ||
             ext.equalsIgnoreCase(".dma")) {
            return true;
          }
          return true;
       }
     }
    });
    if (files == null) {
      return;
    }
    for (int i=0; i<files.length; i++) {
      File theFile = files[i];
      String t = theFile.isDirectory() ? "dir" : "file";
      System.out.println("found "+t+" " + theFile);
      cvsAdd(theFile);
      if (theFile.isDirectory()) {
        addRecursively(theFile);
      }
    }
  }

  public static void cvsAdd(File dir) {
    try {
      String cmd = "cvs add "+dir;
      System.out.println(cmd);
      Process p = Runtime.getRuntime().exec( new String[] {"cvs", "add", dir.getPath()} );
      p.waitFor();
      p.getInputStream().close();
      p.getErrorStream().close();
      p.getOutputStream().close();
    } catch (Exception _x) {
      _x.printStackTrace();
    }
  }
}
