/*
 * Positions a door that swings about one of its edges. Property callbacks fill the closed
 * position, closed rotation, swing angle and hinge side, and applyOpenRatio rebuilds one shared
 * transform from them on every call. The transform moves to the closed position, applies the
 * closing rotations, then turns about the chosen edge by rotationAngle times openRatio. The result
 * goes to applyLocation, and the base door logic runs only when that call succeeds.
 */
package muse.entity;

import muse.math.Matrix42;

/**
 * Provides additional implementation to rotate doors. The model must follow a 
 * similar convention to the Radwall.wrl model.
 */
public class RotatingDoorBody extends DoorBody {
    private int[] closePos;
    private int[] boundingBox3;
    private float[] rotationAxis;
    private float[] pivotLocation;
    private float[] closeRot;
    private float rotationAngle;
    private Matrix42 transform;
    /**
     * Holds one of the four PIVOT constants and starts as PIVOT_LEFT.
     */
    private int pivotSide;
    final private static int PIVOT_LEFT = 0;
    final private static int PIVOT_RIGHT = 1;
    final private static int PIVOT_TOP = 2;
    final private static int PIVOT_BOTTOM = 3;

    public RotatingDoorBody() {
        super();
        
        closePos = new int[3];
        boundingBox3 = new int[3];
        rotationAxis = new float[3];
        pivotLocation = new float[3];
        closeRot = new float[3];
        transform = new Matrix42();
        pivotSide = PIVOT_LEFT;
    }
    
    /**
     * The callbacks are forced before super.initialize(), so the fields already hold the property
     * values when the base initialization runs.
     */
    public void initialize() {
        getProperty("closePos").setCallback(this);
        getProperty("closePos").forceCallback();
        
        getProperty("closeRot").setCallback(this);
        getProperty("closeRot").forceCallback();

        getProperty("rotationAngle").setCallback(this);
        getProperty("rotationAngle").forceCallback();
        
        getProperty("pivotSide").setCallback(this);
        getProperty("pivotSide").forceCallback();
        
        super.initialize();
    }
    
    protected boolean applyOpenRatio(float openRatio, long startTime, long endTime) {
        // Not thread safe, meaning everything must happen on one thread (first called here).
        transform.reset();
        // The box is read on every call, and half its width or height locates the hinge edge. This
        // uses integer division, so a width of 101 gives an offset of 50.
        getBoundingBox(boundingBox3);
        transform.translate(closePos[0], closePos[1], closePos[2]);
        // apply closing rotations
        transform.rotate(closeRot[1], 0.0, 1.0, 0.0);
        transform.rotate(closeRot[0], 1.0, 0.0, 0.0);
        transform.rotate(closeRot[2], 0.0, 0.0, 1.0);
        // rotate the base on the selected pivot side
        switch(pivotSide) {
            // Translating to the edge, rotating, and translating back turns the door about that
            // edge instead of its centre. For example, with rotationAngle 90 and openRatio 0.5,
            // the left pivot rotates by -45 about Y. The right pivot and bottom pivot use the
            // opposite sign.
            case PIVOT_LEFT:
                transform.translate(-boundingBox3[0]/2, 0, 0);
                transform.rotate(-rotationAngle * openRatio, 0.0, 1.0, 0.0);
                transform.translate(boundingBox3[0]/2, 0, 0);
                break;
            case PIVOT_RIGHT:
                transform.translate(boundingBox3[0]/2, 0, 0);
                transform.rotate(rotationAngle * openRatio, 0.0, 1.0, 0.0);
                transform.translate(-boundingBox3[0]/2, 0, 0);
                break;
            case PIVOT_TOP:
                transform.translate(0, boundingBox3[1]/2, 0);
                transform.rotate(-rotationAngle * openRatio, 1.0, 0.0, 0.0);
                transform.translate(0, -boundingBox3[1]/2, 0);
                break;
            case PIVOT_BOTTOM:
                transform.translate(0, -boundingBox3[1]/2, 0);
                transform.rotate(rotationAngle * openRatio, 1.0, 0.0, 0.0);
                transform.translate(0, boundingBox3[1]/2, 0);
                break;
        }
        // The array is reset to (0,0,1) on each call because transformPoints writes the
        // transformed point back into it. That point becomes the location argument, and
        // pivotLocation receives the Euler angles.
        rotationAxis[0] = 0.0f;
        rotationAxis[1] = 0.0f;
        rotationAxis[2] = 1.0f;
        transform.transformPoints(rotationAxis);    
        transform.getEulerAngles(pivotLocation);
        // When applyLocation rejects the pose, the base ratio is not applied and false is
        // returned.
        if(applyLocation(rotationAxis, pivotLocation)) {
            super.applyOpenRatio(openRatio, startTime, endTime);                
            return true;
        } else {
            return false;
        }
    }
    
    protected void processPropertyChange(Property property, String previousValue) {
        String name = property.getName();

        if (name.equals("closePos")) {
            property.getIntArray(this, closePos);
        } else if (name.equals("closeRot")) {
            property.getFloatArray(this, closeRot);
        } else if (name.equals("rotationAngle")) {
            rotationAngle = property.getFloat(this);
        } else if (name.equals("pivotSide")) {
            // Matching is exact and case-sensitive. Any other string keeps the previous pivotSide.
            String side = property.getString(this);
            if (side.equals("top")) {
                pivotSide = PIVOT_TOP;
            }
            else if (side.equals("bottom")) {
                pivotSide = PIVOT_BOTTOM;
            }
            else if (side.equals("left")) {
                pivotSide = PIVOT_LEFT;
            }
            else if (side.equals("right")) {
                pivotSide = PIVOT_RIGHT;
            }
        }
        
        super.processPropertyChange(property, previousValue);
    }
}
