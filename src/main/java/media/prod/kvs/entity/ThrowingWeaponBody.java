/*
 * Fires a thrown weapon that needs a projectile speed for each shot. A holder of type 4 always
 * fires at speed 39. Any other holder fires only after a positive speed has been set; that shot
 * also stops the loading sound started by startLoadSound.
 */
package media.prod.kvs.entity;

public class ThrowingWeaponBody extends AutopickupWeaponBody
{

  private final String loadSoundFile = "cemetery/gun_loading.wav";
  private int loadSoundId = -7;

  public void fireWeapon()
  {
    if( getHolder().isType( 4 ) )
    {
      setProjectileSpeed( 39 );
      super.fireWeapon();
      // Resetting the speed to -1 makes hasProjectileSpeed false until a new speed is set.
      setProjectileSpeed( -1 );
    }
    else if( hasProjectileSpeed() )
    {
      super.fireWeapon();
      setProjectileSpeed( -1 );
      stopLoadSound();
    }
  }

  public void initialize()
  {
    super.initialize();
    loadSoundId = addSound( loadSoundFile, ( byte )4 );
  }

  /**
   * Any speed of zero or less, including the -1 set after each shot, counts as unloaded.
   */
  boolean hasProjectileSpeed()
  {
    return ( getProjectileSpeed() > 0 ) ? true : false;
  }

  public void startLoadSound()
  {
    theLocale.playSound( loadSoundId );
  }

  public void stopLoadSound()
  {
    theLocale.stopSound( loadSoundId );
  }
}
