/*
 * Builds a gravity-affected chemical grenade with a scorch mark, an impact range, spin limits and
 * an impact sound; getDescription returns a fixed key.
 */
package media.prod.kvs.combat.projectile;

/**
 * Represents a chemical grenade projectile.
 */
public class ProjectileChemGrenade extends KVSProjectile
{
    /**
     * Constructor.
     */
    public ProjectileChemGrenade()
    {
        super();
        
        speed               = 20.0f;
        currentSpeed        = speed;
        type                = 20;
        damageType          = 20;
        damage              = 0;
        maxDistance         = 20000.0f;
        ammoClass           = 20;
        
        scorchMarkSize      = 20;
        minimumRenderingDistance = 200;
        
        affectedByGravity   = true;
        
        skinName            = "wb_wpn_grenade_01";

        impactRange         = 2;
        
        // The spin limits are fields from KVSProjectile; the same 1.001 to 4.0 range is used by
        // the vial and the zombie projectiles.
        expRotationMin      = 1.001f;
        expRotationMax      = 4.0f;

        addImpactSound("wasteball/grenade.wav");
    }

    public String getDescription()
    {
        return "AMMO_CHEMGRENADE";
    }
}
