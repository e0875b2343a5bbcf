/*
 * Runs a non-player character on the server. It answers chat through the NLP reply engine, sending
 * replies over an IRC client when connected and as local label events otherwise. It follows a
 * waypoint list by slerping its heading toward each point, and casts rays ahead to report
 * collisions. Property callbacks drive setup: IRCEnabled starts or stops IRC, dialogs reloads the
 * dialog contexts and behaviour swaps the AIStateMachine. Each update snaps the facing, advances
 * path following, probes collisions at most every 100 ms and then updates the behaviour. Arrivals,
 * motion, collisions and triggers go to the locale as world events.
 */
package muse.entity;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import muse.client.irc.IrcClient;
import muse.client.irc.IrcClientEvent;
import muse.client.irc.IrcListener;
import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.entity.event.LabelEvent;
import muse.entity.event.MotionEvent;
import muse.locale.Cell;
import muse.locale.Collision;
import muse.locale.History;
import muse.locale.Waypoint;
import muse.math.Vector3;
import muse.renderer.InputManager;
import muse.server.MuseServer;
import muse.server.ai.AIStateMachine;
import muse.server.a.behavior.Behavior;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.TimeKeeper;
import muse.util.character.Skin;
import muse.util.pool.EntityEventFactory;

public class NPCMind extends AnimatedMind implements IrcListener {

  private static final float RAD_TO_DEG = (float) (180.0f / Math.PI);
  private static final int X_INDEX = 0, Y_INDEX = 1, Z_INDEX = 2;

  static final int ACTION_TRIGGER = 500;
  static final int ACTION_UNTRIGGER = 501;
  static final int ACTION_DOANIM = 502;

  /**
   * Cap on contexts per language, and the length of the scratch arrays filled by
   * loadDialogContexts.
   */
  private static final short MAX_DIALOG_CONTEXTS = 12;
  /**
   * Static, yet reassigned by every constructor call to the media directory plus /text/dialogs/.
   */
  private static String dialogDir;

  /**
   * Squared arrival radius, recomputed from speed on each heading check in followPath and never
   * below 400 (a radius of 20).
   */
  private float waypointReachDistSq;

  private IrcClient ircClient;
  /**
   * Guards ircStarted in initializeIRC and in the listener callbacks that reread IRCEnabled.
   */
  private Object ircLock = new Object();
  private boolean ircStarted = false;
  private boolean ircConnected = false;
  /**
   * Cleared on join, part, connect and reply. ircReadyToRespond is false from the start of
   * connect() until ircClientConnected, so chat arriving in that gap is ignored.
   */
  private boolean ircChannelPending = true;
  private boolean ircReadyToRespond = true;
  /**
   * Reported in the warnings and passed to scheduleReconnect, where it appears only in the debug
   * log.
   */
  public static int RECONNECT_DELAY = 5000; // in ms
  /**
   * Reset to 1 on disconnect, so only a failure that raises it from 0 to 1 logs the failure
   * warning.
   */
  private int connectionFailures = 0;
  private String currentIrcChannel = null;

  protected int[] dialogContextFrench;
  protected int[] dialogContextEnglish;
  /**
   * Maps an entity ID (Integer) to its name. The Hashtable contains(Object) calls below test the
   * values, so lookups go by name.
   */
  private Hashtable greetedEntities;
  private Random random;

  /**
   * Slerp reasons rank by priority. Path alignment only acts while the reason is below
   * SLERPING_COLLISION_AVOIDANCE, steer acts at or below it, and -1 means no slerp is active.
   */
  public static final int SLERPING_CHANGING_FACING = 0;
  public static final int SLERPING_ALIGN = 1;
  public static final int SLERPING_COLLISION_AVOIDANCE = 2;
  public static final int SLERPING_OVERRIDE = 3;

  /**
   * Movement codes used by startMoving and getMovementDirection. FORWARD (1) is also the direction
   * value that makes setPath, alignToPath and getWaypoint call back() on the path.
   */
  public static final int NOT_MOVING = 0;
  public static final int FORWARD = 1;
  public static final int BACKWARD = 2;
  public static final int RIGHT = 3;
  public static final int LEFT = 4;
  public static final int ACCELERATE_FORWARD = 5;

  private float[] otherPosition = new float[3];
  private float[] ownPosition = new float[3];
  private float[] rotationBuf = new float[3];
  private float targetYaw;
  private Vector3 tmpMatrix = new Vector3();
  private boolean turningToFace = false;
  private float lastYawDelta = 0;
  private int unusedCounter = 0;
  /**
   * Only the Y entry is set (in initialize). update widens it by 0.5 when deciding that the facing
   * is close enough.
   */
  private float[] facingTolerance = new float[3];

  private History waypointPath;
  private Waypoint departWaypoint;
  private Waypoint destWaypoint;

  /**
   * Yaw difference, in degrees, that must be exceeded before followPath re-slerps toward the
   * waypoint.
   */
  private final float SLERP_EPSILON = 0.05f;

  private boolean firstPathSegment = true;
  private float[] pathPos = new float[3];
  private float[] entityPos = new float[3];
  private float[] unusedVector = new float[3];
  private Vector3 angleMath = new Vector3();
  protected String followPathAnimationState;

  /**
   * Last waypoint an arrival event was fired for. It suppresses repeats while the entity stays
   * inside the arrival radius, and setPath and setBehaviour reset it.
   */
  private Waypoint lastEventWaypoint = null;

  private float[] debugPos = new float[3];

  protected int slerpingReason;
  private float[] slerpRotBuf = new float[3];
  private AIStateMachine behaviour;

  private long lastUpdateTime = 0;
  private final long pathAdjustDelay = 100L;
  protected long lastPathAdjustmentTime;

  /**
   * Minimum game time between two heading corrections in followPath.
   */
  protected final long PATH_ADJUSTMENT_DELAY = 100L;

  private Collision rayHit = new Collision();
  private Vector3 rayDir = new Vector3();
  private Vector3 rayOffset = new Vector3();
  private Vector3 unusedMatrix = new Vector3();
  private float[] probePos = new float[3];
  private float[] probeRotBuf = new float[3];
  private float[] probeRadius = new float[3];
  private float[] hitPos = new float[3];
  /**
   * Starts true, so followPath does nothing until a setPath call passes moving=true.
   */
  private boolean stoppedState = true;
  private float[] hitNormal = new float[3];
  private boolean hitFromEntity;
  private String hitTexture;
  protected boolean useEyeLevelForCollisionTests = false;
  /**
   * Zero means unset. probeCollision fills it on first use from the radius or skin cylinder
   * radius, then keeps it.
   */
  protected float collisionRadius = 0.0f;
  protected int collisionFlags = 0;

