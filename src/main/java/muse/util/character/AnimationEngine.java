/*
 * Plays an animated skin's frame sequences for one entity by combining a state (RUN, WALK, CROUCH,
 * ...) with a logical animation (IDLE, FORWARD, JUMP, ...). setState and setAnimation go through
 * applyAnimation, which maps the pair via mapAnimationName and resolveSequence (with an optional
 * modifier prefix) to a sequence name in the skin core, then installs it with setCurrentSequence.
 * update turns elapsed server ticks into whole frame intervals and calls updateAnimation once per
 * interval. updateAnimation handles sequence end (queued return animation, idle rotation), steps
 * the frame forward or backward, and sends start and end events to registered listeners. Leaving a
 * crouch is refused until four ray checks against the locale find headroom; doUncrouch then
 * applies the deferred state.
 */
package muse.util.character;

import java.util.Random;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.Locale;
import muse.locale.Collision;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.PropertiesManager;

/**
 * The AnimationEngine.  Handles modifier replacement and contains the AnimatedSkin that the
 * AnimationEngine is using.  Uses the state and animation to find the sequence of the model to
 * show and steps through its frames at the frame rate of the sequence or of the AnimatedSkin.
 * When the time since the last refresh covers one or more frame intervals, the frame is advanced
 * once per elapsed interval.
 */
public class AnimationEngine {

    public static final String STATE_CROUCH = "CROUCH";

    /**
     * Applied to the frame rate and to the velocity only in RUN state, and only when the sequence
     * name contains "STF" (the side-step names STFL and STFR produced by mapAnimationName).
     */
    private static final float sideStepSpeedFactor = 1.5f;

    /**
     * Held only by update around its frame-advance loop; applyAnimation and setAnimationQueued
     * synchronize on the engine instance, which is a different monitor.
     */
    private final Object lock = new Object();

    protected AnimationSequence currentSequence;
    /**
     * Compared with currentSequence by fireSequenceChange to detect a switch; it catches up in
     * updateAnimation only while changePending is set.
     */
    protected AnimationSequence previousSequence;
    /**
     * Last sequence announced to listeners, so notifySequenceStarted does not announce the same
     * sequence object twice in a row.
     */
    protected AnimationSequence startedSequence;
    /**
     * When true, frames step from toFrame down to fromFrame instead of upward.
     */
    private boolean backward;
    /**
     * Both indices are -1 after reset until a sequence places them; setCurrentFrame shifts the
     * current index into the previous one on every move.
     */
    private int previousFrameIndex;
    private int currentFrameIndex;
    /**
     * A value of 0 makes setCurrentSequence snap the frame to the new sequence's first frame
     * immediately.
     */
    protected long currentFrameTime;
    /**
     * Reset to 0 whenever a sequence is set, and incremented on each non-suspended
     * updateAnimation.
     */
    protected long sequenceUpdateCount;
    protected long previousFrameTime;
    protected long sequenceStartTime;

    /**
     * False for one-shot animations: the frame then clamps at the last frame, and
     * handleEndOfSequence only reports the end.
     */
    private boolean looping = true;
    /**
     * Set when a new sequence is installed, so the next nextFrame or previousFrame jumps to that
     * sequence's first frame instead of stepping from the old index.
     */
    private boolean atSequenceStart = false;
    private boolean suspended = false;

    public long currentTime;
    /**
     * Tick of the last frame advance made by update; 0 means no base time has been taken yet.
     */
    public long lastAnimRefresh;

    /**
     * animRatio scales the rate reported by getCurrentAnimFPS; moveRatio scales getCurrentMoveFPS
     * and the velocities from getAnimationVelocity.
     */
    private float animRatio = 1.0f;
    private float moveRatio = 1.0f;

    public Vector listenerList = new Vector(4);

    protected AnimatedSkin animatedSkin;

    /**
     * state is the action the animation engine is trying to take the following are the possible
     * states: CROUCH DEAD WALK RUN FLY FLYBROOM CLIMB SWIM SIT
     */
    private String state = "RUN";
    /**
     * Together with nextAnimation, this is the state that handleEndOfSequence or
     * cancelCurrentAnimation returns to.
     */
    private String returnState = null;

    /**
     * The logical animation played within the current state.  If an entity is moving the
     * animation will change. Animations include: IDLE WLK HIT JUMP
     */
    private String animation = "IDLE";
    private String nextAnimation = null;

    /**
     * When true, finished IDLE sequences are replaced through pickIdleSequence; when false, they
     * fall back to IDLE1.
     */
    private boolean autoIdle = true;

    /**
     * pickIdleSequence schedules the next random idle between 5000 and 10000 ms after it last
     * plays IDLE1.
     */
    private boolean idleDue = true;
    private long nextIdleTime = 0;
    private Random random = new Random(System.currentTimeMillis());

    private String modifier;
    private String modifierAlt;

    private boolean dirty;

