/*
 * Drives an animated entity body by keeping its animation engine ticking, mapping animation
 * sequence starts and ends onto looping or one-shot sounds, combat contact points and world
 * events, and reacting to property changes such as animation, driving and oil slicks. Sound
 * bindings come from a sound rule found when a skin is bound, and are re-resolved per floor
 * surface. Each update advances the animation at the skin's frame rate, recomputes contact points
 * when the frame changes, and sends periodic sound events while moving. Contact-point collisions
 * either play an impact sound or become motion events passed to the locale, which may come back
 * through processEntityEvent and deal combat damage.
 */
package muse.entity;

import java.util.Vector;

import muse.rules.sound.SoundRule;
import muse.entity.event.Event;
import muse.entity.event.ControlEvent;
import muse.entity.event.MotionEvent;
import muse.locale.Collision;
import muse.renderer.MediaManager;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.TimeKeeper;
import muse.util.character.AnimatedSkin;
import muse.util.character.AnimationEngine;
import muse.util.character.AnimationEngineListener;
import muse.util.character.AnimationSequence;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;
import muse.util.pool.EntityEventFactory;

public abstract class AnimatedBody extends EntityBody implements AnimatedEntity, AnimationEngineListener
{
	// Sound handling
	protected int               runSoundBind = -7;
	/**
	 * Each sound bind starts at -7, the value the binding helpers return when no sound rule or
	 * matching sound exists, so playback calls before skin binding use that same value.
	 */
	protected int               walkSoundBind = -7;
	protected int 				dieSoundBind = -7;
	protected int				jumpSoundBind = -7;
	protected int				damageSoundBind = -7;
	protected int				landSoundBind = -7;
	protected int				punchImpactSoundBind = -7;
	protected int				entityHitSoundBind = -7;
	protected int				specialmoveSoundBind = -7;
	/**
	 * World time of the last damage sound, used to keep damage sounds at least 500 ms apart.
	 */
	private long				lastDamageTime;
	/**
	 * Set when a RUN or walk sequence starts or the entity lands during one, and cleared when it
	 * ends or the floor height becomes non-zero; it decides whether a surface change restarts the
	 * loop and whether periodic sound events are sent.
	 */
	protected boolean			isRunning = false;
	protected boolean			isWalking = false;
	/**
	 * Guards the animation engine update and lastAnimUpdateTime together inside update.
	 */
	private Object				animationLock = new Object();
		
	/**
	 * Scratch arrays reused on every call, so they only hold the values written by the latest
	 * call; rotationBuffer2 has three elements despite its name.
	 */
	private float[]				positionBuffer3 = new float[3];
	private float[]				rotationBuffer2 = new float[3];

	protected SoundRule soundRule;
	/**
	 * Last surface passed to adjustMouvementSound; it labels sound world events and picks volumes.
	 */
	private String surfaceName = "default";

	/**
	 * Minimum gap in milliseconds between periodic movement sound events.
	 */
	private static final long		SOUND_EVENT_INTERVAL = 2000;
	private long					lastSoundEventTime;

	private long lastAnimUpdateTime;
	private String lastAnimationName;

	/**
	 * Refilled from the skin each time the animation property changes, to check that the requested
	 * name exists.
	 */
	private Vector skinAnimations = new Vector();
	/**
	 * Created lazily by registerForAnimationChange; only sequences named here produce animation
	 * world events.
	 */
	private Vector watchedAnimations;

	private boolean driving;

	/**
	 * The animation and isDriving callbacks are forced so their current values take effect at
	 * once, while slickTime reacts only to later changes.
	 */
	public void coreInitialize(Locale locale) {
		super.coreInitialize(locale);

		Property property = getProperty("animation");
		property.setCallback(this);
		property.forceCallback();

		property = getProperty("isDriving");
		property.setCallback(this);
		property.forceCallback();

		property = getProperty("slickTime");
		property.setCallback(this);
	}

	public void initialize() {
		super.initialize();

		getProperty("playback").setCallback(this);

		getProperty("removeSound").setCallback(this);
		getProperty("moveratio").setCallback(this);
		getProperty("animratio").setCallback(this);
		getProperty("h2hmode").setCallback(this);
	}

