/*
 * Body-side replica of an entity. It keeps its property table, bodyPropertyList, filled from
 * PROPERTY_CHANGE packets, state-update events or a serialized stream. Property callbacks are
 * turned into changes of cell, type, visibility, collision, speed and name. setProperty never
 * edits the local table; it sends a PROPERTY_CHANGE packet through the locale core. sync asks the
 * mind for full state with a BRAIN_ENTITY packet of subtype 100, and the answer arrives as event
 * type 7, which replaces the whole table. Sound files are bound to bind numbers, and volume, mute
 * and balance calls are applied to every bind this body holds.
 */
package muse.entity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.entity.event.LabelEvent;
import muse.entity.event.MessageEvent;
import muse.entity.event.PhysicsEvent;
import muse.entity.event.PositionEvent;
import muse.entity.event.UpdateEvent;
import muse.net.CDUBrainEntity;
import muse.net.CDUConstants;
import muse.net.CDUPacket;
import muse.net.CDUPropertyChange;
import muse.util.DebugLog;
import muse.util.KeyCodes;
import muse.util.audio.AudioEventListener;
import muse.util.audio.SoundPlayer;
import muse.util.character.AnimationEngine;
import muse.util.character.Skin;
import muse.util.pool.EntityEventFactory;
import muse.util.pool.PacketFactory;

/**
 * Body side of an entity: holds the property list received from its mind
 * and manages the sounds the entity plays.
 */
public abstract class EntityBody extends Entity implements KeyCodes {

    /**
     * soundBindings maps a file name to its bind number, and soundBindList holds the same numbers
     * in insertion order for the volume, mute, balance and close loops. addSound and removeSound
     * always update both together.
     */
    private Hashtable soundBindings = new Hashtable();
    /**
     * maxVolume is the "volume" property scaled from 0..100 to 0..1 and capped at 1. soundVolume
     * is the working level: it is reset to maxVolume on each volume change and scaled down by
     * adjustSoundVolume. soundRange holds the "range" property.
     */
    private float maxVolume, soundVolume, soundRange;
    /**
     * Codes written by setSoundType: 0 BACKGROUND, 1 POINT, 2 CONE, 3 POINT_NO_PAN. Type 0 sounds
     * are never muted by visibility events or by addSound.
     */
    private byte soundType = 1;
    private boolean soundMute = false;
    RenderSound renderSound;
    /**
     * Set once in initialize. The visibility control events 15 and 16 change mute state only when
     * this is true.
     */
    private boolean soundEnabled = false;
    /**
     * Scratch enumeration, used only inside removeSound(int).
     */
    private Enumeration soundKeys;
    private Vector soundBindList = new Vector();

    /**
     * Falls back to this body when setMind receives null. destroyed sets it to null.
     */
    private Entity mind = this;     // default mind of myself.

    /**
     * Name-to-Property table behind every getProperty and typed getter. It is updated in place by
     * PROPERTY_CHANGE packets and replaced wholesale by read and by state-update events.
     */
    Hashtable bodyPropertyList = new Hashtable();

    private int reservedCount;
    private int[] intBuffer = new int[3];
    /**
     * Reused scratch buffer for the position sent in sync replies, so no array is allocated per
     * request.
     */
    private float[] positionBuffer2 = new float[3];

    public Vector scorchMarksVector = new Vector();

    /**
     * Set by control event 15 and cleared by 16. addSound reads it to choose the initial mute
     * state of a new sound.
     */
    private boolean visibleByPlayer = false;

    /**
     * Each getProperty here is dereferenced directly, so all these properties must already be in
     * bodyPropertyList. Only collisionType, entityType, parentEID, hidden, frozen, broadcastSelf
     * and maxSpeed also get forceCallback. Name, skin, cell and boundingBox are only registered.
     */
    public void coreInitialize(Locale theLocale) {
        super.coreInitialize(theLocale);

        isBody = true;

        getProperty("name").setCallback(this);
        getProperty("skin").setCallback(this);
        getProperty("collisionType").setCallback(this);
        getProperty("collisionType").forceCallback();
        getProperty("cell").setCallback(this);
        getProperty("boundingBox").setCallback(this);
        getProperty("entityType").setCallback(this);
        getProperty("entityType").forceCallback();
        getProperty("parentEID").setCallback(this);
        getProperty("parentEID").forceCallback();
        getProperty("hidden").setCallback(this);
        getProperty("hidden").forceCallback();
        getProperty("frozen").setCallback(this);
        getProperty("frozen").forceCallback();
        getProperty("broadcastSelf").setCallback(this);
        getProperty("broadcastSelf").forceCallback();
        getProperty("maxSpeed").setCallback(this);
        getProperty("maxSpeed").forceCallback();
    }

