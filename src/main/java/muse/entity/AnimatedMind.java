package muse.entity;

import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.entity.event.MotionEvent;
import muse.util.DebugLog;
import muse.util.character.AnimatedSkin;
import muse.util.character.AnimationEngine;
import muse.util.character.AnimationEngineListener;
import muse.util.character.AnimationSequence;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;

/**
 * Base mind for animated characters. It throttles animation updates by the skin's frame rate,
 * recomputes contact points on frame changes, runs hand-to-hand combat mode with its automatic
 * timeout, and forwards sound and combat requests to the body.
 */
public abstract class AnimatedMind extends EntityMind implements AnimatedEntity, RemoteSoundPlayback, AnimationEngineListener {

	/**
	 * The time it was last updated.
	 */
	private long lastAnimTime;

	/**
	 * Temporary arrays for updating animation contact points.
	 */
	private float position[] = new float[3];
	private float rotation[] = new float[3];
	
    /**
     * The number of milliseconds to stay in H-2-H state before turning it off
     *  automatically
     */
	private static final int    h2hTimeout = 5000;

    /**
     * Start time of H-2-H mode
     */
	private long    h2hStartTime;
	
	/**
	 * True if we're in an exclusive hand-to-hand combat mode.
	 */
	private boolean h2hMode = false;
	
	/**
	 * True if we should automatically switch out of h2hmode.
	 */
	private boolean autoH2hMode = true;
	
	/**
	 * Saved reference to an entity that was swapped out when
	 * we switched into hand-to-hand combat mode.
	 */
	private Entity savedItem;

	/**
	 * A temporary array for setting up the jump force.
	 */
	private float[] jumpForce = new float[3];


	/**
	 * Local copy of the body for performance reasons.
	 */
	private AnimatedBody animBody;


	/** 
	 * Object initializer for serialization.
	 */
	public AnimatedMind() { } 


	/** 
	 * Object initializer.
	 */
	public AnimatedMind(int entityId) {
		super(entityId);
	}


	/**
	 * This is called by the core when the destroy() method is called on this entity and
	 * after the world has been unloaded. This is typically called from the LocaleCore.destroy()
	 * or Entity.destroy() methods. This method should clean up references so the GC can dispose
	 * of this entity's data.
	 */
	public void destroyed() {
		super.destroyed();
		savedItem = null;
		animBody = null;
	}


	/**
	 * This is called by the core to initialize this entity. This method is called by
	 * the Entity.coreInitialize() method to do entity type specific initializations.
	 */
	public void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		enableSound();
		// Without these callbacks, changes to moveratio and animratio would never reach
		// processPropertyChange and so never reach the engine.
		getProperty("moveratio").setCallback(this);
		getProperty("animratio").setCallback(this);