    private Locale locale = null;
    private Entity entity;
    /**
     * crouched is set as a side effect of resolving any name in CROUCH state. uncrouchPending and
     * pendingState hold a state change that was refused for lack of headroom until doUncrouch can
     * apply it.
     */
    private boolean crouched;
    private boolean uncrouchPending;
    private String pendingState;
    /**
     * Scratch objects reused by every hasHeadroom call.
     */
    private Collision raycaster = new Collision();
    private float[] entityPosition = new float[ 3 ];
    private float[] rayEnd = new float[ 3 ];
    /**
     * Static, so it is shared by all engines; it disables the side-step speed-up and the IDLE1
     * fallback in handleEndOfSequence.
     */
    public static boolean inSkinEditor = false;
    /**
     * Sequence used for the WALK-state movement animations; setWalkAnimation replaces it.
     */
    private String walkAnimation = "WLK";
    private boolean changePending = false;

    public AnimationEngine() {
    }

    /**
     * Each constructor sets only the entity or only the skin. Most methods dereference
     * animatedSkin, so a skin must be set before use. Without an entity, mapAnimationName passes
     * names through unchanged.
     */
    public AnimationEngine( Entity entity ) {
        this.entity = entity;
    }

    public AnimationEngine( AnimatedSkin animatedSkin ) {
        this.animatedSkin = animatedSkin;
    }

    public void setLocale( Locale locale ) {
        this.locale = locale;
    }

    /**
     * Skins that are not animated are ignored, and the previous skin stays in use.
     */
    public void setSkin( Skin skin ) {
        if ( skin.isAnimated() ) {
            setSkin( ( AnimatedSkin ) skin );
        }
    }

    /**
     * The current sequence is looked up again by name on the new skin, so frame ranges come from
     * the new core. An out-of-range index is reset to the start, for example index 40 against a
     * new range of 10–30 becomes 10.
     */
    public void setSkin( AnimatedSkin animatedSkin ) {
        this.animatedSkin = animatedSkin;

        if ( currentSequence != null ) {
            currentSequence = animatedSkin.getAnimatedCore().getAnimationSequence(
                    currentSequence.name,
                    "NEUTRAL" );

            if ( ( currentFrameIndex > currentSequence.toFrame )
                    || (
                        currentFrameIndex
                        < currentSequence.fromFrame )
            ) {
                currentFrameIndex = currentSequence.fromFrame;
            }

            previousFrameIndex = currentFrameIndex;
        }
    }

    /**
     * Copies playback into another engine: the target is reset, this engine's state and animation
     * are replayed on it, and then the exact sequence, direction and start time are forced. A
     * pending return is copied only when one exists.
     */
    public void cloneTo( AnimationEngine animEng ) {
        if ( animEng == null ) {
            return;
        }

        DebugLog.debugPrint( "Cloning animEng of skin " + animatedSkin.getID() + " to skin " +
                animEng.animatedSkin.getID() );

        animEng.reset();
        animEng.setState( state, currentTime );
        animEng.setAnimation( animation, false, currentTime );

        if ( currentSequence != null ) {
            animEng.setCurrentSequence( currentSequence.name, backward, sequenceStartTime );
        }
        if ( nextAnimation != null || returnState != null ) {
            animEng.nextAnimation = nextAnimation;
            animEng.returnState = returnState;
        }
    }

    /**
     * currentFrameTime is zeroed before the RUN/IDLE sequence is installed, so setCurrentSequence
     * snaps the frame to that sequence's first frame.
     */
    public void reset() {
        this.suspended = false;
        this.backward = false;
        this.previousFrameIndex = -1;
        this.currentFrameIndex = -1;
        this.currentFrameTime = 0;
        this.previousFrameTime = 0;
        this.sequenceStartTime = 0;
        setLooping( true );

        this.state = "RUN";
        this.returnState = null;

        this.animation = "IDLE";
        this.nextAnimation = null;

        this.setCurrentSequence( this.resolveSequence( this.state , this.animation ) , false , 
                currentFrameTime );
    }

    public void setListener( AnimationEngineListener listener ) {
        if ( !listenerList.contains( listener ) ) {
            listenerList.add( listener );
        }
    }

    /**
     * Returns -1 when there is no sequence, no skin core, or when the core reports the frame as
     * empty; getPreviousFrame applies the same rules.
     */
    public int getCurrentFrame() {
        if ( currentSequence == null ) {
            return -1;
        }
        AnimatedSkinCore anmCore = animatedSkin.getAnimatedCore();
        if ( anmCore == null )
          return -1;
        if ( anmCore.isFrameEmpty( currentFrameIndex ) ) {
            return -1;
        }
        return currentFrameIndex;
    }

    public int getPreviousFrame() {
        if ( currentSequence == null ) {
            return -1;
        }
	    AnimatedSkinCore anmCore = animatedSkin.getAnimatedCore();
      if ( anmCore == null )
        return -1;
        if ( anmCore.isFrameEmpty( previousFrameIndex ) ) {
            return -1;
        }
        return previousFrameIndex;
    }

    public void setAnimRatio( float ratio ) {
        this.animRatio = ratio;
    }

