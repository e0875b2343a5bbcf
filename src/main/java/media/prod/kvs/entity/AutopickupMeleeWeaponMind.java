package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.util.DebugLog;

/**
 * This class represents an auto-pickup melee weapon entity.
 */
public abstract class AutopickupMeleeWeaponMind extends AutopickupWeaponMind
{
    /**
     * Constructor.
     */
    public AutopickupMeleeWeaponMind() { super(); }

    /**
     * Define property information for melee weapon components.
     */
    public void initPropertyInfo()
    {
        super.initPropertyInfo();

        try
        {
            // These defaults override those from super.initPropertyInfo, so they must come after
            // it.
            getPropertyInfo("icon").setDefault("interface/entity/icons/i_melee.png");
            getPropertyInfo("focusInfo").setDefault("FI_MELEE");
        }
        catch (InvalidPropertyValueException ve)
        {
            // Only logs; a throw from the icon default also skips the focusInfo default.
            DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ve);
        }
    }
}
