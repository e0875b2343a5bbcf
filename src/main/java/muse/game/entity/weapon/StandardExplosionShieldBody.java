/*
 * Configures the explosion shield body, the same as the other standard shield bodies except
 * protectionType 1 and its icon name.
 */
package muse.game.entity.weapon;

import muse.entity.Locale;
import muse.entity.ShieldBody;

public final class StandardExplosionShieldBody extends ShieldBody
{
    /**
    * Standard init function.
    */
    public final void coreInitialize( Locale location )
    {
        activationSound = "/weapons/t_shield_activation.wav";
        super.coreInitialize( location );

        // Protective specific settings.
        setSubType( (short) 0 );
        protectionType = 1;
        damageAbsorption = 10;
        maxCharge = 50;
        // Matches maxCharge, so the shield begins with its full charge of 50.
        currentCharge = 50;
        icon = "explosionshield";
    }
}