  public NPCMind() {
    super();
    dialogDir = MediaLocation.getMediaDir() + "/text/dialogs/";
    waypointPath = new History();
    departWaypoint = new Waypoint();
    destWaypoint = new Waypoint();
  }

  /**
   * forceCallback runs processPropertyChange with the current IRCEnabled value, so IRC can start
   * right here. greetedEntities is created after that call.
   */
  public void coreInitialize(Locale locale) {
    super.coreInitialize(locale);

    addEntityType(4);

    getProperty("IRCEnabled").setCallback(this);
    getProperty("IRCEnabled").forceCallback();

    greetedEntities = new Hashtable();
  }

  public void initialize() {
    super.initialize();

    // this is the threshold when we tell the locale to align us
    // we are facing correctly if we are within this many degrees
    // in either direction
    facingTolerance[Y_INDEX] = 8.0f;

    // Each forceCallback applies the property's current value through processPropertyChange:
    // dialogs load, the behaviour starts, and movingSound goes on to the superclass handler.
    getProperty("dialogs").setCallback(this);
    getProperty("dialogs").forceCallback();

    getProperty("behaviour").setCallback(this);
    getProperty("behaviour").forceCallback();

    getProperty("movingSound").setCallback(this);
    getProperty("movingSound").forceCallback();

  }

  /**
   * Declares the NPC-specific properties and overrides the defaults of inherited ones
   * (collisionType 3, damageable true, broadcastSelf -1). An InvalidPropertyValueException is only
   * logged, so any entries after the failing one are skipped.
   */
  public void initPropertyInfo() {
    super.initPropertyInfo();
    PropertyInfo info = null;

    try {
      addPropertyInfo(new PropertyInfo("IRCUser", 0, Integer.MAX_VALUE, ""), 1, 274, 0);
      addPropertyInfo(new PropertyInfo("IRCPassword", 0, Integer.MAX_VALUE, ""), 1, 274, 0);
      addPropertyInfo(new PropertyInfo("IRCIdentifyString", 0, Integer.MAX_VALUE, ""), 1, 274, 0);
      
      addPropertyInfo(new PropertyInfo("IRCEnabled", false), 1, 274, 0);
      addPropertyInfo(new PropertyInfo("dialogs", 0, Integer.MAX_VALUE, "general"), 1, 256, 0);
      
      addPropertyInfo(new PropertyInfo("hasHealthMeter", false), 1, 1, 0);
      addPropertyInfo(new PropertyInfo("enableRespawn", false), 1, 1, 0);
      addPropertyInfo(new PropertyInfo("hideDelay", 0, Integer.MAX_VALUE, 0), 1, 1, 0);
      addPropertyInfo(new PropertyInfo("minRespawnDelay", 0, Integer.MAX_VALUE, 10), 1, 1, 0);
      addPropertyInfo(new PropertyInfo("maxRespawnDelay", 0, Integer.MAX_VALUE, 10), 1, 1, 0);

      String[] rsStrings = { "RS_CURRENT", "RS_ENTRY_POS", "RS_RESPAWN_POS" };
      addPropertyInfo(new PropertyInfo("rs_location", rsStrings, "RS_CURRENT"), 1, 1, 0);
      addPropertyInfo(new PropertyInfo("rs_entryName", 0, Integer.MAX_VALUE, "StartPosition"), 1, 1, 0);
      addPropertyInfo(new PropertyInfo("rs_respawn_pos", 0, Integer.MAX_VALUE, "0|0|0|UniVolume"), 1, 1, 0);

      String[] sexes = { "MALE", "FEMALE", "N/A" };
      addPropertyInfo(new PropertyInfo("sex", sexes, "MALE"), 1, 1, 0);
      addPropertyInfo(new PropertyInfo("language", 2, 2, "en"), 1, 2, 4);

      info = getPropertyInfo("collisionType");
      int defValue = 3;
      info.setDefault(new Integer(defValue));

      info = getPropertyInfo("damageable");
      info.setDefault(new Boolean(true));

      info = getPropertyInfo("broadcastSelf");
      defValue = -1;
      info.setDefault(new Integer(defValue));

      addPropertyInfo(new PropertyInfo("behaviour", 0, Integer.MAX_VALUE, ""), 1, 1, 0);
      addPropertyInfo(new PropertyInfo("team", 0, Integer.MAX_VALUE, ""), 1, 256, 0);

      addPropertyInfo(new PropertyInfo("movingSound", 0, Integer.MAX_VALUE, ""), 1, 1, 0);

    } catch (InvalidPropertyValueException exp) {
      DebugLog.warnWithException("Invalid property information specified for entity "
          + getEntityName(), exp);
    }
  }

  /**
   * Only IRCEnabled, dialogs and behaviour are handled here. Every property, these included, then
   * goes on to the superclass.
   */
  protected void processPropertyChange(Property property, String change) {
    String name = property.getName();

    if (name.equals("IRCEnabled")) {

      if (property.getBoolean(this)) {
        startIrc();
      } else {
        stopIrc();

      }
    } else if (name.equals("dialogs")) {
      loadDialogContexts(property.getString(this));
    } else if (name.equals("behaviour")) {
      setBehaviour(property.getString(this));
    }
    super.processPropertyChange(property, change);
  }

  /**
   * While alive, announces the trigger as a world event before the superclass handles the action.
   */
  public void requestTrigger(int action, int producerEID) {
    if (isAlive())
      fireEntityEvent(producerEID);
    super.requestTrigger(action, producerEID);
  }

  /**
   * Builds world event 29 with the producer's ID and name, plus this entity's ID and name. The
   * producer must resolve through getEntity, because its name is read without a null check.
   */
  private final void fireEntityEvent(int producerEID) {
    Entity producer = localeCore.getEntity(producerEID);
    WorldEvent wEv = localeCore.getEmptyWorldEvent(29, 0);
    wEv.producerEID = producerEID;
    wEv.paramA = getEntityID();
    wEv.paramG = producer.getEntityName();
    wEv.paramH = getEntityName();
    localeCore.disperseWorldEvent(wEv);
  }

  /**
   * Needs both a locale and locale data. initializeIRC only creates the client; the connection
   * starts when enteredCell joins the current cell's channel.
   */
  private void startIrc() {
    if (theLocale != null) {
      if (((LocaleCore) theLocale).getLocaleData() != null) {
        initializeIRC();
        // IRC connects on joining a cell's channel: an NPC already in a cell joins its channel now.
        if (getCellID() >= 0) {
          enteredCell(getCellID());
        }
      } else {
        DebugLog.warn("No locale data available, cannot connect to IRC");
      }
    }

  }

