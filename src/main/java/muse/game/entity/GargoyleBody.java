/*
 * Client body of an animated gargoyle. A change to its trigger property plays one of three
 * numbered talk sounds and loops the TALK animation. It returns to NEUTRAL when a sound reports
 * audio event type 1, or when a control event with primary 4 arrives. The soundname property gives
 * a base file name from which the three variant files are derived. While talking is set, further
 * triggers are ignored.
 */
package muse.game.entity;

import java.util.Random;

import muse.entity.AnimatedBody;
import muse.entity.Property;
import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.util.audio.AudioEvent;
import muse.util.audio.AudioEventListener;

/**
 * GargoyleBody type entity.
 */
public final class GargoyleBody extends AnimatedBody implements AudioEventListener {

	/** Sound ids of the three talk variants. */
	private int talkSoundId0 = -7, talkSoundId1 = -7,
			talkSoundId2 = -7;

	/**
	 * Created with a fixed seed in initialize, so the order of talk picks is the same every time.
	 */
	private Random random;

	/**
	 * Blocks a new talk until controllerUpdate or the control event resets it.
	 */
	private boolean talking = false;

	public final void initialize() {
		random = new Random(747L);
		super.initialize();
		getProperty("soundname").setCallback(this);
		getProperty("soundname").forceCallback();
		// Unlike soundname, this callback is not forced, so loading the entity does not start a
		// talk.
		getProperty("trigger").setCallback(this);
	}

	public void processEntityEvent(Event e) {
		switch (e.type) {
		
		case Event.CONTROL:
			if (((ControlEvent) e).primary == 4) {
				setAnimation("NEUTRAL", false, currentTime);
				talking = false;
				super.processEntityEvent(e);
				return;
			}
			super.processEntityEvent(e);
			return;
		default:
			super.processEntityEvent(e);
			return;
		}
	}

	/**
	 * Called back by the audio system for sounds added with this object as listener.
	 */
	public synchronized void controllerUpdate(AudioEvent ce) {
		switch (ce.getType()) {
		case 1:
			setAnimation("NEUTRAL", false, currentTime);
			talking = false;
			break;
		}
	}

	private void playRandomTalk() {
		if (!talking) {

			// nextFloat is in [0, 1), so the product is in [0, 2). Rounding gives 0 for values
			// below 0.5, 1 for 0.5 to 1.5, and 2 above that. Variant 1 is therefore picked about
			// half the time and the other two about a quarter each.
			int lucky = Math.round(random.nextFloat() * 2);

			if (lucky == 0) {
				theLocale.playSound(talkSoundId0);
			} else if (lucky == 1) {
				theLocale.playSound(talkSoundId1);
			} else if (lucky == 2) {
				theLocale.playSound(talkSoundId2);
			}
			talking = true;
			setAnimation("TALK", true, currentTime);
		}
	}

	protected void processPropertyChange(Property property,
			String oldValue) {
		String name = property.getName();
		if (name.equals("trigger")) {
			playRandomTalk();
		} else if (name.equals("soundname")) {
			String sound = property.getString(this).trim();
			// A blank name keeps the previously loaded sounds.
			if (!sound.equals("")) {
				// The ids start at -7, so the first load passes that value to removeSound.
				removeSound(talkSoundId0);
				removeSound(talkSoundId1);
				removeSound(talkSoundId2);
				// The name must contain a dot. For example, dream/talk.wav splits into head
				// dream/talk and tail .wav, giving dream/talk0.wav, dream/talk1.wav and
				// dream/talk2.wav.
				String tail = sound.substring(sound.lastIndexOf("."));
				String head = sound.substring(0, sound.lastIndexOf("."));
				talkSoundId0 = addSound(head + "0" + tail, this);
				talkSoundId1 = addSound(head + "1" + tail, this);
				talkSoundId2 = addSound(head + "2" + tail, this);
			}
		}
		super.processPropertyChange(property, oldValue);
	} // processPropertyChange()

}