      public void initialize() {
          // renderSound stays null without a media manager. The visibility handler and the other
          // renderSound users check for that.
          if (theLocale.getMediaManager() != null)
            renderSound = theLocale.getMediaManager().getRenderSound();
        // The "soundtype" property must exist, because getPropertyString returns null for a
        // missing name and toUpperCase would then throw. The type is set before the volume
        // callback below, so the BACKGROUND check in processPropertyChange sees the right value.
        setSoundType(getPropertyString("soundtype").toUpperCase());
        super.initialize();
        getProperty("volume").setCallback(this);
        getProperty("volume").forceCallback();
        getProperty("range").setCallback(this);
        getProperty("range").forceCallback();
        // Read once here; a later change of the entity type does not update it.
        soundEnabled = isType(2048);
        getProperty("currentItem").setCallback(this);
        getProperty("currentItem").forceCallback();
      }

    public void update(long time) {
        super.update(time);
        Skin skin = getSkin();
        // Pending skin links are resolved on each tick, after the base update has run.
        if (skin != null && skin.hasPendingLinks()) {
            skin.processPendingLinks();
        }
    }

    /**
     * Volume example: a property value of 80 gives maxVolume 0.8, and 150 gives 1.5, capped to
     * 1.0. Only BACKGROUND bodies push the new level to their existing binds here; other types
     * apply it on the next setSoundVolume or adjustSoundVolume. Every name, volume and range
     * included, then goes on to the superclass.
     */
    protected void processPropertyChange(Property p, String strVal) {
        String name = p.getName();
        if (name.equals("volume")) {
            maxVolume = (float) p.getInt(this) / 100.0f;
            if (maxVolume > 1) maxVolume = 1.0f;
            soundVolume = maxVolume;
            if (getSoundType() == 0) {
                for (int b = 0; b<soundBindList.size(); b++) {
                    int bind = ((Integer)soundBindList.elementAt(b)).intValue();
                    theLocale.setSoundVolume(bind, soundVolume);
                }
            }
        }
        else if (name.equals("range")) {
            // The int range is stored as a float.
            soundRange = p.getInt(this);
        }
        super.processPropertyChange(p, strVal);
    }


    // Property info is not kept by bodies; these are no-ops.
    public final void initPropertyInfo() {
    }

    public final void createProperties() {
    }

    protected final void addPropertyInfo(PropertyInfo info, int start, int end, int width) {
    }

    protected PropertyInfo getPropertyInfo(String name) {
        return null;
    }

    public Enumeration getPropertyInfoList() {
        return null;
    }


    /**
     * Rebinds this body to the given locale, then asks for its state with a BRAIN_ENTITY packet of
     * subtype 100. The packet carries this entity's own ID in both ID fields and its current cell.
     */
    void sync(LocaleCore theLocale) {
        this.localeCore = theLocale;
        this.theLocale = (Locale)localeCore;
        CDUBrainEntity ce1 = (CDUBrainEntity)PacketFactory.getPacket(CDUConstants.BRAIN_ENTITY);
        ce1.set(entityID, entityID, getCellID());
        ce1.subType = 100;
        this.localeCore.dispatchCDUPacket(ce1);
    }

    /**
     * Subtype 100 sync requests are answered only when this locale is the mind, and they return
     * without reaching the superclass. Other BRAIN_ENTITY packets are unwrapped and processed as
     * events. PROPERTY_CHANGE packets other than subtype 2 upsert a property.
     */
    public void processCDUPacket(CDUPacket cPkt) {
        if (cPkt.PID == CDUConstants.BRAIN_ENTITY) {
            // CLIENT REQUEST TO SYNC FROM BRAIN
            if (cPkt.subType == 100) {
                if (theLocale.isMind()) {
                    CDUBrainEntity ce =  (CDUBrainEntity)cPkt;
                    UpdateEvent updateEvent = (UpdateEvent)EntityEventFactory.getEvent((short) 7);
                    // The reply carries the live bodyPropertyList, the entity name and the
                    // position copied into positionBuffer2.
                    updateEvent.setState(bodyPropertyList, getEntityName(), getPosition(positionBuffer2));
                    // get the AnimationEngine data.
                    AnimationEngine anim = getAnimationEngine();
                    if(anim != null) {
                        System.out.println("EM: setting animstate for : " + getEntityName());
                        // The animation state and current animation ride in targetName and
                        // targetType; the type 7 handler reads them back from the same fields.
                        updateEvent.targetName = anim.getState();
                        updateEvent.targetType = anim.getAnimation();
                    }
                    // Addressed to the requesting client's entity and its originating entity, not
                    // broadcast.
                    localeCore.dispatchClientEvent(ce.clientEID,
                                               cPkt.originatingEntity,
                                               updateEvent);
                    return;
                } else {
                    DebugLog.warn("Someone is falsely trying to get core info about : "+this.getEntityName());
                    return;
                }
            }
            try{
            // A failed cast or any exception while processing the event is only logged, and the
            // packet still reaches the superclass below.
            processEntityEvent(((CDUBrainEntity)cPkt).getEvent());
            }catch(Exception ex){DebugLog.warnWithException("Error with BRAIN_ENTITY PACKET",ex);}
        }else if(cPkt.PID == CDUConstants.PROPERTY_CHANGE) {
            CDUPropertyChange cPCpkt = (CDUPropertyChange)cPkt;
            if (cPCpkt.subType == 2) {
                    // Subtype 2 changes are dropped here and do not reach the superclass.
                    return;
                }
                if (cPCpkt.property.getName() == null) {
                    // Bad prop desc
                    cPCpkt.property.printReadPerms();
                    cPCpkt.property.printWritePerms();
                }

                // An unknown name gets a fresh Property stored under that name. Known ones are
                // updated in place, so holders of the Property object see the new value.
                Property p = getProperty(cPCpkt.property.getName());
                if (p == null) {
                    p = new Property();
                    bodyPropertyList.put(cPCpkt.property.getName(), p);
                }
                p.update(cPCpkt.property);
        }
        super.processCDUPacket(cPkt);
    }

