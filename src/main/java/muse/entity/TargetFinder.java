package muse.entity;

import muse.locale.Collision;
import muse.math.Matrix42;
import muse.math.Vector3;
import muse.renderer.Shader;
import muse.texture.GlContext;
import muse.util.DebugLog;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;

/**
 *  Finds what the player is aiming at by casting a ray from the player's eye level
 *  and keeps the details of the last hit.
 */
public class TargetFinder implements EntityConstants {

    /**
     * Must be set through setPlayer before findTarget or getPlayerCellName, both of which
     * dereference it.
     */
    private Entity player;
    // distance within which a hit entity becomes the player's focused item.
    private static final float FOCUS_RANGE = 300f;
    /**
     * Also the fixed length of the ray cast by findTarget(); 20000 centimeters is 200 m.
     */
    private static final float MAX_RANGE = 20000f;
    /**
     * Only hits closer than this stay valid; setRange(50) makes it 5000.
     */
    private float maxRange = MAX_RANGE;
    // distance reported when there is no target in range.
    public static final float OUT_OF_RANGE = -1f;
    
    //! locale being targeted.
    private LocaleCore locale;                          
    //! the end of the ray based on the startx,y,z origin and the rayVector.
    private float [] rayEnd = new float[3];                         
    //! The ray vector we can use for clipping tests.  it will point in the direction of the center of the front of the player.  
    private Vector3 rangeVector = new Vector3();                    
    //! resuable origin for calls to the various clip detection methods. 
    private float [] rayOrigin = new float[3];                     
    //! reusable storage for receiving a players rotation.
    private float [] playerRotation = new float[3];                 
	
	private Collision rayHit = new Collision();                     // portable storage for ray collision handling to get info on intersections.
    private float [] scratchPoint = new float[3];                   
    //! a receiver for the offset point of a contact point offset.  relative to the rotation on the the body.
    private float [] contactOffset = new float[3];                  
    //! a transformed contact point
    private Vector3 contactTransform = new Vector3();                    
    //! receiver for the position of the entity piercing the ray vector
    private float [] entityPosition = new float[3];                 
    //! receiver for the rotation of the entity piercing the ray vector
    private float [] entityRotation = new float[3];                 
    //! interstection point for last findTarget call.
    private float [] hitPoint = new float[3];                       
    private float [] screenPosition = new float[3];                 // readout for screen position from model and project matricies
    //! interstection point for last findTarget call in integer form.
    private int [] hitPointInt = new int[3];                        
    //! normal at the interstection point for last findTarget call.
    private float [] hitNormal = new float[3];                      
    private Entity [] targetArray = new Entity[1];                     
    //! name of the hit entity
    private String targetName;                                       
    //! distance to the intersection point, or OUT_OF_RANGE.
    private float targetDistance;
    //! the target entity instance stored away from the last findTarget call.
    private Entity targetEntity;                 
    //! result of call to find intersection, receives pointer to the shader of the polygon if it hits something.
    private Shader targetShader = null;                                  
    //! the cell object id of the target.
    private int targetCellID;
    private boolean targetValid;              
    //! most recent contact point.
    private ContactPoint contactPoint;                            
    //! indicates that the last ray hit something.
    private boolean collided;
    /**
     * Ray endpoints truncated to whole units, held in float arrays.
     */
    private float [] rayOriginInt = new float[3];
    private float [] rayEndInt = new float[3];



    public TargetFinder(LocaleCore locale){
        this.locale = locale;
    }
    
    //! accessor that sets the player for us.
    public void setPlayer(Entity _player)
    {
        player = _player;
    }    
	public void setRange(float inRange)
    {
        DebugLog.debugPrint("tTargetFinder - range changed to " + inRange + " meters.");
        this.maxRange = inRange * 100.0f;  // 100 converts to centigmeters.
    } 
    
