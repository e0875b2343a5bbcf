/*
 * Server-side half of the activator: it keeps the authoritative pushed state, declares the
 * entity's properties and defaults, and forwards triggers to the entity named by
 * "entityToTrigger". requestTrigger is the central path: if "active", it flips the state in toggle
 * mode or pushes in momentary mode, then builds a REMOTE_ENTITY_TRIGGER world event, triggers the
 * target when one is found, and disperses the event. State changes go out through the "pushed"
 * property, and in stand-alone mode are also applied directly to the ActivatorBody.
 */
package muse.entity;

import muse.util.character.AnimationSequence;
import muse.util.DebugLog;

/**
 * Represents a dumb activatable world object.
 */

public final class ActivatorMind extends AnimatedMind
   {
   private boolean buttonPushed = false;        // current state of the button on server
   private boolean toggleMode = false;			// true if in toggle mode

   public void coreInitialize(Locale l)
      {
      super.coreInitialize(l);

      enableSound();
      getProperty("pushed").setCallback(this);
      getProperty("toggle").setCallback(this);
      // Runs the toggle handler now so toggleMode matches the stored value from the start.
      getProperty("toggle").forceCallback();
      }

   public void initPropertyInfo()
      {
      super.initPropertyInfo();

      try
         {
         // Defaults include sound ding.wav, toggle mode on, active on, and a minimumDelay of 2
         // that ActivatorBody multiplies by 1000.
         addPropertyInfo(new PropertyInfo("soundname",0,Integer.MAX_VALUE,"ding.wav"),1,1,0);
         addPropertyInfo(new PropertyInfo("entityToTrigger",(byte)10,this,""),1,1,0);
         addPropertyInfo(new PropertyInfo("pushed",false),1,1,0);
         addPropertyInfo(new PropertyInfo("toggle",true),1,1,0);
         addPropertyInfo(new PropertyInfo("active",true),1,1,0);
         addPropertyInfo(new PropertyInfo("focusInfoWhenInactive","FI_ACTIVATOR_INACTIVE"),1,1,0);	// UI key
         addPropertyInfo(new PropertyInfo("minimumDelay",0,Integer.MAX_VALUE,2),1,1,0);
         getPropertyInfo("mass").setDefault("50");
         getPropertyInfo("animation").setDefault("NEUTRAL");
         getPropertyInfo("generalInfo").setNotUsed();
         getPropertyInfo("immobile").setDefault(new Boolean(true));

         getPropertyInfo("focusInfo").setDefault("FI_ACTIVATOR");
   
         getPropertyInfo("h2hmode").setNotUsed();
         }
      catch(InvalidPropertyValueException e)
         {
         // An invalid definition skips every declaration after it in this block; those made
         // earlier stay.
         DebugLog.warnWithException("Invalid property information specified for entity "
            + getEntityName(),e);
         }
      }

   protected void processPropertyChange(Property p,String oldval)
      {
      String pname = p.getName();
      if(pname.equals("pushed"))
         {
         // A differing incoming value is treated as a trigger request, and the field is set to
         // that value only after requestTrigger has run.
         if(buttonPushed != p.getBoolean(this))
            {
            requestTrigger(0,0);
            buttonPushed = p.getBoolean(this);
            }
         }
      else if(pname.equals("toggle"))
         {
         toggleMode = p.getBoolean(this);
         if(theLocale == null)
            return;
         releaseButton();
         }
      }

   private void pushButtonAll()
      {
      pushButtonState();		// also causes client to produce sound event, perform animation
      }

   // set server-side button state to PUSHED
   private void pushButtonState()
      {
      DebugLog.debugPrint("ActivatorMind[pushButton]: PUSHED");
      buttonPushed = true;
      setProperty("pushed",true);

      if(isStandAlone)			// send pushed event to client object
         ((ActivatorBody)getBody()).pushButton();
      }

   protected void releaseButton()
      {
      DebugLog.debugPrint("ActivatorMind[pushButton]: RELEASED");
      buttonPushed = false;
      setProperty("pushed",false);

      if(isStandAlone)			// send released event to client object
         ((ActivatorBody)getBody()).releaseButton();
      }

   public void requestTrigger(int producerEID,int paramB)
      {
      if(!getPropertyBool("active"))		// deny trigger if not active
         return;

      // Toggle mode alternates, so the first trigger pushes and the next releases; non-toggle mode
      // always pushes and relies on sequenceEnded to release.
      if(toggleMode)
         {
         if(!buttonPushed)
            pushButtonState();
         else
            releaseButton();
         }
      else
         pushButtonAll();		// push temporarily

      // announce the trigger as a world event and forward it to the target entity
      WorldEvent we = localeCore.getEmptyWorldEvent(WorldEvent.REMOTE_ENTITY_TRIGGER,0);
      we.producerEID = producerEID;
      we.paramB = paramB;
      // paramG names this activator, while paramA and paramH below identify the target.
      we.paramG = getEntityName();

      Entity triggeredEntity = localeCore.getEntityByName(getPropertyString("entityToTrigger"));

      // With no entity of that name (the default is ""), the event is still dispersed, just
      // without target fields filled here.
      if(triggeredEntity != null)
         {
         we.paramA = triggeredEntity.getEntityID();
         we.paramH = triggeredEntity.getEntityName();
         // This entity's ID becomes the producer for the target, and paramB is passed through
         // unchanged.
         triggeredEntity.requestTrigger(getEntityID(),paramB);
         }
      localeCore.disperseWorldEvent(we);
      }

   public void sequenceEnded(AnimationSequence as)
      {
      DebugLog.debugPrint("ActivatorMind[]: sequenceEnded");
      if(getPropertyBool("toggle") == false)		// not in toggle mode
         {
         // Only the end of the configured press animation releases the button.
         if(as.name.equals(getPropertyString("animation")))	// not idle sequence
            releaseButton();
         }
      }
   }
