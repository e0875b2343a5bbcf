/*
 * Gives the character mind a default skin and otherwise leaves initialization, triggers, property
 * changes and destruction to NPCMind. It also has a helper that broadcasts a type 29 world event
 * naming a producer entity and this mind's entity. In handleWorldEvent, type 2 events get a look
 * at paramG for "_trap_" before the event is handed on.
 */
package media.prod.kvs.entity;

import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.Locale;
import muse.entity.LocaleCore;
import muse.entity.NPCMind;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.entity.WorldEvent;
import muse.util.DebugLog;

/**
 * The <code>KVSMind</code> class manages the update and user input for the
 * KVS character model.
 */
public class KVSMind extends NPCMind {

	public void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
	}

	public void initialize() {
		super.initialize();
		if (theLocale != null) {
		}
	}

	public void initPropertyInfo() {
		super.initPropertyInfo();
		
		try {
			// An InvalidPropertyValueException from the lookup or from setDefault is logged with
			// the entity name and not rethrown, so initialization goes on with the inherited
			// default.
			PropertyInfo skinInfo = getPropertyInfo("skin");
			skinInfo.setDefault("ks_char_spennyjeans_01");
		} catch (InvalidPropertyValueException ipve) {
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ipve);
		}
	}

	protected void processPropertyChange(Property prop, String oldValue) {
		String propName = prop.getName();
		super.processPropertyChange(prop, oldValue);
	}

	public void requestTrigger(int command1, int command2) {
		super.requestTrigger(command1, command2);
	}

	private final void dispatchProducerEvent(int producerEID) {
		// The producer must exist in the locale core, because its name is read below.
		Entity producer = localeCore.getEntity(producerEID);
		// The event names both sides: producerEID and paramG identify the given producer entity,
		// while paramA and paramH identify this mind's own entity.
		WorldEvent we = localeCore.getEmptyWorldEvent(29, 0);
		we.producerEID = producerEID;
		we.paramA = getEntityID();
		we.paramG = producer.getEntityName();
		we.paramH = getEntityName();
		// The event is sent to the locale core's listeners and is not handled directly by this
		// mind.
		localeCore.disperseWorldEvent(we);
	}

	public void destroyed() {
		super.destroyed();
	}

    public synchronized void handleWorldEvent(WorldEvent we) {
		if (we.getType() == 2) {
			if (we.paramG.indexOf("_trap_") > -1) {
				((LocaleCore)theLocale).getEntityByName(we.paramG);
			}
		}

		// Super runs after the type check whatever the type, so NPCMind handles every event.
		super.handleWorldEvent(we);
    }
}
