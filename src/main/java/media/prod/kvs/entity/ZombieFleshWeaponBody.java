/*
 * Configures the zombie flesh throwing weapon: subtype and ammo type 25, its sounds and femur
 * flare, one round per clip with at most 10 clips and 10 rounds, reload and discharge delays of
 * 1000, and its first-person view placement. isLowOnAmmo reports low only when no ammo is left.
 */
package media.prod.kvs.entity;

import muse.entity.Locale;

public class ZombieFleshWeaponBody extends ThrowingWeaponBody
{
  /**
   * Method override. Sets up the weapon's sounds, flare, ammo and firing values.
   *
   * @param theLocale the controlling <code>Locale</code>.
   */
  public final void coreInitialize( Locale theLocale )
  {
    super.coreInitialize( theLocale );
    setSubType( ( short )25 );
    ammoType = 25;
    reloadSound = "cemetery/load_zombie_parts.wav"; 
    fireSound = "cemetery/guts_gun.wav";
    flareTexture = "cemetery/ks_geo_zombiepeices_01.jpg";
    flareSkin = "ct_wpn_femur_01";
    flareDuration = -1;
    flareOffsets[ 0 ] = 1;
    flareOffsets[ 1 ] = -9;
    flareOffsets[ 2 ] = -58;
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

  public boolean isLowOnAmmo()
  {
    // Example: with 1 round left it returns false, and with 0 it returns true. The .1
    // lowAmmoThreshold set above is not consulted in this override.
    if( getCurrentAmmo() <= 0 )
      return true;
    return false;
  }

}
