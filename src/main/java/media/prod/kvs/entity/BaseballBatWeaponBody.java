/*
 * Melee body for the bat. When the locale has a target, the bat is in a combat cell and more than
 * dischargeDelay has passed since launchTime, it plays SWING and passes the trigger on. When the
 * SWING sequence ends, it returns to NEUTRAL.
 */
package media.prod.kvs.entity;

import muse.entity.Locale;
import muse.entity.LocaleBody;
import muse.game.entity.weapon.MeleeBody;
import muse.util.DebugLog;
import muse.util.character.AnimationSequence;

public class BaseballBatWeaponBody extends MeleeBody {
	
	public final void coreInitialize(Locale theLocale) {
		this.fireSound = "/residence/swings_bat.wav";
		super.coreInitialize(theLocale);
	}
	
	public void requestTrigger(int callerEID, int targetEID) {
		LocaleBody localeBody = (LocaleBody) this.theLocale;
		if(localeBody.getTarget()!=null) {
			localeBody.getTarget().getTargetDistance();
			if(this.projectileManager!=null && isInCombatCell()) {
				if((currentTime - launchTime) > dischargeDelay) {
					this.setProperty(this, (byte) 1, "animation", "SWING", 0, false, 0f);
					// The callerEID and targetEID arguments are not used; the holder's ID is
					// passed for both.
					super.requestTrigger(this.getHolder().getEntityID(), this.getHolder().getEntityID());
				}
			} else {
				DebugLog.debugPrint(localeCore.getCellList()[getCellID()].name + " is a no combat zone or combat is disabled.");
			}
		}
	}
	
	public void sequenceEnded(AnimationSequence sequence) {
		if(sequence.getName().equals("SWING")) {
			this.setProperty(this, (byte) 1, "animation", "NEUTRAL", 0, false, 0f);
		}
	}
	
}
