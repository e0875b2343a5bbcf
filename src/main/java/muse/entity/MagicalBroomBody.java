/*
 * Makes a broom carry a rider once its flyingEntity property names one. It turns off the rider's
 * gravity, sets the rider's max velocity to the broom's own, switches the rider to a flying
 * animation, and for the locale's player plays a looping in-flight sound and captures input codes
 * that guiAction turns into lift, descent and turn forces. Property callbacks drive it:
 * processPropertyChange reacts to rider, speed, acceleration, sound and emitter changes, and
 * startFlying and stopFlying apply and undo the rider changes as a pair. update keeps the sound
 * volume and the particle emitter following the rider each tick. Flight state lives in flying,
 * flyingEntity and playerRiding, and stopFlying needs flyingEntity still set.
 */
package muse.entity;

import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.math.Vector3;
import muse.renderer.ParticleManager;
import muse.util.particle.ParticleSystem;

public final class MagicalBroomBody extends EntityBody
{
    /**
     * Both sound binds are replaced in processPropertyChange, which releases the previous bind
     * before storing the new one.
     */
    protected int inflight_soundbind = -7, 
    activation_soundbind = -7;
    
    private boolean flying = false, playerRiding = false;
    private Entity flyingEntity;
    /**
     * savedMaxVelocity keeps the rider's own cap from startFlying so that stopFlying can give it
     * back, and maximumSpeed also scales the in-flight volume in update.
     */
    private float maximumSpeed, acceleration, savedMaxVelocity;
    /**
     * Set when the flyingEntity property names an entity the locale cannot return yet; update then
     * forces the callback again every tick until the entity resolves.
     */
    private boolean awaitingFlyingEntity = false;
    
    protected ParticleManager particleManager;
    /**
     * Negative until an emitter is opened, and updateParticlePosition does nothing while the value
     * is below zero.
     */
    protected int particleSystemBind = -7;
    protected ParticleSystem particleSystem;
    
    protected float[] rotation = new float[3]; // floats that hold our rotations
    protected float[] position = new float[3]; // floats that hold our position
    private int[] baseOffset = {0, -12, -60}; // start with it perpendicular to the broom
    /**
     * These scratch buffers are reused on every particle update, so no arrays are created per
     * tick.
     */
    private int[] particleOffsetBuffer = new int[3];
    private Vector3 rotator = new Vector3();
    
    /**
     * Gates the opposite force that guiAction applies when a rise or descend key is released;
     * startFlying sets it only for the locale's player and clears it when the rider already has
     * vertical velocity.
     */
    private boolean liftApplied = false;
    /**
     * Reused for every force and rotation the broom applies; guiAction zeroes it first, so only
     * the one axis it sets is non-zero.
     */
    private float forceVector[] = new float[3];
    
    public void coreInitialize(Locale initLocale)
    {
        super.coreInitialize(initLocale);
        
        // Setting the callback and then forcing it runs processPropertyChange with the current
        // value at once, so maximumSpeed and acceleration hold real values from the start instead
        // of only after the first change.
        getProperty("maximumSpeed").setCallback(this);
        getProperty("maximumSpeed").forceCallback();
        
        getProperty("acceleration").setCallback(this);
        getProperty("acceleration").forceCallback();
    }
    
    public final void initialize()
    {
        super.initialize();
        
        // Must be assigned before the forced callbacks below, because the emitter branch of
        // processPropertyChange opens its system through particleManager.
        particleManager = ((LocaleBody)theLocale).getParticleManager();
        
        removeUIListeners(); // removes any player specific controllers
        
        getProperty("soundname").setCallback(this);
        getProperty("soundname").forceCallback();
        
        getProperty("activationSound").setCallback(this);        
        getProperty("activationSound").forceCallback();
                
        // Forcing flyingEntity here lets a broom created with a rider already set begin flying at
        // once, or begin waiting if that rider is not loaded yet.
        getProperty("flyingEntity").setCallback(this);
        getProperty("flyingEntity").forceCallback();    
        
        getProperty("emitter").setCallback(this);
        getProperty("emitter").forceCallback();        
    }
    
    public final void update(long worldTimeMilliseconds)
    {
        super.update(worldTimeMilliseconds);
        
        // Retries the rider lookup each tick until processPropertyChange resolves the entity and
        // clears the flag.
        if(awaitingFlyingEntity)
            getProperty("flyingEntity").forceCallback(); 
        
        // Volume follows the rider's speed relative to the cap; for example, speed 10 against a
        // maximumSpeed of 20 sets the volume to 0.5, and only the player's ride plays this sound.
        if(playerRiding && flying)
            theLocale.setSoundVolume(inflight_soundbind,
                    flyingEntity.getSpeed() / maximumSpeed);        
        if (flying) // if we're flying, recalc where our sub spell is
        {
            updateParticlePosition();
        }
    }
    
