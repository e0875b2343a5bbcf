package media.prod.kvs.combat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import muse.client.combat.projectile.Projectile;
import muse.entity.Entity;
import muse.entity.SystemInterface;
import muse.server.CombatManager;
import muse.server.MuseServer;
import muse.util.DebugLog;
import muse.util.TimeKeeper;

/**
 *  The CombatManager object is responsible for updating all 
 *  projectiles in the world.
 * <p>
 * CombatManager also keeps track of which ships are 'party pooping' (i.e. hitting two or more entities with one shot),
 * and the number of projectiles fired by each ship.
 * </p>
 */
public class ServerCombatManager extends CombatManager
{
	/**
	 * Set of identifiers corresponding to ships that hit two or more entities with one shot.
	 */
	private Set partyPooperIds = new HashSet();

	/**
	 * Map containing how many projectiles were fired by each ship (map keys are entity names)
	 */
	private Map firedCountsByEntity = new HashMap();

	/**
	 * creates a CombatManager instance.
	 * @param server The MuseServer.
	 * @param si System Interface.
	 */
	public ServerCombatManager(MuseServer server, SystemInterface si)
	{
		super(server, si);
	}
	
	/**
	 * Adds a projectile into the World. Also increments the count of fired projectiles for the originator of the
	 * projectile.
	 * @param projectile The projectile to add to the World.
	 */
	public final void addProjectile(Projectile projectile)
	{
		// The base class adds the projectile first. Counts are keyed by originator name, so
		// entities sharing a name share one count.
		super.addProjectile(projectile);
		FiredProjectileCounter counter = null;
		
		// An originator's first projectile creates a counter at 0, and the increment below brings
		// it to 1.
		if (firedCountsByEntity.containsKey(projectile.originator.getEntityName()))
		{
			counter = (FiredProjectileCounter)(firedCountsByEntity.get(projectile.originator.getEntityName()));
		}
		else
		{
			counter = new FiredProjectileCounter();
			firedCountsByEntity.put(projectile.originator.getEntityName(), counter);
		}
		counter.increment();
	}
	
	/**
	 * Updates all projectile data and server side collisions.
	 */
	public final void updateProjectiles()
	{
		super.updateProjectiles();
		if (projectiles.size() > 0)
		{
			// This time is only refreshed when projectiles exist; removeProjectile stamps it as
			// lastTime on exploding projectiles.
			currentTime = TimeKeeper.getRawTime();

			for (int i = 0; i<projectiles.size(); i++)
			{
				Projectile projectile = (Projectile)projectiles.elementAt(i);

				switch (projectile.type)
				{
					default:
						break;
				}
			}
		}
	}

	/**
	 * Remove a projectile.
	 * @param projectile The projectile to remove.
	 * @param explode <code>true</code> to explode the projectile (and apply splash damage where the type has it),
	 * <code>false</code> to remove it directly.
	 */
	public void removeProjectile(Projectile projectile, boolean explode)
	{
		// An exploding projectile stays in the list, flagged for explosion; only the non-exploding
		// path removes it, restoring currentSpeed to speed first.
		if (explode)
		{
			projectile.doExplosion = true;
			projectile.drawFlare = false;
			projectile.lastTime = currentTime;

			switch (projectile.type)
			{
				// Every type sends the event, but only types 20 and 21 also apply splash damage.
				case 20:
				case 21:
					sendProjectileEvent(projectile.type, 1, projectile);
					applySplashDamage(projectile);
					break;
				default:
					sendProjectileEvent(projectile.type, 1, projectile);
					break;
			}
		}
		else
		{
			projectile.currentSpeed = projectile.speed;
			projectiles.removeElement(projectile);
		}
	}