    /**
     * Each name handled here returns early, except broadcastSelf, which also falls through to the
     * superclass. Unhandled names go straight to the superclass.
     */
    void processCorePropertyChange(Property p, String strVal) {
        String name = p.getName();
        if (name.equals("cell")) {
            // The cell property holds a cell name string, which localeCore turns into a cell ID.
            // Without a locale core the change is ignored.
            if (localeCore != null)
                localeCore._entityChangedCell(this, localeCore.getCellID(p.getString(this)));
            return;
        }else if (name.equals("entityType")) {
            setEntityType(p.getInt(this));
            return;
        }else if (name.equals("parentEID")) {
            setParentEID(p.getInt(this));
            return;
        }else if (name.equals("hidden")) {
            setHidden(p.getBoolean(this));
            return;
        }else if (name.equals("maxSpeed")) {
            // Written straight into the physics parameters, so a new maxSpeed limits motion
            // without any re-initialization.
            this.getPhysicsParams().maxVelocity=p.getFloat(this);
            return;
        }else if (name.equals("name")) {
            DebugLog.debugPrint("\n\nEntityBody name change "+getEntityName()+ " new "+ p.getString(this));
            ((LocaleCore)(localeCore.getMind())).changeEntityName(getEntityName(), p.getString(this));
            this.setEntityName(p.getString(this));
            
            return;
        }else if (name.equals("frozen")) {
            setFrozen(p.getBoolean(this));
            return;
        }else if (name.equals("skin")) {
            // Skipped when no locale is attached yet.
            if ( theLocale != null ) theLocale.initializeSkin(this);
            return;
        }else if (name.equals("collisionType")) {
            _initializeCollision();
            return;
        }else if (name.equals("boundingBox")) {
            // the bounding box just changed, reset it and its vertices
            _initializeCollisionNoSkin();
            // The collision shape is rebuilt before the vertices are reset, so the vertices come
            // from the new box.
            _resetBoundingBoxVertices();
            return;
        }else if(name.equals("broadcastSelf")) {
            // No return here, unlike the other branches.
            broadcastSelfRate=p.getInt(this);
        }
        super.processCorePropertyChange(p, strVal);
    }



