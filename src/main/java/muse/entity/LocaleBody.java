/*
 * Client-side runtime for one locale: it loads, tracks and removes the entities in the locale,
 * works out what the local player can see, and turns incoming CDU packets into entity updates. An
 * entity ID goes through several stages: a server download request (downloadingTable), then sync
 * and coreInitialize (syncEntityTable, postSyncAddEntity), then skin binding, and finally the
 * loaded tables (entityTable, nameToEIDTable) in skinInitialized. While waitingInitialEntities is
 * non-null, each loaded or failed ID is removed from it; emptying it makes isVisible true and
 * enters the locale. Each update tick runs physics (or the stand-alone mind), then portal-based
 * cell visibility, then a diff of the visible entity set. setLocaleData and setLocaleAccessable
 * must come before coreInitialize, and unloadLocale nulls most fields, so nothing else may be
 * called after it.
 */
package muse.entity;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.texture.GlContext;
import muse.client.ClientCallbacks;
import muse.client.ClientInterface;
import muse.client.combat.ProjectileManager;
import muse.client.combat.projectile.Projectile;
import muse.client.score.ScoreKeys;
import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.entity.event.EntityChangeEvent;
import muse.entity.event.InventoryEvent;
import muse.entity.event.MotionEvent;
import muse.entity.event.PhysicsEvent;
import muse.locale.Cell;
import muse.locale.Collision;
import muse.locale.CollisionDetector;
import muse.locale.FloorFollower;
import muse.locale.LocaleData;
import muse.locale.Node2;
import muse.net.CDUBrainEntity;
import muse.net.CDUConstants;
import muse.net.CDUControl;
import muse.net.CDUEntity;
import muse.net.CDUInterEntity;
import muse.net.CDUInventory;
import muse.net.CDUPacket;
import muse.net.CDUResourceRequest;
import muse.renderer.LightBodyState;
import muse.renderer.MediaManager;
import muse.renderer.ParticleManager;
import muse.renderer.RenderDebug;
import muse.renderer.ShaderProvider;
import muse.server.CombatManager;
import muse.server.catalog.EcommerceServer;
import muse.util.DebugLog;
import muse.util.EntityCallback;
import muse.util.EntityTable;
import muse.util.GameContext;
import muse.util.Log;
import muse.util.MediaInitializer;
import muse.util.MotionListener;
import muse.util.Pausable;
import muse.util.PauseController;
import muse.util.PrefixMatcher;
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
import muse.util.video.VideoPlayer;

