/*
 * Configures the chemical launcher projectile in its constructor, with an impact range of 4 and a
 * rocket impact sound, and returns a fixed description key.
 */
package media.prod.kvs.combat.projectile;

/**
 * Represents a 'chemical launcher' projectile.
 */
public class ProjectileChemLauncher extends KVSProjectile
{
    /**
     * Constructor.
     */
    public ProjectileChemLauncher()
    {
        super();
        
        speed               = 30.0f;
        currentSpeed        = speed;
        type                = 21;
        damageType          = 21;
        damage              = 0;
        maxDistance         = 20000.0f;
        ammoClass           = 21;

        scorchMarkSize      = 20;
        minimumRenderingDistance = 200;

        skinName            = "wb_wpn_rocketbullet_01";

        // Twice the grenade's impact range of 2; this constructor, unlike the grenade's, does not
        // set affectedByGravity.
        impactRange         = 4;
        
        addImpactSound("wasteball/rocket_launcher_impact.wav");
    }

    public String getDescription()
    {
        return "AMMO_CHEMLAUNCHER";
    }
}