    /**
     * The superclass sees the event first, before the null check. Type 2 feeds physics, 3 displays
     * a label, CONTROL changes visibility and sound, POSITION is rejected, and 7 applies a full
     * state snapshot.
     */
    public void processEntityEvent(Event e) {
        super.processEntityEvent(e);
        if(e == null) { DebugLog.warn("ooppss.. got a null Event" ); return; }
            switch (e.type) {
                case 2: // physics
                {
                    PhysicsEvent eventInQuestion = ((PhysicsEvent)e);
                    // cellId is saved around setEntity and then restored, so the cell carried by
                    // the event is kept.
                    int cellTmp = eventInQuestion.cellId;
                    eventInQuestion.setEntity(this);
                    eventInQuestion.cellId = cellTmp;

                    switch (eventInQuestion.getPhysicsType())
                    {
	                    case PhysicsEvent.UPDATE:
                        	// Under moveLock a frozen body keeps its cell. The event is still
                        	// forwarded to physics below.
                        	synchronized(moveLock)  {
                        		if(!isFrozen()) {
                        			if(eventInQuestion.cellId != getCellID()) {
			                            localeCore._entityChangedCell(this, eventInQuestion.cellId);
                        			}
                                }
                        	}
                        	break;
                    }
                    // The event time is set 20 world-time units before the locale's current time.
                    eventInQuestion.eventTime = theLocale.getWorldTime() - 20;
	                localeCore.processPhysicsEvent(eventInQuestion);
                    break;
                }
                case 3: // label
                    theLocale.displayText(this, ( (LabelEvent) e).label);
                    break;
                case Event.CONTROL: // control
                {
                    ControlEvent ce = (ControlEvent)e;
                    switch (ce.primary) {
                        case 13: {
                            DebugLog.printLine("EntityBody[processEntityEvent] "+this.getEntityName()+" EntityBody has died");
                        } break;
                        case 15: {
                            visibleByPlayer = true;
                            // Sound is unmuted on becoming visible. adjustSound is skipped when
                            // the parentEID property equals the local player's entity ID.
                            if (soundEnabled) {
                                setSoundMute(false);
                                if(renderSound!=null && getPropertyInt("parentEID")!=((LocaleBody)localeCore.getBody()).getPlayer().getEntityID())
                                    renderSound.adjustSound(this);
                            }
                        } break;
                        case 16:
                            visibleByPlayer = false;
                            if (soundEnabled) {
                               // Background sounds stay audible when the entity leaves view; all
                               // other types are muted.
                               if (getSoundType() != 0)
                                   setSoundMute(true);
                            }
                        break;
                    }
                } break;
                case Event.POSITION: { // trigger
                    // Logged with a stack trace and otherwise ignored.
                    DebugLog.warnWithException("EntityBody: received a TRIGGER event, which I'm not supposed to. "+getEntityName(), new Throwable());
                } break;
                case 7: { // state update
                    UpdateEvent ve = (UpdateEvent)e;
                    // The table is cleared and refilled from the event, and each Property is
                    // re-pointed at this body. Property objects held from before are no longer in
                    // the table.
                    bodyPropertyList.clear();
                    ve.takeProperties(bodyPropertyList);
                    for(Enumeration enum1 = bodyPropertyList.elements(); enum1.hasMoreElements();)
                        ((Property)enum1.nextElement()).setEntity(this);
                    // Set local entity values from UpdateEvent
                    setPosition(ve.position);
				    // Copies exactly inventoryCount entries; a count of 0 gives an empty array.
				    initialInventory = new int[ve.inventoryCount];
				    for (int i=0; i<ve.inventoryCount; i++) {
					    initialInventory[i] = ve.inventory[i];
				    }

                    // On a rename, the old name's entry in nameToEIDTable is removed and the new
                    // name is mapped to this entityID, then the entity is stored again with the
                    // locale core.
                    if (!(ve.sceneName.equals(this.getEntityName()))) {
                        ((LocaleBody)theLocale).nameToEIDTable.remove(this.getEntityName());
                        this.setEntityName(ve.sceneName);
                        ((LocaleBody)theLocale).nameToEIDTable.put(ve.sceneName, new Integer(this.entityID));
                        localeCore.storeEntity(this);
                    }

                    // set the initial animation state and run.
                    AnimationEngine anim = getAnimationEngine();
                    if(anim != null) {
                        anim.setInitialState(ve.targetName);
                        anim.setAnimation(ve.targetType,false , currentTime);
                    }
		    // The locale core is told only when waitForSync returns true.
		    if(waitForSync())  {
		      localeCore.entitySynced(this);
		    }
                } break;
            }
    }


    protected boolean isVisibleByPlayer() {
        return visibleByPlayer;
    }

    public final EntityBody getBody() {
        return this;
    }


    public final Entity getMind() {
        return mind;
    }

    /**
     * A null mind makes the body its own mind again, so getMind keeps returning a value until
     * destroyed.
     */
    final void setMind(EntityMind mind) {
        super.setMind(mind);
        if (mind != null)
            this.mind = mind;
        else
            this.mind = this;
    }

    /**
     * The ID can only be assigned while the entity has neither a name nor a locale. Otherwise it
     * returns false and leaves the ID unchanged.
     */
    final boolean setEntityID(int eid) {
        if (getEntityName() == null && theLocale == null) {
            super.setEntityID(eid);
            return true;
        } else
            return false;
    }

    /**
     * Returns pairs of name and value, each value read with e's permissions; a value that fails to
     * read becomes "INVALID_READ_PERM". The row order follows Hashtable enumeration.
     */
    public final String[][] _getPropertyNames(Entity e) {
        String[][] ret = new String[bodyPropertyList.size()][2];
        Enumeration enum1 = bodyPropertyList.elements();
        for (int i = 0; i < bodyPropertyList.size(); i++) {
            Property p = (Property) enum1.nextElement();
            ret[i][0] = p.getName();
            try {
                ret[i][1] = p.getString(e);
            } catch (Exception ex) {
                ret[i][1] = "INVALID_READ_PERM";
            }
        }
        return ret;
    }

