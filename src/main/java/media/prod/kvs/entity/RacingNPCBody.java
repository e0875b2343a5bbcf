/*
 * Body of a racing NPC that swaps its kart texture when the kartTexture property changes and plays
 * a random crash sound on certain collisions while driving. processPropertyChange only records the
 * new texture name, and update applies it once the skin is bound, so a change made before the skin
 * is ready is not lost.
 */
package media.prod.kvs.entity;

import muse.entity.AnimatedBody;
import muse.entity.Locale;
import muse.entity.NPCBody;
import muse.entity.Property;
import muse.entity.event.Event;
import muse.entity.event.MotionEvent;

public class RacingNPCBody extends NPCBody {

	private String pendingTexture;
	
	public void coreInitialize(Locale theLocale) {
		super.coreInitialize(theLocale);
		
		// Without this callback, processPropertyChange would not be told about kartTexture
		// changes.
		getProperty("kartTexture").setCallback(this);
	}
	
	public void update(long time) {
		super.update(time);
		
		if (pendingTexture != null && getSkin() != null && getSkin().isBound()) {
			// Retried on every update until the swap reports success; only then is the pending
			// name cleared.
			if (getSkin().swapMaterialTexture("characters/mk_act_cart_01.jpg", pendingTexture)) {
				pendingTexture = null;
			}
		}
	}
	
	protected void processPropertyChange(Property property, java.lang.String propertyValue) {
		super.processPropertyChange(property, propertyValue);
		
		if (property.getName().equals("kartTexture")) {
			pendingTexture = property.getString(this);
		}
	} 
	
	public void processEntityEvent(Event event) {
		super.processEntityEvent(event);
		switch (event.type) {
		// Motion events of type 11: flag 8 goes to floor-collision sound handling; otherwise a
		// crash plays only while driving, with flag 128 clear, and with the flags zero, containing
		// 32, or containing 256 with a target of type 4.
		case 11:
			MotionEvent shoveEvent = (MotionEvent)event;
			if (shoveEvent.hasFlag(8)) {
				((AnimatedBody)getBody()).manageFloorCollisionEventForSound(shoveEvent);
			} else if (!shoveEvent.hasFlag(128) &&
						isDriving() &&
						(shoveEvent.flags == 0 || shoveEvent.hasFlag(32) ||
								(shoveEvent.hasFlag(256) && shoveEvent.targetEntity.isType(4)))) {
				int crash = addSound(chooseCrashSound(), (byte) 3);
				theLocale.playSound(crash);
			}
			break;
		}
	}
	
	private String chooseCrashSound() {
		String crashSound;
		// Either of the two crash sounds, with even odds.
		if (Math.random() > 0.5d) {
			crashSound = "supermarket/cart_crash01.wav";
		} else {
			crashSound = "supermarket/cart_crash02.wav";
		}
		return crashSound;
	}
}