  /**
   * Parts the channel while ircStarted is still true, because leaveChannel does nothing once it is
   * false. Only then are the flags cleared and the client disconnected.
   */
  private void stopIrc() {
    if (ircStarted) {
      DebugLog.debugPrint("Stopping IRC for entity " + getEntityName());

      if (currentIrcChannel != null) {
        leaveChannel(currentIrcChannel);
      }

      ircStarted = false;
      ircConnected = false;
      currentIrcChannel = null;
      ircClient.disconnect();
    }
  }

  /**
   * Clearing the behaviour first stops it, unloads it and idles the entity before the superclass
   * tears down.
   */
  public void destroyed() {
	  setBehaviour(null);
    super.destroyed();
  }

  public boolean serverHasIRC() {
    return !MuseServer.noIRC;
  }

  /**
   * Sets up the IRC client on the standard port 6667, using the entity name as nick and
   * "user"/"password" when those properties are empty. A second call only logs a warning. If the
   * server lacks IRC, the locale has no channel or IRCEnabled is false, only the chat listener is
   * added, so local chat still reaches the NPC.
   */
  public void initializeIRC() {
    synchronized (ircLock) {
      if (ircStarted) {
        DebugLog.warnWithException("BUG: Getting initialized twice.", new Exception(
            "Initialized twice"));
        return;
      }

      String channel = ((LocaleCore) theLocale).getLocaleData().channelName;

      if (serverHasIRC() && channel != null && channel.length() != 0
          && getPropertyBool("IRCEnabled")) {
        DebugLog.debugPrint("Starting IRC for entity " + getEntityName());

        String user = getPropertyString("IRCUser");
        if (user.length() == 0) {
          user = "user";
        }

        String password = getPropertyString("IRCPassword");
        if (password.length() == 0) {
          password = "password";
        }

        ircStarted = true;
        ircClient = new IrcClient(MuseServer.IrcServerIP, 6667, getEntityName(), user, password,
            getEntityName() + ", a 3D Trimorph Virtual character");

        ircClient.addListener(this);

        if (theLocale != null) {
          theLocale.addChatListener(this);
        }
      } else {
        ircStarted = false;
        theLocale.addChatListener(this);
      }
    }
  }

  /**
   * Without a live IRC connection, the message goes out as a type-3 label event from this entity.
   * When connected but in no channel, nothing is sent.
   */
  public void sayPublic(String message) {
    if (!ircConnected) {
      LabelEvent talkEv = (LabelEvent) EntityEventFactory.getEvent((short) 3);
      talkEv.set(message, getEntityID());
      dispatchBodyEvent(talkEv);
    } else {
      if (currentIrcChannel != null) {
        ircClient.sendChannelMessage(currentIrcChannel, message);
      }
    }
  }

  /**
   * Without IRC the private message cannot be addressed, so it is dispatched as the same public
   * label event that sayPublic uses.
   */
  public void sayPrivate(String to, String message) {
    if (!ircConnected) {
      LabelEvent talkEv = (LabelEvent) EntityEventFactory.getEvent((short) 3);
      talkEv.set(message, getEntityID());
      dispatchBodyEvent(talkEv);
    } else {
      ircClient.sendMessage(to, message);
    }
  }

  /**
   * Uses the first reply string from the NLP engine and appends the emote, with a null emote
   * treated as empty.
   */
  public void triggerDialogMessage(String dstEntity, String msgText, String emote, boolean isPrivate) {
	    String msgReply[] = MuseServer.theNLP.getReply(this,msgText,dialogContextFrench,dialogContextEnglish,dstEntity);
	    if (emote == null) {
	    	emote = "";
	    }
		if (isPrivate) {
			sayPrivate(dstEntity, msgReply[0] + emote);
		} else {
			sayPublic(msgReply[0] + emote);
		}
  }
  
  /**
   * A true flag records the entity as greeted and turns toward it. A false flag forgets it, so its
   * public messages are no longer answered.
   */
  public void triggerWithoutGreeting(int triggerEntityID, boolean ignoreTriggerEntity, int nothing) {
	  String triggerName = theLocale.getEntityName(triggerEntityID);
	  Integer triggerEntityInteger = new Integer(triggerEntityID);
	  if (ignoreTriggerEntity) {
		  greetedEntities.put(triggerEntityInteger, triggerName);
	      faceEntity(triggerName);
	  } else {
	      greetedEntities.remove(triggerEntityInteger);
	      if (greetedEntities.isEmpty()) {
	      }
	  }
  }

  /**
   * Private messages are answered whenever the sender resolves to an entity. faceEntity turns only
   * toward greeted senders.
   */
  public void privateMessageReceived(String message, String from) {
    Entity e = ((LocaleCore) theLocale).getEntityByName(from);
    if (e != null) {
      faceEntity(from);
      respondToPlayer(message, from);
    }
  }

  /**
   * Public chat is answered only for greeted senders. contains checks the table's values, which
   * are names.
   */
  public void publicMessageReceived(String message, String from) {
    if (greetedEntities.contains(from)) {
      faceEntity(from);
      respondToPlayer(message, from);
    }
  }

  /**
   * Works out the yaw toward the named greeted entity and sets turningToFace when the current yaw
   * is more than 5 degrees off. The comparison uses raw angles, with no wrap at 360.
   */
  private void faceEntity(String toName) {
    if (greetedEntities.contains(toName)) {
      Entity to = ((LocaleCore) theLocale).getEntityByName(toName);

      if (to != null) {
        to.getPosition(otherPosition);
        tmpMatrix.setBetween(getPosition(ownPosition), otherPosition);
        tmpMatrix.toAngles(rotationBuf);
        targetYaw = rotationBuf[Y_INDEX];

        float diff = getRotation(rotationBuf)[Y_INDEX];

        // start turning if we are more than 5 degrees away from facing the other entity
        if (diff > targetYaw && diff - targetYaw > 5.0f) {
          turningToFace = true;
          if (diff - targetYaw < 180) {
          }
        } else if (diff < targetYaw && targetYaw - diff > 5.0f) {
          turningToFace = true;
          if (targetYaw - diff < 180) {
          }
        } else {
          turningToFace = false;
        }
      }
    }
  }

  /**
   * Order per tick: superclass update, facing snap, path following, throttled collision probe,
   * then the behaviour.
   */
  public void update(long currentTime) {
    super.update(currentTime);

    if (turningToFace) {
      getRotation(rotationBuf);
      // the 0.5 is an epsilon for the rounding done on keeping rotations

      if ((rotationBuf[Y_INDEX] < targetYaw + (facingTolerance[Y_INDEX] + 0.5))
          && (rotationBuf[Y_INDEX] > targetYaw - (facingTolerance[Y_INDEX] + 0.5))) {
        // within our threshold: stop turning and apply the
        // remaining change needed to face the target yaw
        turningToFace = false;

        rotationBuf[X_INDEX] = 0.0f;
        // Applied as a relative rotation. For example, a target of 90 with a current yaw of 83 is
        // within 8.5 degrees, so it rotates by 7.
        rotationBuf[Y_INDEX] = targetYaw - rotationBuf[Y_INDEX];
        rotationBuf[Z_INDEX] = 0.0f;
        theLocale.applyFixedRotation(this, rotationBuf);
      }
    }

    followPath(currentTime);

    // Probes at most once per 100 ms of the time passed in. Float.MAX_VALUE means that none of the
    // three rays hit.
    if ((currentTime - lastUpdateTime) > 100) {
      lastUpdateTime = currentTime;
      if (probeCollision() < Float.MAX_VALUE) {
        fireCollisionEvent();
      }

    }

    if (behaviour != null) {
      behaviour.update(currentTime);
    }
  }

