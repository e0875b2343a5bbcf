/*
 * Defines the shared core of entities, each split into a mind object and a body object.
 * Constructing a mind subclass reflectively creates the matching "...Body" class, gives it the
 * same ID and links it back, while a body subclass only sets isBody. Much of the state (flags,
 * physics parameters, inventory, cell, skin data) lives on the body, so accessors test isBody and
 * otherwise forward the call through getBody(). Position, rotation, bounding box, health and
 * current item are kept in abstract properties, from which collision shape, box corners, held-item
 * pose and condition are derived. Changes are announced as world events through the locale, and
 * write/read store ID, name, event scripts and way points. coreInitialize must run before body
 * accessors that touch physicsParams, initialize marks the pair ready, and destroyed drops
 * references and leaves the static race lists.
 */
package muse.entity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.entity.event.InputEvent;
import muse.entity.event.InventoryEvent;
import muse.entity.event.MotionEvent;
import muse.entity.event.PhysicsEvent;
import muse.locale.BSPFlatTreeNode;
import muse.locale.Cell;
import muse.locale.LocaleData;
import muse.locale.MovementSegment;
import muse.locale.NavCell;
import muse.math.Matrix42;
import muse.math.Vector3;
import muse.net.CDUPacket;
import muse.renderer.PulseEffect;
import muse.renderer.Shader;
import muse.util.Color2;
import muse.util.DebugLog;
import muse.util.GuiKeyHandler;
import muse.util.Oscillator;
import muse.util.character.AnimatedSkin;
import muse.util.character.AnimationEngine;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;
import muse.util.character.Skinable;
import muse.util.pool.EntityEventFactory;

/**
 * Base class of all entities. An Entity is either a mind or a body; most of
 * the state is kept on the body and calls made on a mind are forwarded to it.
 */
public abstract class Entity implements EntityConstants, Skinable, VisibleObject, PulseEffect, GuiKeyHandler, muse.util.InputEvent
{
    //constant for data format versioning
    private short     saveVersion = 278;
    /**
     * Holds the result of the first getCoreName call, so the class name is cut only once per
     * object.
     */
    private String    coreNameCache;
    private float     distanceToPlayer = 0;
    /**
     * Set by the constructors: a mind gets a new or given GUID, a body starts at -1 until its mind
     * calls setEntityID, and other subclasses get -2; getEntityID reads it directly on either half
     * without forwarding.
     */
    int               entityID;
    private String    entityName;
    /**
     * RGBA values written by setAmbientLight; getAmbientLight uses only the first three and takes
     * alpha from opacity instead.
     */
    private float[]   ambientLight = { 1, 1, 1, 1 };
    private float     opacity = 1.0f;
    private BSPFlatTreeNode bspTree;

    /**
     * Becomes true only at the end of _initializeCollision with a ready skin; useEntityCollision
     * depends on it, and the skin-less path leaves it unchanged.
     */
    private boolean collisionInitialized = false;

    protected Locale	   theLocale; //the locale the Entity is in
    /**
     * Same object as theLocale; both are set together in coreInitialize and _setLocale and cleared
     * together in destroyed.
     */
    protected LocaleCore localeCore; //this is the same as theLocale but cast as a LocaleCore
    
    private int       sphereRadius; //radius of bounding sphere
    private int       radius; //radius on a bounding cylinder
    protected int     height; //half height of the bounding cylinder
    private int       stepHeight; // step height, for collision resolution
    private PhysicsParams physicsParams;
    private Shader    floorShader; //shader of the floor the Entity is on
    private int	      floorHeight;
    private boolean   onSurface = true;
    private Entity    onEntity; //the Entity this Entity is currently on
    private Vector    moveStateVector;
    private MoveStateList moveStateList;
    float		      []floorNormal = new float[3]; //the normal of the last floor collision

    //bounding data holders
    private int       []wayPoints[];         //contains 5 waypoints
    /**
     * Eight box corners relative to the entity position, already rotated by the rotation property;
     * built lazily by _resetBoundingBoxVertices and translated by getBBVertices.
     */
    private int       [][]boundingBoxVertices;//contains the 8 rotated vertices of the bounding box
    /**
     * Target of the matrix transform, allocated with rotationMatrix on the first reset and copied
     * back into boundingBoxVertices afterwards.
     */
    private int       [][]rotatedBoundingBoxVertices;

    //temporary buffers
    private Matrix42  rotationMatrix;
    private int       boundingBox[] = new int[3];
    /**
     * Scratch arrays shared by several methods; positionBuffer also receives the rotation in
     * _resetBoundingBoxVertices and toString, so its contents never carry over between calls. Both
     * are set to null by destroyed.
     */
    private float     positionBuffer[] = new float[3], rotationBuffer[] = new float[3];

    Entity            containerEntity;

    private Entity    transportation; //the entity that transports the current Entity

    /**
     * Only stored and returned here, through setTriggerRepeat and getTriggerRepeat.
     */
    boolean			  usesTriggerRepeat = false;
    private Entity    []inventoryList; //list of items the Entity currently owns
    /**
     * Copied from the caller by setInitialInventory, which keeps exactly the given length and
     * leaves the old array in place when the length is zero.
     */
    int               []initialInventory; //stores the initial inventory set for the player
    /**
     * Number of used slots in inventoryList. After an add the array is exactly this long; after a
     * removal the array is longer and the stale tail slots are skipped, because every reader
     * bounds its loop by this count.
     */
    int               nInvItems;
    private boolean   transparent;   //is our texture transparent?
    private boolean   mirror;
    private Entity    focusedItem;   //currently focused item
    private boolean   alive           = true;
    private byte      condition       = 0; //current condition of entity: 0 OPERATIONAL, 1 DAMAGED, 2 BROKEN
    /**
     * Starts at -10, which is neither a cell index nor the -1 that setCellID warns about for
     * players; code that indexes the cell list with getCellID needs a value of 0 or more.
     */
    private int       cellID          = -10; //the cell this entity is in, if any.

    /**
     * Bit mask tested with isType; toString names each bit, for example 1 as PLAYER, 4 as NPC and
     * 256 as WEAPON.
     */
    private int       entityType;
    private boolean   hidden;
    private int       parentEID; //EID of the Entity this Entity belongs to
    /**
     * Compared with parentEID in isVisible; when it is 0 every non-hidden body counts as visible.
     */
    private int       localeEntityID; //EID of the locale the Entity is in

    int               visibilityRadius = 0;
    private boolean   rendered = false; //is the Entity currently being rendered?
    /**
     * Set by setRotation and applySkinBoundingData; getBBVertices rebuilds the rotated corners
     * only while it is true and then clears it.
     */
    private boolean   boundingBoxDirty = true;
    /**
     * Written on both halves by setBroadcast; getBroadcast returns the value of the object it is
     * called on.
     */
    private boolean   broadcast = true;
    private boolean   initialized = false; //did the entity get initialized through a call to initialize()
    private boolean   slerpRotating;

    /**
     * Maps script name to EntityScript; created on the first addScript and only filled on minds.
     */
    private Hashtable scripts;
    private Object    scriptLocals;

    private boolean   useEntityCollisionFlag = true;
    private boolean   available = true;
    private AnimationEngine animationEngine;
    protected long    currentTime; //set in update
    private Entity    currentItem;
    private Skin      currentSkin = null;
    /**
     * Pushed to the skin core by setSkinFlags, and again in skinBound whenever a new skin is
     * bound.
     */
    private int       skinFlags = 1;
    private float     hoverFactor = -1;
    /**
     * On a body this records whether setMind got a non-null mind; on a mind, hasMind() answers
     * true without reading it.
     */
    private boolean   hasMind = false;

    /**
     * Shared by all entities. When true, a mind's update, damaged and broken forward to its body,
     * setPosition relights through the locale body, and bodies refuse body items as inventory.
     */
    public  static    boolean isStandAlone = false;
    /**
     * While true, addPhysicsEvent drops incoming events instead of queuing them.
     */
    private boolean   frozen = false;

    Object            moveLock = new Object();
    /**
     * Milliseconds between self-broadcasts in update; -1 turns self-broadcasting off.
     */
    int    broadcastSelfRate = -1;
    /**
     * Time of the last self-broadcast; update compares the elapsed time against broadcastSelfRate.
     */
    long   lastBroadcastTime = 0;

    /**
     * Turned on and off by pulsatingStarted and pulsatingStopped; while set, getAmbientLight
     * multiplies the ambient colour by pulseColor.
     */
    private boolean   pulsating;
    private Oscillator wave;
    private Color2     pulseColor = new Color2(1, 1, 1, 1);

	private float []firstPersonViewRotation = new float[3];
	private float []firstPersonViewPosition = new float[3];

	/**
	 * Set only by the constructors, so a body keeps its own state while a mind forwards to
	 * getBody().
	 */
	boolean   isBody = false; 
	EntityBody theBody;	
	
    /**
     * Time of the last sector check.
     */
    protected long lastSectorCheckTime;
    /**
     * Minimum interval in ms between sector checks; checkSector runs only when strictly more than
     * this has passed, so after a check at 100 the next runs at 126 or later.
     */
    protected long SECTOR_CHECK_DELAY = 25L;

	/**
	 * Sector found by the latest check; determineSectorDirection reads it before checkSector
	 * replaces it, so the direction test uses the previous sector.
	 */
	protected NavCell currentSector;
	protected NavCell lastSector;
	
	protected boolean sectorDirection = true;
	
	// position and rotation of Entity
	protected float []sectorPos = new float[3];
	protected float []sectorRot = new float[3];
	
	// direction vector for this entity; based on rotation angle
	protected Vector3 sectorRotationVector = new Vector3();
	
	// orientation vector for this entity's current sector
	protected Vector3 targetVector = new Vector3();

	/**
	 * Filled with the leading span's forward direction and copied into targetVector.
	 */
	protected float []drivingVector = new float[3];  
	
	// true if heading backwards, false if heading forwards
	protected boolean goingWrongWay = false;
	
	// angle between targetVector and entity's rotation angle
	protected float angleWithDrivingLine;
	
	// list containing all racers on map, to be used for lap determination
	protected static List opponentList = new LinkedList();
	
	/**
	 * Filled together with opponentList in checkSector and emptied together in destroyed; both
	 * lists are static, shared by all entities, and guarded by synchronizing on opponentList.
	 */
	protected static List racingOrderList = new LinkedList();
	
	// true while this entity has no opponentList entry
	protected boolean notInOpponentList = true;
	
	// indicates number of laps traversed by an entity
	protected int lap;
	
	// position vector used for calculating "cost" of driving a race
	protected float []ourPos = new float[3];

	// distance traveled by the Entity
	protected float distanceTravelled;

	/**
	 * Creates a new Entity, assigning it a new GUID
	 */
	public Entity ()
	{
	    // Chooses the role from the runtime class: a mind subclass gets a new ID and a body, an
	    // EntityBody subclass becomes a body, and anything else is marked with -2.
	    try
	    {
			if (Class.forName ("muse.entity.EntityMind").isAssignableFrom(this.getClass() ) )
		    {

				// createGUID mixes the clock with a random offset; the body is then given the same
				// ID so both halves report one identity.
				entityID = createGUID ();

				// The body class is found by name and instantiated; its own Entity() constructor
				// takes the body branch, after which setEntityID copies the mind's ID into it.
				EntityBody body = createBody ((EntityMind) this);
                body.setEntityID (entityID);
                body.setMind ((EntityMind) this);

			}
		    else if (Class.forName ("muse.entity.EntityBody").isAssignableFrom (this.getClass() ) )
		    {
		    	isBody = true;
		    	entityID = -1;
		    }
		    else entityID = -2;
	    }
	    catch (Exception e)
	    {
	    	// Any reflection failure, such as a missing body class, is logged as fatal here
	    	// instead of being thrown to the caller.
	    	DebugLog.fatalWithException ("Fatal error occured in Entity() constructor", e);

	    }
	}
	
	/**
	 * Creates a new Entity with the given GUID
	 * 
	 * @param entityID
	 *            the GUID of the Entity
	 */
	public Entity (int entityID)
	{
	    try
	    {
			// Same role test as the no-argument constructor, but a mind keeps the supplied ID
			// instead of generating one.
			if (Class.forName ("muse.entity.EntityMind").isAssignableFrom(this.getClass() ) )
		    {
		    	this.entityID = entityID;
		    	
		    	EntityBody body = createBody ((EntityMind) this);	
                body.setEntityID(this.entityID);
                body.setMind ((EntityMind) this);
		    }
		    else if (Class.forName ("muse.entity.EntityBody").isAssignableFrom (this.getClass() ) )
		    {
		    	isBody = true;
		    	this.entityID = -1; //a body gets its ID from its mind
		    }
		    else if (! this.getClass().getName().equals ("muse.server.MuseServer") )
		    {
		    	// Outside the mind and body roles only muse.server.MuseServer keeps the supplied
		    	// ID; all other classes get -2.
		    	this.entityID = -2; 
		    }
			else this.entityID = entityID;
	    }
	    catch (Exception e)
	    {
	    	DebugLog.fatalWithException ("Fatal error occured in Entity(int) constructor", e);
	    }
	}	

	/**
	 * Derives the body class name from the mind class name and instantiates it with its
	 * no-argument constructor, using this class's loader when there is one.
	 */
	private EntityBody createBody (EntityMind mind)
	{
		String className = getClass().getName();
		// Everything from the last "Mind" onward is replaced, so "muse.entity.XMind" becomes
		// "muse.entity.XBody".
		className = className.substring (0, className.lastIndexOf ("Mind") );

		className += "Body";
		Class bodyClass;

		try
		{
		    // Classes loaded by the bootstrap loader report a null loader, so Class.forName is
		    // used for them.
		    if (getClass().getClassLoader() != null)
		    {
		        bodyClass = getClass().getClassLoader ().loadClass (className);
		    }
		    else
		    {
		        bodyClass = Class.forName (className);
		    }

		    EntityBody body = (EntityBody) bodyClass.newInstance ();
			mind.setBody (mind, body);

			return body;
		}
		catch (Exception ex)
		{
		    DebugLog.fatalWithException ("Fatal error occured in setBody(EntityMind) method", ex);

		    // On failure null is returned after the fatal log.
		    return null;
		}
	}

	public void entityIsLoaded ( Entity e)
	{
	}
	
	/**
	 * On a body the flag is stored and the locale, if any, is told about the change; a mind
	 * forwards the call.
	 */
	final void setHidden(boolean hidden)
	{
	    if (isBody)
	    {
	        this.hidden = hidden;

	        if (localeCore != null) //if we are in a Locale
	        {
	    	    localeCore.entityHidden(this, this.hidden);
	        }
	    }
	    else ((Entity) getBody() ).setHidden (hidden);
	}
	
	public final boolean isHidden ()
	{
		return (isBody ? hidden : ((Entity) getBody () ).isHidden () );
	}
	
	final void setParentEID(int entityID)
	{
	    if (isBody) parentEID = entityID;
	    else ((Entity) getBody() ).setParentEID (entityID);
	}
	
	public final int getParentEID()
	{
		if (isBody) return parentEID;
		return ((Entity) getBody() ).getParentEID ();
	}
	
	public final int getEntityType()
	{
	    if (isBody) return entityType;
	    return ((Entity) getBody() ).getEntityType();
	}

