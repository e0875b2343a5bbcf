/*
 * Runs a broom's flight from triggers and events. A trigger from the broom's parent entity makes
 * that entity the rider: it turns off the rider's gravity, sets the rider's max velocity to the
 * broom's, and records the rider's entity ID in the flyingEntity property, which MagicalBroomBody
 * watches. Later control or input events end the flight and restore the rider. initPropertyInfo
 * declares the broom's properties with their defaults, and processPropertyChange keeps the rider's
 * cap in step with maximumSpeed.
 */
package muse.entity;

import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.entity.event.InputEvent;
import muse.util.DebugLog;

public final class MagicalBroomMind extends EntityMind
{
    /**
     * flying guards both the trigger and stopFlight, so repeated triggers or stop events during
     * the same state do nothing.
     */
    private boolean flying = false;
    private Entity flyingEntity;
    private float savedMaxVelocity;
    
    public final void coreInitialize(Locale initLocale)
    {
        super.coreInitialize(initLocale);
        
        enableSound();

        // Forced once so that the broom's own max velocity matches the property from the start.
        getProperty("maximumSpeed").setCallback(this);
        getProperty("maximumSpeed").forceCallback();
    }
    
    public void initPropertyInfo()
    {
        super.initPropertyInfo();
        
        PropertyInfo info = null;
        
        // If any entry throws, the rest of this block is skipped and only a warning is logged.
        try
        {
            info = new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "warnerbros/t_wind.wav");
            addPropertyInfo(info, 1, 1, 0);
            
            info = new PropertyInfo("activationSound", 0, Integer.MAX_VALUE,
                    "warnerbros/harrypotter_activatebroom.wav");            
            addPropertyInfo(info, 1, 1, 0);
            
            info = new PropertyInfo("emitter", 0, Integer.MAX_VALUE, "");
            addPropertyInfo(info, 1, 1, 0);
            
            info = new PropertyInfo("maximumSpeed", 0, Integer.MAX_VALUE, 20);
            addPropertyInfo(info, 1, 1, 0);

            info = new PropertyInfo("acceleration", 0, Integer.MAX_VALUE, 10);
            addPropertyInfo(info, 1, 1, 0);

            // A default of 0 means no rider, the same value stopFlight writes when a flight ends.
            info = new PropertyInfo("flyingEntity", 0, Integer.MAX_VALUE, 0);
            addPropertyInfo(info, 1, 1, 16);
            
            // For a broom, this overrides the defaults of the base properties icon, mass, skin,
            // inventoriable and collisionType.
            getPropertyInfo("icon").setDefault("interface/entity/icons/i_broom.png");
            getPropertyInfo("mass").setDefault("30");
            getPropertyInfo("skin").setDefault("broom");
            getPropertyInfo("inventoriable").setDefault(new Boolean(true));
            getPropertyInfo("collisionType").setDefault(new Integer(3));
        }
        catch (InvalidPropertyValueException e)
        {   
            DebugLog.warnWithException("Invalid property information specified for entity " + 
                getEntityName(), e);
        }
    }
    
    public void requestTrigger(int clientInitializingEID, int triggerTimes)
    {
        if (flying) return;
        
        // The requesting parent entity becomes the rider.
        if(getParentEID() == clientInitializingEID)
            startFlyingEntity(clientInitializingEID);
    }
    
    public void processEntityEvent(Event evt)
    {
        switch(evt.type)
        {
            case Event.CONTROL:
                final int controlType = ((ControlEvent)evt).primary;

                // Control types 4 and 7 end flight with the landing animation, while 5 and 14 end
                // it without; all of them then reach the base handler.
                switch (controlType)
                {
                    case 4:
                        endFlight(true);
                        break;
                        
                    case 5:
                        endFlight(false);
                        break;
                        
                    case 7:
                        endFlight(true);
                        break;

                    case 14:
                        stopFlight(false);
                        break;                    
                }

                break;

            case Event.INPUT:
                // Input events are consumed here and never passed to the base handler.
                handleInputEvent((InputEvent)evt);
                return;
        }
        
        super.processEntityEvent(evt);
    }
    
    protected void processPropertyChange(Property property, String detail)
    {
        if(property.getName().equals("maximumSpeed"))
        {
            // Updates the broom's own cap and, during flight, the rider's as well, since
            // startFlyingEntity copied the broom's cap onto the rider.
            setMaxVelocity(property.getFloat(this));
            
            if (flying)
                flyingEntity.setMaxVelocity(property.getFloat(this));            
        }
        
        super.processPropertyChange(property, detail);
    }    
    
    private void endFlight(boolean animate)
    {
        stopFlight(animate);
    }
    
    public final void destroyed()
    {        
        // Ends any flight with animation before the rider reference is dropped, and does nothing
        // if the broom is not flying.
        stopFlight(true);
        
        flyingEntity = null;
        
        super.destroyed();
    }
    
    /**
     * Resolves the rider and applies the flight changes; an unknown ID logs a warning with a stack
     * trace and leaves the broom not flying.
     */
    private void startFlyingEntity(int entityEID)
    {
        flyingEntity = localeCore.getEntity(entityEID);
        
        if(flyingEntity == null)
        {
            DebugLog.warnWithException("MagicalBroomMind: invalid entity! " + entityEID, 
                    new Throwable());
            return;
        }
        
        flying = true;
        
        // Saved before the rider's cap is replaced, so stopFlight can restore it.
        savedMaxVelocity = flyingEntity.getMaxVelocity();
        flyingEntity.enableGravity(false);
        flyingEntity.setMaxVelocity(getMaxVelocity());
        
        flyingEntity.setAnimationState("FLYBROOM", theLocale.getWorldTime());
        flyingEntity.setAnimation("IDLE", false, theLocale.getWorldTime());

        flyingEntity.setTransportation(this);
        
        // Written last, after the rider is fully set up.
        setProperty("flyingEntity", entityEID);
        
    }
    
    /**
     * Reverses startFlyingEntity; flying is cleared first so that repeated stops return early, and
     * flyingEntity stays set so the animation step can still use it.
     */
    private void stopFlight(boolean animate)
    {
        if(!flying)
            return;
        
        flying = false;
        
        flyingEntity.setMaxVelocity(savedMaxVelocity);
        flyingEntity.enableGravity(true);        

        flyingEntity.setTransportation(null);
        
        setProperty("flyingEntity", 0);
        
        if(animate)
        {
            flyingEntity.setAnimationState("RUN", theLocale.getWorldTime());
            
            if(flyingEntity.isOnSurface())
                flyingEntity.setAnimation("IDLE", false, theLocale.getWorldTime());
            else
                flyingEntity.setAnimation("JMP", false, theLocale.getWorldTime());
            
            // Only an animated stop also calls moveStop on the rider, so a stop with animate false
            // leaves its movement as it was.
            localeCore.moveStop(flyingEntity, false, theLocale.getWorldTime());
        }
    }
    
    private void handleInputEvent(InputEvent inputEvent)
    {    
        // Input is ignored unless a flight is in progress.
        if(!flying)
            return;
        
        switch(inputEvent.code)
        {
            case 207:                
                
                // Only the press of code 207 ends the flight, with animation, and its release is
                // ignored.
                if(inputEvent.pressed)
                    stopFlight(true);
                
                return;
            
            default:
                // Any other code is not expected during flight and is only logged.
                DebugLog.warn("MagicalBrtoomMind: received invalid INPUT event = " +
                        inputEvent.code + " for entity = " + getEntityName());
                
                return;
        }

    }    
}
