/*
 * Declares the services a locale offers to its entities, with no implementation here. These cover
 * movement, rotation and force input for an entity; entity lookup, adding and removal; death,
 * damage and respawn; event and CDU packet dispatch to entities and clients; cell lookups; ray and
 * volume collision tests; teleporting; and listener registration for world events, collisions and
 * newly loaded entities. Every member is abstract, so each result and side effect comes from the
 * class that implements it.
 */
package muse.entity;

import java.util.Vector;

import muse.client.combat.ProjectileManager;
import muse.client.combat.projectile.Projectile;
import muse.entity.event.Event;
import muse.entity.event.PhysicsEvent;
import muse.locale.Cell;
import muse.locale.Collision;
import muse.locale.LocaleData;
import muse.net.CDUPacket;
import muse.renderer.ParticleManager;
import muse.server.CombatManager;
import muse.util.EntityCallback;
import muse.util.EntityTable;
import muse.util.GameContext;
import muse.util.WorldEventListener;

public interface LocaleCore
{
    public void processPhysicsEvent(PhysicsEvent event);

    /**
     * Like moveBackward, this takes an onOff flag and the timestamp of the input, and returns a
     * boolean result.
     */
    public boolean moveForward(Entity entity, boolean onOff, long timestamp);

    public boolean moveBackward(Entity entity, boolean onOff, long timestamp);

    /**
     * Strafing takes a direction flag and a speed level instead of an onOff flag, and moveStop
     * picks its axis with the forwardback flag.
     */
    public boolean moveStraffe(Entity entity, boolean left, int speedLevel, long timestamp);

    public void moveStop(Entity entity, boolean forwardback, long timestamp);

    /**
     * The two applyForce overloads differ only by the clear flag; the force is a float array and
     * forceType is a byte code whose values the implementer defines.
     */
    public void applyForce(Entity entity, float[] force, byte forceType, long timestamp);

    public void applyForce(Entity entity, float[] force, byte forceType, boolean clear, long timestamp);

    /**
     * applyFixedRotation takes a degreesXY array and applyRotation a degreesInc array, and both
     * carry a timestamp, while applyTurn takes a single angle and a speed level and no timestamp.
     */
    public void applyFixedRotation(Entity entity, float[] degreesXY, long timestamp);

    public void applyRotation(Entity entity, float[] degreesInc, long timestamp);

    public void applyTurn(Entity entity, float degrees, int speedLevel);

    public void stopRotation(Entity entity, long timestamp);

    public Entity getEntity(int entityID);

    /**
     * An entity can be added as an existing Entity object or as just an entity ID plus a short
     * type code.
     */
    public boolean addEntity(Entity entity);

    /**
     * removeEntity and deleteEntity both take a reason string, but only removeEntity has a flag
     * for removal on the server.
     */
    public boolean removeEntity(boolean removeOnServer, String reason);

    public boolean deleteEntity(String reason);

    public boolean addEntity(int entityID, short entityType);

    public boolean isMind();

    public boolean hasMind();

    public Entity getMind();

    public EntityBody getBody();

    public void entityDied(Entity entity);

    public int doDamage(Entity entity, int damage, Entity inflictor, int damageType);

    public void respawnEntity(Entity entity);

    public boolean entityResurrectRequest(Entity entity, String entryName, boolean resurrect, byte resParam);

    public boolean isPointInLocale(float[] coords);

    public void entityOutOfLocale(Entity entity);

    public Entity getEntityByName(String name);

    /**
     * There are three dispatch targets: dispatchEntityBodyEvent takes only the entity,
     * dispatchEntityEvent adds a client ID, and dispatchClientEvent addresses a client and an
     * event net ID with no entity.
     */
    public void dispatchEntityBodyEvent(Entity entity, Event evt);

    public void dispatchEntityEvent(Entity entity, int clientID, Event evt);

    public void dispatchClientEvent(int clientID, int eventNetID, Event evt);

    public LocaleData getLocaleData();

    public Entity entityContainedIn(Entity entity);

    /**
     * Both overloads fill a Vector that the caller supplies rather than returning one, and the
     * second adds a visible flag.
     */
    public void entitysContainedWithin(Entity entity, Vector subContainers);

    public void entitysContainedWithin(Entity entity, Vector containedList, boolean visible);

    public void processCDUPacket(CDUPacket packet);

    public void setPlayer(EntityMind playerEntityMind);

    public void setLocaleData(LocaleData localeData);

    public int getCellID(String cellName);

    public Cell[] getCellList();