	final void setEntityType (int entityType)
	{
		this.entityType = entityType;
	}
	
	/**
	 * Tests whether any of the given bits are set, so a mask matches on any single bit: with
	 * entityType 5, isType(4) and isType(5) are true and isType(2) is false.
	 */
	public final boolean isType(int type)
	{
	    if (isBody)
	    {
	        if ( (this.entityType & type) > 0) return true;
	        return false;
	    }
	    else return ((Entity) getBody() ).isType(type);
	}
	
	/**
	 * Indexes the cell list with the current cell ID, so it needs a locale and a cell ID of 0 or
	 * more.
	 */
	public final boolean isInCombatCell ()
	{
		return localeCore.getCellList () [getCellID ()].isCombatEnabled ();
	}
	
	public final int getCollisionType()
	{
		return getPropertyInt ("collisionType");
	}
	
	public final boolean isCollisionType(byte collisionType)
	{
		return (collisionType == getCollisionType () );
	}
	
	public final boolean isInventoriable()
	{
		return getPropertyBool ("inventoriable");
	}
	
	/**
	 * Sets entity availability
	 * @param isAvailable
	 */
	
	protected void setAvailable (boolean isAvailable)
	{
		available = isAvailable;
	}
	
	public boolean getAvailable ()
	{
		return available;
	}
	
	protected void setTriggerRepeat(boolean doTriggerRepeat)
	{
		usesTriggerRepeat = doTriggerRepeat;
	}
	
	public boolean getTriggerRepeat()
	{
		return usesTriggerRepeat;
	}
	
	public final int getCellID()
	{
		return (isBody ? cellID : ((Entity) getBody() ).getCellID());
	}
	
	final void setCellID(int cellID) 
	{
	    // A player (type bit 1) being set to cell -1 is logged with a stack trace before the value
	    // is stored.
	    if (isBody)
	    {
		// warn if a player is taken out of every cell (-1)
		if (isType (1) && (cellID == -1) )
		    DebugLog.warnWithException ("Entity[setCellID]; cellID = " + this.cellID, new Throwable() );

	        this.cellID = cellID;
	    }
	    else ((Entity) getBody() ).setCellID (cellID);
	}
	
	public final float getHoverFactor()
	{
	    if (isBody) return hoverFactor;
	    return ((Entity) getBody() ).getHoverFactor();
	}
	
	final void setHoverFactor(float hoverFactor)
	{
	    if (isBody) this.hoverFactor = hoverFactor;
	    else ((Entity) getBody()).setHoverFactor (hoverFactor);
	}
	
	/**
	 * Also clears onSurface and onEntity through setIsOnSurface(false); switching gravity off
	 * zeroes velocity[1], the vertical component.
	 */
	final void enableGravity(boolean enableGravity)
	{
	    if (isBody)
	    {
	        setIsOnSurface (false);
	        physicsParams.enableGravity = enableGravity;
	        if (enableGravity == false) physicsParams.velocity[1] = 0;
	    }
	    else ((Entity) getBody() ).enableGravity (enableGravity);
	}

	public final boolean isGravityEnabled()
	{
	    if (isBody)
	    {
	        return physicsParams.enableGravity;
	    }
	    else return ((Entity) getBody() ).isGravityEnabled();
	}

	public final boolean isRotating()
	{
	    if (isBody) return physicsParams.isRotating;
	    else return ((Entity) getBody() ).isRotating ();
	}

	final void setPhysicsParams(PhysicsParams physicsParams)
	{
	    if (isBody) this.physicsParams = physicsParams;
	    else ((Entity) getBody() ).setPhysicsParams (physicsParams);
	}

	public final PhysicsParams getPhysicsParams()
	{
	    if (isBody) return physicsParams;
	    else return ((Entity) getBody() ).getPhysicsParams();
	}

	/**
	 * Requires coreInitialize to have created physicsParams on the body; events arriving while
	 * frozen are discarded rather than kept for later.
	 */
	final void addPhysicsEvent(PhysicsEvent physEvent)
	{
	    if (isBody)
	    {
    	    if (!frozen) this.physicsParams.physEngEventList.add (physEvent);
	    }
	    else ((Entity) getBody() ).addPhysicsEvent (physEvent);
	}

	final void clearPhysicsEvents()
	{
	    if (isBody) this.physicsParams.physEngEventList.clear();
	    else ((Entity) getBody()).clearPhysicsEvents();
	}
	
	final void setTransportation(Entity transport)
	{
	    if (isBody) {
	    	transportation = transport;	    
	    }
	    else ((Entity) getBody() ).setTransportation (transport);
	}

	/** Gets the entity that transports this entity
	 */	
	public final Entity getTransportation()
	{
	    if (isBody) return transportation;
	    else return ((Entity) getBody() ).getTransportation ();
	}
	
	final void setVisibilityRadius(int visibilityRadius)
	{
	    if (isBody) this.visibilityRadius = visibilityRadius;
	    else ((Entity) getBody()).setVisibilityRadius (visibilityRadius);
	}

	public final int getVisibilityRadius ()
	{
	    if (isBody) return visibilityRadius;
	    else return ((Entity) getBody() ).getVisibilityRadius ();
	}

    public void setIsRendered (boolean isRendered)
	{
	    if (isBody) this.rendered = isRendered;
	    else ((Entity) getBody() ).setIsRendered (isRendered);
	}

	public final boolean isRendered()
	{
	    if (isBody) return rendered;
	    else return ((Entity) getBody() ).isRendered();
	}
	
	/**
	 * The ID may only change before the entity is named or placed in a locale; a false result
	 * tells the caller the change was refused.
	 */
	boolean setEntityID (int entityID)
	{
		if ( (entityName != null) || (theLocale != null) )
		{
			return false;
		}
		
		this.entityID = entityID;

		return true;
	}
	
	public abstract void initPropertyInfo();

	public abstract void createProperties ();

	protected abstract void addPropertyInfo(PropertyInfo property, int readLockType, int writeLockType, int updateRate);

	protected abstract PropertyInfo getPropertyInfo (String propertyName);
	
	public abstract Enumeration getPropertyInfoList ();
	

	
	/**
	 * Performs the most basic initialization of the entity core.
	*/
	public void coreInitialize(Locale theLocale)
	{

	    // Minds mark themselves here; bodies get the flag from setMind instead.
	    if (this instanceof EntityMind)
	    {
	    	hasMind = true;
	    }

	    // A null locale keeps any locale set earlier rather than clearing it.
	    if (theLocale != null)
	    {
    	    this.theLocale = theLocale;
    	    this.localeCore = (LocaleCore) this.theLocale;
    	    localeEntityID = this.theLocale.getEntityID ();
	    }
	    
	    setIsAlive(true);
	    
	    // Only bodies get physics parameters, so body accessors such as getSpeed or isInMotion
	    // need this call first; minds forward those calls to their body.
	    if (isBody)
	    {
	        physicsParams = new PhysicsParams ();
	    }
	}

    public boolean isInitialized()
    {
        if (isBody) return initialized;
        return ((Entity)getBody()).isInitialized();
    }

	protected final void setInitialized(boolean initialized)
	{
	    if (isBody) this.initialized = initialized;
	    else ((Entity) getBody() ).setInitialized (initialized);
	}

	/**
	 * Refreshes transparency, marks the pair initialized and applies the condition implied by the
	 * stored health, so properties and skin should be set before it runs.
	 */
	public void initialize ()
	{
		updateTransparency ();

		setInitialized (true);
		
		// Health at or below 0 breaks the entity; any value below maxHealth marks it damaged; full
		// health leaves the condition untouched.
		if (getHealth () <= 0) {
			broken ();
		}
		else if (getHealth () < getPropertyInt ("maxHealth") ) { 
			damaged ();
		}

		// Lets the next checkSector add the entity to the race lists if it is not in them.
		synchronized (opponentList)
		{
			// Recomputes the flag from the shared list, so an entity that was removed earlier is
			// added again by the next checkSector.
			notInOpponentList = !opponentList.contains (this);
		}
	}

  /**
   * Updates the Entity. A stand-alone mind forwards the call to its body;
   * otherwise the position is broadcast every broadcastSelfRate ms when set.
   */
  public void update(long time)
  {
  	// Stored on this object before any forwarding, so a mind also keeps the latest time.
  	this.currentTime = time;

  	// A stand-alone mind hands the whole update to its body; in other cases the body's broadcast
  	// settings are checked here.
  	if (isStandAlone && isMind())
  	{
  		((Entity) this.getBody() ).update (time);
  	}
  	else
  	{
      	// Self-broadcast needs a locale with a mind, a rate other than -1, a body that belongs
      	// directly to the locale and more than broadcastSelfRate ms since the last one: with rate
      	// 500, last 1000 and time 1600, 600 > 500, so a BROADCAST event with name and position is
      	// sent and the time becomes 1600.
      	Entity body = this.getBody();
    
        //self broadcast
        if (localeCore.hasMind() &&
            body.broadcastSelfRate != -1 &&
            body.getParentEID() == theLocale.getEntityID() && //the item is not attached to anything
            time - body.lastBroadcastTime > body.broadcastSelfRate) {

            LocaleCore localeMind = (LocaleCore) localeCore.getMind();

    		WorldEvent wo = localeMind.getEmptyWorldEvent(WorldEvent.BROADCAST, 0);
    		wo.producerEID = this.getEntityID();
    		wo.paramG = this.getEntityName();

    		getPosition( positionBuffer );
    		wo.pos[0] = positionBuffer[0];
    		wo.pos[1] = positionBuffer[1]; 
    		wo.pos[2] = positionBuffer[2]; 

    		localeMind.disperseWorldEvent (wo);
    
    		// Stored on the body because the rate and timestamp are read from the body, whichever
    		// half update ran on.
    		body.lastBroadcastTime = time;
        }
  	}
  }

	public void processCDUPacket (CDUPacket packet)
	{
	}

	/**
	 * Attaches items that cannot go into the inventory but name a holder contact point, using the
	 * item's "c_hand" contact as the target location.
	 */
	private void attachInventoryItems ()
	{
		// Mask 5 covers type bits 1 and 4, which toString names PLAYER and NPC; other entities
		// attach nothing here.
		if (!isType (5) )
		{
			return;
		}

		int nInvItems = getInventoryCount ();

		for (int i = 0; i < nInvItems; i++)
		{
			Entity invItem = getInventoryItem (i);

			if (!invItem.isInventoriable ())
			{
				Property holderProp = invItem.getProperty ("holderContactPoint");

				// The holder contact name is read from the item's property with this entity as
				// reader; an empty name leaves the item unattached.
				if (holderProp != null && holderProp.getString (this).length () > 0)
				{
					attachToContact (holderProp.getString (this), invItem, "c_hand", true);
				}
			}
		}
	}

	/**
	* Handles an entity event
	*/
  public void processEntityEvent(Event evt)
  {
	
  	// Reacts to control, inventory and motion events; other event types and unlisted codes are
  	// ignored.
  	switch (evt.type)
  	{
    case Event.CONTROL: //control event
        switch ( ( (ControlEvent) evt).primary)
        {
            case 4:
            reset ();

            break;

            // Re-reads the health property and moves the condition to broken or damaged by the
            // same rule initialize applies; a return to full health does not reset the condition
            // here.
            case 6: //health changed
            	int health = getHealth ();
                						
                if (health <= 0)
                {
                	broken ();
                }
                else if (health < getPropertyInt ("maxHealth") )
                {					 
                	damaged ();
                }
					
            break;

            case 7:
                reset ();
            	break;
        }

        break;
        
    case Event.INVENTORY: //inventory event
	    switch ( ((InventoryEvent) evt).action)
	    {
	    // Action 4 re-runs attachInventoryItems over the whole inventory.
	    case 4:
	    	attachInventoryItems ();
	    	break;
	    }
    	
   		break;
   		
   	case Event.MOTION: //motion event
    	// Interactions with a target entity are passed on only by minds and by player bodies;
    	// other bodies ignore them.
    	MotionEvent motionEvent = (MotionEvent) evt;
    	
    	//only minds and player bodies pass on interactions with a target
    	if (motionEvent.hasEntityTarget && (isMind () || (isType (1) && isBody) ))
 		{	
    		dispatchInteractionEvent (motionEvent);
        }

       break;
  	}
  }
  
  /**
   * Does nothing without a locale mind; otherwise sends an ENTITY_COLLISION world event whose
   * subType, paramA, paramC and paramG/paramH carry the interaction state, target ID, flags and
   * both names.
   */
  private final void dispatchInteractionEvent (MotionEvent motionEvent)
  {
		if (localeCore.hasMind ()) 
		{
			WorldEvent wo = ( (LocaleMind) localeCore.getMind ()).getEmptyWorldEvent (WorldEvent.ENTITY_COLLISION, 0);
			wo.producerEID = getEntityID();
			wo.subType = motionEvent.state; //pass along interaction state

			wo.paramA = motionEvent.targetEntity.getEntityID();

			wo.paramC = motionEvent.flags; //pass along interaction flags

			wo.paramG = getEntityName ();
			wo.paramH = motionEvent.targetEntity.getEntityName ();
			((LocaleMind) localeCore.getMind () ).disperseWorldEvent (wo);
		}
  }
  
  /**
   * Brings the entity back to a fresh state: alive, animation reset, scorch marks cleared on a
   * body, and condition 0 (OPERATIONAL).
   */
  protected void reset ()
  {
	  setIsAlive (true);
	  
      AnimationEngine animationEngine = getAnimationEngine();
      if (animationEngine != null) animationEngine.reset();

      if (isBody)
      {
          getBody().scorchMarksVector.clear();
      }
      
      setCondition((byte) 0);
  }
  
  /**
   * A stand-alone mind first lets its body run its own damaged handling; setCondition then stores
   * 1 (DAMAGED) on the body in either case.
   */
  protected void damaged ()
  {
	  if (isStandAlone && !isBody)
	  {
		  EntityBody body = getBody ();
		  body.damaged ();
	  }

	  setCondition((byte) 1);
  }

  /**
   * Same pattern as damaged, storing condition 2 (BROKEN).
   */
  protected void broken ()
  {
	  if (isStandAlone && !isBody)
	  {
		  EntityBody body = getBody ();
		  body.broken ();
	  }
	  
	  setCondition((byte) 2);
  }
  
  public void setAnimationModifier(String modifier, String set)
  {
  	AnimationEngine animationEngine = getAnimationEngine();
  	if (animationEngine != null) animationEngine.setModifier(modifier, set);
  }
  
  /**
   * With no animation engine this reports success, as the four-argument setAnimation does, while
   * the three-argument setAnimation reports false.
   */
  public boolean setAnimationState(String animStateName, long timeStamp)
  {
  	AnimationEngine animationEngine = getAnimationEngine();
  	if (animationEngine != null)
  		return animationEngine.setState(animStateName, timeStamp);
  	else
  		return true;
  }
  
  public void resetAnimationEngine(long timeStamp)
  {
      AnimationEngine animationEngine = getAnimationEngine();
      if (animationEngine != null) animationEngine.reset();
  }
  
  public boolean setAnimation(String animationName, boolean immediate, long timeStamp)
  {
  	AnimationEngine animationEngine = getAnimationEngine();
  	if (animationEngine != null)
  		return animationEngine.setAnimation(animationName, immediate, timeStamp);
  	else
  		return false;
  }
  
