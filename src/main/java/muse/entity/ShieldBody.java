package muse.entity;

import muse.util.DebugLog;

public abstract class ShieldBody extends EntityBody{

	/** shield's max charge  */
	protected int maxCharge;
	/** shield's current shield charge*/
	protected int currentCharge;

	/** the level of damage absorption for this shield */
	protected short damageAbsorption;
	/** the protection type for this shield */
	protected short protectionType;

	/** the activation sound effect */
	protected String activationSound = "/weapons/t_shield_activation.wav";
	/** sound played when shield is out of power */
	protected String outOfPowerSound = "/weapons/t_shield_outofpower.wav";

	/** sound effect for when shield is hit with an attack*/
	protected String shieldHitSound = "";

	/** the shield standard icon */
	public String icon = "";

	/** the shield's sub type */
	protected short subType;

	/** bind number of the activation sound */
	protected int activationSoundBind = -7;
	/** bind number of the out of power sound */
	protected int outOfPowerSoundBind = -7;
	/** bind number of the shield hit sound */
	protected int shieldHitSoundBind = -7;

	/**
	 * Binds all three sounds before the charge callback is registered, so a charge change can
	 * never reach an unbound shield.
	 */
	public void initialize(){
		super.initialize();
		activationSoundBind = (addSound(activationSound, (byte) 4));
		outOfPowerSoundBind = (addSound(outOfPowerSound, (byte) 4));
		shieldHitSoundBind = (addSound(shieldHitSound, (byte) 4));

		// Each change of "charge" adds its value to the current charge through chargeShield rather
		// than replacing it.
		getProperty("charge").setCallback(this);
	}

	protected void processPropertyChange(Property prop,String value){

		// Matches any property name beginning with "charge", not only "charge" itself.
		if(prop.getName().startsWith("charge")){

			chargeShield(prop.getInt(this));
		}
		super.processPropertyChange(prop,value);

	}

	/** recharges the shield and returns any overflow (ie leftover charge amount)
	 * @param amount the amount of charge to add to the shield
	 * @return 0 if the whole charge amount was added 
	 * else returns the charge amount that did not fit, ie the overflow
	 */
	public int chargeShield(int amount){

		// Example: max 100, current 70, amount 50 leaves room for 30, so the charge becomes 100
		// and 20 is returned.
		if(maxCharge - currentCharge >= amount){
			currentCharge += amount;
			return 0;
		}
		else{
			int overflow = amount - (maxCharge - currentCharge);
			currentCharge = maxCharge;
			return overflow;
		}
	}

	/** sets the shields current charge to the new value
	 * playes the <b>outOfPowerSound</b> when shield expended
	 * @param amount the amount of charge to remove from the shield
	 */
	public void depleteShield(int amount){

		currentCharge -= amount;
		DebugLog.printLine("Shield used - " + currentCharge + " remaining.");

		// Clamps at zero. The out of power sound plays on every depletion that ends at or below
		// zero, even when the shield was already empty.
		if(currentCharge <= 0){
			currentCharge = 0;
			theLocale.playSound(outOfPowerSoundBind);
		}
	}

	/** returns the shields current charge */
	public int getCurrentCharge(){ return currentCharge; }
	/** sets the shields current charge */
	public void setCurrentCharge(int amount){
		// Unlike chargeShield and depleteShield, this does not clamp the value against zero or
		// maxCharge.
		currentCharge = amount;
	}

	public final void setSubType(short type){
		subType = type;
	}

	public final short getSubType(){ return subType; }
}
