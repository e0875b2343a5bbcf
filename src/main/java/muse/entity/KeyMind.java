package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.MessageEvent;
import muse.util.DebugLog;

/**
 * This is the mind for a Key entity. Keys are used to unlock entities like
 * containers and doors.
 */
public class KeyMind extends EntityMind {

    /**
     * Used to initialize the mind, setting up entity types and so forth.
     */
    public void coreInitialize(Locale mainLocale) {
    	super.coreInitialize(mainLocale);
    	// Adds this entity type to the key, in addition to those set by the superclass.
    	addEntityType(536870912);
    }

    /**
     * Init property info for Keys
     */
    public void initPropertyInfo() {

        super.initPropertyInfo();
        PropertyInfo pi = null;

        try {
        	pi = new PropertyInfo("keycode", 0, Integer.MAX_VALUE, 0);
            addPropertyInfo(pi, 1, 1, 0);
        	
        	pi = new PropertyInfo("focusInfo", "FI_KEY");
        	addPropertyInfo(pi, 1, 1, 0);

			// changing defaults for inherited properties
			getPropertyInfo("icon").setDefault("interface/entity/icons/i_key.png");
			// Inherited defaults are overridden here. Note that mass is given as a string.
			getPropertyInfo("mass").setDefault("5");
			getPropertyInfo("skin").setDefault("Key");
            getPropertyInfo("inventoriable").setDefault(new Boolean(true));
			// These inherited properties are marked unused for keys.
			getPropertyInfo("volume").setNotUsed();
            getPropertyInfo("range").setNotUsed();
			getPropertyInfo("soundtype").setNotUsed();

        } catch (InvalidPropertyValueException ipve) {
            DebugLog.warnWithException("Invalid property information specified for entity " +
            	getEntityName(), ipve);
        }
    }

	/**
	 * <p>This processes entity events raised from elsewhere in the Locale or another
	 * linked entities. A lock change request toggles the lock of the named
	 * entity with this key's keycode.</p>
	 *
	 * @param evt - The Event raised by some other entity.
	 */
	public final void processEntityEvent(Event evt) {

		switch (evt.type) {

			case Event.MESSAGE:
				// The message text is the name of the entity whose lock is toggled with this key's
				// keycode.
				MessageEvent me = (MessageEvent)evt;
				Entity lockEntity = ((LocaleMind)theLocale).getEntityByName(me.text);
				// Checks to see if the entity exists.
				if (lockEntity != null) {
					// Changes the lock status of the entity.
					((Lockable)lockEntity).toggleLock(getPropertyInt("keycode"));
				} else {
					// An unknown name is only logged. No lock changes.
					DebugLog.debugPrint(getEntityName() + " received a request to lock or unlock a non-existing entity: " + me.text);
				}
				break;

		}
		// All events, including type 8, are passed on to the superclass.
		super.processEntityEvent(evt);
	}
}
