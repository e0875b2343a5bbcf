/*
 * Client-side base for grenade-like items. It follows the explode, numberDebris and baseDebrisSkin
 * properties, loads two debris skins on the next update after the skin path changes, and calls
 * bigBadaBoom, empty here, when the item explodes or is damaged. requestTrigger refuses
 * shader-bound placement unless the player targets a surface whose parameter matches the item's
 * shader property. addPieceOfWood spawns one debris shell with random direction, spin and skin,
 * for subclasses to use during an explosion.
 */
package muse.entity;

import java.util.Random;

import muse.client.combat.ProjectileManager;
import muse.client.combat.projectile.Projectile;
import muse.math.Vector3;
import muse.util.DebugLog;

public abstract class GrenadeBody extends EntityBody {
    protected ProjectileManager projectileManager;
   
    protected float[] pos = new float[3];
    protected float[] rot = new float[3];
    
    protected short ammoType = 12;
    private TargetFinder targetFinder;
    /**
     * The fixed seed gives every grenade body the same sequence of debris directions, spins and
     * skins.
     */
    private Random random = new Random(469);
    private Vector3 transform = new Vector3();
    private float[] lighting = new float[4];
    private int[] debrisSkinIds = new int[2];
    /**
     * Skin loading is deferred from the property callback to update, which loads the skins and
     * clears this flag.
     */
    private boolean debrisSkinsDirty;
    protected short numberDebris = 0;
    private Object [] messageArgs = new Object [1];

    public void initialize() {
        super.initialize();
        
        projectileManager = theLocale.getProjectileManager();
        
        getProperty("numberDebris").setCallback(this);
        getProperty("numberDebris").forceCallback();
        getProperty("baseDebrisSkin").setCallback(this);
        getProperty("baseDebrisSkin").forceCallback();
		// explode is bound but not forced, so only later changes to it trigger bigBadaBoom.
		getProperty("explode").setCallback(this);
		
		targetFinder = ((LocaleBody)theLocale).getTarget();
    }
     
    public void destroyed() {
        super.destroyed();
        
		targetFinder=null;
        projectileManager = null;
    }
     
    protected void processPropertyChange(Property changedProperty, String modifier ) {

        String propName = changedProperty.getName();
        
        if(propName.equals("explode")) {
            bigBadaBoom();
        }
        if(propName.equals("numberDebris")) {
            numberDebris = (short)changedProperty.getInt(this);
        }
        if(propName.equals("baseDebrisSkin")){
            debrisSkinsDirty = true;
		}
        
        super.processPropertyChange(changedProperty, modifier);
    }
    public void update(long worldTime) {

        super.update(worldTime);
        if (debrisSkinsDirty){
            loadDebrisSkins();
            debrisSkinsDirty = false;
        }
    }
    
    public void requestTrigger(int A, int B) {
    	
    	DebugLog.debugPrint("GrenadeBody - requestTrigger");
    	// Returns early before initialize has run and after destroyed has cleared the manager.
    	if (projectileManager == null){
    		return;
    	}
    	
    	if (!isInCombatCell()) return;
    	
    	if (getPropertyString("shader").length() > 0){
    		
    		// Placement needs a valid target whose surface parameter 3 equals the shader property.
    		// Otherwise the trigger is refused.
    		if (!(targetFinder.isTargetValid() && targetFinder.getTargetShader().getSurfaceParam((short) 3).equals(getPropertyString("shader")))){
				// The item must be placed on a particular shader and the player is not
				// looking at it, so only show a message.
				messageArgs[0] = getEntityName();
				// Shows the notice for 3000 ms, with the entity name as its argument.
				theLocale.getUI().showNotice(getString("CANNOT_PLACE_ITEM_HERE"), 3000L, messageArgs);
    			return;
    		}    		
    	}
    		
		super.requestTrigger(A,B);
 	}

    
    private void loadDebrisSkins(){
    	String path = getPropertyString("baseDebrisSkin");
    	// An empty path leaves both skin ids unchanged.
    	if (path.length() > 0){
	    	// Appends 0 and 1 to the base path, so the default "tnt_piece" loads "tnt_piece0" and
	    	// "tnt_piece1".
	    	debrisSkinIds[0] = ((LocaleCore)theLocale).loadSkinDisplayList(path+"0", true, this);
	    	debrisSkinIds[1] = ((LocaleCore)theLocale).loadSkinDisplayList(path+"1", true, this);
    	}
    }
    
   
    protected void damaged() {
        broken();
    }
    
    protected void broken() {
        bigBadaBoom();
        super.broken();
    }    

    /**
     * An empty hook that subclasses override with their explosion.
     */
    void bigBadaBoom(){}
    
    /**
     * Spawns a piece of wood debris at the position of the passed in projectile,
     * gives it a random direction, spin and debris skin, and adds it as a shell.
     */
    protected final void addPieceOfWood(Projectile source){
        // projectileManager must be set, so this works only between initialize and destroyed.
        Projectile debris = projectileManager.getAmmunitionFactory().getProjectile(EntityConstants.WOOD_PIECE_1);
        
        debris.originator = this;

        debris.pos[0] = source.pos[0];
        debris.pos[1] = source.pos[1];
        debris.pos[2] = source.pos[2];
        
    	// The start position is taken from the debris position just copied from source.
    	debris.setStartPos(debris.pos);
		
    	// the previous position starts at the same point
    	debris.prevPos[0] = debris.pos[0];
    	debris.prevPos[1] = debris.pos[1];
    	debris.prevPos[2] = debris.pos[2];
     		
		// nextFloat is in [0, 1), so tilt falls in [15, 85) degrees. For example, 0.5 gives 50.
		// Heading falls in [0, 360).
		float tilt = random.nextFloat();
		tilt *= 70f;
		tilt += 15f;
		float heading = random.nextFloat();
		
		
		heading *= 360;

		// The unit vector (0, 0, 1) is turned by the tilt and heading and then combined with the
		// debris delta as its launch direction.
		transform.set(0f, 0f, 1f);
		transform.rotateByAngles(tilt, heading, 0f);
		transform.addTo(debris.delta);
   
		// Spin components fall in [0, 20), [0, 180) and [0, 35).
		debris.rot[0] = random.nextFloat();
		debris.rot[0] *= 20f;
		    
		debris.rot[1] = random.nextFloat();
		debris.rot[1] *= 180f;
		    
		debris.rot[2] = random.nextFloat();
		debris.rot[2] *= 35f;
    	
		// Each of the two debris skins is picked with equal chance.
		if (random.nextFloat() < .5f) {
		    debris.special = debrisSkinIds[0];
		}	else {
		    debris.special = debrisSkinIds[1];
		}
		// Only the first three ambient light components are copied to the debris.
		getAmbientLight(lighting);
		debris.lighting[0] = lighting[0];
		debris.lighting[1] = lighting[1];
		debris.lighting[2] = lighting[2];
    	debris.setLaunchTime(theLocale.getWorldTime());
    	    	
    	projectileManager.addShell(debris);
    }
    
    public int getFirstPersonViewType() {
    	return EntityConstants.FPV_STANDARD;
    }
}
