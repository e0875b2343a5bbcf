/*
 * Body for the quiz robot that keeps three numbered sound variants in step with its soundname
 * property. initialize registers the property callback and forces it once, so
 * processPropertyChange loads the sounds at startup and again whenever the name changes. Events
 * pass straight to the superclass.
 */
package muse.game.entity;

import muse.entity.NPCBody;
import muse.entity.Property;
import muse.entity.event.Event;

public final class QuizRobotBody extends NPCBody
														 
{
	
	// sound variant ids
	private int 				soundVariantId0 	= -2;
	private int 				soundVariantId1 	= -2;
	private int 				soundVariantId2 	= -2;
	private boolean            	wasCollecting  	= false;
	private int                	timeOnCollection 	= 0;
	private float				turnUpdate			= 0.0f;
	private short				effectOption1		= 0;		




	public final void initialize() 
	{
		super.initialize();
		getProperty("soundname").setCallback(this);
		getProperty("soundname").forceCallback();
	}
	
	public void update(long elapsed)
	{
		// With a step of 1 and a rate of 2 the counter alternates between 0 and 1: 0 becomes 1,
		// then 1 becomes 2 and wraps to 0.
		this.turnUpdate += 1.0f;
		float turnRate = 2.0f;
		
		while (this.turnUpdate >= turnRate)
		{
			this.turnUpdate -= turnRate;
		}
		
	}

	public void processEntityEvent(Event theEvent) 
	{
		switch (theEvent.type) {
													  
		default:
			super.processEntityEvent(theEvent);
			break;
		}
	}
	
	protected void processPropertyChange(Property prop, String oldValue) 
	{
		if (prop.getName().startsWith("soundname")) 
		{
			// remove old sound variant
			
			removeSound(soundVariantId0);
			removeSound(soundVariantId1);
			removeSound(soundVariantId2);
			
			// add next sound variant
			String soundBank = prop.getString(this).trim();
			
			// A name with no dot leaves the old sounds removed and adds none.
			if (!soundBank.equals("")
				&& (soundBank.lastIndexOf(".") >= 0)) 
			{
				// Splits at the last dot, so "robot.wav" yields robot0.wav, robot1.wav and
				// robot2.wav, and "a.b.wav" keeps "a.b" as the name.
				String type = soundBank.substring(soundBank.lastIndexOf("."));
				String name = soundBank.substring(0, soundBank.lastIndexOf("."));
				
				soundVariantId0 = addSound(name + "0" + type);
				soundVariantId1 = addSound(name + "1" + type);
				soundVariantId2 = addSound(name + "2" + type);
			}
		}
		
		super.processPropertyChange(prop, oldValue);
	}
	

}
