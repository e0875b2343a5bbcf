/*
 * Motion-sensor trap built on DetectionTrapMind. It sets skin and broadcast defaults, never sees
 * crouched enemies, and turns the siren on or off from the trap callbacks it overrides. When
 * deactivated, it finds the underwear entity paired with it by name, hides that entity and
 * attaches it through the sensor's hand contact point. skinBound must have looked up that contact
 * point first.
 */
package media.prod.kvs.entity;

import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.LocaleCore;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;

public class MotionSensorMind extends DetectionTrapMind {

	/**
	 * Stays null until skinBound runs with a non-null skin and a non-null locale; every use below
	 * checks for null first.
	 */
	private ContactPoint handContactPoint = null;
	
	public void skinBound(Skin skin) {
		super.skinBound(skin);
		if (skin != null) {
			if (theLocale != null) {
				handContactPoint = skin.getContactPoint("c_hand");
			}
		}
	}
	
	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			getPropertyInfo("skin").setDefault("hs_trap_motionsensor_01");
			// broadcastSelf starts at -1; onActivated sets it back to -1 and onDeactivated changes
			// it to 500.
			getPropertyInfo("broadcastSelf").setDefault(new Integer(-1));
			
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property set for " + this.getClass().getName(), e);
		}

	}
	
	public String getBaseEntityName() {
		return "hs_trap_motionsensor";
	}
	
	/**
	 * A crouched enemy is never seen by this sensor; for any other enemy the parent's
	 * line-of-sight test decides.
	 */
	protected boolean hasLineOfSight(java.lang.Integer enemyId) {
		Entity enemy = localeCore.getEntity(enemyId);
		
		// if we're not crouched then we might be able to
		// see the player
		if (!enemy.isCrouched()) {
			return super.hasLineOfSight(enemyId);
		}
		
		return false;
	}
	protected int getDeactivationSubType() {
		return 17;
	}
    protected void onTriggered() {
    }
    protected void onUntriggered() {
        setProperty("siren", false);
    }
    protected void onActivated() {
        setProperty("broadcastSelf", -1);
        if (handContactPoint != null) {
        	// Called with a null object and null point, unlike the deactivation path, which passes
        	// the paired underwear and its hand contact point.
        	handContactPoint.attachObject(this, null, null);
        }
    }
    protected void onDeactivated() {
    	setProperty("broadcastSelf", 500);
    	Log.logInfo("MOTION SENSOR was destroyed by UNDERWEAR");
    	hideUnderwearAndAttach();
    }
    protected void onSuspicious() {
    }
    protected void onIdle() {
    }

    /**
     * Does nothing when no paired underwear exists. Otherwise it hides the underwear first, then
     * attaches it if the hand contact point was found. The underwear's skin must be present
     * because its c_hand point is read.
     */
    private void hideUnderwearAndAttach() {
    	Entity underwear = findPairedUnderwear();
    	if (underwear != null) {
    		underwear.setProperty(underwear, (byte) 3, "hidden", null, 0, false, 0.0f);
    		
    		if (handContactPoint != null) {
    			handContactPoint.attachObject(this, underwear, underwear.getSkin().getContactPoint("c_hand"));
    		}
    	}
    	
    }
    
    // the paired underwear shares the last two characters of this sensor's name
    private Entity findPairedUnderwear() {
    	String entityName = getEntityName();
    	// Requires a name of at least two characters; a sensor whose name ends in "07" looks up
    	// the underwear base name followed by "07".
    	String entityTail = entityName.substring(entityName.length() - 2, entityName.length());
    	return ((LocaleCore)theLocale).getEntityByName(DummyUnderwearMind.getStaticBaseName() + entityTail);
    }
    
    /**
     * Unlike onTriggered, which does nothing, this path sets triggered and siren to true and
     * passes chkType on to sendAlarmEvent.
     */
    protected void onOtherWorldEvent(int chkType, int oldAlarmLevel) {
    	setProperty("triggered", true);
    	setProperty("siren", true);
    	sendAlarmEvent(chkType);
    }
    
    public int triggeredPoints() {
        return -500;
    }
    public int deactivatePoints() {
        return 300;
    }
    public boolean isActivated() {
        return getPropertyBool("active");
    }
}