    public void setMoveRatio( float ratio ) {
        this.moveRatio = ratio;
    }

    public float getCurrentAnimFPS() {
        return computeFrameRate() * this.animRatio;
    }

    public float getCurrentMoveFPS() {
        return computeFrameRate() * this.moveRatio;
    }

    /**
     * Uses the sequence's own rate when it is nonzero, otherwise the core default, or 10 when
     * there is no core. Example: rate 0, default 15, RUN state playing STFL gives 15 × 1.5 = 22.5.
     */
    private float computeFrameRate() {
        AnimationSequence animSeq = this.getCurrentSequence();
        float frameRate = 0.0f;
        if ( this.currentSequence != null && this.currentSequence.frameRate != 0 ) {
            frameRate = ( float ) this.currentSequence.frameRate;
        } else {
            AnimatedSkinCore anmCore = animatedSkin.getAnimatedCore();
            frameRate = ( anmCore == null ) ? 10 : anmCore.getDefaultFPS();
        }
        if ( animSeq != null
                && ( !inSkinEditor )
                && this.state.equals( "RUN" )
                && animSeq.name.indexOf( "STF" ) != -1
            ) {
            frameRate *= sideStepSpeedFactor;
        }
        return frameRate;
    }

    public AnimationSequence getCurrentSequence() {
        return currentSequence;
    }

    public long getCurrentSequenceUpdateCount() {
        return sequenceUpdateCount;
    }

    /**
     * Resolves the given animation against the current state, not necessarily against the playing
     * sequence. The velocity is scaled by moveRatio, then by 1.5 for RUN side-steps. Example: {20,
     * 8} with ratio 0.5 gives {10, 4}, and STFR gives {15, 6}. The compound *= truncates the
     * result back to int. false means only that the name did not resolve, and the output stays
     * zeroed.
     */
    public boolean getAnimationVelocity( String animation, int[] velocity ) {
        velocity[ 0 ] = 0;
        velocity[ 1 ] = 0;

        try {
            String resolvedAnimation = resolveSequence( this.state , animation  );
            if ( resolvedAnimation == null ) {
                return false;
            }

            AnimationSequence seq = animatedSkin.getAnimatedCore().getAnimationSequence(
                    resolvedAnimation,
                    "NEUTRAL" );

            velocity[ 0 ] = (int) ( seq.velocity[ 0 ] * this.moveRatio );
            velocity[ 1 ] = (int) ( seq.velocity[ 1 ] * this.moveRatio );

            if ( this.state.equals( "RUN" ) && seq.name.indexOf( "STF" ) != -1 ) {
                velocity[ 0 ] *= sideStepSpeedFactor;
                velocity[ 1 ] *= sideStepSpeedFactor;
            }
        } catch ( Exception e ) {
            DebugLog.warnWithException(
                    "AnimatioEngine: error with animaton engine in skin: " + animatedSkin.getID() ,
                    e );
            return true;
        }
        return true;
    }

    /**
     * Sets the state without resolving it, so the playing sequence does not change until the next
     * apply.
     */
    public void setInitialState( String newState ) {
        state = newState;
    }

    /**
     * setState keeps the current animation, and setAnimation keeps the current state. force makes
     * the animation a non-looping one-shot.
     */
    public boolean setState( String newState, long currentTime ) {
        return applyAnimation( newState, animation, false, currentTime );
    }

    public boolean setAnimation( String animation, boolean force, long currentTime ) {
        return applyAnimation( state, animation, force, currentTime );
    }

    public boolean setAnimation(
            String animation,
            boolean force,
            long currentTime,
            String queueAnimation
    ) {
        return setAnimationQueued( state, animation, force, currentTime, queueAnimation );
    }

    /**
     * After applying, a saved return animation is replaced by nextAnim only if it is NEUTRAL or
     * IDLE. Example: a one-shot HIT started from IDLE saves IDLE, and nextAnim then replaces it; a
     * saved RUN is kept.
     */
    private final synchronized boolean setAnimationQueued(
            String newState,
            String newAnimation,
            boolean force,
            long currentTime,
            String nextAnim ) {
        boolean applied = applyAnimation( newState, newAnimation, force, currentTime );
        if ( this.nextAnimation != null && ( this.nextAnimation.equalsIgnoreCase( "NEUTRAL" )
                || this.nextAnimation.equalsIgnoreCase( "IDLE" ) ) ) {
            this.nextAnimation = nextAnim;
        }
        return applied;
    }

