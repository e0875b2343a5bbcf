/*
 * After the base trigger handling, a weapon whose holder is of type 1 sends a trigger world event
 * that names the weapon and the entity whose id was passed in.
 */
package media.prod.kvs.entity;

import muse.entity.Entity;
import muse.entity.WorldEvent;

public class ThrowingWeaponMind extends AutopickupWeaponMind
{

  public void requestTrigger( int entityId, int glideStatus )
  {
    super.requestTrigger( entityId, glideStatus );

    if( ( ( ThrowingWeaponBody )getBody() ).getHolder().
        isType( 1 ) )
      sendTriggerEvent( entityId );
  }

  protected void sendTriggerEvent( int entityId )
  {
    WorldEvent event = localeCore.
      getEmptyWorldEvent( 24, 0 );
    event.paramG = getBody().getEntityName();
    Entity e = localeCore.getEntity( entityId );
  
    // If entityId resolves to no entity, the event is built but never dispersed.
    if( e != null )
    {
      event.paramH = e.getEntityName();
      localeCore.disperseWorldEvent( event );
    }
  }
}