    /**
     * Returns null for a name not in the table. The typed getters below then return null, 0, 0.0f
     * or false, so a missing property reads the same as a zero value.
     */
    protected final Property getProperty(String name) {
        return (Property) bodyPropertyList.get(name);
    }
    protected final Property getProperty(int eid, String name) {
        // Null when the locale core does not know the entity.
        Entity e = localeCore.getEntity(eid);
        if (e != null) {
            return e.getProperty(name);
        }
        return null;
    }
    protected final String getPropertyString(String name) {
        Property p = getProperty(name);
        if (p != null) {
            return p.getString(this);
        }
        return null;
    }
    protected final int getPropertyInt(String name) {
        Property p = getProperty(name);
        if (p != null) {
            return p.getInt(this);
        }
        return 0;
    }



    protected final float getPropertyFloat(String name) {
        Property p = getProperty(name);
        if (p != null) {
            return p.getFloat(this);
        }

        return 0;
    }

    protected final boolean getPropertyBool(String name) {
        Property p = getProperty(name);
        if (p != null) {
            return p.getBoolean(this);

        }

        return false;
    }

    /**
     * Type codes: 1 string, 7 float, 2 int, 3 boolean, matching the switch in readAgain. These
     * only send a change request; the local table changes only when a packet, state update or read
     * brings the value.
     */
    protected final void setProperty(String name, String data) {
        setProperty(this, (byte) 1, name, data, 0, false, 0.0f);
    }

    protected final void setProperty(String name, float data) {
        setProperty(this, (byte) 7, name, null, 0, false, data);
    }

    protected final void setProperty(String name, int data) {
        setProperty(this, (byte) 2, name, null, data, false, 0.0f);
    }

    protected final void setProperty(String name, boolean data) {
        setProperty(this, (byte) 3, name, null, 0, data, 0.0f);
    }


    protected final void setProperty(int eid, String name, String data) {
        // This body is the sender. An unknown entity ID is ignored without any log.
        Entity e = localeCore.getEntity(eid);
        if (e != null) {
            e.setProperty(this, (byte) 1, name, data, 0, false, 0.0f);
        }
    }

    /**
     * Forwards a property change of this entity, requested by sender, to the locale.
     * @param name property name, i.e. "atmosphere"
     * @param data string value
     */
    public final void setProperty(Entity sender, byte type, String name, String data, int intData,
        boolean boolData, float floatData) {
            // Sent only when broadcasting is on and a locale is attached; otherwise the request is
            // only logged. The packet names this entity and its cell as the target and sender's ID
            // as the requester.
            if(this.getBroadcast() && theLocale != null) {
                CDUPropertyChange pc = (CDUPropertyChange)PacketFactory.getPacket(CDUConstants.PROPERTY_CHANGE);
                pc.set(this.getEntityID(), getCellID(), (byte) 2,
                    sender.getEntityID(), type, name,
                    data, intData, boolData, floatData);
                localeCore.dispatchCDUPacket(pc);
            }else
                DebugLog.printLine("EntityBody[seProeprty]: not forwarding setPropery request: "+name);
    }

    public final void setProperty(Entity sender, byte type, String name, int length, int[] intData, float[] floatData) {
        if(this.getBroadcast() && theLocale != null) {
            CDUPropertyChange pc = (CDUPropertyChange)PacketFactory.getPacket(CDUConstants.PROPERTY_CHANGE);
            // Type 4 attaches intData and type 5 attaches floatData. length is passed through as
            // given.
            if (type == 4) {
                pc.set(this.getEntityID(), getCellID(), (byte) 2,
                    sender.getEntityID(), type, name, length);
                pc.valueIntArray = intData;
            }
            else if (type == 5) {
                pc.set(this.getEntityID(), getCellID(), (byte) 2,
                    sender.getEntityID(), type, name, length);
                pc.valueFloatArray = floatData;
            }
            localeCore.dispatchCDUPacket(pc);
        } else {
            DebugLog.debugPrint("EntityBody[seProeprty]: not forwarding setPropery request: "+name);
        }
    }

    protected final void queryMind(String message) {
        // The text is wrapped in a MessageEvent and sent as a BRAIN_ENTITY packet of subtype 102,
        // addressed to this entity's own ID.
        MessageEvent e = (MessageEvent)EntityEventFactory.getEvent(Event.MESSAGE);
        e.setText(message);
        CDUBrainEntity pkt = (CDUBrainEntity)PacketFactory.getPacket(CDUConstants.BRAIN_ENTITY);
        pkt.set(entityID, entityID, getCellID(), (byte) 102, e);
        localeCore.dispatchCDUPacket(pkt);
    }


    public void requestTrigger(int action, int handle) {
        // The action and handle go into a PositionEvent whose type is also the packet subtype. The
        // packet is dispatched through the body locale.
        PositionEvent e = (PositionEvent) EntityEventFactory.getEvent(Event.POSITION);
        e.setPosition(action, handle);
        CDUBrainEntity pkt = (CDUBrainEntity) PacketFactory.getPacket(CDUConstants.BRAIN_ENTITY);
        pkt.set(entityID, entityID, getCellID(), (byte) e.type, e);
        ((LocaleCore)localeCore.getBody()).dispatchCDUPacket(pkt);
    }