	/**
	 * Rebinds the run and walk loops to the given surface's sounds; a loop already playing is
	 * stopped, rebound, re-volumed and restarted so the change is heard immediately. Adjustment
	 * happens only when the rule holds more than one value for the action.
	 */
	protected void adjustMouvementSound(String surface) {

		this.surfaceName = surface;

		if (soundRule == null) {
			return;
		}

		if( soundRule.countValues("run") > 1 ) {
			int tempBind = getSurfaceSound("run", surface);
			// Show a warning if this surface is not supported in the Sound Rule and stop the adjusting of the sound
			if (tempBind == -7) {
				DebugLog.warn("The locale floor has a surface defined, " + surface + ", "
					+ "which is not defined in the Sound Rule used by the " + getEntityName() + " entity.");
				// Returning here also skips the walk adjustment below.
				return;
			}

			if (isRunning) {
				theLocale.playSoundLoop(runSoundBind,false);
				runSoundBind = tempBind;
				applySoundVolume(runSoundBind, 0);
				theLocale.playSoundLoop(runSoundBind,true);
			}
			else {
				runSoundBind = tempBind;
			}
		}

		if( soundRule.countValues("walk") > 1 ) {
			int tempBind = getSurfaceSound("walk", surface);
			// Show a warning if this surface is not supported in the Sound Rule and stop the adjusting of the sound
			if (tempBind == -7) {
				DebugLog.warn("The locale floor has a surface defined, " + surface + ", "
					+ "which is not defined in the Sound Rule used by the " + getEntityName() + " entity.");
				return;
			}

			if (isWalking) {
				theLocale.playSoundLoop(walkSoundBind,false);
				walkSoundBind = tempBind;
				applySoundVolume(walkSoundBind, 1);
				theLocale.playSoundLoop(walkSoundBind,true);
			}
			else {
				walkSoundBind = tempBind;
			}
		}
	}

	/**
	 * Registers every sound the rule lists for prop at the given priority, then returns the bind
	 * number of the rule's default sound, or -7 when either is missing.
	 */
	protected int bindSound(String prop, byte priority) {
		if (soundRule == null) {
			return -7;
		}

		String[] soundNames = soundRule.getValues(prop);
		if( soundNames != null )  {
			for( int i = 0; i < soundNames.length; i++ ) {
				addSound(soundNames[i], priority);
			}

			String defaultSound = soundRule.getProperty(prop);
			if( defaultSound != null ) {
				return getSoundBindNumber(defaultSound);
			}
		}
		return -7;
	}

	protected int getSurfaceSound(String prop) {
		return getSurfaceSound(prop, "default");
	}

	/**
	 * Looks up the sound for prop on surface and falls back once to the "default" surface; the
	 * recursion stops because the second call's surface equals "default". Example: an unknown
	 * surface with no rule entry resolves to the default sound, or -7 when that is missing too.
	 */
	protected int getSurfaceSound(String prop, String surf) {
		if (soundRule == null) {
			return -7;
		}

		String defaultSound = soundRule.getProperty(prop, surf);
		if( defaultSound == null ) {
			if (!surf.equals("default")) {
				return getSurfaceSound(prop, "default");
			}
			return -7;
		}

		return getSoundBindNumber(defaultSound);
	}

	/**
	 * Resolves the sound rule from the class name, skin and entity name and binds each action's
	 * sound; only entities of type 5 with a media manager are bound, others keep -7.
	 */
	private void initSoundBindings() {
		if (this.isType(5)) {
			MediaManager mediaManager = theLocale.getMediaManager();

			if( mediaManager != null ) {

				soundRule = mediaManager.findSoundRules(getClass().getName(), getSkin(), getEntityName());

				runSoundBind = bindSound("run", (byte) 4);
				walkSoundBind = bindSound("walk", (byte) 4);
				dieSoundBind = bindSound("die", (byte) 4);
				jumpSoundBind = bindSound("jump", (byte) 4);
				damageSoundBind = bindSound("damage", (byte) 4);
				landSoundBind = bindSound("land", (byte) 4);
				punchImpactSoundBind = bindSound("punch_impact", (byte) 4);
				entityHitSoundBind = bindSound("entity_hit", (byte) 4);
				specialmoveSoundBind = bindSound("special_move", (byte) 4);

				// Adjust the movement sounds to the current floor surface, if one is known.
				if( this.getFloorShader() != null ) {
					adjustMouvementSound(this.getFloorShader().getSurfaceParam((short) 3));
				}
			}
		}
	}

