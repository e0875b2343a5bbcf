package muse.server;

import java.util.Vector;

import muse.client.combat.AmmunitionFactory;
import muse.client.combat.projectile.Projectile;
import muse.entity.Entity;
import muse.entity.GoalMind;
import muse.entity.Locale;
import muse.entity.LocaleMind;
import muse.entity.SystemInterface;
import muse.entity.WorldEvent;
import muse.locale.Collision;
import muse.math.Vector3;
import muse.util.DebugLog;
import muse.util.Instantiator;
import muse.util.Log;
import muse.util.PropertiesManager;
import muse.util.TimeKeeper;

/**
 * Manages in world combat between entities
 */
public abstract class CombatManager implements LocaleListener {

	private static final float MIN_SPEED = 2.0f;

	private static final int EXPLOSION_STEP_MS = 300;
	private static final long STEP_MS = 100;
	private static final int DEFAULT_EXPLOSION_SIZE = 50;

	private static final float DIRECT_IMPULSE_FORCE = 800;
	protected static final float SPLASH_IMPULSE_FORCE = 600;

	protected static final int MODE_IDLE = 0;
	protected static final int MODE_ACTIVE = 1;
	protected static final int MODE_DONE = 2;

	/**
	 * Factory for projectile art, loaded by class name
	 */
	private AmmunitionFactory ammunitionFactory;

	/**
	 * Current locale
	 */
  protected LocaleMind	locale;

  /**
   * Tempoary variables
   */
  protected float victimRotation[] = new float[3];
  protected float entityPosition[] = new float[3];
	
	/**
	 * Active projectiles
	 */
  protected Vector projectiles = new Vector(10);

	/**
	 * Common timestamp
	 */
  protected long currentTime = 0;

	/**
	 * Common collision vector information
	 */
  private float impactPoint[] = new float[3];
  private float impactNormal[] = new float[3];
  /**
   * Shared by the projectile ray check and the splash ray check, so a splash overwrites it.
   */
  protected Collision collisionTrace = new Collision();

	/**
	 * Vector math
	 */
  protected Vector3 vectorMath = new Vector3();

  protected float forceVector[] = new float[3];

  /**
   * Entities capabile of affecting the world
   */
  private Vector combatEntities = new Vector(0);
	
	/**
	 * Registers with the server and loads the ammunition factory
	 */ 
	public CombatManager(MuseServer world, SystemInterface systemInterface) {
		
		// locale stays null until setLocale2 is called, and collision checks and events need it.
		world.addLocaleChangedListener(this);
	
		PropertiesManager pm = PropertiesManager.getPropertiesManager();
    String worldServer = pm.getStringProperty("worldServer", "metaworld");

    // With the default setting this builds media.prod.metaworld.combat.AmmunitionFactoryImpl,
    // created through its no-argument constructor.
    String projPackage = "media.prod." + worldServer;
    Class[] projParams = {};
    Object[] pArgs = {};
  
    ammunitionFactory = (AmmunitionFactory)Instantiator.create(projPackage + ".combat.AmmunitionFactoryImpl", projParams, pArgs);
    ammunitionFactory.preLoadProjectiles(world.getSkinManager());
	}
	

	/**
	 * Adds a locale to this combat manager
	 * @param locale2 the locale to use
	 */
	public void setLocale2(Locale locale2) {
		// The Locale must be a LocaleMind, or the cast throws ClassCastException.
		locale = (LocaleMind)locale2;
	}

