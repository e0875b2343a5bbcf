/*
 * Drives a vomiting mutant through a NEUTRAL, START_VOMIT, VOMIT, STOP_VOMIT cycle and damages
 * tracked entities. Tracked ids come from entities named npc01 to npc06, from type 4 events (add
 * paramA) and from type 18 events (remove paramC). At most once per 300 of update time,
 * checkNearbyEntities damages any colliding entity within damageRadius. Otherwise, while VOMIT
 * plays, it damages one inside the vomit cone; while NEUTRAL plays, an entity in that cone starts
 * a cycle. sequenceEnded advances the stages and sets doFx as VOMIT begins, so the body plays its
 * effect.
 */
package media.prod.kvs.entity;

import java.util.ArrayList;
import java.util.List;

import muse.math.Vector3;
import muse.entity.AnimatedMind;
import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.entity.WorldEvent;
import muse.util.Log;
import muse.util.character.AnimationSequence;
import muse.util.DebugLog;

public class VomitMutantMind extends AnimatedMind
{
  /**
   * damageRadius and vomitRange are compared with a distance. vomitHitRadius is compared with the
   * value of facingVector.angleWith, so it is the cone's half-width.
   */
  private static final float damageRadius = 29;
  private static final float vomitRange = 200;
  private static final float vomitHitRadius = 20;
  private static final int updateIntervalMillis = 300;

  /**
   * vomitStarted spans START_VOMIT through STOP_VOMIT and blocks a new cycle. isVomiting covers
   * only VOMIT, the one window in which cone hits deal damage.
   */
  private boolean vomitStarted = false;
  private boolean isVomiting = false;
  private long lastUpdateTime = 0;
  private List nearbyEntityIds = new ArrayList();
  private Vector3 offsetVector = new Vector3();
  private Vector3 facingVector = new Vector3();
  private float[] ownPosition = new float[3];
  private float[] otherPosition = new float[3];

  /**
   * Method override. Sets the default values of the entity's properties.
   */
  public void initPropertyInfo()
  {
    super.initPropertyInfo();
    try
    {
      Property prop = null;
      addPropertyInfo( new PropertyInfo( "doFx", false ), 1, 1, 16 );
      // initialize switches loop on for NEUTRAL, and every stage change sets loop explicitly.
      getPropertyInfo( "loop" ).setDefault( new Boolean( false ) );
      getPropertyInfo( "animation" ).setDefault( "NEUTRAL" );
      getPropertyInfo( "skin" ).setDefault( "ks_char_zombievomit_01" );
    }
    catch( InvalidPropertyValueException ipve )
    {
      DebugLog.warnWithException
        ( "Invalid property set for " + getClass().getName(), ipve );
    }
  }

  public String getBaseEntityName()
  {
    return "wb_char_vomitmutant";
  }

  /**
   * Method override. Registers for world events, caches the mutant's facing and 
   * position, starts the neutral animation and collects the nearby npcs.
   */
  public void initialize()
  {
    super.initialize();
    if( theLocale != null )
    {
      theLocale.registerForEvent( this, 4, 0 );
      theLocale.registerForEvent( this, 18, 0 );
    }
    facingVector.set( 0, 0, 1 );
    // otherPosition temporarily holds the rotation angles that turn the +Z facing.
    getRotation( otherPosition );
    facingVector.rotateByAngles( otherPosition );

    getPosition( ownPosition );
    // NEUTRAL loops until checkNearbyEntities switches loop off and starts START_VOMIT.
    setProperty( "loop", true );
    setProperty( "animation", "NEUTRAL" );

    Entity currentNearbyEntity;
    // ii runs from 1 to 6, so npc01 to npc06 are looked up. Missing names are skipped.
    for( int ii = 1; ii < 7; ii++ )
    {
      currentNearbyEntity = localeCore.getEntityByName( "npc0" + ii );
      if( currentNearbyEntity != null )
        nearbyEntityIds.add( new Integer( currentNearbyEntity.getEntityID() ) );
    }
  }

  /**
   * Method override. Unregisters from world events and releases references.
   */
  public void destroyed()
  {
    if( theLocale != null )
    {
      theLocale.unregisterForEvent( this, 4 );
      theLocale.unregisterForEvent( this, 18 );
    }
    // The null check lets a repeated destroyed call pass over the already released list.
    if( nearbyEntityIds != null )
      nearbyEntityIds.clear();
    nearbyEntityIds = null;
    offsetVector = null;
    facingVector = null;
    super.destroyed();
  }

