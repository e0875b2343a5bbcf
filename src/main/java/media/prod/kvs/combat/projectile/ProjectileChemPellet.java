/*
 * Sets up a chemical pellet with a small scorch mark, a blob skin and a paintball hit sound;
 * getDescription returns a fixed key.
 */
package media.prod.kvs.combat.projectile;

/**
 * Represents a chemical pellet projectile.
 */
public class ProjectileChemPellet extends KVSProjectile
{
    /**
     * Constructor.
     */
    public ProjectileChemPellet()
    {
        super();
        
        // Half the chemical rifle's speed of 100; both use the same skin and sound.
        speed               = 50.0f;
        currentSpeed        = speed;
        type                = 19;
        damageType          = 19;
        damage              = 0;
        maxDistance         = 20000.0f;
        ammoClass           = 19;
        
        scorchMarkSize      = 5;
        minimumRenderingDistance = 200;

        skinName            = "wb_wpn_blob_01";

        addImpactSound("wasteball/paintball_hit.wav");
    }

    public String getDescription()
    {
        return "AMMO_CHEMPELLET";
    }
}
