/*
 * Declares the disguise item's properties and defaults, and when triggered toggles the holder's
 * skin between newSkin and the skin it had before. This class keeps its own originalSkin, apart
 * from the body's field.
 */
package muse.entity;

import muse.util.DebugLog;
import muse.util.character.Skin;

public final class DisguiseMind extends EntityMind
{

  private Skin originalSkin = null;

  public void coreInitialize(Locale core)
  {
    super.coreInitialize(core);

    enableSound();
  }

  public void destroyed()
  {
    super.destroyed();

    originalSkin = null;
  }


  public void initPropertyInfo()
  {
    super.initPropertyInfo();

    try
    {
      addPropertyInfo(new PropertyInfo("soundname", 0,
          Integer.MAX_VALUE, "clock.wav"), 1,
          1, 0);

      addPropertyInfo(new PropertyInfo("newSkin", 0,
          Integer.MAX_VALUE, "spider"), 1,
          1, 0);

      addPropertyInfo(new PropertyInfo("newSkinIcon", 0,
          Integer.MAX_VALUE, "interface/entity/icons/i_spider.png"),
          1, 1,
          0);

      getPropertyInfo("mass").setDefault("50");
      
      getPropertyInfo("inventoriable").setDefault(new Boolean(true));
    }
    catch (InvalidPropertyValueException e)
    {
      DebugLog.warnWithException("Invalid property information specified for entity "
          + getEntityName(), e);
    }
  }

  /**
   * ******************** event handling ******************************************************
   */

  public void requestTrigger(int instigator, int thisEID)
  {
    // If no holder is found, the trigger does nothing and the toggle state stays the same.
    Entity parent =
        ((LocaleCore) theLocale).getEntity(getPropertyInt("parentEID"));

    if (parent != null)
    {

      // trigger effects
      if (originalSkin == null)
      {

    	// The first trigger saves the holder's current skin before applying newSkin; the next one
    	// restores it and clears the saved skin, so triggers alternate between the two.
    	originalSkin = theLocale.getEntitySkin(this, parent.getEntityID());
        theLocale.setEntitySkin(this, parent.getEntityID(), getPropertyString("newSkin"));

      }
      else
      {

        theLocale.setEntitySkin(this, parent.getEntityID(), originalSkin);

        originalSkin = null;
      }

    }
  }

}
