/*
 * Teleporter mind that only supplies its base entity name; its final coreInitialize just calls the
 * parent's.
 */
package media.prod.kvs.entity;

import muse.entity.Locale;
import muse.entity.TeleporterObjectMind;

public class TeleporterMind extends TeleporterObjectMind 
{
    public final void coreInitialize(Locale locale) {
    	super.coreInitialize(locale);
	}
    
    public String getBaseEntityName() {
		return "hs_teleporter";
	}
 }