  public boolean setAnimation
  			(String animationName, boolean immediate, long timeStamp, String modifier)
  {
  	AnimationEngine animationEngine = getAnimationEngine();
  	if (animationEngine != null)
  		return animationEngine.setAnimation(animationName, immediate, timeStamp, modifier);
  	else
  		return true;
  }
  
  /**
   * Adds a random offset of 0 to 9,999,999 to the current time in ms and keeps the low 32 bits of
   * the sum through the int cast.
   */
  public static final int createGUID ()
  {
      return (int) (System.currentTimeMillis() + (long)(Math.random()*10000000 ));
  }

  
	/**
	 * The distance is copied down to the held item and to the transport, so both report the same
	 * distance as their owner.
	 */
	public final void setDistanceToPlayer(float distance)
	{	
	    if (isBody)
	    {
    	    this.distanceToPlayer = distance;

    	    //the held item and the transportation are updated too
    	    Entity heldItem = _getCurrentItem ();
    	    if (heldItem != null) heldItem.setDistanceToPlayer(distance);

    	    Entity transport = getTransportation ();
    	    if (transport != null) transport.setDistanceToPlayer (distance);
	    }
	    else ((Entity) getBody() ).setDistanceToPlayer (distance);
	}

	public final float getDistanceToPlayer ()
	{
	    if (isBody) return this.distanceToPlayer;
	    return ((Entity) getBody() ).getDistanceToPlayer();
	}
	
	public int getFirstPersonViewType ()
	{
		return 0;
	}
	
	/**
	 * Copies into the caller's buffer and returns it, so callers reuse one array rather than
	 * receiving the internal one.
	 */
	public float [] getFirstPersonViewPosition (float []position)
	{
	    if (isBody)
	    {
    		position[0] = firstPersonViewPosition[0];
    		position[1] = firstPersonViewPosition[1];
    		position[2] = firstPersonViewPosition[2];

    		return position;
	    }
	    else return ((Entity) getBody() ).getFirstPersonViewPosition (position);
	}
	
	public void setFirstPersonViewPosition (float x, float y, float z)
	{
	    if (isBody)
	    {
    		firstPersonViewPosition[0] = x;
    		firstPersonViewPosition[1] = y;
    		firstPersonViewPosition[2] = z;
	    }
	    else ((Entity) getBody() ).setFirstPersonViewPosition (x, y, z);
	}
	
	public float [] getFirstPersonViewRotation(float []rotation)
	{
	    if (isBody)
	    {
    		rotation[0] = firstPersonViewRotation[0];
    		rotation[1] = firstPersonViewRotation[1];
    		rotation[2] = firstPersonViewRotation[2];

    		return rotation;
	    }
	    else return ((Entity) getBody() ).getFirstPersonViewRotation (rotation);
	}
	
	public void setFirstPersonViewRotation(float x, float y, float z)
	{
	    if (isBody)
	    {
    		firstPersonViewRotation[0] = x;
    		firstPersonViewRotation[1] = y;
    		firstPersonViewRotation[2] = z;
	    }
	    else ((Entity) getBody() ).setFirstPersonViewRotation (x, y, z);
	}	
	
    public final byte getVisibleObjectType()
    {
        return 1;
    }

    /**
     * Uses the entityName field of this object, not the forwarded name, after the class name.
     */
    public final String getVisibleObjectName()
    {
        return new StringBuffer().append(getClass().getName()).append(": ").append(entityName).toString();
    }


    
    /**
     * A non-null skin object is stored directly; otherwise the skin ID string is stored.
     */
    public final void setSkin(Skin skin, String skinID)
    {
    	Property skinProp = getProperty ("skin");
    	if (skin != null) skinProp.setValue (this, skin);
    	else skinProp.setValue (this, skinID);
    }

    public final Skin getSkin()
    {
        Property skinProp = getProperty("skin");
        if (skinProp != null) return skinProp.getSkin(this);
        return null;
    }


	/**
	 * Set the Entity name.
	 */
	public void setEntityName(String name)
	{
	    // Names are trimmed when stored, and write and read trim again.
	    if (isBody) this.entityName = name.trim();
	    else ((Entity) getBody() ).setEntityName (name);
	}
	
	public String getEntityName()
	{
	    if (isBody) return this.entityName;
	    else return ((Entity) getBody() ).getEntityName();
	}
	
	public final int getEntityID ()
	{
		return this.entityID;
	}
	
	public boolean isSlerpRotating()
    {
        if (isBody) return slerpRotating;
        else return ((Entity) getBody() ).isSlerpRotating();
    }

    public void isSlerpRotating(boolean isSlerpRotating)
    {
        if (isBody) this.slerpRotating = isSlerpRotating;
        else ((Entity) getBody() ).isSlerpRotating (isSlerpRotating);
    }
    
    
    
    /**
     * Marks the pair uninitialized, detaches the animation engine, clears scripts and drops
     * references to locale, skin, collision buffers and sectors.
     */
    public void destroyed()
	{
    	setInitialized(false);

    	if (this.isMind ())
    	{
    	}
    	
    	if (animationEngine != null)
    	{
    	    animationEngine.setLocale (null);
    	    animationEngine = null;
    	}
    	
    	if (scripts != null)
        {
            scripts.clear();
        }

    	theLocale = null;
    	localeCore = null;

		currentSkin = null;
		
		bspTree = null;
		
		physicsParams = null;
		
		wayPoints = null; 
		
		boundingBoxVertices = null;
		rotatedBoundingBoxVertices = null;
		boundingBox = null;
		positionBuffer = null;
		rotationBuffer = null;
		
		containerEntity = null;
  	
	    currentSector = null;
	    lastSector = null;

		// Removal from both race lists happens under the same lock checkSector takes when adding,
		// and notInOpponentList is set so a later checkSector may add the entity again.
		synchronized (opponentList)
		{
			if ( opponentList.contains (this) )
			{
				opponentList.remove (this);
				notInOpponentList = true;
			}
			
			if ( racingOrderList.contains (this) )
			{
				racingOrderList.remove (this);
			}
		}
	}
    
	
	/**
	 * Returns whether this Entity is a mind.
	 */
	public boolean isMind()
	{
		// Answers false here; the mind-or-body branches throughout the class depend on this and on
		// isBody.
		return false;
	}
	
	public final boolean isBody()
    {
        return isBody;
    }
    
    public final boolean isWizard ()
    {
    	return getPropertyBool ("wiz");
    }
    
    public boolean isActive ()
    {
    	return getPropertyBool ("active");
    }
    
	/**
	 * Gets the current Locale. May return null if Entity is not currently in a Locale.
	 * */
	public final Locale getLocale()
	{
		return theLocale;
	}

	/**
	 * Gets the Entity current position in the world.
	 *
	 * @return Vector [3] The position as x, y and z
	 */
	public final float[] getPosition (float []buffer)
	{

	    // Reads position through the property into the caller's buffer; a missing property leaves
	    // the buffer unchanged and only logs.
	    Property pos = getProperty ("position");
	    if (pos != null)
	    {
	    	return pos.getFloatArray (this, buffer);
	    }

		DebugLog.debugPrint ("Entity[getPosition]: position property is null for " + getEntityName() + ". Should be safe to ignore");

        return buffer;
	}
	
	/**
	 * Lowers y by the half height plus the floor height: with y 100, half height 40 and floor
	 * height 5 the result is 55.
	 */
	public final float[] getLowestPosition(float[] buffer)
	{
	    getPosition(buffer);
	    buffer[1] -= getHalfHeight() + getFloorHeight();

	    return buffer;
	}

	/**
	 * Gets the Entity current rotation in the world.
	 *
	 * @return Vector [3] The rotation as x, y and z
	 */
	public final float[] getRotation (float []buffer)
	{
		// Like getPosition, but a missing rotation property is logged with a stack trace.
		Property rot = getProperty ("rotation");
	    
	    if (rot != null)
	    {
	    	return rot.getFloatArray (this, buffer);
	    }

	    DebugLog.warnWithException (("Entity: Error - rotation property is null for " + getEntityName() ), new Throwable () );

		return buffer;
	}

	public float[] getViewRotation(float [] buffer){
	  return getRotation(buffer);
	}
	
	/**
	* Method used to access bounding box information
	*/
	public final int[] getBoundingBox (int []buffer)
	{
	   	// Returns the full box size in x, y and z; applySkinBoundingData doubles the skin's half
	   	// sizes before storing them.
	   	Property boundProp =  getProperty ("boundingBox");
	   	return boundProp.getIntArray (this, buffer);
	}
	
	/**
	 * Copies the way points into the buffer; returns null if there are none
	 */
	public final int[] [] getWayPoints(int [][]boundBuffer)
	{
		// Copies as many rows as the buffer has, so the buffer may have at most the five stored
		// rows; null means no way points were set or read.
		if (wayPoints != null)
		{
			for (int i = 0; i < boundBuffer.length; i++)
			{
				boundBuffer[i][0] = wayPoints[i][0];
				boundBuffer[i][1] = wayPoints[i][1];
				boundBuffer[i][2] = wayPoints[i][2];
			}

			return boundBuffer;
		}
		
		return null;
	}
	
	/**
	 * Method used to access the bounding box vertices in world coordinates
	 */
	public final int[] [] getBBVertices (int[] [] vertexBuffer)
	{
	    // Produces world-space corners: the rotated local corners are rebuilt only when marked
	    // dirty, then offset by the rounded position, so corner x -20 with position x 100.6 gives
	    // 81.
	    if (isBody)
	    {
	        if (boundingBoxDirty)
    		{
    			_resetBoundingBoxVertices ();
    			boundingBoxDirty = false;
    		}
    
    		getPosition (positionBuffer);
		
    		for (int i = 0; i < 8; i++)
    		{
    		    vertexBuffer[i][0] = boundingBoxVertices[i][0] + Math.round (positionBuffer[0] );
    		    vertexBuffer[i][1] = boundingBoxVertices[i][1] + Math.round (positionBuffer[1] );
    		    vertexBuffer[i][2] = boundingBoxVertices[i][2] + Math.round (positionBuffer[2] );
    		}
    
    		return vertexBuffer;
		}

		return getBody ().getBBVertices(vertexBuffer);
	}

	/**
	 * Method used to access radius of bounding cylinder
	 */
	public final int getRadius()
	{
	    if (isBody) return radius;
	    return ((Entity) getBody() ).getRadius();
	}

	/**
	 * Method used to access radius of bounding sphere
	 */
	public final int getSphereRadius ()
	{
	    if (isBody) return sphereRadius;
	    return ((Entity) getBody() ).getSphereRadius();
	}

	public final int getHalfHeight ()
	{
		if (isBody)
		{
			return height;
		}

		return ((Entity) getBody() ).getHalfHeight();
	}

	/**
	 * Prefers the skin's current ceiling and falls back to the half height when no skin is set.
	 */
	public final int getCeiling ()
	{
		if (isMind ())
		{
			return getBody ().getCeiling ();
		}

		Skin skin = getSkin ();
		if (skin != null)
		{
			return skin.getCurrentCeiling ();
		}

		return getHalfHeight ();
	}

	public final int getStepHeight ()
	{
		if (isBody)
		{
			return stepHeight;
		}

		return getBody ().getStepHeight ();
	}

	public final int getEyeLevel ()
	{
		return getEyeLevel (false);
	}

	/**
	 * Returns 0 until a ready skin and a locale exist; an animated skin gives its eye level at the
	 * current world time with crouching taken into account, and other skins use the half height.
	 */
	public final int getEyeLevel (boolean crouched)
	{
		Skin skin = getSkin ();
		if (skin != null && skin.isReady () && theLocale != null)
		{
			if (skin.isAnimated ())
			{
				return (int) ((AnimatedSkin) skin).getCurrentEyeLevel (crouched, theLocale.getWorldTime ());
			}

			return getHalfHeight ();
		}

		return 0;
	}

	/**
	 * Stores the position, then re-lights the entity, poses the held item and moves the transport,
	 * in that order; the extra steps are skipped while no locale is set.
	 */
	protected final void setPosition(float[] pos)
	{
	    Property pp = getProperty ("position");
		pp.setValue (this, pos, 3);

		if (localeCore != null) //localeCore is null when we first set the map
		{
		    // In stand-alone mode lighting is recalculated by the locale body, otherwise by the
		    // locale core.
		    if (isStandAlone)
		    {
		        ((LocaleBody) localeCore.getBody()).recalcEntityLighting(this);
		    }
		    else
		    {
		        localeCore.recalcEntityLighting (this);
		    }
		    
			Entity currentItem = _getCurrentItem ();
			
			// The held item is posed after the new position is stored, because updateHeldItemPose
			// reads it back through getPosition.
			updateHeldItemPose (currentItem);
			
			Entity transport = getTransportation ();
			if (transport != null)
			{
				// The transport gets the same coordinates, so this entity and its transport share
				// one position.
				transport.setPosition (pos);
			}
		}
	}

	/**
	 * Moves a held item to the position and rotation of this Entity
	 * @param heldItem
	 */
	private void updateHeldItemPose (Entity heldItem)
	{
		//only for an initialized item that is not hidden
		if (heldItem == null || !heldItem.isInitialized() || heldItem.isHidden() ) return;
		
        // Uses the shared scratch buffers, which are copied into the item right away before other
        // calls can reuse them.
        getPosition (positionBuffer);
        getRotation (rotationBuffer);
        
        Skin mainSkin = getSkin ();
        Skin itemSkin = heldItem.getSkin ();

        // Without skins on both sides the item simply takes this entity's pose.
        if (mainSkin == null || itemSkin == null)
        {
            heldItem.setPosition(positionBuffer);
            heldItem.setRotation(rotationBuffer);
			return;
        }

        // When the hand contact holds an entity attached through one of its own contact points,
        // the skin attachment places it and its pose is left alone; an entity hung without a
        // contact, or any other case, copies this entity's pose.
        ContactPoint contact = mainSkin.getContactPoint ("c_hand");

        //an entity attached to a contact of the c_hand is left where it is
        if (contact != null && contact.attachedObject != null && contact.attachedObject.getVisibleObjectType () == 1)
        {
			if (contact.attachedObjectContact == null)
			{
				heldItem.setPosition (positionBuffer);
				heldItem.setRotation (rotationBuffer);
			}
		}
		else
		{
			heldItem.setPosition (positionBuffer);
			heldItem.setRotation (rotationBuffer);
		}

	}

