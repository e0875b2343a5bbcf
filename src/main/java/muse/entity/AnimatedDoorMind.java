package muse.entity;

import muse.util.Log;
import muse.util.DebugLog;
import muse.util.character.AnimatedSkin;
import muse.util.character.AnimationEngine;
import muse.util.character.AnimationEngineListener;
import muse.util.character.AnimationSequence;
import muse.util.character.Skin;

/**
 * Door mind counterpart of AnimatedDoorBody. It has no stand-alone check and starts with a ratio
 * of 1.0, which stays in effect if the skin is not animated.
 */
public class AnimatedDoorMind extends DoorMind implements AnimatedEntity, AnimationEngineListener {

	private float animRatio = 1.0f;
	private AnimationEngine animEngine;
	private long lastAnimTime;
    private boolean forceAnimUpdate;
	private Object animLock = new Object();


	/**
	 * This is called by the core to initialize this entity. This method is
	 * called by the Entity.coreInitialize() method to do entity type specific
	 * initializations.
	 */
	public final void initialize() {
		super.initialize();
		doPositionUpdate = false;
		// This callback routes duration changes to processPropertyChange, so the stored ratio can
		// follow the door's opening time.
		getProperty("duration").setCallback(this);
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
	 * Called during entity creation for initialization after
	 * setPropertyInfoList() on the client or the server. This method is called
	 * before the shape and sound collections are available, so they cannot be
	 * used here, however the state of the sound and shape are known at this
	 * point and can be updated. The PropertyInfo object should be fully
	 * initialized at this time. Typically the client updates the property
	 * attributes in this method to reflect hints on how this entity gets
	 * rendered.
	 */
	public void initPropertyInfo() {

		super.initPropertyInfo();
		try {
			getPropertyInfo("collisionType").setDefault(new Integer(4));
			getPropertyInfo("focusInfo").setDefault("FI_ANIMATEDDOOR_UNLOCKED");
			getPropertyInfo("focusInfoWhenLocked").setDefault("FI_ANIMATEDDOOR_LOCKED");
		} catch(InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity " +
									   getEntityName(), e);
		}
	}


	/**
	 * Called after the skin has been bound to the entity. The arguments describe
	 * why the skin is being bound to the entity.
	 * @param skin the skin that was bound to the entity.
	 */
	public void skinBound(Skin skin) {
		super.skinBound(skin);
		// With a null skin or no locale the previous engine reference, if any, is kept.
		if(skin == null || theLocale == null) return;

		animEngine = getAnimationEngine();
		if(animEngine != null) {
			animEngine.setLooping(false);
			animEngine.enableAutoIdle(false);
			// The ratio is computed here but handed to the engine only after the resting sequence
			// has been set.
			updateAnimRatio();
			animEngine.setListener(this);

			currentTime = theLocale.getWorldTime();
			if(getPropertyBool("isOpen"))
				animEngine.setCurrentSequence("OPENED", false, currentTime);
			else
				animEngine.setCurrentSequence("CLOSED", false, currentTime);
			animEngine.setAnimRatio(animRatio);
		}
		else {
			animEngine = null;
			Log.logWarning("Invalid skin type for entity " + getEntityName() + ".  The skin needs to be of type SHAPE.");
		}
	}


	/**
	 * Called on the client when the door should move to an open or closed position.
	 */
	protected void startMoving(boolean open) {

		super.startMoving(open);
		if(animEngine == null) return;

		AnimationSequence anim = animEngine.getCurrentSequence();
		currentTime = theLocale.getWorldTime();
		// Unlike the body, this skips only when the door already shows OPENED; a repeated open
		// request while OPENING restarts that sequence from its start.
		if(open && !anim.name.equals("OPENED")) {
			synchronized (animLock) {
				animEngine.setCurrentSequence("OPENING", false, currentTime);
				animEngine.setLooping(false);
				// On every start the engine is set not to loop and is explicitly un-suspended
				// before frames are advanced.
				animEngine.suspend(false);
			}
            // Makes the next update() advance the animation at once.
            forceAnimUpdate = true;
		}
		if(!open && !anim.name.equals("CLOSED")) {
			synchronized (animLock) {
				animEngine.setCurrentSequence("CLOSING", false, currentTime);
				animEngine.setLooping(false);
				animEngine.suspend(false);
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
		if(animEngine == null) return;

		// At most one advance per 1000/fps ms while moving; at 25 fps that is every 40 ms. A frame
		// rate of 0 gives an infinite interval, so only forced updates advance.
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
		if(name.equals("duration")) {
			// The stored ratio is refreshed here and handed to the engine if one is bound.
			if(animEngine != null) {
				updateAnimRatio();
				animEngine.setAnimRatio(animRatio);
			}
		}
		super.processPropertyChange(prop, postMessage);
	}


	/**
	 * Update the ratio between the OPENING animation duration and the current time
	 * it takes to open the door.
	 */
	private void updateAnimRatio() {
		// Example: an OPENING duration of 3000 with a duration property of 1500 gives 2.0. The
		// division is in float, so a duration of 0 gives Infinity.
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
		// Stops movement only when the finished sequence matches isOpen; an OPENING or CLOSING end
		// that no longer matches the door's state is ignored.
		if(getPropertyBool("isOpen") && sequence.name.equals("OPENING")) {
			stopMoving(false);
		}
		if(!getPropertyBool("isOpen") && sequence.name.equals("CLOSING")) {
			stopMoving(false);
		}
	}
	
}
