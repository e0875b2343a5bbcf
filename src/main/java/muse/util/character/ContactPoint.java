/*
 * Places one contact point of a skin in the world on each update. The local position and rotation
 * come from a ContactPointCore frame, either taken directly or interpolated between the previous
 * and current animation frames. That local pose is composed with the group's position and rotation
 * into a world transform, and the prior world position is kept. When collision detection is on, a
 * ray is cast between the old and new positions. The resulting pose is pushed onto an attached
 * entity through the static systemInterface. World and collision buffers are created lazily, only
 * once location computing or collision detection is enabled, and the timed compute runs local,
 * world, collision and attachment steps in that order.
 */
package muse.util.character;

import muse.entity.Entity;
import muse.entity.SystemInterface;
import muse.entity.VisibleObject;
import muse.locale.Collision;
import muse.locale.CollisionDetector;
import muse.math.Matrix42;
import muse.math.Quaternion;
import muse.math.Vector3;
import muse.util.DebugLog;

public class ContactPoint {

  private Skin skin;
  public ContactPointCore core;

  public VisibleObject attachedObject;
  public ContactPoint attachedObjectContact;
  public Entity holder;

  public float[] localPos = new float[3];
  public float[] localRot = new float[3];
  /**
   * Stays null until ensureBuffers runs, so the getters and toString must handle a point that has
   * never been placed.
   */
  public float[] worldRot; 
  /**
   * Holds worldPos as it was before the latest applyWorldTransform, which makes it the start of
   * the motion ray in checkCollision.
   */
  public float[] previousWorldPos;
  public float[] worldPos;
  
  /**
   * Scratch endpoints for the collision ray; they exist only once collision detection has been
   * enabled.
   */
  private float[] attachedPos, attachedPrevPos;
  private Collision collisionResult;
  private Vector3 collisionData;
  private boolean collisionEnabled = false;
  /**
   * When set, the timed compute skips collision checks while the animation stays on trackedFrame,
   * the frame recorded at enable time. The first check that runs clears the flag, and from then on
   * every compute checks. With no engine, exactly one compute is skipped.
   */
  private boolean animationTracked = false;
  private int trackedFrame = -1;
  private boolean locationComputing = false;
  private boolean collided = false;
  
  private Quaternion motionTracker = new Quaternion();
  
  /**
   * Must be assigned before any attached entity is updated, because updateAttachedEntity calls it
   * without a null check.
   */
  public static SystemInterface systemInterface;
  
  /**
   * One matrix is shared by every instance and reset at the start of each use, so its contents are
   * only meaningful inside a single call.
   */
  private static Matrix42 transformHelper = new Matrix42();
  
  /**
   * Skin, core and the attached references are shared rather than copied. Both worldPos and
   * previousWorldPos are filled from the source's worldPos, so the copy starts with zero motion.
   * Holder, collided and trackedFrame are not copied, so trackedFrame stays -1.
   */
  public ContactPoint(ContactPoint contact) {
    skin = contact.skin;
    core = contact.core;
    attachedObject = contact.attachedObject;
    attachedObjectContact = contact.attachedObjectContact;
    
    localPos[0] = contact.localPos[0];
    localPos[1] = contact.localPos[1];
    localPos[2] = contact.localPos[2];
    
    localRot[0] = contact.localRot[0];
    localRot[1] = contact.localRot[1];
    localRot[2] = contact.localRot[2];
    
    if (contact.worldRot != null) {
      worldRot = new float[3];
      worldRot[0] = contact.worldRot[0];
      worldRot[1] = contact.worldRot[1];
      worldRot[2] = contact.worldRot[2];
    }
    
    if (contact.worldPos != null) {
      worldPos = new float[3];
      worldPos[0] = contact.worldPos[0];
      worldPos[1] = contact.worldPos[1];
      worldPos[2] = contact.worldPos[2];
      
      previousWorldPos = new float[3];
      previousWorldPos[0]  = contact.worldPos[0];
      previousWorldPos[1]  = contact.worldPos[1];
      previousWorldPos[2]  = contact.worldPos[2];
    }
    
    // Only the presence of collision state is copied; the buffers are fresh and empty.
    if (contact.collisionResult != null) {
      collisionResult = new Collision();
      attachedPos = new float[3];
      attachedPrevPos = new float[3];
      collisionData = new Vector3();
    }
  
    collisionEnabled = contact.collisionEnabled;
    animationTracked = contact.animationTracked;
    locationComputing = contact.locationComputing;
  }
  
