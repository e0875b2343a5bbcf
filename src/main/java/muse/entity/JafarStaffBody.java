/*
 * Entity body for a staff that turns toward a named target entity and briefly shows a laser beam
 * when that target comes close. Property callbacks keep tracking speed, activation radius, sound
 * and texture cached in fields. update expires the beam, clears the firing latch once the target
 * stops moving, and, while the active property is set, the condition is zero and no mind is
 * attached, calls followTarget at most once per 66 ms. followTarget ray-checks from a raised point
 * to the target, fires the beam once inside the activation radius and blends the rotation toward
 * the target. The getters hand beam length, colour, width, texture and angles to whatever draws
 * the beam.
 */
package muse.entity;

import muse.locale.Collision;
import muse.math.Quaternion;
import muse.math.Vector3;

/**
 * Body for the Jafar Staff item, whose laser beam tracks its target entity
 */
public class JafarStaffBody extends EntityBody {
   /**
    * Status codes returned by followTarget: NO_TARGET on every path except the call that fires the
    * beam, which returns TRACKING_BLOCKED.
    */
   private static final int NO_TARGET = -1;
   private static final int TRACKING_BLOCKED = -2;
   public static final int Y_OFFSET = 48;
   /**
    * How long the beam stays visible after firing, measured from beamStartTime in update.
    */
   private static final long beamTimeoutMs = 500;
   private static final float defaultScale = 1.0f;
   private Vector3 aimVector = new Vector3();
   private Vector3 targetVector = new Vector3();
   private Quaternion fromRotation = new Quaternion();
   private Quaternion toRotation = new Quaternion();

   private float trackingSpeed;
   private float beamOrigin[] = new float[3];
   private float targetPosition[] = new float[3];
   private float activationRadius = 0;
   private float currentRotation[] = new float[3];
   private float beamRotation[] = new float[3];
   private float newRotation[] = new float[3];

   private boolean active = false;
   private long lastUpdateTime;
   private int soundId = -7;
   private Quaternion blendedRotation = new Quaternion();
   private float laserColor[] = new float[] { 1.0f, 0.0f, 0.0f };
   private int laserHalfWidth = 2;
   /**
    * Set by a texture property change so that update binds the texture on its next call.
    */
   private boolean textureDirty;
   private int laserBindNumber = -1;
   private int laserBeamLength;
   private Collision rayResult = new Collision();
   /**
    * beamActive controls display until the timeout, while beamFired latches so the beam fires only
    * once until the target stops moving.
    */
   private boolean beamActive;
   private long beamStartTime;
   private boolean beamFired = false;

   // --------------------------------------------------------
   // Methods
   // --------------------------------------------------------
   public void coreInitialize(Locale l) {
      super.coreInitialize(l);
      getProperty("trackingSpeed").setCallback(this);
      // forceCallback runs processPropertyChange now, so the cached fields hold the property
      // values before the first update.
      getProperty("trackingSpeed").forceCallback();
      getProperty("activationradius").setCallback(this);
      getProperty("activationradius").forceCallback();
   }

   public void initialize() {
      super.initialize();

      getProperty("soundname").setCallback(this);
      getProperty("soundname").forceCallback();
      getProperty("texture").setCallback(this);
      getProperty("texture").forceCallback();
   }

   public void update(long ms) {
      super.update(ms);
      if (textureDirty) {
         // An empty texture name leaves laserBindNumber unchanged, which is -1 until a texture is
         // bound.
         if (getPropertyString("texture").length() > 0) {
            laserBindNumber = theLocale.bindTexture(getPropertyString("texture"));
         }
         textureDirty = false;
      }
      // For example, a beam started at 1000 is hidden on the first update where ms is above 1500.
      if (beamActive && (ms - beamStartTime > beamTimeoutMs)) {
         beamActive = false;
      }
      if (getPropertyString("target").length() == 0) {
         // if nothing to track, then leave
         return;
      }
      Entity target = localeCore.getEntityByName(getPropertyString("target"));
      // Clearing the latch when the target halts lets its next approach fire the beam again.
      if (beamFired && target != null && target.getPhysicsParams().isMoving == false) {
         beamFired = false;
      }
      if ((getPropertyBool("active") == true) && (getCondition() == 0) && (hasMind() == false)) {
         // Throttle: with lastUpdateTime 1000, a call at 1050 returns early and a call at 1066
         // tracks.
         if ((ms - lastUpdateTime) < 66) {// 15fps
            return;
         }
         lastUpdateTime = ms;
         // try to update to track the target
         followTarget();
      }
   }

