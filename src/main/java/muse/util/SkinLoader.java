package muse.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

import muse.util.character.Skin;
import muse.util.character.SkinCore;

/**
 * Loads skin cores from ".dma" files found under the skins directory.
 */
public class SkinLoader {
  public static String soulsPath = MediaLocation.getMediaDir() + "/souls/";
  public static String skinsPath = MediaLocation.getMediaDir() + File.separator + "/skins" + File.separator;

  private static FileLookup loader;
  private static FileNameFilter filter;

  SkinLoader() {}

  /**
   * Skin ID must be searchable as a file.
   * If no skin is found, return a null.
   */
  public static SkinCore loadSkinById(String s) {
    SkinCore r = null;

    if (s.length() == 0) {
      return null;
    }

    if (loader == null) {
      filter = new FileNameFilter();
      filter.addSuffix(".dma");
      filter.setCaseSensitive(false);
      loader = new FileLookup();
      loader.addTree(skinsPath, filter);
    }

    String result = loader.find(s + ".dma");

    if (result != null) {
      r = loadSkinFile(new File(result));
    }

    return r;
  }

  /**
   * Creates a SkinCore based on the given ID and associates it with the Skin object.
   * A Skin must have an ID that is searchable as a file.
   * If the file is found but cannot be loaded, the core in Skin is set to null.
   */
  public static SkinCore loadSkin(Skin skin) {
    SkinCore core = null;

    if ( (skin == null) || (skin.getID() == null) ||
        (skin.getID().length() == 0)) {
      return null;
    }

    if (loader == null) {
      filter = new FileNameFilter();
      filter.addSuffix(".dma");
      filter.setCaseSensitive(false);
      loader = new FileLookup();
      loader.addTree(skinsPath, filter);
    }

    String result = loader.find(skin.getID() + ".dma");

    if (result != null) {
      core = loadSkinFile(new File(result));

      skin.setCore(core);
      return core;
    }

    return null;
  }

  public static SkinCore loadSkinFile(File f) {
    SkinCore core = null;

    if (f == null) {
      return null;
    }

    if (!f.getName().endsWith(".dma")) {
      DebugLog.warn("SKinLoader: You must select a .dma file");
      return null;
    }

    try (FileInputStream in = new FileInputStream(f)) {
      ObjectInputStream s = new ObjectInputStream(in);
      core = (SkinCore) s.readObject();
      DebugLog.warnWithException("Skin " + core.getID() + " should be converted to data stream", new Throwable());

      return core;
    } catch (ClassNotFoundException ex) {
      DebugLog.debugTrace("SkinLoader", "loadSkinCore", ex, "Class not found!");
      return null;
    } catch (StreamCorruptedException ex) {
      // not a serialized object; read it as a data stream instead
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f))))
      {
        return SkinCore.readSkin(in);
      }catch(Exception e){
        DebugLog.warn("Major error! Unable to load skin input stream: " + f);
        return null;
      }
    } catch (IOException ex) {
      DebugLog.debugTrace("SkinLoader", "loadSkinCore", ex, "Error loading skin");
      return null;
    }
  }
}
