/*
 * Configures a clock entity's mind. It registers the clock's editable properties with their
 * defaults, turns on sound, and on each update passes the elapsed time to its ClockBody's timer.
 * coreInitialize must run before update, because update uses the body reference cached there
 * without a null check, and destroyed clears that reference.
 */
package muse.entity;

import muse.util.DebugLog;

public class ClockMind extends EntityMind {
    private ClockBody clockBody = null;
    
    public void coreInitialize(Locale locale) {
        super.coreInitialize(locale);
        
        addEntityType(16384);
        
        enableSound();
        
        // The cast throws ClassCastException if the body attached to this mind is not a ClockBody.
        clockBody = (ClockBody) getBody();
    }
    
    public void destroyed() {
        super.destroyed();
        
        clockBody = null;
    }
    
    public void update(long timeElapsedMillis) {
        super.update(timeElapsedMillis);        
        
        // Runs after the superclass update, so inherited per-frame work happens before the clock
        // advances its timer by the same elapsed milliseconds.
        clockBody.updateTimer(timeElapsedMillis);
    }

    public void initPropertyInfo() {
        super.initPropertyInfo();

        // A rejected property value aborts the rest of this block, so every property declared
        // after the failing one is left out, and the failure is only logged.
        try {
            addPropertyInfo(new PropertyInfo("soundname", 0, 
                    Integer.MAX_VALUE, "clock.wav"), 1, 
                    1, 0);
            
            String[] types = {"ANALOG", "DIGITAL"};
            addPropertyInfo(new PropertyInfo("display", types, "ANALOG"), 
                    1, 1, 
                    0);
            
            String[] modes = {"HH:MM:SS", "HH:MM", "MM:SS", "SS"};
            addPropertyInfo(new PropertyInfo("mode", modes, "HH:MM"), 
            		1, 1, 
                    0);
            
            addPropertyInfo(new PropertyInfo("initialTime", 0, 8, ""), 
                    1, 1, 0);

            addPropertyInfo(new PropertyInfo("clockHandTexture", 0, 
                    Integer.MAX_VALUE, "entity/clock/clockhand.png"), 1, 
                    1, 0);
            addPropertyInfo(new PropertyInfo("clockHandSize", 1, Integer.MAX_VALUE, 15), 
                    1, 1, 0);
            
            String[] delays = {"0", "15", "30", "60"};
            addPropertyInfo(new PropertyInfo("chimeDelay", delays, "0"), 
            		1, 1, 0);

            float[] fv = {0, 42, 8};
            addPropertyInfo(new PropertyInfo("offset", fv), 1, 
                    1, 0);
            float[] rgb = {1, 0, 0};
            addPropertyInfo(new PropertyInfo("fontColor", rgb), 1, 
                    1, 0);
            addPropertyInfo(new PropertyInfo("fontScale", 0.0f, Float.MAX_VALUE, 1f), 
                    1, 1, 0);
            addPropertyInfo(new PropertyInfo("fontName", 0, 64, "lcd"), 
                    1, 1, 0);            
            
            addPropertyInfo(new PropertyInfo("startTimer", false), 
            		1, 1, 0);
            
            addPropertyInfo(new PropertyInfo("isTimer", false), 
                    1, 1, 0);
            
            addPropertyInfo(new PropertyInfo("duration", 0, Integer.MAX_VALUE, 30), 
                    1, 1, 0);
            
            // Only the default of the skin property info is changed; skin is not declared in this
            // method, so it has to exist already from super.initPropertyInfo().
            getPropertyInfo("skin").setDefault("grandfather-clock");

        } catch (InvalidPropertyValueException e) {
            DebugLog.warnWithException("Invalid property information specified for entity " 
                    + getEntityName(), e);
        }
    }
}