  /**
   * The starting local pose comes from the core's first valid frame. If no frame is valid,
   * getFirstFrame gives 0 and localPos and localRot stay zero when that frame is invalid.
   */
  public ContactPoint (Skin skin, ContactPointCore coreContact) {
    this.skin = skin;
    core = coreContact;
    
    int refFrame = coreContact.getFirstFrame();
    
    core.getCenter (refFrame, localPos);
    core.getRotation (refFrame, localRot);
  }

  public ContactPointCore getCore() {
    return core;
  }

  private void applyWorldTransform (Matrix42 trans) {
    
    ensureBuffers();
    
    trans.getEulerAngles (worldRot);
    
    // The copy has to happen before getTranslation overwrites worldPos; otherwise the collision
    // ray would have zero length.
    previousWorldPos[0] = worldPos[0];
    previousWorldPos[1] = worldPos[1];
    previousWorldPos[2] = worldPos[2];
    
    trans.getTranslation (worldPos);
  }
  
  /**
   * Leaves pos untouched if no world buffers exist yet.
   */
  public void getWorldPos (float[] pos) {
    if (worldPos != null) {
      pos[0] = worldPos[0];
      pos[1] = worldPos[1];
      pos[2] = worldPos[2];
    }
  }
  
  public void getLocalPos (float[] pos) {
    pos[0] = localPos[0];
    pos[1] = localPos[1];
    pos[2] = localPos[2];
  }
  
  public void getWorldRot (float[] groupRot) {
    if (worldRot != null) {
      groupRot[0] = worldRot[0];
      groupRot[1] = worldRot[1];
      groupRot[2] = worldRot[2];
    }
  }
  
  /**
   * The three world arrays are always allocated together. Nothing here frees them when a feature
   * is later disabled.
   */
  private void ensureBuffers() {
   if ((locationComputing || collisionEnabled) && worldPos == null) {
     worldPos = new float[3];
     previousWorldPos = new float[3];
     worldRot = new float[3];
   }
   
   if (collisionEnabled && collisionResult == null) {
     attachedPos = new float[3];
     attachedPrevPos = new float[3];
     collisionResult = new Collision();
     collisionData = new Vector3();
   }
  }
  
  public boolean isNamed (String name) {
    if (core.getName().equals (name))
      return true;
    
    return false;
  }

  public String getName() {
    return core.getName();
  }

  /**
   * Disabling only clears the flag and keeps the buffers. If the skin has no animation engine,
   * trackedFrame keeps its old value.
   */
  public void enableCollisionDetection(boolean enabled) {
    collisionEnabled = enabled;
    
    if (collisionEnabled) {
      ensureBuffers();
      AnimationEngine eng;
 
      animationTracked = true;
      eng = skin.getAnimationEngine();
      if (eng != null) {
        trackedFrame = currentFrameOf(eng);
      }
    }
  }

  public boolean collided() {
    return collided;
  }

  public Collision getCollisionResult() {
    return collisionResult;
  }
  
  /**
   * The parent is notified only on a hit; clearing the flag is silent.
   */
  public void setCollided(boolean collided) {
    this.collided = collided;
    if (collided)
      skin.getParent().contactCollision(this);
  }

  public void enableLocationComputing(boolean enabled) {
    locationComputing = enabled;
    if (locationComputing) 
      ensureBuffers();
  }

  /**
   * Uses localPos and localRot as they stand and passes time 0 to the attachment update.
   */
  public void compute(float[] groupPos, float[] groupRot) {
    
    if (locationComputing || collisionEnabled) { 
      computeWorldLocation(groupPos, groupRot);    
      updateAttachedEntity(0, false);
    }
  }
  
  /**
   * Runs the local pose, then the world pose, then the collision check, then the attachment
   * update. The collision ray therefore spans the previous and new world positions from this same
   * call.
   */
  public void compute(long time, boolean interpolate, float[] groupPos, float[] groupRot, CollisionDetector collisionDetector) {
    AnimationEngine eng;
    
    if (collisionEnabled || locationComputing) {
      if (skin.getAnimationEngine() != null)
        computeLocalLocation(time, skin.getAnimationEngine(), interpolate);
      compute(groupPos, groupRot);
    }

    if (collisionEnabled && collisionDetector != null) {
      eng = skin.getAnimationEngine();

      if (eng == null) {
        if (!animationTracked)
          checkCollision(collisionDetector);
        animationTracked = false;
      } else {
        if (!animationTracked || trackedFrame != currentFrameOf(eng)) {
          checkCollision(collisionDetector);
          animationTracked = false;
        }
      }
    }
    
    if (collisionEnabled || locationComputing) 
      updateAttachedEntity(time, interpolate);
  }
  