	/**
	 * Update projectiles
	 */
	public void updateProjectiles() {
    Projectile projectile;
		// currentTime only advances while projectiles exist, and removeProjectile stamps explosion
		// starts with it.
		if (projectiles.size() > 0) {
      currentTime  = TimeKeeper.getRawTime();

			// Removing at index p shifts the next projectile into slot p, so that one is skipped
			// this pass and handled on the next call. advanceProjectile can also remove entries.
			for (int p=0; p < projectiles.size(); p++) {
        projectile = (Projectile)projectiles.elementAt(p);
        switch(projectile.type) {
          case 0:
            if (projectile.doExplosion) {
              // Frames advance only after more than STEP_MS, so three frames take over 300 ms
              // before removal.
              if (currentTime-projectile.lastTime > STEP_MS) {
                projectile.lastTime = currentTime;
                projectile.cf++;
                if (projectile.cf == 3) {
                  projectile.cf = 0;
                  projectile.doExplosion = false;
                  projectiles.removeElement(projectile);
                }
              }
            } else {
              advanceProjectile(projectile);
            }
            break;

          case 1:
            if (projectile.doExplosion) {
              // Four steps of over 300 ms each take more than 1.2 s, after which the explosion
              // fields return to their defaults.
              if (currentTime-projectile.lastTime > EXPLOSION_STEP_MS) {
                projectile.lastTime = currentTime;
                projectile.cf++;
                if (projectile.cf == 4) {
                  projectile.cf = 0;
                  projectile.doExplosion = false;
                  projectile.explosionWidth = DEFAULT_EXPLOSION_SIZE;
                  projectile.explosionHeight = DEFAULT_EXPLOSION_SIZE;
                  projectile.lastDistance = 0;
                  projectiles.removeElement(projectile);
                }
              }
            } else {
              advanceProjectile(projectile);
            }
            break;

          case 2:
            // Growing explosion
            if (projectile.doExplosion) {
              if (currentTime-projectile.lastTime > STEP_MS) {
                projectile.lastTime = currentTime;
                projectile.cf++;
                // Starting at 50, the size reaches 50 * 1.2^8, about 215, on the eighth step,
                // where it is reset to 50 and removed.
                projectile.explosionWidth *= 1.2f;
                projectile.explosionHeight *= 1.2f;
                if (projectile.cf == 8) {
                  projectile.cf = 0;
                  projectile.explosionWidth = DEFAULT_EXPLOSION_SIZE;
                  projectile.explosionHeight = DEFAULT_EXPLOSION_SIZE;
                  projectile.lastDistance = 0;
                  projectile.doExplosion = false;
                  projectiles.removeElement(projectile);
                }
              }
            } else {
              advanceProjectile(projectile);
            }
            break;

          case 3:
            if (projectile.doExplosion) {
              if (currentTime-projectile.lastTime > STEP_MS) {
                projectile.lastTime = currentTime;
                projectile.cf++;
                if (projectile.cf == 3) {
                  projectile.cf = 0;
                  projectile.doExplosion = false;
                  projectiles.removeElement(projectile);
                }
              }
            } else {
              advanceProjectile(projectile);
            }
            break;

				// This loop does not advance these types. They stay until removeProjectile
				// is called for them, and an exploding one is removed on its next update.
				case 4:
				case 8:
				case 9:
				case 11:
					if (projectile.doExplosion) {
						projectile.doExplosion = false;
						projectiles.removeElement(projectile);
					}
					break;

					case 5:
						if (projectile.doExplosion) {
							if (currentTime-projectile.lastTime > STEP_MS) {
								projectile.lastTime = currentTime;
								projectile.cf++;
								if (projectile.cf == 3) {
									projectile.cf = 0;
									projectile.doExplosion = false;
									projectiles.removeElement(projectile);
								}
							}
						} else {
							advanceProjectile(projectile);
						}
						break;

					case 6:
						if (projectile.doExplosion) {
							if (currentTime-projectile.lastTime > STEP_MS) {
								projectile.lastTime = currentTime;
								projectile.cf++;
								if (projectile.cf == 3) {
									projectile.cf = 0;
									projectile.doExplosion = false;
									projectiles.removeElement(projectile);
								}
							}
						} else {
							advanceProjectile(projectile);
						}
						break;

					// Explodes on the first update after being added, at its current pos, which
					// this class never moves for these types.
					case 10:
					case 12:
						sendProjectileEvent(projectile.type, 1, projectile);

            // Kill projectile
						projectiles.removeElement(projectile);						
						
            // Deal with damage of projectile to entities now
            applySplashDamage(projectile);

						break;

				case 7:
				case 13:
				case 14:
        // Unlisted types finish their explosion in a single update, with no frame timing.
        default:
					if (projectile.doExplosion) {
						projectile.doExplosion = false;
						projectiles.removeElement(projectile);
					} else {
						advanceProjectile(projectile);
					}
          break;
				}
		  }
    }
  }

