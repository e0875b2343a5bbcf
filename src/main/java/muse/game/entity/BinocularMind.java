/*
 * Registers the binocular's own properties: the glass overlay texture path and the long_style
 * flag, which BinocularBody picks up through its callbacks. It sets defaults for the inherited
 * icon, inventoriable and collisionType properties, and marks volume, range and soundtype as
 * unused.
 */
package muse.game.entity;

import muse.entity.EntityMind;
import muse.entity.InvalidPropertyValueException;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;

/**
 * BinocularMind type entity.
 */
public class BinocularMind extends EntityMind {


	public void initPropertyInfo()
	{
		// The inherited properties must exist before getPropertyInfo below can look up icon,
		// inventoriable and collisionType.
		super.initPropertyInfo();

		PropertyInfo propertyInfo = null;

		try
		{
			propertyInfo = new PropertyInfo("binoc_texture", 0,
					Integer.MAX_VALUE, "interface/entity/binoculars.png");
			addPropertyInfo(propertyInfo, 1, 1, 0);

			propertyInfo = new PropertyInfo("long_style", true);
			addPropertyInfo(propertyInfo, 1, 1, 0);

			propertyInfo = getPropertyInfo("icon");
			propertyInfo.setDefault("interface/entity/icons/i_binoculars.png");

			propertyInfo = getPropertyInfo("inventoriable");
			propertyInfo.setDefault(new Boolean(true));

			propertyInfo = getPropertyInfo("collisionType");
			propertyInfo.setDefault(new Integer(0));

			getPropertyInfo("volume").setNotUsed();
			getPropertyInfo("range").setNotUsed();
			getPropertyInfo("soundtype").setNotUsed();
		}
		catch (InvalidPropertyValueException ipve)
		{
			// A failing step only logs a warning, and the registrations after it in the try block
			// are skipped.
			DebugLog.warnWithException(
				"Invalid property information specified for entity " + getEntityName(),
				ipve);
		}
	} // initPropertyInfo()
}
