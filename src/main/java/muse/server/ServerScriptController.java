/*
 * Lets server-side scripts act on the world of the current locale. Most methods take an entity
 * name or ID, resolve it through the LocaleMind held in localeMind, and pass the work on to
 * LocaleMind, SystemInterface or CoreCommands; a failed lookup logs a warning and returns false,
 * null or nothing. The call order is fixed: setup stores the collaborators, registers this object
 * as a locale-change listener and runs base initialization, and then setLocale2 supplies the
 * locale. unloadLocale nulls the locale and most collaborators, and nearly every method
 * dereferences localeMind without a check, so calls made before setLocale2 or after unloadLocale
 * throw NullPointerException.
 */
package muse.server;

import java.util.List;
import java.util.Vector;

import muse.entity.AnimatedMind;
import muse.entity.Entity;
import muse.entity.Locale;
import muse.entity.LocaleMind;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.entity.SystemInterface;
import muse.entity.WorldEvent;
import muse.locale.Cell;
import muse.locale.Collision;
import muse.locale.WorldEntryInfo;
import muse.renderer.Shader;
import muse.renderer.ShaderProvider;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.WorldEventListener;
import muse.util.script.ScriptController;
import muse.util.script.ScriptManager;

/**
 * Script controller bound to one server locale, and also a listener that the server notifies when
 * locales change.
 */
