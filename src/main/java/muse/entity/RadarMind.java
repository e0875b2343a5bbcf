package muse.entity;

import muse.util.DebugLog;

/**
 * Mind for the radar item.
 */
public final class RadarMind extends MapMind
{
   /**
    * Initializer for Radar mind, enables its sound
    */
   public void coreInitialize( Locale locale )
   {
   	
	super.coreInitialize( locale );

	enableSound( );		// yes play the sound as it is one...
	
   }

	public void initPropertyInfo( )
	{


        super.initPropertyInfo( );

		try
		{

			// The length bound 0..Integer.MAX_VALUE lets the string default be any length.
			addPropertyInfo( new PropertyInfo( "soundname", 0, Integer.MAX_VALUE, 
								"radar_ping.wav" ), 1, 1, 0 );

			// The default of 3000 must lie within 0..Integer.MAX_VALUE or the constructor throws.
			addPropertyInfo( new PropertyInfo( "radarRange", 0, Integer.MAX_VALUE, 
								3000 ), 1, 1, 0 );
								
			// Map properties the radar does not use.
			getPropertyInfo( "cellList" ).setNotUsed( );
			getPropertyInfo( "hasNameTags" ).setNotUsed( );

		}
    	catch ( InvalidPropertyValueException e )
		{

    		// A failure is only logged, and properties after the one that threw are not added.
    		DebugLog.warnWithException( 
				"Invalid property information specified for entity "
				+ getEntityName( ), e );

		}

	}

}