    public void restoreDefaultRange(){
        this.maxRange = MAX_RANGE;
    }
    //! casts a ray between two points, skipping the given entity, and records what it hits.
    final void findTarget (Entity skipEntity, float[] vecStart, float[] vecEnd) {
        // Casting to int truncates toward zero, so 12.9 becomes 12 and -3.7 becomes -3.
        rayOriginInt[0] = (int)vecStart[0];
        rayOriginInt[1] = (int)vecStart[1];
        rayOriginInt[2] = (int)vecStart[2];
        rayEndInt[0] = (int)vecEnd[0];
        rayEndInt[1] = (int)vecEnd[1];
        rayEndInt[2] = (int)vecEnd[2];
        //  the ray end points are truncated to whole units.
        if (locale.checkEntityRay(rayHit, skipEntity, rayOriginInt, rayEndInt, skipEntity, 6)){
            rayHit.getIntersection(hitPoint);                              
            rayHit.getNormal(hitNormal);    
            targetShader = rayHit.getShader();
            targetCellID = rayHit.getCell();
            targetName = rayHit.getEntityName();
            hitPointInt[0] = (int)hitPoint[0];
            hitPointInt[1] = (int)hitPoint[1];
            hitPointInt[2] = (int)hitPoint[2];
            targetValid = true;  
            collided = true;
            rangeVector.setBetween(rayOriginInt, hitPointInt);
            targetDistance = rangeVector.length();

            // Entity resolution prefers the entity id of the hit, then the collision's last
            // entity, and otherwise gives none.
            if (rayHit.hasEntityName()){
                targetEntity = locale.getEntity(rayHit.getEid());                          
            }
            else if (rayHit.getLastEntity() != null){
                targetEntity = rayHit.getLastEntity();                                     
            }
            else {
                targetEntity = null;
            }
        }
        else {  
            collided = false;
            System.out.println("NO COLLISION - invalidate");
            targetValid = false;                       
            targetEntity = null;
            targetName = null;
            targetDistance = -1f;                       
        }  
        // A miss sets the distance to -1, which is below FOCUS_RANGE, so the focused item is set
        // to the null target.
        if (targetDistance < FOCUS_RANGE){
            player.setFocusedItem(targetEntity);
        } else {
            player.setFocusedItem(null);
        }            
        // check to see if the range is out of bounds.
        if (targetDistance > maxRange){
            targetValid = false;
            System.out.println("RANGE TO LONG - invalidate");
            targetEntity = null;
            targetName = null;
            targetDistance = -1f;            
        } 
    }
    /**
     * Casts a ray from the player's eye level straight ahead along the player's rotation. The ray
     * always reaches MAX_RANGE; a shorter maxRange is applied afterwards by invalidating hits
     * beyond it.
     */
    public final void findTarget()
    {
        player.getRotation(playerRotation);   
        player.getPosition(rayOrigin);
        player.getPosition(rayEnd);                                 
        
        // start the ray at the player's eye level
        int eyePointOffset = player.getEyeLevel(true);
        // Both ends are raised, keeping the ray level with the eyes.
        rayOrigin[1] += eyePointOffset;
        rayEnd[1] += eyePointOffset;

        // Local +z is the forward direction; rotated by the player's angles and added to rayEnd,
        // it gives the ray's far end.
        rangeVector.set( 0f,0f,MAX_RANGE);
        rangeVector.rotateByAngles(playerRotation);            
        rangeVector.addTo(rayEnd);
        if (locale.checkEntityRay(rayHit, player, rayOrigin, rayEnd, player, 6)){
            rayHit.getIntersection(hitPoint);                              
            rayHit.getNormal(hitNormal);    
            targetShader = rayHit.getShader();
            targetCellID = rayHit.getCell();
            targetName = rayHit.getEntityName();
            hitPointInt[0] = (int)hitPoint[0];
            hitPointInt[1] = (int)hitPoint[1];
            hitPointInt[2] = (int)hitPoint[2];
            targetValid = true;  
            collided = true;
            // rangeVector is reused: from here it holds the vector from the ray origin to the
            // truncated hit point, which getRangeVector returns. After a miss it still holds the
            // rotated ray vector.
            rangeVector.setBetween(rayOrigin, hitPointInt); 
            // The distance is measured to the truncated hit point.
            targetDistance = rangeVector.length();
            
            if (rayHit.hasEntityName()){
                targetEntity = locale.getEntity(rayHit.getEid());                          
            }
            else if (rayHit.getLastEntity() != null){
                targetEntity = rayHit.getLastEntity();                                     
            }
            else {
                targetEntity = null;
            }
        }
        else {  
            collided = false;
            targetValid = false;                       
            targetEntity = null;
            targetName = null;
            targetDistance = -1f;                       
        }  
        if (targetDistance < FOCUS_RANGE){
            player.setFocusedItem(targetEntity);
        } else {
            player.setFocusedItem(null);
        }            
    	// check to see if the range is out of bounds.
    	if (targetDistance > maxRange){
    		targetValid = false;
    		targetEntity = null;
    		targetName = null;
    		targetDistance = -1f;            
    	} 
    }
    
