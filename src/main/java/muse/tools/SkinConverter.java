/*
 * Finds .dma skins under each given path and rewrites those whose stored file version differs from
 * the current skin version, unless preview mode is on. A single file is turned into its parent
 * directory plus one entry, so convertAll handles files and directories the same way.
 * Subdirectories get their own converter with the same preview flag. loadSkin first tries Java
 * object serialization and falls back to SkinCore.readSkin.
 */
package muse.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

import muse.util.character.SkinCore;

public class SkinConverter {
  private String path;
  private File file;
  private String[] entries;
  private boolean preview;
  
  /**
   * For a single file, path becomes the absolute parent, e.g. "skins/a.dma" gives entries
   * ["a.dma"] and path "<abs>/skins", so convertAll rebuilds the full name.
   */
  SkinConverter(String p, boolean prev) {
    path=p;
    file=new File(path);
    if(file.isDirectory()) { // directory
      entries=file.list();
    } else { // single file
      entries=new String[1];
      entries[0]=file.getName();
      path=file.getAbsoluteFile().getParent();
      file=file.getAbsoluteFile().getParentFile();
    }
    preview=prev;
  }
  
  public static void main(String[] args) {
    boolean preview=false;
    if(args.length==0) {
      System.out.println("Usage: ConvertSkins [-preview] <directory|file> ...");
      System.out.println("-prev: preview mode only, skins will not be saved");
      System.exit(1);
    }
    // Arguments are handled in order, so -preview only affects paths listed after it.
    for(int i=0; i<args.length; i++) {
      if(args[i].equals("-preview")) {
        preview=true;
      } else {
        SkinConverter c=new SkinConverter(args[i], preview);
        c.convertAll();
      }
    }
  }
  
  public void convertAll() {
    if(entries!=null) for(int i=0; i<entries.length; i++) {
      File f=new File(path+File.separator+entries[i]);
      if(f.isDirectory()) {
        SkinConverter a=new SkinConverter(path+File.separator+entries[i], preview);
        a.convertAll();
      } else if(entries[i].endsWith(".dma")) {
		String f1=path+File.separator+entries[i];
		SkinCore cc=loadSkin(f1);
		// skins that could not be read (an unsupported version leaves the id null) were already reported
		if(cc==null || cc.getID()==null) continue;
		if(cc.getFileVersion()!=cc.getSkinVersion()) {
		  System.out.println(f1+" needs to be converted."+
			"["+cc.getFileVersion()+"->"+cc.getSkinVersion()+"]");
		  if(preview) { // preview mode only
			;
		  } else {
			// Writes over the original file in the skin stream format.
			saveSkin(f1, cc);
		  }
		} else {
		  System.out.println(f1+" is up-to-date.");
		}
	  }
	}
  }
  
  private void saveSkin(String file, SkinCore sc) {
    try {
      FileOutputStream f=new FileOutputStream(file);
      BufferedOutputStream b=new BufferedOutputStream(f);
      DataOutputStream o=new DataOutputStream(b);
      sc.writeSkin(o);
      o.close();
      System.out.println(file+" saved.");
    } catch(IOException ioe) {
      // A failed save is reported and the loop goes on with the next entry.
      System.out.println("ERROR SAVING: "+file+":"+ioe.toString());
    }
  }
  
  private SkinCore loadSkin(String file) {
    SkinCore cc;
    if(file==null) return null;
    try (FileInputStream in=new FileInputStream(file)) {
      // A file not in serialization format fails here with StreamCorruptedException, which sends
      // it to the readSkin fallback below; the file is reopened because this stream has already
      // consumed bytes.
      ObjectInputStream i=new ObjectInputStream(in);
      cc=(SkinCore)i.readObject();
      System.out.print("OBJECT STREAM");
      return cc;
    } catch(ClassNotFoundException cnfe) {
      System.out.println("ERROR READING: "+file+":"+cnfe.toString());
      return null;
    } catch(StreamCorruptedException sce) {
      // try reading in skin stream...
      try (FileInputStream f=new FileInputStream(file)) {
		BufferedInputStream b=new BufferedInputStream(f);
		DataInputStream o=new DataInputStream(b);
		cc=SkinCore.readSkin(o);
		return cc;
      } catch(IOException ioe) {
		System.out.println("ERROR READING: "+file+":"+ioe.toString());
		return null;
      }
    } catch(IOException ioe) {
      System.out.println("ERROR READING: "+file+":"+ioe.toString());
      return null;
    }
  }
}