    /**
     * Places the emitter behind the rider by rotating baseOffset with the rider's rotation,
     * truncating it to ints and adding it to the broom's position; for example, an offset left
     * unchanged on a broom at (100, 50, 0) gives (100, 38, -60).
     */
    private final void updateParticlePosition()
    {
        if (particleSystemBind >= 0)
        {
            rotator.set(baseOffset); // reset
            flyingEntity.getRotation(rotation); // get the rotation of the entity
            rotator.rotateByAngles(rotation); // rotate the offset by it

            rotator.toInts(particleOffsetBuffer); // convert to ints for below

            getPosition(position); //  get our current position
            position[0] = position[0] + particleOffsetBuffer[0]; // add our ajust offsets
            position[1] = position[1] + particleOffsetBuffer[1];
            position[2] = position[2] + particleOffsetBuffer[2];
            
            particleSystem.setAbsolutePosition(position, getCellID()); // tell the particle system we've changed position

            // The rotation array is refilled from the rider at the start of each call, so this
            // 90-degree shift does not build up across ticks.
            rotation[0] -= 90; // rotate it so it looks like it's going out the back of the broom
            particleSystem.setRotation(rotation); // rotate the particle system
        }
    }
    
    /**
     * A trigger during flight is ignored; otherwise only a trigger from the broom's parent entity
     * reaches the base handling.
     */
    public final void requestTrigger(int clientInitializingEID, int triggerTimes)
    {
        if (flying)
            return;
        
        if(getParentEID() == clientInitializingEID)
            super.requestTrigger(clientInitializingEID, triggerTimes);
    }
    
    public final void processEntityEvent(Event evt)
    {
        switch(evt.type)
        {
            case Event.CONTROL:
                final int controlType = ((ControlEvent)evt).primary;
                
                // Control type 5 ends flight without changing the rider's animation, and the event
                // still goes on to the base handler below.
                if(controlType == 5)
                    stopFlying(false);
                
                break;
        }
        
        super.processEntityEvent(evt);
    }  
    
    protected final void processPropertyChange(Property p, String detail)
    {
        final String name = p.getName();
            
        if(name.equals("flyingEntity"))
        {
            // An entity ID of 0 means no rider, so any current flight ends with the landing
            // animation.
            final int eid = p.getInt(this);
            
            if(eid == 0)
            {
                if(flying)
                    stopFlying(true);
            }
            else
            {
                // A different rider while in flight: land the current one before switching.
                if(flying && flyingEntity.getEntityID() != eid)
                    stopFlying(true);
                
                // The rider is looked up on every change, so a repeat of the same rider during
                // flight only refreshes the reference and does not restart the flight.
                flyingEntity = localeCore.getEntity(eid);
                
                if(flyingEntity == null)
                {
                    // The rider is not loaded yet, so this returns before
                    // super.processPropertyChange and lets update force this callback again.
                    awaitingFlyingEntity = true; 
                    return;
                }
                
                // playerRiding decides whether sounds, lift tracking, item swapping and input
                // capture apply, and it is true only when the rider is the locale's player.
                playerRiding = flyingEntity.getEntityID() == ((LocaleBody)theLocale).getPlayer().getEntityID();
                
                if(flyingEntity != null && !flying)
                    startFlying();
            }
            
            // Reached for a cleared rider or a resolved one, which ends any retry loop in update.
            awaitingFlyingEntity = false;
        }
        else if(name.equals("acceleration"))
            acceleration = p.getInt(this)*100.0f;
        else if(name.equals("activationSound"))
        {
            // The previous activation sound is removed before the trimmed new name is added, so
            // repeated changes do not leave old binds behind.
            removeSound(activation_soundbind);
            activation_soundbind = addSound(p.getString(this).trim());
        }
        else if(name.equals("soundname"))
        {
            // The old in-flight sound is closed before the new one is opened in its place.
            theLocale.closeSound(inflight_soundbind);
            inflight_soundbind = theLocale.initSound(p.getString(this), (byte) 4, true);
        }
        else if(name.equals("maximumSpeed"))
        {
            maximumSpeed = p.getFloat(this);
            // startFlying copies the broom's own cap onto the rider, so a change during flight is
            // pushed to the rider as well.
            setMaxVelocity(maximumSpeed);
            
            if(isFlying())
                flyingEntity.setMaxVelocity(maximumSpeed);
        }
        else if(name.equals("emitter"))  
        {
            // Swaps the emitter: closes the old system, opens the one the property names, and
            // restarts playback only if the broom is already flying.
            particleManager.closeSystem(particleSystemBind);
            updateParticleEmitter();
            if (flying) particleManager.playSystem(particleSystemBind);
        }            
        
        super.processPropertyChange(p, detail);
    }
    