    public final boolean isMind() {
        return false;
    }

    /**
     * Layout: Entity fields, then the property count, then each property. read and readAgain
     * expect exactly this order.
     */
    public final void write(DataOutputStream dos) throws IOException {
        // first write everything in Entity.
        super.write(dos);
        dos.writeInt(bodyPropertyList.size());
        // now write properties
        Enumeration enum1 = bodyPropertyList.elements();
        while (enum1.hasMoreElements()) {
            Property p = (Property) enum1.nextElement();
            p.write(dos);
        }
    }

    public final void read(DataInputStream dis) throws IOException, ClassNotFoundException {
        // first read everything in Entity.
        super.read(dis);
        isBody = true;
        // then properties.
        bodyPropertyList = new Hashtable();
        int propertyCount = dis.readInt();
        for (int i = 0; i < propertyCount; i++) {
            Property p = new Property();
            p.read(dis);
            bodyPropertyList.put(p.getName(), p);
            p.setEntity(this);
        }

       // Pre-populate an entity's parent eid
       Property prop = getProperty("parentEID");
       if(prop != null)   this.setParentEID(prop.getInt(this));
       else  DebugLog.fatal("EntityBody: corrupt Entity - no 'parentEID' property: "+getEntityID());

       prop = getProperty("entityType");
       if(prop != null)   this.setEntityType(prop.getInt(this));
       else  DebugLog.fatal("EntityBody: corrupt Entity - no 'entityType' property");
    }


    /**
     * Values are read into scratch Properties and copied into the existing Property objects, so
     * anything holding those objects keeps valid references. A failure part way through is only
     * logged; parentEID and entityType are still reapplied below.
     */
    public final void readAgain(DataInputStream dis) throws IOException, ClassNotFoundException {
        // Only properties already in the table get values. The values are read and written with
        // the locale, cast to Entity, as the accessing entity.
        super.readAgain(dis);

        // Read the properties in again into a temp property,
        // then set the values on the existing properties.
        Property p = null;
        Enumeration enum1 = bodyPropertyList.elements();
        int propertyCount = dis.readInt();

        try {
        for (int i = 0; i < propertyCount; i++) {
            p = new Property();
            p.setEntity(this);
            p.read(dis);
            Property op = (Property) bodyPropertyList.get(p.getName()); // get the old prop object
            // A stored property that this class no longer has is skipped.
            if (op == null) continue;
            // handle the different types of props
            switch (op.getType()) {
                case 3:
                    op.setValue((Entity)theLocale, p.getBoolean(((Entity)theLocale)));
                    break;
                case 7:
                    op.setValue((Entity)theLocale, p.getFloat(((Entity)theLocale)));
                    break;
                case 1:
                    op.setValue((Entity)theLocale, p.getString(((Entity)theLocale)));
                    break;
                case 2:
                    op.setValue((Entity)theLocale, p.getInt(((Entity)theLocale)));
                    break;
                // Array properties are restored with the stored length.
                case 5: {
                    float[] fval = new float[p.getArrayLength()];
                    p.getFloatArray((Entity)theLocale, fval);
                    op.setValue((Entity)theLocale, fval, fval.length);
                    } break;
                case 4: {
                    int[] ival = new int[p.getArrayLength()];
                    p.getIntArray((Entity)theLocale, ival);
                    op.setValue((Entity)theLocale, ival, ival.length);
                    } break;
                case 8: {
                    String[] sval = new String[p.getArrayLength()];
                    p.getStringArray((Entity)theLocale, sval);
                    op.setValue((Entity)theLocale, sval, sval.length);
                    } break;
                case 10:
                    op.setValue((Entity)theLocale, p.getString(((Entity)theLocale)));
                    break;
                case 11:
                    op.setValue((Entity)theLocale, p.getInt(((Entity)theLocale)));
                    break;
                // Type 6 is read from the stream but its value is not restored.
                case 6:
                    break;
                default:
                    DebugLog.warn("EntityBody - readAgain: Invalid property type specified: "+op.getType()+" for "+this.getEntityName());
                    break;
            }
        }
        }
        catch(Exception e) {
            DebugLog.warn("EntityBody - readAgain: Exception occured while restoring property values for "+this.getEntityName());
        }


       	// Pre-populate an entity's parent eid
		p = getProperty("parentEID");
		if(p != null)  setParentEID(p.getInt(this));
		else  DebugLog.fatal("EntityBody - readAgain: corrupt Entity - no 'parentEID' property for "+this.getEntityName());

		p = getProperty("entityType");
		if(p != null)  setEntityType(p.getInt(this));
		else  DebugLog.fatal("EntityBody - readAgain: corrupt Entity - no 'entityType' property for "+this.getEntityName());
    }



