package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;
import muse.util.TimeKeeper;

public class HamperMind extends AmmoDistributorMind {

	// The default quantity held by the hamper
	private static final int DEFAULT_QUANTITY = 10;
	
	// The time it takes to refill for the hamper
	private static final int REFILL_DELAY_MS = 30000;

	
	// The time at which the hamper was last emptied
	private long lastEmptiedTime = 0;


	public void initPropertyInfo() {
		super.initPropertyInfo();
		
		try {
			PropertyInfo info;
			
			info = getPropertyInfo("focusInfo");
			info.setDefault("FI_HAMPER");
			
			info = getPropertyInfo("skin");
			info.setDefault("hs_obj_hamper_01");
			
			info = getPropertyInfo("contentDetail");
			info.setDefault(new Integer(17));
			
			info = getPropertyInfo("quantity");
			// The hamper starts with DEFAULT_QUANTITY (10).
			info.setDefault(new Integer(DEFAULT_QUANTITY));

		} catch (InvalidPropertyValueException e) { 
			DebugLog.warnWithException("Invalid property set for " + this.getClass().getName(), e);
		} 
	}

	
	public String getBaseEntityName() {
		return "hs_obj_hamper";
	}

	
	// Deactivate and note the start of the regeneration period
	protected void onAmmoCharged() {
		setProperty("active", false);
		// The refill delay is measured from this game time. update compares it with its own
		// currentTime, so both must be on the same clock.
		lastEmptiedTime = TimeKeeper.getGameTime();
	}
	
	
	public void update(long currentTime) {
		// Reactivates once REFILL_DELAY_MS (30000) has passed since emptying. With lastEmptiedTime
		// 0, an inactive hamper reactivates once currentTime reaches 30000.
		if (!active && (currentTime - lastEmptiedTime) >= REFILL_DELAY_MS) {
			setProperty("active", true);
		}
	}
}
