package muse.server.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.NPCMind;
import muse.entity.WorldEvent;
import muse.locale.Collision;
import muse.math.Vector3;
import muse.server.a.behavior.Behavior;
import muse.util.TimeKeeper;
import muse.util.WorldEventListener;
import muse.util.character.Skin;

/**
 * Base class for sub-Behaviours that steer an NPC in response to movement WorldEvents.
 */
public abstract class AbstractMoveBehaviour implements WorldEventListener {
  /**
   * The level that events are registered with; it is null after detach, so no method here may be
   * called again until attach runs.
   */
  protected LocaleCore locale;
  /** The sub-Behaviour's parent. */
  protected Behavior behaviour;
  protected Entity entity;
  /** While <code>true</code>, WorldEvents are ignored. */
  private boolean enabled = true;
  /** States of the parent Behaviour in which events are handled; <code>null</code> means all states. */
  protected int[] entityIDs;
  /** The position taken from the last move event. */
  protected float[] eventPosition = new float[3];
  /** The facing direction used for steering. */
  protected Vector3 rotation = new Vector3();
  /** The direction from our position to the target position. */
  protected Vector3 directionMatrix = new Vector3();
  /** The turn angle chosen for the current steer. */
  protected float turnAngle;
  /** Used for keeping track of an Entity's rotation on the Y axis. */
  protected float[] heading = new float[3];
  protected float[] position = new float[3];
  /** Filled from <code>Entity.getPhysicsParams()</code>. */
  protected float[] velocity = new float[3];
  /** Cross product of the facing direction and the target direction. */
  protected float[] crossDirection = new float[3];
  /** The path name to enforce for this move Behaviour. See <code>NPCMind.setPath</code> */
  protected String pathName;
  /** Used to execute ray casts. */
  protected float[] departWP = new float[3];
  /** Used to execute ray casts. */
  protected float[] destWP = new float[3];
  /** A temporary Collision that we use during ray casts. */
  protected Collision transform = new Collision();
  /** A list of path nodes to move along. */
  protected List pathNodes = new ArrayList();
  /** A list of Entities to ignore during ray casts. */
  protected Vector ignoreEntities = new Vector();
  /** Turn angle used for flagged move requests. */
  protected float turnAngleNear = 60f;
  /** Turn angle used for unflagged move requests. */
  protected float turnAngleFar = 135f;
  /** If we see any of these words as part of WorldEvent paramH,
   *  then we don't process the request. */
  protected List skipWords;
  /** Sometimes we want our Body to be able to branch within a Behaviour. */
  protected boolean flag;

  /**
   * @param entity, the Entity that this sub-Behaviour is associated with.
   * @param locale, the current game world level.
   * @param entityIDs, the parent states to react in, can be <code>null</code>
   */
  public void attach(Entity entity, LocaleCore locale, int[] entityIDs) {
    this.entity = entity;
    this.locale = locale;
    this.entityIDs = entityIDs;
    // Registers for type 23 events only; detach removes every registration this listener holds in
    // the locale.
    this.locale.registerForEvent(this, 23, 0);
  }

  public void detach(boolean unloading) {
    // Detach leaves the flag at true, so a reattached instance starts in the same state as a newly
    // built one.
    setEnabled(true);
    entity = null;
    entityIDs = null;
    // This must run before locale is cleared below; a second detach, or a detach before attach,
    // throws NullPointerException here.
    locale.unregisterForAllEvents(this);
    locale = null;
    behaviour = null;
  }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public final boolean isEnabled() {
    return (enabled);
  }

  public void handleWorldEvent(WorldEvent event) {
    // Only events produced by our own Entity are handled, and only while the parent Behaviour's
    // state passes the filter.
    if (!enabled && (entity.getEntityID() == event.producerEID) && matchesEntityFilter()) {
      switch (event.getType()) {
        case 23:
          switch (event.getSubType()) {
            case 2000:
              onSetPath(event);
              break;
            case 2001:
              onStopMoving(event);
              break;
            case 2002:
              onIdle(event);
              break;
            case 2003:
              onMoveTo(event);
              break;
            case 2004:
              onMoveToFlagged(event);
              break;
          }
          break;
      }
    }
  }

  public int getListenerEID() {
    return (0);
  }

  public void getWorldEventListenerPosition(float[] pos) {
  }