  private void respondToPlayer(String message, String from) {
    String msgReply[] = MuseServer.theNLP.getReply(this,message,dialogContextFrench,dialogContextEnglish,from);
    // Prefixes the sender's name and always replies privately, even to public messages.
    sayPrivate(from, from + ", " + msgReply[0]); // always reply privately
  }

  /**
   * Resolves the cell's IRC channel, falling back to the locale's channel when the cell has none.
   * It parts the old channel only when the channel changes, then joins the new one. A negative
   * index leaves no channel. When not connected, join and leave start a connection instead, and
   * ircClientConnected joins currentIrcChannel later.
   */
  public void enteredCell(int cellIndex) {
    if (localeCore == null) {
      return;
    }

    if (!MuseServer.noIRC) {
      String cellChannel = null;
      Cell cells[] = localeCore.getCellList();

      if (cellIndex >= 0) {
        cellChannel = cells[cellIndex].ircChannel;

        if (cellChannel == null || cellChannel.length() == 0) {
          cellChannel = ((LocaleCore) theLocale).getLocaleData().channelName;
        }
      }

      if (currentIrcChannel != null && (cellChannel == null || !cellChannel.equals(currentIrcChannel))) {
        leaveChannel(currentIrcChannel);
      }

      if (cellChannel != null && cellChannel.length() > 0) {
        joinChannel(cellChannel);
      }
      currentIrcChannel = cellChannel;
    }
    super.enteredCell(cellIndex);
  }

  private void joinChannel(String channelName) {
    if (ircStarted) {
      if (!ircConnected) {
        scheduleReconnect(RECONNECT_DELAY);
      } else {
        ircClient.joinChannel(channelName);
        ircChannelPending = false;
      }
    }
  }

  private void leaveChannel(String channelName) {
    if (ircStarted) {
      if (!ircConnected) {
        scheduleReconnect(RECONNECT_DELAY);
      } else {
        ircClient.partChannel(channelName);
        ircChannelPending = false;
      }
    }
  }

  /**
   * Starts a connection at once unless one is already being set up. Nothing happens once
   * ircStarted is false, which ends reconnect attempts after IRCEnabled is turned off.
   */
  private void scheduleReconnect(int nextTimeout) {
    if (ircStarted && !ircConnected) {
      if (!ircClient.isConnecting()) {
        if (ircClient.isDebug()) {
          DebugLog.warnWithException("Connecting to IRC in " + nextTimeout
              + ", will join channel when connected", new Throwable());
          Log.logInfo("Connecting to IRC in " + nextTimeout
              + ", will join channel when connected");
        }
        ircClient.connect();
        ircChannelPending = false;
        ircReadyToRespond = false;
      } else {
        if (ircClient.isDebug()) {
          Log.logInfo("Not connecting to IRC since we're currently setting up a connection");
        }
      }
    }
  }

  
  /**
   * Skips the entity's own labels so it never answers itself.
   */
  public final void handleTextMessage(String text, int sourceEID) {
    if (sourceEID != getEntityID()) { 
      publicMessageReceived(text, theLocale.getEntityName(sourceEID));
    }
  }

  /**
   * Chat is handled only after ircClientConnected has set ircReadyToRespond. Messages from the
   * NPC's own nick are skipped in both scopes.
   */
  public void ircClientMessage(final IrcClientEvent event) {
    if (event.type == IrcClientEvent.TYPE_OTHER && ircReadyToRespond) {
      if (event.scope == IrcClientEvent.SCOPE_PRIVATE) {
        if (!event.fromNick.equals(getEntityName())) {
          privateMessageReceived(event.message, event.fromNick);
        }
      } else {
        String messageString = new String(event.message.toLowerCase());
        String nameString = new String(getEntityName().toLowerCase());

        if (!event.fromNick.equals(getEntityName())) {
          publicMessageReceived(event.message, event.fromNick);
        }
      }
    }
    if (event.type == IrcClientEvent.TYPE_REPLY && ircChannelPending) {
      ircChannelPending = false;
    }
  }

  /**
   * Handles an entity event and passes it on to the superclass.
   * 
   * @param event -
   *          the event data
   */
  public void processEntityEvent(Event event) {
    switch (event.type) {
      case 3: { // text label
        // For label events, count carries the source entity ID.
        handleTextMessage(((LabelEvent) event).label, ((LabelEvent) event).count);
        super.processEntityEvent(event);
        break;
      }
      case Event.CONTROL:
        switch (((ControlEvent) event).primary) {

          case 4:

            if (inH2Hmode()) {
              activateH2Hmode(false, true, false);
            }
            super.processEntityEvent(event);
            break;

          case 13: {
            if (inH2Hmode()) {
              activateH2Hmode(false, true, false);
            }
            super.processEntityEvent(event);
            break;
          }

          // Leaving the locale exits H2H mode. Forcing the behaviour callback rebuilds a fresh
          // instance of the same behaviour class through setBehaviour.
          case 19: { // out of locale

            // flush out h2h mode
            if (inH2Hmode()) {
              activateH2Hmode(false, true, false);
            }

            Property p = getProperty("behaviour");

            p.forceCallback();

            DebugLog.debugPrint("NPCMind - processEntityEvent - out of locale for "
                + getEntityName() + " resetting behaviour");

            super.processEntityEvent(event);
            break;
          }

          default:
            super.processEntityEvent(event);
            break;
        }

        break;

      case Event.MOTION: {
        // Each motion event is reported as a world event (code 2003) before the superclass applies
        // it.
        fireEntityWaypointEvent((MotionEvent) event, 2003);

        super.processEntityEvent(event);
        break;
      }

      default: {
        super.processEntityEvent(event);
        break;
      }
    }
  }

  /**
   * Warns only if a session was live. Rereading IRCEnabled decides whether scheduleReconnect will
   * try again.
   */
  public final void ircClientDisconnected(final String reason) {
    Date now = new Date();

    if (ircConnected) {
      DebugLog.warn(getEntityName() + "Disconnected from IRC network [" + reason
          + ".  Disabling IRC mode. Will try to reconnect in " + RECONNECT_DELAY + "ms. Now="
          + now.toString());
    }

    ircConnected = false;
    currentIrcChannel = null;

    synchronized (ircLock) {
      ircStarted = getPropertyBool("IRCEnabled");
    }

    connectionFailures = 1;
    scheduleReconnect(RECONNECT_DELAY);
  }

