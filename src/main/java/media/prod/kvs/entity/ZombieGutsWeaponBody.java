/*
 * Configures the zombie guts throwing weapon with the same ammo, clip, delay and view values as
 * the flesh weapon, but with subtype and ammo type 24, the ribs flare skin, its own reload sound
 * and a -63 flare offset. It also sets the FIRE animation after fireWeapon and RELOAD after
 * chargeWeapon, and reports low ammo only when none is left.
 */
package media.prod.kvs.entity;

import muse.entity.Locale;

public class ZombieGutsWeaponBody extends ThrowingWeaponBody
{
  /**
   * Method override. Sets up the weapon's sounds, flare, ammo and firing values.
   *
   * @param theLocale the controlling <code>Locale</code>.
   */
  public void coreInitialize( Locale theLocale )
  {
    super.coreInitialize( theLocale );
    setSubType( ( short )24 );
    ammoType = 24;
    reloadSound = "cemetery/load_guts.wav"; 
    fireSound = "cemetery/guts_gun.wav";
    flareTexture = "cemetery/ks_geo_zombiepeices_01.jpg";
    flareSkin = "ct_wpn_ribs_01";
    flareDuration = -1;
    flareOffsets[ 0 ] = 1;
    flareOffsets[ 1 ] = -9;
    flareOffsets[ 2 ] = -63;
    dischargeRate = 1;
    roundsPerClip = 1;
    maxAmmo = 10;
    maxClips = 10;
    lowAmmoThreshold = .1f;
    usesClips = true;
    reloadDelay = 1000;
    dischargeDelay = 1000;
    aperture = 0;
    setFirstPersonViewPosition( 5, -30, -20 );
    setFirstPersonViewRotation( 12, 183, -5 );
  }

  public void fireWeapon()
  {
    // FIRE is set after every call, including one in which ThrowingWeaponBody.fireWeapon fires
    // nothing because no projectile speed was set.
    super.fireWeapon();
    setProperty( "animation", "FIRE" );
  }

  protected void chargeWeapon( int time )
  {
    super.chargeWeapon( time );
    // RELOAD is set after the base charge has run.
    setProperty( "animation", "RELOAD" );
  }

  public boolean isLowOnAmmo()
  {
    // Example: 1 round left returns false and 0 returns true. lowAmmoThreshold is not consulted in
    // this override.
    if( getCurrentAmmo() <= 0 )
      return true;
    return false;
  }
}
