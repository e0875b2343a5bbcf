/*
 * AI driver for a racing NPC. followPath runs each tick: it refreshes the position, reacts to
 * nearby ring and trap obstacles, then, at most once per PATH_ADJUSTMENT_DELAY of game time,
 * steers toward the start of the next navigation cell. Steering strength comes from the cross
 * product of the current segment's forward vector and the direction to the target, clamped to 1.
 * It is applied either as a proportional turn or as a small fixed rotation. Obstacles live in one
 * static list shared by all racers, built on first use and cleared when any racer is destroyed.
 */
package media.prod.kvs.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.NPCMind;
import muse.entity.PropertyInfo;
import muse.locale.MovementSegment;
import muse.locale.NavCell;
import muse.math.Vector3;
import muse.renderer.InputManager;
import muse.util.DebugLog;
import muse.util.TimeKeeper;

public class RacingNPCMind extends NPCMind {

    /**
     * Scratch arrays reused every tick. position2 holds the lowest position at the start of
     * followPath, but it is overwritten with target angles late in that method, so any code
     * needing the position must run before that point.
     */
    private float[] position2 = new float[3];
    private float[] rotation2 = new float[3];
    private float[] drivingVector = new float[3];    
    private float[] targetDirection = new float[3];
    private float[] slopeVector = new float[3];
    private float[] sectorDirection = new float[3];
    
    private Vector3 targetVector = new Vector3();
    private Vector3 drivingDirection = new Vector3();
    private Vector3 upAxis = new Vector3();
    
    private final float steeringGain = 1.0f;
    private final float throttleGain = 1.0f;
    
    private long lastPathAdjustmentTime;
    /**
     * Minimum game time between steering updates; it also gates checkSector.
     */
    private final long PATH_ADJUSTMENT_DELAY = 100;
    
    private final float angleThreshold = 5.0f;
    
    private float[] obstaclePosition = new float[3];
    /**
     * Static, so one list serves every racer.
     */
    private static List obstacleEntities = new ArrayList();
    
    /**
     * Compared against squared horizontal distance, so an obstacle counts as near within 300 units
     * in x and z; for example, dx 200 and dz 200 give 80000, which is under 90000.
     */
    private final float proximityRadiusSquared = 300 * 300;
    private Entity currentObstacle = null;
    /**
     * Created in initPropertyInfo, which therefore must run before followPath calls
     * handleObstacles.
     */
    private Random random4;
    
