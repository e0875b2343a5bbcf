/*
 * Builds and hands out pooled projectile objects for the combat code. preLoadProjectiles must run
 * first. It stores the skin manager and instantiates each class from a fixed list into a ring of
 * instances; the list is shorter when GameUtil reports a CD build. For each instance it loads the
 * display list, skin and sounds, then files the ring under the projectile's type code.
 * getProjectile then returns the next instance from that type's ring, so instances are reused
 * rather than created during play. Display-list and sound ids are cached by name so each resource
 * loads once, and destroy drops these references.
 */
package media.prod.kvs.combat;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import media.prod.kvs.combat.projectile.KVSProjectile;
import media.prod.kvs.scripts.GameUtil;

import muse.client.combat.AmmunitionFactory;
import muse.client.combat.projectile.Projectile;
import muse.renderer.MediaManager;
import muse.renderer.Renderer3;
import muse.util.MediaLocation;
import muse.util.Log;
import muse.util.TimeKeeper;
import muse.util.character.AnimatedSkin;
import muse.util.character.AnimationEngine;
import muse.util.character.Skin;
import muse.util.character.SkinManager;
import muse.util.character.SkinManagerListener;
import muse.util.character.Skinable;
import muse.util.ObjectRing;
import muse.util.DebugLog;

public class AmmunitionFactoryImpl implements AmmunitionFactory {
  
  private MediaManager  mediaManager = null;
  private SkinManager   skinManager = null;
  /**
   * Sound name to loaded sound id. It is kept across preLoadProjectiles calls, so a name loaded
   * once is reused afterwards.
   */
  private Map           soundIds = new HashMap();
  /**
   * Maps a type code, boxed as a Short from shortValues, to the ObjectRing of instances for that
   * type.
   */
  private final Map     poolsByType = new HashMap();
  /**
   * Boxed keys for type codes 0 to 29, built once so lookups don't allocate. A type code outside
   * that range indexes past the array and throws ArrayIndexOutOfBoundsException.
   */
  private Short[]       shortValues;
  private static final int MAX_AMMO_TYPES = 30;
  private Random        random = new Random();
  
  /**
   * With no media manager, preLoadProjectiles skips display lists and sounds but still loads
   * skins.
   */
  public AmmunitionFactoryImpl() {
    this(null);
  }
  
  public AmmunitionFactoryImpl(MediaManager mediaManager) {
    this.mediaManager = mediaManager;
    
    shortValues = new Short[MAX_AMMO_TYPES];
    for (short i = 0; i < MAX_AMMO_TYPES; i++) {
      shortValues[i] = new Short(i);
    }
  }
    