  /**
   * Sends the identify string first, if one is set, then joins the channel recorded while
   * disconnected.
   */
  public final void ircClientConnected() {
    ircConnected = true;
    ircReadyToRespond = true;
    ircChannelPending = false;

    String identifyString = getPropertyString("IRCIdentifyString");
    if (identifyString.length() > 0) {
      ircClient.sendRaw(identifyString);
    }

    if (currentIrcChannel != null) {
      ircClient.joinChannel(currentIrcChannel);
      ircChannelPending = false;
    }

  }

  /**
   * The count goes from 0 to 1 only on the first failure before any disconnect, so later failures
   * reconnect without a warning.
   */
  public final void ircClientConnectionFailure(final String reason) {
    connectionFailures++;

    if (connectionFailures == 1) {
      DebugLog.warn("Connecting to IRC network failed " + "errorNumber=" + reason
          + ".  Disabling IRC mode. Will try to reconnect in " + RECONNECT_DELAY + "ms.");
    }

    ircConnected = false;

    synchronized (ircLock) {
      ircStarted = getPropertyBool("IRCEnabled");
    }

    scheduleReconnect(RECONNECT_DELAY);
  }

  public final void ircClientJoinFailure(final int errorNumber, final String message) {
    DebugLog.warn("IRC Channel Join failure " + "errorNumber=" + errorNumber + " Message="
        + message);
  }

  public void ircClientJoinedChannel(String nick, String channel) {

  }

  public void ircClientLeftChannel(String nick, String channel) {

  }

  public final void ircClientSendFailure(final String errorNumber) {
    DebugLog.warn("IRC Channel Send failure " + "errorNumber=" + errorNumber);
  }

  /**
   * Rejoins only when the kicked nick is the NPC's own.
   */
  public final void ircKick(final IrcClientEvent event) {
    if (event.kickedNick.equals(ircClient.getNick())) {
      // We got kicked! Lets go back into the channel
      DebugLog.warn(event.kickedNick + " kicked out of " + event.toChannel + " for this reason: ["
          + event.message + "] Going into channel now.");
      ircClient.joinChannel(event.toChannel);
    }
  }

  // create a set of dialogs for this entity based on dial string
  private void loadDialogContexts(String dialogStringCSV) {
    int[] tempDiagsList1 = new int[MAX_DIALOG_CONTEXTS];
    int[] tempDiagsList2 = new int[MAX_DIALOG_CONTEXTS];
    int numEnglishDialogs = 0;
    int numFrenchDialogs = 0;

    if (dialogStringCSV.equals("")) {
      DebugLog.warn(getEntityName()
          + " has no dialog contexts set. Adding default <general> context automatically.");
      dialogStringCSV = "general";
    }

    StringTokenizer tokenizer = new StringTokenizer(dialogStringCSV, "|");
    while (tokenizer.hasMoreTokens()) {
      String fragmName = tokenizer.nextToken().trim();
      if (fragmName.length() != 0) {

        String fullFrenchName = dialogDir + fragmName + "_fr.txt";
        File dialogFile1 = new File(fullFrenchName);
        if (dialogFile1.exists()) {
          tempDiagsList1[numFrenchDialogs] = MuseServer.theNLP.loadDialog(
              fullFrenchName, "fr");
          numFrenchDialogs++;
        }

        String fullEnglishName = dialogDir + fragmName + "_en.txt";
        File dialogFile2 = new File(fullEnglishName);
        if (dialogFile2.exists()) {
          tempDiagsList2[numEnglishDialogs] = MuseServer.theNLP.loadDialog(
              fullEnglishName, "en");
          numEnglishDialogs++;
        }
      }

      // This is checked after every token, so neither index ever reaches MAX_DIALOG_CONTEXTS, the
      // array length. On reaching the cap the loop stops here, and the contexts loaded so far are
      // assigned below.
      if (numEnglishDialogs == MAX_DIALOG_CONTEXTS || numFrenchDialogs == MAX_DIALOG_CONTEXTS){
        Log.logWarning("You have exceeded the maximum number of dialog contexts for an NPC which is "
              + MAX_DIALOG_CONTEXTS);
          break;
      }
    }

    // copy into arrays of the used length
    dialogContextFrench = new int[numFrenchDialogs];
    for (int i = 0; i < numFrenchDialogs; i++){
      dialogContextFrench[i] = tempDiagsList1[i];
    }
    dialogContextEnglish = new int[numEnglishDialogs];
    for (int i = 0; i < numEnglishDialogs; i++){
      dialogContextEnglish[i] = tempDiagsList2[i];
    }
  }

  /**
   * Steers along waypointPath while it is not empty and the entity is not stopped. If the entity
   * is not yet moving, it aligns to the current waypoint and starts forward. Otherwise it may
   * re-slerp the heading and then tests for arrival. Arrival only fires an event; advancing the
   * path is left to whoever calls setPath.
   */
  protected void followPath(long currentTime) {
    if (!isSlerpRotating()) {
      // A finished slerp drops its priority, so the next alignment is no longer blocked.
      slerpingReason = -1;
    }

    if ((waypointPath.size() > 0) && !stoppedState) {
      Waypoint toWaypoint = waypointPath.current();

      if (toWaypoint != null) {
        getLowestPosition(entityPos);
        toWaypoint.getPosition(pathPos);

        // not moving yet
        if (!tryingToMove()) {
          alignToPath(2);
          startMoving(followPathAnimationState, NPCMind.FORWARD, currentTime);
        } else { // check if we need to adjust heading
          // don't mess with the slerps if we are
          // doing collision avoidance
          if ((slerpingReason < SLERPING_COLLISION_AVOIDANCE)
              && (firstPathSegment || !isSlerpRotating())) {

            float cellSpeedInches = getSpeed() * 100;
            // The arrival radius is speed*100/8. Speed 2 gives 200*200/64 = 625 (radius 25), while
            // speed 1 gives 156.25, which is raised to 400 (radius 20).
            waypointReachDistSq = (cellSpeedInches * cellSpeedInches) / 64;
            if (waypointReachDistSq < 400) {
              waypointReachDistSq = 400;
            }

            float theta = computeAngle(entityPos, pathPos);

            // Corrects only when the yaw is off by more than 0.05 degrees and the last correction
            // was over 100 ms ago, which keeps it from queueing a new slerp every tick.
            if (Math.abs(getRotation(rotationBuf)[Y_INDEX] - theta) > SLERP_EPSILON
                && ((TimeKeeper.getGameTime() - lastPathAdjustmentTime) > PATH_ADJUSTMENT_DELAY)) {
              lastPathAdjustmentTime = TimeKeeper.getGameTime();
              applySlerp(computeMoveDelay(entityPos, pathPos), theta, SLERPING_ALIGN);
            }
          }
          firstPathSegment = false;

          // determine if we have reached the waypoint

          float dx = entityPos[X_INDEX] - pathPos[X_INDEX];
          float dy = entityPos[Y_INDEX] - pathPos[Y_INDEX];
          float dz = entityPos[Z_INDEX] - pathPos[Z_INDEX];

          // if waypoint almost at same height as us, treat it as same
          if (Math.abs(dy) < getHalfHeight()) {
            dy = 0.0f;
          }

          if ((dx * dx + dy * dy + dz * dz) <= waypointReachDistSq) {
            // reached the waypoint

            int waypointCellID = toWaypoint.getCellID();
            int nextIndex = toWaypoint.getListIndex();

            // check for reached destination
            if (toWaypoint == waypointPath.last()) {
              fireWaypointEvent(2001, entityPos, pathPos, waypointCellID,
                  nextIndex, toWaypoint);
            } else { // on to the next one
              fireWaypointEvent(2000, entityPos, pathPos, waypointCellID,
                  nextIndex, toWaypoint);
            }
          }
        }
      } else { // toWaypoint == null
        // reached goal
        if (tryingToMove()) {
          getLowestPosition(entityPos);
          // Cell -10, index -1 and a null waypoint mark an empty current slot. Deduplication means
          // this fires only when the previous event recorded a non-null waypoint.
          fireWaypointEvent(2001, entityPos, pathPos, -10, -1, null);
        }
      }
    }
  }

