/*
 * Drives a weapon's first-person reload swing and a periodic spin and bob of its world position,
 * and sets ammo from the initialAmmo property. initialize records the base view pose, places a
 * pivot above it and derives pivotDelta; update then rotates the view around that pivot while
 * animatingHide or animatingShow is set. The flag setters only raise flags, and update stamps the
 * start time on its next call. fireWeapon refuses to fire without a holder or during three taunt
 * animations.
 */
package media.prod.kvs.entity;

import muse.entity.Property;
import muse.entity.WeaponBody;
import muse.util.DebugLog;
import muse.util.TimeKeeper;

/**
 * Represents a floor-based model of a weapon.
 */
public class AutopickupWeaponBody extends WeaponBody
{
    /**
     * Swing length in TimeKeeper raw time units, also given to the inherited reload durations.
     */
    private static final int    ANIMATION_DURATION = 200;
    private static final int    SWING_ANGLE = 80;

    private boolean             animatingHide = false;
    private boolean             animatingShow = false;

    /**
     * -1 means not started; update replaces it with the current raw time on its first animated
     * call.
     */
    private long                animationStartTime = -1;
    private float               swingAngle = 0.0f;
    private float               cosAngle   = 0.0f;
    private float               sinAngle   = 0.0f;
    private float[]             pivotOffset = new float[3];
    private float[]             basePosition = new float[3];
    private float[]             baseRotation = new float[3];
    private float[]             swingPosition = new float[3];

    /**
     * Scratch buffer while reading the base pose in initialize, then the offset from pivot to
     * base, which update rotates.
     */
    private final float[]       pivotDelta = new float[3];

    /** To be used with rotations. */
    private float[]             rotation = new float[3];

    /** To be used with wobbling. */
    private long                lastWobbleTime = 0L;
    /**
     * Captured in initialize; update changes only the y component, so x and z keep their initial
     * values.
     */
    private float[]             position = new float[3];
    /**
     * Passed straight to Math.sin, so it acts as radians; each wobble step adds 0.1.
     */
    private float               wobbleAngle = 0.0f;
    private float               baseY = 0.0f;
    private boolean             wobbleEnabled = true;

    /**
     * Constructor.
     */
    public AutopickupWeaponBody() { super(); }
    
    /**
     * Initialize all AutopickupWeapon instances.
     */
    public void initialize()
    {
        super.initialize();

        // Keeps the inherited reload hide and show durations equal to the swing length.
        reloadHideAnimationDuration = ANIMATION_DURATION;
        reloadShowAnimationDuration = ANIMATION_DURATION;


        //****************************************************************************

        // Initialize weapon animation.
        
        getFirstPersonViewPosition(pivotDelta);
        // pivotDelta is only a temporary buffer here; the pose is copied out before it is reused.
        basePosition[0] = pivotDelta[0];
        basePosition[1] = pivotDelta[1];
        basePosition[2] = pivotDelta[2];

        getFirstPersonViewRotation(pivotDelta);
        baseRotation[0] = pivotDelta[0];
        baseRotation[1] = pivotDelta[1];
        baseRotation[2] = pivotDelta[2];

        int[] BBox = new int[3];
        getBoundingBox(BBox);

        // Pivot above the view position: half the bounding box height, or 48 if it has none.
        if (BBox[2] != 0) 
        {
            pivotOffset[0] = basePosition[0];
            pivotOffset[1] = basePosition[1];
            // Integer division halves the height: a bounding box height of 37 puts the pivot 18
            // units above the base.
            pivotOffset[2] = basePosition[2] + BBox[2] / 2;
        }
        else
        {
            pivotOffset[0] = basePosition[0];
            pivotOffset[1] = basePosition[1];
            pivotOffset[2] = basePosition[2] + 48;
        }

        // Only z differs, so pivotDelta becomes (0, 0, -18) in that example, or (0, 0, -48)
        // without a height.
        pivotDelta[0] = basePosition[0] - pivotOffset[0];
        pivotDelta[1] = basePosition[1] - pivotOffset[1];
        pivotDelta[2] = basePosition[2] - pivotOffset[2];


        //****************************************************************************
        if (usesClips)
        {
            // With clips, initialAmmo counts clips: 3 gives 3 clips plus one full clip of
            // roundsPerClip loaded.
            currentClips = getPropertyInt("initialAmmo");

            if (currentClips > 0)
            {
                // Start with a full clip loaded.
                currentAmmo = roundsPerClip; 
            }
            else
            {
                currentAmmo = 0;
            }
        }
        else
        {
            currentAmmo = getPropertyInt("initialAmmo");
        }

        // The callback reapplies this logic on later changes; it is not forced because the values
        // were just set.
        getProperty("initialAmmo").setCallback(this);

        //****************************************************************************
        // Initialize Weapon Rotation and "wobbling".

        rotation[0] = 0;
        rotation[1] = 0;
        rotation[2] = 0;

        getPosition(position);
        baseY = position[1];

        getProperty("wobble").setCallback(this);
        // Forcing the callback copies the current wobble value into wobbleEnabled now.
        getProperty("wobble").forceCallback();
    }

