/*
 * Moves and turns a cut-scene camera entity while its active property is true. Property callbacks
 * copy settings into fields, and changes to active switch the UI camera, widescreen and HUD. Each
 * update places the camera by the chosen scheme, can slerp it toward a looked-at entity, and, when
 * a shot duration is set, turns itself off after that time and can pass control to the camera
 * named by nextCamera. The scratch vectors and quaternions are fields shared by all these methods.
 */
package muse.entity;

import muse.math.Quaternion;
import muse.math.Vector3;
import muse.util.TimeKeeper;

public class CutSceneCameraBody extends EntityBody
{

    /**
     * Angle below which the camera counts as already facing its look-at target, so no rotation is
     * applied.
     */
    private final static float DOT_EPSILON = 0.0001f;

    private final static int SCHEME_FIXED = 0;
    private final static int SCHEME_DOLLY = 1;
    private final static int SCHEME_FOLLOW = 2;
    private final static int SCHEME_ORBIT = 3;

    private final static int ROTATION_FIXED = 0;
    private final static int ROTATION_LOOKAT = 1;

    private String lookAtEntityName = null;
    private float lookAtSpeed;
    private float shotDurationMillis;
    private int[] intBufferA, intBufferB;

    private int positionScheme = SCHEME_FIXED;
    private int rotationScheme = ROTATION_FIXED;
    private boolean active = false;

    private Entity lookAtEntity = null;
    private Vector3 workVector = new Vector3(), targetVector = new Vector3();
    private Quaternion currentRotation = new Quaternion(), targetRotation = new Quaternion();

    private float[] scratchVector = new float[3];
    private float[] tempPosition = new float[3];
    private float[] tempRotation = new float[3];

    private boolean forceLookAt = false;
    private boolean shotTimedOut = false;
    private long shotStartTime;

    private Quaternion interpolatedRotation = new Quaternion();

    public void initialize()
    {
        super.initialize();
        getProperty("lookAtEntity").setCallback(this);
        // Each forceCallback pushes the property's current value through processPropertyChange, so
        // the cached fields are filled before the first update.
        getProperty("lookAtEntity").forceCallback();

        getProperty("lookAtSpeed").setCallback(this);
        getProperty("lookAtSpeed").forceCallback();

        getProperty("positionScheme").setCallback(this);
        getProperty("positionScheme").forceCallback();
        getProperty("rotationScheme").setCallback(this);
        getProperty("rotationScheme").forceCallback();

        getProperty("shotDuration").setCallback(this);
        getProperty("shotDuration").forceCallback();

        // Forced after the scheme, speed and duration properties, so a camera that starts active
        // already has those fields set when onActiveChanged runs.
        getProperty("active").setCallback(this);
        getProperty("active").forceCallback();
        
        getProperty("fov").setCallback(this);
        getProperty("fov").forceCallback();
    }


    public void destroyed()
    {
        super.destroyed();
        lookAtEntity = null;
    }


    private void onActiveChanged(boolean active)
    {
        if (active)
        {
            // Restarts the shot clock on every activation, so dolly and orbit begin again from
            // their start.
            shotStartTime = TimeKeeper.getRawTime();
            forceLookAt = true;
            this.active = true;
            theLocale.getUI().setActiveCamera(this);
            theLocale.getUI().setWidescreen(getProperty("widescreen").getBoolean(this));
            theLocale.getUI().setHudVisible(false);
            // Runs one update at once; forceLookAt makes that pass snap fully onto the look-at
            // target instead of easing toward it.
            update(shotStartTime);
        }
        else
        {
            // Turning off a camera that is not active, as when the forced callback at startup
            // reports false, only sets widescreen off and shows the HUD again.
            if (!this.active) // already turned off?
            {
                theLocale.getUI().setWidescreen(false);
                theLocale.getUI().setHudVisible(true);
            }
            else if (shotTimedOut)
            {
                String nextCamera = getProperty("nextCamera").getString(this);
                Entity nextCameraEntity = ((LocaleCore)theLocale).getEntityByName(nextCamera);

                // Handing over needs a non-empty name that resolves to an entity; otherwise the UI
                // goes back to normal view.
                if (nextCamera.length() > 0 && nextCameraEntity != null)
                {
                    nextCameraEntity.setProperty("active", true);
                }
                else
                {
                    theLocale.getUI().setWidescreen(false);
                    theLocale.getUI().setHudVisible(true);
                }
            }
            else
            {
                theLocale.getUI().setWidescreen(false);
                theLocale.getUI().setHudVisible(true);
            }

            this.active = false;
        }

        shotTimedOut = false;
    }