		// Cache the body for optimization.
		animBody = (AnimatedBody)getBody();
	}


	/**
	 * Called during entity creation for initialization after setPropertyInfoList() on the client or the server.
	 * This method is called before the shape and sound collections are available, so they cannot be used here,
	 * however the state of the sound and shape are known at this point and can be updated. The PropertyInfo
	 * object should be fully initialized at this time. Typically the client updates the property attributes in
	 * this method to reflect hints on how this entity gets rendered.
	 */
    public void initPropertyInfo() {
        super.initPropertyInfo();
		try {
				// Animation name and whether the animation should loop.
				addPropertyInfo(new PropertyInfo("animation", 0, Integer.MAX_VALUE, ""), 1, 1, 0);
				addPropertyInfo(new PropertyInfo("loop", false), 1, 1, 0);

				// Pointer to default focus info text.
				// defaultFocusInfo: A pointer to the local info string from I18N which
				//                   tells the player some generic facts about this NPC.
				addPropertyInfo(new PropertyInfo("focusInfo", ""), 1, 258, 0);

				// Pointer to general icon info text.
				// generalInfo: A pointer to the local info string from I18N which tells
				//              the player some generic facts about this NPC.
				addPropertyInfo(new PropertyInfo("generalInfo", ""), 1, 258, 0);

				// These two act as requests: playback() and removeSound() set them so that the
				// body sees each request as a property change.
				addPropertyInfo(new PropertyInfo("playback", ""), 1, 258, 16);
				addPropertyInfo(new PropertyInfo("removeSound", ""), 1, 258, 16);

				// Sets the ratio between time to dilate when the animation
				// is set to the specified frame rate and when moving them via
				// EntityBody.setMoveRatio().
				addPropertyInfo(new PropertyInfo("moveratio", 0.0f, Float.MAX_VALUE, 1.0f), 1, 258, 16);

				// Sets the ratio between time to dilate when the animation
				// is set to the specified frame rate and when moving them via
				// AnimationEngine.updateAnimation().
				addPropertyInfo(new PropertyInfo("animratio", 0.0f, Float.MAX_VALUE, 1.0f), 1, 258, 16);

				// Current H-2-H mode if true.
				addPropertyInfo(new PropertyInfo("h2hmode", false), 1, 258, 16);

				// Driving status.
				addPropertyInfo(new PropertyInfo("isDriving", false), 1, 258, 16);

				// Steering state; above 0.98 the z rotation is held at 0.
				addPropertyInfo(new PropertyInfo("steeringBroken", 0.0f, 1.0f, 1.0f), 1, 258, 16);

				// The amount of time left on the paralysis effect.
				addPropertyInfo(new PropertyInfo("slickTime", 0, Integer.MAX_VALUE, 0)
								, 1, 1, 0);
			
		} catch(InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), e);
		}
    }

	
	/**
	 * Called on the client to update this entity. This is called from the LocaleClode.update() method.
	 * @param curTime the current time in the world when this entity is being updated.
	 */
	public void update(long curTime) {

		// animBody is set only in coreInitialize and cleared in destroyed, so update() relies on
		// running between the two.
		super.update(curTime);

		// Advances at most once per 1000/fps ms; with the 10 fps fallback from getAnimFPS that is
		// every 100 ms. A frame rate of 0 gives an infinite interval, so no advance happens.
		if(curTime - lastAnimTime >= (1000.0f / getAnimFPS())) {
			AnimationEngine animEngine = getAnimationEngine();
			int lastFrameIndex = -1;
			if(animEngine != null) {
				lastFrameIndex = animEngine.getCurrentFrame();	
				animEngine.updateAnimation(curTime);
			}
			lastAnimTime = curTime;

			// Check if we need to update any contact points.
			if(animEngine != null && (animEngine.getCurrentFrame() != lastFrameIndex)) {
				Skin skin = getSkin();
				if(skin != null && skin.getContactPointCount() > 0) {
					getPosition(position);
					getRotation(rotation);
					if(isType(5))
						rotation[0] = 0;
					skin.computeContactPoints(curTime, position, rotation, false, true);
				}
			}
		}

		// Check if we should exit h2h mode.
		if(h2hMode && curTime > h2hStartTime + h2hTimeout && autoH2hMode) {
			activateH2Hmode(false, true, false);
		}

		// #HACKED!! One more hack added on top of just the steering property check!!
		// If the steeringBroken property is reset then reset the rotation to 0.
		if(getPropertyFloat("steeringBroken") > 0.98f) {
			// With the default steeringBroken of 1.0 the z rotation is held at 0 on every update.
			getRotation(rotation);
			rotation[2] = 0;
			setRotation(rotation);
		}
		else { // #HACKED!! I'm going to insert a dummy rotation on the z axis.
			// Otherwise z swings between -10 and 10 with a period of about 628 ms of world time;
			// at curTime 157 it is about 10.
			getRotation(rotation);
			rotation[2] = (float)(10.0 * Math.sin(curTime / 100.0f));
			setRotation(rotation);
		}

		// Have the animated body send any pending periodic sound events.
		animBody.sendPeriodicSoundEvents(curTime);
	}


	/**
	 * Called to notify this mind that the current item this entity is using has changed.
	 * @param newItem <code>Entity</code> instance indicating the current item.
	 * if no current item is specified.
	 * @pre the current item prior to this call is different than newItem.
	 */
	public void currentItemChanged(Entity newItem) {

		// Picking up a non-null item ends automatic H-2-H mode without restoring the saved item,
		// so the new item stays current.
		super.currentItemChanged(newItem);

		// See if this means that H-2-H mode was deactivated.
		if(inH2Hmode() && autoH2hMode && newItem != null)
			activateH2Hmode(false, false, false);
	}


	/**
	 * Called when the animation engine starts a new sequence.
	 */
	public void sequenceStarted(AnimationSequence oldSequence,
								AnimationSequence newSequence) {}


	/**
	 * Called when the animation engine ends a sequence.
	 */
	public void sequenceEnded(AnimationSequence sequence) {}


	/**
	 * Called to set a new AnimationEngine trigger character state.
	 */
	public void requestTrigger(int chr, int chrCount) {}


	/**
	 * Returns whether the animated body reports that this entity is driving.
	 */
	public final boolean isDriving() {
		return ((AnimatedBody)getBody()).isDriving();
	}

	
	/**
	 * Sets the ratio between time to dilate when the animation
	 * is set to the specified frame rate and when moved via
	 * setLocation() or setRotation().
	 */
	void setMoveRatio(float ratio) {
		DebugLog.debugPrint("New movement ratio: " + ratio);
		// Without an engine the call has no effect on the animation.
		AnimationEngine animEngine = getAnimationEngine();
		if(animEngine != null)
			animEngine.setMoveRatio(ratio);
	}

	
	/**
	 * Sets the ratio between time to dilate when the animation
	 * is set to the specified frame rate and when moved via
	 * updateAnimation().
	 */
	void setAnimRatio(float ratio) {
		DebugLog.debugPrint("New animation ratio: " + ratio);
		AnimationEngine animEngine = getAnimationEngine();
		if(animEngine != null)
			animEngine.setAnimRatio(ratio);
	}
	

	/**
	 * Called to process a property change for this entity and then calls
	 * onPropertyChange(prop) with the modified property after changes have
	 * been applied to the entity.
	 * @param prop <code>Property</code> object that represents the value that changed.
	 * @param postMessage <code>String</code> message if the property change is being
	 * posted to the server otherwise this is <code>null</code>
	 */
	protected void processPropertyChange(Property prop, String postMessage) {
		String name = prop.getName();
		// Ratios reach the engine before super runs, so later handlers already see the updated
		// engine.
		if(name.equals("moveratio"))
			setMoveRatio(prop.getFloat(this));
		else if(name.equals("animratio"))
			setAnimRatio(prop.getFloat(this));
		super.processPropertyChange(prop, postMessage);
	}

	
	/**
	 * Gets the anim fps for this entity.
	 */
	public float getAnimFPS() {
		// Skins that are not animated fall back to 10 fps.
		Skin s = getSkin();
		if(s != null && s.isAnimated())
			return ((AnimatedSkin)s).getCurrentAnimFPS();
		else
			return 10.0f;
	}


	/**
	 * Plays the specified sound.  Overrides the default implementation to
	 * send the request to the body.
	 */
	public void playback(String soundName) {
		setProperty("playback", soundName);
	}


  /**
   * Removes the specified sound.  Overrides the default implementation to
   * send the request to the body.
   */
  public void removeSound(String soundName) {
    setProperty("removeSound", soundName);
  }

	
	/**
	 * Applies an upward force and plays the jump animation.
	 */
	public void doJump() {
		// Re-activating while already in H-2-H mode only refreshes the timer and the h2hmode
		// property.
		if(inH2Hmode())
			activateH2Hmode(true, true, false);
		// The force array is reused between jumps, so all three components are set each time.
		jumpForce[0] = 0;
		jumpForce[1] = 500;
		jumpForce[2] = 0;
		theLocale.applyForce(this, jumpForce, (byte) 21);

		// Set the jump animation sequence on this entity.
		setAnimation("JUMP", false, theLocale.getWorldTime());
	}

	
	/**
	 * Switches into hand to hand mode and plays a random punch animation.
	 */
	public void doPunch() {
		// Set a random punch animation sequence on this entity.
		activateH2Hmode(true, true, false);
		// Activation happens before this check, so a repeated punch during a punch extends the
		// H-2-H timer without restarting the animation. doKick and doSpecialMove follow the same
		// rule.
		if(getCurrentAnimationName().startsWith("H2H-PUNCH"))
			return;
		setAnimation(((AnimatedSkin)getSkin()).getRandomSequence("H2H-PUNCH").name, true, theLocale.getWorldTime());
	}


	/**
	 * Switches into hand to hand mode and plays a random kick animation.
	 */
	public void doKick() {
		// Set a random kick animation sequence on this entity.
		activateH2Hmode(true, true, false);
		if(getCurrentAnimationName().startsWith("H2H-KICK"))
			return;
		setAnimation(((AnimatedSkin)getSkin()).getRandomSequence("H2H-KICK").name, true, theLocale.getWorldTime());
	}


	/**
	 * Switches into hand to hand mode and plays a random special move
	 * animation, unless the entity is in motion.
	 */
	public void doSpecialMove() {
		if(isInMotion())
			return;

		// Set a random move animation sequence on this entity.
		activateH2Hmode(true, true, false);
		if(getCurrentAnimationName().startsWith("H2H-SPECIAL"))
			return;
		setAnimation(((AnimatedSkin)getSkin()).getRandomSequence("H2H-SPECIAL").name, true, theLocale.getWorldTime());
	}


	/**
	 * Returns true if we're in an exclusive hand to hand combat mode.
	 */
	public boolean inH2Hmode() {
		return h2hMode;
	}
	

	/**
	 * Sets whether switching into a H-2-H mode automatically switches
	 * us back out.
	 */
	public void enableAutoH2Hmode(boolean enable) {
		autoH2hMode = enable;
	}

	
	/**
	 * Switch into or out of hand to hand combat animation mode.
	 */
	public void activateH2Hmode(boolean activate, boolean swapItem, boolean isThrown) {
		if(activate) {
			// The item is saved and the modifier set only on entering the mode; repeated
			// activation keeps the first saved item instead of overwriting it with null.
			if(!h2hMode) {
				if(swapItem) {
					savedItem = _getCurrentItem();
					setCurrentItem(null);
				}
				setAnimationModifier("H2H-", "H2H-IDLE1");
			}
			h2hMode = true;
			setProperty("h2hmode", true);
			// Every activation restarts the timeout, even when already in the mode.
			h2hStartTime = theLocale.getWorldTime();
		}
		else {
			h2hMode = false;
			setProperty("h2hmode", false);
			setAnimationModifier(null, null);
			// savedItem is not cleared after being restored, so a later exit with swapItem true
			// restores it again.
			if(swapItem && savedItem != null)
				setCurrentItem(savedItem);
			// Collision detection on c_hand is turned off whenever the mode ends.
			ContactPoint cp = getSkin().getContactPoint("c_hand");
			if(cp != null)
				cp.enableCollisionDetection(false);
		}
	}


	/**
	 * Called to process any asynchronous events associated with this entity. A
	 * significant amount of processing may occur within this method, but
	 * remember this is asynchronous with respect to the simulation main loop.
	 * This BLOCKS the current thread for the duration of this call.
	 * @param event  The <code>Event</code> object describing the event to be processed.
	 */
	public void processEntityEvent(Event event) {

		super.processEntityEvent(event);

		switch(event.type) {
		case Event.CONTROL:
			switch(((ControlEvent)event).primary) {

			// This control event is forwarded to the body only in stand-alone mode.
			case 6:
				// Forward the event to the body's if we're running in
				// standalone mode.
				if(isStandAlone)
					getBody().processEntityEvent(event);
				break;

			default:
			}
			break;

		case Event.MOTION:
		{
			// Events of type 11 are handled as MotionEvent; only those whose source is this entity
			// deal damage.
			MotionEvent motionEvent = (MotionEvent)event;
			LocaleCore core = (LocaleCore)localeCore.getLocaleEntity().getMind();

			if(motionEvent.sourceEntity != null && motionEvent.sourceEntity.getEntityID() == getEntityID()) {

				// A special-move animation overrides the state-based hit type and always uses 9.
				if(getCurrentAnimationName().startsWith("H2H-SPECIAL")) {
					doCombatDamage(motionEvent.targetEntity, 9);
				} else {

					switch(motionEvent.state) {

					case 5:
						doCombatDamage(motionEvent.targetEntity, 4);
						break;

					case 6:
					case 7:
						doCombatDamage(motionEvent.targetEntity, 3);
						break;

					default:
						break;
					}
				}
			}
		}
		break;

		default:
		}
	}


	/**
	 * Passes the combat damage on to the animated body.
	 */
	protected void doCombatDamage(Entity opponent, int hitType) {
		((AnimatedBody)getBody()).doCombatDamage(opponent, hitType);
	}

}
