/*
 * Camera trap that shows its state through animations: GREENBLINK while idle, activated or
 * untriggered, and REDBLINK while suspicious. On deactivation it plays the one-shot BUSTING
 * animation and sets the smash property, which the camera body answers with a sound and a texture
 * swap. When BUSTING ends, sequenceEnded switches to the looping BUSTED animation.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.character.AnimationSequence;

public class SurveillanceCameraMind extends DetectionTrapMind implements KVSTrap {
	
	private static final String REDBLINK_ANIM = "REDBLINK";
	private static final String GREENBLINK_ANIM = "GREENBLINK";
	private static final String BUSTING_ANIM = "BUSTING";
	private static final String BUSTED_ANIM = "BUSTED";
	
    /**
     * Registers the smash property that the camera body listens to, and starts the camera on a
     * looping GREENBLINK.
     */
    public void initPropertyInfo() {
 		super.initPropertyInfo();
 		try {
 			//Animation Properties
 			addPropertyInfo(new PropertyInfo("smash", false), 1, 1, 16);
 			
 			getPropertyInfo("skin").setDefault("hs_trap_camera_01");
    		getPropertyInfo("loop").setDefault(new Boolean(true));
    		getPropertyInfo("animation").setDefault(GREENBLINK_ANIM);
 			

 		} catch (InvalidPropertyValueException e) {
 			DebugLog.warnWithException("Invalid property set for " + this.getClass().getName(), e);
 		}
 		
 		
 	}
    
    public void sequenceEnded(AnimationSequence theSequence) {
    	super.sequenceEnded(theSequence);
		
    	// Only the end of BUSTING leads on to another animation, and the parent always handles the
    	// sequence first.
    	if(BUSTING_ANIM.equalsIgnoreCase(theSequence.name))
    	{
    		setProperty("loop", true);
			setProperty("animation", BUSTED_ANIM);
			Log.logInfo("BUSTED ANIM");
		}
    }
    
    public String getBaseEntityName() {
		return "hs_trap_camera00";
	}
    
    protected void onIdle() {
    	// The check avoids restarting GREENBLINK when it is already playing; names compare without
    	// regard to case. onSuspicious and onActivated use the same guard.
    	if(!getPropertyString("animation").equalsIgnoreCase(GREENBLINK_ANIM))
    	{
    		Log.logInfo("SurveillanceCameraMind: Setting the Green Light Anim");
    		setProperty("loop", true);
        	setProperty("animation", GREENBLINK_ANIM);
    	}
    }
    
    protected void onSuspicious() {
    	if(!getPropertyString("animation").equalsIgnoreCase(REDBLINK_ANIM))
    	{
    		Log.logInfo("SurveillanceCameraMind: Setting the RED Light Anim");
    		setProperty("loop", true);
        	setProperty("animation", REDBLINK_ANIM);
    	}
    }
    
    protected void onActivated() {
    	if(!getPropertyString("animation").equalsIgnoreCase(GREENBLINK_ANIM))
		{
			Log.logInfo("SurveillanceCameraMind: Setting the GREEN Light Anim");
			setProperty("loop", true);
			setProperty("animation", GREENBLINK_ANIM);
		}
    }
    
    protected int getDeactivationSubType()
	{
		return 18;
	}
    
	protected void onDeactivated() {
    	// BUSTING plays once so that its end reaches sequenceEnded; setting smash to true makes
    	// the body play the smash sound and swap to the off texture.
    	setProperty("loop", false);
		setProperty("animation", BUSTING_ANIM);
		setProperty("smash", true);
    }
    
	protected void onTriggered() {
        
    }
	
	protected void onUntriggered() {
		// Unlike the guarded callbacks, this one always resets to a looping GREENBLINK, and it
		// also turns the siren off.
		setProperty("loop", true);
		setProperty("animation", GREENBLINK_ANIM);
        setProperty("siren", false);
    }
	public int triggeredPoints() {
        return -400;
    }
    public int deactivatePoints() {
        return 300;
    }
    public boolean isActivated() {
        return getPropertyBool("active");
    }
}
