package media.prod.kvs.ai.supermarket;

import java.util.List;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.NPCMind;
import muse.entity.WorldEvent;
import muse.locale.MovementSegment;
import muse.locale.NavCell;
import muse.math.Vector3;
import muse.server.a.behavior.Behavior;
import muse.server.ai.AbstractMoveBehaviour;

/**
 * Ignores idle, stop and flagged-move events and filters move targets. Steers at most
 * MAX_STEER_ANGLE per call, plus 90 when facing against the sector's leading span.
 */
public class RacingMovementHandler extends AbstractMoveBehaviour
{
    private float[]     sectorPosition = new float[3];
    private float[]     sectorRotation = new float[3];
    private Vector3     facingVector = new Vector3();
    private Vector3     steerVector = new Vector3();

    private float                   MAX_STEER_ANGLE = 15;


    /**
     * Constructor.
     *
     * @param   behaviour           The Behavior using this handler.
     * @param   npc                 The Entity being controlled.
     * @param   l                   The Locale object.
     * @param   states              Passed on to the base handler.
     * @param   skipList            Action name parts during which no steering is done.
     * @param   walkMode            The default movement type.
     */
    public RacingMovementHandler(Behavior behaviour, Entity npc, LocaleCore l, int[] states, List skipList, String walkMode)
    {
        // Save reference to the Behavior we are controlling.
        this.behaviour = behaviour;
        this.skipWords = skipList;

        // Define the default movement type.
        pathName = walkMode;

        // Connect to the NPC and locale.
        super.attach(npc, l, states);
    }


    protected void onIdle(WorldEvent event)
	{
	}


    protected void onStopMoving(WorldEvent event)
	{
	}


    protected void onMoveTo(WorldEvent event)
	{
        Entity entity;

        // Only paramB 0 targets are filtered. The entity named by paramH must be found, must be
        // type 5, and must not be a ring or trap.
        if (event.paramB == 0)
        {
            entity = locale.getEntityByName(event.paramH);

            if (!entity.isType(5))
            {
                return;
            }

            // Ignore rings and traps.
            if (isHazardEntity(entity))
            {
                return;
            }
        }

        super.onMoveTo(event);
	}


    protected void onMoveToFlagged(WorldEvent event)
    {
    }


	/**
	 * Steers the entity towards the given destination.
	 */
    protected void steerTowards(float[] destination, boolean adjustSpeed, String currentAction, boolean AIDecision)
    {
        NPCMind npcController = (NPCMind)entity;
        NavCell newSector;
        MovementSegment span;
        float   segmentCross;

        if (!entity.tryingToMove()) return;

        // Don't steer while the current action contains one of the skip words.
        if (currentAction != null)
        {
            boolean leaveState = false;

            if (skipWords != null)
            {
                for (int i = 0; (i < skipWords.size()) && !leaveState; i++)
                {
                    if (currentAction.indexOf((String)skipWords.get(i)) > -1)
                    {
                        leaveState = true;
                    }
                }
            }

            if (leaveState)
            {
                return;
            }
        }

        // Facing is +z rotated by the heading yaw, with the yaw first brought into 0..360.
        rotation.set(0, 0, 1);
        entity.getRotation(heading);
        if (heading[1] < 0) heading[1] += 360;
        rotation.rotateY(heading[1]);

        entity.getLowestPosition(position);
        // The start point is raised 20 units above the lowest point before taking the direction to
        // the destination.
        position[1] += 20;

        directionMatrix.setBetween(position, destination);
        directionMatrix.normalize();

        // Don't steer towards a destination that lies behind us.
        if (rotation.angleWith(directionMatrix) >= 90) return;

        // Cross the current direction with the facing.
        rotation.cross(crossDirection, directionMatrix);

        // Work out how far out of line we are.
        segmentCross = (float)Math.sqrt(crossDirection[0] * crossDirection[0] + crossDirection[1] * crossDirection[1] + crossDirection[2] * crossDirection[2]);

        // Scale the turn by the maximum steering angle.
        if (segmentCross > 1.0f) segmentCross = 1.0f;
        // segmentCross is the sine of the angle between two unit vectors, and behind-facing cases
        // have already returned. So 0° gives a turn of 15, 30° gives 7.5, and near 90° gives near
        // 0.
        turnAngle = MAX_STEER_ANGLE - MAX_STEER_ANGLE * segmentCross;

        // Turn further when facing against the leading span of the current sector.
        newSector = entity.getCurrentSector();

        if (newSector != null)
        {
            span = newSector.getLeadingSpan();
            if (span != null)
            {
                span.getForward(sectorPosition);
                facingVector.set(sectorPosition);
                if (rotation.angleWith(facingVector) > 90)
                {
                    // The total turn can reach 105.
                    turnAngle += 90;
                }
            }
        }

        // The sign of the cross product's y picks the turn side. Both sides wrap the heading back
        // into 0..360 before steering.
        if (crossDirection[1] >= 0)
        {
            heading[1] -= turnAngle;
            if (heading[1] < 0) heading[1] += 360;
            npcController.steer(200, heading[1]);
        }
        else
        {
            heading[1] += turnAngle;
            if (heading[1] >= 360) heading[1] -= 360;
            npcController.steer(200, heading[1]);
        }
	}

    public String getName()
    {
        return "RacingMovementHandler";
    }


    /**
     * Tells whether the entity is a ring or a trap.
     */
    private boolean isHazardEntity(Entity entity)
    {
        String  entityName = entity.getBaseEntityName();

        // Prefix match on the base name, so any "mk_ring…" or "mk_trap…" entity is excluded.
        if (entityName.startsWith("mk_ring"))return true;
        if (entityName.startsWith("mk_trap")) return true;

        return false;
    }
}