	/**
	 * Calculates splash damage (in an area of impact around the projectile) for the specified projectile.
	 * @param projectile The projectile to perform splash damage testing for.
	 */
	protected void applySplashDamage(Projectile projectile)
	{
		int partyPoopers = 0;

		Vector cellObjectList = locale.getVisibleCellEntitys(projectile.cellID, false);
		if (cellObjectList.size() > 0)
		{
			for (int i = 0; i<cellObjectList.size(); i++)
			{
				Entity object = (Entity)cellObjectList.elementAt(i);

				// Only entities of type 1 or 4 can be counted or damaged.
				if (object.isType(1) || object.isType(4))
				{
					// The direct victim counts toward the hit total with no range or ray check,
					// and splash damage is never applied to it here.
					if (object == projectile.victim)
					{
						partyPoopers++;
						continue;
					}
					else if (object.isVisible() && object.getSkin() != null && object.getCollisionType() > 0 && object.isInCombatCell())
					{
						object.getPosition(entityPosition);
						// The distance is scaled down by 100: a 500-unit offset gives 5.0, which
						// is compared with impactRange.
						float distance = (float)(Math.sqrt((entityPosition[0]-projectile.pos[0]) * (entityPosition[0]-projectile.pos[0]) +
							(entityPosition[1]-projectile.pos[1]) * (entityPosition[1]-projectile.pos[1]) +
							(entityPosition[2]-projectile.pos[2]) * (entityPosition[2]-projectile.pos[2]))/100.0);

						if (distance < projectile.impactRange)
						{
							switch (projectile.type)
							{
								case 20:
								case 21:
									// Linear falloff: at distance 1.5 with impactRange 3,
									// influence is 0.5, so 40 damage becomes 20; the int cast
									// truncates.
									float influence = 1.0f - (distance / projectile.impactRange);
									// Damage and the hit count apply only when checkEntityRay
									// returns false for the line from the projectile to the
									// entity.
									if (!locale.checkEntityRay(collisionTrace, projectile.originator, projectile.pos, entityPosition, object, 2))
									{
										partyPoopers++;
										int modifiedDamage = (int)(projectile.damage * influence);
										locale.doDamage(object, modifiedDamage, projectile.originator, projectile.damageType, null, projectile);
									}
									break;
							}
						}
					}
				}
			}
		}

		DebugLog.debugPrint("NB OF VICTIMS=" + partyPoopers);

		// if you hit 2 or more people in one shot, you're party pooping.
		if (!partyPooperIds.contains(new Integer(projectile.originator.getEntityID())) && partyPoopers >= 2)
		{
			partyPooperIds.add(new Integer(projectile.originator.getEntityID()));
		}
	}
	
	/**
	 * Returns <code>true</code> if a given ship hit two or more entities with one shot, <code>false</code> otherwise.
	 * @param entityId The identifier of the requested ship.
	 * @return <code>true</code> if a given ship hit two or more entities with one shot, <code>false</code> otherwise.
	 */
	public boolean hasPartyPooper(int entityId)
	{
		return partyPooperIds.contains(new Integer(entityId));
	}
	
	/**
	 * Retrieves the count of projectiles fired by the ship having the specified name.
	 * @param entityName The name of the ship for which we need to retrieve the amount of projectiles fired.
	 * @return The number of projectiles fired by the specified entity.
	 */
	public int getFiredProjectileCount(String entityName)
	{
		// Names that never fired return 0, with no counter created.
		if (firedCountsByEntity.containsKey(entityName))
		{
			return ((FiredProjectileCounter)(firedCountsByEntity.get(entityName))).getCount();
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Internal class used to keep track of the number of fired Projectiles for each entity in the world.
	 */
	static class FiredProjectileCounter
	{
		/**
		 * The internal count of fired projectiles.
		 */
		private int count;
		
		/**
		 * Creates a new FiredProjectileCounter. The count starts at 0; the first fired projectile is
		 * counted by the increment that follows creation.
		 */
		public FiredProjectileCounter()
		{
			count = 0;
		}
		
		/**
		 * Makes the count of fired projectiles incremented by 1.
		 */
		public void increment()
		{
			count++;
		}
		
		/**
		 * Retrieves the current count of fired projectiles.
		 * @return The current count of fired projectiles.
		 */
		public int getCount()
		{
			return count;
		}
	}
}