    public void initPropertyInfo() {
    	super.initPropertyInfo();
    	try {
    		addPropertyInfo(new PropertyInfo("kartTexture", 0, 30, "mk_act_cart_01.jpg"), 1, 1, 0);
    		getPropertyInfo("isDriving").setDefault(new Boolean(true));
    		getPropertyInfo("skin").setDefault("ks_char_skeletoncart_01");
    	} catch (InvalidPropertyValueException e) {
    		DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), e);
    	}
    	
    	// Inherited tuning: sector checks get no delay of their own, because followPath already
    	// throttles them.
    	SECTOR_CHECK_DELAY = 0;
    	useEyeLevelForCollisionTests = true;
    	collisionFlags = 4;
    	random4 = new Random();
    }

    
    protected void followPath(long time) {
    	// Must come first, because handleObstacles and the target vector both read position2.
    	getLowestPosition(position2);
    	
    	handleObstacles(time);
    	
        if (!isSlerpRotating()) {
            slerpingReason = -1;
        }
        
        if ((TimeKeeper.getGameTime() - lastPathAdjustmentTime) > PATH_ADJUSTMENT_DELAY) {
        	checkSector(time);
        }
        
        // lastPathAdjustmentTime is stamped here, so the checkSector call above and this block
        // share one delay window.
        if ((currentSector != null) && (!inStoppedState()) && (TimeKeeper.getGameTime() - lastPathAdjustmentTime) > PATH_ADJUSTMENT_DELAY) {
        	lastPathAdjustmentTime = TimeKeeper.getGameTime();
        	// steer to that point here
        	
        	float appliedSteer = 0.0f;
        	
        	// first get sector direction
        	NavCell lookaheadCell = currentSector.getChild(0);
        	// The first child cell is the lookahead. The target is the start of its leading span,
        	// with heights set to 0 so that steering is worked out in the horizontal plane.
        	if (lookaheadCell != null) {
        		MovementSegment lookaheadSegment = lookaheadCell.getLeadingSpan();
        		if (lookaheadSegment != null) {
        			lookaheadSegment.getStartPos(sectorDirection);
        			
        			// then go to target vector (from position to sector start, normalized)
        			targetVector.setBetween(position2[0],0,position2[2], 
        					sectorDirection[0],0,sectorDirection[2]);
        			targetVector.normalize();
        			targetVector.toFloats(targetDirection);
        			
        			
        			MovementSegment currentSegment = currentSector.getLeadingSpan();
        			if (currentSegment != null) {
            			currentSegment.getForward(drivingVector);
            			
            			drivingDirection.set(drivingVector);
            			
            			// get slope, then determine if the direction is correct
            			currentSector.cross3(slopeVector, drivingVector, targetDirection);
            			
            			// The cross product's length grows with the angle between the driving
            			// vector and the target direction; perpendicular unit vectors give 1,
            			// which is full steer. The value is clamped so it never exceeds 1.
            			appliedSteer = currentSector.length3(slopeVector) * steeringGain;
            			
            			if (appliedSteer > 1.0f) {
            				appliedSteer = 1.0f;
            			}
            			
            			// Only the sign of the cross product's y component picks the side:
            			// positive keeps the steer positive and negative makes it negative.
            			if (slopeVector[1] > 0) {
            				// veering to left, keep the steering as is
            			}
            			else if (slopeVector[1] < 0) {
            				// veering to right, steer left
            				appliedSteer *= -1;
            			}
            			
            			if (goingWrongWay) {
            				getRotation(rotation2);
            				
            				// reverse direction by 180
            				rotation2[1] += 180;
            				// Wraps yaw values above 360; for example, 270 becomes 450 and then
            				// 90. Steering is zeroed right after the flip.
            				if (rotation2[1] > 360) {
            					rotation2[1] -= 360;
            				}
            				
            				theLocale.applyFixedRotation(this, rotation2);
            				applySteering(0.0f);
            			}
        			}
        		}
        	}
        	
        	// A racer that is neither moving nor slerping only gets a forward nudge; steering is
        	// adjusted only when appliedSteer is non-zero.
        	if (!tryingToMove() && !isSlerpRotating()) {
        		nudgeIfStalled();
        	} else if (appliedSteer != 0) {
        		// adjust turn
        		getRotation(rotation2);
        		
        		// need to adjust steering differently
        		// depending on vehicle orientation
        		
        		upAxis.set(0.0f, 0.0f, 1.0f);
        		// upAxis becomes the unit z axis turned by the vehicle's yaw. If the lane
        		// direction lies more than 90 degrees from it, the sign of slopeVector's y is
        		// flipped before it chooses the direction of the small correction below.
        		upAxis.rotateY(rotation2[1]);
        		
        		float angleDeg = drivingDirection.angleWith(upAxis);
        		
        		if (angleDeg > 90 && slerpingReason < 2 && !isSlerpRotating()) {
        			slopeVector[1] *= -1;
        		}
        		
        		// Overwrites position2 with the target vector's angles, so from here on
        		// position2[1] is the target yaw.
        		targetVector.toAngles(position2);
        		
        		// More than 5 degrees off the target yaw gives a proportional turn through
        		// applySteering. Within 5 degrees, the yaw difference is applied as a fixed
        		// rotation, its order chosen by slopeVector's y, and steering is set to zero.
        		if (Math.abs(rotation2[1] - position2[1]) > angleThreshold) {
        			nudgeIfStalled();
        			if (slerpingReason < 2 && !isSlerpRotating()) {
        				rotation2[0] = rotation2[2] = 0.0f;
        				rotation2[1] = appliedSteer;
        				applySteering(appliedSteer);
        			}
        		} else {
        			nudgeIfStalled();
        			if (slerpingReason < 2 && !isSlerpRotating()) {
        				rotation2[0] = rotation2[2] = 0.0f;
        				if (slopeVector[1] > 0) {
        					rotation2[1] = position2[1] - rotation2[1];
        				} else {
        					rotation2[1] = rotation2[1] - position2[1];
        				}
        				theLocale.applyFixedRotation(this, rotation2);
        				applySteering(0.0f);
        			}
        		}
        	}
        }
    }
    
    private void handleObstacles(long time) {
    	// collect the ring and trap entities once
    	if (obstacleEntities.size() == 0) {
        	Vector v = new Vector(200);
        	localeCore.getEntitys(v);
        	for (int i = 0; i < v.size(); i++) {
        		Entity entity = (Entity)v.get(i);
        		if (entity.getBaseEntityName().equals("mk_ring") || entity.getBaseEntityName().equals("mk_trap")) {
        			obstacleEntities.add(entity);
        		}
        	}
    	}

    	Entity nearEntity = null;    	
    	float dx,dz;
    	for (int i = 0; i < obstacleEntities.size(); i++) {
    		Entity possibleObstacleEntity = ((Entity)obstacleEntities.get(i));
    		possibleObstacleEntity.getLowestPosition(obstaclePosition);
    		// Hidden obstacles are skipped, so they never count as near.
    		if (!possibleObstacleEntity.isHidden()) {
	    		dx = position2[0] - obstaclePosition[0];
	    		dz = position2[2] - obstaclePosition[2];

	    		if (dx * dx + dz * dz < proximityRadiusSquared) {
	    			// the last matching obstacle in the list wins
	    			nearEntity = possibleObstacleEntity;
	    		}
    		}
    	}
    	
    	if (nearEntity != null) {
    		// Reacts once per obstacle; while the same one stays the chosen near entity, nothing
    		// new happens.
    		if (nearEntity != currentObstacle) {
    			currentObstacle = nearEntity;
    			
    			// Traced through the branches below, a ring always lands in one of the first two
    			// and gets no reaction. Any other obstacle reacts only when choice is at most 0.5:
    			// it jumps if its name contains trap_oilslick and crouches otherwise.
    			float choice = random4.nextFloat();
    			
    			// rings
    			if (choice < 0.67f && currentObstacle.getBaseEntityName().equals("mk_ring")) {
    				// go through the ring without reacting
    			} else if (choice > 0.5f) {
    				// no reaction to this obstacle
    			} else {
    				// traps and other things
    				if (currentObstacle.getEntityName().indexOf("trap_oilslick") > -1) {
    					doJump();
    				} 
    				else {
    					setAnimationState("CROUCH", time);
    				}
    			}
    		}
    	} else {
    		// Leaving every obstacle's radius clears the current one, so the same obstacle can
    		// roll a new reaction later; a crouching racer goes back to RUN.
    		currentObstacle = null;
    		if (this.isCrouched()) {
    			setAnimationState("RUN", time);
    		}
    	}
    }
    
    private void nudgeIfStalled() {
    	// make sure not stalled if motion adjustment was attempted
    	if (getSpeed() * 100.0f == 0.0f) {
    		// Speed times 100 equals 0 only when the speed is zero, so a moving racer is never
    		// pushed.
    		localeCore.applyForce(this, InputManager.FORWARD_FORCE, (byte) 2, TimeKeeper.getGameTime());
    	}
    }
    
    private void applySteering(float appliedSteering) {
   		// applyTurn always receives a non-negative amount, and the sign is carried by the code 100
   		// or 101; for example, -0.4 becomes applyTurn(0.4, 101), and zero sends 0 with 100.
   		if (appliedSteering > 0) {
   			localeCore.applyTurn(this, appliedSteering, 100);
		} else if (appliedSteering < 0) {
			localeCore.applyTurn(this, appliedSteering * -1.0f, 101);
		} else {  // appliedSteering == 0.0f
			localeCore.applyTurn(this, 0.0f, 100);
       } 
    }
    
    public void destroyed() {
    	// Clearing the static list makes the next racer that runs handleObstacles rebuild it from
    	// the current entities.
    	obstacleEntities.clear();
    	currentObstacle = null;
    	super.destroyed();
    }
}