   protected void processPropertyChange(Property prop, String oldValue) {
      String name = prop.getName();
      // startsWith matches every property whose name begins with soundname; the old sound is
      // removed before the new one is added.
      if (name.startsWith("soundname")) {
         removeSound(soundId);
         soundId = addSound(prop.getString(this).trim());
      } else if (name.equals("active")) {
         active = prop.getBoolean(this);
      } else if (name.equals("trackingSpeed")) {
         trackingSpeed = prop.getFloat(this);
      } else if (name.equals("texture")) {
         textureDirty = true;
      } else if (name.equals("activationradius")) {
         activationRadius = prop.getFloat(this);
      }
      super.processPropertyChange(prop, oldValue);
   }

   final int followTarget() {
      int status = NO_TARGET;
      Entity target = localeCore.getEntityByName(getPropertyString("target"));
      if ((target != null) && (target.getPhysicsParams().isMoving == true) && (target.getCellID() == getCellID())) {
         getPosition(beamOrigin);
         // The ray and beam start Y_OFFSET units above the staff's own position.
         beamOrigin[1] = beamOrigin[1] + Y_OFFSET;
         target.getPosition(targetPosition);
         if (theLocale.checkEntityRay(rayResult, this, beamOrigin, targetPosition, this)) {
            // A ray that hits nothing named, or hits some other entity first, leaves the rotation
            // untouched.
            if (rayResult.hasEntityName() == false) {
               return status;
            }
            // only track when the ray hits the target itself
            if (localeCore.getEntity(rayResult.getEid()).getEntityName().equals(getPropertyString("target")) == false) {
               return status;
            }
            targetVector.setBetween(beamOrigin, targetPosition);
            laserBeamLength = (int) targetVector.length();
            // fire the beam once when the target comes within the activation radius
            if ((beamFired == true) || (beamActive == true)) {
            } else if (laserBeamLength < activationRadius) {
               beamActive = true;
               beamStartTime = currentTime;
               theLocale.playSound(soundId);
               beamFired = true;
               status = TRACKING_BLOCKED;
            }

            getRotation(currentRotation);
            // +Z rotated by the current angles gives the staff's present facing, compared below
            // with the direction to the target.
            aimVector.set(0, 0, 1);
            aimVector.rotateByAngles(currentRotation);
            fromRotation.setEulerAngles(currentRotation);

            // currentRotation is reused to hold the target angles; beamRotation keeps a copy for
            // the beam getter.
            targetVector.toAngles(currentRotation);
            targetVector.toAngles(beamRotation);
            toRotation.setEulerAngles(currentRotation);

            if (aimVector.angleWith(targetVector) > 1.0f) {
               // update my rotation to track target
               blendedRotation.slerp(fromRotation, toRotation, trackingSpeed);
               blendedRotation.transform(currentRotation);
               getRotation(newRotation);
               // Only element 1 of the blended angles is applied; the other two keep their current
               // values.
               newRotation[1] = currentRotation[1];
               setRotation(newRotation);
            }
         }
      }
      return status;
   }

   public int getLaserBeamLength() {
      return laserBeamLength;
   }

   public float[] getLaserBeamColor() {
      return laserColor;
   }

   public boolean displayBeam() {
      return beamActive;
   }

   public int getLaserBeamHalfWidth() {
      return laserHalfWidth;
   }

   /**
    * Texture bind number used for rendering the beam
    */
   public final int getLaserBeamBindNumber() {
      return laserBindNumber;
   }

   public final float[] getBeamRotation() {
      return beamRotation;
   }
}