	/**
	 * Wraps angles, limits player pitch, rejects NaN and only then stores the rotation; the
	 * caller's array is changed in place.
	 */
	protected final void setRotation(float[] rot)
	{
		// A mind first forwards to its body and then also runs the steps below on itself with the
		// same array.
		if (this.isMind())
		{
			( (Entity) getBody () ).setRotation (rot);
		}

		//wrap the euler angles into 0..360
        if (rot[0] < 0 || rot[0] > 360)
        {
            // Java's % keeps the sign, so negatives are shifted up: -30 becomes 330 and 725
            // becomes 5; a value of exactly 360 is outside the test and stays 360.
            rot[0] %= 360;
            if (rot[0] < 0)
            {
                rot[0] = 360 + rot[0];
            }
        }

        if (rot[1] < 0 || rot[1] > 360)
        {
            rot[1] %= 360;
            if (rot[1] < 0)
            {
                rot[1] = 360 + rot[1];
            }
        }

        if (rot[2] < 0 || rot[2] > 360)
        {
            rot[2] %= 360;
            if (rot[2] < 0)
            {
                rot[2] = 360 + rot[2];
            }
        }
		
		//limit the pitch of a player
		if (isType(1) )
		{
			// Pitch values strictly between 72 and 288 are pushed to the nearer limit: 100 becomes
			// 72 and 200 becomes 288.
			if (rot[0] > 72 && rot[0] < 288)
			{
				if (rot[0] < 180)
				{
					rot[0] = 72;
				}
				else rot[0] = 288;
			}
		}

        // NaN fails every comparison above, so it passes through the wrapping unchanged and is
        // caught here; the rotation is then not stored.
        if (Float.isNaN(rot[0]) || Float.isNaN(rot[1]) || Float.isNaN(rot[2]) )
        {
            DebugLog.debugPrint("Entity[setRotation]: Nan trapped - ignoring... ");
            return;
        }
		
		{
			// Every stored rotation invalidates the rotated bounding-box corners.
			boundingBoxDirty = true;

		    Property rotProp =  getProperty ("rotation");
			rotProp.setValue (this, rot, 3);

			//keep the held item's rotation in sync
			updateHeldItemPose (_getCurrentItem () );	
		}
	}
	
	/**
	 * Sets the way points of the entity
	 */
	public final void setWayPoints(int [] [] waypoints)
	{
		// Allocates five rows and copies as many as the input has; rows not given stay at 0, and
		// write always stores all five.
		if (waypoints == null) wayPoints = null;
		else
		{
			wayPoints = new int[5] [3];

			for (int i = 0; i < waypoints.length; i++)
			{
				wayPoints[i] [0] = waypoints [i] [0];
				wayPoints[i] [1] = waypoints [i] [1];
				wayPoints[i] [2] = waypoints [i] [2];
			}
		}
	}
	
	/**
	 * Returns null in this class; every forwarding branch here calls a method on its result, so
	 * they work only where getBody is overridden.
	 */
	public EntityBody getBody()
	{
	    return null;
	}

	/**
	 * Returns this object in this class; setBroadcast, checkSector and _setLocale write fields
	 * through it.
	 */
	public Entity getMind()
	{
		return this;
	}

	void setMind (EntityMind mind)
	{
		if (mind != null)
		{
		    hasMind = true;
		}
		else hasMind = false;
	}

	public final boolean hasMind ()
	{
		// A mind always counts as having a mind; a body reports what setMind recorded.
		if (isBody) return hasMind;
		else return true;
	}
	
	
	void sync(LocaleCore localeCore)
	{
	}

	public boolean waitForSync ()
	{
		return true;
	}

	/**
	 * The flags reach the skin core at once if a skin exists; skinBound reapplies them to any skin
	 * bound later.
	 */
	public void setSkinFlags (int skinFlags)
	{
		if (this.isMind ()) ((Entity) getBody () ).setSkinFlags (skinFlags);
		else
		{
		    this.skinFlags = skinFlags;

		    if (getSkin () != null)
		    {
		        getSkin ().getCore ().setSkinFlags (skinFlags);
		    }
		}
	}

	/**
	 * Called when a skin is bound or removed; the body adjusts position, animation engine,
	 * collision data, transparency and attachments for the new skin, and only at the end remembers
	 * it.
	 */
	public void skinBound(Skin skin)
	{
	    if (isMind())
	    {
            getBody().skinBound(skin);
            return;
        }
        // The vertical correction keeps the box bottom in place: with an old box height 40 and a
        // new one 50, y rises by 10; removing the skin lowers y by the old height.
        if (this.currentSkin != null)
        {
            //correct the position by the height difference of the old and the new skin
            float []entityPos = new float[3];
            getPosition(entityPos);
            if (skin == null)
            {
                entityPos[1] -= this.currentSkin.getBoxHeight();
            }
            else
            {
                entityPos[1] += skin.getBoxHeight() - this.currentSkin.getBoxHeight();
            }
            setPosition(entityPos);
        }
        if (skin != null)
        {
            // The skin's parent is set to getMind(), which is this object in this class.
            skin.setParent(getMind());
    		skin.getCore().setSkinFlags((skinFlags));

    		// An animated skin reuses the entity's existing engine or creates one tied to the
    		// locale entity's mind; a non-animated skin drops the engine.
    		if (skin.isAnimated())
    		{
    		    AnimationEngine animationEngine = getAnimationEngine();
    		    if (animationEngine == null)
                {
    		        animationEngine = new AnimationEngine(this);
                    if (localeCore != null)
                    {
                        animationEngine.setLocale((Locale)localeCore.getLocaleEntity().getMind());
                    }
                    setAnimationEngine(animationEngine);

                }
    			animationEngine.setSkin(skin);
    			skin.setAnimationEngine(animationEngine);
    		}
    		else
    		{
    		    setAnimationEngine(null);
    		}

            skin.setVisible(true);
    
            if (this.getSkin () == null) DebugLog.printLine("ENTITY: GETSKIN is null");

            // Collision data is rebuilt only when the bound skin is the one the skin property
            // currently holds.
            if (skin == this.getSkin())
            {
            	int oldHeight = height;
            	_initializeCollision();
            	if (oldHeight != height) {}
            }

    		updateTransparency();
    		mirror = skin.useMirroring ();

            AnimationEngine animationEngine = getAnimationEngine();
            // An engine without a current frame (-1) is reset so it starts from a defined frame.
            if (animationEngine != null && animationEngine.getCurrentFrame() == -1)
            {
                animationEngine.reset();
            }

    		//reattach the current item to the hand
    		String handName = "c_hand";
    		// Attachments belong to the skin, so the held item and holder items are attached again
    		// to the new skin's contacts.
    		if (_getCurrentItem () != null)
			{
			    attachToContact (_getCurrentItem(), handName, true);
			}

    		attachInventoryItems ();

    	}
    	else
    	{
    	    // Without a skin there is no animation engine and no mirroring.
    	    animationEngine = null;
    	    mirror = false;
    	}

        // Assigned last, because the height correction above needs the previous skin.
        this.currentSkin =  skin;
	}
	
	
	/**
	 * Gives the Entity the bounding data from the Skin
	 */
	final void applySkinBoundingData(Skin skin)
 	{
	    // Copies the skin's half sizes into the bounding box property as full sizes and takes the
	    // skin's sphere radius as the collision radius; half sizes 20, 40 and 10 give a box of 40,
	    // 80 and 20.
	    if(isBody)
	    {
	        if (skin == null)
	        {
	        	DebugLog.warnWithException ("This method shouldn't be called: skin is null (entity " +
                            getEntityName() + ").", new Throwable() );
	        	return;
	        }
    	    Property propB = getProperty ("boundingBox");

    	    // The current property value is read into the scratch box first and then overwritten
    	    // in all three components.
    	    propB.getIntArray (this, boundingBox);
            //the skin dimensions are half of the total size
    	    boundingBox[0] = skin.getBoxWidth() * 2;
            boundingBox[1] = skin.getBoxHeight() * 2;
            boundingBox[2] = skin.getBoxDepth() * 2;

    	    propB.setValue (this, boundingBox, 3);
    	    this.radius = skin.getSphereRadius();

    	    boundingBoxDirty = true;
    	}
    	else ((Entity) getBody() ).applySkinBoundingData (skin);
  	}
		
    protected void dispatchEvent (Event evt)
    {
    }

	public void exitedCell (int id)
    {

    }

    public void enteredCell (int id)
    {
    }

	protected abstract void setProperty (String propName, String propValue);

    protected abstract void setProperty (String propName, int propValue);

    protected abstract void setProperty (String propName, float propValue);

    protected abstract void setProperty (String propName, boolean propValue);

    protected abstract void setProperty (int item, String itemType, String propName);
    
    public void setProperty (Entity sender, byte type, String itemType, String propName, int index, boolean now, float value)
    {
    }
    
    public void setProperty (Entity sender, byte type, String itemType, int index, int []indexes, float []values)
    {
    }

      
    public abstract String [][] _getPropertyNames (Entity target);

    protected abstract Property getProperty (String name);
	
    protected abstract Property getProperty (int item, String type);

	protected abstract String getPropertyString (String name);

    protected abstract int getPropertyInt (String name);

    protected abstract float getPropertyFloat (String name);
    
    protected abstract boolean getPropertyBool (String name);
   
	protected void processPropertyChange(Property property, String value)
	{}

	/**
	 * Reacts only to currentItem changes on players and NPCs (mask 5): the old item is told it is
	 * no longer current, the name is resolved to an entity, and the new item is told it is
	 * current.
	 */
	void processCorePropertyChange (Property property, String value)
	{
		if (property.getName().equals("currentItem") &&  isType (5) )
                {

			if ( (_getCurrentItem () ) != null)
			{
			    _getCurrentItem ().nowCurrentItem (false);
			}

			//get the String property and convert it back to an entity
			String itemName = getPropertyString ("currentItem");
			// An empty name, or no locale, clears the current item.
			if (localeCore != null && itemName.length () > 0)
			{
			    // An item found under the name but parented to another entity is refused by
			    // clearing the property; a name that resolves to nothing ends with no current
			    // item.
			    Entity ent = ( (LocaleCore) localeCore.getMind () ).getEntityByName (itemName);

			    //an item that belongs to another entity is not taken
			    if (ent != null && ent.getParentEID () != getEntityID () )
    				setCurrentItem (null);
			    else
			    {
		
    				setCurrentItemInternal (ent);
			    }
			}
			else
			{
			    setCurrentItemInternal (null);
    		}

			if ( (_getCurrentItem () ) != null)
			{
			    // Holding an item ends this entity's registration for newly loaded entities.
			    localeCore.unregisterForNewlyLoadedEntities (this);
			    _getCurrentItem ().nowCurrentItem (true);
			}
			
			// Subclass hook called after each handled change, with null when nothing is held.
			currentItemChanged (_getCurrentItem ());
                }
	}

	public void setGeneralInfo (String info)
	{
		setProperty ("generalInfo", info);
	}

	/**
	 * gets the 'General Info' message for the Entity.
	 *
	 * @return String General Info Message
	 */
	public String getGeneralInfo()
	{
		// The property holds a message key; the GUI text for it is returned, or the raw value when
		// no text is found or no UI exists.
		String prop = getPropertyString ("generalInfo");

		String propval = getString (prop);
		if (propval == null)
		{
			return prop;
		}

		return propval;
	}

	/**
	 * gets the 'Focus Info' message for the Entity.
	 *
	 * @return String Focus Info Message
	 */
	public String getFocusInfo()
	{
		String prop = getPropertyString ("focusInfo");

		String propval = getString (prop);
		if (propval == null)
		{
			return prop;
		}

		return propval;
	}

	public final String getCoreName()
	{
		if (coreNameCache != null)
		{
			return coreNameCache;
		}

		String name = getClass().getName();
		// Drops the package and the last four characters, so "muse.entity.XMind" gives "X".
		coreNameCache = name.substring(name.lastIndexOf('.') + 1, name.length() - 4);

		return coreNameCache;
	}

	/**
	 * Gets the Entity current overall health/energy.
	 *
	 * @return int The current health level
	 */
	public final int getHealth()
	{
		return getPropertyInt ("health");
	}

	/**
	 * Gets the Entity maximum allowed health.
	 *
	 * @return int The current max level
	 */
	public final int getMaxHealth()
	{
		return getPropertyInt ("maxHealth");
	}

	public String getIcon ()
	{
		return getPropertyString ("icon"); 
	}

	/**
	 * Gets the Entity current speed
	 * @return float
	 */
	public final float getSpeed ()
	{
	    // Reads the body's physics parameters, so it needs coreInitialize on the body first.
	    if (isBody) return this.physicsParams.currentSpeed;
	    else return ((Entity) getBody() ).getSpeed ();
	}

	final void setCurrentSpeed (float speed)
	{
	    if (isBody) this.physicsParams.currentSpeed = speed;
	    else ((Entity) getBody() ).setCurrentSpeed (speed);
	}
	
	public float getMaxVelocity ()
	{
		return 0;
	}

	public void setMaxVelocity (float maxVelocity)
	{
	}

	/**
	 * Checks whether Entity is in the alive (not dead) state.
	 *
	 * @return boolean True if Entity is alive
	 */
	public final boolean isAlive ()
	{
	    if (isBody) return alive;
	    else return ((Entity) getBody() ).isAlive();
	}

	public final void setIsAlive (boolean isAlive)
	{
	    if (isBody)
	    {
	        this.alive = isAlive;
	    }
	    else ((Entity) getBody()).setIsAlive (isAlive);
	}

	/**
	 * Puts the animation into the DEAD state, clears pending move states, marks the entity dead
	 * and only then tells the locale core.
	 */
	final void die (String entityName)
	{
		DebugLog.debugPrint("Entity[die]: " + getEntityName() + " has died");

		AnimationEngine animationEngine = getAnimationEngine();

		if (animationEngine != null)
		{
		    animationEngine.setState("DEAD", theLocale.getWorldTime());
		}

		if (getMoveStateList() != null)
		{
		    getMoveStateList().clear();
		}

		setIsAlive (false);

		localeCore.entityDied(this);

	}
	
	/**
	 * Adds the item, then sends two inventory events: action 5 with this entity's ID to the item,
	 * and the caller's action with the item's ID to this entity.
	 */
	final void addInventoryItem(Entity newItem, byte action, Entity source)
	{
		addInventoryItem (newItem, source);

		InventoryEvent newEvt = (InventoryEvent) EntityEventFactory.getEvent (Event.INVENTORY);
		newEvt.setAction ((byte) 5, getEntityID () );
		newItem.processEntityEvent (newEvt);

		newEvt = (InventoryEvent) EntityEventFactory.getEvent (Event.INVENTORY);
        newEvt.setAction (action, newItem.getEntityID () );
        processEntityEvent (newEvt);
	}


	final Entity [] getInventoryList()
	{
	   	return (isBody ? inventoryList : ((Entity) getBody()).getInventoryList());
	}

	/**
	 * Adds an inventory item to the Entity and sets the item's parentEID and cell properties.
	 */
	final void addInventoryItem (Entity newItem, Entity caller)
	{
	   	// Minds forward; stand-alone bodies refuse body items, and an item whose ID is already
	   	// listed is ignored.
	   	if (isMind ())
	   	{
	   		( (Entity) getBody () ).addInventoryItem (newItem, caller);
	   		return;
	   	}

		if (isStandAlone && newItem.isBody ())
		{
			return;
		}

		//if the item is already in the inventory, quit
		for (int i = 0; i < nInvItems; i++)
		{
			if ( inventoryList [i].getEntityID () == newItem.getEntityID () )
	            {
				return;
			}
        }

        //reallocate a bigger array
        Entity [] newInventoryList = new Entity[nInvItems + 1];
        // The new array is one slot longer than the count; existing entries are copied when an
        // array exists.
        if (inventoryList != null)
        {
        	System.arraycopy (inventoryList, 0, newInventoryList, 0, nInvItems);
        }

        inventoryList = newInventoryList;

        inventoryList [nInvItems] = newItem;
        nInvItems++;

        // The item's parentEID and cell properties are set with the caller as sender, tying the
        // item to this entity and its cell.
        newItem.getProperty ("parentEID").setValue (caller, this.getEntityID());
        newItem.getProperty ("cell").setValue (caller, theLocale.getCellName (this) );
	}

