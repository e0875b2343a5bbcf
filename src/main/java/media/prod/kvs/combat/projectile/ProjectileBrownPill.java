/*
 * Sets up the brown pill projectile, which has the blue pill's speed and range but its own type,
 * ammo class, skin and description key.
 */
package media.prod.kvs.combat.projectile;

/**
 * Represents a brown pill projectile.
 */
public class ProjectileBrownPill extends KVSProjectile
{
    /**
     * Constructor.
     */
    public ProjectileBrownPill()
    {
        super();
        
        speed               = 30.0f;
        // Copies speed, so it must stay after that assignment.
        currentSpeed        = speed;
        type                = 16;
        damageType          = 16;
        damage              = 0; 
        maxDistance         = 15000.0f;
        ammoClass           = 16;

        scorchMarkSize      = 0;

        skinName = "hs_wpn_brownpill_01";
    }

    public String getDescription()
    {
      return "AMMO_BROWN_PILL";
    }
}
