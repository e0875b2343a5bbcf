/*
 * Client side of an image controller: when the user triggers it while pointing at the "c_play"
 * contact point, it sets the "control" property to "texture", which ImageControllerMind acts on.
 * The "soundname" property callback keeps one sound loaded, and that sound plays on every accepted
 * trigger. Triggers are spaced by MINIMUM_DELAY of world time. initialize must run before
 * getFocusInfo or requestTrigger, because it sets target.
 */
package muse.entity;

import java.util.Hashtable;

/**
*	The class controls the client side body of an image controller.
*/
public final class ImageControllerBody extends EntityBody
{
	public static final long MINIMUM_DELAY = 1500;
	
	/**
	 * The first "soundname" callback passes this starting value to removeSound before any sound
	 * has been added.
	 */
	private int soundId = -7;
	
	private long lastTriggerTime = 0;
	private TargetFinder target;
	private Hashtable controlMap = new Hashtable(1);
	private String focusText = null;
		
	public ImageControllerBody()
	{
	}
	
	public final void initialize()
	{
		super.initialize();
		controlMap.put("c_play", "texture");
		getProperty("soundname").setCallback(this);
		// Forcing the callback loads the current sound at start instead of waiting for a change.
		getProperty("soundname").forceCallback();
		focusText = getString("FI_IMAGE_CONTROLLER_SHOW");
		target = (( LocaleBody ) theLocale).getTarget();
	}
	
	public void destroyed()
	{
		super.destroyed();
		target = null;
	}
	
	public String getFocusInfo()
	{
		String contactPointName = target.getContactPointName();
		if (contactPointName != null && controlMap.containsKey(contactPointName))
			return focusText;
		else
			return null;
	}
		
	protected void processPropertyChange(Property c, String debugLocation) 
	{
		if (c.getName().equals( "soundname" ))
		{			
			removeSound( soundId );
			soundId = addSound( c.getString( this ).trim() );
		}
		
		super.processPropertyChange(c, debugLocation);				
	}
	
	public void requestTrigger(int x, int y)
	{
		// The comparison is strict. With the last trigger at 0, a trigger at 2000 passes (2000 >
		// 1500), while one at 1500 or at 3000 after a 2000 trigger is ignored.
		if ( theLocale.getWorldTime() - lastTriggerTime > MINIMUM_DELAY && target.getContactPointName() != null)
		{
			lastTriggerTime = theLocale.getWorldTime();
			String contactPointName = target.getContactPointName();
			// Contact points not in controlMap still pass the delay check and play the sound but
			// set no control.
			if (controlMap.containsKey(contactPointName))
				setProperty("control", (String)controlMap.get(contactPointName));
			
			//always make a sound when we trigger
			theLocale.playSound(soundId);
		}
	}
}