    /**
     * If the name does not resolve, IDLE is tried before the method gives up with false. If the
     * resolved name equals the playing sequence, only state and animation are recorded, and
     * playback continues without a restart. Otherwise the sequence is installed, looping for
     * normal calls and non-looping for one-shots.
     */
    private final synchronized boolean applyAnimation(
            String state,
            String animation,
            boolean oneshot,
            long currentTime ) {
        // A refused uncrouch has already been stored for doUncrouch, so it is reported as success,
        // not as failure.
        if ( !checkCrouchAllowed( state ) ) {
            return true;
        }

        String seqName = resolveSequence( state, animation );

        if ( seqName == null ) {
            Log.logWarning( "Invalid animation " + animation + " in state " + state + ", trying IDLE" );
            animation = "IDLE";
            seqName = resolveSequence( state, animation );
            if ( seqName == null ) { // give up, return failure
                Log.logWarning( "AnimationEngine - applyAnimation - will NOT apply animation " +
                        "since specified sequence with state of, " + state + ", and animation, " +
                        animation + ", does not exist and there is no IDLE animation to default " +
                        "to for " + animatedSkin.getID() );
                return false;
            }
        }

        if ( currentSequence != null && seqName.equals( currentSequence.name ) ) {
            this.animation = animation;
            this.state = state;
            return true;
        }

        int firstFrame = 0;
        boolean backward = false;

        // Only the logical name BACKWARD plays reversed. mapAnimationName maps it onto the same
        // walk or run sequence as FORWARD.
        if ( animation.equals( "BACKWARD" ) ) {
            backward = true;
        }

        if ( oneshot ) {
            setLooping( false );
        } else {
            setLooping( true );
        }

        if ( oneshot ) {
            // The prior animation is saved as the return target only when none is queued, so
            // chained one-shots still return to the original one.
            if ( nextAnimation == null ) {
                nextAnimation = this.animation;
                returnState = this.state;
            }

            this.animation = animation;
            this.state = state;
            this.setCurrentSequence( seqName, backward, currentTime );
        } else {
            // A looping apply discards any queued return.
            nextAnimation = null;
            returnState = null;

            setCurrentSequence( seqName, backward, currentTime );
            this.state = state;
            this.animation = animation;
        }

        return true;
    }

    public final String getState() {
        return state;
    }

    public final String getAnimation() {
        return animation;
    }

    /**
     * When there is no skin core, this returns true without changing anything.
     */
    public boolean setCurrentSequence( String seqName, boolean backward , long startTime ) {
        AnimatedSkinCore anmCore = animatedSkin.getAnimatedCore();
        if ( anmCore == null )
          return true;
        return setCurrentSequence( anmCore.getAnimationSequence( seqName, "NEUTRAL" ) ,
                backward , startTime );
    }

    /**
     * The sequence and direction are replaced only when either one differs, but the current time
     * and update count are always reset. Unless currentFrameTime is 0, the old frame index stays
     * in place, and atSequenceStart makes the next step jump to the new sequence's start.
     */
    public boolean setCurrentSequence(
            AnimationSequence seq,
            boolean backward,
            long startTime ) {
        boolean changed = false;

        this.currentTime = startTime;
        this.sequenceUpdateCount = 0;

        if ( ( seq != this.currentSequence ) || ( backward != this.backward ) ) {
            this.currentSequence = seq;
            this.backward = backward;

            this.sequenceStartTime = startTime;

            changed = true;
            this.atSequenceStart = true;
            setChangePending( true );
        }

        if ( this.currentFrameTime == 0 ) {
            if ( !backward ) {
                setCurrentFrame( seq.fromFrame, startTime );
            } else {
                setCurrentFrame( seq.toFrame, startTime );
            }
            previousFrameIndex = currentFrameIndex;
            previousFrameTime = currentFrameTime;
        }

        return changed;
    }

    public void enableAutoIdle( boolean autoIdle ) {
        this.autoIdle = autoIdle;
    }

    /**
     * The first call, with an idle due and its time passed, picks a random IDLE sequence from the
     * skin and clears the due flag. The next call schedules a new idle 5000–10000 ms ahead and
     * returns IDLE1; until that time passes, IDLE1 is returned. Example: time 20000 and nextFloat
     * 0.4 give 7000, so nextIdleTime is 27000. A forced pick always reschedules.
     */
    private AnimationSequence pickIdleSequence( boolean forcePickRandom ) {
        AnimationSequence seq = null;
        if ( autoIdle ) {
            if ( idleDue && !forcePickRandom ) {
                if ( currentTime > nextIdleTime ) {
                    seq = animatedSkin.getRandomSequence( "IDLE" );
                    this.idleDue = false;
                } else {
                    seq = animatedSkin.getAnimatedCore()
                            .getAnimationSequence( "IDLE1", "NEUTRAL" );
                }
            } else {
                long rand = ( long ) ( 5000.0f + random.nextFloat() * 5000.0f );
                nextIdleTime = currentTime + rand;
                idleDue = true;
                seq = animatedSkin.getAnimatedCore().getAnimationSequence( "IDLE1", "NEUTRAL" );
            }
        } else {
            seq = animatedSkin.getAnimatedCore().getAnimationSequence( "IDLE1", "NEUTRAL" );
        }

        return seq;
    }

    public void setLooping( boolean loop ) {
        this.looping = loop;
    }

    /**
     * Makes the previous frame equal the current one. While suspended, updateAnimation only
     * records the time.
     */
    public void suspend( boolean suspended ) {
        this.previousFrameIndex = currentFrameIndex;
        this.previousFrameTime = currentFrameTime;

        this.suspended = suspended;
    }