	public final boolean isDriving() {
		return driving;
	}

	public float getSteeringBroken() {
		return getPropertyFloat("steeringBroken");
	}

	/**
	 * Sound bindings need the locale, so they are skipped when none is set; registering as
	 * listener is what makes sequenceStarted and sequenceEnded receive this engine's callbacks.
	 */
	public void skinBound(Skin aSkin) {
		super.skinBound(aSkin);

		if (theLocale != null) {
			initSoundBindings();
		}

		AnimationEngine engine = getAnimationEngine();
		if( engine != null ) {
			engine.setListener(this);
			engine.setAnimRatio(getProperty("animratio").getFloat(this));
			engine.setMoveRatio(getProperty("moveratio").getFloat(this));
		}
	}

	/**
	 * Advances the animation no faster than the skin's frame rate: at the default 10 FPS the gap
	 * must be at least 100 ms, so an update at 1090 after one at 1000 is skipped and one at 1100
	 * proceeds.
	 */
	public void update(long timeStamp) {
		super.update(timeStamp);

		if (!isStandAlone && (timeStamp - lastAnimUpdateTime) >= (1000.0F/getAnimFPS()) ) {
			int frameNumber = -1;
			AnimationEngine animEngine = getAnimationEngine();
			synchronized (animationLock) {
				if (animEngine != null) {
					// The frame before the update is kept so contact points are only recomputed
					// when the update actually changed the frame.
					frameNumber = animEngine.getCurrentFrame();
					animEngine.updateAnimation(timeStamp);
				}

				lastAnimUpdateTime = timeStamp;
			}

			// Contact points only need recomputing when the frame changed
			if (animEngine != null && animEngine.getCurrentFrame() != frameNumber) {
				Skin skin = getSkin();
				if( skin != null && skin.getContactPointCount() > 0 ) {
					getPosition( positionBuffer3 );
					getRotation( rotationBuffer2 );
					if (this.isType( 5 )) {
						// Type 5 entities compute contact points with the first rotation component
						// zeroed.
						rotationBuffer2[0] = 0;
					}

					if (hasMind()) {
						skin.computeContactPoints( timeStamp, positionBuffer3, rotationBuffer2, false, false);
					} else {
						skin.computeContactPoints( timeStamp, positionBuffer3, rotationBuffer2, false, true);
					}
				}
			}
		}
		// special steerer blocked handling here
		if( getPropertyFloat( "steeringBroken" ) > 0.98f ) {
			getRotation(rotationBuffer2);
			rotationBuffer2[2] = 0.0F;
			setRotation(rotationBuffer2);
		} else {
			// Oscillate
			getRotation(rotationBuffer2);
			rotationBuffer2[2] = (float) (10.0 * Math.sin(timeStamp/100f));
			setRotation(rotationBuffer2);
		}
		
		// Handle sending of periodic sound events
		if (isType(1)) {
			sendPeriodicSoundEvents(timeStamp);
		}
	}

	/**
	 * Sends a repeat movement sound event once more than 2000 ms have passed since the last one;
	 * running wins over walking. Starting a run or walk loop through sendSoundWorldEvent also
	 * resets the timer.
	 */
	void sendPeriodicSoundEvents(long timeStamp) {
		if ((isRunning || isWalking) && (timeStamp - lastSoundEventTime) > SOUND_EVENT_INTERVAL) {
			if (isRunning) {
				sendSoundWorldEvent(0, 3, surfaceName);
			}
			else if (isWalking) {
				sendSoundWorldEvent(1, 3, surfaceName);
			}
			lastSoundEventTime = timeStamp;
		}
	}

