/*
 * Registers the datapad's properties with their defaults: focus info, button flag, background
 * texture, text and background sizes, characters per line and mediaURL. The datapad body reads
 * these through callbacks. On a trigger request it looks up the entity whose id arrives as the
 * trigger argument. If that entity exists, it broadcasts a world event naming both the datapad and
 * that entity.
 */
package muse.game.entity;

import muse.entity.Entity;
import muse.entity.EntityMind;
import muse.entity.InvalidPropertyValueException;
import muse.entity.PropertyInfo;
import muse.entity.WorldEvent;
import muse.util.DebugLog;
import muse.util.Log;

public class DatapadMind extends EntityMind {

	public void initPropertyInfo() {
        // Inherited properties come first so the icon, mass and skin lookups below succeed.
        super.initPropertyInfo();

		PropertyInfo propertyInfo = null;
		try
		{
            propertyInfo = new PropertyInfo("focusInfo", "FI_GAZETTE");
            addPropertyInfo(propertyInfo, 1,
                    1, 0);

			propertyInfo = new PropertyInfo("enableButtons", true);
			addPropertyInfo(propertyInfo, 1,
					1, 0);
			propertyInfo = new PropertyInfo("backgroundTexture", 0,
					Integer.MAX_VALUE, "interface/entity/newspaper_background.png");
			addPropertyInfo(propertyInfo, 1,
					1, 0);
			// Sizes are floats bounded below by 0; the body reads them with getFloat into its
			// public layout fields.
			propertyInfo = new PropertyInfo("textWidth", 0f,
					Float.MAX_VALUE, 0.32f);
                        
			addPropertyInfo(propertyInfo, 1,
					1, 0);
			propertyInfo = new PropertyInfo("textHeight", 0f,
					Float.MAX_VALUE, 0.683f);
			addPropertyInfo(propertyInfo, 1,
					1, 0);
			propertyInfo = new PropertyInfo("bckWidth", 0f,
					Float.MAX_VALUE, 0.52f);
			addPropertyInfo(propertyInfo, 1,
					1, 0);
			propertyInfo = new PropertyInfo("bckHeight", 0f,
					Float.MAX_VALUE, 0.9f);
			addPropertyInfo(propertyInfo, 1,
					1, 0);
			// Integer bounded below by 0, with a default of 50 characters per line.
			propertyInfo = new PropertyInfo("charsPerLine", 0,
					Integer.MAX_VALUE, 50);
			addPropertyInfo(propertyInfo, 1,
					1, 0);
			propertyInfo = new PropertyInfo("mediaURL", 0, Integer.MAX_VALUE,
					"");
			addPropertyInfo(propertyInfo, 1,
					1, 0);

			propertyInfo = getPropertyInfo("icon");
			propertyInfo
					.setDefault("interface/entity/icons/i_gazette.png");

            propertyInfo = getPropertyInfo("mass");
			propertyInfo.setDefault("5");

			propertyInfo = getPropertyInfo("skin");
			propertyInfo.setDefault("a_electronic_notepad");

			getPropertyInfo("volume").setNotUsed();
			getPropertyInfo("range").setNotUsed();
			getPropertyInfo("soundtype").setNotUsed();

		}
		catch (InvalidPropertyValueException ipve)
		{
			// Only warns; properties after a failing step in this block stay unregistered.
			DebugLog
					.warnWithException(
							"Invalid property information specified for entity "
									+ getEntityName(), ipve);
		}

	} // initPropertyInfo()

	public void requestTrigger(int triggerId, int triggerArg)
	{
		// triggerArg is treated as an entity id; if no entity is found, nothing is logged or sent.
		Entity triggeringEntity = localeCore.getEntity(triggerArg);
		if (triggeringEntity != null) {
			sendPanelDisplayedEvent(triggeringEntity);
		}
	}

	private final void sendPanelDisplayedEvent(Entity requestingEntity) {
		Log.logInfo("DatapadMind - panel displayed named " + getEntityName()
				+ " displayed by " + requestingEntity.getEntityName());
		// The event type and second argument are passed to getEmptyWorldEvent as given; the fields
		// below are filled in before dispatch.
		WorldEvent event = localeCore.getEmptyWorldEvent(
				44, 0);
		// This datapad is the producer, paramA carries the requester's id, and paramG and paramH
		// carry the two entity names.
		event.producerEID = getEntityID();
		event.paramA = requestingEntity.getEntityID();
		event.paramG = getEntityName();
		event.paramH = requestingEntity.getEntityName();
		localeCore.disperseWorldEvent(event);
	}

}