    /**
     * Opens the system named by the emitter property and keeps both its bind and the
     * ParticleSystem object that updateParticlePosition moves.
     */
    private void updateParticleEmitter()
    {
        particleSystemBind = particleManager.openSystem(getPropertyString("emitter"));
        particleSystem = particleManager.getSystem(particleSystemBind);          
    }
    
    public final int getFirstPersonViewType()
    {
        if(isFlying())
            return 8;
        else
            return 0;
    }
    
    public final boolean isFlying()
    {
        return flying;
    }
    
    /**
     * Applies the rider changes that stopFlying undoes and returns early if already flying;
     * processPropertyChange sets flyingEntity and playerRiding before calling it.
     */
    private final void startFlying()
    {
        if (flying)
            return;
        
        flying = true;
        theLocale.playSound(activation_soundbind);        

        // Positions the particles on the rider before playback starts, so the first frame does not
        // show them at an old spot.
        updateParticlePosition(); // set particle system  position
        particleManager.playSystem(particleSystemBind); // turn it on
                
        // Must be read before the rider's cap is overwritten a few lines down, or stopFlying would
        // restore the broom's speed instead of the rider's.
        savedMaxVelocity = flyingEntity.getMaxVelocity();
        
        flyingEntity.enableGravity(false);
        
        flyingEntity.setMaxVelocity(getMaxVelocity());
        
        flyingEntity.setAnimationState("FLYBROOM", theLocale.getWorldTime());
        
        if(playerRiding)
        {
            theLocale.playSoundLoop(inflight_soundbind, true);
            
            liftApplied = true;
            
            // already moving vertically: no lift of our own to take back on release
            if(flyingEntity.getPhysicsParams().velocity[2] != 0.0f)
                liftApplied = false;
        }
        
        flyingEntity.setTransportation(this);
        
        flyingEntity.setHoverFactor(0.5f); // dampen on hover
        
        if(playerRiding)
        {
            // While the player rides, the broom is marked unavailable and the rider's current item
            // is cleared, and stopFlying reverses both.
            setAvailable(false);
            flyingEntity.setCurrentItem(null);
        }
        
        // Input capture comes last, once flyingEntity and playerRiding are final.
        addUIListeners();    
    }
    
    /**
     * Does nothing when not flying, which lets destroyed and the rider-switch path call it
     * unconditionally; input is released first so no further force arrives, then gravity and the
     * saved cap return.
     */
    private final void stopFlying(boolean changeAnimation)
    {
        if (!flying)
            return;
        
        flying = false;
        
        removeUIListeners();
        
        flyingEntity.enableGravity(true);
        flyingEntity.setMaxVelocity(savedMaxVelocity);
        
        // Only control type 5 passes false here, which leaves the rider's animation as it was.
        if(changeAnimation)
        {
            flyingEntity.getBody().setAnimationState("RUN", theLocale.getWorldTime());
            
            if(flyingEntity.isOnSurface())
                flyingEntity.getBody().setAnimation("IDLE", false, theLocale.getWorldTime());
            else
                flyingEntity.getBody().setAnimation("JMP", false, theLocale.getWorldTime());
        }
        
        flyingEntity.setTransportation(null);
        
        flyingEntity.setHoverFactor(-1.0f); // stop dampening on hover
        
        // The system is stopped but not closed, so it can play again on the next flight, and
        // destroyed closes it.
        particleManager.stopSystem(particleSystemBind); // turn off the particles
       
        if(playerRiding)
            theLocale.playSoundLoop(inflight_soundbind, false);        
       
        if(playerRiding)
        {
            setAvailable(true);
        
            if(flyingEntity._getCurrentItem() != null)
                flyingEntity.setCurrentItem(flyingEntity._getCurrentItem());
            else
                flyingEntity.setCurrentItem(this);
        }            
    }
    
    public final void destroyed()
    {
        // Lands any rider with animation while flyingEntity is still set; this is a no-op when the
        // broom is not flying.
        stopFlying(true);
        
        if(particleManager != null) // if it was just created don't do it
            particleManager.closeSystem(particleSystemBind);
        
        // References are dropped only after the rider's state has been restored above.
        flyingEntity = null;
        particleManager = null;
        particleSystem = null;
        
        super.destroyed();
    }        
    
