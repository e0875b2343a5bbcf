package muse.entity;

import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.locale.Collision;
import muse.math.Vector3;
import muse.util.DebugLog;
import muse.util.character.AnimationEngine;
import muse.util.character.AnimationEngineListener;
import muse.util.character.AnimationSequence;
import muse.util.character.Skin;

/**
 * Door body that slides between closePos and openPos at a speed derived from duration. It plays a
 * non-looping DAMAGE animation on clients.
 */
public class BasicDoorBody extends DoorBody implements AnimatedEntity, AnimationEngineListener
{
	// Closed position of the door.
	private int closedPos[] = new int[3];
	// Open position of the door.
	private	int openPos[] = new int[3];
	// Used by isPathClear().
	private	int[] boundingBox2 = new int[3];
	// Used by isPathClear().
	private	float[] pathStart = new float[3];
	// Used by isPathClear().
	private float[] pathEnd = new float[3];
	private float[] scratchPosition = new float[3];
	private float[] currentPosition = new float[3];
	private float[] scratchDirection = new float[3];
	private float[] moveDirection = new float[3];
	private float moveSpeed;
	// Path between the closed and open positions.
	private Vector3	openPath = new Vector3();
	private	Vector3 pathCursor = new Vector3();

	private int duration;

	private Object animLock = new Object();
	private AnimationEngine animationEngine2;
	private long lastAnimUpdate;

	private Collision	rayHit = new Collision();

	public void coreInitialize(Locale locale)
	{
		super.coreInitialize(locale);
		getProperty("openPos").setCallback(this);
		getProperty("openPos").forceCallback();
		getProperty("closePos").setCallback(this);
		getProperty("closePos").forceCallback();
		// duration is not forced, so it keeps its field default of 0 until the property changes.
		getProperty("duration").setCallback(this);
		// Fetch the current position of the door.
		getPosition( currentPosition );
	}

	public void destroyed()
	{
		 super.destroyed();
		 animationEngine2 = null;
	}

	public void update(long currentTime)
	{
		super.update(currentTime);

		// Animate if on client  and has a skin and
		// ...it's time to update (FPS) based upon animation real time and its FPS
		if ( Entity.isStandAlone || animationEngine2 == null )		return;

		// This throttles updates to the animation FPS. At 25 FPS, updates happen only when at
		// least 40 time units have passed.
		if(currentTime - lastAnimUpdate >= 1000.0F / animationEngine2.getCurrentAnimFPS())
		{
			synchronized(animLock)
			{
				animationEngine2.updateAnimation(currentTime);
				lastAnimUpdate = currentTime;
			}
		}
	}

	/**
	 * Called after a skin is applied.
	 */
	public void skinBound(Skin skin)
	{
		super.skinBound(skin);

		// Obtain the animation engine from the client.
		if(Entity.isStandAlone) return;
		if(skin != null && theLocale != null)
		{
			animationEngine2 = getAnimationEngine();
			if(null != animationEngine2)
			{
				// Disable looping.
				animationEngine2.setLooping(false);
				// Disable auto-idle.
				animationEngine2.enableAutoIdle(false);
				// Attach listener so that callbacks are made.
				animationEngine2.setListener(this);
			}
		}
	}

	/**
	 * Moves the door based on the door diff amount.
	 * A blocked door with a mind reverses its direction instead of moving.
	 */
	protected boolean applyOpenRatio(float doorDiff, long worldTime, long timeSlice)
	{
		// How far to move the door this frame.
		float frameMoveAmt = timeSlice * moveSpeed;
		// Exact ratios of 1 and 0 snap to the stored open or closed position. Only intermediate
		// ratios step along moveDirection.
		if(doorDiff == 1.0f)
		{
			currentPosition[0] = openPos[0];
			currentPosition[1] = openPos[1];
			currentPosition[2] = openPos[2];
		}
		else if(doorDiff == 0.0f)
		{
			currentPosition[0] = closedPos[0];
			currentPosition[1] = closedPos[1];
			currentPosition[2] = closedPos[2];
		}
		else if(isPathClear(currentPosition, frameMoveAmt, !getPropertyBool("isOpen")))
		{
			// If the door is autonomous, reverse after the path has be blocked.
			if(hasMind())
			{
				// Toggle the boolean isOpen.
				setProperty("isOpen", !getPropertyBool("isOpen"));
				return true;
			}
		}
		else
		{
			// Update position with the new moved.
			getPosition(currentPosition);
			if(getPropertyBool("isOpen"))
			{
				currentPosition[0] += moveDirection[0] * frameMoveAmt;
				currentPosition[1] += moveDirection[1] * frameMoveAmt;
				currentPosition[2] += moveDirection[2] * frameMoveAmt;
			}
			else
			{
				currentPosition[0] -= moveDirection[0] * frameMoveAmt;
				currentPosition[1] -= moveDirection[1] * frameMoveAmt;
				currentPosition[2] -= moveDirection[2] * frameMoveAmt;
			}
		}
		return applyLocation(currentPosition, null);
	}