    /**
     * With a queued return, end-of-sequence handling runs at once and any resulting switch is
     * announced; otherwise the frame rewinds to the first frame for the current direction.
     */
    public void cancelCurrentAnimation() {
        if ( currentSequence != null ) {
            if ( returnState != null ) {
                handleEndOfSequence();
                fireSequenceChange();
            } else if ( backward ) {
                setCurrentFrame( currentSequence.toFrame, currentFrameTime );
            } else {
                setCurrentFrame( currentSequence.fromFrame, currentFrameTime );
            }
        }
    }

    /**
     * Flips direction only when the frame lies in the first half of the sequence. Example: range
     * 10–19 has length 10; frame 13 (offset 3 < 5) flips, while frame 15 (offset 5) does not.
     */
    public void cyclebackCurrentAnimation() {
        if ( ( currentSequence != null ) && ( currentFrameIndex != -1 )) {
            int seqLength = ( currentSequence.toFrame - currentSequence.fromFrame ) + 1;
            if ( ( currentFrameIndex - currentSequence.fromFrame ) < ( seqLength / 2 ) ) {
                backward = !backward;
            }
        }
    }

    /**
     * Both checks are relative to the playing direction and require a non-null currentSequence.
     */
    private boolean isAtStart() {
        if ( !backward && ( currentFrameIndex == currentSequence.fromFrame ) ) {
            return true;
        } else if ( backward && ( currentFrameIndex == currentSequence.toFrame ) ) {
            return true;
        }
        return false;
    }

    private boolean isAtEnd() {
        if ( !backward && ( currentFrameIndex == currentSequence.toFrame ) ) {
            return true;
        } else if ( backward && ( currentFrameIndex == currentSequence.fromFrame ) ) {
            return true;
        }
        return false;
    }

    /**
     * Duplicates are filtered through startedSequence, so re-announcing the same object does
     * nothing until a different sequence has started.
     */
    private void notifySequenceStarted( 
          AnimationSequence startSeq , 
          AnimationSequence prevSeq ) {
        if ( startSeq == startedSequence ) {
            return;
        }

        startedSequence = startSeq;

        if ( listenerList.size() > 0 ) {
            for ( int i = 0; i < listenerList.size(); ++i ) {
                ( ( AnimationEngineListener ) listenerList.elementAt( i ) ).sequenceStarted(
                        startSeq, prevSeq );
            }
        }
    }

    private void notifySequenceEnded( AnimationSequence seq ) {
        if ( listenerList.size() > 0 ) {
            for ( int i = 0; i < listenerList.size(); ++i ) {
                ( ( AnimationEngineListener ) listenerList.elementAt( i ) ).sequenceEnded( seq );
            }
        }
    }

    /**
     * Performs one frame step. End handling runs first, so a sequence switch it causes is stepped
     * from its first frame on this same call, because atSequenceStart is set.
     */
    public void updateAnimation( long currentTime ) {
        int frameIndx = -1;

        this.currentTime = currentTime;

        if ( this.suspended ) {
            return;
        }

        sequenceUpdateCount++;

        if ( currentSequence != null ) {
          // In forward play this means the frame has reached toFrame. In backward play, isAtStart
          // is also true exactly when the index equals toFrame.
          if ( ( ( isAtEnd() && !backward ) || ( isAtStart() && backward ) ) ) {
            handleEndOfSequence();
          }

          if ( !backward ) {
            frameIndx = nextFrame( this.currentTime );
          } else {
            frameIndx = previousFrame( this.currentTime );
          }
        }

        // Events fire after stepping. previousSequence catches up only while a change is pending,
        // which keeps the comparison in fireSequenceChange unequal until then.
        fireSequenceChange();

        if ( isChangePending() ) {
            previousSequence = currentSequence;
        }
    }

    /**
     * For a non-looping sequence, the end is reported once: the frame-index guard fails on later
     * calls because the clamped step leaves current equal to previous. For a looping sequence, a
     * queued animation is applied as looping under returnState. Otherwise, IDLE sequences rotate
     * via pickIdleSequence, or without autoIdle fall back to IDLE1 unless their names end in E or
     * 1.
     */
    private void handleEndOfSequence() {
      if ( !looping ) {
        if ( currentFrameIndex != previousFrameIndex ) {
            previousFrameIndex = currentFrameIndex;
            previousFrameTime = currentFrameTime;
  
            previousSequence = null;
            notifySequenceEnded( currentSequence );
  
            setChangePending( false );
        }
        return;
      }

      if ( nextAnimation != null ) {
          applyAnimation( returnState, nextAnimation, false, currentTime );
          nextAnimation = null;
          returnState = null;
      } else if ( currentSequence.name.startsWith( "IDLE" ) ) {
          if ( autoIdle ) {
              setCurrentSequence(
                      pickIdleSequence( false ),
                      backward,
                      currentTime );
          } else {
              if ( !( currentSequence.name.endsWith( "E" ) || currentSequence.name.endsWith(
                      "1" ) ) ) {
                  if ( !inSkinEditor ) {
                      setCurrentSequence(
                            animatedSkin.getAnimatedCore().getAnimationSequence(
                                "IDLE1", 
                                "IDLE"
                            ) , 
                            backward , 
                            currentTime
                      );
                  }
              }
          }
      }

    }