  /**
  * This should only be called if projectile objects are to be immediately 
  * instantiated before they are internally used, such as during level load.
  */
  public void preLoadProjectiles(SkinManager skinManager) {
    this.skinManager = skinManager;
    // Clearing first means a repeated preload replaces every pool rather than adding to it.
    poolsByType.clear();
    
    // Class name to display-list id. It is local to this call, so each class's list is loaded once
    // per preload and shared by all its instances.
    Map classListIds = new HashMap();
    
    try {
      List classNames = new ArrayList();
      // This is list is master list of all projectile classes that can be used
      // during at runtime in the game.
      classNames.add(chemPelletClass == null ? (chemPelletClass = class$("media.prod.kvs.combat.projectile.ProjectileChemPellet")) : chemPelletClass);
      classNames.add(chemGrenadeClass == null ? (chemGrenadeClass = class$("media.prod.kvs.combat.projectile.ProjectileChemGrenade")) : chemGrenadeClass);
      classNames.add(chemLauncherClass == null ? (chemLauncherClass = class$("media.prod.kvs.combat.projectile.ProjectileChemLauncher")) : chemLauncherClass);
      classNames.add(chemRifleClass == null ? (chemRifleClass = class$("media.prod.kvs.combat.projectile.ProjectileChemRifle")) : chemRifleClass);
      classNames.add(chemVialClass == null ? (chemVialClass = class$("media.prod.kvs.combat.projectile.ProjectileChemVial")) : chemVialClass);
      // If the GameUtil object is set to cdBuild, then the joke ammo is not loaded!
      if (!GameUtil.isCdBuild() ) {
        classNames.add(bluePillClass == null ? (bluePillClass = class$("media.prod.kvs.combat.projectile.ProjectileBluePill")) : bluePillClass);
        classNames.add(brownPillClass == null ? (brownPillClass = class$("media.prod.kvs.combat.projectile.ProjectileBrownPill")) : brownPillClass);
        classNames.add(underwearClass == null ? (underwearClass = class$("media.prod.kvs.combat.projectile.ProjectileUnderwear")) : underwearClass);
        classNames.add(batClass == null ? (batClass = class$("media.prod.kvs.combat.projectile.ProjectileBat")) : batClass);
        classNames.add(zombieFleshClass == null ? (zombieFleshClass = class$("media.prod.kvs.combat.projectile.ProjectileZombieFlesh")) : zombieFleshClass);
        classNames.add(zombieGutsClass == null ? (zombieGutsClass = class$("media.prod.kvs.combat.projectile.ProjectileZombieGuts")) : zombieGutsClass);
        classNames.add(zombieSkullClass == null ? (zombieSkullClass = class$("media.prod.kvs.combat.projectile.ProjectileZombieSkull")) : zombieSkullClass);
        classNames.add(ectoplasmClass == null ? (ectoplasmClass = class$("media.prod.kvs.combat.projectile.ProjectileEctoplasm")) : ectoplasmClass);
      }
       
      for (int i = 0; i < classNames.size(); i++) {
        Class projClass = (Class)classNames.get(i);
        KVSProjectile proj = null;
        ObjectRing  pool = new ObjectRing(100);
        
        // Fills the ring to its reported capacity. With a capacity of 100 and all 13 classes
        // listed, 1300 projectiles are built here.
        for (int k = 0; k < pool.getCapacity(); k++) {
          proj = (KVSProjectile)projClass.newInstance();
          
          if (proj.hasList() && mediaManager != null) {
            // Reuse the display list already loaded for this projectile class
            if (classListIds.containsKey(projClass.getName())) 
              proj.setList(((Integer)classListIds.get(projClass.getName())).intValue());
            else {
              int dispListId = loadDisplayList(proj.getListName());
              proj.setList(dispListId);
              classListIds.put(projClass.getName(), new Integer(dispListId));
            }
          }
          
          // The skin is attached by the listener in loadSkin once the skin manager reports it
          // initialized.
          if (proj.hasSkin())
            loadSkin(proj);
            
          // Each instance draws its own random sound, so instances in one pool can carry different
          // sounds.
          if (mediaManager != null)
            preLoadSounds(proj);
            
          pool.add(proj);
        }
        
        // The pool is keyed by the type of the last instance built, which relies on every instance
        // of a class reporting the same type.
        poolsByType.put(shortValues[proj.type], pool);
      }
        
    } catch (Exception e) {
      // Any exception ends the whole loop. Pools finished before the failing class stay
      // registered, and later classes get none. A NoClassDefFoundError from class$ is an Error, so
      // it is not caught here and leaves the method.
      Log.logWarning("AmmunitionFactory - ERROR LOADING PROJECTILE:");
      e.printStackTrace();
    }
    
    classListIds.clear();
  }
  
  /**
   * Needs skinManager, which preLoadProjectiles sets before any call reaches here. The list is
   * loaded against the renderer's window and texture manager.
   */
  private int loadDisplayList(String listName) {
      return skinManager.loadSkinDisplayList(Renderer3.getInstance().getWindow(), 
                                             Renderer3.getInstance().textureManager,
                                             listName, true);
  }
  
  private void loadSkin(final KVSProjectile proj) {
    if (proj.hasSkin()) {
      // The skin manager calls this with the projectile that was passed as the skinable to
      // initializeSkin below.
      SkinManagerListener listener = new SkinManagerListener() {
          public void skinInitialized(Skin skin, Skinable skinable) {
            KVSProjectile projectile = (KVSProjectile)skinable;
            
            projectile.setSkin(skin);
            
            String animName = projectile.getSkinAnimName();
            
            if ((animName != null) && skin.isAnimated()) {
              // An animated skin gets its own engine, which plays the projectile's named sequence
              // once from the current raw time with auto-idle turned off.
              AnimationEngine animEngine = new AnimationEngine((AnimatedSkin)skin);
                  
              skin.setAnimationEngine(animEngine);
              animEngine.enableAutoIdle(false);
              animEngine.setCurrentSequence(animName, 
                                            false, 
                                            TimeKeeper.getRawTime());
              animEngine.setLooping(false);
            }
          }
        };
      
      
      // If the skin manager refuses the request, the projectile is left without a skin and only a
      // warning is logged.
      if (! skinManager.initializeSkin(listener, proj, proj.getSkinName(), null, true)) {
        proj.setSkin(null);
        Log.logWarning("Skin could not be initialized for projectile.");
      }
    } else {
      Log.logWarning("Skin name not set.");
    }
  }
  
