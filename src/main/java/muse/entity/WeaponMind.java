package muse.entity;

import muse.util.DebugLog;

/**
 * WeaponMind represents what a weapon should be knowing.
 */
public abstract class WeaponMind extends AnimatedMind
{
   /**
    * Allocates an entity mind for a certain core. This will be used to
    * initialize the entity mind's properties.
    */
   public void coreInitialize(Locale core)
   {
      super.coreInitialize(core);
      
      enableSound();
      
      // Add weapon entity to entity type container.
      addEntityType(256);
   }


   /**
    * This method is called when the entity is first created on the
    * locale.
    */
   public void initialize()
   {
      // When not stand-alone, the body is initialized before the mind's own initialize chain.
      if (!super.isStandAlone)
         super.getBody().initialize();

      super.initialize();
   }
   
   
   /**
    * Initializes a collection of PropertyInfo objects, which describe
    * properties available to the object simpletype. This includes all
    * relevant properties for this type and all base types.
    */
   public void initPropertyInfo()
   {
      super.initPropertyInfo();

      PropertyInfo pi;

      try 
      {
         pi = new PropertyInfo("crosshair", 0, Integer.MAX_VALUE, "");
         addPropertyInfo(pi, 1, 1, 0);

         pi = new PropertyInfo("fire", false);
         addPropertyInfo(pi, 1, 1, 16);

         pi = new PropertyInfo("reload", false);
         addPropertyInfo(pi, 1, 1, 16);

         pi = new PropertyInfo("charge", 0, Integer.MAX_VALUE, 0);
         addPropertyInfo(pi, 1, 1, 16);

         pi = new PropertyInfo("focusInfo", "");
         addPropertyInfo(pi, 1, 1, 0);

         // The default -1.0 is also the lowest value the range allows.
         pi = new PropertyInfo("projSpeed", -1.0f, Float.MAX_VALUE, -1.0f);
         addPropertyInfo(pi, 1, 1, 0);

         pi = new PropertyInfo("emitter", 0, Integer.MAX_VALUE, "");
         addPropertyInfo(pi, 1, 1, 0);

         float[] aim = new float[] { 0f, 0f, 0f };
         // Aim is three floats, all zero by default.
         pi = new PropertyInfo("aim", aim);
         addPropertyInfo(pi, 1, 2, 16);

         //Weapon mass is defaulted to 50.
         pi = getPropertyInfo("mass");
         // The mass default is given as the string "50".
         pi.setDefault("50");

         //weapons are inventoriable by default
         pi = getPropertyInfo("inventoriable");
         pi.setDefault(new Boolean(true));

      }
      catch(InvalidPropertyValueException e)
      {
         DebugLog.warnWithException("Invalid property information specified " +
                               "for entity " + getEntityName(), e);
      }
   }


   /**
    * Tells entity to fire this weapon.
    */
   public void requestTrigger(int sourceID, int alt)
   {
      // sourceID and alt are ignored. Any request simply sets "fire" to true.
      setProperty("fire", true);
   }
   
}
