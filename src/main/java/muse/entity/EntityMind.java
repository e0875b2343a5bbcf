package muse.entity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import muse.entity.event.PhysicsEvent;
import muse.entity.event.UpdateEvent;
import muse.entity.event.InputEvent;
import muse.entity.event.PositionEvent;
import muse.entity.event.Event;
import muse.entity.event.ControlEvent;
import muse.entity.event.InventoryEvent;
import muse.net.CDUBrainEntity;
import muse.net.CDUConstants;
import muse.net.CDUPacket;
import muse.net.CDUPropertyChange;
import muse.util.WorldEventListener;
import muse.util.character.AnimationEngine;
import muse.util.character.Skin;
import muse.util.DebugLog;
import muse.util.pool.EntityEventFactory;
import muse.util.pool.PacketFactory;

/**
 * The mind (soul) part of an entity, paired with its EntityBody.
 */
public abstract class EntityMind extends Entity implements WorldEventListener, WorldEventConstants {
   /** properties that are unique to the Mind (soul) part of the Entity */
   private Hashtable mindProperties = new Hashtable();
   /** this entities body */
   private EntityBody theBody;
   /** the property info hashtable for this entity */
   private Hashtable propertyInfos = new Hashtable();
   /** a cached position */
   private float cachedPosition[] = new float[3];
   /** a cached rotation */
   private float cachedRotation[] = new float[3];
   /** cached cell name */
   private String cellName = null;
   /** a cached bounding box */
   private int boundingBoxCache[] = new int[3];
   /** dummy place to hold positions when returning them */
   private float scratchPosition[] = new float[3];
   /** scratch physics event for setting animations */
   private PhysicsEvent animationEvent = null;
   private PhysicsEvent animationStateEvent = null;
   /** watched properties */
   private Vector watchedProperties;

   /**
    * Bare constructor
    */
   public EntityMind() {
      super();
   }
    
   /**
    * Constructor that passes the entity id back
    * to the Entity superconstructor
    * @param EID the entity id
    */
   public EntityMind(int EID) {
      super(EID);
   }

   /**
    * method to do localecore calls that are necessary upon
    * initialization
    */
   public void coreInitialize(Locale l) {
      // theBody must already be set; it is initialized before the position, rotation and cell are
      // cached.
      super.coreInitialize(l);
      // need to know if the cell changes!
      getProperty("cell").setCallback(this);
      theBody.coreInitialize(l);
      getPosition(cachedPosition);
      getRotation(cachedRotation);
      // Nothing in this class updates cellName after this point; cell changes are handled in
      // processCorePropertyChange.
      cellName = getPropertyString("cell");
      // register for slerp properties
      getProperty("slerpRotation").setCallback(this);
   }
	
   /**
    * Initializes this entity.
    */
   public void initialize()  {
      super.initialize();
   }