  /**
   * Handle the event: <code>EVENT_SET_PATH</code><br>
   * <b>This method can be overridden for custom behaviours</b><br>
   */
  protected void onSetPath(WorldEvent event) {
    ( (NPCMind) entity).setPath(0, pathName, true);
  }

  /**
   * Handle the event: <code>EVENT_STOP_MOVING</code><br>
   * <b>This method can be overridden for custom behaviours</b><br>
   */
  protected void onStopMoving(WorldEvent event) {
    ( (NPCMind) entity).stopMoving("IDLE", true, TimeKeeper.getGameTime());
  }

  /**
   * Handle the event: <code>EVENT_IDLE</code><br>
   * <b>This method can be overridden for custom behaviours</b><br>
   */
  protected void onIdle(WorldEvent event) {
  }

  /**
   * Handle the event: <code>EVENT_MOVE_TO</code><br>
   * <b>This method can be overridden for custom behaviours</b><br>
   */
  protected void onMoveTo(WorldEvent event) {
    // A paramC with the value 8 bit set vetoes the move before any position is read; other bits
    // are ignored here.
    if ( (event.paramC & 8) > 0) {
      return;
    }
    // Both branches pass flag false, so unflagged moves always use turnAngleFar; they differ only
    // in adjustHeading, which steerTowards does not read.
    if (event.paramH == null) {
      eventPosition[0] = event.paramD;
      eventPosition[1] = event.paramE;
      eventPosition[2] = event.paramF;
      // eventPosition is a shared buffer that the next event overwrites.
      steerTowards(eventPosition, true, event.paramH, false);
    }
    else {
      eventPosition[0] = event.paramD;
      eventPosition[1] = event.paramE;
      eventPosition[2] = event.paramF;
      steerTowards(eventPosition, false, event.paramH, false);
    }
  }

  /**
   * Handle the event: <code>EVENT_MOVE_TO_FLAGGED</code><br>
   * <b>This method can be overridden for custom behaviours</b><br>
   */
  protected void onMoveToFlagged(WorldEvent event) {
    String name = event.paramH;
    eventPosition[0] = event.paramD;
    eventPosition[1] = event.paramE;
    eventPosition[2] = event.paramF;
    // A non-zero paramB selects turnAngleNear; this local hides the field of the same name, which
    // stays unchanged.
    boolean flag = false;
    if (event.paramB != 0) {
      flag = true;
    }
    steerTowards(eventPosition, flag, name, true);
  }

  /**
   * Steers the NPC towards the given position, turning left or right from its current heading.
   * Nothing happens while the NPC is slerping, is not trying to move, or paramH contains a skip word.
   *
   * @param position float[]
   * @param adjustHeading boolean
   * @param paramH String - a behavior name or some other identifying string
   * @param flag boolean - selects <code>turnAngleNear</code> instead of <code>turnAngleFar</code>
   */
  protected void steerTowards(float[] position, boolean adjustHeading, String paramH, boolean flag) {
    NPCMind npcMind = (NPCMind) entity;
    // No steering while the slerping reason is 2 or more, or while the Entity is not trying to
    // move.
    if (npcMind.getSlerpingReason() >= 2) {
      return;
    }
    if (!entity.tryingToMove()) {
      return;
    }
    // If we see any of these words as part of paramH,
    // then we don't want to process the request
    if (paramH != null && skipWords != null) {
      boolean found = false;
      // This is a substring match: a skip word found anywhere in paramH vetoes the request, and
      // the loop stops at the first one.
      for (int i = 0; (i < skipWords.size()) && !found; i++) {
        if (paramH.indexOf( (String) skipWords.get(i)) > -1) {
          found = true;
        }
      }
      if (found) {
        return;
      }
    }
    // Any non-zero X velocity restarts movement along pathName, with mode 4 for negative and 3 for
    // positive, and skips turning; only a zero X velocity reaches the steer below.
    entity.getPhysicsParams().getVelocity(velocity);
    if (velocity[0] < 0f) {
      npcMind.startMoving(pathName, 4, TimeKeeper.getGameTime());
      return;
    }
    else if (velocity[0] > 0f) {
      npcMind.startMoving(pathName, 3, TimeKeeper.getGameTime());
      return;
    }
    // Select turn angle
    turnAngle = turnAngleNear;
    if (!flag) {
      turnAngle = turnAngleFar;
    }
    // Calculate direction of travel
    rotation.set(0f, 0f, 1f);
    entity.getRotation(heading);
    if (heading[1] < 0f) {
      heading[1] += 360f;
    }
    rotation.rotateY(heading[1]);
    entity.getLowestPosition(this.position);
    // Only our own position is lifted by the step height; the target position is used as given.
    this.position[1] += AIConstants.DEFAULT_STEP_HEIGHT;
    directionMatrix.setBetween(this.position, position);
    float degrees = directionMatrix.angleFromZ();
    if (degrees < 0f) {
      degrees += 360f;
    }
    // Start steering from current heading
    rotation.cross(crossDirection, directionMatrix);
    if (crossDirection[1] >= 0f) {
      heading[1] -= turnAngle;
      if (heading[1] < 0f) {
        heading[1] += 360f;
      }
      npcMind.steer(200, heading[1]);
    }
    else {
      heading[1] += turnAngle;
      if (heading[1] >= 360f) {
        heading[1] -= 360f;
      }
      npcMind.steer(200, heading[1]);
    }
  }

