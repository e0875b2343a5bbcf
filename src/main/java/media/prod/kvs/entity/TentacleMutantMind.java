/*
 * Damages tracked entities that come near a mutant whose animation alternates between arms up and
 * arms down. initialize seeds the tracked ids from entities named npc01 to npc06, and world events
 * of types 4 and 18 add or remove ids. update runs checkNearbyEntities at most once per interval.
 * That method damages any colliding entity inside the bubble, and while the arms are raised it
 * also damages one inside the arm band, setting doFx so the body plays its sound. The position and
 * facing used in these checks are read once, in initialize.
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

public class TentacleMutantMind extends AnimatedMind
{
  private static final float bubbleRadius = 40;
  /**
   * Only bubbleRadius and armReachDistance are compared with a distance. armSwingMinDistance and
   * armHitMaxDistance are compared with the value of facingVector.angleWith, so together they
   * bound an angle band.
   */
  private static final float armSwingMinDistance = 40;
  private static final float armHitMaxDistance = 70;
  private static final float armReachDistance = 160;
  /**
   * Checks run only when more than this much update time has passed since the last one.
   */
  private static final int updateIntervalMillis = 500;

  /**
   * Set by sequenceEnded: true while ARMS_UP plays and false while ARMS_DOWN plays. Arm hits are
   * tested only while it is true.
   */
  private boolean armsRaised = false;
  private long lastUpdateTime = 0;
  /**
   * Boxed Integer ids. Adds are not checked for duplicates, so an id added twice is checked once
   * per copy, and remove(Object) drops only its first copy.
   */
  private List nearbyEntityIds = new ArrayList();
  /**
   * Scratch vectors and arrays reused on every check rather than allocated per call. initialize
   * also borrows otherPosition to hold rotation angles.
   */
  private Vector3 offsetVector = new Vector3();
  private Vector3 facingVector = new Vector3();
  private float[] ownPosition = new float[3];
  private float[] otherPosition = new float[3];

  /**
   * Method override. Registers for world events, caches the mutant's facing and 
   * position and collects the nearby npcs.
   */
  public void initialize()
  {
    super.initialize();
    if( theLocale != null )
    {
      // Types 4 and 18 drive the add and remove branches of handleWorldEvent. Registration is
      // skipped when there is no locale.
      theLocale.registerForEvent( this, 4, 0 );
      theLocale.registerForEvent( this, 18, 0 );
    }
    // Facing starts as +Z and is turned by the entity's rotation angles.
    facingVector.set( 0, 0, 1 );
    getRotation( otherPosition );
    facingVector.rotateByAngles( otherPosition );

    getPosition( ownPosition );
    Entity currentNearbyEntity;
    // ii runs from 1 to 6, so npc01 through npc06 are looked up. Names that resolve to no entity
    // are skipped.
    for( int ii = 1; ii < 7; ii++ )
    {
      currentNearbyEntity = localeCore.getEntityByName( "npc0" + ii );
      if( currentNearbyEntity != null )
        nearbyEntityIds.add( new Integer( currentNearbyEntity.getEntityID() ) );
    }
    // Starts the cycle: when ARMS_DOWN ends, sequenceEnded switches to ARMS_UP, and the reverse.
    setProperty( "animation", "ARMS_DOWN" );
    int[] boundingBox = { 40, 170, 10 };
    // Sets a 40 by 170 by 10 bounding box through the property system.
    setProperty( this, ( byte )4, "boundingBox", 3, boundingBox, null );
  }

  /**
   * Method override. Sets the default values of the entity's properties.
   */
  public void initPropertyInfo()
  {
    super.initPropertyInfo();
    try
    {
      Property prop = null;
      // doFx is set by checkNearbyEntities on an arm hit, and TentacleMutantBody listens for its
      // changes.
      addPropertyInfo( new PropertyInfo( "doFx", false ), 1, 1, 16 );
      getPropertyInfo( "skin" ).setDefault( "ks_char_zombie_01" );
      getPropertyInfo( "animation" ).setDefault( "ARMS_DOWN" );
      getPropertyInfo( "loop" ).setDefault( new Boolean( false ) );
    }
    catch( InvalidPropertyValueException ipve )
    {
      DebugLog.warnWithException
        ( "Invalid property set for " + getClass().getName(), ipve );
    }
  }

  public String getBaseEntityName()
  {
    return "ks_char_zombie";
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
    // The null check lets a second call to destroyed skip clearing the list that the first call
    // released.
    if( nearbyEntityIds != null )
      nearbyEntityIds.clear();
    nearbyEntityIds = null;
    offsetVector = null;
    facingVector = null;
    super.destroyed();
  }

  /**
   * Method override. Adds or removes tracked entity ids for the registered events.
   *
   * @param evt the received <code>WorldEvent</code>.
   */
  public synchronized void handleWorldEvent( WorldEvent evt )
  {
    super.handleWorldEvent( evt );
    // Type 4 carries the id to add in paramA, and type 18 carries the id to drop in paramC.
    // Removing an id that is absent leaves the list unchanged.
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
    // Example: with lastUpdateTime at 1000, a call at 1500 skips (500 is not greater than 500),
    // and a call at 1501 checks and stores 1501.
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
      // An id whose entity no longer exists, or whose collision type is 0, is skipped but stays in
      // the list.
      currentNearbyEntity = localeCore.getEntity( ( Integer )nearbyEntityIds.get( ii ) );
      if( currentNearbyEntity != null &&
          currentNearbyEntity.getCollisionType() != 0 )
      {
        currentNearbyEntity.getPosition( otherPosition );
        // Points from the mutant to the other entity, so its length is the distance between them.
        offsetVector.setBetween( ownPosition, otherPosition );
        // The bubble test comes first, so an entity closer than 40 is damaged whatever the arms
        // are doing, and at most once per pass.
        if( offsetVector.length() < bubbleRadius )
        {
          Log.logInfo
            ( "TentacleMutantMind - You have entered the mutants bubble, you will be damamged." );
          dispatchDamageEvent( currentNearbyEntity );
        }
        else if( armsRaised )
        {
          // Example: an angle of 55 at distance 100 is a hit. An angle of 30, or a distance of
          // 170, is not.
          float angleBetween = facingVector.angleWith( offsetVector );
          if( angleBetween > armSwingMinDistance &&
              angleBetween < armHitMaxDistance &&
              offsetVector.length() < armReachDistance )
          {
            Log.logInfo
              ( "TentacleMutantMind - You have hit the mutants arms, you will be damamged." );
            // Triggers the tentacle sound in the body through its doFx callback.
            setProperty( "doFx", true );
            dispatchDamageEvent( currentNearbyEntity );
          }
        }
      }
    }
  }

  public void sequenceEnded( AnimationSequence seq )
  {
    // Each finished sequence starts the other one, so the arms alternate, and armsRaised always
    // matches the animation now playing.
    if( seq.name.equalsIgnoreCase( "ARMS_UP" ) )
    {
      setProperty( "animation", "ARMS_DOWN" );
      armsRaised = false;
    }
    else if( seq.name.equalsIgnoreCase( "ARMS_DOWN" ) )
    {
      setProperty( "animation", "ARMS_UP" );
      armsRaised = true;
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