    /**
     * These getters return the last hit's values; after a miss they keep those of the previous
     * hit.
     */
    public int [] getPositionInt(int [] value)
    {
        value[0] = hitPointInt[0];
        value[1] = hitPointInt[1];
        value[2] = hitPointInt[2];       
        return value;
    }  
    public float [] getPositionFloat(float [] value)
    {
        value[0] = hitPoint[0];
        value[1] = hitPoint[1];
        value[2] = hitPoint[2];       
        return value;
    }  
    public float [] getScreenPosition(float [] value)
    {
        // Screen position is only set by projectTarget; a miss reports 0,0,0 instead of an old
        // projection.
        if (collided) {
            value[0] = screenPosition[0];
            value[1] = screenPosition[1];
            value[2] = screenPosition[2];       
        } else {
            value[0] = 0f;
            value[1] = 0f;
            value[2] = 0f;       	
        }
        return value;
    } 
    public float [] getPositionNormals(float [] value)
    {
        value[0] = hitNormal[0];
        value[1] = hitNormal[1];
        value[2] = hitNormal[2];       
        return value;
    }  

    //! accessor to cellID
    public int getCellID(){return targetCellID;}

    //! accessor for rangeVector (to targeted position)
    public Vector3 getRangeVector(){return rangeVector;}

    //! Accessor - to target entity
    public Entity getTargetEntity(){return targetEntity;}

    //! Accessor - name of the target entity, or null when there is no target entity
    public String getTargetEntityName(){return targetEntity == null ? null : targetEntity.getEntityName();}

    //! Accessor - distance from the player to target position
    public float getTargetDistance() {return targetDistance;}

    //! Accessor - distance from the player to target position in meters
    public float getTargetDistanceInMeters()
    {
        // Centimeters to meters with one decimal: 1234 becomes round(123.4) = 123, then 12.3.
        if (targetDistance != -1f) return Math.round(targetDistance / 10) / 10f;
        else return -1f;
    }

    /** Accessor - for target validity
     *   True if position / entity target is set on a valid polygon (non zero range etc).
     */
    public boolean isTargetValid(){return targetValid;}

    /** Accessor - for collided flag
     *   True if the last ray hit something.
     */
    public boolean hasTargetCollided() {return collided;}

    //! Accessor - target shader
    public Shader getTargetShader(){return targetShader;}

    //! Accessor - target cell name
    public String getTargetCellName(){return locale.getCellName(targetCellID);}

    //! Accessor - players cell name
    public String getPlayerCellName(){return locale.getCellName(player.getCellID());}

    //! Accessor - returns true if the target exists and is in a combat zone enabled cell
    public boolean isTargetInCombatZone()
    {
	    // targetCellID indexes the locale's cell list and is only read when the target is valid.
	    if (isTargetValid()) return locale.getCellList()[targetCellID].isCombatEnabled();
	    else return false;
    }  

    //! get the name of the first contact point whose sphere contains the hit point, or null.
    public String getContactPointName(){
        String contactPointName = null;
        float xd, yd, zd;
        float distsq, radiussq;
        // Returns the first contact point, in index order, whose sphere around its world position
        // holds the hit point; a hit exactly on the sphere surface does not count.
        if (targetValid && (targetEntity != null) ){
            Skin skin = targetEntity.getSkin();
            if (skin != null){
                //go through contact points and test the hit point against the sphere
                // around each contact point.
            	for (int i = 0; i < skin.getContactPointCount(); i++) {
                    // Keeps the object for its core radius and name; the next call fills
                    // contactOffset with the point's offset from the entity.
                    contactPoint = skin.getContactPoint(i);
                    // find world position of contact point
                    skin.getContactPoint(i, contactOffset);
                    // get entity position and rotation
                    targetEntity.getPosition(entityPosition);
                    // Position and rotation are reread on each pass because addTo below overwrites
                    // entityPosition.
                    targetEntity.getRotation(entityRotation);
                    // set offset in position
                    contactTransform.set(contactOffset[0], contactOffset[1], contactOffset[2]);
                    // Rotated by the entity's angles and added to its position, the offset becomes
                    // the contact point's world position, left in entityPosition.
                    contactTransform.rotateByAngles(entityRotation);
                    contactTransform.addTo(entityPosition);

                    xd = hitPoint[0] - entityPosition[0];
                    yd = hitPoint[1] - entityPosition[1];
                    zd = hitPoint[2] - entityPosition[2];
            	    // Comparing squared distances avoids a square root; radius 5 gives 25, so a
            	    // hit 4 units away (16) matches.
            	    distsq = (xd * xd) + (yd * yd) + (zd * zd);
            	    radiussq = contactPoint.getCore().getSphereRadius();
            	    radiussq *= radiussq; // its a square thing
                    if (distsq < radiussq) {
                        return contactPoint.getCore().getName();
                    }
            	}
            }
        }
	    return contactPointName;
   }

