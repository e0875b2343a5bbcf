package muse.entity;

import java.util.Vector;

import muse.util.CharDelimitedTokens;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * Server side mind of an interactive map.  Setting requestControl to a
 * contact point name applies that hotspot through applyControl; next and
 * previous step through the hotspots.
 * 
 * The first contact point is applied when applyControl has not been set.
 *
 * @see InteractiveMapBody
 * @see Hotspot
 */
public class InteractiveMapMind extends EntityMind
{
	/**
	 * Only contact point names are kept, in property order, so indexes here line up with the
	 * body's hotspotNames.
	 */
	private Vector hotspotNames = new Vector(4);
	private int currentIndex = 0;
    
	/**
	 * Initializes the mind.
	 */
	public final void coreInitialize( Locale theLocale )
	{
		super.coreInitialize( theLocale );
        
		enableSound();
	}
    
	/**
	 * Initializes the mind by establishing property callbacks.
	 * If the applyControl property hasn't been set, it is set
	 * to the first hotspot name.
	 */
	public void initialize()
	{
		super.initialize();
        
		getProperty("requestControl").setCallback( this );
		getProperty("next").setCallback( this );
		getProperty("previous").setCallback( this );
		getProperty("hotspots").setCallback( this );
		// Hotspots must be loaded before the default below reads the first name. If no name was
		// loaded, firstElement() throws NoSuchElementException.
		getProperty("hotspots").forceCallback();
		if ( getPropertyString("applyControl").length() == 0 )
		{
			// An empty applyControl defaults to the first listed contact point.
			getProperty("applyControl").setValue( this, (String)hotspotNames.firstElement() );
			currentIndex = 0;
		}
	}
    
	/**
	 * Initializes property informations.
	 */
	public void initPropertyInfo()
	{
		super.initPropertyInfo();
		PropertyInfo pi = null;  
        
		try
		{	
			// The default is a single hotspot in the four-field format.
			pi = new PropertyInfo( "hotspots", 0, Integer.MAX_VALUE, "contactpoint|ding.wav|misc/white.jpg|focusInfo" );
			addPropertyInfo( pi, 1, 1, 0 );
            
			pi = new PropertyInfo( "requestControl", 0, Integer.MAX_VALUE, "" );
			addPropertyInfo( pi, 1, 1, 16 );
                
			pi = new PropertyInfo( "applyControl", 0, Integer.MAX_VALUE, "" );
			addPropertyInfo( pi, 1, 1, 16 );

			pi = new PropertyInfo( "previous", 0, Integer.MAX_VALUE, "" );
			addPropertyInfo( pi, 1, 1, 16 );

			pi = new PropertyInfo( "next", 0, Integer.MAX_VALUE, "" );
			addPropertyInfo( pi, 1, 1, 16 );
            
			getPropertyInfo( "immobile" ).setDefault( new Boolean(true) );
		}
		catch ( InvalidPropertyValueException e )		
		{
			DebugLog.warnWithException( 
                                        "Invalid property information specified for entity " + getEntityName(), e );
		}
	}

	/**
	 * Assembles the contact points and images into a vector.
	 */
	private final void loadHotspots()
	{
		hotspotNames.removeAllElements();
		currentIndex = 0;
		String prop = getPropertyString( "hotspots" );
		CharDelimitedTokens st = new CharDelimitedTokens( prop, '|' );        
		// Only a count that is a multiple of 4 is accepted. For example, 8 tokens give 2 names,
		// while 7 load none.
		if ( st.countTokens() % 4 > 0 )
		{
			// the hotspotValues was not a multiple of 4.  Log a warning and exit
			Log.logWarning("You have the wrong number of arguments in the hotspots property of " 
						   + getEntityName() 
						   + "\nYou should have a multiple of 4 entries.\n" 
						   + " e.g. contactpoint1|sound1|texture1|focusInfo1|contactpoint2|sound2|texture2|focusInfo2 etc." 
						   + " The entity will not be loaded.");
			return;
		}
		while ( st.hasMoreTokens() )
		{
			// There are 2 of the same contact points
			String contactPointName = st.nextToken();
			// A duplicate stops loading. Names read before it stay in the list.
			if ( hotspotNames.contains( contactPointName ))
			{
				Log.logWarning("You have at least 2 contact points with the same value, " 
							   + contactPointName + ", in the hotspots property of " 
							   + getEntityName() + "\n"
							   + "Each contact point entry MUST be unique. Not all hotspots have been loaded.");
				return;
			}
			hotspotNames.addElement( contactPointName );
			// Sound, material and focus info are skipped, because only the body uses them.
			st.nextToken(); // sound name
			st.nextToken(); // material name
			st.nextToken(); // focus info
		}
	}
    
	/**
	 * Handles how to process changing the property.
	 *
	 * @param c the property to change
	 * @param debugLocation the location requesting the change
	 */
	protected void processPropertyChange( Property c, String debugLocation)
	{
		String name = c.getName();
        
		if ( name.equals( "requestControl" ) )
		{
			String newSpot = c.getString( this );

			// Unknown names only log, and applyControl is left unchanged.
			if ( hotspotNames.contains( newSpot ) )
			{
				// The index follows the requested spot, so next and previous continue from it.
				currentIndex = hotspotNames.indexOf( newSpot );
				requestApply( newSpot );
			}
			else
				Log.logWarning(getEntityName() + " interactive map issued an unsupported control request: " + newSpot);
		}
		else if ( name.equals( "next" ) )
			stepHotspot( 1 );
		else if ( name.equals( "previous" ) )
			stepHotspot( -1 );
		else if ( name.equals( "hotspots" ) )
			loadHotspots();
        
		super.processPropertyChange( c, debugLocation );
	}

	/**
	 * Called when user presses next or previous.  will move
	 * through the hotspots in the given direction.
	 *
	 * @param step direction of change.  +1 for next (increase) and -1 for previous (decrease)
	 */
	private void stepHotspot( int step )
	{
		if ( hotspotNames.size() > 0 )
		{
			currentIndex += step;
			// Wraps at both ends. With 3 names, +1 from 2 gives 0 and -1 from 0 gives 2. Only
			// steps of +1 or -1 wrap correctly.
			if ( currentIndex == hotspotNames.size() )
				currentIndex = 0;
			else if ( currentIndex < 0 )
				currentIndex = hotspotNames.size() - 1;
            
			requestApply( (String) hotspotNames.elementAt( currentIndex ) );
		}
	}
    
	/**
	 * Requests the control to be applied.
	 *
	 * @param controlName control name
	 */
	private final void requestApply( String controlName )
	{
		// The body swaps its image and plays the hotspot sound when applyControl changes.
		setProperty( "applyControl", controlName );
	}
}
