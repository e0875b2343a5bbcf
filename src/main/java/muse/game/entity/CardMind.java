/*
 * Registers the card's properties: focusInfo, the cover texture, mediaURL and a three-float
 * offset, which the card body reads through property callbacks. It gives the inherited icon, mass,
 * skin and inventoriable properties card-specific defaults, and marks volume, range and soundtype
 * as unused.
 */
package muse.game.entity;

import muse.entity.EntityMind;
import muse.entity.InvalidPropertyValueException;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;

/**
 * Class definition and logic for implementing a Card.
 */
public class CardMind extends EntityMind {

	public void initPropertyInfo() {

		// Inherited properties must be registered first, because the getPropertyInfo calls below
		// look them up.
		super.initPropertyInfo();

		PropertyInfo propertyInfo = null;

		try {
			propertyInfo = new PropertyInfo("focusInfo", "FI_CARD");
			addPropertyInfo(propertyInfo, 1,
					1, 0);

			propertyInfo = new PropertyInfo("texture", 0, Integer.MAX_VALUE,
					"misc/white.jpg");
			addPropertyInfo(propertyInfo, 1,
					1, 0);

			propertyInfo = new PropertyInfo("mediaURL", 0, Integer.MAX_VALUE,
					"");
			addPropertyInfo(propertyInfo, 1,
					1, 0);

			// The default offset is three zeros; the body copies this value into its own
			// three-element array.
			float[] array = {0,0,0};
			propertyInfo = new PropertyInfo("offset", array);
			addPropertyInfo(propertyInfo, 1,
					1, 0);

			propertyInfo = getPropertyInfo("icon");
			propertyInfo.setDefault("interface/entity/icons/i_card.png");

			propertyInfo = getPropertyInfo("mass");
			// The mass default is given as the string "2" rather than as a number.
			propertyInfo.setDefault("2");

			propertyInfo = getPropertyInfo("skin");
			propertyInfo.setDefault("collector_card");

			propertyInfo = getPropertyInfo("inventoriable");
			propertyInfo.setDefault(new Boolean(true));

			getPropertyInfo("volume").setNotUsed();
			getPropertyInfo("range").setNotUsed();
			getPropertyInfo("soundtype").setNotUsed();

		} catch (InvalidPropertyValueException ipve) {
			// On an invalid value only a warning is logged, and any property after the failing
			// step in this block is not registered.
			DebugLog
					.warnWithException(
							"Invalid property information specified for entity "
									+ getEntityName(), ipve);
		}
	}
}
