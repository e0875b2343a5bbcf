/*
 * A process-wide singleton that forwards calls from outside the package to package-level methods
 * of entities, minds and locales, so other packages never call them directly. Most methods pass
 * their arguments straight through. Those taking a Locale cast it to LocaleCore, so a Locale of
 * any other class fails with a ClassCastException. The property setters turn each Java value type
 * into a byte type code plus a fixed set of value slots, leaving the unused slots empty. The only
 * shared state is the static instance.
 */
package muse.entity;

import java.util.Hashtable;

import muse.locale.LocaleData;
import muse.util.EntityTable;
import muse.util.character.Skin;
import muse.util.GameContext;

/**
 * This class breaks the ties between classes in the muse.entity package and
 * the rest of the system. All method calls from outside the package should
 * pass through this interface.
 */
public class SystemInterface {
	private static boolean initialized = false;
	/**
	 * Created once, when the class loads, so every call to getInstance returns this same object
	 * and needs no locking.
	 */
	private static SystemInterface instance = new SystemInterface();
	
	private SystemInterface() {
		if (!initialized) {
		}
	}
	
	public static SystemInterface getInstance() {
		return instance;
	}
	
	/**
	 * Like the other Locale-taking methods here, this relies on the locale really being a
	 * LocaleCore.
	 */
	public void setLocaleData(Locale locale, LocaleData ld) {
		((LocaleCore)locale).setLocaleData(ld);
	}
	
	public boolean addEntity(LocaleCore lc, Entity e) {
		return lc.addEntity(e);
	}
	
	public boolean removeEntity(LocaleCore lc, String entityName, boolean destroy) {
		// LocaleCore takes the destroy flag first and the name second, the reverse of this
		// method's parameters.
		return lc.removeEntity(destroy,entityName);
	}
	
	public boolean deleteEntity(LocaleCore lc, String entityName) {
		return lc.deleteEntity(entityName);
	}
	
	public void setPosition(Entity entity, float[] position) {
		entity.setPosition(position);
	}
	
	public void setRotation(Entity entity, float[] rotation) {
		entity.setRotation(rotation);
	}
	
	public void setLocaleAccessable(Locale l, GameContext gc) {
		((LocaleCore)l).setLocaleAccessable(gc);
	}
	
	public void setPlayer(Locale locale, EntityMind player) {
		((LocaleCore)locale).setPlayer(player);
	}
	
	public void setInitialInventory(PlayerMind pm, int[] inventory, int itemCount) {
		pm.setInitialInventory(inventory,itemCount);
	}
	
	public Entity getEntity(Locale l,int entityID) {
		return ((LocaleCore)l).getEntity(entityID);
	}
	
	public Entity getEntityByName(Locale l,String entityName) {
		return ((LocaleCore)l).getEntityByName(entityName);
	}
	
	public Entity getBody(Entity mind) {
		return mind.getBody();
	}
	
	public EntityTable getClientList(LocaleCore lc) {
		return lc.getClientList();
	}
	
	public boolean isWizard(Entity e) {
		return e.getPropertyBool("wiz");
	}
	
	public void setEntityName(Entity e, String entityName) {
		e.setEntityName(entityName);
	}
	
	public void setEntityID(Entity e, int eid) {
		e.setEntityID(eid);
	}
	
	public Entity getInventoryItem(Entity e, int cmd) {
		return e.getInventoryItem(cmd);
	}
	
	public Entity[] getInventoryList(Entity e) {
		return e.getInventoryList();
	}
	
	public int getInventoryCount(Entity e) {
		return e.getInventoryCount();
	}
	
	public void removeInventoryItem(Entity e,Entity inventoryItem) {
		// The item is removed by its entity ID rather than by reference, so any entity with the
		// same ID counts as the same item.
		e.removeInventoryItem(inventoryItem.getEntityID());
	}
	
	public void addInventoryItem(Entity e,Entity inventoryItem, Entity giver) {
		e.addInventoryItem(inventoryItem,giver);
	}
	
	public void giveInventoryItem(Entity e,Entity inventoryItem, Entity dest, int msgID, LocaleMind recipient) {
		// The transfer is carried out by the recipient mind, which receives the giver entity plus
		// the entity IDs of the item and the destination. Passing a null item or destination
		// throws before the mind is called.
		recipient.giveInventoryItem(e,inventoryItem.getEntityID(),dest.getEntityID(),msgID);
	}
	
	public void setCurrentItem(Entity e, Entity currentItem) {
		e.setCurrentItem(currentItem);
	}
	
	public Entity getCurrentItem(Entity e) {
		return e._getCurrentItem();
	}
	
	public void setAvailable(Entity e, boolean available) {
		e.setAvailable(available);
	}
	
	public Hashtable getScripts(Entity e) {
		return e.getScripts();
	}
	
	public EntityScript getScript(Entity e, String memID) {
		return e.getScript(memID);
	}
	