  /**
   * Only visible-object type 1 (Entity) is moved. An uninitialized entity is logged and left where
   * it is.
   */
  private void updateAttachedEntity(long time, boolean interpolate) {
    if (attachedObject != null) {
      switch (attachedObject.getVisibleObjectType()) {
        
        case 1:
          Entity ent = (Entity)attachedObject;
          
          if (!ent.isInitialized()) {
            DebugLog.debugPrint ("ContactPoint: trying to compute contact point of a uninitialized item: " + ent.getEntityName());
            return;
          }

          systemInterface.setPosition ((Entity)attachedObject, worldPos);
          systemInterface.setRotation ((Entity)attachedObject, worldRot);
          
          if (((Entity)attachedObject).getSkin() != null) {
          }
          break;
      }
    }
  }

  /**
   * Falls back in two steps when the engine reports -1: first to the animated core's neutral
   * frame, and if that is still -1, to its fallback frame.
   */
  private int currentFrameOf (AnimationEngine eng)
  {
    int frame = eng.getCurrentFrame();
    
    if (frame == -1 && skin.isAnimated())
      frame = ((AnimatedSkinCore) skin.getCore()).getNeutralFrame();
    
    if (frame == -1)
      frame = ((AnimatedSkinCore)skin.getCore()).getFallbackFrame();
    
    return frame;
  }
  
  public void computeLocalLocation(long time, AnimationEngine eng, boolean interpolate) {
    
    // Without interpolation the engine's raw current frame is used, and a -1 leaves the previous
    // local pose in place.
    if (interpolate == false) {
      int animFrame = eng.getCurrentFrame();
      
      if (animFrame == -1)
        return;
      
      core.getCenter (animFrame, localPos);
      core.getRotation (animFrame, localRot);
      
    } else {
      float f;
      
      int animFrame = currentFrameOf (eng);
      int animFrameOld = eng.getPreviousFrame();
      
      if (animFrame == -1)
        return;
      
      if (animFrameOld == -1)
        animFrameOld = animFrame;
      
      if (animFrame != animFrameOld) {
        // The cast truncates the frame duration: 25 FPS gives 40 ms, and 3 FPS gives 333 ms. With
        // 40 ms and 10 ms elapsed since currentFrameTime, f is 0.25. Above 1000 FPS the duration
        // truncates to 0, and f is forced to 0 instead of dividing by zero.
        long timeToNextFrame = (long)(1000f / eng.getCurrentAnimFPS());
        
        if (timeToNextFrame == 0) {
          f = 0;
        } else {
          f = (float)(time - eng.currentFrameTime) / (float)timeToNextFrame;
        }
      } else {
        f = 0;
      }
      
      // Position is blended linearly, component by component, from the old frame's center toward
      // the new one.
      localPos[0] = core.getCenter()[animFrameOld][0] + (core.getCenter()[animFrame][0] - core.getCenter()[animFrameOld][0]) * f;
      localPos[1] = core.getCenter()[animFrameOld][1] + (core.getCenter()[animFrame][1] - core.getCenter()[animFrameOld][1]) * f;
      localPos[2] = core.getCenter()[animFrameOld][2] + (core.getCenter()[animFrame][2] - core.getCenter()[animFrameOld][2]) * f;  
      
      Quaternion oldQuat = core.getRotationQuat (animFrameOld);
      Quaternion newQuat = core.getRotationQuat (animFrame);
      
      // Rotation is blended on quaternions and converted back to Euler angles through the shared
      // matrix.
      motionTracker.slerp (oldQuat, newQuat, f);
      motionTracker.toMatrix(transformHelper);
      transformHelper.getEulerAngles (localRot);
    }
  }
 
  /**
   * Builds the same group-then-local composition as computeWorldLocation but without undoing an
   * attached contact's transform. Each rotation is applied about Y, then X, then Z.
   */
  public void computeWorldLocation2 (float[] groupPos, float[] groupRot) {
    transformHelper.reset();
    transformHelper.translate (groupPos[0], groupPos[1], groupPos[2]);
    transformHelper.rotate (groupRot[1], 0, 1, 0);
    transformHelper.rotate (groupRot[0], 1, 0, 0);
    transformHelper.rotate (groupRot[2], 0, 0, 1);
    
    transformHelper.translate (localPos[0], localPos[1], localPos[2]);
    transformHelper.rotate (localRot[1], 0, 1, 0);
    transformHelper.rotate (localRot[0], 1, 0, 0);
    transformHelper.rotate (localRot[2], 0, 0, 1);
    
    applyWorldTransform (transformHelper);
  }
  
