/*
 * Server side of an image controller: it reacts to changes of the "control" property by applying
 * that control to another entity, named by "entityToControl", passing along the "image" string.
 * coreInitialize registers the "control" callback, initialize adds "texture" as the only supported
 * control, and initPropertyInfo declares the soundname, entityToControl, image and control
 * properties.
 */
package muse.entity;

import java.util.Vector;

import muse.util.DebugLog;
import muse.util.Log;

/**
*	The class controls the server side mind of an image controller.
*/
public final class ImageControllerMind extends EntityMind
{
	private Vector controlNames = new Vector(1);
		
	public ImageControllerMind()
	{
	}
	
	public final void coreInitialize(Locale theLocale)
	{
		super.coreInitialize( theLocale );

		enableSound();
		getProperty("control").setCallback( this );
	}
	
	public final void initialize() 
	{
		super.initialize();
		// "texture" matches the value ImageControllerBody writes for its "c_play" contact point.
		controlNames.addElement("texture");
	}
	
	public void initPropertyInfo()
	{
		super.initPropertyInfo();		
		PropertyInfo pi = null;
		
		try
		{		
			pi = new PropertyInfo( "soundname", 0, Integer.MAX_VALUE, "" );
			addPropertyInfo( pi, 1, 1, 0 );

			pi = new PropertyInfo( "entityToControl", (byte) 10, this, "" );
			addPropertyInfo( pi, 1, 1, 0 );

			pi = new PropertyInfo( "image", 0, Integer.MAX_VALUE, "" );
			addPropertyInfo( pi, 1, 1, 0 );

			pi = new PropertyInfo( "control", 0, Integer.MAX_VALUE, "" );
			addPropertyInfo( pi, 1, 1, 16 );

			getPropertyInfo( "immobile" ).setDefault( new Boolean(true) );
		}
		catch ( InvalidPropertyValueException e )		
		{
			// If one PropertyInfo throws, the properties after it in the try block are not added.
			DebugLog.warnWithException( "Invalid property information specified for entity " + getEntityName(), e);
		}
	}
	
	protected void processPropertyChange(Property c, String debugLocation)
	{
		if (c.getName().equals("control"))
		{
			String control = c.getString(this);
			// Unsupported names are only logged, but super.processPropertyChange still runs for
			// them.
			if(controlNames.contains(control))
				controlEntity(control);
			else
				Log.logWarning(getEntityName() + " image controller issued an unsupported control request: " + control);
		}
		
		super.processPropertyChange(c, debugLocation);
	}
	
	private final void controlEntity(String controlName)
	{	
		// The target is looked up by name on every control, so a changed entityToControl takes
		// effect at the next request.
		Entity toControl = (( LocaleMind ) theLocale).getEntityByName( getPropertyString( "entityToControl" ) );

		if ( toControl == null )		
			Log.logWarning("The entity to control, " + getPropertyString("entityToControl") + ", specified in the " +
        					getEntityName() + " image controller, does not exist.");		
		else
		{
			// The control name and the current "image" string are handed to the target entity's
			// setProperty.
			toControl.setProperty(this, (byte) 1, controlName, 
								getPropertyString("image"), 0, false, 0.0F);		
		}
	}
}