	void setMoveRatio(float value) {
		AnimationEngine animEngine = getAnimationEngine();
		if( animEngine != null ) {
			animEngine.setMoveRatio(value);
		}
	}

	void setAnimRatio(float value) {
		AnimationEngine animEngine = getAnimationEngine();
		if( animEngine != null ) {
			animEngine.setAnimRatio(value);
		}
	}

	/**
	 * Dispatches on the property name; the isDriving branch after entering driving and the h2hmode
	 * branch with a mind return early, so the superclass call at the end is skipped for them.
	 */
	protected void processPropertyChange(Property p, String oldValue) {

		String name = p.getName();

		if( name.equals("playback") ) {
			playback(p.getString(this));

		} else if( name.equals("animation") ) {
			String animationName = p.getString(this);
			AnimationEngine inEngine = getAnimationEngine();

			// An empty name or missing engine leaves the animation unchanged, and non-animated
			// skins are ignored without warning.
			if( animationName.length() > 0 && inEngine != null ) {
				Skin skin = getSkin();
				if( skin != null && skin.isAnimated() ) {
					skin.getAnimationList( skinAnimations );
					// Check if the animation name exists on the skin.
					// IDLE animations are always allowed.
					if( animationName.startsWith( "IDLE" ) || skinAnimations.contains( animationName ) ) {
						boolean loop = !getPropertyBool("loop");
						if( animationName.startsWith( "IDLE" ) ) {
							inEngine.enableAutoIdle( true );
						} else {
							inEngine.enableAutoIdle( false );
						}

						// World time is used when a locale exists, wall-clock time otherwise.
						if( theLocale != null ) {
							setAnimation( animationName, loop, theLocale.getWorldTime() );
						} else {
							setAnimation( animationName, loop,  System.currentTimeMillis() );
						}
					} else {
						// put warning that skin does not have the animation.
						Log.logWarning( "There is no animation " + animationName + " in the skin " + skin.getID() + " used by entity " + getEntityName() );
					}
				}
			}

		} else if( name.equals("slickTime") ) {
			//Do oil sliding on vehicles...
			getPhysicsParams().isOilSliding = true;
			// The slide ends the property's value in milliseconds after now: world time 5000 with
			// slickTime 1500 gives an end of 6500.
			getPhysicsParams().oilSlideEnd = theLocale.getWorldTime() + p.getInt(this);

			// Notify the world, only by the locale mind...
			if (localeCore.hasMind()) {
				WorldEvent we = ((LocaleMind) localeCore.getMind()).getEmptyWorldEvent( WorldEvent.DRIVING_SKIDDING, 0 );
				we.producerEID = getEntityID();
				we.paramG = getEntityName();
				getPosition( we.pos );
				((LocaleMind) localeCore.getMind()).disperseWorldEvent(we);
			}
		} else if (name.equals("isDriving")) {

			// We don't want to be able to go into the vehicle twice! If you go into the vehicle when already driving, just do
			// nothing!
			if (p.getBoolean(this)) {
				// Driving
				if (!this.driving) {
					// Both entering and leaving driving reset the hover factor to -1 and mirror
					// the flag into the physics parameters.
					this.setHoverFactor(-1);
					this.driving = true;
					getPhysicsParams().isDriving = true;
					return;
				} else {
					DebugLog.debugPrint("AnimatedBody[processPropertyChange]: Setting to driving but already driving? Ignoring...");
				}
			} else {
				// Stop driving!
				if (this.driving) {
					this.setHoverFactor(-1);
					this.driving = false;
					getPhysicsParams().isDriving = false;
				}
			}
		} else if( name.equals("removeSound") ) {
			removeSound( p.getString(this) );
		} else if( name.equals("moveratio") ) {
			setMoveRatio( p.getFloat( this ) );
		} else if( name.equals("animratio") ) {
			setAnimRatio( p.getFloat( this ) );
		} else if( name.equals("h2hmode") ) {
			// Only set the h2h animation modifier when there is no mind.
			if (hasMind()) {
				return;
			}

			if (p.getBoolean(this)) {
				// In head-to-head mode animations are prefixed with H2H- and the IDLE animation is
				// H2H-IDLE1; null values clear the modifier.
				setAnimationModifier("H2H-", "H2H-IDLE1");
			} else {
				setAnimationModifier(null, null);
			}
		}

		super.processPropertyChange(p, oldValue);
	}