  public void computeWorldLocation(float[] groupPos, float[] groupRot) {
    transformHelper.reset();
    transformHelper.translate (groupPos[0], groupPos[1], groupPos[2]);
    transformHelper.rotate (groupRot[1], 0, 1, 0);
    transformHelper.rotate (groupRot[0], 1, 0, 0);
    transformHelper.rotate (groupRot[2], 0, 0, 1);
    transformHelper.translate (localPos[0], localPos[1], localPos[2]);
    transformHelper.rotate (localRot[1], 0, 1, 0);
    transformHelper.rotate (localRot[0], 1, 0, 0);
    transformHelper.rotate (localRot[2], 0, 0, 1);

    // For an attached entity with a skin, the inverse of that entity's own contact is appended.
    // The steps run in reverse order (Z, X and Y negated, then the negated translation), so the
    // entity's contact point, rather than its origin, lands on this point.
    if (attachedObject != null
        && attachedObject.getVisibleObjectType() == 1
        && ((Entity)attachedObject).getSkin() != null) {
      
      ((Entity)attachedObject).getSkin();

      ContactPoint hisEntContact = attachedObjectContact;

      // undo the attached object's own contact transform
      if (hisEntContact != null) {
        transformHelper.rotate (-hisEntContact.localRot[2], 0, 0, 1);
        transformHelper.rotate (-hisEntContact.localRot[0], 1, 0, 0);
        transformHelper.rotate (-hisEntContact.localRot[1], 0, 1, 0);
        transformHelper.translate (-hisEntContact.localPos[0], -hisEntContact.localPos[1], -hisEntContact.localPos[2]);
      }
    }
    
    applyWorldTransform (transformHelper);
  }

  private void checkCollision(CollisionDetector collisionDetector) {
    // Without an attached object, the ray runs from the previous to the current world position and
    // is lengthened by the core's sphere radius. For example, a move from (0,0,0) to (3,0,0) with
    // radius 0.5 ends at (3.5,0,0). The ray is cast in the parent's cell with flag 1, passing the
    // parent to the detector.
    if (attachedObject == null) {
      
      collisionData.setBetween (previousWorldPos, worldPos);
      
      // add our radius
      collisionData.setLength (collisionData.length() + core.getSphereRadius());
      
      attachedPos[0] = previousWorldPos[0];
      attachedPos[1] = previousWorldPos[1];
      attachedPos[2] = previousWorldPos[2];
      
      collisionData.addTo (attachedPos);
      
      setCollided (collisionDetector.castRayInCellFlags (collisionResult, skin.getParent().getCellID(), previousWorldPos, attachedPos, skin.getParent(), 1));
    } else {
      // Attached objects that are not entities are never checked.
      if (attachedObject.getVisibleObjectType() != 1)
        return;
        
      // The ray starts at the object's current position and points toward this contact's world
      // position, lengthened past it by the object's sphere radius.
      attachedObject.getPosition (attachedPos);
      attachedObject.getPosition (attachedPrevPos);
      
      collisionData.setBetween (attachedPos, worldPos);
      
      // add object collision radius
      collisionData.setLength (collisionData.length() + attachedObject.getSphereRadius());
      collisionData.addTo (attachedPrevPos);

      setCollided (collisionDetector.castRayFromEntity (collisionResult, (Entity)attachedObject, attachedPos, attachedPrevPos, holder));
    }
  }
  
  /**
   * Location computing follows attachment: it is on while something is attached and off when null
   * is passed.
   */
  public void attachObject(Entity holding, VisibleObject objectToAttach, ContactPoint contactOfTheAttachedObject) {
    holder = holding;
    attachedObject = objectToAttach;
    attachedObjectContact = contactOfTheAttachedObject;
    
    if (attachedObject != null)
      enableLocationComputing (true);
    else
      enableLocationComputing (false);
  }
 
  /**
   * World values appear only once buffers exist.
   */
  public String toString() {
    if (worldPos != null)
      return core.getName() + " lpos=" + localPos[0] + "," + localPos[1] + "," + localPos[2] + " wpos=" + worldPos[0] + "," + worldPos[1] + "," + worldPos[2] + " lrot=" + localRot[0] + "," + localRot[1] + "," + localRot[2] + " wrot=" + worldRot[0] + "," + worldRot[1] + "," + worldRot[2];

    else
      return core.getName() + " lpos=" + localPos[0] + "," + localPos[1] + "," + localPos[2] + " lrot=" + localRot[0] + "," + localRot[1] + "," + localRot[2];
  }
}