    /**
     * Ends the previous sequence before starting the current one, and passes the previous one to
     * listeners as the old sequence.
     */
    private void fireSequenceChange() {
      if ( currentSequence != previousSequence ) {
          if ( previousSequence != null ) {
              notifySequenceEnded( previousSequence );
          }
          if ( currentSequence != null ) {
              notifySequenceStarted( currentSequence , previousSequence );
          }
      }
    }

    /**
     * A new base time is taken on the first call or when ticks go backwards, so that call advances
     * nothing. Example: at 15 fps the interval is 66 ms; dt 140 gives 2 steps. The remaining 8 ms
     * is dropped because lastAnimRefresh jumps to serverTicks. The interval is computed once per
     * call, even if the sequence changes inside the loop.
     */
    public void update(long serverTicks) {
      if ( lastAnimRefresh == 0 || lastAnimRefresh > serverTicks ) {
        lastAnimRefresh = serverTicks;
      }
      long dt = serverTicks - lastAnimRefresh;
      long seconds = ( long ) ( 1000.0f / computeFrameRate() );
      if ( dt >= seconds ) {
        int iter = ( int ) ( dt / seconds );
        synchronized ( lock ) {
          for ( int i = 0 ; i < iter ; i++ ) {
            updateAnimation( serverTicks );
            lastAnimRefresh = serverTicks;
          }
        }
      }
    }

    public void setCurrentFrame( int index, long currentTime ) {
        previousFrameIndex = currentFrameIndex;
        previousFrameTime = currentFrameTime;

        this.currentFrameIndex = index;
        this.currentFrameTime = currentTime;
    }

    /**
     * Example with range 10–14: from 14, a looping sequence wraps to 10, while a non-looping one
     * stays at 14. Right after a new sequence is installed, the first call returns fromFrame.
     */
    public int nextFrame( long currentTime ) {
        if ( currentSequence == null ) {
            return -1;
        }

        int frame;
        if ( atSequenceStart ) {
            frame = currentSequence.fromFrame;
            atSequenceStart = false;
        } else {
            frame = currentFrameIndex + 1;
        }

        if ( frame > currentSequence.toFrame ) {
            if ( looping ) {
                frame = currentSequence.fromFrame;
            } else {
                frame = currentSequence.toFrame;
            }
        }

        this.setCurrentFrame( frame, currentTime );

        return frame;
    }

    /**
     * Mirrors nextFrame: it steps down, wraps to toFrame when looping, and otherwise clamps at
     * fromFrame.
     */
    public int previousFrame( long currentTime ) {
        if ( currentSequence == null ) {
            return -1;
        }
        int frame;
        if ( atSequenceStart ) {
            frame = currentSequence.toFrame;
            atSequenceStart = false;
        } else {
            frame = currentFrameIndex - 1;
        }

        if ( frame < currentSequence.fromFrame ) {
            if ( looping ) {
                frame = currentSequence.toFrame;
            } else {
                frame = currentSequence.fromFrame;
            }
        }

        this.setCurrentFrame( frame, currentTime );
        return frame;
    }

    public void goToEnd( long currentTime ) {
        if ( currentSequence == null ) {
            return;
        }
        this.setCurrentFrame( currentSequence.toFrame, currentTime );
    }

    public void goToStart( long currentTime ) {
        if ( currentSequence == null ) {
            return;
        }
        this.setCurrentFrame( currentSequence.fromFrame, currentTime );
    }

    /**
     * Re-applies the current state and animation so that a modified sequence name takes effect at
     * once. If the resolved name changes, the apply is looping and clears any queued return.
     */
    public void setModifier( String modifier, String modifierAlt ) {
        this.modifier = modifier;
        this.modifierAlt = modifierAlt;
        applyAnimation( state, animation, false, currentTime );
    }

    public String getModifier() {
        return modifier;
    }

    /**
     * This method resolves the real name of the sequence by considering the state, animation
     * and modifier.  It resolves the animation name by calling the mapAnimationName method and
     * applies the modifier when the skin has a sequence with the modified name.
     */
    private String resolveSequence( String state, String animation ) {
        // With a modifier, the prefixed name is tried first and used only if the core has it.
        // Example: modifier MOD and name RUN check for MODRUN and otherwise keep RUN. A name that
        // already starts with the modifier is left alone.
        String seqName = mapAnimationName( state, animation );

        if ( seqName != null && modifier != null ) {
            if ( !seqName.startsWith( modifier ) ) {
                String modSeqName = modifier + seqName;
                AnimatedSkinCore anmCore = animatedSkin.getAnimatedCore();
                if ( anmCore != null ) {
                  if ( anmCore.getAnimationSequence( modSeqName )  != null ) {
                      return modSeqName;
                  }
              }
            }
        }
        return seqName;
    }