    /**
     * A name already bound returns its stored bind without loading again. The bind starts at -7
     * and stays there without a locale. Only binds of -1 or more are stored, so a failed load is
     * tried again on the next call.
     */
    protected final int addSound(String fileName) {
    int bindDestination;
    if (!soundBindings.containsKey(fileName)) {
        bindDestination = -7;
        if (getSoundType() == 0 && theLocale != null) {
            // Background sounds use init mode 2 and get the current soundVolume at once. Other
            // types use mode 3.
            bindDestination = theLocale.initSound(fileName, (byte) 2, true);
            theLocale.setSoundVolume(bindDestination, soundVolume);
        }
        else if (theLocale != null) {
            bindDestination = theLocale.initSound(fileName, (byte) 3, true);
        }
        if (bindDestination >= -1) {
            soundBindings.put(fileName, new Integer(bindDestination));
            soundBindList.add(new Integer(bindDestination));
            // initial mute
            if(getSoundType() != 0) {
                // Non-background sounds start muted unless the body is visible. When parentEID
                // equals the player's ID, every bind is set to the full soundVolume; for example
                // 0.6 * 1 gives 0.6.
                setSoundMute(!isVisibleByPlayer());
                if (getPropertyInt("parentEID") == ((LocaleBody)theLocale).getPlayer().getEntityID())
                    this.setSoundVolume(1);
            }

        }
        return bindDestination;
    }
    else return ((Integer)soundBindings.get(fileName)).intValue();

    }

    protected final int addSound(String fileName, byte soundType) {
        int bindDestination;
        if (!soundBindings.containsKey(fileName)) {
            // The caller's soundType byte goes straight to initSound; theLocale must not be null
            // here.
            bindDestination = theLocale.initSound(fileName, soundType, true);
            if (bindDestination >= -1) {
                soundBindings.put(fileName, new Integer(bindDestination));
                soundBindList.add(new Integer(bindDestination));
                // initial mute
                if(getSoundType() != 0) {
                    setSoundMute(!isVisibleByPlayer());
                    if (getPropertyInt("parentEID") == ((LocaleBody)theLocale).getPlayer().getEntityID())
                        this.setSoundVolume(1);
                }
            }
            return bindDestination;
        } else
            return ((Integer)soundBindings.get(fileName)).intValue();
    }


    /**
     * Adds a sound with a listener.
     */
    protected final int addSound(String fileName, AudioEventListener listener) {

        int bindDestination;

        if (!soundBindings.containsKey(fileName)) {
            // Unlike the other two overloads, the initial mute is applied whatever the sound type,
            // background included.
            bindDestination = theLocale.initSound(fileName, (byte) 3, listener);

            if (bindDestination >= -1) {

                soundBindings.put(fileName, new Integer(bindDestination));
                soundBindList.add(new Integer(bindDestination));
                // initial mute
                    setSoundMute(!isVisibleByPlayer());
                    if (getPropertyInt("parentEID") == ((LocaleBody)theLocale).getPlayer().getEntityID())
                        this.setSoundVolume(1);
            }

            return bindDestination;
        } else {
            return ((Integer)soundBindings.get(fileName)).intValue();
        }

    }


    protected final void removeSound(String fileName)  {
        // Closes the sound and drops it from both collections. An unknown name does nothing.
        if (soundBindings.containsKey(fileName)) {
        int bindNumber = ((Integer)soundBindings.get(fileName)).intValue();
        theLocale.closeSound(bindNumber);
        soundBindings.remove(fileName);
        soundBindList.removeElement(new Integer(bindNumber));
        }

    }

    protected final void removeSound(int whichSound)  {
        // Only the first name found with this bind is removed from soundBindings, and
        // removeElement drops one matching entry from soundBindList.
        if (soundBindings.containsValue(new Integer(whichSound))) {
        theLocale.closeSound(whichSound);
        soundKeys = soundBindings.keys();
        while (soundKeys.hasMoreElements()) {
            String key = (String)soundKeys.nextElement();
            if ( ((Integer)soundBindings.get(key)).intValue() == whichSound ) {
                soundBindings.remove(key);
                soundBindList.removeElement(new Integer(whichSound));
                break;
                }
            }
        }
    }

    /**
     *  Returns the bind number associated with String filename
     *  returns default value of -7 if file name isn't linked to
     *  a bind number
     */
    protected final int getSoundBindNumber(String fileName) {

        // -7 means the file is not bound to any number.
        if (soundBindings.containsKey(fileName))
            return ((Integer)soundBindings.get(fileName)).intValue();
        else
            return -7;
    }

    public final void playback(String soundName) {
        int bindNumber = -7;
        // A sound not yet bound is added on first play. If that fails, the negative result is
        // still passed to playSound.
        if ( soundBindings.containsKey(soundName))
            bindNumber = ((Integer)soundBindings.get(soundName)).intValue();
        else {
            bindNumber = addSound(soundName);
        }
        theLocale.playSound(bindNumber);
    }

    protected final int getSoundType() {
        return soundType;
    }