	/**
	 * Adds the animation name once; duplicates are ignored.
	 */
	void registerForAnimationChange(String anim) {
		if (watchedAnimations == null) {
			watchedAnimations = new Vector();
		}
		if (!watchedAnimations.contains(anim)) {
			watchedAnimations.addElement(anim);
		}
	}

	/**
	 * Sends an animation world event (operation 10 on start, 20 on end) only when stand-alone or
	 * when the locale is the mind.
	 */
	private final void sendAnimationWorldEvent(String animName, int operation) {
		if (isStandAlone || theLocale.isMind()) {
			LocaleCore locCore = (LocaleCore) localeCore.getLocaleEntity().getMind();
			WorldEvent we = locCore.getEmptyWorldEvent( WorldEvent.ANIMATION, operation );
			we.producerEID = getEntityID();
			we.paramG = animName;
			we.paramH = getEntityName();
			locCore.disperseWorldEvent( we );
		}
	}

	/**
	 * Checks run in order and only the first match acts, so a name ending in RUN is handled as
	 * running even with an H2H- prefix. A name ending in JMPM does not end in JMP, so it reaches
	 * its own branch, which plays the jump sound without adjusting volume. The mind, if any, is
	 * told last.
	 */
	public void sequenceStarted(AnimationSequence seq, AnimationSequence preSeq) {

		if ((watchedAnimations != null) && watchedAnimations.contains(seq.name)) {
			sendAnimationWorldEvent(seq.name, 10);
		}

		if( seq.name.startsWith("DIE") ) {
			applySoundVolume(dieSoundBind, 2);
			theLocale.playSound( dieSoundBind );
			sendSoundWorldEvent(2, 1, surfaceName);

		} else if( seq.name.endsWith("JMP") ) {
			applySoundVolume( jumpSoundBind, 5);
			theLocale.playSound( jumpSoundBind );
			sendSoundWorldEvent(5, 1, surfaceName);

		} else if( seq.name.endsWith("JMPM") ) {
			theLocale.playSound( jumpSoundBind );
			sendSoundWorldEvent(5, 1, surfaceName);

		} else if( seq.name.endsWith("RUN") ) {
			isRunning = true;
			applySoundVolume(runSoundBind, 0);
			theLocale.playSoundLoop( runSoundBind , true );
			sendSoundWorldEvent(0, 2, surfaceName);

		} else if( seq.name.equals("WLK") || seq.name.equals("H2H-WLK")) {
			isWalking = true;
			applySoundVolume(walkSoundBind, 1);
			theLocale.playSoundLoop( walkSoundBind , true );
			sendSoundWorldEvent(1, 2, surfaceName);

		} else if (seq.name.startsWith("H2H-PUNCH")) {
			// Punch and kick sequences switch on hit detection at the hand or foot contact point
			// for their duration; sequenceEnded switches it off again.
			ContactPoint cp = getSkin().getContactPoint("c_hand");
			if (cp != null) {
				cp.enableCollisionDetection(true);
			}

		} else if (seq.name.startsWith("H2H-KICK")) {
			// The right foot is tried first and the single foot is the fallback.
			ContactPoint cp = getSkin().getContactPoint("c_footr");
			if (cp != null) {
				cp.enableCollisionDetection(true);
			} else {
				// Using a model with only one foot
				cp = getSkin().getContactPoint("c_foot");
				if (cp != null) {
					cp.enableCollisionDetection(true);
				}
			}

		} else if (seq.name.startsWith("H2H-SPECIAL")) {
			// Play the sound of the special move :)
			theLocale.playSound( specialmoveSoundBind );

			ContactPoint cp = getSkin().getContactPoint("c_footr");
			if (cp != null) {
				cp.enableCollisionDetection(true);
			} else {
				// Using a model with only one foot
				cp = getSkin().getContactPoint("c_foot");
				if (cp != null) {
					cp.enableCollisionDetection(true);
				}
			}
		}

		if( hasMind() ) {
			((AnimationEngineListener) this.getMind()).sequenceStarted(seq, preSeq);
		}

	}