    /**
     * Generic implementation of the mapAnimationName method which translates logical animation
     * names to model specific sequence names.
     */
    private String mapAnimationName( String state, String animation ) {
        // Without an entity, or when the entity is not of type 5, logical names pass through
        // unchanged.
        if ( entity == null || !entity.isType( 5 ) ) {
            return animation;
        }

        // WALK movement names map to walkAnimation. JUMP depends on the current animation: JMP
        // when it is IDLE, JMPM otherwise. Other names pass through only if the core has them.
        if ( state.equals( "WALK" ) ) {
            if ( animation.equals( "IDLE" ) ) {
                return "IDLE1";
            }
            if ( animation.equals( "WLK" ) ) {
                return walkAnimation;
            }
            if ( animation.equals( "JMPM" ) ) {
                return walkAnimation;
            }
            if ( animation.equals( "FORWARD" ) ) {
                return walkAnimation;
            }
            if ( animation.equals( "BACKWARD" ) ) {
                return walkAnimation;
            }
            if ( animation.equals( "SIDE_LEFT" ) ) {
                return "STFL";
            }
            if ( animation.equals( "SIDE_RIGHT" ) ) {
                return "STFR";
            }
            if ( animation.equals( "HIT" ) ) {
                return "HIT";
            }
            if ( animation.equals( "JUMP" ) ) {
                if ( this.animation.equals( "IDLE" ) ) {
                    return "JMP";
                }
                return "JMPM";
            }
            // SALUTE while not idle falls through to the null at the end of the WALK branch.
            if ( animation.equals( "SALUTE" ) ) {
                if ( this.animation.equals( "IDLE" ) ) {
                    return "SALUTE";
                }
            } else if ( animation.startsWith( "H2H" ) ) {
                return animation;
            } else if ( this.animatedSkin != null ) {
                AnimatedSkinCore anmCore = animatedSkin.getAnimatedCore();
                if ( anmCore != null ) {
                  if ( anmCore.getAnimationSequence( animation, null ) != null ) {
                      return animation;
                  }
              }
            }
            return null;
        } else if ( state.equals( "RUN" ) ) {
            if ( animation.equals( "IDLE" ) ) {
                return "IDLE1";
            }
            if ( animation.equals( "RUN" ) ) {
                return "RUN";
            }
            if ( animation.equals( "JMPM" ) ) {
                return "RUN";
            }
            if ( animation.equals( "FORWARD" ) ) {
                return "RUN";
            }
            if ( animation.equals( "BACKWARD" ) ) {
                return "RUN";
            }
            if ( animation.equals( "SIDE_LEFT" ) ) {
                return "STFL";
            }
            if ( animation.equals( "SIDE_RIGHT" ) ) {
                return "STFR";
            }
            if ( animation.equals( "HIT" ) ) {
                return "HIT";
            }
            if ( animation.equals( "JUMP" ) ) {
                if ( this.animation.equals( "IDLE" ) ) {
                    return "JMP";
                }
                return "JMPM";
            }
            if ( animation.equals( "SALUTE" ) ) {
                if ( this.animation.equals( "IDLE" ) ) {
                    return "SALUTE";
                }
            } else if ( animation.startsWith( "H2H" ) ) {
                return animation;
            } else {
                return checkSequenceExists( animation );
            }
            return null;
        } else if ( state.equals( "CROUCH" ) ) {
            // Set even when the name is only being resolved, for example by getAnimationVelocity.
            crouched = true;
            if ( animation.equals( "IDLE" ) ) {
                return "CRCH";
            } else if ( animation.equals( "CRCHWLK" ) ) {
                return "CRCHWLK";
            } else if ( animation.equals( "FORWARD" ) ) {
                return "CRCHWLK";
            } else if ( animation.equals( "BACKWARD" ) ) {
                return "CRCHWLK";
            } else if ( animation.equals( "SIDE_LEFT" ) ) {
                return "CRCHSTFL";
            } else if ( animation.equals( "SIDE_RIGHT" ) ) {
                return "CRCHSTFR";
            } else if ( animation.equals( "HIT" ) ) {
                return "CRCH";
            } else if ( PropertiesManager.getStringProperty( "client", "metaworld" ).equals(
                    "minigolf" ) ) {
                return null;
            } else {
                return checkSequenceExists( animation );
            }
        } else if ( state.equals( "DEAD" ) ) {
            return animation;
        } else if ( state.equals( "SIT" ) ) {
            return null;
        } else if ( state.equals( "FLY" ) ) {
            return null;
        } else if ( state.equals( "CLIMB" ) ) {
            return null;
        } else if ( state.equals( "SWIM" ) ) {
            return null;
        } else if ( state.equals( "FLYBROOM" ) ) {
            // Any name other than FORWARD or BACKWARD maps to FLYIDLE.
            if ( animation.equals( "FORWARD" ) ) {
                return "FLYFWD";
            }
            if ( animation.equals( "BACKWARD" ) ) {
                return "FLYBKD";
            }
            return "FLYIDLE";
        }

        return null;
    }

