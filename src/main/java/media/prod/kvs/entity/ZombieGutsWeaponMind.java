/*
 * Hides a dropped zombie guts weapon once its drop delay runs out. A change of free to false
 * records the game time as dropTime and sets an 8 by 8 by 8 bounding box. A later update, more
 * than 30000 after that drop, sets hidden and sets free back to true. Autopickup also sets free to
 * true.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.entity.Property;
import muse.util.TimeKeeper;
import muse.util.DebugLog;

public class ZombieGutsWeaponMind extends ThrowingWeaponMind
{
  private static final long hideDelayMillis = 30000;
  /**
   * -1 means no drop yet, so update's dropTime > 0 test keeps the timer from firing before the
   * first drop.
   */
  private long dropTime = -1;
  private static final int[] boundingBoxSize = new int[]{ 8, 8, 8 };
  /**
   * Method override. Sets the default values of the entity's properties.
   */
  public void initPropertyInfo()
  {
    super.initPropertyInfo();
    try
    {
      getPropertyInfo( "skin" ).setDefault( "ct_wpn_ribs_01" );
      getPropertyInfo( "icon" ).setDefault( "hud/cemetery/ct_wpn_launcher.png" );
      getPropertyInfo( "inventoriable" ).setDefault( new Boolean( true ) );
      getPropertyInfo( "initialAmmo" ).setDefault( new Integer( 2 ) );
    }
    catch( InvalidPropertyValueException ipve )
    {
      DebugLog.warnWithException
        ( "Invalid property set for " + getClass().getName(), ipve );
    }
  }

  public String getBaseEntityName()
  {
    return "hs_wpn_zombiegun_guts";
  }

  protected void onAutopickup()
  {
    super.onAutopickup();
    setProperty( "free", true );
  }


  /**
   * Method override. Hides the weapon when its parent is entity 4 and listens for 
   * changes to the <code>free</code> property.
   */
  public void initialize()
  {
    super.initialize();
    if( getParentEID() == 4 )
      setProperty( "hidden", true );
    // The callback lets processPropertyChange see each change of free, and the drop timer starts
    // from there.
    getProperty( "free" ).setCallback( this );
  }

  public void update( long currentTime )
  {
    super.update( currentTime );
    // Example: dropped at 5000, the weapon is hidden at the first update after 35000. Because
    // hidden is then true, the test fails and it does not fire again while the weapon stays
    // hidden.
    if( ( ( currentTime - dropTime ) > hideDelayMillis ) && 
        !getPropertyBool( "hidden" ) && dropTime > 0 )
    {
      setProperty( "hidden", true );
      setProperty( "free", true );
    }
  }
  
  protected void processPropertyChange( Property property, String valueString )
  {
    super.processPropertyChange( property, valueString );
    // Base processing runs first, and the timer starts only when free has become false.
    if( property.getName().equals( "free" ) && 
        !getPropertyBool( "free" ) )
    {
      dropTime = TimeKeeper.getGameTime();
      setProperty( this, ( byte )4, "boundingBox", 
                   3, boundingBoxSize, null );
    }
  }
}