	/**
	 * Casts a ray along the door's movement for this frame.
	 * Returns true when the ray hits an entity that is not of type 67108864.
	 * len == amount needed to move this frame.
	 */
	private boolean isPathClear(float[] moved, float len, boolean reverse)
	{
		// Get the bounding box and determine how much of the radius of the bounding box needs
		// to be subtracted from the path.
		getBoundingBox(boundingBox2);

		// Start from the open path vector.
		pathCursor.copyTo(openPath);
		if(reverse)
		{
			// Reverse the direction.
			pathCursor.negate2();
		}
		// Set the length of the pathCursor to about half the bounding box width.
		pathCursor.setLength( (boundingBox2[0] / 2)-10);
		// Update pathStart to be moved position.
		pathStart[0] = Math.round(moved[0]);
		// The ray starts a quarter of the box height below the door's position. For example, a
		// height of 200 gives 50 units below.
		pathStart[1] = Math.round((moved[1] - (boundingBox2[1] / 4)));
		pathStart[2] = Math.round(moved[2]);
		// Offset pathStart by the pathCursor.
		pathCursor.addTo(pathStart);
		// Update the pathCursor length to the length needed to open or close the door.
		pathCursor.setLength(len + 15);
		// Just in time update of pathEnd.
		pathEnd[0] = pathStart[0];
		pathEnd[1] = pathStart[1];
		pathEnd[2] = pathStart[2];
		pathCursor.addTo(pathEnd);

		// Check ray.
		localeCore.checkEntityRay(rayHit, this, pathStart, pathEnd, this,
				1);

		// Entities of type 67108864 never count as blocking the door.
		if(rayHit.hasEntityName()
				&& !localeCore.getEntity(rayHit.getEid()).isType(67108864))
		{
			return true;
		}
		return false;
	}

	/**
	 * Basic update function for propeties handles changes to the open, closed, and duration properties.
	 */
	protected void processPropertyChange(Property property, String newValue)
	{
		String propertyName = property.getName();
		// Update closePos and recompute motion parameters.
		if(propertyName.equals("closePos"))
		{
			property.getIntArray(this, closedPos);
			recomputeMotion();
		}
		// Update openPos and recompute motion parameters.
		else if(propertyName.equals("openPos"))
		{
			property.getIntArray(this, openPos);
			recomputeMotion();
		}
		// Update duration and recompute motion parameters.
		else if(propertyName.equals("duration"))
		{
			duration = property.getInt(this);
			recomputeMotion();
		}
		super.processPropertyChange(property, newValue);
	}

	/**
	 * Move speed set to Length(open-closed) / open close transition time (duration).
	 * moveDirection computed for use in applyOpenRatio.
	 */
	private final void recomputeMotion()
	{
		// Path between the closed and open positions.
		openPath.setBetween(closedPos, openPos);

		// Speed is path length per unit of duration.
		moveSpeed = openPath.length() / duration;

		// Direction from the closed to the open position.
		moveDirection[0] = openPos[0] - closedPos[0];
		moveDirection[1] = openPos[1] - closedPos[1];
		moveDirection[2] = openPos[2] - closedPos[2];
		// Equal open and closed positions would give a zero length. Returning here leaves
		// moveDirection all zero, so intermediate steps do not move the door. For example, closed
		// (0,0,0) and open (0,0,100) give the direction (0,0,1).
		if ( moveDirection[0] == 0.0f && moveDirection[1] == 0.0f && moveDirection[2] == 0.0f ) return;

		// Set length to unity
		float len = (float)Math.sqrt(moveDirection[0] * moveDirection[0] + moveDirection[1] * moveDirection[1] + moveDirection[2] * moveDirection[2]);
		moveDirection[0] /= len; moveDirection[1] /= len; moveDirection[2] /= len;
	}

	/**
	 * Control 6 also plays DAMAGE on clients that have an engine. Every event is still passed to
	 * super.
	 */
	public void processEntityEvent(Event event)
	{

		switch(event.type)
		{
			case Event.CONTROL:
			{
				switch(((ControlEvent)event).primary)
				{
					case 6:
					{
						if(!Entity.isStandAlone && animationEngine2 != null)
						{
							DebugLog.debugPrint("BasicDoorBody - playing DAMAGE animation");
							animationEngine2.setCurrentSequence("DAMAGE", false, theLocale.getWorldTime());
						}
						super.processEntityEvent(event);
						break;
					}
					default:
					{
						super.processEntityEvent(event);
					}
				}
				break;
			}
			default:
			{
				super.processEntityEvent(event);
			}
		}
	}


	/**
	 * AnimationEngineListener.sequenceStarted
	 */
    public void sequenceStarted(AnimationSequence sequence, AnimationSequence parentSequence)
    {
	}

	/**
	 * AnimationEngineListener.sequenceEnded
	 */
    public void sequenceEnded(AnimationSequence sequence)
    {
        // Looping is off, so DAMAGE ends on its own and the door returns to NEUTRAL.
        if(!Entity.isStandAlone)
        {
        	if(sequence.name.equals("DAMAGE"))
            	animationEngine2.setCurrentSequence("NEUTRAL", false, theLocale.getWorldTime());
		}
    }

}
