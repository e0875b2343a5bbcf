package muse.entity;

import muse.util.Log;
import muse.util.character.AnimatedSkin;
import muse.util.character.AnimationEngine;
import muse.util.character.AnimationEngineListener;
import muse.util.character.AnimationSequence;
import muse.util.character.Skin;

/**
 * Client-side door body that drives the door's OPENING and CLOSING sequences from the entity's
 * animation engine and stops the door's movement when the matching sequence ends. All animation
 * work is skipped when running stand-alone.
 */
public class AnimatedDoorBody extends DoorBody implements AnimatedEntity, AnimationEngineListener {

	private Object animLock = new Object();
    private boolean forceAnimUpdate = false;

	private float animRatio;
	private AnimationEngine animEngine;
	private long lastAnimTime;


	/**
	 * This is called by the core to initialize this entity. This method is
	 * called by the Entity.coreInitialize() method to do entity type specific
	 * initializations.
	 */
	public void initialize() {
		super.initialize();
		doPositionUpdate = false;
		if(!isStandAlone) {
			getProperty("duration").setCallback(this);
		}
	}


	/**
	 * This is called by the core when the destroy() method is called on this
	 * entity and after the world has been unloaded. This is typically called
	 * from the LocaleCore.destroy() or Entity.destroy() methods. This method
	 * should clean up references so the GC can dispose of this entity's data.
	 */
	public void destroyed() {
		super.destroyed();
		animEngine = null;
	}


	/**
	 * Called on the client when the door should move to an open or closed position.
	 */
	protected void startMoving(boolean open) {
		super.startMoving(open);
		// Without an engine (no skin bound yet, or a skin that gave none) only the base movement
		// runs.
		if(isStandAlone || animEngine == null) return;

		AnimationSequence anim = animEngine.getCurrentSequence();
		currentTime = theLocale.getWorldTime();
		// OPENING is set only when it is not already playing, so a repeated open request keeps the
		// sequence going from its current frame.
		if(open && !anim.name.equals("OPENING")) {
			synchronized (animLock) {
				animEngine.setCurrentSequence("OPENING", false, currentTime);
			}
			// Makes the next update() advance the animation at once instead of waiting out the
			// frame interval.
			forceAnimUpdate = true;
		}
		if(!open && !anim.name.equals("CLOSING")) {
			synchronized (animLock) {
				animEngine.setCurrentSequence("CLOSING", false, currentTime);
			}
			forceAnimUpdate = true;
		}
	}


	/**
	 * Called on the client to update this entity. This is called from the LocaleClode.update() method.
	 * @param curTime the current time in the world when this entity is being updated.
	 */
	public void update(long curTime) {

		super.update(curTime);
		if(isStandAlone || animEngine == null) return;

		// Frames advance only while moving and at most once per 1000/fps ms; at 20 fps that is
		// every 50 ms. A forced update ignores the interval.
		if(isMoving() && (forceAnimUpdate || (curTime - lastAnimTime >= (1000.0f / animEngine.getCurrentAnimFPS())))) {
			synchronized (animLock) {
				animEngine.updateAnimation(curTime);
				lastAnimTime = curTime;
			}
			forceAnimUpdate = false;
		}
	}


	/**
	 * Called to process a property change for this entity.
	 * @param prop <code>Property</code> object that represents the value that changed.
	 * @param postMessage String The message that was posted with the property
	 * change if one was specified and notifications are enabled on the server,
	 * otherwise this is <code>null</code>
	 */
	protected void processPropertyChange(Property prop, String postMessage) {

		String name = prop.getName();
		// A new duration recomputes the ratio and pushes it to the engine, so the sequence
		// stretches to the new opening time.
		if(!isStandAlone && name.equals("duration")) {
			if(animEngine != null) {
				updateAnimRatio();
				animEngine.setAnimRatio(animRatio);
			}
		}
		super.processPropertyChange(prop, postMessage);
	}


	/**
	 * Called after the skin has been bound to the entity. The arguments describe
	 * why the skin is being bound to the entity.
	 * @param skin the skin that was bound to the entity.
	 */
	public void skinBound(Skin skin) {
		super.skinBound(skin);
		if(isStandAlone) return;
		// With a null skin or no locale the previous engine reference is kept unchanged.
		if(skin != null && theLocale != null) {
			animEngine = getAnimationEngine();
			if(animEngine != null) {
				animEngine.setLooping(false);
				animEngine.enableAutoIdle(false);
				updateAnimRatio();
				animEngine.setAnimRatio(animRatio);
				currentTime = theLocale.getWorldTime();
				animEngine.setListener(this);
				// The resting sequence follows isOpen, so a door that loads open does not show
				// closed.
				if(getPropertyBool("isOpen"))
					animEngine.setCurrentSequence("OPENED", false, currentTime);		
				else
					animEngine.setCurrentSequence("CLOSED", false, currentTime);
			} else {
				animEngine = null;
				Log.logWarning("Invalid skin type for entity " + getEntityName() +
							  ".  The skin needs to be of type SHAPE.");
			}
		}
	}


	/**
	 * Update the ratio between the OPENING animation duration and the current time
	 * it takes to open the door.
	 */
	private void updateAnimRatio() {
		// Example: an OPENING duration of 2000 and a duration property of 1000 give a ratio of
		// 2.0. The division is in float, so a duration of 0 gives Infinity. If the skin is not
		// animated the previous ratio, initially 0 here, is kept.
		long duration = getProperty("duration").getInt(this);
		Skin s = getSkin();
		if(s != null && s.isAnimated()) {
			animRatio = (float)((AnimatedSkin)getSkin())
				.getAnimatedCore().getAnimationSequence("OPENING", "NEUTRAL").duration / duration;
		}
	}


	/**
	 * Called when the animation engine starts a new sequence.
	 */
	public void sequenceStarted(AnimationSequence oldSequence,
								AnimationSequence newSequence) {}


	/**
	 * Called when the animation engine ends a sequence.
	 */
	public void sequenceEnded(AnimationSequence sequence) {
		// Movement stops only when the ended sequence matches the current isOpen state; an OPENING
		// that finishes after isOpen became false is ignored.
		if(getPropertyBool("isOpen") && sequence.name.equals("OPENING")) {
			stopMoving(false);
		}
		if(!getPropertyBool("isOpen") && sequence.name.equals("CLOSING")) {
			stopMoving(false);
		}
	}
	

}