    public String getCellName(int cellID);

    public void entityHidden(Entity entity, boolean hideFlag);

    public void setLocaleAccessable(GameContext context);

    /**
     * A CDU packet goes to dispatchCDUPacket with no target or to dispatchClientCDU with a client
     * ID, while processCDUPacket takes one passed in.
     */
    public void dispatchCDUPacket(CDUPacket packet);

    public void dispatchClientCDU(int clientID, CDUPacket packet);

    public EntityTable getClientList();

    public ProjectileManager getProjectileManager();

    public CombatManager getServerCombatManager();

    public int loadSkinDisplayList(String skin, boolean outfit, Entity entity);

    public void storeEntity(Entity entity);

    /**
     * One teleport overload takes a position, a rotation and a cell name, the other a destination
     * name, and each takes a property mask.
     */
    public void _teleportEntity(Entity entity, float[] position, float[] rotation, String cellName, long propertyMask);

    public void _teleportEntity(Entity entity, String destName, long propertyMask);

    public void _entityChangedCell(Entity entity, int newCellID);

    /**
     * The two checkRay overloads share a Collision, a cell ID and a start and end point; one takes
     * a single entity to exclude, the other a Vector for hits.
     */
    public boolean checkRay(Collision collision, int cellID, float[] startPoint, float[] endPoint, Entity entityToExclude);

    public boolean checkRay(Collision collision, int cellID, float[] startPoint, float[] endPoint, Vector hits);

    public boolean checkEntityRay(Collision collision, Entity entity, float[] startPoint, float[] endPoint, Entity entityToExclude);

    /**
     * This form adds a count for cell AABB clip tests to the plain checkEntityRay arguments.
     */
    public boolean checkEntityRay(Collision collision, Entity entity, float[] startPoint, float[] endPoint, Entity entityToExclude, int cellAABBClipTestCount);

    /**
     * checkEntityVolume has three forms: a radius with start, end and offset points; the same with
     * a hits Vector; or integer min/max and before/after arrays with a projectile flag.
     */
    public boolean checkEntityVolume(Collision collision, Entity entity, float radius, float[] startPoint, float[] endPoint, float[] offsetPoint);

    public boolean checkEntityVolume(Collision collision, Entity entity, float radius, float[] startPoint, float[] endPoint, float[] offsetPoint, Vector hits);

    public boolean checkEntityVolume(Collision collision, Entity entity, int[][] minMaxXYZ, int[][] beforeAfterXYZ, boolean isProjectileVolume);

    public boolean checkProjectileRay(Collision collision, Projectile projectile, float[] startPoint, float[] endPoint, Entity entityToExclude);

    /**
     * getEntitys fills the Vector passed in, whereas getVisibleCellEntitys returns a Vector for
     * one cell and a projPass flag.
     */
    public void getEntitys(Vector entityList);

    public Vector getVisibleCellEntitys(int cellID, boolean projPass);

    public int[] getCellVisibilityList(int cellID);

    public void recalcEntityLighting(Entity entity);

    public void entitySynced(Entity entity);

    /**
     * Collision listeners are registered apart from world-event listeners, which are keyed by
     * event ID with a priority, and unregisterForAllEvents is the listener-wide form of the per-ID
     * unregisterForEvent.
     */
    public void registerCollisionListener(EntityCallback listener);

    public void unregisterCollisionListener(EntityCallback listener);

    public void _scheduleScript(Entity scriptEntityBody, Entity scriptEntityMind, EntityScript script);

    /**
     * getEmptyWorldEvent returns a WorldEvent for a type and subtype, and disperseWorldEvent takes
     * a WorldEvent back.
     */
    public WorldEvent getEmptyWorldEvent(int type, int subType);

    public void disperseWorldEvent(WorldEvent worldEvent);

    public Entity getLocaleEntity();

    public EntityMind getPlayer();

    public void changeEntityName(String newName, String oldName);

    public void registerForEvent(WorldEventListener eventListener, int eventID, int priority);

    public void unregisterForEvent(WorldEventListener eventListener, int eventID);

    public void unregisterForAllEvents(WorldEventListener eventListener);

    /**
     * Registration for newly loaded entities is made per entity with a name prefix, but
     * unregistering takes only the entity.
     */
    public void registerForNewlyLoadedEntities(Entity entity, String namePrefix);

    public void unregisterForNewlyLoadedEntities(Entity entity);

    public ParticleManager getParticleManager ();
    
    public void entityPhysicsEngineReset(Entity entity);
}