  public Projectile getProjectile(short projectileType) {
    // Returns the next instance from the type's ring. An unknown type logs a warning with a stack
    // trace and returns null, so callers must handle null.
    ObjectRing projPool = (ObjectRing)poolsByType.get(shortValues[projectileType]);
    
    if (projPool != null)
      return (Projectile)projPool.next();
      
    Log.logWarningException(
      "AmmunitionFactory - Attempt to get an invalid ammunition " +
      "type: " + projectileType + " from factory.", new Throwable());
      
    return null;
  }
    
  public int getImpactSound(short projectileType) {
    return -1;
  }
  
  public int getInflightSound(short projectileType) {
    return -1;
  }
  
  public void preLoadSounds() {
    DebugLog.debugPrint("AmmunitionFactory - preLoadSounds - pre-loading projectile sounds.");
  }
  
  /**
   * Picks one inflight and one impact sound name at random from the projectile's lists. It reuses
   * the cached id for that name or loads the sound, then stores the id on the projectile.
   */
  public void preLoadSounds(KVSProjectile proj) {
    if (mediaManager != null) {
      if (proj.inflightSounds != null) {
        // nextInt requires a non-empty list; an empty one throws IllegalArgumentException.
        int index = random.nextInt(proj.inflightSounds.size());
        String name = (String)proj.inflightSounds.get(index);
        
        if (soundIds.containsKey(name)) {
          proj.inflightSound = ((Integer)soundIds.get(name)).intValue();
        } else {
          proj.inflightSound = mediaManager.loadSoundWithType(name,
                                                              (byte) 4,
                                                              true);
          soundIds.put(name, new Integer(proj.inflightSound));
        }
          
        // The name list is discarded after use, so a second call on the same projectile leaves its
        // chosen inflight sound unchanged.
        proj.inflightSounds.clear();
        proj.inflightSounds = null;
      }
      
      if (proj.impactSounds != null) {
        int index = random.nextInt(proj.impactSounds.size());
        String name = (String)proj.impactSounds.get(index);
        
        if (soundIds.containsKey(name)) {
          proj.impactSound = ((Integer)soundIds.get(name)).intValue();
        } else {
          proj.impactSound = mediaManager.loadSoundWithType(name,
                                                            (byte) 4,
                                                            true);
          soundIds.put(name, new Integer(proj.impactSound));
        }
          
        // The impact list is dropped the same way, so the impact id chosen here stays fixed for
        // this instance.
        proj.impactSounds.clear();
        proj.impactSounds = null;
      }
    }
  }
  
  private List findProjectileClassNames() {
    List names = new ArrayList();
    
    String pathName = MediaLocation.getMediaDir() + "/combat/projectile";
    FilenameFilter filter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return (name.startsWith("Projectile") && name.endsWith(".class")); 
      }
    };
    
    File dir = new File(pathName);
    if (! dir.exists())
      dir.mkdir();
    
    File[] files = dir.listFiles(filter);
    for (int i = 0; i < files.length; i++) {
      String fileName = files[i].getName();
      DebugLog.debugPrint(fileName);
      names.add(fileName.substring(0, fileName.indexOf(".class")));
    }
    
    return names;
  }
  
  /**
   * Releases the managers and caches. Afterwards getProjectile throws NullPointerException because
   * shortValues is null, so call this only when the factory is finished.
   */
  public void destroy() {
    mediaManager = null;
    skinManager = null;
    soundIds.clear();
    soundIds = null;
    poolsByType.clear();
    shortValues = null;
  }
  
    // Cached class references for the projectile types, resolved lazily by class$
    static Class chemPelletClass;
    static Class chemGrenadeClass;
    static Class chemLauncherClass;
    static Class chemRifleClass;
    static Class chemVialClass;
    static Class bluePillClass;
    static Class brownPillClass;
    static Class underwearClass;
    static Class batClass;
    static Class zombieFleshClass;
    static Class zombieGutsClass;
    static Class zombieSkullClass;
    static Class ectoplasmClass;
    
    /**
     * Resolves a class by name for the cached fields above, turning a missing class into
     * NoClassDefFoundError.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
            
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
