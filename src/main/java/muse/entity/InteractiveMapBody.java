package muse.entity;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import muse.entity.event.Event;
import muse.entity.event.MessageEvent;
import muse.util.CharDelimitedTokens;
import muse.util.Log;
import muse.util.character.Skin;

/**
 *  The class controls the client side body of an interactive map.
 *
 * @see InteractiveMapMind
 * @see Hotspot
 */
public class InteractiveMapBody extends EntityBody
{
	public static final long MINIMUM_DELAY = 1500;
	
	/**
	 * Property callbacks only record the wanted image here; update() does the texture swap.
	 */
	private boolean imageChanged = false;
	/**
	 * The texture name now on the skin. Every swap looks this name up, so it must follow what the
	 * skin really shows.
	 */
	private String currentImage = "misc\\white.jpg";
	private String pendingImage = new String();
	
	private Vector hotspotNames = new Vector(4);
	private Hashtable hotspots = new Hashtable(4);
	
	private long lastTriggerTime = 0;
	private TargetFinder target;
	
	/**
	 * Position used by next and previous. It starts at 0, so the first "next" lands on the second
	 * hotspot. applyControl does not move it.
	 */
	private int currentIndex;
	
	/**
	 * Intializes the body.
	 */
	public final void initialize()
	{
		super.initialize();
		getProperty("hotspots").setCallback( this );
		getProperty("hotspots").forceCallback();
		getProperty("applyControl").setCallback( this );
		// Hotspots are forced first so that the forced applyControl can find its hotspot.
		getProperty("applyControl").forceCallback();
		
		target = (( LocaleBody ) theLocale).getTarget();
	}
	
	/**
	 * Called when the body is cleanned up.
	 */
	public void destroyed()
	{
		super.destroyed();
		target = null;
	}
	
	/**
	 * Requests that a hotspot change apply to the mind.
	 *
	 * @param mousePtrX the current mouse pointer x coordinate.
	 * @param mousePtrY the current mouse pointer y coordinate.
	 */
	public void requestTrigger( int mousePtrX, int mousePtrY )
	{
		// Same gate as other controllers: more than 1500 world-time units since the last accepted
		// trigger, and a contact point under the pointer.
		if ( theLocale.getWorldTime() - lastTriggerTime > MINIMUM_DELAY 
			 && target.getContactPointName() != null)
		{
			lastTriggerTime = theLocale.getWorldTime();
    		String contactPointName = target.getContactPointName();
			// Only a hotspot name is sent, as requestControl. The image changes later, when
			// applyControl comes back.
			if ( hotspots.containsKey( contactPointName ) )
				setProperty( "requestControl", contactPointName );
		}
	}
	
	/**
	 * Returns the text to be displayed when the mouse cursor hovers over
	 * the window.
	 *
	 * @return the text to display.
	 */
	public String getFocusInfo()
	{
		String contactPointName = target.getContactPointName();
       
		if ( contactPointName != null && hotspots.containsKey( contactPointName ) )
			return (( Hotspot ) hotspots.get( contactPointName ) ).getFocusInfo();
		else
			return null;
	}
	
	/**
	 * Handler to process the request that properties of the entity be changed.
	 *
	 * @param c the property that is to be changed.
	 * @param debugLocation the location in the game that this change was requested from.  Used for debugging.
	 */
	protected void processPropertyChange(Property c, String debugLocation) 
	{
		String name = c.getName();
		
		if ( name.equals( "hotspots" ) )
			loadHotspots();
		else if ( name.equals( "applyControl" ) )
		{			
			String applySpot = c.getString( this );
		
			// An empty or unknown name is ignored, so an unset applyControl leaves the image as it
			// is.
			if ( applySpot.length() > 0 && hotspots.containsKey( applySpot ) )
			{
				Hotspot temp = ( Hotspot ) hotspots.get( applySpot );
				pendingImage = temp.getImage();
				imageChanged = true;
				
				theLocale.playSound( temp.getSoundBindNumber() );
			}
		}
		else if ( name.equals( "next" ) )
			stepHotspot( 1 );
		else if ( name.equals( "previous" ) )
			stepHotspot( -1 );

		super.processPropertyChange(c, debugLocation);				
	}
	