	public final void removeInventoryItem(int entityID)
	{
	    if (this.isMind())
	    {
	        ((Entity) getBody()).removeInventoryItem(entityID);
	        return;
	    }
			
        // Finds the first slot with the ID and shifts the following entries down: removing slot 1
        // of 4 copies slots 2 and 3 into 1 and 2 and leaves the count at 3. An unknown ID changes
        // nothing.
        int index = -1;
		for (int curIdx = 0; curIdx < nInvItems; curIdx++)
		{
			if (inventoryList[curIdx].getEntityID() == entityID)
			{
				index = curIdx;
				break;
			}
		}

		if (index == -1) return;

		int ntoCopy = (nInvItems - (index + 1) );
		System.arraycopy(inventoryList, index + 1, inventoryList, index, ntoCopy);
		nInvItems--;
	}

	/**
	 * Gets the number of different inventory items the Entity is carrying.
	 */
	public final int getInventoryCount()
	{
		return (isBody ? nInvItems : ((Entity) getBody() ).getInventoryCount () );
	}

	/**
	 * Gets the object of the item at the specified slot.
	 */
	public final Entity getInventoryItem(int slot)
	{
	    // Slots at or beyond the count give null; a negative slot throws from the array access.
	    if (isBody)
	    {
	        if (slot < nInvItems) return inventoryList [slot];
	        else return null;
	    }

	    return ((Entity) getBody() ).getInventoryItem (slot);
	}

	/**
	 * Returns the first inventory item of the specified type. Also returns null
	 * if there is no such item.
	 */
	public final Entity getFirstItemOfType(int type)
	{
	    // Returns the first item in insertion order that matches any bit of the mask.
	    if (isBody)
	    {
    		for (int i = 0; i < nInvItems; i++)
    		{
    			if ( inventoryList [i].isType (type) )
    			{
    				return inventoryList [i];
    			}
    		}
    
    		return null;
    	}

	    return ((Entity) getBody() ).getFirstItemOfType (type);
	}
	
	public final boolean hasInventoryItem(int entityID)
	{
	    if (isBody)
	    {
    		for (int i = 0; i < nInvItems; i++)
    		{
    			if ( inventoryList [i].getEntityID () == entityID)
    			{
    				return true;
    			}
    		}
    
    		return false;
    	}

	    return ((Entity) getBody() ).hasInventoryItem (entityID);
	}

	/**
	 * Returns the player's initial inventory
	 * @return
	 */
	public int [] getInitialInventory ()
	{
		return initialInventory;
	}

	/**
	 * Method used to set the initial inventory
	 * @param initialInv
	 */
	void setInitialInventory(int []initialInv, int length)
	{
	    // A zero length leaves the previous initial inventory in place.
	    if(length==0)
	    {
	        System.out.println("ENtity: Players initial inventory is null!");
	        return;
	    }
        
	    initialInventory = new int[length];
        System.arraycopy(initialInv, 0, initialInventory, 0, initialInventory.length);
		System.out.println ("Entity: There are : " + initialInventory.length + " inventory items for the playre");
		for (int i = 0; i < initialInventory.length; i++)
		{
			System.out.println ("    Entity: player inventory item: " + initialInventory [i]);
		}
	}

	/**
	 * Checks to see if Entity is in frozen state.
	 */
	public final boolean isFrozen()
	{
	    if (isBody) return this.frozen;
	    return ( (Entity) getBody()) .isFrozen();
	}
	
	final void setFrozen(boolean frozen)
	{
	    if (isBody) this.frozen = frozen;
	    else ((Entity) getBody()).setFrozen(frozen);
	}
	
	/**
	 * The Entity is visible if it is not hidden and belongs directly to its locale.
	 */
	public boolean isVisible ()
	{
	    if (isBody)
	    {
    		// Hidden bodies are invisible; otherwise a body is visible only when it belongs
    		// directly to its locale or no locale ID has been recorded (0), so items parented to
    		// another entity are not visible.
    		if (hidden) return false;
    
    		//We do the check using localeEntityID so that we don't reference this.locale, which may not be set yet
    		if (parentEID == localeEntityID  ||
    				localeEntityID == 0)
    		{
    			return true;
    		}
    
    		return false;
	    }
	    
	    return ((Entity) getBody()).isVisible();
	}

	public boolean hasShadow ()
    {
	    if (isBody) return getPropertyBool ("hasShadow");
	    else return ((Entity) getBody()).hasShadow();
    }

	/**
	 * Checks to see if Entity is flipped...or mirrored
	 */
	public final boolean isMirror()
	{
	    if (isBody) return mirror;
	    else return ( (Entity)
                getBody()).isMirror();
	}

	/**
	 * Checks to see if Entity is transparent
	 */
	public final boolean isTransparent()
	{
	    if (isBody) return transparent;
	    return ((Entity) getBody() ).isTransparent();
	}

	/**
	 * Sets whether the Entity is transparent
	 */
	protected final void setTransparent(boolean isTransparent)
	{
	    if (isBody) transparent = isTransparent;
	    else ((Entity) getBody() ).setTransparent (isTransparent);
	}


	/**
	 * Writes the transparent field of the object it runs on, without forwarding, and sets it only
	 * for a ready skin that reports transparency.
	 */
	private void updateTransparency ()
	{
		transparent = false;

		Skin skin = getSkin ();

		if (skin == null || !skin.isReady () ) return;
		
		if (skin.isTransparent () )
		{
			transparent = true;
		}
	}


	/**
	 * Returns a reference to the head of this Entity's BSP tree.
	 *
	 * @return BSPFlatTreeNode Root of the BSP tree, null if it doesn't exist
	 */
	public final BSPFlatTreeNode getBSPTree()
	{
	    // Logs why no tree is available and returns null unless the skin is ready; a ready skin's
	    // tree is returned even when it is null.
	    if (isBody)
	    {
    		Skin skin = getSkin();
    		if (skin == null)
    		{
    			DebugLog.debugPrint("Entity[getBSPTree]: NO SKIN for " + getEntityName() );
    		}
    		else if (!skin.isReady ())
    		{
    			DebugLog.debugPrint("Entity[getBSPTree]: SKIN NOT READY for "  + getEntityName() );
    		}
    
    		if (skin != null && skin.isReady ())
    		{
    			BSPFlatTreeNode bspTree = skin.getBspTree ();
    
    			if (bspTree == null)
    			{
    				DebugLog.debugPrint ("Entity[getBSPTree]: Added by RM - Why isn't the bsp available for: " + getEntityName ());
    			}
    
    			return bspTree;
    		}

    		return null;
	    }

	    return ((Entity) this.getBody()).getBSPTree();
	}



	/**
	 * Returns the scripts hashtable.
	 *
	 * @return Hashtable scripts
	 */
	final Hashtable getScripts()
	{
		// An empty table is reported as null, so callers test only for null.
		return ((scripts == null || scripts.size() == 0) ? null : scripts);
	}

	final EntityScript getScript(String scriptName)
	{
	    // Scripts are looked up only on minds; a body always gets null.
	    if ((scripts != null) && this.isMind())
        {
            return (EntityScript) scripts.get(scriptName);
        }

		return null;
	}

    protected final void addScript(byte type, String scriptName, String scriptText)
    {
        if (this.isMind())
        {
            if (scripts == null)
            {
                scripts = new Hashtable();
            }
            EntityScript script = null;
            // Type 1 creates a ScriptPython and type 3 a DreamScript; the script is stored under
            // its own name, replacing any script with that name.
            switch (type)
            {
                case 1: //python script
                    script = new ScriptPython(scriptName, getEntityName());
                    break;
                case 3: //dream script
                    script = new DreamScript(scriptName, getEntityName());
                    break;
            }
            script.setScript(scriptText);
            scripts.put(script.getName(), script);
        }
        else
        {
            DebugLog.warn("Bodys can not have scripts : " + getEntityName());
        }

    }


    /**
     * Stores a ready script object, as readScripts does; bodies only log a warning.
     */
    protected  final void addScript(EntityScript script)
	{
		if (this.isMind())
        {
            if (scripts == null)
            {
                scripts = new Hashtable();
            }

            scripts.put(script.getName(), script);
        }
        else
        {
            DebugLog.warn("Bodys can not have scripts : " + getEntityName());
        }
	}


	final void setScriptLocals (Object locals)
	{
		this.scriptLocals = locals;
	}

	final Object getScriptLocals ()
	{
		return this.scriptLocals;
	}

	/**
	 * Calculates color values based on ambient light intensity
	 *
	 * @return float[] RGBA values
	 */
	public float[] getAmbientLight(float []lightOut)
	{
		// The pulse colour tints the three colour channels while pulsating; alpha is always the
		// opacity, never ambientLight[3].
		if(pulsating)
		{			
			lightOut[0]=this.ambientLight[0]*pulseColor.red;
			lightOut[1]=this.ambientLight[1]*pulseColor.green;
			lightOut[2]=this.ambientLight[2]*pulseColor.blue;
		}
		else
		{			
			lightOut[0] = this.ambientLight[ 0];
			lightOut[1] = this.ambientLight[ 1];
			lightOut[2] = this.ambientLight[ 2];
		}

		lightOut [3] = opacity; //set alpha

        return lightOut;
	}

	public float getLightIntensity()
	{
		if (isMind())
		{
			return ( (Entity) getBody() ).getLightIntensity();
		}
        
        // Average of the three colour channels: 0.6, 0.3 and 0.9 give 0.6.
        return (ambientLight[0] + ambientLight[1] + ambientLight[2]) / 3.0f;
	}
	
    public void setAmbientLight(float[] values)
    {
        ambientLight[0] = values[0];
        ambientLight[1] = values[1];
        ambientLight[2] = values[2];
        ambientLight[3] = values[3];
    }
    
    /**
     * An opacity other than exactly 1.0 marks the entity transparent, and entities attached at
     * contacts of the skin take the same opacity.
     */
    public void setOpacity(float opacity)
    {
        if (this.isMind())
        {
            ( (Entity) getBody() ).setOpacity(opacity);
            return;
        }
        
        this.opacity = opacity;
        if (this.opacity != 1.0f)
        {
            setTransparent(true);
        }
        else setTransparent(false);
        
        Skin skin = getSkin();
    	if (skin != null)
	    {
	        // Only objects whose visible type is 1, the value Entity.getVisibleObjectType returns,
	        // are changed.
	        for (int i = 0; i < skin.getContactPointCount (); i++)
	    	{
	    	    ContactPoint cp = skin.getContactPoint (i);

	    	    if (cp.attachedObject != null && cp.attachedObject.getVisibleObjectType () == 1)
	    	    {
	    	        Entity attach = ((Entity) cp.attachedObject);
	    	        attach.setOpacity(this.opacity);
	    	    }
	    	 }
	    }
    }

    public void pulsatingStarted()
	{
	   if(this.isMind())
	   {
		   ((Entity) getBody()).pulsatingStarted();
	   }
	   else
	   {
		   pulsating=true;
	   }

	}

    public void pulsatingStopped()
	{
       if(this.isMind())
	   {
        	( (Entity) getBody()).pulsatingStopped();
	   }
       else
       {
    	   pulsating=false;
    	   // Stopping the pulse also restores full opacity.
    	   setOpacity(1.0f);
       }
	}

    public Oscillator getWave()
	{
       if(this.isMind())
	   {
	    	return ((Entity) getBody()).getWave();
	   }
    	// The oscillator is created on first request and kept for later calls.
    	if(wave==null)
    	{
    		wave=new Oscillator();
    	}
		return wave;
	}

	public boolean isPulsating()
	{
       if(this.isMind())
	   {
	    	return (( (Entity) getBody()).isPulsating());

	   }
       else
       {
    	   return pulsating;
       }

	}

    public void setPulseColor(float red, float green, float blue, float alpha)
	{
       // A mind writes straight into its body's pulse colour, which getAmbientLight on the body
       // reads.
       if(this.isMind())
	   {
	    	( (Entity) getBody()).pulseColor.set(red, green, blue, alpha);
	   }
	   else
	   {
		   this.pulseColor.set(red, green, blue, alpha);
	   }
	}

	/**
	 * Initializes the collision data from the bounding box property, used when no skin is ready
	 */
	final void _initializeCollisionNoSkin()
	{
	    // Derives collision sizes from the bounding box property when no ready skin exists;
	    // collisionInitialized is not set by this path.
	    Property usesEC = getProperty ("boundingBox");

	   	usesEC.getIntArray (this, boundingBox);

	   	this.height = boundingBox[1] / 2;
	   	// Step height is about 70% of the half height plus one: a box height of 80 gives half
	   	// height 40 and step height round(28) + 1 = 29.
	   	stepHeight = Math.round(this.height * 0.7f) + 1;

	    // The full diagonal of the box, also kept as the sphere radius: a box of 40, 80 and 40
	    // gives sqrt(9600), about 97.98, rounded to 98.
	    this.radius =
	        (int) Math.round(Math.sqrt(boundingBox[0] * boundingBox[0] +
	                           boundingBox[1] * boundingBox[1] +
	                           boundingBox[2] * boundingBox[2]) );

	    this.sphereRadius = radius;

	    switch (getPropertyInt ("collisionType"))
	    {
	    case 0: //CD_NONE
	        this.height = boundingBox[1] / 2;
	        // For these types the radius is half the diagonal with integer division, so 98 becomes
	        // 49 while the sphere radius stays 98.
	        this.radius = (int) Math.round(Math.sqrt(boundingBox[0] * boundingBox[0] + boundingBox[1] * boundingBox[1] + boundingBox[2] * boundingBox[2]) ) / 2;
	        break;

	    case 1: //CD_BB
	        this.height = boundingBox[1] / 2;
	        this.radius = (int) Math.round(Math.sqrt(boundingBox[0] * boundingBox[0] + boundingBox[1] * boundingBox[1] + boundingBox[2] * boundingBox[2]) ) / 2;
	        break;

	    case 2: //CD_BS
	        this.height = boundingBox[1] / 2;
	        this.radius = (int) Math.round(Math.sqrt(boundingBox[0] * boundingBox[0] + boundingBox[1] * boundingBox[1] + boundingBox[2] * boundingBox[2]) ) / 2;
	        break;

	    case 3: //CD_BC
	        //radius is taken from the horizontal extent only
	        this.height = boundingBox[1] / 2;
	        // Only width and depth count here: 40 and 40 give sqrt(3200), about 56.57, rounded to
	        // 57 and halved to 28.
	        this.radius = (int) Math.round(Math.sqrt(boundingBox[0] * boundingBox[0] + boundingBox[2] * boundingBox[2]) ) / 2;
	        break;

	    case 4: //CD_EXACT
	        // Without a skin there is no tree for exact collision, so the box values are used like
	        // CD_BB.
	        bspTree = null; //we can't get the bspTree from the skin
	        this.height = boundingBox[1] / 2; //use the bounding box values without the skin
	        this.radius =
                (int) Math.round(Math.sqrt(boundingBox[0] * boundingBox[0] +
	                                       boundingBox[1] * boundingBox[1] +
	                                       boundingBox[2] * boundingBox[2]) ) / 2;
	        break;
	    }
	}

