/*
 * Client-side half of a pushable activator: it plays a bound sound and switches its animation
 * between the configured press sequence and NEUTRAL as its "pushed" and "toggle" properties
 * change. Property callbacks registered in coreInitialize and initialize route changes into
 * processPropertyChange, which drives pushButton and releaseButton. skinBound caches the animation
 * engine and subscribes this object as its listener, so in non-toggle mode the end of the press
 * sequence releases the button. requestTrigger gates triggers on the "active" flag and a minimum
 * delay.
 */
package muse.entity;

import muse.util.character.AnimationEngine;
import muse.util.character.AnimationEngineListener;
import muse.util.character.AnimationSequence;
import muse.util.character.Skin;
import muse.util.DebugLog;

/**
 * Represents a dumb activatable world object.
 */
public final class ActivatorBody extends AnimatedBody implements AnimationEngineListener
   {
   /**
    * Holds the handle returned by addSound; when "soundname" changes, the old handle is removed
    * before a new one is stored.
    */
   protected int soundbind = -7;				// sound index used by this object

   private long lastTriggerTime = 0;            // used for enforcing a min-time trigger rate

   /**
    * Stays null until skinBound, so isAnimated is false and push or release only plays sound
    * before then.
    */
   private AnimationEngine animationEngine = null;      // set once a skin is bound

   private boolean buttonPushed = false;		// state of button on client
   private boolean toggleMode = false;		// true if in toggle mode

   public final void coreInitialize(Locale l)
      {
      super.coreInitialize(l);

      getProperty("toggle").setCallback(this);
      getProperty("pushed").setCallback(this);
      }

   public final void initialize()
      {
      super.initialize();
      getProperty("soundname").setCallback(this);
      // Runs the soundname handler at once so soundbind reflects the current value rather than
      // waiting for a change.
      getProperty("soundname").forceCallback();
      }

   public void destroyed()
      {
      super.destroyed();
      animationEngine = null;
      }

   public void skinBound(Skin skin)
      {
      super.skinBound(skin);
      // Refreshes toggleMode and releases the button; this runs before animationEngine is
      // reassigned below.
      getProperty("toggle").forceCallback();
      animationEngine = getAnimationEngine();
      if(animationEngine != null && getSkin().isAnimated())
         {
         animationEngine.setListener(this);
         // The press sequence plays once without falling back to idle, so sequenceEnded fires and
         // non-toggle mode can release the button.
         animationEngine.setLooping(false);
         animationEngine.enableAutoIdle(false);
         }
      }

   public String getFocusInfo()
      {
      String f;
      if(getPropertyBool("active"))
         f = getPropertyString("focusInfo");
      else
         f = getPropertyString("focusInfoWhenInactive");
      // The chosen value is a key such as FI_ACTIVATOR; if lookup yields null, the key itself is
      // returned.
      String focus = getString(f);
      if(focus == null)
         return f;
      return focus;
      }

   protected void processPropertyChange(Property p,String oldval)
      {
      String pname = p.getName();
      if(pname.equals("soundname"))
         {
         removeSound(soundbind);
         soundbind = addSound(p.getString(this).trim());
         }
      else if(pname.equals("toggle"))
         {
         toggleMode = p.getBoolean(this);
         // toggleMode is recorded even before a locale exists, but releasing needs theLocale for
         // time and sound.
         if(theLocale == null)
		 		return;
         releaseButton();
         }
      else if(pname.equals("pushed"))
         {
         if(theLocale == null)
            return;
         // Only a real change acts. In non-toggle mode any change, even to false, starts a push;
         // the release comes later from sequenceEnded.
         if(buttonPushed != p.getBoolean(this))
            {
            buttonPushed = p.getBoolean(this);
            if(!toggleMode)
               pushAndReleaseButton();
			else if(buttonPushed)
               pushButton();
            else
               releaseButton();
            }
         }

      super.processPropertyChange(p,oldval);
      }

   public void requestTrigger(int producerEID,int paramB)
      {
      if(!getPropertyBool("active"))
         return;

      // Example: minimumDelay 2 gives a 2000 window, so a trigger at world time 5000 after one at
      // 4000 is dropped; with lastTriggerTime starting at 0, triggers before world time 2000 are
      // dropped too.
      if(theLocale.getWorldTime() - lastTriggerTime < getProperty("minimumDelay").getInt(this)*1000)
         return;

      super.requestTrigger(producerEID,paramB);
      // Updated only for triggers that pass both checks.
      lastTriggerTime = theLocale.getWorldTime();
      }

   protected void pushAndReleaseButton()
      {
      pushButton();
      }

   protected void pushButton()
      {
	   DebugLog.debugPrint("ActivatorBody[pushButton]: PUSHED");
      buttonPushed = true;
      if(isAnimated())
         {
         String animationName = getPropertyString("animation");
         animationEngine.setCurrentSequence(animationName,false,theLocale.getWorldTime());
         }
      // Sound plays on both push and release.
      theLocale.playSound(soundbind);
      }

   protected void releaseButton()
      {
      buttonPushed = false;
      if(isAnimated())
         animationEngine.setCurrentSequence("NEUTRAL",false,theLocale.getWorldTime());
      theLocale.playSound(soundbind);
      }

   boolean isAnimated()
      {
      return animationEngine != null
         && getSkin() != null
         && getSkin().getType() != 0;
      }

   /* AnimationEngineListener hook */
   public void sequenceStarted(AnimationSequence oldSequence,AnimationSequence newSequence)
      {}

   public void sequenceEnded(AnimationSequence as)
      {
      DebugLog.debugPrint("ActivatorBody[]: sequenceEnded");
      if(getPropertyBool("toggle") == false)		// not in toggle mode
         {
         // The end of NEUTRAL does not release, which stops releaseButton from restarting NEUTRAL
         // in a loop.
         if(as.name.equals(getPropertyString("animation")))	// not idle sequence
            releaseButton();
         }
      super.sequenceEnded(as);
      }
   }