public final class LocaleBody
  extends EntityBody
  implements Locale, LocaleCore, UIListener, ClientCallbacks, SkinManagerListener, Pausable
{
  /**
   * Built with this locale; setPlayer gives it the player, updateFocusedTarget drives it each
   * frame, and unloadLocale releases it.
   */
  private TargetFinder targetFinder = new TargetFinder(this); 

  
  /**
   * Fully loaded entities keyed by entity ID; an entity is only put here by skinInitialized, after
   * sync and skin binding. update, loggedIn, updateShaders and unloadLocale walk its enumerator.
   */
  private transient EntityTable entityTable;
  
  /**
   * IDs requested from the server but not yet received. addEntity(int) checks it so that an ID is
   * requested only once; the ID leaves it when the entity finishes loading or the server answers
   * with ENTITY subtype 17.
   */
  private transient EntityTable downloadingTable;
  /**
   * Maps entity name to Integer ID and is kept in step with entityTable by skinInitialized,
   * removeEntityById and changeEntityName.
   */
  transient Hashtable nameToEIDTable;
  /**
   * Bodies that have started sync but are not yet in entityTable; an ID found in both this table
   * and entityTable makes addEntity(Entity) reject the entity.
   */
  private transient EntityTable syncEntityTable;
  /**
   * Loaded entities whose parentEID points at an entity that is not loaded yet; skinInitialized
   * attaches them once that parent arrives.
   */
  private transient Vector pendingChildren;
  /**
   * Integer entity ID mapped to a Vector of Property copies that arrived before the entity;
   * storePropertyChange keeps at most one per property name.
   */
  private Hashtable pendingPropertyChanges;
  private transient GameContext clientCore;
  /**
   * Local player's mind, set by setPlayer; its cell ID is the starting point of every visibility
   * pass.
   */
  private transient EntityMind playerMind;
  private InventoryBroker inventoryBroker;

  /**
   * Set by setLocaleData; cellList is its cell array, and every cell ID in this class is an index
   * into that array.
   */
  private LocaleData localeData; 
  private Cell[] cellList;
  /**
   * Scratch buffer for isPointInLocale, reused on every call.
   */
  private float[] localePointBuffer = new float[3]; 
  /**
   * Half the locale width plus one, so isPointInLocale allows one extra unit on each side; for a
   * width of 100 this is 51.
   */
  private int halfWidth; 
  private int halfHeight; 
  private int halfDepth; 
  private PhysicsEngine physicsEngine; 
  
  private ClientEntityCellLocator entityCellLocator;
  private CollisionDetector collisionDetector = null;
  private FloorFollower floorHeightCalculator = null; 
  private ClientInterface uiManager;
  private MaterialAttenuation soundLoudness;
  
  private ProjectileManager projectileManager;
  /**
   * tempPos, entityPos and the buffers below are scratch arrays shared by many methods; each call
   * overwrites them, so their contents must not be kept across calls.
   */
  private float[] tempPos = new float[3];
  private float[] rotationBuffer3 = new float[3]; 
  private float[] entityPos = new float[3];
  private int[] boundingBoxBuffer = new int[3]; 
  
  private float[] ambientLightBuffer = new float[4];
  private float[] rayStartBuffer = new float[3]; 
  private float[] rayEndBuffer = new float[3]; 
  private Collision rayResult = new Collision(); 
  private float[] lightDistanceBuffer = new float[3]; 
  
  /**
   * Starts at -1, which never matches a real cell, so the first updateCellVisibility always
   * recomputes.
   */
  private int lastPlayerCellID = -1;
  /**
   * IDs of cells visible from the player's cell, filled from index 0 and ended by the first -1; it
   * has one slot per cell.
   */
  private int[] visibleCellIDs; 
  private boolean cellVisibilityDirty = false;
  /**
   * previousVisibleEntities and currentVisibleEntities are swapped each frame so that the old set
   * can be diffed against the new one.
   */
  private Vector previousVisibleEntities;
  private Vector currentVisibleEntities;
  /**
   * The subset of the current visible set whose isVisible() is true.
   */
  private Vector visibleEntityList;
  /**
   * Reused by getVisibleEntitiesFor; it is cleared on every call, so callers must copy it if they
   * need it later.
   */
  private Vector visibleEntitiesBuffer;
  /**
   * Per-frame scratch list of bodies in or seen from the player's cell, built without duplicates.
   */
  private Vector bodyList; 
  /**
   * Entities held by portal nodes that are not valid, collected during the visibility walk and
   * added to the visible set.
   */
  private Vector cellEntityList; 
  
  /**
   * Counts loaded entities of type 1; it is raised in skinInitialized and lowered in
   * removeEntityById.
   */
  private int playerCount = 0;
  
  /**
   * Integer IDs that must finish loading before the locale is shown. It becomes null once it
   * empties, and isVisible depends on that null.
   */
  private Vector waitingInitialEntities;
  /**
   * Parent entity name mapped to the Vector of inventory child IDs that are still loading;
   * attachInventoryChild uses it to pick the add mode.
   */
  private Hashtable inventoryPending = new Hashtable(20); 
  
  PrefixMatcher entityNameCompletion = new PrefixMatcher();

 
  /**
   * Static, so every locale instance shares it; it only limits how often isVisible logs while
   * waiting.
   */
  private static int waitCounter = 0;

  private boolean initialized2;
  private MediaManager mediaManager;
  private SkinManager skinManager;
  private Entity editedEntity;
  private boolean editRotationMode = false;
  
  private LocaleMind standAloneMind;
  /**
   * Starts at 0.8; each initial entity loaded adds 0.2 / initialEntityCount, so with 10 initial
   * entities each adds 0.02 and the total reaches 1.0 once all have loaded.
   */
  private float loadProgress = 0.8F;
  private String[] progressMessage = new String[1];
  private int initialEntityCount; 

  /**
   * Listeners and the name prefixes they want to hear about as entities load; notifyNewlyLoaded
   * reads it.
   */
  private Vector pendingRegistrations = new Vector(); 
  
  /**
   * Pairs a listener entity with the name prefix it registered.
   */
  class PendingEntityRegistration
  {
    Entity entity; 
    String prefix; 
    
    PendingEntityRegistration(Entity entity, String prefix)
    {
      this.entity = entity;
      this.prefix = prefix;
    }
  }
  /**
   * Player IDs passed to setInitialEntitys; removeEntityById takes an ID out of it if that player
   * leaves during the initial load.
   */
  private int[] localePlayers;
  
  public void setSkinManager(SkinManager sm)
  {
    this.skinManager = sm;
    
  }
  
  /**
   * Creates the tables and the locale helpers. localeData and cellList must already be set by
   * setLocaleData, and clientCore by setLocaleAccessable. In stand-alone mode it uses the locale
   * mind's physics engine instead of creating one.
   */
  public final void coreInitialize(Locale loc)
  {
    this.theLocale = this;
    this.isBody = true;
    this.localeCore = this;
 
    if (isStandAlone) {
      standAloneMind = ((LocaleMind)((Entity)loc).getMind());
    }
    DebugLog.debugPrint("LocaleBody coreInitialize called...");
    
    this.entityTable = new EntityTable(100);
    this.nameToEIDTable = new Hashtable(100, 10.0F);
    this.downloadingTable = new EntityTable(30);
    this.pendingPropertyChanges = new Hashtable(10);
    this.syncEntityTable = new EntityTable(60);
    this.pendingChildren = new Vector(5, 5);
    this.previousVisibleEntities = new Vector();
    this.currentVisibleEntities = new Vector();
    this.visibleEntityList = new Vector();
    this.visibleEntitiesBuffer = new Vector();
    this.bodyList = new Vector(50);
    this.cellEntityList = new Vector();
    addEntity(this);
    
    this.entityCellLocator = new ClientEntityCellLocator(); 
    this.collisionDetector = new CollisionDetector();
    // Static field, so skins use the collision detector of whichever locale ran coreInitialize
    // last.
    Skin.collisionDetector = this.collisionDetector;
    
    RenderDebug.cubeVerts = this.collisionDetector.getTracer().debugVerts;
    
    this.floorHeightCalculator = new FloorFollower(this.localeData);
    // Stand-alone mode shares the mind's engine so that body and mind move the same physics state.
    if (!isStandAlone) {
      this.physicsEngine = new PhysicsEngine(this, this.localeData, this.cellList);
    } else {
      this.physicsEngine = standAloneMind.physicsEngine;
    }
    this.entityCellLocator.setLocaleData(this, this.localeData);
    this.collisionDetector.setLocale(this.localeData);
    this.floorHeightCalculator.setData(this.localeData);
    
    PauseController.getInstance().addListener(this);
    
    this.mediaManager = clientCore.getWorld();
    
    this.soundLoudness = new MaterialAttenuation();
    this.inventoryBroker = new InventoryClientBroker(this);
    
    this.waitingInitialEntities = new Vector(50);
    // Set last, so isInitialized reports true only after every collaborator above exists.
    this.initialized2 = true;
  }
  
  /**
   * Queues initial entity IDs, then player IDs, as the set that must load before the locale is
   * shown. players must be non-null; initialEntitys may be null.
   */
  public void setInitialEntitys(int[] initialEntitys, int[] players)
  {
    this.localePlayers = players;
    
    if (initialEntitys != null)
    {
      DebugLog.debugPrint(new StringBuffer()
        .append("LocaleBody: setting initial entitys: ")
        .append(initialEntitys.length).append(" of them")
        .toString());
      for (int i = 0; i < initialEntitys.length; i++)
      {
        this.waitingInitialEntities.addElement(new Integer(initialEntitys[i]));
        
      }
    }
    else
    {
      DebugLog.debugPrint("LocaleBody[setInitialEntitys]: There are no initial entitys in this locale");
    }
    for (int i = 0; i < players.length; i++)
    {
      this.waitingInitialEntities.addElement(new Integer(players[i]));
    }
    System.out.println("");
    // The total, for example 10 entities plus 2 players gives 12, is the divisor for each
    // load-progress step in skinInitialized.
    this.initialEntityCount = this.waitingInitialEntities.size();
  }
  
  /**
   * Starts loading every queued initial ID and returns how many were queued before the loop began.
   */
  public int loadInitialEntitys()
  {
    if (this.waitingInitialEntities != null)
    {
      int waitCount = this.waitingInitialEntities.size();
      // Loops over a copy because adding can reach checkLoadComplete, which removes IDs from the
      // live list and may set it to null part-way through.
      Vector tempEntities = new Vector(this.waitingInitialEntities);
      for (int i = 0; i < tempEntities.size(); i++)
      {
        addEntity(((Integer)tempEntities
          .elementAt(i)).intValue(), (short)0);
      }
      tempEntities.clear();
      tempEntities = null;
      return waitCount;
    }
    return 0;
  }
  
  /**
   * Returns true only after waitingInitialEntities has been set to null, that is after the initial
   * load is complete. While exactly one ID remains, every 100th call logs which ID is still
   * awaited.
   */
  public boolean isVisible()
  {
    if (this.waitingInitialEntities == null) {
      return true;
    } else if ((this.waitingInitialEntities.size() < 2) && 
      (this.waitingInitialEntities.size() != 0))
    {
      waitCounter += 1;
      if (waitCounter % 100 == 0) {
        DebugLog.debugPrint(new StringBuffer()
          .append("LocaleBody: waiting for entity = ")
          .append(this.waitingInitialEntities.firstElement())
          .toString());
      }
    }
    return false;
  }
  
  /**
   * One frame. Paused frames return at once and skip the visibility work too. Otherwise physics
   * and entity updates run first, so that the visibility pass sees this frame's cell IDs.
   */
  public final void update(long time)
  {
    if (PauseController.getInstance().isPaused()) {
      return;
    }
    if (isStandAlone)
    {
      standAloneMind.update(time);
    }
    else
    {
      this.physicsEngine.update(time); 
      
      EntityTable.EntityEnumerator entitys = this.entityTable.getEnumerator();
      while (entitys.hasMoreElements())
      {
        Entity ent = entitys.nextEntity();
        // The locale itself and entities that have not finished initializing are skipped.
        if ((ent != this) && (ent != null) && (ent.isInitialized())) {
          ent.update(time);
        }
      }
    }
    updateCellVisibility(); 
    updateVisibleEntities(); 
  }
  
  /**
   * Rebuilds visibleCellIDs and cellEntityList only when the player has changed cell or a change
   * was flagged. From each portal node of the player's cell, valid nodes mark their cell and
   * recurse, and other nodes give their items directly.
   */
  private final void updateCellVisibility()
  {
    if ((this.lastPlayerCellID != this.playerMind.getCellID()) || (this.cellVisibilityDirty))
    {
      this.cellEntityList.clear();
      
      int count = 0;
      while (count < this.visibleCellIDs.length)
      {
        // Clears every slot to -1 so that markCellVisible starts filling from index 0 again.
        this.visibleCellIDs[(count++)] = -1;
      }
      this.lastPlayerCellID = this.playerMind.getCellID();
      

      // Assumes the player's cell ID is a valid index into cellList.
      Cell playerCell = this.cellList[this.lastPlayerCellID];
      for (int i = 0; i < playerCell.portalCount; i++) {
        if (playerCell.pVisNodeList[i].isValid())
        {

          int cellID = playerCell.pVisNodeList[i].key;
          

          markCellVisible(cellID);
          collectVisibleCells(this.cellList[cellID], playerCell.pVisNodeList[i]);
        }
        else
        {
          Vector nodeEnts = playerCell.pVisNodeList[i].getItems();
          for (int v = 0; v < nodeEnts.size(); v++) {
            Entity item = (Entity)nodeEnts.elementAt(v);
            this.cellEntityList.add(item);
          }
        }
      }
      this.cellVisibilityDirty = false;
    }
  }
  
  /**
   * Lets other classes force a visibility rebuild on the next update or getVisibleCellEntitys call
   * even when the player has not changed cell.
   */
  final void cellVisibilityListDirty()
  {
    this.cellVisibilityDirty = true;
  }
  
  /**
   * Depth-first walk of the portal tree. Valid nodes mark each child cell and recurse into it; a
   * node that is not valid contributes its items to cellEntityList. childIds and children are read
   * with the same index, so they must have the same length.
   */
  private final void collectVisibleCells(Cell parentCell, Node2 parentNode)
  {
    if (parentNode.isValid())
    {
      for (int i = 0; i < parentNode.childIds.length; i++)
      {
        Cell cell = this.cellList[parentNode.children[i].key];
        
        markCellVisible(parentNode.children[i].key);
        
        collectVisibleCells(cell, parentNode.children[i]);
      }
    }
    else
    {
      Vector nodeEnts = parentNode.getItems();
      for (int i = 0; i < nodeEnts.size(); i++) {
        this.cellEntityList.add(nodeEnts
          .elementAt(i));
      }
    }
  }
  
  /**
   * Puts cellID into the first free (-1) slot, or stops when it finds the ID already there, so no
   * cell is listed twice. For example, with [3, 7, -1, ...], marking 7 stops at index 1 and
   * marking 5 fills index 2.
   */
  private final void markCellVisible(int cellID)
  {
    for (int i = 0; i < this.visibleCellIDs.length; i++) {
      if ((this.visibleCellIDs[i] == -1) || (this.visibleCellIDs[i] == cellID))
      {
        this.visibleCellIDs[i] = cellID;
        
        return;
      }
    }
    DebugLog.warn(new StringBuffer()
      .append("LocaleBody: should never get here! cellID = ").append(cellID)
      .toString());
  }
  
  /**
   * Stops at the first combat-enabled cell; a locale with no cells returns false.
   */
  public final boolean doesLocaleHaveCombatCells()
  {
    boolean hasCombatCells = false;
    Cell cell = null;
    for (int i = 0; i < this.cellList.length; i++) {
      if (this.cellList[i].isCombatEnabled())
      {
        hasCombatCells = true;
        break;
      }
    }
    return hasCombatCells;
  }
  
  /**
   * Builds a visible list for any player: visible entities in the player's own cell except the
   * player, then visible entities in each cell of visCellList up to its -1 terminator. It returns
   * the shared buffer, which the next call clears.
   */
  public final Vector getVisibleEntitiesFor(Entity player, int[] visCellList)
  {
    this.visibleEntitiesBuffer.clear();
    

    Vector cellEntities = this.cellList[player.getCellID()]._getEntityList();
    for (int i = 0; i < cellEntities.size(); i++)
    {
      Entity ent = (Entity)cellEntities.elementAt(i);
      if ((ent.isVisible()) && (ent != player)) {
        this.visibleEntitiesBuffer.addElement(ent);
      }
    }
    int count = 0;
    // visCellList must contain a -1 terminator, because the loop has no length check.
    while (visCellList[count] != -1)
    {
      Vector es = this.cellList[visCellList[(count++)]]._getEntityList();
      for (int j = 0; j < es.size(); j++)
      {
        Entity ent = (Entity)es.elementAt(j);
        if (ent.isVisible()) {
          this.visibleEntitiesBuffer.addElement(ent);
        }
      }
    }
    return this.visibleEntitiesBuffer;
  }
  
  /**
   * Diffs this frame's visible set against the last one. Each newly seen entity gets its distance
   * to the player and a control event with primary 15. Entities that were seen last frame and are
   * seen no longer get primary 16.
   */
  private final void updateVisibleEntities()
  {
    // After the swap, previousVisibleEntities holds last frame's set; each entity found again is
    // removed from it, so whatever is left at the end has dropped out of view.
    Vector temp = this.previousVisibleEntities;
    this.previousVisibleEntities = this.currentVisibleEntities;
    this.currentVisibleEntities = temp;
    
    this.visibleEntityList.clear();
    Cell cell = null;
    try
    {
      // A bad lastPlayerCellID resets to cell 0 and skips this frame without rebuilding the
      // visible lists.
      cell = this.cellList[this.lastPlayerCellID];
    }
    catch (Exception ex)
    {
      DebugLog.warn(new StringBuffer()
        .append("LocaleBody[updateVisibleEntitys]: Invalid lastPlayerCellID: ")
        .append(this.lastPlayerCellID)
        .toString());
      this.lastPlayerCellID = 0;
      return;
    }
    // Visibility works on bodies: every entity is replaced by its body so that a mind and its body
    // count as one entry.
    Vector cellEntities = cell._getEntityList();
    
    this.bodyList.clear();
    for (int i = 0; i < cellEntities.size(); i++) {
      this.bodyList.add(((Entity)cellEntities.elementAt(i))
        .getBody());
    }
    for (int i = 0; i < this.cellEntityList.size(); i++)
    {
      EntityBody pbBody = ((Entity)this.cellEntityList.elementAt(i))
        .getBody();
      // A body reached both through the player's cell and through a portal node is added only
      // once.
      if (!this.bodyList.contains(pbBody)) {
        this.bodyList.add(pbBody);
      }
    }
    for (int i = 0; i < this.bodyList.size(); i++)
    {
      Entity pboEnt = (Entity)this.bodyList.elementAt(i);
      // removeElement returning false means the entity was not visible last frame, so it has just
      // come into view.
      if (!this.previousVisibleEntities.removeElement(pboEnt))
      {

        calcDistanceToPlayer(pboEnt);
        
        ControlEvent ctrlEvent = (ControlEvent)EntityEventFactory.getEvent(Event.CONTROL);
        ctrlEvent.setPrimary((short)15);
        pboEnt.processEntityEvent(ctrlEvent);
      }
      this.currentVisibleEntities.addElement(pboEnt);
      if (pboEnt.isVisible())
      {
        this.visibleEntityList.addElement(pboEnt);
        
      }
    }
    int count = 0;
    

    // A locale with no cells has no visible-cell list to walk.
    if (this.visibleCellIDs.length == 0)
    {
      DebugLog.debugPrint("LocaleBody[visCellList]: zero length");
      return;
    }
    while (this.visibleCellIDs[count] != -1)
    {
      Vector es = this.cellList[this.visibleCellIDs[(count++)]]
        ._getEntityList();
      for (int j = 0; j < es.size(); j++)
      {
        Entity pboEnt = ((Entity)es.elementAt(j)).getBody();
        // The player is compared by entity ID, because the player's mind and body are different
        // objects.
        if (pboEnt.getEntityID() != getPlayer().getEntityID())
        {
          if (!this.previousVisibleEntities.removeElement(pboEnt))
          {

            calcDistanceToPlayer(pboEnt);
            
            ControlEvent ctrlEvent = (ControlEvent)EntityEventFactory.getEvent(Event.CONTROL);
            ctrlEvent.setPrimary((short)15);
            pboEnt.processEntityEvent(ctrlEvent);
          }
          this.currentVisibleEntities.addElement(pboEnt);
          if (pboEnt.isVisible()) {
            this.visibleEntityList.addElement(pboEnt);
          }
        }
      }
    }
    // Entities left over from last frame leave view, unless they are the player or still reachable
    // through a portal node.
    if (this.previousVisibleEntities.size() > 0)
    {
      for (int j = 0; j < this.previousVisibleEntities.size(); j++)
      {
        Entity ent = (Entity)this.previousVisibleEntities.elementAt(j);
        if ((ent.getEntityID() != getPlayer().getEntityID()) && 
          (!this.cellEntityList.contains(ent)))
        {
          ControlEvent ctrlEvent = (ControlEvent)EntityEventFactory.getEvent(Event.CONTROL);
          ctrlEvent.setPrimary((short)16);
          ent.processEntityEvent(ctrlEvent);
        }
      }
      // Cleared here because it becomes the current set, which is refilled on the next swap.
      this.previousVisibleEntities.clear();
    }
  }
  
  /**
   * Dispatches server packets by packet ID and subtype; anything not handled here goes to
   * EntityBody.processCDUPacket.
   */
  public void processCDUPacket(CDUPacket packet)
  {
    switch (packet.PID)
    {
    case CDUConstants.ENTITY: 
      CDUEntity cdu = (CDUEntity)packet;
      switch (packet.subType)
      {
      // Subtype 6 requests every listed entity; subtype 5 below only requests IDs not yet in
      // entityTable.
      case 6: 
        short count = cdu.entityListLength;
        
        System.out.println(new StringBuffer()
          .append("LocaleBody: processCDU: need to load ")
          .append(count)
          .append(" entitys...").toString());
        for (int i = 0; i < count; i++) {
          addEntity(cdu.entityList[i], (short)0);
        }
        break;
      case 5: 
        System.out
          .println(new StringBuffer()
          .append("LocaleBody: processCDU: Got ENTITY_ID_LIST with entity count: ")
          .append(cdu.entityListLength).toString());
        for (int i = 0; i < cdu.entityListLength; i++)
        {
          if (!this.entityTable.containsId(
            cdu.entityList[i]))
          {
            addEntity(cdu.entityList[i], (short)0);
          }
        }
        
        break;
      // The server reports that a requested entity does not exist. The download and any pending
      // property changes are dropped, and the ID counts as done for the initial load so that
      // loading can still finish.
      case 17: 
        int eid = cdu.getEntityID();
        DebugLog.warn(new StringBuffer()
          .append("Requested entity does not exist: ").append(eid)
          .toString());
        
        this.downloadingTable.removeEntity(eid);
        this.pendingPropertyChanges.remove(new Integer(eid));
        checkLoadComplete(eid);
        break;
      // A requested entity has arrived. Property changes that were stored while it was downloading
      // are applied before addEntity starts it through sync and skin binding.
      case 4: 
        Entity ent = cdu.getEntity();
        storeEntity(ent);
        DebugLog.debugPrint(new StringBuffer()
          .append("LocaleBody[processCDU]: received requested entity: ")
          .append(ent.getEntityName()).append(":").append(ent.getEntityID())
          .toString());
        

        Vector pendingProps = (Vector)this.pendingPropertyChanges.get(new Integer(ent.getEntityID()));
        if (pendingProps != null)
        {
          Hashtable bodyProps = null;
          Property prop = null;
          Property oldProp = null;
          bodyProps = ent.getBody().bodyPropertyList;
          while (pendingProps.size() != 0)
          {
            // Popped from the end; storePropertyChange keeps at most one entry per name, so the
            // order does not change the result.
            prop = (Property)pendingProps.remove(pendingProps.size() - 1);
            
            prop.setEntity(ent);
            oldProp = (Property)bodyProps.get(prop.getName());
            if ((oldProp != null) && 
              (!prop.getString(this).equals(oldProp.getString(this)))) {
              DebugLog.debugPrint(new StringBuffer()
              
                .append("LocaleBody[processCDU] Property DIFFERNT for ")
                .append(ent.getEntityName())
                .append(" [").append(prop.getName())
                .append("] :").append(prop.getString(this))
                .append(" : ")
                .append(oldProp.getString(this))
                .toString());
              // Callbacks are turned off so that catching up on buffered values does not fire
              // property change handlers. skinInitialized applies its pending changes with
              // callbacks left on.
              oldProp.enableCallbacks(false);
              oldProp.update(prop);
              oldProp.enableCallbacks(true);
            }
          }
          this.pendingPropertyChanges.remove(new Integer(ent.getEntityID()));
        }
        addEntity(ent);
        break;
      default: 
        super.processCDUPacket(packet);
      }
      break;
    case CDUConstants.INVENTORY: 
      this.inventoryBroker.inventoryRequest((CDUInventory)packet);
      break;
    case CDUConstants.BRAIN_ENTITY: 
      CDUBrainEntity be = (CDUBrainEntity)packet;
      
      processEntityEvent(be.getEvent());
      break;
    case CDUConstants.CONTROL: 
      CDUControl ctrl = (CDUControl)packet;
      Entity target = null;
      switch (ctrl.subType)
      {
      // Damage: intVar2 is the target ID, intVar1 the amount, entityName the source and intVar3
      // the damage type. Unknown targets are ignored.
      case 10: 
        target = this.entityTable.getEntity(ctrl.intVar2);
        if (target != null) {
          doDamage(target, ctrl.intVar1, getEntityByName(ctrl.entityName), 
            ctrl.intVar3);
        }
        break;
      // Reset: clears physics, restores health to maxHealth and sends primary 7 to the target. The
      // same event object is then reused with primary 18 for each inventory item.
      case 12: 
        target = this.entityTable.getEntity(ctrl.intVar1);
        if (target != null)
        {
          this.physicsEngine.entityReset(target.getBody());
          target.getProperty("health").setValue(this, target.getPropertyInt("maxHealth"));
          ControlEvent resetEvent = 
            (ControlEvent)EntityEventFactory.getEvent(Event.CONTROL);
          resetEvent.setPrimary((short)7);
          target.processEntityEvent(resetEvent);
          resetEvent.setPrimary((short)18);
          int count = target.getInventoryCount();
          Entity[] inventory = target.getInventoryList();
          if (inventory != null) {
            for (int i = 0; i < count; i++) {
              inventory[i].processEntityEvent(resetEvent);
            }
          }
        }
        break;
      // Respawn, done under the physics teleport lock so that physics does not move the target
      // mid-reset. Health comes from intVar1; the target gets primary 4 and its inventory primary
      // 5. For the local player, the client core state is also cleared.
      case 13: 
        target = this.entityTable.getEntity(ctrl.intVar2);
        if (target != null) {
          synchronized (this.physicsEngine.teleportLock)
          {
            target.clearPhysicsEvents();
            this.physicsEngine.entityReset(target.getBody());
            if ((target == this.playerMind) && (ctrl.subParam == 1)) {
              getString("OUT_OF_LOCALE");
              
              DebugLog.debugPrint(new StringBuffer()
                .append("LocaleBody[processCDUPacket]: OUT_OF_LOCALE : ")
                .append(this.playerMind.getEntityName())
                .toString());
            }
            target.getProperty("health").setValue(this, ctrl.intVar1);
            target.reset();
            
            if (this.projectileManager != null)
            {
              this.projectileManager.removeEntity(target);
            }
            ControlEvent respawnEvent = 
              (ControlEvent)EntityEventFactory.getEvent(Event.CONTROL);
            respawnEvent.setPrimary((short)4);
            target.processEntityEvent(respawnEvent);
            respawnEvent.setPrimary((short)5);
            int count = target.getInventoryCount();
            Entity[] inventory = target.getInventoryList();
            if (inventory != null) {
              for (int i = 0; i < count; i++) {
                inventory[i].processEntityEvent(respawnEvent);
              }
            }
            if (target == this.playerMind) {
              this.clientCore.clearState();
            }
          }
        }
        break;
      // Teleport under the teleport lock. Flag bit 4 stops motion first, with instanceStop 1 when
      // bit 1 is also set; flags 5 gives a stop with instanceStop 1, and flags 4 a stop with
      // instanceStop 0. Then position, rotation, cell property and cell locator are updated.
      case 20: 
        target = this.entityTable.getEntity(ctrl.intVar2);
        PhysicsEvent pe = 
          (PhysicsEvent)EntityEventFactory.getEvent((short)2);
        String cellName = null;
        if (target != null) {
          synchronized (this.physicsEngine.teleportLock)
          {
            if (!isStandAlone) {
              target.clearPhysicsEvents();
            }
            if ((ctrl.flags & 4L) != 0L)
            {
              long instanceStop = 0L;
              if ((ctrl.flags & 1L) != 0L) {
                instanceStop = 1L;
              }
              this.physicsEngine.moveStop(target.getBody(), false, 
                TimeKeeper.getGameTime(), instanceStop);
            }
            target.setPosition(ctrl.pos);
            target.setRotation(ctrl.rot);
            
            cellName = ctrl.cellName;

            target.getProperty("cell").setValue(this, ctrl.cellName);

            _entityChangedCell(target, getCellID(cellName));
            
            // Only remote entities take the first physicsParams entry from the packet; the local
            // player keeps its own motion state.
            if ((pe != null) && 
              (target.getEntityID() != this.playerMind.getEntityID()))
            {
              PhysicsParams params = 
                (PhysicsParams)ctrl.physicsParamList.elementAt(0);
              pe.eventTime = ctrl.timeStamp;
              pe.setType(PhysicsEvent.PHYSICS_PARAMS);
              
              pe.setParams(params);
              pe.setEntity(target);
              
              processPhysicsEvent(pe);
            }
            
            this.physicsEngine.initializeEntity(target);
            // Entities with a mind report the frozen state back to the server in a CONTROL subtype
            // 21 packet addressed to the locale.
            if (target.hasMind())
            {
              CDUControl frozenCtrl = 
                (CDUControl)PacketFactory.getPacket(CDUConstants.CONTROL);
              
              frozenCtrl.set(this.clientCore.getPlayerId(), 
                getEntityID(), -1, (byte)21);
              
              frozenCtrl.intVar2 = target.getEntityID();
              frozenCtrl.isFrozen = ctrl.isFrozen;
              dispatchCDUPacket(frozenCtrl);
            }
            if (target.isType(5)) {
              target.setEntityCollision(false);
            }
          }
          // Sent after the lock is released, so that handlers of primary 17 run outside it.
          ControlEvent respawnEvent = 
            (ControlEvent)EntityEventFactory.getEvent(Event.CONTROL);
          respawnEvent.setPrimary((short)17);
          target.processEntityEvent(respawnEvent);
        }
        break;
      // Bulk physics state, one entry per entity: each known entity gets its params, position,
      // rotation and animation at the current game time and joins the in-motion set. IDs that are
      // not loaded are logged and skipped.
      case 18: 
        for (int i = 0; i < ctrl.physicsParamList.size(); i++)
        {
          PhysicsParams params = 
            (PhysicsParams)ctrl.physicsParamList.elementAt(i);
          
          target = getEntity(params.entityID);
          if (target != null)
          {
            target.setPhysicsParams(params);
            target.setPosition(params.pos);
            target.setRotation(params.rot);
            
            this.physicsEngine.addEntityInMotion(target);
            long cTime = TimeKeeper.getGameTime();
            target.setAnimationState(params.animState, cTime);
            target.setAnimation(params.animation, false, cTime);
          }
          else
          {
            DebugLog.warn(new StringBuffer()
              .append("LB: hmm.. guess the entity disconnected while we logged in = ")
              .append(params.entityID)
              .toString());
          }
        }
        break;
      default: 
        super.processCDUPacket(packet);
      }
      break;
    default: 
      super.processCDUPacket(packet);
    }
  }
  
  /**
   * Returns the new health. In stand-alone mode, or for a target that is not alive, health is
   * returned unchanged. Health is not clamped, so 30 health hit by 45 returns -15 after the target
   * dies.
   */
  public int doDamage(Entity target, int damage, Entity source, 
    int damageType)
  {
    if (isStandAlone) {
      return target.getHealth();
    }
    if (target.isAlive())
    {
      String sourceName = (source != null) ? source.getEntityName() : null;
      Property hp = target.getProperty("health");
      int health = hp.getInt(this);
      health -= damage;
      hp.setValue(this, health);
      ControlEvent damageEvent = 
        (ControlEvent)EntityEventFactory.getEvent(Event.CONTROL);
      // Primary 6 carries the damage type as its secondary value and the source name as its label,
      // so the target can report who hit it.
      damageEvent.setValues((short)6, (short)damageType);
      damageEvent.label = sourceName;
      target.processEntityEvent(damageEvent);
      if (health <= 0)
      {
        target.die(sourceName);
        ControlEvent dieEvent = 
          (ControlEvent)EntityEventFactory.getEvent(Event.CONTROL);
        
        dieEvent.setValues((short)13, (short)damageType);
        dieEvent.label = sourceName;
        target.processEntityEvent(dieEvent);
        // The die event object is reused with primary 14 and sent to every inventory item after
        // the target has had primary 13.
        dieEvent.setPrimary((short)14);
        int count = target.getInventoryCount();
        Entity[] inventory = target.getInventoryList();
        if (inventory != null) {
          for (int i = 0; i < count; i++) {
            inventory[i].processEntityEvent(dieEvent);
          }
        }
      }
      return health;
    }
    return target.getHealth();
  }
  
  /**
   * Passes the received entity to the client core's removeEntity before processCDUPacket adds it
   * to this locale.
   */
  public void storeEntity(Entity ent)
  {
    this.clientCore.removeEntity(ent);
  }
  
  /**
   * A listener is first told about every already-loaded entity whose name starts with prefix,
   * under the entityTable lock, and is then kept for future loads. A null or empty prefix is
   * ignored. Unregistering first leaves each listener with at most one prefix.
   */
  public void registerForNewlyLoadedEntities(Entity listener, String prefix)
  {
    if ((prefix == null) || (prefix.length() == 0)) {
      return;
    }
    unregisterForNewlyLoadedEntities(listener);
    
    boolean found = false;
    for (int i = 0; i < this.pendingRegistrations.size(); i++)
    {
      PendingEntityRegistration per = (PendingEntityRegistration)this.pendingRegistrations
        .elementAt(i);
      if ((per.entity == listener) && (per.prefix.equals(prefix)))
      {
        found = true;
        break;
      }
    }
    if (found) {
      return;
    }
    synchronized (this.entityTable)
    {
      Entity loadedEntity = null;
      EntityTable.EntityEnumerator entitys = this.entityTable.getEnumerator();
      while (entitys.hasMoreElements())
      {
        loadedEntity = entitys.nextEntity();
        if (loadedEntity.getEntityName().startsWith(prefix))
        {
          listener.entityIsLoaded(loadedEntity);
        }
      }
    }
    PendingEntityRegistration per = 
      new PendingEntityRegistration(listener, prefix);
    this.pendingRegistrations.addElement(per);
  }
  
  public void unregisterForNewlyLoadedEntities(Entity listener)
  {
    for (int i = 0; i < this.pendingRegistrations.size(); i++) {
      if (((PendingEntityRegistration)this.pendingRegistrations.elementAt(i)).entity == listener)
      {
        this.pendingRegistrations.removeElementAt(i);
        // Steps back after removing so that the element shifted into slot i is also checked.
        i--;
      }
    }
  }
  
  /**
   * Called for each entity that finishes loading and for each pending child when it is attached;
   * it matches by name prefix.
   */
  private void notifyNewlyLoaded(Entity ent)
  {
    for (int i = 0; i < this.pendingRegistrations.size(); i++)
    {
      PendingEntityRegistration per = (PendingEntityRegistration)this.pendingRegistrations
        .elementAt(i);
      if (ent.getEntityName().startsWith(per.prefix))
      {
        per.entity.entityIsLoaded(ent);
      }
    }
  }
  
  /**
   * Only EntityChangeEvent subtypes are handled: 1 adds the ID, 6 removes it and detaches it from
   * a parent inventory, and 2 removes it without that detach. Other events are ignored.
   */
  public void processEntityEvent(Event event)
  {
    if ((event instanceof EntityChangeEvent))
    {
      EntityChangeEvent ece = (EntityChangeEvent)event;
      switch (ece.subType)
      {
      case 1: 
        addEntity(ece.entityId, (short)0);
        break;
      case 6: 
        removeEntityById(ece.entityId, true);
        break;
      case 2: 
        removeEntityById(ece.entityId, false);
        break;
      }
    }
    else if ((event instanceof ControlEvent)) {}
  }
  
  public void loggedIn()
  {
    EntityTable.EntityEnumerator entitys = this.entityTable.getEnumerator();
    // One event object with primary 2 is shared by every loaded entity.
    ControlEvent loginEvent = 
      (ControlEvent)EntityEventFactory.getEvent(Event.CONTROL);
    
    loginEvent.setPrimary((short)2);
    while (entitys.hasMoreElements())
    {
      Entity ent = entitys.nextEntity();
      if (ent != null) {
        ent.processEntityEvent(loginEvent);
      }
    }
  }
  
  /**
   * Returns false only when the cached entity's body is itself a LocaleBody; it returns true when
   * the ID is already loaded or downloading and nothing is done.
   */
  public boolean addEntity(int entityID, short flags)
  {
    if ((!this.entityTable.containsId(entityID)) && 
      (!this.downloadingTable.containsId(entityID)))
    {
      // The client core cache is tried first; on a miss, the ID is marked as downloading and
      // requested, and the reply comes back as ENTITY subtype 4 or 17.
      Entity ent = this.clientCore.getEntity(entityID);
      if (ent != null)
      {
        EntityBody enBody = ent.getBody();
        if ((enBody instanceof LocaleBody)) {
          return false;
        }
        addEntity(enBody);
      }
      else
      {
        DebugLog.debugPrint(new StringBuffer()
          .append("LocaleBody[addEntity]: --> Requesting an EntityID : ")
          .append(entityID)
          .toString());
        
        this.downloadingTable.addEntity(entityID, this);
        

        CDUResourceRequest entityReq = 
          (CDUResourceRequest)PacketFactory.getPacket(CDUConstants.RESOURCE_REQUEST);
        
        entityReq.set(getEntityID(), getEntityID(), -1, (byte)6, 
          entityID, this.clientCore.getPlayerId());
        
        this.clientCore.sendPacket(entityReq);
      }
    }
    return true;
  }
  
  /**
   * Starts loading an entity object. Bodies outside stand-alone mode first go through sync. When
   * waitForSync() is true, postSyncAddEntity is deferred until entitySynced is called. The locale
   * itself is never added.
   */
  public boolean addEntity(Entity entity)
  {
    if ((this.entityTable.containsId(entity.getEntityID())) && 
      (this.syncEntityTable.containsId(entity.getEntityID()))) {
      return false;
    }
    // isVisible() also advances the load wait counter
    if ((entity.isType(1)) && (isVisible())) {}
    if (entity != this)
    {
      if ((!isStandAlone) && (entity.isBody()))
      {
        this.syncEntityTable.addEntity(entity.getEntityID(), entity);
        entity.sync(this);
        if (entity.waitForSync()) {
          return true;
        }
      }
      return postSyncAddEntity(entity);
    }
    return false;
  }
  
  /**
   * Second stage of loading, run after sync. It runs coreInitialize once, keeps only the local
   * player's own basket, and resolves the cell property before passing the entity to the client
   * core.
   */
  private synchronized boolean postSyncAddEntity(Entity entity)
  {
    if ((isStandAlone) && (entity.isType(1))) {
      this.standAloneMind.addEntity(entity);
    }
    try
    {
      // If coreInitialize throws, the entity is dropped from the sync table and, during the
      // initial load, counted as done so that the load can still finish.
      if (!entity.isInitialized()) {
        entity.coreInitialize(this);
      }
    }
    catch (Exception ex)
    {
      DebugLog.warnWithException(
      
        new StringBuffer()
        .append("Entity \"")
        .append(entity.getEntityName())
        .append("\" threw an exception ")
        
        .append("during coreInitialize().  It will NOT be loaded")

        .toString(), ex);
      
      this.syncEntityTable.removeEntity(entity.getEntityID());
      if (!isVisible()) {
        checkLoadComplete(entity.getEntityID());
      }
      return false;
    }
    // Entities that are not type 1 continue as their body object.
    if (!entity.isType(1)) {
      entity = entity.getBody();
    }
    // Type 8192 entities owned by another player stop here, returning true without cell setup; the
    // local player's own becomes the PlayerMind basket.
    if (entity.isType(8192))
    {
      if (entity.getPropertyInt("ownerEID") != 
        this.playerMind.getEntityID()) {
        return true;
      }
      ((PlayerMind)this.playerMind).setBasket((BasketBody)entity);
      
      DebugLog.debugPrint(new StringBuffer().append("LocaleBody:  FOUND BASKET: ")
        .append(entity.getEntityID()).append("  ownerEID: ").append(entity.getPropertyInt("ownerEID")).append(" player: ")
        .append(this.playerMind.getEntityID()).toString());
    }
    


    // An empty cell name is only logged; the lookup below then fails and falls back to cell 0.
    String cellName = entity.getProperty("cell").getString(this);
    if (cellName.length() == 0) {
      DebugLog.warnWithException(new StringBuffer()
        .append("LocaleBody:  entity: ")
        .append(entity.getEntityName()).append("  has NO cell property defined.  Exiting...")
        .toString(), new Throwable());
    }
    int cellID = -1;
    for (int i = 0; i < this.cellList.length; i++) {
      if (cellName.equals(this.cellList[i].name)) {
        cellID = i;
      }
    }
    if (cellID == -1)
    {
      DebugLog.warnWithException(new StringBuffer()
        .append("LocaleBody:  invalid cellName for entity: ")
        .append(entity.getEntityName()).append("  cellName: ")
        .append(cellName).toString(), new Throwable());
      for (int i = 0; i < this.cellList.length; i++) {
        DebugLog.debugPrint(new StringBuffer()
          .append("  LocaleBody[postSyncAddEntity]: available cell name: ")
          .append(this.cellList[i].name).toString());
      }
      // An unknown cell name is replaced with the first cell's name so that the entity always ends
      // up with a valid cell.
      int i = 0;
      cellName = this.cellList[0].name;
    }
    entity.getProperty("cell").setValue(this, cellName);
    this.clientCore.setEntityState(entity, 0);
    
    return true;
  }
  
  /**
   * Final loading stage, reached when a skin has been bound, either through the skin manager or
   * straight from initializeSkin. It moves the entity into the loaded tables, applies buffered
   * properties, initializes it, starts inventory loading, links parents and children, sets
   * lighting and advances the load progress.
   */
  public void skinInitialized(Skin skin, Skinable skinable)
  {
    Entity entity = (Entity)skinable;
    entity.skinBound(skin);
    if (isStandAlone) {
      entity.getMind().skinBound(skin);
    }
    this.physicsEngine.entitySkinChanged(entity);
    
    // Physics has already been told about the skin change, but an entity that is already loaded is
    // not added or initialized a second time.
    if (this.entityTable.containsId(entity.getEntityID()))
    {
      DebugLog.debugPrint(new StringBuffer()
        .append("LocaleBody[skinInitialized]: DUPLICATE! for ")
        .append(entity.getEntityName()).toString());
      return;
    }
    // Type 131072 entities are cast to LightBody and given fresh render state.
    if (entity.isType(131072))
    {
      LightBody lb = (LightBody)entity;
      lb.rtData = new LightBodyState(entity);
    }
    this.syncEntityTable.removeEntity(entity.getEntityID());
    this.entityTable.addEntity(entity.getEntityID(), entity);
    
    this.nameToEIDTable.put(entity.getEntityName(), 
      new Integer(entity.getEntityID()));
    this.entityNameCompletion.addItem(entity.getEntityName());
    
    this.downloadingTable.removeEntity(entity.getEntityID());
    

    Vector pendingProps = 
      (Vector)this.pendingPropertyChanges.get(new Integer(entity
      .getEntityID()));
    if (pendingProps != null)
    {
      Hashtable bodyProps = null;
      Property prop = null;
      Property oldProp = null;
      bodyProps = entity.getBody().bodyPropertyList;
      while (pendingProps.size() != 0)
      {
        prop = (Property)pendingProps.remove(pendingProps.size() - 1);
        
        prop.setEntity(entity);
        oldProp = (Property)bodyProps.get(prop.getName());
        if ((oldProp != null) && 
          (!prop.getString(this).equals(oldProp.getString(this)))) {
          DebugLog.debugPrint(new StringBuffer()
            .append("LocaleBody[processCDU] Property DIFFERNT for ")
            .append(entity.getEntityName()).append(" [").append(prop.getName())
            .append("] :").append(prop.getString(this)).append(" : ")
            .append(oldProp.getString(this)).toString());
          oldProp.update(prop);
        }
      }
      this.pendingPropertyChanges.remove(new Integer(entity.getEntityID()));
    }
    if (entity.isType(1)) {
      this.playerCount += 1;
    }
    // If initialization throws, the entity is taken out of the loaded tables again and counted as
    // done for the initial load.
    try
    {
      if (isStandAlone)
      {
        entity.getMind().initialize();
        entity.getBody().initialize();
      }
      else if (!entity.isInitialized())
      {
        entity.initialize();
      }
    }
    catch (Exception ex)
    {
      DebugLog.warnWithException(new StringBuffer()
        .append("Got an exception from entity: ")
        .append(entity.getEntityName()).toString(), ex);
      
      this.entityTable.removeEntity(entity.getEntityID());
      this.nameToEIDTable.remove(entity.getEntityName());
      this.entityNameCompletion.removeItem(entity.getEntityName());
      checkLoadComplete(entity.getEntityID());
      
      return;
    }
    int[] inventoryIDs = entity.getInitialInventory();
    // With no inventory, ALL_LOADED is sent at once; otherwise every child ID is recorded under
    // the parent's name and requested, from the last index to the first.
    if ((inventoryIDs == null) || (inventoryIDs.length == 0))
    {
      InventoryEvent invEvent = (InventoryEvent)EntityEventFactory.getEvent(Event.INVENTORY);
      
      invEvent.setAction(InventoryEvent.ALL_LOADED, 0);
      entity.processEntityEvent(invEvent);
    }
    else
    {
      Vector loadingItems = new Vector(inventoryIDs.length);
      this.inventoryPending.put(entity.getEntityName(), loadingItems);
      for (int i = inventoryIDs.length - 1; i >= 0; i--) {
        loadingItems.addElement(new Integer(inventoryIDs[i]));
      }
      for (int i = inventoryIDs.length - 1; i >= 0; i--) {
        addEntity(inventoryIDs[i], (short)0);
      }
      entity.initialInventory = null;
    }
    int parentEID = entity.getPropertyInt("parentEID");
    Entity parentEntity;
    // parentEID equal to the locale's ID, or 0, means a top-level entity; any other value must be
    // loaded before this entity can be attached.
    if ((parentEID != getEntityID()) && (parentEID != 0))
    {
      parentEntity = getEntity(parentEID);
      if (parentEntity == null)
      {
        // Without its parent, the child is parked and counts as loaded. Lighting and load
        // notification wait until the parent arrives and attaches it.
        this.pendingChildren.add(entity);
        checkLoadComplete(entity.getEntityID());
        return;
      }
      attachInventoryChild(parentEntity, entity);
    }
    int i;
    if (this.pendingChildren.size() > 0) {
      // Walks backwards so that removing an attached child does not skip the next one.
      for (i = this.pendingChildren.size() - 1; i >= 0; i--)
      {
        parentEntity = (Entity)this.pendingChildren.elementAt(i);
        
        if (parentEntity.getPropertyInt("parentEID") == entity
          .getEntityID())
        {
          attachInventoryChild(entity, parentEntity);
          this.pendingChildren.remove(i);
          notifyNewlyLoaded(parentEntity);
        }
      }
    }
    recalcEntityLighting(entity);
    // Top-level type 5 entities are initialized in physics here; teleports do the same in
    // processCDUPacket.
    if ((parentEID == getEntityID()) && (entity.isType(5))) {
      this.physicsEngine.initializeEntity(entity);
    }
    // While the initial load is running, each loaded entity removes its ID from the waiting list
    // and moves the progress bar forward.
    if (!isVisible())
    {
      checkLoadComplete(entity.getEntityID());
      this.loadProgress += 0.2F / this.initialEntityCount;
      this.progressMessage[0] = "loaded entity";
      this.uiManager.showLocalizedMessage("Entity loaded", 
        this.progressMessage, this.loadProgress);
    }
    notifyNewlyLoaded(entity);
  }
  
  /**
   * Chooses the add mode from the parent's pending list. With pending children [12, 11], child 11
   * is added with mode 3 because one child is still pending; child 12 then empties the list and
   * gets mode 4. Children not in the list, and parents with no list, use the plain add.
   */
  private void attachInventoryChild(Entity parent, Entity child)
  {
    Vector loadingItems = 
      (Vector)this.inventoryPending.get(parent.getEntityName());
    if (loadingItems != null)
    {
      if (loadingItems.remove(new Integer(child.getEntityID())))
      {
        if (loadingItems.size() == 0)
        {
          DebugLog.debugPrint(new StringBuffer()
            .append("\n\n\n\n\n*** ALL LOADED for the parent ")
            .append(parent.getEntityName())
            .append(" child is ")
            .append(child.getEntityName())
            .toString());
          parent.addInventoryItem(child, (byte)4, this);
        }
        else
        {
          parent.addInventoryItem(child, (byte)3, this);
        }
      }
      else {
        parent.addInventoryItem(child, this);
      }
    }
    else {
      parent.addInventoryItem(child, this);
    }
  }
  
  /**
   * Callback for entities whose sync was deferred in addEntity(Entity).
   */
  public void entitySynced(Entity entity)
  {
    postSyncAddEntity(entity);
  }
  
  public Entity getEntity(int entityID)
  {
    return this.entityTable.getEntity(entityID);
  }
  
  public Entity getSyncEntity(int eid)
  {
    return this.syncEntityTable.getEntity(eid);
  }
  
  /**
   * Returns null for a null or unknown name.
   */
  public Entity getEntityByName(String entityName)
  {
    if (entityName != null)
    {
      Integer entityID = 
        (Integer)this.nameToEIDTable.get(entityName);
      if (entityID != null) {
        return this.entityTable.getEntity(entityID);
      }
    }
    return null;
  }
  
  /**
   * Returns 0 for a name that is not loaded.
   */
  public int getEntityIDByName(String entityName)
  {
    Integer id = null;
    id = 
      (Integer)this.nameToEIDTable.get(entityName);
    if (id != null) {
      return id.intValue();
    }
    return 0;
  }
  
  public String getEntityName(int entityID)
  {
    Entity entity = this.entityTable.getEntity(entityID);
    if (entity != null) {
      return entity.getEntityName();
    }
    return "Unknown";
  }
  
  /**
   * Appends to the caller's vector without clearing it, and holds the entityTable lock while
   * copying.
   */
  public void getEntitys(Vector entities)
  {
    synchronized (this.entityTable)
    {
      EntityTable.EntityEnumerator ele = this.entityTable
        .getEnumerator();
      while (ele.hasMoreElements())
      {
        Entity ent = ele.nextEntity();
        entities.addElement(ent);
      }
    }
  }
  
  /**
   * With onlyThisLocale false, every entity gets control primary 3 and, outside stand-alone mode,
   * has its body destroyed. With true, type-1 entities and entities whose parent is one of them
   * are kept and everything else is destroyed. After that the locale drops its references.
   */
  public void unloadLocale(boolean onlyThisLocale)
  {
    DebugLog.debugPrint(new StringBuffer()
      .append("LocaleBody - unloadLocale() called on ")
      .append(getEntityName())
      .append(" - loadingNextLocale: ")
      .append(onlyThisLocale).toString());
    
    EntityTable.EntityEnumerator entitys = null;
    
    ControlEvent unloadEvent = null;
    if (!onlyThisLocale)
    {
      entitys = this.entityTable.getEnumerator();
      unloadEvent = (ControlEvent)EntityEventFactory.getEvent(Event.CONTROL);
      unloadEvent.setPrimary((short)3);
      while (entitys.hasMoreElements())
      {
        Entity ent = entitys.nextEntity();
        if (ent != null)
        {
          ent.processEntityEvent(unloadEvent);
          if (!isStandAlone) {
            ent.getBody().destroyed();
          }
        }
      }
    }
    else if (!isStandAlone)
    {
      Vector allEntities = new Vector(100);
      getEntitys(allEntities);
      
      Vector remainingPlayers = new Vector(64);
      // First pass collects the type-1 entities so that the second pass can keep the items they
      // own.
      for (int i = 0; i < allEntities.size(); i++)
      {
        Entity ent = (Entity)allEntities
          .elementAt(i);
        if (ent.isType(1)) {
          remainingPlayers.addElement(ent);
        }
      }
      for (int i = 0; i < allEntities.size(); i++)
      {
        Entity ent = (Entity)allEntities
          .elementAt(i);
        if ((!ent.isType(1)) && 
          (!containsEntityId(remainingPlayers, ent.getParentEID())))
        {
          ent.getBody().destroyed();
        }
      }
    }
    PauseController.getInstance().removeListener(this);
    if (this.inventoryBroker != null) {
      this.inventoryBroker = null;
    }
    this.entityTable = null;
    this.downloadingTable = null;
    this.nameToEIDTable = null;
    this.syncEntityTable = null;
    this.pendingChildren = null;
    
    this.inventoryPending = null;
    this.waitingInitialEntities = null;
    this.previousVisibleEntities = null;
    this.currentVisibleEntities = null;
    this.visibleEntityList = null;
    this.visibleEntitiesBuffer = null;
    this.editedEntity = null;
    
    this.pendingRegistrations.clear();
    

    this.standAloneMind = null;
    
    // From here on, localeData, cellList, the physics engine and the helpers are null, so any
    // later update or query on this locale fails.
    this.localeData.unload();
    this.localeData = null;
    this.physicsEngine = null;
    this.cellList = null;
    
    this.targetFinder.unload();
    this.targetFinder = null;
    
    this.entityCellLocator.unloadLocale();
    this.entityCellLocator = null;
    
    this.collisionDetector.unload();
    this.collisionDetector = null;
    this.floorHeightCalculator.reset();
    this.floorHeightCalculator = null;
    this.soundLoudness = null;
    this.entityNameCompletion = null;
    
    System.gc();
  }
  
  /**
   * Linear search by entity ID.
   */
  private boolean containsEntityId(Vector entities, int id)
  {
    for (int i = 0; i < entities.size(); i++) {
      if (id == ((Entity)entities.elementAt(i)).getEntityID()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * The movement and force methods below forward to the physics engine; overloads without a time
   * argument use the current game time.
   */
  public final void processPhysicsEvent(PhysicsEvent pe)
  {
    this.physicsEngine.processPhysicsEvent(pe);
  }
  
  public final boolean moveForward(Entity target, boolean forward)
  {
    return this.physicsEngine.moveForward(target, forward, 
      TimeKeeper.getGameTime());
  }
  
  public final boolean moveForward(Entity target, boolean forward, long time)
  {
    return this.physicsEngine.moveForward(target, forward, time);
  }
  
  public final boolean moveBackward(Entity target, boolean backward)
  {
    return moveBackward(target, backward, TimeKeeper.getGameTime());
  }
  
  public final boolean moveBackward(Entity target, boolean backward, long time)
  {
    return this.physicsEngine.moveBackward(target, backward, time);
  }
  
  public final boolean moveStraffe(Entity target, boolean left, int duration)
  {
    return moveStraffe(target, left, duration, TimeKeeper.getGameTime());
  }
  
  public final boolean moveStraffe(Entity target, boolean left, int duration, long time)
  {
    return this.physicsEngine.moveStraffe(target, left, duration, time);
  }
  
  public final void moveStop(Entity target, boolean syncRotation)
  {
    moveStop(target, syncRotation, TimeKeeper.getGameTime());
  }
  
  public final void moveStop(Entity target, boolean syncRotation, long time)
  {
    // Passes instanceStop 0; only teleports in processCDUPacket pass 1.
    this.physicsEngine.moveStop(target, syncRotation, time, 0L);
  }
  
  public final void stopRotation(Entity target, long time)
  {
    this.physicsEngine.stopRotation(target, time);
  }
  
  /**
   * Does nothing on the client side.
   */
  public void moveTo(Entity target, float[] position, int entityID, int duration, int speed, MotionListener listener, int updateDelay)
  {
  }
  
  public void applyForce(Entity target, float[] forceVect, byte forceType, boolean zeroVelocity, long time)
  {
    this.physicsEngine.applyForce(target, forceVect, forceType, zeroVelocity, 
      time);
  }
  
  /**
   * This overload always zeroes the velocity before applying the force.
   */
  public void applyForce(Entity target, float[] forceVect, byte forceType, long time)
  {
    this.physicsEngine.applyForce(target, forceVect, forceType, true, time);
  }
  
  public void applyForce(Entity target, float[] forceVect, byte forceType)
  {
    applyForce(target, forceVect, forceType, TimeKeeper.getGameTime());
  }
  
  public void applyRotation(Entity target, float[] direction)
  {
    applyRotation(target, direction, TimeKeeper.getGameTime());
  }
  
  public void applyRotation(Entity target, float[] direction, long time)
  {
    this.physicsEngine.applyRotation(target, direction, time);
  }
  
  public void applySlerpRotation(Entity target, float[] direction, int speed)
  {
    this.physicsEngine.applySlerpRotation(target, direction, speed, 
      TimeKeeper.getGameTime());
  }
  
  public void applyFixedRotation(Entity target, float[] direction)
  {
    applyFixedRotation(target, direction, TimeKeeper.getGameTime());
  }
  
  public void applyTurn(Entity target, float angle, int duration)
  {
    this.physicsEngine.applyTurn(target, angle, duration, 
      TimeKeeper.getGameTime());
  }
  
  public void applyFixedRotation(Entity target, float[] direction, long time)
  {
    this.physicsEngine.applyFixedRotation(target, direction, time);
  }
  
  public void entityPhysicsEngineReset(Entity entity)
  {
    if (entity != null) {
      this.physicsEngine.entityReset(entity.getBody());
    }
  }
  
  /**
   * Reads the named entity's "wiz" property; unknown names give false.
   */
  public final boolean isWizard(String wizName)
  {
    Integer entityID = 
      (Integer)this.nameToEIDTable.get(wizName);
    if (entityID != null)
    {
      Entity wiz = this.entityTable.getEntity(entityID);
      if (wiz != null) {
        return wiz.getPropertyBool("wiz");
      }
    }
    return false;
  }
  
  /**
   * True only for a loaded entity of type 1.
   */
  public boolean isPlayer(String playerName)
  {
    Integer entityID = 
      (Integer)this.nameToEIDTable.get(playerName);
    if (entityID != null)
    {
      Entity player = this.entityTable.getEntity(entityID);
      if ((player != null) && (player.isType(1))) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Recomputes when asked about a cell other than the player's last cell or when the list is
   * dirty, but the recomputation is always based on the player's current cell. ignoreHidden true
   * returns every entity in view, including hidden ones. Both vectors are live, and the next
   * update swaps or clears them.
   */
  public Vector getVisibleCellEntitys(int cellID, boolean ignoreHidden)
  {
    if ((cellID != this.lastPlayerCellID) || (this.cellVisibilityDirty))
    {
      updateCellVisibility();
      updateVisibleEntities();
    }
    if (ignoreHidden) {
      return this.currentVisibleEntities;
    }
    return this.visibleEntityList;
  }
  
  /**
   * The sound, video and instrument methods below forward to the media manager returned by the
   * client core's getWorld().
   */
  public int initSound(String soundFile)
  {
    return this.mediaManager.loadSound(soundFile);
  }
  
  public int initSound(String soundFile, byte musicType, boolean looping)
  {
    return this.mediaManager.loadSoundWithType(soundFile, musicType, looping);
  }
  
  public int initSound(String soundFile, byte musicType, AudioEventListener listener)
  {
    return this.mediaManager.loadSoundWithListener(soundFile, musicType, listener);
  }
  
  public void playSound(int clipID)
  {
    this.mediaManager.playSound2(clipID);
  }
  
  public void stopSound(int clipID)
  {
    this.mediaManager.stopSound2(clipID);
  }
  
  public void pauseSound(int clipID, boolean pause)
  {
    this.mediaManager.pauseSound(clipID, pause);
  }
  
  public void closeSound(int clipID)
  {
    this.mediaManager.closeSound2(clipID);
  }
  
  public void muteSound(int clipID, boolean mute)
  {
    this.mediaManager.muteSound2(clipID, mute);
  }
  
  public void playSoundLoop(int clipID, boolean looping)
  {
    this.mediaManager.playSoundLooped(clipID, looping);
  }
  
  public void setSoundVolume(int clipID, float volume)
  {
    this.mediaManager.setSoundGain(clipID, volume);
  }
  
  public final void setSoundBalance(int clipID, float balance)
  {
    this.mediaManager.setSoundBalance(clipID, balance);
  }
  
  /**
   * Sums the source level, the aperture attenuation and the material cost, and floors the result
   * at 0. With plugDb 40, an aperture attenuation of -10 and a material cost of -35, the sum is
   * -5, so 0 is returned.
   */
  public float adjustSoundLoudness(float plugDb, String attenuationType, int modAperture)
  {
    int dbCost = this.soundLoudness.getMaterialAttenuation(attenuationType);
    float loudness = plugDb + this.soundLoudness.getAttenuation(modAperture) + dbCost;
    if (loudness >= 0.0F) {
      return loudness;
    }
    return 0.0F;
  }
  
  public int initVideo(String name, int[] textureResolution, MediaInitializer init)
  {
    return this.mediaManager.loadVideoWithListener(name, textureResolution, init);
  }
  
  public int initVideo(String clipString, String textureName, MediaInitializer init)
  {
    return this.mediaManager.loadVideoFile(clipString, textureName, init);
  }
  
  /**
   * Forwards the texture ID to the media manager's setAudioConfig.
   */
  public void refreshTexture(int textureID)
  {
    this.mediaManager.setAudioConfig(textureID);
  }
  
  public void playVideo(int clipID)
  {
    this.mediaManager.playVideo(clipID);
  }
  
  public void stopVideo(int clipID)
  {
    this.mediaManager.stopVideo(clipID);
  }
  
  public void pauseVideo(int clipID)
  {
    this.mediaManager.pauseVideo(clipID);
  }
  
  public void muteVideo(int clipID, boolean mute)
  {
    this.mediaManager.muteVideo(clipID, mute);
  }
  
  public void closeVideo(int clipID)
  {
    this.mediaManager.closeVideo2(clipID);
  }
  
  public void playVideoLoop(int clipID, boolean looping)
  {
    this.mediaManager.playVideoLooped(clipID, looping);
  }
  
  public void setVideoVolume(int clipID, float volume)
  {
    this.mediaManager.setVideoGain(clipID, volume);
  }
  
  public final void setVideoBalance(int clipID, float balance)
  {
    this.mediaManager.setVideoBalance(clipID, balance);
  }
  
  public VideoPlayer getVideoPlayer(int clipID)
  {
    return this.mediaManager.getVideo(clipID);
  }
  
  public synchronized int initMusicalInstrument(int initFlags)
  {
    return this.mediaManager.loadInstrument(initFlags);
  }
  
  public void playNote(int instrumentID, int note, int velocity, int duration)
  {
    this.mediaManager.playNote2(instrumentID, note, velocity, 
      duration);
  }
  
  public void setInstrument(int instrumentID, int instrument)
  {
    this.mediaManager.setInstrument2(instrumentID, instrument);
  }
  
  public void setMusicalInstrumentVolume(int instrumentID, float volume)
  {
    this.mediaManager.setInstrumentLevel(instrumentID, volume);
  }
  
  public void setMusicalInstrumentBalance(int instrumentID, float balance)
  {
    this.mediaManager.setInstrumentBalance(instrumentID, balance);
  }
  
  public void muteMusicalInstrument(int instrumentID, boolean mute)
  {
    this.mediaManager.muteInstrument(instrumentID, mute);
  }
  
  public final long getWorldTime()
  {
    return TimeKeeper.getGameTime();
  }
  
  /**
   * setProjectileManager must have been called first.
   */
  public void addProjectile(Projectile proj)
  {
    this.projectileManager.addProjectile(proj);
  }
  
  /**
   * Chat listener registration does nothing in this class.
   */
  public void addChatListener(Entity bodyListener) {}
  
  public void removeChatListener(Entity bodyListener) {}
  
  /**
   * For a loaded entity: updates the player count, optionally detaches it from its parent's
   * inventory, removes it from every table, from physics and projectiles, from its cell and from
   * the visible set, then returns it to the client core and destroys it. For an ID that is not
   * loaded, any sync or download is cancelled instead.
   */
  private void removeEntityById(int id, boolean incloudingFixed)
  {
    Entity removeEnt = this.entityTable.getEntity(id);
    boolean found = false;
    if (removeEnt != null)
    {
      if (removeEnt.isType(1))
      {
        this.playerCount -= 1;
        DebugLog.debugPrint(new StringBuffer()
          .append("LocaleBody: there is now ")
          .append(this.playerCount)
          .append(" players connected")
          .toString());
      }
      int parentEID = removeEnt.getPropertyInt("parentEID");
      // Only fires when incloudingFixed is set and the entity has a real parent, which must be
      // loaded. The child gets inventory action 6 naming the parent, and the parent gets REMOVE
      // naming the child.
      if ((incloudingFixed) && (parentEID != getEntityID()) && (parentEID != 0))
      {
        Entity parentEnt = 
          getEntity(parentEID);
        parentEnt.removeInventoryItem(id);
        InventoryEvent invEvent = (InventoryEvent)EntityEventFactory.getEvent(Event.INVENTORY);
        
        invEvent.setAction((byte)6, parentEnt.getEntityID());
        removeEnt.processEntityEvent(invEvent);
        invEvent = (InventoryEvent)EntityEventFactory.getEvent(Event.INVENTORY);
        
        invEvent.setAction(InventoryEvent.REMOVE, removeEnt.getEntityID());
        parentEnt.processEntityEvent(invEvent);
      }
      // The name is read before the entity leaves entityTable, because the lookup needs it.
      this.nameToEIDTable.remove(this.entityTable.getEntity(id).getEntityName());
      this.entityTable.removeEntity(id);
      this.entityNameCompletion.removeItem(removeEnt.getEntityName());
      
      this.physicsEngine.entityRemoved(removeEnt);
      if (this.projectileManager != null) {
        this.projectileManager.removeEntity(removeEnt);
      }
      if (removeEnt.getCellID() >= 0)
      {
        this.cellList[removeEnt.getCellID()].removeEntity(removeEnt);
        DebugLog.debugPrint(new StringBuffer()
          .append("Remove Entity \"")
          .append(removeEnt.getEntityName())
          .append("\" from cell = ")
          .append(removeEnt.getCellID())
          .toString());
      }
      this.currentVisibleEntities.removeElement(removeEnt);
      
      // The removed entity is passed to the client core's addEntity.
      this.clientCore.addEntity(removeEnt);
      removeEnt.destroyed();
    }
    else
    {
      if (getSyncEntity(id) != null)
      {
        this.syncEntityTable.removeEntity(id);
        found = true;
      }
      if (this.downloadingTable.getEntity(id) != null)
      {
        this.downloadingTable.removeEntity(id);
        found = true;
      }
      // During the initial load, a removed ID counts as done and is dropped from localePlayers.
      // For example, [4, 9, 7] with 9 removed becomes [4, 7] by copying the parts before and after
      // index 1.
      if (!isVisible())
      {
        if (checkLoadComplete(id)) {
          found = true;
        }
        for (int i = 0; i < this.localePlayers.length; i++) {
          if (this.localePlayers[i] == id)
          {
            System.out.println("LocaleBody: removing player from localePlayers");
            int[] players = new int[this.localePlayers.length - 1];
            System.arraycopy(this.localePlayers, 0, players, 0, i);
            System.arraycopy(this.localePlayers, i + 1, players, i, players.length - i);
            this.localePlayers = players;
            found = true;
            break;
          }
        }
      }
      if (!found) {
        DebugLog.debugPrint(new StringBuffer()
          .append("LocaleBody: Trying to remove a nonexistent entity = ")
          .append(id)
          .toString());
      }
    }
  }
  
  public int getPlayerCount()
  {
    return this.playerCount;
  }
  
  /**
   * Removes id from the waiting list and returns true only on the call that empties it. That call
   * sets the list to null, initializes the player's physics and, unless entry is blocked, pends
   * LOCALE_ENTERED. Once the list is null every call returns false.
   */
  private boolean checkLoadComplete(int id)
  {
    if (this.waitingInitialEntities != null)
    {
      this.waitingInitialEntities.remove(new Integer(id));
      if (this.waitingInitialEntities.size() == 0)
      {
        System.out
          .println("LocaleBody:(postsync) Running gc before displaying locale...");
        System.out.println("LocaleBody: Done running gc..");
        
        this.waitingInitialEntities = null;
        this.physicsEngine.initializeEntity(this.playerMind);
        
        if (!this.clientCore.getScores().isInState(ScoreKeys.ENTRY_BLOCKED))
        {
          this.clientCore.getScores().pendTransition(ScoreKeys.LOCALE_ENTERED, null);
        }
        return true;
      }
    }
    return false;
  }
  
  /**
   * Must be called before coreInitialize, which reads clientCore; the UI manager comes from the
   * client's player panel.
   */
  public void setLocaleAccessable(GameContext clientCore)
  {
    this.clientCore = clientCore;
    this.uiManager = this.clientCore.getClient().getPlayerPanel();
  }
  
  public Entity getLocaleEntity()
  {
    return this;
  }
  
  public int getClientID()
  {
    return this.clientCore.getPlayerId();
  }
  
  /**
   * Sends an event to another entity through the server, tagged with the source's current cell.
   */
  public void dispatchEntityEvent(Entity source, int targetEntityID, Event event)
  {
    CDUInterEntity interEntity = 
      (CDUInterEntity)PacketFactory.getPacket(CDUConstants.INTER_ENTITY);
    
    interEntity.set(source, targetEntityID, source.getCellID(), event);
    
    this.clientCore.sendPacket(interEntity);
  }
  
  /**
   * Sends an event from an entity to its brain on the server, addressed from the source to the
   * locale, with the event type as a byte.
   */
  public synchronized void dispatchEntityBodyEvent(Entity source, Event event)
  {
    CDUBrainEntity brainEntity = 
      (CDUBrainEntity)PacketFactory.getPacket(CDUConstants.BRAIN_ENTITY);
    
    brainEntity.set(source.getEntityID(), getEntityID(), 
      source.getCellID(), (byte)event.type, event);
    if (ScoreKeys.TRACE_BODY_EVENTS)
    {
      System.out.println(new StringBuffer()
        .append("OffendingEntity is:")
        .append(source.getEntityName()).toString());
    }
    this.clientCore.sendPacket(brainEntity);
  }
  
  /**
   * Packets are dropped while there is no client core.
   */
  public final void dispatchCDUPacket(CDUPacket packet)
  {
    if (this.clientCore != null) {
      this.clientCore.sendPacket(packet);
    }
  }
  
  public void dispatchClientEvent(int clientID, int serverID, Event event) {}
  
  public void dispatchClientCDU(int clientID, CDUPacket packet) {}
  
  /**
   * The mind is stored before the skin starts, because initializeSkin can call skinInitialized at
   * once, and the basket check there reads playerMind.
   */
  public void setPlayer(EntityMind player)
  {
    this.playerMind = player;
    initializeSkin(player);
    addEntity(player);
    this.targetFinder.setPlayer(player);
  }
  
  public EntityMind getPlayer()
  {
    return this.playerMind;
  }
  
  public String getPlayerName()
  {
    return this.playerMind.getEntityName();
  }
  
  /**
   * Moves the name-to-ID entry, the name completion entry and any pending-inventory list to the
   * new name. The entity's own name is not changed here, and an unknown old name aborts with a
   * warning.
   */
  public void changeEntityName(String oldName, String newName)
  {
    if (this.nameToEIDTable.containsKey(oldName))
    {
      Integer entityID = 
        (Integer)this.nameToEIDTable.get(oldName);
      this.nameToEIDTable.remove(oldName);
      this.nameToEIDTable.put(newName, entityID);
      DebugLog.debugPrint(new StringBuffer()
        .append("\nLocaleBody - Entity name changed from ")
        .append(oldName).append(" to ").append(newName).toString());
      this.entityNameCompletion.removeItem(oldName);
      this.entityNameCompletion.addItem(newName);
      if (this.inventoryPending.containsKey(oldName))
      {
        Vector loadingItems = 
          (Vector)this.inventoryPending.get(oldName);
        this.inventoryPending.remove(oldName);
        this.inventoryPending.put(newName, loadingItems);
      }
    }
    else
    {
      Log
        .logWarning(new StringBuffer()
        .append("LocaleBody - changeEntityName - The old name specified, ")
        .append(oldName)
        .append(", does not exist.\nName change to ")
        .append(newName).append(" aborted.").toString());
    }
  }
  
  /**
   * Returns null, after logging a stack trace, for a cell ID outside cellList.
   */
  public int[] getCellVisibilityList(int cellID)
  {
    if ((cellID >= 0) && (cellID < this.cellList.length)) {
      return this.cellList[cellID].visCellList;
    }
    DebugLog.warnWithException(
      
      new StringBuffer()
      .append("LocaleBody[getCellVisibilityList]: Invalid cellID requested: ")
      .append(cellID).toString(), new Throwable());
    
    return null;
  }
  
  /**
   * Must run before coreInitialize. visibleCellIDs gets one slot per cell, all -1, so every cell
   * can be marked once and a -1 always ends the list.
   */
  public void setLocaleData(LocaleData localeData)
  {
    this.localeData = localeData;
    this.cellList = localeData.cellList;
    
    this.halfWidth = (this.localeData.width / 2 + 1);
    this.halfHeight = (this.localeData.height / 2 + 1);
    this.halfDepth = (this.localeData.depth / 2 + 1);
    this.visibleCellIDs = new int[this.cellList.length];
    int count = 0;
    while (count < this.cellList.length) {
      this.visibleCellIDs[(count++)] = -1;
    }
  }
  
  public LocaleData getLocaleData()
  {
    return this.localeData;
  }
  
  /**
   * Writes the locale centre into the caller's array and returns that same array.
   */
  public int[] getCenterPoint(int[] worldCoord)
  {
    worldCoord[0] = this.localeData.centerPoint[0];
    worldCoord[1] = this.localeData.centerPoint[1];
    worldCoord[2] = this.localeData.centerPoint[2];
    return worldCoord;
  }
  
  /**
   * Sets an entity's light from the locale ambient plus nearby cell lights. Within a light's near
   * distance the full colour is added; between near and far it fades linearly at half strength;
   * beyond far it adds nothing. With near 10, far 30 and distance 20, brightness is (1 - 10/20) *
   * 0.5 = 0.25.
   */
  public void recalcEntityLighting(Entity entity)
  {
    entity.getPosition(this.entityPos);
    // The sample point is raised by half of getHalfHeight(); for example, a half height of 20
    // raises it by 10.
    this.entityPos[1] += (entity.getHalfHeight() >>> 1);
    if ((entity.getCellID() < 0) || (this.cellList == null)) {
      return;
    }
    Cell myCell = this.cellList[entity.getCellID()];
    
    this.localeData.getAmbientLight(this.ambientLightBuffer);
    
    if (myCell.lightTree == null) {
      entity.setAmbientLight(this.ambientLightBuffer);
    } else {
      // Only the light-tree query uses the rounded position; distances use the unrounded one.
      this.tempPos[0] = Math.round(this.entityPos[0]);
      this.tempPos[1] = Math.round(this.entityPos[1]);
      this.tempPos[2] = Math.round(this.entityPos[2]);
      
      short[] lightIDs = myCell.lightTree.getClosestLights(this.tempPos);
      float d = -1.0F;
      for (int i = 0; i < lightIDs.length; i++)
      {
        int lightID = lightIDs[i];
        


        float near = this.localeData.lightNear[lightID];
        float far = this.localeData.lightFar[lightID];
        float distance = 
          distanceToPoint(this.localeData.lightPosition[lightID], 
          this.entityPos);
        if (distance < near)
        {
          this.ambientLightBuffer[0] += this.localeData.lightColourf[lightID][0];
          this.ambientLightBuffer[1] += this.localeData.lightColourf[lightID][1];
          this.ambientLightBuffer[2] += this.localeData.lightColourf[lightID][2];
        }
        else if (distance < far)
        {
          float brightness = 1.0F - (distance - near) / (far - near);
          brightness *= 0.5F;
          
          this.ambientLightBuffer[0] += this.localeData.lightColourf[lightID][0] * brightness;
          this.ambientLightBuffer[1] += this.localeData.lightColourf[lightID][1] * brightness;
          this.ambientLightBuffer[2] += this.localeData.lightColourf[lightID][2] * brightness;
        }
      }
      // Each colour channel is capped at 1.0 after all lights are summed.
      if (this.ambientLightBuffer[0] > 1.0F) {
        this.ambientLightBuffer[0] = 1.0F;
      }
      if (this.ambientLightBuffer[1] > 1.0F) {
        this.ambientLightBuffer[1] = 1.0F;
      }
      if (this.ambientLightBuffer[2] > 1.0F) {
        this.ambientLightBuffer[2] = 1.0F;
      }
      entity.setAmbientLight(this.ambientLightBuffer);
    }
  }
  
  /**
   * The ray and volume checks below forward to the collision detector.
   */
  public final boolean checkProjectileRay(Collision result, Projectile proj, float[] startPoint, float[] endPoint, Entity source)
  {
    return this.collisionDetector.castProjectile(result, proj, startPoint, 
      endPoint, source);
  }
  
  public final boolean checkEntityRay(Collision result, Entity ent, float[] startPoint, float[] endPoint, Entity src)
  {
    return this.collisionDetector.castRayFromEntity(result, ent, startPoint, 
      endPoint, src);
  }
  
  public final boolean checkEntityRay(Collision result, Entity ent, float[] startPoint, float[] endPoint, Entity src, int maxHits)
  {
    return this.collisionDetector.castRayFromEntityFlags(result, ent, startPoint, 
      endPoint, src, maxHits);
  }
  
  public final boolean checkRay(Collision result, int cellID, float[] startPoint, float[] endPoint, Entity src)
  {
    return this.collisionDetector.castRayInCell(result, cellID, startPoint, 
      endPoint, src);
  }
  
  public final boolean checkRay(Collision result, int cellID, float[] startPoint, float[] endPoint, Vector entitys)
  {
    return this.collisionDetector.castRayInCellList(result, cellID, 
      startPoint, endPoint, entitys);
  }
  
  public final boolean checkEntityVolume(Collision result, Entity entity, float height, float[] startPos, float[] endPos, float[] faceVect)
  {
    return this.collisionDetector.canMove(result, entity, height, startPos, 
      endPos, faceVect);
  }
  
  public final boolean checkEntityVolume(Collision result, Entity entity, float height, float[] startPos, float[] endPos, float[] faceVect, Vector collisionTrack)
  {
    return this.collisionDetector.canMoveTracking(result, entity, height, 
      startPos, endPos, faceVect, collisionTrack);
  }
  
  public boolean checkEntityVolume(Collision result, Entity entity, int[][] startBox, int[][] endBox, boolean wallsOnly)
  {
    return this.collisionDetector.traceBoxes(result, entity, startBox, 
      endBox, wallsOnly);
  }
  
  public float[][][] DEBUG_getCollisionVects()
  {
    return this.physicsEngine.DEBUG_getCollisionVects();
  }
  
  /**
   * Floor height inside an entity, taken from its container; entitysContainedWithin compares the
   * result against 10000.
   */
  public int checkFloorHeightInEntity(Entity entity)
  {
    return this.floorHeightCalculator.checkInEntity2(entity, 
      entity.containerEntity);
  }
  
  /**
   * Updates the cell locator for an entity's new cell; teleports in processCDUPacket call this
   * after setting the cell property.
   */
  public void _entityChangedCell(Entity entity, int cellID)
  {
    this.entityCellLocator.entityChangedCell(entity, cellID);
  }
  

  /**
   * Casts a downward ray at each of the four corners of the entity's footprint, centred on
   * worldPoint. Each ray must hit inside the entity's cell within 3 units of its start. A box 20
   * high at y 100 starts rays at 92 and ends them at 82, so a hit at 90 passes and a hit at 88
   * fails.
   */
  public boolean doesEntityFit(Entity entity, float[] worldPoint, boolean editorMode)
  {
    int MAX_FLOOR_CLIMB = 3;
    int spaceNeededX = 0;int spaceNeededZ = 0;int spaceNeededY = 0;
    entity.getProperty("boundingBox").getIntArray(this, this.boundingBoxBuffer);
    // Integer halving, so an odd box side of 7 gives 3.
    spaceNeededX = this.boundingBoxBuffer[0] / 2;
    spaceNeededY = this.boundingBoxBuffer[1] / 2;
    spaceNeededZ = this.boundingBoxBuffer[2] / 2;
    this.rayStartBuffer[0] = (worldPoint[0] + spaceNeededX);
    // Rays start 2 units above the bottom of the box and run 10 units down, so a floor below the
    // end point misses and fails.
    this.rayStartBuffer[1] = (worldPoint[1] - spaceNeededY + 2.0F);
    this.rayStartBuffer[2] = (worldPoint[2] + spaceNeededZ);
    
    this.rayEndBuffer[0] = this.rayStartBuffer[0];
    this.rayEndBuffer[1] = (this.rayStartBuffer[1] - 10.0F);
    this.rayEndBuffer[2] = this.rayStartBuffer[2];
    if (!checkRay(this.rayResult, entity.getCellID(), 
      this.rayStartBuffer, this.rayEndBuffer, entity)) {
      return false;
    }
    if (Math.abs(
      vectorLength(this.rayStartBuffer, this.rayResult
      .getIntersection(this.rayEndBuffer))) > MAX_FLOOR_CLIMB) {
      return false;
    }
    this.rayStartBuffer[0] = (worldPoint[0] - spaceNeededX);
    this.rayStartBuffer[1] = (worldPoint[1] - spaceNeededY + 2.0F);
    this.rayStartBuffer[2] = (worldPoint[2] + spaceNeededZ);
    
    this.rayEndBuffer[0] = this.rayStartBuffer[0];
    this.rayEndBuffer[1] = (this.rayStartBuffer[1] - 10.0F);
    this.rayEndBuffer[2] = this.rayStartBuffer[2];
    if (!checkRay(this.rayResult, entity.getCellID(), 
      this.rayStartBuffer, this.rayEndBuffer, entity)) {
      return false;
    }
    if (Math.abs(
      vectorLength(this.rayStartBuffer, this.rayResult
      .getIntersection(this.rayEndBuffer))) > MAX_FLOOR_CLIMB) {
      return false;
    }
    this.rayStartBuffer[0] = (worldPoint[0] - spaceNeededX);
    this.rayStartBuffer[1] = (worldPoint[1] - spaceNeededY + 2.0F);
    this.rayStartBuffer[2] = (worldPoint[2] - spaceNeededZ);
    
    this.rayEndBuffer[0] = this.rayStartBuffer[0];
    this.rayEndBuffer[1] = (this.rayStartBuffer[1] - 10.0F);
    this.rayEndBuffer[2] = this.rayStartBuffer[2];
    if (!checkRay(this.rayResult, entity.getCellID(), 
      this.rayStartBuffer, this.rayEndBuffer, entity)) {
      return false;
    }
    if (Math.abs(
      vectorLength(this.rayStartBuffer, this.rayResult
      .getIntersection(this.rayEndBuffer))) > MAX_FLOOR_CLIMB) {
      return false;
    }
    this.rayStartBuffer[0] = (worldPoint[0] + spaceNeededX);
    this.rayStartBuffer[1] = (worldPoint[1] - spaceNeededY + 2.0F);
    this.rayStartBuffer[2] = (worldPoint[2] - spaceNeededZ);
    
    this.rayEndBuffer[0] = this.rayStartBuffer[0];
    this.rayEndBuffer[1] = (this.rayStartBuffer[1] - 10.0F);
    this.rayEndBuffer[2] = this.rayStartBuffer[2];
    if (!checkRay(this.rayResult, entity.getCellID(), 
      this.rayStartBuffer, this.rayEndBuffer, entity)) {
      return false;
    }
    if (Math.abs(
      vectorLength(this.rayStartBuffer, this.rayResult
      .getIntersection(this.rayEndBuffer))) > MAX_FLOOR_CLIMB) {
      return false;
    }
    // Editor mode only logs; it adds no checks.
    if (editorMode) {
      DebugLog.debugPrint("LocaleBody[doesEntityFit]: testCorners not implemented yet");
    }
    return true;
  }
  

  /**
   * Euclidean distance between two points.
   */
  private final float vectorLength(float[] vector1, float[] vector2)
  {
    float xDiff = vector2[0] - vector1[0];
    float yDiff = vector2[1] - vector1[1];
    float zDiff = vector2[2] - vector1[2];
    return (float)Math.sqrt(xDiff * xDiff + yDiff * yDiff + zDiff * zDiff);
  }
  
  public void entitysContainedWithin(Entity entity, Vector entities)
  {
    entitysContainedWithin(entity, entities, false);
  }
  
  /**
   * Adds to entities every other entity in the same cell whose position lies strictly inside this
   * entity's bounding box. radiusOnly also requires the other entity's radius to fit in x and z.
   * Entries already in the vector are not added again.
   */
  public void entitysContainedWithin(Entity entity, Vector entities, boolean radiusOnly)
  {
    int spaceNeededX = 0;int spaceNeededZ = 0;int spaceNeededY = 0;
    entity.getProperty("boundingBox").getIntArray(this, this.boundingBoxBuffer);
    spaceNeededX = this.boundingBoxBuffer[0] / 2;
    spaceNeededY = this.boundingBoxBuffer[1] / 2;
    spaceNeededZ = this.boundingBoxBuffer[2] / 2;
    
    entity.getPosition(this.tempPos);
    Vector entList = this.cellList[entity.getCellID()]._getEntityList();
    int radius = 0;
    int index = 0;
    String msg = null;
    for (int i = 0; i < entList.size(); i++) {
      if (entList.elementAt(i) != entity)
      {
        Entity ent = (Entity)entList.elementAt(i);
        ent.getPosition(this.entityPos);
        boolean contained = false;
        if (radiusOnly)
        {
          radius = ent.getRadius();
          if ((this.entityPos[0] - radius > this.tempPos[0] - spaceNeededX) && 
            (this.entityPos[0] + radius < this.tempPos[0] + spaceNeededX) && 
            (this.entityPos[1] > this.tempPos[1] - spaceNeededY) && 
            (this.entityPos[1] < this.tempPos[1] + spaceNeededY) && 
            (this.entityPos[2] - radius > this.tempPos[2] - spaceNeededZ) && 
            (this.entityPos[2] + radius < this.tempPos[2] + spaceNeededZ)) {
            contained = true;
          }
        }
        else if ((this.entityPos[0] > this.tempPos[0] - spaceNeededX) && 
          (this.entityPos[0] < this.tempPos[0] + spaceNeededX) && 
          (this.entityPos[1] > this.tempPos[1] - spaceNeededY) && 
          (this.entityPos[1] < this.tempPos[1] + spaceNeededY) && 
          (this.entityPos[2] > this.tempPos[2] - spaceNeededZ) && 
          (this.entityPos[2] < this.tempPos[2] + spaceNeededZ)) {
          contained = true;
        }
        if (contained)
        {
          msg = new StringBuffer().append("Inside an Entity - ").append(ent.getEntityName()).toString();
          DebugLog.debugPrint(msg);
          // An entity with collisionType 4 only collects others whose floor height check does not
          // return 10000; entities of other collision types collect all contained entities.
          if ((entity.getPropertyInt("collisionType") != 4) || 
            (checkFloorHeightInEntity(ent) != 10000))
          {


            if (!entities.contains(ent))
            {

              entities.addElement(ent);
            }
          }
        }
      }
    }
  }
  
  /**
   * Returns the first entity in the same cell, skipping type 5, whose bounding box strictly
   * contains this entity's position; the cell's list order decides between overlapping boxes. A
   * negative cell ID gives null.
   */
  public Entity entityContainedIn(Entity entity)
  {
    if (entity.getCellID() < 0) {
      return null;
    }
    int spaceNeededX = 0;int spaceNeededZ = 0;int spaceNeededY = 0;
    
    entity.getPosition(this.tempPos);
    Vector entList = this.cellList[entity.getCellID()]._getEntityList();
    for (int i = 0; i < entList.size(); i++) {
      if (((Entity)entList.elementAt(i)).getEntityID() != entity.getEntityID())
      {
        Entity ent = (Entity)entList.elementAt(i);
        if (!ent.isType(5))
        {
          ent.getProperty("boundingBox").getIntArray(this, 
            this.boundingBoxBuffer);
          spaceNeededX = this.boundingBoxBuffer[0] / 2;
          spaceNeededY = this.boundingBoxBuffer[1] / 2;
          spaceNeededZ = this.boundingBoxBuffer[2] / 2;
          ent.getPosition(this.entityPos);
          boolean contained = false;
          if ((this.tempPos[0] > this.entityPos[0] - spaceNeededX) && 
            (this.tempPos[0] < this.entityPos[0] + spaceNeededX) && 
            (this.tempPos[1] > this.entityPos[1] - spaceNeededY) && 
            (this.tempPos[1] < this.entityPos[1] + spaceNeededY) && 
            (this.tempPos[2] > this.entityPos[2] - spaceNeededZ) && 
            (this.tempPos[2] < this.entityPos[2] + spaceNeededZ)) {
            contained = true;
          }
          if (contained) {
            return ent;
          }
        }
      }
    }
    return null;
  }
  
  /**
   * True when ent's position lies strictly inside ent1's bounding box; the argument order matters.
   */
  public boolean isEntityInEntity(Entity ent1, Entity ent)
  {
    boolean contained = false;
    ent.getPosition(this.tempPos);
    ent1.getPosition(this.entityPos);
    
    int spaceNeededX = 0;int spaceNeededZ = 0;int spaceNeededY = 0;
    
    ent1.getProperty("boundingBox").getIntArray(this, this.boundingBoxBuffer);
    
    spaceNeededX = this.boundingBoxBuffer[0] / 2;
    spaceNeededY = this.boundingBoxBuffer[1] / 2;
    spaceNeededZ = this.boundingBoxBuffer[2] / 2;
    if ((this.tempPos[0] > this.entityPos[0] - spaceNeededX) && 
      (this.tempPos[0] < this.entityPos[0] + spaceNeededX) && 
      (this.tempPos[1] > this.entityPos[1] - spaceNeededY) && 
      (this.tempPos[1] < this.entityPos[1] + spaceNeededY) && 
      (this.tempPos[2] > this.entityPos[2] - spaceNeededZ) && 
      (this.tempPos[2] < this.entityPos[2] + spaceNeededZ)) {
      contained = true;
    }
    return contained;
  }
  
  /**
   * Enumerates the live name table keys.
   */
  public Enumeration getAllEntityNames()
  {
    return this.nameToEIDTable.keys();
  }
  
  /**
   * Teleport requests are not carried out by this class; both overloads only log a stack trace.
   */
  public void _teleportEntity(Entity target, float[] localePos, float[] rotation, String cellName, long time)
  {
    DebugLog.warnWithException(
      "LocaleBody - _teleportEntity - Error - this method is not supported on the body.", 
      new Throwable());
  }
  
  public void _teleportEntity(Entity target, String cellName, long time)
  {
    DebugLog.warnWithException(
      "LocaleBody - _teleportEntity - Error - this method is not supported on the body.", 
      new Throwable());
  }
  
  /**
   * True while a server request for the ID is outstanding.
   */
  public boolean isDownloadingEntity(int entityID)
  {
    if (this.downloadingTable.containsId(entityID)) {
      return true;
    }
    return false;
  }
  
  /**
   * Buffers a copy of a property for an entity that has not loaded yet, replacing any earlier
   * change to the same name. If the scan throws, everything buffered for that ID is dropped.
   */
  public final void storePropertyChange(int eid, Property property)
  {
    Vector props = (Vector)this.pendingPropertyChanges.get(new Integer(eid));
    if (props == null)
    {
      props = new Vector(5);
      this.pendingPropertyChanges.put(new Integer(eid), props);
    }
    try
    {
      for (int i = 0; i < props.size(); i++) {
        if (((Property)props.elementAt(i)).getName().equals(
          property.getName()))
        {
          props.remove(i);
          break;
        }
      }
    }
    catch (Exception ex)
    {
      DebugLog
        .debugPrint("LocaleBody[storePropertyChange]: Trouble storing an entity property.  SHould be safe to ignore");
      this.pendingPropertyChanges.remove(new Integer(eid));
      
      return;
    }
    Property theProp = new Property();
    theProp.update(property);
    props.add(theProp);
  }
  
  /**
   * Tests the point against the locale box around its centre, with the bounds inclusive. For a
   * width of 100, halfWidth is 51, so an x offset of 51 is inside and 52 is outside.
   */
  public boolean isPointInLocale(float[] localePointGlobal)
  {
    this.localePointBuffer[0] = (localePointGlobal[0] - this.localeData.centerPoint[0]);
    this.localePointBuffer[1] = (localePointGlobal[1] - this.localeData.centerPoint[1]);
    this.localePointBuffer[2] = (localePointGlobal[2] - this.localeData.centerPoint[2]);
    if ((this.localePointBuffer[0] >= -this.halfWidth) && 
      (this.localePointBuffer[0] <= this.halfWidth) && 
      (this.localePointBuffer[1] >= -this.halfHeight) && 
      (this.localePointBuffer[1] <= this.halfHeight) && 
      (this.localePointBuffer[2] >= -this.halfDepth) && 
      (this.localePointBuffer[2] <= this.halfDepth)) {
      return true;
    }
    return false;
  }
  
  /**
   * Works on the target's mind: resets its physics and sends primary 19. If the resolved entity
   * still reports isBody, it stops there; otherwise type-1 entities also see the OUT_OF_LOCALE
   * dialog and the client core is flushed.
   */
  public void entityOutOfLocale(Entity target)
  {
    target = target.getMind();
    this.physicsEngine.entityReset(target.getBody());
    ControlEvent outOfLocale = 
      (ControlEvent)EntityEventFactory.getEvent(Event.CONTROL);
    outOfLocale.setPrimary((short)19);
    target.processEntityEvent(outOfLocale);
    if (target.isBody()) {
      return;
    }
    if (target.isType(1))
    {
      String oolMessage = getString("OUT_OF_LOCALE");
      this.clientCore.getClient().getPlayerPanel()
      				.showDialog(null, 0, null, oolMessage);
      this.clientCore.flush();
    }
  }
  
  public Cell[] getCellList()
  {
    return this.cellList;
  }
  
  /**
   * Logs a join message when another type-1 entity is unhidden. It fires only after the initial
   * load, so entities appearing during loading are not announced.
   */
  public final void entityHidden(Entity entity, boolean isOn)
  {
    if ((!isOn) && 
      (entity.isType(1)) && 
      (this.playerMind != null) && 
      (entity.getEntityID() != this.playerMind.getEntityID()) && 
      (isVisible()))
    {
      Object[] params = { entity.getEntityName(), new Integer(getPlayerCount()) };
      
      this.clientCore.log("LOCALE_ENTITY_JOIN", params);
    }
  }
  
  public void displayText(Entity entity, String displayString)
  {
    this.clientCore.setEntityName(entity, displayString);
  }
  
  /**
   * Returns a fresh snapshot of the sync table, so the caller may change it freely.
   */
  public Vector syncEntityList()
  {
    Vector ret = new Vector(10);
    EntityTable.EntityEnumerator enu = this.syncEntityTable
      .getEnumerator();
    while (enu.hasMoreElements()) {
      ret.addElement(enu.nextEntity());
    }
    return ret;
  }
  
  public MediaManager getMediaManager()
  {
    return this.mediaManager;
  }
  
  public void setProjectileManager(ProjectileManager manager)
  {
    this.projectileManager = manager;
  }
  
  public ProjectileManager getProjectileManager()
  {
    return this.projectileManager;
  }
  
  /**
   * The client core's renderer serves as the particle manager.
   */
  public ParticleManager getParticleManager()
  {
    return this.clientCore.getRenderer();
  }
  
  public EcommerceServer getEcommManager()
  {
    return null;
  }
  

  public CombatManager getServerCombatManager()
  {
    return null;
  }
  
  /**
   * The texture methods below forward to the client core.
   */
  public int bindTexture(String textureName)
  {
    return this.clientCore.lookupId(textureName);
  }
  
  public int getBoundTexture(String textureName, int textureID)
  {
    return this.clientCore.setIntValue(textureName, textureID);
  }
  
  public void getTextureSize(int textureID, int[] widthHeightBuffer)
  {
    this.clientCore.setIntArray(textureID, widthHeightBuffer);
  }
  
  public String getTextureFileName(int resourceID)
  {
    return this.clientCore.getString(resourceID);
  }
  
  public int loadSkinDisplayList(String filepath, boolean idle, Entity listener)
  {
    return this.clientCore.findEntityId(filepath, idle, listener);
  }
  
  /**
   * Rebuilds each cell's shader list, then tells every loaded entity's skin that its shaders
   * changed.
   */
  public void updateShaders(ShaderProvider shaderProvider)
  {
    for (int i = 0; i < this.cellList.length; i++) {
      this.cellList[i].buildShaderList(shaderProvider);
    }
    EntityTable.EntityEnumerator entitys = this.entityTable.getEnumerator();
    while (entitys.hasMoreElements())
    {
      Entity ent = entitys.nextEntity();
      if (ent != this)
      {
        Skin skin = ent.getSkin();
        if (skin != null) {
          skin.shaderChanged();
        }
      }
    }
  }
  
  public void registerCollisionListener(EntityCallback listener)
  {
    this.physicsEngine.registerCollisionListener(listener);
  }
  
  public void unregisterCollisionListener(EntityCallback listener)
  {
    this.physicsEngine.unregisterCollisionListener(listener);
  }
  
  /**
   * World event registration, dispersal and respawn do nothing in this class.
   */
  public void registerForEvent(WorldEventListener listener, int eventID, int cellID) {}
  
  public void registerForEvent(WorldEventListener listener, int eventID, int cellID, boolean typeOnly) {}
  
  public void unregisterForEvent(WorldEventListener listener, int eventID) {}
  
  public void unregisterForAllEvents(WorldEventListener listener) {}
  
  public WorldEvent getEmptyWorldEvent(int type, int subType)
  {
    return null;
  }
  
  public void disperseWorldEvent(WorldEvent event) {}
  
  public void respawnEntity(Entity entity) {}
  
  /**
   * Distance from an integer light position to a float point, using lightDistanceBuffer as
   * scratch.
   */
  private float distanceToPoint(int[] point, float[] point2)
  {
    this.lightDistanceBuffer[0] = (point2[0] - point[0]);
    this.lightDistanceBuffer[1] = (point2[1] - point[1]);
    this.lightDistanceBuffer[2] = (point2[2] - point[2]);
    return (float)Math.sqrt(this.lightDistanceBuffer[0] * 
      this.lightDistanceBuffer[0] + this.lightDistanceBuffer[1] * 
      this.lightDistanceBuffer[1] + this.lightDistanceBuffer[2] * 
      this.lightDistanceBuffer[2]);
  }
  
  public void inventoryRequest(CDUInventory packet)
  {
    this.inventoryBroker.inventoryRequest(packet);
  }
  
  /**
   * The child is looked up by ID and may be null if it is not loaded.
   */
  public void getInventoryItem(Entity parent, int child, int container)
  {
    this.inventoryBroker.getInventoryItem(parent, getEntity(child), 
      container);
  }
  
  public void dropInventoryItem(Entity parent, int child, int container)
  {
    this.inventoryBroker.dropInventoryItem(parent, getEntity(child), 
      container);
  }
  
  public boolean isGettable(Entity parent, int child)
  {
    return this.inventoryBroker.isGettable(parent, getEntity(child));
  }
  
  public void startAIManager(EntityMind entity) {}
  
  public void entityDied(Entity entity) {}
  
  /**
   * Returns a copy of the entity's cell name, or "UNKNOWN" when its cell ID is out of range.
   */
  public String getCellName(Entity entity)
  {
    try
    {
      return new String(this.cellList[entity.getCellID()].name);
    }
    catch (ArrayIndexOutOfBoundsException ex)
    {
      DebugLog.warn(new StringBuffer()
        .append("LocaleBody[getCellName]: Invalid Cell for entity = ")
        .append(entity.getEntityName()).append("  cellID is = ")
        .append(entity.getCellID()).toString());
    }
    return "UNKNOWN";
  }
  
  /**
   * Has no bounds check; an invalid ID throws.
   */
  public String getCellName(int cellID)
  {
    return new String(this.cellList[cellID].name);
  }
  
  /**
   * First cell whose name matches; -1 after logging the available names.
   */
  public int getCellID(String cellName)
  {
    for (int i = 0; i < this.cellList.length; i++) {
      if (cellName.equals(this.cellList[i].name)) {
        return i;
      }
    }
    DebugLog
      .debugPrint(new StringBuffer()
      .append("LocaleBody[getCellID]: UNABLE to find requested cell Name in locale: ")
      .append(getEntityName()).toString());
    for (int i = 0; i < this.cellList.length; i++) {
      DebugLog.debugPrint(new StringBuffer()
        .append("     LocaleBody[getCellID]: ")
        .append(this.cellList[i].name).toString());
    }
    return -1;
  }
  
  public void _scheduleScript(Entity instigator, Entity source, EntityScript script) {}
  
  public ClientInterface getUI()
  {
    return this.uiManager;
  }
  


  /**
   * Starts an external program and returns null on success, or a message key naming the first
   * check that failed. Working directory, application and CD path may each be given as "REG:" plus
   * a lookup path. The CD path may also start with "_AUTODETECT_", which uses the first drive
   * reported by the client core.
   */
  public String execProgram(String cdPath, String workingPath, String appPath, String[] args, boolean windowed, boolean killClient)
  {
    if ((!windowed) && (this.clientCore.getClient().isFullscreen()))
    {
      return "LO_LAUNCHER_NOFULLSCREEN";
    }
    String workingDir = null;
    if (workingPath.startsWith("REG:"))
    {
      workingDir = lookupRegistryPath(workingPath.substring(4));
      if (workingDir == null) {
        return "LO_LAUNCHER_NOTINSTALLED";
      }
    }
    else
    {
      workingDir = workingPath;
    }
    if (!new File(workingDir).exists()) {
      return "LO_LAUNCHER_NOTFOUND";
    }
    String appName = null;
    if (appPath.startsWith("REG:"))
    {
      appName = lookupRegistryPath(appPath.substring(4));
      if (appName == null) {
        return "LO_LAUNCHER_NOTFOUND";
      }
    }
    else
    {
      appName = appPath;
    }
    if (!new File(new StringBuffer()
      .append(workingDir).append("/").append(appName).toString()).exists()) {
      return "LO_LAUNCHER_NOTFOUND";
    }
    if (cdPath != null)
    {
      String appCdPath = null;
      if (cdPath.startsWith("REG:"))
      {
        appCdPath = lookupRegistryPath(cdPath.substring(4));
        if (appCdPath == null) {
          return "LO_LAUNCHER_NOCD";
        }
      }
      else if (cdPath.startsWith("_AUTODETECT_"))
      {
        String[] drives = this.clientCore.getNames();
        if (drives == null) {
          return "LO_LAUNCHER_NOCD";
        }
        // Takes the first two characters of the first drive name and adds the rest of cdPath after
        // the 12-character prefix; drive "D:\" with "_AUTODETECT_\GAME" gives "D:\GAME".
        appCdPath = new StringBuffer()
          .append(drives[0].substring(0, 2))
          .append(cdPath.substring(12)).toString();
        DebugLog.debugPrint(new StringBuffer()
          .append("LocaleBody.execProgram: appCdPath=")
          .append(appCdPath).toString());
      }
      else
      {
        appCdPath = cdPath;
      }
      if (!new File(appCdPath).exists()) {
        return "LO_LAUNCHER_NOCD";
      }
    }
    DebugLog.debugPrint(new StringBuffer().append("CAN START: ")
      .append(workingDir).append("/").append(appName)
      .append(" ").append(args).toString());
    // With killClient set, the client core's tick() is called before the program starts.
    if (killClient) {
      this.clientCore.tick();
    }
    try
    {
      String[] argList = null;
      if (args != null)
      {
        // The argument list starts with the program's full path, followed by the caller's
        // arguments.
        argList = new String[1 + args.length];
        argList[0] = new StringBuffer().append(workingDir)
          .append("/").append(appName).toString();
        for (int i = 0; i < args.length; i++) {
          argList[(1 + i)] = args[i];
        }
      }
      else
      {
        argList = new String[1];
        argList[0] = new StringBuffer().append(workingDir)
          .append("/").append(appName).toString();
      }
      Runtime.getRuntime().exec(
      
        argList, null, new File(workingDir));
    }
    catch (Exception ex)
    {
      Log.logWarningException(new StringBuffer()
        .append("Exception while trying to launch ").append(workingDir)
        .append("/").append(appName).toString(), ex);
      
      return "LO_LAUNCHER_STARTERROR";
    }
    return null;
  }
  
  /**
   * The path is "root|key": root must exist in the client core's registry and key must have a
   * value there. A missing part throws NoSuchElementException, which is caught, so null is
   * returned.
   */
  private String lookupRegistryPath(String path)
  {
    StringTokenizer st = new StringTokenizer(path, "|");
    String rk = null;
    String key = null;
    try
    {
      rk = st.nextToken();
      key = st.nextToken();
      if (!this.clientCore.hasKey(rk))
      {
        DebugLog.debugPrint("Path not found");
        return null;
      }
      String value = this.clientCore
        .getStringValue(rk, key);
      if (value != null) {
        return value;
      }
      DebugLog.debugPrint("Reg key not found");
      return null;
    }
    catch (Exception ex) {}
    return null;
  }
  

  public TargetFinder getTarget()
  {
    return this.targetFinder;
  }
  
  /**
   * Finds the target first so that the projection uses this frame's choice.
   */
  public void updateFocusedTarget(GlContext context, float[] nearPlane, float[] farPlane, int[] width)
  {
    this.targetFinder.findTarget();
    this.targetFinder.projectTarget(context, nearPlane, farPlane, width);
  }
  
  /**
   * Package-level access to enumerate the loaded entities.
   */
  EntityTable.EntityEnumerator getEntityTable()
  {
    return this.entityTable.getEnumerator();
  }
  

  /**
   * Stores the straight-line distance from the player to ent on ent; updateVisibleEntities calls
   * it when ent comes into view.
   */
  protected final void calcDistanceToPlayer(Entity ent)
  {
    this.playerMind.getPosition(this.tempPos);
    ent.getPosition(this.entityPos);
    ent.setDistanceToPlayer((float)Math
      .sqrt((this.tempPos[0] - this.entityPos[0]) * (this.tempPos[0] - this.entityPos[0]) + (this.tempPos[1] - this.entityPos[1]) * (this.tempPos[1] - this.entityPos[1]) + (this.tempPos[2] - this.entityPos[2]) * (this.tempPos[2] - this.entityPos[2])));
  }
  
  /**
   * Binds an already-built skin at once; unknown IDs are ignored.
   */
  public void setEntitySkin(Entity source, int targetID, Skin skin)
  {
    Entity e = getEntity(targetID);
    if (e == null) {
      return;
    }
    e.setSkin(skin, null);
    e.skinBound(skin);
  }
  
  /**
   * Sets a skin file and runs initializeSkin, which goes through skinInitialized again.
   */
  public void setEntitySkin(Entity e, int entityID, String skinFile)
  {
    Entity target = getEntity(entityID);
    if (target == null) {
      return;
    }
    target.setSkin(null, skinFile);
    initializeSkin(target);
  }
  
  public Skin getEntitySkin(Entity source, int targetID)
  {
    Entity e = getEntity(targetID);
    if (e == null) {
      return null;
    }
    return e.getSkin();
  }
  


  /**
   * Removing, deleting, resurrecting and listing clients are not offered by the client-side locale
   * and throw.
   */
  public final boolean removeEntity(String entityName)
  {
    throw new UnsupportedOperationException(
      "LocaleBody: removeEntity not valid");
  }
  


  public final boolean removeEntity(boolean reply, String entityName)
  {
    throw new UnsupportedOperationException(
      "LocaleBody: removeEntity not valid");
  }
  


  public final boolean deleteEntity(String entityName)
  {
    throw new UnsupportedOperationException(
      "LocaleBody: deleteEntity not valid");
  }
  


  public boolean entityResurrectRequest(Entity entity, String newLocaleName, boolean setNewCell, byte option)
  {
    throw new UnsupportedOperationException(
      "LocaleBody: entityResurrectRequest not valid");
  }
  


  public EntityTable getClientList()
  {
    throw new UnsupportedOperationException(
      "LocaleBody: getClientList not valid");
  }
  

  /**
   * Reply methods do nothing on the client side.
   */
  public void replyString(int clientID, boolean success, String resultString) {}
  

  public void replyYesNo(int clientID, boolean success) {}
  

  public void replyOk(int clientID) {}
  
  /**
   * A non-empty skin path is handed to the skin manager with this locale as its listener; an empty
   * one goes straight to skinInitialized. It always returns false, and an entity without a "skin"
   * property is only logged.
   */
  public boolean initializeSkin(Entity entity)
  {
    Property skinProp = entity.getProperty("skin");
    if (skinProp != null)
    {
      String skinLocation = skinProp.getString(this);
      Skin entitySkin = skinProp.getSkin(this);
      if (skinLocation.length() > 0)
      {
        this.skinManager.initializeSkin(this, entity, skinLocation, 
          entitySkin, true);
      }
      else
      {
        skinInitialized(entitySkin, entity);
      }
    }
    else
    {
      DebugLog.warnWithException(new StringBuffer()
        .append("Entity ").append(entity.getEntityName())
        .append(" does not have property \"skin\"").toString(), 
        
        new Throwable());
    }
    return false;
  }
  
  public final boolean isInitialized()
  {
    return this.initialized2;
  }
  
  /**
   * Stores the entity that guiKey will move; a null entity only shows a message.
   */
  public void mouseTransform(Entity entity)
  {
    if (entity != null)
    {
      this.editedEntity = entity;
      this.theLocale.getUI().canOpenDialog(this);
      displayText(this, new StringBuffer()
        .append("Keypad now moving entity ")
        .append(entity.getEntityName()).toString());
      displayText(this,
        "[5] to toggle between translation & rotation, [Enter] to apply.");
    }
    else
    {
      displayText(this, "Invalid entity name.");
    }
  }
  
  /**
   * Moves or rotates editedEntity by 5 units per key press; editedEntity must already be set by
   * mouseTransform. Keys 32 and 271 print the coordinates and open the dialog; 258/264 change z or
   * x rotation; 260/262 change x or y rotation; 259/265 change y only in translation mode; 261
   * toggles the mode. Other keys return false.
   */
  public boolean guiKey(int keyCode, boolean keyDown)
  {
    this.editedEntity.getPosition(this.tempPos);
    this.editedEntity.getRotation(this.rotationBuffer3);
    DebugLog.debugPrint(new StringBuffer().append("GUI key: ").append(keyCode)
      .toString());
    switch (keyCode)
    {
    case 32: 
    case 271: 
      if (keyDown)
      {
        displayText(this, new StringBuffer()
          .append("New coordinates: pos=").append(this.tempPos[0])
          .append(",").append(this.tempPos[1]).append(",")
          .append(this.tempPos[2]).append(" rot=")
          .append(this.rotationBuffer3[0]).append(",").append(
          this.rotationBuffer3[1]).append(",")
          .append(this.rotationBuffer3[2]).toString());
        
        this.theLocale.getUI().tryOpenDialog(this);
      }
      break;
    case 258: 
      if (keyDown) {
        if (!this.editRotationMode)
        {
          this.tempPos[2] -= 5.0F;
          this.editedEntity.setPosition(this.tempPos);
        }
        else
        {
          this.rotationBuffer3[0] -= 5.0F;
          this.editedEntity.setRotation(this.rotationBuffer3);
        }
      }
      break;
    case 259: 
      if ((keyDown) && (!this.editRotationMode))
      {
        this.tempPos[1] -= 5.0F;
        this.editedEntity.setPosition(this.tempPos);
      }
      break;
    case 260: 
      if (keyDown) {
        if (!this.editRotationMode)
        {
          this.tempPos[0] -= 5.0F;
          this.editedEntity.setPosition(this.tempPos);
        }
        else
        {
          this.rotationBuffer3[1] -= 5.0F;
          this.editedEntity.setRotation(this.rotationBuffer3);
        }
      }
      break;
    case 261: 
      if (keyDown) {
        this.editRotationMode = (!this.editRotationMode);
      }
      break;
    case 262: 
      if (keyDown) {
        if (!this.editRotationMode)
        {
          this.tempPos[0] += 5.0F;
          this.editedEntity.setPosition(this.tempPos);
        }
        else
        {
          this.rotationBuffer3[1] += 5.0F;
          this.editedEntity.setRotation(this.rotationBuffer3);
        }
      }
      break;
    case 264: 
      if (keyDown) {
        if (!this.editRotationMode)
        {
          this.tempPos[2] += 5.0F;
          this.editedEntity.setPosition(this.tempPos);
        }
        else
        {
          this.rotationBuffer3[0] += 5.0F;
          this.editedEntity.setRotation(this.rotationBuffer3);
        }
      }
      break;
    case 265: 
      if ((keyDown) && (!this.editRotationMode))
      {
        this.tempPos[1] += 5.0F;
        this.editedEntity.setPosition(this.tempPos);
      }
      break;
    default: 
      return false;
    }
    return true;
  }
  
  /**
   * Collision events are passed on to the physics engine.
   */
  public void entityCollided(Entity entity, MotionEvent event)
  {
    this.physicsEngine.sendCollisionEvent(entity, event);
  }
  
  /**
   * Pauses game time; update separately checks the PauseController.
   */
  public void pause(boolean pause)
  {
    TimeKeeper.setPaused(pause);
  }
  
  /**
   * For a type-256 object, looks for an inventory weapon of the same subtype. A full weapon makes
   * it return true with no change; otherwise the two charges are added together, so 2 clips plus 3
   * gives charge 5, and the new object is hidden. It returns false when no weapon of that subtype
   * is found.
   */
  public boolean verifyIfTypeIsInInventory(Entity entity, Entity object)
  {
    if ((entity != null) && (object != null) && (object.isType(256)))
    {
      WeaponBody newWep = null;
      WeaponBody pbWeapon = null;
      if (object.isMind())
      {
        pbWeapon = (WeaponBody)object.getBody();
      }
      else {
        pbWeapon = (WeaponBody)object;
      }
      int invCount = entity.getInventoryCount();
      for (int i = 0; i < invCount; i++)
      {
        Entity cObject = entity.getInventoryItem(i);
        if ((cObject != null) && (cObject.isType(256)))
        {
          WeaponBody oldWep = null;
          if (cObject.isMind())
          {
            oldWep = (WeaponBody)cObject.getBody();
          }
          else {
            oldWep = (WeaponBody)cObject;
          }
          if (oldWep.getSubType() == pbWeapon.getSubType())
          {
            if (oldWep.getUsesClips())
            {
              if ((oldWep.getCurrentClips() == 
                oldWep.getMaxClips()) && (
                oldWep.getCurrentAmmo() == oldWep
                .getRoundsPerClip()))
              {
                return true;
              }
              cObject.setProperty("charge", 
                oldWep.getCurrentClips() + pbWeapon.getCurrentClips());


            }
            else
            {
              if (oldWep.getCurrentAmmo() == oldWep
                .getMaxAmmo()) {
                return true;
              }
              cObject.setProperty("charge", 
                oldWep.getCurrentAmmo() + pbWeapon.getCurrentAmmo());
            }
            object.setProperty(this, (byte)3, "hidden", null, 0, 
              true, 0.0F);
            return true;
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Calls restore on every loaded entity, using a snapshot so the table is not held while each one
   * runs.
   */
  public void restore()
  {
    Vector allEntities = new Vector();
    getEntitys(allEntities);
    for (int i = 0; i < allEntities.size(); i++) {
      ((Entity)allEntities.get(i)).restore();
    }
  }
}
