/*
 * Sets a bat projectile's movement, range and ammo values in its constructor; unlike most
 * projectiles here it sets no skin, impact sound or description.
 */
package media.prod.kvs.combat.projectile;

/**
 * Represents a bat projectile.
 */
public class ProjectileBat extends KVSProjectile
{
    /**
     * Constructor.
     */
    public ProjectileBat()
    {
        super();
        
        damageType          = 18;
        speed               = 2.0f;
        // Must follow the speed assignment so currentSpeed starts equal to it.
        currentSpeed        = speed;
        type                = 7;
        damage              = 0;
        maxDistance         = 100.0f;
        ammoClass           = 4;

        scorchMarkSize      = 0;
    }
}
