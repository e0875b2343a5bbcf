/*
 * Plays vomit sounds and two particle systems at the mutant's mouth each time doFx becomes true.
 * initialize loads both sound handles, opens both particle systems when a locale exists, and
 * registers for doFx. skinBound finds the c_mouth contact point on the bound skin and enables its
 * location computing. processPropertyChange then reads that point's world position and rotation to
 * place both systems before playing them, and destroyed closes the systems.
 */
package media.prod.kvs.entity;

import java.util.Random;

import muse.entity.AnimatedBody;
import muse.entity.LocaleBody;
import muse.entity.Property;
import muse.renderer.ParticleManager;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;
import muse.util.particle.ParticleSystem;

public class VomitMutantBody extends AnimatedBody
{
  /**
   * Sound and particle handles hold -7 until initialize assigns them.
   */
  private int vomitSoundOne = -7;
  private int vomitSoundTwo = -7;

  private static final String vomitParticleFile = "vomit.dpe";
  private static final String vomitParticleFile2 = "vomit2.dpe";

  private ParticleManager particleManager;
  private int vomitParticleIdOne = -7;
  private int vomitParticleIdTwo = -7;

  private float[] mouthPosition = new float[3];
  private float[] mouthRotation = new float[3];
  private ParticleSystem vomitSystemOne;
  private ParticleSystem vomitSystemTwo;
  private ContactPoint mouthContact = null;

  private Random random = new Random();

  /**
   * Method override. Loads the vomit sounds and particle systems, listens for changes 
   * to the <code>doFx</code> property and sets the bounding box.
   */
  public void initialize()
  {
    super.initialize();
    vomitSoundOne = addSound( "wasteball/zombie_vomits.wav" );
    vomitSoundTwo = addSound( "wasteball/zombie_vomits02.wav" );
    if( theLocale != null )
    {
      // The cast requires the locale to be a LocaleBody; with no locale, the manager, ids and
      // systems keep their initial values.
      particleManager = ( ( LocaleBody )theLocale ).getParticleManager();
      // Each file gets its own system id. getSystem returns the object that is later positioned
      // and rotated.
      vomitParticleIdOne = particleManager.openSystem( vomitParticleFile );
      vomitSystemOne = particleManager.getSystem( vomitParticleIdOne );
      vomitParticleIdTwo = particleManager.openSystem( vomitParticleFile2 );
      vomitSystemTwo = particleManager.getSystem( vomitParticleIdTwo );
    }
    getProperty( "doFx" ).setCallback( this );

    // A 30 by 170 by 10 bounding box, set the same way as in the mind classes.
    int[] boundingBox = { 30, 170, 10 };
    setProperty( this, ( byte )4, "boundingBox", 3, boundingBox, null );
  }

  public void skinBound( Skin skin )
  {
    super.skinBound( skin );
    // If either skin or locale is missing, mouthContact is left as it was.
    if( skin != null && theLocale != null )
    {
      mouthContact = skin.getContactPoint( "c_mouth" );
      if( mouthContact != null )
      {
        // Location computing is switched on, then computeContactPoints is run once for currentTime
        // with the entity's present position and rotation.
        mouthContact.enableLocationComputing
          ( true );
        getPosition( mouthPosition );
        getRotation( mouthRotation );
        skin.computeContactPoints
          ( currentTime, mouthPosition, mouthRotation, false, false );
      }
    }
  }

  /**
   * Method override. Closes the particle systems and releases references.
   */
  public final void destroyed()
  {
    // Closes the ids opened in initialize. When no manager was obtained, nothing is closed.
    if( particleManager != null )
    {
      particleManager.closeSystem( vomitParticleIdOne );
      particleManager.closeSystem( vomitParticleIdTwo );
    }
    particleManager = null;
    vomitSystemOne = null;
    vomitSystemTwo = null;
    super.destroyed();
  }


  protected void processPropertyChange( Property property, String valueString )
  {
    if( property.getName().equals( "doFx" ) )
    {
      if( property.getBoolean( this ) )
      {
        if( random.nextBoolean() )
          theLocale.playSound( vomitSoundOne );
        else
          theLocale.playSound( vomitSoundTwo );
        // Requires that skinBound found c_mouth and that initialize obtained the manager and both
        // systems. The same arrays that skinBound filled with entity values now receive the
        // mouth's world placement.
        mouthContact.getWorldPos( mouthPosition );
        mouthContact.getWorldRot( mouthRotation );
        // Both systems share the mouth's placement and are put in this entity's cell before being
        // played.
        vomitSystemOne.setAbsolutePosition( mouthPosition, getCellID() );
        vomitSystemOne.setRotation( mouthRotation );
        vomitSystemTwo.setAbsolutePosition( mouthPosition, getCellID() );
        vomitSystemTwo.setRotation( mouthRotation );
        particleManager.playSystem( vomitParticleIdOne );
        particleManager.playSystem( vomitParticleIdTwo );
      }
    }
    // Runs for every property after the effect, so the base class sees doFx too.
    super.processPropertyChange( property, valueString );
  }

}
