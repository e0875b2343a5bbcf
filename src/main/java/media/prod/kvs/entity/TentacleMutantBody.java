/*
 * Plays a randomly chosen tentacle sound each time the doFx property changes to true. initialize
 * loads the sound handles and registers this body as the doFx callback, which is how
 * processPropertyChange receives those changes.
 */
package media.prod.kvs.entity;

import java.util.Random;

import muse.entity.AnimatedBody;
import muse.entity.Property;

public class TentacleMutantBody extends AnimatedBody
{
  /**
   * Holds -7 until initialize replaces it with the handle returned by addSound.
   */
  private int tentacleSoundOne = -7;
  private int tentacleSoundTwo = -7;

  private Random random = new Random();

  /**
   * Method override. Loads the tentacle sounds and listens for changes to the 
   * <code>doFx</code> property.
   */
  public void initialize()
  {
    super.initialize();
    tentacleSoundOne = addSound( "wasteball/zombie_tentacle03.wav" );
    tentacleSoundTwo = addSound( "wasteball/zombie_tentacle03.wav" );
    getProperty( "doFx" ).setCallback( this );
  }

  protected void processPropertyChange( Property property, String valueString )
  {
    if( property.getName().equals( "doFx" ) )
    {
      // Only a true value plays a sound, so a change to false is silent. nextBoolean picks either
      // handle with even odds.
      if( property.getBoolean( this ) )
        if( random.nextBoolean() )
          theLocale.playSound( tentacleSoundOne );
        else
          theLocale.playSound( tentacleSoundTwo );
    }
    // Called for every property, doFx included, so the base class still processes each change.
    super.processPropertyChange( property, valueString );
  }

}