    /**
     * Update this instance.
     */
    public void update(long in_gameTime)
    {
        super.update(in_gameTime);

        //******************************************************************************

        //              AutopickupWeaponBody - Weapon Reload Animation
        // This is the section responsible for playing the little "swing a weapon down and up"
        // animation for reloading.

        if (animatingHide || animatingShow)
        {
            if (animationStartTime < 0)
            {
                // Stamped here rather than by the flag setters, so the swing starts on the first
                // update after a flag is raised.
                animationStartTime = TimeKeeper.getRawTime();
            }

            // Computed in long arithmetic and truncated: 100 units elapsed gives 80 * 100 / 200 =
            // 40 degrees.
            swingAngle = ((long)SWING_ANGLE * (TimeKeeper.getRawTime() - animationStartTime)) / ANIMATION_DURATION;
            
                   
            // The angle first exceeds 80 at 203 units elapsed (80 * 203 / 200 = 81).
            if (swingAngle > SWING_ANGLE)
            {
               // Done animating.
              if(animatingShow)
              {
                 // Make sure weapon returns to base position.
                 setFirstPersonViewPosition(basePosition[0], basePosition[1], basePosition[2]);
                 setFirstPersonViewRotation(baseRotation[0], baseRotation[1], baseRotation[2]);
              }

              // Clearing both flags ends the swing; after a hide, this class leaves the view at
              // its last swung pose.
              animationStartTime = -1;
              animatingHide = false;
              animatingShow = false;

              setDrawFlare(true);
            }
            else
            {       
               if(animatingShow)
               {
                  // Reversing makes the show phase run from 80 degrees back to 0, mirroring the
                  // hide.
                  swingAngle = SWING_ANGLE - swingAngle;    
               }
               
               // At 0 degrees cos is 1 and sin is 0, so swingPosition equals basePosition exactly.
               cosAngle = (float)Math.cos(Math.toRadians((-swingAngle)));
               sinAngle = (float)Math.sin(Math.toRadians((-swingAngle)));
               
               swingPosition[0] = pivotDelta[0] + pivotOffset[0];
      
               // Rotate the pivot delta in the Y-Z plane around the pivot point.
               swingPosition[1] = cosAngle * pivotDelta[1] - sinAngle * pivotDelta[2] + pivotOffset[1];

               // With pivotDelta (0, 0, -d) this gives y = pivot y - d sin(angle) and z = pivot z
               // - d cos(angle).
               swingPosition[2] = sinAngle * pivotDelta[1] + cosAngle * pivotDelta[2] + pivotOffset[2];
            
              setFirstPersonViewPosition(swingPosition[0], swingPosition[1], swingPosition[2]);
              
              setFirstPersonViewRotation(baseRotation[0] - swingAngle, baseRotation[1], baseRotation[2]);
            }
        }

        //******************************************************************************

        //                               Floor Animation
        // While wobbling is enabled, spin the weapon around the y axis and bob it up and down.

        if (wobbleEnabled && in_gameTime - lastWobbleTime > 200L)
        {
            // At most one step per 200 game time units; with lastWobbleTime starting at 0, the
            // first comes once game time exceeds 200.
            lastWobbleTime = in_gameTime;
            //rotate image in model
            rotation[1] += 2.0f;
            setRotation(rotation);

            //move entity
            wobbleAngle += 0.1f;
            if (wobbleAngle >= 360.0f)
            {
                wobbleAngle = 0.0f;
            }
            // Math.sin keeps the bob within 1 unit of baseY.
            position[1] = baseY + (float)Math.sin(wobbleAngle);
            setPosition(position);
        }
    }

    /**
     * Called when this weapon starts being elevated.
     */
    protected void reloadAnimationStart()
    {
        super.reloadAnimationStart();
        
        animatingHide = true;
    }

    /**
     * Called when this weapon stops being elevated.
     */
    protected void reloadAnimationEnd()
    {
        super.reloadAnimationEnd();
        
        // Unlike nowCurrentItem, this keeps animationStartTime, so a show raised mid-swing reuses
        // that start time.
        animatingShow = true;
    }

    /**
     * Fire this weapon.
     */
    protected void fireWeapon()
    {
        if (getHolder() != null)
        {
            String curAnim = getHolder().getCurrentAnimationName();

            if (!curAnim.equals("TBUTT") &&
                    !curAnim.equals("TBLOW") &&
                    !curAnim.equals("TFINGER"))
            {
                super.fireWeapon();
            }
            else
            {
                DebugLog.debugPrint("AutopickupWeaponBody - not firing because playing taunt animation.");
            }
        }
        else
        {
            DebugLog.debugPrint("AutopickupWeaponBody - not firing because holder is null.");
        }
    }

    /**
     * Notify this object of property changes.
     */
    protected void processPropertyChange(Property in_property, String in_value)
    {
        super.processPropertyChange(in_property, in_value);

        String mapPropName = in_property.getName();

        if (mapPropName.equals("wobble"))
        {
            wobbleEnabled = in_property.getBoolean(this);
        }
        else if (mapPropName.equals("initialAmmo"))
        {
            if (usesClips)
            {
                // Same rules as initialize: the value counts clips, and any clip loads one full
                // clip.
                currentClips = in_property.getInt(this);

                if (currentClips > 0)
                {
                    // Start with a full clip loaded.
                    currentAmmo = roundsPerClip; 
                }
                else
                {
                    currentAmmo = 0;
                }
            }
            else
            {
                currentAmmo = in_property.getInt(this);
            }
        }
    }

    /**
     * Called to notify this item that its holder's current item has changed.
     */
    public void nowCurrentItem(boolean in_nowCurrent)
    {
        super.nowCurrentItem(in_nowCurrent);
      
       // The flare stays off until update completes the swing started below.
       setDrawFlare(false);

       if (in_nowCurrent)
       {
          // Resetting the start time makes update restart the swing from 0 degrees.
          animationStartTime = -1;
          animatingShow = true;
       }
       else
       {
          animationStartTime = -1;
          animatingHide = true;
       }
  
    }
}