	/**
	 * Initializes this Entity's collision data from the skin, or from the
	 * bounding box property if no skin is ready.
	 */
	public final void _initializeCollision()
	{
        // Minds forward; without a ready skin the bounding box property is used instead and
        // collisionInitialized stays unchanged.
        if(isMind())
		{
			getBody()._initializeCollision();
			return;
		}


	    Skin skin = getSkin();
		if (skin == null || !skin.isReady () )
		{
			_initializeCollisionNoSkin();
			return;
		}

        // The skin's sizes are written into the bounding box property first, so the box read below
        // already reflects the skin.
        applySkinBoundingData(skin);

	    if (skin.getCore() != null)
	    {
            sphereRadius = skin.getSphereRadius ();

    	    Property usesEC = getProperty ("boundingBox");

    	   	usesEC.getIntArray (this, boundingBox);
    
    	    // Picks radius and half height per collision type from the skin's sphere, cylinder or
    	    // box sizes; an unknown type keeps what applySkinBoundingData left and only warns.
    	    switch ( getPropertyInt ("collisionType") )
    	    {
    	    case 0: //CD_NONE
    	        radius = skin.getSphereRadius ();
    	        height = skin.getCylHeight ();
    	        break;
    
    	    case 1: //CD_BB
    	        this.height = boundingBox[1] / 2;
    	        this.radius = skin.getSphereRadius ();
    	        break;
    
    	    case 2: //CD_BS
    	        this.radius = skin.getSphereRadius ();
    	        this.height = skin.getCylHeight ();
    	        break;
    
    	    case 3: //CD_BC
    	        this.radius = skin.getCylRadius ();
    	        this.height = skin.getCylHeight ();
    	        break;
    
    	    case 4: //CD_EXACT
    	        //exact polygon collision using the skin's bspTree
    	        bspTree = skin.getBspTree ();
    	        this.height = boundingBox[1] / 2;
    	        this.radius = skin.getSphereRadius();
    	        skin.generateBsp(true);
    	        break;
    
    	    default:
    	        DebugLog.warn ("Entity: Invalid collisionType = " + getPropertyInt ("collisionType") + " for entity: " + getEntityName () );
    	        break;
    	    }
    	    
    	    // Same 70%-plus-one rule as the skin-less path: a half height of 50 gives 36.
    	    this.stepHeight = Math.round(this.height * 0.7f) + 1; //about 70% + 1
    		// The current cell is told the collision type changed, but only when the entity is in
    		// a locale and in a valid cell.
    		if (this.localeCore != null && getCellID () >= 0)
    		{
    			localeCore.getCellList () [getCellID()].entityCollisionTypeChanged (this);
    		}
    
            // Corners are rebuilt at once instead of waiting for the dirty flag.
            _resetBoundingBoxVertices ();
	    }

	    collisionInitialized = true;
	}

	/**
	 *  Resets the boundingBoxVertices array
	 */
	final void _resetBoundingBoxVertices ()
	{
		if (boundingBoxVertices== null) 
		{
			boundingBoxVertices = new int[8] [3];
	    }
	    	
	   	// The rotation is read into positionBuffer, which serves only as scratch here.
	   	getProperty ("rotation").getFloatArray (this, this.positionBuffer);
	    
	   	_resetBoundingBoxVertices (boundingBoxVertices, positionBuffer);
	}

	/**
	 *  Performs the actual bounding box vertices creation
	 */

	final void _resetBoundingBoxVertices (int [][] boundingBoxVertices, float []rotation)
	{
	    // The rotated-vertex array and the matrix are allocated together on first use and reused
	    // afterwards.
	    if (this.rotatedBoundingBoxVertices == null)
	    {
	        this.rotatedBoundingBoxVertices = new int[8][3];
		    this.rotationMatrix = new Matrix42();
	    }

	    Property paramProp =  getProperty ("boundingBox");

	    paramProp.getIntArray(this, this.boundingBox);
	
	    // Half sizes use integer division, so an odd size of 41 gives corners at -20 and 20.
	    int xPos = -this.boundingBox[0] / 2;

	    int xneg =  this.boundingBox[0] / 2;

	    int yPos = -this.boundingBox[1] / 2;

	    int yneg =  this.boundingBox[1] / 2;

	    int zPos = -this.boundingBox[2] / 2;

	    int zneg =  this.boundingBox[2] / 2;
	    
	    // Corners 0 to 3 lie on the +z face and 4 to 7 on the -z face, each face going around in
	    // the same x and y order.
	    boundingBoxVertices[0][0] = xPos;
	    boundingBoxVertices[0][1] = yPos;
	    boundingBoxVertices[0][2] = zneg;

	    boundingBoxVertices[1][0] = xneg;
	    boundingBoxVertices[1][1] = yPos;
	    boundingBoxVertices[1][2] = zneg;

	    boundingBoxVertices[2][0] = xneg;
	    boundingBoxVertices[2][1] = yneg;
	    boundingBoxVertices[2][2] = zneg;

	    boundingBoxVertices[3][0] = xPos;
	    boundingBoxVertices[3][1] = yneg;
	    boundingBoxVertices[3][2] = zneg;
	    
	    boundingBoxVertices[4][0] = xPos;
	    boundingBoxVertices[4][1] = yPos;
	    boundingBoxVertices[4][2] = zPos;

	    boundingBoxVertices[5][0] = xneg;
	    boundingBoxVertices[5][1] = yPos;
	    boundingBoxVertices[5][2] = zPos;

	    boundingBoxVertices[6][0] = xneg;
	    boundingBoxVertices[6][1] = yneg;
	    boundingBoxVertices[6][2] = zPos;

	    boundingBoxVertices[7][0] = xPos;
	    boundingBoxVertices[7][1] = yneg;
	    boundingBoxVertices[7][2] = zPos;

	    // Angles are stored in degrees and multiplied by pi/180 before the rotation is built.
	    this.rotationMatrix.setIdentity ();

	    //degrees to radians
	    this.rotationMatrix.setRotationXYZ (
                                        rotation[0] * 0.017453292F,
                                        rotation[1] * 0.017453292F,
                                        rotation[2] * 0.017453292F);

	    // The matrix writes into a separate array, and the result is copied back so the caller's
	    // array holds rotated corners.
	    this.rotationMatrix.transformIntPointArrays(boundingBoxVertices,
	    		this.rotatedBoundingBoxVertices);

	    //copy it back
	    for (int i = 0; i < 8; i++)
	    {
	        boundingBoxVertices[i] [0] = this.rotatedBoundingBoxVertices[i] [0];
	        boundingBoxVertices[i] [1] = this.rotatedBoundingBoxVertices[i] [1];
	        boundingBoxVertices[i] [2] = this.rotatedBoundingBoxVertices[i] [2];
	    }
	}
	
	/**
	 * Writes the flag on both halves, so getBroadcast gives the same answer on either.
	 */
	final void setBroadcast (boolean n)
	{
		getMind ().broadcast = n;
		( (Entity) getBody () ).broadcast = n;
	}

	final boolean getBroadcast ()
	{
		return broadcast;
	}
	
    /**
     * Writes the class name ahead of the entity data; readEntity starts straight at the version
     * short, so the caller consumes the name to pick the class first.
     */
    public final void writeEntity(DataOutputStream writer) throws IOException
    {
        writer.writeUTF(getClass().getName());
        write(writer);
    }

    public final void readEntity(DataInputStream reader) throws IOException, ClassNotFoundException
    {
        read(reader);
    }
    
    /**
     * Record layout: short version, int ID, UTF name; on a mind the script records; then a boolean
     * and, when true, fifteen ints for five way points.
     */
    void write(DataOutputStream writer) throws IOException
	{
        writer.writeShort(saveVersion);
        writer.writeInt(this.entityID);
		// A missing name is taken from the name property and kept in the field.
		if (entityName == null) entityName = getPropertyString ("name");
        writer.writeUTF (entityName.trim () );
        
        if(this.isMind())
        {

            if (scripts == null || scripts.size() == 0)
            {
                // write(int) emits only the low byte, so -1 goes out as one byte that readScripts
                // reads back as (byte) -1 and stops on.
                writer.write(-1);
            }
            else
            {
                //only write the event scripts (type 1)
                EntityScript script;
                for (Enumeration e = scripts.elements(); e.hasMoreElements();)
                {
                    script = (EntityScript) e.nextElement();
                    // Only type 1 scripts are saved, each one after a marker byte 1.
                    if (script.getType() == 1)
                    {
                        writer.write(1);
                        script.write(writer);
                    }
                }
                writer.write(-1);
            }
        }
        
    	// The flag tells read whether five rows follow.
    	if (wayPoints != null)
    	{
    		writer.writeBoolean (true);
    		
    		for (int i = 0; i < 5; i++)
    		{
    			writer.writeInt (wayPoints [i] [0]);
    			writer.writeInt (wayPoints [i] [1]);
    			writer.writeInt (wayPoints [i] [2]);
    		}
    	}
    	else writer.writeBoolean (false);
    }
	

	/**
	 * A version mismatch logs a fatal message and returns at once, leaving the rest of the record
	 * unread.
	 */
	void read(DataInputStream reader) throws IOException, ClassNotFoundException
	{
        short tempVersion = reader.readShort();
        if (tempVersion != saveVersion)
        {
            DebugLog.fatal("Unsupported Entity version! Old version is: " + tempVersion +
                             ". Aborting...");
            return;
        }
        this.entityID = reader.readInt();
		entityName = reader.readUTF ().trim ();

        if(this.isMind())
        {
            readScripts(reader);
        }
        
        // Way points are replaced only when the flag is true; otherwise the current ones stay.
        if (reader.readBoolean () )
    	{
    		wayPoints = new int[5] [3];
    		
    		for (int i = 0; i < 5; i++)
    		{
    			wayPoints [i] [0] = reader.readInt ();
    			wayPoints [i] [1] = reader.readInt ();
    			wayPoints [i] [2] = reader.readInt ();
    		}
    	}
	}

    /**
     * Reads the event scripts that write stored: each one follows a byte 1, and the byte -1 ends
     * the list.
     */
    private void readScripts(DataInputStream reader) throws IOException
    {
        // read() returns an int, and the byte cast maps a stored 0xFF to -1; any byte other than
        // 1, including end of stream, ends the loop.
        byte curByte = (byte) reader.read();
        while (curByte == 1)
        {
            // Every stored script is read back as a ScriptPython, matching write, which saves only
            // type 1 scripts.
            ScriptPython script = new ScriptPython();
            script.read(reader);
            addScript(script);
            curByte = (byte) reader.read();
        }
    }

    /**
     * Reads the same layout as read, so both must change together with write.
     */
    public void readAgain(DataInputStream reader) throws IOException, ClassNotFoundException
    {
        short version = reader.readShort();
        if (version != saveVersion)
        {
            DebugLog.fatal("Unsupported Entity version! Old version is: " + version +
                             ". Aborting...");
            return;
        }
        entityID = reader.readInt();
        entityName = reader.readUTF ().trim ();

        if(this.isMind())
        {
            readScripts(reader);
        }
        
        if (reader.readBoolean () )
    	{
    		wayPoints = new int[5] [3];
    		
    		for (int i = 0; i < 5; i++)
    		{
    			wayPoints [i] [0] = reader.readInt ();
    			wayPoints [i] [1] = reader.readInt ();
    			wayPoints [i] [2] = reader.readInt ();
    		}
    	}
    }

	/**
	 * gets the Entity's selected item
	 *
	 * @return Entity the selected item
	 */
	public final Entity _getCurrentItem()
	{
	    if (isBody)
	    {
    	    // The held item is reported as its body, so callers see the body-side state.
    	    if (currentItem != null) return ((Entity) currentItem.getBody ());
    	    return null;
	    }

	    return ((Entity) getBody() )._getCurrentItem();
	}

	/**
	 * Uses "c_hand" as the contact on this entity's skin and the given name as the location on the
	 * attached entity.
	 */
	public final void attachToContact(Entity body, String contactName, boolean setup)
	{
		attachToContact ("c_hand", body, contactName, setup);
	}

	public final void attachToContact(String contactName, Entity body, String targetLoc, boolean setup)
	{
		Skin currentSkin = getSkin();
		if (currentSkin != null)
		{
			// With setup false, null is passed as the object, which setCurrentItemInternal uses to
			// release the previous item.
			if (setup) currentSkin.attachTo (this, contactName, body, targetLoc);
			else currentSkin.attachTo(this, contactName, null, targetLoc);
		}
	}

	public void contactCollision(ContactPoint triggerPoint)
	{
		if (this.isMind ())
		{
			( (Entity) getBody () ).contactCollision (triggerPoint);
		}
	}


	//called when the currentItem property changes
	private final void setCurrentItemInternal(Entity item)
	{
		// Runs on the body: releases the previous item and restores its opacity, stores the new
		// one, sets auto-idle, attaches it to the hand and copies pose and opacity to it.
		if (isBody)
		{
			if ( (item != currentItem) && currentItem != null)
			{
			    attachToContact (currentItem, "c_hand", false);
				currentItem.setOpacity(1.0f); //bring back the opacity for the old item
			}

			currentItem = item;

			AnimationEngine animationEngine = getAnimationEngine();
			if (animationEngine != null)
			{
			    // Auto-idle is on with empty hands and with any item lacking type bit 256
			    // (WEAPON), and off while a weapon is held.
			    if (currentItem == null)
		        {
			        animationEngine.enableAutoIdle(true);
		        }
			    else
		        {
			        //no auto idle while holding a weapon (type 256)
		        	animationEngine.enableAutoIdle(!currentItem.isType(256));
		        }
			}

			attachToContact (item, "c_hand", true); //attach the new item with the true flag
	    
			if (item != null) 
			{
				updateHeldItemPose (item);
				
				// The new item takes this entity's opacity, while the old one was set back to 1.0
				// above.
				currentItem.setOpacity(opacity); //apply our opacity for the new item
			}
		}
		else ( (Entity) getBody()).setCurrentItemInternal (item);
	}

	/**
	 * Stores the item's name, or an empty string for none, in the currentItem property;
	 * processCorePropertyChange turns that name back into the held entity.
	 */
	public void setCurrentItem(Entity item)
	{		
		if (item == null)
		{
			setProperty ("currentItem", "");
	    }
		else
		{
			setProperty ("currentItem", item.getEntityName () );
		}
	}

	/**
	 * Looks the name up through the locale, which must be set.
	 */
	public final void setCurrentItemByName(String itemName)
	{
		setCurrentItem (((LocaleCore) theLocale).getEntityByName (itemName));
	}

	/**
	 * called when the current item has changed
	 */
	public void currentItemChanged (Entity newItem)
	{
	}


	/**
	 * @return boolean returns true if the Entity holds a current item
	 */
	public boolean hasItem()
	{
        if (_getCurrentItem() != null)
        {
            return true;
        }

        return false;
	}



	protected void nowCurrentItem(boolean current)
	{
	}

	public void updateChildLocation ()
	{
		
	}
	
	/**
	 * Gets the height of the floor the Entity is currently on
	 *
	 * @return int Floor height
	 */
	public final int getFloorHeight()
	{
		return (isBody ? this.floorHeight : ((Entity) getBody() ).getFloorHeight());
	}

