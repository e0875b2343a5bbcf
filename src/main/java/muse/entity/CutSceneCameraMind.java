/*
 * Declares the cut-scene camera's editable properties and their defaults, and sends each change of
 * its active property to the locale as a CUT_SCENE_CAMERA world event. The matching body reads
 * these same property names to move and aim the camera, so a property renamed here must also be
 * renamed there.
 */
package muse.entity;

import muse.util.DebugLog;

public class CutSceneCameraMind extends EntityMind
{

    public void initialize()
    {
        super.initialize();
        
        getProperty("active").setCallback(this);
        // The forced callback runs processPropertyChange once at startup, so an event carrying the
        // initial active state is sent even when that state is false.
        getProperty("active").forceCallback();
    }

    
    public void initPropertyInfo()
    {        
        super.initPropertyInfo();
        
        // A rejected value skips every declaration after it in this block, leaving the entity with
        // only the properties added so far; the failure is only logged.
        try
        {
            addPropertyInfo(new PropertyInfo("lookAtEntity", 0, 64, ""), 
                    1, 1, 
                    0);
            
            // One array is the default for several vector properties; it is changed only right
            // before the orbitPivot and orbitVector infos are built.
            float[] vector = new float [] {0f, 0f, 0f};
            addPropertyInfo(new PropertyInfo("lookAtSpeed", 0.05f, 1f, 0.5f), 
                    1, 1, 
                    0);
                               
            addPropertyInfo(new PropertyInfo("lookAtDelta", vector), 
                    1, 1,
                    0);
            
            addPropertyInfo(new PropertyInfo("fov", 1, 125, 60), 
                    1, 1,
                    0);
            
            addPropertyInfo(new PropertyInfo("focusInfo", "FI_CUTSCENE_CAMERA"), 
                    1, 1,
                    0);
            
            // In seconds; the body converts it to milliseconds, and the default of zero means the
            // shot has no time limit.
            addPropertyInfo(new PropertyInfo("shotDuration", 0f, Float.MAX_VALUE, 0f), 
                    1, 1,
                    0);
            
            addPropertyInfo(new PropertyInfo("active", false), 
                    1, 1,
                    0);
            
            addPropertyInfo(new PropertyInfo("widescreen", true), 
                    1, 1,
                    0);
            
            String[] scheme = {"fixed", "dolly", "follow", "orbit"};
            // Defaults to the first entry; the body also maps unknown names to fixed.
            addPropertyInfo(new PropertyInfo("positionScheme", scheme, scheme[0]), 
                    1, 1,
                    0);
            
            String[] rotScheme = {"fixed", "lookat"};
            addPropertyInfo(new PropertyInfo("rotationScheme", rotScheme, rotScheme[0]), 
                    1, 1,
                    0);
            
            addPropertyInfo(new PropertyInfo("dollyStartPos", vector), 
                    1, 1,
                    0);
            
            addPropertyInfo(new PropertyInfo("dollyEndPos", vector), 
                    1, 1,
                    0);
            
            addPropertyInfo(new PropertyInfo("followEntity", 0, 64, ""), 
                    1, 1, 
                    0);
            
            addPropertyInfo(new PropertyInfo("followVector", vector), 
                    1, 1,
                    0);
            
            addPropertyInfo(new PropertyInfo("followEntityRotation", true), 
                    1, 1,
                    0);
            
            addPropertyInfo(new PropertyInfo("nextCamera", 
                    (byte) 10, this, ""), 
                    1, 1,
                    0);
            
            addPropertyInfo(new PropertyInfo("orbitEntity", 0, 64, ""), 
                    1, 1, 
                    0);
            
            // Multiplied by the seconds since the shot started to give the orbit angle.
            addPropertyInfo(new PropertyInfo("orbitAngularSpeed", 0f, 
                    Float.MAX_VALUE, 90f), 
                    1, 1, 
                    0);
            
            // Set to (0, 1, 0) for the orbitPivot default axis, then back to zeros for
            // orbitVector.
            vector[1] = 1f;
            addPropertyInfo(new PropertyInfo("orbitPivot", vector), 
                    1, 1,
                    0);
            
            vector[1] = 0f;
            addPropertyInfo(new PropertyInfo("orbitVector", vector), 
                    1, 1,
                    0);
        }
        catch (InvalidPropertyValueException e)
        {
            DebugLog.warnWithException("Invalid property information specified for entity " 
                    + getEntityName(), e);
        }
    }
    
    
    protected void processPropertyChange(Property property, String oldValue)
    {
        if (property.getName().equals("active"))
        {
            fireActiveEvent();
        }
        super.processPropertyChange(property, oldValue);
    }
    
    
    private final void fireActiveEvent()
    {
        // paramA repeats the producer ID, paramB carries active as 1 or 0, and paramG and paramH
        // carry this camera's name and the next camera's name, so both ends of a hand-over are
        // named in one event.
        WorldEvent updateRequest = localeCore.getEmptyWorldEvent(WorldEvent.CUT_SCENE_CAMERA, 0);
        updateRequest.producerEID = getEntityID();
        updateRequest.paramA = getEntityID();
        updateRequest.paramB = (getProperty("active").getBoolean(this)) ? 1 : 0;
		updateRequest.paramG = getEntityName();
		updateRequest.paramH = getProperty("nextCamera").getString(this);
        localeCore.disperseWorldEvent(updateRequest);
    }
}
