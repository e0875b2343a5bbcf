package muse.entity;

import java.util.Random;

import muse.util.TimeKeeper;

/**
 * LightningBody 
 * 
 * This entity is generally deployed as part of environmental 
 * effects to simulate lightning.
 * 
 */
public class LightningBody extends EntityBody{
	//Physical Attributes
	/** state defining whether the Lightning object should currently be emitting a bolt */
	private boolean active;
	public long launchTime = 0;
	
	//Property Settings
	/** base delay */
	private int delayBase = 0;
	/** delay variance */
	private int delayVariance = 0;
	/** trigger time-based periodicity */
	private boolean timerBased = false;		
	/** sound id */
	private int soundId = -7;				
	/** time of next lightning strike */
	private long nextStrikeTime = 0;		
	/** static randomizer source */			
	private static Random random = new Random();
	/** lightning strike pending flag */
	private boolean pending = false;								
		
	//renderer settings
	/** bolt nodes */
	public float[][] bolt = new float[400][3];					
	public int boltIndex = 0;
	/** flag to trigger a sound */
	public boolean thunderPlayed = false;
	/** distance to strike target */
	public int targetDistance = 3000;
		
	public void coreInitialize(Locale l){
		super.coreInitialize(l);	// be sure to call the parent initializer
		// Register for changes to entity sound/timing properties
		getProperty("soundname").setCallback(this);
		getProperty("soundname").forceCallback();
		// "trigger" is not forced here, so its starting value does not arm a strike. Only a later
		// change to true arms one.
		getProperty("trigger").setCallback(this);
		getProperty("delay").setCallback(this);
		getProperty("delay").forceCallback();
		getProperty("delayVar").setCallback(this);
		getProperty("delayVar").forceCallback();
		getProperty("timerBased").setCallback(this);
		getProperty("timerBased").forceCallback();		
	}
	
	/** Callback handler for property changes.
	 * 
	 * @param p the property that changed
	 * @param oldValue the old value of the property
	 */
	protected void processPropertyChange(Property p, String oldValue){
		String name = p.getName();
		if (name.equals("trigger"))
		{
			// A change to false does nothing, so an already armed strike stays pending.
			if (p.getBoolean(this))
				armTrigger();
		}
		else if (name.equals("soundname"))
		{
			removeSound(soundId);
			// The previous sound is removed before the new one is added, including the initial
			// soundId on the first call.
			soundId = addSound(p.getString(this).trim());
		}
		else if (name.equals("delay")){
			delayBase = getPropertyInt("delay");
			scheduleNextStrike();
		}
		else if(name.equals("delayVar")){
			delayVariance = getPropertyInt("delayVar");
			scheduleNextStrike();
		}
		else if(name.equals("timerBased")){
			if(p.getBoolean(this)) {
				timerBased = true;
			} else{
				timerBased = false;
			}
			// Turning timer mode off also clears any strike armed by the trigger.
			pending = timerBased;
			scheduleNextStrike();
		}		
		super.processPropertyChange(p, oldValue);
	}	
	
	/** Updates the Lightning object, deciding when to strike. */
	public final void update(long currentTime){
		// Nothing happens until a strike is pending and its time has been reached.
		if(currentTime < nextStrikeTime || !pending) {
			return;
		}
		launchTime = currentTime;
		// active is cleared only through setActive.
		active = true;
		//calculate the base impact time based on the delay and the variance
		scheduleNextStrike();
		// A triggered strike fires once. In timer mode pending stays set and strikes repeat.
		if(!timerBased) pending = false;
	}
	
	/**
	 * @return always true
	 */
	public final boolean isVisible()
	{
		return true;
	}
	
	/** @return whether the Lightning object should be emitting a bolt currently. */
	public final boolean getActive(){
		return active;
	}
	
	/** Set whether the Lightning object should be emitting a bolt currently. */
	public final void setActive(boolean active){
		this.active = active;
	}
	
	/**
	 * Arms a pending lightning strike and calculates the time of the next strike.
	 */
	private final void armTrigger(){
		scheduleNextStrike();
		// The strike time is set before pending, so update never sees a pending strike with a
		// stale time.
		pending = true;
	}
	
	/**
	 * Sends a request for the thunder sound to be played.
	 */
	public final void playThunderSound() {
		theLocale.playSound(soundId);		
	}
	
	/**
	 * Schedules the next lightning strike from the current time.
	 */
	private final void scheduleNextStrike(){
		// Delays are in seconds and are converted to milliseconds. With delay 60, variance 6 and a
		// random value of 0.5: (60+3)*1000 = 63000 ms from now. The result falls in [delay,
		// delay+variance) seconds. The time passed to update must use the same clock as
		// TimeKeeper.getRawTime.
		nextStrikeTime = TimeKeeper.getRawTime() + (long)((delayBase + delayVariance * random.nextFloat()) * 1000);
	}

}
