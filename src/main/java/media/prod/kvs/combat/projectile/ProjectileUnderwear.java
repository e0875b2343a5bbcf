/*
 * Configures a slow, short-range, gravity-affected underwear projectile with an animated skin and
 * no impact sound; getDescription returns a fixed key.
 */
package media.prod.kvs.combat.projectile;

/**
 * Represents an underwear projectile.
 */
public class ProjectileUnderwear extends KVSProjectile
{
    /**
     * Constructor.
     */
    public ProjectileUnderwear()
    {
        super();
        
        speed               = 5.0f;
        currentSpeed        = speed;
        type                = 17;
        damageType          = 17;
        damage              = 0; 
        maxDistance         = 1000.0f;
        ammoClass           = 17;

        scorchMarkSize      = 0;

        affectedByGravity   = true;
        
        skinName            = "hs_wpn_underwear_01";
        // Names an animation to play on the skin; among these projectiles only this one sets
        // skinAnimName.
        skinAnimName        = "THROW";
    }

    public String getDescription()
    {
        return "AMMO_UNDERWEAR";
    }
}