	public void addScript(Entity e, byte scriptType, String source) {
		e.addScript(scriptType, source, "");
	}
	
	public void setScript(Entity e, EntityScript script) {
		e.addScript(script);
	}
	
	public void setScriptPermission(EntityScript s, int executePerm) {
		s.setExecutePerm(executePerm);
	}
	
	public Property getProperty(Entity subject, String propertyName) {
		return subject.getProperty(propertyName);
	}
	
	public PropertyInfo getPropertyInfo(Entity reqInfo, String propertyName) {
		return reqInfo.getPropertyInfo(propertyName);
	}
	
	/**
	 * Reads the property with the requester's permissions. It returns null when the subject has no
	 * such property, and the text INVALID_READ_PERM when the read throws any exception. For
	 * example, a property the requester may not read yields INVALID_READ_PERM rather than an
	 * error.
	 */
	public String getPropertyString(Entity requester, Entity subject, String key) {
		Property p = subject.getProperty(key);
		if (p != null) {
			try {
				return p.getString(requester);
			}
			catch (Exception e) {
				return "INVALID_READ_PERM";
			}
		}
		return null;
	} 
	
	public String getPropertyString(Entity subject, String key) {
		return subject.getPropertyString(key);
	}
	
	public int getPropertyInt(Entity subject, String key) {
		return subject.getPropertyInt(key);
	}
	
	public float getPropertyFloat(Entity subject, String key) {
		return subject.getPropertyFloat(key);
	}
	
	public boolean getPropertyBool(Entity subject, String key) {
		return subject.getPropertyBool(key);
	}
	
	// setProperty
	public void setProperty(Entity requester, Entity subject, String key, String val) {
		// Type code 1 marks a string value, so the int, boolean and float slots are filled with 0,
		// false and 0.
		subject.setProperty(requester,(byte)1,key,val,0,false,0);
	}
	
	/**
	 * Type code 2 marks an int; the string slot is null and the other slots are neutral.
	 */
	public void setProperty(Entity requester, Entity subject, String key, int val) {
		subject.setProperty(requester,(byte)2,key,null,val,false,0);
	}
	
	/**
	 * Type code 7 marks a float, passed in the last slot.
	 */
	public void setProperty(Entity requester, Entity subject, String key, float val) {
		subject.setProperty(requester,(byte)7,key,null,0,false,val);
	}
	
	/**
	 * Type code 3 marks a boolean.
	 */
	public void setProperty(Entity requester, Entity subject, String key, boolean val) {
		subject.setProperty(requester,(byte)3,key,null,0,val,0);
	}
	
	public void setProperty(Entity requester, Entity subject, String key, int[] val) {
		// Arrays go through a separate overload that takes a length. Code 4 marks int arrays and
		// code 5 marks float arrays. A null array throws a NullPointerException on val.length.
		subject.setProperty(requester,(byte)4,key,val.length,val,null);
	}
	
	public void setProperty(Entity requester, Entity subject, String key, float[] val) {
		subject.setProperty(requester,(byte)5,key,val.length,null,val);
	}
	
	public void resetPropertyCallback(Entity entity, String propertyName, Entity callback) {
		// Throws a NullPointerException if the entity has no property with this name.
		entity.getProperty(propertyName).resetCallback(callback);
	}
	
	public void _setCellID(Entity e, int cid) {
		e.setCellID(cid);
	}
	
	public void setBroadcast(Entity e, boolean broadcast) {
		e.setBroadcast(broadcast);
	}
	
	public boolean getBroadcast(Entity e) {
		return e.getBroadcast();
	}
	
	public void setFrozen(Entity sender, Entity subject, boolean freeze) {
		subject.setFrozen(freeze);
	}
	
	/**
	 * The stop is stamped with the world time of the same locale that performs it.
	 */
	public final void moveStop(Locale l, Entity e, boolean lineup) {
		((LocaleCore)l).moveStop(e,lineup,l.getWorldTime());
	}
	
	public final void stopRotation(Locale l, Entity e) {
		((LocaleCore)l).stopRotation(e,l.getWorldTime());
	}
	
	public boolean entityResurrectRequest(Locale locale, Entity corpse, String corpseText, boolean full) {
		// The fixed trailing argument 0 is always passed for requests made through this interface.
		return ((LocaleCore)locale).entityResurrectRequest(corpse,corpseText,full,(byte)0);
	}
	
	public void dbMerge(EntityMind mind, EntityBody prefetchedBody) {
		mind.dbMerge(prefetchedBody);
	}
	
	public void applySkinBoundingData(Entity e, Skin skin) {
		e.applySkinBoundingData(skin);
	}
	
	public void setMind(Entity e, EntityMind m) {
		e.setMind(m);
	}
	
	public void setEntityCollision(Entity e, boolean collideable) {
		e.setEntityCollision(collideable);
	}
	
	public void disperseWorldEvent(WorldEventManager wem, WorldEvent we) {
		wem.disperseWorldEvent(we);
	}
}