  /**
   * Heading in degrees from depart to dest in the XZ plane, with height flattened to 0. Negative
   * results gain 360, so -90 becomes 270.
   */
  private float computeAngle(float[] depart, float[] dest) {
    angleMath.setBetween(depart[X_INDEX], 0.0f, depart[Z_INDEX], dest[X_INDEX], 0.0f, dest[Z_INDEX]);
    float angle = angleMath.angleFromZ();
    if (angle < 0) {
      angle += 360;
    }
    return angle;
  }

  /**
   * Replaces the whole path, restarts the first-segment alignment and clears the arrival
   * deduplication.
   */
  public void setPath(List newPath, String animationState, boolean moving) {
    lastEventWaypoint = null;
    setStopped(!moving);
    firstPathSegment = true;
    followPathAnimationState = animationState;
    waypointPath.setItems(newPath);
  }

  /**
   * 0 advances with forward(), FORWARD (1) steps with back(), and any other value keeps current().
   * The animation is kept only when a waypoint results; the stopped state is set either way.
   */
  public void setPath(int nextWaypoint, String animationState, boolean moving) {
    lastEventWaypoint = null;
    setStopped(!moving);
    Waypoint theWaypoint = null;
    switch (nextWaypoint) {
      case 0:
        theWaypoint = waypointPath.forward();
        break;
      case NPCMind.FORWARD:
        theWaypoint = waypointPath.back();
        break;
      default:
        theWaypoint = waypointPath.current();
        break;
    }

    if (theWaypoint != null) {
      firstPathSegment = true;
      followPathAnimationState = animationState;
    } else {
      DebugLog.debugPrint("NPCMind.setPath: nextWaypoint " + nextWaypoint + " wp is NULL");
    }
  }

  // sets only the stopped state and the animation, leaving the path as it is
  public void setPath(String animationState, boolean moving) {
	    setStopped(!moving);
	    followPathAnimationState = animationState;
	  }
  
  
  

  /**
   * Same direction mapping as setPath. Skipped while a collision-avoidance or override slerp is
   * active, so path alignment never cancels them.
   */
  public void alignToPath(int direction) {
    if (slerpingReason < SLERPING_COLLISION_AVOIDANCE) {
      getLowestPosition(entityPos);
      Waypoint toWaypoint = waypointPath.current();

      switch (direction) {
        case 0:
          toWaypoint = waypointPath.forward();
          break;
        case NPCMind.FORWARD:
          toWaypoint = waypointPath.back();
          break;
        default:
          break;
      }

      if (toWaypoint != null) {
        toWaypoint.getPosition(pathPos);

        float theta = computeAngle(entityPos, pathPos);
        applySlerp(computeMoveDelay(entityPos, pathPos), theta, SLERPING_ALIGN);
      }
    }
  }

  /**
   * Override slerps block steering; the return value tells the caller whether the slerp was
   * applied.
   */
  public boolean steer(int delay, float yaw) {
    boolean ok = false;
    if (slerpingReason <= SLERPING_COLLISION_AVOIDANCE) {
      applySlerp(delay, yaw, SLERPING_COLLISION_AVOIDANCE);
      ok = true;
    } else {
      DebugLog.debugPrint(getEntityName() + ".steer: " + delay + " " + yaw
          + " NOT done since slerpingReason: " + slerpingReason);
    }
    return ok;
  }

  /**
   * Only yaw is written, and X stays at its initial 0. The reason is recorded even when there is
   * no locale to apply the slerp.
   */
  private void applySlerp(int delay, float rotation, int slerpType) {
    slerpRotBuf[Y_INDEX] = rotation;
    slerpRotBuf[Z_INDEX] = 0.0f;
    if (theLocale != null) {
      theLocale.applySlerpRotation(this, slerpRotBuf, delay);
    }
    slerpingReason = slerpType;
  }

  /**
   * Clears the path and stops motion, then plays the resting animation.
   */
  public void stopMoving(String restingAnim, boolean loopRestingAnim, long stopTime) {
    setPath(null, null, false);
    localeCore.moveStop(this, false, stopTime);
    broadcastAnimation(restingAnim, loopRestingAnim);
  }

  /**
   * Stops any current motion first so the new direction does not combine with the old one. Right
   * passes strafe code 101 and left passes 100. ACCELERATE_FORWARD applies a forward force instead
   * of a move.
   */
  public void startMoving(String movingAnim, int facing, long startTime) {
    localeCore.moveStop(this, false, startTime);
    setStopped(false);
    setAnimationState(movingAnim, startTime);
    switch (facing) {
      case FORWARD:
        localeCore.moveForward(this, true, startTime);
        break;
      case BACKWARD:
        localeCore.moveBackward(this, true, startTime);
        break;
      case RIGHT:
        localeCore.moveStraffe(this, true, 101, startTime);
        break;
      case LEFT:
        localeCore.moveStraffe(this, true, 100, startTime);
        break;
      case ACCELERATE_FORWARD:
        localeCore.applyForce(this, InputManager.FORWARD_FORCE, (byte) 2, TimeKeeper.getGameTime());
        break;
      default:
        break;
    }
  }

