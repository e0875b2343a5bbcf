/*
 * Lets a held item toggle its holder's skin. A trigger marks a disguise as pending, and the next
 * update plays the item's sound and swaps the holder's skin to newSkin or back to the saved one.
 * originalSkin is both the saved skin and the toggle state, and it also picks the icon and the
 * notice text.
 */
package muse.entity;

import muse.util.Log;
import muse.util.character.Skin;

public final class DisguiseBody extends EntityBody
{

  private Skin originalSkin = null;

  private int soundHandle = -7;

  private boolean disguisePending = false;

  public final void initialize()
  {
    super.initialize();

    getProperty("soundname").setCallback(this);
    getProperty("soundname").forceCallback();
  }

  public void destroyed()
  {
    super.destroyed();

    originalSkin = null;
  }

  /**
   * ******************** event handling ******************************************************
   */

  protected void processPropertyChange(Property property, String oldValue)
  {
    if (property.getName().startsWith("soundname"))
    {
      removeSound(soundHandle);
      // The old sound is removed before the trimmed new name is added, so only one handle is kept;
      // the forced callback in initialize loads the first one.
      soundHandle = addSound(property.getString(this).trim());
    }

    super.processPropertyChange(property, oldValue);
  }

  public void update(long timeElapsedMillis)
  {
    // The flag is cleared whether or not the holder still exists, so a request whose holder has
    // disappeared is dropped.
    if (disguisePending)
    {
      Entity parent =
          ((LocaleCore) theLocale).getEntity(getPropertyInt("parentEID"));

      if (parent != null)
      {
        theLocale.playSound(soundHandle);
        
        if (originalSkin == null)
        {

        	originalSkin = theLocale.getEntitySkin(this, parent.getEntityID());
        	theLocale.setEntitySkin(this, parent.getEntityID(), getPropertyString("newSkin"));

          theLocale.getUI().showNotice(getString("DISGUISE_CONFIRM_1"), 3000, null);
        }
        else
        {

        	theLocale.setEntitySkin(this, parent.getEntityID(), originalSkin);
          
          theLocale.getUI().showNotice(getString("DISGUISE_CONFIRM_2"), 3000, null);

          originalSkin = null;
        }

        parent.setCurrentItem(null);
      }

      disguisePending = false;
    }

    super.update(timeElapsedMillis);
  }

  public void requestTrigger(int instigator, int thisEID)
  {
    requestDisguise();
  }

  private void requestDisguise()
  {
    // An empty newSkin or a missing holder cancels the request with a warning and leaves nothing
    // pending.
    if (getPropertyString("newSkin").length() > 0)
    {
      Entity parent = ((LocaleCore) theLocale).getEntity(getPropertyInt("parentEID"));

      if (parent != null)
      {
        disguisePending = true;
        
        super.requestTrigger(getEntityID(), parent.getEntityID());
      }
      else
      {
        Log.logWarning("\tSkinBody - holder is NULL. Action is cancelled.");
      }
    }
    else
    {
      Log.logWarning("The newSkin property specified for " 
          + getEntityName() + " is an empty string. Action is cancelled.");
    }
  }

  public void nowCurrentItem(boolean currentItem)
  {
    // Notices are shown only when the holder is the player; the first message is used while no
    // skin is saved, the second while the disguise is on.
    if (getPropertyInt("parentEID") == ((LocaleBody) theLocale).getPlayer().getEntityID())
    {
      if (currentItem)
      {
        if (originalSkin == null)
        {
          theLocale.getUI().showNotice(getString("DISGUISE_INFO_1"), 3000, null);
        }
        else
        {
          theLocale.getUI().showNotice(getString("DISGUISE_INFO_2"), 3000, null);
        }
      }
    }
  }


  public String getIcon()
  {
    if (originalSkin == null)
    {
      return getPropertyString("newSkinIcon");
    }
    else
    {
      return getPropertyString("icon");
    }
  }

}