    protected final void setSoundType(String type) {
        // The match is case-sensitive, which is why initialize upper-cases the property. An
        // unknown string leaves the previous type in place.
        if (type.equals("BACKGROUND"))
            soundType = 0;
        else if (type.equals("POINT"))
            soundType = 1;
        else if (type.equals("CONE"))
            soundType = 2;
        else if (type.equals("POINT_NO_PAN"))
            soundType = 3;
    }



    protected final float getSoundVolume() {
        return soundVolume;
    }

    protected final float getSoundRange() {
        return soundRange;
    }

    protected final void setSoundRange(float newRange) {
        soundRange = newRange;
    }


    /**
     * Scales without changing soundVolume: each bind gets soundVolume * newVol. For example 0.8 *
     * 0.5 = 0.4.
     */
    protected void setSoundVolume(float newVol) {
        for (int b = 0; b < soundBindList.size(); b++) {
            int bind = ( (Integer) soundBindList.elementAt(b)).intValue();
            theLocale.setSoundVolume(bind, soundVolume * newVol);
        }
    }

    /**
     * Changes soundVolume itself relative to maxVolume, for example 0.8 * 0.5 gives 0.4. Only the
     * given bind is set now, but later setSoundVolume calls start from the new level.
     */
    protected void adjustSoundVolume(int bind, float newVol) {
        soundVolume = maxVolume * newVol;
        theLocale.setSoundVolume(bind, soundVolume);
    }


    protected void setSoundBalance(float adj) {
        // The player's own entity keeps its balance. Every other body pans all of its binds.
        if ( localeCore != null && localeCore.getPlayer() != null) {
            int ownerEID = localeCore.getPlayer().getEntityID();
                    if (getEntityID() == ownerEID) {
            return;
                    }
        }
        for (int b = 0; b < soundBindList.size(); b++) {
            int bind = ( (Integer) soundBindList.elementAt(b)).intValue();
            theLocale.setSoundBalance(bind, adj);
        }
    }

    protected final boolean getSoundMute() {
        return soundMute;
    }

    protected void setSoundMute(boolean isMute) {
        // Stores the flag and applies it to every bind. getSoundMute reports the stored flag.
        soundMute = isMute;
        for (int b = 0; b < soundBindList.size(); b++) {
            int bind = ( (Integer) soundBindList.elementAt(b)).intValue();
            theLocale.muteSound(bind, isMute);
        }
    }

    public void destroyed() {
        // Closes every bind and clears both collections before dropping mind and the property
        // table. The superclass runs last, so its cleanup happens after that.
        if (localeCore != null) {
            localeCore.unregisterForNewlyLoadedEntities(this);
        }
        for (int b = 0; b < soundBindList.size(); b++) {
            int bind = ( (Integer) soundBindList.elementAt(b)).intValue();
            theLocale.closeSound(bind);
        }
        soundBindings.clear();
        soundBindList.clear();
        renderSound = null;

        mind = null;
        if (bodyPropertyList != null) {
            bodyPropertyList.clear();
        }
        super.destroyed();
    }

    private String describeSounds() {
        String out = "";
        SoundPlayer somePlayer;
        for (int b = 0; b < soundBindList.size(); b++) {
            int bind = ( (Integer) soundBindList.elementAt(b)).intValue();
            // Needs a media manager and a player for every bind in the list.
            somePlayer = theLocale.getMediaManager().getSound(bind);
            out = out + "\nName " + somePlayer.getSoundName() + " bind " + bind + " gain "
            + somePlayer.getGain() + " shouldBeMuted " + somePlayer.getShouldBeMuted();

        }
        return out;
    }


    public String toString() {
        return super.toString() + "\nMute: " + getSoundMute() + " isVisibleByPlayer: " +
            isVisibleByPlayer() + " Sound Volume: " + getSoundVolume() + describeSounds();
    }

    public float getMaxVelocity() {
        // A maxSpeed of 0 triggers a fallback to the animation's FORWARD velocity divided by 100,
        // for example 250 gives 2.5; a velocity of 0 gives 5.0. Without an animation engine 0 is
        // returned.
        float maxVel = getPropertyFloat("maxSpeed");
        if (maxVel == 0) {
            AnimationEngine anim = getAnimationEngine();
            if(anim != null) {
                int[] animParams = new int[2];
                anim.getAnimationVelocity("FORWARD",animParams);
                maxVel=(float)animParams[0]/100.0f;
                if (maxVel == 0) maxVel =5.0f;
                // The fallback is sent as a property change, so the local maxSpeed stays 0 until
                // that change is applied, and later calls repeat the fallback until then.
                this.setMaxVelocity(maxVel);
            }
        }
        return maxVel;
    }

    public void setMaxVelocity(float maxVelocity) {
        // Sent as a float property (type 7), like any other property write request.
        setProperty("maxSpeed",maxVelocity);
    }
}