  /**
   * Writes loop only when it differs from the current value, then always sets the animation.
   */
  public void broadcastAnimation(String animation, boolean isLooped) {
    if (getPropertyBool("loop") != isLooped) {
      setProperty("loop", isLooped);
    }
    setProperty("animation", animation);
  }

  /**
   * Sideways velocity is checked first, so diagonal motion is reported as a strafe. Positive X
   * maps to LEFT.
   */
  public int getMovementDirection() {
    int facing = NOT_MOVING;
    PhysicsParams pp = getPhysicsParams();
    if (pp.velocity[X_INDEX] > 0.0f) {
      facing = LEFT;
    } else if (pp.velocity[X_INDEX] < 0.0f) {
      facing = RIGHT;
    } else if (pp.velocity[Z_INDEX] > 0.0f) {
      facing = FORWARD;
    } else if (pp.velocity[Z_INDEX] < 0.0f) {
      facing = BACKWARD;
    }
    return facing;
  }

  public Waypoint getWaypoint(int direction, boolean reverse) {
    if (waypointPath != null) {
      Waypoint wp = waypointPath.current();
      switch (direction) {
        case 0:
          wp = waypointPath.forward();
          break;
        case NPCMind.FORWARD:
          wp = waypointPath.back();
          break;
      }
      return wp;
    }
    return null;
  }

  public Waypoint getDepartWP() {
    return departWaypoint;
  }

  public Waypoint getDestWP() {
    return destWaypoint;
  }

  public void setDepartWP(float[] newDepart) {
    departWaypoint.setPosition(newDepart);
  }

  public void setDestWP(float[] newDest) {
    destWaypoint.setPosition(newDest);
  }

  /**
   * Slerp duration, in ms, from how far the target is compared with speed*100. Speed 2 at distance
   * 400 gives rate 0.5 and 350. At distance 100 the rate is capped at 0.857, giving 101. Speeds
   * below 0.2 keep 2000, and a zero distance keeps rate 0.5.
   */
  private int computeMoveDelay(float[] depart, float[] dest) {
    int ret = 2000;

    float distance = (float) Math.sqrt(distanceSquared(depart, dest));
    float cellSpeedInches = getSpeed() * 100;
    float rate = 0.5f;
    if (distance > 0 && cellSpeedInches > 0) {
      rate = cellSpeedInches / distance;
    }

    // below this speed the default delay is kept
    if (!(cellSpeedInches < 20)) {
      if (rate > 0.857f) {
        rate = 0.857f;
      }
      ret = 700 - (int) (rate * 700);
    }

    return ret;
  }

  private float distanceSquared(float[] depart, float[] dest) {
    float dx = depart[X_INDEX] - dest[X_INDEX];
    float dy = depart[Y_INDEX] - dest[Y_INDEX];
    float dz = depart[Z_INDEX] - dest[Z_INDEX];

    return dx * dx + dy * dy + dz * dz;
  }

  /**
   * Events repeat only when the waypoint changes. The params carry the current cell, the
   * waypoint's cell and index, the destination, and the current position.
   */
  private void fireWaypointEvent(int event, float[] current, float[] dest, int cellID,
      int waypointIndex, Waypoint waypoint) {
    if (waypoint != lastEventWaypoint) {
      lastEventWaypoint = waypoint;

      WorldEvent wEv = localeCore.getEmptyWorldEvent(23, event);
      wEv.producerEID = getEntityID();
      wEv.paramA = getCellID();
      wEv.paramB = cellID;
      wEv.paramC = waypointIndex;
      wEv.paramD = dest[X_INDEX];
      wEv.paramE = dest[Y_INDEX];
      wEv.paramF = dest[Z_INDEX];
      wEv.paramG = getEntityName();
      wEv.paramH = null;
      wEv.pos[X_INDEX] = current[X_INDEX];
      wEv.pos[Y_INDEX] = current[Y_INDEX];
      wEv.pos[Z_INDEX] = current[Z_INDEX];
      localeCore.disperseWorldEvent(wEv);
    }
  }

  /**
   * Copies state, flags and start position into the params, the target position into pos, and the
   * target entity's name when there is one.
   */
  private void fireEntityWaypointEvent(MotionEvent waypoint, int event) {
    WorldEvent wEv = localeCore.getEmptyWorldEvent(23, event);
    wEv.producerEID = getEntityID();
    wEv.paramA = getCellID();
    wEv.paramB = waypoint.state;
    wEv.paramC = waypoint.flags;
    wEv.paramD = waypoint.startPosition[X_INDEX];
    wEv.paramE = waypoint.startPosition[Y_INDEX];
    wEv.paramF = waypoint.startPosition[Z_INDEX];
    wEv.paramG = getEntityName();
    if (waypoint.hasEntityTarget) {
      wEv.paramH = waypoint.targetEntity.getEntityName();
    } else {
      wEv.paramH = null;
    }
    wEv.pos[X_INDEX] = waypoint.targetPosition[X_INDEX];
    wEv.pos[Y_INDEX] = waypoint.targetPosition[Y_INDEX];
    wEv.pos[Z_INDEX] = waypoint.targetPosition[Z_INDEX];

    localeCore.disperseWorldEvent(wEv);
  }

  public int getSlerpingReason() {
    return slerpingReason;
  }

  /**
   * Tears down any old behaviour, catching exceptions so a bad stop cannot block the swap. It then
   * loads the named class, builds it with its no-argument constructor and starts it on this
   * entity. A null or empty name leaves no behaviour. Errors are logged, and behaviour stays null
   * if loading fails.
   */
  public void setBehaviour(String newValue) {
	lastEventWaypoint = null;
    if (behaviour != null) {
      try {
        DebugLog.debugPrint(getEntityName() + ".setBehaviour: [" + newValue
            + "] stopping old behaviour " + behaviour);
        behaviour.stop();
        behaviour.unloadLocale(true);
        stopMoving("IDLE", true, TimeKeeper.getGameTime());
      } catch (Exception exp) {
        DebugLog.warnWithException(
            "Caught an unexpected exception while stopping old behaviour", exp);
      }
      behaviour = null;
    }
    if (newValue != null && newValue.length() != 0) {
      Class behaviourClass = null;
      
      try {
        behaviourClass = Class.forName(newValue);
      } catch (Exception exp) {
        DebugLog.warnWithException(getEntityName() + ".setBehaviour: could not find class for "
            + newValue, exp);
      }

      if (behaviourClass != null) {
        try {
          behaviour = (AIStateMachine) behaviourClass.getConstructor(null).newInstance(null);
        } catch (Exception exp) {
          DebugLog.warnWithException(getEntityName() + ".setBehaviour: could not instantiate "
              + newValue, exp);
        } catch (Error err) {
         DebugLog.warnWithException(getEntityName() + ".setBehaviour: error occurred trying to instantiate "
             + newValue, err);
        }

        if (behaviour != null) {
          behaviour.initialize((LocaleCore) theLocale);
          behaviour.execute(this, null);
        }
      }
    }
  }

