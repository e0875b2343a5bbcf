/*
 * Runs one locale on the server: it keeps the locale's entities in an ID table and a name map,
 * tracks the connected clients and the cells, and sends each incoming CDU packet to the entity or
 * manager that handles it. Movement and force calls go to PhysicsEngine, ray and volume tests go
 * to CollisionDetector, inventory requests go to InventoryServerBroker, and world events go to
 * WorldEventManager. Set-up has an order: setLocaleData, setEntityReader, setCoreCommands and
 * setClientCDUDispatcher come first, then coreInitialize builds the managers from that data and
 * loads the initial entities through addEntity. After that, update runs once per cycle and drives
 * projectiles, physics, scripts, respawns, every entity mind and the racing order, until
 * unloadLocale tears everything down. The sound, video, texture and instrument methods do nothing
 * here, or return fixed values such as -2, -7, -1 or null.
 */
package muse.entity;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.client.ClientInterface;
import muse.client.combat.ProjectileManager;
import muse.client.combat.projectile.Projectile;
import muse.entity.event.MotionEvent;
import muse.entity.event.ControlEvent;
import muse.entity.event.EntityChangeEvent;
import muse.entity.event.Event;
import muse.entity.event.InventoryEvent;
import muse.entity.event.LabelEvent;
import muse.entity.event.PhysicsEvent;
import muse.rules.inventory.InventoryRule;
import muse.locale.Cell;
import muse.locale.Collision;
import muse.locale.CollisionDetector;
import muse.locale.FloorFollower;
import muse.locale.LocaleData;
import muse.locale.WorldEntryInfo;
import muse.net.CDUBrainEntity;
import muse.net.CDUConstants;
import muse.net.CDUControl;
import muse.net.CDUEntity;
import muse.net.CDUInterEntity;
import muse.net.CDUInventory;
import muse.net.CDUPacket;
import muse.net.CDUPropertyChange;
import muse.net.CDUResourceRequest;
import muse.renderer.MediaManager;
import muse.renderer.ParticleManager;
import muse.renderer.Shader;
import muse.server.CduDispatcher;
import muse.server.ClientConnection;
import muse.server.CombatManager;
import muse.server.CoreCommands;
import muse.server.EntityStore;
import muse.server.MuseServer;
import muse.server.ServerScriptController;
import muse.server.ai.AIManager;
import muse.server.catalog.EcommerceException;
import muse.server.catalog.EcommerceServer;
import muse.util.Clock;
import muse.util.DebugLog;
import muse.util.EntityCallback;
import muse.util.EntityTable;
import muse.util.EntityTable.EntityEnumerator;
import muse.util.GameContext;
import muse.util.Log;
import muse.util.MediaInitializer;
import muse.util.MediaLocation;
import muse.util.MotionListener;
import muse.util.PauseController;
import muse.util.ScheduledTask;
import muse.util.TimeKeeper;
import muse.util.WorldEventListener;
import muse.util.audio.AudioEventListener;
import muse.util.audio.MaterialAttenuation;
import muse.util.character.Skin;
import muse.util.character.SkinManager;
import muse.util.character.SkinManagerListener;
import muse.util.character.Skinable;
import muse.util.pool.EntityEventFactory;
import muse.util.pool.PacketFactory;
import muse.util.script.ScriptManager;
import muse.util.video.VideoPlayer;

/**
 * Implements SkinManagerListener so that the skin manager can call skinInitialized back once an
 * entity's skin is bound; that callback is where newly loaded listeners get notified.
 */
