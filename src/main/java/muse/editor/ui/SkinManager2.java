/*
 * Keeps a sorted list of skin names found in the media directory and creates character skins on
 * demand. The constructor scans the "skins" folder for ".dma" files and lowercases each name.
 * getSkin caches one default Skin per requested name and builds it from a SkinCore found through
 * getSkinCore. getSkinCore strips the path and suffix and loads the core through SkinLoader,
 * falling back to the "noskin" core. unbindAll and unloadAll act on every skin currently cached.
 */
package muse.editor.ui;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import muse.util.FileLookup;
import muse.util.FileNameFilter;
import muse.util.MediaLocation;
import muse.util.character.Skin;
import muse.util.character.SkinCore;
import muse.util.SkinLoader;

public class SkinManager2 {

  private Hashtable coreCache;
  private Hashtable skinCache;
  private Vector skinNames;

  public SkinManager2() {
    coreCache = new Hashtable();
    skinCache = new Hashtable();
    skinNames = new Vector(100, 20);

    FileNameFilter skinFilter = new FileNameFilter();
    skinFilter.setSuffixes(new String[] {".dma"});
    FileLookup skinList = new FileLookup();
    skinList.scanDirectory(new File(MediaLocation.getMediaDir() + "/skins"), skinFilter);
    Enumeration names = skinList.getNames();
    String name, partialName;
    int suffixPos;
    while(names.hasMoreElements() == true) {
      name = (String)names.nextElement();
      suffixPos = name.lastIndexOf(".dma");
      if(suffixPos > -1)
      {
        partialName = name.substring(0, suffixPos);
        skinNames.add(partialName.toLowerCase());
      }
    }
    Collections.sort(skinNames);
    skinNames.add(0, "<none>");
  }

  public Skin getSkin(String skinName) {
    // Skins are cached under the full requested name, while cores are looked up by the short name.
    // For example, "skins/knight.dma" gets its own Skin whose core is found as "knight".
    if(skinCache.containsKey(skinName) == true) return(Skin)skinCache.get(skinName);
    else {
      SkinCore core = getSkinCore(skinName);
      Skin skin = core.createDefaultSkin();
      skinCache.put(skinName, skin);
      return skin;
    }
  }

  /**
   * This only clears the bound flag. The skins stay in the cache.
   */
  public void unbindAll() {
    Iterator skinsIterator = skinCache.keySet().iterator();
    while(skinsIterator.hasNext()) {
      Skin skinToUnbind = (Skin)skinCache.get(skinsIterator.next());
      skinToUnbind.setBound(false);
    }
  }

  public void refreshCore(Skin skinToRefresh) {
    skinToRefresh.setCore(getSkin(skinToRefresh.getID()).getCore());
  }

  public SkinCore getSkinCore(String skinName) {
    String coreName = extractSkinName(skinName);
    SkinCore skinCore, coreToReturn;
    skinCore = (SkinCore)coreCache.get(coreName);
    if(skinCore == null) {
      skinCore = SkinLoader.loadSkinById(coreName);
      // When loading fails, the "noskin" core is reused, relabelled with the requested ID and
      // cached under that name, so later lookups for the name return it directly.
      if(skinCore == null) {
        // Fall back to the "noskin" core, stored under the requested name.
        skinCore = getSkinCore("noskin");
        skinCore.setID(coreName);
        coreCache.put(coreName, skinCore);
      }
    }
    coreToReturn = skinCore;
    return coreToReturn;
  }

  /**
   * "a/b/knight.dma" gives "knight", "C:\x\hero.dma" gives "hero", and a name with neither a
   * separator nor ".dma" is returned unchanged. The backslash is searched for only when no forward
   * slash is present.
   */
  private String extractSkinName(String fullName) {
    String shortName = fullName;

    int slashPos = fullName.lastIndexOf("/");
    if(slashPos < 0) slashPos = fullName.lastIndexOf("\\");
    int suffixPos = fullName.lastIndexOf(".dma");

    // Extract path and suffix from filename.
    if(slashPos > -1 && suffixPos > -1) shortName = fullName.substring(slashPos + 1, suffixPos);
    else if(slashPos > -1) shortName = fullName.substring(slashPos + 1);
    else if(suffixPos > -1) shortName = fullName.substring(0, suffixPos);

    return shortName;
  }

  /**
   * The live Vector is returned, so any change a caller makes alters this manager's list.
   */
  public Vector getSkinNames() {
    return skinNames;
  }

  /**
   * Each cached skin's core is unloaded and the skin is removed through the iterator. This empties
   * skinCache but leaves coreCache as it was.
   */
  public void unloadAll() {
    Iterator skinIterator = skinCache.values().iterator();
    Skin skinToUnload;
    while(skinIterator.hasNext() == true) {
      skinToUnload = (Skin)skinIterator.next();
      if(skinToUnload.getCore() != null) {
        skinToUnload.getCore().unload();
      }
      skinIterator.remove();
    }
  }

}
