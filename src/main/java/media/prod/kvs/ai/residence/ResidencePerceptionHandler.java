package media.prod.kvs.ai.residence;

import java.util.ArrayList;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.server.a.behavior.Behavior;
import muse.server.ai.AbstractSensor;
import muse.server.ai.AIManager;

/**
 * Can be attached to a controlled entity to provide that entity with sense data on the entities
 * of type 1 around it, using its own range, field-of-view and line-of-sight checks.
 */
public class ResidencePerceptionHandler extends AbstractSensor
{
	private Vector entityBuffer;


	/**
	 * @param parentBehaviour The higher-level behaviour representation this class provides sense data to.
	 * @param entity The entity this ResidencePerceptionHandler has been attached to.
	 * @param locale The locale this ResidencePerceptionHandler has been attached to.
	 * @param viewRange The maximum view-range for this perception handler.
	 * @param fov The total field-of-view covered by this perception handler in degrees.
	 */
	public ResidencePerceptionHandler(Behavior parentBehaviour, Entity entity, LocaleCore locale, float viewRange, float fov)
	{
		entityBuffer = new Vector(200);
		behaviour = parentBehaviour;
		// For example, viewRange 10 and fov 90 give a range of 100 and 45 degrees on each side.
		range = viewRange * viewRange; // squared, compared against squared distances
		threshold = fov / 2; // half the field of view on either side of the view direction
		super.attach( entity, locale, null, null);
	}
	
	/**
	 * Returns the name of this sense.
	 */
	public String getName()
	{
		return( "ResidencePerceptionHandler" );
	}

	/**
	 * Standard update method synchronizing with the global animation clock.
	 */
	public void update( long time )
	{
		if (time - lastTickTime > intervalMs)
		{
			lastTickTime = time;
			
		    entity.getPosition( tmpPos );
		    entity.getRotation( tmpPos2 );

		    matrix.set(0, 0, 1);
		    matrix.rotateY(tmpPos2[1]);
			
			// The monitor list is built once, on the first tick that finds type 1 entities. That
			// tick senses nothing, and entities arriving later are never added. If none are found
			// it stays null and the scan repeats each tick.
			if ( this.entities != null )
			{
				for ( int i = 0; i < this.entities.size(); i++ )
				{
					Entity other = (Entity) this.entities.get( i );
					
					// A crouched target is aimed at its lowest point.
					if( other.isCrouched() )
					{
						other.getLowestPosition( tmpDir );
					}
					else
					{
						other.getPosition( tmpDir );
					}
					
					if( AIManager.getInstance().distanceSq( tmpPos, tmpDir ) <= this.range )
					{
						// only test for line-of-sight if the distance passes
						matrix2.setBetween( tmpPos, tmpDir );
						float angleInDegrees = matrix.angleWith(matrix2); // this angle is in degrees
						if ( angleInDegrees <= this.threshold )
						{
							// The ray starts at eye level, raised only after the cheaper distance
							// and angle tests pass.
							tmpPos[1] += entity.getEyeLevel(true);
							
							boolean seen = ! locale.checkRay( tmpTransform, entity.getCellID(), tmpPos, tmpDir, entity );
							tmpPos[1] -= entity.getEyeLevel(true);
							
							// A ray blocked by the target itself still counts as a sighting.
							if ( !seen && tmpTransform.isCollided() )
							{
								if ( tmpTransform.getHitEntity() == other )
								{
										seen = true;
								}
							}
							if (seen)
							{
								// This is sent on every tick the entity is seen, not only when it
								// is first seen.
								sendWorldEvent( 2005, true, other.getEntityID(), other.getEntityName() );
							}
						}
					}
				}
			}
			else
			{
				this.locale.getEntitys(entityBuffer);
					
				for (int i=0; i<entityBuffer.size(); i++)
				{
					Entity e = (Entity) entityBuffer.get(i);
						
					if (e.isType(1))
					{
						if (this.entities == null)
						{
							this.entities = new ArrayList();
						}
						// add to list of entities to monitor.
						this.entities.add( e );
					}
				}
				entityBuffer.clear();
			}
		}
	}
}
