package muse.game.entity.weapon;

import muse.entity.Locale;
import muse.entity.WeaponBody;

/**
 * The body for the standard stun gun.
 */
public final class StungunBody extends WeaponBody
{
    private String lightningTexture = "alias/effects/lightning.jpg";
    /**
     * Stays 0 until initialize() binds the lightning texture.
     */
    private int textureBindNumber;
    
    public final void coreInitialize( Locale location )
    {
        fireSound = "alias/globalSfx/a_stun_gun.wav";
        super.coreInitialize( location );
        setSubType( (short) 8 );
        dischargeRate = 1;
        maxAmmo = 96;
        usesClips = false;
        ammoType = 13;
        dischargeDelay = 665;
        aperture = 0.0f;
        // Equal to dischargeDelay, 665 each. Both values are set in this method.
        flareDuration = 665;
        setFirstPersonViewPosition( 10.0f, -25.0f, -38.0f );
        setFirstPersonViewRotation(12.0f, 186.0f, -5.0f);
    }
    
    public void initialize()
    {
        super.initialize();
        // super.initialize() runs first. The returned bind number is kept for
        // getTextureBindNumber().
        textureBindNumber = theLocale.bindTexture( lightningTexture );
        setTransparent( true );
    }
    
    /**
     * Gets the number it has to give to bindTexture to use the right
     * lightning texture.
     */
    public int getTextureBindNumber()
    {
        return textureBindNumber;
    }
    
    /**
     * Returns the value that determines what kind of 1st person view model
     * should be used when this weapon is held.
     */
    public int getFirstPersonViewType()
    {
        // Fixed value that does not follow the subtype of 8 set in coreInitialize.
        return 9;
    }
    
    
}