	/**
	 * Mirrors sequenceStarted: stops the run or walk loop with a stop event (op 4) and disables
	 * the contact point that the matching start enabled.
	 */
	public void sequenceEnded(AnimationSequence seq) {

		if ((watchedAnimations != null) && watchedAnimations.contains(seq.name)) {
			sendAnimationWorldEvent(seq.name, 20);
		}

		if( seq.name.endsWith("RUN") ) {
			isRunning = false;
			theLocale.playSoundLoop( runSoundBind, false);
			sendSoundWorldEvent(0, 4, surfaceName);

		} else if( seq.name.equals("WLK") || seq.name.equals("H2H-WLK")) {
			isWalking = false;
			theLocale.playSoundLoop( walkSoundBind, false );
			sendSoundWorldEvent(1, 4, surfaceName);

		} else if (seq.name.startsWith("H2H-PUNCH")) {
			ContactPoint cp = getSkin().getContactPoint("c_hand");
			if (cp != null) {
				cp.enableCollisionDetection(false);
			}

		} else if (seq.name.startsWith("H2H-KICK")) {
			ContactPoint cp = getSkin().getContactPoint("c_footr");
			if (cp != null) {
				cp.enableCollisionDetection(false);
			} else {
				// Using a model with only one foot
				cp = getSkin().getContactPoint("c_foot");
				if (cp != null) {
					cp.enableCollisionDetection(false);
				}
			}

		} else if (seq.name.startsWith("H2H-SPECIAL")) {
			ContactPoint cp = getSkin().getContactPoint("c_footr");
			if (cp != null) {
				cp.enableCollisionDetection(false);
			} else {
				// Using a model with only one foot
				cp = getSkin().getContactPoint("c_foot");
				if (cp != null) {
					cp.enableCollisionDetection(false);
				}
			}
		}

		if( hasMind() ) {
			((AnimationEngineListener) this.getMind()).sequenceEnded(seq);
		}

	}

	/**
	 * A non-zero floor height means the entity is off the ground, so the active movement loop
	 * stops; only one of run or walk is stopped per call, run first.
	 */
	void setFloorHeight(int height) {

		super.setFloorHeight(height);

		// When the floor height is different than 0, then there..
		// is no way that the entity is walking on the ground! Just to be sure...
		// we make sure that there is no sound being played!
		if (height != 0 ) {
			if(isRunning) {
				isRunning = false;
				theLocale.playSoundLoop( runSoundBind, false );
				sendSoundWorldEvent(0, 4, surfaceName);
			} else if(isWalking) {
				isWalking = false;
				theLocale.playSoundLoop( walkSoundBind, false );
				sendSoundWorldEvent(1, 4, surfaceName);
			}
		}
	}

	/**
	 * Control and motion events get local handling first; every path hands the event to the
	 * superclass exactly once, the control branch through its own return.
	 */
	public void processEntityEvent(Event event) {
		switch (event.type) {
			case Event.CONTROL:
				ControlEvent ce = (ControlEvent) event;
				switch (ce.primary) {
					case 6:
						if (ce.secondary != 7) {

							// Damage sounds are throttled to one per 500 ms: last damage at 1000
							// means a hit at 1400 is silent and one at 1600 plays.
							if (theLocale.getWorldTime() > (lastDamageTime + 500)) {
								applySoundVolume(damageSoundBind, 3);
								theLocale.playSound(damageSoundBind);
								sendSoundWorldEvent(3, 1, surfaceName);
								lastDamageTime = theLocale.getWorldTime();
							}

							// The HIT reaction plays only if the current animation name contains
							// IDLE.
							if (getCurrentAnimationName().indexOf("IDLE") != -1) {
								setAnimation( "HIT", true, theLocale.getWorldTime() );
							}
						}
						super.processEntityEvent(event);
						return;

					default:
						super.processEntityEvent(event);
						return;
				}

			case Event.MOTION:

				MotionEvent me = (MotionEvent) event;

				// Flag 8 marks a floor collision; otherwise only collisions this entity itself
				// produced deal damage.
				if( me.hasFlag(8)) {
					// Entity collided with the floor
					manageFloorCollisionEventForSound(me);
				}
				else if (me.sourceEntity != null && me.sourceEntity.getEntityID() == this.getEntityID()) {
					// Entity collided with other entity
					if (getCurrentAnimationName().startsWith("H2H-SPECIAL")) {
					    // Special moves always strike hotspot 9; otherwise the motion state set in
					    // contactCollision picks hotspot 4 for a hand hit and 3 for either foot.
					    doCombatDamage(me.targetEntity, 9);
				    }
					else {
						switch (me.state) {
							case 5:
								doCombatDamage(me.targetEntity, 4);
								break;

							case 6:
							case 7:
								doCombatDamage(me.targetEntity, 3);
								break;

							default:
								// Nothing...
						}
					}

				}
		}

		super.processEntityEvent(event);
	}