  /**
   * Add a projectile
   */
  public void addProjectile(Projectile projectile) {
    // With prevPos equal to pos, resolveCollision skips tracing until the projectile first moves.
    projectile.prevPos[0] = projectile.pos[0];
    projectile.prevPos[1] = projectile.pos[1];
    projectile.prevPos[2] = projectile.pos[2];
		// cellID is fixed at launch. Splash damage later gathers entities around this cell, even
		// if the projectile has travelled elsewhere.
		projectile.cellID = projectile.originator.getCellID();
		projectile.setLaunchTime(TimeKeeper.getRawTime());

		// See if we are in the combat manager
    if (combatEntities.contains(projectile.originator) && projectile.ammoClass!=2) {
      // For example, speed 150 gives 1.5, which is raised to MIN_SPEED 2.0, and speed 500 gives
      // 5.0. Projectiles with ammoClass 2 or an unregistered originator keep the currentSpeed they
      // came with.
      projectile.currentSpeed = projectile.speed/100.0f;
			if (projectile.currentSpeed < MIN_SPEED) {
        projectile.currentSpeed = MIN_SPEED;
			}
		}

    projectiles.addElement(projectile);
	}

  /**
   * Register an entity with the combat manager
   * Something about this entity can affect the world
   */
	public final void registerEntity(Entity entity) {
    // Mark alive
    combatEntities.addElement(entity);

    // See if the entity has any orphan projectile this is needs to be reset from being at range
    for (int b=0; b< projectiles.size(); b++) {
      // Applies the same scaling as addProjectile, for projectiles launched before their
      // originator registered.
      Projectile projectile = (Projectile)projectiles.elementAt(b);
      if (projectile.originator == entity) {
        if (projectile.ammoClass != 2) {
          projectile.currentSpeed = projectile.speed/100.0f;
          if (projectile.currentSpeed < MIN_SPEED) {
            projectile.currentSpeed = MIN_SPEED;
          }
        }
      }
    }
  }

  /**
   * Removes the given entity from the combat manager.
   * Something about this entity can affect the world, but is no longer registered.
   */
  public final void unregisterEntity(Entity entity) {
    // Vector.removeElement drops only the first match. registerEntity does not check for
    // duplicates, so each registration needs its own removal.
    combatEntities.removeElement(entity);
  }

