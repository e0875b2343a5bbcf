package muse.entity.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.entity.Entity;
import muse.util.DebugLog;

/** The MotionEvent is a local, non-networkable event describing a
  * motion toward a target point or a target entity.
  */

public class MotionEvent extends Event {

  //****** CONSTANTS
  //*********************************************
  public static final int NO_TARGET   = -1;

  public static final int MOVE_STATE_0  = 0;

  public static final int MOVE_STATE_1  = 1;

  public static final int MOVE_STATE_2  = 2;

  public static final int MOVE_STATE_3  = 3;

  public static final int MOVE_STATE_4  = 4;

  public static final int MOVE_STATE_5  = 5;

  public static final int MOVE_STATE_6  = 6;

  public static final int MOVE_STATE_7  = 7;

  public static final int MOVE_STATE_8  = 8;

  //*********************************************

  /** If set it indicates that the MotionEvent is for an entity which
    * is a target. */
  public static final int FLAG_ENTITY_TARGET = 16;
  /** If set it indicates that the MotionEvent is simply for a point. */
  public static final int FLAG_POINT_TARGET = 32;
  /**
   * Flag values are distinct bits, so addFlags can combine them; state is kept in a separate
   * field.
   */
  public static final int FLAG_64 = 64;
  public static final int FLAG_128 = 128;
  public static final int FLAG_256 = 256;

  //****** DATA
  //*********************************************
  public int  state;


  /** Flags for this motion event. */
  public int  flags;

  public float [] startPosition = new float[3];

  /** Array containing the target position of the Move, if it has
    * been set. */
  public float [] targetPosition = new float[3];

  public float[] velocity = new float[3];

  /** True if the target of the move is an entity. */
  public boolean hasEntityTarget;
  public Entity sourceEntity;
  public Entity targetEntity;
  public int targetEntityId;


    /**
     * Replaces all flags with FLAG_ENTITY_TARGET, so add other flags afterwards. targetEntity must
     * be non-null, and the position array must hold three values, which are copied.
     */
    public void setTargetEntity(Entity targetEntity, float[] targetPosition)
    {
        this.hasEntityTarget = true;
        this.targetEntity = targetEntity;
        targetEntityId = targetEntity.getEntityID();

        this.flags = FLAG_ENTITY_TARGET;
        this.targetPosition[0] = targetPosition[0];
        this.targetPosition[1] = targetPosition[1];
        this.targetPosition[2] = targetPosition[2];
    }

    /**
     * Replaces all flags with FLAG_POINT_TARGET but keeps any earlier targetEntity and
     * targetEntityId.
     */
    public void setTargetPoint(float[] targetPosition)
    {
         this.hasEntityTarget = false;
         this.flags = FLAG_POINT_TARGET;
         this.targetPosition[0] = targetPosition[0];
         this.targetPosition[1] = targetPosition[1];
         this.targetPosition[2] = targetPosition[2];
    }


    // ****** METHODS
    //***********************************************

    public MotionEvent(boolean isServerSide)
    {
        super(MOTION, isServerSide);
    }

    public final void addFlags(int flags) { this.flags |= flags; }

    /**
     * With a combined mask this is true if any of its bits is set; for example, hasFlag(16|32) is
     * true when only 16 is set.
     */
    public final boolean hasFlag(int flag) { return (flags & flag) > 0; }

    /** Sets the state to 0 and clears all flags and the entity target. */
    public final void clearState() {
      // Positions, velocity and sourceEntity are left untouched.
      state = MOVE_STATE_0;
      flags = 0;
      hasEntityTarget = false;
      targetEntity = null;
      targetEntityId = 0;
    }

    public final int getType() {
      return 0;
    }

    /**
     * Nothing is written, not even the Event header; the call only logs a warning.
     */
    public final void write(DataOutputStream out)
      throws IOException
    {
      DebugLog.warnWithException("This event is NOT networkable", new Throwable());
    }

    /**
     * Nothing is read, so the stream position does not advance.
     */
    public final void read(DataInputStream in)
      throws IOException
    {
      DebugLog.warnWithException("This event is NOT networkable", new Throwable());
    }


}
