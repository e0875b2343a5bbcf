package muse.entity;

import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.util.character.AnimationEngine;
import muse.util.character.AnimationSequence;
import muse.util.character.Skin;

/**
 * Plays the '|'-separated list from the animations property, either in order or at random, and
 * loops a sound while the list is not empty.
 */
public class AnimatedObjectBody extends AnimatedBody {
	/**
	 * The fixed seed makes the random order repeat identically on every run.
	 */
	private   Random random = new Random( 555 );
	private   Vector animationList = new Vector(1);
	private   AnimationEngine animEngine = null;
	private   int currentIndex;

	/**
	 * Holds -7 until the first soundname callback assigns an id.
	 */
	private   int soundId = -7;

	/**
	 * This is called by the core to initialize this entity. This method is
	 * called from the locale's run thread, not the event handler's thread. It
	 * needs to be synchronized so that it can be ensured that no other core or
	 * gui activity will be posted for this entity. This method initializes this
	 * entity so that it can register its properties with the gui thread. When
	 * the remoteInitialize() method is called, the primary initializations are
	 * complete and the gui layer interfacing can begin.
	 *
	 * @param   locale Locale running in the core.
	 *
	 */
	public void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		getProperty("soundname").setCallback(this);
		// soundname is forced before animations is registered, so soundId is already set when the
		// looped sound first starts.
		getProperty("soundname").forceCallback();
		getProperty("animations").setCallback(this);
	}

	/**
	 * This is called by the core to initialize this entity. This method is
	 * called by the coreInitialize() method to do sub-type specific
	 * initializations. This method is called from the locale's run thread, no
	 * the event handler's thread. It needs to be synchronized so that it can be
	 * ensured that no other core or gui activity will be posted for this entity
	 * at the time of this call. When the remoteInitialize() method is called,
	 * the primary initializations are complete and the gui layer interfacing
	 * can begin.
	 *
	 */
	public void initialize() {
		super.initialize();
		getProperty("random").setCallback(this);
		getProperty("random").forceCallback();
	}

	/**
	 * This is called by the core when the destroy() method is called on this
	 * entity and after the world has been unloaded. This is typically called
	 * from the LocaleCore.destroy() or Entity.destroy() methods. This method
	 * should clean up references so the GC can dispose of this entity's data.
	 */
	public void destroyed() {
		super.destroyed();
		if(animEngine != null) {
			animEngine.unloadLocale(true);
		}
		animEngine = null;
	}

	/**
	 * Called after the skin has been bound to the entity. The arguments
	 * describe why the skin is being bound to the entity.
	 *
	 * @param   s Skin that was bound to the entity.
	 */
	public void skinBound(Skin s) {
		super.skinBound(s);


		animEngine = getAnimationEngine();
		// Forced here because the list can only be played once the engine for this skin is known.
		getProperty("animations").forceCallback();
	}

	/** Called to process a property change for this entity. */
	protected void processPropertyChange(Property prop, String postMessage) {

		String name = prop.getName();
		if(name.equals("animations")) { // Animate the object

			parseAnimations(prop.getString(this));

			// An empty list, or the absence of an engine, stops the looped sound instead.
			if(animEngine != null && animationList.size() > 0) {
				animEngine.enableAutoIdle(false);
				playFirstAnimation();

				if(theLocale != null) {
					theLocale.playSoundLoop(soundId, true);
				}
			} else {
				if(theLocale != null) {
					theLocale.stopSound(soundId);
				}
			}
		} else if (name.equals("soundname")) {
			removeSound(soundId);
			soundId = addSound(prop.getString(this).trim());
		}
		super.processPropertyChange(prop, postMessage);
	}

	private void parseAnimations(String animations) {
		animationList.clear();
		// StringTokenizer skips empty tokens: "A||B|" gives [A, B] and "" gives an empty list.
		StringTokenizer st = new StringTokenizer(animations, "|");
		while(st.hasMoreTokens()) {
			animationList.addElement(st.nextToken());
		}
	}

	public void sequenceEnded(AnimationSequence sequence) {
		super.sequenceEnded(sequence);
		// A single animation is not advanced here; its play mode is set in playFirstAnimation.
		if(animationList.size() > 1)
			playNextAnimation();
	}

	private void playFirstAnimation() {
		if(animationList.size() > 1) {
			setAnimation((String)animationList.get(0), true, currentTime);
			currentIndex = 0;
		} else {
			boolean loop = getPropertyBool("loop");
			// For a single animation the second argument is the inverse of the loop property.
			setAnimation((String)animationList.get(0), !loop, currentTime);
			currentIndex = 0;
		}
	}

	private void playNextAnimation() {
		if(animationList.size() == 0) return;
		if(animationList.size() == 1) {
			setAnimation((String)animationList.get(0), false, currentTime);
			currentIndex = 0;
		} else {
			// nextFloat is below 1, so next stays in 0..size-1; for example, size 3 and 0.7 give
			// 2. A value is drawn even in ordered mode, which advances the seeded sequence.
			int next  = (int) (random.nextFloat() * animationList.size());

			if(!getPropertyBool("random")) {
				// Ordered mode wraps around: with 3 entries, index 2 is followed by 0.
				next = currentIndex + 1;
				if(next >= animationList.size()) {
					next = 0;
				}
			}
			setAnimation((String)animationList.get(next), true, currentTime);
			currentIndex  = next;
		}
	}
}
