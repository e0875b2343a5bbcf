package muse.entity;

/**
 * Radar body is a map body that acts as a radar viewing item.
 */
public final class RadarBody extends MapBody
{

	private float radarRange;
	/**
	 * -7 is the handle before any sound is opened; the first soundname callback passes it to
	 * closeSound.
	 */
	private int soundHandle = -7;
	private boolean soundPlaying = false;

   /**
    * Initializer for Radar body, hooks up the sound and range properties
    */
   public void initialize()
   {
   	super.initialize( );
	
	// Registering and then forcing each callback applies the initial property values, so
	// soundHandle and radarRange are set before first use.
	getProperty( "soundname" ).setCallback( this );
	getProperty( "soundname" ).forceCallback( );
	
	getProperty( "radarRange" ).setCallback( this );
	getProperty( "radarRange" ).forceCallback( );
	
   }

   /**
    * Property overload for processing
    */
   protected void processPropertyChange( Property cp, String newValueString )
   {

		String pn = cp.getName( );

		if( pn.equals( "radarRange" ) )
		{
			// Read as an int and kept as a float.
			radarRange = cp.getInt( this );
		}
		else if ( pn.equals("soundname") )
		{
         	// The previous handle is closed before a new one replaces it.
         	theLocale.closeSound(soundHandle);
			soundHandle = theLocale.initSound(cp.getString(this), (byte)4, true);
		}

		// Parent handling runs after the local fields are updated.
		super.processPropertyChange( cp, newValueString );

   }
   
   public void playRadarSound( boolean play )
   {
   		// playSoundLoop is only called on a change of state, so repeated calls with the same value
   		// do nothing.
   		if( soundPlaying != play )
		{
			theLocale.playSoundLoop( soundHandle, play );
			soundPlaying = play;
		}
   }
   
	public float getRadarRange()
	{
		return( radarRange );
	}

	/**
	 * Overloaded for first person functionality
	 */
	public int getFirstPersonViewType( )
	{
		return 11;
	}

    public void nowCurrentItem(boolean current)
    {
        // Deselecting always stops the loop and resets the flag, whatever the current state.
        if (!current) {
            theLocale.playSoundLoop( soundHandle, false );
            soundPlaying = false;
        }
    }
   
}