public class ServerScriptController
    extends ScriptController
    implements LocaleListener
{
  /**
   * Same object as the inherited locale field, but typed as LocaleMind; it is set only by
   * setLocale2 and cleared by unloadLocale.
   */
  private LocaleMind localeMind;

  /**
   * Loader that creates, loads and unloads entities for scripts; it is set in setup and nulled by
   * unloadLocale.
   */
  private CoreCommands   entityLoader;
  /**
   * Used by setup to register the listener and by dispatchToServer to load another locale;
   * unloadLocale does not clear it.
   */
  private MuseServer     server;
  
  /** name of the script folder for this controller */
  private String scriptFolderName = "serverScripts";

  /**
   * Does nothing by itself; setup must run before any other method is called.
   */
  public ServerScriptController(){}

  // server initialization - server scripts are initialized at the start
  public void setup(MuseServer server,ScriptManager manager, SystemInterface systemInterface, CoreCommands loader, ShaderProvider provider)
  {
    // setup variables
    this.scriptManager = manager;
    // scriptManager, systemInterface and shaderManager are inherited fields, so the base class
    // sees these values when initialize runs two lines later.
    this.systemInterface = systemInterface;
    this.entityLoader = loader;
    this.server = server;
    this.shaderManager = provider;

    // The listener is registered before super.initialize, so base initialization runs with every
    // collaborator field already filled in.
    server.addLocaleChangedListener(this);
    super.initialize();
  }

  /**
   * Assigns the same object to both fields; the cast throws ClassCastException for a Locale that
   * is not a LocaleMind, and by then super.locale has already been changed.
   */
  public void setLocale2(Locale  newLocale)
  {
    super.locale = newLocale;
    localeMind = (LocaleMind)newLocale;
  }

  protected boolean isServerSide(){return true;}

  // event handling functions
  public void registerForAnimationEvent(WorldEventListener listener, String entityName, String animationName)
  {
    // The name is resolved only within the current locale; an unknown name logs a warning and
    // registers nothing.
    Entity entity = localeMind.getEntityByName(entityName);
    if(entity != null)
    {
      // A null or empty animation name is rejected before reaching the locale, so the listener is
      // never registered for it.
      if(animationName != null && animationName.length() > 0)
      {
        localeMind.registerForAnimationEvent(listener,entity,animationName);
      }
      else
      {
        Log.logWarning("ServerScriptController - registerForAnimationEvent error - animation parameter invalid - it is either empty or null.");
      } 
    }
    else
    {
      Log.logWarning("ServerScriptController - registerForAnimationEvent error - there is no such entity " + entityName);
    }
  }

  public void unregisterForAnimationEvent(WorldEventListener listener, String entityName, String animationName)
  {
    // Unlike the register method, this one passes the animation name to the locale unchecked, even
    // when it is null or empty.
    Entity entity = localeMind.getEntityByName(entityName);
    if(entity != null)
    {
        localeMind.unregisterForAnimationEvent(listener,entity,animationName);
    }
    else
    {
      Log.logWarning("ServerScriptController - unregisterForAnimationEvent error - there is no such entity " + entityName);
    }
  }

  public void registerForEventType(WorldEventListener listener,int eventType,int eventSubType)
  {
    // Registration by numeric type and subtype needs no entity lookup, so this path never logs a
    // warning.
    localeMind.registerForEvent(listener,eventType,eventSubType);
  }

  public void unregisterForEventType(WorldEventListener listener,int eventType)
  {
    // Removal takes only the event type; the subtype given at registration plays no part here.
    localeMind.unregisterForEvent(listener,eventType);
  }

  public void registerForEventByEntity(WorldEventListener listener, String entityName, String verb)
  {
    // The listener is tied to a specific entity and verb; an unknown entity logs a warning and
    // adds nothing.
    Entity entity = localeMind.getEntityByName(entityName);
    if(entity != null)
    {
      localeMind.registerForEvent(listener,entity,verb);
    }
    else
    {
      Log.logWarning("ServerScriptController - registerForEvent error - there is no such entity " + entityName);
    }

  }

  public void unregisterForEventByEntity(WorldEventListener listener, String entityName, String verb)
  {
    Entity entity = localeMind.getEntityByName(entityName);
    if(entity != null)
    {
      localeMind.unregisterForEvent(listener,entity,verb);
    }
    else
    {
      Log.logWarning("ServerScriptController - unregisterForEvent error - there is no such entity " + entityName);
    }
  }

  public void unregisterForAllEvents(WorldEventListener listener)
  {
    // Drops the listener from everything the locale holds for it, however it was registered.
    localeMind.unregisterForAllEvents(listener);
  }

  public void setPropertyBoolean(String entityName, String propertyName, boolean value)
  {
    // Every typed setter follows the same order: resolve the entity, fetch the property, write
    // directly if flag 4 is set, otherwise validate through PropertyInfo when it exists and write
    // only on success.
    Entity entity = localeMind.getEntityByName(entityName);
    if(entity != null)
    {
      Property prop = systemInterface.getProperty(entity,propertyName);
      if(prop == null)
      {
        // A missing property stops the method before any flag or validation check takes place.
        Log.logWarning("ServerScriptController[setProperty-boolean] error - no such property: " + propertyName + " for entity " + entityName);
        return;
      }

      // properties with flag 4 skip validation
      if(prop.hasFlag(4))
      {
        // The method returns right after this write, so getPropertyInfo and validateValue are
        // never consulted for such a property.
        systemInterface.setProperty(localeMind, entity, propertyName,value);
        return;
      }

      // Looked up only for properties without flag 4; a null result sends control to the
      // unvalidated branch below.
      PropertyInfo propertyInfo = systemInterface.getPropertyInfo(entity,propertyName);

      if(propertyInfo != null)
      {
        // verify that the value is valid before actually changing it
        if(propertyInfo.validateValue(value))
        {
          systemInterface.setProperty(localeMind,entity,propertyName,value);
        }
        else
        {
          // On a failed validation the property keeps its old value and only this warning records
          // the attempt.
          Log.logWarning("ServerScriptController: setProperty error - invalid boolean property value or value out of range: "
                   + value + " for property " + propertyName + " for entity " + entityName);
        }
      }
      else
      {
        // no PropertyInfo - set the property without validation
        Property prop1 = systemInterface.getProperty(entity,propertyName);
        // The property is fetched a second time here; a null result skips the write and logs a
        // message that names propertyInfo.
        if(prop1 == null)
        {
          Log.logWarning("ServerScriptController[setProperty-boolean] error - no such propertyInfo: "
                    + propertyName + " for entity " + entityName);
          return;
        }
        systemInterface.setProperty(localeMind,entity,propertyName,value);
      }
    }
    else
    {
      Log.logWarning("ServerScriptController: setProperty error - no such entity: " + entityName);
    }
  }

  public void setPropertyString(String entityName, String propertyName, String value)
  {
    // Same order as setPropertyBoolean, with a String value handed to validateValue and
    // setProperty.
    Entity entity = localeMind.getEntityByName(entityName);
    if(entity != null)
    {
      Property prop = systemInterface.getProperty(entity,propertyName);
      if(prop == null)
      {
        Log.logWarning("ServerScriptController[setProperty-string] error - no such property: " + propertyName + " for entity " + entityName);
        return;
      }

      // properties with flag 4 skip validation
      if(prop.hasFlag(4))
      {
        systemInterface.setProperty(localeMind, entity, propertyName,value);
        return;
      }

      // For a String value with no PropertyInfo, the value is written as given with no range
      // check.
      PropertyInfo propertyInfo = systemInterface.getPropertyInfo(entity,propertyName);

      if(propertyInfo != null)
      {
        // verify that the value is valid before actually changing it
        if(propertyInfo.validateValue(value))
        {
          systemInterface.setProperty(localeMind,entity,propertyName,value);
        }
        else
        {
          Log.logWarning("ServerScriptController: setProperty error - invalid string property value or value out of range: "
                   + value + " for property " + propertyName + " for entity " + entityName);
        }
      }
      else
      {
        // no PropertyInfo - set the property without validation
        Property prop1 = systemInterface.getProperty(entity,propertyName);
        // A second lookup guards the unvalidated write, as in the boolean setter.
        if(prop1 == null)
        {
          Log.logWarning("ServerScriptController[setProperty-string] error - no such propertyInfo: "
                    + propertyName + " for entity " + entityName);
          return;
        }
        systemInterface.setProperty(localeMind,entity,propertyName,value);
      }
    }
    else
    {
      Log.logWarning("ServerScriptController: setProperty error - no such entity: " + entityName);
    }

  }

  public void setPropertyInt(String entityName, String propertyName, int value)
  {
    // Same order as setPropertyBoolean, with an int value.
    Entity entity = localeMind.getEntityByName(entityName);
    if(entity != null)
    {
      Property prop = systemInterface.getProperty(entity,propertyName);
      if(prop == null)
      {
        Log.logWarning("ServerScriptController[setProperty-int] error - no such property: " + propertyName + " for entity " + entityName);
        return;
      }

      // properties with flag 4 skip validation
      if(prop.hasFlag(4))
      {
        systemInterface.setProperty(localeMind, entity, propertyName,value);
        return;
      }

      // For example, if the PropertyInfo rejects 500, the warning below is logged and the property
      // stays unchanged.
      PropertyInfo propertyInfo = systemInterface.getPropertyInfo(entity,propertyName);

      if(propertyInfo != null)
      {
        // verify that the value is valid before actually changing it
        if(propertyInfo.validateValue(value))
        {
          systemInterface.setProperty(localeMind,entity,propertyName,value);
        }
        else
        {
          Log.logWarning("ServerScriptController: setProperty error - invalid int property value or value out of range: "
                   + value + " for property " + propertyName + " for entity " + entityName);
        }
      }
      else
      {
        // no PropertyInfo - set the property without validation
        Property prop1 = systemInterface.getProperty(entity,propertyName);
        if(prop1 == null)
        {
          Log.logWarning("ServerScriptController[setProperty-int] error - no such propertyInfo: "
                    + propertyName + " for entity " + entityName);
          return;
        }
        systemInterface.setProperty(localeMind,entity,propertyName,value);
      }
    }
    else
    {
      Log.logWarning("ServerScriptController: setProperty error - no such entity: " + entityName);
    }
  }

  public void setPropertyFloat(String entityName, String propertyName, float value)
  {
    // Same order as setPropertyBoolean, with a float value.
    Entity entity = localeMind.getEntityByName(entityName);
    if(entity != null)
    {
      Property prop = systemInterface.getProperty(entity,propertyName);
      if(prop == null)
      {
        Log.logWarning("ServerScriptController[setProperty-float] error - no such property: " + propertyName + " for entity " + entityName);
        return;
      }

      // properties with flag 4 skip validation
      if(prop.hasFlag(4))
      {
        systemInterface.setProperty(localeMind, entity, propertyName,value);
        return;
      }

      // A float that validateValue rejects is logged with its value and never written.
      PropertyInfo propertyInfo = systemInterface.getPropertyInfo(entity,propertyName);

      if(propertyInfo != null)
      {
        // verify that the value is valid before actually changing it
        if(propertyInfo.validateValue(value))
        {
          systemInterface.setProperty(localeMind,entity,propertyName,value);
        }
        else
        {
          Log.logWarning("ServerScriptController: setProperty error - invalid float property value or value out of range: "
                   + value + " for property " + propertyName + " for entity " + entityName);
        }
      }
      else
      {
        // no PropertyInfo - set the property without validation
        Property prop1 = systemInterface.getProperty(entity,propertyName);
        if(prop1 == null)
        {
          Log.logWarning("ServerScriptController[setProperty-float] error - no such propertyInfo: "
                    + propertyName + " for entity " + entityName);
          return;
        }
        systemInterface.setProperty(localeMind,entity,propertyName,value);
      }
    }
    else
    {
      Log.logWarning("ServerScriptController: setProperty error - no such entity: " + entityName);
    }
  }

  public void setPropertyIntArray(String entityName, String propertyName, int[] value)
  {
    // Same order as setPropertyBoolean, with the whole int array handed to validation and
    // setProperty.
    Entity entity = localeMind.getEntityByName(entityName);
    if(entity != null)
    {
      Property prop = systemInterface.getProperty(entity,propertyName);
      if(prop == null)
      {
        Log.logWarning("ServerScriptController[setProperty-int[]] error - no such property: " + propertyName + " for entity " + entityName);
        return;
      }

      // properties with flag 4 skip validation
      if(prop.hasFlag(4))
      {
        systemInterface.setProperty(localeMind, entity, propertyName,value);
        return;
      }

      PropertyInfo propertyInfo = systemInterface.getPropertyInfo(entity,propertyName);

      if(propertyInfo != null)
      {
        // verify that the value is valid before actually changing it
        if(propertyInfo.validateValue(value))
        {
          systemInterface.setProperty(localeMind,entity,propertyName,value);
        }
        else
        {
          // The array is concatenated straight into the message, so the log shows the array object
          // rather than its elements.
          Log.logWarning("ServerScriptController: setProperty error - invalid int[] property value or value out of range: "
                   + value + " for property " + propertyName + " for entity " + entityName);
        }
      }
      else
      {
        // no PropertyInfo - set the property without validation
        Property prop1 = systemInterface.getProperty(entity,propertyName);
        if(prop1 == null)
        {
          Log.logWarning("ServerScriptController[setProperty-int[]] error - no such propertyInfo: "
                    + propertyName + " for entity " + entityName);
          return;
        }
        systemInterface.setProperty(localeMind,entity,propertyName,value);
      }
    }
    else
    {
      Log.logWarning("ServerScriptController: setProperty error - no such entity: " + entityName);
    }
  }

  public void setPropertyFloatArray(String entityName, String propertyName, float[] value)
  {
    // Same order as setPropertyBoolean, with a float array value.
    Entity entity = localeMind.getEntityByName(entityName);
    if(entity != null)
    {
      Property prop = systemInterface.getProperty(entity,propertyName);
      if(prop == null)
      {
        Log.logWarning("ServerScriptController[setProperty-float[]] error - no such property: " + propertyName + " for entity " + entityName);
        return;
      }

      // properties with flag 4 skip validation
      if(prop.hasFlag(4))
      {
        systemInterface.setProperty(localeMind, entity, propertyName,value);
        return;
      }

      PropertyInfo propertyInfo = systemInterface.getPropertyInfo(entity,propertyName);

      if(propertyInfo != null)
      {
        // verify that the value is valid before actually changing it
        if(propertyInfo.validateValue(value))
        {
          systemInterface.setProperty(localeMind,entity,propertyName,value);
        }
        else
        {
          // As with int arrays, the logged value is the array object, not its contents.
          Log.logWarning("ServerScriptController: setProperty error - invalid float[] property value or value out of range: "
                   + value + " for property " + propertyName + " for entity " + entityName);
        }
      }
      else
      {
        // no PropertyInfo - set the property without validation
        Property prop1 = systemInterface.getProperty(entity,propertyName);
        if(prop1 == null)
        {
          Log.logWarning("ServerScriptController[setProperty-float[]] error - no such propertyInfo: "
                    + propertyName + " for entity " + entityName);
          return;
        }
        systemInterface.setProperty(localeMind,entity,propertyName,value);
      }
    }
    else
    {
      Log.logWarning("ServerScriptController: setProperty error - no such entity: " + entityName);
    }
  }


  public boolean loadEntity(String entityName, String entityType, String[] propertyNames, String[] propertyValues)
  {
    // The parallel name and value arrays go to the loader unchanged, and the loader's result is
    // returned as it is.
    return this.entityLoader.createEntity(entityName, entityType, localeMind, propertyNames, propertyValues);
  }

  public boolean isEntityLoaded(String entityName)
  {
    // True when an entity of this name is found in this locale.
    return localeMind.getEntityByName(entityName) != null;
  }

  public boolean loadEntityAsChild(String entityName, boolean replaceIfDuplicate)
  {
    // The new entity's parent is the locale itself, given by its entity ID; replaceIfDuplicate is
    // forwarded.
    return entityLoader.loadEntity(entityName,localeMind.getEntityID(), replaceIfDuplicate);
  }

  public void reinitializeEntity(String entityName)
  {
    localeMind.reInitializeEntity(entityName);
  }

  public boolean loadEntityWithParent(String entityName, String parentEntity, boolean duplicate)
  {
    // A parent with the locale's own name loads the entity directly under the locale ID, the same
    // as loadEntityAsChild; a null parentEntity throws NullPointerException here.
    if (parentEntity.equals(localeMind.getEntityName()))
    {
      return entityLoader.loadEntity(entityName, localeMind.getEntityID(),duplicate);
    }
    // Any other parent must already exist in this locale; if it does not, nothing is loaded and
    // false is returned.
    Entity parent = localeMind.getEntityByName(parentEntity);
    if (parent != null)
    {
      return entityLoader.loadEntity(entityName,parent.getEntityID(),duplicate);
    }
    else
    {
      Log.logWarning("ServerScriptController: loadEntity error - The specified parent entity, " 
          + parentEntity + ", does not exist. The entity " + entityName + " was not loaded.");
      return false;
    }
  }

  public boolean unloadEntity(String entityName, boolean removeChildren)
  {
    // Existence is checked in this locale, but the loader is then asked to unload by name alone,
    // with removeChildren forwarded.
    if (localeMind.getEntityByName(entityName)!=null)
    {
      return entityLoader.unloadEntity(entityName,removeChildren);
    }
    else
    {
      Log.logWarning("ServerScriptController: unloadEntity error - The specified entity, " + entityName + ", does not exist. Ignoring.");
      return false;
    }
  }

  public boolean setAnimationState(int eid, String state){
	// The new animation state is stamped with the current world time from the base controller.
	Entity entity = localeMind.getEntity(eid);
	if (entity != null) {
	  return entity.setAnimationState(state,getWorldTime());
	} else {
	  Log.logWarning("ServerScriptController: setAnimationState error - The specified entity EID, " + eid + ", does not exist.");
	  return false;
	}
  }

  public boolean setAnimationStateByName(String entityName, String state){
	int eid=localeMind.getEntityIDByName(entityName);
	// An ID of 0 counts as no such entity; this path returns false without a warning, while
	// setAnimationState logs one.
	if(eid != 0){
		return setAnimationState(eid, state);
	}else{
		return false;
	}
  }

  public boolean setAnimationModifier2(String entityName, String modID, String modValue){
	// Uses the same ID-0 test; once the modifier has been applied the method returns true whatever
	// that call did.
	int eid=localeMind.getEntityIDByName(entityName);
	if(eid != 0){
	    Entity entity = localeMind.getEntity(eid);
	    entity.setAnimationModifier(modID,modValue);
	    return true;

	} else {
	  Log.logWarning("ServerScriptController: setAnimationModifier error - The specified entity EID, " + entityName + ", does not exist.");
	  return false;
	}

  }
  
  public boolean setAnimation2(String entityName, String animHash, boolean buildQueue){
	int eid=localeMind.getEntityIDByName(entityName);
	if(eid != 0){
		Entity entity = localeMind.getEntity(eid);
		// buildQueue is inverted before it is passed on, so true here sends false as the second
		// argument.
		return entity.setAnimation(animHash, !buildQueue, getWorldTime());
	}else{
	    Log.logWarning("ServerScriptController: setAnimation error - The specified entity EID, " + entityName + ", does not exist.");
		return false;
	}
  }
  
  public boolean resetAnimationEngine(String name){
	  Entity ent = localeMind.getEntityByName(name);
	  if (ent != null){
		  // The engine is reset at the current world time; an unknown name returns false without
		  // logging.
		  ent.resetAnimationEngine(getWorldTime());
		  return true;
	  }
	  return false;
  }

  public void runRemoteScript(String scriptFile, int targetEID)
  {
	  // Forwards to the inherited controlRemoteScript with the script file and target EID
	  // unchanged.
	  controlRemoteScript(scriptFile, targetEID);	
 }
 
 
 public void controlClientScriptFor(int eid) {
    Entity entity = localeMind.getEntity(eid);
    // Only a type-1 entity is accepted; the new Throwable makes the warning carry the current call
    // stack.
    if(entity == null || !entity.isType(1)) {
      Log.logWarningException("ServerScriptController: controlClientScriptFor - player EID, " + eid + ", is invalid.",new Throwable());
      return;
    }
    
    //move current outputCDU to target LocaleMind for Dispatch
    localeMind.dispatchClientCDU(eid,scriptManager.getOutputCDU());
 } 
 
 public void controlClientScriptByName(String playerName) {
	  // The looked-up ID is not checked here, because controlClientScriptFor validates it through
	  // getEntity.
	  int peid = localeMind.getEntityIDByName(playerName);
	  this.controlClientScriptFor(peid);
  }
 
 public void sendOutputCDU() {
   // Hands the same output CDU to the locale's packet dispatch with no target EID, whereas
   // controlClientScriptFor routes it to one player.
   localeMind.dispatchCDUPacket(this.scriptManager.getOutputCDU());
 }
 
 public void resetPlayerById(int id, String resurrection)
 {
    Entity entity = localeMind.getEntity(id);
    if(entity == null) {
      Log.logWarning("ServerScriptController: resetPlayer error - no such player: " + id);
      return;
     }
 
    // Only type-1 entities are resurrected; any other type logs a warning, and the request always
    // passes true as its last argument.
    if(entity.isType(1)) {
      systemInterface.entityResurrectRequest(localeMind,entity,resurrection,true);
    } else {
      Log.logWarning("ServerScriptController: resetPlayer error - the entity specified, " + id + ", is not a player.");
    }
 }

 public void resetPlayerByName(String playerName, String resurrection)
 {
   Entity entity = localeMind.getEntityByName(playerName);
   if(entity == null) {
     Log.logWarning("ServerScriptController: resetPlayer error - no such player: " + playerName);
     return;
   }

   // Same type-1 check as resetPlayerById, with the entity found by name instead of by ID.
   if(entity.isType(1)) {
     systemInterface.entityResurrectRequest(localeMind,entity,resurrection,true);
   } else {
     Log.logWarning("ServerScriptController: resetPlayer error - the entity specified, " + playerName + ", is not a player.");
   }
 }

 public void resetEntity(String entityName, String resurrection)
 {
   Entity entity = localeMind.getEntityByName(entityName);
   if(entity != null) {
     // Unlike the player resets, this one has no type check, so any named entity in the locale can
     // be reset.
     systemInterface.entityResurrectRequest(localeMind,entity,resurrection,true);
   } else {
     Log.logWarning("ServerScriptController: resetEntity error - no such entityr: " + entityName);
   }
 }

 public void teleportEntityToEntry(String playerName, String entryName)
 {
    // The lookup result goes through even when it is null; any exception from the teleport is
    // caught and logged instead of reaching the script.
    Entity entity = localeMind.getEntityByName(playerName);
    try
    {
      // An entry teleport always uses a delay of 0L.
      localeMind._teleportEntity(entity,entryName,0L);
    }
    catch(Exception ex)
    {
      Log.logWarningException("ServerScriptController.teleportEntity( entry info): error - " + playerName + " entry: "
          + entryName, ex);
    }
 }

 public void teleportEntityByName(String playerName, float[] position, float[] rotation, String cellName, long delay)
 {
   Entity entity = localeMind.getEntityByName(playerName);
   try
   {
     // Position, rotation, cell name and delay are passed through untouched; failures are logged
     // together with the cell name.
     localeMind._teleportEntity(entity,position,rotation,cellName,delay);
   }
   catch(Exception ex)
   {
     Log.logWarningException("ServerScriptController.teleportEntity( String ): error - " + playerName + " cellName: " + cellName,ex);
   }
 }

 public void teleportEntityById(int eid, float[] position, float[] rotation, String cellName, long delay)
 {
    // Same as the name-based teleport, except the entity comes from its numeric ID.
    Entity entity = localeMind.getEntity(eid);
    try
    {
      localeMind._teleportEntity(entity,position,rotation,cellName,delay);
    }
    catch(Exception ex)
    {
      Log.logWarningException("ServerScriptController.teleportEntity( int ): error - " + eid + " cellName: " + cellName,ex);
    }
 }

 public WorldEntryInfo getWorldEntry(String entryName)
 {
   return localeMind.getWorldEntry(entryName);
 }

 public void sendEntityEvent(String playerName, int eventId)
 {
    // The player ID stays 0 when the name is null or empty, so paramA carries 0 in that case.
    int peid = 0;
    if (playerName!=null && playerName.length()>0)
    {
      peid = localeMind.getEntityIDByName(playerName);
    }
    // Event type 23 with eventId as subtype; the locale itself is the producer and the player ID
    // goes in paramA.
    WorldEvent event = localeMind.getEmptyWorldEvent(23, eventId);

    event.producerEID = localeMind.getEntityID();
    event.paramA      = peid;
    localeMind.disperseWorldEvent(event);
 }

 public void sendWorldEventWithParams(String name1, int param1, String name2) {
	 
    // name1 serves twice, resolved to an ID for producerEID and also stored as text in paramG; the
    // event is type 46 with subtype 0.
    int dummyEid = localeMind.getEntityIDByName(name1);
    WorldEvent event = localeMind.getEmptyWorldEvent(46, 0);

    event.producerEID = dummyEid;
    event.paramA      = param1;
    event.paramG	  = name1;
    event.paramH      = name2;
    localeMind.disperseWorldEvent(event);
 }
 
 public void setEntityCollision(String entityName, boolean collidable)
 {
   Entity entity = localeMind.getEntityByName(entityName);
   if(entity != null)
   {
     systemInterface.setEntityCollision(entity,collidable);
   }
   else
   {
     Log.logWarning("ServerScriptController.setEntityCollision: no such entity: " + entityName);
   }
 }

 public Vector getAllEntityNames(Vector list)
 {
   // Names are appended to the caller's list without clearing it first; a null cell list returns
   // the list unchanged.
   Cell[] cells = localeMind.getCellList();
   if(cells != null)
   {
     for(int i=0; i < cells.length; i++)
     {
       Vector cellEntityList = cells[i]._getEntityList();
       for (int j=0;j<cellEntityList.size();j++)
       {
         // Cells are walked in array order and each cell's entities in list order, so names come
         // out grouped by cell.
         list.add(((Entity)cellEntityList.get(j)).getEntityName());
       }
     }
   }
   return list;
 }

 public Vector getCellEntityNames(Vector list, String cellName)
 {
   // The list is cleared first, so an unknown cell name returns an empty list.
   list.clear();
   Cell cell = getCellByName(cellName);
   if(cell != null)
   {
     Vector cellEntityList = cell._getEntityList();
     for (int j=0;j<cellEntityList.size();j++)
     {
       list.add(((Entity)cellEntityList.get(j)).getEntityName());
     }
   }
   return list;
 }

 public void loadInventoryRules()
 {
   localeMind.loadInventoryRules();
 }

 public int getEntityIdByName(String entityName)
 {
   return localeMind.getEntityIDByName(entityName);
 }
 
 
 public void activateH2Mode(String entityName, boolean flag){
	 Entity entity=localeMind.getEntityByName(entityName);
	 // Only an AnimatedMind is affected; a missing entity or any other type is ignored silently,
	 // and flag is passed on with true and false.
	 if(entity != null && (entity instanceof AnimatedMind)){
		 AnimatedMind ent=(AnimatedMind) entity;
		 ent.activateH2Hmode(flag, true, false);
	 }
 }

 public void dispatchToServer(String filename, int requestorEID)
 {
   // The server loads the named locale file for the requesting entity.
   server.loadLocale(requestorEID, filename);
 }

  protected void unloadLocale()
  {
    // After this, localeMind, entityLoader, scriptManager and systemInterface are null until a new
    // setup and locale arrive, so most methods throw NullPointerException.
    DebugLog.debugPrint("ServerScriptController: unloading locale");
    scriptManager = null;
    entityLoader = null;
    localeMind = null;
    systemInterface = null;
  }

  public Entity getFocusedItem(String entityName)
  {
    // Returns the entity's focused item, or null with a warning when the name does not resolve.
    Entity entity = localeMind.getEntityByName(entityName);
    if(entity != null)
    {
      return entity.getFocusedItem();
    }
    else
    {
      Log.logWarning("ServerScriptController.getFocusedItem: no such entity: " + entityName);
    }
    return null;
  }

 public Entity getEntityByName(String entityName)
 {
   return localeMind.getEntityByName(entityName);
 }

 public Entity getEntityById(int entityId)
 {
   return localeMind.getEntity(entityId);
 }

 public void stopMove(String entityName)
 {
   Entity entity = localeMind.getEntityByName(entityName);
   if(entity != null)
   {
     // Stops the entity's movement through the locale, always passing false as the second
     // argument.
     localeMind.moveStop(entity,false);
   }
   else
   {
     Log.logWarning("ServerScriptController.moveStop( " + entityName + " ): no such entity");
   }
 }

 public void moveForward(String entityName, boolean flag)
 {
   Entity entity = localeMind.getEntityByName(entityName);
   if(entity != null)
   {
     // The caller's flag is forwarded unchanged to the locale's forward movement.
     localeMind.moveForward(entity,flag);
   }
   else
   {
     Log.logWarning("ServerScriptController.moveForward( " + entityName + " ): no such entity");
   }
 }

  public void moveBackward(String entityName, boolean flag)
 {
   Entity entity = localeMind.getEntityByName(entityName);
   if(entity != null)
   {
     localeMind.moveBackward(entity,flag);
   }
   else
   {
     Log.logWarning("ServerScriptController.moveBackward( " + entityName + " ): no such entity");
   }
 }

  public Cell getCellByName(String cellName)
  {
    Cell[] cellList = localeMind.getCellList();
    // Linear scan that returns the first cell whose name matches exactly, or null when none does;
    // a null cellName throws NullPointerException.
    for(int i = 0; i < cellList.length; i++)
    {
      if(cellName.equals(cellList[i].name))
      {
        return cellList[i];
      }
    }
    return null;
  }

  public List getCellNames(List list)
  {
    Cell[] cells = localeMind.getCellList();
    // The list is cleared and then filled with one name per cell, in cell array order.
    list.clear();
    for(int i=0; i < cells.length; i++)
    {
     list.add(cells[i].name);
    }
    return list;
  }

  public String getFloorTexture(String cellName, float[] position)
  {
    Cell cell = getCellByName(cellName);
    if(cell != null)
    {
      int cellID = cell.cellID;
      // The cell's ID and the given position pick the floor shader, with 9999 passed as is; a
      // missing cell or shader yields null.
      Shader shader = localeMind.getFloorShader(cellID,position,9999);
      if(shader != null)
      {
        return shader.getTexture();
      }
    }
    return null;
  }

  public List getWaypointList2()
 {
   // Waypoints come from the locale's data object, not from its cells.
   return localeMind.getLocaleData().getWaypointList();
 }

   public boolean checkRay(Collision collision, int cellID, float[] pos, float[] look, Entity entity, int yRange)
   {
     // A direct pass-through; all arguments, including the y range, reach the locale's ray check
     // unchanged.
     return localeMind.checkRay(collision, cellID, pos,look, entity,yRange);
   }

  public LocaleMind getLocaleMind()
  {
    return this.localeMind;
  }

  public String getLocaleName()
  {
    // The only accessor with a null check; it returns null before setLocale2 runs or after
    // unloadLocale.
    if(localeMind != null)
    {
      return localeMind.getEntityName();
    }
    return null;
  }

  public void unhidePlayerWhenReady(boolean flag)
  {
    // Forwards the flag to the locale.
    localeMind.unhidePlayerWhenReady(flag);
  }
}
