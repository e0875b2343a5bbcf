/*
 * Sets default skin and icon values for the underwear weapon. It reports the weapon loaded when
 * the body's projectile speed is positive, and builds trigger events whose second name is always
 * the local player.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.entity.WorldEvent;
import muse.util.DebugLog;

public class UnderwearWeaponMind extends AutopickupWeaponMind
{
  /**
   * Method override. Sets the default values of the entity's properties.
   */
  public void initPropertyInfo()
  {
    super.initPropertyInfo();
    try
    {
      getPropertyInfo( "skin" ).setDefault( "hs_wpn_underwear_01" );
      getPropertyInfo( "icon" ).setDefault( "hud/house/hs_wpn_underwear.png" );
    }
    catch( InvalidPropertyValueException ipve )
    {
      DebugLog.warnWithException
        ( "Invalid property set for " + getClass().getName(), ipve );
    }
  }

  boolean isWeaponLoaded()
  {
    // The cast requires this mind to be paired with an UnderwearWeaponBody; any other body type
    // throws ClassCastException.
    return ( ( UnderwearWeaponBody )getBody() ).isProjectileLoaded();
  }

  public String getBaseEntityName()
  {
    return "hs_wpn_underwear";
  }

  /**
   * Unlike ThrowingWeaponMind.sendTriggerEvent, no entity id is resolved: paramH comes from
   * localeCore.getPlayer().
   */
  protected void sendPlayerTriggerEvent()
  {
    WorldEvent event = localeCore.
      getEmptyWorldEvent( 24, 0 );
    event.paramG = getBody().getEntityName();
    event.paramH = localeCore.getPlayer().getEntityName();
    localeCore.disperseWorldEvent( event );
  }
}