	private void stepHotspot( int step )
	{
		if ( hotspots.size() > 0 )
		{        
            // Wraps at both ends. With 3 hotspots, +1 from index 2 gives 0 and -1 from 0 gives 2.
            // The check only catches steps of exactly +1 or -1.
            currentIndex += step;
			if ( currentIndex == hotspotNames.size() )
				currentIndex = 0;
			else if ( currentIndex < 0 )
				currentIndex = hotspotNames.size() - 1;
			
			String contactPoint = ( String ) hotspotNames.elementAt( currentIndex );
			Hotspot temp = ( Hotspot ) hotspots.get( contactPoint );
			pendingImage = temp.getImage();
			imageChanged = true;				
			
			theLocale.playSound( temp.getSoundBindNumber() );
		}			
	}
	
	/**
	 * Handler for when the skin bound.
	 *
	 * @param theSkin the skin which was bound.
	 */
	public void skinBound(Skin theSkin)
	{
		super.skinBound(theSkin);		
		// The name to replace is reset on every skin bind. The next swap then looks for the
		// default texture on the new skin.
		currentImage = "misc\\white.jpg";
        Enumeration elements = hotspots.elements();
        // Hashtable enumeration order is not insertion order, so the image shown may not be the
        // first listed hotspot.
        if ( pendingImage.length() > 0 )
            imageChanged = true;
        else if ( elements.hasMoreElements() )
		{
            pendingImage = (( Hotspot ) elements.nextElement() ).getImage();
            imageChanged = true;
		}
	}
	
	/**
	 * Handler to update the body.
	 *
	 * @param elapsedmillis milliseconds since his method was last called
	 */
	public final void update(long elapsedmillis)	
	{
		super.update(elapsedmillis);
		
		if (imageChanged)
		{				
			// Equal names skip the swap. With no skin, or a failed swap, currentImage is kept and
			// the request is dropped, because the flag is cleared either way.
			if (!pendingImage.equals(currentImage))
			{				
				Skin tempSkin = getSkin();				
				if(null!=tempSkin && tempSkin.swapMaterialTexture(currentImage, pendingImage))
					currentImage = pendingImage;				
			}
			imageChanged = false;						
		}
	}
	
	/**
	 * Handles updating clients when user causing this entity to do something.
	 *
	 * @param e event that needs to be handled
	 */
	public void processEntityEvent( Event e )
    {
		switch ( e.type )
        {
			// The event's text names a property and secondText is its new value. The value is
			// applied and handled directly, and super still sees every event.
			case Event.MESSAGE:
			{
				MessageEvent event = ( MessageEvent ) e;
       
        		Property prop = getProperty( event.text );
        
				prop.setValue( this, event.secondText );
				processPropertyChange( prop, getEntityName() );
			}
		}
		super.processEntityEvent( e );
	}
	
	/**
	 * Assembles the contact points and images into a vector.	 
	 */
	private final void loadHotspots()
	{
		// Sound bindings live only in the Hotspot objects, so they are released before the table
		// is cleared.
		Enumeration elements = hotspots.elements();
		while( elements.hasMoreElements() )
			removeSound( (( Hotspot ) elements.nextElement() ).getSoundBindNumber() );
		
		hotspotNames.clear();
		hotspots.clear();
		
		String prop = getPropertyString( "hotspots" );
		CharDelimitedTokens st = new CharDelimitedTokens( prop, '|' );
        
		// The tokens come in groups of four: contact point, sound, texture, focus info. For
		// example, 8 tokens give 2 hotspots, but 7 tokens load none, and the old hotspots are
		// already gone.
		if ( st.countTokens() % 4 > 0 )
		{
			// the hotspotValues was not a multiple of 4.  Log a warning and exit
			Log.logWarning("You have the wrong number of arguments in the hotspots property of " +getEntityName() +
                           "\n You should have a multiple of 4 entries.\n e.g. contactpoint1|sound1|texture1|focusInfo1|contactpoint2|sound2|texture2|focusInfo2 etc." );
			return;
        }

		while ( st.hasMoreTokens() )
		{			
			String contactPointName = st.nextToken();
			// A duplicate stops loading. Hotspots read before it stay loaded, with their sounds
			// bound.
			if ( hotspots.containsKey( contactPointName ) )
			{
                // There are 2 of the same contact points 
				Log.logWarning("You have at least 2 contact points with the same value, " +contactPointName +
                                ", in the hotspots property of " +getEntityName() +
                                "\nEach contact point entry MUST be unique. Not all hotspots have been loaded.");
				return;
			}
			Hotspot hotspot = new Hotspot( contactPointName, st.nextToken(), st.nextToken(), st.nextToken() );
			hotspots.put( hotspot.getName(), hotspot );
			
			hotspotNames.addElement( hotspot.getName() );
			
			hotspot.setSoundBindNumber( addSound( hotspot.getSound() ) );			
		}
	}
}