	/**
	 * The hit sound plays on every body, but damage of 10 is applied only where the locale core is
	 * the mind, so it is applied once.
	 */
	protected void doCombatDamage(Entity targetEntity, int hotSpot) {
		theLocale.playSound(entityHitSoundBind);

		LocaleCore localeCore = (LocaleCore) this.localeCore.getLocaleEntity().getMind();

		if (localeCore.isMind()) {
			localeCore.doDamage(targetEntity, 10, this, hotSpot);
		}
	}

	/**
	 * Plays the land sound for the floor's surface when the vertical speed scaled by 1/100 exceeds
	 * 1.2: a velocity of -150 gives 1.5 and plays, -100 gives 1.0 and does not.
	 */
	public void manageFloorCollisionEventForSound(MotionEvent event) {


		// Play the land sound when the entity hits the ground hard enough.
		if( Math.abs(event.velocity[1]/100f) > 1.2f) {
			landSoundBind = getSurfaceSound("land", this.getFloorShader().getSurfaceParam((short) 3) );
			applySoundVolume(landSoundBind, 4);
			theLocale.playSound( landSoundBind );
			sendSoundWorldEvent(4, 1, surfaceName );
		}
		// And make sure the sounds of movement starts again when the entity touch the ground.
		AnimationEngine inEngine = getAnimationEngine();
		if (inEngine != null) {
			// The movement loop restarts only if the current RUN or walk sequence has been updated
			// at least once.
			if (inEngine.getCurrentSequence().name.endsWith("RUN") && inEngine.getCurrentSequenceUpdateCount() > 0) {
				isRunning = true;
				applySoundVolume(runSoundBind, 0);
				theLocale.playSoundLoop(runSoundBind , true);
				sendSoundWorldEvent(0, 2, surfaceName);
			} else if ((inEngine.getCurrentSequence().name.equals("WLK") || inEngine.getCurrentSequence().name.equals("H2H-WLK"))
					&& (inEngine.getCurrentSequenceUpdateCount() > 0)) {
				isWalking = true;
				applySoundVolume(walkSoundBind, 1);
				theLocale.playSoundLoop(walkSoundBind , true);
				sendSoundWorldEvent(1, 2, surfaceName);
			}
		}
	}

	/**
	 * Falls back to 10 frames per second when the skin is missing or not animated, which keeps the
	 * update gate in update valid.
	 */
	public float getAnimFPS() {
		Skin skin = getSkin();
		if( skin != null && skin.isAnimated() )
		{
			AnimatedSkin aSkin = (AnimatedSkin) skin;
			return aSkin.getCurrentAnimFPS();
		} else {
			return 10.0F;
		}
	}

