/*
 * Acts as the mind of a bumper entity. It declares the bumper's properties and their defaults.
 * While it has a locale, it listens for world events of type 46 and answers each one by pulsing
 * its doFx property true and then false, before passing the event on to the parent handler.
 */
package muse.entity;

import muse.util.DebugLog;

public final class BumperMind extends AnimatedMind {
	
	/**
	 * These are the allowed values of the forceType property, whose default is ADDITIVE.
	 */
	private final String[] forceTypeNames = { "NONE","ADDITIVE","ATTENUATION" };
	
	public void initialize() {
		super.initialize();		
		enableSound();
		
		// Listen for world events of type 46 from any entity.
		if(theLocale != null) theLocale.registerForEvent(this, 46, 0);
	}
	
	public void destroyed() {
		// Removes the same event type that initialize registered, before the parent teardown runs.
		theLocale.unregisterForEvent(this, 46);
		super.destroyed();
	}
	
	public void initPropertyInfo() {
		super.initPropertyInfo();

		PropertyInfo pi = null;
		
		try {
			addPropertyInfo(new PropertyInfo("active", true), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("emitter", 0, Integer.MAX_VALUE, ""), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "minigolf/globalSfx/traps/bumper.wav"), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("force", 0f, 1f, 0.5f), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("forceType", forceTypeNames, "ADDITIVE"), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("pulsateTarget", false), 1, 1, 0);
			
			// doFx is declared with 16 as its last argument, while every other property added here
			// passes 0.
			addPropertyInfo(new PropertyInfo("doFx", false), 1, 1, 16);
			
			// Change default values of certain properties.
			getPropertyInfo("animation").setDefault("NEUTRAL");
			getPropertyInfo("skin").setDefault("mg_bumper");
			getPropertyInfo("immobile").setDefault(new Boolean(false));
			getPropertyInfo("collisionType").setDefault(new Integer(1));
			getPropertyInfo("generalInfo").setNotUsed();
		}
		catch(InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), e);
		}
	}
	
	/**
	 *	Called when a WorldEvent is received by this object.
	 */
	public synchronized void handleWorldEvent( WorldEvent event ) {
		if( event.getType() == 46 ) {			
			// Pulse doFx to trigger the effect.
			setProperty("doFx", true);
			// Resetting at once leaves doFx false between events, so each type 46 event produces a
			// fresh change from false to true.
			setProperty("doFx", false);
		}
		// Every event, whether type 46 or not, still reaches the parent handler.
		super.handleWorldEvent(event);
	}
}