  /**
   * Method override. Adds or removes tracked entity ids for the registered events.
   */
  public synchronized void handleWorldEvent( WorldEvent evt )
  {
    super.handleWorldEvent( evt );
    // Removing an id that is absent leaves the list unchanged. An id added twice needs two type 18
    // events to leave.
    if( evt.getType() == 4 )
    {
      nearbyEntityIds.add( new Integer( evt.paramA ) );
    }
    else if( evt.getType() == 18 )
    {
      Integer idToRemove = new Integer( evt.paramC );
      nearbyEntityIds.remove( idToRemove );
    }
  }

  public void update( long currentTime )
  {
    super.update( currentTime );
    // Example: with lastUpdateTime at 0, a call at 300 skips (300 is not greater than 300), and a
    // call at 301 checks and stores 301.
    if( currentTime - lastUpdateTime > updateIntervalMillis )
    {
      lastUpdateTime = currentTime;
      checkNearbyEntities();
    }
  }

  private void checkNearbyEntities()
  {
    Entity currentNearbyEntity;
    for( int ii = 0; ii < nearbyEntityIds.size(); ii++ )
    {
      // Unknown ids, and entities with collision type 0, are skipped without being removed.
      currentNearbyEntity = localeCore.getEntity( ( Integer )nearbyEntityIds.get( ii ) );
      if( currentNearbyEntity != null &&
          currentNearbyEntity.getCollisionType() != 0 )
      {
        currentNearbyEntity.getPosition( otherPosition );
        offsetVector.setBetween( ownPosition, otherPosition );
        // Checked first, so an entity closer than 29 is damaged in any stage and cannot also reach
        // the cone branches in the same pass.
        if( offsetVector.length() < damageRadius )
        {
          Log.logInfo
            ( "VomitMutantMind - You have entered the mutants bubble, you will be damamged." );
          dispatchDamageEvent( currentNearbyEntity );
        }
        else if( isVomiting )
        {
          float angleBetween = facingVector.angleWith( offsetVector );
          if( angleBetween < vomitHitRadius && offsetVector.length() < vomitRange )
          {
            Log.logInfo( "VomitMutantMind - You have hit the mutant's vomit, you will be damamged." );
            dispatchDamageEvent( currentNearbyEntity );
          }
        }
        else if( !vomitStarted )
        {
          float angleBetween = facingVector.angleWith( offsetVector );
          if( angleBetween < vomitHitRadius && offsetVector.length() < vomitRange )
          {
            setProperty( "loop", false );
            setProperty( "animation", "START_VOMIT" );
            // Set at once, so later entities in this same pass cannot restart the cycle.
            vomitStarted = true;
          }
        }
      }
    }
  }

  public void sequenceEnded( AnimationSequence seq )
  {
    // Each stage's end starts the next. Only the end of STOP_VOMIT clears vomitStarted, which lets
    // the cone start a new cycle.
    if( seq.name.equalsIgnoreCase( "START_VOMIT" ) )
    {
      setProperty( "loop", false );
      setProperty( "animation", "VOMIT" );
      setProperty( "doFx", true );
      isVomiting = true;
    }
    else if( seq.name.equalsIgnoreCase( "VOMIT" ) )
    {
      setProperty( "loop", false );
      setProperty( "animation", "STOP_VOMIT" );
      isVomiting = false;
    }
    else if( seq.name.equalsIgnoreCase( "STOP_VOMIT" ) )
    {
      setProperty( "loop", true );
      setProperty( "animation", "NEUTRAL" );
      vomitStarted = false;
    }
    super.sequenceEnded( seq );
  }

  protected void dispatchDamageEvent( Entity targetEntity )
  {
    // producerEID and paramG identify this mutant, paramA and paramH the target, and paramB this
    // mutant's cell.
    WorldEvent dmgEvent = localeCore.getEmptyWorldEvent( 25, 3 );
    dmgEvent.producerEID = getEntityID();
    dmgEvent.paramA = targetEntity.getEntityID();
    dmgEvent.paramB = getCellID();
    dmgEvent.paramG = getEntityName();
    dmgEvent.paramH = targetEntity.getEntityName();
    localeCore.disperseWorldEvent( dmgEvent );
  }
}