    public void update(long timeElapsedMillis)
    {
        super.update(timeElapsedMillis);

        long now = TimeKeeper.getRawTime();

        if (active)
        {
            switch (positionScheme)
            {
            case SCHEME_DOLLY:
                moveDolly(now, shotStartTime);
                break;
            case SCHEME_FOLLOW:
                follow();
                break;
            case SCHEME_ORBIT:
                orbit(now, shotStartTime);
                break;
            default:
                break;
            }

            if (rotationScheme == ROTATION_LOOKAT)
            {
                // Uses a full slerp step right after activation, and otherwise lookAtSpeed
                // (declared in the range 0.05 to 1) as the fraction turned per update.
                lookat(forceLookAt ? 1.0f : lookAtSpeed);
            }

            // A duration of zero means the shot never times out.
            if (shotDurationMillis != 0.0f)
            {
                if (now - shotStartTime > shotDurationMillis)
                {
                    // Marked before active is set to false, so onActiveChanged, reached through
                    // the property callback, treats this turn-off as a timeout and hands over to
                    // nextCamera.
                    shotTimedOut = true;
                    setProperty("active", false);
                }
            }

            forceLookAt = false;
        }
    }


    protected void processPropertyChange(Property property, String oldValue)
    {
        String name = property.getName();

        if (name.equals("active"))
        {
            onActiveChanged(property.getBoolean(this));
        }
        else if (name.equals("shotDuration"))
        {
            // Seconds to milliseconds: a shotDuration of 2.5 gives 2500.
            shotDurationMillis = 1000 * property.getFloat(this);
        }
        else if (name.equals("lookAtEntity"))
        {
            lookAtEntityName = property.getString(this);
        }
        else if (name.equals("lookAtSpeed"))
        {
            lookAtSpeed = property.getFloat(this);
        }
        else if (name.equals("rotationScheme"))
        {
            if (property.getString(this).equals("lookat"))
            {
                rotationScheme = ROTATION_LOOKAT;
            }
            else
            {
                rotationScheme = ROTATION_FIXED;
            }
        }
        else if (name.equals("positionScheme"))
        {
            String schemeName = property.getString(this);
            if (schemeName.equals("dolly"))
            {
                positionScheme = SCHEME_DOLLY;
            }
            else if (schemeName.equals("follow"))
            {
                positionScheme = SCHEME_FOLLOW;
            }
            else if (schemeName.equals("orbit"))
            {
                positionScheme = SCHEME_ORBIT;
            }
            else
            {
                positionScheme = SCHEME_FIXED;
            }
        }

        super.processPropertyChange(property, oldValue);
    }