public final class LocaleMind extends EntityMind 
									implements Locale, LocaleCore, SkinManagerListener {
	
	/**
	 * Supplies the combat manager, the ecommerce manager and the flag for loading initial
	 * entities; unloadLocale sets it to null.
	 */
	private	MuseServer museServer;
	
	/**
	 * Entities that get a copy of every text (type 3) event, both from client packets and from
	 * dispatchEntityBodyEvent; addChatListener ignores null and duplicates.
	 */
	private Vector		chatListeners;
	/**
	 * Primary registry keyed by EID. update, getEntitys and registerForNewlyLoadedEntities lock on
	 * this object while they enumerate it.
	 */
	private EntityTable entityTable;				// all of the Entities in the Locale	
	/**
	 * Holds entities of type 64; addEntity adds them and removeEntity and deleteEntity take them
	 * out. getAlwaysVisibleEntitys hands out this same Vector.
	 */
	private Vector      alwaysVisibleEntities = new Vector(10);
	
	/**
	 * Maps each name to an Integer EID and must stay in step with entityTable: addEntity,
	 * removeEntity and deleteEntity update both, and changeEntityName re-keys an entry.
	 */
	private Hashtable entityIDsByName;			// eids hashed by name
	 
	/**
	 * ClientConnection objects keyed by client EID; every broadcast goes to this table. It becomes
	 * null when the locale is unloaded without a next locale.
	 */
	private EntityTable clientList;
	private LocaleData			localeData;
	private CduDispatcher clientCDUDispatcher;
	private EntityStore entityIO;
	/**
	 * Taken from localeData in setLocaleData; an entity's cell ID is an index into this array, and
	 * -1 means the entity is not in the world.
	 */
	private Cell[] cellList;
	private InventoryServerBroker inventoryBroker;
	private CoreCommands coreCommands;
	private Clock timerQueue;
	private MaterialAttenuation audioManager;
	/**
	 * Result buffer reused by getVisibleCellEntitys and cleared at the start of every call, so a
	 * caller still holding an earlier result sees it change.
	 */
	private Vector visibleEntities = new Vector(20, 10);
	/**
	 * After the first visibility query this points at the queried cell's own visCellList array.
	 */
	private int[]  cellVisibilityList;
	private WorldEventManager worldEventManager;
	
	private float[] scratchPoint = new float[3];
	/**
	 * Half extents of the whole locale plus one, set in setLocaleData and read only by
	 * isPointInLocale; several query methods declare local variables with the same names that hide
	 * these fields.
	 */
	private int halfWidth;
	private int halfHeight;
	private int halfDepth;
	
	/**
	 * Package-private, so other classes in the entity package can reach the engine and its
	 * teleportLock directly.
	 */
	PhysicsEngine physicsEngine;
	private ServerEntityCellLocator entityCellLocator;
	private CollisionDetector collisionDetector;

	private FloorFollower floorShaderManager;	
	
	/**
	 * These scratch vectors are shared by the geometry queries below, so two queries running at
	 * the same time on different threads would overwrite each other's values.
	 */
	private float[] originPosition = new float[3];
	private float[] sourcePosition = new float[3];
	private float[] targetPosition = new float[3];	
	/**
	 * Filled by getIntArray in the box queries, and set to the locale's own width, height and
	 * depth in setLocaleData.
	 */
	private int[] boundingBoxSize = new int[3];
	private float[] localePosition = new float[3];

	/**
	 * Target cell, rotation and position that entityResurrectRequest, the name-based
	 * _teleportEntity and RespawnTask.fireRespawn fill in before they teleport an entity.
	 */
	private String respawnCellName;
	private float[] respawnRotation = new float[3];
	private float[] respawnPosition = new float[3];
	
	/**
	 * Ray end points and hit record reused by doesEntityFit for its four corner probes.
	 */
	private float[] cornerFrom = new float[3];
	private float[] cornerTo = new float[3];
	private Collision rayHit  = new Collision();
	
	/**
	 * Rises in addEntity and falls in removeEntity and deleteEntity, each time only for entities
	 * of type 1.
	 */
	private int playerCount = 0;
	/**
	 * Makes removeEntity and deleteEntity run one at a time; removeEntity calls itself recursively
	 * for children, which works because Java monitors are reentrant.
	 */
	private Object entityLock = new Object();
	private Random random = new Random();
	private SkinManager 			skinManager;	
	private ScriptManager scriptManager;
	private ServerScriptController serverScriptController;
	

	/**
	 * When false, playerReady no longer sends the packet that clears a new player's hidden flag;
	 * unhidePlayerWhenReady sets it.
	 */
	private boolean unhidePlayerOnReady = true;
	/**
	 * Scratch list rebuilt by every getRandomWorldEntry call.
	 */
	private Vector randomEntryCandidates = new Vector();
	/**
	 * Scheduled respawns that have not finished yet; update drives them through fireRespawn, and
	 * unloadLocale cancels them.
	 */
	private Vector respawnTasks = new Vector();	
	
	/**
	 * PendingEntityListener records, each holding a listening entity and the name prefix it waits
	 * for.
	 */
	private Vector newlyLoadedListeners = new Vector();
	
	/**
	 * Orders racingOrderList by distance travelled, farthest first, in update.
	 */
	private DistanceTravelledComparator distanceComparator = new DistanceTravelledComparator();
		
	public LocaleMind(){
	}
	
	public LocaleMind(int EID){
		// The EID goes to EntityMind; the other state is filled by the setters and coreInitialize.
		super(EID);
	}
	
	public void registerForNewlyLoadedEntities(Entity listenerEntity, String namePrefix) {
		// A null or empty prefix is ignored, because an empty prefix would match every entity
		// name.
		if (namePrefix == null || namePrefix.length() == 0)
			return;
		// Removes every earlier registration of this listener, so each listener keeps only the
		// latest prefix.
		unregisterForNewlyLoadedEntities(listenerEntity);
		// first see if the listener is already registered
		boolean alreadyListener = false;
		for (int i = 0; i < newlyLoadedListeners.size(); ++i) {
			PendingEntityListener el = (PendingEntityListener) newlyLoadedListeners.elementAt(i);
			// compare to see if same string
			if (el.entity == listenerEntity && el.entityNamePrefix.equals(namePrefix)) {
				alreadyListener = true;
				break;
			}
		}
		
		// already a listener, leave
		if (alreadyListener)
			return;
		
		// now, loop through already loaded entities for those that we missed before we got this call
		synchronized(entityTable) {
			// Replays entities already in the table whose names start with the prefix, so entities
			// loaded before this call are not missed. The table's monitor is held, so update and
			// getEntitys cannot enumerate it at the same time. For example, the prefix "door" with
			// "door1" and "doorB" already loaded gives two entityIsLoaded calls here.
			EntityEnumerator ee = entityTable.getEnumerator();
			while (ee.hasMoreElements()) {
				Entity e = ee.nextEntity();
				if (e.getEntityName().startsWith(namePrefix))
					listenerEntity.entityIsLoaded(e);
			}
		}
				
		// add the listener
		PendingEntityListener el = new PendingEntityListener(listenerEntity, namePrefix);
		// Added after the replay; from now on, notifyNewlyLoadedListeners reports new matches as
		// each skin is bound.
		newlyLoadedListeners.addElement(el);
	}
	
	public void unregisterForNewlyLoadedEntities(Entity listenerEntity) {
		// Removes every record for this entity; the index steps back after each removal so the
		// element that slides into slot i is still checked.
		for (int i = 0; i < newlyLoadedListeners.size(); ++i) {
			PendingEntityListener el = (PendingEntityListener) newlyLoadedListeners.elementAt(i);
			if (el.entity == listenerEntity) {
				newlyLoadedListeners.removeElementAt(i);
				--i;
			}
		}
	}
	
	private void notifyNewlyLoadedListeners(Entity justLoaded) {
		// Called from skinInitialized, so a listener hears about an entity only once its skin is
		// bound, not when addEntity runs. One entity can match the prefixes of several listeners,
		// and each of them is told.
		for (int i = 0; i < newlyLoadedListeners.size(); ++i) {
			PendingEntityListener el = (PendingEntityListener) newlyLoadedListeners.elementAt(i);
			if (justLoaded.getEntityName().startsWith(el.entityNamePrefix))
				el.entity.entityIsLoaded(justLoaded);
		}
	}
	
	public final void setEntityReader(EntityStore entityIO){
		// Can be set only once; a second call is logged and ignored. coreInitialize ends the
		// process if this is still unset.
		if(this.entityIO == null){
			this.entityIO = entityIO;
		} else {
			DebugLog.warn("Someone tried setting our entity reader!");
		}
	}
	
	public void setSkinManager(SkinManager skinManager) { this.skinManager = skinManager; }	
	
	public void setScriptManager(ScriptManager sm) { scriptManager = sm; }
	
	public ScriptManager getScriptManager() { return scriptManager; }
	
	public void setServerScriptController(ServerScriptController ssc){
		serverScriptController = ssc;
	}
	
	public void setCoreCommands(CoreCommands coreCommands){
		// Set-once. The locale also registers itself with the commands through setLocale2, and
		// this has to happen before coreInitialize, which passes coreCommands on to the inventory
		// broker.
		if(this.coreCommands == null){		// only allow this call to be made once
			this.coreCommands = coreCommands;
			this.coreCommands.setLocale2(this);
		}else{
			DebugLog.debugPrint("LocaleMind[setCoreCommands]: Possible bug - shouldn't " +
							"coreCommands be reset?");
		}
	}
	
	public CoreCommands getCoreCommands(){ return coreCommands; }
	
	/**
	 * Initializes the locale's internal managers and loads its initial entities.
	 */
	public final void coreInitialize(MuseServer museServer){
		DebugLog.debugPrint("LocaleMind Initializing...");
		
		// The EntityStore is needed to load both the initial entities and their inventories, so
		// without it the server exits with status -100.
		if(entityIO == null){
			DebugLog.fatal("LocaleMind's EntityIO variable is not set.  Exiting...");
			System.exit(-100);
		}
		
		// setLocaleData builds the same wiz property, so both set-up paths leave the locale with
		// one.
		Property wiz = new Property("wiz", true, 4);
		wiz.setPerm(1, 1);
		wiz.setPerm(2, 128);
		
		addProperty(wiz, true);
		
		/* We need to do these here in order for the locale entity to see it's own pointer
		 * before initialize is called (which happens when addEntity is called). */
		theLocale = this;
		localeCore = this;

		// setup property which allows us to set entitys as walkable, swimmable, etc...
		Property collisionType = new Property("collisionType", 0, 4);
		collisionType.setPerm(2, 2);
		addProperty(collisionType, false); 
		
		this.museServer = museServer;
		// The world timer, which RespawnTask later schedules itself on.
		this.timerQueue = TimeKeeper.getWorldTimer();

		entityTable = new EntityTable(300);
		
		entityIDsByName = new Hashtable(300);
		chatListeners = new Vector(10);
		clientList = new EntityTable(200);	
		
		entityCellLocator = new ServerEntityCellLocator();

		collisionDetector = new CollisionDetector();
		// These managers all take localeData and cellList as they stand right now, so
		// setLocaleData must already have run.
		floorShaderManager = new FloorFollower(localeData);
		
		physicsEngine = new PhysicsEngine(this, localeData, cellList);
		AIManager.getInstance().setLocale( this );
		entityCellLocator.setLocaleData(this, this.localeData);
		floorShaderManager.setData(localeData);
		collisionDetector.setLocale(localeData);
		audioManager = new MaterialAttenuation();
		
		// Keeps a WorldEventManager that was installed earlier through setWorldEventManager.
		if(worldEventManager == null) worldEventManager = new WorldEventManager(this);
		inventoryBroker = new InventoryServerBroker(museServer.getEntityName(), this, entityIO);
		inventoryBroker.setCoreCommands(coreCommands);

		if(museServer.doLoadLocaleInitialEntitys()){
			// The store returns the IDs of the locale's initial entities as Integer objects. Each
			// one is loaded and then added; when addEntity returns false, that entity is just left
			// out.
			Vector entitysArray = entityIO.getInitialEntities(entityID);
			if(entitysArray != null){
				for(int i=0; i < entitysArray.size(); i++){
					Entity curEntity = entityIO.loadEntity(((Integer) entitysArray.elementAt(i)).intValue());
					addEntity(curEntity);
				}
			}
		}
		
		// This class uses the Skin.collisionDetector to do line-of-side checks in lighting calculations
		Skin.collisionDetector = this.collisionDetector;
	}
	
	/**
	 * This function handles a CDUPacket received for this LocaleMind from
	 * a client.  
	 */
	public void processCDUPacket(CDUPacket cdu){
		// PID picks the packet family, and within each family subType picks the action. A packet
		// family with no case here is only logged.
		switch(cdu.PID){
			case CDUConstants.ENTITY:
				// add an entity
				if(cdu.subType == 2){
					addEntity(((CDUEntity)cdu).getEntity());
				}
				break;
			case CDUConstants.BRAIN_ENTITY:
				CDUBrainEntity brainPacket = (CDUBrainEntity) cdu;
				// set the cdu entity id to the one originating the packet - so later on if we get
				// a communication fail, we can boot that entity off
				cdu.receivingEntity = cdu.originatingEntity;
				
				Entity curEntity = getEntity(brainPacket.originatingEntity);
				
				if(curEntity != null){
					// For every subtype except 100, an event of type 2 gets its time set to 20
					// game-time units before now; the entity then processes the packet with that
					// time.
					if(cdu.subType != 100){
						Event tmpEvent = brainPacket.getEvent();
						if(tmpEvent != null && tmpEvent.type == 2){
							tmpEvent.eventTime = TimeKeeper.getGameTime() - 20L;
						}
					}
					
					curEntity.processCDUPacket(cdu);
					
					// Subtype 3 is chat. The LabelEvent's count field is compared with each
					// listener's EID and with each client's player-body EID, so the entity whose
					// EID equals count does not get the text back.
					if(brainPacket.subType == 3){
						// if this is a text message, send it to all entity chat listeners
						LabelEvent event = (LabelEvent) brainPacket.getEvent();
						
						Enumeration e = chatListeners.elements();
						Entity curChatListener = null;
						
						while(e.hasMoreElements()){
							curChatListener = (Entity) e.nextElement();
							if(curChatListener.getEntityID() != event.count){
								curChatListener.processEntityEvent(brainPacket.getEvent());
							}
						}
						
						// now send this to all clients as well
						EntityEnumerator ee = clientList.getEnumerator();
						
						while(ee.hasMoreElements()){
							ClientConnection clientConnection = (ClientConnection) ee.nextEntity();
							if(clientConnection.getPlayerBody().getEntityID() != event.count){
								clientConnection.sendChatEvent(event);
							}
						}
					}
				} else{
					DebugLog.warn("Unknown entity: " + brainPacket.originatingEntity); 
				}
				break;
			case CDUConstants.RESOURCE_REQUEST:
				switch(cdu.subType){
					// Subtype 1 asks for the locale body itself. The reply is subtype 3 and goes
					// only to the connection of the entity that asked.
					case 1: {
						CDUEntity cduEntityResponse = (CDUEntity)PacketFactory.getPacket(CDUConstants.ENTITY);
						cduEntityResponse.set(getEntityID(), cdu.originatingEntity, getCellID(), (byte) 3);
						cduEntityResponse.setEntity(getBody());
						
						ClientConnection clientConnection = 
							(ClientConnection) clientList.getEntity(cdu.originatingEntity);
						
						if(clientConnection != null){
							clientCDUDispatcher.enqueue(clientConnection, cduEntityResponse);
						}
						break;
					}
					// Subtype 6 asks for one entity by ID. A missing entity gets reply subtype 17
					// carrying the requested ID; a found one gets subtype 4 with its body. Both
					// replies go to the client EID named in the request.
					case 6: {
						int clientEID = ((CDUResourceRequest)cdu).getClientEID();
						int entityID = ((CDUResourceRequest)cdu).getEntityID();
						
						Entity wantedEntity = entityTable.getEntity(entityID);
						
						CDUEntity cduObjectResponse = (CDUEntity)PacketFactory.getPacket(CDUConstants.ENTITY);
						
						// if the entity couldn't be retrieved, return an error to the client
						if(wantedEntity == null){
							DebugLog.debugPrint("Client " + clientEID + " is requesting a NULL Entity: " + entityID);
							cduObjectResponse.set(getEntityID(), getEntityID(), 
									getCellID(), (byte) 17, entityID);
						}else{
							cduObjectResponse.set(getEntityID(), getEntityID(), 
									getCellID(), (byte) 4);
							
							cduObjectResponse.setEntity(entityTable.getEntity(entityID).getBody());
						}
						
						ClientConnection clientConnection = 
							(ClientConnection) clientList.getEntity(clientEID);
						if(clientConnection != null){
							clientCDUDispatcher.enqueue(clientConnection, cduObjectResponse);
						}
						break;
					}
					// Subtype 12 asks for the EIDs in one cell. The IDs fill the response's
					// entityList from index 0, and nothing is sent when the count is 0.
					case 12: {
						// The request carries the cell number in its entity ID
						int cellNumber = ((CDUResourceRequest)cdu).getEntityID();
						CDUEntity cduEntityResponse = (CDUEntity)PacketFactory.getPacket(CDUConstants.ENTITY);
						
						try{
							int entityCount = cellList[cellNumber].getAllEntityIDs(cduEntityResponse.entityList, 0);
							
							// if entityCount > 0 objects were added
							if(entityCount > 0){
								cduEntityResponse.set(getEntityID(), getEntityID(), 
									getCellID(), (byte) 5, (short)entityCount);
								
								System.out.println("lm: Sending entitylist of size : " + entityCount);
								
								ClientConnection clientConnection = 
									(ClientConnection) clientList.getEntity(
											((CDUResourceRequest)cdu).getClientEID());
								
								if(clientConnection != null){
									clientCDUDispatcher.enqueue(clientConnection, cduEntityResponse);					
								}
							}
						}  // the cellList on the server does not match the cellList on the client
						catch(ArrayIndexOutOfBoundsException aioob){
							DebugLog.warnWithException("Locale cells on client and server differ. Requested cell: " + cellNumber + " but it does not exist.", aioob);
						}
						break;
					}
					default:
						break;
				}
				break;
			case CDUConstants.CONTROL:
				CDUControl control = (CDUControl) cdu;
				// Subtype 21 sets the "frozen" property of the entity named in intVar2 to the
				// packet's isFrozen value.
				if (control.subType == 21) {
					Entity entity = getEntity(control.intVar2);
					if (entity != null) {
						entity.setProperty("frozen", control.isFrozen);
					} else {
						DebugLog.debugPrint("LocaleMind: Unable to find entity " + control.intVar2 + " to unfreeze.");
					}
				} else {
					Log.logInfo("LocaleMind: received unexpected CDUContol.  subType = " + control.subType);
				}
				return;	       
			case CDUConstants.INVENTORY:
				// Exceptions thrown by the broker are logged here and go no further, so one bad
				// inventory request cannot break packet handling.
				try{
					inventoryBroker.inventoryRequest(((CDUInventory)cdu));
				}catch(Exception e){
					DebugLog.fatalWithException("inventory exception: ", e);
				}
				break;
			default:
				DebugLog.debugPrint("LocaleMind received a CDUPacket I can't handle! HELP! : " + cdu.PID);
				break;
		}
	}
	
	/**
	 * reload an entity from disk
	 */
	public void reInitializeEntity(String entityName) {
		Entity curEntity = getEntityByName(entityName);
		// An unknown name only logs a warning, and nothing is reloaded.
		if(curEntity != null){
			int parentEID = curEntity.getPropertyInt("parentEID");
			// When parentEID is not the locale, some other entity holds this one in its inventory,
			// and it is removed from that holder before the reload.
			if(parentEID != getEntityID()) {		
				DebugLog.debugPrint("\tLocaleMind - reInitializeEntity: " + entityName + 
									" with ID " + curEntity.getEntityID() + 
									" Locale ID is " + getEntityID() + 
									" parentEID is " + parentEID);	
				
				Entity parent = getEntity(parentEID);
				if(parent != null)	
					parent.removeInventoryItem(curEntity.getEntityID());
			}
			// Type 4 entities are cast to AnimatedMind after the reload, and hand-to-hand mode is
			// switched off.
			Entity reloadedEntity = entityIO.reloadEntity(entityName);
			if (reloadedEntity.isType(4)) 
				((AnimatedMind)reloadedEntity).activateH2Hmode(false, false, false);
		}else
			Log.logWarning("LocaleMind - reInitializeEntity error: The entity " + 
							entityName + " does not exist.");
	}
		
	/**
	 * Returns true if the entity will fit at the desired location.
	 */
	public boolean doesEntityFit(Entity entity, float[] position, boolean hasMind) {
		// Sends a ray 10 units straight down from each of the four bottom corners of the entity's
		// box, starting 2 units above the bottom. The fit fails when any ray misses or hits more
		// than 3 units below its start. Example: position y=50 and box height 20 give a start at
		// y=42 and an end at y=32; a hit at y=40 is 2 below and passes, a hit at y=38 is 4 below
		// and fails.
		int maxFloorHeightDifference = 3;
		entity.getProperty("boundingBox").getIntArray(this, boundingBoxSize);
		int halfWidth = boundingBoxSize[0] / 2;
		int halfHeight = boundingBoxSize[1] / 2;
		int halfDepth = boundingBoxSize[2] / 2;
		
		// use the floor height and make sure the floor from the corners is close enough
		// to the entity's floor height
		int distance = -10;
		cornerFrom[0] = position[0] + halfWidth;
		cornerFrom[1] = position[1] - halfHeight + 2.0f;
		cornerFrom[2] = position[2] + halfDepth;
		cornerTo[0] = cornerFrom[0];
		cornerTo[1] = cornerFrom[1] + distance;
		cornerTo[2] = cornerFrom[2];
		// The ray is cast in the entity's current cell, not in a cell looked up from position. The
		// corners are checked in the order (+x,+z), (-x,+z), (-x,-z), (+x,-z).
		if(!checkRay(rayHit, entity.getCellID(), cornerFrom, cornerTo, entity)) return false;
		else {
			if(Math.abs(vectorLength(cornerFrom, rayHit.getIntersection(cornerTo))) > maxFloorHeightDifference)
					return false;
		}
		cornerFrom[0] = position[0] - halfWidth;
		cornerFrom[1] = position[1] - halfHeight + 2.0f;
		cornerFrom[2] = position[2] + halfDepth;
		cornerTo[0] = cornerFrom[0];
		cornerTo[1] = cornerFrom[1] + distance;
		cornerTo[2] = cornerFrom[2];
		if(!checkRay(rayHit, entity.getCellID(), cornerFrom, cornerTo, entity)) return false;
		else {
			if(Math.abs(vectorLength(cornerFrom, rayHit.getIntersection(cornerTo))) > maxFloorHeightDifference)
					return false;
		}
		cornerFrom[0] = position[0] - halfWidth;
		cornerFrom[1] = position[1] - halfHeight + 2.0f;
		cornerFrom[2] = position[2] - halfDepth;
		cornerTo[0] = cornerFrom[0];
		cornerTo[1] = cornerFrom[1] + distance;
		cornerTo[2] = cornerFrom[2];
		if(!checkRay(rayHit, entity.getCellID(), cornerFrom, cornerTo, entity)) return false;
		else {
			if(Math.abs(vectorLength(cornerFrom, rayHit.getIntersection(cornerTo))) > maxFloorHeightDifference)
					return false;
		}
		cornerFrom[0] = position[0] + halfWidth;
		cornerFrom[1] = position[1] - halfHeight + 2.0f;
		cornerFrom[2] = position[2] - halfDepth;
		cornerTo[0] = cornerFrom[0];
		cornerTo[1] = cornerFrom[1] + distance;
		cornerTo[2] = cornerFrom[2];
		if(!checkRay(rayHit, entity.getCellID(), cornerFrom, cornerTo, entity)) return false;
		else {
			if(Math.abs(vectorLength(cornerFrom, rayHit.getIntersection(cornerTo))) > maxFloorHeightDifference)
					return false;
		}
		
		// hasMind does not change the result; it only logs a debug line.
		if (hasMind) {
			DebugLog.debugPrint("LocaleBody[doesEntityFit]: testCorners not implemented yet");
		}

		return true;
	}
	 
	/**
	 * Straight-line distance between two points, for example (0,0,0) to (3,4,0) gives 5.
	 */
	private final float vectorLength(float[] v1, float[] v2){
		float x, y, z;
		x = v2[0] - v1[0];
		y = v2[1] - v1[1];
		z = v2[2] - v1[2];
		
		return (float)Math.sqrt(x*x + y*y + z*z);
	}

	/**
	 * This function finds out which entitys in a locale are contained within an entity.
	 * An axis-aligned box is used to determine what has been intersected.
	 */
	public void entitysContainedWithin(Entity curEntity, 
						Vector entitysContained){
		// Checks only each entity's centre point against the box, without its radius.
		entitysContainedWithin(curEntity, entitysContained, false);
	}
	
	public void entitysContainedWithin(Entity curEntity, 
			Vector entitysContained, boolean useRadius){
		// Only the entity's own cell is searched, and matches are appended, so the caller's Vector
		// is not cleared. Invisible and uninitialized entities are skipped, and the comparisons
		// are strict, so a point lying exactly on a face is outside.
		if(curEntity.getCellID() < 0) return; // entity is not a part of the world
		
		curEntity.getProperty("boundingBox").getIntArray(this, boundingBoxSize);
		int halfWidth = boundingBoxSize[0] / 2;
		int halfHeight = boundingBoxSize[1] / 2;
		int halfDepth = boundingBoxSize[2] / 2;
	
		curEntity.getPosition(sourcePosition);
		
		Entity checkEntity;
		Vector entityList = cellList[curEntity.getCellID()]._getEntityList();
		
		for(int i =0; i < entityList.size(); i++){

			checkEntity = (Entity) entityList.elementAt(i);
			
			if(checkEntity != curEntity && checkEntity.isInitialized() && checkEntity.isVisible()){
				try{
					checkEntity.getPosition(targetPosition);
					// In radius mode the whole sphere has to fit along x and z, while y is still
					// tested at the centre only. Example: box width 20 centred at x=0 and a target
					// at x=8 with radius 3: 8+3=11 is not below 10, so the target is excluded,
					// although the centre test alone would include it.
					if(useRadius){
						int radius = checkEntity.getRadius();
						
						if(targetPosition[0] - radius > sourcePosition[0] - halfWidth && 
								targetPosition[0] + radius < sourcePosition[0] + halfWidth &&
								targetPosition[1] > sourcePosition[1] - halfHeight &&
								targetPosition[1] < sourcePosition[1] + halfHeight &&
								targetPosition[2] - radius > sourcePosition[2] - halfDepth &&
								targetPosition[2] + radius < sourcePosition[2] + halfDepth)
						{
							entitysContained.addElement(checkEntity);
						}
					} else {
						if(targetPosition[0] > sourcePosition[0] - halfWidth && 
								targetPosition[0] < sourcePosition[0] + halfWidth &&
								targetPosition[1] > sourcePosition[1] - halfHeight &&
								targetPosition[1] < sourcePosition[1] + halfHeight &&
								targetPosition[2] > sourcePosition[2] - halfDepth &&
								targetPosition[2] < sourcePosition[2] + halfDepth){
							
							entitysContained.addElement(checkEntity);
						}
					}
				} catch(Exception e){
					// Any exception while testing one entity is logged, and the scan goes on with
					// the next entity.
					DebugLog.warnWithException("NullPointer handled correctly - just a warning..  entity that caused the problem: " + checkEntity.getEntityName(), e);
				}
			}
		}
	}
	
	public Entity entityContainedIn(Entity curEntity){
		
		curEntity.getPosition(sourcePosition);
		// The reverse of entitysContainedWithin: this returns the first entity in the cell whose
		// box strictly contains curEntity's position. Type 5 entities never count as containers,
		// and null means none was found or the entity is outside the world.
		if(curEntity.getCellID() < 0) return null; // entity is not a part of the world

		Entity checkEntity;
		Vector entityList = cellList[curEntity.getCellID()]._getEntityList();
		
		for(int i =0; i < entityList.size(); i++){
			checkEntity = (Entity) entityList.elementAt(i);
			
			if(checkEntity != curEntity && !checkEntity.isType(5)){
		
				checkEntity.getProperty("boundingBox").getIntArray(this, boundingBoxSize);
				
				int halfWidth = boundingBoxSize[0] / 2;
				int halfHeight = boundingBoxSize[1] / 2;
				int halfDepth = boundingBoxSize[2] / 2;
					
				checkEntity.getPosition(targetPosition);
					
				if(sourcePosition[0] > targetPosition[0] - halfWidth && 
							sourcePosition[0] < targetPosition[0] + halfWidth &&
							sourcePosition[1] > targetPosition[1] - halfHeight &&
							sourcePosition[1] < targetPosition[1] + halfHeight &&
							sourcePosition[2] > targetPosition[2] - halfDepth &&
							sourcePosition[2] < targetPosition[2] + halfDepth){
					return checkEntity;
				}
			}
		}
		return null;
	}
	
	public void loadInventoryRules(){
		inventoryBroker.loadRules();
	}
	
	public boolean addEntity(Entity curEntity){
		// The steps here have an order: resolve the cell, run core initialization, bind the skin,
		// register, initialize, announce the entity, then load its inventory. When it returns
		// false, the entity has not been registered, or has been registered and then taken out
		// again.
		Property cellNameProperty = curEntity.getProperty("cell");
		
		if(cellNameProperty == null){
			DebugLog.fatalWithException("LocaleMind:  entity: " + curEntity.getEntityName() + "  has NO cell property defined.  Exiting...", new Throwable());
		}
		
		String cellName = cellNameProperty.getString(this);
		int cellID = -1;
	
		// The name is matched against every cell; an unknown name only logs the available cells,
		// and loading continues.
		for(int i=0; i < cellList.length; i++){
			if(cellName.equals(cellList[i].name)) cellID = i;
		}
		
		if(cellID == -1){
			DebugLog.warnWithException("LocaleMind:  invalid cellName for entity: " + curEntity.getEntityName() + "  cellName: " + cellName, new Throwable());
			
			for(int i=0; i < cellList.length; i++){
				DebugLog.debugPrint("   LocaleMind[addEntity]: available cell: " + cellList[i].name);
			}
		}
		try{
			// Broadcasting stays off during set-up, so the property changes made while
			// initializing the entity are not sent to clients.
			curEntity.setBroadcast(false);
			
			curEntity.initPropertyInfo();		    
			curEntity.createProperties();
	    
			curEntity.coreInitialize(this);
			
		} catch(EcommerceException ee){
			DebugLog.warn("Got a EcommException.  Entity \"" + 
							curEntity.getEntityName() + 
							"\" will NOT be loaded");
		
			return false;
		} catch(Exception e){
			DebugLog.warnWithException("Entity \"" + curEntity.getEntityName() + 
					"\" threw an exception " +
					" during coreInitialize().  It will NOT be loaded", e);
				   
			return false;
		}
		
		// Stores the original cell name back on the entity after coreInitialize has run.
		curEntity.getProperty("cell").setValue(this, cellName);
		
		if(!Entity.isStandAlone){
			// Skin loading is skipped in stand-alone mode. Outside it, a failure with both the
			// entity's own skin and "noskin" stops the add before the entity is registered.
			if(!initializeSkin(curEntity)){
				Property skinProperty = curEntity.getProperty("skin");
				DebugLog.warn("Cannot load skin of entity " + curEntity.getEntityName() + " skinID=" + skinProperty.getString(this));
				return false;
			}
		}
		
		// The entity is registered before initialize() runs, so that code can already look it up
		// by ID or by name.
		entityTable.addEntity(curEntity.getEntityID(), curEntity);
		entityIDsByName.put(curEntity.getEntityName(), 
						new Integer(curEntity.getEntityID()));
		
		try{
			// if this is a basket, we need to get the userID and password so we can
			// access the user's account
			if(curEntity.isType(8192)){
				String userPass[] = new String[2];
				entityIO.getBasketInfo(curEntity.getEntityID(), userPass);
				((BasketMind)curEntity).setEcommManager(museServer.getEcommManager());
				((BasketMind)curEntity).setUserPass(userPass[0], userPass[1]);
			}
		
			if(!Entity.isStandAlone && !curEntity.isInitialized()){
				DebugLog.debugPrint("LocaleMind[addEntity]: Calling initialize on " 
						+ curEntity.getEntityName());
				curEntity.initialize();
			}			
		} catch(Exception e){
			DebugLog.warnWithException("Entity \"" + curEntity.getEntityName() + 
								"\" threw an exception " +
								" during initialize().  It will NOT be loaded", e);
			
			// An entity whose initialize() throws is taken out of both lookup tables again.
			entityTable.removeEntity(curEntity.getEntityID());
			entityIDsByName.remove(curEntity.getEntityName());
				    
			return false;
		}
		
		/* If this is a player - automatically make them invisible until
		 * they are ready. */
		if(curEntity.isType(1)){
			DebugLog.printLine("LocaleMind: new player entering locale - make invisible");
			curEntity.getProperty("hidden").setValue(this, true);
		}

		curEntity.setBroadcast(true);		
		
		// tell the clients that the entity was added
		EntityChangeEvent changeEvent = (EntityChangeEvent) EntityEventFactory.getEvent(Event.ENTITY_CHANGE);
		// Change code 1 tells the clients that an entity was added; removeEntity sends 2 and
		// deleteEntity sends 6.
		changeEvent.setChange((byte) 1, curEntity.getEntityID());
		 
		dispatchBodyEvent(changeEvent);

		int itemIDs[] = entityIO.getInventoryIds(curEntity.getEntityID());
		
		// The broker checks the stored inventory IDs against the inventory rules and returns the
		// ones to load, or null when there are none.
		int countedItems[] = inventoryBroker.checkInitialInventory(itemIDs, curEntity);
		
		if(countedItems != null){
			Entity tmpChild;
			for(int i=0; i < countedItems.length; i++){
				tmpChild = entityIO.loadEntity(countedItems[i]);
				
				// Each child starts in its owner's cell and is loaded by the same addEntity steps,
				// recursively. It goes into the owner's inventory with mode 3 only when its own
				// add succeeded.
				tmpChild.getProperty("cell").setValue(this, curEntity.getPropertyString("cell"));
				if(!addEntity(tmpChild)){
					DebugLog.debugPrint("LocaleMind: skipping " + 
							"There are ");
				} else {
					// add the item to the entities inventory
					curEntity.addInventoryItem(tmpChild, (byte) 3, this);
				}
			}
		} else{
			System.out.println("LocaleMind: Entity " + curEntity.getEntityName() + " has NO inventory items");
		}
		
		// generate an INVENTORY_LOADED event
		InventoryEvent inventoryEvent = (InventoryEvent) EntityEventFactory.getEvent(Event.INVENTORY);
		// ALL_LOADED is sent after every child has been tried, so the entity can react to its
		// complete inventory.
		inventoryEvent.setAction(InventoryEvent.ALL_LOADED, 0);
		curEntity.processEntityEvent(inventoryEvent);

		if(curEntity.isType(1)){
			playerCount++;
		}
		
		if(curEntity.isType(64)){
			alwaysVisibleEntities.addElement(curEntity);
		}
		
		// if this is not a part of the body of a mind, init physics properties
		if(curEntity.getPropertyInt("parentEID") == getEntityID() && 
			curEntity.isType(1)){
			physicsEngine.initializeEntity(curEntity);
		}
		
		return true;
	}
	
	/**
	 * This should only be called by the WorldServer to signify that the player on
	 * the client is ready to be added to the world.
	 */
	public final void playerReady(ClientConnection playerClientConnection, PlayerBody player, Vector physicsParams){

		// A non-null vector is passed to the physics engine's getPhysicsParamsList.
		if (physicsParams != null) {
			physicsEngine.getPhysicsParamsList(physicsParams);
		}

		if (unhidePlayerOnReady) {
			//Take player out of hidden mode.
			DebugLog.debugPrint("LocaleMind[playerReady] hidden property set to false for " + 
					player.getEntityName() + " eid: " + player.getEntityID());
			// The property change that clears "hidden" goes only to this player's own connection,
			// not to every client.
			CDUPropertyChange cduPropertyChange = (CDUPropertyChange)PacketFactory.getPacket(CDUConstants.PROPERTY_CHANGE);
			cduPropertyChange.set(player.getEntityID(), player.getCellID(), (byte) 2,
					getEntityID(), (byte) 3, "hidden", null, 0,  false, 0.0F);				
			
			clientCDUDispatcher.enqueue(playerClientConnection, cduPropertyChange);
		} else {
			DebugLog.debugPrint("LocaleMind - playerReady - NOT unhiding Player");
		}

		DebugLog.debugPrint("LocaleMind[playerReady]: PLAYER_LOGGED_IN event sent for player \"" +
							player.getEntityName() + "\"");

		// paramA carries the player's EID and paramH its name, so listeners can tell which player
		// logged in.
		WorldEvent we = getEmptyWorldEvent(WorldEvent.PLAYER_LOGGED_IN, 0);
		we.producerEID = getEntityID();
		we.paramA = player.getEntityID();
		we.paramH = player.getEntityName();
		
		disperseWorldEvent(we);	
	}
	
	/**
	 * @see Locale
	 */
	public void unhidePlayerWhenReady(boolean value){
		unhidePlayerOnReady = value;
	}
	
	
	/**
	 * Doesn't do anything on server-side
	 */	
	public int loadSkinDisplayList(String skinID, boolean useLOD, Entity entity) { return -2; }
		
	/**
	 * This remove the entity from the world by first removing it from the clientList,
	 * and then calling the other removeEntity function.
	 */
	public void removeEntity(ClientConnection clientConnection, Entity curEntity){
		// The client table is keyed by client EID, so the connection is removed by that key, and
		// the entity is then removed by name with its inventory dropped.
		clientList.removeEntity(clientConnection.getClientEID());
		removeEntity(curEntity.getEntityName());
	}
	
	/**
	 * @see LocaleMind#removeEntity(boolean, String)
	 */
	public boolean removeEntity(String entityName){
		// Same as removeEntity(false, entityName), so the inventory is not kept.
		return removeEntity(false, entityName);
	}
	
	/**
	 * This removes an entity from the world.
	 * 
	 * @param retainInventory any inventory items are removed and kept.  Should only be set to true
	 * when an entity is exiting the locale.  Otherwise, set it to false (like the regular removeEntity)
	 * @param entityName the name of the entity to remove
	 * @return <code>true</code> if entity removed, <code>false</code> if not found
	 */
	public boolean removeEntity(boolean retainInventory, String entityName){
		// Everything here runs under entityLock. Unknown names and the locale itself are refused
		// with false.
		synchronized(entityLock){
			Entity curEntity = getEntityByName(entityName);
			if(curEntity == null){
				Log.logWarning("LocaleMind - removeEntity: Unknown entity to remove: " + entityName);
				return false;
			}
				
			if(curEntity.getEntityID() == entityID){
				Log.logWarning("LocaleMind - removeEntity: Someone tried to remove the Locale Entity!");
				return false;
			}
				
			/* Drop all inventory items before removing this entity - unless retainInventory is true */
			if(!retainInventory && curEntity.getParentEID() != entityID){
				dropInventoryItem(this, curEntity.getEntityID(), 1);
			}
					
			// Find any INVENTORY_RULES with a NEVER_EXIT property.
			// If found, reset the entity to it's original position and cell.
			InventoryRule curRule = (InventoryRule) inventoryBroker.classRules.get(curEntity.getCoreName());
			InventoryRule entityRule = (InventoryRule) inventoryBroker.entityRules.get(entityName);
			if(curRule != null && curRule.neverExitSet && curRule.neverExit){
				Log.logInfo("LocaleMind: there is a NEVER_EXIT CLASS Inventory Rule for this entity: " + entityName);
				if(curRule.position != null){
					curEntity.setProperty(this, (byte) 1, "cell", curRule.cell, 0, false, 0.0F);
					curEntity.setProperty(this, (byte) 4, "position", 3, curRule.position, null);
					curEntity.setProperty(this, (byte) 5, "rotation", 3, null, curRule.rotation);
				}
				return true;
			} else if(entityRule != null){
				DebugLog.debugPrint("LocaleMind: there is an Inventory Rule for this entity: " + entityName);
				// If this rule has the 'neverExit' attribute, set the entity's position
				// and cell to the appropriate ones
				if(entityRule.neverExitSet && entityRule.neverExit){
					Log.logInfo("LocaleMind: there is a NEVER_EXIT Inventory Rule for this entity: " + entityName);
					if(entityRule.position != null){
						curEntity.setProperty(this, (byte) 1, "cell", entityRule.cell, 0, false, 0.0F);
						curEntity.setProperty(this, (byte) 4, "position", 3, entityRule.position, null);
						curEntity.setProperty(this, (byte) 5, "rotation", 3, null, entityRule.rotation);
					}
					return true;
				}
			}
			
			curEntity.setBroadcast(false);
			
			/* first we must remove all of the child entities */
			for(int i = 0; i < curEntity.getInventoryCount(); i++){
				removeEntity(curEntity.getInventoryItem(i).getEntityName());
			}	
			
			EntityChangeEvent ece = (EntityChangeEvent) EntityEventFactory.getEvent(Event.ENTITY_CHANGE);
			
			ece.setChange((byte) 2, curEntity.getEntityID());
			
			dispatchBodyEvent(ece);
			
			chatListeners.removeElement(curEntity);
			
			entityIDsByName.remove(curEntity.getEntityName());
			
			entityTable.removeEntity(curEntity.getEntityID());
			
			// take this entity off of the physics list
			physicsEngine.entityRemoved(curEntity); 
			
			if(museServer.getServerCombatManager() != null){
				museServer.getServerCombatManager().removeEntity(curEntity);
			}
			if(curEntity.getCellID() >= 0)
				cellList[curEntity.getCellID()].removeEntity(curEntity);
			if(curEntity.isType(1)){
				// The racing lists are changed only while holding opponentList's monitor, the same
				// lock update uses.
				synchronized(opponentList) {
					if(opponentList.contains(curEntity)) opponentList.remove(curEntity);
					if(racingOrderList.contains(curEntity)) racingOrderList.remove(curEntity);
				}
				playerCount--;
				
				// paramC carries the player's EID, while PLAYER_LOGGED_IN uses paramA.
				WorldEvent we = getEmptyWorldEvent(WorldEvent.PLAYER_LOGGED_OFF, 0);
				we.producerEID = getEntityID();
				we.paramC = curEntity.getEntityID();
				we.paramH = curEntity.getEntityName();
				disperseWorldEvent(we);
			}
			// remove this entity from the alwaysVisible list
			if(curEntity.isType(64)){
				alwaysVisibleEntities.remove(curEntity);
			}
			// The store only writes the entity's inventory and fields when the entity is leaving
			// the locale with its inventory kept.
			if(retainInventory){
				// save the inventory & fields of the entity to disk
				entityIO.saveEntity(curEntity);
			}
			curEntity.destroyed();
			return true;
		}
	}
	
	/**
	 * Removes an entity and it's inventory from the world.
	 * If there is an inventory, it is given to the entity's parentEID.
	 *
	 * @return <code>true</code> if destroyed, <code>false</code> if not found
	 */
	public boolean deleteEntity(String entityName){
		// Takes the same entityLock as removeEntity. The entity is announced with change code 6,
		// and it is always saved to the store before being destroyed; unlike removeEntity, it does
		// not check inventory rules and sends no logoff event.
		synchronized(entityLock){
			Entity curEntity = getEntityByName(entityName);
			if(curEntity == null){
				DebugLog.warn("Unknown entity to delete: " + entityName);
				return false;
			}
				
			if(curEntity.getEntityID() == getEntityID()){
				DebugLog.warn("Someone tried to delete the LocaleEntity!! ");
				return false;
			}

			// give the inventory to the parentEID
			int parentID = curEntity.getPropertyInt("parentEID");
			// Each inventory item is handed to this entity's parent with autoRemove 0 before the
			// entity itself goes.
			for(int i = 0; i < curEntity.getInventoryCount(); i++){
				giveInventoryItem(curEntity, parentID, curEntity.getInventoryItem(i).getEntityID(), 0);
			}

			// if this is an inventory item, remove the item from the parent
			if(parentID != getEntityID()){
				getEntity(parentID).removeInventoryItem(curEntity.getEntityID());
			}
			
			EntityChangeEvent ece = (EntityChangeEvent) EntityEventFactory.getEvent(Event.ENTITY_CHANGE);
					
			ece.setChange((byte) 6, curEntity.getEntityID());
					
			dispatchBodyEvent(ece);
					
			chatListeners.removeElement(curEntity);
					
			entityIDsByName.remove(curEntity.getEntityName());
					
			entityTable.removeEntity(curEntity.getEntityID());
					
			// take this entity off of the physics list
			physicsEngine.entityRemoved(curEntity); 
					        
			if(curEntity.getCellID() >= 0)
				cellList[curEntity.getCellID()].removeEntity(curEntity);

			if(curEntity.isType(1)){
				playerCount--;
			}
			// remove this entity from the alwaysVisible list
			if(curEntity.isType(64)){
				alwaysVisibleEntities.remove(curEntity);
			}
			
			entityIO.saveEntity(curEntity);

			curEntity.destroyed();
			return true;
		}
	}
	
	/**
	 * This function handles an Event which MUST be handled by
	 * the physics engine for it's calculations.
	 */
	public final void processPhysicsEvent(PhysicsEvent physicsEvent){
		physicsEngine.processPhysicsEvent(physicsEvent);
	}
	
	/**
	 * All the movement methods below pass straight to the physics engine. The versions without an
	 * updateTime argument use the current game time.
	 */
	public final boolean moveForward(Entity curEntity, boolean inWaterEnvironment){
		return physicsEngine.moveForward(curEntity, inWaterEnvironment, TimeKeeper.getGameTime());
	}
	
	public final boolean moveForward(
						Entity curEntity, 
						boolean inWaterEnvironment, 
						long updateTime) 
	{
		return physicsEngine.moveForward(curEntity, inWaterEnvironment, updateTime);
	}
     
	public final boolean moveBackward(Entity curEntity, boolean inWaterEnvironment){
		return moveBackward(curEntity, inWaterEnvironment, TimeKeeper.getGameTime());
	}
	
	public final boolean moveBackward(Entity curEntity, boolean inWaterEnvironment, long updateTime){
		return physicsEngine.moveBackward(curEntity, inWaterEnvironment, updateTime);
	}
	
	public final boolean moveStraffe(Entity curEntity, boolean inWaterEnvironment, int directionConstant){
		return moveStraffe(curEntity, inWaterEnvironment, directionConstant, TimeKeeper.getGameTime());
	}
	
	public final boolean moveStraffe(
						Entity curEntity, 
						boolean inWaterEnvironment, 
						int directionConstant,
						long updateTime) 
	{
		return physicsEngine.moveStraffe(curEntity, inWaterEnvironment, directionConstant, updateTime);
	}
	
	public final void moveStop(Entity curEntity, boolean inWaterEnvironment){
		moveStop(curEntity, inWaterEnvironment, TimeKeeper.getGameTime());
	}
	
	public final void moveStop(
			Entity curEntity,
			boolean playerIsInWater,
			long updateTime)
	{
		// A stop mask of 0 lets the physics engine send its STOP world event, while the teleport
		// code can pass 1 to prevent that event.
		physicsEngine.moveStop(curEntity, playerIsInWater, updateTime, 0L);
	}
	
	public final void stopRotation(Entity curEntity, long updateTime){
		physicsEngine.stopRotation(curEntity, updateTime);
	}
	
	/**
	 * moveTo has an empty body on the server, so calls to it have no effect here.
	 */
	public void moveTo(Entity curEntity, float[] targetPosition, 
							int navMode, int moveMode, int moveDirection, 
							MotionListener motionListener, int moveControlFlags){
	}
	
	public void applyForce(Entity curEntity, float[] force, 
						   byte forceDirection, boolean inWaterEnvironment, long updateTime)
	{
		physicsEngine.applyForce(curEntity, force, forceDirection, 
								inWaterEnvironment, updateTime);
	}
	
	public void applyForce(Entity curEntity, float[] force, 
			byte forceDirection, long updateTime)
	{
		// This overload always tells the physics engine the entity is in a water environment.
		physicsEngine.applyForce(curEntity, force, forceDirection, 
								true, updateTime);
	}
	
	public void applyForce(Entity curEntity, float[] forceArray, byte forceDirection){
		applyForce(curEntity, forceArray, forceDirection, TimeKeeper.getGameTime());
	}
					
	public void applyRotation(Entity curEntity, float[] rotation){
		applyRotation(curEntity, rotation, TimeKeeper.getGameTime());
	}
	
	public void applyRotation(Entity curEntity, float[] rotation, long updateTime){
		physicsEngine.applyRotation(curEntity, rotation, updateTime);
	}
	
	public void applySlerpRotation(Entity curEntity, float[] destRotation, int rotMode){
		physicsEngine.applySlerpRotation(curEntity, destRotation, rotMode, 
								  TimeKeeper.getGameTime());
	}
					 
	public void applyFixedRotation(Entity curEntity, float desiredValues[]){
		applyFixedRotation(curEntity, desiredValues, TimeKeeper.getGameTime());
	}
							        	
	public void applyFixedRotation(Entity curEntity, float desiredValues[],
													long updateTime){
		physicsEngine.applyFixedRotation(curEntity, desiredValues, updateTime);
	}					       
							       
	public void applyTurn(Entity curEntity, float turnAngle, int directionConstant){
		physicsEngine.applyTurn(curEntity, turnAngle, directionConstant,
					 TimeKeeper.getGameTime());
	}

	public void entityPhysicsEngineReset(Entity curEntity){
		// A null entity is ignored; the engine is reset with the entity's body.
		if(curEntity != null){
			physicsEngine.entityReset(curEntity.getBody());
		}
	}							
	
	/**
	 * This function retrieves an entity from the local entity table
	 * using the entity ID number.
	 */
	public Entity getEntity(int entityID){
		return entityTable.getEntity(entityID);
	}
	
	public String getEntityName(int entityID){
		// Returns the text "Unknown" for an ID that is not in the table.
		Entity tmpE = entityTable.getEntity(entityID);
		if(tmpE != null) return tmpE.getEntityName();
		else{
			return "Unknown";
		}
	}
	
	public Entity getEntityByName(String entityName){
	
		// Looks up the EID in the name map first, then the entity in the ID table, so a name that
		// is in neither comes back as null.
		Integer entityID = (Integer) entityIDsByName.get(entityName);
		
		if(entityID != null){
			return entityTable.getEntity(entityID.intValue());
		}else{
			return null;
		}
	}
	
	/**
	   Returns the EID of an entity with the given name, or 0 if there is none
	 */
	public int getEntityIDByName(String entityName){
	
		// Callers must treat 0 as "not found", so 0 cannot be used as a real EID through this
		// method.
		Integer entityIDInt = (Integer) entityIDsByName.get(entityName);
		int entityID;
		if(entityIDInt != null){
			entityID = entityIDInt.intValue();
		} else {
			entityID = 0;
		}
		return entityID;
	}
	
	/**
		Returns true if the name passed in, represents a wizard
	*/
	public final boolean isWizard(String name){
		// True only when the named entity exists and its wiz property is true.
		Integer entityID = (Integer) entityIDsByName.get(name);
		
		if(entityID != null){
			Entity curEntity = entityTable.getEntity(entityID);
			
			if(curEntity != null){
				return curEntity.getPropertyBool("wiz");
			}
		}
		
		return false;
	}
		
	public boolean isPlayer(String playername){
		// True only when the named entity exists and is of type 1.
		Integer entityID = (Integer) entityIDsByName.get(playername);
		if(entityID != null){
			Entity curEntity = entityTable.getEntity(entityID);
			if(curEntity != null){
				if(curEntity.isType(1)){ return true; }
			}
		}

		return false;
	}

	public void getEntitys(Vector boundVector){
		// Appends under the table's lock and does not clear the caller's Vector first.
		synchronized(entityTable){
			EntityEnumerator ee = entityTable.getEnumerator();
			while(ee.hasMoreElements()){
				boundVector.addElement(ee.nextEntity());
			}
		}
	}
	
	/**
	 * This function will return a vector of all of the entitys which exist in
	 * this cell, as well as the cells which are directly visible from this
	 * cell.
	 */
	public Vector getVisibleCellEntitys(int cellID, boolean retrieveInvisible){
	
		// Collects entities from the cell and from every cell in its visibility list, skipping -1
		// slots. Each entity is added as its mind. The returned Vector is the shared
		// visibleEntities buffer.
		visibleEntities.clear();
	
		cellVisibilityList = getCellVisibilityList(cellID);
		
		int curCellID;
		Vector curCellEntitys;
		Entity curEntity;
		
		for(int i =0; i < cellVisibilityList.length; i++){
			curCellID = cellVisibilityList[i];
			if(curCellID != -1){
				curCellEntitys = cellList[curCellID]._getEntityList();
				
				for(int j=0; j < curCellEntitys.size(); j++){
					curEntity = (Entity) curCellEntitys.elementAt(j);
						
					if(retrieveInvisible || curEntity.isVisible() == true){
						visibleEntities.addElement(curEntity.getMind());
					}	
				}
			}
		}
		
		return visibleEntities;
	}
	
	/**
	 * Returns a vector of always visible entities
	 */
	public Vector getAlwaysVisibleEntitys(){
		// Returns the field itself, not a copy.
		return alwaysVisibleEntities;
	}
	
	public void inventoryRequest(CDUInventory inventoryPacket){
		inventoryBroker.inventoryRequest(inventoryPacket);
	}
	
	public void getInventoryItem(Entity requester,  int itemID, int useType){
		// Item IDs become entities through getEntity, so an unknown ID reaches the broker as null.
		inventoryBroker.getInventoryItem(requester, getEntity(itemID), useType);
	}

	public void dropInventoryItem(Entity requester, int itemID, int useType){
		inventoryBroker.dropInventoryItem(requester, getEntity(itemID), useType);
	}

	public boolean throwInventoryItem(Entity requester, int itemID, float[] directionArray){
		return inventoryBroker.throwInventoryItem(requester, getEntity(itemID),
				directionArray);
	}

	public void giveInventoryItem(Entity giver, int receiverID, int itemID, int autoRemoveValue){    
		inventoryBroker.giveInventoryItem(giver, receiverID, getEntity(itemID),autoRemoveValue);
	}

	public void getNewEntityInventory(Entity entity){
		/* send the entity into the broker to check the Inventory
		   rules and see if it needs to be modified in some way */
		inventoryBroker.getNewEntityInventory(entity);
	}

	public boolean isGettable(Entity requester, int itemID){
		return inventoryBroker.isGettable(requester, getEntity(itemID));
	}

	/**
	 * Despite the name, the script runs at once on the calling thread. A script that has execute
	 * permission 2 is skipped, because runEntityScript sets that permission on failure.
	 */
	public void _scheduleScript(Entity triggerEntity, Entity targetEntity, 
			EntityScript curEntityScript)
	{
		if(curEntityScript != null){
			// scripts that failed before are not run again
			if(!curEntityScript.hasExecutePerm(2)){       
				runEntityScript(triggerEntity, targetEntity, curEntityScript);
			}
		}
	}
	
	private void runEntityScript(Entity triggerEntity, Entity targetEntity, EntityScript curEntityScript){
		// A false result or an exception both add execute permission 2, so a failing script object
		// runs once and is skipped by _scheduleScript from then on.
		try{
			if(!curEntityScript.execute(this, triggerEntity, targetEntity)){
				DebugLog.warn("LocaleMind: error executing script: " + curEntityScript.getFullInfo());
				
				curEntityScript.addExecutePerm(2);
			}
		}catch(Exception e){			
			DebugLog.warnWithException("LocaleMind:  exception excuting script \"" + curEntityScript.getName() + "\" on entity = " + targetEntity.getEntityName(), e);
			
			curEntityScript.addExecutePerm(2);
		}
	}
	   
	/**
	 * This function is called to add a chat listener to the entity chat
	 * listener list.  This list is used by the system to allow messages
	 * from the client to also be sent to other Entitys in the world 
	 * (like wizards).
	 */
	public void addChatListener(Entity chatListener){
		if(chatListener != null && !chatListeners.contains(chatListener))
			chatListeners.addElement(chatListener);
	}
	
	public void removeChatListener(Entity chatListener){
		if(chatListener != null && chatListeners.contains(chatListener))
			chatListeners.removeElement(chatListener);
	}
	
	public long getWorldTime(){
		return TimeKeeper.getGameTime();
	}
	
	public void addClient(ClientConnection client){
		// The connection is stored under its client EID, the key every lookup by clientEID uses.
		if(client != null)
			clientList.addEntity(client.getClientEID(), client);
	}
	
	public void deleteClient(ClientConnection client){
		if(client != null){
			// Logs a stack trace so each removal shows who asked for it.
			DebugLog.warnWithException("LocaleMind[deleteClient]: removing client", new Throwable());
			clientList.removeEntity(client.getClientEID());
		}
	}
	
	public boolean hasClient(int playerBodyEID){
		// Looks the key up in clientList, whose keys are the client EIDs given in addClient.
		return clientList.containsId(playerBodyEID);
	}

	/**
	 * Broadcasts an entity's body event to all clients and passes label events
	 * on to the chat listeners.
	 */
	public synchronized void dispatchEntityBodyEvent(Entity sourceEntity, Event event){
		// When clients are connected, the event is wrapped in a BRAIN_ENTITY packet whose subtype
		// is the event type, and broadcast. With no clients, no packet carries the event, so it
		// goes back to EntityEventFactory once the chat listeners have seen it.
		boolean releaseEvent = false;
		if(clientList.size() != 0){
			CDUBrainEntity cduBrainEntity = (CDUBrainEntity) PacketFactory.getPacket(CDUConstants.BRAIN_ENTITY);
			cduBrainEntity.set(sourceEntity.getEntityID(), sourceEntity.getEntityID(), sourceEntity.getCellID(), 
							(byte)event.type, event);
			
			clientCDUDispatcher.broadcast(clientList, cduBrainEntity);
		} else {
			releaseEvent = true;
		}
		
		// if this was a text message, dispatch it to all chat listeners
		// so they can see what's going on in the world
		if(event.type == 3){
			Enumeration e = chatListeners.elements();
			Entity curChatListener = null;
			while(e.hasMoreElements()){
				curChatListener = (Entity) e.nextElement();
				curChatListener.processEntityEvent(event);
			}		
		}
		if(releaseEvent){
			EntityEventFactory.release(event);
		}
	}
	
	/**
	 * @see Locale
	 */
	public void dispatchEntityEvent(Entity sourceEntity, int EID, Event event){
		// The INTER_ENTITY packet names the target EID but is broadcast to every client, not only
		// to that entity's client.
		CDUInterEntity cduEntity = (CDUInterEntity) PacketFactory.getPacket(CDUConstants.INTER_ENTITY);
		
		cduEntity.set(sourceEntity, EID, sourceEntity.getCellID(), event);

		clientCDUDispatcher.broadcast(clientList, cduEntity);
	}
	
	/**
	 * This function will serialize an event to a cdu and send it to
	 * the given client.
	 */
	public void dispatchClientEvent(int EID, 
								int entityID, 
								Event updateEvent){
		// Subtype 101 with cell -1; clientEID is set to the server's own entity ID. The connection
		// is looked up by EID in clientList.
		CDUBrainEntity cduBrainEntity = (CDUBrainEntity) PacketFactory.getPacket(CDUConstants.BRAIN_ENTITY);

		cduBrainEntity.set(entityID, entityID, -1, 
				(byte) 101, updateEvent);
		cduBrainEntity.clientEID = museServer.getEntityID();
		
		clientCDUDispatcher.enqueue((ClientConnection) clientList.getEntity(EID), 
							cduBrainEntity);
	}
	
	public void dispatchClientCDU(int entityEID, CDUPacket cduPacket){
		// Finds the client through the entity's body, which must be a PlayerBody, and its client
		// EID.
		PlayerBody player = (PlayerBody) getEntity(entityEID).getBody();
		
		clientCDUDispatcher.enqueue((ClientConnection) 
									clientList.getEntity(player.getClientEID()),
					cduPacket);
	}

	public void dispatchClientCDU(ClientConnection connection, CDUPacket cduPacket){
		clientCDUDispatcher.enqueue(connection, cduPacket);
	}
	
	/**
	 * This function handles the retrieval of PUBLIC properties.
	 */
	public Property _getProperty(int entityEID, String propertyName) {
		// The entity must exist, because getEntity's result is used without a null check.
		return getEntity(entityEID).getProperty(propertyName);
	}
	
	/**
	 * This function handles setting PUBLIC properties.
	 * 
	 * @param curEntity The entity which has the property.
	 * @param entityRequestingChange The entity requesting that this property change take place;
	 * if null, the locale itself is the requester.
	 * @param propName The property to change.
	 * @param newVal The new value for the property.
	 */
	public void _setProperty(Entity curEntity, Entity entityRequestingChange, 
	                                String propName, String newVal){
		if(curEntity != null){
			// A named requester is passed to setProperty as the one asking; otherwise the locale
			// asks. A null entity is ignored.
			if(entityRequestingChange != null){
				curEntity.setProperty(entityRequestingChange, (byte) 1, propName, 
											newVal, 0, false, 0.0F);       
				return;
			}
			curEntity.setProperty(this, (byte) 1, propName, newVal, 0, false, 0.0F);     
		}
	}  
	
	public final void dispatchCDUPacket(CDUPacket cduPacket){
		// Sends the same packet to every connected client.
		clientCDUDispatcher.broadcast(clientList, cduPacket);
	}
										  
	public LocaleData getLocaleData(){
		return localeData;
	}
	
	public Cell[] getCellList(){
		return cellList;
	}
	
	public ClientConnection getClient(int clientID){
		return (ClientConnection) clientList.getEntity(clientID);
	}
	
	public EntityTable getClientList(){
		return clientList;
	}
	
	public WorldEventManager getWorldEventManager() { return worldEventManager; }
	public void setWorldEventManager(WorldEventManager worldEventManager) { this.worldEventManager = worldEventManager; }
	
	public void setClientList(EntityTable newList){
		clientList = newList;
	}
	
	public Vector getClientList(Vector clientArray){
		// Fills the caller's Vector with the connections through collectInto and returns what that
		// call returns.
		return clientList.collectInto(clientArray);
	}
 
	/**
	 * The server plays no sound; every initSound returns -2, and the other sound methods do
	 * nothing.
	 */
	public int initSound(String filePath) { return -2; }
    
	public int initSound(String filePath, byte type, boolean bSound3D) { return -2; }
	
	public int initSound(String filePath, byte type, AudioEventListener audioEventListener) { return -2; }
	
	public void playSound(int soundId) {}
	
	public void stopSound(int soundId) {}
	
	public void pauseSound(int soundId, boolean pause) {}
	
	public void closeSound(int soundId) {}
	
	public void muteSound(int soundId, boolean mute) {}

	public void playSoundLoop(int soundId, boolean loop) {}

	public void setSoundVolume(int soundId, float volume) {}

	public final void setSoundBalance(int soundId, float balance) {}
    
	/**
	 * The material's gain and the gain for the distance are added to the volume, and the result is
	 * not allowed below 0. Example: volume 10, distance attenuation -6 and material -5 give -1,
	 * which becomes 0.
	 */
	public float adjustSoundLoudness(float volume, String surfaceMaterial, int distance) {
		int materialGain = audioManager.getMaterialAttenuation(surfaceMaterial);
		float gain = volume + audioManager.getAttenuation(distance) + materialGain;
		return gain >= 0 ? gain : 0;
	}

	/**
	 * The server plays no video; initVideo returns -7, getVideoPlayer returns null and the other
	 * video methods do nothing.
	 */
	public int initVideo(String filePath, int[] textureId, MediaInitializer mediaInitializer) { return -7; } 
    
	public int initVideo(String filePath, String uniqueID, MediaInitializer mediaInitializer) { return -7; } 
    
	public void refreshTexture(int textureId) {}
    
	public void playVideo(int videoId) {}
	
	public void stopVideo(int videoId) {} 

	public void pauseVideo(int videoId) {}
    
	public void muteVideo(int videoId, boolean mute) {} 
    
	public void closeVideo(int videoId) {} 

	public void playVideoLoop(int videoId, boolean loop) {} 

	public void setVideoVolume(int videoId, float volume) {} 

	public final void setVideoBalance(int videoId, float balance) {}
    
	public VideoPlayer getVideoPlayer(int videoId) { return null; }
    
	public synchronized int initMusicalInstrument(int instrumentId) { return -7; }
    
	public void playNote(int instrumentId, int instance, int pitch, int duration) {}
    
	public void setInstrument(int instrumentId, int instrument) {}
    
	public void setMusicalInstrumentVolume(int instrumentId, float volume) {}
    
	public void setMusicalInstrumentBalance(int instrumentId, float balance) {} 
    
	public void muteMusicalInstrument(int instrumentId, boolean mute) {} 
    
	public void addProjectile(Projectile projectile) {
		// The projectile manager comes from the locale body, which must be a LocaleBody.
		getProjectileManager().addProjectile(projectile);
	}

	public boolean isEntityInEntity(Entity first, Entity second) {
		
		// True when second's position lies strictly inside first's box, using the same test as
		// entityContainedIn with the roles fixed.
		second.getPosition(sourcePosition);		
		first.getPosition(originPosition);
		first.getProperty("boundingBox").getIntArray(this, boundingBoxSize);
		int halfWidth = boundingBoxSize[0] / 2;
		int halfHeight = boundingBoxSize[1] / 2;
		int halfDepth = boundingBoxSize[2] / 2;
		
		if(sourcePosition[0] > originPosition[0] - halfWidth && 
				sourcePosition[0] < originPosition[0] + halfWidth &&
				sourcePosition[1] > originPosition[1] - halfHeight &&
				sourcePosition[1] < originPosition[1] + halfHeight &&
				sourcePosition[2] > originPosition[2] - halfDepth &&
				sourcePosition[2] < originPosition[2] + halfDepth)
		{
			return true;
		}
		
		return false;
	}

	public int getPlayerCount(){
		return playerCount;
	}
	
	public void displayText(Entity owner, String text) {
	}
	
	public int bindTexture(String filePath) { return -1; }

	public int getBoundTexture(String filePath, int textureID) {
		return -1;
	}
	
	public void getTextureSize(int textureID, int[] size) {
	}
	
	public String getTextureFileName(int textureID) {
		return null;
	}
	
	public int[] getCenterPoint(int[] centerPoint) {
		// Copies the locale centre into the caller's array and returns that array for chaining.
		centerPoint[0] = localeData.centerPoint[0];
		centerPoint[1] = localeData.centerPoint[1];
		centerPoint[2] = localeData.centerPoint[2];
		return centerPoint;
	}
		
	/**
	 * This function is called one time per cycle.
	 */
	public void update(long currentTime){

		// While paused, nothing runs, and even currentTime is not updated.
		if( PauseController.getInstance().isPaused() )
			return;

		this.currentTime = currentTime;
      
		if( museServer.getServerCombatManager() != null )
		{ 
			museServer.getServerCombatManager().updateProjectiles();
		}

		// Physics uses the game time from TimeKeeper, not the currentTime argument.
		physicsEngine.update(TimeKeeper.getGameTime());
	
		// Scripts run only once both the script manager and the server script controller are set.
		if(scriptManager != null && serverScriptController != null) {
			scriptManager.update();
		}
		
		RespawnTask task;
		// Goes through the tasks from the end, so removing a finished task does not skip the one
		// after it.
		for (int i = respawnTasks.size() - 1; i >= 0; --i) {
			task = (RespawnTask) respawnTasks.elementAt(i);
			task.fireRespawn();
			if (task.isDone())
				respawnTasks.removeElementAt(i);
		}
		
		// Copies the racing order into opponentList before the entities move, so the order can be
		// compared after the updates below.
		synchronized(opponentList) {
			// update opponents
			if (racingOrderList.size() > 0) {
				opponentList.clear();
				for (int i = 0; i < racingOrderList.size(); ++i) {
					opponentList.add(racingOrderList.get(i));
				}
			}
		}
		if(entityTable != null){
			synchronized(entityTable){
				EntityEnumerator ee = entityTable.getEnumerator();
				Entity curEntity, mind;
				EntityScript curEntityScript;
				while(ee.hasMoreElements()){
					curEntity = ee.nextEntity(); 
					// Every initialized entity except the locale has its mind updated, and then
					// the mind's "update" script runs. An exception from one entity is logged and
					// the loop goes on with the rest.
					if(curEntity != null && curEntity != this && curEntity.isInitialized()){
						mind = curEntity.getMind();
						
						try{
							mind.update(currentTime);
						
							if(mind.isMind()){
								curEntityScript = mind.getScript("update");
								if(curEntityScript != null)
									_scheduleScript(this, mind, curEntityScript);
							}
						} catch(Exception e){
							if(mind == null){
								DebugLog.warnWithException("We got a NULL entity in your EntityTable! Please IGNORE for now..", e);
							} else{
								DebugLog.warnWithException("Entity " + mind.getEntityName() + " threw an Exception!", e);
							}
						}
					}
				}
			}	
		}

		// The racing list is sorted farthest first and compared slot by slot with the copy. A
		// different size or any change of position sends RACING_ORDER_CHANGED. Example: the copy
		// is [A,B], then B reaches 120 and A 100, so the sorted list is [B,A] and the event is
		// sent.
		boolean resortOpponents = false;
		synchronized(opponentList) {
			if ((racingOrderList.size() != opponentList.size())) resortOpponents = true;
			else {
				Collections.sort(racingOrderList, distanceComparator);
				for (int i = 0; i < racingOrderList.size(); ++i) {
					Entity opponent = (Entity) racingOrderList.get(i);
					Entity racingOpp = (Entity) opponentList.get(i);
					if (racingOpp != opponent) { 
						resortOpponents = true;
						break;
					}
				}
			}
		}
		if (resortOpponents) {
			WorldEvent we2 = getEmptyWorldEvent(WorldEvent.RACING_ORDER_CHANGED, 0);
			we2.producerEID = getEntityID();
			disperseWorldEvent(we2);
		}
	}
	
	
	public void respawnEntity(Entity player) {
		// drop the parents inventory
		if (player.getPropertyInt("parentEID") != getEntityID()) {
			dropInventoryItem(this, player.getEntityID(), 1);
		}
		entityDied(player);
	}
	
	
	public void entityDied(Entity entity) {
		// Only minds respawn; a body passed in is ignored.
		if(entity.isBody()) return;
			
		Property enableRespawn = entity.getProperty("enableRespawn");
		if (enableRespawn != null && enableRespawn.getBoolean(this)) {
			int minimumDelay = entity.getProperty("minRespawnDelay").getInt(this);
			int maximumDelay = entity.getProperty("maxRespawnDelay").getInt(this);
			int hideDelay = entity.getProperty("hideDelay").getInt(this);

			// The hide delay must not be larger than the minimum respawn delay, because the hide
			// happens before the respawn within the same timer schedule.
			if(hideDelay > minimumDelay) {
				Log.logWarning("LocaleMind Error - The hideDelay of " + hideDelay 
												+ " specified for " + entity.getEntityName() 
												+ " is bigger than minRespawnDelay of " 
												+ minimumDelay);
				Log.logWarning("LocaleMind Error - The hideDelay value must always be smaller than the minRespawnDelay value.");
				Log.logWarning("LocaleMind Error - Respawning of " + entity.getEntityName() + " will not occur.");
				return; 
			}

			// A hide delay of 0 hides the entity at once, and the task then only has to respawn
			// it.
			if(hideDelay == 0){
				entity.setProperty(this, (byte) 3, "hidden", null, 0, true, 0.0F);
			}
			
			int delay;
			// The delay is chosen in [min, max) when max is above min. Example: min 10, max 20 and
			// nextFloat 0.25 give 10 + (int)(2.5) = 12.
			if(maximumDelay  > minimumDelay) {
				delay = minimumDelay + (int) (random.nextFloat() * (maximumDelay - minimumDelay));
			} else {
				delay = minimumDelay;
			}
			
			String positionProperty = entity.getProperty("rs_location").getString(this);
			String argument = null;
			// 0 = current position, 1 = world entry, 2 = specific position
			int positionType = 0;
			
			// Values are compared in lower case. Any value not listed keeps type 0, so the entity
			// respawns where it is.
			if (positionProperty.toLowerCase().equals("rs_current")) {
				positionType = 0;
			} else if (positionProperty.toLowerCase().equals("rs_entry_pos")) {
				// This checks only that the rs_entryName property exists; its value goes to
				// getWorldEntry, which falls back to the first start entry for an unknown name.
				if (entity.getProperty("rs_entryName") != null) {
					positionType = 1;
					argument = entity.getProperty("rs_entryName").getString(this);
				} else {
					Log.logWarning("LocaleMind Error - The rs_entryName property is null.  It must exist as a property when using rs_entry_pos.");
					Log.logWarning("LocaleMind Error - Respawning of " + entity.getEntityName() + " will not occur.");
					return; 
				}
			} else if (positionProperty.toLowerCase().equals("rs_respawn_pos")) {
				positionType = 2;
				argument = entity.getProperty("rs_respawn_pos").getString(this);
			}
							
			// The task is scheduled on the world timer and also kept in respawnTasks, so update
			// can drive it and unloadLocale can cancel it.
			RespawnTask task = new RespawnTask(this, entity);
			task.setRespawnParams(hideDelay, delay, positionType, argument);
			task.schedule(timerQueue);
			
			respawnTasks.add(task);	
		}
	}

	public boolean entityResurrectRequest(Entity curEntity, String entryName, boolean resurrect, byte rsParam) {
		// The frozen state is read before an entity without a mind is frozen, so the client packet
		// reports the earlier state.
		Entity player = curEntity.getMind();
		boolean frozen = player.isFrozen();
		if (!player.isMind()) {player.setProperty("frozen", true);}
		
		// Runs under the physics teleportLock, so the physics engine cannot move the entity
		// between the reset and the teleport.
		synchronized(physicsEngine.teleportLock){
			
			physicsEngine.entityReset(player.getBody());
			
			CDUControl cduControl = (CDUControl) PacketFactory.getPacket(CDUConstants.CONTROL);
			
			// CONTROL subtype 13 carries rsParam as its sub parameter and is filled in below with
			// the reset data.
			cduControl.set(getEntityID(), getEntityID(), -1, (byte) 13);
			cduControl.subParam = rsParam;
			
			// reset the private health property
			player.getProperty("health").setValue(this, player.getPropertyInt("maxHealth"));
			
			WorldEntryInfo entry;
	
			// With resurrect, the entity goes to a named entry, or to a random entry of type 1
			// when the name is null, raised by its skin height. Otherwise it stays at its current
			// position, rotation and cell.
			if(resurrect){
				if (entryName == null) {
					entry = getRandomWorldEntry(1);
				} else {
					entry = getWorldEntry(entryName); 
				}
				
				String skinID = player.getSkin().getID();
				
				entry.getPosition(respawnPosition);
				
				respawnPosition[1] += getSkinHeight(skinID);
				
				entry.getRotation(respawnRotation);
				respawnCellName = entry.getCell();
				
			} else {
				player.getPosition(respawnPosition);
				
				respawnCellName = getCellName(player);
				
				player.getRotation(respawnRotation);
			}
			
			player.reset();
			
			// Tell the client where and what cell the player is at.
			cduControl.setReset(respawnPosition, respawnRotation, respawnCellName, frozen);
			
			// Tell the client what maxHealth of the player is.
			cduControl.intVar1 = player.getPropertyInt("maxHealth");
				
			// Tell the client what the eid of the player is.
			cduControl.intVar2 = player.getEntityID();
				
			dispatchCDUPacket(cduControl);
			
			// Type 5 teleports with mask 2, which moves it down onto the floor; other types use
			// mask 0.
			if(player.isType(5)){
				_teleportEntity(player, respawnPosition, 
						respawnRotation, respawnCellName, 
						2L);
			} else {
				_teleportEntity(player, respawnPosition, 
						respawnRotation, respawnCellName, 
						0L); 
			}
		}

		// One pooled ControlEvent is sent to the player as primary 4, then reused as primary 5 for
		// each inventory item.
		ControlEvent event = (ControlEvent)EntityEventFactory.getEvent(Event.CONTROL);
		
		event.setPrimary((short) 4);
		player.processEntityEvent(event);
		
		if(museServer.getServerCombatManager() != null){
			museServer.getServerCombatManager().removeEntity(player);
		}
		
		event.setPrimary((short) 5);
		
		int inventoryCount = player.getInventoryCount();
		Entity[] inventoryList = player.getInventoryList();
		if (inventoryList != null)
			for (int index = 0; index < inventoryCount; ++index)
				inventoryList[index].processEntityEvent(event);
		
		// Always returns true after the RESET world event, whose producer is the player.
		WorldEvent we = getEmptyWorldEvent(WorldEvent.RESET, 0);
		we.producerEID = player.getEntityID();
		disperseWorldEvent(we);
		
		return true;
	}
	
	public WorldEntryInfo getFirstWorldEntry() {
		boolean returnVal = false;
		WorldEntryInfo entryInfo = null;
		// Returns the first entry of type 1 in list order, or null when there is none.
		for (int index = 0; index < localeData.entryList.size(); ++index) {
			entryInfo = (WorldEntryInfo)localeData.entryList.elementAt(index);
			if (entryInfo.getType() == 1) {
				returnVal = true;
				break;
			}
		}
		
		if(returnVal) {
			return entryInfo;
		} else {
			Log.logWarning("LocaleMind - getFirstWorldEntry error: There are no entries with a START_ENTRY type.");
			return null;
		}	
	}

	public WorldEntryInfo getWorldEntry(String entryName) {
		WorldEntryInfo entryInfo = null;
		// Names must match exactly. An unknown name falls back to the first type 1 entry, which
		// can be null.
		for (int index = 0; index < localeData.entryList.size(); ++index) {
			entryInfo = (WorldEntryInfo)localeData.entryList.elementAt(index);
			if (entryInfo.getName().equals(entryName)) {
				return entryInfo;
			}
		}
		
		Log.logWarning("LocaleMind - getWorldEntry error: The entry specified, " + entryName
						+ ", does not exist. Using first entry in the list instead.");
		return getFirstWorldEntry();
	}
	
	public WorldEntryInfo getRandomWorldEntry(int entryType) {
		// Picks one entry uniformly among those of the given type, using the shared Random. When
		// there is no such entry, it falls back to getFirstWorldEntry.
		randomEntryCandidates.clear();
		WorldEntryInfo entryInfo = null;
		for (int index = 0; index < localeData.entryList.size(); ++index) {
			entryInfo = (WorldEntryInfo)localeData.entryList.elementAt(index);
			if (entryInfo.getType() == entryType) {
				randomEntryCandidates.addElement(entryInfo);
			}
		}
		
		// get random entry from list, -1 if there is none
		int index = randomEntryCandidates.size() > 0 ? random.nextInt(randomEntryCandidates.size()) : -1;

		if (index >= 0) {
			return (WorldEntryInfo)randomEntryCandidates.elementAt(index);
		} else {
			Log.logWarning("LocaleMind - getRandomWorldEntry error: There are no entry with the specified type: " + 
							entryType + ". Using first entry in the list instead.");
			return getFirstWorldEntry();
		}
	}
	
	public boolean isPointInLocale(float[] position) {
		
		// The point is measured from the locale centre and compared, bounds included, with half
		// extents that already have 1 added. Example: width 100 gives halfWidth 51, so an x offset
		// of 51 is inside and 52 is outside.
		scratchPoint[0] = position[0] - localeData.centerPoint[0];
		scratchPoint[1] = position[1] - localeData.centerPoint[1];
		scratchPoint[2] = position[2] - localeData.centerPoint[2];	
		
		if (scratchPoint[0] >= -halfWidth && scratchPoint[0] <= halfWidth &&
			scratchPoint[1] >= -halfHeight && scratchPoint[1] <= halfHeight &&
			scratchPoint[2] >= -halfDepth && scratchPoint[2] <= halfDepth) {
			return true;
		}
		else {
			System.out.println("LM: entity = " + scratchPoint[0] + ":" + scratchPoint[1] + ":" + scratchPoint[2]);
			System.out.println("LM: locale = " + localeData.width + ":" + localeData.height + ":" + localeData.depth);
		}
		return false;
	}

	public void entityOutOfLocale(Entity player){		
		
		Entity mind = player.getMind();		

		// The mind's physics is reset, and it gets CONTROL event 19 before it is moved back.
		physicsEngine.entityReset(mind.getBody());
		
		ControlEvent event = (ControlEvent)EntityEventFactory.getEvent(Event.CONTROL);
		event.setPrimary((short) 19);
		mind.processEntityEvent(event);
		
		// Type 5 entities are resurrected at a random start entry with rsParam 1; all other
		// entities go through the normal respawn rules.
		if(mind.isType(5)){
			//reset the entity to the entry and emulate resurrect
			DebugLog.debugPrint("LocaleMind - entityOutOfLocale " + ": " + mind.getEntityName() + " resurrecting...");
			entityResurrectRequest(mind, null, true, (byte) 1);
		}else{
			respawnEntity(mind);
		}
	}
	
	public int doDamage(Entity target, int damage, Entity producer, int damageType) {
		return doDamage(target, damage, producer, damageType, null);
	}
	
	/**
	 * The shorter overloads pass null for the impact position and the projectile.
	 */
	public int doDamage(Entity target, int damage, Entity producer, int damageType, float[] impactPosition) {
		return doDamage(target, damage, producer, damageType, impactPosition, null);
	}
	
	public int doDamage(Entity target, int damage, Entity producer, int damageType, float[] impactPosition, 
						Projectile projectile)
	{
		// Only damageable, living targets are affected. For any other target nothing changes, and
		// its current health is returned.
		if (target.getPropertyBool("damageable") && target.isAlive()){
			Entity mind = target.getMind();	
			
			// Broadcast the hit (melee attack, thrown/shot projectile).
			CDUControl cduControl = (CDUControl) PacketFactory.getPacket(CDUConstants.CONTROL);
			// CONTROL subtype 10 tells every client about the hit: the damage, the target mind's
			// EID, the damage type and the attacker's name.
			cduControl.set(getEntityID(), getEntityID(), -1, (byte) 10);
			cduControl.intVar1 = damage;
			cduControl.intVar2 = mind.getEntityID();
			cduControl.intVar3 = damageType;
			cduControl.entityName = producer.getEntityName();
			dispatchCDUPacket(cduControl);
			
			// Get the players health and subtract damage.
			Property s = mind.getProperty("health");
			// Health is reduced without a lower limit and can become negative. Example: health 30
			// and damage 45 give -15.
			int health = s.getInt(this) - damage;
			s.setValue(this, health);

			// The mind gets a hit event, except for damage type 5 with 0 damage.
			if (!(damageType == 5 && damage == 0)) {
				ControlEvent event = (ControlEvent) EntityEventFactory.getEvent(Event.CONTROL);
				event.setPrimary((short) 6);
				event.label = producer.getEntityName();
				event.secondary = (short) damageType;
				mind.processEntityEvent(event);
			}
			
			// The DAMAGE event names the attacker as producer. paramB is the target, paramC its
			// condition, and paramF the projectile speed when there is a projectile.
			WorldEvent we = getEmptyWorldEvent(WorldEvent.DAMAGE, 0);
			we.subType = damageType;
			// the producer of the event is the attacker -- not the target
			we.producerEID = producer.getEntityID();
			we.paramA = damage;
			we.paramB = mind.getEntityID();
			we.paramC = mind.getCondition();
			if (projectile != null) we.paramF = projectile.currentSpeed;
			we.paramG = producer.getEntityName();
			we.paramH = mind.getEntityName();
			if (impactPosition != null) {
				we.pos[0] = impactPosition[0];
				we.pos[1] = impactPosition[1];
				we.pos[2] = impactPosition[2];
			}
			disperseWorldEvent(we);
	        
			// At 0 or below, the mind dies. It gets control event 13, its inventory gets 14
			// through the same pooled event, and a DIE world event follows.
			if(health <= 0){
				mind.die(producer.getEntityName());
				
				ControlEvent event = (ControlEvent) EntityEventFactory.getEvent(Event.CONTROL);
				event.setPrimary((short) 13);
				event.label = producer.getEntityName();
				mind.processEntityEvent(event);
				// Notify the entity's inventory
				event.setPrimary((short) 14);
		
				int inventoryCount = mind.getInventoryCount();
				Entity[] inventoryList = mind.getInventoryList();
				if (inventoryList != null)
					for (int i = 0; i < inventoryCount; ++i)
						inventoryList[i].processEntityEvent(event);
				
				WorldEvent we2 = getEmptyWorldEvent(WorldEvent.DIE, 0);
				we2.producerEID = producer.getEntityID();
				we2.paramB = mind.getEntityID();
				we2.paramG = producer.getEntityName();
				we2.paramH = mind.getEntityName();
				disperseWorldEvent(we2);
			}
			// Returns the new health, which can be negative after a killing blow.
			return health;	
		}
		
		return target.getHealth();				
	}
	
	public int doHeal(Entity target, int healPoints) {
		Property healthProperty = target.getProperty("health");
		int health=healthProperty.getInt(this);
		health+=healPoints;
		// Health is capped at maxHealth, with no lower limit. Example: health 80, 50 points and
		// max 100 give 100.
		int maxHealth=target.getPropertyInt("maxHealth");
		
		if (health>maxHealth) {
			health=maxHealth;
		}

		target.setProperty(this, (byte) 2, "health", null, health, true, 0.0F);
		
		return health;
	}
	
	public void recalcEntityLighting(Entity entity) {
	}
	
	/**
	 * The ray and volume tests below pass straight to the collision detector. The locale only
	 * picks the detector method for each argument set.
	 */
	public final boolean checkProjectileRay(
		Collision collision, 
		Projectile projectile, 
		float[] fromVector,
		float[] toVector,
		Entity ignoreEntity)
	{
		return collisionDetector.castProjectile(collision, projectile, fromVector, toVector, ignoreEntity);
	}
	
	public final boolean checkEntityRay(
		Collision collision, 
		Entity entity, 
		float[] fromVector,
		float[] toVector,
		Entity ignoreEntity)
	{
		return collisionDetector.castRayFromEntity(collision, entity, fromVector, toVector, ignoreEntity);
	}
	
	public final boolean checkEntityRay(
		Collision collision, 
		Entity entity, 
		float[] fromVector,
		float[] toVector,
		Entity ignoreEntity,
		int type)
	{
		return collisionDetector.castRayFromEntityFlags(collision, entity, fromVector, toVector, ignoreEntity, type);
	}
	
	/**
	 * The cell variants cast only inside the given cell; the type overload passes the flags on,
	 * and the Vector overload tests against the given list of entities.
	 */
	public final boolean checkRay(
		Collision collision, 
		int cellID, 
		float[] fromVector,
		float[] toVector,
		Entity entity)
	{
		return collisionDetector.castRayInCell(collision, cellID, fromVector, toVector,  entity);
	}
	public final boolean checkRay(
		Collision collision, 
		int cellID, 
		float[] fromVector,
		float[] toVector,
		Entity entity,
		int type)
	{
		return collisionDetector.castRayInCellFlags(collision, cellID, fromVector, toVector,  entity, type);
	}
	
	public final boolean checkRay(Collision collision, int cellID, 
				float[] fromVector, float[] toVector, Vector enitityList)
	{
		return collisionDetector.castRayInCellList(collision, cellID, fromVector, toVector, enitityList);
	}
	
	public final boolean checkEntityVolume(
		Collision collision, 
		Entity entity, 
		float velocity,
		float[] fromVector,
		float[] toVector,
		float[] normal,
		Vector enitityList)
	{
		return collisionDetector.canMoveTracking(collision, entity, velocity, fromVector, toVector, normal, enitityList);
	}
	
	public final boolean checkEntityVolume(
		Collision collision, 
		Entity entity, 
		float velocity,
		float[] fromVector,
		float[] toVector,
		float[] normal)
	{
		return collisionDetector.canMove(collision, entity, velocity, fromVector, toVector, normal);
	}

	public boolean checkEntityVolume(Collision collision, Entity curEntity, int[][] boxes1, int[][] boxes2, boolean slide) {
		return collisionDetector.traceBoxes(collision, curEntity, boxes1, boxes2, slide);
	}
	
	public int checkFloorHeightInEntity(Entity entity) {
		// The entity's containerEntity is passed along, so the floor height is measured inside
		// whatever contains the entity.
		return floorShaderManager.checkInEntity2(entity, entity.containerEntity);
	}
	
	/**
	 * Returns the floor shader at the given position in the given cell.
	 */
	public Shader getFloorShader(int cellID, float[] position, int radius) {
		return floorShaderManager.getFloorShader(cellID, position, radius);
	}

	public void _entityChangedCell(Entity curEntity, int newCellID) {
		// The cell locator handles the move between cells; _teleportEntity calls this after it
		// sets the cell property.
		entityCellLocator.entityChangedCell(curEntity, newCellID);
	}
	
	/**
	 * This function retrieves the cellID's of the cells which are
	 * visible from the cell represented by cellID.
	 */
	public int[]  getCellVisibilityList(int cellID){
		// Returns the cell's own visCellList array. An ID out of range logs a stack trace and
		// returns null.
		if (cellID >= 0 && cellID<cellList.length) {
			return cellList[cellID].visCellList;
		}
		else {
			DebugLog.warnWithException("LocaleMind[getCellVisibilityList]: Invalid cellID requested: " + cellID, new Throwable());
			return null;
		}
	}

	/**
	 * Returns whether the cell represented by cellID2 is potentially visible
	 * from the cell represented by cellID1.
	 */
	public boolean isCellPotentiallyVisibleFrom(final int cellID1, final int cellID2) {
		// Only the first ID is range-checked here; the second goes to the cell unchecked.
		if (cellID1 >=0 && cellID1<cellList.length) {
			return cellList[cellID1].isCellVisible(cellID2);
		}
		else {
			DebugLog.warnWithException("LocaleMind[isCellPotentiallyVisibleFrom]: Invalid firstCellID specified: " + cellID1, new Throwable());
			return false;
		}
	}

	public void setClientCDUDispatcher(CduDispatcher clientCDUDispatcher){
		// only set once
		if(this.clientCDUDispatcher == null){
			this.clientCDUDispatcher = clientCDUDispatcher;
		}
	}

	/**
	 * This function sets the local data object as well as initializes the
	 * Cell objects.
	 */
	public void setLocaleData(LocaleData localeData){
		// Must run before coreInitialize, which builds the physics engine, floor follower and
		// collision detector from this data.
		this.localeData = localeData;

		cellList = localeData.cellList;
		cellVisibilityList = new int[cellList.length];
		
		// Each cell builds its visibility list against the full cell array, which
		// getVisibleCellEntitys and isCellPotentiallyVisibleFrom read later.
		for(int i=0; i < cellList.length; i++){
			cellList[i].updateVisibleCellList(cellList);
		}

		/* Add the wiz property */
		Property wiz = new Property("wiz", true, 4);
		wiz.setPerm(1, 1);
		wiz.setPerm(2, 128);
		
		addProperty(wiz, true);
		
		boundingBoxSize[0] = this.localeData.width;
		boundingBoxSize[1] = this.localeData.height;
		boundingBoxSize[2] = this.localeData.depth;
		
		// One unit of margin is added to each half extent. Example: a locale 100 by 40 by 60 gets
		// 51, 21 and 31, which isPointInLocale uses.
		halfWidth = (this.localeData.width / 2) + 1;
		halfHeight = (this.localeData.height/ 2) + 1;
		halfDepth = (this.localeData.depth / 2)+ 1;
		
		Property bB = new Property("boundingBox", boundingBoxSize, 4);
		bB.setPerm(1, 1);
		bB.setPerm(2, 128);
		
		addProperty(bB, true);
		
		// The locale's position property is its centre point, and it is also applied with
		// setPosition.
		Property position = new Property("position", localePosition, 4);
		position.setPerm(1, 1);
		position.setPerm(2, 128);
		
		addProperty(position, true);
		
		localePosition[0] = this.localeData.centerPoint[0];
		localePosition[1] = this.localeData.centerPoint[1];
		localePosition[2] = this.localeData.centerPoint[2];
		
		setPosition(localePosition);
		
		DebugLog.debugPrint("Done initializing Cell data.");
	}
  
	public void setPlayer(EntityMind player){
	}
	
	public EntityMind getPlayer(){
		// A player exists only in stand-alone mode, through the LocaleBody; on the server the
		// result is null.
		if (Entity.isStandAlone)
			return ((LocaleBody)getBody()).getPlayer();
		return null;
	}
  
	public void changeEntityName(String oldName, String newName) {
		
		// Only the name-to-EID map is re-keyed here; an unknown old name only logs a warning. In
		// stand-alone mode the body is told as well.
		if(entityIDsByName.containsKey((oldName))){
			Integer entityID = (Integer) entityIDsByName.get(oldName);
			entityIDsByName.remove(oldName);
			entityIDsByName.put(newName, entityID);
			DebugLog.debugPrint("\nLocaleMind - Entity name changed from " + oldName + " to " + newName);
		} else {
			Log.logWarning("LocaleMind - changeEntityName - The old name specified, " + oldName
							+", does not exist.\nName change to " + newName + " aborted.");
		}
		
		if(isStandAlone){
			((LocaleCore)getBody()).changeEntityName(oldName, newName);
		}
	}

	public void entitySynced(Entity curEntity){
	}
	
	public void setLocaleAccessable(GameContext gameContext){
	}

	public Entity getLocaleEntity(){
		return this;
	}

	public void storeEntity(Entity curEntity){
	}

	public void registerCollisionListener(EntityCallback c) {
		physicsEngine.registerCollisionListener(c);
	}
  
	public void unregisterCollisionListener(EntityCallback c) {
		physicsEngine.unregisterCollisionListener(c);
	}
  
	public void registerForAnimationEvent(WorldEventListener listener, Entity entity, String name) {
		worldEventManager.registerForAnimationEvent(listener, entity.getBody(), name);
	}

	public void unregisterForAnimationEvent(WorldEventListener listener, Entity entity, String name) {
		worldEventManager.unregisterForAnimationEvent(listener, entity.getBody(), name);
	}

	public void registerForEvent(WorldEventListener listener, int eventCode, int constraintCode) {
		registerForEvent(listener, eventCode, constraintCode, true);
	}

	public void registerForEvent(WorldEventListener listener, int eventCode, int constraintCode, boolean includeKnown) {
		worldEventManager.registerForEvent(listener, eventCode, constraintCode, includeKnown);
	}

	public void unregisterForEvent(WorldEventListener listener, int eventCode) {
		worldEventManager.unregisterForEvent(listener, eventCode);
	}
  
	public void unregisterForAllEvents(WorldEventListener listener) {
		worldEventManager.unregisterForAllEvents(listener);
	}

	public void registerForEvent(WorldEventListener listener, Entity entity, String name) {
		worldEventManager.registerForEvent(listener, entity, name);
	}

	public void unregisterForEvent(WorldEventListener listener, Entity entity, String name) {
		worldEventManager.unregisterForEvent(listener, entity, name);
	}

	public WorldEvent getEmptyWorldEvent(int type, int subType) {
		return worldEventManager.getEmptyWorldEvent(type, subType);
	}

	public void disperseWorldEvent(WorldEvent event) {
		worldEventManager.disperseWorldEvent(event);
	}
	
	public final void entityHidden(Entity entity, boolean hide){
	}

	/* Gets the cell name of the cell that this entity exists in */
	public String getCellName(Entity entity){
		// Returns a new String copy of the name of the entity's current cell.
		return new String(cellList[entity.getCellID()].name);
	}

	public String getCellName(int cellIndex){
		return new String(cellList[cellIndex].name);
	}

	/* Returns the cell ID for the cell whose name is passed in. If the cell name does not exist
		a -1 is returned */
	public int getCellID(String cellName){
		int result = -1;
		// Returns the index of the first cell with an exactly matching name, or -1.
		for(int i=0; i < cellList.length; i++){
			if(cellName.equals(cellList[i].name)){
				result = i; 
				break;
			}
		}
		return result;
	}

	public MediaManager getMediaManager() { 
		return null; 
	} 
	
	public ProjectileManager getProjectileManager() {
		// The projectile manager belongs to the body, which must be a LocaleBody.
		return ((LocaleBody)getBody()).getProjectileManager(); 
	}
	
	public ParticleManager getParticleManager() { return null; }
	
	public CombatManager getServerCombatManager() { return museServer.getServerCombatManager(); }
  
	public EcommerceServer getEcommManager() { return museServer.getEcommManager(); }
  
	/**
	 * Teleports an entity to the locale entry named, stopping it and
	 * adjusting it to the floor height.
	 */
	public void _teleportEntity(Entity entity, String destName, long propertyMask) {
		// getWorldEntry falls back to the first start entry for an unknown name. The position is
		// raised by the skin height, or by 5 units with no skin.
		WorldEntryInfo entry= getWorldEntry(destName);
		entry.getPosition(respawnPosition);
		Skin skin = entity.getSkin();
		if (skin != null) {
			respawnPosition[1] += getSkinHeight(skin.getID());
		} else {
			// if there is no skin, add a little to the height so the entity doesn't stick in
			// the ground
			respawnPosition[1] += 5.0F;
		}
					
		entry.getRotation(respawnRotation);
		
		respawnCellName = entry.getCell();
		
		// Flags 4 and 2 are always added, so this teleport stops the entity and moves it onto the
		// floor.
		_teleportEntity(entity, respawnPosition, respawnRotation, respawnCellName, propertyMask | 4L | 2L);
	}
	
	/**
	 * Teleports an entity to the position, rotation and cell specified,
	 * informs the clients and sends an ENTITY_TELEPORTED world event.
	 * The propertyMask flags: 4 stops the entity, 1 (together with 4) stops
	 * it without a STOP world event, 2 moves it down onto the floor.
	 */
	public void _teleportEntity(Entity entity, float[] position,
							float[] rotation, String cellName,
							long propertyMask) {

		int cellID = getCellID(cellName);
		// An unknown cell name ends the call before anything moves, and no event is sent.
		if(cellID < 0) {
			DebugLog.warn("Invalid cell name specified for teleportation: " + cellName);
			return;
		}
		
		// Read before an entity without a mind gets frozen, so the packet and event report the
		// earlier state.
		boolean frozen = entity.isFrozen();
		
		synchronized(physicsEngine.teleportLock){
			// Queued physics events are cleared under the teleport lock, so movement queued before
			// the jump is not applied after it.
			entity.clearPhysicsEvents();
			if ((propertyMask & 4L) != 0L) {
				long stopMask = 0L;
				if((propertyMask & 1L) != 0L)
					stopMask = 1L;
				else
					DebugLog.debugPrint("LM[_teleportEntity]: STOP world event to be sent"); 
				physicsEngine.moveStop(entity.getBody(), false, TimeKeeper.getGameTime(), stopMask);
			}
			
			if (entity.hasMind() == false) entity.setProperty("frozen", true);
			
			// The cell property is set before the cell locator is told, and position and rotation
			// are set after it.
			entity.getProperty("cell").setValue(this, cellName);
			_entityChangedCell(entity, cellID);
			
			entity.setPosition(position);
			entity.setRotation(rotation);
			
			// initializeEntity returns the distance to the floor. With flag 2, the entity is moved
			// down by it and its floor height set to 0; otherwise the height is stored. Example:
			// y=100 and floor height 6 give y=94. The caller's position array itself is changed.
			int floorHeight = physicsEngine.initializeEntity(entity);
			
			if ((propertyMask & 2L) != 0L) {
				if (floorHeight != 0) {
					position[1] -= floorHeight;
					entity.setPosition(position);
					entity.setFloorHeight(0);
				}
			} else {
				entity.setFloorHeight(floorHeight);
			}
		}
		
		CDUControl cduControl = (CDUControl) PacketFactory.getPacket(CDUConstants.CONTROL);
		// CONTROL subtype 20 carries the teleport data, the physics parameters and the earlier
		// frozen state to every client.
		cduControl.set(getEntityID(), getEntityID(), -1, (byte) 20);
		
		PhysicsParams params = entity.getPhysicsParams();
		params.useEntity(entity);
		cduControl.setTeleport(position, rotation, cellName, params, frozen, propertyMask);
		
		cduControl.intVar2 = entity.getEntityID();
		
		dispatchCDUPacket(cduControl);
		
		// The TELEPORT event carries the mask in paramA and frozen as 1 or 0 in paramB, followed
		// by rotation, name, cell and the final position.
		WorldEvent we = getEmptyWorldEvent(WorldEvent.TELEPORT, 0);
		we.producerEID = entity.getEntityID();
		we.paramA = (int) propertyMask;
		if(frozen != false){
			we.paramB = 1;
		}else{
			we.paramB=0;
		}
		we.paramD = rotation[0];
		we.paramE = rotation[1];
		we.paramF = rotation[2];
		we.paramG = entity.getEntityName();
		we.paramH = cellName;
		we.pos[0] = position[0];
		we.pos[1] = position[1];
		we.pos[2] = position[2];
		disperseWorldEvent(we);
	}
	
	public ClientInterface getUI() {
		return null;
	}
	
	public String execProgram(String command, String prompt, String prefix, String resultTokens[],
                          boolean lightWeight, boolean parseOutput) {
		// Running programs is not supported on the server: the call is logged with a stack trace
		// and returns null.
		DebugLog.warnWithException("An entity is trying to exec a program", new Throwable());
		return null;
	} 
	
	public final int getSkinHeight(String skinID) {
		return skinManager.getSkinHeight(skinID);
	}
	
	public void skinInitialized(Skin skin, Skinable skinable) {
		// The skin manager calls this once the skin is ready. Binding comes first, then the
		// physics engine updates for the new skin, and only then are newly loaded listeners
		// notified.
		Entity entity = (Entity) skinable;
		entity.skinBound(skin);
		physicsEngine.entitySkinChanged(entity);
		notifyNewlyLoadedListeners(entity);
	}
	
	/**
	 * Loads the skin named by the entity's "skin" property, falling back to
	 * the "noskin" skin if it cannot be loaded.
	 */
	public boolean initializeSkin(Entity entity) {
		Property skinProperty = entity.getProperty("skin");
		// An entity without a skin property is reported with a stack trace and gives false.
		if (skinProperty != null) {
			String skinID = skinProperty.getString(this);
			Skin skin = skinProperty.getSkin(this);
			// An empty skin ID skips the skin manager, and the property's current Skin is passed
			// straight to skinInitialized.
			if (skinID.length() > 0) {
				if (!skinManager.initializeSkin(this, entity, skinID, skin, false)) {
					Log.logWarning("LocaleMind: Cannot load skin of entity " + entity.getEntityName()
							+ " skinID=" + skinProperty.getString(this) + " using the noskin.dma skin.");
					// When the entity's own skin fails, "noskin" is tried; only if that also fails
					// does the result become false.
					if (!skinManager.initializeSkin(this, entity, "noskin", null, false)) {
						Log.logWarning("LocaleMind: A mandatory skin is missing: " + MediaLocation.getMediaDir()
								+ "/skins/noskin.dma" + "\nPlease re-install.");
						return false;
					}
				}
			} else {
				skinInitialized(skin, entity);
			}
			return true;
		}
		DebugLog.warnWithException("Entity " + entity.getEntityName() + " does not have property \"skin\"", new Throwable());
		return false;
	}
	
	public boolean addEntity(int entityID, short type) {
		// This overload always returns false on the server.
		return false;
	}
	
	public void mouseTransform(Entity entity) {
		DebugLog.warnWithException("This is bad!", new Throwable());
	}
	
	public void setEntitySkin(Entity requester, int entityID, Skin skin) {
		// An unknown ID is ignored. The Skin object is bound directly, without going through the
		// skin manager.
		Entity curEntity = getEntity(entityID);
		if (curEntity == null) {
			return;
		}
		curEntity.setSkin(skin, null);
		curEntity.skinBound(skin);
	}
	
	public void setEntitySkin(Entity requester, int entityID, String skinID) {
		// An unknown ID is ignored. The skin ID goes through initializeSkin, including its
		// "noskin" fallback.
		Entity curEntity = getEntity(entityID);
		if (curEntity == null) {
			return;
		}
		curEntity.setSkin(null, skinID);
		initializeSkin(curEntity);
	}
	
	public Skin getEntitySkin(Entity requester, int entityID) {
		Entity curEntity = getEntity(entityID);
		if (curEntity == null) {
			return null;
		}
		return curEntity.getSkin();
	}
	
	public void entityCollided(Entity entity, MotionEvent collisionEvent) {
		physicsEngine.sendCollisionEvent(entity, collisionEvent);
	}
	
	/**
	 * Destroys the locale's entities and releases its managers. When the next
	 * locale is being loaded, players and their inventories are kept.
	 */
	public void unloadLocale(boolean loadingNextLocale) {
		DebugLog.debugPrint("LocaleMind - unloadLocale() called on " + getEntityName()
				+ " - loadingNextLocale: " + loadingNextLocale);
		// When the next locale is loading, players and the items whose parent is a player are not
		// destroyed; every other entity is. Items nested deeper, whose parent is an item, are
		// destroyed.
		if (loadingNextLocale) {
			Vector entities = new Vector(100);
			getEntitys(entities);
			Vector players = new Vector(64);
			for (int i = 0; i < entities.size(); i++) {
				Entity curEntity = (Entity) entities.elementAt(i);
				if (curEntity.isType(1)) {
					players.addElement(curEntity);
				}
			}
			for (int i = 0; i < entities.size(); i++) {
				Entity curEntity = (Entity) entities.elementAt(i);
				if (!curEntity.isType(1) && !containsEntityID(players, curEntity.getParentEID())) {
					curEntity.destroyed();
				}
			}
		} else {
			// Without a next locale, every entity is destroyed and the client table is dropped.
			EntityEnumerator ee = entityTable.getEnumerator();
			while (ee.hasMoreElements()) {
				Entity curEntity = ee.nextEntity();
				if (curEntity != null) {
					curEntity.destroyed();
				}
			}
			clientList = null;
		}
		// Pending respawns are cancelled one by one, so none fires into a locale that is being
		// torn down.
		while (!respawnTasks.isEmpty()) {
			RespawnTask task = (RespawnTask) respawnTasks.elementAt(0);
			respawnTasks.removeElementAt(0);
			task.cancel();
		}
		newlyLoadedListeners.clear();
		museServer = null;
		// The table is cleared in both cases, so players that were kept are no longer reachable
		// through this locale.
		entityTable.clear();
		entityTable = null;
		entityIDsByName = null;
		cellList = null;
		localeData.resetAIData();
		AIManager.getInstance().shutdown(loadingNextLocale);
		entityCellLocator.unloadLocale();
		entityCellLocator = null;
		collisionDetector.unload();
		collisionDetector = null;
		floorShaderManager.reset();
		floorShaderManager = null;
		respawnTasks.clear();
		randomEntryCandidates.clear();
		physicsEngine.unload();
		physicsEngine = null;
		localeData = null;
		audioManager = null;
		inventoryBroker = null;
		chatListeners.clear();
		chatListeners = null;
		alwaysVisibleEntities.clear();
		visibleEntities.clear();
		skinManager = null;
		scriptManager = null;
		serverScriptController = null;
		// The locale destroys itself before the world event manager is unloaded and dropped.
		destroyed();
		worldEventManager.unloadLocale();
		worldEventManager = null;
		System.gc();
	}
	
	private boolean containsEntityID(Vector entities, int eid) {
		// Linear search by EID through the given Vector.
		for (int i = 0; i < entities.size(); i++) {
			if (eid == ((Entity) entities.elementAt(i)).getEntityID()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * If the owner already carries a weapon of the same sub type as newItem,
	 * newItem's ammo or clips are added to it and newItem is hidden.
	 * Returns true if such a weapon was found.
	 */
	public boolean verifyIfTypeIsInInventory(Entity owner, Entity newItem) {
		// Only weapons (type 256) are handled. A mind is replaced by its body, and only the first
		// held weapon with the same sub type is used.
		if (owner != null && newItem != null && newItem.isType(256)) {
			WeaponBody newWeapon;
			if (newItem.isMind()) {
				newWeapon = (WeaponBody) newItem.getBody();
			} else {
				newWeapon = (WeaponBody) newItem;
			}
			int inventoryCount = owner.getInventoryCount();
			for (int i = 0; i < inventoryCount; i++) {
				Entity inventoryItem = owner.getInventoryItem(i);
				if (inventoryItem != null && inventoryItem.isType(256)) {
					WeaponBody heldWeapon;
					if (inventoryItem.isMind()) {
						heldWeapon = (WeaponBody) inventoryItem.getBody();
					} else {
						heldWeapon = (WeaponBody) inventoryItem;
					}
					if (heldWeapon.getSubType() == newWeapon.getSubType()) {
						// A clip weapon that is full, with maximum clips and a full current clip,
						// returns true without any change, and newItem stays visible. Otherwise
						// the clip counts are added together. Example: 2 held clips and 1 new clip
						// give a charge of 3.
						if (heldWeapon.getUsesClips()) {
							if (heldWeapon.getCurrentClips() == heldWeapon.getMaxClips()
									&& heldWeapon.getCurrentAmmo() == heldWeapon.getRoundsPerClip()) {
								return true;
							}
							inventoryItem.setProperty("charge", heldWeapon.getCurrentClips() + newWeapon.getCurrentClips());
						} else {
							// An ammo weapon at maximum ammo returns true without any change;
							// otherwise the two ammo counts are added into charge, with no cap.
							if (heldWeapon.getCurrentAmmo() == heldWeapon.getMaxAmmo()) {
								return true;
							}
							inventoryItem.setProperty("charge", heldWeapon.getCurrentAmmo() + newWeapon.getCurrentAmmo());
						}
						// The absorbed item is hidden, not removed.
						newItem.setProperty(this, (byte) 3, "hidden", null, 0, true, 0.0F);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public void setBaseFallDamage(float baseFallDamage) {
		physicsEngine.setBaseFallDamage(baseFallDamage);
	}
	
	public void setMaxFallSpeedWithoutDamage(float maxFallSpeed) {
		physicsEngine.setMaxFallSpeedWithoutDamage(maxFallSpeed);
	}
	
	/**
	 * Sorts entities by distance travelled, the farthest first.
	 */
	private class DistanceTravelledComparator implements Comparator {
		/**
		 * Returns -1 when the first entity travelled farther, so sorting puts the farthest first.
		 * Example: A at 120 and B at 80 give compare(A,B) = -1, so A comes first.
		 */
		public int compare(Object o1, Object o2) {
			Entity first = (Entity) o1;
			Entity second = (Entity) o2;
			if (first.getDistanceTravelled() < second.getDistanceTravelled()) {
				return 1;
			}
			if (first.getDistanceTravelled() > second.getDistanceTravelled()) {
				return -1;
			}
			return 0;
		}

		/**
		 * equals always returns false, so this comparator never counts as equal to any other
		 * object, not even itself.
		 */
		public boolean equals(Object o) {
			return false;
		}
	}
	
	/**
	 * Hides a dead entity after the hide delay and respawns it after the
	 * respawn delay. The timer only counts the firings; the work is done
	 * from update() by fireRespawn().
	 */
	class RespawnTask extends ScheduledTask {
		/**
		 * Fields of one scheduled respawn. The respawn target vectors it writes are the shared
		 * fields of the outer LocaleMind.
		 */
		private LocaleMind locale;
		private Entity entity;
		private Clock timer;
		private boolean done = false;
		private int hideDelay;
		private int respawnDelay;
		private int positionType;
		private String argument;
		private int pendingRuns;

		RespawnTask(LocaleMind locale, Entity entity) {
			this.locale = locale;
			this.entity = entity;
		}

		void setRespawnParams(int hideDelay, int respawnDelay, int positionType, String argument) {
			this.hideDelay = hideDelay;
			this.respawnDelay = respawnDelay;
			this.positionType = positionType;
			this.argument = argument;
		}

		/**
		 * Delays are in whole units that are multiplied by 1000 for the timer. With a hide delay
		 * the task repeats: the first firing hides and the second respawns. Example: hideDelay 3
		 * and respawnDelay 12 give (3000, 9000), so the hide happens at 3000 and the respawn at
		 * 12000.
		 */
		void schedule(Clock timer) {
			this.timer = timer;
			if (hideDelay != 0) {
				timer.schedule(this, hideDelay * 1000, (respawnDelay - hideDelay) * 1000);
			} else {
				timer.schedule(this, respawnDelay * 1000);
			}
		}

		/**
		 * The timer thread only counts firings; the entity is changed later from update on the
		 * locale's thread.
		 */
		public void run() {
			synchronized (this) {
				pendingRuns++;
			}
		}

		/**
		 * Takes one pending firing, and takes none once the task is done.
		 */
		private synchronized boolean takePendingRun() {
			if (pendingRuns > 0 && !done) {
				pendingRuns--;
				return true;
			}
			return false;
		}

		public void fireRespawn() {
			while (takePendingRun()) {
				try {
					// The first firing with a hide delay only hides the entity, and it sets the
					// delay to 0 so the next firing respawns.
					if (hideDelay != 0) {
						entity.setProperty(locale, (byte) 3, "hidden", null, 0, true, 0.0F);
						hideDelay = 0;
						continue;
					}
					// The task is cancelled and marked done before the respawn work, so firings
					// that come later are ignored.
					cancel();
					done = true;
					CDUControl cduControl = (CDUControl) PacketFactory.getPacket(CDUConstants.CONTROL);
					// CONTROL subtype 12 with the entity's EID in intVar1 is broadcast once health
					// has been restored.
					cduControl.set(locale.getEntityID(), locale.getEntityID(), -1, (byte) 12);
					cduControl.intVar1 = entity.getEntityID();
					switch (positionType) {
						case 0: {
							entity.getPosition(respawnPosition);
							entity.getRotation(respawnRotation);
							respawnCellName = getCellName(entity);
							break;
						}
						case 1: {
							WorldEntryInfo entry = getWorldEntry(argument);
							String skinID = entity.getSkin().getID();
							entry.getPosition(respawnPosition);
							respawnPosition[1] = respawnPosition[1] + getSkinHeight(skinID);
							entry.getRotation(respawnRotation);
							respawnCellName = entry.getCell();
							break;
						}
						case 2:
							// argument is "x|y|z|cellName"
							try {
								// Needs exactly four tokens split by "|", with integer
								// coordinates. Example: "10|0|-25|hall" gives (10,0,-25) in cell
								// "hall" with zero rotation. When a coordinate is not an integer,
								// the entity's current position is used.
								StringTokenizer tokenizer = new StringTokenizer(argument, "|");
								if (tokenizer.countTokens() != 4) {
									Log.logWarning("Entity " + entity.getEntityName()
											+ " does NOT have a valid rs_respawn_pos, " + argument);
									return;
								}
								respawnPosition[0] = Integer.parseInt(tokenizer.nextToken());
								respawnPosition[1] = Integer.parseInt(tokenizer.nextToken());
								respawnPosition[2] = Integer.parseInt(tokenizer.nextToken());
								respawnCellName = tokenizer.nextToken();
								respawnRotation[0] = 0.0F;
								respawnRotation[1] = 0.0F;
								respawnRotation[2] = 0.0F;
								break;
							} catch (Exception e) {
								Log.logWarning("Entity " + entity.getEntityName()
										+ " does NOT have a valid rs_respawn_pos, " + argument
										+ " Some values are not integers.");
								entity.getPosition(respawnPosition);
								entity.getRotation(respawnRotation);
								respawnCellName = getCellName(entity);
								break;
							}
						default:
							break;
					}
					physicsEngine.entityReset(entity.getBody());
					entity.getProperty("health").setValue(locale, entity.getPropertyInt("maxHealth"));
					locale.dispatchCDUPacket(cduControl);
					// Type 5 entities are moved down onto the floor (mask 2), the same rule
					// entityResurrectRequest uses.
					if (entity.isType(5)) {
						_teleportEntity(entity, respawnPosition, respawnRotation, respawnCellName, 2L);
					} else {
						_teleportEntity(entity, respawnPosition, respawnRotation, respawnCellName, 0L);
					}
					// After the teleport the entity is shown again, it gets control event 7, its
					// inventory gets 18 through the same pooled event, and a RESPAWN world event
					// follows.
					entity.setProperty(locale, (byte) 3, "hidden", null, 0, false, 0.0F);
					ControlEvent event = (ControlEvent) EntityEventFactory.getEvent(Event.CONTROL);
					event.setPrimary((short) 7);
					entity.processEntityEvent(event);
					event.setPrimary((short) 18);
					int inventoryCount = entity.getInventoryCount();
					Entity[] inventoryList = entity.getInventoryList();
					if (inventoryList != null) {
						for (int i = 0; i < inventoryCount; i++) {
							inventoryList[i].processEntityEvent(event);
						}
					}
					WorldEvent we = getEmptyWorldEvent(WorldEvent.RESPAWN, 0);
					we.producerEID = entity.getEntityID();
					disperseWorldEvent(we);
				} catch (Exception e) {
					// An exception during one respawn is logged, so it cannot stop update.
					DebugLog.warnWithException("LocaleMind: Exception occured in processTimerTasks(): ", e);
				}
			}
		}

		public boolean isDone() {
			return done;
		}
	}
	
	/**
	 * An entity waiting to be told about newly loaded entities whose names
	 * start with the given prefix.
	 */
	class PendingEntityListener {
		/**
		 * Registration record kept in newlyLoadedListeners; the prefix is matched against names
		 * with startsWith.
		 */
		Entity entity;
		String entityNamePrefix;

		PendingEntityListener(Entity entity, String entityNamePrefix) {
			this.entity = entity;
			this.entityNamePrefix = entityNamePrefix;
		}
	}
}