    void setFloorHeight(int floorHeight)
	{
		if (isBody) this.floorHeight = floorHeight;
		else ((Entity) getBody()).setFloorHeight(floorHeight);
	}

    protected void setFloorShader(Shader floorShader)
	{
		if (isBody) this.floorShader = floorShader;
		else ((Entity) getBody()).setFloorShader(floorShader);
	}
    
    public final Shader getFloorShader()
	{
		return (isBody ? floorShader : ((Entity) getBody()).getFloorShader());
	}
    
    /**
     * Copies the last floor normal into the caller's buffer.
     */
    public float [] getFloorNormal (float [] buffer)
    {
    	if (isBody)
    	{
			buffer[0] = floorNormal[0];
			buffer[1] = floorNormal[1];
			buffer[2] = floorNormal[2];

			return buffer;
    	}
    	
		return ((Entity) getBody()).getFloorNormal(buffer);
    }

	/**
	 * Checks to see if Entity is using Entity collision; always false
	 * until the collision data has been initialized from a skin.
	 */
	public final boolean useEntityCollision()
	{
		if (isBody)
		{
			if (!collisionInitialized) return false;
			return this.useEntityCollisionFlag;
		}

		return ((Entity) getBody()).useEntityCollision();
	}

	final void setEntityCollision(boolean useEntCollision)
	{
		if (isBody) this.useEntityCollisionFlag = useEntCollision;
		else ((Entity) getBody()).setEntityCollision(useEntCollision);
	}

	/**
	 * Checks to see if Entity is moving.
	 */
	public final boolean isInMotion()
	{
	    if (isBody) return physicsParams.isMoving;
	    else return ((Entity) getBody() ).isInMotion();
	}
	
	
	  /**
	   * @return boolean true if any velocity or fVelocity component is not zero
	   */
	  public final boolean tryingToMove()
	  {
		 // Any non-zero component of either vector counts, compared exactly against 0, so even a
		 // tiny residual value reports movement.
		 if (isBody)
		 {
			  return ! (physicsParams.velocity [0] == 0 && 
					    physicsParams.velocity [1] == 0 && 
					    physicsParams.velocity [2] == 0 &&
					    physicsParams.fVelocity [0] == 0 &&
					    physicsParams.fVelocity [1] == 0 &&
					    physicsParams.fVelocity [2] == 0); 
		 }
		 else
		 {
			 return ((Entity) getBody() ).tryingToMove ();
		 }
	  }
	  
	  public final boolean isWalking()
      {
	        AnimationEngine animationEngine = getAnimationEngine();
	        if (animationEngine != null && animationEngine.getState().equals("WALK")) return true;
    	    return false;
      }

	  public final String getCurrentAnimationName()
      {
	        String name = "No Animation";
	        AnimationEngine animationEngine = getAnimationEngine();
            if (animationEngine != null)
            {
                if (animationEngine.getCurrentSequence() != null)
                    name = animationEngine.getCurrentSequence().name;
                else
                    name = "N/A";
            }
            return name;
      }

	/**
	 * Leaving the surface also forgets the entity below, so getOnEntity returns null until
	 * setIsOnEntity is called again.
	 */
	final void setIsOnSurface(boolean isOnSurface)
	{
        if (isBody)
        {
            this.onSurface = isOnSurface;
            if(isOnSurface == false)
            {
                this.onEntity = null;
            }
        }
        else
        {
            ((Entity) getBody()).setIsOnSurface(isOnSurface);
        }
    }

	/**
	 * Returns true if the Entity is on the ground
	 */
	public final boolean isOnSurface ()
	{
	    if (isBody) return onSurface;
	    else return ((Entity) getBody() ).isOnSurface();
	}

	/**
	 * Sets the Entity this Entity is currently on
	 */
	final void setIsOnEntity(Entity onEntity)
	{
	    if (isBody)
	    {
	        this.onEntity = onEntity;
	    }
	    else ((Entity) getBody()).setIsOnEntity(onEntity);
	}

	/**
	 * Returns true if the Entity is on another Entity's surface
	 */
	public final boolean isOnEntity()
	{
	    if (isBody) return (onEntity != null);
	    else return ((Entity) getBody() ).isOnEntity();
	}
	
	/**
	 * Gets the Entity that this Entity is on. Once isOnSurface is set to false, always set to null.
	 * @return the Entity
	 */
	public final Entity getOnEntity()
	{
	    if (isBody) return onEntity;
	    else return ((Entity) getBody() ).getOnEntity();
	}

	/**
	 * Sets the locale on the body and copies it into the mind, so both halves see the same locale;
	 * the locale must not be null since its ID is read.
	 */
	public final void _setLocale (Locale locale)
	{
		if (isBody)
		{
			this.theLocale = locale;
			this.localeCore = (LocaleCore) this.theLocale;
			localeEntityID = this.theLocale.getEntityID ();
			
			Entity mind = getMind ();
			if (mind != null)
			{
				mind.theLocale = locale;
				mind.localeCore = (LocaleCore) this.theLocale;
				mind.localeEntityID = this.theLocale.getEntityID ();
			}
		}
		else ( (Entity) getBody())._setLocale (locale);
	}
	
	void setAnimRatio (float animRatio){}
	
	void setMoveRatio (float moveRatio){}
		
	
	public void requestTrigger(int triggerId, int triggerFlags){}

	public void mouseReleased()
	{
	}


	

	
			
	/**
	 * Returns null when there is no locale, no UI or an empty key, so callers can fall back to the
	 * raw key.
	 */
	public String getString (String key)
	{
		if ( (theLocale != null) && theLocale.getUI () != null && key.length () > 0)
		{
			return theLocale.getUI ().getGui ().getMessage (key);
		}
	
		return null;
	}
	
	public String getString (String key, Object []param)
	{
		if ( (theLocale != null) && theLocale.getUI () != null && key.length () > 0)
		{
			return theLocale.getUI ().getGui ().formatMessage (key, param);
		}
	
		return null;
	}
	

	public final MoveStateList getMoveStateList()
	{
	    if (isBody) return moveStateList;
	    else return ((Entity) getBody() ).getMoveStateList();
	}

	public final void initMoveStateList()
	{
        if (isBody)
        {
            if (moveStateVector == null)
            {
            	moveStateList = new MoveStateList(10);
            }
            else moveStateList.clear();
        }
        else ((Entity) getBody() ).initMoveStateList();
	}

	  /**
	   * A mind prints a summary to the debug log and returns the body's text; a body builds a
	   * multi-line report of its properties, physics state, type bits and inventory.
	   */
	  public String toString ()
	  {
		  if (isMind ())
		  {
			  float []pos = new float[3];
			  getPosition (pos);
			  // positionBuffer is reused for the rotation here too.
			  getProperty ("rotation").getFloatArray (this, positionBuffer);
			   
			  DebugLog.debugPrint ("SERVER INFORMATION:");
			   
			   DebugLog.debugPrint ("Class: " + getClass ().getName () + "  Name: " + this.entityName + " EID: " + this.entityID);
			   DebugLog.debugPrint ("Pos: " + pos [0] + ":" + pos [1] + ":" + pos[2] + "  Rot: " + positionBuffer [0] + ":" + positionBuffer [1] + ":" + positionBuffer [2]);
			   DebugLog.debugPrint ("Is alive = " + isAlive () );
			   DebugLog.debugPrint ("END SERVER INFORMATION\n");
			   
			   return ((Entity) getBody ()).toString ();
		  }
		  
		  String bspTree;
		  if (getBSPTree () == null){
			  bspTree="none";
		  }
		  else{
			  bspTree="valid";
		  }
		  String language="N/A";
		  Property p=getProperty ("language");
		  
		  if (p!=null){
			  language = p.getString (this);
		  }
		  
		  String coll;

		  switch (getPropertyInt ("collisionType"))
		  {
		  case 0:
		    coll="CD_NONE";
		    break;
		  case 1:
		    coll="CD_BB";
		    break;
		  case 2:
		    coll="CD_BS";
		    break;
		  case 3:
		    coll="CD_BC";
		    break;
		  case 4:
		    coll="CD_EXACT";
		    break;
		  default:
		    coll="Unknown: " + getPropertyInt ("collisionType");
		    break;
		  }

		  String animName="No Animation";
		  AnimationEngine animationEngine = getAnimationEngine();

		  if (animationEngine!= null)
		  {
		    if (animationEngine.getCurrentSequence() != null)
		      animName=animationEngine.getCurrentSequence().name;
		    else
		      animName="N/A";
		  }

		  int bb[]=new int[3];
		  float pos[]=new float[3];
		  
		  getProperty ("boundingBox").getIntArray (this, bb);
		  getPosition (pos);

		  String id;

          Skin skin = getSkin();

		  if ( (skin  != null) )
		  {
			  id = skin.getID();
		  }
		  else
		  {
		    id = "<not set>";
		  }
		  getProperty("rotation").getFloatArray (this, positionBuffer);
		  
		  PhysicsParams physicsParams = getPhysicsParams ();
		  
		  String currentItemName;

		  if (_getCurrentItem () != null)
		  {
		      currentItemName = _getCurrentItem ().getEntityName();
			  if (!_getCurrentItem ().isInitialized() )
			  {
				  currentItemName += " (not initialized)";
			  }
		  }
		  else currentItemName = "n/a";

		  // The report needs a locale, a valid cell ID and physics parameters, because it calls
		  // getCellName and isInCombatCell and reads physicsParams directly.
		  return new StringBuffer().append ("Class: ")
		  										.append (getClass ().getName () )
		  										.append ("  Name: ")
												.append (this.entityName)
												.append (" EID: ")
												.append (this.entityID)
												.append ("\nHealth: ")
												.append (getHealth () )
												.append (" Condition: ")
												.append (getConditionString ())
												.append (" Lang: ")
												.append (language)
												.append (" Cell: ")
												.append (theLocale.getCellName (this) )
												.append ("[")
												.append (getCellID ())
												.append ("]")
												.append ("\nOwner EID: ")
												.append (getPropertyInt ("ownerEID") )
												.append (" Parent EID: ")
												.append (getParentEID () )
												.append (" Skin ID: ")
												.append (id)
		  										.append (" Light intensity: ")
		  										.append ((int) (getLightIntensity () * 100) )
		  										.append ("\nPos: ")
												.append (pos [0])
												.append (":")
												.append (pos [1])
												.append (":")
												.append (pos [2])
												.append ("  Rot: ")
												.append (positionBuffer [0])
												.append (":")
												.append (positionBuffer [1])
												.append (":")
												.append (positionBuffer [2])
												.append ("  BoundingBox: ")
												.append (bb [0])
												.append (":")
												.append (bb [1])
												.append (":")
												.append (bb [2])
												.append ("\nCD_Type: ")
												.append (coll)
                                                .append (" rad: ")
		  										.append (getRadius () )
                                                .append ("  sphRad: ")
		  										.append (getSphereRadius () )
		  										.append ("  height: ")
		  										.append (getHalfHeight () * 2)
                                                .append (" stepHeight: ")
		  										.append (getStepHeight ())
												.append ("  BSP: ")
												.append (bspTree)
												.append ("  mass: ")
												.append (getPropertyInt ("mass"))
												.append (" available: ")
												.append (available)
												.append ("\nPerms-: isWiz: ")
												.append (getPropertyBool ("wiz"))
												.append ("  isHidden: ")
												.append (isHidden ())
												.append ("  isImmobile: ")
												.append (getPropertyBool ("immobile"))
                                                .append ("\nPerms-: isInventoriable: ")
		  										.append (getPropertyBool ("inventoriable"))
												.append ("\nInvCount: ")
												.append (nInvItems)
                                                .append (" isTrans: ")
												.append (isTransparent ())
                                                .append (" opacity: ")
                                                .append (opacity)
                                                .append (" isFrozen: ")
	                                            .append (isFrozen ())
	                                            .append ("\nFloorShader: ")
	                                            .append (getFloorShader () != null ? getFloorShader ().getTexture () : "null")
                                                .append ("\nTypes: ")
						                        .append (isType(1) ? "PLAYER " : "")
			                                    .append (isType(2) ? "NIGHT_VISION " : "")
			                                    .append (isType(4) ? "NPC " : "")
			                                    .append (isType(8) ? "ALARM_GRID " : "")
			                                    .append (isType(16) ? "ONLY_COLLISION_NOTIFY " : "")
			                                    .append (isType(32) ? "MOTION_DETECTOR" : "")
			                                    .append (isType(64) ? "TELEPORTER " : "")
			                                    .append (isType(128) ? "BILLBOARD " : "")
			                                    .append (isType(256) ? "WEAPON " : "")
			                                    .append (isType(512) ? "SPELL " : "")
			                                    .append (isType(1024) ? "SHIELD " : "")
			                                    .append (isType(2048) ? "SOUND_SOURCE " : "")
												.append (isType(4096) ? "BALL " : "")
												.append (isType(8192) ? "BASKET " : "")
												.append (isType(16384) ? "CLOCK " : "")
												.append (isType(32768) ? "VIDEO_SOURCE " : "")
												.append (isType(65536) ? "LIGHTNING " : "")
												.append (isType(131072) ? "LIGHT " : "")
												.append (isType(262144) ? "TEXT_DISPLAY " : "")
												.append (isType(524288) ? "PACKAGE " : "")
												.append (isType(1048576) ? "MAP " : "")
												.append (isType(2097152) ? "NO_NICKNAME " : "")
												.append (isType(4194304) ? "SCOREBOARD " : "")
												.append (isType(8388608) ? "GOAL " : "")
												.append (isType(16777216) ? "MONITOR " : "")
												.append (isType(33554432) ? "SURVEILLANCE_CAMERA " : "")
												.append (isType(67108864) ? "DOOR " : "")
												.append (isType(134217728) ? "BOMB " : "")
												.append (isType(268435456) ? "CONTAINER " : "")
												.append (isType(536870912) ? "KEY " : "")
												.append (isType(1073741824) ? "SPOT_LIGHT" : "")
												.append ("\nisMoving: ")
		                                        .append (isInMotion ())
		                                        .append (" tryingToMove: ")
		                                        .append (tryingToMove ())
		                                        .append (" isRotating: ")
												.append (physicsParams.isRotating)
												.append (" isOnSurface: ")
		                                        .append (isOnSurface ())
		                                        .append (" isOnEntity: ")
		                                        .append (isOnEntity ())
		                                        .append (" floorHeight: ")
		                                        .append (getFloorHeight ())
		                                        .append ("\nisAlive: ")
		                                        .append (isAlive ())
												.append (" isVisible: ")
												.append (isVisible ())
												.append (" useGrav: ")
												.append (physicsParams.enableGravity)
												.append (" useEC: ")
												.append (useEntityCollision ())
												.append ("\ncurrentAnimSeq: ")
												.append (animName)
												.append ("  hasAccel: ")
												.append (physicsParams.hasAcceleration)
												.append ("  isInCombatCell: ")
												.append (isInCombatCell ())
												.append ("\ncurrentItem: ")
												.append (currentItemName)
												.append (inventoryDescription()).toString ();
	  }
	  
