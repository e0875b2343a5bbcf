package muse.game.entity.weapon;

import muse.entity.Locale;
import muse.entity.WeaponBody;

/**
 * The body for the standard (fists are enough) melee weapon.
 */
public class MeleeBody extends WeaponBody
{
    
    private static final int meleeValue = 70;
    
    /**
    * Standard init function.
    */
    public void coreInitialize( Locale location )
    {
        // The parent initializer runs first here, so every setting below overrides anything it
        // assigned.
        super.coreInitialize( location );
        
        // Discharge times, etc...
        setSubType( (short) 6 );
        dischargeRate = 1;
        usesClips = false;
        ammoType = 7;
        dischargeDelay = 500;
        setFirstPersonViewPosition( 10.0f, -30.0f, -28.0f );
        setFirstPersonViewRotation( 12.0f, 192.0f, -5.0f );
        // Set last. No maxAmmo is set for this weapon.
        infiniteAmmo = true;
    }
}