    public final void guiAction(int action, boolean onOff)
    {
        // Only the player's own ride reacts to input.
        if(!playerRiding || flyingEntity == null)
            return;
        
        // Cleared before the flying check and before each action, so every force or rotation below
        // carries only the one axis it sets.
        forceVector[0] = forceVector[1] = forceVector[2] = 0.0f;
        
        if(!flying)
            return;
        
        // Codes 204, 205, 206, 208 and 309 are captured by addUIListeners but have no case here,
        // so they do nothing.
        switch(action)
        {
            case 200: // rise
                if(onOff)
                {
                    liftApplied = true;
                    // The upward force equals acceleration; for example, a property value of 10 is
                    // stored as 1000, and the release then applies -1000, so the two cancel.
                    forceVector[2] = acceleration;

                    theLocale.applyForce(flyingEntity, forceVector,
                            (byte) 2);
                }
                else if(liftApplied)
                {
                    // Releasing rise applies the opposite force to cancel the lift, but only when
                    // liftApplied is set.
                    forceVector[2] = -acceleration;

                    theLocale.applyForce(flyingEntity, forceVector,
                            (byte) 2);
                }
                
                break;

            case 201: // descend
                if(onOff)
                {
                    liftApplied = true;
                    forceVector[2] = -acceleration;

                    theLocale.applyForce(flyingEntity, forceVector,
                            (byte) 2);
                }
                else if(liftApplied)
                {
                    forceVector[2] = acceleration;

                    theLocale.applyForce(flyingEntity, forceVector,
                            (byte) 2);
                }
                
                break;

            case 202: // turn
                if(onOff)
                {
                    // Turning sends a rotation increment of 30 on the second axis, and the release
                    // sends the opposite increment, so a press followed by a release sums to zero.
                    forceVector[1] = 30.0f;
                    theLocale.applyRotation(flyingEntity, forceVector);
                }
                else
                {
                    forceVector[1] = -30.0f;
                    theLocale.applyRotation(flyingEntity, forceVector);
                }
                
                break;

            case 203: // turn the other way
                if(onOff)
                {
                    // Mirrors the turn case above with the signs swapped.
                    forceVector[1] = -30.0f;
                    theLocale.applyRotation(flyingEntity, forceVector);
                }
                else
                {
                    forceVector[1] = 30.0f;
                    theLocale.applyRotation(flyingEntity, forceVector);
                }
                
                break;


            case 207: // stop using the broom
                if(onOff)
                {
                    // Gives up input capture before handing the stop action to the base class.
                    removeUIListeners();
                    super.guiAction(action, onOff);
                }

                break;
        }        
    }
    
    /**
     * Mouse movement steers the rider only during the player's own flight, and dxdyMag is passed
     * through unchanged.
     */
    public final void guiMouseMove(int action, float[] dxdyMag)
    {
        if(!playerRiding || flyingEntity == null)
            return;
        
        if(!flying)
            return;
        
        theLocale.applyFixedRotation(flyingEntity, dxdyMag);
    }
    
    /**
     * Registers the broom for ten input codes, five of which guiAction handles; it does nothing
     * for a rider other than the player or when the locale has no UI.
     */
    private final void addUIListeners()
    {
        if(!playerRiding || flyingEntity == null)
            return;
       
        if(theLocale.getUI() == null)
            return;
       
        // take over the rider's input codes while flying
        theLocale.getUI().hasWindow(this);
        theLocale.getUI().canOpenWindow(this, 207);
        theLocale.getUI().canOpenWindow(this, 200);
        theLocale.getUI().canOpenWindow(this, 201);
        theLocale.getUI().canOpenWindow(this, 202);
        theLocale.getUI().canOpenWindow(this, 203);
        theLocale.getUI().canOpenWindow(this, 205);
        theLocale.getUI().canOpenWindow(this, 206);
        theLocale.getUI().canOpenWindow(this, 204);
        theLocale.getUI().canOpenWindow(this, 309);
        theLocale.getUI().canOpenWindow(this, 208);
    }
    
    /**
     * Releases the same ten codes as addUIListeners, without the rider checks, so initialize can
     * call it before any rider exists; keep both lists identical when a code changes.
     */
    private final void removeUIListeners()
    {
        if(theLocale.getUI() == null)
            return;
        
        theLocale.getUI().closeWindow(this);
        theLocale.getUI().tryOpenWindow(this, 207);
        theLocale.getUI().tryOpenWindow(this, 200);
        theLocale.getUI().tryOpenWindow(this, 201);
        theLocale.getUI().tryOpenWindow(this, 202);
        theLocale.getUI().tryOpenWindow(this, 203);
        theLocale.getUI().tryOpenWindow(this, 205);
        theLocale.getUI().tryOpenWindow(this, 206);
        theLocale.getUI().tryOpenWindow(this, 204);
        theLocale.getUI().tryOpenWindow(this, 309);
        theLocale.getUI().tryOpenWindow(this, 208);
    }
}