    public final boolean isCrouched() {

        return crouched;
    }

    /**
     * Meant to be polled; once headroom is free, it hands the refused state to the entity's mind.
     */
    public final void doUncrouch( long currentTime ) {

        if ( uncrouchPending && hasHeadroom() ) {
            uncrouchPending = false;
            crouched = false;

            entity.getMind().setAnimationState( pendingState, currentTime );
        }
    }

    /**
     * Casts four rays from the entity position to points half a height above it, offset by the
     * radius along +z, -z, +x and -x; any hit means no headroom. Example: position (0,0,0),
     * half-height 10, radius 2 give ends (0,10,2), (0,10,-2), (2,10,0) and (-2,10,0).
     */
    private final boolean hasHeadroom() {

        //Calculate end of ray at top middle of entity
        this.entity.getPosition( this.entityPosition );

        int radius = this.entity.getRadius();

        this.rayEnd[ 0 ] = this.entityPosition[ 0 ];
        this.rayEnd[ 1 ] = this.entityPosition[ 1 ] + this.entity.getHalfHeight();
        this.rayEnd[ 2 ] = this.entityPosition[ 2 ];

        //Check with the ray end offset by +radius along z
        this.rayEnd[ 2 ] += radius;

        if ( this.locale.checkEntityRay(
                this.raycaster,
                this.entity,
                this.entityPosition,
                this.rayEnd,
                this.entity ) ) {
            return false;
        }

        //Check with the ray end offset by -radius along z
        this.rayEnd[ 2 ] -= 2 * radius;
        if ( this.locale.checkEntityRay(
                this.raycaster,
                this.entity,
                this.entityPosition,
                this.rayEnd,
                this.entity ) ) {
            return false;
        }

        //Check with the ray end offset by +radius along x
        this.rayEnd[ 2 ] += radius;
        this.rayEnd[ 0 ] += radius;
        if ( this.locale.checkEntityRay(
                this.raycaster,
                this.entity,
                this.entityPosition,
                this.rayEnd,
                this.entity ) ) {
            return false;
        }

        //Check with the ray end offset by -radius along x
        this.rayEnd[ 0 ] -= 2 * radius;
        if ( this.locale.checkEntityRay(
                this.raycaster,
                this.entity,
                this.entityPosition,
                this.rayEnd,
                this.entity ) ) {
            return false;
        }

        return true;
    }

    /**
     * Allows the change when not crouched or when no locale is set. With headroom, it clears the
     * crouch and allows the change. Staying in CROUCH is always allowed. Any other state is stored
     * for doUncrouch and refused.
     */
    private final boolean checkCrouchAllowed( String nextState ) {

        if ( !( this.crouched && this.locale != null ) ) {
            return true;
        }

        if ( this.hasHeadroom() ) {
            this.uncrouchPending = false;
            this.crouched = false;
            return true;
        }

        if ( nextState.equals( STATE_CROUCH ) ) {
            return true;
        }

        this.pendingState = nextState;
        this.uncrouchPending = true;
        return false;
    }

    public String toString() {
        String animString = "state=" + state + " animation=" + animation + " currentSeq=" +
                currentSequence.name + " currentFrame=" + currentFrameIndex + " currentFrameTime=" +
                currentFrameTime + " previousFrame=" + previousFrameIndex + " previousFrameTime=" +
                previousFrameTime + " looping=" + looping + " backward=" + backward +
                " suspended=" + suspended;

        return animString;
    }

    /**
     * Drops the skin, listeners, entity and scratch buffers, so any later call that touches them
     * throws a NullPointerException.
     */
    public void unloadLocale( boolean isRoot ) {
        currentSequence = null;
        previousSequence = null;
        startedSequence = null;
        listenerList.clear();
        listenerList = null;
        animatedSkin.resetEngine( isRoot );
        animatedSkin = null;
        random = null;
        locale = null;
        entity = null;

        raycaster = null;
        entityPosition = null;
        rayEnd = null;
    }

    /**
     * Queues an animation for the next looping end. An already queued return state is kept;
     * otherwise the current state becomes the return state.
     */
    public void setNextAnimation( String next ) {
        if ( returnState == null ) {
            returnState = state;
        }
        nextAnimation = next;
    }

    private boolean isChangePending() {

        return changePending;
    }

    private void setChangePending( boolean changePending ) {

        this.changePending = changePending;
    }

    /**
     * Returns the name only when the core has a sequence by that name, otherwise null.
     */
    private String checkSequenceExists( String animation ) {
        if ( this.animatedSkin != null ) {
          AnimatedSkinCore anmCore = animatedSkin.getAnimatedCore();
          if ( anmCore != null  ) {
            if ( anmCore.getAnimationSequence( animation, null ) != null ) {
              return animation;
            }
          }
        }
        return null;
    }

    public void setWalkAnimation( String anim ) {
        walkAnimation = anim;
    }
}