  public abstract String getName();

  /** True if no filter is set or the parent Behaviour's state is listed in <code>entityIDs</code>. */
  protected boolean matchesEntityFilter() {
    boolean flag = false;
    if (entityIDs != null) {
      for (int i = 0; (i < entityIDs.length) && !flag; i++) {
        // behaviour must be set by the time a filtered event arrives, or this throws
        // NullPointerException.
        if (behaviour.getState() == entityIDs[i]) {
          flag = true;
        }
      }
    }
    else {
      flag = true;
    }
    return (flag);
  }

  /**
   * Casts a ray from our Entity to the parent Behaviour's target. If nothing is hit we
   * set a direct path to the target, otherwise we either follow the default path or
   * signal the parent Behaviour.
   * <p>
   * @param stopMoving, should we signal the parent Behaviour if our ray cast hits?
   */
  public void planPath(boolean stopMoving) {
    NPCMind npcMind = (NPCMind) entity;
    Entity target = behaviour.getTarget();
    // create our request
    entity.getLowestPosition(departWP);
    target.getLowestPosition(destWP);
    npcMind.setDepartWP(departWP);
    npcMind.setDestWP(destWP);
    // A Skin's cylinder radius takes priority over the Entity radius for the width of the rays.
    float radius = entity.getRadius();
    Skin skin = entity.getSkin();
    if (skin != null) {
      radius = skin.getCylRadius();
    }
    departWP[1] += AIConstants.DEFAULT_STEP_HEIGHT;
    destWP[1] += AIConstants.DEFAULT_STEP_HEIGHT;
    // Cast a ray between them, looking for collisions...
    ignoreEntities.clear();
    // The mover and the target are excluded, so neither end of the ray blocks it.
    ignoreEntities.add(entity);
    ignoreEntities.add(target);
    float distance = AIManager.getInstance().rayCast(locale, radius, transform, entity.getCellID(), departWP, destWP, ignoreEntities);
    // Float.MAX_VALUE means none of the three rays hit, so a one-node path runs straight to the
    // destination.
    if (distance == Float.MAX_VALUE) {
      pathNodes.clear();
      pathNodes.add(npcMind.getDestWP());
      behaviour.setTimestamp(TimeKeeper.getGameTime());
      npcMind.setPath(pathNodes, pathName, entity.tryingToMove());
    }
    else {
      // On a hit, either hand control to the parent Behaviour with EVENT_20001 or fall back to
      // path 0; pathNodes is left untouched.
      if (stopMoving) {
        behaviour.stateTransition(null, AIConstants.EVENT_20001, null);
      }
      else {
        behaviour.setTimestamp(TimeKeeper.getGameTime());
        npcMind.setPath(0, pathName, true);
      }
    }
  }

  /** Sometimes we want our sub-Behaviour to be able to branch within a Behaviour. */
  public final void setFlag(boolean flag) {
    this.flag = flag;
  }

  /** Sometimes we want our sub-Behaviour to be able to branch within a Behaviour. */
  public final boolean isFlag() {
    return (this.flag);
  }

  /**
   * @param pathName String - used to setup the path
   */
  public final void setPathName(String pathName) {
    this.pathName = pathName;
  }

}