   /**
    * Implementors should override this method and register updatable properties
    * during runtime (specified in the PropertyInfo class) before it returns.
    */
   public void initPropertyInfo() {
      PropertyInfo info = null;
      // One try covers every registration, so a single invalid PropertyInfo skips all those after
      // it.
      try {
         // Entity specific Properties
         info = new PropertyInfo("entityType", 0, Integer.MAX_VALUE, 0);
         addPropertyInfo(info, 1, 2, 20);

         info = new PropertyInfo("hidden", false);
         addPropertyInfo(info, 258, 1, 20);

         info = new PropertyInfo("maxSpeed", 0f, Float.MAX_VALUE, 0f);
         addPropertyInfo(info, 258, 1, 4);

         info = new PropertyInfo("frozen", false);
         addPropertyInfo(info, 258, 1, 20);

         info = new PropertyInfo("wiz", false);
         addPropertyInfo(info, 1, 128, 20);

         info = new PropertyInfo("hasShadow", true);
         addPropertyInfo(info, 1, 1, 0);

         info = new PropertyInfo("currentItem", 0, 64, "");
         addPropertyInfo(info, 1, 1, 4);

         int bb[] = { 0, 0, 0 };
         info = new PropertyInfo("boundingBox", bb);
         addPropertyInfo(info, 1, 2, 4);
            
         info = new PropertyInfo("cell", 0, Integer.MAX_VALUE, "UNKNOWN");
         addPropertyInfo(info, 1, 256, 4);

         info = new PropertyInfo("collisionType", new int[] { 0, 1, 2, 3, 4 }, new String[] { "None", "Bounding Box", "Bounding Sphere" , "Bounding Cylinder", "Exact" }, 1);
         addPropertyInfo(info, 1, 2, 4);

         info = new PropertyInfo("health", 0, Integer.MAX_VALUE, 100);
         addPropertyInfo(info, 1, 256, 4);

         info = new PropertyInfo("maxHealth", 0, Integer.MAX_VALUE, 100);
         addPropertyInfo(info, 1, 256, 4);

         info = new PropertyInfo("damageable", false);
         addPropertyInfo(info, 1, 256, 4);

         info = new PropertyInfo("icon", 0, Integer.MAX_VALUE, "interface/entity/icons/i_default.png");
         addPropertyInfo(info, 1, 1, 0);

         info = new PropertyInfo("immobile", false);
         addPropertyInfo(info, 1, 2, 4);

         info = new PropertyInfo("inventoriable", false);
         addPropertyInfo(info, 1, 2, 4);

         info = new PropertyInfo("mass", 0, Integer.MAX_VALUE, 100);
         addPropertyInfo(info, 1, 2, 4);
            
         info = new PropertyInfo("name", 0, 64, "");
         addPropertyInfo(info, 1, 1, 4);

         info = new PropertyInfo("ownerEID", (Integer.MIN_VALUE + 1), Integer.MAX_VALUE, 0);
         addPropertyInfo(info, 1, 256, 20);

         // Registered as type 11, which createPropertyFromInfo builds from an int default.
         info = new PropertyInfo("parentEID", (byte) 11, this, 0);
         addPropertyInfo(info, 1, 256, 4);
            
         float pos[] = { 0.0f, 0.0f, 0.0f };
         info = new PropertyInfo("position", pos);
         addPropertyInfo(info, 1, 2, 4);

         float rot[] = { 0.0f, 0.0f, 0.0f };
         info = new PropertyInfo("rotation", rot);
         addPropertyInfo(info, 1, 2, 4);

         info = new PropertyInfo("skin", (Skin)null);
         addPropertyInfo(info, 1, 1, 4);
            
         // now sound related properties
         info = new PropertyInfo("volume", 0, 100, 100);
         addPropertyInfo(info, 1, 1, 0);

         info = new PropertyInfo("range", 0, Integer.MAX_VALUE, 1000);
         addPropertyInfo(info, 1, 1, 0);

         String[] soundTypes = { "POINT", "BACKGROUND", "POINT_NO_PAN" };
         info = new PropertyInfo("soundtype", soundTypes, "POINT");
         addPropertyInfo(info, 1, 1, 0);

         info = new PropertyInfo("broadcastSelf", -1, Integer.MAX_VALUE, -1);
         addPropertyInfo(info, 1, 1, 4);

         // physics/collision properties
         info = new PropertyInfo("elasticity", 0.0f, 1.0f, 0.8f);
         // Bounded to 0..1, default 0.8.
         addPropertyInfo(info, 1, 1, 4);
            
         float slerpRotation[] = { 0.0f, 0.0f, 0.0f };
         info = new PropertyInfo("slerpRotation", slerpRotation);
         addPropertyInfo(info, 1, 1, 0);
          
         info = new PropertyInfo("slerpSpeed", 100, 5000, 1000);
         addPropertyInfo(info, 1, 1, 0);
            
      } catch (InvalidPropertyValueException ipve) {
         DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ipve);
      }
   }

   /**
    * separated core part of property change
    */
   void processCorePropertyChange(Property changed, String oldValue)  {
      String propName = changed.getName();
      // A cell change goes to the LocaleCore and returns, so watchers and the superclass never see
      // "cell"; with no localeCore the change is simply dropped.
      if(propName.equals("cell")) {
         if(localeCore != null) {
            ((LocaleCore)localeCore.getLocaleEntity().getMind())._entityChangedCell(this, localeCore.getCellID(changed.getString(this)));
         }
         return;
      }
      // Watched names send a world event before the superclass handles the change.
      if(watchedProperties != null) {
         if(watchedProperties.contains(propName)) 
            broadcastPropertyChange(propName); 
      }
      super.processCorePropertyChange(changed, oldValue);
   }

   /**
    * Process any property changes for this entity.
    * @param changed the property that has changed
    * @param oldValue the old value of the property as a human readable string
    */
   protected void processPropertyChange(Property changed, String oldValue)  {
      // if registered for this property, broadcast the change
      if(watchedProperties != null) {
         if(watchedProperties.contains(changed.getName())) 
            broadcastPropertyChange(changed.getName()); 
      }
      // In stand-alone mode the body also receives every property change.
      if(Entity.isStandAlone) theBody.processPropertyChange(changed, oldValue); 	
      // handle slerp property 
      if(theLocale != null && changed.getName().equals("slerpRotation")) {
         Property slerpSpeedProp = getProperty("slerpSpeed");
         float[] angles = new float[3];
         // A new angle buffer is filled for each change; slerpSpeed is bounded to 100..5000 by its
         // PropertyInfo.
         theLocale.applySlerpRotation(this, changed.getFloatArray(this, angles), slerpSpeedProp.getInt(this));
      }
   }

   /**
    * scratch method to broadcast a property change
    * @param propName the name of the property that has changed
    */
   private void broadcastPropertyChange(String propName) {
      // Requires localeCore; the event carries the property name and this entity's name.
      WorldEvent we = localeCore.getEmptyWorldEvent(WorldEvent.PROPERTY_CHANGED, 0);
      we.producerEID = getEntityID();
      we.paramG = propName;
      we.paramH = getEntityName();
      localeCore.disperseWorldEvent(we);
   }
   
   /**
    * Process a CDUPacket for this entity.
    * @param packet The CDUPacket for this entity.
    */
   public void processCDUPacket(CDUPacket packet) {
      switch (packet.PID) {
         case CDUConstants.BRAIN_ENTITY: {	// В объект поступил запрос
            switch((short) packet.subType)  {
               case 2: {
                  processEntityEvent( (PhysicsEvent)((CDUBrainEntity)packet).getEvent() );
                  break;
               }
               case 5: {
                  processEntityEvent( (PositionEvent)((CDUBrainEntity)packet).getEvent() );
                  break;
               }
               case 10: {
                  processEntityEvent( (InputEvent)((CDUBrainEntity)packet).getEvent() );
                  break;
               }
               case 102: {
                  Event event = ((CDUBrainEntity)packet).getEvent();
                  // Carries the requesting client's EID in the event's priority field;
                  // dispatchEventToOneBody reads e.priority back as the client to send to.
                  event.priority = ((CDUBrainEntity)packet).clientEID;
                  processEntityEvent( event );
                  break;
               }
               case 100: {
                  CDUBrainEntity br = (CDUBrainEntity)packet;
                  UpdateEvent ue = (UpdateEvent)EntityEventFactory.getEvent((short) 7);
                  // Snapshot for the requesting client: body properties, name, position, visible
                  // inventory items and, when an animation engine exists, its state and animation.
                  ue.setState(theBody.bodyPropertyList, getEntityName(), getPosition(scratchPosition));
                  int itemCount = getInventoryCount();
                  Entity[] items = getInventoryList();
                  // Invisible inventory items are left out of the snapshot.
                  for(int i=0; i < itemCount; ++i) {
                     if(items[i].isVisible()) ue.addInventoryItem(items[i]);
                  }
                  AnimationEngine animationEngine = getAnimationEngine();
                  if(animationEngine != null) {
                     ue.targetName = animationEngine.getState();
                     ue.targetType = animationEngine.getAnimation();
                  }
                  localeCore.dispatchClientEvent(((CDUBrainEntity)packet).clientEID,
                                                 packet.originatingEntity,
                                                 ue);
                  break;
               }
               default:  break;
            }
            break;
         }
         case CDUConstants.INTER_ENTITY:  {
            DebugLog.warn("Some entity attempted to emulate a EntityBody!");
            break;
         }
         case CDUConstants.PROPERTY_CHANGE:  {
            CDUPropertyChange pcp = (CDUPropertyChange)packet;
            Entity localProxy = localeCore.getEntity(pcp.eid);
            if(localProxy == null) {
               // An unknown EID is accepted only when it is the locale's own id; the locale entity
               // then becomes the requester.
               if(pcp.eid != theLocale.getEntityID()) {
                  DebugLog.debugPrint("EntityMind[processCDUPacket]: No such requestor EID: " + pcp.eid);
                  // Returning here skips super.processCDUPacket, which every other path through
                  // this method reaches.
                  return;
               }
               else localProxy = localeCore.getLocaleEntity();
            }
            try {
               // Types not listed here fall through with no effect and no log.
               switch(pcp.type) {
                  // String
                  case 1:
                  // Integer
                  case 2:
                  // Boolean
                  case 3:
                  // Float
                  case 7: {
                     setProperty(localProxy, pcp.type, pcp.key, pcp.value, pcp.valueInt, pcp.valueBoolean, pcp.valueFloat);
                     break;
                  }
                  // Integer array
                  case 4:
                  // Float array
                  case 5: {
                     setProperty(localProxy, pcp.type, pcp.key, pcp.arrayLength, pcp.valueIntArray, pcp.valueFloatArray);
                     break;
                  }
                  
               }
            }
            catch(Exception e) {
               // Any exception from setProperty, whatever its cause, is logged as a permission
               // failure and the packet is otherwise ignored.
               DebugLog.warnWithException("EntityMind:  reqesting entity doesn't have permission: ", e);
            }
            break;
         }
         default:  {
            DebugLog.warn("CAN'T HANDLE THE PASSED PACKET #:" + packet.PID);
            break;
         }
      }
      super.processCDUPacket(packet);
   }
	
   /**
    * Called to notify this Entity that a particular event has happened to it.
    * The event can either be processed and destroyed, deferred, or possibly split up
    * and handled in different ways.
    * @param broadcastEvent the event (such as Mouse Move, Trigger Scripts, Damage, etc...) which has happened
    */
   public void processEntityEvent(Event broadcastEvent) {
      // The superclass sees every event first; scripts are scheduled last, after the handling
      // here.
      super.processEntityEvent(broadcastEvent);
      switch(broadcastEvent.type) {
         case 2:  {
            PhysicsEvent pe = (PhysicsEvent)broadcastEvent;
            // Physics events with type3 10 or a sequence above 1 are dropped, and returning also
            // skips scheduleEventScripts.
            if(pe.getPhysicsType() == PhysicsEvent.UPDATE) return;
            if(pe.sequence > 1) {
               return;
            }
            // The event is retargeted to the body before the locale processes it.
            pe.setEntity(getBody());
            localeCore.processPhysicsEvent(pe);
            break;
         }
         case Event.CONTROL:  {
            switch(((ControlEvent)broadcastEvent).primary) {
               case 15:
               case 16:  {
                  // Control codes 15 and 16 go to the body and return without scheduling scripts.
                  theBody.processEntityEvent(broadcastEvent);
                  return;
               }
               case 13:  {
                 DebugLog.printLine("EntityMind: " + getEntityName() + " received DIE event");
                
                  break;
               }
               default: break;
            }	
            break;
         }
         case Event.POSITION:  {
            PositionEvent pe = (PositionEvent)broadcastEvent;
            //Finds the trigger
            requestTrigger(pe.positionY,pe.positionX);
            break;
         }
         case Event.INVENTORY:  {
            switch(((InventoryEvent)broadcastEvent).action) {
               case 1:  {
                  // Only type 5 entities track a current item. A non-inventoriable item always
                  // becomes current; an inventoriable one only when nothing is held.
                  if(isType(5)) {
                     Entity inItem = ((LocaleCore)theLocale).getEntity(((InventoryEvent)broadcastEvent).itemEntityId);
                     if(inItem == null) break;
                     if(!inItem.getPropertyBool("inventoriable")) {
                        setCurrentItem(inItem);
                     } else if(!hasItem()){	
                        setCurrentItem(inItem);
                     }
                  }
                  break;
               }
               case 2:  {
                  if(isType(5)) {
                     Entity inItem = ((LocaleCore)theLocale).getEntity(((InventoryEvent)broadcastEvent).itemEntityId);
                     // Items are matched by entity name; when the names differ the current item is
                     // set again unchanged.
                     if(inItem != null && hasItem() && _getCurrentItem().getEntityName().equals(inItem.getEntityName()))
                        setCurrentItem(null);
                     else
                        setCurrentItem(_getCurrentItem());
                  }
                  break;
               }
               default: break;
            }
            break;
         }
         case Event.MOTION: {
             // Type 1 entities keep type 11 events from their body.
             if(!isType(1))
                theBody.processEntityEvent(broadcastEvent);
             break;
         }
         default:  break;
      }
      scheduleEventScripts(broadcastEvent); 
   }

   /**
    * helper method to set scripts upon event processing
    * @param broadcastEvent the event that needing scripts
    */
   private void scheduleEventScripts(Event broadcastEvent) {
      switch(broadcastEvent.type) {
         case Event.CONTROL: {
            switch(((ControlEvent)broadcastEvent).primary) {
               // Control code 6 runs the "damage" script, if the entity has one.
               case 6:  {
                  EntityScript damageScript = getScript("damage");
                  if(damageScript != null) 
                     localeCore._scheduleScript(this, this, damageScript);
                  break;
               }
               default: break;
            }
            break;
         }
         case Event.POSITION:  {
            // Every position event runs the "trigger" script, if any, after requestTrigger.
            EntityScript triggerScript = getScript("trigger");
            if(triggerScript != null) 
               localeCore._scheduleScript(this, this, triggerScript);
            break;
         }
         default: break;
      }
   }

   /**
    * dispatch an body event from a mind
    */
   public void dispatchBodyEvent(Event e) {
      if(getBroadcast() && theLocale != null) localeCore.dispatchEntityBodyEvent(this, e);
      else {
         DebugLog.debugPrint("EntityMind:  Unable to dispatchBodyEvent!" + getBroadcast() + " entity = " + getEntityName());
         // An event that cannot be dispatched goes back to the pool; the caller must not use it
         // afterwards.
         EntityEventFactory.release(e);
      }
   }

   /**
    * get this entity's body
    * @return the body of this entity
    */
   public final EntityBody getBody() {
      return theBody;
   }

   /**
    * for the scripting, here's a redundant method to tell if the entity is a mind
    * (used by scripts to know if it is a physical entity or a brain)
    * @return this object
    */
   public final Entity getMind() {
      return this;
   }

   /**
    * Enable this entity for sound 
    * */
   protected void enableSound (){
      Property p = getProperty("entityType");
      if (p != null){
         int t = p.getInt(this);
         // An already set bit returns without rewriting entityType. Example: t = 0x801 returns, t
         // = 0x001 becomes 0x801.
         if ((t & 0x800) > 0){
            return;
         }
         p.setValue(this, t | 0x800);
      }
      else {
         DebugLog.warnWithException("EntityMind: no entityType available to set the SOUND_SOURCE!", new Throwable());
      }
   }

   final void sync(LocaleCore lc) {
   }

   /**
    * method to set the body of this mind, only if the given mind is this one
    */
   final void setBody(EntityMind rightMind, EntityBody body) {
      // Assigned only when the caller passes this very mind.
      if(rightMind == this) theBody = body;
   }

   /**
    * set an animation state for this entity
    * @param s the state to change to
    */
   public final boolean setAnimationState(String s, long eventTime) {
      if(localeCore == null) return false;
      if(animationStateEvent == null) {
         animationStateEvent = new PhysicsEvent(false);
      }
      // The same scratch event is shared with resetAnimationEngine and overwritten on every call.
      // Only this method checks localeCore and returns false without it.
      animationStateEvent.setEntity(this);
      animationStateEvent.setType(PhysicsEvent.ANIM_STATE);
      animationStateEvent.sequence = (byte)0;
      animationStateEvent.animName = s;
      animationStateEvent.eventTime = eventTime;		
      localeCore.processPhysicsEvent(animationStateEvent);
      return true;
   }

   /**
    * reset the animation engine of this entity
    * @param eventTime the time of the event
    */
   public void resetAnimationEngine(long eventTime) {
      if(animationStateEvent == null) {
         animationStateEvent = new PhysicsEvent(false);
      }
      animationStateEvent.setEntity(this);
      // animName is not cleared, so the event still carries the last name set by
      // setAnimationState.
      animationStateEvent.setType(PhysicsEvent.ANIM_RESET);
      animationStateEvent.sequence = (byte)0;
      animationStateEvent.eventTime = eventTime;		
      localeCore.processPhysicsEvent(animationStateEvent);
   }

   /**
    * 	set an animation for the entity
    * 	@param s The animation to play
    */
   public boolean setAnimation(String s, boolean loop, long eventTime){
      // A separate scratch object from animationStateEvent, so animation and state requests never
      // share an event.
      if (animationEvent == null)
         animationEvent = new PhysicsEvent(false);
	
      animationEvent.setEntity(this);
      animationEvent.setType(PhysicsEvent.ANIM_SEQ);
      animationEvent.sequence = (byte)0;
      animationEvent.animName = s;	
      animationEvent.loop = loop;
      animationEvent.eventTime = eventTime;
      localeCore.processPhysicsEvent(animationEvent);
      return true;
   }

   /**
    * sets the entity id of this mind and its body, only while it has no name and no locale
    */
   final boolean setEntityID(int newID) {
      // The id can change only before the entity is named or placed in a locale; the body always
      // gets the same id so the pair stays matched.
      if(getEntityName() == null && theLocale == null) {
         super.setEntityID(newID);
         theBody.setEntityID(newID);
         return true;
      }
      return false;
   }

   /**
    * returns the current position of where this entity is heading to.
    * In other words, it returns the destPos of the first state in the moveStateList.
    * @return The current destination the entity is heading
    */
   public final float[] getCurrentDestination(float[] buffer) {
      // Returns null when there are no move states; otherwise fills buffer, which needs at least 3
      // slots, and returns it.
      if (getMoveStateList() == null || getMoveStateList().size() == 0)
         return null;
      //The MoveStates should still be in order from the moveStateList
      MoveState ms = getMoveStateList().getFirstState();
      buffer[0] = ms.destPos[0];
      buffer[1] = ms.destPos[1];
      buffer[2] = ms.destPos[2];
      return buffer;
   }

   /**
    * convenience method for addEntityType integer entityType property
    */
   public void addEntityType(int type) {
      Property p = getProperty("entityType");
      if(p != null) {
          // Bits are ORed in, so existing types stay: a stored 4 with type 1 gives 5.
          p.setValue(this, (p.getInt(this) | type));
      } else {
         // non-existent
         p = new Property("entityType", type, 4);
         // A missing property is created holding just the given type.
         p.setPerm(2, 2);
         addProperty(p, false);
      }
   }

   /**
    * get the property table
    */
   public final String[][] _getPropertyNames(Entity reqEntity) {
      //Get all the properties for entity
      String[][] propertystrings = new String[mindProperties.size() + theBody.bodyPropertyList.size()][2];
      // Rows hold name and value, mind properties first, then body; a value that cannot be read
      // stays "INVALID_READ_PERM". A name present in both tables appears twice.
      Enumeration properties = mindProperties.elements();
      for (int i = 0; i < mindProperties.size(); i++) { //for every property on the entity
         Property thisProperty = (Property) properties.nextElement();
         String s = "INVALID_READ_PERM";
         propertystrings[i][0] = thisProperty.getName();
         try { 
            s = thisProperty.getString(reqEntity); 
            propertystrings[i][1] = s;  
         } catch (Exception e) {
            propertystrings[i][1] = s;
         }
      }
      int offset = mindProperties.size();
      Enumeration bodyProperties = theBody.bodyPropertyList.elements();
      for (int i = offset; i < offset + theBody.bodyPropertyList.size(); i++) { //for every property on the entity
         Property thisProperty = (Property) bodyProperties.nextElement();
         String s = "INVALID_READ_PERM";
         propertystrings[i][0] = thisProperty.getName();
         try { 
            s = thisProperty.getString(reqEntity); 
            propertystrings[i][1] = s;  
         } catch (Exception e) {
            propertystrings[i][1] = s;
         }
      }
      return propertystrings;
   }

   /**
    * gets a property by name
    * @param propName the name of the property
    * @return the Property
    */
   protected final Property getProperty(String propName) {
      // The mind table is searched first, so a mind property hides a body property of the same
      // name.
      Property p = (Property)mindProperties.get(propName);
      if(p == null) p = theBody.getProperty(propName);
      return p;
   }

   /**
    * get another entity's property
    * @param entityID the id of the entity
    * @param propName the name of the property
    * @result the Property requested or null if there is no such entity
    */
   protected final Property getProperty(int entityID, String propName) {
      Entity e = localeCore.getEntity(entityID);
      if(e == null) return null;
      else return e.getProperty(propName);
   }

   /**
    * gets the string representation of a property by name
    * @param propName the name of the property
    * @return the String requested
    */
   protected final String getPropertyString(String propName) {
      // Each of these getters returns a fixed default (null, 0, 0.0f, false) for a missing
      // property, which cannot be told apart from a stored value.
      Property p = getProperty(propName);
      if(p != null) return p.getString(this);
      else return null;
   }

   /**
    * gets the int representation of a property by name
    * @param propName the name of the property
    * @return the int requested
    */
   protected final int getPropertyInt(String propName) {
      Property p = getProperty(propName);
      if(p != null) return p.getInt(this);
      else return 0;
   }

   /**
    * gets the float representation of a property by name
    * @param propName the name of the property
    * @return the float requested
    */
   protected final float getPropertyFloat(String propName) {
      Property p = getProperty(propName);
      if(p != null) return p.getFloat(this);
      else return 0.0f;
   }

   /**
    * gets the boolean representation of a property by name
    * @param propName the name of the property
    * @return the boolean requested
    */
   protected final boolean getPropertyBool(String propName) {
      Property p = getProperty(propName);
      if(p != null) return p.getBoolean(this);
      else return false;
   }

   final Property addProperty(Property prop, boolean require) {
      // With require false an existing property is kept and only gains the new perms; the passed
      // prop is then unused and never attached to this entity.
      if(!require) { 
         // see if it already exists
         Property p = getProperty(prop.getName());
         if(p != null) {
            p._updatePerms(prop.getReadPerms(), prop.getWritePerms());
            return p;
         }
      }	
      prop.setEntity(this);
      // Flag 1 decides ownership: flagged properties live in mindProperties, all others in the
      // body's table.
      if(prop.hasFlag(1)) mindProperties.put(prop.getName(), prop);
      else theBody.bodyPropertyList.put(prop.getName(), prop);
      return prop;
   }

   /**
    * set an entity's string property by name
    * @param propName the name of the property
    * @param propValue the value to set
    */
   protected final void setProperty(String propName, String propValue) {
      // This entity acts as its own requester in these convenience setters.
      setProperty(this, (byte) 1, propName, propValue, 0, false, 0.0f);	
   }

   /**
    * set an entity's int property by name
    * @param propName the name of the property
    * @param propValue the value to set
    */
   protected final void setProperty(String propName, int propValue) {
      setProperty(this, (byte) 2, propName, null, propValue, false, 0.0f);	
   }

   /**
    * set an entity's float property by name
    * @param propName the name of the property
    * @param propValue the value to set
    */
   protected final void setProperty(String propName, float propValue) {
      setProperty(this, (byte) 7, propName, null, 0, false, propValue);	
   }

   /**
    * set an entity's boolean property by name
    * @param propName the name of the property
    * @param propValue the value to set
    */
   protected final void setProperty(String propName, boolean propValue) {
      setProperty(this, (byte) 3, propName, null, 0, propValue, 0.0f);	
   }

   /**
    * set an entity's string property by name on another entity using the
    * entityID
    * @param entityID the entity to set the values on
    * @param propName the name of the property
    * @param propValue the value to set
    */
   protected void setProperty(int entityID, String propName, String propValue) {
      Entity reqEntity = localeCore.getEntity(entityID);
      // The target entity applies the change with this mind as requester; an unknown id is only
      // logged.
      if(reqEntity != null) reqEntity.setProperty(this, (byte) 1, propName, propValue, 0, false, 0.0f);
      else DebugLog.warn("EntityMind[setProperty]: unable to find entityID: " + entityID);	
   }

   /**
    * set an entity's property by name
    * @param reqEntity the entity making the request
    * @param type the type of value to set
    * @param propName the name of the property
    * @param propValue the value to set
    */
   public final void setProperty(Entity reqEntity, byte type, String propName, String propValuestr,
                            int propValueint, boolean propValueboolean, float propValuefloat) {
      Property prop = getProperty(propName);
      if(prop != null) {
         switch(type) {
            case 1: {
               // Clients are told only when setValue returns true.
               if(prop.setValue(reqEntity, propValuestr)) {
                  broadcastPropertyUpdate(prop);
               }
               break;
            }
            case 2: {
               if(prop.setValue(reqEntity, propValueint)) {
                  broadcastPropertyUpdate(prop);
               }
               break;
            }
            case 3: {
               if(prop.setValue(reqEntity, propValueboolean)) {
                  broadcastPropertyUpdate(prop);
               }
               break;
            }
            case 7: {
               if(prop.setValue(reqEntity, propValuefloat)) {
                  broadcastPropertyUpdate(prop);
               }
               break;
            }
            default: {
               DebugLog.warnWithException("EntityMind - Invalid Property for: " + getEntityName()
                                          + " with key: " + propName + " and type: " + type, new Throwable());
               break;
            }
         }
      } // end if prop is not null
      else DebugLog.warnWithException("Trying to set a non-existent property called " + propName + " for entity " + getEntityName()
                                      + " requested by " + reqEntity.getEntityName(), new Throwable());
   }

   /**
    * set an entity's array property by name
    * @param reqEntity the entity making the request
    * @param type the type of value to set
    * @param propName the name of the property
    * @param len the new length of the array
    * @param prop_intarray the int values to set
    * @param prop_floatarray the float values to set
    */
   public final void setProperty(Entity reqEntity, byte type, String propName, int len,  int[] prop_intarray, float[] prop_floatarray) {
      Property prop = getProperty(propName);
      if(prop != null) {
         switch(type) {
            case 4: {
               if(prop.setValue(reqEntity, prop_intarray, len)) {
                  broadcastPropertyUpdate(prop);
               }
               break;
            }
            case 5: {
               if(prop.setValue(reqEntity, prop_floatarray, len)) {
                  broadcastPropertyUpdate(prop);
               }
               break;
            }
            default: {
               DebugLog.warnWithException("EntityMind - Invalid Property for: " + getEntityName()
                                          + " with key: " + propName + " and type: " + type, new Throwable());
               break;
            }
         }
      } // end if prop is not null
      else DebugLog.warnWithException("Trying to set a non-existent property called " + propName + " for entity " + getEntityName()
                                      + " requested by " + reqEntity.getEntityName(), new Throwable());
   }

   /**
    * sends a changed property value to the clients
    */
   private final void broadcastPropertyUpdate(Property prop) {
      // Nothing is sent in stand-alone mode, when broadcasting is off, or before a localeCore
      // exists.
      if(!Entity.isStandAlone && getBroadcast() && localeCore != null) {
         // Packet type 8 is the PID that processCDUPacket handles as a property change.
         CDUPropertyChange packet = (CDUPropertyChange)PacketFactory.getPacket(CDUConstants.PROPERTY_CHANGE);
         packet.property.update(prop);
         packet.set(getEntityID(), getCellID(), (byte) 1, getEntityID());
         localeCore.dispatchCDUPacket(packet);
      }
   }

   /**
    * send an event to one body
    */
   protected void dispatchEventToOneBody(Event e) {
      // e.priority holds a client EID here, not a priority; processCDUPacket sets it for subtype
      // 102 events.
      localeCore.dispatchClientEvent(e.priority, entityID, e);
   }

   /**
    * replace the body properties with those of the given body
    */
   void dbMerge(EntityBody body) {
      // The body's table object is kept and refilled; its entries are the same Property objects as
      // the given body's.
      theBody.bodyPropertyList.clear();
      theBody.bodyPropertyList.putAll(body.bodyPropertyList);
   }

   /**
    * get the ambient light results and populate outAmbientLight with the result.
    */
   public final float[] getAmbientLight(float[] outAmbientLight) {
      return theBody.getAmbientLight(outAmbientLight);
   }

   /**
    * set the ambient light
    */
   public final void setAmbientLight(float[] ambientLight) {
      theBody.setAmbientLight(ambientLight);
   }

   /** 
    * Adds the given PropertyInfo to the list of properties this object supports
    * Call this during initPropertyInfo.
    * @param pi The PropertyInfo containing information about the property
    */
   protected final void addPropertyInfo(PropertyInfo pi, int readPerm, int writePerm, int flags) {
      // The first registration of a name wins and later ones are ignored, so a subclass that
      // registers before calling super.initPropertyInfo overrides these defaults.
      if (!propertyInfos.containsKey(pi.getName())) {
         pi.setReadPerms(readPerm);
         pi.setWritePerms(writePerm);
         pi.setFlags(flags);
         propertyInfos.put(pi.getName(), pi);
      } else {
         if(!Entity.isStandAlone) {
         }
      }
   }

   /**  
    * This Method creates the Properties associated with this object, based on
    * PropertyInfos from the propertyInfos list.  This MUST be called AFTER initPropertyInfo.
    */
   public final void createProperties() {
      // Must run after initPropertyInfo; Hashtable order is unspecified, so creation order is too.
      Enumeration e = propertyInfos.elements();
      PropertyInfo pi;
      Property prop;
        
      while (e.hasMoreElements()) {
         pi = (PropertyInfo)e.nextElement();
         if ((prop = getProperty(pi.getName())) == null) {
            createPropertyFromInfo(pi);
         } else if (prop.getType() != pi.getType()) {
               DebugLog.warn("EntityMind: Property types are different for property = " + pi.getName() + " in entity = "
                             + getEntityName() + ". Converting and setting to default value.");
               createPropertyFromInfo(pi);
         } else {
            // if the property type differs, the property is made anew.
            // If it's the same type, set perms for the entity
            prop.setPerm(1, pi.getReadPerms());
            prop.setPerm(2, pi.getWritePerms());
            prop.setFlag(pi.getFlags());                
         }
      }
   }
    
   /**
    * Handles creating the property from the given pi, and adding it to the property list.
    *
    * @param pi The propertyinfo that wants to be made a property.
    */
   private final void createPropertyFromInfo(PropertyInfo pi) {
      Property p = null;
      switch (pi.getType()) {
         case 2:
            p = new Property(pi.getName(), pi.getDefaultAsInt(), pi.getFlags());
            break;
         case 3:
            p = new Property(pi.getName(), pi.getDefaultAsBoolean(), pi.getFlags());
            break;
         case 7:
            p = new Property(pi.getName(), pi.getDefaultAsFloat(), pi.getFlags());
            break;
         case 4:
            p = new Property(pi.getName(), pi.getDefaultAsArrayInt(), pi.getFlags());
            break;
         case 5:
            p = new Property(pi.getName(), pi.getDefaultAsArrayFloat(), pi.getFlags());
            break;
         case 6:
            // Type 6 starts empty and takes its default through setValue from the string default.
            p = new Property(pi.getName(), (Skin)null, pi.getFlags());
            p.setValue(this, pi.getDefaultAsString());
            break;
         case 1:
            p = new Property(pi.getName(), pi.getDefaultAsString(), pi.getFlags());
            break;
         case 8:
            p = new Property(pi.getName(), pi.getDefaultAsArrayString(), pi.getFlags());
            break;
         case 10:
            // Types 10 and 11 use string and int defaults like types 1 and 2 but pass their type
            // code explicitly.
            p = new Property(pi.getName(), pi.getDefaultAsString(), (byte) 10, pi.getFlags());
            break;
         case 11:
            p = new Property(pi.getName(), pi.getDefaultAsInt(), (byte) 11, pi.getFlags());
            break; 
         default:  {
            // An unknown type is logged and no property is added.
            DebugLog.fatalWithException("EntityMind: Invalid property type", new Throwable());
            return;
         }
      }
      p.setPerm(1, pi.getReadPerms());
      p.setPerm(2, pi.getWritePerms());
      // With require true, p is always stored, replacing any property of the same name in the
      // chosen table.
      addProperty(p, true);
   }

   /**
    * Returns this object's info on this property, if any.
    */
   protected PropertyInfo getPropertyInfo(String propName) {
      return (PropertyInfo)propertyInfos.get(propName);
   }

   /**
    * Returns an enumeration of PropertyInfos for accessing this object's supported properties
    * (e.g. so you can check them against the permissions)
    */
   public Enumeration getPropertyInfoList() {
      return propertyInfos.elements();
   }

   /**
    * internal dev method to clear property list, only to be used in unusual circumstance.
    */
   public final void _clearPropertyInfoList() {
      propertyInfos.clear();
   }

   /**
    * method to write basic object data to the store.  Notice that the super
    * method is called first and the body write is handled from here and not
    * recursively in the super method.
    * @param outputStream the stream to write data to
    */
   public final void write(DataOutputStream outputStream) throws IOException {
      super.write(outputStream);
      // The body takes the mind's name before writing so both records carry the same name. read
      // expects this order: Entity data, body, count, then mind properties.
      theBody.setEntityName(getEntityName());
      theBody.write(outputStream);
      outputStream.writeInt(mindProperties.size());
      Enumeration e = mindProperties.elements();
      while(e.hasMoreElements()) ((Property)e.nextElement()).write(outputStream);
   }

   /**
    * method to read basic object data from the store.  Notice that the super
    * method is called first and the body read is handled from here and not
    * recursively in the super method.
    * @param inputStream the stream to read data from
    */
   public final void read(DataInputStream inputStream) throws IOException, ClassNotFoundException {
      super.read(inputStream);
      // theBody must already be attached through setBody; the stream holds the body's data right
      // after the Entity data.
      if(theBody == null) DebugLog.fatal("EntityMind: "
                                         +"The Soul data stream does NOT contain the Body for Entity \"" 
                                         + getEntityName() 
                                         + "\".  This should never happen, but it has.  Exiting...");
      theBody.read(inputStream);
      theBody.setMind(this);
      // The loaded mind properties replace the whole table, so properties created before read are
      // gone afterwards.
      mindProperties = new Hashtable();
      int len = inputStream.readInt();
      for(int i=0; i < len; ++i) {
         Property prop = new Property();
         prop.read(inputStream);
         // Properties are keyed by name, so their order in the stream does not matter; a repeated
         // name keeps the last one read.
         mindProperties.put(prop.getName(), prop);
         prop.setEntity(this);
      }
   }

   /**
    * method to read basic object data from the store again.  Notice that
    * the super method is called first and the body read is handled from
    * here and not recursively in the super method.
    * @param inputStream the stream to read data from
    */
   public final void readAgain(DataInputStream inputStream) throws IOException, ClassNotFoundException {
      super.readAgain(inputStream);
      if(theBody == null) DebugLog.fatal("EntityMind: "
                                         +"The Soul data stream does NOT contain the Body for Entity \"" 
                                         + getEntityName() 
                                         + "\".  This should never happen, but it has.  Exiting...");
      theBody.readAgain(inputStream);
      theBody.setMind(this);
      // Unlike read, mind properties are not reread here; the mind is reset, and the body only in
      // stand-alone mode.
      reset();
      if(Entity.isStandAlone) getBody().reset();
   }

   /**
    * return if this is the mind
    * @return always true in mind
    */
   public final boolean isMind() {
      return true;
   }
	
   /**
    * get the first item in inventory that is not of a specific type
    */
   private Entity getFirstItemNotOfType() {
      Entity retVal = null;
      int count = getInventoryCount();
      for(int i=0; i<count; ++i) {
         retVal = getInventoryItem(i);
         // Returns the first item whose isType(532480) is false, or null when the inventory is
         // empty or every item matches.
         if (!(retVal.isType(532480))) return retVal;
      }
      return null;	
   }

   /**
    * register for a property change
    * @param propName the name of the property
    */
   void registerForPropertyChange(String propName) {
      // The list is created lazily and ignores duplicates. propName must name an existing
      // property, or getProperty returns null and setCallback throws NullPointerException.
      if(watchedProperties == null) watchedProperties = new Vector();
      if(!watchedProperties.contains(propName)) {
         watchedProperties.addElement(propName);
         getProperty(propName).setCallback(this);
      }
   }

   /* Implement WorldEventListener interface; world events are not handled here */
   public synchronized void handleWorldEvent(WorldEvent we) {
   }
    
   public final int getListenerEID() {
      return getEntityID();
   }

   public final void getWorldEventListenerPosition(float[] outPosition) {
      this.getPosition(outPosition);
   }

   /**
    * This prepares the Brain to be killed.  This generally involves making sure
    * all the Body's properly process this event.
    */
   public void destroyed() {
      // Deregister as a Locale listener.
      theLocale.unregisterForAllEvents(this);
      // Listeners are removed before the body is destroyed, and super.destroyed runs last;
      // theLocale must still be set.
      localeCore.unregisterForNewlyLoadedEntities(this);
      getBody().destroyed();
      if (propertyInfos != null) propertyInfos.clear();
      if (mindProperties != null) {
         mindProperties.clear();
         mindProperties = null;
         // A fresh empty table replaces the old one so later lookups find nothing rather than
         // hitting null.
         mindProperties = new Hashtable();
      }
      super.destroyed();
   }

   // gets the maxVelocity of this entity's body
   public float getMaxVelocity() {
      return getBody().getMaxVelocity();
  }

   // sets the max velocity of this entity's body
   public void setMaxVelocity(float velocity) {
      getBody().setMaxVelocity(velocity);
  }

}