	/**
	* Plays the impact sound on flagged collisions, otherwise passes a motion
	* event describing the collision to the locale.
	*/
	public void contactCollision(ContactPoint cp) {
		super.contactCollision(cp);

		if (cp != null) {

			Collision cd = cp.getCollisionResult();


			// A flagged collision whose texture differs from the floor's plays an impact sound for
			// the struck surface; hitting the floor texture does nothing.
			if (cp.getCollisionResult().isFlagged()) {

				String floorTexture = getFloorShader().getTexture();
				String hitTexture = cd.getShader().getTexture();
				if ( !hitTexture.equals(floorTexture) ){
					punchImpactSoundBind = getSurfaceSound("punch_impact", cd.getShader().getSurfaceParam((short) 3) );
					applySoundVolume(punchImpactSoundBind, 6);
					theLocale.playSound( punchImpactSoundBind );
					sendSoundWorldEvent(6, 1, cd.getShader().getSurfaceParam((short) 3));
					// Except during a special move, the current animation is cancelled so the
					// strike stops at the impact.
					if (!getCurrentAnimationName().startsWith("H2H-SPECIAL")) {
						getAnimationEngine().cancelCurrentAnimation();
					}
				}

			} else {

				// The event comes from the shared pool, so its state is cleared before reuse.
				MotionEvent motionEvent = (MotionEvent) EntityEventFactory.getEvent(Event.MOTION);
				motionEvent.clearState();

				motionEvent.sourceEntity = this;


				// The motion state encodes which limb hit (5 hand, 6 left foot, 7 right or single
				// foot); it stays at its cleared value for other contact points and is read back
				// in processEntityEvent.
				if( cp.isNamed("c_hand")) {
					motionEvent.state = 5;
				}
				else if( cp.isNamed("c_footl") ) {
					motionEvent.state = 6;
				}
				else if( cp.isNamed("c_footr") || cp.isNamed("c_foot") ) {
					motionEvent.state = 7;
				}

				// The target position carries the collision normal and the start position the
				// intersection point.
				cd.getNormal(motionEvent.targetPosition);

				cd.getIntersection(motionEvent.startPosition);

				if (cd.hasEntityName()) {
					motionEvent.hasEntityTarget = true;
					// The target is resolved by name through the locale core.
					motionEvent.targetEntity = localeCore.getEntityByName(cd.getEntityName());
				}
				else
					motionEvent.hasEntityTarget = false;


				// Pass the information about the event to the locale
				// so the locale can decide what to do with the event.
				theLocale.entityCollided( getMind(), motionEvent);
				if (!getCurrentAnimationName().startsWith("H2H-SPECIAL")) {
					getAnimationEngine().cancelCurrentAnimation();
				}
			}
		}
	}

	/**
	 * Sets the bound sound's volume from the current surface, the action and the sound range;
	 * without a sound renderer nothing changes.
	 */
	private void applySoundVolume(int soundID, int action) {
		if ( renderSound != null) {
			float calcVolume = renderSound.calcSoundVolume( surfaceName, action, this, getSoundRange());
			adjustSoundVolume(soundID, calcVolume);
		}
	}

	/**
	 * Only a stand-alone body or one whose locale is the mind disperses sound events, so remote
	 * copies stay silent to the world.
	 */
	private final void sendSoundWorldEvent(int action, int op, String surface) {
		if (isStandAlone || theLocale.isMind()) {
			// Save the last sound event time for periodic sound events.
			if ((action == 0 || action == 1) && op == 2) {
				lastSoundEventTime = TimeKeeper.getGameTime();
			}

			WorldEvent we = ((LocaleCore) localeCore.getMind()).getEmptyWorldEvent(WorldEvent.SOUND, action);
			we.producerEID = getEntityID();
			we.paramA = 0;
			we.paramB = getCellID();
			we.paramC = op;
			// Loudness is the body's sound volume times 60, adjusted for surface and action: a
			// volume of 0.5 starts from 30.
			we.paramD = theLocale.adjustSoundLoudness(getSoundVolume()*60.f, surface, action);
			we.paramG = getEntityName();
			we.paramH = surface;
			getPosition(positionBuffer3);
			we.pos[0] = positionBuffer3[0];
			we.pos[1] = positionBuffer3[1];
			we.pos[2] = positionBuffer3[2];
			((LocaleCore) localeCore.getMind()).disperseWorldEvent(we);
		}
	}

	/**
	 * Drops both animation name lists after the superclass teardown.
	 */
	public void destroyed() {
		super.destroyed();
		watchedAnimations = null;
		skinAnimations = null;
	}

}
