/*
 * Configures the blue pill projectile's speed, range, ammo class and skin in its constructor, and
 * returns a fixed description key for it.
 */
package media.prod.kvs.combat.projectile;

/**
 * Represents a blue pill projectile.
 */
public class ProjectileBluePill extends KVSProjectile
{
    /**
     * Constructor.
     */
    public ProjectileBluePill()
    {
        super();
        
        speed               = 30.0f;
        // Placed after speed is set so currentSpeed copies the final value.
        currentSpeed        = speed;
        type                = 15;
        damageType          = 15;
        damage              = 0;
        maxDistance         = 15000.0f;
        ammoClass           = 15;

        scorchMarkSize      = 0;

        skinName = "hs_wpn_bluepill_01";
    }

    public String getDescription()
    {
      return "AMMO_BLUE_PILL";
    }
}