	  /**
	   * Lists inventory names separated by spaces after an "Inventory:" heading.
	   */
	  private final String inventoryDescription()
	  {
	  	  	StringBuffer tmp = new StringBuffer("\nInventory: ");

		  	int n = getInventoryCount();
		  	for (int i=0; i<n; i++)
		  	{
		  		tmp.append(getInventoryItem(i).getEntityName());
		  		tmp.append(" ");
		  	}
		  	return tmp.toString();
	  }

	    /**
	     * Codes outside 0 to 2 are reported as INVALID CODE.
	     */
	    final String getConditionString ()
	    {
	        String t;

	        switch (getCondition () )
	        {
	        case 0:
	            t = "OPERATIONAL";
	            break;
	        case 1:
	            t = "DAMAGED";
	            break;

	        case 2:
	            t = "BROKEN";
	            break;

	        default:
	            t = "INVALID CODE";
	            break;
	        }

	        return t;
	    }

	    protected final void setCondition (byte condition)
	    {
	        if (isBody) this.condition = condition;
	        else ( (Entity) getBody() ).setCondition (condition);
	    }

	    public final byte getCondition ()
	    {
	        return (isBody ? condition : ((Entity) getBody() ).getCondition () );
	    }

	    /**
	     * A body without an animation engine never counts as crouched.
	     */
	    public final boolean isCrouched()
	    {
	        if (isMind())
	        {
	            return ( (Entity) getBody()).isCrouched();
	        }
	        else if (animationEngine != null)
	        {
	            return animationEngine.isCrouched();
	        }
	        else
	        {
	            return false;
	        }
	    }

	    public final AnimationEngine getAnimationEngine()
	    {
	        if (isMind()) return ((Entity) getBody()).getAnimationEngine();

	        return animationEngine;
	    }

	    /**
	     * On a mind the engine is stored on the body and also in this object's own field.
	     */
	    public final void setAnimationEngine(AnimationEngine animationEngine)
	    {
	        if (isMind())
	        {
	            ((Entity) getBody()).setAnimationEngine(animationEngine);
	        }
	        this.animationEngine = animationEngine;

	    }

	    public void setFocusedItem(Entity item)
	    {
	    	focusedItem = item;
	    }
	    
	    public Entity getFocusedItem()
	    {
	    	return focusedItem;
	    }

	    /**
	     * Dispatches the input as an input event to the locale body
	     */
	    public void guiAction (int code, boolean navigation)
	    {
			// Input events are taken from the event factory and handed to the locale entity's body
			// with this entity as source.
			InputEvent inputEvent = (InputEvent) EntityEventFactory.getEvent (Event.INPUT);
	    	inputEvent.setKeyAction (code, navigation);
			( (LocaleBody) localeCore.getLocaleEntity ().getBody () ).dispatchEntityBodyEvent (this, inputEvent);
	    }
	    
	    public void guiMouseButtons (int button, boolean pressed, int mouseX, int mouseY)
	    {
			InputEvent inputEvent = (InputEvent) EntityEventFactory.getEvent (Event.INPUT);
	    	inputEvent.setMouseButton (button, pressed, mouseX, mouseY);
			( (LocaleBody) localeCore.getLocaleEntity ().getBody () ).dispatchEntityBodyEvent (this, inputEvent);
	    }
	    
	    public boolean guiKey (int key, boolean pressed)
	    {
	        return false;
	    }

	    public void guiMouseMove (int button,float [] motion)
	    {
        // Mouse motion goes through the locale core directly rather than through the locale
        // entity's body.
        InputEvent inputEvent = (InputEvent) EntityEventFactory.getEvent (Event.INPUT);
			inputEvent.setMouseMotion (button, motion);
			localeCore.dispatchEntityBodyEvent (this, inputEvent);
	    }
	    
	    void registerForPropertyChange (String propertyName)
	    {
	    }

	    public final String toStringPhysicsParams()
	    {
	        PhysicsParams pp = getPhysicsParams();
	        String ret = "name: " + getEntityName() + "  " + pp.toString();

	        // -1 marks physics parameters that were never updated, so no delta is shown.
	        if (pp.lastPEUpdateTime != -1)
	        {
	            ret += "\ntimeUpdateDelta (ms): " + (theLocale.getWorldTime() -
	                                                            pp.lastPEUpdateTime);
	        }

	        return ret;
	    }

	    /**
	     * Returns the closest lights to our entity: x, y, z and an intensity of 0..1000
	     * @return
	     */
	    public int[][] getClosestLightPos()
	    {
	        // Indexes the cell list with the current cell ID; returns null when the cell or its
	        // light tree is missing.
	        Cell myCell = localeCore.getCellList()[this.getCellID()];
	        
	        if(myCell == null)
	        {
	        	return null;
	        }
	        
	        if (myCell.lightTree == null)
	        {
	        	return null;
	        }
	    

	        LocaleData data = localeCore.getLocaleData();

	        // The lookup point is the position raised by 200 on y, while distances are measured
	        // from the unraised position.
	        getPosition(entityPos);
	        
	        //offset the y value by 200
	        float[] realPoint = { entityPos[0], entityPos[1] + 200, entityPos[2] };

	        short index;
	        short []index2 = myCell.lightTree.getClosestLights(realPoint);
	        int [][]lightArray = new int[index2.length][4];
	        float near, far;
	        
	        for (int i = 0; i < index2.length; i++)
	        {
	            index = index2[i];
	            int[] light = data.lightPosition[index];
	            lightArray[i][0] = light[0];
	            lightArray[i][1] = light[1];
	            lightArray[i][2] = light[2];

	            near = (float)data.lightNear[ index];
	            far  = (float)data.lightFar[  index];
	            float distance = distanceToLight(data.lightPosition[  index], entityPos);

	            if (distance > far)
	            {
	                lightArray[i][3] = 0;
	            }
	            else
	            {
	                // Intensity falls linearly from near to far: near 100, far 500 and distance
	                // 300 give (1 - 200/400) * 1000 = 500; beyond far it is 0.
	                lightArray[i][3] = (int)(( (1 -
                            ((distance - near) / (far - near))) * 1000));
	            }
	        }

	        return lightArray;
	    }

	    //temporary scratch buffers
	    int []tempPos = new int[3];
	    /**
	     * Scratch position for getClosestLightPos, passed to distanceToLight as its argument.
	     */
	    float []entityPos = new float[3];

	    /**
	     * Euclidean distance using the lightDelta scratch array: a light at (0,0,0) and a position
	     * (3,4,0) give 5.
	     */
	    private float distanceToLight (int []point, float []position)
	    {
	    	lightDelta[0] = position[0] - (float) point[0];
	    	lightDelta[1] = position[1] - (float) point[1];
	    	lightDelta[2] = position[2] - (float) point[2];

	    	return (float) Math.sqrt(lightDelta[0] * lightDelta[0] + lightDelta[1] * lightDelta[1] + lightDelta[2] * lightDelta[2]);
	    }

	    private float []lightDelta = new float[3];

		public String getBaseEntityName ()
		{
			return getEntityName();
		}
	    
		/**
         * Determines the current sector of the entity, tracks wrong way driving and laps and
         * disperses a world event when the sector changes.
         */
		protected void checkSector(long currentTime)
		{
			// Runs at most once per SECTOR_CHECK_DELAY ms: updates the heading flag, finds the
			// sector at the current position, and on a change updates wrong-way and lap state and
			// disperses SECTOR_CHANGED; it also keeps the race lists and travelled distance
			// current.
			if ( (currentTime - lastSectorCheckTime) > SECTOR_CHECK_DELAY)
			{
				WorldEvent wo = null;
				lastSectorCheckTime = currentTime;
				LocaleData localeData = ( (LocaleCore) theLocale).getLocaleData();
				// Nothing happens in locales without a sector list.
				if (localeData.getSectorList() != null)
				{
					// Direction is judged against the sector of the previous check, before
					// currentSector is replaced.
					determineSectorDirection();
					
					getPosition(sectorPos);
					currentSector = localeData.getSector (lastSector, sectorPos, sectorDirection, 0);
					if (currentSector != lastSector)
					{
						// -1 stands for no sector on either side, so the first sector found is
						// compared against -1.
						int lastSectorIndex = -1;
						if (lastSector!= null)
						{
						    lastSectorIndex = lastSector.getListIndex();
						}
						int currentSectorIndex = -1;
						if (currentSector != null)
						{
						    currentSectorIndex = currentSector.getListIndex();
						}
						
						// check wrong way heading in sector line order
						if (isType(1) )
						{
							// if forward
							if ( ( (currentSectorIndex > lastSectorIndex) &&
									( (lastSectorIndex != 0) || (currentSectorIndex == 1) ) ) ||
					        		 ( (currentSectorIndex == 0) && (lastSectorIndex != 1)) )
							{
								// Forward means a higher index, where sector 0 may only step to 1,
								// or arriving at 0 from anything but 1: 3 to 4, 0 to 1 and 7 to 0
								// are forward.
								goingWrongWay = false;
							}
							// if backward
							else if ( (currentSectorIndex < lastSectorIndex) ||
									( (currentSectorIndex != 1) && (lastSectorIndex == 0) ) )
							{
								// Backward means a lower index, or leaving 0 for anything but 1: 4
								// to 3, 1 to 0 and 0 to 7 set the flag. Only players are tested
								// here; others keep the flag from determineSectorDirection.
								goingWrongWay = true;
							}
						}
						
						wo = ( (LocaleCore) localeCore.getMind () ).getEmptyWorldEvent (WorldEvent.SECTOR_CHANGED, 0);
						wo.producerEID = getEntityID ();
						wo.paramA = currentSectorIndex;
						wo.paramB = lastSectorIndex;
						// paramC is 1 when the new sector carries flag 8, and paramD is -1 for
						// wrong way and 1 otherwise.
						if ( (currentSector != null) && currentSector.hasFlag (8L) )
						{
							wo.paramC = 1;
						}
						else
						{
							wo.paramC = 0;
						}
						if (goingWrongWay)
						{
							wo.paramD = -1.0f;
						}
						else
						{
							wo.paramD = 1.0f;
						}
						wo.paramE = 0.0f;
						wo.paramG = getEntityName ();
						wo.paramH = null;
						
						// a lap is added when entering the sector with flag 8 from a larger index
						// and taken off when leaving it backwards
						if ( (currentSector != null) && currentSector.hasFlag (8L) &&
								(lastSectorIndex != 1) && (lastSectorIndex > currentSectorIndex) )
						{
							// Entering a flag-8 sector from a higher index other than 1 adds a
							// lap, as in 7 to 0; going from a flag-8 sector to a higher index
							// other than 1, as in 0 to 7, takes one off. Registration sets lap to
							// -1, so the first forward crossing gives 0.
							lap++;
						}
						else if ( (lastSector != null) && lastSector.hasFlag (8L) &&
								(currentSectorIndex != 1) && (lastSectorIndex < currentSectorIndex))
						{
							lap--;
						}
						
						lastSector = currentSector;
					}
					
					// Joining the race lists and reading the shared list happen under the lock
					// that destroyed and initialize also take.
					synchronized (opponentList)
					{
						// put us on list of opponents (for lap processing)
						if (notInOpponentList) 
						{
							// Players always join; NPCs join unless their name starts with "npc0".
							// Both start at lap -1.
							if (isType (1) )
							{						
								opponentList.add (this);
								
								racingOrderList.add (this);
								
								notInOpponentList = false;
								lap = -1;
							}
							else if ( isType (4) && !getEntityName ().startsWith ("npc0") )
							{
								opponentList.add (this);
								
								racingOrderList.add (this);
								
								notInOpponentList = false;
								lap = -1;
							}
						}
						
						if ( (currentSector != null) && opponentList.contains (this) )
						{
							// Distance is measured from the entity's lowest point, the position
							// minus half height and floor height, and the sector turns it and the
							// lap into a travelled cost.
							getLowestPosition (ourPos);
							
							distanceTravelled = currentSector.costAt (ourPos, lap);
							if ( isBody () )
							{
								// A body copies its distance and lap into its mind, where
								// getDistanceTravelled and getLap read them in stand-alone mode.
								getMind ().distanceTravelled = distanceTravelled;
							}
						}
					}
					if (isBody () ) getMind ().lap = lap;
				
					if (wo != null)
					{
						// paramE is filled only now, after this check's distance is known.
						wo.paramE = distanceTravelled;
						( (LocaleCore) localeCore.getMind () ).disperseWorldEvent (wo);
					}
				}
			}
		}
		

		/**
		 * Compares the entity's yaw with the leading span of the current sector and sends
		 * SECTOR_DIRECTION_CHANGED only when the wrong-way flag flips.
		 */
		protected void determineSectorDirection ()
		{
			boolean wroteWorldEvent = false;
			int currentSectorIndex = -1;
			if (currentSector != null)
			{
				currentSectorIndex = currentSector.getListIndex ();
				
				MovementSegment span = currentSector.getLeadingSpan ();
				if (span != null)
				{
					span.getForward (drivingVector);
					
					// orientation vector for current sector; orientation of racer should
					// be within 90 degrees of this to be heading forward
					targetVector.set (drivingVector);
					
					// entity's rotation angle
					getRotation (sectorRot);
					// The heading is +z turned by the yaw angle sectorRot[1]; pitch and roll are
					// ignored.
					sectorRotationVector.set (0.0f, 0.0f, 1.0f);
					sectorRotationVector.rotateY (sectorRot [1]);
					
					angleWithDrivingLine = targetVector.angleWith (sectorRotationVector);
					// More than 90 degrees between heading and driving direction counts as wrong
					// way: 120 degrees sets the flag and 45 clears it.
					if (angleWithDrivingLine > 90.0f)
					{
						if (!goingWrongWay)
						{
							goingWrongWay = true;
							wroteWorldEvent = true;
						}
					}
					else 
					{
						if (goingWrongWay)
						{
							goingWrongWay = false;
							wroteWorldEvent = true;
						}
					}
				}
			}
			// Without a sector or leading span the flag stays as it was and nothing is sent.
			if (wroteWorldEvent)
			{
				WorldEvent wo = ((LocaleCore) localeCore.getMind()).getEmptyWorldEvent(WorldEvent.SECTOR_DIRECTION_CHANGED, 0);
				wo.producerEID = getEntityID();
				wo.paramA = currentSectorIndex;
				if (goingWrongWay)
	    		{
	    			wo.paramD = -1.0f;
	    		}
	    		else
	    		{
	    			wo.paramD = 1.0f;
	    		}
				wo.paramG = getEntityName ();
				localeCore.disperseWorldEvent(wo);
			}
		}
		
		
		public NavCell getCurrentSector()
		{
			return currentSector;
		}
		
		public float getDistanceTravelled ()
		{
			// In stand-alone mode a player's body answers from its mind, where checkSector copies
			// the value.
			if ( isType (1) && isStandAlone && isBody () )
			{
				return getMind ().getDistanceTravelled ();
			}
			
			return distanceTravelled;
		}
		
		public int getLap ()
		{
			if ( isType (1) && isStandAlone && isBody () )
			{
				return getMind ().getLap ();
			}
			
			return lap;
		}
		
		/**
		 * Returns the shared static list itself, not a copy; it is guarded by synchronizing on
		 * opponentList.
		 */
		public List getRacingOrderList ()
		{
			return racingOrderList;
		}
		
		public List getOpponentList ()
		{
			return opponentList;
		}
		
		public void restore ()
		{
			
		}
}