    // projects the hit point to screen coordinates.
    public void projectTarget(GlContext glContext, float[] modelView, float[] proj, int [] viewport ) {
        // Call after findTarget with the current matrices; getScreenPosition returns what this
        // stores.
        projectToScreen(hitPoint, screenPosition, modelView, proj, glContext, viewport);
    }

 	// reusable matricies for projection.
	Matrix42 modelMat = new Matrix42();
	Matrix42 projMat = new Matrix42();
    // reusable workspace for vector projection.
    float [] projectPoint = new float[4];

	/**
	 * Maps a world point through model-view and projection, divides by w and maps to viewport
	 * pixels. A w of 0 leaves projectedPoint untouched.
	 */
	private void projectToScreen(float [] vect, float [] projectedPoint, float[] modelView, float[] proj, GlContext glContext, int [] viewport  )
	{
        modelMat.readFrom(modelView);
        projMat.readFrom(proj);
        projectPoint[0] = vect[0];
        projectPoint[1] = vect[1];
        projectPoint[2] = vect[2];
        projectPoint[3] = 1;

		modelMat.transformVectors4(projectPoint);
        projMat.transformVectors4(projectPoint);
		
		if (projectPoint[3] == 0) return;
    	
    	projectPoint[0] /= projectPoint[3];
    	projectPoint[1] /= projectPoint[3];
    	projectPoint[2] /= projectPoint[3];

    	// NDC -1..1 maps to the viewport span: with viewport x 0 and width 800, NDC x 0 gives 400.
    	// Depth is mapped from -1..1 to 0..1.
    	projectedPoint[0] = viewport[0] + (1 + projectPoint[0]) * viewport[2] / 2;
    	projectedPoint[1] = viewport[1] + (1 + projectPoint[1]) * viewport[3] / 2;
    	projectedPoint[2] = (1 + projectPoint[2]) / 2;
  	}
	
    /**
     * Inverse of projectToScreen: screen coordinates back to NDC, then through the inverse of
     * projection times model-view.
     */
    void unProject(float [] target, float[] screen, float[] modelView, float[] proj, int [] viewport  ) {
        projectPoint[0] = (screen[0] - viewport[0])/ viewport[2];
        projectPoint[1] = (screen[1] - viewport[1])/viewport[3];
        projectPoint[2] = screen[2];
        projectPoint[3] = 1;

        // Maps 0..1 to -1..1; 0.5 becomes 0.
        projectPoint[0] = projectPoint[0] * 2 - 1;
        projectPoint[1] = projectPoint[1] * 2 - 1;
        projectPoint[2] = projectPoint[2] * 2 - 1;

        // Both matrices are reloaded here because setProduct and invert overwrite projMat;
        // projectToScreen reloads them too. They and projectPoint are shared workspace, so calls
        // must not interleave.
        modelMat.readFrom(modelView);
        projMat.readFrom(proj);
        projMat.setProduct(projMat, modelMat);
        projMat.invert();
        projMat.transformVectors4(projectPoint);
	    projectPoint[0] /= projectPoint[3];
        projectPoint[1] /= projectPoint[3];
        projectPoint[2] /= projectPoint[3];

        target[0] = projectPoint[0];
        target[1] = projectPoint[1];
        target[2] = projectPoint[2];
    }

    /**
     * Drops every reference. After this, findTarget and the getters would dereference null, so the
     * finder must not be used again.
     */
    void unload(){
        locale = null;
        rayEnd = null;                         
        rangeVector = null;                    
        rayOrigin = null;                     
        playerRotation = null;                 
        rayHit = null;                     
        scratchPoint = null;                   
        contactOffset = null;                  
        contactTransform = null;                    
        entityPosition = null;                 
        entityRotation = null;                 
        hitPoint = null;                       
        screenPosition = null;                 
        hitPointInt = null;                        
        hitNormal = null;                      
        targetArray = null;                
        targetEntity = null;                    
        targetShader = null;                    
        contactPoint = null;
        rayOriginInt = null;
        rayEndInt = null;
    }

}
