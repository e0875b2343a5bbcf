package media.prod.kvs.entity;

import muse.entity.Locale;

public class UnderwearWeaponBody extends AutopickupWeaponBody
{

  public void initialize()
  {
    super.initialize();
    // Zeroed after super.initialize so the weapon starts empty.
    currentAmmo = 0;
    currentClips = 0;
  }

  /**
   * Method override. Sets up the weapon's sound, ammo and firing values.
   *
   * @param theLocale the controlling <code>Locale</code>.
   */
  public final void coreInitialize( Locale theLocale )
  {
    super.coreInitialize( theLocale );
    fireSound = "residence/throw_underwear.wav";
    setSubType( ( short )17 );
    dischargeRate = 1;
    maxAmmo = 10;
    // Without clips, ammo is counted directly, up to maxAmmo of 10.
    usesClips = false;
    ammoType = 17;
    dischargeDelay = 750;
    aperture = 0;
  }

  boolean isProjectileLoaded()
  {
    return ( getProjectileSpeed() > 0 ) ? true : false;
  }

  /**
   * Empty overrides, so no reload animation runs for this weapon.
   */
  protected void reloadAnimationStart()
  {
  }

  protected void reloadAnimationEnd()
  {
  }

}