  /**
   * Runs only while the entity has condition 0, is visible and is moving. It casts three rays,
   * each twice the collision radius long: center, right and left, the side rays offset by one
   * radius across the heading. It returns the smallest squared hit distance, or Float.MAX_VALUE,
   * and keeps the nearest hit's data for fireCollisionEvent.
   */
  private float probeCollision() {

    // cast probe rays ahead of the moving entity
    float t;
    float minT = Float.MAX_VALUE;
    PhysicsParams pp = getPhysicsParams();

    if (getCondition() == 0 && !isHidden() && pp.isMoving) {

      // start the probe at eye level, otherwise at step height above the lowest point
      if (useEyeLevelForCollisionTests) {
        getPosition(probePos);
        probePos[Y_INDEX] += getEyeLevel();
      } else {
        getLowestPosition(probePos);
        probePos[Y_INDEX] += getStepHeight();
      }
      
      
      // fall back to the entity (or skin) radius when no collision radius is set
      if (!(collisionRadius > 0.0f)){
        float probeWidth = getRadius();
        Skin skin = getSkin();
        if (skin != null) {
          probeWidth = skin.getCylRadius();
        }
        collisionRadius = probeWidth;
      }

      // ray straight ahead, twice the collision radius long
      rayDir.set(0, 0, collisionRadius * 2);

      // rotate to entity heading and velocity offset
      getRotation(probeRotBuf);
      float heading = probeRotBuf[Y_INDEX];

      // this is done for strafe movement
      if (pp.velocity[X_INDEX] != 0.0f) {
        if (pp.velocity[X_INDEX] > 0) {
          heading += 90;
        } else {
          heading -= 90;
        }
      }
      
      // moving backward: probe behind
      if (pp.velocity[Z_INDEX] < 0.0f) {
        heading -= 180;
      }

      rayDir.rotateY(heading);
      // (z, 0, -x) is perpendicular to the ray in the XZ plane. With radius 16 the ray runs 32
      // ahead and the side rays sit 16 to each side.
      rayOffset.set(rayDir.getZ(), 0, -rayDir.getX());
      rayOffset.setLength(collisionRadius);

      // probeRadius now holds the ray's end point, not a radius.
      rayDir.add2(probePos);
      rayDir.toFloats(probeRadius);

      if (localeCore.checkEntityRay(rayHit, this, probePos, probeRadius, this,collisionFlags)) {
        rayHit.getIntersection(hitPos);
        t = distanceSquared(probePos, hitPos);
        if (t < minT) {
          minT = t;
          rayHit.getIntersection(hitNormal);
          if (rayHit.isFlagged()) {
            hitFromEntity = true;
            hitTexture = rayHit.getShader().getTexture();
          } else {
            hitFromEntity = false;
            hitTexture = rayHit.getEntityName();
          }
        }
      }

      // Right
      rayOffset.addTo(probePos);
      rayOffset.addTo(probeRadius);

      if (localeCore.checkEntityRay(rayHit, this, probePos, probeRadius, this, collisionFlags)) {
        rayHit.getIntersection(hitPos);
        t = distanceSquared(probePos, hitPos);
        if (t < minT) {
          minT = t;
          rayHit.getIntersection(hitNormal);
          if (rayHit.isFlagged()) {
            hitFromEntity = true;
            hitTexture = rayHit.getShader().getTexture();
          } else {
            hitFromEntity = false;
            hitTexture = rayHit.getEntityName();
          }
        }

      }

      // Left
      rayOffset.scale(-2.0f);

      rayOffset.addTo(probePos);
      rayOffset.addTo(probeRadius);

      if (localeCore.checkEntityRay(rayHit, this, probePos, probeRadius, this, collisionFlags)) {
        rayHit.getIntersection(hitPos);
        t = distanceSquared(probePos, hitPos);
        if (t < minT) {
          minT = t;
          rayHit.getIntersection(hitNormal);
          if (rayHit.isFlagged()) {
            hitFromEntity = true;
            hitTexture = rayHit.getShader().getTexture();
          } else {
            hitFromEntity = false;
            hitTexture = rayHit.getEntityName();
          }
        }

      }
    }
    return minT;
  }

  /**
   * World event 2004: paramB is 1 when the hit was flagged and 0 otherwise, D to F hold the stored
   * hit vector, H holds the texture or entity name, and pos is zeroed.
   */
  private void fireCollisionEvent() {
    WorldEvent wEv = localeCore.getEmptyWorldEvent(23, 2004);
    wEv.producerEID = getEntityID();
    wEv.paramA = getCellID();
    if (hitFromEntity) {
      wEv.paramB = 1;
    } else {
      wEv.paramB = 0;
    }

    wEv.paramC = 0;
    wEv.paramD = hitNormal[X_INDEX];
    wEv.paramE = hitNormal[Y_INDEX];
    wEv.paramF = hitNormal[Z_INDEX];
    wEv.paramG = getEntityName();
    wEv.paramH = hitTexture;
    wEv.pos[X_INDEX] = 0.0f;
    wEv.pos[Y_INDEX] = 0.0f;
    wEv.pos[Z_INDEX] = 0.0f;
    localeCore.disperseWorldEvent(wEv);
  }

  private void setStopped(boolean stopped) {
    stoppedState = stopped;
  }

  public boolean inStoppedState() {
    return stoppedState;
  }

  /**
   * Debug text that adds the behaviour, its current goal and target, the path size, and the
   * current waypoint rounded to whole units.
   */
  public String toString() {
    String behaviourName = "null";
    String goalName = "null";
    int goalState = 0;
    String goalTarget = "null";
    String waypointString = "null";
    if (behaviour != null) {
      behaviourName = behaviour.toString();
      Behavior goal = behaviour.getCurrentBehaviour();
      if (goal != null) {
        goalName = goal.getName();
        goalState = goal.getState();
        if (goal.getTarget() != null) {
          goalTarget = goal.getTarget().getEntityName();
        }
      }
    }
    Waypoint tmpWp = waypointPath.current();
    if (tmpWp != null) {
      tmpWp.getPosition(debugPos);
      waypointString = "" + Math.round(debugPos[X_INDEX]) + ", "
          + Math.round(debugPos[Y_INDEX]) + ", " + Math.round(debugPos[Z_INDEX]);
    }

    return super.toString() + "\n" + "Behaviour: " + behaviourName + "\n" + "Goal: " + goalName
        + " goalState: " + goalState + "\n" + "goal target: " + goalTarget + " path.size: "
        + waypointPath.size() + " waypoint: " + waypointString;
  }
}