  /**
   * Remove a projectile from the update table.
   * Normally this is done because the projectile hit something, and will
   * thus "explode", running the projectile's explosion animation
   * in a one-time loop, then the projectile is destroyed.
   * @param projectile the projectile to remove
   * @param explode whether or not to explode on removal
   */
  public void removeProjectile(Projectile projectile, boolean explode) {
    // When exploding, the projectile stays in the list with doExplosion set. updateProjectiles
    // plays its frames and removes it later.
    if (explode) {
      projectile.doExplosion = true;
      projectile.drawFlare = false;
      // The first explosion frame is timed from the last update's timestamp, not from the current
      // clock.
      projectile.lastTime = currentTime;

      // Send projectile's 'explode' sound event
			switch (projectile.type) {
				case 0:
          sendProjectileEvent(projectile.type, 1, projectile);
					break; 

				// Types 1 and 13 explode without a sound event.
				case 1:
				case 13:
					break;

				case 2:
          sendProjectileEvent(projectile.type, 1, projectile);
					// Type 2 deals its splash at the moment of impact. Types 10 and 12 do it in
					// updateProjectiles.
					applySplashDamage(projectile);
					break; 
					
				case 3:
          sendProjectileEvent(projectile.type, 1, projectile);
					break; 

				case 4:
          sendProjectileEvent(projectile.type, 1, projectile);
					break;
					
				case 5:
          sendProjectileEvent(projectile.type, 1, projectile);
					break;
					
				case 6:
          sendProjectileEvent(projectile.type, 1, projectile);
					break;
					
				case 7:
          sendProjectileEvent(projectile.type, 1, projectile);
					break;
					
				case 14:
          sendProjectileEvent(projectile.type, 1, projectile);
					break;
		
				default:
					Log.logInfo("Sending sound event for unknown projectile type: " + projectile.type + ".");
          sendProjectileEvent(projectile.type, 1, projectile);
			}
		} else {
			// Known types need no 'no-explode' event
			switch (projectile.type) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 13:
				case 14:
					break;

				default:
					Log.logInfo("Invalid projectile type: " + projectile.type + " specified.");
			}
			
			// currentSpeed returns to the full speed, undoing the /100 scaling from addProjectile.
			projectile.currentSpeed = projectile.speed;
				
		  // Remove
		  projectiles.removeElement(projectile);
    }
	}

  /**
   * Move a projectile based upon the round timing
   * @param projectile the projectile to advance
   */
	private void advanceProjectile(Projectile projectile) {
    float elapsedSeconds = (float)(TimeKeeper.getRawTime() - projectile.launchTime) / 1000.0f;
		// For example, currentSpeed 5 for 0.5 s gives a distance of 250.
		projectile.distance = projectile.currentSpeed * elapsedSeconds * 100.0f;		/* Convert from absolute to R3 units */

    // Clamped to maxDistance and traced from startPos, so the last check covers the whole path.
    // resolveCollision ends the flight by testing distance == maxDistance, which holds only
    // through this exact assignment.
    if (projectile.distance > projectile.maxDistance) {
      projectile.distance = projectile.maxDistance;
      projectile.prevPos[0] = projectile.startPos[0];
      projectile.prevPos[1] = projectile.startPos[1];
      projectile.prevPos[2] = projectile.startPos[2];
    }
		
    // Calculate new rocket position
	  projectile.pos[0] = projectile.startPos[0] + ((float)(projectile.distance * projectile.delta[0]));
    if (projectile.affectedByGravity) {
      // The drop after t seconds is 490.5 * t * t: about 122.6 units at 0.5 s and 490.5 at 1 s.
      // Only y is affected.
      projectile.pos[1] = projectile.startPos[1] + ((float)(projectile.distance * projectile.delta[1] - 490.5f * elapsedSeconds * elapsedSeconds)); /* Half of g in cm/s^2 */
    } else {
      projectile.pos[1] = projectile.startPos[1] + ((float)(projectile.distance * projectile.delta[1]));
    }
    projectile.pos[2] = projectile.startPos[2] + ((float)(projectile.distance * projectile.delta[2]));

		// Resolve the projectile against the world
		resolveCollision(projectile);

		// Save the positions - even re-intersected ones
    projectile.prevPos[0] = projectile.pos[0];
    projectile.prevPos[1] = projectile.pos[1];
    projectile.prevPos[2] = projectile.pos[2];
	}

  /**
   * Check a projectile against entities and the world
   */
  private final void resolveCollision(Projectile projectile) {
		// Trace from the prevPos to the new position
    if ((projectile.pos[0] == projectile.prevPos[0]) &&
				(projectile.pos[1] == projectile.prevPos[1]) && 
				(projectile.pos[2] == projectile.prevPos[2])) {
      // Rocket not moved
      return;
		}

    if (locale.checkProjectileRay(collisionTrace, projectile, projectile.prevPos, projectile.pos, projectile.originator)) {
			// Outside a combat cell, any hit drops the projectile without exploding, and the flag
			// is set only afterwards.
			if (projectile.isInCombatCell) {
        // Explode the rocket against whatever it hit
				if (collisionTrace.hasEntityName()) {
					
					// Surfaces with param 1 just absorb the projectile
					if (collisionTrace.getShader().getSurfaceParam(1)) {
						// Absorbed before the victim lookup, so there is no score, damage or
						// force.
						removeProjectile(projectile, false);
						return;
					}
					
          // victim is kept on the projectile so that applySplashDamage skips it.
          projectile.victim = locale.getEntity(collisionTrace.getEid());

					// Apply score
					if (projectile.victim.isType(8388608)) {
						((GoalMind) projectile.victim).score(projectile.damage);
					}

					// Damage victim
					collisionTrace.getIntersection(impactPoint);
          locale.doDamage(projectile.victim, projectile.damage, projectile.originator, projectile.damageType, impactPoint, projectile);

					// Do a direct impact impulse force if the projectile is so equipped
					if (projectile.impactRange>0) {
						// put the projectile at the impact to give us the reletive impact force
            projectile.pos[0] = impactPoint[0];
            projectile.pos[1] = impactPoint[1];
            projectile.pos[2] = impactPoint[2];
						// pos now holds the impact point, which the explosion events and any
						// splash damage use.
						vectorMath.set(projectile.delta);
						vectorMath.normalize();   
			
						// Apply the impact force
						vectorMath.scale(DIRECT_IMPULSE_FORCE * (projectile.damage/100.0f));

						// Apply an upwards knockback
						projectile.victim.getRotation(victimRotation);
						// For example, damage 50 gives 800 * 0.5 = 400 along the flight direction.
						vectorMath.rotateY(-victimRotation[1]);
						vectorMath.toFloats(forceVector);
						// y is overwritten after the rotation, so the upward push is the full
						// scaled force whatever the flight direction.
						forceVector[1] = DIRECT_IMPULSE_FORCE * (projectile.damage/100.0f);

						locale.applyForce(projectile.victim, forceVector, (byte) 21);						
					}

					// Remove the rocket
					removeProjectile(projectile, true);
					return;
				}
				
        // Back off projectile from the surface by some epsilon
				collisionTrace.getIntersection(impactPoint);
				// Intersection and normal are read before removeProjectile, because type 2 splash
				// damage runs another ray check through the same collisionTrace.
				collisionTrace.getNormal(impactNormal);

				// Surfaces with param 1 just absorb the projectile
				if (collisionTrace.getShader().getSurfaceParam(1)) {
					removeProjectile(projectile, false);
					return;
				}

				// Goto an epsilon off that surface
        projectile.pos[0] = impactPoint[0]+(impactNormal[0]*4);
        projectile.pos[1] = impactPoint[1]+(impactNormal[1]*4);
        projectile.pos[2] = impactPoint[2]+(impactNormal[2]*4);

				removeProjectile(projectile, true);
      } else {
        // Not in a combat cell
        removeProjectile(projectile, false);
				projectile.isInCombatCell = true;
			}
			
    } else {
			// Did it miss in my combat cell?
      if (!projectile.isInCombatCell) {
        // Not in a combat cell
        removeProjectile(projectile, false);
				projectile.isInCombatCell = true;
      }

			// Max distance reached?
      if (projectile.distance == projectile.maxDistance) {
        // Traveled as far as you can
        removeProjectile(projectile, false);
      }
    }
  }

  /**
   * Sends a hit event, then damages visible entities in range of the launch cell, scaled linearly
   * by distance. pos must already hold the explosion point.
   */
  protected void applySplashDamage(Projectile projectile) {
		// Send a projectile hit event
		WorldEvent we = locale.getEmptyWorldEvent(10, 0);
		// This event goes out before any damage, whether or not an entity is in range.
		we.producerEID = projectile.originator.getEntityID();
		we.paramA = projectile.impactRange;
		we.paramB = projectile.damage;
		we.paramC = projectile.type;
    we.pos[0] = projectile.pos[0];
    we.pos[1] = projectile.pos[1];
    we.pos[2] = projectile.pos[2];
		locale.disperseWorldEvent(we);

    // Get all entities around the projectile's cell which can be effected by this projectile and deal it out later
    Vector nearEntities = locale.getVisibleCellEntitys(projectile.cellID, false);
		if (nearEntities.size()>0) {
			for (int b=0; b<nearEntities.size(); b++) {
        Entity entity = (Entity)nearEntities.elementAt(b);
        if ((entity != projectile.victim) && (entity.isVisible())) {
          if ((entity.getSkin()!=null) && (entity.getCollisionType() > 0)) {
            // Get entity position
						if (entity.isInCombatCell()) {
              // Do a distance calculation - 100.0f is to convert us to meters
              entity.getPosition(entityPosition);
							// For example, entities 300 units apart give a dVal of 3.0.
							float dVal = (float)(Math.sqrt(((entityPosition[0] - projectile.pos[0]) * (entityPosition[0] - projectile.pos[0])) + 
                      ((entityPosition[1] - projectile.pos[1]) * (entityPosition[1] - projectile.pos[1])) + 
                      ((entityPosition[2] - projectile.pos[2]) * (entityPosition[2] - projectile.pos[2]))) / 100.0f);
							if (dVal < projectile.impactRange) {
								switch (projectile.type) {
                  case 2 :
                  case 10 : {
										// For example, impactRange 5 with an entity 2 m away gives
										// 0.6. At 5 m or more there is no splash.
										float percentage = (1.0f - (dVal / projectile.impactRange));

										// Type 1 entities get the hit event even when the ray
										// check below blocks the damage.
										if (entity.isType(1)) {
											// Send a hit sound
											WorldEvent hitMe = locale.getEmptyWorldEvent(19, 0);
											hitMe.producerEID = projectile.originator.getEntityID();
											hitMe.paramA = entity.getEntityID();
											hitMe.paramD = percentage;
											locale.disperseWorldEvent(hitMe);
										}

										// Damage and push happen only when the ray check returns
										// false.
										if (!locale.checkEntityRay(collisionTrace, projectile.originator, projectile.pos, entityPosition, entity, 2)) {
											// Create a percentage
                      int myDamage= (int)(projectile.damage * percentage);
											// Truncation to int means damage 10 at 0.05 gives 0,
											// which skips both damage and push.
											if (myDamage>0) {
												// Do damage
                        locale.doDamage(entity, myDamage, projectile.originator, projectile.damageType, null, projectile);

												vectorMath.setBetween(projectile.pos, entityPosition);
												vectorMath.normalize();
												// For example, 600 * 0.6 = 360, with the same value
												// for the vertical part below.
												vectorMath.scale(SPLASH_IMPULSE_FORCE * percentage);

												// Apply an upwards knockback
												entity.getRotation(victimRotation);
												vectorMath.rotateY(-victimRotation[1]);
												vectorMath.toFloats(forceVector);
												forceVector[1] = SPLASH_IMPULSE_FORCE * percentage;

												locale.applyForce(entity, forceVector, (byte) 20);						
											}
										}
										break; 
									}

                  case 12 :
										// Zero damage hit on entities of type 5
										if (entity.isType(5)) {
                      // Type 5 entities get zero damage with no range falloff and no ray check.
                      locale.doDamage(entity, 0, projectile.originator, projectile.damageType, null, projectile);
										}
										break;

                  default:
                    break;
                }
              }
            }
     			}
        }
			}
		}
  }


  /**
   * Clean up an entity
   */
	public final void removeEntity(Entity entity) {
    // Same removal as unregisterEntity, plus a debug line. Only the first matching entry is
    // removed.
    DebugLog.debugPrint(entity.getEntityName() + " was removed from Server combat manager.");
    // Remove from combat entities
    combatEntities.removeElement(entity);
  }

  /**
   * Sends a projectile sound event (event type 21) with the given subtype
   */
  protected final void sendProjectileEvent(int type, int action, Projectile projectile) {
		// Every caller here passes action 1, and paramA repeats the subtype.
		WorldEvent we = locale.getEmptyWorldEvent(21, type);

		we.producerEID = projectile.originator.getEntityID();
    we.paramA = projectile.type;
    we.paramB = projectile.cellID;
    we.paramC = action;
    we.paramD = 1.0f;

    we.paramG = projectile.originator.getEntityName();
    we.paramH = "default";

    we.pos[0] = projectile.pos[0];
    we.pos[1] = projectile.pos[1];
    we.pos[2] = projectile.pos[2];

		locale.disperseWorldEvent(we);
	}

  /**
   * Get the projectile factory to request extra projectiles
   */
  public AmmunitionFactory getAmmunitionFactory() {
    return ammunitionFactory;
  }

  public void releaseAmmunitionFactory() {
    // getAmmunitionFactory returns null after this.
    ammunitionFactory = null;
  }

}
