/*
 * Reports, for each .dma skin under the given paths, the textures that SkinCore.getInvalidTextures
 * lists. Directory walking mirrors SkinConverter: a single file is turned into its parent
 * directory plus one entry, and each subdirectory gets its own validator. Skins are read only with
 * SkinCore.readSkin. A read error is printed, and that skin is skipped.
 */
package muse.tools;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import muse.util.character.SkinCore;

/**
 * Helper class for locating (invalid) skins that have references to non-existing
 * textures.
 */
public class SkinValidator {
  private String path;
  private File file;
  private String[] entries;
  private boolean preview;
  
  SkinValidator(String path, boolean preview) {
    this.path=path;
    file=new File(this.path);
    if(file.isDirectory()) { // directory
      entries=file.list();
    } else { // single file
      entries=new String[1];
      entries[0]=file.getName();
      this.path=file.getAbsoluteFile().getParent();
      file=file.getAbsoluteFile().getParentFile();
    }
    this.preview=preview;
  }
  
  public static void main(String[] args) {
    boolean preview=false;
    if(args.length==0) {
      System.out.println("Usage: InvalidSkins <directory|file> ...");
      System.exit(1);
    }
    // Every argument, even one starting with "-", is treated as a path.
    for(int i=0; i<args.length; i++) {
      new SkinValidator(args[i], preview).validateAll();
    }
  }
  
  /**
   * Validates all skins in the given directory (and sub-directories) and finds
   * missing textures.
   */
  public void validateAll() {
    if(entries!=null) for(int i=0; i<entries.length; i++) {
      File f=new File(path+File.separator+entries[i]);
      if(f.isDirectory()) {
        SkinValidator a=new SkinValidator(path+File.separator+entries[i], preview);
        a.validateAll();
      } else if(entries[i].endsWith(".dma")) {
        String f1=path+File.separator+entries[i];
        SkinCore cc=loadSkin(f1);
        reportInvalidTextures(f1, cc);
      }
    }
  }
  
  private void reportInvalidTextures(String file, SkinCore sc) {
    // skins that could not be read were already reported
    if(sc==null) return;
    Vector ms;
    ms=sc.getInvalidTextures();
    // A null result prints nothing; a non-null empty Vector prints the header line with no
    // textures under it.
    if(ms!=null) {
      System.out.println("Skin "+file+" has to following invalid textures:");
      for(int j=0; j<ms.size(); j++) {
        System.out.println("   "+ms.elementAt(j));
      }
    }
  }
  
  private SkinCore loadSkin(String file) {
    SkinCore cc;
    if(file==null) return null;
    try {
      FileInputStream f=new FileInputStream(file);
      // The inner finally closes the file whether readSkin returns or throws; an IOException from
      // opening or reading is then reported by the outer catch.
      try {
        BufferedInputStream b=new BufferedInputStream(f);
        DataInputStream o=new DataInputStream(b);
        cc=SkinCore.readSkin(o);
        return cc;
      } finally {
        f.close();
      }
    } catch(IOException ioe) {
      System.out.println("ERROR READING: "+file+":"+ioe.toString());
      return null;
    }
  }
}