    final void lookat(float lerpAmount)
    {
        // The look-at entity is found by name on every call; if no entity matches, the rotation is
        // left unchanged.
        lookAtEntity = ((LocaleCore)theLocale).getEntityByName(lookAtEntityName);

        if (lookAtEntity != null)
        {
            this.getRotation(tempRotation);

            // The unit z axis turned by the camera's current angles gives its current facing, used
            // only in the epsilon check below.
            workVector.set(0, 0, 1);
            workVector.rotateByAngles(tempRotation);

            currentRotation.setEulerAngles(tempRotation);

            lookAtEntity.getPosition(tempPosition);
            getProperty("lookAtDelta").getFloatArray(this, scratchVector);

            // lookAtDelta shifts the aimed-at point away from the entity's position; for example
            // (0, 2, 0) aims 2 higher on the y axis.
            tempPosition[0] += scratchVector[0];
            tempPosition[1] += scratchVector[1];
            tempPosition[2] += scratchVector[2];

            this.getPosition(scratchVector);
            // Direction from the camera's position to the shifted target point; its angles become
            // the target rotation.
            targetVector.setBetween(scratchVector, tempPosition);

            targetVector.toAngles(tempRotation);
            targetRotation.setEulerAngles(tempRotation);

            if (workVector.angleWith(targetVector) > DOT_EPSILON)
            {
                // Spherical interpolation from the current rotation to the target: 1.0 lands
                // exactly on the target, and 0.5 covers half the remaining turn on each update, so
                // the camera eases in over several updates.
                interpolatedRotation.slerp(
                        currentRotation, targetRotation, lerpAmount);

                interpolatedRotation.transform(tempRotation);

                this.setRotation(tempRotation);
            }
        }
    }


    final void moveDolly(long now, long shotStart)
    {
        getProperty("dollyStartPos").getFloatArray(this, scratchVector);
        getProperty("dollyEndPos").getFloatArray(this, tempPosition);
        workVector.setBetween(scratchVector, tempPosition);

        // Fraction of the shot elapsed. With a 2000 ms shot, 500 ms in gives 0.25, so the camera
        // sits a quarter of the way from dollyStartPos to dollyEndPos; with no duration it stays
        // at the start.
        float alpha = shotDurationMillis != 0.0f ? (now - shotStart) / shotDurationMillis : 0.0f;

        workVector.setBetween(scratchVector, tempPosition);
        workVector.scale(alpha);
        workVector.addTo(scratchVector);

        this.setPosition(scratchVector);
    }


    final void follow()
    {
        String followEntityName = getProperty("followEntity").getString(this);
        Entity followEntity = ((LocaleCore)theLocale).getEntityByName(followEntityName);

        if (followEntity == null)
        {
            return;
        }

        boolean followRotation = getProperty("followEntityRotation").getBoolean(this);

        getProperty("followVector").getFloatArray(this, scratchVector);
        workVector.set(scratchVector);

        followEntity.getPosition(tempPosition);

        // When followRotation is true, followVector is an offset in the followed entity's frame;
        // otherwise it is applied along world axes.
        if (followRotation)
        {
            followEntity.getRotation(tempRotation);
            tempRotation[0] = 0; // clear the first rotation component
            workVector.rotateByAngles(tempRotation);
        }

        workVector.addTo(tempPosition);

        this.setPosition(tempPosition);
    }


    final void orbit(long now, long shotStart)
    {
        String orbitEntityName = getProperty("orbitEntity").getString(this);
        Entity orbitEntity = ((LocaleCore)theLocale).getEntityByName(orbitEntityName);

        if (orbitEntity != null)
        {
            getProperty("orbitVector").getFloatArray(this, scratchVector);
            workVector.set(scratchVector);
            getProperty("orbitPivot").getFloatArray(this, scratchVector);
            targetVector.set(scratchVector);

            // The angle grows linearly with shot time: at the default speed of 90, 1500 ms into
            // the shot gives 135.
            float angleTurned = (float)(now - shotStart) / 1000
                                * getProperty("orbitAngularSpeed").getFloat(this);

            // orbitVector is first swung around the orbitPivot axis, then turned by the orbit
            // entity's rotation and added to that entity's position.
            workVector.rotateAroundAxis(targetVector, angleTurned);

            orbitEntity.getRotation(tempRotation);
            tempRotation[0] = 0; // clear the first rotation component
            workVector.rotateByAngles(tempRotation);

            orbitEntity.getPosition(tempPosition);
            workVector.addTo(tempPosition);

            this.setPosition(tempPosition);
        }
    }
}
