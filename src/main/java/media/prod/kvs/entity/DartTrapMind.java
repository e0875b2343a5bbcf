/*
 * A bear trap variant with its own skin, name, scoring values and a shorter siren delay. Its
 * activated state reads the active property.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.util.DebugLog;

public class DartTrapMind extends BearTrapMind implements KVSTrap
{
    private static final int SIREN_DELAY_MS = 400;

    public void initialize()
    {
        super.initialize();
        // Set after super.initialize, so the inherited field keeps 400 rather than whatever the
        // parent assigned.
        sirenDelay = SIREN_DELAY_MS;
    }

	// ----------------------------------------------------------------------------
	// Property Info
	// ----------------------------------------------------------------------------
    public void initPropertyInfo()
    {
        super.initPropertyInfo();

        try
        {
            getPropertyInfo("skin").setDefault("hs_trap_darttrigger_01");
        }
        catch (InvalidPropertyValueException e)
        {
            DebugLog.warnWithException("Invalid property set for " + getClass().getName(), e);
        }
    }

    public String getBaseEntityName() {
        return "hs_trap_darttrigger";
    }

    /**
     * Fixed scores reported through KVSTrap: negative when triggered, positive when deactivated.
     */
    public int triggeredPoints() {
        return -500;
    }

    public int deactivatePoints() {
        return 100;
    }

    public boolean isActivated() {
        return getPropertyBool("active");
    }
}
