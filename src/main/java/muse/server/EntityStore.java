/*
 * Declares the storage operations the server needs for entities. These cover saving records with
 * owner and parent ids, loading by id or name, deleting single entities or whole types, and
 * reading names, inventory ids, privilege and unban fields. Implementations also track basket
 * credentials and may decline file writing. The two constants are the extensions for entity and
 * entity-group files.
 */
package muse.server;

import java.util.Vector;

import muse.entity.Entity;

public interface EntityStore {

	public static final String ENTITY_EXT = ".dme";
	public static final String GROUP_EXT = ".dmg";

    public void saveEntity(Entity entity);
    public void saveEntityRecord(Entity entity, int ownerEID, int parentEID);
    public Entity loadEntity(int eid);
	public Entity loadEntityByName(String baseName, boolean useDefaultDir);
	public Entity reloadEntity(String baseName);
	
	public boolean deleteEntity(int eid);
    public int getEntityId(String entityName);
    
    public void deleteEntitiesOfType(String coreName, int parentEID);
    public Vector getEntityNames(String coreName);
    public boolean setEntityParam(String name, int param, int value);

	public Vector getInitialEntities(int parentEID);
    public int[] getInventoryIds(int eid);
    public boolean setUnbanDate(Entity player, long unbanDate);
    public boolean isEidUnused(int eid);
    public boolean isNameUnique(String name);
    public int getPrivilegeLevel( int entityID );
    public void setPrivilegeLevel( int entityID, short priv );
    
	public String writeEntityFiles(int eid, String entityName, byte[] entityZipFile, byte[] entityGroupFile);
    public Entity findEntity(String name);
    public int countInventoryItems(Entity entity, String player, String invName);
    /**
     * The caller supplies the array the result is written into, and the boolean reports whether
     * the lookup itself succeeded.
     */
    public boolean getBasketInfo(int eid, String[] containerNameAndPassword);
    public void registerBasket(String username, String password);    
    public void unsupported(int heavy_load_value, String s1, String s2);
}
