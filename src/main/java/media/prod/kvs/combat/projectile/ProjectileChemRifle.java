/*
 * Sets up the chemical rifle projectile, the fastest among these projectiles at speed 100, with a
 * blob skin, small scorch mark and paintball hit sound.
 */
package media.prod.kvs.combat.projectile;

/**
 * Represents a chemical rifle projectile.
 */
public class ProjectileChemRifle extends KVSProjectile
{
    /**
     * Constructor.
     */
    public ProjectileChemRifle()
    {
        super();
        
        // Only the speed, type, ammo class and description differ from the chemical pellet.
        speed               = 100.0f;
        currentSpeed        = speed;
        type                = 22;
        damageType          = 22;
        damage              = 0;
        maxDistance         = 20000.0f;
        ammoClass           = 22;

        scorchMarkSize      = 5;
        minimumRenderingDistance = 200;

        skinName            = "wb_wpn_blob_01";

        addImpactSound("wasteball/paintball_hit.wav");
    }

    public String getDescription()
    {
        return "AMMO_CHEMRIFLE";
    }
}
